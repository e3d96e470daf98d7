// Stand-in for the host's data loading: the runner's API to create the schema, save JSON-like records and dump them.
package kd.bos.orm.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrmData {
    private OrmData() {
    }

    public static void createSchema() {
        Store.createSchema();
    }

    /** Creates the schema and saves the records of a JSON data file (entity name -> records). */
    public static void load(String file) {
        createSchema();
        try {
            save(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Saves records given as entity name -> list of maps (field -> value). An entry or sub-entry is a list of maps
     * under its name; a reference is its id (or a map with "id"); a multi-select reference a list of ids; dates are
     * "yyyy-MM-dd[ HH:mm:ss]". Given ids are kept; missing ones are generated.
     */
    public static void save(Map<String, ?> data) {
        for (Map.Entry<String, ?> e : data.entrySet()) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object rec : (Collection<?>) e.getValue()) {
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(e.getKey());
                fill(o, asMap(rec));
                objs.add(o);
            }
            ObjectStore.save(objs.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject o, Map<String, ?> rec) {
        Meta.Def def = o.getDataEntityType().getDef();
        for (Map.Entry<String, ?> f : rec.entrySet()) {
            Object v = f.getValue();
            Meta.Def entry = def.entry(f.getKey());
            Meta.Field field = def.field(f.getKey());
            if (entry != null && v instanceof Collection) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(entry.name);
                for (Object row : (Collection<?>) v)
                    fill(c.addNew(), asMap(row));
            } else if (field != null && field.isMref() && v instanceof Collection) {
                o.set(field.name, new ArrayList<>((Collection<?>) v));
            } else {
                if (v instanceof Map)
                    v = ((Map<?, ?>) v).get("id");
                o.set(f.getKey(), v);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> asMap(Object o) {
        return (Map<String, ?>) o;
    }

    /** Every object of an entity as a map (references as ids, entries as lists), ordered by id. */
    public static List<Map<String, Object>> dump(String entity) {
        Meta.Def def = Meta.get(entity);
        List<Object> ids = Query.ids(entity, null, "id", -1);
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject o : ObjectStore.load(def, ids, ObjectStore.Spec.all()))
            out.add(toMap(o));
        return out;
    }

    private static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v)
                    rows.add(r.getValues().containsKey("fbasedataid_id") ? r.getValues().get("fbasedataid_id") : toMap(r));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            m.put(e.getKey(), v);
        }
        return m;
    }
}
