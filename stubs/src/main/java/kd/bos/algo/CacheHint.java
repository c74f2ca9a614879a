// Stand-in for the host platform's type: how long a cached DataSet is kept; the stand-in keeps it.
package kd.bos.algo;

public class CacheHint {
    public static CacheHint getDefault() {
        return new CacheHint();
    }
}
