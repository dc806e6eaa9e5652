/*
 * Gives the module value stored in a rate-setting row, such as the swapcurrency module.
 */
package kd.tmc.tm.common.enums;

/**
 * 结算设置的业务模块
 */
public enum SettleSettingModuleEnum {
    SWAP_CURRENCY("swapcurrency");

    private final String value;

    SettleSettingModuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
