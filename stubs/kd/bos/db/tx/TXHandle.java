// Stand-in for the platform's transaction handle: closing a handle marked for rollback puts the
// stand-in's store back as it was when the handle was opened.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Long, DynamicObject>> before = MemoryStore.snapshot();
    boolean rollback;

    TXHandle() {
    }

    @Override
    public void close() {
        TX.OPEN.remove(this);
        if (rollback) {
            MemoryStore.restore(before);
        }
    }
}
