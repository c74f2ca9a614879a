// Stand-in for the host platform's type: transactions over the stand-in's store.
package kd.bos.db.tx;

import stubs.host.Transactions;

public class TX {
    /** A transaction, joining the one open if there is one. */
    public static TXHandle required() {
        return Transactions.begin();
    }
}
