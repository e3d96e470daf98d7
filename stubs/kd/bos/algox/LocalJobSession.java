// Stand-in for the host platform's AlgoX session: keeps the plan and runs it in this process on commit.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.Output;
import kd.bos.servicehelper.QueryServiceHelper;

class LocalJobSession implements JobSession {
    final String name;
    private final List<PlanDataSetX> pendingNodes = new ArrayList<>();
    private final List<Output> pendingOutputs = new ArrayList<>();
    private final Map<String, RowMeta> resultMetas = new HashMap<>();
    private final Map<String, List<Object[]>> results = new HashMap<>();
    private long deadline = Long.MAX_VALUE;

    LocalJobSession(String name) {
        this.name = name;
    }

    @Override
    public DataSetX fromInput(Input... inputs) {
        DataSetX x = null;
        for (Input in : inputs) {
            DataSetX s = PlanDataSetX.source(this, read(in));
            x = x == null ? s : x.union(s);
        }
        return x;
    }

    private DataSet read(Input in) {
        if (in instanceof DataSetInput)
            return ((DataSetInput) in).getDataSet();
        if (in instanceof OrmInput) {
            OrmInput o = (OrmInput) in;
            return QueryServiceHelper.queryDataSet(o.getAlgoKey(), o.getEntityName(), o.getSelectFields(), o.getFilters(), null);
        }
        throw new IllegalArgumentException("Unsupported AlgoX input: " + in);
    }

    void addOutput(PlanDataSetX x, Output out) {
        pendingNodes.add(x);
        pendingOutputs.add(out);
    }

    /** Runs every output added since the last commit; the rows of each DataSetOutput are kept for readDataSet. */
    @Override
    public void commit(long timeout, TimeUnit unit) {
        if (timeout <= 0)
            throw new CommitTimeoutException("AlgoX job " + name + " has no time to run");
        long now = System.currentTimeMillis(), ms = unit.toMillis(timeout);
        deadline = ms > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + ms;
        try {
            for (int i = 0; i < pendingNodes.size(); i++) {
                PlanDataSetX x = pendingNodes.get(i);
                List<Object[]> rows = x.eval();
                if (pendingOutputs.get(i) instanceof DataSetOutput) {
                    DataSetOutput out = (DataSetOutput) pendingOutputs.get(i);
                    RowMeta meta = out.getRowMeta() == null ? x.meta : out.getRowMeta();
                    List<Object[]> kept = new ArrayList<>(rows.size());
                    for (Object[] r : rows)
                        kept.add(PlanDataSetX.fit(r, meta.getFieldCount()));
                    resultMetas.put(out.getId(), meta);
                    results.put(out.getId(), kept);
                }
            }
        } finally {
            deadline = Long.MAX_VALUE;
            pendingNodes.clear();
            pendingOutputs.clear();
        }
    }

    void checkTime() {
        if (System.currentTimeMillis() > deadline)
            throw new RunningTimeoutException("AlgoX job " + name + " ran past its time limit");
    }

    @Override
    public DataSet readDataSet(String outputId) {
        List<Object[]> rows = results.get(outputId);
        if (rows == null)
            throw new IllegalStateException("AlgoX job " + name + " has no committed output " + outputId);
        return PlanDataSetX.toDs(name, resultMetas.get(outputId), rows);
    }
}
