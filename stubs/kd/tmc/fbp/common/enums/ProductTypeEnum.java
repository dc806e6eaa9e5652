// Stand-in for the treasury base module's product types: a product type's number and its trade entity.
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    FOREX_OPTIONS("forex_options", "tm_forex_options"),
    RATESWAP("rateswap", "tm_rateswap"),
    STRUCTDEPOSIT("structdeposit", "tm_structdeposit");

    private final String value;
    private final String entity;

    ProductTypeEnum(String value, String entity) {
        this.value = value;
        this.entity = entity;
    }

    public static ProductTypeEnum getEnumByValue(String value) {
        for (ProductTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getEntity() {
        return entity;
    }
}
