// Stand-in for the platform's business data service over the stand-in's store. Loaded objects
// hold all their stored fields, whatever the selection.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /** The matches, in ascending order of the orderBy field when one is given, at most top of them when top is above 0. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = MemoryStore.find(entity, filters);
        if (orderBy != null) {
            found.sort(Comparator.comparing(o -> (Comparable) o.get(orderBy), Comparator.nullsLast(Comparator.naturalOrder())));
        }
        return found.stream().limit(top > 0 ? top : found.size()).toArray(DynamicObject[]::new);
    }
}
