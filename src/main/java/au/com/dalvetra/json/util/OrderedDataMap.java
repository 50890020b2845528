package au.com.dalvetra.json.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map that keeps its entries in insertion order and gives them out by index.
 */
public class OrderedDataMap<K, V> extends LinkedHashMap<K, V> {

    public V putInOrder(K key, V value) {
        return put(key, value);
    }

    public int sizeOfOrder() {
        return size();
    }

    public K getKey(int index) {
        Iterator<K> it = keySet().iterator();
        for (int i = 0; i < index; i++)
            it.next();
        return it.next();
    }

    public List<V> getOrderedValues() {
        return new ArrayList<V>(values());
    }
}
