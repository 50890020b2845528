/*
 * Adds two client message codes to the local search service: one stops search engines no longer in
 * use in the offline data source, the other creates the local data client on first request.
 */
package au.com.dalvetra.wiki.offline.service;

import android.os.Message;

import au.com.dalvetra.wiki.offline.WikieTalkieOffline;
import au.com.dalvetra.wt.DataClientLocal;
import au.com.dalvetra.wt.LocalSearchService;

public class AntelopeSearchService extends LocalSearchService {
    private WikieTalkieOffline controller;

    @Override
    public void onCreate() {
        super.onCreate();

        controller = WikieTalkieOffline.getApp();
    }

    @Override
    protected boolean handleClientMessage(Message msg) {
        switch (msg.what) {
            case 4334:
                // stop the search engines that are no longer in use
                controller.getOfflineDataSource().stopUnusedSearchEngine();

                break;

            case 4333:
                // create the local data client on first request
                if (localClient == null) {
                    localClient = new DataClientLocal(controller, controller.getOfflineDataSource());
                }

                break;

            default:
                break;
        }

        // Every message, the two handled above included, then reaches the base handler, whose
        // result is returned.
        return super.handleClientMessage(msg);
    }
}
