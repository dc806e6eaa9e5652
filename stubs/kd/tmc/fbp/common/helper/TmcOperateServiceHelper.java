// Stand-in for the treasury base module's operation runner over the stand-in's store: save,
// delete, and the operations that generate pay, receipt and exchange bills from a stored bill.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcOperateServiceHelper {
    private static final Map<String, String> GENERATED = new HashMap<>();

    static {
        GENERATED.put("genpaybill", "cas_paybill");
        GENERATED.put("genpay", "cas_paybill");
        GENERATED.put("genrecbill", "cas_recbill");
        GENERATED.put("genrec", "cas_recbill");
        GENERATED.put("genexchangebil", "cas_exchangebill");
    }

    public static OperationResult execOperate(String opKey, String entity, Object[] pksOrBills, OperateOption option) {
        return execOperate(opKey, entity, pksOrBills, option, false);
    }

    /** With throwOnFail a failure throws; without it the result is marked failed. */
    public static OperationResult execOperate(String opKey, String entity, Object[] pksOrBills, OperateOption option,
            boolean throwOnFail) {
        // The option is never read here, whereas the platform passes its variables on to the
        // operation.
        OperationResult result = new OperationResult();
        for (Object pkOrBill : pksOrBills) {
            if ("save".equals(opKey)) {
                DynamicObject bill = (DynamicObject) pkOrBill;
                SaveServiceHelper.save(new DynamicObject[]{bill});
                succeeded(result, bill);
            } else if ("delete".equals(opKey)) {
                MemoryStore.delete(entity, pkOrBill);
                result.getSuccessPkIds().add(pkOrBill);
            } else {
                // Only save, delete and the five generate keys run here; any other operation
                // fails, though the platform's runner executes whatever operation the entity
                // defines.
                DynamicObject source = TmcDataServiceHelper.loadSingle(entity, "id", new QFilter("id", "=", pkOrBill).toArray());
                if (!GENERATED.containsKey(opKey) || source == null) {
                    String message = String.format("%s 操作失败：%s %s 不存在。", opKey, entity, pkOrBill);
                    if (throwOnFail) {
                        throw new KDBizException(message);
                    }
                    result.setSuccess(false);
                    continue;
                }
                for (DynamicObject target : TmcBotpHelper.push(source, GENERATED.get(opKey), true, null)) {
                    succeeded(result, target);
                }
            }
        }
        return result;
    }

    private static void succeeded(OperationResult result, DynamicObject bill) {
        result.getSuccessPkIds().add(bill.getPkValue());
        result.getBillNos().put(String.valueOf(bill.getPkValue()), bill.getString("billno"));
    }
}
