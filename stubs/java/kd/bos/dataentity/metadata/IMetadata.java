// Stand-in for the platform's named metadata element.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
