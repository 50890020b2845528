package au.com.dalvetra.antelope;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of hits from Antelope.search, in rank order.
 */
public class AntelopeSearchResult<T extends AntelopeDoc> {

    private final List<T> list = new ArrayList<T>();

    public List<T> getList() {
        return list;
    }
}
