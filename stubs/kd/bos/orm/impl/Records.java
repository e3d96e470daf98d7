// Stand-in for the host platform's persistence of project record classes (mapping convention in OrmEntity).
package kd.bos.orm.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.base.Defaults;
import com.google.common.primitives.Primitives;

import kd.bos.algo.impl.Vals;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public final class Records {
    private Records() {
    }

    private static final class Prop {
        java.lang.reflect.Field jf;
        String role, key;
    }

    private static final class Mapping {
        Meta.Def def;
        final List<Prop> props = new ArrayList<>();
    }

    private static final Map<Class<?>, Mapping> MAPPINGS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    /** The entity (or entry) type bound to a record class. */
    public static DynamicObjectType typeOf(Class<?> cls) {
        return TYPES.computeIfAbsent(cls, c -> {
            Meta.Def def = mapping(c).def;
            DynamicObjectType t = def.level == 0 ? new MainEntityType(def) : new EntryType(def);
            t.setRecordClass(c);
            return t;
        });
    }

    private static Mapping mapping(Class<?> cls) {
        return MAPPINGS.computeIfAbsent(cls, c -> {
            OrmEntity a = c.getAnnotation(OrmEntity.class);
            if (a == null)
                throw new KDBizException("Record class without @OrmEntity: " + c.getName());
            Mapping m = new Mapping();
            m.def = Meta.get(a.value());
            if (!a.entry().isEmpty())
                for (String e : a.entry().split("\\.")) {
                    Meta.Def d = m.def.entry(e);
                    if (d == null)
                        throw new KDBizException("No entry " + e + " in " + m.def.name + " for " + c.getName());
                    m.def = d;
                }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field jf : k.getDeclaredFields()) {
                    int mod = jf.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || jf.isSynthetic()
                            || Collection.class.isAssignableFrom(jf.getType()) || Map.class.isAssignableFrom(jf.getType()))
                        continue;
                    Prop p = new Prop();
                    p.jf = jf;
                    String n = jf.getName().toLowerCase(Locale.ROOT);
                    if (m.def.level == 0 && n.equals("id") || m.def.level > 0 && n.equals("entryid"))
                        p.role = "pk";
                    else if (m.def.level > 0 && n.equals("id"))
                        p.role = "parent";
                    else if (m.def.level > 0 && n.equals("seq"))
                        p.role = "seq";
                    else {
                        OrmField f = jf.getAnnotation(OrmField.class);
                        p.key = f != null ? f.value().toLowerCase(Locale.ROOT) : n;
                        Meta.Field mf = m.def.field(p.key);
                        if (mf == null || mf.isMref())
                            continue;
                        p.role = "field";
                    }
                    jf.setAccessible(true);
                    m.props.add(p);
                }
            }
            return m;
        });
    }

    /** Saves (upserts) record objects or DynamicObjects; with dirtyOnly, a record's dirty fields alone are written. */
    public static Object[] save(IDataEntityType type, Object[] objs, boolean dirtyOnly) {
        if (objs == null)
            return new Object[0];
        for (Object rec : objs) {
            if (rec == null)
                continue;
            if (rec instanceof DynamicObject) {
                ObjectStore.save(new DynamicObject[]{(DynamicObject) rec});
                continue;
            }
            Mapping m = mapping(rec.getClass());
            Set<String> dirty = dirtyOnly ? dirtyFlags(rec) : null;
            DynamicObject o = new DynamicObject(ObjectStore.typeOf(m.def));
            Object parent = null;
            Prop pkProp = null;
            try {
                for (Prop p : m.props) {
                    Object v = p.jf.get(rec);
                    if (p.role.equals("pk")) {
                        o.getValues().put("id", Values.toLong(v));
                        pkProp = p;
                    } else if (p.role.equals("parent"))
                        parent = v;
                    else if (p.role.equals("seq"))
                        o.getValues().put("seq", v);
                    else if (dirty == null || dirty.isEmpty() || dirty.contains(p.jf.getName().toLowerCase(Locale.ROOT))
                            || dirty.contains(p.key))
                        o.set(p.key, v);
                }
                ObjectStore.saveRow(o, m.def, parent);
                if (pkProp != null && (pkProp.jf.get(rec) == null || Values.toLong(pkProp.jf.get(rec)) == 0L))
                    pkProp.jf.set(rec, coerce(o.getPkValue(), pkProp.jf.getType()));
            } catch (IllegalAccessException e) {
                throw new KDBizException("Cannot access " + rec.getClass().getName() + ": " + e.getMessage());
            }
            if (dirtyOnly)
                call(rec, "clearDirtyFlags");
        }
        return objs;
    }

    private static Set<String> dirtyFlags(Object rec) {
        Object v = call(rec, "getDirtyFlags");
        Set<String> s = new HashSet<>();
        if (v instanceof Collection)
            for (Object x : (Collection<?>) v)
                s.add(String.valueOf(x).toLowerCase(Locale.ROOT));
        return s;
    }

    private static Object call(Object rec, String method) {
        try {
            Method m = rec.getClass().getMethod(method);
            return m.invoke(rec);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(method + " failed on " + rec.getClass().getName() + ": " + e.getMessage());
        }
    }

    /** Loaded rows as record objects when the type is bound to a record class, else as DynamicObjects. */
    public static Object[] toRecords(DynamicObjectType type, List<DynamicObject> rows) {
        Class<?> cls = type.getRecordClass();
        if (cls == null)
            return rows.toArray(new DynamicObject[0]);
        Mapping m = mapping(cls);
        Object[] out = new Object[rows.size()];
        try {
            for (int i = 0; i < out.length; i++) {
                Object rec = cls.getDeclaredConstructor().newInstance();
                Map<String, Object> v = rows.get(i).getValues();
                for (Prop p : m.props) {
                    Object x = p.role.equals("pk") ? v.get("id") : p.role.equals("parent") ? v.get("_parent")
                            : p.role.equals("seq") ? v.get("seq") : v.get(p.key);
                    if (x instanceof DynamicObject)
                        x = ((DynamicObject) x).getPkValue();
                    p.jf.set(rec, coerce(x, p.jf.getType()));
                }
                out[i] = rec;
            }
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot build " + cls.getName() + ": " + e.getMessage());
        }
        return out;
    }

    private static Object coerce(Object v, Class<?> t) {
        if (t == String.class)
            return v == null ? null : v.toString();
        Object c = Vals.convert(v, Primitives.wrap(t));
        return c == null && t.isPrimitive() ? Defaults.defaultValue(t) : c;
    }
}
