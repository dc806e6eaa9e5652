// Stand-in for the platform's transactions over the stand-in's store.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    /** Opens a transaction that remembers the store as it is now. */
    public static TXHandle required(String name) {
        TXHandle handle = new TXHandle();
        OPEN.push(handle);
        return handle;
    }

    /** Marks the innermost open transaction to be undone when it closes. */
    public static void markRollback() {
        OPEN.peek().rollback = true;
    }
}
