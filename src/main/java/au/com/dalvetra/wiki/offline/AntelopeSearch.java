/*
 * Runs offline full-text search over one or more Antelope engines and merges their results into
 * one id space. Callers call setIndexInfo first, optionally setDomain, and then start(paths).
 * start builds the engines through initialize and starts their servers. Older index formats use
 * one engine; version 5 and later use one engine per offline data pack that has a local path.
 * search, listTitle and listTerm query every engine in order and add packSize × i to the ids from
 * engine i. getDocument and getRandomArticle reverse this mapping to find the pack and the id
 * inside it. stop and shutdownAntelope end the engines.
 */
package au.com.dalvetra.wiki.offline;

import android.util.Log;

import au.com.dalvetra.antelope.Antelope;
import au.com.dalvetra.antelope.AntelopeSearchResult;
import au.com.dalvetra.wiki.offline.model.AntelopeSearchableDoc;
import au.com.dalvetra.wiki.wiki.WikiArticle;
import au.com.dalvetra.wt.AntelopeDataClient;
import au.com.dalvetra.wt.AppHelpers;
import au.com.dalvetra.wt.model.OfflineDataItems;
import au.com.dalvetra.wt.model.OfflineWikipediaIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class acts as a wrapper to search offline data 
 *
 */
public class AntelopeSearch implements AntelopeDataClient {

    private static final String LOG_TAG = AntelopeSearch.class.getCanonicalName();

	public static final String OPTION_DOCLIST_FILE = "-fdoclist";

	public static final String OPTION_INDEX_FILE = "-findex";

	public static final String DOCLIST_FILE_PATH = "/mnt/sdcard/Android/data/tyokiie/doc.lst";

	public static final String INDEX_FILE_PATH = "/mnt/sdcard/Android/data/tyokiie/index.db";

	public static final String THREAD_NAME = "Search4M";

	public static final String OPTION_SERVER = "-q:";

	public static final String OPTION_SEPARATOR = "+";

	public static final String ANDROID_DATA_SDCARD_PATH = "/mnt/sdcard";

	private String options = "";

	/**
	 * Engines in pack order; the position of each engine sets the id offset applied to its
	 * results.
	 */
	private ArrayList<AntelopeInternal> antelopes;

	private String domain = null;

	private OfflineWikipediaIndex indexInfo;

	/**
	 * Set by initialize as available packs × documents per pack; getRandomId draws ids from this
	 * range.
	 */
	private int totalDocumentNumber;

	/**
	 * Documents per pack: both the offset step between engines and the divisor that maps a global
	 * id back to a pack.
	 */
	private int packSize;

	private boolean ready;

	private class AntelopeInternal extends Antelope<AntelopeSearchableDoc> {

		public AntelopeInternal(String options) {
			super(options);
		}

		protected AntelopeSearchableDoc createNewSearchResult(long docid, String title, int rank) {
			AntelopeSearchableDoc doc = new AntelopeSearchableDoc();

			// Raw engine ids are shifted by the index's id base before any per-pack offset is
			// added.
			doc.docid = docid + indexInfo.getIdBase();
			doc.rank = rank;
			doc.domain = domain;
			doc.setAvailable(true);

			if (title != null) {

				// A title such as "123#Paris" is split into article id "123" and title "Paris",
				// because the character before '#' is '3' (code 51, at least 48). Without '#', or
				// with '#' first, separatorChar stays 0 and the whole title is kept.
				int pos = title.indexOf('#');

				char separatorChar = 0;
				if (pos > 0) {
					separatorChar = title.charAt(pos - 1);
				}

				String[] parts = null;
				if (separatorChar >= 48) {
					parts = new String[] { title.substring(0, pos), title.substring(pos + 1) };
				}

				if (parts != null) {
					doc.setArticleId(parts[0]);
					doc.title = parts[1];
					doc.setAvailable(true);
				} else {
					doc.title = title;
				}
			}

			return doc;

		}

		protected AntelopeSearchableDoc createNewSearchResult(long docid,
				String title,
				int rank,
				String document_name,
				String snippet,
				float rsv) {
			String tmpTitle = title;
			if (tmpTitle == null) {
				// The document name stands in for the title when the engine returns none.
				tmpTitle = document_name;
			}

			AntelopeSearchableDoc doc = createNewSearchResult(docid, tmpTitle, rank);
			doc.snippet = snippet;
			doc.document_name = document_name;
			doc.rsv = rsv;
			return doc;
		}
	}

