/*
 * Stand-in written from this project's callers: a task's completion status.
 */
package kd.pccs.placs.common.enums;

public enum CompletionStatusEnum {
    UNSTART("unstart"),
    ESTIMATEDELAY("estimatedelay"),
    OVERDUE("overdue"),
    PROGRESSING("progressing");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
