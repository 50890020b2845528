package au.com.dalvetra.wiki.offline.model;

import android.graphics.drawable.Drawable;

import au.com.dalvetra.antelope.AntelopeDoc;
import au.com.dalvetra.app.model.Searchable;

/**
 * An offline search hit shown in lists: the wiki domain it came from, the article id taken from
 * its title, and whether the article is installed.
 */
public class AntelopeSearchableDoc extends AntelopeDoc implements Searchable {

    public String domain;

    private String articleId;

    private boolean available;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public long getId() {
        return docid;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public long getPosition() {
        return rank;
    }

    @Override
    public void setPosition(long pos) {
        rank = (int) pos;
    }

    @Override
    public Drawable getDrawable() {
        return null;
    }

    @Override
    public String getShort() {
        return snippet;
    }

    @Override
    public boolean hasImage() {
        return false;
    }

    /**
     * An item not known to be installed is checked by the controller before it is used.
     */
    @Override
    public boolean requiresFurtherProcess() {
        return !available;
    }
}