	public AntelopeSearch() {
		this("");
	}

	public AntelopeSearch(String options) {

		init(options);

	}

	private void init(String options) {

		this.options = options;
		this.antelopes = new ArrayList<AntelopeInternal>();
	}

	public void initialize(String[] paths) {

		// Older indexes use one engine, built from index file entry 0 (resolved against paths) and
		// doclist entry 1. For example, empty options and version 4 give "-fdoclist <doclist>
		// -findex:v4 <indexPath>". No engine is added when the path cannot be resolved.
		if (indexInfo.getAtireVersion() < 5) {

			String[] local_names = indexInfo.getIndexFiles();

			String indexPathName = AppHelpers.getIndexFileFullPath(local_names[0], paths);

			if (indexPathName != null) {

				String optionsQuery = this.options + (this.options.length() > 0 ? " " : "") +

				OPTION_DOCLIST_FILE + " " + local_names[1] + " " +

				OPTION_INDEX_FILE + ":v" + indexInfo.getAtireVersion() + " " + indexPathName;

				antelopes.add(new AntelopeInternal(optionsQuery));
			}

		} else {

			OfflineDataItems dataZip = indexInfo.getOfflineData();

			if (dataZip != null && dataZip.getList() != null) {
				for (int i = 0; i < dataZip.getList().length; i++) {

					// Items without a local path, probably not installed, get no engine.
					String localName = dataZip.getList()[i].getLocalPath();

					if (localName == null)
						continue;

					String optionsQuery = this.options + (this.options.length() > 0 ? " " : "") +

					" " +

					OPTION_INDEX_FILE + ":v" + indexInfo.getAtireVersion() + " " + localName;

					AntelopeInternal antelope = new AntelopeInternal(optionsQuery);

					this.antelopes.add(antelope);
				}
			}
		}

		OfflineDataItems dataItems = indexInfo.getOfflineData();

		// indexInfo.getOfflineData() must be non-null here for both index formats. For example, 3
		// available packs of 100000 each give 300000 documents and a packSize of 100000.
		totalDocumentNumber = dataItems.getAvail() * dataItems.getEach();
		packSize = dataItems.getEach();
	}

