// Stand-in for the host platform's type: a transaction; marked for rollback, it puts the store back at close.
package kd.bos.db.tx;

public interface TXHandle extends AutoCloseable {
    void markRollback();

    @Override
    void close();
}
