/*
 * Carries the business bill to resolve. Resolvers read the bill and its linked trade from it.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 结算解析参数
 */
public class SettleParam {
    private final DynamicObject bizBill;

    public SettleParam(DynamicObject bizBill) {
        this.bizBill = bizBill;
    }

    public DynamicObject getBizBill() {
        return bizBill;
    }
}
