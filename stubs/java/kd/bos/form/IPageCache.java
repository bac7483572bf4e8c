// Stand-in for the platform's per-page string cache.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
