// Stand-in for the host platform's type: the base of entity data; a DynamicObject is one.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements java.io.Serializable {
    public abstract Object getPkValue();
}
