/*
 * Contract that maps an int state to a notification's title, text, content text, tap PendingIntent
 * and ongoing flag; only the icon id takes no state.
 */
package au.com.dalvetra.android;

import android.app.PendingIntent;
import android.content.Context;

public interface NotificationHelpers
{
	String getNotificationTextByState(int state);

	PendingIntent getContentIntent(Context context, int state);

	CharSequence getNotificationTitle(int state);
	
	CharSequence getNotificationContentText(int state);

	boolean isOngoingEvent(int state);

	int getNotificationIconId();
}
