// Stand-in for the treasury base module's bill statuses; saved "A" and submitted "B" sort below audited.
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {
    SAVE("A"), AUDIT("C"), SETTLE_ING("D");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
