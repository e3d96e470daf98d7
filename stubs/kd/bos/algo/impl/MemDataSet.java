// Stand-in for the host platform's DataSet: materialized rows, consumed by a single pass. A second
// read (a transform, a join side, an iteration) of a DataSet already used fails: read it through copy().
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;
    /** 0 unread, 1 being iterated, 2 taken by a transform or a join. */
    private int state;

    private MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A DataSet over copies of the given rows, each value converted to its column's type. */
    public static DataSet of(RowMeta meta, List<Object[]> rows) {
        int n = meta.getFieldCount();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] c = new Object[n];
            for (int i = 0; i < n && i < r.length; i++)
                c[i] = meta.getDataType(i).convert(r[i]);
            out.add(c);
        }
        return new MemDataSet(meta, out);
    }

    /** Reads (and consumes) the remaining rows of any DataSet as Object[] in RowMeta column order. */
    public static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet)
            return ((MemDataSet) ds).take();
        List<Object[]> out = new ArrayList<>();
        for (Row r : ds)
            out.add(r.values());
        return out;
    }

    /** Fails on a DataSet already read. */
    private void unread() {
        if (state != 0)
            throw new IllegalStateException("DataSet already used: read it again through copy(): " + meta);
    }

    /** Marks this DataSet as read: 1 iterated, 2 taken. */
    private void use(int how) {
        unread();
        state = how;
    }

    private List<Object[]> take() {
        use(2);
        List<Object[]> r = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return r;
    }

    private static DataSet make(RowMeta meta, List<Object[]> rows) {
        return new MemDataSet(meta, rows);
    }

    private static List<Object> key(Object[] r) {
        List<Object> k = new ArrayList<>(r.length);
        for (Object v : r)
            k.add(Vals.norm(v));
        return k;
    }

    // ---- iteration ----
    public Iterator<Row> iterator() {
        use(1);
        return this;
    }

    public boolean hasNext() {
        if (state == 2)
            unread();
        return pos < rows.size();
    }

    public Row next() {
        if (state != 1)
            use(1);
        if (pos >= rows.size())
            throw new NoSuchElementException();
        return new RowImpl(meta, rows.get(pos++));
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return pos >= rows.size();
    }

    public DataSet copy() {
        unread();
        return make(meta, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    /**
     * Closing here only moves the read position past the last row, so the DataSet reads as empty;
     * no other resources are held or released, unlike the platform's DataSet, whose close frees
     * the resources behind it.
     */
    public void close() {
        pos = rows.size();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        for (int i = pos; i < rows.size(); i++)
            sb.append('\n').append(Arrays.toString(rows.get(i)));
        return sb.toString();
    }

    // ---- projections ----
    public DataSet select(String fieldList) {
        return select(Expr.splitList(fieldList).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        Proj p = new Proj(meta, expand(fields, meta));
        List<Object[]> in = take(), out = new ArrayList<>(in.size());
        for (Object[] r : in)
            out.add(p.apply(r));
        return make(p.out, out);
    }

    private static List<String> expand(String[] fields, RowMeta m) {
        List<String> items = new ArrayList<>();
        for (String f : fields) {
            if (f == null || f.trim().isEmpty())
                continue;
            if (f.trim().equals("*"))
                items.addAll(Arrays.asList(m.getFieldNames()));
            else
                items.add(f);
        }
        return items;
    }

    /** Compiled select items over an input RowMeta. */
    static final class Proj {
        final Expr[] exprs;
        final RowMeta out;
        final RowMeta in;

        Proj(RowMeta in, List<String> items) {
            this.in = in;
            exprs = new Expr[items.size()];
            Field[] fs = new Field[items.size()];
            for (int i = 0; i < fs.length; i++) {
                String[] ea = Expr.splitAlias(items.get(i));
                exprs[i] = Expr.parse(ea[0]);
                String name = ea[1] != null ? ea[1] : exprs[i].columnName() != null ? exprs[i].columnName() : ea[0];
                fs[i] = new Field(name, exprs[i].type(in));
            }
            out = new RowMeta(fs);
        }

        Object[] apply(Object[] r) {
            Object[] o = new Object[exprs.length];
            for (int i = 0; i < o.length; i++)
                o[i] = out.getDataType(i).convert(exprs[i].eval(in, r));
            return o;
        }
    }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        e.type(meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take())
            if (e.test(meta, r))
                out.add(r);
        return make(meta, out);
    }

    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take())
            if (f.test(new RowImpl(meta, r)))
                out.add(r);
        return make(meta, out);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        List<String> items = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        // A field added under an existing name replaces that column in place.
        for (int i = 0; i < exprs.length; i++) {
            int at = meta.getFieldIndex(aliases[i], false);
            if (at >= 0)
                items.set(at, exprs[i] + " as " + aliases[i]);
            else
                items.add(exprs[i] + " as " + aliases[i]);
        }
        return select(items.toArray(new String[0]));
    }

    public DataSet addNullField(String... names) {
        Field[] fs = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + names.length);
        for (int i = 0; i < names.length; i++)
            fs[meta.getFieldCount() + i] = new Field(names[i], DataType.AnyType);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take())
            out.add(Arrays.copyOf(r, fs.length));
        return make(new RowMeta(fs), out);
    }

    public DataSet removeFields(String... names) {
        Set<String> drop = new HashSet<>();
        for (String n : names)
            drop.add(n.trim().toLowerCase(Locale.ROOT));
        List<String> keep = new ArrayList<>();
        for (String n : meta.getFieldNames())
            if (!drop.contains(n.toLowerCase(Locale.ROOT)))
                keep.add(n);
        return select(keep.toArray(new String[0]));
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields == null ? new String[0] : fields) {
            String s = f.trim();
            boolean desc = false;
            String low = s.toLowerCase(Locale.ROOT);
            if (low.endsWith(" desc")) {
                desc = true;
                s = s.substring(0, s.length() - 5).trim();
            } else if (low.endsWith(" asc"))
                s = s.substring(0, s.length() - 4).trim();
            Expr e = Expr.parse(s);
            e.type(meta);
            Comparator<Object[]> c = (a, b) -> Vals.order(e.eval(meta, a), e.eval(meta, b));
            if (desc)
                c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = take();
        if (cmp != null)
            out.sort(cmp);
        return make(meta, out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : take())
            seen.putIfAbsent(key(r), r);
        return make(meta, new ArrayList<>(seen.values()));
    }

    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    public DataSet union(DataSet[] others) {
        int n = meta.getFieldCount();
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++)
            types[i] = meta.getDataType(i);
        for (DataSet o : others) {
            RowMeta om = o.getRowMeta();
            if (om.getFieldCount() != n)
                throw new IllegalArgumentException("union: column counts differ: " + meta + " vs " + om);
            for (int i = 0; i < n; i++)
                types[i] = Vals.wider(types[i], om.getDataType(i));
        }
        RowMeta um = new RowMeta(meta.getFieldNames(), types);
        List<Object[]> all = new ArrayList<>(take());
        for (DataSet o : others)
            all.addAll(rowsOf(o));
        for (int j = 0; j < all.size(); j++) {
            Object[] r = all.get(j), c = null;
            for (int i = 0; i < n; i++) {
                Object v = types[i].convert(r[i]);
                if (v != r[i]) {
                    if (c == null)
                        c = r.clone();
                    c[i] = v;
                }
            }
            if (c != null)
                all.set(j, c);
        }
        return make(um, all);
    }

    private static final Pattern SQL = Pattern.compile(
            "(?is)^\\s*select\\s+(.*?)(?:\\s+where\\s+(.*?))?(?:\\s+group\\s+by\\s+(.*?))?(?:\\s+order\\s+by\\s+(.*?))?\\s*$");

    public DataSet executeSql(String sql) {
        Matcher m = SQL.matcher(sql);
        if (!m.matches())
            throw new IllegalArgumentException("Unsupported sql: " + sql);
        DataSet src = this;
        if (m.group(2) != null)
            src = src.filter(m.group(2));
        List<String> items = expand(Expr.splitList(m.group(1)).toArray(new String[0]), meta);
        Expr[] exprs = new Expr[items.size()];
        Field[] fs = new Field[items.size()];
        boolean agg = m.group(3) != null;
        for (int i = 0; i < fs.length; i++) {
            String[] ea = Expr.splitAlias(items.get(i));
            exprs[i] = Expr.parse(ea[0]);
            agg |= exprs[i].hasAggregate();
            fs[i] = new Field(ea[1] != null ? ea[1] : exprs[i].columnName() != null ? exprs[i].columnName() : ea[0], exprs[i].type(meta));
        }
        RowMeta om = new RowMeta(fs);
        DataSet res;
        if (!agg)
            res = src.select(items.toArray(new String[0]));
        else {
            List<Expr> keys = new ArrayList<>();
            if (m.group(3) != null)
                for (String k : Expr.splitList(m.group(3)))
                    keys.add(Expr.parse(k));
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : rowsOf(src)) {
                List<Object> k = new ArrayList<>();
                for (Expr e : keys)
                    k.add(Vals.norm(e.eval(meta, r)));
                groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
            if (groups.isEmpty() && keys.isEmpty())
                groups.put(Collections.emptyList(), new ArrayList<>());
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> g : groups.values()) {
                Object[] o = new Object[exprs.length];
                for (int i = 0; i < o.length; i++)
                    o[i] = om.getDataType(i).convert(exprs[i].evalGroup(meta, g));
                out.add(o);
            }
            res = make(om, out);
        }
        if (m.group(4) != null)
            res = res.orderBy(Expr.splitList(m.group(4)).toArray(new String[0]));
        return res;
    }

    // ---- group by ----
    public GroupbyDataSet groupBy(String[] fields) {
        return new Group(fields == null ? new String[0] : fields);
    }

    private final class Group implements GroupbyDataSet {
        private final String[] keys;
        private final List<String[]> aggs = new ArrayList<>(); // {fn, expr, alias, orderExpr}

        Group(String[] keys) {
            this.keys = keys;
        }

        private GroupbyDataSet add(String fn, String expr, String alias, String order) {
            aggs.add(new String[]{fn, expr, alias == null ? expr : alias, order});
            return this;
        }

        public GroupbyDataSet sum(String field) {
            return add("sum", field, null, null);
        }

        public GroupbyDataSet sum(String field, String alias) {
            return add("sum", field, alias, null);
        }

        public GroupbyDataSet max(String field) {
            return add("max", field, null, null);
        }

        public GroupbyDataSet max(String field, String alias) {
            return add("max", field, alias, null);
        }

        public GroupbyDataSet maxP(String orderField, String valueField) {
            return add("maxp", valueField, null, orderField);
        }

        public DataSet finish() {
            List<String> items = expand(keys, meta);
            Proj kp = new Proj(meta, items);
            int nk = kp.exprs.length, na = aggs.size();
            Expr[] ae = new Expr[na], oe = new Expr[na];
            Field[] fs = Arrays.copyOf(kp.out.getFields(), nk + na);
            for (int i = 0; i < na; i++) {
                String[] a = aggs.get(i);
                ae[i] = Expr.parse(a[1]);
                oe[i] = a[3] == null ? null : Expr.parse(a[3]);
                if (oe[i] != null)
                    oe[i].type(meta);
                fs[nk + i] = new Field(a[2], Aggregator.type(a[0], ae[i].type(meta)));
            }
            RowMeta om = new RowMeta(fs);
            Map<List<Object>, Object[]> keyRow = new LinkedHashMap<>();
            Map<List<Object>, Aggregator[]> acc = new HashMap<>();
            for (Object[] r : take()) {
                Object[] kv = kp.apply(r);
                List<Object> k = key(kv);
                Aggregator[] ag = acc.get(k);
                if (ag == null) {
                    keyRow.put(k, kv);
                    ag = new Aggregator[na];
                    for (int i = 0; i < na; i++)
                        ag[i] = new Aggregator(aggs.get(i)[0]);
                    acc.put(k, ag);
                }
                for (int i = 0; i < na; i++)
                    ag[i].add(ae[i].eval(meta, r), oe[i] == null ? null : oe[i].eval(meta, r));
            }
            List<Object[]> out = new ArrayList<>();
            for (Map.Entry<List<Object>, Object[]> e : keyRow.entrySet()) {
                Object[] o = Arrays.copyOf(e.getValue(), nk + na);
                Aggregator[] ag = acc.get(e.getKey());
                for (int i = 0; i < na; i++)
                    o[nk + i] = om.getDataType(nk + i).convert(ag[i].result());
                out.add(o);
            }
            return make(om, out);
        }
    }

    // ---- joins ----
    public JoinDataSet join(DataSet right) {
        return new Join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new Join(right, type == null ? JoinType.INNER : type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new Join(right, JoinType.LEFT);
    }

    private final class Join implements JoinDataSet {
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftSel, rightSel, bothSel;

        Join(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            leftSel = leftFields;
            rightSel = rightFields;
            bothSel = null;
            return this;
        }

        public JoinDataSet select(String[] fields) {
            bothSel = fields;
            leftSel = rightSel = null;
            return this;
        }

        public DataSet finish() {
            RowMeta lm = meta, rm = right.getRowMeta();
            int nl = lm.getFieldCount(), nr = rm.getFieldCount();
            Expr[] lk = new Expr[on.size()], rk = new Expr[on.size()];
            for (int i = 0; i < lk.length; i++) {
                lk[i] = Expr.parse(on.get(i)[0]);
                lk[i].type(lm);
                rk[i] = Expr.parse(on.get(i)[1]);
                rk[i].type(rm);
            }
            List<Object[]> lrows = take(), rrows = rowsOf(right);
            Map<List<Object>, List<Integer>> index = new HashMap<>();
            for (int j = 0; j < rrows.size(); j++) {
                List<Object> k = joinKey(rk, rm, rrows.get(j));
                if (k != null)
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(j);
            }
            List<Object[][]> pairs = new ArrayList<>();
            for (Object[] l : lrows) {
                List<Object> k = joinKey(lk, lm, l);
                List<Integer> hits = k == null ? null : index.get(k);
                if (hits != null) {
                    for (int j : hits) {
                        pairs.add(new Object[][]{l, rrows.get(j)});
                    }
                } else if (type == JoinType.LEFT)
                    pairs.add(new Object[][]{l, new Object[nr]});
            }
            List<Object[]> out = new ArrayList<>(pairs.size());
            if (leftSel != null || rightSel != null) {
                Proj lp = new Proj(lm, expand(leftSel == null ? new String[0] : leftSel, lm));
                // A right-side item may name a left column too (e.g. "qty * rate amount"): right columns first.
                Field[] rl = Arrays.copyOf(rm.getFields(), nr + nl);
                System.arraycopy(lm.getFields(), 0, rl, nr, nl);
                Proj rp = new Proj(new RowMeta(rl), expand(rightSel == null ? new String[0] : rightSel, rm));
                Field[] fs = Arrays.copyOf(lp.out.getFields(), lp.exprs.length + rp.exprs.length);
                System.arraycopy(rp.out.getFields(), 0, fs, lp.exprs.length, rp.exprs.length);
                for (Object[][] p : pairs) {
                    Object[] r2 = Arrays.copyOf(p[1], nr + nl);
                    System.arraycopy(p[0], 0, r2, nr, nl);
                    Object[] a = lp.apply(p[0]), b = rp.apply(r2), o = Arrays.copyOf(a, a.length + b.length);
                    System.arraycopy(b, 0, o, a.length, b.length);
                    out.add(o);
                }
                return make(new RowMeta(fs), out);
            }
            Field[] both = Arrays.copyOf(lm.getFields(), nl + nr);
            System.arraycopy(rm.getFields(), 0, both, nl, nr);
            RowMeta bm = new RowMeta(both);
            String[] sel = bothSel;
            if (sel == null) {
                List<String> all = new ArrayList<>(Arrays.asList(lm.getFieldNames()));
                for (String n : rm.getFieldNames())
                    if (!lm.hasField(n))
                        all.add(n);
                sel = all.toArray(new String[0]);
            }
            Proj bp = new Proj(bm, expand(sel, bm));
            for (Object[][] p : pairs) {
                Object[] o = Arrays.copyOf(p[0], nl + nr);
                System.arraycopy(p[1], 0, o, nl, nr);
                out.add(bp.apply(o));
            }
            return make(bp.out, out);
        }

        private List<Object> joinKey(Expr[] ks, RowMeta m, Object[] r) {
            List<Object> k = new ArrayList<>(ks.length);
            for (Expr e : ks) {
                Object v = e.eval(m, r);
                if (v == null)
                    return null;
                k.add(Vals.norm(v));
            }
            return k;
        }
    }
}
