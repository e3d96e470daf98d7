/*
 * Gathers the source data for a real-time cost calculation and derives planned manufacturing-fee
 * results from it. doExecute settles the date range in both args and a parameter map, then calls
 * remote cad services to import cost objects, planned output, completions, resource use and
 * material use, and finally triggers the material allocation import. It then gathers the cost
 * object ids (from closed orders when the calc type is "C", from audited completion bills when it
 * is "R"), stops with an error tip if there are none, and folds side products into their main
 * product's object. calcMfgPlanCost joins the current rate standards with completion or resource
 * rows and saves new aca_mfgplanfeeresult records. The args field is shared state, read and
 * written by every step.
 */
package kd.macc.aca.algox.realtime.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.constants.TerminalCalcCheck;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.function.RealTimeCalcFunctionHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.aca.algox.utils.MatAllocImportHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONSerializer;

/**
 * Runs as a calculation action; args is loaded at the start of doExecute and every later method
 * reads it, so none of them may be called before doExecute.
 */
public class RealTimeCollectAction extends AbstractActCalcAction {
    private static final Log logger = LogFactory.getLog(RealTimeCollectAction.class);
    //试算/实时成本核算入参
    private RealTimeCostCalcArgs args;
    @Override
    protected void doExecute() {
        // Several later steps write back into these args (dates, calc flag, calc cost object set),
        // so they carry results to whatever runs after this action.
        this.args = this.getContext().getRealTimeInputArgs();
        //实时计算类型 手工/自动
        String type = args.getType();
        //数据采集参数Map 构建
        Map<String, Object> collectParamMap = new HashMap<>();
        // Stays null when the type is neither "0" nor "1"; in that case no dates are put into the
        // map at all.
        Date startDate = null;
        //将数据日期范围塞进MAP
        if ( "0".equals(type)) {
            //1、自动计算情况时，日期默认获取了当前会计期间的起始日期和结束日期。
            DynamicObject period = PeriodHelper.getPeriod(args.getPeriodId());
            // Starts as the current moment and is only replaced when recalculating or when now is
            // past the period end.
            Date endDate = new Date();
            //2、重新计算情况时，日期范围为默认会计期间的起始日期和结束日期。
            if(args.getReCalc()){
                // A recalculation always covers the whole period: from its begin date to the last
                // moment of its end day.
                startDate = period.getDate("begindate");
                endDate = DateUtils.getDayEndTime(period.getDate("enddate"));
            }else {
                //3、非重新计算情况时，日期范围查询最近一次的日志记录，若没有则为默认会计期间的起始日期。
                //3.1、查询当前组织下包含实时计算的自动执行方案
                QFilter schemeFilter = new QFilter("orgentry.org", QCP.equals, args.getOrgId());
                schemeFilter.and("entryentity.autoexecoper", QCP.equals, TerminalCalcCheck.REALTIMECALC);
                // Collects every auto-execution scheme of this org that includes the real-time
                // step; the log query below is limited to these schemes.
                List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys("sca_autoexecsheme", schemeFilter.toArray(), null, -1);
                //3.2、取当前核算范围内最后一次执行结果为1的日志
                QFilter logFilter = new QFilter("executeresult", QCP.equals, "1");
                logFilter.and("scheme",QCP.in,schemeIds);
                logFilter.and("subentryentity.org",QCP.equals,args.getOrgId());
                logFilter.and("subentryentity.costaccount",QCP.equals,args.getCostAccountId());
                // Sorted by start time descending and limited to one row, so at most the latest
                // successful run is read.
                DataSet rows = QueryServiceHelper.queryDataSet("getschemelog","sca_schemelog","id,starttime",logFilter.toArray(),"starttime desc",1);
                // The loop body runs at most once; startDate becomes the latest successful run's
                // start time.
                for (Row row : rows) {
                    startDate = row.getDate("starttime");
                }
                //边界日期重置，若没有查出数据,或查出数据的日期为非本期日期 则取默认会计期间的起始日期
                if(startDate == null || startDate.getTime() > DateUtils.getDayEndTime(period.getDate("enddate")).getTime() || startDate.getTime() < period.getDate("begindate").getTime()){
                    startDate = period.getDate("begindate");
                }
                // The end date is now, capped at the end of the period's last day.
                if(endDate.getTime() >= period.getDate("enddate").getTime() ){
                    endDate = DateUtils.getDayEndTime(period.getDate("enddate"));
                }
            }
            //设置起始日期和结束日期
            args.setStartDate(DateUtils.getDayStartTime(startDate));
            args.setEndDate(endDate);
            collectParamMap.put("startDate",DateUtils.getDayStartTime(startDate));
            collectParamMap.put("endDate", endDate);
        }else if ( "1".equals(type)) {
            //高级设置的日期范围
            collectParamMap.put("startDate", args.getStartDate());
            collectParamMap.put("endDate",args.getEndDate());
        }
        // The material cost type is passed to every import service with the dates.
        collectParamMap.put("matCostType",args.getMatCostType());
        //本次数据采集的核算对象集合（完工入库、在产品费用）取[成本对象]
        Set<Long> costObjectIds = new HashSet<>(16);
        //本次数据采集的生产订单集合（计划产量、资源耗用、制造费用）取[生产订单分录]
        //5.1业务组织
        long orgId = args.getOrgId();
        //5.2取当前业务组织下的成本中心
        List<Long> orgCostcenters = getOrgCostcenter(orgId);
        //本次数据采集的生产订单分录集合
        List<Long> costObjectProBillIds = Lists.newArrayList();
        //1.成本对象采集
        costObjectImport(collectParamMap, orgId, orgCostcenters);
        // Only this calc type restricts the order imports to closed orders; it fills both
        // collections before they are used below.
        if ("C".equals(args.getCalcType())) {
            //2.采集[成本对象]，反写本次计算范围涉及的[生产订单分录]ID,追加到[生产订单分录集合]。
            buildCostObjectAndProBill(costObjectProBillIds, costObjectIds);
        }
        //3.按[生产订单分录集合]采集计划产量、完工入库、资源耗用、材料耗用，并自动引入材料耗用分配
        orderEntryImport(collectParamMap, costObjectProBillIds, orgId, Collections.singleton(args.getCostAccountId()));
        // With calc type "R" the cost objects come from audited completion bills of this app in
        // the range instead of from closed orders.
        if ("R".equals(args.getCalcType())) {
            //7 根据已审核的[完工入库]反写[成本对象]
            QFilter filter = new QFilter("org", "=", args.getOrgId());//核算组织
            filter.and("appnum", "=", "aca");//产品
            filter.and("bookdate", ">=", args.getStartDate());//起始日期
            filter.and("bookdate", "<", args.getEndDate());//结束日期
            QFilter auditQFilter = new QFilter("billstatus", "=", "C");
            DataSet factOutBillDs = QueryServiceHelper.queryDataSet("getCostObject", "cad_factnedoutputbill", "entryentity.costobject costobject", new QFilter[]{filter, auditQFilter}, null);
            // Duplicate cost objects across bill entries collapse in the set.
            factOutBillDs.forEach(s -> costObjectIds.add(s.getLong("costobject")));
        }
        // With no cost object found, an error entry with id 0 is written to the calc log,
        // calculation is switched off and the fee calculation below is skipped.
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            String errorTip = ResManager.loadKDString("本次计算范围内未找到符合条件的成本核算对象。", "RealTimeCollectAction_2", "macc-aca-algox", new Object[0]);
            RealTimeCalcFunctionHelper.insertCalcErrorInfo(this.args.getCalcLogId(), Long.valueOf(0L), errorTip, RealTimeCalcFunctionHelper.CALC_CHECK_STATUS_ERROR);
            this.args.setCalc(false);
            getResultManager().getRealTimeResult().setErrorTip(errorTip);
            return;
        }
        //8.非主产品的成本对象归并到其主产品的成本核算对象上统一核算
        Map<Long, Long> sideJoinToMainMap = new HashMap<>(16);//副产品关联主产品｛Long costobject,Long mainproobj｝
        //取成本对象的产品类型及主产品成本对象
        QFilter qFilter = new QFilter("id", QCP.in, costObjectIds);
        // Reads product type and main product object for every collected cost object to decide
        // what is calculated on its own.
        DataSet mainCostObjectDs = QueryServiceHelper.queryDataSet("getmaincostobject", "cad_costobject", "id,producttype,mainproobj", qFilter.toArray(), null);
        Set<Long> mainCostObjectIds = new HashSet<>(16);//真实主产品成本对象

