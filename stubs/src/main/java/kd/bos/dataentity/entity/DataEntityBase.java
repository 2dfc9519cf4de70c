/* Stand-in for the host platform (not the platform itself): the base of data entities. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
