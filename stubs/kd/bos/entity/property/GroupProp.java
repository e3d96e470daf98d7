// Stand-in for the host platform's group (tree) reference property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.Meta;

public class GroupProp extends DynamicProperty {
    public GroupProp(String name, IDataEntityType parent, Class<?> propertyType, Meta.Field field) {
        super(name, parent, propertyType, field);
    }
}
