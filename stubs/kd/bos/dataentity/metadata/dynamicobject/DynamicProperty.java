// Stand-in for the host platform's property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.Meta;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final IDataEntityType parent;
    private final Class<?> propertyType;

    public DynamicProperty(String name, IDataEntityType parent, Class<?> propertyType, Meta.Field field) {
        this.name = name;
        this.parent = parent;
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public String toString() {
        return name;
    }
}
