// Stand-in for the host platform's object persistence: loads, saves and deletes entity objects with their entries.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class ObjectStore {
    private ObjectStore() {
    }

    private static final Set<String> WARNED = Collections.synchronizedSet(new HashSet<>());

    public static DynamicObjectType typeOf(Meta.Def def) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(def.root().name);
        return def.level == 0 ? main : main.getEntryType(def.name);
    }

    /** Which fields and entries to load: all, or the named ones. */
    public static final class Spec {
        boolean all, headOnly;
        final Set<String> fields = new HashSet<>();
        final Map<String, Spec> entries = new HashMap<>();

        public static Spec all() {
            Spec s = new Spec();
            s.all = true;
            return s;
        }

        /** All fields of the rows read, no entries. */
        public static Spec headOnly() {
            Spec s = all();
            s.headOnly = true;
            return s;
        }

        /** From a load field list ("billno,entryentity,entryentity.seq,material.number"); empty means all. */
        public static Spec of(Meta.Def def, String selectFields) {
            if (selectFields == null || selectFields.trim().isEmpty())
                return all();
            Spec s = new Spec();
            for (String item : selectFields.split(",")) {
                String p = item.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
                if (!p.isEmpty())
                    s.add(def, p.split("\\."), 0);
            }
            return s;
        }

        public static Spec of(Meta.Def def, Collection<String> props) {
            return of(def, String.join(",", props));
        }

        private void add(Meta.Def def, String[] segs, int i) {
            if (all)
                return;
            String s = segs[i];
            Meta.Def e = def.entry(s);
            if (e != null) {
                if (i == segs.length - 1)
                    entries.put(e.name, all());
                else
                    entries.computeIfAbsent(e.name, k -> new Spec()).add(e, segs, i + 1);
                return;
            }
            if (s.endsWith("_id") && def.field(s.substring(0, s.length() - 3)) != null)
                s = s.substring(0, s.length() - 3);
            if (def.field(s) != null) {
                fields.add(s);
                return;
            }
            Meta.Def owner = def.entryOf(s);
            if (owner != null) {
                List<Meta.Def> chain = new ArrayList<>();
                for (Meta.Def d = owner; d != def; d = d.parent)
                    chain.add(0, d);
                Spec cur = this;
                for (Meta.Def d : chain)
                    cur = cur.entries.computeIfAbsent(d.name, k -> new Spec());
                cur.fields.add(s);
            }
        }

        boolean wants(Meta.Field f) {
            return all || fields.contains(f.name);
        }

        Spec entry(Meta.Def e) {
            return headOnly ? null : all ? this : entries.get(e.name);
        }
    }

    /** Loads objects of a header by primary keys, in the order of the keys (missing ones are skipped). */
    public static List<DynamicObject> load(Meta.Def def, Collection<?> pks, Spec spec) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks)
            if (pk != null)
                ids.add(Values.toLong(pk));
        if (ids.isEmpty())
            return new ArrayList<>();
        List<DynamicObject> rows = loadWhere(def, def.pkCol() + " IN (" + marks(ids.size()) + ")", ids, spec);
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : rows)
            byId.put(o.getPkValue(), o);
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids)
            if (byId.containsKey(id))
                out.add(byId.remove(id));
        return out;
    }

    /** Loads the rows of one definition matching a raw condition on its table, with their entries. */
    public static List<DynamicObject> loadWhere(Meta.Def def, String where, List<?> params, Spec spec) {
        List<Meta.Field> cols = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(def.pkCol());
        if (def.level > 0)
            sql.append(", ").append(def.parentCol()).append(", fseq");
        for (Meta.Field f : def.fields.values())
            if (!f.isMref() && spec.wants(f) && !(def.level > 0 && f.column.equals("fseq"))) {
                cols.add(f);
                sql.append(", ").append(f.column);
            }
        sql.append(" FROM ").append(def.table).append(" WHERE ").append(where).append(" ORDER BY ")
                .append(def.level > 0 ? "fseq, " : "").append(def.pkCol());
        Store.Result r = Store.query(sql.toString(), params);
        DynamicObjectType type = typeOf(def);
        List<DynamicObject> out = new ArrayList<>();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(type);
            Map<String, Object> v = o.getValues();
            v.put("id", row[0]);
            int c = 1;
            if (def.level > 0) {
                v.put("_parent", row[1]);
                v.put("seq", row[2] == null ? 0 : row[2]);
                c = 3;
            }
            for (Meta.Field f : cols) {
                Object x = row[c++];
                v.put(f.name, x == null ? Values.defaultOf(f.type) : Values.convert(x, f.type));
            }
            o.setFromDb(true);
            out.add(o);
            byId.put(row[0], o);
        }
        if (out.isEmpty())
            return out;
        List<Object> ids = new ArrayList<>(byId.keySet());
        for (Meta.Field f : def.fields.values()) {
            if (f.isMref() && spec.wants(f))
                loadMref(f, byId);
        }
        for (Meta.Def e : def.entries.values()) {
            Spec es = spec.entry(e);
            if (es == null)
                continue;
            DynamicObjectType et = typeOf(e);
            for (DynamicObject o : out)
                o.getValues().put(e.name, new DynamicObjectCollection(et, o));
            for (DynamicObject child : loadWhere(e, e.parentCol() + " IN (" + marks(ids.size()) + ")", ids, es)) {
                DynamicObject p = byId.get(child.getValues().remove("_parent"));
                child.setParent(p);
                ((DynamicObjectCollection) p.getValues().get(e.name)).add(child);
            }
        }
        return out;
    }

    private static void loadMref(Meta.Field f, Map<Object, DynamicObject> byId) {
        List<Object> ids = new ArrayList<>(byId.keySet());
        DynamicObjectType t = new DynamicObjectType(f.mrefTable(), List.of("id", "fbasedataid"));
        for (DynamicObject o : byId.values())
            o.getValues().put(f.name, new DynamicObjectCollection(t, o));
        Store.Result r = Store.query("SELECT fpkid, fid, fbasedataid FROM " + f.mrefTable() + " WHERE fid IN ("
                + marks(ids.size()) + ") ORDER BY fpkid", ids);
        for (Object[] row : r.rows) {
            DynamicObject m = new DynamicObject(t);
            m.getValues().put("id", row[0]);
            m.getValues().put("fbasedataid_id", row[2]);
            DynamicObject target = loadRef(f, row[2]);
            m.getValues().put("fbasedataid", target);
            ((DynamicObjectCollection) byId.get(row[1]).getValues().get(f.name)).add(m);
        }
    }

    /** The object a reference field points to, or null when empty. */
    public static DynamicObject loadRef(Meta.Field f, Object id) {
        Long v = Values.toLong(id);
        if (v == null || v == 0L)
            return null;
        Meta.Def target = f.target == null ? null : Meta.find(f.target);
        if (target == null) {
            DynamicObject o = new DynamicObject(new DynamicObjectType(String.valueOf(f.target), List.of("id")));
            o.getValues().put("id", v);
            return o;
        }
        return loadRef(target, v);
    }

    /** A missing target row gives an object holding only the id. */
    static DynamicObject loadRef(Meta.Def target, Object id) {
        List<DynamicObject> l = load(target, List.of(id), Spec.all());
        if (!l.isEmpty())
            return l.get(0);
        DynamicObject o = new DynamicObject(typeOf(target));
        o.getValues().put("id", Values.toLong(id));
        return o;
    }

    /** Inserts new objects and updates existing ones, entries included. Returns the objects. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs)
            if (o != null) {
                Meta.Def def = o.getDataEntityType().getDef();
                if (def == null)
                    throw new kd.bos.exception.KDBizException("Cannot save an object without metadata: " + o.getDataEntityType());
                Object parentId = o.getParent() == null ? o.getValues().get("_parent") : o.getParent().getPkValue();
                saveRow(o, def, parentId);
            }
        return objs;
    }

    static void saveRow(DynamicObject o, Meta.Def def, Object parentId) {
        Map<String, Object> v = o.getValues();
        Long pk = Values.toLong(v.get("id"));
        boolean isNew;
        if (pk == null || pk == 0L) {
            pk = Store.nextId();
            v.put("id", pk);
            isNew = true;
        } else {
            Store.seenId(pk);
            isNew = Store.query("SELECT 1 FROM " + def.table + " WHERE " + def.pkCol() + " = ?", List.of(pk)).rows.isEmpty();
        }
        if (isNew && def.field("masterid") != null && (v.get("masterid") == null || Values.toLong(v.get("masterid")) == 0L))
            v.put("masterid", pk);
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (def.level > 0) {
            if (parentId != null) {
                cols.add(def.parentCol());
                params.add(Values.toLong(parentId));
            }
            if (v.containsKey("seq") && def.field("seq") == null) {
                cols.add("fseq");
                params.add(Values.convert(v.get("seq"), "int"));
            }
        }
        List<Meta.Field> mrefs = new ArrayList<>();
        for (Map.Entry<String, Object> e : v.entrySet()) {
            Meta.Field f = def.field(e.getKey());
            if (f == null) {
                if (!e.getKey().equals("id") && !e.getKey().equals("seq") && def.entry(e.getKey()) == null
                        && !e.getKey().startsWith("_") && WARNED.add(def.name + "." + e.getKey()))
                    System.err.println("[orm] field not in metadata, not saved: " + def.name + "." + e.getKey());
                continue;
            }
            if (f.isMref()) {
                mrefs.add(f);
                continue;
            }
            cols.add(f.column);
            Object x = f.isRef() ? o.refId(f.name) : e.getValue();
            params.add(Values.dbValue(x == null && !f.type.equals("str") && !f.type.equals("text") ? Values.defaultOf(f.type) : x, f.type));
        }
        if (isNew) {
            cols.add(0, def.pkCol());
            params.add(0, pk);
            Store.update("INSERT INTO " + def.table + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", params);
        } else if (!cols.isEmpty()) {
            StringBuilder sb = new StringBuilder("UPDATE ").append(def.table).append(" SET ");
            for (int i = 0; i < cols.size(); i++)
                sb.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
            params.add(pk);
            Store.update(sb.append(" WHERE ").append(def.pkCol()).append(" = ?").toString(), params);
        }
        for (Meta.Field f : mrefs)
            saveMref(f, pk, v.get(f.name));
        for (Meta.Def e : def.entries.values()) {
            Object c = v.get(e.name);
            if (!(c instanceof Collection))
                continue;
            List<Object> kept = new ArrayList<>();
            int seq = 0;
            for (Object x : (Collection<?>) c) {
                DynamicObject row = (DynamicObject) x;
                seq++;
                if ((row.getValues().get("seq") == null || Values.toLong(row.getValues().get("seq")) == 0L))
                    row.getValues().put("seq", seq);
                row.setParent(o);
                saveRow(row, e, pk);
                kept.add(row.getPkValue());
            }
            if (!isNew) {
                List<Object> params2 = new ArrayList<>();
                params2.add(pk);
                params2.addAll(kept);
                Store.Result gone = Store.query("SELECT " + e.pkCol() + " FROM " + e.table + " WHERE " + e.parentCol() + " = ?"
                        + (kept.isEmpty() ? "" : " AND " + e.pkCol() + " NOT IN (" + marks(kept.size()) + ")"), params2);
                List<Object> ids = new ArrayList<>();
                for (Object[] r : gone.rows)
                    ids.add(r[0]);
                deleteByPk(e, ids);
            }
        }
        o.setFromDb(true);
    }

    private static void saveMref(Meta.Field f, Long pk, Object value) {
        Store.update("DELETE FROM " + f.mrefTable() + " WHERE fid = ?", List.of(pk));
        if (!(value instanceof Collection))
            return;
        for (Object x : (Collection<?>) value) {
            Object id = x instanceof DynamicObject ? ((DynamicObject) x).get("fbasedataid_id") : x;
            if (x instanceof DynamicObject && id == null)
                id = ((DynamicObject) x).get("fbasedataid");
            Store.update("INSERT INTO " + f.mrefTable() + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)",
                    List.of(Store.nextId(), pk, Values.toLong(id)));
        }
    }

    /** Deletes rows of a definition by primary key, with their entries and multi-select rows. */
    public static int deleteByPk(Meta.Def def, List<Object> ids) {
        if (ids.isEmpty())
            return 0;
        for (Meta.Def e : def.entries.values()) {
            Store.Result r = Store.query("SELECT " + e.pkCol() + " FROM " + e.table + " WHERE " + e.parentCol()
                    + " IN (" + marks(ids.size()) + ")", ids);
            List<Object> child = new ArrayList<>();
            for (Object[] row : r.rows)
                child.add(row[0]);
            deleteByPk(e, child);
        }
        for (Meta.Field f : def.fields.values())
            if (f.isMref())
                Store.update("DELETE FROM " + f.mrefTable() + " WHERE fid IN (" + marks(ids.size()) + ")", ids);
        return Store.update("DELETE FROM " + def.table + " WHERE " + def.pkCol() + " IN (" + marks(ids.size()) + ")", ids);
    }

    static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }
}
