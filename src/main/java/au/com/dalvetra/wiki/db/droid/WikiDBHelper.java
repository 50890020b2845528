/*
 * Extends the basic storage contract with cursor-returning queries that WikiDataSource calls with
 * a database alias it picks from the article id. It also adds a flag for whether a titles table
 * exists. getWikiArticle(Cursor) turns a cursor from getWikiArticleCursor into an article.
 */
package au.com.dalvetra.wiki.db.droid;

import android.database.Cursor;

import au.com.dalvetra.wiki.wiki.WikiArticle;

public interface WikiDBHelper extends BasicWikiDBHelper
{
    // ***************** pre-compiled statements, or negotiation ***********************

    Cursor getWikiArticleCursor(String dbName, long id);
    Cursor getWikiArticleNumberCursor(String dbName);

    boolean isRedirectArticle(String dbName, long article_id);

    Cursor getIfRedirectCursor(String dbName, long id);

    Cursor getDocumentTitleCursorById( String dbName, String title);

    Cursor getMathEquationCursor( String eqautionKey);

    WikiArticle getWikiArticle(Cursor cursor);

    // **************************** utility functions **********************************

    void setHasTitleTable( boolean has);

    boolean hasTitleTable();
}
