// Stand-in for the host platform's ORM query translation: select list + filters + order over the entity tables.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Dotted paths resolve through references (LEFT JOIN of the target's header table) and entries (LEFT JOIN of the
 * entry table, one row per entry row); expressions in the select list are evaluated per row by the DataSet evaluator.
 */
public final class Query {
    private Query() {
    }

    /** A resolved column: SQL text and metadata type. */
    public static final class Col {
        public final String sql, type;

        Col(String sql, String type) {
            this.sql = sql;
            this.type = type;
        }
    }

    /** The FROM clause of one statement, growing a join per reference or entry crossed. */
    public static final class From {
        final Meta.Def root;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        boolean entry;

        public From(Meta.Def root) {
            this.root = root;
        }

        String join(String key, String table, String on) {
            return aliases.computeIfAbsent(key, k -> {
                String a = "j" + (aliases.size() + 1);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(on.replace("#", a));
                return a;
            });
        }

        String joinEntry(String alias, Meta.Def parent, Meta.Def e) {
            entry = true;
            return join(alias + "|e|" + e.name, e.table, "#." + e.parentCol() + " = " + alias + "." + parent.pkCol());
        }

        public Col resolve(String path) {
            String[] segs = path.trim().toLowerCase(Locale.ROOT).split("\\.");
            Meta.Def def = root;
            String alias = "t0";
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                if (s.equals("id") && last)
                    return new Col(alias + "." + def.pkCol(), "long");
                if (s.equals("seq") && last && def.level > 0 && def.field("seq") == null)
                    return new Col(alias + ".fseq", "int");
                Meta.Def e = def.entry(s);
                if (e != null) {
                    alias = joinEntry(alias, def, e);
                    def = e;
                    if (last)
                        return new Col(alias + "." + def.pkCol(), "long");
                    continue;
                }
                Meta.Field f = def.field(s);
                if (f == null && s.equals("masterid") && last)
                    return new Col(alias + "." + def.pkCol(), "long");
                if (f == null) {
                    Meta.Def owner = def.entryOf(s);
                    if (owner != null) {
                        List<Meta.Def> chain = new ArrayList<>();
                        for (Meta.Def d = owner; d != def; d = d.parent)
                            chain.add(0, d);
                        for (Meta.Def d : chain) {
                            alias = joinEntry(alias, d.parent, d);
                        }
                        def = owner;
                        f = owner.field(s);
                    }
                }
                if (f == null)
                    throw new KDBizException("Unknown field '" + s + "' of " + def.name + " in path " + path + " (entity " + root.name + ")");
                if (f.isMref()) {
                    String m = join(alias + "|m|" + f.name, f.mrefTable(), "#.fid = " + alias + "." + def.pkCol());
                    entry = true;
                    if (last)
                        return new Col(m + ".fbasedataid", "long");
                    if (segs[i + 1].equals("fbasedataid"))
                        i++;
                    if (i == segs.length - 1 || segs[i + 1].equals("id") && i + 1 == segs.length - 1)
                        return new Col(m + ".fbasedataid", "long");
                    Meta.Def target = Meta.get(f.target);
                    alias = join(m + "|r|fbasedataid", target.table, "#." + target.pkCol() + " = " + m + ".fbasedataid");
                    def = target;
                    continue;
                }
                if (last)
                    return new Col(alias + "." + f.column, f.type);
                if (!f.isRef())
                    throw new KDBizException("Field '" + s + "' of " + def.name + " is not a reference, in path " + path);
                if (segs[i + 1].equals("id") && i + 1 == segs.length - 1)
                    return new Col(alias + "." + f.column, "long");
                Meta.Def target = Meta.find(f.target);
                if (target == null)
                    throw new KDBizException("Reference target '" + f.target + "' of " + def.name + "." + s + " is not in the metadata");
                alias = join(alias + "|r|" + f.name, target.table, "#." + target.pkCol() + " = " + alias + "." + f.column);
                def = target;
            }
            throw new KDBizException("Bad path " + path);
        }
    }

    /** Query result: column names, types and rows. */
    public static final class Rows {
        public final String[] names;
        public final DataType[] types;
        public final List<Object[]> rows;

        Rows(String[] names, DataType[] types, List<Object[]> rows) {
            this.names = names;
            this.types = types;
            this.rows = rows;
        }

        public RowMeta rowMeta() {
            Field[] fs = new Field[names.length];
            for (int i = 0; i < fs.length; i++)
                fs[i] = new Field(names[i], types[i]);
            return new RowMeta(fs);
        }
    }

    public static DataType dataType(String type) {
        switch (type) {
        case "long": case "ref": return DataType.LongType;
        case "dec": return DataType.BigDecimalType;
        case "int": return DataType.IntegerType;
        case "bool": return DataType.BooleanType;
        case "date": return DataType.DateType;
        default: return DataType.StringType;
        }
    }

    public static Rows select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Meta.Def def = Meta.get(entity);
        From from = new From(def);
        List<String> items = new ArrayList<>();
        for (String it : Expr.splitList(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields))
            if (!it.isEmpty())
                items.add(it);
        int n = items.size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        Expr[] exprs = new Expr[n];
        int[] plain = new int[n];
        String[] plainType = new String[n];
        Map<String, Integer> sqlIdx = new LinkedHashMap<>();
        Map<String, Map<String, Integer>> exprCols = new HashMap<>();
        for (int i = 0; i < n; i++) {
            String[] ea = Expr.splitAlias(items.get(i));
            names[i] = ea[1] != null ? ea[1] : ea[0];
            Expr ex = Expr.parse(ea[0]);
            String c = ex.columnName();
            if (c != null) {
                Col col = from.resolve(c);
                plain[i] = sqlIdx.computeIfAbsent(col.sql, k -> sqlIdx.size());
                plainType[i] = col.type;
                types[i] = dataType(col.type);
            } else {
                plain[i] = -1;
                exprs[i] = ex;
                Map<String, Integer> cols = new HashMap<>();
                List<Field> fs = new ArrayList<>();
                for (String name : ex.names()) {
                    Col col = from.resolve(name);
                    cols.put(name.toLowerCase(Locale.ROOT), sqlIdx.computeIfAbsent(col.sql, k -> sqlIdx.size()));
                    fs.add(new Field(name, dataType(col.type)));
                }
                exprCols.put(String.valueOf(i), cols);
                DataType t;
                try {
                    t = ex.type(new RowMeta(fs.toArray(new Field[0])));
                } catch (RuntimeException e) {
                    t = DataType.AnyType;
                }
                types[i] = t;
            }
        }
        List<String> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] p = o.trim().split("\\s+");
                if (p[0].isEmpty())
                    continue;
                String dir = p.length > 1 && p[1].equalsIgnoreCase("desc") ? " DESC" : "";
                String sql = null;
                boolean computed = false;
                for (int i = 0; i < n; i++)
                    if (names[i].equalsIgnoreCase(p[0])) {
                        if (plain[i] >= 0)
                            sql = new ArrayList<>(sqlIdx.keySet()).get(plain[i]);
                        else
                            computed = true;
                    }
                if (computed && sql == null)
                    continue;
                if (sql == null)
                    sql = from.resolve(p[0]).sql;
                order.add(sql + dir);
            }
        }
        List<Object> params = new ArrayList<>();
        String where = where(from, filters, params);
        if (sqlIdx.isEmpty())
            sqlIdx.put("t0." + def.pkCol(), 0);
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", sqlIdx.keySet()))
                .append(" FROM ").append(def.table).append(" t0").append(from.joins);
        if (!where.isEmpty())
            sql.append(" WHERE ").append(where);
        if (!order.isEmpty())
            sql.append(" ORDER BY ").append(String.join(", ", order));
        if (top > 0)
            sql.append(" LIMIT ").append(top);
        Store.Result r = Store.query(sql.toString(), params);
        List<Object[]> out = new ArrayList<>(r.rows.size());
        for (Object[] raw : r.rows) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                if (plain[i] >= 0) {
                    Object v = raw[plain[i]];
                    row[i] = v == null ? null : Values.convert(v, plainType[i]);
                } else {
                    Map<String, Integer> cols = exprCols.get(String.valueOf(i));
                    Object v = exprs[i].eval(name -> {
                        Integer k = cols.get(name.toLowerCase(Locale.ROOT));
                        return k == null ? null : raw[k];
                    });
                    row[i] = v == null ? null : types[i].convert(v);
                }
            }
            out.add(row);
        }
        return new Rows(names, types, out);
    }

    /**
     * The WHERE text of the filters. When they cross an entry the select does not, the header ids are
     * filtered through a sub-query so each header appears once.
     */
    static String where(From from, QFilter[] filters, List<Object> params) {
        if (filters == null)
            return "";
        From probe = new From(from.root);
        List<Object> probeParams = new ArrayList<>();
        String w = render(probe, filters, probeParams);
        if (w.isEmpty())
            return "";
        if (probe.entry && !from.entry) {
            params.addAll(probeParams);
            return "t0." + from.root.pkCol() + " IN (SELECT t0." + from.root.pkCol() + " FROM " + from.root.table + " t0"
                    + probe.joins + " WHERE " + w + ")";
        }
        return render(from, filters, params);
    }

    private static String render(From from, QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>();
        for (QFilter q : filters)
            if (q != null)
                parts.add("(" + q.toSql(p -> from.resolve(p).sql, params) + ")");
        return String.join(" AND ", parts);
    }

    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "null", "in", "like", "between",
            "true", "false", "exists", "case", "when", "then", "else", "end", "escape");

    /** Rewrites a filter expression: field paths become columns, 0L becomes 0, == becomes =. */
    public static String rewrite(String expr, Function<String, String> column) {
        StringBuilder out = new StringBuilder();
        int i = 0, len = expr.length();
        while (i < len) {
            char c = expr.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < len && !(expr.charAt(j) == '\'' && (j + 1 >= len || expr.charAt(j + 1) != '\'')))
                    j += expr.charAt(j) == '\'' ? 2 : 1;
                out.append(expr, i, Math.min(j + 1, len));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < len && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.'))
                    j++;
                String id = expr.substring(i, j);
                int k = j;
                while (k < len && expr.charAt(k) == ' ')
                    k++;
                boolean fn = k < len && expr.charAt(k) == '(';
                out.append(KEYWORDS.contains(id.toLowerCase(Locale.ROOT)) || fn ? id : column.apply(id));
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < len && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.'
                        || (expr.charAt(j) == 'E' || expr.charAt(j) == 'e') && j + 1 < len && "+-0123456789".indexOf(expr.charAt(j + 1)) >= 0
                        || (expr.charAt(j) == '+' || expr.charAt(j) == '-') && (expr.charAt(j - 1) == 'E' || expr.charAt(j - 1) == 'e')))
                    j++;
                out.append(expr, i, j);
                if (j < len && (expr.charAt(j) == 'L' || expr.charAt(j) == 'l'))
                    j++;
                i = j;
            } else if (c == '=' && i + 1 < len && expr.charAt(i + 1) == '=') {
                out.append('=');
                i += 2;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Rows r = select(entity, selectFields, filters, orderBy, top);
        return Algo.create(algoKey).createDataSet(r.rows, r.rowMeta());
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Rows r = select(entity, selectFields, filters, orderBy, top);
        List<String> cols = new ArrayList<>();
        for (String s : r.names)
            cols.add(s);
        DynamicObjectType t = new DynamicObjectType(entity, cols);
        DynamicObjectCollection c = new DynamicObjectCollection(t, null);
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < row.length; i++)
                o.getValues().put(r.names[i].toLowerCase(Locale.ROOT), row[i]);
            c.add(o);
        }
        return c;
    }

    /** Distinct header ids matching the filters. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        java.util.LinkedHashSet<Object> ids = new java.util.LinkedHashSet<>();
        for (Object[] row : select(entity, "id", filters, orderBy, -1).rows)
            if (top <= 0 || ids.size() < top)
                ids.add(row[0]);
        return new ArrayList<>(ids);
    }

    /** A RowMeta for a raw SQL result (column labels in lower case). */
    public static RowMeta rowMeta(List<String> labels, List<Integer> sqlTypes) {
        Field[] fs = new Field[labels.size()];
        for (int i = 0; i < fs.length; i++) {
            Class<?> c = Store.javaType(sqlTypes.get(i));
            DataType t = c == Long.class ? DataType.LongType : c == Integer.class ? DataType.IntegerType
                    : c == java.math.BigDecimal.class ? DataType.BigDecimalType : c == Boolean.class ? DataType.BooleanType
                    : c == java.util.Date.class ? DataType.DateType : c == Double.class ? DataType.DoubleType : DataType.StringType;
            fs[i] = new Field(labels.get(i).toLowerCase(Locale.ROOT), t);
        }
        return new RowMeta(fs);
    }
}
