// Stand-in for the platform's transaction scope: commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;

public class TXHandle implements AutoCloseable {
    final Connection conn;
    final TXHandle owner;
    boolean rollback;

    TXHandle(Connection conn, TXHandle owner) {
        this.conn = conn;
        this.owner = owner;
    }

    public void markRollback() {
        (owner != null ? owner : this).rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
    }
}
