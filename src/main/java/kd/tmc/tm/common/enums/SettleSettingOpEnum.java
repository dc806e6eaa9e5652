/*
 * Gives the operation value stored in a rate-setting row for buy settlement.
 */
package kd.tmc.tm.common.enums;

/**
 * 结算设置的业务操作
 */
public enum SettleSettingOpEnum {
    BUY_SETTLE("buysettle");

    private final String value;

    SettleSettingOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
