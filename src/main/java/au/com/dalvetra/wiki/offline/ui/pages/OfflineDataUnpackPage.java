/*
 * Runs the unpacking of downloaded offline data through a service while showing a background
 * progress page. Storage permission is requested on creation. Once the second entry of the storage
 * permission list is granted, cache folders are created; if several storage directories exist, the
 * user picks one before startDataUnpackingTask starts the service. Separately, onActivityStart
 * asks the controller to inform the service later, onConnected sends the start message, onStop
 * shows the service notification, and a background-task-done broadcast moves to the wiki content
 * page.
 */
package au.com.dalvetra.wiki.offline.ui.pages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.android.CommonPermission;
import au.com.dalvetra.android.DialogFactory;
import au.com.dalvetra.android.services.ServiceRunner;
import au.com.dalvetra.app.CommonApp;
import au.com.dalvetra.app.ui.page.PageBackgroundProgress;
import au.com.dalvetra.wiki.offline.Constants;
import au.com.dalvetra.wiki.offline.R;
import au.com.dalvetra.wiki.offline.ui.OfflineDataUnpackActivity;
import au.com.dalvetra.wt.Controller;

public class OfflineDataUnpackPage extends PageBackgroundProgress<Controller> implements ServiceRunner.ServiceListener {

    private Controller controller;

    public OfflineDataUnpackPage(final Controller controller, Activity activity) {
        super(controller, activity);
        this.controller = controller;
        setContentViewResId(R.layout.unpack_data_screen);
        setRequiredPermissions(CommonPermission.PERMISSIONS_STORAGE);
        setHideActionBar(true);
    }

    @Override
    public void onRequestedPermissionsGranted(String permission) {
        super.onRequestedPermissionsGranted(permission);

        final Controller controller = getController();
        // Only the second entry of PERMISSIONS_STORAGE triggers setup; grants of other permissions
        // go only to the superclass.
        if(permission.equals(CommonPermission.PERMISSIONS_STORAGE[1])) {
            controller.getAppData().createCacheFolders();

            final String[] storages = AndroidUtils.getStorageDirectories(getActivity());
            // With more than one storage directory the user chooses where the data goes, and that
            // path is saved before unpacking starts; with one directory unpacking starts at once.
            if (storages.length > 1) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog dialogue = (AlertDialog) dialog;
                        ListView option = dialogue.getListView();
                        // The checked list position indexes storages, so the dialog's items follow
                        // the order of that array.
                        int index = option.getCheckedItemPosition();

                        controller.getSettings().updateDataStoragePath(storages[index]);
                        startDataUnpackingTask();
                        dialog.dismiss();
                    }
                };
                DialogFactory.createExternalDirectoryChooser(getActivity(), storages, controller.getSettings(), onClickListener);
            } else {
                startDataUnpackingTask();
            }
        }

    }

    @Override
    public void onRequestedPermissionsDenied(String permission) {
        // Denying that same storage permission finishes the page; other denials get the default
        // handling.
        if(permission.equals(CommonPermission.PERMISSIONS_STORAGE[1])) {
            finish();
        } else {
            super.onRequestedPermissionsDenied(permission);
        }
    }

    public void startDataUnpackingTask() {
        // Checking whether the service is running prevents it from being started twice.
        if(!getController().isDataUnpackServiceRunning()) {
            getController().startDataUnpackService();
        }
    }

    @Override
    protected void onPageFinishedByBackPressed() {
    }

    public static void startDataUnpackingActivity(Context context) {
        Intent newPageIntent = new Intent(context, OfflineDataUnpackActivity.class);
        newPageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(newPageIntent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The service notification is shown when the page stops, so unpacking stays visible while
        // the page is hidden.
        getController().getDataUnpackServiceRunner().showNotification();
    }

    @Override
    public void onConnected() {
        // Called once the service runner connects; it sends MESSAGE_DU_START to the service.
        getController().getDataUnpackServiceRunner().sendMessage(Constants.MESSAGE_DU_START);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityStart() {
        super.onActivityStart();

        // inform the data unpacking service to start after 3 seconds
        getController().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getController().informDataUnpackServiceToStart();
            }
        }, 3000);
    }

    @Override
    protected boolean handleBroadcastMessage(Message msg) {
        // The done message ends this page's role, so it opens the wiki content page and reports
        // the message as handled; other messages go to the superclass.
        if(msg.what == CommonApp.MESSAGE_BACKGROUND_TASK_DONE) {
            getController().getUi().gotoWikiContentPage();

            return true;
        }
        return super.handleBroadcastMessage(msg);
    }
}
