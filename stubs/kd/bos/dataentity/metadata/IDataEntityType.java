// Stand-in for the host platform's entity type; toString() gives the entity (or entry) name.
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {
    String getName();

    List<IDataEntityProperty> getProperties();

    IDataEntityProperty findProperty(String name);
}
