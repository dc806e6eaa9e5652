// Stand-in for the platform's database: the saved objects by entity name and id, kept as copies
// in memory for the run.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class MemoryStore {
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static long lastId = 100000L;

    /**
     * Gives the object and its new entry rows ids, and stores a copy. An object with neither a
     * number nor a billno is a bill still to be numbered, and gets a billno.
     */
    public static synchronized void save(DynamicObject object) {
        assignId(object);
        object.values().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(MemoryStore::assignId));
        String entity = object.getDataEntityType().getName();
        if (object.get("number") == null && object.get("billno") == null) {
            object.set("billno", entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-" + object.getLong("id"));
        }
        tables.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(object.getLong("id"), object.copy());
    }

    private static void assignId(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", ++lastId);
        }
    }

    /** Copies of the stored objects of the entity that match every filter. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        return tables.getOrDefault(entity, new HashMap<>()).values().stream()
                .filter(object -> Arrays.stream(filters).allMatch(f -> f.matches(object)))
                .map(DynamicObject::copy).collect(Collectors.toList());
    }

    public static synchronized void delete(String entity, Object id) {
        tables.getOrDefault(entity, new HashMap<>()).remove(((Number) id).longValue());
    }

    /** The store as it is now; the stored copies are never changed, only replaced. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }
}
