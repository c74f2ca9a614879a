// Stand-in for the host platform's type: which database a statement runs on; the stand-in has one.
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
