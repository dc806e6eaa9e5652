/*
 * Wraps the resolved entries in resolver order. The list is kept as given, and it is empty when
 * nothing is settled.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import java.util.List;

/**
 * 一张业务处理单解析出的全部结算信息
 */
public class SettleBillGroup {
    private final List<SettleBillEntry> billEntries;

    public SettleBillGroup(List<SettleBillEntry> billEntries) {
        this.billEntries = billEntries;
    }

    public List<SettleBillEntry> getBillEntries() {
        return billEntries;
    }
}
