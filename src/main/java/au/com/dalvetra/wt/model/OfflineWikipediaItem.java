/*
 * Tracks one offline Wikipedia part, identified by a language code and part number, as a list
 * entry: whether it is available, whether it is running, where its expansion files are, and
 * whether its files are complete. For items whose data version is not 2, initialize fills the
 * expected file sizes from resources. checkExpansionFiles then resolves the main and patch paths,
 * and checkFilesSize compares the files on disk with those sizes to set dataReady. checkForUpdates
 * sets the running flag from the app's article count for the item's ext name. The static drawables
 * are shared by all instances, and getImageDrawable returns whichever one applies, null if
 * unassigned.
 */
package au.com.dalvetra.wt.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import au.com.dalvetra.Logger;
import au.com.dalvetra.json.android.interfaces.FieldItem;
import au.com.dalvetra.wiki.db.droid.WikiDataSource;
import au.com.dalvetra.wt.APKExtension;
import au.com.dalvetra.wt.App;
import au.com.dalvetra.wt.R;

import java.io.File;

public class OfflineWikipediaItem implements FieldItem {
	public static final int OFFLINE_DATA_VERSION = 2;
	/**
	 * 10 * 60 * 1000 = 600,000 ms.
	 */
	private static final long TEN_MINUTES = 10 * 60 * 1000;

	private static final String LOG_TAG = "OfflineWikipediaItem";
	private String packageName;
	private boolean isAvailable = false;
	private boolean isAppRunning = false;

	private String langCode;
	private int partNumber;

	private boolean obbFilesAvailable = false;

	private String mainExtensionFile;
	private String patchExtensionFile;

	private long lastTry;
	private int tried;
	private WikiDataSource.DatabaseRange databaseRange;
	private APKExtension apkExt;
	private int[] dbSizes; // main and patch
	private String[] dbFiles;
	private int[] indexSizes;
	private String[] indexFiles;
	private boolean indexedWithDocument;
	private int dataVersion;

	private boolean dataReady;

