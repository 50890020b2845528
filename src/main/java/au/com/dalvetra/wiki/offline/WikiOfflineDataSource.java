/*
 * Serves wiki articles offline, either from per-domain native search engines (AntelopeSearch) or
 * from the controller's article database. The constructor creates one idle searcher per indexed
 * domain; getAntelopeByDomain starts a searcher on demand over two cache directories and records
 * it as current, and every lookup goes through it. retrievePage takes the searcher path for
 * domains that have offline data items and the database path otherwise, then follows redirects by
 * rewriting the request query and calling itself again. The isDocumentFromDB flag switches
 * random-article, availability and locking calls between the database and the searcher.
 */
package au.com.dalvetra.wiki.offline;

import android.util.Log;

import au.com.dalvetra.antelope.Antelope;
import au.com.dalvetra.antelope.AntelopeDoc;
import au.com.dalvetra.wiki.db.droid.WikiDataSource;
import au.com.dalvetra.wiki.offline.model.AntelopeSearchableDoc;
import au.com.dalvetra.wiki.wiki.Request;
import au.com.dalvetra.wiki.wiki.WikiArticle;
import au.com.dalvetra.wiki.wiki.WikiPage;
import au.com.dalvetra.wiki.wiki.WikiParser;
import au.com.dalvetra.wt.Controller;
import au.com.dalvetra.wt.model.OfflineDataItems;
import au.com.dalvetra.wt.model.OfflineWikipediaIndex;
import au.com.dalvetra.wt.web.WikiPageDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WikiOfflineDataSource extends WikiPageDataSource {

	private final static String LOG_TAG = "WikiOfflineDataSource";
	
	private WikiDataSource dbSource;
	/**
	 * One searcher per domain key, filled once in the constructor from the controller's index
	 * list.
	 */
	private Map<String, AntelopeSearch> antelopeSearchMap;
	/**
	 * Selects the database instead of a searcher for random articles, availability and locking;
	 * false by default.
	 */
	private boolean isDocumentFromDB;
	private AntelopeSearch currentAntelope;

	private Controller controller;
	
	static {
		// Runs once on class load, so the native library is present before any searcher is made.
		Antelope.loadNativeLibrary();
	}

	public WikiOfflineDataSource(Controller controller) {
		this.controller = controller;
		dbSource = controller.getWikiDataSource();

		antelopeSearchMap = new HashMap<String, AntelopeSearch>();

		Map<String, OfflineWikipediaIndex> indices = controller.getAppData().getIndices();
		for (Map.Entry<String, OfflineWikipediaIndex> entry : indices.entrySet()) {
			String domain = entry.getKey();
			OfflineWikipediaIndex indexInfo = entry.getValue();
			AntelopeSearch antsearch = new AntelopeSearch();
			antsearch.setIndexInfo(indexInfo);
			antsearch.setDomain(domain);
			antelopeSearchMap.put(domain, antsearch);
		}
	}

	/**
	 * get a wiki language searcher by its domain
	 * @param domain
	 * @return
	 */
	public AntelopeSearch getAntelopeByDomain(String domain) {
		AntelopeSearch antelope = antelopeSearchMap.get(domain);
		if (antelope != null) {
			if(antelope != currentAntelope)
				antelope.stop();
			// The searcher is handed the external index cache directory first, then the app index
			// cache directory.
			antelope.start(new String[] {
					controller.getAppData().getExternalIndexCache().getCacheDir().getAbsolutePath(),
					controller.getAppData().getAppIndexCache().getCacheDir().getAbsolutePath()
			});
		}
		// Set even when the domain is unknown, in which case current becomes null and null is
		// returned.
		currentAntelope = antelope;
		return antelope;
	}

	@Override
	public void clear() {
		for (Map.Entry<String, AntelopeSearch> entry : antelopeSearchMap.entrySet()) {
			entry.getValue().stop();
		}
	}

	/**
	 * A domain is served here only when its searcher has a pack on disk to search.
	 */
	@Override
	public boolean isResourceAvailable(String channel) {
		// containsKey is checked first so an unknown domain never reaches the null return; note
		// that asking starts the searcher as a side effect.
		return antelopeSearchMap.containsKey(channel) && getAntelopeByDomain(channel).isReady();
	}

	@Override
	public String getRandomArticleTitle(String channel, int timeout) {
		// Only the main language domain is answered locally; any other channel falls through to
		// the superclass.
		if (channel.equalsIgnoreCase(controller.getAppSettings().getMainLanguageDomain())) {
			if (isDocumentFromDB) {
				return dbSource.getRandomArticleTitle();
			} else {
				AntelopeSearch localDb = getAntelopeByDomain(channel);
				return localDb.getRandomArticleTitle();
			}
		}
		
		return super.getRandomArticleTitle(channel, timeout);
	}
	
    public boolean isAvailable() {
        // When articles come from searchers this reports true without checking anything; the
        // database case also needs a ready source.
        return (!isDocumentFromDB) || (this.dbSource != null && this.dbSource.isReady());
    }

    public void lock() {
        if (this.isDocumentFromDB) {
            this.dbSource.lock();
        }
    }

    public void unlock() {
        if (this.isDocumentFromDB) {
            this.dbSource.unlock();
        }
    }
	
	@Override
	public List openSearch(String query, String channel, boolean goToDefault) {
		AntelopeSearch searcher = getAntelopeByDomain(channel);
	    if (searcher != null && searcher.isReady()) {
	        List<AntelopeSearchableDoc> singleTitles = searcher.listTitle(query);
	        // Exact title hits are preferred; when there are none, the looser term listing is
	        // returned instead.
	        return (singleTitles == null || singleTitles.size() == 0)?searcher.listTerm(query):singleTitles;
	    }
        return null;
	}

	/**
     * get an article by its title.
     * make sure that the title is exactly matching the article title in the wikipedia
     *
     * @param title the article title
     * @return the suitable article. null if not match,
     */
    public WikiArticle retrieveArticleByTitle(Request request, String title, boolean beExact) {
        // The request query drives the lookup; the title parameter is only compared against
        // redirect targets to stop loops.
        String lowercaseQuery = request.getQuery();
        if (title == null) {
            title = "";
        }
        String domain = request.getWikiDomains()[0];
        AntelopeSearch antelopeSearch = getAntelopeByDomain(domain);
        if (antelopeSearch == null) {
            return null;
        }
    
    
        WikiArticle article = null;
        // Walks the title hits in order, remembering the last non-redirect article as a fallback
        // and returning at once on an exact title match.
        List<AntelopeSearchableDoc> titles = antelopeSearch.listTitle(lowercaseQuery);
        if (titles != null) {
            WikiArticle delegateArticle = null;
            for (int i = 0; i < titles.size(); ++i) {
                AntelopeSearchableDoc sr = titles.get(i);
                long did = sr.docid;
                // Hits with a document id of zero or less are skipped.
                if (did > 0) {
                    article = controller.getArticleFromDataSource(domain, did);
                    if (article != null) {
                        article.setTitle(sr.getTitle());
                        if (!article.isRedirect()) {
                            delegateArticle = article;
                            if (sr.getTitle().equals(lowercaseQuery)) {
                                article.setTitle(sr.getTitle());
                                return article;
                            }
                        }
                        // Only at the last hit is a trailing redirect resolved; otherwise the loop
                        // ends returning the last fetched article.
                        if (titles.size() == 1 || i == titles.size() - 1) {
                            if (article.isRedirect()) {
                                String redirectTitle = article.articleToString();
                                // The first two characters of the domain are used as the language
                                // code for lowercasing, so the comparison below matches the
                                // query's case.
                                redirectTitle = redirectTitle.toLowerCase(new Locale(domain.substring(0,
                                        2)));
                                if (delegateArticle == null) {
                                    // Following a redirect whose target equals the title being
                                    // resolved would recurse forever, so that case returns null
                                    // instead.
                                    if (!title.equalsIgnoreCase(redirectTitle)) {
                                        article = this.retrieveArticleByTitle(
                                                request, redirectTitle, true);
                                        if (article != null) {
                                            article.setFromRedirect(true);
                                            article.setRedirectFrom(title);
                                            article.setTitle(redirectTitle);
                                        } else {
                                            // give up exact match
                                            article = retrieveArticleByTitle(
                                                    request, redirectTitle, false);
                                        }
                                        return article;
                                    } else {
                                        // we won't go any further since we are
                                        // looking for its redirect and its
                                        // target doesn't have a
                                        // corresponding article
                                        return null;
                                    }
                                } else {
                                    // A redirect at the end loses to any earlier real article
                                    // found in the list.
                                    return delegateArticle;
                                }
                            }
                        }
                    }
                }
            }
        } else if (antelopeSearch.getErrorCode() != Antelope.CODE_OK) {
            // When no titles came back and the searcher reports an error, an empty article
            // carrying that error code is returned so the caller can set the response status.
            article = new WikiArticle();
            article.setStatus(antelopeSearch.getErrorCode());
        }
        return article;
    }

    @Override
    public void retrievePage(Request request, WikiPage page, String defaultDomain, String ssid, String bestQuality) {
    	Map<String, OfflineDataItems> dataItems = controller.getAppData().getOfflineDataItemsMap();

    	String wikiDomain;

    	WikiArticle article = null;
    	String query = request.getQuery();

    	wikiDomain = request.getPage().getDomain();
    	AntelopeSearch searcher = getAntelopeByDomain(wikiDomain);

    	// Domains that have offline data items are read straight from the searcher as article
    	// JSON; the rest go through the controller's database below.
    	if (dataItems.containsKey(wikiDomain)) {
    		String jsonText = null;

    		// A null query means a random article from the searcher.
    		if (query == null) {
    			jsonText = searcher.getRandomArticle().articleToString();
    			request.setResponseCode(200);
    		} else if (query.startsWith("id:")) {
    			try {
    				// A query such as "id:1234" gives docid 1234; a bad number is caught and
    				// logged, leaving jsonText null.
    				long docid = Long.valueOf(query.substring(3));

    				if(searcher.isReady()) {
    					jsonText = searcher.getDocument(wikiDomain, docid);
    					request.setResponseCode(200);
    				}
    			} catch(Exception e) {
    				Log.e(LOG_TAG, "getting article error", e);
    			}
    		} else {
    			// In best-match mode a ranked search fills up to five results into a fresh list;
    			// otherwise the title listing is used, and only the first result is taken.
    			List<AntelopeSearchableDoc> searchResults = request.isBestMatch()?new ArrayList<AntelopeSearchableDoc>():searcher.listTitle(query);

    			if (request.isBestMatch()) {
    				searcher.search(query, searchResults, 0, 5);
    			}

    			if (searchResults.size() > 0) {
    				AntelopeSearchableDoc result = searchResults.get(0);

    				jsonText = searcher.getDocument(wikiDomain, result.getDocid());
    				request.setResponseCode(200);

    				// A non-numeric article id becomes -1.
    				int articleId = -1;
    				try {
    					articleId = Integer.parseInt(result.getArticleId());
    				} catch (NumberFormatException nfe) {
    					articleId = -1;
    				}

    				page.setPageId(articleId);
    			}
    		}

    		if (jsonText == null) {
    			// No JSON found maps to a 404 on the page's request.
    			page.getRequest().setResponseCode(404);
    		} else {
    			page.setText(jsonText);
    			page.setFromSource(1);

    			try {
    				WikiParser.parseJsonArticleText(jsonText, page, -1);
    			} catch(Exception e) {
    				Log.e(LOG_TAG, "Failed to parse article", e);
    			}

    			page.setFromDb(null);
    		}
    	} else if (query != null && query.length() != 0) {
    		if (query.startsWith("id:")) {
    			try {
    				long docid = Long.valueOf(query.substring(3));

    				article = controller.getArticleFromDataSource(defaultDomain, docid);

    				if (article != null) {
    					article.setTitle(request.getRawQuery());
    				} else {
    					Log.w(LOG_TAG, "failed to get article: " + docid + "(" + defaultDomain + ")");
    				}
    			} catch(Exception e) {
    				Log.e(LOG_TAG, "getting article error", e);
    			}
    		} else {
    			article = retrieveArticleByTitle(request, request.getRawQuery(), true);

    			if (article == null) {
    				article = retrieveArticleByTitle(request, query, false);
    			}
    		}
    	} else {
    		// random
    		List<WikiDataSource.DatabaseRange> ranges = controller.getExtRangeList(defaultDomain);

    		if (ranges != null && ranges.size() > 0) {
    			// Picks a range index in [0, size): with 3 ranges and a random value of 0.9, 3.7 %
    			// 3 is 0.7, which truncates to 0.
    			int index = (int)((Math.random() * ranges.size() + 1) % ranges.size());
    			WikiDataSource.DatabaseRange range = ranges.get(index);
    			int from = range.getFrom();
    			int to = range.getTo();
    			// A document id from from up to but not including to; for example from 100, to 200
    			// and random 0.25 give 125.
    			int id = (int)(Math.random() * (to - from) + from);
    			article = getRandomWikiArticleByDbName(range.getDbName(),id);
    			request.setResponseCode(200);
    		}
    	}

    	if (article != null) {
    		// The article's own status becomes the response code, whether or not the article is
    		// usable.
    		page.getRequest().setResponseCode(article.getStatus());

    		if (article.usable()) {
    			article.setMode(controller.getContext().getResources().getInteger(
    					R.integer.database_article_mode));
    			String text = article.articleToString();

    			// For a redirect, the page title and lowercased query become the target text and
    			// the whole lookup runs again for that target.
    			if (article.isRedirect()) {
    				page.setRedirectFrom(page.getTitle());
    				page.setTitle(text);
    				request.setQuery(text.toLowerCase(controller.getAppSettings().getLocaleByDomain(defaultDomain)));

    				this.retrievePage(request, page, defaultDomain, ssid, bestQuality);
    			} else {
    				articleToPage(article, page, text, true);
    			}
    		} else {
    			Log.e(LOG_TAG, "can't find the article in the local database: " + query);
    		}

    	} else if (page.isRedirect()) {
    		page.setRedirectFrom(page.getTitle());
    		String redirect = page.getRedirect();

    		// A page redirecting to its own query would loop, so best-match search is switched on
    		// for the retry instead.
    		if (!redirect.equalsIgnoreCase(request.getQuery())) {
    			page.setTitle(redirect);
    			request.setQuery(redirect.toLowerCase(controller.getAppSettings().getLocaleByDomain(defaultDomain)));
    		} else {
    			// redirect to self, probably no good
    			request.setBestMatch(true);
    		}

    		// Redirects are cleared before recursing so the next pass does not take this branch
    		// again for the same page.
    		page.clearRedirects();
    		this.retrievePage(request, page, defaultDomain, ssid, bestQuality);
    	}

    }

    private void articleToPage(WikiArticle article, WikiPage page, String text, boolean fullyLoad) {
        // An article type of -1 falls back to the global data type.
        int articleDataType = article.getType() != -1 ? article.getType()
                : WikiDataSource.dataType;
        try {
        	// fullyLoad selects mode 2, otherwise 0; the last argument tells the parser whether
        	// the global data type is 2.
        	WikiArticle.articleToPage(article, page, text,
                    fullyLoad ? 2
                            : 0, articleDataType,
                    WikiDataSource.dataType == 2);
        } catch (Exception e) {
            Log.e(LOG_TAG, "error in parsing the full article text.\n"
                    + (e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage()));
        }
    }

    /**
     * search in local db
     *
     * @param request
     * @param wikiPage
     * @param domain
     * @return
     */
    public List<AntelopeDoc> searchPage(Request request, WikiPage wikiPage,
            String domain) {
        AntelopeSearch localDB = getAntelopeByDomain(domain);
        String possibleTitle = request.getQuery();
        // A synchronized list because the native search fills it; on failure the partial list is
        // still filtered and returned.
        List<AntelopeDoc> searchResults = Collections.synchronizedList(new ArrayList<AntelopeDoc>());

        try {
        	localDB.search(possibleTitle, searchResults);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in local search", e);
        }

        for (Iterator<AntelopeDoc> ite = searchResults.iterator(); ite.hasNext();) {
            AntelopeDoc r = ite.next();
            // the list draws this hit's snippet with the query's words marked
            r.buildSnippetHtml(request.getQuery());
            // Hits whose title equals the query, and hits the controller does not hold, are kept
            // without the redirect check; the rest are removed if they are redirects.
            if (request.getQuery().equalsIgnoreCase(r.getTitle())) {
                continue;
            }
            if (!controller.hasThisArticle(request.getWikiDomains()[0], r.docid)) {
                continue;
            }

            if (controller.checkRedirectArticle(domain, r.docid)) {
                ite.remove();
            }
        }

        return searchResults;
    }

    /**
     * get a wiki article object from the given database by its id.
     *
     * @return WikiArticle returned: the article
     */
    public WikiArticle getRandomWikiArticleByDbName(String dbName, int id) {
        return controller.getArticleFromDataSourceFromDb(dbName, id);
    }
    
    /**
     * get a random wiki article object.
     *
     * @return WikiArticle returned: the random article
     */
    public WikiArticle getRandomWikiArticle() {
        WikiArticle article = null;
        try {
        	if (isDocumentFromDB) {
                article = dbSource.getRandomArticle();
            } else {
                AntelopeSearch localDB = getAntelopeByDomain(controller.getAppSettings().getTargetDomain());
                article = localDB.getRandomArticle();
            }		
    		
            String title = null;
            // A redirect article's text is its target title; otherwise the title is looked up in
            // the database by id, even in searcher mode.
            if (article.isRedirect()) {
                title = article.articleToString();
            } else {
                title = dbSource
                        .getWikiArticleTitleById(article.getId());
            }
          
            if (title != null) {
                article.setTitle(title);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "error in getting randome article.");
        }
        return article;
    }

	@Override
	public WikiPage getRandomPage(Controller controller, String channel, int timeout) {
		WikiPage page = controller.buildEmptyRequest(channel).getPage();
		
		WikiArticle article = getRandomWikiArticle();
		// Pages are filled only when the random article has content; otherwise the empty page from
		// the request is returned.
		if (article != null && article.getArticle() != null) {
            String text = article.articleToString();
            articleToPage(article, page, text, true);
		}
				
		return page;
	}

	@Override
	protected List<WikiPage> getRandomPageListPlanB(String channel, int timeout) {
		List<WikiPage> pageList = new ArrayList<WikiPage>();

		// Records whether this call opened the data source so that only then is it disconnected at
		// the end.
		int openAndCloseConn = 0;
		if (!isAvailable()) {
			openAndCloseConn = 1;
			controller.connectDataSource();
		}

		if (this.isAvailable()) {
			int count = 0;
			this.lock();
			// Runs at most 23 times (count 0 to 22) and stops once 11 or more entries are
			// collected; adding anchors can push the list past 11.
			do {
				WikiPage page = getRandomPage(controller, channel, timeout);
				// A page without a title contributes the wiki links found in its text, as pages
				// named after them, instead of itself.
				if (page.getTitle() == null) {
					List<String> anchors = WikiParser.extractAnchors(controller.getContext().getResources().getString(
							R.string.wiki_root_path_pattern), page.getText());
					pageList.addAll(WikiPage.namesToList(anchors, channel));
				} else {
					pageList.add(page);
				}
                count++;
            } while (count <= 22 && pageList.size() < 11);
			
            this.unlock();
		}

		if (openAndCloseConn != 0) {
			controller.disconnectDataSource();
		}

		return pageList;
	}
	
	public void stopUnusedSearchEngine() {
		String mainLanguage = controller.getAppSettings().getMainLanguageDomain();
		for (String domain : antelopeSearchMap.keySet()) {
			// Every searcher except the main language one is stopped; the main one is left as it
			// is.
			if (!domain.equals(mainLanguage)) {
				AntelopeSearch searchEngine = antelopeSearchMap.get(domain);
				searchEngine.stop();
			}
		}
	}

	public boolean isDocumentFromDB() {
		return isDocumentFromDB;
	}

	public void setDocumentFromDB(boolean isDocumentFromDB) {
		this.isDocumentFromDB = isDocumentFromDB;
	}
}
