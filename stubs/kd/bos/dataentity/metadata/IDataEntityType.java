// Stand-in for the platform: the type of a data entity (a bill or one of its entries).
package kd.bos.dataentity.metadata;

import java.util.Map;

public interface IDataEntityType {
    String getName();

    Map<String, ? extends IDataEntityProperty> getProperties();

    IDataEntityProperty findProperty(String name);
}
