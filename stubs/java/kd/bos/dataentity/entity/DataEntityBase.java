// Stand-in for the platform's base class of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements java.io.Serializable {
    public abstract Object getPkValue();
}
