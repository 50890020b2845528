/*
 * Defines a named intent service whose onStartCommand returns START_STICKY without calling the
 * base method, so the system recreates it after killing it.
 */
package au.com.dalvetra.wiki.offline.service;

import android.content.Intent;

import au.com.dalvetra.android.services.CommonIntentService;

public class WikiContentService extends CommonIntentService {

    public WikiContentService() {
        super("WikiContentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

}
