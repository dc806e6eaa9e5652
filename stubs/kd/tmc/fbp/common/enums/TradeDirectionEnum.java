// Stand-in for the treasury base module's trade directions.
package kd.tmc.fbp.common.enums;

public enum TradeDirectionEnum {
    buy, sell;

    public String getValue() {
        return name();
    }
}
