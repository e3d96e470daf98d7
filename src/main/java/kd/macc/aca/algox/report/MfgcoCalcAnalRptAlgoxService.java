/*
 * Builds a report that reconciles allocated amounts from cad_mfgfeeallocco with calculated amounts
 * of mfgFee entries in aca_calcresult. getDataSetResult queries both sources with the same
 * MatCalcParam filters. resultDataDeal then runs an AlgoX job that merges them per period, cost
 * center, cost object, element and subelement. It adds cost-object, cost-center and overall
 * totals, sorts the rows into report order and reads the job output back after a blocking commit.
 * Rows with both allocamt and pdcurramount at zero are then dropped.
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
import kd.macc.aca.algox.report.function.MfgcoClacDiffDealFunction;
import kd.macc.aca.algox.utils.DataSetXHelper;

public class MfgcoCalcAnalRptAlgoxService {

    private static final Log logger = LogFactory.getLog(MfgcoCalcAnalRptAlgoxService.class);
    public static RowMeta targetRowMeta = new RowMeta(new Field[0]);

    /**
     * Follows the same two-phase flow as the material report: both queries run, then the AlgoX
     * job, with each phase timed in the log.
     */
    public DataSet getDataSetResult (MatCalcParam matCalcParam) {
        long time=System.currentTimeMillis();
        DataSet calcDataSet = getCalcDataSetInfo(matCalcParam);
        DataSet mfgcoDataSet = getMfgcoDataSetInfo(matCalcParam);
        logger.info("成本中心内分配与计算结果对账表获取结果集耗时：{}ms",System.currentTimeMillis()-time);


        //处理结果集
        time=System.currentTimeMillis();
        // showSubelement and onlyShowDiff are unboxed in resultDataDeal, so null values raise a
        // NullPointerException.
        Boolean showSubelement=matCalcParam.getShowSubelement();
        Boolean onlyShowDiff=matCalcParam.getOnlyShowDiff();
        DataSet dataSetResult = resultDataDeal(calcDataSet, mfgcoDataSet, showSubelement, onlyShowDiff);
        // Applies to every level, subtotals and totals included. Unlike the material report,
        // amountdiff is not part of the condition, so a row is kept only when allocamt or
        // pdcurramount is nonzero.
        dataSetResult = dataSetResult.filter("allocamt != 0 or pdcurramount !=0 ");
        logger.info("成本中心内分配与计算结果对账表dataset处理结果集耗时：{}ms",System.currentTimeMillis()-time);
        return dataSetResult;
    }

    /**
     * Uses the same layering as the material report, with element and subelement in place of the
     * material fields and one pair of amount measures. Each level is grouped from the level below,
     * so detail filtering changes every subtotal.
     */
    private DataSet resultDataDeal(DataSet calcDataSet, DataSet mfgcoDataSet, Boolean showSubelement, Boolean onlyShowDiff) {
        // 构造作业
        JobSession session = AlgoX.createSession("MfgcoCalcAnal_rDD");

        // 从作业的输入table得到DataSetX
        final DataSetX inputMfgcoDs=session.fromInput(new DataSetInput(mfgcoDataSet));
        final DataSetX inputclacDs=session.fromInput(new DataSetInput(calcDataSet));

        // Allocation rows are summed per detail key and given pdcurramount of zero, while
        // calculation rows below get allocamt of zero, so both carry both measures before the
        // union. Regrouping then merges matching keys: for example, allocamt 500 against
        // pdcurramount 480 on one subelement yields one row holding both values.
        DataSetX mfgcoDs=inputMfgcoDs
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum", "costcentername", "costobject", "costobjectnumber", "costobjectname", "element", "elementnumber", "subelement", "subelementnumber"})
                .sum("allocamt")
                .addFields(new Field[]{new Field("pdcurramount", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});

        DataSetX clacDs =inputclacDs
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum", "costcentername", "costobject", "costobjectnumber", "costobjectname", "element", "elementnumber", "subelement", "subelementnumber"})
                .sum("pdcurramount")
                .addFields(new Field[]{new Field("allocamt", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});

        //合并明细数据
        DataSetX detailDs=DataSetXHelper
                .union(mfgcoDs,clacDs)
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum", "costcentername", "costobject", "costobjectnumber", "costobjectname", "element", "elementnumber", "subelement", "subelementnumber"})
                .sum("allocamt")
                .sum("pdcurramount")
                .addFields(new Field[]{new Field("amountdiff", DataType.BigDecimalType), new Field("datatype", DataType.StringType),new Field("ordernum", DataType.IntegerType),new Field("ordercen", DataType.IntegerType),new Field("all", DataType.IntegerType)},
                        new Object[]{BigDecimal.ZERO,"detail",1,0,0});
        // amountdiff is added as zero above and nothing else in this method sets it, so any
        // nonzero difference comes from MfgcoClacDiffDealFunction. Unlike the material report, no
        // field is removed afterwards.
        detailDs=detailDs.map(new MfgcoClacDiffDealFunction());
        // This runs before the rollups, so the totals sum only rows that have a difference.
        if(onlyShowDiff){
            detailDs=detailDs.filter("amountdiff != 0");
        }

        //合并成本对象数据
        DataSetX costObjectDs=detailDs
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum", "costcentername", "costobject", "costobjectnumber", "costobjectname"})
                .sum("allocamt")
                .sum("pdcurramount")
                .sum("amountdiff")
                .addFields(new Field[]{new Field("element", DataType.LongType), new Field("elementnumber", DataType.StringType),new Field("subelement", DataType.LongType), new Field("subelementnumber", DataType.StringType), new Field("datatype", DataType.StringType),new Field("ordernum", DataType.IntegerType),new Field("ordercen", DataType.IntegerType),new Field("all", DataType.IntegerType)},
                        new Object[]{0L, "", 0L, "","sum",0,0,0});

        //合并成本中心数据
        DataSetX costCenterDs=costObjectDs
                .groupBy(new String[]{"periodid", "periodname", "costcenternumber", "costcenternum"})
                .sum("allocamt")
                .sum("pdcurramount")
                .sum("amountdiff")
                .addFields(new Field[]{new Field("costcentername", DataType.StringType),
                        new Field("costobject", DataType.LongType), new Field("costobjectnumber", DataType.StringType),
                        new Field("costobjectname", DataType.StringType), new Field("element", DataType.LongType), new Field("elementnumber", DataType.StringType),
                        new Field("subelement", DataType.LongType), new Field("subelementnumber", DataType.StringType), new Field("datatype", DataType.StringType),new Field("ordernum", DataType.IntegerType),new Field("ordercen", DataType.IntegerType),new Field("all", DataType.IntegerType)},
                        new Object[]{ResManager.loadKDString("成本中心合计", "MfgcoCalcAnalRptAlgoxService_2", "macc-aca-algox", new Object[0]),0L,"null","",0L,"",0L,"","sum",2,1,0});

        //合并总合计数据
        DataSetX allDs=costCenterDs
                .groupBy(new String[]{"periodid"})
                .sum("allocamt")
                .sum("pdcurramount")
                .sum("amountdiff")
                .addFields(new Field[]{new Field("periodname", DataType.StringType),new Field("costcenternumber", DataType.LongType),new Field("costcenternum", DataType.StringType),new Field("costcentername", DataType.StringType),
                        new Field("costobject", DataType.LongType), new Field("costobjectnumber", DataType.StringType),
                        new Field("costobjectname", DataType.StringType), new Field("element", DataType.LongType), new Field("elementnumber", DataType.StringType),new Field("subelement", DataType.LongType),
                        new Field("subelementnumber", DataType.StringType), new Field("datatype", DataType.StringType),new Field("ordernum", DataType.IntegerType),new Field("ordercen", DataType.IntegerType),new Field("all", DataType.IntegerType)},
                        new Object[]{ResManager.loadKDString("总合计", "MfgcoCalcAnalRptAlgoxService_3", "macc-aca-algox", new Object[0]),0L,"","",0L,"","",0L,"",0L,"","sum",3,2,1});

        //合并数据
        DataSetX resultDs=DataSetXHelper.union(costObjectDs,costCenterDs);
        // Cost-object rows (ordernum 0, ordercen 0, all 0) and cost-center subtotals (ordernum 2,
        // ordercen 1, all 0) are always present, and one overall total per period (ordernum 3,
        // ordercen 2, all 1) is appended last. Element and subelement detail rows (ordernum 1) are
        // included only when showSubelement is true.
        if(showSubelement){
            resultDs=DataSetXHelper.union(resultDs,detailDs);
        }
        // The sort puts the overall total after all other rows and each cost-center subtotal after
        // its cost objects. Inside a cost object, elementnumber and subelementnumber are compared
        // before ordernum. The summary row has both set to empty strings, so its position among
        // the detail rows follows how empty strings order against element numbers.
        resultDs=DataSetXHelper.union(resultDs,allDs);

        //排序
        resultDs=resultDs.orderBy(new String[]{"all asc","costcenternum asc","ordercen asc","costobjectnumber asc","elementnumber asc","subelementnumber asc","ordernum asc"});

        // 构造输出table
        DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
        // 得到输出table的唯一标识
        String resultId = resultSet.getId();

        // 将DataSetX的数据输出到DataSetOutput中
        resultDs.output(resultSet);

        // Blocks for up to 60 minutes, and timeouts reach the caller unchanged. readDataSet runs
        // only after a successful commit.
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

    //获取成本中心内分配结果集
    private DataSet getMfgcoDataSetInfo (MatCalcParam matCalcParam) {
        // Reads allocation entries, where cost center number and name come through the entry's
        // cost object while element and subelement are header fields. The aliases must match the
        // groupBy keys in resultDataDeal.
        String selectFields = "period periodid,"
                + "period.name periodname,"
                + "entryentity.costobject.costcenter costcenternumber,"
                + "entryentity.costobject.costcenter.number costcenternum,"
                + "entryentity.costobject.costcenter.name costcentername,"
                + "element element,"
                + "element.number elementnumber,"
                + "subelement subelement,"
                + "subelement.number subelementnumber,"
                //核算对象，核算对象单据编号，核算对象名称
                + "entryentity.costobject costobject,"
                + "entryentity.costobject.billno costobjectnumber,"
                + "entryentity.costobject.name costobjectname,"
                //分配金额
                + "entryentity.allocamt allocamt";
        // Base filters come first. A positive cost center id restricts benefcostcenter, and a
        // non-empty cost-object list restricts entryentity.costobject. Null, zero or negative ids
        // and null or empty lists add no condition.
        List<QFilter> queryFilter = new ArrayList<>(16);
        queryFilter.addAll(matCalcParam.getBaseFilter());
        //成本中心
        Long costCenterId=matCalcParam.getCostCenterId();
        if(null!=costCenterId && costCenterId>0){
            queryFilter.add(new QFilter("benefcostcenter", "=", costCenterId));
        }
        List<Long>costObjectIds=matCalcParam.getCostObjectIds();
        if(null!=costObjectIds && costObjectIds.size()>0){
            queryFilter.add(new QFilter("entryentity.costobject", "in", costObjectIds));
        }
        // 状态为已分配
        queryFilter.add(new QFilter("allocstatus", "=", "2"));
        queryFilter.add(new QFilter("appnum", "=", "aca"));

        DataSet mfgcoDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getMfgcoDataSetInfo"), "cad_mfgfeeallocco", selectFields, queryFilter.toArray(new QFilter[]{}), null);

        return mfgcoDataSet;
    }

    //获取计算结果集
    private DataSet getCalcDataSetInfo (MatCalcParam matCalcParam) {
        // Reads calculation entries, with cost center and cost object taken from the header and
        // element and subelement from the entry. These are aliased to the same names as the
        // allocation query so rows meet on one key.
        String selectFields = "period periodid,"
                //计算单计算期间名称，成本归集费用所属期间
                + "period.name periodname,"
                //成本中心，成本中心编码，成本中心名称
                + "costcenter costcenternumber,"
                + "costcenter.number costcenternum,"
                + "costcenter.name costcentername,"
                //成本要素、成本要素编码、子要素、子要素编码
                + "entryentity.element element,"
                + "entryentity.element.number elementnumber,"
                + "entryentity.subelement subelement,"
                + "entryentity.subelement.number subelementnumber,"
                //核算对象，核算对象单据编号，核算对象名称
                + "costobject,"
                + "costobject.billno costobjectnumber,"
                + "costobject.name costobjectname,"
                + "entryentity.pdcurramount pdcurramount";

        List<QFilter> queryFilter = new ArrayList<>(16);
        queryFilter.addAll(matCalcParam.getBaseFilter());
        //成本中心
        Long costCenterId=matCalcParam.getCostCenterId();
        // Here the cost center id is matched against the header costcenter field rather than
        // benefcostcenter.
        if(null!=costCenterId && costCenterId>0){
            queryFilter.add(new QFilter("costcenter", "=", costCenterId));
        }
        List<Long>costObjectIds=matCalcParam.getCostObjectIds();
        if(null!=costObjectIds && costObjectIds.size()>0){
            queryFilter.add(new QFilter("costobject", "in", costObjectIds));
        }
        // Only entries with feetype mfgFee and relaproducttype C are compared.
        queryFilter.add(new QFilter("entryentity.feetype", "=", "mfgFee"));
        queryFilter.add(new QFilter("entryentity.relaproducttype", "=", "C"));

        DataSet clacDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getCalcDataSetInfo"), "aca_calcresult", selectFields, queryFilter.toArray(new QFilter[]{}), null);


        return clacDataSet;
    }

    /**
     * Unlike the material report, the query key is the fully qualified runtime class name plus the
     * method name, so a subclass yields different keys unless it overrides this.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }
}
