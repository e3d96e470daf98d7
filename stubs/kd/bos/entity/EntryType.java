// Stand-in for the host platform's entry (or sub-entry) type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.Meta;

public class EntryType extends DynamicObjectType {
    public EntryType(Meta.Def def) {
        super(def);
    }
}
