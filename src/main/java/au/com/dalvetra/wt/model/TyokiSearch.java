/*
 * Adapts a wiki search result to the Searchable interface. Its position is read from and written
 * to the inherited rank. It reports no drawable, no short text and no image, is always available
 * and needs no further processing.
 */
package au.com.dalvetra.wt.model;

import android.graphics.drawable.Drawable;

import au.com.dalvetra.app.model.Searchable;
import au.com.dalvetra.wiki.wiki.WikiSearch;

public class TyokiSearch extends WikiSearch implements Searchable {

    public TyokiSearch(String title) {
        super(title);
    }

    @Override
    public long getPosition() {
        return getRank();
    }

    @Override
    public void setPosition(long pos) {
        // The long position is narrowed to int, so only its low 32 bits reach the rank;
        // getPosition widens the rank back to long.
        this.setRank((int)pos);

    }

    @Override
    public Drawable getDrawable() {
        return null;
    }

    @Override
    public String getShort() {
        return null;
    }

    @Override
    public boolean hasImage() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean requiresFurtherProcess() {
        return false;
    }

}
