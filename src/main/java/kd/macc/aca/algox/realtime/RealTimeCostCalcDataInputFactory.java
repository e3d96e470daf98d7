/*
 * Collects the inputs for a real-time activity cost calculation and writes part of its output.
 * Most public methods run one query against a business entity, filtered by the org, cost account,
 * period or date range held in RealTimeCostCalcArgs. Each returns either a DataSet or a lookup map
 * whose keys are ids joined with "@". A caller first resolves cost objects with
 * getMainJoinSideCostobjDsFromMainId and getLongIdSetFromDs, then passes that id set to the other
 * builders. buildProallocstdMap fills the BOM cost-center and cost-type sets on args, which
 * buildBomSettingDataSet reads, so it has to run before it. Two methods write:
 * buildCalcInCostParam saves result bills, and buildCalcConversionDetail batch-inserts conversion
 * rows.
 */
package kd.macc.aca.algox.realtime;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.costcalc.action.ActCalcAction;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.realtime.function.RealTimeCalcFunctionHelper;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Has no instance fields, so each method's result depends only on its arguments, the constants
 * below and the queried data.
 */
public class RealTimeCostCalcDataInputFactory {

    /**
     * Prefix for the algo key given to queryDataSet. Most queries append a suffix such as "plan",
     * "fact" or "calcResult"; buildInventoryAllocData passes the bare prefix.
     */
    private static final String ALGOKEY_PRE = "RealTimeActCostCalcInput-";

    /**
     * Nineteen columns and nineteen placeholders. The Object[] built in buildCalcConversionDetail
     * must list its values in exactly this column order, starting with the parent bill id FId and
     * the new entry id FEntryId.
     */
    private static final String INSERT_CONVDETAIL_ENTRY_SQL =
            "INSERT INTO t_aca_rtresultconventry (FId,FEntryId,fseq,fconvsrcbillid,fconvsrcbillentryid,fconvcostobjectid,fconvproducttype,fconvelementid,fconvsubelementid,fconvoutsourcetype,fconvsubmatid,fconvsubresourceid,fconvsubmatverid,fconvsubauxptyid,fconvproqty,fconvqty,fconvamt,fconvgroupfield,fconvgroupcategoryid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Shared logger for the info messages written by buildBomDataSet and for LogUtils.logInfo
     * calls that carry the query filters.
     */
    private static final Log logger = LogFactory.getLog(ActCalcAction.class);

    /**
     * Cost driver codes that buildProallocstdMap rewrites to "1" before storing them. Any driver
     * outside this list is stored as read.
     */
    private static final List<String> FILTER_PROALLOCSTD = Lists.newArrayList("3", "4", "5", "6");

