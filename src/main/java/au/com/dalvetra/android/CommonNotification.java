package au.com.dalvetra.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * A status-bar notification whose icon, texts, ongoing flag and content intent come, per state,
 * from its {@link NotificationHelpers}. Services show it with {@link #show(int, int)}.
 */
public class CommonNotification {

    public static final String CHANNEL_ID = "au.com.dalvetra.android.channel";

    protected Context context;
    protected CharSequence message;
    protected NotificationHelpers helpers;
    protected int notificationId = 1;
    protected int countNoti;
    private int state = Integer.MIN_VALUE;

    public CommonNotification(Context context, CharSequence message) {
        this.context = context;
        this.message = message;
    }

    public void setNotificationHelpers(NotificationHelpers helpers) {
        this.helpers = helpers;
    }

    public void setNotificationId(int id) {
        this.notificationId = id;
    }

    /**
     * Called before the notification is built for a state other than the last one.
     */
    public void onStateChanged(int state) {
    }

    /**
     * The notification for a state; progress is a percentage, or negative for none.
     */
    public Notification build(int state, int progress) {
        if (state != this.state) {
            this.state = state;
            onStateChanged(state);
        }
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            createChannel(context);
            b = new Notification.Builder(context, CHANNEL_ID);
        } else {
            b = new Notification.Builder(context);
        }
        CharSequence title = helpers == null ? null : helpers.getNotificationTitle(state);
        b.setContentTitle(title != null ? title : message);
        b.setSmallIcon(helpers == null ? R$drawable.ic_noti_backup : helpers.getNotificationIconId());
        if (helpers != null) {
            b.setContentText(helpers.getNotificationContentText(state));
            b.setTicker(helpers.getNotificationTextByState(state));
            b.setOngoing(helpers.isOngoingEvent(state));
            b.setContentIntent(helpers.getContentIntent(context, state));
        }
        if (progress >= 0)
            b.setProgress(100, progress, false);
        return b.build();
    }

    public void show(int state, int progress) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, build(state, progress));
    }

    private static void createChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R$string.channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R$string.channel_description));
            nm.createNotificationChannel(channel);
        }
    }

    public static void cancel(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * True while a pending intent with this request code for the activity exists, i.e. a
     * notification that opens it has been posted and not yet used.
     */
    public static boolean isNotificationVisible(Context context, Class<?> activityClass, int requestCode) {
        Intent intent = new Intent(context, activityClass);
        int flags = PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= 23)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, intent, flags) != null;
    }
}
