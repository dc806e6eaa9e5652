// Stand-in for the platform's query service: flat rows of the selected fields from the stand-in's store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** One row a matching object, or one a row of its entry when an entry field is selected. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toList());
        String entry = fields.stream().filter(f -> f.contains(".")).map(f -> f.substring(0, f.indexOf('.')))
                .findFirst().orElse(null);
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (DynamicObject object : MemoryStore.find(entity, filters)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : object.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = rows.addNew();
                fields.forEach(f -> row.set(f, f.contains(".") ? entryRow.get(f.substring(f.indexOf('.') + 1)) : object.get(f)));
            }
        }
        return rows;
    }
}
