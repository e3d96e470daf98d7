// Stand-in for the host platform's group aggregates (sum, count, max, min, maxP).
package kd.bos.algo.impl;

import kd.bos.algo.DataType;

public final class Aggregator {
    private final String fn;
    private Object acc;
    private Object bestOrder;
    private boolean hasBest;
    private long n;

    public Aggregator(String fn) {
        this.fn = fn.toLowerCase();
    }

    /** Adds one row's value; order is the ordering value for maxp. */
    public void add(Object v, Object order) {
        switch (fn) {
            case "count":
                if (v != null)
                    n++;
                return;
            case "maxp":
                if (!hasBest || (order != null && (bestOrder == null || Vals.order(order, bestOrder) > 0))) {
                    hasBest = true;
                    bestOrder = order;
                    acc = v;
                }
                return;
            default:
        }
        if (v == null)
            return;
        n++;
        switch (fn) {
            case "sum":
                acc = acc == null ? v : Vals.arith('+', acc, v);
                return;
            case "max":
                if (acc == null || Vals.order(v, acc) > 0)
                    acc = v;
                return;
            case "min":
                if (acc == null || Vals.order(v, acc) < 0)
                    acc = v;
                return;
            default:
                throw new IllegalArgumentException("Unknown aggregate " + fn);
        }
    }

    public Object result() {
        if (fn.equals("count"))
            return n;
        return acc;
    }

    public static DataType type(String fn, DataType argType) {
        switch (fn.toLowerCase()) {
            case "count":
                return DataType.LongType;
            default:
                return argType;
        }
    }
}
