/*
 * Lists target bill types whose values are entity names. The settle test turns each into its
 * bill-number field by dropping the first four characters, so cas_paybill becomes paybillno.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

/**
 * 结算下推的目标单据类型
 */
public enum SettleBillTypeEnum {
    PAYBILL("cas_paybill"),
    RECBILL("cas_recbill"),
    EXCHANGEBILL("cas_exchangebill");

    private final String value;

    SettleBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
