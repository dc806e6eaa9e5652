/*
 * Reverses the settlement of each bill by removing the payment, receipt and currency exchange
 * bills pushed from it. For each bill, every linked payment, receipt and exchange bill is checked
 * first, and any of them that is not in the saved state stops processing with an exception. Only
 * after all three checks pass are the linked bills deleted. The bill's stored target bill numbers
 * and its push entries are then cleared, and its status goes back to audited. All bills are
 * written in one save after the loop.
 */
package kd.tmc.tm.business.opservice.business;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.errorcode.TeErrorCode;

public class BusinessUnSettleService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // The fields added here are the ones process reads or clears, on top of those the parent
        // service already loads.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("operate");
        selector.add("tradebill");
        selector.add("protecttype");
        selector.add("paybillno");
        selector.add("recbillno");
        selector.add("exchangebillno");
        selector.add("settlepushentry.id");
        selector.add("settlepushentry.e_targetbilltype");
        selector.add("settlepushentry.e_targetbillid");
        selector.add("settlepushentry.e_settleamttag");
        selector.add("settlepushentry.e_amtprop");
        selector.add("settlepushentry.e_currencyprop");
        selector.add("settlepushentry.e_pushamount");
        selector.add("settlepushentry.e_pushcurrency");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Built once and reused by the payment and receipt checks; exchange bills throw a
        // formatted message that names both bill numbers instead.
        ErrorCode error_unsettle = new TeErrorCode().ERROR_UNSETTLE();
        for (DynamicObject bill : dataEntities) {
            // Linked target bills are found through the push links from this bill's entity type
            // and id, reading only billno and billstatus.
            DynamicObjectCollection payBills = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_paybill", "billno,billstatus");
            DynamicObjectCollection recBills = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_recbill", "billno,billstatus");
            // Exchange bills are looked up with the source entity fixed as tm_businessbill rather
            // than the bill's own entity name.
            DynamicObjectCollection exChangeBills = TmcBotpHelper.queryTargetBills("tm_businessbill", bill.getLong("id"), "cas_exchangebill", "billno,billstatus");
            if (EmptyUtil.isNoEmpty(payBills)) {
                for (DynamicObject payBill : payBills) {
                    if (!StringUtils.equals(payBill.getString("billstatus"), TcBillStatusEnum.SAVE.getValue()))
                        throw new TmcBizException(error_unsettle);
                }
            }
            if (EmptyUtil.isNoEmpty(recBills)) {
                for (DynamicObject recBill : recBills) {
                    if (!StringUtils.equals(recBill.getString("billstatus"), TcBillStatusEnum.SAVE.getValue()))
                        throw new TmcBizException(error_unsettle);
                }
            }
            if (EmptyUtil.isNoEmpty(exChangeBills)) {
                for (DynamicObject exChangeBill : exChangeBills) {
                    String billStatus = exChangeBill.getString("billstatus");
                    if (!StringUtils.equals(billStatus, TcBillStatusEnum.SAVE.getValue()))
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s 关联的外币兑换单 %2$s 不是暂存状态，单据删除失败。",
                                "BusinessUnSettleService_1", "tmc-tm-business"), bill.get("billno"), exChangeBill.get("billno")));
                }
            }
            // Deletion is reached only after all three status checks passed for this bill. An
            // empty target list skips both the delete call and the field clear.
            if (EmptyUtil.isNoEmpty(payBills)){
                deleteTradeBill("cas_paybill", bill.getLong("id"));
                bill.set("paybillno","");
            }
            if (EmptyUtil.isNoEmpty(recBills)){
                deleteTradeBill("cas_recbill", bill.getLong("id"));
                bill.set("recbillno","");
            }
            if (EmptyUtil.isNoEmpty(exChangeBills)){
                deleteTradeBill("cas_exchangebill", bill.getLong("id"));
                bill.set("exchangebillno","");
            }
            // Clearing settlepushentry drops the records of earlier pushes for this bill.
            bill.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
            bill.getDynamicObjectCollection("settlepushentry").clear();
        }
        // A single save after the loop writes the cleared numbers, status and entries for every
        // bill; an exception thrown for any bill means this save is never reached.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Resolves target ids from the tm_businessbill link for the given entity type and runs their
     * delete operation, tagged with variable tmc_tm=business_unsettle. A null or empty id array
     * does nothing.
     */
    private  void deleteTradeBill(String entityNumber, Long sid) {
        Long[] ids = TmcBotpHelper.getTargetBillIds("tm_businessbill", sid, entityNumber);
        if(ids != null && ids.length > 0){
            OperateOption op = OperateOption.create();
            op.setVariableValue("tmc_tm", "business_unsettle");
            TmcOperateServiceHelper.execOperate("delete", entityNumber, ids, op, true);
        }
    }
}
