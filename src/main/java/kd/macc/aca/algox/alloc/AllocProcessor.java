/*
 * Runs an allocation as an AlgoX job and records its check results in an allocation report.
 * allocate loads the documents whose ids are the keys of the parameter's collection map through
 * the subclass hook getAllocDataSet. It groups them by id and passes each group to the configured
 * AllocFunction, then reads the output rows (cost center, check type, message) once the session
 * commits. setAllocFunction must be called before allocate, because the function is used without a
 * null check. Both return paths give an empty AllocResult, so the outcome reaches the caller only
 * through the report.
 */
package kd.macc.aca.algox.alloc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.alloc.function.AllocFunction;
import kd.macc.aca.algox.alloc.function.MatAllocFunction;
import kd.macc.aca.algox.alloc.input.AllocDataParameter;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.AllocReportHelper;

/**
 * 分配处理器基类
 */
public abstract class AllocProcessor {

    private static final Log logger = LogFactory.getLog(AllocProcessor.class);

    private AllocFunction allocFunction;

    /**
     * Columns of each result row. The same instance describes the job output and, for a
     * MatAllocFunction, the rows the function emits, so both sides agree on field order.
     */
    private RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("costcenter", DataType.LongType),
            new Field("checktype", DataType.StringType), new Field("msg", DataType.StringType) });

    public AllocResult allocate(AllocDataParameter param, AllocReport report) {
        return this.allocateInner(param, report);
    }

    private AllocResult allocateInner(AllocDataParameter param, AllocReport report) {
        Map<Long, Map<Long, Set<String>>> collDataMap = param.getCollDataMap();
        // An empty map skips the job entirely and returns an empty result without touching the
        // report.
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(collDataMap)) {
            return new AllocResult();
        }

        DataSet processingAllocDataSet = this.getAllocDataSet(collDataMap.keySet(), param.getAllocDims());
        JobSession session = AlgoX.createSession("AllocProcessor.allocateInner");
        Input processingAllocInput = new DataSetInput(processingAllocDataSet);
        DataSetX processingAllocDx = session.fromInput(processingAllocInput);

        // 设置参数
        setFunctionAttr(allocFunction, param);
        // Each group holds every row of one document id, so the function sees a whole document at
        // a time.
        DataSetX mainDs = processingAllocDx.groupBy(new String[] { "id" }) // 分组条件为单据ID
                .reduceGroup(allocFunction);

        DataSetOutput dataSetOutput = new DataSetOutput(targetRowMeta);
        String resultId = dataSetOutput.getId();
        mainDs.output(dataSetOutput);

        try {
            // Blocks until the job finishes. Both timeout exceptions propagate to the caller, and
            // the result is read only after a successful commit.
            session.commit(60, TimeUnit.MINUTES);// 设置超时时间 60 分钟，
        } catch (CommitTimeoutException ex) {
            throw ex;
        } catch (RunningTimeoutException ex) {
            throw ex;
        }

        DataSet resultDs = session.readDataSet(resultId);
        try {
            if (report != null) {
                // Registers check types 3 (no allocation standard value), 4 (standard total at or
                // below zero) and 5 (no allocatable cost object for the material). The detail rows
                // below are filed under their own checktype code.
                AllocReportHelper.addCheckItem(report, "3", ResManager.loadKDString("分配标准无值。", "AllocProcessor_0", "macc-aca-algox", new Object[0]));
                AllocReportHelper.addCheckItem(report, "4", ResManager.loadKDString("分配标准值合计小于或等于0。", "AllocProcessor_3", "macc-aca-algox", new Object[0]));
                AllocReportHelper.addCheckItem(report, "5",
                        ResManager.loadKDString("物料未找到可分配成本核算对象。", "AllocProcessor_2", "macc-aca-algox", new Object[0]));

                for (Row row : resultDs) {
                    String checktype = row.getString("checktype");
                    String msg = row.getString("msg");
                    Long costcenter = row.getLong("costcenter");
                    AllocReportHelper.addCheckDatail(report, checktype, costcenter, msg);
                }
            }
        } finally {
            // The result dataset is closed even when no report is given or adding details throws.
            resultDs.close();
        }

        return new AllocResult();
    }

    protected void setFunctionAttr(AllocFunction allocFunction, AllocDataParameter param) {
        allocFunction.setPara(param);
        // Only a MatAllocFunction receives the result row layout; other functions get just the
        // parameter.
        if (allocFunction instanceof MatAllocFunction) {
            allocFunction.setResultRowMeta(this.targetRowMeta);
        }
    }

    protected abstract DataSet getAllocDataSet(Set<Long> allocDataIds, Set<String> allocDims);

    public void setAllocFunction(AllocFunction allocFunction) {
        this.allocFunction = allocFunction;
    }

}
