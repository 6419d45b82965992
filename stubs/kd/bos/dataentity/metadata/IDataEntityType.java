// Stand-in for the platform: the type of a data entity (a bill or one of its entries).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    IDataEntityProperty findProperty(String name);
}
