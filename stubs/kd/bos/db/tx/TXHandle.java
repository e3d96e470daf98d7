// Stand-in for the host platform's transaction handle (statements commit at once on the embedded database).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