	public void setIndexInfo(OfflineWikipediaIndex indexInfo) {
		this.indexInfo = indexInfo;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void shutdownAntelope() {

		if (this.antelopes != null) {
			for (Antelope antelope : antelopes) {
				// Sends a quit command to every engine, whether or not it is online.
				antelope.sendCommand(".quit");
			}
		}

	}

	public void stop() {
		if (this.antelopes != null) {
			for (Antelope antelope : antelopes) {
				if (antelope.isServerOnline()) {
					antelope.stop();
				}
			}
		}
	}

	public void start(String[] paths) {

		// The engines are built on the first call, and again once more packs are installed than
		// there are engines (a pack downloaded since). ready ends true if any engine started with
		// status 0.
		if (antelopes.size() == 0 || antelopes.size() < indexInfo.getOfflineData().getInstalled()) {
			stop();
			antelopes.clear();
			initialize(paths);

			ready = false;

			for (Antelope antelope : antelopes) {

				if (!antelope.isServerOnline()) {

					antelope.initializeServer();

					if (antelope.getStatusCode() != 0) {
						Log.e(LOG_TAG,
								"Antelope search engine failed to start, with error code: " + antelope.getStatusCode());
						antelope.stop();
					} else {
						ready = true;
					}

					antelope.start();
				}
			}

		}
	}

	public void search(String query, List resultList) {

		// Defaults to the first page of 20 results from each engine.
		search(query, resultList, 0, 20);

	}

	public void search(String query, List resultList, int fromDoc, int pageSize) {

		// A failure in one engine is logged and skipped, so the other engines still add their
		// results.
		for (int i = 0; i < antelopes.size(); i++) {
			Antelope antelope = antelopes.get(i);
			try {

				AntelopeSearchResult result = antelope.search(query, fromDoc, pageSize);

				if (i == 0) {
					resultList.addAll(result.getList());
				} else {
					// shift the doc ids of later packs past the earlier ones
					Iterator iterator = result.getList().iterator();
					while (iterator.hasNext()) {
						AntelopeSearchableDoc doc = (AntelopeSearchableDoc) iterator.next();

						// For example, with packSize 100000, doc 42 from engine 2 becomes 200042.
						doc.setDocid(doc.getDocid() + packSize * i);
						resultList.add(doc);
					}
				}

			} catch (Exception e) {
				Log.e(LOG_TAG, "failed to search: " + query, e);
			}
		}

	}

	public int getErrorCode() {
		int errorCode = 0;

		// Returns the code of the last engine in the list, or 0 when there are no engines.
		for (Antelope antelope : antelopes) {
			errorCode = antelope.getErrorCode();
		}

		return errorCode;
	}

	@SuppressWarnings("unchecked")
	public List<AntelopeSearchableDoc> listTitle(String query) {

		// Engines that return null are skipped; the list is synchronized so it can be shared with
		// other threads.
		List antelopeDocsList = Collections.synchronizedList(new ArrayList());

		for (int i = 0; i < antelopes.size(); i++) {

			@SuppressWarnings("rawtypes")
			Antelope antelope = antelopes.get(i);

			try {

				List titleList = antelope.listTitle(query);

				if (titleList != null && i == 0) {
					antelopeDocsList.addAll(titleList);
				} else if (titleList != null) {
					Iterator iterator = titleList.iterator();
					while (iterator.hasNext()) {
						AntelopeSearchableDoc doc = (AntelopeSearchableDoc) iterator.next();

						doc.setDocid(doc.getDocid() + packSize * i);
						antelopeDocsList.add(doc);
					}

				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "failed to list title: " + query, e);
			}
		}

		return antelopeDocsList;

	}

	public List listTerm(String query) {

		// Unlike listTitle, a null list from an engine is not checked first; the exception it
		// raises is caught and logged.
		List antelopeDocsList = Collections.synchronizedList(new ArrayList());

		for (int i = 0; i < antelopes.size(); i++) {

			Antelope antelope = antelopes.get(i);

			try {

				List antelopeList = antelope.listTerm(query);

				if (i == 0) {
					antelopeDocsList.addAll(antelopeList);
				} else {
					Iterator iterator = antelopeList.iterator();
					while (iterator.hasNext()) {
						AntelopeSearchableDoc doc = (AntelopeSearchableDoc) iterator.next();

						doc.setDocid(doc.getDocid() + packSize * i);
						antelopeDocsList.add(doc);
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "failed to list term: " + query, e);
			}
		}

		return antelopeDocsList;

	}

	public String getRandomArticleTitle() {

		// Stays empty when the article JSON has no title or cannot be parsed.
		String title = "";

		WikiArticle article = getRandomArticle();

		String articleJson = article.articleToString();

		try {

			JSONObject jsonRoot = new JSONObject(articleJson);

			if (jsonRoot.has("title")) {
				title = jsonRoot.getString("title");
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "failed to get random title", e);
		}

		return title;

	}

	public WikiArticle getRandomArticle() {

		int id = getRandomId();

		WikiArticle lastReadArticle = new WikiArticle();

		lastReadArticle.setMode(1);
		// The document text is encoded with the platform default charset.
		lastReadArticle.setArticle(getDocumentById(id).getBytes());
		lastReadArticle.setArticleId(id);

		return lastReadArticle;
	}

	private String getDocumentById(int id) {
		// The integer division happens before floor, so this is id / packSize rounded down. For
		// example, id 250000 with packSize 100000 gives pack 2 and in-pack id 50000.
		double packId = Math.floor(id / packSize);
		int inPackId = id % packSize;

		AntelopeInternal antelope = antelopes.get((int) packId);

		return antelope.getDocument(inPackId);
	}

	private int getRandomId() {

		double random = Math.random();
		// Gives a value from 0 to totalDocumentNumber - 1, as document ids count from 0. It throws
		// ArithmeticException when totalDocumentNumber is 0.
		return (int) (random * totalDocumentNumber) % totalDocumentNumber;

	}

	/**
	 * This function retrieves the document with the requested id from the
	 * pack it belongs to.
	 * 
	 * @param document_name
	 *            - the name of the pack file
	 * @param id
	 *            - the id of the document
	 * @return the document, or null if there is no such pack
	 */
	public String getDocument(String document_name, long id) {
		double packId = Math.floor(id / packSize);
		int inPackId = (int) (id % packSize);

		// Returns null instead of failing when the id maps past the last engine.
		AntelopeInternal antelope = packId < antelopes.size() ? antelopes.get((int) packId) : null;

		String document = null;

		if (antelope != null) {
			document = antelope.getDocument(inPackId);
		}

		return document;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

}
