// Stand-in for the host platform's entity metadata: reads entities.json from the classpath.
package kd.bos.orm.impl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;

/** Entities, entries and fields as declared in entities.json (system property orm.entities may name another file). */
public final class Meta {
    private Meta() {
    }

    public static final class Field {
        public final String name, type, target, column;
        public final Def owner;

        Field(Def owner, String name, String type, String target, String column) {
            this.owner = owner;
            this.name = name;
            this.type = type;
            this.target = target;
            this.column = column;
        }

        public boolean isRef() {
            return "ref".equals(type);
        }

        public boolean isMref() {
            return "mref".equals(type);
        }

        /** Table of a multi-select reference: t_<entity>_<field>, keyed by fpkid, fid (owner row), fbasedataid. */
        public String mrefTable() {
            return "t_" + owner.root().name + "_" + name;
        }

        public Class<?> javaType() {
            switch (type) {
            case "long": case "ref": return Long.class;
            case "dec": return java.math.BigDecimal.class;
            case "int": return Integer.class;
            case "bool": return Boolean.class;
            case "date": return java.util.Date.class;
            case "mref": return List.class;
            default: return String.class;
            }
        }
    }

    /** A header (level 0), entry (1) or sub-entry (2). */
    public static final class Def {
        public final String name, table;
        public final Def parent;
        public final int level;
        public final Map<String, Field> fields = new LinkedHashMap<>();
        public final Map<String, Def> entries = new LinkedHashMap<>();

        Def(String name, String table, Def parent) {
            this.name = name;
            this.table = table;
            this.parent = parent;
            this.level = parent == null ? 0 : parent.level + 1;
        }

        public String pkCol() {
            return level == 0 ? "fid" : level == 1 ? "fentryid" : "fdetailid";
        }

        public String parentCol() {
            return level == 0 ? null : parent.pkCol();
        }

        public Def root() {
            return parent == null ? this : parent.root();
        }

        public Field field(String n) {
            return fields.get(n.toLowerCase(Locale.ROOT));
        }

        public Def entry(String n) {
            return entries.get(n.toLowerCase(Locale.ROOT));
        }

        /** The entry (at any depth below) declaring field n, or null. */
        public Def entryOf(String n) {
            for (Def e : entries.values()) {
                if (e.field(n) != null)
                    return e;
                Def d = e.entryOf(n);
                if (d != null)
                    return d;
            }
            return null;
        }

        public String toString() {
            return name;
        }
    }

    private static volatile Map<String, Def> entities;

    public static Map<String, Def> all() {
        if (entities == null) {
            synchronized (Meta.class) {
                if (entities == null)
                    entities = load();
            }
        }
        return entities;
    }

    public static Def find(String entity) {
        return entity == null ? null : all().get(entity.toLowerCase(Locale.ROOT));
    }

    public static Def get(String entity) {
        Def d = find(entity);
        if (d == null)
            throw new KDBizException("Unknown entity: " + entity);
        return d;
    }

    private static Map<String, Def> load() {
        String text;
        try {
            String file = System.getProperty("orm.entities");
            if (file != null) {
                text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("entities.json")) {
                    text = in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (java.io.IOException e) {
            throw new KDBizException("Cannot read entity metadata: " + e);
        }
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        Map<String, Def> map = new LinkedHashMap<>();
        for (String name : json.keySet()) {
            JSONObject e = json.getJSONObject(name);
            map.put(name.toLowerCase(Locale.ROOT), def(name, e, null));
        }
        return map;
    }

    private static Def def(String name, JSONObject e, Def parent) {
        String table = e.getString("table");
        if (table == null)
            table = parent == null ? "t_" + name : parent.table + name;
        Def d = new Def(name.toLowerCase(Locale.ROOT), table.toLowerCase(Locale.ROOT), parent);
        JSONObject fields = e.getJSONObject("fields");
        if (fields != null) {
            for (String f : fields.keySet()) {
                String spec = fields.getString(f), column = null;
                int at = spec.indexOf('@');
                if (at >= 0) {
                    column = spec.substring(at + 1).trim();
                    spec = spec.substring(0, at).trim();
                }
                String type = spec, target = null;
                int colon = spec.indexOf(':');
                if (colon >= 0) {
                    type = spec.substring(0, colon).trim();
                    target = spec.substring(colon + 1).trim();
                }
                String fn = f.toLowerCase(Locale.ROOT);
                if (fn.equals("id"))
                    continue;
                if (column == null)
                    column = "ref".equals(type) ? "f" + fn + "id" : "f" + fn;
                d.fields.put(fn, new Field(d, fn, type, target, column.toLowerCase(Locale.ROOT)));
            }
        }
        JSONObject entries = e.getJSONObject("entries");
        if (entries != null)
            for (String en : entries.keySet())
                d.entries.put(en.toLowerCase(Locale.ROOT), def(en, entries.getJSONObject(en), d));
        return d;
    }

    /** Every definition (headers, entries, sub-entries) in declaration order. */
    public static List<Def> allDefs() {
        List<Def> out = new ArrayList<>();
        for (Def d : all().values())
            collect(d, out);
        return out;
    }

    private static void collect(Def d, List<Def> out) {
        out.add(d);
        for (Def e : d.entries.values())
            collect(e, out);
    }
}
