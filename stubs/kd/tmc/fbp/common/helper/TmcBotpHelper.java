// Stand-in for the treasury base module's push and trace between a source bill and the bills
// generated from it. A generated bill records its source in sourcebilltype and sourcebillid, and
// tracing reads those fields, so a deleted bill drops its link.
package kd.tmc.fbp.common.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;

public class TmcBotpHelper {
    /** One new saved-status target bill with an entry row for each settle row that targets it. */
    public static DynamicObject[] push(DynamicObject source, String targetEntity, boolean save, Map<String, String> params) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        target.set("billstatus", TcBillStatusEnum.SAVE.getValue());
        target.set("sourcebilltype", source.getDataEntityType().getName());
        target.set("sourcebillid", source.getPkValue());
        DynamicObjectCollection entry = target.getDynamicObjectCollection("entry");
        for (DynamicObject settleRow : source.getDynamicObjectCollection("settlepushentry")) {
            if (targetEntity.equals(settleRow.getString("e_targetbilltype"))) {
                DynamicObject row = entry.addNew();
                row.set("e_sourcebillentryid", settleRow.getPkValue());
                row.set("e_amount", settleRow.get("e_pushamount"));
                row.set("e_currency", settleRow.get("e_pushcurrency"));
            }
        }
        if (save) {
            SaveServiceHelper.save(new DynamicObject[]{target});
        }
        return new DynamicObject[]{target};
    }

    /** Source id to target entity to the ids of the target bills generated from it; the stand-in reads no entry filter. */
    public static Map<Long, Map<String, Set<Long>>> getDirtTargetBillIdMap(String sourceEntity, List<Long> sourceIds,
            Object entryFilter, Set<String> targetEntities) {
        Map<Long, Map<String, Set<Long>>> map = new HashMap<>();
        for (String targetEntity : targetEntities) {
            for (DynamicObject target : QueryServiceHelper.query(targetEntity, "id,sourcebillid", linkFilter(sourceEntity, sourceIds))) {
                map.computeIfAbsent(target.getLong("sourcebillid"), k -> new HashMap<>())
                        .computeIfAbsent(targetEntity, k -> new HashSet<>()).add(target.getLong("id"));
            }
        }
        return map;
    }

    public static DynamicObjectCollection queryTargetBills(String sourceEntity, Long sourceId, String targetEntity, String fields) {
        return QueryServiceHelper.query(targetEntity, fields, linkFilter(sourceEntity, Collections.singletonList(sourceId)));
    }

    public static Long[] getTargetBillIds(String sourceEntity, Long sourceId, String targetEntity) {
        return queryTargetBills(sourceEntity, sourceId, targetEntity, "id").stream().map(t -> t.getLong("id")).toArray(Long[]::new);
    }

    private static QFilter[] linkFilter(String sourceEntity, List<Long> sourceIds) {
        return new QFilter("sourcebilltype", "=", sourceEntity).and("sourcebillid", "in", sourceIds).toArray();
    }
}
