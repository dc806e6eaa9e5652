/*
 * Pairs each settled amount field of a business bill with the field holding its currency.
 * SettleBillEntry and the resolver read both names from here.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

/**
 * 结算金额标识：结算的是业务处理单的哪个金额，以及该金额的币种标识
 */
public enum SettleAmtTagEnum {
    /**
     * bizamt1 is in the trade's currency and bizamt2 in its sellcurrency; the resolver reads both
     * from the linked trade.
     */
    BIZAMT1("bizamt1", "currency"),
    BIZAMT2("bizamt2", "sellcurrency"),
    PLAMT("plamt", "plcurrency"),
    SETTLEAMOUNT("settleamount", "settlecurrency");

    private final String value;
    private final String currencyProp;

    SettleAmtTagEnum(String value, String currencyProp) {
        this.value = value;
        this.currencyProp = currencyProp;
    }

    public String getValue() {
        return value;
    }

    public String getCurrencyProp() {
        return currencyProp;
    }
}
