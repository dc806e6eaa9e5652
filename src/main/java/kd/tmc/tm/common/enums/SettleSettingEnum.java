/*
 * Lists the buy-settle handling values stored in a settlement setting's rate_setting field.
 */
package kd.tmc.tm.common.enums;

/**
 * 结算设置：买入交割的处理方式
 */
public enum SettleSettingEnum {
    REC_PAY_BILL("1"),
    EXCHANGE_BILL("2"),
    NO_SETTLE("0");

    private final String value;

    SettleSettingEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return 对应的设置；不是生成收付计划或外币兑换单的值，均为不交割
     */
    public static SettleSettingEnum getByValue(String value) {
        for (SettleSettingEnum setting : values()) {
            if (setting.value.equals(value)) {
                return setting;
            }
        }
        // Null, unknown or duplicate-free mismatched values all fall back to NO_SETTLE and never
        // throw.
        return NO_SETTLE;
    }
}