        // Example: object 10 with producttype "C" goes into the set; object 11 with mainproobj 10
        // maps 11 to 10 and adds 10; an object that is neither gets no entry in either.
        for (Row row : mainCostObjectDs) {
            long costObjectId = row.getLong("id");
            long mainCostObjectId = row.getLong("mainproobj");
            if ("C".equals(row.getString("producttype"))) {//主产品
                mainCostObjectIds.add(costObjectId);//构建真实主产品成本对象Set{Long costobject,}
            } else if (!CadEmptyUtils.isEmpty(Long.valueOf(mainCostObjectId))) {//副产品并且取主成本对象字段有值 - 归并进Map sideJoinToMainMap
                mainCostObjectIds.add(mainCostObjectId);//此处统一核算到主产品
                sideJoinToMainMap.put(costObjectId, mainCostObjectId);//构建副产品关联主产品｛Long costobject,Long mainproobj｝mainproobj
            }
        }
        //此处把主产品放到真实计算的成本对象内
        args.setCalcCostObjectSet(mainCostObjectIds);
        //10计算计划制造费用
        calcMfgPlanCost(costObjectIds,sideJoinToMainMap);
    }

    /**
     * 构建成本核算对象 - 生产订单id映射
     * @param costObjectProBillIds
     * @param costObjectIds
     */
    private void buildCostObjectAndProBill(List<Long> costObjectProBillIds, Set<Long> costObjectIds) {
        //1、业务类型为RO
        //2、单据状态(C-已审核)
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        // Only audited cost objects of business type RO in this org are considered, regardless of
        // the date range.
        filter.and("biztype", QCP.equals, "RO");
        filter.and(new QFilter("billstatus", QCP.equals, "C"));
        // The result is copied for the first pass below, keeping it readable for the join
        // afterwards.
        DataSet costObjectResult = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", "id,probill,isoutsource", filter.toArray(), null);
        Set<Long> proBillIds = new HashSet<>(16);//订单id
        Set<Long> omBillIds = new HashSet<>(16);//OM订单id
        //3.1区分委外订单与生产订单
        for (Row row : costObjectResult.copy()) {
            if (row.getBoolean("isoutsource")) {
                omBillIds.add(row.getLong("probill"));
            } else {
                proBillIds.add(row.getLong("probill"));
            }
        }
        //3.2当前日期范围内关闭的订单
        QFilter pomQFilter = new QFilter("treeentryentity.id", QCP.in, proBillIds);
        QFilter closeFilter = new QFilter("treeentryentity.bizstatus", QCP.equals, "C");
        closeFilter.and("treeentryentity.closebookdate", ">=", args.getStartDate());
        closeFilter.and("treeentryentity.closebookdate", "<", args.getEndDate());
        // The same close filter is reused for the outsourced orders so both sources apply one date
        // rule.
        DataSet closePomDs = QueryServiceHelper.queryDataSet("getMftOrder", "pom_mftorder", "treeentryentity.id as probill", new QFilter[]{pomQFilter, closeFilter}, null);
        // The outsourced query runs only when there are outsourced objects; otherwise only
        // production orders are considered.
        if (!CadEmptyUtils.isEmpty(omBillIds)) {
            QFilter omQFilter = new QFilter("treeentryentity.id", QCP.in, omBillIds);
            DataSet closeOmDs = QueryServiceHelper.queryDataSet("getOmMftOrder", "om_mftorder", "treeentryentity.id as probill", new QFilter[]{omQFilter, closeFilter}, null);
            closePomDs = closePomDs.union(closeOmDs);
        }
        // The inner join keeps only cost objects whose order entry was closed in the range.
        DataSet dealCostObjectDs = costObjectResult.join(closePomDs, JoinType.INNER).on("probill", "probill").select(new String[]{"id", "probill"}).finish();
        for (Row row : dealCostObjectDs) {
            //5.2 将关闭订单反写[生产订单集合]及[成本核算对象集合]。
            costObjectProBillIds.add(row.getLong("probill"));
            costObjectIds.add(row.getLong("id"));
        }
    }


    /**
     * 计划制造费用计算
     * @param costObjectIds
     * @param sideJoinToMainMap
     */
    private void calcMfgPlanCost(Set<Long> costObjectIds, Map<Long, Long> sideJoinToMainMap) {
        //已经生成正常计算结果的源单数据
        Set<String> sourceBillKey = new HashSet<>();
        // Must run first: it either fills sourceBillKey with source entries that already have
        // results or marks old results on recalculation, and createMfgFeeResult relies on that
        // set.
        clearExpiredMfgRateResult(sourceBillKey,costObjectIds);//重算时标识历史结果，否则收集已有结果的源单

        //1.取核算组织下生效日期有效期内的计划制造费用分摊标准
        QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
        //生效日期有效期
        Date nowDate = new Date();
        // A standard is current when effectdate <= now < expdate; validity is judged by the
        // current time, not by the calculation range.
        QFilter dateFilter = new QFilter("effectdate", QCP.less_equals, nowDate);
        dateFilter.and("expdate", QCP.large_than, nowDate);
        //分摊方式
        String mfgCostCalcType = args.getMfgCostCalcType();
        // Only standards of the configured calculation type are read; that type also selects the
        // "F" or "R" branch below.
        QFilter typeQFilter = new QFilter("calctype",QCP.equals,mfgCostCalcType);

        //取核算组织下生效日期有效期内的计划制造费用分摊标准单据信息
        DataSet allMfgFeeRateDs = QueryServiceHelper.queryDataSet("getMfgFeeRate", "aca_mfgplanfeerate", "id,org,costaccount,currency,costcenter,calctype,entryentity.resource resource,entryentity.material material,entryentity.expenseitem expenseitem,entryentity.element element,entryentity.subelement subelement,entryentity.rate rate,attentryentity.attelement attelement,attentryentity.attsubelement attsubelement,attentryentity.attrate attrate", new QFilter[]{qFilter,typeQFilter,dateFilter}, null);

        // Stays null when the type is neither "F" nor "R", and createMfgFeeResult then returns
        // without creating anything.
        List<DynamicObject> feeResultList = new ArrayList<>();
        DataSet planMfgFeeRateDs = null;
        //增加过滤:本次计算的日期范围
        qFilter.and("bookdate", ">=",args.getStartDate() );//核算组织 + 起始日期
        qFilter.and("bookdate", "<", args.getEndDate());//核算组织 + 结束日期
        //并且成本对象范围为已经计算的成本核算对象
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            qFilter.and("entryentity.costobject", QCP.in, costObjectIds);
        }

        // Type "F" uses completion bill quantities as the allocation base.
        if("F".equals(mfgCostCalcType)) {
            DataSet factnedOutputDs = QueryServiceHelper.queryDataSet("getfactnedoutputbill", "cad_factnedoutputbill", "sourcebill billid,sourcebillentry billentryid,srcbilltype,org,costcenter,bookdate,material,entryentity.costobject costobject,entryentity.qty qty", qFilter.toArray(), null);
            // Source entry ids of the completion rows limit the cost record lookup to this
            // account's records for those entries.
            Set<Long> entryIds = new HashSet<>(128);
            factnedOutputDs.copy().forEach(s -> {
                entryIds.add(s.getLong("billentryid"));
            });
            QFilter recordQFilter = new QFilter("costaccount", QCP.equals, args.getCostAccountId());
            recordQFilter.and("entry.bizbillentryid", QCP.in, entryIds);
            DataSet costRecordDs = QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", "auditdate,billno,bizbillid as srcBillId,entry.bizbillentryid as srcEntryId", recordQFilter.toArray(), null);
            // Left join so completion rows without a cost record stay in, with empty audit date
            // and bill number.
            factnedOutputDs = factnedOutputDs.leftJoin(costRecordDs).on("billid", "srcBillId").on("billentryid", "srcEntryId").select(factnedOutputDs.getRowMeta().getFieldNames(), new String[]{"auditdate", "billno"}).finish();
            // Each current rate row is matched to completion rows of the same org, cost center and
            // material; e.g. qty 5 with rate 2 and attrate 0.5 gives amount 10 and attamount 2.5.
            DataSet factMfgFeeRate = allMfgFeeRateDs.leftJoin(factnedOutputDs.copy()).on("org", "org").on("costcenter", "costcenter").on("material", "material").select(allMfgFeeRateDs.getRowMeta().getFieldNames(), new String[]{"billid", "billentryid", "billno", "costcenter as factcostcenter", "bookdate", "auditdate", "costobject", "qty * rate amount", "qty * attrate attamount"}).finish();
            // Rate rows that found a completion row carry its cost center and are kept as they
            // are.
            DataSet factCostCenterMfgFeeRate = factMfgFeeRate.copy().filter("factcostcenter != 0 and factcostcenter is not null");
            // Rate rows with no match on cost center are matched again below on org and material
            // only.
            DataSet factOrgMfgFeeRate = factMfgFeeRate.filter("factcostcenter == 0 or factcostcenter is null");
            //重新join
            factOrgMfgFeeRate = factOrgMfgFeeRate.leftJoin(factnedOutputDs).on("org", "org").on("material", "material").select(allMfgFeeRateDs.getRowMeta().getFieldNames(), new String[]{"billid", "billentryid", "billno", "costcenter as factcostcenter", "bookdate", "auditdate", "costobject", "qty * rate amount", "qty * attrate attamount"}).finish();
            // Both parts together give every rate row its matched completion rows.
            planMfgFeeRateDs = DataSetUtils.union(factOrgMfgFeeRate, factCostCenterMfgFeeRate);
            // The resource column already comes from the rate query, so
            // createMfgFeeResult reads "resource" the same way for both calculation types.
        } else if("R".equals(mfgCostCalcType)){
            // Type "R" uses resource use hours as the allocation base.
            DataSet resourceDs = QueryServiceHelper.queryDataSet("getresourcebill","sca_resourceuse","srcbillid billid,srcentryid billentryid,srcbilltype,org,costcenter,bookdate,resource,entryentity.costobject costobject," +
                    "entryentity.workhour workhour,entryentity.facthour facthour",qFilter.toArray(),null);
            // Source bill ids are grouped by source bill type so each bill entity is queried once
            // for numbers and audit dates.
            Map<String, List<Object>> billEntryIdMap = new HashMap<>(16);
            resourceDs.copy().forEach(s->{
                billEntryIdMap.computeIfAbsent(s.getString("srcbilltype"),p->new ArrayList<>(10)).add(s.getLong("billid"));
            });
            DataSet allSourceDs = null;
            // Looks up bill number and audit date of every source bill, one query per bill type.
            for(Map.Entry<String, List<Object>> entry:billEntryIdMap.entrySet()){
                QFilter idQFilter = new QFilter("id",QCP.in,entry.getValue());
                String entityNumber = entry.getKey();
                DataSet sourceDs;
                // Rows with no bill type are looked up across four report bill entities and the
                // results are united.
                if(CadEmptyUtils.isEmpty(entityNumber)){
                    DataSet reportBillDs = QueryServiceHelper.queryDataSet("getreportBill","sfc_processreportbill","id,billno,auditdate",idQFilter.toArray(),null);
                    DataSet adjustDs = QueryServiceHelper.queryDataSet("getadjustBillNo","sfc_reportresource_adjust","id,billno,auditdate",idQFilter.toArray(),null);
                    DataSet mftOrderDs = QueryServiceHelper.queryDataSet("getmftorderBillNo","pom_mftorderreport","id,billno,auditdate",idQFilter.toArray(),null);
                    DataSet processDs = QueryServiceHelper.queryDataSet("getprocessBillNo","om_processreport","id,billno,auditdate",idQFilter.toArray(),null);
                    sourceDs = reportBillDs.union(adjustDs).union(mftOrderDs).union(processDs);
                }else{
                    sourceDs = QueryServiceHelper.queryDataSet("getSourceBillNo", entry.getKey(), "id,billno,auditdate", idQFilter.toArray(), null);
                }
                // The first group starts the combined set; later groups are appended and
                // duplicates removed.
                if(allSourceDs==null){
                    allSourceDs = sourceDs;
                }else{
                    allSourceDs = allSourceDs.union(sourceDs).distinct();
                }
            }
            // Adds bill number and audit date to each resource row; rows without a matching source
            // bill keep empty values.
            if(allSourceDs!=null) {
                resourceDs = resourceDs.join(allSourceDs,JoinType.LEFT).on("billid", "id").select(resourceDs.getRowMeta().getFieldNames(), new String[]{"billno", "auditdate"}).finish();
            }else{
                // With no source bills the two columns are still added, as null, so the select
                // below finds them.
                resourceDs = resourceDs.addNullField(new String[]{"billno", "auditdate"});
            }
            // qty is facthour times 60 when workhour is 10, facthour divided by 60 when it is 8,
            // otherwise facthour; e.g. workhour 10 and facthour 2 give qty 120.
            resourceDs = resourceDs.select("billid,billentryid,billno,auditdate,org,costcenter,bookdate,resource,costobject," +
                    "workhour,case when workhour=10 then facthour*60 " +
                    "when workhour=8 then facthour/60 " +
                    "else facthour end qty");
            // Same two-step matching as the "F" branch, with resource in place of material.
            DataSet resourceMfgFeeRate = allMfgFeeRateDs.leftJoin(resourceDs.copy()).on("org","org")
                    .on("costcenter","costcenter").on("resource","resource")
                    .select(allMfgFeeRateDs.getRowMeta().getFieldNames(), new String[]{
                            "billid", "billentryid", "billno", "auditdate", "costcenter as factcostcenter", "bookdate", "costobject",
                            "qty * rate amount", "qty * attrate attamount"
                    }).finish();
            // Rows that matched on cost center keep the resource row's cost center.
            DataSet resourceCostCenterMfgFeeRate = resourceMfgFeeRate.copy().filter("factcostcenter != 0 and factcostcenter is not null");
            DataSet resourceOrgMfgFeeRate = resourceMfgFeeRate.filter("factcostcenter == 0 or factcostcenter is null");
            //重新join
            resourceOrgMfgFeeRate = resourceOrgMfgFeeRate.leftJoin(resourceDs).on("org", "org")
                    .on("resource","resource").select(allMfgFeeRateDs.getRowMeta().getFieldNames(),
                            new String[]{"billid", "billentryid", "billno", "auditdate",
                            "costcenter as factcostcenter", "bookdate", "costobject",
                            "qty * rate amount", "qty * attrate attamount"
                    }).finish();
            // Both parts together give every resource rate row its matched resource rows.
            planMfgFeeRateDs = DataSetUtils.union(resourceOrgMfgFeeRate, resourceCostCenterMfgFeeRate);
        }
        // Turns the matched rows into unsaved result objects collected in feeResultList.
        createMfgFeeResult(planMfgFeeRateDs,mfgCostCalcType,feeResultList,nowDate,sourceBillKey,sideJoinToMainMap);

        // All new results are saved in one call, and nothing is saved when the list is empty.
        if (!CadEmptyUtils.isEmpty(feeResultList)) {
            SaveServiceHelper.save(feeResultList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 重算时标识历史计划制造费用结果，非重算时收集已有结果的源单
     */
    private void clearExpiredMfgRateResult(Set<String> sourceBillKey,Set<Long> costObjectIds) {
        // Without an org or cost account nothing is marked or collected, so sourceBillKey stays
        // empty and no source entry is skipped later.
        long orgId = args.getOrgId().longValue();
        if (orgId == 0L || AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getCostAccountId())) {
            return;
        }
        // Decides between marking old results (recalculation) and collecting their source keys
        // (normal run).
        final boolean isReCalc = args.getReCalc();
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        // Only results of the cost objects in this run, in this period and in the date range are
        // read.
        filter.and("costobject",QCP.in,costObjectIds);
        filter.and("bookdate", ">=",args.getStartDate() );//核算组织 + 起始日期
        // The range end here is inclusive.
        filter.and("bookdate", "<=", args.getEndDate());//核算组织 + 结束日期
        Set<Long> ids = new HashSet<>();
        Throwable e = null;
        // The DataSet is read by hand and closed in the finally block; a failure while closing
        // after an earlier error is attached to that error as suppressed.
        DataSet dataSet = QueryServiceHelper.queryDataSet("rateresult", "aca_mfgplanfeeresult", "id,sourcebillid,sourcebillentryid", new QFilter[]{filter}, null);
        try {
            StringBuilder sb = new StringBuilder();
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
                // Keys take the form billid@entryid, e.g. 100@200, matching the keys built in
                // createMfgFeeResult.
                if (!isReCalc) {
                    sb.append(row.getLong("sourcebillid")).append("@").append(row.getLong("sourcebillentryid"));
                    sourceBillKey.add(sb.toString());
                    sb.setLength(0);
                }
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        // A normal run stops here with the keys collected; only a recalculation goes on to mark
        // the results.
        if (!isReCalc) {
            return;
        } else {
            // Logs how many results were found and the filter used.
            LogUtils.logInfo(this.getContext().getRealTimeInputArgs().getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("标识历史制造费用计划结果单，共取出单据%1$s张，取数条件：%2$s", "RealTimeCollectAction_1", "macc-aca-algox", new Object[0]), ids.size(), filter.toString()));
            if (!ids.isEmpty()) {
                List<Object[]> paramsList = new ArrayList<>(ids.size());
                for (Long id : ids) {
                    // Every matched result row gets its org set to 999999, so the org filter in the
                    // query above no longer selects it for this org and it is not counted as an
                    // existing result again.
                    SqlParameter[] params = new SqlParameter[]{new SqlParameter("org", Types.BIGINT, 999999L), new SqlParameter("id", Types.BIGINT, id)};
                    paramsList.add(params);
                }
                // One batched statement per matched id runs on the cal route, bypassing the entity
                // save.
                DB.executeBatch(new DBRoute("cal"), "update t_aca_mfgplanfeeresult set forgid = ? where fid = ?", paramsList);
            }
        }

    }


    /**
     * Builds one or two unsaved result objects per matched rate row, skipping rows already covered
     * by earlier results.
     */
    private void createMfgFeeResult(DataSet planMfgFeeRateDs, String calcType,
                                    List<DynamicObject> feeResultList,Date nowDate,
                                    Set<String> sourceBillKey,Map<Long, Long> sideJoinToMainMap) {
        // Null when the calculation type matched neither branch.
        if(planMfgFeeRateDs==null){
            return;
        }
        // Each row is a rate standard entry joined to one completion or resource row.
        for (Row row : planMfgFeeRateDs) {
            Long costObjectId = row.getLong("costobject");
            // Rate rows that found no source row have no cost object and are skipped.
            if (CadEmptyUtils.isEmpty(costObjectId)) {
                continue;
            }
            Long srcBillId = row.getLong("billid");//源单id
            Long srcBillEntryId = row.getLong("billentryid");//源单分录
            // Sources without an entry id use the bill id, e.g. bill 100 with entry 0 gives key
            // 100@100.
            if (CadEmptyUtils.isEmpty(srcBillEntryId)) {
                srcBillEntryId = srcBillId;
            }
            //生成了正常分配结果的源单数据不参与再计算
            if (sourceBillKey.contains(srcBillId + "@" + srcBillEntryId)) {
                continue;
            }
            // Side products are booked on their main product's cost object; any other object stays
            // on its own id.
            long mainCostObjectId = sideJoinToMainMap.containsKey(costObjectId) ?
                    sideJoinToMainMap.get(costObjectId).longValue() : costObjectId.longValue();
            //金额
            BigDecimal amount = row.getBigDecimal("amount");
            // A row with null or zero amount gives no main result, though its attached amount may
            // still give one.
            if (amount != null && BigDecimal.ZERO.compareTo(amount) != 0) {
                DynamicObject feeResult = BusinessDataServiceHelper.newDynamicObject("aca_mfgplanfeeresult");
                feeResult.set("org", row.getLong("org"));//财务组织
                feeResult.set("costaccount", row.getLong("costaccount"));//成本核算账簿
                feeResult.set("period", args.getPeriodId());//会计期间
                feeResult.set("currency", row.getLong("currency"));//核算币种
                feeResult.set("costcenter", row.getLong("factcostcenter"));//成本中心
                feeResult.set("bookdate", row.getDate("bookdate"));//入账日期
                feeResult.set("expenseitem", row.getLong("expenseitem"));//费用项目
                feeResult.set("element", row.getLong("element"));//成本要素
                feeResult.set("subelement", row.getLong("subelement"));//成本子要素
                feeResult.set("costobject", mainCostObjectId);//成本核算对象
                feeResult.set("amount", amount);//金额
                feeResult.set("planrateid", row.getLong("id"));//计划制造费用分摊标准id
                feeResult.set("createtime", nowDate);//创建日期
                feeResult.set("calctype", calcType);//分摊方式
                feeResult.set("sourcebillno", row.getString("billno"));//源单编号
                feeResult.set("sourcebillid", srcBillId);//源单id
                feeResult.set("sourcebillentryid", srcBillEntryId);//源单分录id
                feeResult.set("syncauditdate", row.getDate("auditdate"));//源单审核日
                feeResult.set("resource",row.getLong("resource"));//资源
                feeResultList.add(feeResult);
            }
            BigDecimal attAmount = row.getBigDecimal("attamount");
            // The attached result needs a non-zero attamount and a non-empty attached element; it
            // uses the attached element and subelement.
            if (attAmount != null && BigDecimal.ZERO.compareTo(attAmount) != 0
                    && !CadEmptyUtils.isEmpty(row.getLong("attelement"))) {
                DynamicObject attFeeResult = BusinessDataServiceHelper.newDynamicObject("aca_mfgplanfeeresult");
                attFeeResult.set("org", row.getLong("org"));//财务组织
                attFeeResult.set("costaccount", row.getLong("costaccount"));//成本核算账簿
                attFeeResult.set("period", args.getPeriodId());//会计期间
                attFeeResult.set("currency", row.getLong("currency"));//核算币种
                attFeeResult.set("costcenter", row.getLong("factcostcenter"));//成本中心
                attFeeResult.set("bookdate", row.getDate("bookdate"));//入账日期
                attFeeResult.set("expenseitem", row.getLong("expenseitem"));//费用项目
                // Apart from element, subelement and amount, the attached result copies the same
                // fields as the main one.
                attFeeResult.set("element", row.getLong("attelement"));//成本要素－反算
                attFeeResult.set("subelement", row.getLong("attsubelement"));//成本子要素-反算
                attFeeResult.set("costobject", mainCostObjectId);//成本核算对象
                attFeeResult.set("amount", attAmount);//金额-反算
                attFeeResult.set("planrateid", row.getLong("id"));//计划制造费用分摊标准id
                attFeeResult.set("createtime", nowDate);//创建日期
                attFeeResult.set("calctype", calcType);//分摊方式
                attFeeResult.set("sourcebillno", row.getString("billno"));//源单编号
                attFeeResult.set("sourcebillid", srcBillId);//源单id
                attFeeResult.set("sourcebillentryid", srcBillEntryId);//源单分录id
                attFeeResult.set("syncauditdate", row.getDate("auditdate"));//源单审核日
                attFeeResult.set("resource",row.getLong("resource"));//资源
                feeResultList.add(attFeeResult);
            }
        }
    }

    /**
     * 生产订单采集
     * @param collectParamMap
     * @param costobjectProbillIds
     * @param orgId
     * @param accounts
     */
    private void orderEntryImport(Map<String, Object> collectParamMap, List<Long> costobjectProbillIds, Long orgId, Set<Long> accounts) {
        // The four imports are called in a fixed order and share this list and the parameter map.
        List<Long> orgCostcenters = getOrgCostcenter(orgId);
        // The same list instance is passed to all four imports.
        List<Long> manuOrgs = new ArrayList<>(10);//辅助生产组织
        //计划产量
        plannAndImport(collectParamMap, costobjectProbillIds, orgId, orgCostcenters, manuOrgs);
        //完工入库数量校验并做归集处理
        factnAndImport(collectParamMap, costobjectProbillIds, orgId, orgCostcenters, manuOrgs);
        //资源耗用
        resourceAndImport(collectParamMap, costobjectProbillIds, orgId, orgCostcenters, manuOrgs);
        //材料耗用
        matUseAndImport(collectParamMap, costobjectProbillIds, orgId, orgCostcenters, manuOrgs);
        //材料耗用分配自动引入
        matAllocAuto(collectParamMap, costobjectProbillIds, orgId, accounts);
    }



    /**
     * Returns ids of cost centers whose accounting org is the given org and whose orgduty is 4; an
     * org without such centers gives an empty list.
     */
    private List<Long> getOrgCostcenter(Long orgId) {
        List<Long> costcenterIds = Lists.newArrayList();
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("orgduty", "=", Long.valueOf(4L));
        DataSet costCenterDs = QueryServiceHelper.queryDataSet("costcenter", "bos_costcenter", "id", filter.toArray(), null);
        for (Row row : costCenterDs) {
            costcenterIds.add(row.getLong("id"));
        }
        return costcenterIds;
    }

    /**
     * Calls the cad cost object import service; its result is only logged.
     */
    private void costObjectImport(Map<String, Object> collectParamMap,Long orgId, List<Long> costcenterIds) {
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad", "costObjectService", "importCostObject",
                new Object[]{collectParamMap, null, orgId, costcenterIds, null, "aca",null});
        logger.info("成本核算对象校验并做归集处理结果:" + result);
    }

    /**
     * 根据成本核算对象获取probill生产订单id
     * @param costobjectIds
     * @return
     */
    private List<Long> getCostObjectProbillIds(Set<Long> costobjectIds) {
        QFilter filter = new QFilter("id", QCP.in, costobjectIds);
        filter.and("sotype", "=", "PB");
        filter.and("billstatus", "=", "C");
        DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject", "probill",
                filter.toArray());
        Set<Long> probillids = new HashSet<>(16);
        for (DynamicObject costobject : costobjects) {
            probillids.add(Long.valueOf(costobject.getLong("probill")));
        }
        return new ArrayList<>(probillids);
    }


    /**
     * The order entry ids are passed as a new list copy; a "mutex" result switches calculation off
     * and throws, so the later imports do not run.
     */
    private void plannAndImport(Map<String, Object> collectParamMap, List<Long> mftorderentryids,Long orgId, List<Long> costcenterIds, List<Long> manuOrgs) {
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad",
                "plannedOutputService", "importPlannedOut",
                new Object[]{collectParamMap, orgId, costcenterIds,
                        new ArrayList<>(mftorderentryids), manuOrgs, "aca",null});
        // The service result is read as a map with "type" and "msg" entries.
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            this.args.setCalc(false);
            throw new KDBizException(map.get("msg"));
        }
        logger.info("计划生产数量校验并做归集处理结果:" + result);
    }

    /**
     * Imports completions; a "mutex" result stops the calculation as with planned output.
     */
    private void factnAndImport(Map<String, Object> collectParamMap, List<Long> mftorderentryids,Long orgId, List<Long> costcenterIds, List<Long> manuOrgs) {
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad",
                "factnedOutPutService", "importCompletion",
                new Object[]{collectParamMap, mftorderentryids, orgId, costcenterIds, manuOrgs, "aca",null});
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            this.args.setCalc(false);
            throw new KDBizException(map.get("msg"));
        }
        logger.info("完工入库数量校验并做归集处理结果:" + result);
    }

    /**
     * Imports resource use; a "mutex" result stops the calculation.
     */
    private void resourceAndImport(Map<String, Object> collectParamMap,List<Long> mftorderentryids,Long orgId, List<Long> costcenterIds, List<Long> manuOrgs) {
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad",
                "resourceUseService", "importResourceUse",
                new Object[]{collectParamMap, mftorderentryids, orgId, costcenterIds, manuOrgs, "aca",null});
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            this.args.setCalc(false);
            throw new KDBizException(map.get("msg"));
        }
        logger.info("资源耗用量校验并做归集处理结果:" + result);
    }

    /**
     * Imports material use, passing aca_matusecollect as an extra argument; a "mutex" result stops
     * the calculation.
     */
    private void matUseAndImport(Map<String, Object> collectParamMap,List<Long> mftorderentryids,Long orgId, List<Long> costcenterIds, List<Long> manuOrgs) {
        Object result = DispatchServiceHelper.invokeBizService("macc", "cad",
                "matUseService", "importMatUse",
                new Object[]{collectParamMap, mftorderentryids, orgId, costcenterIds, manuOrgs, "aca","aca_matusecollect",null});
        Map<String, String> map = (Map<String, String>) result;
        if ("mutex".equals(map.get("type"))) {
            this.args.setCalc(false);
            throw new KDBizException(map.get("msg"));
        }
        logger.info("材料耗用校验并做归集处理结果:" + result);
    }

    /**
     * 材料耗用分配的自动引入处理-按在产品引入
     */
    private void matAllocAuto(Map<String, Object> collectParamMap,List<Long> mftorderentryids, Long orgId, Set<Long> accounts) {
        // Accounts and org travel as option variables, not as arguments.
        OperateOption op = OperateOption.create();
        // The account set is written as a JSON array string, e.g. {5} becomes "[5]".
        op.setVariableValue("accounts", ((Object) JSONSerializer.toJSON(accounts)).toString());
        op.setVariableValue("orgId", String.valueOf(orgId));
        // Runs the work-in-progress based allocation import with the same parameter map and order
        // entry ids as the imports before it.
        Object result = MatAllocImportHelper.importByWIP(collectParamMap,mftorderentryids, op);
        logger.info("材料耗用分配的自动引入处理结果:" + result);

    }

}
