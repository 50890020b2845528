package au.com.dalvetra.antelope;

import au.com.dalvetra.wiki.wiki.WikiSearch;

/**
 * One hit of the search engine, as the engine reports it: rank, document id, score, title,
 * snippet and document name. It is a full-text search hit of the app's lists too.
 */
public class AntelopeDoc extends WikiSearch {

    public AntelopeDoc() {
        super(null);
    }

    public long docid;

    public int rank;

    public float rsv;

    public String title;

    public String snippet;

    public String document_name;

    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet == null ? "" : snippet;
    }

    public long getDocid() {
        return docid;
    }

    public void setDocid(long docid) {
        this.docid = docid;
    }
}
