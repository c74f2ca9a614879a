// Stand-in for the host platform's type: text values an open form keeps between requests.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    /** Keeps the value; null removes the key. */
    void put(String key, String value);
}
