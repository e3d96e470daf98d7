/*
 * Builds a report that reconciles material quantities and amounts from allocation records
 * (aca_matalloc) with those from calculation results (aca_calcresult). getDataSetResult queries
 * both sources using the base filters and cost-object list in MatCalcParam, then hands them to
 * resultDataDeal. resultDataDeal runs an AlgoX job that merges the two sources per period, cost
 * center, cost object and material, and builds cost-object, cost-center and overall totals from
 * those rows. It then sorts everything into report order and reads the job's output table back
 * after a blocking commit, and rows whose measures are all zero are dropped.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.common.MatCalcParam;
import kd.macc.aca.algox.report.function.MatClacDiffDealFunction;
import kd.macc.aca.algox.utils.DataSetXHelper;

public class MatCalcAnalRptAlgoxService {

    private static final Log logger = LogFactory.getLog(MatCalcAnalRptAlgoxService.class);
    public static RowMeta targetRowMeta = new RowMeta(new Field[0]);

    /**
     * Runs both queries first and then the AlgoX job, logging the elapsed milliseconds of each
     * phase separately. The returned DataSet is the filtered one read back from the job session.
     */
    public DataSet getDataSetResult (MatCalcParam matCalcParam) {
        long time=System.currentTimeMillis();
        DataSet calcDataSet = getCalcDataSetInfo(matCalcParam);
        DataSet matDataSet = getMatAllocateDataSetInfo(matCalcParam);
        logger.info("材料耗用分配与计算结果对账表获取结果集耗时：{}ms",System.currentTimeMillis()-time);
        //处理结果集
        time=System.currentTimeMillis();
        // Both flags are unboxed as plain booleans inside resultDataDeal, so MatCalcParam must
        // supply non-null values or a NullPointerException is thrown.
        Boolean showMatDetail=matCalcParam.getShowMatDetail();
        Boolean onlyShowDiff=matCalcParam.getOnlyShowDiff();
        DataSet dataSetResult = resultDataDeal(calcDataSet, matDataSet, showMatDetail, onlyShowDiff);
        // This filter runs on every level, including subtotal and total rows. A row is dropped
        // only when qty, amount, pdcurrqty, pdcurramount, qtydiff and amountdiff are all zero.
        dataSetResult = dataSetResult.filter("qty!=0 or amount!=0 or pdcurrqty!=0 or pdcurramount!=0 or qtydiff != 0 or amountdiff != 0");
        logger.info("材料耗用分配与计算结果对账表algox处理结果集耗时：{}ms",System.currentTimeMillis()-time);
        return dataSetResult;
    }

    /**
     * Turns the two flat query results into report rows. Each level is grouped from the level
     * below it, so any detail filtering changes every subtotal. Every level carries the marker
     * fields datatype, ordernum, ordercen and all, which later drive sorting. The session is
     * committed synchronously and its output table is read back before returning.
     */
    private DataSet resultDataDeal(DataSet calcDataSet, DataSet matDataSet, Boolean showMatDetail, Boolean onlyShowDiff) {
        // 构造作业
        JobSession session = AlgoX.createSession("MatCalcAnal_rDD");

        // 从作业的输入table得到DataSetX
        final DataSetX inputMatDs=session.fromInput(new DataSetInput(matDataSet));
        final DataSetX inputclacDs=session.fromInput(new DataSetInput(calcDataSet));

        // Allocation rows are summed per detail key and given pdcurrqty and pdcurramount of zero,
        // so both inputs carry the same measure columns before they are combined.
        DataSetX matDs=inputMatDs
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum", "costcentername", "costobject", "costobjectnumber", "costobjectname", "material", "matnumber", "baseunit", "precision", "matauxpty", "matversion"})
                .sum("qty")
                .sum("amount")
                .addFields(new Field[]{new Field("pdcurrqty", DataType.BigDecimalType), new Field("pdcurramount", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        // Calculation rows get the mirror treatment, with qty and amount set to zero. After the
        // union below, regrouping on the same key merges the two sides into one row. For example,
        // allocation qty 10 and amount 100 plus calculation pdcurrqty 8 and pdcurramount 90 for
        // one material become a single row holding all four values. A key found in only one source
        // keeps zeros on the other side.
        DataSetX clacDs =inputclacDs
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum", "costcentername", "costobject", "costobjectnumber","costobjectname", "material", "matnumber", "baseunit", "precision", "matauxpty", "matversion"})
                .sum("pdcurrqty")
                .sum("pdcurramount")
                .addFields(new Field[]{new Field("qty", DataType.BigDecimalType), new Field("amount", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        //合并明细数据
        DataSetX detailDs=DataSetXHelper
                .union(matDs,clacDs)
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum", "costcentername", "costobject", "costobjectnumber", "costobjectname", "material", "matnumber", "precision", "baseunit", "matauxpty", "matversion"})
                .sum("qty")
                .sum("amount")
                .sum("pdcurrqty")
                .sum("pdcurramount")
                .addFields(new Field[]{new Field("qtydiff", DataType.BigDecimalType), new Field("amountdiff", DataType.BigDecimalType),new Field("datatype", DataType.StringType),new Field("ordernum", DataType.IntegerType),new Field("ordercen", DataType.IntegerType),new Field("all", DataType.IntegerType)},
                        new Object[]{BigDecimal.ZERO, BigDecimal.ZERO,"detail",1,0,0});
        // qtydiff and amountdiff are added as zero above and nothing else in this method writes
        // them, so any nonzero difference comes from MatClacDiffDealFunction. precision is removed
        // only after the map, so it is still present in each row the function receives, while the
        // summary levels never carry it.
        detailDs=detailDs.map(new MatClacDiffDealFunction()).removeFields(new String[]{"precision"});
        // Filtering here, before the rollups, means the cost-object, cost-center and overall
        // totals sum only the rows that have a difference.
        if(onlyShowDiff){
            detailDs=detailDs.filter("qtydiff != 0 or amountdiff != 0");
        }

        //合并成本对象数据
        DataSetX costObjectDs=detailDs
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum", "costcentername", "costobject", "costobjectnumber", "costobjectname"})
                .sum("qty")
                .sum("amount")
                .sum("pdcurrqty")
                .sum("pdcurramount")
                .sum("qtydiff")
                .sum("amountdiff")
                .addFields(new Field[]{new Field("material", DataType.LongType), new Field("matnumber", DataType.StringType),
                        new Field("baseunit", DataType.LongType), new Field("matauxpty", DataType.LongType), new Field("matversion", DataType.LongType),new Field("datatype", DataType.StringType),new Field("ordernum", DataType.IntegerType),new Field("ordercen", DataType.IntegerType),new Field("all", DataType.IntegerType)},
                        new Object[]{0L,"",0L,0L,0L,"sum",0,0,0});

        //合并成本中心数据
        DataSetX costCenterDs=costObjectDs
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum"})
                .sum("qty")
                .sum("amount")
                .sum("pdcurrqty")
                .sum("pdcurramount")
                .sum("qtydiff")
                .sum("amountdiff")
                .addFields(new Field[]{new Field("costcentername", DataType.StringType),
                        new Field("costobject", DataType.LongType), new Field("costobjectnumber", DataType.StringType),
                        new Field("costobjectname", DataType.StringType), new Field("material", DataType.LongType), new Field("matnumber", DataType.StringType),
                        new Field("baseunit", DataType.LongType), new Field("matauxpty", DataType.LongType), new Field("matversion", DataType.LongType),new Field("datatype", DataType.StringType),new Field("ordernum", DataType.IntegerType),new Field("ordercen", DataType.IntegerType),new Field("all", DataType.IntegerType)},
                        new Object[]{ResManager.loadKDString("成本中心合计", "MatCalcAnalRptAlgoxService_2", "macc-aca-algox", new Object[0]),0L,"null","",0L,"",0L,0L,0L,"sum",2,1,0});

        //合并总合计数据
        DataSetX allDs=costCenterDs
                .groupBy(new String[]{"periodid"})
                .sum("qty")
                .sum("amount")
                .sum("pdcurrqty")
                .sum("pdcurramount")
                .sum("qtydiff")
                .sum("amountdiff")
                .addFields(new Field[]{new Field("periodname", DataType.StringType),new Field("costcenternumber", DataType.LongType),new Field("costcenternum", DataType.StringType),new Field("costcentername", DataType.StringType),
                        new Field("costobject", DataType.LongType), new Field("costobjectnumber", DataType.StringType),
                        new Field("costobjectname", DataType.StringType), new Field("material", DataType.LongType), new Field("matnumber", DataType.StringType),new Field("baseunit", DataType.LongType),
                        new Field("matauxpty", DataType.LongType), new Field("matversion", DataType.LongType),new Field("datatype", DataType.StringType),new Field("ordernum", DataType.IntegerType),new Field("ordercen", DataType.IntegerType),new Field("all", DataType.IntegerType)},
                        new Object[]{ResManager.loadKDString("总合计", "MatCalcAnalRptAlgoxService_3", "macc-aca-algox", new Object[0]),0L,"","",0L,"","",0L,"",0L,0L,0L,"sum",3,2,1});

        //合并数据
        DataSetX resultDs=DataSetXHelper.union(costObjectDs,costCenterDs);
        // Cost-object rows (ordernum 0, ordercen 0, all 0) and cost-center subtotals (ordernum 2,
        // ordercen 1, all 0, label in costcentername) are always present. One overall total per
        // period (ordernum 3, ordercen 2, all 1, label in periodname) is appended last. Material
        // detail rows (ordernum 1, ordercen 0, all 0) are added only when showMatDetail is true,
        // but they feed the higher levels either way.
        if(showMatDetail){
            resultDs=DataSetXHelper.union(resultDs,detailDs);
        }
        // In the sort below, all places the overall total after everything else. Inside a cost
        // center, ordercen 1 puts the subtotal after its cost objects. Inside a cost object,
        // ordernum 0 puts its summary row ahead of its material rows, which are then ordered by
        // matnumber.
        resultDs=DataSetXHelper.union(resultDs,allDs);

        //排序
        resultDs=resultDs.orderBy(new String[]{"all asc","costcenternum asc","ordercen asc","costobjectnumber asc","ordernum asc","matnumber asc"});

        // 构造输出table
        DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
        // 得到输出table的唯一标识
        String resultId = resultSet.getId();

        // 将DataSetX的数据输出到DataSetOutput中
        resultDs.output(resultSet);

        // commit blocks for up to 60 minutes, and a commit or running timeout reaches the caller
        // unchanged. readDataSet is reached only after a successful commit.
        try {
            // 提交当前session，超时时间为60分钟
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        // 不关闭session，关闭后输出table会移除，无法读取数据集
        DataSet rtnDS = session.readDataSet(resultId);

        return rtnDS;
    }

    // 获取分配结果集
    private DataSet getMatAllocateDataSetInfo (MatCalcParam matCalcParam) {
        // Reads material allocation lines, where cost center and cost object come through the
        // entry's cost-object reference. The aliases are the names resultDataDeal groups and sums
        // on, so they must stay in step with its groupBy keys.
        String selectFields = "period periodid,"
                + "period.name periodname,"
                + "entryentity.costobejctentry.costcenter costcenternumber,"
                + "entryentity.costobejctentry.costcenter.number costcenternum,"
                + "entryentity.costobejctentry.costcenter.name costcentername,"
                + "material material,"
                + "material.number matnumber,"
                + "material.baseunit baseunit,"
                + "material.baseunit.precision precision,"
                + "matversion," ///物料版本
                + "auxpty matauxpty," ///辅助属性
                //核算对象，核算对象单据编号，核算对象名称
                + "entryentity.costobejctentry costobject,"
                + "entryentity.costobejctentry.billno costobjectnumber,"
                + "entryentity.costobejctentry.name costobjectname,"
                //本期消耗数量，本期消耗金额
                + "entryentity.qty qty,"
                + "entryentity.amount amount";
        // Filters start from the caller's base filters. A null or empty cost-object list adds no
        // cost-object restriction, so every cost object matching the base filters is returned.
        List<QFilter> queryFilter = new ArrayList<>(16);
        queryFilter.addAll(matCalcParam.getBaseFilter());
        List<Long>costObjectIds=matCalcParam.getCostObjectIds();
        if(null!=costObjectIds && costObjectIds.size()>0){
            queryFilter.add(new QFilter("entryentity.costobejctentry", "in", costObjectIds));
        }
        // 状态为已分配
        queryFilter.add(new QFilter("allocstatus", "=", "2"));
        queryFilter.add(new QFilter("appnum", "=", "aca"));

        // The first argument is the query key from getAlgoKey, which here is
        // MatCalcAnalRpt_getMatAllocateDataSetInfo.
        DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getMatAllocateDataSetInfo"), "aca_matalloc", selectFields, queryFilter.toArray(new QFilter[]{}), null);


        return matDataSet;
    }

    // 获取计算结果集
    private DataSet getCalcDataSetInfo (MatCalcParam matCalcParam) {
        // Reads calculation result lines, with cost center and cost object taken from the header
        // and material, unit, version and auxiliary property taken from the entry's sub-material
        // fields. These are aliased to the same names as the allocation query so the two sets meet
        // on one key.
        String selectFields = "period periodid,"
                //计算单计算期间名称，成本归集费用所属期间
                + "period.name periodname,"
                //成本中心，成本中心编码，成本中心名称
                + "costcenter costcenternumber,"
                + "costcenter.number costcenternum,"
                + "costcenter.name costcentername,"
                + "entryentity.submaterial material,"
                + "entryentity.submaterial.number matnumber,"
                + "entryentity.submaterial.baseunit baseunit,"
                + "entryentity.submaterial.baseunit.precision precision,"
                + "entryentity.submatversion matversion,"
                + "entryentity.subauxpty matauxpty,"
                //核算对象，核算对象单据编号，核算对象名称
                + "costobject,"
                + "costobject.billno costobjectnumber,"
                + "costobject.name costobjectname,"
                //本期消耗数量，本期消耗金额
                + "entryentity.pdcurrqty pdcurrqty,"
                + "entryentity.pdcurramount pdcurramount";

        List<QFilter> queryFilter = new ArrayList<>(16);
        queryFilter.addAll(matCalcParam.getBaseFilter());
        // Applies the same optional cost-object restriction as the allocation query, but on the
        // header costobject field.
        List<Long>costObjectIds=matCalcParam.getCostObjectIds();
        if(null!=costObjectIds && costObjectIds.size()>0){
            queryFilter.add(new QFilter("costobject", "in", costObjectIds));
        }
        // Only entries with feetype materialFee and relaproducttype C are compared.
        queryFilter.add(new QFilter("entryentity.feetype", "=", "materialFee"));
        queryFilter.add(new QFilter("entryentity.relaproducttype", "=", "C"));

        DataSet clacDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getCalcDataSetInfo"), "aca_calcresult", selectFields, queryFilter.toArray(new QFilter[]{}), null);


        return clacDataSet;
    }

    /**
     * Builds the key naming each query by prefixing MatCalcAnalRpt_ to the method name; being
     * protected, it can be overridden by a subclass.
     */
    protected String getAlgoKey(String methodName) {
        return "MatCalcAnalRpt_" + methodName;
    }


}
