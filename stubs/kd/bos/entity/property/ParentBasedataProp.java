// Stand-in for the host platform's parent reference of tree base data (long numbers joined by "!").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.Meta;

public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, IDataEntityType parent, Class<?> propertyType, Meta.Field field) {
        super(name, parent, propertyType, field);
    }

    public String getLongNumberDLM() {
        return "!";
    }
}
