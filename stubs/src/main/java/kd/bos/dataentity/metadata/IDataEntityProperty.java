// Stand-in for the host platform's type: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
