/*
 * Reduces one group of rows to a single call. The ids of all rows are collected and handed to
 * ActCalcHelper.batchDealMatAlloc, along with the batch number read from the first row's groupId,
 * and that helper updates the allocated material amounts for the batch.
 */
package kd.macc.aca.algox.costcalc.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/**
 * 材料自动分配-按批处理分配金额
 */
public class MatAutoAllocAmtFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(MatAutoAllocAmtFunction.class);

    private ActCostCalcArgs args;
    private int totalBatch;

    public MatAutoAllocAmtFunction(ActCostCalcArgs args, int totalBatch) {
        this.args = args;
        this.totalBatch = totalBatch;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The result meta equals the input meta, but reduce collects no rows, so the work is done
        // by the helper's update.
        return sourceRowMeta;
    }


    @Override
    public void reduce(Iterable<RowX> it, Collector collector) {
        List<Long> matColIds = new ArrayList<>(1024);
        // -1 marks the batch as not yet read, so only the first row's groupId is used.
        int batch = -1;
        for (RowX row : it) {
            matColIds.add(row.getLong(sourceRowMeta.getFieldIndex("id")));
            if (batch == -1) {
                batch = row.getInteger(sourceRowMeta.getFieldIndex("groupId"));
            }
        }
        try {
            long start = System.currentTimeMillis();
            ActCalcHelper.batchDealMatAlloc(args, matColIds, batch, this.totalBatch);
            logger.info("材料自动分配当前批数：{}，总批数：{}，耗时：{}", batch, this.totalBatch, (System.currentTimeMillis() - start));
        } catch (Exception ex) {
            logger.error("材料分配更新金额报错", ex);
            // The exception is rethrown after logging so that the failure surfaces in the AlgoX
            // job instead of the batch being skipped.
            throw ex;
        }
    }
}
