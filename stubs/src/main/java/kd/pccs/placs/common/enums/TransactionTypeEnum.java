/*
 * Stand-in written from this project's callers: the number of a transaction type.
 */
package kd.pccs.placs.common.enums;

public enum TransactionTypeEnum {
    RESULT("result");

    private final String value;

    TransactionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
