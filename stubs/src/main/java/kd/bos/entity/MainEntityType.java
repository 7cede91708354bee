/*
 * Stand-in written from this project's callers: an entity's type, named like "pmpt_task", whose
 * app id is the name's part before "_".
 */
package kd.bos.entity;

public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAppId() {
        int split = name.indexOf('_');
        return split < 0 ? null : name.substring(0, split);
    }
}
