/*
 * Builds a tweet about a wiki article on top of Tweet's buffer, appending the title, abstract,
 * article URL and hashtags in that order, with the URL optionally shortened.
 */
package au.com.dalvetra.wt.web;

import au.com.dalvetra.services.shortener.GooGl;
import au.com.dalvetra.services.sn.twitter.Tweet;
import au.com.dalvetra.wiki.wiki.WikiApi;

public class Wiki2Tweet extends Tweet {
	/**
	 * Off by default, so URLs stay full length unless enabled.
	 */
	private boolean doShortenUrl = false;

	public void create(String domain, String hashtag, String title,
			String abstractText) {
		insertOrNot(title, ", ");
		appendAbstract(abstractText);
		appendWikiUrl(domain, title);
		setHashtag(hashtag);
		appendOrNot(getHashtags());
	}

	public boolean isDoShortenUrl() {
		return doShortenUrl;
	}

	public void setDoShortenUrl(boolean doShortenUrl) {
		this.doShortenUrl = doShortenUrl;
	}

	private void appendAbstract(String abstractText) {
		// TODO: Filter out any of the html tags
		buffer.append(abstractText);
	}

	/**
	 * Whitespace in the title becomes underscores, so "Blue whale" gives "Blue_whale" in the URL.
	 * When shortening is on but the shortener returns null, the full URL is kept.
	 */
	public void appendWikiUrl(String domain, String title) {
		String url = WikiApi.getInstance().getApiConfig().buildWikipediaUrlWithTitle(domain, title.replaceAll("\\s", "_"));
		String shortUrl;
		
		if (doShortenUrl) {
			shortUrl = GooGl.getShortenedUrl(url);
			if (shortUrl != null) {
				url = shortUrl;
			}
		}
		appendUrl(url, true, title.length());
	}
}