	public OfflineWikipediaItem(String packageName, boolean isAvailable) {
		this.packageName = packageName;
		this.isAvailable = isAvailable;
		this.tried = 0;
		this.lastTry = 0;
		this.databaseRange = null;
		this.apkExt = null;

		// New items start at data version 1, so initialize does its work unless setDataVersion(2)
		// is called first.
		this.dataVersion = 1;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	public static Drawable drawableAvailable;
	public static Drawable drawableUnavailable;
	public static Drawable drawableRunning;

	@Override
	public Drawable getImageDrawable() {
		// A running item shows the running icon whatever its availability.
		if (isAppRunning)
			return drawableRunning;

		return isAvailable? drawableAvailable : drawableUnavailable;
	}

	/**
	 * Works at most once per item: a set apkExt makes later calls return early, and version 2
	 * items skip it entirely, leaving dbSizes and indexSizes null.
	 */
	public void initialize(Context context) {
		if (dataVersion == 2)
			return;

		if (this.apkExt != null)
			return;

		apkExt = new APKExtension(context);

		dbSizes = new int[2];
		indexSizes = new int[2];

		// Part 0 gets an index size from file_size_index and expansion_size_patch in db slot 0;
		// other parts get main and patch db sizes and no index sizes.
		if (this.partNumber == 0) {
			indexSizes[0] = context.getResources().getInteger(R.integer.file_size_index);
			indexSizes[1] = 0;

			dbSizes[0] = context.getResources().getInteger(R.integer.expansion_size_patch);
			dbSizes[1] = 0;
		}
		else {
			indexSizes[0] = 0;
			indexSizes[1] = 0;

			dbSizes[0] = context.getResources().getInteger(R.integer.expansion_size_main);
			dbSizes[1] = context.getResources().getInteger(R.integer.expansion_size_patch);
		}
	}

	public boolean checkExpansionFiles(String expansionPath) {
		// A null path gives false without touching apkExt; otherwise apkExt from initialize must
		// already exist.
		obbFilesAvailable = expansionPath != null && apkExt.expansionFilesDelivered(expansionPath);

		// Paths are rewritten only when the files are delivered; otherwise the previous main and
		// patch paths stay.
		if (obbFilesAvailable) {
			Logger.info(LOG_TAG, "Expansion path updated: " + expansionPath);
			updateMainExtensionFile(expansionPath);
			updatePatchExtensionFile(expansionPath);
		}

		return obbFilesAvailable;
	}

	public void setDbFiles(String[] dbFiles) {
		this.dbFiles = dbFiles;
	}

	public void setIndexFiles(String[] indexFiles) {
		this.indexFiles = indexFiles;
	}

	public boolean isAppRunning() {
		return isAppRunning;
	}

	public void setAppRunning(boolean isAppRunning) {
		this.isAppRunning = isAppRunning;
	}

	@Override
	public void checkForUpdates() {
		// reset the retry counter once ten minutes have passed since the last try
		if (tried > 0 && System.currentTimeMillis() - lastTry > TEN_MINUTES) {
			tried = 0;
			lastTry = 0;
		}
		// Part 0 also needs its first index file on disk; without it the item is marked not
		// running and the article count is skipped, and indexFiles must be set beforehand.
		if (partNumber == 0 && !(new File(indexFiles[0])).exists()) {
			this.isAppRunning = false;
			return;
		}
		// Running means at least one offline article exists under getExtName, so langCode "en"
		// with part 2 queries "en2".
		this.isAppRunning = App.getInstance().getOfflineArticleCountByExtName(getExtName()) > 0;
	}

	public String getExtName() {
		// Plain concatenation without a separator: "en" and 1 give "en1", and a null langCode
		// gives "null1".
		return langCode + this.partNumber;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	public void setPartNumber(int part) {
		partNumber = part;
	}

	public int getTried() {
		return tried;
	}

	public void setTried(int tried) {
		this.tried = tried;
	}

	public long getLastTry() {
		return lastTry;
	}

	public void setLastTry(long lastTry) {
		this.lastTry = lastTry;
	}

	public void setDatabaseRange(WikiDataSource.DatabaseRange databaseRange) {
		this.databaseRange = databaseRange;
	}

	public WikiDataSource.DatabaseRange getDatabaseRange() {
		return databaseRange;
	}

	public APKExtension getApkExt() {
		return apkExt;
	}

	public boolean isAppObbFilesAvailable() {
		return obbFilesAvailable;
	}

	public String getMainExtensionFile() {
		return mainExtensionFile;
	}

	public String getPatchExtensionFile() {
		return patchExtensionFile;
	}

	public void setMainExtensionFile(String mainExtension) {
		this.mainExtensionFile = mainExtension;
	}

	public void setPatchExtensionFile(String patchExtension) {
		this.patchExtensionFile = patchExtension;
	}

	public void updateMainExtensionFile(String path) {
		setMainExtensionFile(path + File.separator + apkExt.getMainExpansionFileName());
	}

	public void updatePatchExtensionFile(String path) {
		setPatchExtensionFile(path + File.separator + apkExt.getPatchExpansionFileName());
	}

	public String getLangCode() {
		return langCode;
	}

	public int getPartNumber() {
		return partNumber;
	}

	public boolean isDataReady() {
		return dataReady;
	}

	public void setDataReady(boolean dataReady) {
		this.dataReady = dataReady;
	}

	public void checkFilesSize() {
		// Database files are checked on pass 0 and index files on pass 1, each path paired with
		// the size at the same position. dataReady ends true only if every checked file exists at
		// exactly that length. A size of 0 or a null path skips the slot, and if no slot is
		// checked, dataReady keeps its previous value.
		int[] sizes = null;
		String[] paths = null;
		for (int i = 0; i < 2; ++i) {
			if (i == 0) {
				sizes = dbSizes;
				paths = dbFiles;
			}
			else if (i == 1) {
				sizes = indexSizes;
				paths = indexFiles;
			}

			if (paths == null)
				continue;

            for (int j = 0; j < paths.length; ++j) {
                if (sizes[j] == 0)
                	continue;
                if (paths[j] == null)
                    continue;

                // The parent folder is created even when the file is missing; any failure,
                // including a path with no parent, is logged and the check goes on.
                File file = new File(paths[j]);
                try {
                    File folder = file.getParentFile();
                    folder.mkdirs();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "failed to create file folder: " + file.getParent(), e);
                }

                // Example: an expected 1,048,576 bytes against a 1,048,000 byte file sets
                // dataReady false and ends the whole check at once.
                this.dataReady = file.exists() && file.length() == sizes[j];

                if (!dataReady)
                	return;
            }

			// Skips the index pass once a database file has failed.
			if (!dataReady)
				return;
		}
	}

	public String[] getDbFiles() {
		return dbFiles;
	}

	public String[] getIndexFiles() {
		return indexFiles;
	}

	public boolean isIndexedWithDocument() {
		return indexedWithDocument;
	}

	public void setIndexedWithDocument(boolean indexedWithDocument) {
		this.indexedWithDocument = indexedWithDocument;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}
}
