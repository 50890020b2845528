/*
 * Registers under the shared authority built from the suffix "all" and copies it into a static
 * field, so code without a provider instance can read it.
 */
package au.com.dalvetra.wiki.offline.provider;

import android.content.Context;

public class LocalContentProvider extends WikiContentProvider {
    private static String localAuthority;

    @Override
    public void setAuthority(Context context) {
        setAuthority(WikiContentProvider.getAuthorityName("all"));
        // localAuthority stays null until this override has run on some instance.
        localAuthority = getAuthority();
    }

    public static String getLocalAuthority() {
        return localAuthority;
    }
}
