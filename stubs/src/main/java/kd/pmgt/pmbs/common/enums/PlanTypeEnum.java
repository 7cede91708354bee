/*
 * Stand-in written from this project's callers: a plan type.
 */
package kd.pmgt.pmbs.common.enums;

public enum PlanTypeEnum {
    MAINPLAN("mainplan");

    private final String value;

    PlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
