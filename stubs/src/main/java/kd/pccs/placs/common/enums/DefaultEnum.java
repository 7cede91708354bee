/*
 * Stand-in written from this project's callers: yes and no.
 */
package kd.pccs.placs.common.enums;

public enum DefaultEnum {
    YES("1"),
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
