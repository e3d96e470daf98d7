// Stand-in for the host platform's AlgoX data set: a lazy plan node evaluated once, over kd.bos.algo, on commit.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Vals;
import kd.bos.algo.output.Output;

class PlanDataSetX implements AggDataSetX {
    interface Step {
        List<Object[]> run(List<List<Object[]>> inputs);
    }

    final LocalJobSession session;
    final RowMeta meta;
    private final Step step;
    private final PlanDataSetX[] inputs;
    private List<Object[]> result;
    // Set on grouped aggregate nodes only: the keys and the aggregates so far ({kind, field}).
    private String[] aggKeys;
    private List<String[]> aggs;

    private PlanDataSetX(LocalJobSession session, RowMeta meta, Step step, PlanDataSetX... inputs) {
        this.session = session;
        this.meta = meta;
        this.step = step;
        this.inputs = inputs;
    }

    static PlanDataSetX source(LocalJobSession session, DataSet ds) {
        List<Object[]> rows = rows(ds);
        return new PlanDataSetX(session, ds.getRowMeta(), in -> rows);
    }

    /** The node's rows, computed once per session; consumers must not change them. */
    List<Object[]> eval() {
        if (result == null) {
            List<List<Object[]>> in = new ArrayList<>(inputs.length);
            for (PlanDataSetX x : inputs)
                in.add(x.eval());
            result = step.run(in);
            session.checkTime();
        }
        return result;
    }

