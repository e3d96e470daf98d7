// Stand-in for the host platform's dynamic entity type: a metadata entity, entry, or the columns of a query row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.impl.Meta;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Meta.Def def;
    private Class<?> recordClass;
    protected final Map<String, DynamicProperty> props = new LinkedHashMap<>();

    /** A type of plain columns (query rows). */
    public DynamicObjectType(String name, List<String> columns) {
        this.name = name;
        this.def = null;
        for (String c : columns)
            props.putIfAbsent(c.toLowerCase(Locale.ROOT), new DynamicProperty(c, this, Object.class, null));
    }

    /** The type of a metadata entity or entry. */
    protected DynamicObjectType(Meta.Def def) {
        this.name = def.name;
        this.def = def;
        props.put("id", new DynamicProperty("id", this, Long.class, null));
        if (def.level > 0 && def.field("seq") == null)
            props.put("seq", new DynamicProperty("seq", this, Integer.class, null));
        for (Meta.Field f : def.fields.values()) {
            boolean parent = f.isRef() && f.name.equals("parent");
            props.put(f.name, parent ? new ParentBasedataProp(f.name, this, f.javaType(), f)
                    : new DynamicProperty(f.name, this, f.javaType(), f));
        }
    }

    public String getName() {
        return name;
    }

    /** The metadata behind this type (null for query rows). */
    public Meta.Def getDef() {
        return def;
    }

    /** The project record class bound by OrmUtils.getDataEntityType(Class), or null. */
    public Class<?> getRecordClass() {
        return recordClass;
    }

    public void setRecordClass(Class<?> recordClass) {
        this.recordClass = recordClass;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(props.values());
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : props.get(name.toLowerCase(Locale.ROOT));
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }

    public String toString() {
        return name;
    }
}
