/*
 * Confirms a Twitter logout with an OK/Cancel dialog, running the client's logout only on OK.
 */
package au.com.dalvetra.services.android.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import au.com.dalvetra.services.android.auth.twitter.Twitter4Droid;
import au.com.dalvetra.services.sn.SocialNetwork;

public class Logout {

    /**
     * Asks before logging out of the client's network; the client's listener hears when done.
     */
    public static void popupWarningDialog(Context context, final Twitter4Droid client) {
        // With no client there is nothing to log out of, so no dialog is shown.
        if (client == null)
            return;
        // The title uses the registry's name for TWITTER, whichever client is passed.
        String name = SocialNetwork.SOCIAL_NETWORKS.get(SocialNetwork.TWITTER);
        new AlertDialog.Builder(context)
                .setTitle(name)
                .setMessage("Log out of " + name + "?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // logout only clears preferences and the client, so it runs here on the UI
                        // thread.
                        client.logout();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
