// Stand-in for the platform's key-value pair (JSON-bindable).
package kd.bos.util;

public class Pair<K, V> {
    private K key;
    private V value;

    public Pair() {
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
