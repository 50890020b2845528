/*
 * Keeps a browsing history of wiki pages as files in a cache directory, with one yyyy-MM-dd folder
 * per day and files named prefix__domain__title. loadHistory builds an in-memory list and a
 * title-keyed map from pages whose files changed in the last seven days, deleting duplicates,
 * empty folders and unreadable files along the way. save and cache write newly viewed pages into
 * today's folder, while touch bumps the file time of a page already known. add moves a page to the
 * top of the in-memory list. A background task runs the load and then passes the list to the
 * adapter and the controller.
 */
package au.com.dalvetra.wt;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import au.com.dalvetra.android.services.ImageDownloader;
import au.com.dalvetra.android.services.ResourceFetcher;
import au.com.dalvetra.android.utils.CacheManager;
import au.com.dalvetra.io.WildcardFileStack;
import au.com.dalvetra.wiki.wiki.PageHistory;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wt.adapter.HistoryAdapter;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class History extends ResourceFetcher<WikiPage, History> implements OnItemClickListener {

	public final static int HISTORY_ITEM_SIZE = 100;
	/**
	 * Joins the parts of a cache file name, and also forms the "*__*" wildcard that selects
	 * history folders and files.
	 */
	public final static String DOMAIN_TITLE_SEPARATOR = "__";

	private PageHistory pageHistory;

	/**
	 * names holds display order and pageMap holds lookup by exact title; both stay null until
	 * loadHistory runs.
	 */
	private ArrayList<WikiPage> names;
	private Map<String, WikiPage> pageMap;

	private ImageDownloader imageDownloader;
	private HistoryAdapter adapter;

	private Controller controller;

	/**
	 * Built lazily by loadInHistoryDirectory and consumed by next(), so a walk that has already
	 * run leaves nothing for the next one.
	 */
	private WildcardFileStack fileStack;

	/**
	 * -1 means no cap on how many pages loadHistory takes.
	 */
	private int limit;

	private static final String LOG_TAG = "History";

	public History(Controller controller) {
		super(controller.getContext(), "pages");

		this.controller = controller;
		this.imageDownloader = controller.getImageDownloader();
		this.adapter = new HistoryAdapter(controller);
        limit = -1;
    }

	public void clear() {
		// Resets the stack so the folder list is rebuilt from disk rather than reusing an
		// exhausted one.
		fileStack = null;
		loadInHistoryDirectory();

		if(fileStack != null) {
			File file = null;
			while ((file = fileStack.next()) != null) {
				File[] pages = file.listFiles();	// a day folder: its pages go first
				for (int i = 0; pages != null && i < pages.length; i++) pages[i].delete();
				file.delete();
			}

		}

		// File.delete removes only an empty directory, which is why the day folders are emptied
		// first.
		getCacheDirectoryFromLocation().delete();

		// names is emptied but not set to null, so a later loadHistory keeps the empty list
		// instead of reloading from disk.
		if(names != null) {
			names.clear();
		}
		if(adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
		if(pageMap != null) {
			pageMap.clear();
		}
	}

	private void loadInHistoryDirectory() {
		if(fileStack != null) {
			return;
		}

		// With caching off the stack stays null and the history loads empty.
		if(isCacheEnabled()) {
			try {
				fileStack = new WildcardFileStack(getCacheDirectoryFromLocation(), "*" + DOMAIN_TITLE_SEPARATOR + "*");
				fileStack.setIncludeAllSubfolders(true);
				fileStack.listFiles();
				fileStack.sortByDate();
			} catch(Exception e) {
				Log.e(LOG_TAG, "loading page history error.");
			}
		}
	}

	public void startHistoryLoadingTask() {
		HistoryLoadingTask loadHistoryTask = new HistoryLoadingTask();
		loadHistoryTask.execute();
	}

	public void loadHistory() {
		synchronized (this) {
			// The cutoff is seven days, or 604,800,000 ms, before now.
			long timeLastWeek = (new Date()).getTime() - TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);

			// Only the first call reads the disk; later calls keep the existing list and map.
			if(names == null) {
				loadInHistoryDirectory();

				names = new ArrayList<WikiPage>();
				pageMap = new HashMap<String, WikiPage>();

				if(fileStack != null) {
					File dir = null;
					int totalSize = 0;
					while ((dir = fileStack.next()) != null) {
						// Top-level entries that are not folders, and any folders past the limit,
						// go to the else branch and are deleted.
						if (dir.isDirectory() && (limit == -1 || totalSize < limit)) {
							try {
								WildcardFileStack fs = new WildcardFileStack(dir, "*" + DOMAIN_TITLE_SEPARATOR + "*");
								fs.setIncludeAllSubfolders(true);
								fs.setToListAllFiles(true);
								fs.listFiles();

								if (fs.size() > 0) {
									fs.sortByDate();

									File file;

									while ((file = fs.next()) != null) {
										// Files older than the cutoff are skipped and left on
										// disk.
										if(file.lastModified() > timeLastWeek) {
											if(limit == -1 || totalSize < limit) {
												totalSize++;
												WikiPage page = null;

												try {
													// An empty file is a marker written by cache for
													// pages whose fromSource is 1, so the page is
													// rebuilt from its name alone.
													if(file.length() == 0) {
														page = nameToPage(file.getName());
													} else {
														page = read(file);
													}
												} catch (Exception e) {
													Log.e(LOG_TAG, "reading cache file error", e);
													file.delete();
												}

												if (page != null) {
													page.setLastViewedTime(file.lastModified());
													page.setCachePath(file.getAbsolutePath());	// update the path

													String key = page.getTitle();
													// Folders and files are walked in sorted order, so
													// the first file seen for a title is kept and any
													// later one is deleted.
													if (pageMap.containsKey(key)) {
														file.delete();

														continue;
													}

													pageMap.put(key, page);
													names.add(page);
												}
											}
										}
									}
								} else {
									dir.delete();
								}
							} catch (Exception e) {
								// Any failure while listing a folder deletes it, which succeeds
								// only if the folder is already empty.
								Log.e(LOG_TAG, "oops, something wrong", e);
								// bad cache, delete that
								dir.delete();
							}
						} else {
							dir.delete();
						}
					}
				}

			}
		}
	}

	public boolean hasPage(String key) {
		return pageMap != null && pageMap.containsKey(key);
	}

	public WikiPage getPage(String key) {
		if(pageMap == null) return null;

		return pageMap.get(key);
	}

	@Override
	public File locationToFile(String location, boolean fullPath) {
		String path;
		File ret;

		if(fullPath) {
			ret = new File(location);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			path = getCacheDirectoryFromLocation().toString() + File.separator + sdf.format(new Date());
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}

			ret = new File(path, location);
		}

		return ret;
	}

	@Override
	protected WikiPage processInputStream(InputStream stream, String encoding)  {
		return null;
	}

	public int size() {
		return getPageHistory().size();
	}

	/**
	 * Does nothing to the list until loadHistory has created it; the thumbnail is prefetched
	 * either way.
	 */
	public void add(WikiPage page) {

		if(page.getThumbnailLink() != null) {
			imageDownloader.fetch(page.getThumbnailLink(), null);
		}

		String item = page.getTitle();

		if (names != null && item != null) {
			// The map lookup is an exact match, while the removal loop compares ignoring case, so
			// only a title already in the map triggers a removal.
			if (pageMap.containsKey(item)) {
				// remove the older entry so the page moves to the top
				for(int i = 0; i < names.size(); i++) {
					WikiPage p = names.get(i);
					if(p.getTitle() != null && p.getTitle().equalsIgnoreCase(item)) {
						names.remove(i);
						break;
					}
				}
			}

			names.add(0, page);
			pageMap.put(item, page);
			adapter.notifyDataSetChanged();
		}
	}

	public void setPageHistory(PageHistory history) {
		this.pageHistory = history;
	}

	public PageHistory getPageHistory() {
		if(pageHistory == null) {
			pageHistory = new PageHistory();
		}

		return pageHistory;
	}

	@Override
	public void handleResult(History caller, WikiPage object) {
	}

	@Override
	public WikiPage fileCheck(String location) throws Exception {
		return null;
	}

	@Override
	public WikiPage fetch(String location, History caller) {

		WikiPage page = null;

		try {
			page = load(location);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, " \n" + ((e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : ""));
		}

		return page;
	}


	/**
	 * Pages whose fromSource is 1 are never saved here; other pages need a 200 response, a
	 * non-empty title and text, and a title already known only has its file time refreshed.
	 */
	public void save(WikiPage page) {
		if(page.getFromSource() != 1) {
			if(page.getRequest().getResponseCode() != 200) return;
			if(page.getTitle() == null || page.getTitle().length() == 0) return;
			if(page.getText().length() == 0) return;

			if(pageMap != null && pageMap.containsKey(page.getTitle())) {
				touch(page);

				return;
			}

			cache(page);
		}
	}

	/**
	 * For fromSource 1 an empty marker file is created, because the name already carries the id;
	 * any other page is written in full.
	 */
	protected void cache(WikiPage page) {
		File file = pageToFile(page);
		try {
			if(page.getFromSource() == 1) {
				file.createNewFile();
			} else {
				page.setCachePath(file.getAbsolutePath());	// update the path
				write(page, file);
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "saving file failed: " + file.toString());
		}
	}

	/**
	 * The page's title must be in pageMap, which save checks first; the new file time makes the
	 * page count as recent at the next load.
	 */
	public void touch(WikiPage page) {
		// the known page's own file, which may sit in an earlier day's folder
		String path = pageMap.get(page.getTitle()).getCachePath();
		File file = path != null ? new File(path) : pageToFile(page);
		file.setLastModified(System.currentTimeMillis());
	}

	public void setViewed(WikiPage page) {
		// Marks the request's origin type before going through the usual save checks.
		page.getRequest().setFromType(65536L);

		save(page);
	}

	private File pageToFile(WikiPage page) {
		String name = pageToName(page);
		return locationToFile(name, false);
	}

	/**
	 * File names split on "__". "id42__en__Main_Page" gives id 42, domain "en", title "Main Page".
	 * A prefix must be longer than 2 characters to count as an id, so "id7" is one. An
	 * unparsable id leaves the id unset.
	 */
	public WikiPage nameToPage(String name) {
		WikiPage page = new WikiPage();
		String[] tokens = name.split(History.DOMAIN_TITLE_SEPARATOR);
		CacheManager cm = controller.getImageDownloader();

		if (tokens.length == 3) {
			page.setThumbnailLink(cm.getCacheDirectoryFromLocation().toString() + File.separator +  tokens[0]);	// set the thumbnail as the hash of the URL
			page.setDomain(tokens[1]);
			page.setTitle(tokens[2].replace('_', ' '));

			if(tokens[0].length() > 2 && tokens[0].substring(0, 2).equals("id")) {
				page.setFromSource(1);
				try {
					page.setId(Integer.parseInt(tokens[0].substring(2)));
				} catch (Exception e) {
				}
			}

		} else if(tokens.length == 2) {
			page.setDomain(tokens[0]);
			page.setTitle(tokens[1].replace('_', ' '));

		} else {
			page.setTitle(name.replace('_', ' '));
		}

		return page;
	}

	/**
	 * Builds the inverse of nameToPage: a page from source 1 with id 42, domain "en" and title
	 * "Main Page" gives "id42__en__Main_Page"; any other page uses the hash of its thumbnail link,
	 * or "0" if that is null.
	 */
	public String pageToName(WikiPage page) {
		String prefix;
		if(page.getFromSource() == 1 && page.getId() > -1) {
			prefix = "id" + page.getId();

		} else {
			prefix = CacheManager.urlHashCodeToString(page.getThumbnailLink());
		}

		if(prefix == null) {
			prefix = "0";
		}

		// An empty prefix drops the leading separator, giving domain__title, which nameToPage
		// reads as two tokens.
		return prefix + (prefix.length() > 0 ? DOMAIN_TITLE_SEPARATOR : "") +
				page.getDomain() + DOMAIN_TITLE_SEPARATOR + page.getTitle().replace(' ', '_');
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UI ui = controller.getUi();

		ui.getFrontPage().closeDrawers();

		WikiPage page = (WikiPage) adapter.getItem(position);

		// If the page's URL names a non-empty local file, it is reopened with a synthetic 200
		// request; otherwise it is searched for again.
		File file = new File(page.getUrl());
		if(file.exists() && file.length() != 0) {
			Request request = new Request();
			request.setResponseCode(200);
			request.setQuery(page.getTitle());
			request.setRawQuery(page.getTitle());
			page.setRequest(request);

			ui.getFrontPage().onLoadingPage();

			fetch(page.getUrl(), this, true);
		} else {
			controller.search(page, 8L, false);
		}
	}

	public ArrayList<WikiPage> getSearchHistory() {
		return names;
	}

	public HistoryAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Deletes only the page's cache file; the in-memory list and map keep the page.
	 */
	public void clearHistory(WikiPage page) {
		String path = page.getCachePath();
		if(!TextUtils.isEmpty(path)) {
			new File(path).delete();
		}

	}

	public boolean wasPageViewedInLastSevenDays(WikiPage page) {
		long threshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);

		// lastViewedTime comes from the file time set during loadHistory.
		return (page.getLastViewedTime() > threshold);
	}

	/**
	 * doInBackground runs the disk walk off the UI thread, and onPostExecute runs on it to update
	 * the adapter.
	 */
	private class HistoryLoadingTask extends AsyncTask<Void, Void, List<WikiPage>> {

		@Override
		protected List<WikiPage> doInBackground(Void... params) {
			loadHistory();

			// After loadHistory names is never null, so result.size() below cannot meet a null
			// list.
			return names;
		}

		@Override
		protected void onPostExecute(List<WikiPage> result) {
			adapter.setItems(result);

			if(result.size() > 0) {
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetInvalidated();
			}

			controller.onHistoryLoaded(result);
		}
	}

}
