/*
 * Makes the inherited wiki parser build TyokiSearch results instead of plain wiki searches.
 */
package au.com.dalvetra.wt.model;

import au.com.dalvetra.wiki.wiki.WikiParser;

public class TyokiParser extends WikiParser {

    @Override
    protected TyokiSearch newWikiSearchInstance(String title) {
        return new TyokiSearch(title);
    }

}
