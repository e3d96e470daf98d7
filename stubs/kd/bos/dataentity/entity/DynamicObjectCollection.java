// Stand-in for the host platform's list of entity rows (entry rows, query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType itemType;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    /** Appends and returns a new row of the item type. */
    public DynamicObject addNew() {
        DynamicObject o = itemType == null ? new DynamicObject(new DynamicObjectType("row", new ArrayList<>()))
                : DynamicObject.newOf(itemType);
        o.setParent(parent);
        add(o);
        return o;
    }
}
