/*
 * Builds the dataset for a product cost behavior report. getDataSetResult first queries actual
 * inventory costs from aca_calcresult, enriched with element and material group. It can also query
 * standard prices from cad_calcsimulationresult. resultDataDeal then runs one AlgoX job. The job
 * merges actual and standard rows per subelement and rolls them up per cost behavior and per
 * product, or per material group when onlyMaterialType is set. It unions the summary and detail
 * rows, and ProPriceAndRateCalFunction finishes each product or group. The session is committed
 * before the result is read back.
 */
package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.report.function.ProBehaviorSumFunction;
import kd.macc.aca.algox.report.function.ProPriceAndRateCalFunction;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProCostBehaviorAnalRptAlgoxService {
    private static final Log logger = LogFactory.getLog(ProCostBehaviorAnalRptAlgoxService.class);
    public static RowMeta targetRowMeta = new RowMeta(new Field[0]);

    /**
     * The key joins the runtime class name and the method name, so a subclass reports its queries
     * under its own name.
     */
    protected String getAlgoKey(String methodName) {
        return getClass().getName()+"."+methodName;
    }

    /**
     * 查询成本模拟计算结果中的标准成本数据，作为算法的输入
     */
    public DataSet getCostTypeDataSet(List<QFilter> queryFilter) {
        // These aliases (product, auxproperty, matvers, element, elementnumber, subelementid,
        // costbehavior, standardprice) are the names resultDataDeal groups and joins on, so
        // renaming one here breaks the join with the actual-cost data.
        String selectFlelds = "material.id product," +//物料
                " auxproperty," +//辅助属性
                " matvers," +//bom版本
                " entryentity.element.id element," +//要素
                " entryentity.element.number elementnumber," +//要素编码
                " entryentity.subelement.id subelementid," +
                " entryentity.subelement.number subelement," +//细分要素
                " entryentity.subelement.name subelementname," +//细分要素
                " entryentity.subelement.costbehavior costbehavior," +
                " entryentity.qty qty," +
                " entryentity.price price," +
                " entryentity.stdprice standardprice";
        // The caller's filter list is copied into an array, and no order-by is requested.
        return QueryServiceHelper.queryDataSet(getAlgoKey("getCostTypeDataSet"), "cad_calcsimulationresult", selectFlelds, queryFilter.toArray(new QFilter[0]), null);
    }
    /**
     * 算法处理
     */
    public DataSet resultDataDeal(DataSet infoDs, DataSet costTypeDs, Boolean onlyMaterialType) {
        // The steps below are only recorded on this session; resultDs can be read only after the
        // commit further down succeeds.
        JobSession session = AlgoX.createSession("ProCostBehaviorAnal_rDD");
        DataSetX inputDs = session.fromInput(new DataSetInput(infoDs));
        DataSetX resultDs = null;
        //获取产品数量
        DataSetX productDs = inputDs.distinct("billno", "period","materialgroup","materialgroupnumber","product","auxpty","version","baseunit","unit","sourcebillentry","storageqty","invoutsourcetype","precision")
                .groupBy("period","materialgroup","materialgroupnumber","product","auxpty","version","baseunit","unit","precision").sum("storageqty");
        //获取产品明细
        DataSetX detailDs = inputDs.groupBy("period","materialgroup","materialgroupnumber","product","auxpty","version","baseunit","unit","costbehavior","element","elementnumber","subelementid","subelement","subelementname","precision")
                .sum("storagecost")
                .addFields(new Field[]{new Field("ordernum", DataType.IntegerType),
                        new Field("datatype", DataType.StringType),
                        new Field("standardprice", DataType.BigDecimalType),
                        new Field("standardcost", DataType.BigDecimalType),
                        new Field("diffcost", DataType.BigDecimalType),
                        new Field("diffprice", DataType.BigDecimalType)
                },new Object[]{0, "subelement", BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});

        // costTypeDs is null when no cost type was chosen, and then standardprice stays zero on
        // every row.
        if (costTypeDs != null) {
            DataSetX inputCostTypeDs = session.fromInput(new DataSetInput(costTypeDs));
            DataSetX costTypeDeailDs = inputCostTypeDs.groupBy("product", "auxproperty", "matvers", "elementnumber", "element","subelementid", "subelement", "subelementname", "costbehavior")
                    .sum("standardprice");
            //获取标准成本
            DataSetX proDataDs = productDs.join(costTypeDeailDs)
                    .on("product", "product").on("auxpty", "auxproperty").on("version", "matvers")
                    .select(new String[]{"period","materialgroup","materialgroupnumber","product","auxpty","version","baseunit","unit","precision"},
                            new String[]{"costbehavior", "element","elementnumber","subelementid", "subelement", "subelementname","standardprice"})
                    .addFields(new Field[]{new Field("ordernum", DataType.IntegerType),
                            new Field("datatype", DataType.StringType),
                            new Field("storagecost", DataType.BigDecimalType),
                            new Field("standardcost", DataType.BigDecimalType),
                            new Field("diffcost", DataType.BigDecimalType),
                            new Field("diffprice", DataType.BigDecimalType)},new Object[]{0, "subelement", BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});
            //合并
            detailDs = DataSetXHelper.union(detailDs,proDataDs)
                    .groupBy("period","materialgroup","materialgroupnumber","product","auxpty","version","baseunit","unit","costbehavior" ,"element","elementnumber","subelementid", "subelement", "subelementname","precision","ordernum", "datatype")
                    .sum("standardprice").sum("storagecost").sum("standardcost").sum("diffcost").sum("diffprice");
        }
        // onlyMaterialType is unboxed here, so a null value throws NullPointerException.
        if (onlyMaterialType){
            //按大类汇总明细
            DataSetX detailMatDs = detailDs.groupBy("period","materialgroup","materialgroupnumber","costbehavior" ,"element","subelementid", "subelement", "elementnumber", "subelementname", "ordernum", "datatype","standardcost","precision","diffcost","diffprice").sum("storagecost").sum("standardprice");
            //大类生产数量
            DataSetX finalMatDs = productDs.groupBy("period","materialgroup").sum("storageqty");
            //按大类和成本性态汇总
            DataSetX behaviorDs = detailMatDs.groupBy("period","materialgroup","costbehavior")
                    .reduceGroup(new ProBehaviorSumFunction(detailMatDs.getRowMeta(),false));
            //按大类汇总
            DataSetX producDs = behaviorDs.groupBy(new String[]{"period","materialgroup"})
                    .reduceGroup(new ProBehaviorSumFunction(detailMatDs.getRowMeta(), true));
            //按大类合并
            resultDs = DataSetXHelper.union(producDs, behaviorDs);
            //合并明细
            resultDs = DataSetXHelper.union(resultDs, detailMatDs);
            // A left join keeps rows of a group without a quantity. price and rate are added as
            // zero and empty placeholders for ProPriceAndRateCalFunction to fill.
            resultDs = resultDs.leftJoin(finalMatDs)
                    .on("period","period").on("materialgroup", "materialgroup")
                    .select(new String[]{"period","materialgroup","materialgroupnumber","costbehavior","element","precision","elementnumber","subelementid", "subelement", "subelementname","storagecost","ordernum", "datatype","standardprice","standardcost","diffcost","diffprice"}, new String[]{"storageqty"})
                    .addFields(new Field[]{new Field("price", DataType.BigDecimalType), new Field("rate", DataType.StringType)}, new Object[]{BigDecimal.ZERO, ""});
            // Each period and group is handed whole to the price and rate function. Sorting by
            // ordernum then places each row kind in order within its group.
            resultDs = resultDs.groupBy(new String[]{"period","materialgroup"}).reduceGroup(
                            new ProPriceAndRateCalFunction(resultDs.getRowMeta()))
                    .orderBy(new String[]{"period asc","materialgroupnumber asc","ordernum asc","elementnumber asc"});
        }else {
            // Each detail row gets its own product's quantity, matched on product, auxiliary
            // property, BOM version and period. A row with no match keeps a null storageqty.
            detailDs = detailDs.leftJoin(productDs).on("product", "product").on("auxpty", "auxpty").on("version", "version").on("period","period")
                    .select(new String[]{"period","materialgroup","materialgroupnumber","product","auxpty","version","baseunit","precision","unit","costbehavior" ,"element","elementnumber","subelementid", "subelement", "subelementname","storagecost","ordernum", "datatype","standardcost","diffcost","diffprice","standardprice"},new String[]{"storageqty"})
                    .orderBy(new String[]{"storageqty desc"});
            //按物料和成本性态汇总
            DataSetX behaviorDs = detailDs.groupBy("period","materialgroup","product","auxpty","version","costbehavior")
                    .reduceGroup(new ProBehaviorSumFunction(detailDs.getRowMeta(), false));
            //按物料汇总
            DataSetX producDs = behaviorDs.groupBy(new String[]{"period","materialgroup","product","auxpty","version"})
                    .reduceGroup(new ProBehaviorSumFunction(detailDs.getRowMeta(), true));
            resultDs = DataSetXHelper.union(producDs, behaviorDs);
            //合并明细
            resultDs = DataSetXHelper.union(resultDs, detailDs)
                    .addFields(new Field[]{new Field("price", DataType.BigDecimalType), new Field("rate", DataType.StringType)}, new Object[]{BigDecimal.ZERO, ""});
            // Periods sort descending here but ascending in the material group branch.
            resultDs = resultDs.groupBy(new String[]{"period","materialgroup","product","auxpty","version"}).reduceGroup(
                            new ProPriceAndRateCalFunction(resultDs.getRowMeta()))
                    .orderBy(new String[]{"period desc","materialgroupnumber asc","product asc","auxpty asc","version asc","ordernum asc","elementnumber asc"});
        }
        // The output id is captured before the job runs because it is the only handle for reading
        // the result after commit.
        DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
        String resultId = resultSet.getId();
        resultDs.output(resultSet);
        try {
            // The commit waits up to 60 minutes, and both timeout exceptions reach the caller
            // unchanged.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        return session.readDataSet(resultId);
    }

    public DataSet getDataSetResult(List<QFilter> queryFilter, Boolean onlyMaterialType, Long cost_type_id,
                                    DynamicObject materialGrpStd, DynamicObjectCollection mulMaterialGroup, boolean viewSubitem, String calRecordName){
        long time = System.currentTimeMillis();
        //获取计算结果
        DataSet dataSetInfo = getProCostDataSetInfo(queryFilter, mulMaterialGroup, materialGrpStd, viewSubitem);
        //获取标准成本
        DataSet dataSetCostType = getQueryDataSetCostType(cost_type_id, viewSubitem, calRecordName);
        // Query time and AlgoX time are logged separately.
        logger.info("产品成本性态分析获取结果集耗时：{}ms",System.currentTimeMillis()-time);
        time = System.currentTimeMillis();
        //数据处理获取报表结果集
        DataSet dataSetResult = resultDataDeal(dataSetInfo,dataSetCostType, onlyMaterialType);
        logger.info("产品成本性态分析algox处理结果集耗时：{}ms",System.currentTimeMillis()-time);
        return dataSetResult;
    }


    private DataSet getQueryDataSetCostType(Long cost_type_id, boolean viewSubitem, String calRecordName){
        // cost_type_id is unboxed, so it must not be null. Zero means no cost type, and
        // resultDataDeal then skips the standard-cost merge.
        if (cost_type_id == 0l) {
            return null;
        }
        List<QFilter> queryFilter = new ArrayList<>(16);
        //成本类型
        queryFilter.add(new QFilter("costtype","=", cost_type_id));
        //计算记录名
        if (CadEmptyUtils.isEmpty(calRecordName)){
            QFilter recordFilter = new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L));
            queryFilter.add(recordFilter);
        }else {
            queryFilter.add(new QFilter("calcrecord.name", "=", calRecordName));
        }
        //细分要素
        if (viewSubitem){
            // The two branches differ only in the second entry datatype code accepted.
            queryFilter.add(new QFilter("entryentity.datatype", "in", new String[]{"2", "3"}));
        }else {
            queryFilter.add(new QFilter("entryentity.datatype", "in", new String[]{"2", "4"}));
        }
        // Only rows flagged as main data are read.
        queryFilter.add(new QFilter("ismaindata", "=", 1));
        return getCostTypeDataSet(queryFilter);
    }

    private DataSet getProCostDataSetInfo(List<QFilter> queryFilter, DynamicObjectCollection mulMaterialGroup, DynamicObject materialGrpStd, boolean viewSubitem){
        // unit and baseunit are both read from the material's base unit, so the two columns always
        // hold the same value.
        String selectInvFields = "billno, period," +
                " inventoryentryentity.invcostobject.material.id product," +//物料
                " inventoryentryentity.invcostobject.auxpty auxpty," +
                " inventoryentryentity.invcostobject.bomversion version," +//bom版本
                " inventoryentryentity.invcostobject.material.baseunit unit," +//存货单位
                " inventoryentryentity.invcostobject.material.baseunit baseunit," +//基本单位
                " inventoryentryentity.invcostobject.material.baseunit.precision precision," +//精度
                "inventoryentryentity.sourcebillentry sourcebillentry," +
                " inventoryentryentity.inventoryqty storageqty," +//入库数量
                " inventoryentryentity.inventorysubelement.costbehavior costbehavior," +//成本性态
                " inventoryentryentity.inventorysubelement.id subelementid," +
                " inventoryentryentity.inventorysubelement.number subelement," +//细分要素
                " inventoryentryentity.inventorysubelement.name subelementname," +//细分要素
                " inventoryentryentity.inventoryamount storagecost," +//入库成本
                " inventoryentryentity.invoutsourcetype invoutsourcetype";//委外完工入库方式
        //按产品类型过滤
        QFilter qFilter = new QFilter("inventoryentryentity.invproducttype", "in", new String[]{"A", "B", "C"});
        //按结转类型过滤
        if (viewSubitem) {
            queryFilter.add(new QFilter("inventoryentryentity.carrytype", "=", "B"));
        }else{
            queryFilter.add(new QFilter("inventoryentryentity.carrytype", "!=", "B"));
        }
        queryFilter.add(qFilter);
        DataSet invDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getProCostDataSetInfo"), "aca_calcresult", selectInvFields, queryFilter.toArray(new QFilter[0]), null);
        // Every element detail row is read without a filter. The left join maps each subelement to
        // its element, and a subelement with no match keeps null element fields.
        DataSet elementDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getProCostDataSetInfo"), "cad_elementdetail", "subelement, element, element.number elementnumber", null, null);
        DataSet dataSet = invDataSet
                .leftJoin(elementDataSet).on("subelementid", "subelement")
                .select(new String[]{"billno","period", "sourcebillentry","product","auxpty","invoutsourcetype", "version", "baseunit","unit","storageqty","costbehavior","subelementid","subelement","subelementname","precision","storagecost"}, new String[]{"element","elementnumber"})
                .finish();
        //属于物料类别
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(mulMaterialGroup, false, materialGrpStd);
        // The inner join drops products outside the selected material groups. getFieldNames is
        // read from the dataset before it is replaced, so all inventory columns are kept.
        dataSet = dataSet.join(materialDataSet).on("product", "material")
                .select(dataSet.getRowMeta().getFieldNames(),new String[]{"materialgroup","materialgroupnumber"}).finish();
        return dataSet;
    }


}