    /**
     * 根据主成本对象id获取主产品及联副产品的成本对象
     *
     * @param orgId           业务核算组织
     * @param mainCostobjectIds     主成本对象id
     * @param productTypes    产品类型
     */
    public DataSet getMainJoinSideCostobjDsFromMainId(Long orgId, Set<Long> mainCostobjectIds, String[] productTypes) {
        // 获取主成本对象
        QFilter filter = new QFilter("id", QCP.in, mainCostobjectIds);
        // Selects id twice, as mainCostObjectId and costObjectId, and costcenter twice, as
        // costcenter and mainCostCenterId. Main rows therefore carry the same field names as the
        // related rows built below, which lets them be appended at the end when type "C" is
        // requested.
        DataSet mainCostobjectDs = QueryServiceHelper.queryDataSet("CalCadCostobject", "cad_costobject",
                "costcenter,costcenter mainCostCenterId,id mainCostObjectId,id costObjectId,billno,srcbillnumber,productgroup," +
                        "producttype,material,material.number AS materialnumber,material.baseunit.precision as matunitprecision," +
                        "bomversion AS matversion,auxpty,weight,probill,isoutsource", filter.toArray(), null);
        DataSet mainJoinSideDs = null;
        // When "C" is requested, mainCostobjectDs is read again for the final union. So only a
        // copy is filtered here, and the original stays readable. Otherwise the original itself is
        // filtered.
        if(Arrays.asList(productTypes).contains("C")){
             mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
        }else{
             mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");
        }
        // Reads a copy so that mainJoinSideDs can still feed the joins below. Each grouped main
        // row adds its product group and source bill number; null values are added as well.
        Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
        for (Row row : mainJoinSideDs.copy()) {
            productgroupIds.add(row.getLong("productgroup"));
            poNos.add(row.getString("srcbillnumber"));
        }
        DataSet relaCostobjectDs = null;
        // Both sets are filled from the same rows. They are therefore empty together only when no
        // main object has productgroup > 0, and the empty grouped set then serves as the related
        // result.
        if (productgroupIds.isEmpty() && poNos.isEmpty()) {
            // 无联副产品
            relaCostobjectDs = mainJoinSideDs;
        } else {
            // 查询联副产品时去除产品类型C
            List<String> productTypeList = new ArrayList<>();
            // Copies the requested types and drops "C" so that the related-object query returns
            // only the other product types. remove drops one occurrence only: {"A","C"} becomes
            // {"A"}.
            productTypeList.addAll(Arrays.asList(productTypes));
            productTypeList.remove("C");
            // 按产品组、订单号筛选联副产品成本对象
            QFilter relaFilter = new QFilter("org", "=", orgId);
            // Each IN condition is applied on its own, so a row only needs to match some group and
            // some order number from the sets. Pairing with a specific main object happens in the
            // joins that follow.
            relaFilter.and("productgroup", "in", productgroupIds);
            relaFilter.and("srcbillnumber", "in", poNos);
            relaFilter.and("producttype", "in", productTypeList);
            relaCostobjectDs = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject",
                    "biztype,costcenter,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,material.number AS materialnumber," +
                            "material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource,mainproobj",
                    relaFilter.toArray(), null);
            // A copy is filtered so that relaCostobjectDs can still be joined on mainproobj
            // afterwards. Rows whose mainproobj is 0 carry no main link and are paired by product
            // group and source bill number instead. Only FL rows in another cost center are then
            // dropped, and biztype is removed so the columns match the linked branch.
            DataSet notHasRelaMainDs = relaCostobjectDs.copy().filter("mainproobj=0");
            if (!notHasRelaMainDs.isEmpty()) {
                // 未关联主成本对象的，按产品组和订单号关联主成本对象
                notHasRelaMainDs = mainJoinSideDs.copy()
                        .join(notHasRelaMainDs).on("productgroup", "productgroup").on("srcbillnumber", "srcbillnumber")
                        .select(new String[]{"mainCostCenterId", "mainCostObjectId"},
                                new String[]{"costcenter", "costObjectId", "billno", "srcbillnumber",
                                        "productgroup", "producttype", "material", "materialnumber", "matunitprecision", "matversion",
                                        "auxpty", "weight", "probill", "isoutsource", "biztype"})
                        .finish();
                // 过滤其他成本中心的FL数据
                notHasRelaMainDs = notHasRelaMainDs.filter("biztype<>'FL' or mainCostCenterId=costcenter").removeFields("biztype");
            } else {
                // null marks that there is no unlinked set to append.
                notHasRelaMainDs = null;
            }

            // 按主成本对象关联取联副产品成本对象
            relaCostobjectDs = mainJoinSideDs
                    .join(relaCostobjectDs).on("mainCostObjectId", "mainproobj")
                    .select(new String[]{"mainCostCenterId", "mainCostObjectId"},
                            new String[]{"costcenter", "costObjectId", "billno", "srcbillnumber",
                                    "productgroup", "producttype", "material", "materialnumber", "matunitprecision", "matversion",
                                    "auxpty", "weight", "probill", "isoutsource"})
                    .finish();
            // At this point relaCostobjectDs holds related rows joined to their main object
            // through mainproobj = mainCostObjectId, with the same sixteen fields as the unlinked
            // set, which is appended when present.
            if (notHasRelaMainDs != null) {
                relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);
            }
        }
        // Adds the main objects themselves, where costObjectId equals mainCostObjectId. The field
        // names match the related rows, but their order differs, and the rows are combined through
        // DataSetHelper.union.
        if(Arrays.asList(productTypes).contains("C")){
            relaCostobjectDs = DataSetHelper.union(relaCostobjectDs,mainCostobjectDs);
        }
        return relaCostobjectDs;
    }

    /**
     * 从数据集中获取Long类型Id集合
     */
    public Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        // With isCopy true, the caller's DataSet is left unread and can be used again. With false,
        // ds itself is iterated. A null column value is added to the set as a null element.
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    /**
     * Returns one row per distinct pair of cost object and close status, taken from planned output
     * bills with appnum "aca", billstatus "C" and cost object biztype "RO". There is no date or
     * period filter, so bills from every period count. A cost object whose bills differ in status
     * yields one row per status.
     */
    public DataSet buildCloseStatus(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        QFilter filter = new QFilter("accountorg", QCP.equals, args.getOrgId());
        filter.and("appnum", QCP.equals, "aca");
        filter.and("costobject", QCP.in, calcCostObjectSet);
        filter.and("billstatus", QCP.equals, "C");
        filter.and("costobject.biztype",QCP.equals,"RO");
        String selectFields = "costobject as costObjectId,closestatu as closestatus";
        DataSet planned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "planclose",
                "cad_plannedoutputbill", selectFields, filter.toArray(), null).distinct();
        // Logs the filter text under the run's log key so that the query behind a calculation can
        // be traced.
        LogUtils.logInfo(args.getGetLogUniqueKey(),logger,String.format(ResManager.loadKDString("【获取成本核算对象关闭状态取计划产量归集单】条件:%s", "RealTimeCostCalcDataInputFactory_0",
                "macc-aca-algox", new Object[0]),filter.toString()));
        return planned;
    }

    /**
     * 取实时计算结果表的来源id
     */
    public DataSet buildCalcResultSourceIdDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet){
        // Filters on org, cost account and cost object only, with no period, so source entry ids
        // from every period's real-time results are returned.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("costobject", QCP.in, calcCostObjectSet);
        // Reads ids from three different entries of the same bill. The flattened rows can repeat,
        // and distinct collapses exact duplicates of the four columns.
        String selectFields = "costobject as costObjectId,entryentity.srcbillentryid srcbillentry,inventoryentryentity.sourcebillentry sourcebillentry,plansourceentry.plansrcbillentry plansrcbillentry";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult",
                "aca_realtimecalcresult", selectFields, filter.toArray(), null).distinct();
        return resultDs;
    }

    /**
     * 取本期实时计算结果的成本对象
     */
    public DataSet buildCalcResultCostObjectDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet){
        // Unlike the source-id query, this one is limited to the current period. distinct leaves
        // one pdcostObjectId row for each cost object that already has a real-time result in the
        // period.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        filter.and("costobject", QCP.in, calcCostObjectSet);
        String selectFields = "costobject as pdcostObjectId";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult",
                "aca_realtimecalcresult", selectFields, filter.toArray(), null).distinct();
        return resultDs;
    }

    /**
     * 取计划产量归集单
     */
    public DataSet buildPlannedoutputDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // bizdate is bounded inclusively on both ends by the args start and end dates. Only bills
        // with billstatus "C" are read.
        QFilter filter = new QFilter("accountorg", QCP.equals, args.getOrgId());
        filter.and("appnum", QCP.equals, "aca");
        filter.and("costobject", QCP.in, calcCostObjectSet);
        filter.and("bizdate", QCP.large_equals, args.getStartDate());
        filter.and("bizdate", QCP.less_equals, args.getEndDate());
        filter.and("billstatus", QCP.equals, "C");

        // Planned rows carry proPlanQty from qty and a literal 0.00 proFinQty. Factned rows do the
        // reverse, so both kinds share the two quantity columns, each with the other one set to
        // zero.
        String selectFields = "billno as planbillno,costobject.costcenter as costCenterId,costobject as costObjectId," +
                "qty as proPlanQty,0.00 as proFinQty,sourcebillentry";
        DataSet planned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "plan",
                "cad_plannedoutputbill", selectFields, filter.toArray(), null);
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取计划产量归集单】条件:%s", "RealTimeCostCalcDataInputFactory_1",
                "macc-aca-algox", new Object[0]), filter.toString()));
        return planned;
    }

    /**
     * 取完工入库归集单
     */
    public DataSet buildFactnedoutputDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet, Set<String> secFields) {
        // The cost-object filter applies to the entry's cost object, and bookdate is inclusive on
        // both ends.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("appnum", QCP.equals, "aca");
        filter.and("entryentity.costobject", QCP.in, calcCostObjectSet);
        filter.and("bookdate", QCP.large_equals, args.getStartDate());
        filter.and("bookdate", QCP.less_equals, args.getEndDate());
        filter.and("billstatus", QCP.equals, "C");
        String selectFields = "sourcebill as srcBillId,sourcebillentry as srcEntryId,entryentity.costobject.srcbillnumber as mftOrderNo," +
                "entryentity.costobject.costcenter as costCenterId,entryentity.costobject as costObjectId," +
                "entryentity.costobject.producttype as productType,entryentity.costobject.productgroup.id as groupId," +
                "material as matId,entryentity.costobject.bomversion as matVerId,entryentity.costobject.auxpty as matAuxId," +
                "0.00 as proPlanQty,entryentity.qty as proFinQty," +
                "srcauxpty as auxpty,invtype,gradeprodgroup,costcenter as factedCostCenterId";
        String groupField = "srcBillId,srcEntryId,productType,groupId,mftOrderNo,costCenterId,costObjectId," +
                "matId,matVerId,matAuxId,auxpty,invtype,gradeprodgroup,factedCostCenterId";
        // Extra fields from secFields are appended to both the select and the grouping, so the
        // grouping keeps one row per distinct value. For example, secFields {x, y} adds ",x,y" to
        // both strings. An empty or null set adds nothing.
        if (secFields != null && !secFields.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",");
            for (String secField : secFields) {
                joiner.add(secField);
            }
            String field = joiner.toString();
            selectFields += "," + field;
            groupField += "," + field;
        }
        DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "fact",
                "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        // Groups on every non-quantity field and sums the two quantities. Two entries with the
        // same source entry, cost object and group fields and proFinQty 3 and 5 therefore become
        // one row with proFinQty 8 and proPlanQty 0.
        factned = factned.groupBy(groupField.split(",")).sum("proPlanQty").sum("proFinQty").finish();
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取完工入库归集单】条件:%s", "RealTimeCostCalcDataInputFactory_2",
                "macc-aca-algox", new Object[0]), filter.toString()));
        return factned;
    }

    /**
     * 完工入库源单分录
     */
    public DataSet buildFactnedoutputInEntryIdDs(RealTimeCostCalcArgs args, Set<Long> factedEntryId) {
        // Unlike buildFactnedoutputDataSet, this query has no grouping and no cost-object filter.
        // It returns one row per bill entry whose sourcebillentry is in factedEntryId, together
        // with the cost-object name and product type.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("appnum", QCP.equals, "aca");
        filter.and("bookdate", QCP.large_equals, args.getStartDate());
        filter.and("bookdate", QCP.less_equals, args.getEndDate());
        filter.and("billstatus", QCP.equals, "C");
        filter.and("sourcebillentry", QCP.in, factedEntryId);
        String selectFields = "sourcebill as srcBillId,sourcebillentry as srcEntryId,costcenter," +
                "entryentity.costobject as costObjectId,entryentity.costobject.name as costObjectName," +
                "entryentity.costobject.producttype as productType,entryentity.qty as proFinQty";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "fact",
                "cad_factnedoutputbill", selectFields, filter.toArray(), null);
    }

    /**
     * 【取材料耗用分配单】
     */
    public DataSet buildMaterialAllocDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // bizdate has an exclusive upper bound here (less_than end date), while the planned and
        // factned queries include the end date. Only bills with allocstatus "2" are read.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("appnum", QCP.equals, "aca");
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        filter.and("bizdate", QCP.large_equals, args.getStartDate());
        filter.and("bizdate", QCP.less_than, args.getEndDate());
        filter.and("allocstatus", QCP.equals, "2");
        filter.and("entryentity.costobejctentry", QCP.in, calcCostObjectSet);
        // Material rows set subResourceId 0L and isMfg 0, whereas buildMfgFeeAllocDataSet sets the
        // sub-material ids to 0 and isMfg to 1. outsourcetype is 'D' when the cost object's
        // isoutsource is '1', otherwise a single space.
        String selectFields = "id,entryentity.id as entryId,entryentity.costobejctentry.costcenter as costCenterId," +
                "entryentity.costobejctentry as costObjectId," +
                "entryentity.costobejctentry.producttype as productType," +
                "entryentity.costobejctentry.productgroup.id as groupId," +
                "entryentity.costobejctentry.srcbillnumber as mftOrderNo," +
                "entryentity.costobejctentry.material as matId," +
                "entryentity.costobejctentry.material.baseunit.precision as matUnitPrecision," +
                "entryentity.costobejctentry.bomversion as matVerId,entryentity.costobejctentry.auxpty as matAuxId," +
                "material as subMatId,matversion as subMatVerId,auxpty as subMatAuxId,0L as subResourceId," +
                "material.baseunit.precision as subMatUnitPrecision," +
                "entryentity.elemententry as elementId,entryentity.subelemententry as subElementId," +
                "entryentity.qty as qty,entryentity.amount as amount,isreturnitem as isReturn,0 as isMfg," +
                "case when entryentity.costobejctentry.isoutsource ='1' then 'D' else ' ' end as outsourcetype," +
                "matcollect as matallocid,createtime";
        DataSet dataset = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "matAlloc", "aca_matalloc", selectFields, filter.toArray(), null);
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取材料耗用分配单】条件:%s", "RealTimeCostCalcDataInputFactory_3", "macc-aca-algox", new Object[0]), filter.toString()));

        // Splits the material-allocation ids into chunks of at most 10000, so each collection and
        // cost-record query gets a bounded IN list. For example, 25000 ids give three chunks:
        // 10000, 10000 and 5000.
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(args.getMatAllocIds()), 10000);
        // With no ids there is nothing to look up, so the fields the other branch would add are
        // built from constants. syncauditdate copies createtime, and srcbillno, srcbillid,
        // srcbillentryid and resource are set to empty or 0.
        if (CadEmptyUtils.isEmpty(partArrIds)) {
            dataset = dataset.addField("createtime", "syncauditdate");
            dataset = dataset.addFields(new String[]{"''", "0L", "0L", "0L"}, new String[]{"srcbillno", "srcbillid", "srcbillentryid", "resource"});
        } else {
            DataSet allAllocDs = null;
            for (List<Long> matColIds : partArrIds) {
                // The collection rows are read twice: once through a copy to gather source entry
                // ids, and once as the left side of the cost-record join.
                DataSet matCollectDataSet = ActCalcHelper.getMatCollectDs(matColIds);
                DataSet matCollectDataSetCopy = matCollectDataSet.copy();
                Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(128);
                Set<Long> matUseCollectEntryIdSet = Sets.newHashSetWithExpectedSize(128);

                for (Row row : matCollectDataSetCopy) {
                    sourceBillEntryIds.add(row.getLong("srcEntryId"));
                    matUseCollectEntryIdSet.add(row.getLong("entryId"));
                }

                // Cost records are filtered by cost account and by the chunk's source bill
                // entries. They supply the audit date and bill number for each collection row.
                QFilter qFilter = new QFilter("costaccount", QCP.equals, args.getCostAccountId());
                qFilter.and("entry.bizbillentryid", QCP.in, sourceBillEntryIds);

                // 取成本记录的审核日期和单据编号
                DataSet costRecordDs = QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity",
                        "auditdate,billno,bizbillid as srcBillId,entry.bizbillentryid as srcEntryId", qFilter.toArray(), null);
                // A left join keeps collection rows that have no cost record. Their auditdate and
                // billno are null.
                DataSet allocDs = matCollectDataSet.leftJoin(costRecordDs).on("srcBillId", "srcBillId").on("srcEntryId", "srcEntryId")
                        .select(matCollectDataSet.getRowMeta().getFieldNames(), new String[]{"auditdate", "billno"})
                        .finish();

                // The first chunk's rows start the accumulated set, and each later chunk is
                // unioned onto it.
                allAllocDs = allAllocDs == null ? allocDs : allAllocDs.union(allocDs);
            }
            // Allocation rows attach to collection rows through matcollect = entryId. The audit
            // date becomes syncauditdate and the cost-record bill number becomes srcbillno, and
            // resource is fixed at 0L. Unmatched allocation rows keep these fields null.
            dataset = dataset.leftJoin(allAllocDs).on("matallocid", "entryId")
                    .select(dataset.getRowMeta().getFieldNames(), new String[]{"auditdate as syncauditdate", "billno as srcbillno",
                            "srcBillId as srcbillid", "srcEntryId as srcbillentryid", "0L as resource"})
                    .finish();
        }
        // matallocid and createtime are needed only for the join and the empty-id branch, so they
        // are dropped from the output.
        dataset = dataset.removeFields("matallocid", "createtime");
        return dataset;
    }

    /**
     * 取上一期间之前各成本对象最近期间的制造费用计划费率计算结果id
     * @param calcCostObjectSet 计算成本对象
     */
    public Set<Long> buildNestCalcResultIds(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet){
        // Returns an empty set without querying when calcCostObjectSet is null or empty.
        Set<Long> resultIds = Sets.newHashSetWithExpectedSize(16);
        if(!CollectionUtils.isEmpty(calcCostObjectSet)){
            QFilter nestFilter = new QFilter("org", QCP.equals, args.getOrgId());
            nestFilter.and("costaccount", QCP.equals, args.getCostAccountId());
            // period less_than the previous period's id, so results from the previous period
            // itself are excluded.
            nestFilter.and("period", QCP.less_than, args.getPrePeriodId());
            nestFilter.and("costobject", QCP.in, calcCostObjectSet);
            String selectFields = "id,period,costobject as costObjectId";
            DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult",
                    "aca_mfgplanfeeresult", selectFields, nestFilter.toArray(), null);
            // Groups by cost object with maxP over period and id, giving one grouped row per cost
            // object. The id of each grouped row is collected.
            DataSet netCalcResultIdDataSet = resultDs.groupBy(new String[]{"costObjectId"}).maxP("period", "id").finish();
            for (Row row : netCalcResultIdDataSet) {
                resultIds.add(row.getLong("id"));
            }
        }
        return resultIds;
    }

    /**
     * 【取制造费用计划费率计算结果单】
     */
    public DataSet buildMfgFeeAllocDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Restricted to the current period and to an inclusive bookdate range.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        filter.and("bookdate",QCP.large_equals,args.getStartDate());
        filter.and("bookdate",QCP.less_equals,args.getEndDate());
        filter.and("costobject", QCP.in, calcCostObjectSet);
        // Uses the same field names as the material rows of buildMaterialAllocDataSet, but has no
        // qty. The sub-material ids and precision are 0, subResourceId comes from resource, isMfg
        // is 1 and outsourcetype is 'C'.
        String selectFields = "costcenter as costCenterId,costobject as costObjectId,costobject.producttype as productType," +
                "costobject.productgroup.id as groupId,costobject.srcbillnumber as mftOrderNo," +
                "costobject.material as matId,costobject.bomversion as matVerId,costobject.auxpty as matAuxId," +
                "costobject.material.baseunit.precision as matUnitPrecision," +
                "0L as subMatId,0L as subMatVerId,0L as subMatAuxId,resource as subResourceId,0 as subMatUnitPrecision," +
                "element as elementId,subelement as subElementId,amount,1 as isMfg,'C' as outsourcetype," +
                "syncauditdate,sourcebillno as srcbillno,sourcebillid as srcbillid,sourcebillentryid as srcbillentryid,resource";
        DataSet dataset = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "planfeeresult",
                "aca_mfgplanfeeresult", selectFields, filter.toArray(), null);
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取制造费用计划费率计算结果单】条件:%s", "RealTimeCostCalcDataInputFactory_4",
                "macc-aca-algox", new Object[0]), filter.toString()));

        return dataset;
    }

    /**
     * 取前一期间核算结果单的明细数据作为期初
     */
    public DataSet buildDetailPreCalcResultDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Previous-period detail entries whose relaproducttype is "C". Their end quantity and end
        // amount are renamed pdStartQty and pdStartAmt to serve as opening balances.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.equals, args.getPrePeriodId());
        filter.and("costobject", QCP.in, calcCostObjectSet);
        filter.and("entryentity.type", QCP.equals, "detail");
        filter.and("entryentity.relaproducttype", QCP.equals, "C");
        String selectFields = "costobject.costcenter as costCenterId,costobject as costObjectId,costobject.producttype as productType," +
                "costobject.productgroup.id as groupId,costobject.srcbillnumber as mftOrderNo," +
                "costobject.material as matId,costobject.bomversion as matVerId,costobject.auxpty as matAuxId," +
                "costobject.material.baseunit.precision as matUnitPrecision," +
                "entryentity.submaterial as subMatId,entryentity.submatversion as subMatVerId,entryentity.subauxpty as subMatAuxId," +
                "0L as subResourceId," +
                "entryentity.submaterial.baseunit.precision as subMatUnitPrecision," +
                "entryentity.element as elementId,entryentity.subelement as subElementId,entryentity.feetype feetype," +
                "entryentity.pdendqty as pdStartQty, entryentity.pdendamount as pdStartAmt," +
                "entryentity.outsourcetype as outsourcetype,'' as srcbillno,0L as srcbillid,0L as srcbillentryid";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "prertcalcresult",
                "aca_calcresult", selectFields, filter.toArray(), null);
        // Rebuilds the field list: the raw precision and feetype columns are removed, and computed
        // replacements are appended under their names.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        fieldNames.remove("subMatUnitPrecision");
        fieldNames.remove("feetype");
        // 精度为空时取0
        fieldNames.add("case when subMatUnitPrecision is null then 0 else subMatUnitPrecision end as subMatUnitPrecision");
        // isMfg is 0 for materialFee rows and for any row with a sub-material, and 1 otherwise.
        // For example, feetype mfgFee with subMatId 0 gives 1, while feetype mfgFee with subMatId
        // 42 gives 0.
        fieldNames.add("case when feetype='materialFee' or subMatId>0  then 0 else 1 end as isMfg");
        resultDs = resultDs.select(fieldNames.toArray(new String[0]));
        return resultDs;
    }

    /**
     * 将转下阶数据写入主成本对象的计算结果单入库分录并保存，同时按来源分录组装成本参数
     */
    public Map<String,Object> buildCalcInCostParam(RealTimeCostCalcArgs args, DataSet calcInDataSet,Map<String,DynamicObject> calcResultMap,Set<Long> hasUpdateFactedEntryIds) {
        // The returned map holds a single key, "calcParamList".
        Map<String,Object> result = Maps.newHashMap();
        // Groups the cost-info maps by source bill entry id. The output then has one parameter per
        // entry.
        Map<Long,List<Map<String,Object>>> tmpMap = Maps.newHashMapWithExpectedSize(16);
        for (Row row : calcInDataSet) {
            String carrytype = row.getString("carrytype");  // 转下阶类型
            Long srcBillId = row.getLong("srcBillId");  // 来源单据
            Long srcEntryId = row.getLong("srcEntryId");   // 来源单据分录ID
            // Every source entry read is added to the caller's set, even when no result bill is
            // found for its row.
            hasUpdateFactedEntryIds.add(srcEntryId);
            Long subElementId = row.getLong("subElementId");   //  子要素
            String outSourceType = row.getString("outsourcetype");
            Long costCenterId = row.getLong("costCenterId");      // 成本中心
            Long costObjectId = row.getLong("costObjectId");       //成本对象ID
            Long mainCostObjectId = row.getLong("mainCostObjectId");    // 主对象
            String productType = row.getString("productType");       //  产品类型
            BigDecimal finQty = row.getBigDecimal("proFinQty");   //完工入库数量
            BigDecimal cost = row.getBigDecimal("cost");   // 成本
            // Rounds cost half-up to the amount scale. With scale 2, 12.345 becomes 12.35. A null
            // cost stays null in both the bill entry and the cost info.
            if (cost != null)
                cost = cost.setScale(args.getAmtScale(), RoundingMode.HALF_UP);

            // 质量分级
            String groupField = row.getString("groupfield");
            Long groupCategoryid = row.getLong("groupcategoryid");

            // 填入主结果单中
            String key = costCenterId + "@" + mainCostObjectId;       // 主对象
            // The key uses the main cost object, so rows of related products land on the main
            // object's bill. The layout costcenter@costobject must match the keys built in
            // buildCalcResultIdMap.
            DynamicObject dyo = calcResultMap.get(key);
            // When no bill matches, no inventory entry is written, but the row still contributes
            // to the cost parameters below.
            if (dyo != null) {
                DynamicObjectCollection dyoColl = dyo.getDynamicObjectCollection("inventoryentryentity");

                // addNew appends to the entries loaded with the bill, so earlier inventory entries
                // stay on it.
                DynamicObject entryDyo = dyoColl.addNew();
                entryDyo.set("carrytype", carrytype);      // 转下阶类型
                entryDyo.set("sourcebill",srcBillId);
                entryDyo.set("sourcebillentry",srcEntryId);
                entryDyo.set("invcostobject_id",costObjectId);
                entryDyo.set("invproducttype",productType);
                entryDyo.set("inventoryqty",finQty);
                entryDyo.set("inventoryamount",cost);
                entryDyo.set("inventorysubelement",subElementId);
                entryDyo.set("invoutsourcetype",outSourceType);
                // 质量分级
                entryDyo.set("groupfield", groupField);
                entryDyo.set("groupcategoryid", groupCategoryid);
            }

            // One cost-info map per row, holding outsource type, sub-element and rounded cost.
            Map<String,Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("outsourcetype",outSourceType);
            map.put("costsubelement",subElementId);
            map.put("cost",cost);
            // Creates the list the first time a source entry appears. Later rows for the same
            // entry are appended to it.
            if (tmpMap.get(srcEntryId) == null) {
                List<Map<String,Object>> list = Lists.newArrayList();
                tmpMap.put(srcEntryId,list);
            }
            List<Map<String,Object>> list = tmpMap.get(srcEntryId);
            list.add(map);
        }

        // 保存结果
        List<DynamicObject> saveDyos = Lists.newArrayListWithExpectedSize(16);
        // Saves every bill in calcResultMap, including bills that got no new entry in this call.
        for (Map.Entry<String,DynamicObject> en: calcResultMap.entrySet()) {
            saveDyos.add(en.getValue());
        }
        if (!saveDyos.isEmpty()) {
            SaveServiceHelper.save(saveDyos.toArray(new DynamicObject[0]));
        }

        //传到costinfo字段中
        List<Map<String,Object>> calcParamList = Lists.newArrayListWithExpectedSize(16);
        // One parameter per source entry. For example, entry 100 with two sub-element rows yields
        // one map holding the cost account, bizbillentryid 100 and a costinfo list of two maps.
        for (Map.Entry<Long,List<Map<String,Object>>> mapEntry : tmpMap.entrySet()) {
            Long srcEntryId = mapEntry.getKey();
            List<Map<String,Object>> list = mapEntry.getValue();
            Map<String,Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("costaccount",args.getCostAccountId());
            map.put("bizbillentryid",srcEntryId);
            map.put("costinfo",list);
            calcParamList.add(map);
        }
        result.put("calcParamList",calcParamList);
        return result;
    }

    /**
     * 写入转下阶明细分录
     * @param calcConversionDetailDataSet
     * @param calcResultMap
     */
    public void buildCalcConversionDetail(DataSet calcConversionDetailDataSet, Map<String, DynamicObject> calcResultMap) {
        // Rows are buffered as parameter arrays for INSERT_CONVDETAIL_ENTRY_SQL and written
        // straight to the table. The loaded DynamicObjects in calcResultMap are not changed.
        List<Object[]> entrys = new ArrayList<>();
        for (Row row : calcConversionDetailDataSet) {
            // 填入主结果单中
            Long costCenterId = row.getLong("costCenterId");      // 成本中心
            Long mainCostObjectId = row.getLong("mainCostObjectId");    // 主对象
            // Uses the same costcenter@mainCostObject key as buildCalcInCostParam. Rows without a
            // matching bill are skipped.
            String key = costCenterId + "@" + mainCostObjectId;       // 主对象
            DynamicObject dyo = calcResultMap.get(key);
            if (dyo != null) {
                Long id = dyo.getLong("id");
                // The bill id becomes FId, so each row attaches to that bill. Each row gets a new
                // FEntryId from ID.genLongId and a fixed fseq of 1. Null sub-material, resource,
                // version and aux ids become 0, and null quantities and amounts become zero.
                Object[] entry = new Object[]{
                        id,
                        ID.genLongId(),
                        1,
                        row.getLong("srcBillId"),
                        row.getLong("srcEntryId"),
                        row.getLong("costObjectId"),
                        row.getString("productType"),
                        row.getLong("elementId"),
                        row.getLong("subElementId"),
                        row.getString("outsourcetype"),
                        row.getLong("subMatId") == null ? 0 : row.getLong("subMatId"),
                        row.getLong("subResourceId") == null ? 0 : row.getLong("subResourceId"),
                        row.getLong("subMatVerId") == null ? 0 : row.getLong("subMatVerId"),
                        row.getLong("subMatAuxId") == null ? 0 : row.getLong("subMatAuxId"),
                        BigDecimalUtil.getOrZero(row.getBigDecimal("proFinQty")),
                        BigDecimalUtil.getOrZero(row.getBigDecimal("finQty")),
                        BigDecimalUtil.getOrZero(row.getBigDecimal("finAmt")),
                        row.getString("groupfield"),
                        row.getLong("groupcategoryid")
                };
                entrys.add(entry);
                // Flushes every 5000 buffered rows and clears the buffer, so at most 5000
                // parameter arrays are held at once. For example, 12000 matched rows are written
                // as 5000, 5000 and then 2000 at the end.
                if (entrys.size() >= 5000) {
                    executeBatch(DBRoute.of("cal"),
                            INSERT_CONVDETAIL_ENTRY_SQL,
                            entrys);
                    entrys.clear();
                }
            }
        }
        // Writes the rows left after the last full batch. Nothing is executed when no row matched.
        if (!CollectionUtils.isEmpty(entrys)) {
            executeBatch(DBRoute.of("cal"),
                    INSERT_CONVDETAIL_ENTRY_SQL,
                    entrys);

        }
    }

    /**
     * Runs the statement once per parameter array on the given route.
     */
    private void executeBatch(DBRoute route, String sql, List<Object[]> entrys) {
        DB.executeBatch(route, sql, entrys);
    }

    /**
     * 取已审核且生效的核算标准
     */
    public DataSet buildProallocstdDataSet(RealTimeCostCalcArgs args) {
        // Only standards with billstatus "C" and effectstatus "1" for the org and cost account are
        // read. Each row is a product sub-entry under an allocation entry.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("billstatus", QCP.equals, "C");
        filter.and("effectstatus", QCP.equals, "1");
        String selectFields = " allocentry.costcenter as costCenterId,allocentry.costdriver as costdriver," +
                "allocentry.productsubentry.element as elementId,allocentry.productsubentry.subelement as subElementId,"+
                "allocentry.productsubentry.costdriverdetail as costdriverdetail,allocentry.productsubentry.costtype as costtype";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "proAllocStd",
                "aca_proallocstd", selectFields, filter.toArray(), null);
        return resultDs;
    }

    /**
     * Builds driver lookups keyed at three levels: account, account@costcenter and
     * account@costcenter@subelement. As a side effect it fills the assembly cost-center set, the
     * BOM cost-center set and the cost-type set on args.
     */
    public Map<String, String> buildProallocstdMap(RealTimeCostCalcArgs args) {
        DataSet proallocstdDataSet = buildProallocstdDataSet(args);
        Map<String, String> proallocstdMap = Maps.newHashMapWithExpectedSize(50);
        for (Row row : proallocstdDataSet) {
            String costCenterId = row.getString("costCenterId");
            String costDriver = row.getString("costdriver");
            // Driver codes 3, 4, 5 and 6 are stored as "1".
            if (FILTER_PROALLOCSTD.contains(costDriver)) {
                costDriver = "1";
            }
            // 无成本中心时为核算账簿层面的配置
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                // An empty cost center means a setting for the whole cost account. When several
                // rows share a key, the later row overwrites the earlier one. For account 10 and
                // center 20, the keys are "10" and "10@20".
                proallocstdMap.put(String.valueOf(args.getCostAccountId()), costDriver);
            } else {
                proallocstdMap.put(String.format("%s@%s", args.getCostAccountId(), costCenterId), costDriver);
            }
            //  分配动因明细
            String costDriverDetail = row.getString("costdriverdetail");
            if (FILTER_PROALLOCSTD.contains(costDriver)) {
                costDriverDetail = "1";
            }

            Long costType  = row.getLong("costtype");
            // Sub-element level entries are written only when a driver detail is present.
            if (costDriverDetail != null && StringUtils.isNotEmpty(costDriverDetail)) {
                // Detail "3" records the cost center as an assembly center. Detail "5" also
                // records it as a BOM center and adds the row's cost type, which
                // buildBomSettingDataSet later uses to select BOM settings. Both parse the center
                // id as a long.
                if (costDriverDetail.equals("3") && StringUtils.isNotEmpty(costCenterId)) {
                     args.getAssemblyCostCenterSet().add(Long.parseLong(costCenterId));
                }

                if("5".equals(costDriverDetail) && StringUtils.isNotEmpty(costCenterId)){
                    args.getBomCostCenterSet().add(Long.parseLong(costCenterId));
                    args.getCostTypeSet().add(costType);
                }

                String subElementId = row.getString("subElementId");
                // For account 10, center 20 and sub-element 30, the key is "10@20@30". With an
                // empty center, the middle part is whatever getString returned.
                String key = args.getCostAccountId() + "@"  + costCenterId + "@" + subElementId;
                proallocstdMap.put(key,costDriverDetail);
            }
        }
        return proallocstdMap;
    }

    /**
     * 【取约当系数】
     */
    public DataSet buildEquivalentDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Reads coefficients for all periods up to the current one, sorted by period ascending.
        // getEquivalentMap writes later periods after earlier ones, so the latest period's value
        // wins for each key. The manufacturing org filter is added only when it is positive.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.less_equals, args.getPeriodId());
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", QCP.equals, args.getManuOrgId());
        }

        String selectFields = "billno,period as periodId,entryentity.costcenter as costCenterId,entryentity.costobject as costObjectId," +
                "entryentity.totalvalen as totalvalen,entryentity.entryentitydetail.element as elementId," +
                "entryentity.entryentitydetail.subelement as subElementId,entryentity.entryentitydetail.detailvalen as detailvalen";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "equivalent",
                "aca_equivalent", selectFields, filter.toArray(), "period asc");
        return resultDs;
    }

    /**
     * Maps keys at cost-object, cost-center or account level to the total coefficient, and
     * sub-element keys to the detail coefficient.
     */
    public Map<String, BigDecimal> getEquivalentMap(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet, RealTimeDebugInfoMsgHandler msgHander) {
        Map<String, BigDecimal> equivalentMap = Maps.newHashMapWithExpectedSize(2000);
        DataSet equDataSet = buildEquivalentDataSet(args, calcCostObjectSet);
        // Logs the raw coefficient rows only when a debug column value is set on args.
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(equDataSet, args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%s:约当系数数据：", "RealTimeCostCalcDataInputFactory_5", "macc-aca-algox", new Object[0]), args.getGetLogUniqueKey()),
                    msgHander);
        }
        Long costAccountId = args.getCostAccountId();
        for (Row row : equDataSet) {
            String costCenterId = row.getString("costCenterId");
            String costObjectId = row.getString("costObjectId");
            BigDecimal totalvalen = row.getBigDecimal("totalvalen");
            String key = "";
            // 按成本对象、成本中心、核算账簿逐级设置key
            if (!CadEmptyUtils.isEmpty(costObjectId)) {
                // The most specific level present decides the key. For account 1, center 2 and
                // object 3 the key is "1@2@3". Without an object it is "1@2", and with neither it
                // is "1".
                key = String.format("%s@%s@%s", costAccountId, costCenterId, costObjectId);
            } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
                key = String.format("%s@%s", costAccountId, costCenterId);
            } else {
                key = String.format("%s", costAccountId);
            }
            equivalentMap.put(key, totalvalen);


            // Detail coefficients use the same levels with the sub-element appended. For example,
            // center 2 without an object and sub-element 9 gives "1@2@9". A null detail writes
            // nothing.
            BigDecimal detailvalen = row.getBigDecimal("detailvalen");
            if (detailvalen != null) {
                String subElementId = row.getString("subElementId");
                if (!CadEmptyUtils.isEmpty(costObjectId)) {
                    key = String.format("%s@%s@%s@%s", costAccountId, costCenterId, costObjectId, subElementId);
                } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
                    key = String.format("%s@%s@%s", costAccountId, costCenterId, subElementId);
                } else {
                    key = String.format("%s@%s", costAccountId, subElementId);
                }
                equivalentMap.put(key, detailvalen);
            }
        }
        return equivalentMap;
    }

    /**
     * 取前一期间核算结果期末数量、金额
     */
    public DataSet buildFinalPreCalcResultDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Previous-period finalResult entries, one per related cost object. End quantity and
        // amount are renamed pdStartQty and pdStartAmt to be read as this period's opening values.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.equals, args.getPrePeriodId());
        filter.and("costobject", QCP.in, calcCostObjectSet);
        filter.and("entryentity.type", QCP.equals, "finalResult");
        String selectFields = "costcenter  as costCenterId, costobject as mainCostObjectId," +
                "entryentity.relacostobject costObjectId,entryentity.relacostobject.material as matId," +
                "entryentity.relacostobject.bomversion as matVerId,entryentity.relacostobject.auxpty.id as matAuxId," +
                "entryentity.pdendqty as pdStartQty, entryentity.pdendamount as pdStartAmt,entryentity.relaproducttype as productType";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult",
                "aca_calcresult", selectFields, filter.toArray(), null);
        return resultDs;
    }

    /**
     * 取本期实时核算结果的最终结果数据
     */
    public DataSet buildFinalCalcResultDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Current-period finalResult entries, with period, completed and ending quantities and
        // amounts for each related cost object of a main object.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        filter.and("costobject", QCP.in, calcCostObjectSet);
        filter.and("entryentity.type", QCP.equals, "finalResult");
        String selectFields = "costcenter as costCenterId, costobject as mainCostObjectId," +
                "entryentity.relacostobject costObjectId,entryentity.relacostobject.material as matId," +
                "entryentity.relacostobject.bomversion as matVerId,entryentity.relacostobject.auxpty.id as matAuxId," +
                "entryentity.pdcurrqty as pdSumQty, entryentity.pdcurramount as pdSumAmt," +
                "entryentity.currcomqty as sumComQty, entryentity.currcomamount as sumComAmt," +
                "entryentity.pdendqty as pdEndQty, entryentity.pdendamount as pdEndAmt,entryentity.relaproducttype as productType";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult",
                "aca_realtimecalcresult", selectFields, filter.toArray(), null);
        return resultDs;
    }

    /**
     * 获取本期实时核算结果明细数据，只保留每个成本中心、成本对象最新计算日期的数据
     */
    public DataSet buildFinalCalcResultDetailDataSet(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Current-period detail entries. Each row is tagged with rowtype '1' and carries its
        // calcdate so that only the latest calculation can be kept.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        filter.and("costobject", QCP.in, calcCostObjectSet);
        filter.and("entryentity.type", QCP.equals, "detail");
        String selectFields = "costcenter as costCenterId, costobject as mainCostObjectId," +
                "entryentity.relacostobject costObjectId,entryentity.relacostobject.productgroup.id as groupId," +
                "entryentity.relacostobject.srcbillnumber as mftOrderNo," +
                "entryentity.relacostobject.material as matId,entryentity.relacostobject.material.baseunit.precision as matUnitPrecision," +
                "entryentity.submaterial as subMatId,entryentity.submatversion as subMatVerId,entryentity.subauxpty as subMatAuxId,entryentity.resource as subResourceId," +
                "entryentity.resource as resource," +
                "entryentity.submaterial.baseunit.precision as subMatUnitPrecision," +
                "entryentity.element as elementId,entryentity.subelement as subElementId," +
                "entryentity.outsourcetype outsourcetype," +
                "case when entryentity.feetype ='mfgFee' then 1 else 0 end as isMfg," +
                "entryentity.syncauditdate as syncauditdate,entryentity.srcbillno as srcbillno," +
                "entryentity.srcbillid srcbillid,entryentity.srcbillentryid srcbillentryid," +
                "entryentity.relacostobject.bomversion as matVerId,entryentity.relacostobject.auxpty.id as matAuxId,entryentity.pdendqty as pdStartQty,entryentity.pdendamount as pdStartAmt," +
                "entryentity.relaproducttype as productType,'1' as rowtype,entryentity.calcdate as calcdate";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult",
                "aca_realtimecalcresult", selectFields, filter.toArray(), null);
        // Finds the latest calcdate per cost center and cost object. A copy is read so that
        // resultDs can still be joined afterwards.
        DataSet dateDataSet = resultDs.copy().groupBy(new String[]{"costCenterId", "costObjectId"}).max("calcdate", "maxcalcdate").finish();
        // The inner join adds maxcalcdate to each row, and the filter keeps rows whose calcdate
        // equals it. Rows dated earlier are dropped, and all rows sharing the latest date are
        // kept.
        resultDs = resultDs.join(dateDataSet, JoinType.INNER).on("costCenterId", "costCenterId").on("costObjectId", "costObjectId")
                .select(resultDs.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"})
                .finish();
        resultDs = resultDs.filter("calcdate=maxcalcdate");
        return resultDs;
    }

    // 获取成本对象和计算结果单id的关系，方便保存时，直接找到原来的计算结果单
    public Map<Long, Long> buildCostobjectResultIdMap(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Maps each related cost object from a finalResult entry to its bill id. If several bills
        // list the same object, the last row read wins.
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(16);
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        filter.and("entryentity.relacostobject", QCP.in, calcCostObjectSet);
        filter.and("entryentity.type", QCP.equals, "finalResult");
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResultId",
                "aca_realtimecalcresult", "entryentity.relacostobject costobject,id", filter.toArray(), null);
        for (Row row : ds) {
            result.put(row.getLong("costobject"), row.getLong("id"));
        }
        return result;
    }

    // 获取本期计算结果单，按成本中心@成本对象组织
    public Map<String, DynamicObject> buildCalcResultIdMap(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        Map<String, DynamicObject> result = Maps.newHashMapWithExpectedSize(16);
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("period", QCP.equals, args.getPeriodId());
        filter.and("costobject", QCP.in, calcCostObjectSet);
        DynamicObject[] rs = BusinessDataServiceHelper.load("aca_realtimecalcresult",
                "id,costcenter.id,costobject.id,inventoryentryentity.id,inventoryentryentity.carrytype,inventoryentryentity.sourcebill," +
                        "inventoryentryentity.sourcebillentry,inventoryentryentity.invcostobject,inventoryentryentity.invproducttype," +
                        "inventoryentryentity.inventorysubelement,inventoryentryentity.inventoryqty,inventoryentryentity.inventoryamount,"
                        + "inventoryentryentity.groupfield,inventoryentryentity.groupcategoryid,"
                        + "inventoryentryentity.invoutsourcetype", filter.toArray());
        for (DynamicObject dyo : rs) {
            String costCenterId = dyo.getString("costcenter.id");
            String costObjectId = dyo.getString("costobject.id");
            String key = costCenterId + "@" + costObjectId;
            result.put(key, dyo);
        }
        return result;
    }

    /**
     * 取产品组中产品类型为A、C的分录及分配权重
     */
    public DataSet buildRelatedDataSet(RealTimeCostCalcArgs args, Set<Long> groupIds) {
        // Returns group entries of product type A or C, one row per weight sub-entry, with the
        // group-level weight and alloc type repeated on each.
        QFilter filter = new QFilter("id", QCP.in, groupIds);
        filter.and("entryentity.producttype", QCP.in, new String[]{"A", "C"});
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "productGroup", "cad_productintogroup",
                "id as groupId,entryentity.material.id as matId," +
                        "entryentity.matversion as matVerId,entryentity.auxpty as matAuxId,entryentity.producttype as productType" +
                        ",entryentity.alloctype as jointAllocType,entryentity.weight as jointWeight," +
                        "entryentity.weightentry.element as elementId,entryentity.weightentry.subelement as subElementId," +
                        "entryentity.weightentry.allocweight as allocWeight,entryentity.weightentry.fixedamt as fixedamt",
                filter.toArray(), null);
    }

    /**
     * Fills the caller's two maps and returns nothing. The key is group@material@version@aux.
     */
    public void buildMainJoinGroupMap(RealTimeCostCalcArgs args, Set<Long> productGroupIds, Map<String, BigDecimal[]> weightMap, Map<String, String> allocTypeMap) {
        DataSet productDataSet = buildRelatedDataSet(args, productGroupIds);
        for (Row row : productDataSet) {
            // row.get values are concatenated as they come, so a missing version or aux id appears
            // as the text "null" in the key.
            String key = row.getString("groupId") + "@" + row.get("matId") + "@" + row.get("matVerId") + "@" + row.get("matAuxId");
            String jointAllocType = row.getString("jointAllocType");
            BigDecimal jointWeight = row.getBigDecimal("jointWeight");
            // The group-level entry holds {jointWeight, 0}. Each weight sub-entry of the same
            // product writes the same value again.
            weightMap.put(key, new BigDecimal[]{jointWeight, BigDecimal.ZERO});
            allocTypeMap.put(key, jointAllocType);

            BigDecimal allocWeight = row.getBigDecimal("allocWeight");
            BigDecimal fixedAmt = row.getBigDecimal("fixedamt");
            // A sub-element weight adds a key with the sub-element id appended. For example, group
            // 5, material 7, version 0, aux 0 and sub-element 9 give "5@7@0@0@9", storing
            // {allocWeight, fixedamt}, with a null fixedamt stored as zero.
            if (allocWeight != null) {
                String subElementkey = key + "@" + row.getString("subElementId");
                weightMap.put(subElementkey, new BigDecimal[]{allocWeight, BigDecimalUtil.getOrZero(fixedAmt)});
            }
        }
    }

    /**
     * 获取核算账簿中维护的产品额外附加价
     */
    public Map<String, List<ProextraPriceVo>> buildProextraPriceDataSet(RealTimeCostCalcArgs args, Set<Long> sideProductIds) {
        // A price bill applies only when its period strictly surrounds the args end date. A bill
        // starting or ending exactly on that date is excluded.
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("costaccount", QCP.equals, args.getCostAccountId());
        filter.and("startdate", "<", args.getEndDate());
        filter.and("enddate", ">", args.getEndDate());


        filter.and("material.id", QCP.in, sideProductIds);


        DynamicObject[] dyoColl = BusinessDataServiceHelper.load("aca_proextraprice",
                "material.id,matversion,auxpty.id,manuorg.id,costcenter.id,entryentity.id,entryentity.element,entryentity.subelement," +
                        "entryentity.subelement.type,entryentity.price",filter.toArray());

        Map<String, List<ProextraPriceVo>> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyo : dyoColl) {
            // 取物料、辅助属性、工厂、成本中心
            String matId = dyo.getString("material.id");
            String matversion = dyo.getString("matversion");
            String auxptyId = dyo.getString("auxpty.id");
            String manuorgId = dyo.getString("manuorg.id");
            String costcenterId = dyo.getString("costcenter.id");

            // 空值统一设置为0
            matversion = matversion == null ? "0" : matversion;
            auxptyId = auxptyId == null ? "0" : auxptyId;
            manuorgId = manuorgId == null ? "0" : manuorgId;
            costcenterId = costcenterId == null ? "0" : costcenterId;

            List<ProextraPriceVo> entryValue = new ArrayList<>(10);

            // 取产品附加价子分录
            DynamicObjectCollection dynEntrys = dyo.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynEntry : dynEntrys) {
                ProextraPriceVo vo = new ProextraPriceVo();
                vo.setElement(dynEntry.getLong("element.id"));
                vo.setSubelement(dynEntry.getLong("subelement.id"));
                vo.setSubelementType(dynEntry.getString("subelement.type"));
                vo.setPrice(dynEntry.getBigDecimal("price"));
                entryValue.add(vo);
            }

            // For material 7 with only a cost center 20, the key is "7@0@0@0@20". A later bill
            // with the same dimensions replaces the earlier list.
            result.put(matId + "@" + matversion + "@" + auxptyId + "@" + manuorgId + "@" + costcenterId, entryValue);
        }

        return result;
    }



    /**
     * Maps each source bill entry to the factned bill number within the inclusive bookdate range.
     * There is no billstatus filter here, and the last row read wins when an entry has several
     * bills.
     */
    public Map<Long, String> buildFactEntryNumberMap(RealTimeCostCalcArgs args, Set<Long> entryIds) {
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("appnum", QCP.equals, "aca");
        filter.and("bookdate", QCP.large_equals, args.getStartDate());
        filter.and("bookdate", QCP.less_equals, args.getEndDate());
        filter.and("sourcebillentry", QCP.in, entryIds);
        String selectFields = "sourcebillentry as srcEntryId,billno";

        DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "fact",
                "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        Map<Long, String> map = Maps.newHashMapWithExpectedSize(16);
        for (Row row : factned) {
            map.put(row.getLong("srcEntryId"), row.getString("billno"));
        }
        return map;
    }

    /**
     * Maps cost-object id to its name. The DataSet is closed after it has been read.
     */
    public Map<Long, String> buildCostObjectNameMap(Set<Long> costObjectIds) {
        DataSet matDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costObjectNumber",
                "cad_costobject", "id,billno,name",
                new QFilter[]{new QFilter("id", QCP.in, costObjectIds)}, null);
        Map<Long, String> map = Maps.newHashMapWithExpectedSize(16);
        for (Row row : matDs) {
            map.put(row.getLong("id"), row.getString("name"));
        }
        matDs.close();
        return map;
    }

    /**
     * Groups cost-object names by cost center, one set of names per center id. The billno column
     * is selected but not read.
     */
    public Map<Long, Set<String>> buildCostObjectNumberSet(Set<Long> costObjectIds) {
        DataSet matDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costObjectNumber",
                "cad_costobject", "id,costcenter,billno,name",
                new QFilter[]{new QFilter("id", QCP.in, costObjectIds)}, null);
        Map<Long, Set<String>> map = Maps.newHashMapWithExpectedSize(16);
        for (Row row : matDs) {
            Long costcenterId = row.getLong("costcenter");
            Set<String> costobjectNums = map.computeIfAbsent(costcenterId, t -> Sets.newHashSetWithExpectedSize(10));
            costobjectNums.add(row.getString("name"));
        }
        return map;
    }

    /**
     * BOM成本配置
     * 按成本类型、主物料、辅助属性取BOM成本配置及成本BOM，计算子物料单位耗用量，并关联成本对象
     */
    public DataSet buildBomSettingDataSet(RealTimeCostCalcArgs args, DataSet bomMainJoinCostObjectDs) {
        // Returns null when there are no cost objects to match. Callers must handle a null result
        // here and from buildBomDataSet.
        if (bomMainJoinCostObjectDs == null || bomMainJoinCostObjectDs.isEmpty()) {
            return null;
        }

        Set<Long> mainMatSet = new HashSet<>(16);
        Set<Long> mainAuxptySet = new HashSet<>(16);
        // Reads a copy so that bomMainJoinCostObjectDs can still be joined below. Materials and
        // aux properties are collected as separate sets, so the pairing comes only from the final
        // join.
        for (Row row : bomMainJoinCostObjectDs.copy()) {
            Long material = row.getLong("material");
            Long auxpty = row.getLong("auxpty");
            mainMatSet.add(material);
            mainAuxptySet.add(auxpty);
        }
        Set<Long> costTypeSet = args.getCostTypeSet();
        DataSet bomDataSet = buildBomDataSet(args,costTypeSet,mainMatSet,mainAuxptySet);
        if(bomDataSet!=null){
            // Each BOM line joins to every cost object with the same material and aux property and
            // takes that object's costObjectId.
            return bomDataSet.join(bomMainJoinCostObjectDs).on("material", "material").on("auxpty", "auxpty")
                    .select(bomDataSet.getRowMeta().getFieldNames(), new String[]{"costObjectId"}).finish();
        }
        return null;
    }

    /**
     * BOM settings must match one of the cost types gathered by buildProallocstdMap, along with
     * the material and aux property, enable "1" and status "C".
     */
    private DataSet buildBomDataSet(RealTimeCostCalcArgs args, Set<Long> costTypeSet, Set<Long> mainMatSet, Set<Long> mainAuxptySet) {
        QFilter costTypeQf = new QFilter("costtype", QCP.in, costTypeSet);
        QFilter materialQf = new QFilter("material", QCP.in, mainMatSet);
        QFilter auxptyQf = new QFilter("auxprop", QCP.in, mainAuxptySet);
        QFilter enableQf = new QFilter("enable", QCP.equals, "1");
        QFilter statusQf = new QFilter("status", QCP.equals, "C");

        DataSet bomSettingDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE +  "bomsetting",
                "cad_bomsetting",
                "costtype,material,auxprop,bom,considersubmaterialloss subMatLoss,lossrateformula,considervalidperiod validPeriod",
                new QFilter[]{costTypeQf, materialQf, auxptyQf, enableQf, statusQf},
                "id desc");

        // Returns null when no setting matches, so nothing further is queried.
        if(bomSettingDs==null || bomSettingDs.isEmpty()){
            return null;
        }
        Set<Long> bomSet = new HashSet<>(16);
        DataSet bomSettings = bomSettingDs.copy();
        // Reads a copy so that bomSettingDs can still be joined with the BOMs afterwards.
        for (Row bomSetting : bomSettings) {
            long bom = bomSetting.getLong("bom");
            bomSet.add(bom);
        }

        if(!bomSet.isEmpty()){
            QFilter idQf = new QFilter("id", QCP.in, bomSet);
            // Loads the cost BOMs behind the settings. The inner join then pairs each setting with
            // the lines of its BOM, keeping the setting's cost type, loss flags and formula.
            DataSet bomDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "bom",
                    "cad_costbom",
                    "id,number,material,material.name matName,auxproperty auxpty,entry.entrymaterial subMaterialId," +
                            "entry.entrymaterial.name subMatName,entry.entryauxproperty subauxpty," +
                            "entry.entryqtynumerator fz,entry.entryqtydenominator fm,entry.entryfixscrap" +
                            " gdshl,entry.entryscraprate bdshl,entry.entryvaliddate effectDate,entry.entryinvaliddate validDate,entry.entryqtytype qtytype",
                    new QFilter[]{idQf},
                    "id desc");
            // 按BOM关联BOM成本配置与成本BOM

            DataSet middleDs = bomSettingDs
                    .join(bomDataSet, JoinType.INNER).on("bom", "id")
                    .select(new String[]{"costtype", "subMatLoss","lossrateformula", "validPeriod"},
                            new String[]{"number", "material", "matName", "auxpty", "subMaterialId", "subMatName",
                                    "subauxpty", "fz", "fm", "gdshl", "bdshl", "effectDate", "validDate", "qtytype"})
                    .finish();
            if (middleDs == null || middleDs.isEmpty()) {
                return null;
            }

            // Collects the sub-material, aux and manufacturing-org details used to look up
            // sub-elements. Each entry is stamped with the current time, and the version slot is
            // fixed at 0.
            Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> matInformationSet = new HashSet<>(64);
            Date endDate = args.getEndDate();

            List<Object[]> dataTable = new ArrayList<>();

            for (Row row : middleDs) {
                // Slots: 0 cost type, 1 material, 2 aux, 3 sub-material, 4 sub-aux, 5 unit
                // quantity, 6 sub-element (filled after the lookup), 7 sub-material name. They
                // must match the field order in createBomRsDs.
                Object[] columns = new Object[8];
                columns[0] = row.getLong("costtype");
                columns[1] = row.getLong("material");
                columns[2] = row.getLong("auxpty");
                columns[3] = row.getLong("subMaterialId");
                columns[4] = row.getLong("subauxpty");
                // The lookup tuple is added before the zero-denominator and validity checks, so
                // skipped lines are still looked up.
                matInformationSet.add(new Tuple<>(new FourTuple<>(row.getLong("subMaterialId"), 0L, row.getLong("subauxpty"),args.getManuOrgId()), TimeServiceHelper.now()));
                Boolean subMatLoss = row.getBoolean("subMatLoss");
                Boolean validPeriod = row.getBoolean("validPeriod");
                String lossRateFormula = row.getString("lossrateformula");
                Date effectDate = row.getDate("effectDate");
                Date validDate = row.getDate("validDate");
                String qtyType = row.getString("qtytype");
                BigDecimal fz = row.getBigDecimal("fz");
                BigDecimal fm = row.getBigDecimal("fm");
                BigDecimal gdshl = row.getBigDecimal("gdshl");
                BigDecimal bdshl = row.getBigDecimal("bdshl");
                // A zero denominator is logged against the calc log and the line is skipped.
                // Otherwise unitQty is numerator divided by denominator at 10 decimals: numerator
                // 3 and denominator 4 give 0.75.
                if (BigDecimal.ZERO.compareTo(fm) == 0) {
                    String errStr = String.format(ResManager.loadKDString("计算子物料单位耗用量失败，成本BOM“%1$s”组件物料“%2$s”分母设置为零。", "RealTimeCostCalcDataInputFactory_6",
                                    "macc-aca-algox", new Object[0]),
                            row.getString("number"), row.getString("subMatName"));
                    RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), 0L, errStr);
                    continue;
                }

                // 计算子物料单位耗用量
                BigDecimal unitQty = fz.divide(fm, 10, RoundingMode.HALF_UP);
                // 考虑损耗
                if (subMatLoss) {
                    // With loss considered and quantity type A, formula "2" divides by (1 − rate)
                    // and any other formula multiplies by (1 + rate). For 0.75 and a rate of 0.2,
                    // the results are 0.9375 and 0.9.
                    if ("A".equals(qtyType)) {
                        //公式类型：2-除法公式，其他为乘法公式
                        if("2".equals(lossRateFormula)){
                            unitQty = unitQty.divide(BigDecimal.ONE.subtract(bdshl), 10, RoundingMode.HALF_UP);
                        }else{
                            unitQty = unitQty.multiply(BigDecimal.ONE.add(bdshl)).setScale(10, RoundingMode.HALF_UP);
                        }
                    } else if ("B".equals(qtyType)) {
                        // Types B and C add the fixed scrap quantity: 0.75 plus 0.1 gives 0.85.
                        unitQty = unitQty.add(gdshl);
                    }else if("C".equals(qtyType)){
                        unitQty =  unitQty.add(gdshl);
                    }
                }
                columns[5] = unitQty;

                // 判断是否在有效期内
                if (validPeriod) {
                    // When validity is enforced, the end date must fall strictly after the
                    // effective date and strictly before the invalid date. A line whose dates fall
                    // exactly on the end date is logged and skipped.
                    boolean afterEffect = endDate.after(effectDate);
                    boolean beforeValid = endDate.before(validDate);
                    if (!afterEffect || !beforeValid) {
                        logger.info("成本BOM编号{}组件物料{}生效期不包含成本账簿当期期间的结束时间,跳过。", row.getString("number"), row.getString("subMatName"));
                        continue;
                    }
                }
                // 填充子物料名称
                columns[7] = row.getString("subMatName");
                dataTable.add(columns);
            }
            // 获取子物料对应的成本要素和子要素
            Map<String, String> acaSubEleMap = getAcaSubElementByOrg(args.getOrgId(), matInformationSet);
            // Each remaining line gets its sub-element from the lookup map. When the map is null
            // or empty, every line is logged and removed.
            Iterator<Object[]> iterator = dataTable.iterator();
            // 通过物料和辅助属性获取成本要素和子要素
            while (iterator.hasNext()) {
                Object[] row = iterator.next();
                Object subMat = row[3];
                Object subMatAuxpty = row[4];
                if (acaSubEleMap == null || acaSubEleMap.isEmpty()) {
                    String msg = String.format(ResManager.loadKDString("未找到子项物料“%s”对应的成本要素和子要素。", "RealTimeCostCalcDataInputFactory_7",
                            "macc-aca-algox", new Object[0]), row[7]);
                    RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), 0L, msg);
                    iterator.remove();
                } else {
                    // The key is orgId@ followed by AcaMatAllocHelper.getStrKey of the
                    // sub-material, version 0, sub-aux and manufacturing org, matching the tuples
                    // sent to the lookup. A line with no entry is logged and removed.
                    String strKey = args.getOrgId() + "@" + AcaMatAllocHelper.getStrKey(String.valueOf(subMat), 0L, Long.parseLong(String.valueOf(subMatAuxpty)),args.getManuOrgId(),null);
                    String matIdToPair = acaSubEleMap.get(strKey);
                    if (StringUtils.isEmpty(matIdToPair)) {
                        logger.info("获取成本子要素的key" + strKey);
                        String msg = String.format(ResManager.loadKDString("未找到子项物料“%s”对应的成本要素和子要素。", "RealTimeCostCalcDataInputFactory_7",
                                "macc-aca-algox", new Object[0]), row[7]);
                        RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), 0L, msg);
                        iterator.remove();
                        continue;
                    }
                    // The value is split on "@", and its second part is stored as the sub-element
                    // id in slot 6. createBomRsDs then builds the result DataSet from the
                    // remaining rows.
                    String[] split = matIdToPair.split("@");
                    row[6] = Long.valueOf(split[1]);
                }
            }
            // 生成结果数据集
            return createBomRsDs(dataTable);
        } else {
            return null;
        }
    }

    /**
     * Calls the SubElementAndMatService through DispatchServiceHelper and casts the returned
     * object to a String map.
     */
    private Map<String, String> getAcaSubElementByOrg(Long orgId, Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> matInformationSet) {
        Map<String, String> matIdToPairMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService", "getAcaSubElementByOrg", new Object[]{/* 业务组织id */ orgId,  /* 物料信息集合 */ matInformationSet, "0"});

        return matIdToPairMap;
    }

    /**
     * Field order mirrors the slots filled in buildBomDataSet. Grouping on every other field sums
     * unitQty, so two lines of the same sub-material with 0.5 and 0.25 become one row of 0.75.
     */
    private DataSet createBomRsDs(List<Object[]> dataTable) {
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("costtype", DataType.LongType));
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("auxpty", DataType.LongType));
        fields.add(new Field("subMaterialId", DataType.LongType));
        fields.add(new Field("subauxpty", DataType.LongType));
        fields.add(new Field("unitQty", DataType.BigDecimalType));
        fields.add(new Field("subelement",DataType.LongType));
        fields.add(new Field("subMatName",DataType.StringType));
        return Algo.create(ALGOKEY_PRE + "bomRs")
                .createDataSet(dataTable.iterator(), new RowMeta(fields.toArray(new Field[0])))
                .groupBy(new String[]{"costtype", "material","auxpty","subMaterialId","subauxpty","subelement","subMatName"})
                .sum("unitQty")
                .finish();

    }

    /**
     * 拼装成类似bom物料的组成结构
     */
    public DataSet buildAssemblyDataSet(RealTimeCostCalcArgs args, DataSet mainJoinSideCostobjectCopyDs) {
        // Returns null for a null or empty input, and also when either order query below returns
        // nothing.
        if (mainJoinSideCostobjectCopyDs==null || mainJoinSideCostobjectCopyDs.isEmpty()) {
            return null;
        }
        Set<Long> proBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> proOmBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> proMainAndJoinBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> proOmMainAndJoinBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        DataSet costobjectProIdCopyDs = mainJoinSideCostobjectCopyDs.copy();
        // Order entries are split by isoutsource. Only Boolean.FALSE counts as own production;
        // true or null go to the outsourced sets. All rows feed the stock-quantity sets, and only
        // type "C" rows feed the component sets.
        for (Row row : costobjectProIdCopyDs) {
            Long probill = row.getLong("probill");
            if(Boolean.FALSE.equals(row.getBoolean("isoutsource"))){
                if("C".equals(row.getString("producttype"))){
                    proBillEntrySet.add(probill);
                }
                proMainAndJoinBillEntrySet.add(probill);
            }else{
                if("C".equals(row.getString("producttype"))) {
                    proOmBillEntrySet.add(probill);
                }
                proOmMainAndJoinBillEntrySet.add(probill);
            }
        }

        // Stock quantities are read for the main and related entries, while component demand is
        // read only for the main entries.
        DataSet proComDataSet = buildComAssemblyDataSet(proMainAndJoinBillEntrySet,proOmMainAndJoinBillEntrySet);
        DataSet proDetailDataSet = buildDetailAssemblyDataSet(proBillEntrySet,proOmBillEntrySet);
        if(proDetailDataSet==null || proComDataSet==null){
            return null;
        }
        // Filters a copy so that the input can still be joined with the order stock quantities
        // below.
        DataSet mainCostobjectDs = mainJoinSideCostobjectCopyDs.copy().filter("producttype='C'");
        // Each cost object takes the stock quantity of its order entry, and the quantities are
        // summed per mainCostobjectId. For example, a main entry of 100 and a related entry of 20
        // give 120.
        DataSet mftOrderStockDs = mainJoinSideCostobjectCopyDs
                .leftJoin(proComDataSet).on("probill", "entryid")
                .select(mainJoinSideCostobjectCopyDs.getRowMeta().getFieldNames(), new String[]{"stockqty"}).finish()
                .groupBy((new String[]{"mainCostobjectId"})).sum("stockqty").finish();

        // The summed quantity is attached to each main row, which keeps its own probill for the
        // component join.
        DataSet mainJoinSideCostobjectStockDs = mainCostobjectDs
                .leftJoin(mftOrderStockDs).on("mainCostobjectId", "mainCostobjectId")
                .select(new String[]{"mainCostobjectId","probill"}, new String[]{"stockqty"}).finish();

        // 只有辅助属性影响价格的物料才保留辅助属性，否则设置为0
        Set<Long> materialIds = Sets.newConcurrentHashSet();
        // Collects the non-empty sub-materials of the component lines from a copy, so that
        // proDetailDataSet can still be joined afterwards.
        DataSet proCopyDataSet = proDetailDataSet.copy();
        for (Row row : proCopyDataSet) {
            Long subMaterialId = row.getLong("subMaterialId");
            if(!CadEmptyUtils.isEmpty(subMaterialId)){
                materialIds.add(subMaterialId);
            }
        }
        DataSet auxAffectMatDs = getAffectPriceDs(materialIds);
        // The sub-aux property is kept only for materials returned by getAffectPriceDs and is set
        // to 0 for all others. The lines are then regrouped, so two lines of one material that
        // differ only in an ignored aux property sum into one.
        proDetailDataSet = proDetailDataSet.leftJoin(auxAffectMatDs).on("subMaterialId", "effectpricemat")
                .select(new String[]{"orderentryid", "subMaterialId","useqty",
                        "case when effectpricemat>0 then subauxpty else 0L end subauxpty"}).finish()
                .groupBy(new String[]{"orderentryid", "subMaterialId","subauxpty"}).sum("useqty").finish();

        // Component lines join the main rows through probill = orderentryid. Each result row gives
        // the main cost object, its summed stock quantity and one sub-material with its demand.
        DataSet resultDs = mainJoinSideCostobjectStockDs
                .join(proDetailDataSet).on("probill", "orderentryid")
                .select(new String[]{"mainCostobjectId costObjectId", "stockqty", "subMaterialId", "subauxpty", "useqty"}).finish();
        return resultDs;
    }

    /**
     * 影响物料成本辅助属性值的物料
     */
    private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
        // Returns distinct ids of materials that use aux properties and have an aux entry flagged
        // as affecting price.
        QFilter filter = new QFilter("id",QCP.in,materialIdSet);
        filter.and("isuseauxpty", QCP.equals, true);
        filter.and("auxptyentry.isaffectprice", QCP.equals, true);
       return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mat", "bd_material",
                "id as effectpricemat", new QFilter[]{filter}, null).distinct();
    }

    /**
     * Queries pom_mftorder for own entries and om_mftorder for outsourced ones, skipping a query
     * when its set is empty. Both results are unioned when present, and null is returned when both
     * sets are empty.
     */
    public DataSet buildComAssemblyDataSet(Set<Long> proBillEntrySet, Set<Long> proOmBillEntrySet) {
        DataSet mftStockDs = null;
        DataSet mftOmStockDs = null;
        if (!proBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", QCP.in, proBillEntrySet);
            mftStockDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftOrder", "pom_mftorder",
                    "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS materialId,treeentryentity.baseqty AS stockqty",
                    new QFilter[]{entryIdQf}, null);
        }
        if (!proOmBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", QCP.in, proOmBillEntrySet);
            mftOmStockDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftOrder", "om_mftorder",
                    "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS materialId,treeentryentity.baseqty AS stockqty",
                    new QFilter[]{entryIdQf}, null);
        }
        if (mftStockDs != null && mftOmStockDs != null) {
            return DataSetHelper.union(mftStockDs, mftOmStockDs);
        } else if (mftStockDs != null) {
            return mftStockDs;
        } else if (mftOmStockDs != null) {
            return mftOmStockDs;
        }
        return null;
    }

    /**
     * Reads component demand the same way from pom_mftstock and om_mftstock, and returns null when
     * both sets are empty.
     */
    public DataSet buildDetailAssemblyDataSet(Set<Long> proBillEntrySet, Set<Long> proOmBillEntrySet) {
        DataSet assemblyDataSet = null;
        DataSet omAssemblyDataSet = null;
        if (!proBillEntrySet.isEmpty()) {
            QFilter orderEntryQf = new QFilter("orderentryid", QCP.in, proBillEntrySet);
            String selectSql = "orderentryid,stockentry.materielmasterid AS subMaterialId,stockentry.childauxpropertyid subauxpty,stockentry.demandqty AS useqty";
            // iscannegative is selected only when the entity defines it, so the query names only
            // properties that exist. Rows are then passed through dealNegativeQty.
            boolean ne = isContainsProperty("pom_mftstock","iscannegative");
            if(ne){
                selectSql += ",stockentry.iscannegative iscannegative";
            }
            assemblyDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftStock", "pom_mftstock",
                    selectSql, new QFilter[]{orderEntryQf}, null);
            if(ne){
                assemblyDataSet = dealNegativeQty(assemblyDataSet);
            }
        }
        if (!proOmBillEntrySet.isEmpty()) {
            String selectSql = "orderentryid,stockentry.materielmasterid AS subMaterialId,stockentry.childauxpropertyid subauxpty,stockentry.demandqty AS useqty";
            boolean ne = isContainsProperty("om_mftstock","iscannegative");
            if(ne){
                selectSql += ",stockentry.iscannegative iscannegative";
            }
            QFilter orderEntryQf = new QFilter("orderentryid", QCP.in, proOmBillEntrySet);
            omAssemblyDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftStock", "om_mftstock",
                    selectSql, new QFilter[]{orderEntryQf}, null);
            if(ne){
                omAssemblyDataSet = dealNegativeQty(omAssemblyDataSet);
            }
        }
        if (assemblyDataSet != null && omAssemblyDataSet != null) {
            return DataSetHelper.union(assemblyDataSet, omAssemblyDataSet);
        } else if (assemblyDataSet != null) {
            return assemblyDataSet;
        } else if (omAssemblyDataSet != null) {
            return omAssemblyDataSet;
        }
        return null;
    }

    /**
     * Looks up the entity type in the metadata cache and reports whether it declares the named
     * property.
     */
    private boolean isContainsProperty(String meta, String property) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(meta);
        IDataEntityProperty per = mainEntityType.findProperty(property);
        return per!=null;
    }

    /**
     * Replaces useqty with its negation where iscannegative is true and drops the flag column. For
     * example, 5 with the flag set becomes −5.
     */
    private DataSet dealNegativeQty(DataSet ds ){
        List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        fieldNames.remove("useqty");
        fieldNames.remove("iscannegative");
        fieldNames.add("case when iscannegative=true then -useqty else useqty end as useqty");
        return ds.select(fieldNames.toArray(new String[0]));
    }

    /**
     * Sub-elements of type "001" or "002" with their id and type.
     */
    public DataSet buildSubElementTypeDataSet() {
        QFilter qfType = new QFilter("type", QCP.in, new String[] { "001", "002" });
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "SubElementTypeDataSet",
                "cad_subelement", "id,type as subElementType",
                new QFilter[] { qfType }, null);
    }

    /**
     * 通过质量分级Id统一获取质量分级物料
     */
    public DynamicObjectCollection getGradeProductsByIds(Set<Long> gradeGroupIds) {
        // A group counts as active when its effective date is on or before now and its expiry date
        // is after now.
        Date nowTime = new Date();
        QFilter filter = new QFilter("id", QCP.in, gradeGroupIds);
        filter.and("grouptype", QCP.equals, "2");
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, true);
        filter.and("effectdate", QCP.less_equals, nowTime);
        filter.and("expdate", QCP.large_than, nowTime);
        return QueryServiceHelper.query("cad_productintogroup",
                "id,groupfield,srcfield,entryentity.material as matid,entryentity.groupcategory as groupcategory,entryentity.auxpty as auxpty,entryentity.weight as weight",
                new QFilter[] { filter });
    }

    /**
     * Fills three caller maps from the grade groups: material to group field, material@category
     * (or material@aux) to weight, and group field to source field.
     */
    public void buildGradeProductByGroupIds(Set<Long> gradeGroupIds, Map<Long, String> matGroFieMap, Map<String, BigDecimal> matCateMap,
            Map<String, String> srcFieldMap) {
        DynamicObjectCollection dynamicObjects = getGradeProductsByIds(gradeGroupIds);
        if (!dynamicObjects.isEmpty()) {
            // The two fixed source-field mappings are added only when at least one grade row
            // exists.
            srcFieldMap.put("bd_auxproperty", "auxpty");
            srcFieldMap.put("bd_invtype", "invtype");
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long matId = dynamicObject.getLong("matid");
                String groupField = dynamicObject.getString("groupfield");
                String srcField = dynamicObject.getString("srcfield");
                long groupCategoryId = dynamicObject.getLong("groupcategory");
                long auxId = dynamicObject.getLong("auxpty");
                BigDecimal weight = dynamicObject.getBigDecimal("weight");
                // The first non-empty source field seen for a group field is kept, and later ones
                // are ignored.
                if (!srcFieldMap.containsKey(groupField) && !CadEmptyUtils.isEmpty(srcField))
                    srcFieldMap.put(groupField, srcField);
                // When a material appears in several groups, the last group field read wins.
                matGroFieMap.put(matId, groupField);
                // For the aux-property group field, the weight key uses the aux id; for all others
                // it uses the category id. For example, material 7 with aux 3 gives "7@3".
                if (groupField.equals("bd_auxproperty")) {
                    matCateMap.put(matId + "@" + auxId, weight);
                } else {
                    matCateMap.put(matId + "@" + groupCategoryId, weight);
                }
            }
        }
    }

    /**
     * 获取盘点对账方式，未配置时取qty
     */

    public String getInventoryMode(RealTimeCostCalcArgs args) {
        // Returns the checktype of the org's check setting, or "qty" when none exists.
        QFilter[] filters = { new QFilter("org", QCP.equals, args.getOrgId()) };
        DynamicObject dyCheckSetting = QueryServiceHelper.queryOne("aca_checksetting", "checktype", filters);
        return dyCheckSetting != null ? dyCheckSetting.getString("checktype") : "qty";
    }

    /**
     * 取本期原材料库存调整数据
     */
    public DataSet buildInventoryAllocData(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Sums calqty per cost center, cost object, material and aux property for the current
        // period.
        QFilter[] filters = { new QFilter("org", QCP.equals, args.getOrgId()),
                new QFilter("costaccount", QCP.equals, args.getCostAccountId()),
                new QFilter("period", QCP.equals, args.getPeriodId()),
                new QFilter("costobject", QCP.in, calcCostObjectSet) };
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE, "aca_terminalwipmatallco",
                "costobject.costcenter costCenterId,costobject costObjectId,material matId,auxpty,calqty inventValue",
                filters, null);
        ds = ds.groupBy(new String[] { "costCenterId", "costObjectId", "matId", "auxpty" }).sum("inventValue").finish();
        return ds;
    }

    /**
     * 获取二开质量分级字段
     */
    public Set<String> getSecondDevGradeField(RealTimeCostCalcArgs args) {
        // Returns the source fields of active grade groups other than the inventory-type and
        // aux-property ones. Here the effective date must be before now and the expiry date on or
        // after now.
        Set<String> set = new HashSet<>(3);
        QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, "1");
        filter.and("grouptype", QCP.equals, "2");
        filter.and("groupfield", QCP.not_in, Sets.newHashSet("bd_invtype", "bd_auxproperty"));
        filter.and("effectdate", QCP.less_than, new Date());
        filter.and("expdate", QCP.large_equals, new Date());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_productintogroup", "srcfield",
                new QFilter[] { filter });
        if (!dynamicObjects.isEmpty()) {
            // A source field is kept only when cad_factnedoutputbill declares it, so that a set
            // passed as secFields to buildFactnedoutputDataSet names only properties the bill has.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_factnedoutputbill");
            for (DynamicObject dynamicObject : dynamicObjects) {
                String srcField = dynamicObject.getString("srcfield");
                if (!CadEmptyUtils.isEmpty(srcField)) {
                    DynamicProperty property = mainEntityType.getProperty(srcField);
                    if (property != null) {
                        set.add(srcField);
                    }
                }

            }
        }
        return set;
    }




}
