/*
 * Unpacks offline wiki data on a background task started by a client message. The task copies or
 * decompresses the data files into the app's data cache path. It reports each stage's own 0 to 100
 * progress, which is scaled into that stage's slice of an overall percentage. When it ends, it
 * publishes 100 and records whether the data is ready. It then notifies the controller, stops the
 * service, broadcasts completion and cancels the progress notification.
 */
package au.com.dalvetra.wiki.offline.service;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import au.com.dalvetra.android.CommonNotification;
import au.com.dalvetra.app.CommonAppInitializer;
import au.com.dalvetra.app.service.CommonProgressService;
import au.com.dalvetra.io.FileUtils;
import au.com.dalvetra.wiki.offline.Constants;
import au.com.dalvetra.wiki.offline.DataUnpack;
import au.com.dalvetra.wiki.offline.DataUnpackNotification;
import au.com.dalvetra.wiki.offline.R;
import au.com.dalvetra.wt.APKExtension;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.AppData;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.model.OfflineWikipediaItem;

import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class DataUnpackService extends CommonProgressService<Controller> {
    private static final String TAG = DataUnpackService.class.getSimpleName();

    /**
     * Stage boundaries of overall progress: stage n runs from element n to element n+1, so V1
     * gives stage 0 the range 0 to 10, stage 1 10 to 60 and stage 2 60 to 100.
     */
    private static final int[] PERCENTS_V1 = {0, 10, 60, 100};
    private static final int[] PERCENTS_V2 = {0, 30, 50, 100};
    private static final int[] PERCENTS_V3 = {0, 25, 50, 75, 100};
    /**
     * The running task, or null when idle; while it is set, further start messages are ignored.
     */
    private DataUnpackor dataUnpackor;

    @Override
    public void onCreate() {
        super.onCreate();

        setNotificationFactory(new DataUnpackNotification(controller, this.getApplicationContext(), getApplicationLabel()));
        // Falls back to the controller registered with the app initializer when the base service
        // did not set one.
        if (controller == null) {
            controller = (Controller) CommonAppInitializer.getController(this);
        }
        dataUnpackor = null;
    }

    @Override
    protected boolean handleClientMessage(Message msg) {
        switch (msg.what) {
            // Handled here and returns true, so the base handler never sees a start message.
            case Constants.MESSAGE_DU_START:
                // create the task
                if (dataUnpackor == null) {
                    String appLang = controller.getAppLang();
                    AppData appData = controller.getAppData();
                    OfflineWikipediaItem item = appData.getOfflineWikipediaItem(appLang);

                    String indexFile = null;
                    String doclistFile = null;

                    // The index file list holds the index at position 0 and the doc list at
                    // position 1; without a list both stay null.
                    if (item.getIndexFiles() != null) {
                        indexFile = item.getIndexFiles()[0];
                        doclistFile = item.getIndexFiles()[1];
                    }

                    // The constructor takes the doc list first and the index second.
                    dataUnpackor = new DataUnpackor(doclistFile, indexFile);
                    dataUnpackor.execute();
                }

                return true;

            default:
                break;
        }

        return super.handleClientMessage(msg);
    }

    /**
     * Runs the unpack off the main thread and receives file progress through the
     * FileUtils.Progress callbacks.
     */
    private class DataUnpackor extends AsyncTask<Void, Integer, Void> implements FileUtils.Progress {
        DataUnpack dataUnpack;
        private int[] percents;
        private int progress = 0;
        /**
         * Stays -1 until doInBackground starts; infoProgress indexes percents with it, so it must
         * be at least 0 and below the last boundary index.
         */
        private int stage = -1;

        public DataUnpackor(String doclistFile, String indexFile) {
            // Sizes and names line up by position: doc list, index, database.
            int fileSizes[] = {
                    getResources().getInteger(R.integer.file_size_doclist),
                    getResources().getInteger(R.integer.file_size_index),
                    getResources().getInteger(R.integer.file_size_database)
            };
            String fileNames[] = {
                    "doc.lst",
                    "index.db",
                    "wikipedia.db"
            };

            this.dataUnpack = new DataUnpack(fileSizes, fileNames);
            dataUnpack.setDoclistFile(doclistFile);

            if(indexFile != null) {
                dataUnpack.setIndexFile(indexFile);
            }
            if(doclistFile != null) {
                dataUnpack.setDoclistFile(doclistFile);
            }
            dataUnpack.setDataPath(controller.getAppDataCachePathByLang());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            stage = 0;

            AppData data = controller.getAppData();
            String appLang = controller.getAppLang();
            OfflineWikipediaItem item = data.getOfflineWikipediaItem(appLang);
            boolean unpacked = true;

            try {
                // Full data uses V2 when it is stored in the OBB and V1 otherwise, while extension
                // data uses V3; any other data kind copies nothing and leaves percents unset.
                if (controller.isThisOfflineFull()) {
                    if (getResources().getBoolean(R.bool.is_data_obb_stored)) {
                        percents = PERCENTS_V2;
                        // The index offset and doc list size from resources are passed on with the
                        // main extension file and the data pack file.
                        int indexOffset = getResources().getInteger(R.integer.search4m_index_offset);

                        dataUnpack.decompressMainExtensionFile(
                                item.getMainExtensionFile(),
                                indexOffset,
                                getResources().getInteger(R.integer.file_size_doclist),
                                controller.getDataPackFile(),
                                this
                        );
                    } else {
                        percents = PERCENTS_V1;

                        // If the expansion file cannot be opened, the unpack ends with the
                        // error message below.
                        ZipResourceFile apkExpansion = null;
                        try {
                            apkExpansion = new APKExtension(DataUnpackService.this)
                                    .getAPKExpansionZipFile(controller.getSettings().getAppObbPath());
                        } catch (IOException e) {
                            Log.e("DataUnpackor", "error in getting obb file.", e);
                            throw e;
                        }

                        // Extract ZipResourceFile to main data directory
                        dataUnpack.unpackFiles(apkExpansion, this);
                        // Moves past the unzip stage, so the patch copy that follows reports
                        // within 10 to 60.
                        moveToNextStage();
                    }

                    //Double check 'patch extension' data set.
                    FileUtils.copyPieceIfNotTheSame(item.getPatchExtensionFile(), item.getDbFiles()[0], this);
                } else if (controller.isThisOfflineExt()) {
                    percents = PERCENTS_V3;

                    // The main extension goes to the first database file and the patch, when
                    // present, to the second; each copy is followed by a stage move, so with both
                    // files V3 reaches 50.
                    FileUtils.copyPieceIfNotTheSame(item.getMainExtensionFile(), item.getDbFiles()[0], this);
                    moveToNextStage();

                    if (item.getPatchExtensionFile() != null) {
                        FileUtils.copyPieceIfNotTheSame(item.getPatchExtensionFile(), item.getDbFiles()[1], this);
                        moveToNextStage();
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught here; the controller gets a data unpack complaint and
                // the run is marked failed.
                Log.e("DataUnpackor", "failed to decompress the database file", e);
                controller.sendMessage(Constants.MESSAGE_COMPLAINT, new App.MessagePackage(Constants.COMPLAINT_DATA_UNPACK_ERROR, null));
                unpacked = false;
            }

            // Every stage is done, so the overall progress is 100.
            publishProgress(100);

            // release the finished task
            dataUnpackor = null;

            // A failed unpack leaves the data not ready, so no missing or partial database is used.
            controller.setDataReady(unpacked);
            if (unpacked) {
                controller.onDataReady();
            }

            // The service is stopped, completion is broadcast and the notification is cancelled
            // whether or not the unpack succeeded.
            controller.stopDataUnpackService();

            controller.broadcastMessageBackgroundTaskDone();

            CommonNotification.cancel(DataUnpackService.this, DataUnpackNotification.NOTIFICATION_ID);
            return null;
        }

        /**
         * Runs on the main thread with the published values and forwards the first one to the
         * service's progress display.
         */
        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            int percent = progress[0];
            updateProgress(percent);
        }

		/**
		 * Maps a stage's own percent into its slice: with V2 at stage 1, base is 30 and range is
		 * 20, so 50 percent gives plus 10 and overall progress 40. Values over 100 are capped at
		 * the stage's upper boundary.
		 */
		@Override
		public void infoProgress(Integer percent) {
			int base = percents[stage];
			int range = percents[stage + 1] - base;
			// The double division keeps the fraction; 20 / 100 in integers would be 0, and no
			// progress would show.
			int plus = (int) (percent.intValue() * (range / 100.));
			if (plus > range) plus = range;
			progress = base + plus;

			if(progress == 75) {
                Log.d(TAG, "Progress just got jumped to 75");
            }

			publishProgress(progress);
		}

        /**
         * move the progress to the next stage
         */
        @Override
        public void moveToNextStage() {
            // The new stage starts at its boundary. For V1 moving from stage 0 to stage 1: 10.
            stage++;
            infoProgress(0);
        }
    }
}
