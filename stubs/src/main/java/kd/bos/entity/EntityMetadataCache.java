/*
 * Stand-in written from this project's callers: gives an entity's type by its name.
 */
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
