/*
 * Stand-in written from this project's callers: the base of a data entity, which has a primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
