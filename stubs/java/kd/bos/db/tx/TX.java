// Stand-in for the platform's transactions: a per-thread stack of H2 connections; DB work on the thread uses the top one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the thread's transaction, or begins one. */
    public static TXHandle required() {
        TXHandle top = STACK.get().peek();
        return push(top != null ? new TXHandle(top.conn, top.owner != null ? top.owner : top) : begin());
    }

    /** Begins a transaction of its own. */
    public static TXHandle requiresNew() {
        return push(begin());
    }

    /** The connection of the thread's current transaction, or null. */
    public static Connection current() {
        TXHandle top = STACK.get().peek();
        return top == null ? null : top.conn;
    }

    private static TXHandle begin() {
        try {
            Connection c = DB.connect();
            c.setAutoCommit(false);
            return new TXHandle(c, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TXHandle push(TXHandle h) {
        STACK.get().push(h);
        return h;
    }

    static void end(TXHandle h) {
        STACK.get().remove(h);
        if (h.owner != null) {
            return;
        }
        try (Connection c = h.conn) {
            if (h.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
