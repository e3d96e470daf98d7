// Stand-in for the host platform's entity object: values by property name, references loaded on first access.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.impl.Vals;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.Meta;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.impl.Values;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DynamicObject parent;
    private boolean fromDb;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A new object of a metadata type with default values and empty entries. */
    public static DynamicObject newOf(DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        Meta.Def def = type.getDef();
        if (def != null) {
            for (Meta.Field f : def.fields.values())
                if (!f.isMref())
                    o.values.put(f.name, Values.defaultOf(f.type));
            if (def.level > 0 && def.field("seq") == null)
                o.values.put("seq", 0);
            for (Meta.Def e : def.entries.values())
                o.values.put(e.name, new DynamicObjectCollection(entryType(type, e), o));
        }
        return o;
    }

    static DynamicObjectType entryType(DynamicObjectType owner, Meta.Def e) {
        return owner instanceof MainEntityType ? ((MainEntityType) owner).getEntryType(e.name)
                : ObjectStore.typeOf(e);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** True once the object was read from or written to the database. */
    public void setFromDb(boolean fromDb) {
        this.fromDb = fromDb;
    }

    /** The raw stored values (references as ids or loaded objects). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        String k = name.toLowerCase(Locale.ROOT);
        Meta.Def def = type.getDef();
        if (values.containsKey(k)) {
            Object v = values.get(k);
            Meta.Field f = def == null ? null : def.field(k);
            if (f != null && f.isRef() && !(v instanceof DynamicObject)) {
                DynamicObject ref = ObjectStore.loadRef(f, v);
                if (ref != null)
                    values.put(k, ref);
                return ref;
            }
            return v;
        }
        if (def == null)
            return null;
        if (k.endsWith("_id") && def.field(k.substring(0, k.length() - 3)) != null)
            return refId(k.substring(0, k.length() - 3));
        int dot = k.indexOf('.');
        if (dot > 0) {
            String first = k.substring(0, dot), rest = k.substring(dot + 1);
            Meta.Field f = def.field(first);
            if (f != null && f.isRef() && rest.equals("id"))
                return refId(first);
            Object o = get(first);
            return o instanceof DynamicObject ? ((DynamicObject) o).get(rest) : null;
        }
        if (k.equals("masterid") && def.field(k) == null)
            return values.get("id");
        Meta.Def e = def.entry(k);
        if (e != null) {
            DynamicObjectCollection c = new DynamicObjectCollection(entryType(type, e), this);
            if (fromDb && getPkValue() != null)
                for (DynamicObject row : ObjectStore.loadWhere(e, e.parentCol() + " = ?", java.util.List.of(getPkValue()), ObjectStore.Spec.all())) {
                    row.getValues().remove("_parent");
                    row.setParent(this);
                    c.add(row);
                }
            values.put(k, c);
            return c;
        }
        Meta.Field f = def.field(k);
        return f == null || f.isRef() || f.isMref() ? null : Values.defaultOf(f.type);
    }

    /** The id held by a reference property (0 when empty). */
    public Long refId(String name) {
        Object v = values.get(name.toLowerCase(Locale.ROOT));
        if (v instanceof DynamicObject)
            return Values.toLong(((DynamicObject) v).getPkValue());
        return Values.toLong(v);
    }

    public void set(String name, Object value) {
        String k = name.toLowerCase(Locale.ROOT);
        Meta.Def def = type.getDef();
        if (def != null) {
            if (k.endsWith("_id") && def.field(k.substring(0, k.length() - 3)) != null) {
                k = k.substring(0, k.length() - 3);
                value = Values.toLong(value);
            }
            Meta.Field f = def.field(k);
            if (k.equals("id"))
                value = value == null ? null : Values.toLong(value);
            else if (f != null && f.isRef())
                value = value instanceof DynamicObject ? value : Values.toLong(value);
            else if (f != null && !f.isMref())
                value = Values.convert(value, f.type);
        }
        values.put(k, value);
    }

    /** A reference read as its id, anything else as get(name). */
    private Object plain(String name) {
        Meta.Def def = type.getDef();
        Meta.Field f = def == null ? null : def.field(name);
        return f != null && f.isRef() ? refId(name) : get(name);
    }

    public String getString(String name) {
        Object v = plain(name);
        if (v instanceof DynamicObject)
            v = ((DynamicObject) v).getPkValue();
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Long v = Values.toLong(plain(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Long v = Values.toLong(plain(name));
        return v == null ? 0 : v.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Vals.toBoolean(get(name)));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection)
            return (DynamicObjectCollection) v;
        DynamicObjectCollection c = new DynamicObjectCollection();
        if (v == null)
            values.put(name.toLowerCase(Locale.ROOT), c);
        return c;
    }

    public String toString() {
        return type.getName() + values;
    }
}
