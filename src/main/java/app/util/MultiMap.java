/*
 * Keeps a list of values for each key. A key's list is created on its first put or addUnique and
 * dropped once remove empties it.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/** HashMap that preserves multiple values per key */
public class MultiMap<K,V> {

    private HashMap<K,List<V>> map = new HashMap<>();
    private List<V> emptyList = Collections.unmodifiableList(new ArrayList<V>());

    public List<V> get(K key) {
        List<V> v = map.get(key);
        // Callers get a read-only view, or one shared empty list for an unknown key.
        return v == null?emptyList:Collections.unmodifiableList(v);
    }

    public void put(K key, V value) {
        List<V> v = map.get(key);
        if (v == null) {
            v = new ArrayList<>();
            map.put(key, v);
        }

        v.add(value);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Returns the backing key set, which changes along with the map.
     */
    public Set<K> keys() {
        return map.keySet();
    }

    public boolean addUnique(K key, V value) {
        List<V> v = map.get(key);
        if (v == null) {
            v = new ArrayList<>();
            map.put(key, v);
        }
        // Duplicates are detected with equals, as List.contains does; put skips this check and
        // allows duplicates.
        if (v.contains(value))
            return false;
        v.add(value);
        return true;
    }

    /** @return true if last value was removed */
    public boolean remove(K key, V value) {
        List<V> values = map.get(key);
        // A key with no values also reports true.
        if (values == null)
            return true;
        values.remove(value);
        if (!values.isEmpty())
            return false;
        map.remove(key);
        return true;
    }
}
