// The stand-in's transactions: the outermost one keeps a copy of the store, put back at its close when a
// transaction in it was marked for rollback.
package stubs.host;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;

public final class Transactions {
    private static int depth;
    private static boolean rollback;
    private static Map<String, Map<Object, DynamicObject>> snapshot;

    private Transactions() {
    }

    public static synchronized TXHandle begin() {
        if (depth++ == 0) {
            snapshot = Store.snapshot();
            rollback = false;
        }
        return new TXHandle() {
            @Override
            public void markRollback() {
                rollback = true;
            }

            @Override
            public void close() {
                synchronized (Transactions.class) {
                    if (--depth == 0 && rollback) {
                        Store.restore(snapshot);
                    }
                }
            }
        };
    }
}
