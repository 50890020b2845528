package au.com.dalvetra.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import au.com.dalvetra.app.CommonAppSettings;

/**
 * Builders of the app's alert dialogs.
 */
public class DialogFactory {

    public static final DialogInterface.OnClickListener dismissMeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * A builder in the given theme (0 or less: the context's alert dialog theme).
     */
    public static AlertDialog.Builder getBuilder(Context context, int themeResId) {
        return themeResId > 0 ? new AlertDialog.Builder(context, themeResId) : new AlertDialog.Builder(context);
    }

    /**
     * A builder with title and message; iconResId 0 or less means no icon.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context, int iconResId, String title, String message) {
        AlertDialog.Builder b = getBuilder(context, 0).setTitle(title).setMessage(message);
        if (iconResId > 0)
            b.setIcon(iconResId);
        return b;
    }

    /**
     * As above, with an OK button and, when onCancel is given, a Cancel button.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context, int iconResId, String title, String message,
            DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder b = createDialogBuilder(context, iconResId, title, message);
        b.setPositiveButton(R$string.alert_dialog_ok, onOk != null ? onOk : dismissMeListener);
        if (onCancel != null)
            b.setNegativeButton(R$string.alert_dialog_cancel, onCancel);
        return b;
    }

    /**
     * Asks whether to clear the cache; onClear runs on OK.
     */
    public static Dialog createClearCacheDialog(Context context, DialogInterface.OnClickListener onClear) {
        return createDialogBuilder(context, 0, context.getString(R$string.clear_cache),
                context.getString(R$string.clear_cache_prompt), onClear, dismissMeListener).create();
    }

    /**
     * Shows a single-choice list of the storage directories (the first one checked); onChosen
     * runs on OK and reads the choice from the dialog's list view.
     */
    public static void createExternalDirectoryChooser(Activity activity, String[] directories,
            CommonAppSettings settings, DialogInterface.OnClickListener onChosen) {
        boolean light = settings == null || settings.isLightThemeInUse();
        getBuilder(activity, 0)
                .setTitle(R$string.please_choose_an_external_storage_for_data)
                .setIcon(light ? R$drawable.ic_action_device_access_sd_storage_light
                        : R$drawable.ic_action_device_access_sd_storage_dark)
                .setSingleChoiceItems(directories, 0, null)
                .setPositiveButton(R$string.alert_dialog_ok, onChosen)
                .setCancelable(false)
                .show();
    }
}
