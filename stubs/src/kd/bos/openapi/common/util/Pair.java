// Stand-in for the kd.bos platform class, which can't be had here: a key with a value.
package kd.bos.openapi.common.util;

/**
 * An immutable key and value.
 */
public class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
