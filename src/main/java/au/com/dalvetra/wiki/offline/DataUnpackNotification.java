/*
 * Builds the ongoing notification shown while offline data is unpacked, and opens
 * OfflineDataUnpackActivity when tapped. The constructor registers this object as its own
 * NotificationHelpers with the CommonNotification base, so the base calls back into the overrides
 * below for icon, text, ongoing flag and tap intent. The fixed NOTIFICATION_ID ties the posted
 * notification to cancel.
 */
package au.com.dalvetra.wiki.offline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import au.com.dalvetra.android.CommonNotification;
import au.com.dalvetra.android.NotificationHelpers;
import au.com.dalvetra.wiki.offline.ui.OfflineDataUnpackActivity;
import au.com.dalvetra.wt.Controller;

public class DataUnpackNotification extends CommonNotification implements NotificationHelpers {

	public static final int NOTIFICATION_ID = 14438678;
	
	private Controller controller;
	
	public DataUnpackNotification(Controller controller, Context context, CharSequence msg) {
		super(context, msg);
		this.controller = controller;
		// Passing this makes the base class read content from this object's overrides; the fixed
		// id lets cancel find the same notification later.
		setNotificationHelpers(this);
		setNotificationId(NOTIFICATION_ID);
	}

	@Override
	public void onStateChanged(int state) {
		
	}

	public int getTextResourcedIdFromState(int state) {
		return au.com.dalvetra.wt.R.string.empty_string;
	}

	@Override
	public int getNotificationIconId() {
		return au.com.dalvetra.wt.R.drawable.ic_noti_app;
	}

	@Override
	public CharSequence getNotificationTitle(int state) {
		return null;
	}

	@Override
	public CharSequence getNotificationContentText(int state) {
		return controller.getApplicationContext().getString(R.string.data_unpacking);
	}

	@Override
	public String getNotificationTextByState(int state) {
		return "";
	}

	@Override
	public boolean isOngoingEvent(int state) {
		// Always true, so the notification is shown as ongoing in every state.
		return true;
	}

	
	
	@Override
	public PendingIntent getContentIntent(Context context, int state) {
		// The post-increment of countNoti gives each call a new request code, offset from the icon
		// id, so each call yields a distinct PendingIntent.
		return createPendingIntent(context, getNotificationIconId() + countNoti++);
	}
	
	
	
    public static PendingIntent createPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, OfflineDataUnpackActivity.class);
        // NEW_TASK allows starting the activity from a non-activity context; CLEAR_TOP brings an
        // existing instance forward and drops activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
	
    public static boolean isNotificationVisible(Context context, int tag) {
        return CommonNotification.isNotificationVisible(context, OfflineDataUnpackActivity.class, tag);
    }
	
    public void cancel(Context context) {
        CommonNotification.cancel(context, NOTIFICATION_ID);
    }
}