    static DataSet toDs(String algoKey, RowMeta meta, List<Object[]> rows) {
        List<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] r : rows)
            copy.add(r.clone());
        return Algo.create(algoKey).createDataSet(copy, meta);
    }

    static List<Object[]> rows(DataSet ds) {
        List<Object[]> rows = new ArrayList<>();
        for (Row r : ds)
            rows.add(r.values());
        ds.close();
        return rows;
    }

    static Object[] fit(Object[] values, int n) {
        return Arrays.copyOf(values, n);
    }

    /** A node computed by DataSet operations on its inputs; its RowMeta is what they give on empty inputs. */
    private PlanDataSetX op(Function<DataSet[], DataSet> f, PlanDataSetX... ins) {
        DataSet[] empty = new DataSet[ins.length];
        for (int i = 0; i < ins.length; i++)
            empty[i] = toDs(session.name, ins[i].meta, Collections.emptyList());
        return new PlanDataSetX(session, f.apply(empty).getRowMeta(), in -> {
            DataSet[] ds = new DataSet[ins.length];
            for (int i = 0; i < ins.length; i++)
                ds[i] = toDs(session.name, ins[i].meta, in.get(i));
            return rows(f.apply(ds));
        }, ins);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSetX map(MapFunction f) {
        f.sourceRowMeta = meta;
        int n = f.getResultRowMeta().getFieldCount();
        return new PlanDataSetX(session, f.getResultRowMeta(), in -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : in.get(0)) {
                RowX x = f.map(new RowX(r.clone()));
                if (x != null)
                    out.add(fit(x.values, n));
            }
            return out;
        }, this);
    }

    @Override
    public DataSetX filter(String expr) {
        return op(d -> d[0].filter(expr), this);
    }

    @Override
    public DataSetX filter(FilterFunction f) {
        f.sourceRowMeta = meta;
        return new PlanDataSetX(session, meta, in -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : in.get(0))
                if (f.test(new RowX(r.clone())))
                    out.add(r);
            return out;
        }, this);
    }

    @Override
    public GroupedDataSetX groupBy(String... fields) {
        String[] keys = fields.clone();
        return new GroupedDataSetX() {
            @Override
            public DataSetX reduceGroup(GroupReduceFunction f) {
                return reduce(keys, f);
            }

            @Override
            public AggDataSetX sum(String field) {
                return agg(keys, Collections.emptyList(), "sum", field);
            }

            @Override
            public AggDataSetX max(String field) {
                return agg(keys, Collections.emptyList(), "max", field);
            }
        };
    }

    private DataSetX reduce(String[] keys, GroupReduceFunction f) {
        f.sourceRowMeta = meta;
        RowMeta resultMeta = f.getResultRowMeta();
        int n = resultMeta.getFieldCount();
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++)
            idx[i] = meta.getFieldIndex(keys[i]);
        return new PlanDataSetX(session, resultMeta, in -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] r : in.get(0)) {
                List<Object> key = new ArrayList<>(idx.length);
                for (int i : idx)
                    key.add(Vals.norm(r[i]));
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(r.clone()));
            }
            List<Object[]> out = new ArrayList<>();
            for (List<RowX> group : groups.values())
                f.reduce(group, row -> out.add(fit(row.values, n)));
            return out;
        }, this);
    }

    private PlanDataSetX agg(String[] keys, List<String[]> before, String kind, String field) {
        List<String[]> all = new ArrayList<>(before);
        all.add(new String[]{kind, field});
        PlanDataSetX x = op(d -> {
            GroupbyDataSet g = d[0].groupBy(keys);
            for (String[] a : all) {
                if ("sum".equals(a[0]))
                    g.sum(a[1]);
                else
                    g.max(a[1]);
            }
            return g.finish();
        }, this);
        x.aggKeys = keys;
        x.aggs = all;
        return x;
    }

    private AggDataSetX moreAgg(String kind, String field) {
        if (aggKeys == null)
            throw new UnsupportedOperationException("Not a grouped aggregate: call groupBy(..) first");
        return inputs[0].agg(aggKeys, aggs, kind, field);
    }

    @Override
    public AggDataSetX sum(String field) {
        return moreAgg("sum", field);
    }

    @Override
    public JoinDataSetX join(DataSetX right) {
        return joinX((PlanDataSetX) right, false);
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX right) {
        return joinX((PlanDataSetX) right, true);
    }

    private JoinDataSetX joinX(PlanDataSetX right, boolean left) {
        List<String[]> ons = new ArrayList<>();
        return new JoinDataSetX() {
            @Override
            public JoinDataSetX on(String leftField, String rightField) {
                ons.add(new String[]{leftField, rightField});
                return this;
            }

            @Override
            public DataSetX select(String[] leftFields, String[] rightFields) {
                String[] l = leftFields.clone(), r = rightFields.clone();
                List<String[]> on = new ArrayList<>(ons);
                return op(d -> {
                    JoinDataSet j = left ? d[0].leftJoin(d[1]) : d[0].join(d[1]);
                    for (String[] o : on)
                        j = j.on(o[0], o[1]);
                    return j.select(l, r).finish();
                }, PlanDataSetX.this, right);
            }
        };
    }

    @Override
    public DataSetX union(DataSetX other) {
        return op(d -> d[0].union(d[1]), this, (PlanDataSetX) other);
    }

    @Override
    public DataSetX select(String... fields) {
        String[] fs = fields.clone();
        return op(d -> d[0].select(fs), this);
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] old = meta.getFields();
        Field[] all = Arrays.copyOf(old, old.length + fields.length);
        Object[] vals = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            all[old.length + i] = fields[i];
            vals[i] = fields[i].getDataType().convert(values[i]);
        }
        return new PlanDataSetX(session, new RowMeta(all), in -> {
            List<Object[]> out = new ArrayList<>(in.get(0).size());
            for (Object[] r : in.get(0)) {
                Object[] v = fit(r, all.length);
                System.arraycopy(vals, 0, v, old.length, vals.length);
                out.add(v);
            }
            return out;
        }, this);
    }

    @Override
    public DataSetX removeFields(String... fields) {
        String[] fs = fields.clone();
        return op(d -> d[0].removeFields(fs), this);
    }

    @Override
    public DataSetX orderBy(String[] fields) {
        String[] fs = fields.clone();
        return op(d -> d[0].orderBy(fs), this);
    }

    @Override
    public DataSetX distinct(String... fields) {
        String[] fs = fields.clone();
        return op(d -> (fs.length == 0 ? d[0] : d[0].select(fs)).distinct(), this);
    }

    @Override
    public void output(Output out) {
        session.addOutput(this, out);
    }
}
