package kd.macc.aca.algox.costcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.algo.input.OrmInput;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.action.ActCalcAction;
import kd.macc.aca.algox.costcalc.action.DebugInfoMsgHandler;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 算法原语编写类
 **/
public class ActCostCalcDataInputFactory {

    /**
     * Prefix for the algo keys handed to queryDataSet and Algo.create; some queries use it bare
     * and others append a suffix such as "bom" or "mftOrder".
     */
    private static final String ALGOKEY_PRE = "ActCostCalcInput-";

    /**
     * Eighteen placeholders. buildCalcConversionDetail fills them in exactly this column order, so
     * adding or moving a column here means changing that Object[] as well.
     */
    private static final String INSERT_CONVDETAIL_ENTRY_SQL = "INSERT INTO t_aca_calcresultconventry ("
            + "FId,FEntryId,fseq,fconvsrcbillid,fconvsrcbillentryid,fconvcostobjectid,fconvproducttype,fconvelementid,"
            + "fconvsubelementid,fconvoutsourcetype,fconvsubmatid,fconvsubmatverid,fconvsubauxptyid,fconvproqty,fconvqty,fconvamt,"
            + "fconvgroupfield,fconvgroupcategoryid"
            + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Thirteen placeholders, filled by the Object[] built in the four-argument
     * buildCalcInCostParam. Note that fsourcebillentryid comes before fsourcebillid, and the array
     * follows that order.
     */
    private static final String INSERT_INVENTRY_ENTRY_SQL = "insert into t_aca_calcresultinventry "
            + "(fid, fentryid, fsourcebillentryid, fsourcebillid, "
            + "finventoryamount, finventoryqty, "
            + "finventorysubeleid, finvcostobjectid, finvproducttype, "
            + "finvoutsourcetype, fgroupfield, fgroupcategoryid, fcarrytype"
            + ") " + "values" + "(?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /** 日志记录 */
    private static final Log logger = LogFactory.getLog(ActCalcAction.class);

    /**
     * 根据条件获取主产品数据
     * @param orgId
     * @param mainCostobjectIds
     * @param productTypes
     * @return DataSet
     */
    public DataSet getMainJoinSideCostobjDsFromMainId(Long orgId, Set<Long> mainCostobjectIds, String[] productTypes) {
        // The query exposes id both as mainCostObjectId and as costObjectId, and costcenter also
        // as mainCostCenterId, so a main object row already has the same shape as the joined
        // related rows built later.
        QFilter filter = new QFilter("id", "in", mainCostobjectIds);
        DataSet mainCostobjectDs = QueryServiceHelper.queryDataSet("CalCadCostobject", "cad_costobject",
                "costcenter,costcenter mainCostCenterId,id mainCostObjectId,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,material.number AS materialnumber,material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource",
                filter.toArray(), null);
        // When "C" is among the requested product types, mainCostobjectDs is needed again for the
        // final union, so the group filter runs on a copy. Otherwise the original is consumed
        // here. Only rows with productgroup > 0 take part in the related-object search.
        DataSet mainJoinSideDs = null;
        //联副产联产品查询相关
        if(Arrays.asList(productTypes).contains("C")){
            mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
        }else{
            mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");
        }
        Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
        // Iterating a copy keeps mainJoinSideDs usable for the joins below. Each row adds to both
        // sets, so both sets are empty only when no main object has a product group.
        for(Row row : mainJoinSideDs.copy()){
            productgroupIds.add(row.getLong("productgroup"));
            poNos.add(row.getString("srcbillnumber"));
        }
        DataSet relaCostobjectDs = null;
        // With no grouped main objects there is nothing to relate, and the empty filtered set is
        // returned as is (or with the main objects appended when "C" was requested).
        if (productgroupIds.isEmpty() && poNos.isEmpty()) {
            relaCostobjectDs = mainJoinSideDs;
        } else{
            // "C" is removed from the searched types so the main objects themselves are not
            // fetched a second time as related objects. For example, types {A, B, C} search for A
            // and B only.
            List<String> productTypeList = new ArrayList<>();
            productTypeList.addAll(Arrays.asList(productTypes));
            productTypeList.remove("C");
            // Group and source bill number are filtered as independent sets here. The pairing of a
            // related object with its own main object is enforced afterwards by the joins.
            QFilter relaFilter = new QFilter("org", "=", orgId);
            relaFilter.and("productgroup", "in", productgroupIds);
            relaFilter.and("srcbillnumber", "in", poNos);
            relaFilter.and("producttype", "in", productTypeList);

            relaCostobjectDs = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject",
                    "biztype,costcenter,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,material.number AS materialnumber,material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource,mainproobj",
                    relaFilter.toArray(), null);
            // Related objects with mainproobj = 0 carry no direct link to a main object, so they
            // are matched by product group plus source bill number instead of by id.
            DataSet notHasRelaMainDs = relaCostobjectDs.copy().filter("mainproobj=0");
            // 获取合并后的数据集（relaCostobjectDs 和 mainJoinSideDs 的合并）
            if (!notHasRelaMainDs.isEmpty()){
                // The inner join takes the main object's cost center and id and the related
                // object's remaining columns. biztype is kept only for the filter that follows.
                notHasRelaMainDs = mainJoinSideDs.copy().join(notHasRelaMainDs).on("productgroup", "productgroup").on("srcbillnumber", "srcbillnumber")
                        .select(new String[] {"mainCostCenterId","mainCostObjectId"},
                                new String[] {"costcenter","costObjectId", "billno", "srcbillnumber", "productgroup", "producttype", "material", "materialnumber", "matunitprecision", "matversion",
                                        "auxpty", "weight", "probill", "isoutsource","biztype"}).finish();
                // Rows of biztype "FL" survive only when the related object's cost center equals
                // the main one, while other biz types pass regardless. biztype is then dropped so
                // the column set matches the id-linked rows for the union.
                notHasRelaMainDs = notHasRelaMainDs.filter("biztype<>'FL' or mainCostCenterId=costcenter").removeFields(new String[]{"biztype"});
            }else{
                // null tells the union step below that there are no group-matched rows to add.
                notHasRelaMainDs = null;
            }
            // Related objects that name their main object in mainproobj are joined on that id.
            // Example: main 100 (group 7, bill "MO1"), related 101 with mainproobj 100 joins here,
            // and related 102 with mainproobj 0 in group 7 and bill "MO1" joins above. The result
            // holds (100, 101) and (100, 102).
            relaCostobjectDs = mainJoinSideDs.join(relaCostobjectDs).on("mainCostObjectId", "mainproobj").select(new String[] {"mainCostCenterId","mainCostObjectId"},
                    new String[] {"costcenter","costObjectId", "billno", "srcbillnumber", "productgroup", "producttype", "material", "materialnumber", "matunitprecision", "matversion",
                            "auxpty", "weight", "probill", "isoutsource"}).finish();
            if( notHasRelaMainDs != null ){
                relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);
            }
        }
        // For type "C" the main objects are appended as well. Each one carries its own id as both
        // mainCostObjectId and costObjectId, so the example above gains a row (100, 100).
        if(Arrays.asList(productTypes).contains("C")){
            relaCostobjectDs = DataSetHelper.union(relaCostobjectDs, mainCostobjectDs);
        }

        return relaCostobjectDs;
    }

    /**
     * Pass isCopy = true when the caller still needs ds afterwards, since iterating the DataSet
     * directly consumes it. Duplicate values collapse into one set element.
     */
    public Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        DataSet result = ds;
        if( isCopy ) {
            result = ds.copy();
        }
        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for( Row row : result ) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    /**
     * 构建关闭状态的数据集
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     *
     * <li>产品类型：C</li>
     * <li>业务类型：需要关闭的生产任务</li>
     */
    public DataSet buildCloseStatus(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Selects cost objects of biz type "RO" whose approved planned-output bill in this org's
        // "aca" app is marked closed by the end of the run's last day.
        QFilter filter = new QFilter("accountorg", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("closedatetime", "<=", DateUtils.getDayEndTime(args.getEndDate()));//关闭时间在结束日期当天结束前
        filter.and("closestatu", "=", Boolean.TRUE);
        filter.and("costobject.biztype", "=", "RO");
        filter.and("billstatus", "=", "C");
        // 处理制造组织维度
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }

        String selectFields = "costobject as costObjectId,closestatu as closestatus";
        // closestatu is fixed to TRUE by the filter, so distinct leaves at most one row per cost
        // object even when several closing bills exist.
        DataSet planned = QueryServiceHelper.queryDataSet("ActCostCalcInput-planclose",
                "cad_plannedoutputbill", selectFields,
                filter.toArray(), null).distinct();

        LogUtils.logInfo(
                args.getGetLogUniqueKey(),
                logger,
                String.format(
                        ResManager.loadKDString(
                                "【获取成本核算对象关闭状态取计划产量归集单】条件:%s",
                                "ActCostCalcDataInputFactory_16",
                                "macc-aca-algox",
                                new Object[0]),

                        filter.toString()));

        return planned;
    }

    /**
     * 构建计划产量数据集（核算对象维度归集）
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * 供参与计算的数量(proPlanQty):
     * <li>产品类型：A-联产品、B-副产品、C-联副产</li>
     * <li>适配产品类型：A、B、C</li>
     * <li>业务类型：所有的生产任务</li>
     */
    public DataSet buildPlannedoutputDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Planned output is taken from approved bills whose bizdate falls inside the run's start
        // and end dates, both ends inclusive.
        QFilter filter = new QFilter("accountorg", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("bizdate", ">=", args.getStartDate());
        filter.and("bizdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        // 处理制造组织维度
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // proFinQty is a constant zero so this set has the same quantity columns as the
        // actual-output set. billno is read but disappears in the groupBy below.
        String selectFields = "billno,costobject.costcenter as costCenterId,costobject as costObjectId,qty as proPlanQty,0.00 as proFinQty";
        DataSet planned = QueryServiceHelper
                .queryDataSet("ActCostCalcInput-plan", "cad_plannedoutputbill", selectFields, filter.toArray(),
                        null);
        // Quantities are summed per cost center and cost object. Example: two bills for object 1
        // in center 9 with qty 10 and 5 give one row with proPlanQty 15 and proFinQty 0.
        planned = planned.groupBy(new String[] {"costCenterId", "costObjectId" }).sum("proPlanQty")
                .sum("proFinQty").finish();

        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(
            ResManager.loadKDString("【取计划产量归集单】条件:%s", "ActCostCalcDataInputFactory_6", "macc-aca-algox",
                new Object[0]), filter.toString()));

        return planned;
    }

    /**
     * 构建完工入库实际产量数据集
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * @param secFields 产品分组二开字段
     * 供参与计算的数量(proFinQty)
     * <li>产品类型：A-联产品、B-副产品、C-联副产</li>
     * <li>适配产品类型：A、B、C</li>
     * <li>业务类型：所有的生产任务</li>
     */
    public DataSet buildFactnedoutputDataSet(ActCostCalcArgs args,
        Set<Long> calcCostObjectSet, Set<String> secFields) {
        // The org, date and status conditions are on the bill header, while the cost object
        // condition is on the entry lines, so only matching lines of a bill are returned.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("entryentity.costobject", "in", calcCostObjectSet);
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        // 处理制造组织维度
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // proPlanQty is a constant zero, mirroring buildPlannedoutputDataSet. The bill's own cost
        // center and warehouse are kept apart from the cost object's cost center.
        String selectFields = "sourcebill as srcBillId,sourcebillentry as srcEntryId,entryentity.costobject.srcbillnumber as mftOrderNo,entryentity.costobject.costcenter as costCenterId,"
            + "entryentity.costobject as costObjectId,entryentity.costobject.producttype as productType,"
            + "entryentity.costobject.productgroup.id as groupId,material as matId,entryentity.costobject.bomversion as matVerId,entryentity.costobject.auxpty as matAuxId,"
            + "0.00 as proPlanQty,entryentity.qty as proFinQty,srcauxpty as auxpty,invtype,gradeprodgroup,"
            //实际产品的成本中心
            + "costcenter as factedCostCenterId," + "warehouse factwarehouse";
        // The group list must name every selected column except the two summed ones, otherwise
        // those columns would be lost. The extra fields are appended to both strings. Example:
        // secFields {f1, f2} makes 17 group columns from the base 15.
        String groupField = "srcBillId,srcEntryId,productType,groupId,mftOrderNo,costCenterId,costObjectId,matId,matVerId,matAuxId,auxpty,invtype,gradeprodgroup"
                + ",factedCostCenterId,factwarehouse";
        if (secFields != null && !secFields.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",");
            for (String secField : secFields) {
                joiner.add(secField);
            }
            String field = joiner.toString();
            selectFields += "," + field;
            groupField += "," + field;
        }
        DataSet factned = QueryServiceHelper
            .queryDataSet("ActCostCalcInput-fact", "cad_factnedoutputbill", selectFields,
                filter.toArray(), null);
        // Quantities are summed per source entry and grading dimensions. Any entry lines that
        // share all group columns merge into one row.
        factned = factned.groupBy(groupField.split(",")).sum("proPlanQty").sum("proFinQty").finish();

        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(
                ResManager.loadKDString("【取完工入库归集单】条件:%s", "ActCostCalcDataInputFactory_7", "macc-aca-algox",
                    new Object[0]), filter.toString()));

        return factned;
    }

    /**
     * 构建 子工序完工入库事物id-单据体id 的 DataSet
     * @param args
     * @param factedEntryId 子工序实际入库归集单的单据体id
     * @return DataSet
     */
    public DataSet buildFactnedoutputInEntryIdDs(ActCostCalcArgs args, Set<Long> factedEntryId) {
        // Matches bills by source entry id within the run's date range, with no manufacturing-org
        // filter and no grouping, so one row comes back per entry line.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        filter.and("sourcebillentry", "in", factedEntryId);

        String selectFields = "sourcebill as srcBillId,sourcebillentry as srcEntryId,costcenter," +
                "entryentity.costobject as costObjectId" +
                ",entryentity.costobject.name as costObjectName" +
                ",entryentity.costobject.producttype as productType" +
                ",entryentity.qty as proFinQty";
        return QueryServiceHelper
                .queryDataSet("ActCostCalcInput-fact", "cad_factnedoutputbill", selectFields,
                        filter.toArray(), null);
    }

    /**
     * 构建完工入库实际产量数据集(副产品联副产品入库数据维度附加)
     * @param args
     * @param secFields
     * @return
     */
    public DataSet buildSideFactnedoutputDataSet(ActCostCalcArgs args, Set<String> secFields) {
        // Unlike buildFactnedoutputDataSet there is no cost object restriction: every approved
        // entry of product type "B" in the org and date range is read.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.costobject.producttype", "=", "B");
        // 处理制造组织维度
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        String selectFields = "sourcebill as srcBillId,sourcebillentry as srcEntryId,entryentity.costobject.srcbillnumber as mftOrderNo,entryentity.costobject.isoutsource isoutsource,entryentity.costobject.manuorg manuorgId,entryentity.costobject.costcenter as costCenterId,"
                + "entryentity.costobject as costObjectId,entryentity.costobject.producttype as productType,"
                + "entryentity.costobject.productgroup.id as groupId,material as matId,entryentity.costobject.bomversion as matVerId,entryentity.costobject.auxpty as matAuxId,"
                + "entryentity.qty as proFinQty,srcauxpty as auxpty,invtype,gradeprodgroup,"
                //实际产品的成本中心
                + "costcenter as factedCostCenterId";
        // Every selected column except proFinQty is a group column, with isoutsource and manuorgId
        // included here. The extra fields are appended below exactly as in
        // buildFactnedoutputDataSet.
        String groupField = "srcBillId,srcEntryId,isoutsource,manuorgId,productType,groupId,mftOrderNo,costCenterId,costObjectId,matId,matVerId,matAuxId,auxpty,invtype,gradeprodgroup,factedCostCenterId";
        if (secFields != null && !secFields.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",");
            for (String secField : secFields) {
                joiner.add(secField);
            }
            String field = joiner.toString();
            selectFields += "," + field;
            groupField += "," + field;
        }
        DataSet factned = QueryServiceHelper.queryDataSet("ActCostCalcInput-fact", "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        factned = factned.groupBy(groupField.split(",")).sum("proFinQty").finish();

        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(
                        ResManager.loadKDString("【取副产品完工入库归集单】条件:%s", "ActCostCalcDataInputFactory_8", "macc-aca-algox", new Object[0]),
                        filter.toString()));

        return factned;
    }

    /**
     * 查询返工和已维护的成本核算对象Set
     * (参与成本计算)
     * <li>产品类型：A-联产品、C-联副产</li>
     * <li>业务类型：所有经过【材料耗用分配】分配过材料信息的</li>
     *
     * @param args
     * @param calcCostObjectSet
     * @param reWorkPoMatSet
     * @param reWorkPoSubMatSet
     * @param reWorkNotPoSubMatSet
     * @param reWorkCostObjectSet
     */
    public void buildMaterialAllocReworkSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> reWorkPoMatSet,
                                            Set<Long> reWorkPoSubMatSet, Set<Long> reWorkNotPoSubMatSet, Set<Long> reWorkCostObjectSet) {
        // The four Set arguments are outputs and are filled in place, so callers must pass mutable
        // sets. Nothing is returned.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobejctentry", "in", calcCostObjectSet);

        // 处理制造组织维度
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // 只取返工类型的材料耗用分配单
        filter.and("isreturnitem", "=", true);

        // isrework is read from the cost object on each allocation entry, while subMatId is the
        // header material of the allocation bill.
        String selectFields = "entryentity.costobejctentry as costObjectId,entryentity.costobejctentry.isrework as isrework,entryentity.costobejctentry.material as matId,material as subMatId";
        DataSet dataset = QueryServiceHelper.queryDataSet("ActCostCalcInput-matAlloc", "aca_matalloc", selectFields,
                filter.toArray(), null);

        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("【取材料耗用分配单】返工数据查询条件:%s", "ActCostCalcDataInputFactory_9", "macc-aca-algox", new Object[0]),
                        filter.toString()));

        //考虑返工同母品维护和不同母品维护的情况
        for (Row row : dataset) {
            // A rework cost object records its own material, the consumed sub material and itself.
            // Any other rework bill records only the sub material, in the separate not-same-parent
            // set.
            if (row.getBoolean("isrework")) {
                reWorkPoMatSet.add(row.getLong("matId"));
                reWorkPoSubMatSet.add(row.getLong("subMatId"));
                reWorkCostObjectSet.add(row.getLong("costObjectId"));
            } else {
                reWorkNotPoSubMatSet.add(row.getLong("subMatId"));
            }
        }
    }

    /**
     * 构建材料领用分配数据集
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * 供参与计算的数量(proMatNum)
     * <li>产品类型：A-联产品、C-联副产品</li>
     * <li>适配产品类型：A、C</li>
     * <li>业务类型：RO-生产任务</li>
     */
    public DataSet buildMaterialAllocDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Reads allocated material bills for the run's account and period. Unlike
        // buildMaterialAllocReworkSet there is no manufacturing-org condition and return items are
        // not excluded; isReturn carries that flag instead.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobejctentry", "in", calcCostObjectSet);

        // isMfg is the constant 0 here and 1 in the overhead allocation sets, so downstream code
        // can union material and overhead rows and still tell them apart.
        String selectFields = "id,entryentity.id as entryId,entryentity.costobejctentry.costcenter as costCenterId,entryentity.costobejctentry as costObjectId,"
                + "entryentity.costobejctentry.producttype as productType,entryentity.costobejctentry.productgroup.id as groupId,entryentity.costobejctentry.srcbillnumber as mftOrderNo,"
                + "entryentity.costobejctentry.material as matId,entryentity.costobejctentry.material.baseunit.precision as matUnitPrecision,"
                + "entryentity.costobejctentry.bomversion as matVerId,entryentity.costobejctentry.auxpty as matAuxId,material as subMatId,matversion as subMatVerId,auxpty as subMatAuxId,material.baseunit.precision as subMatUnitPrecision,"
                + "entryentity.elemententry as elementId,entryentity.subelemententry as subElementId,entryentity.qty as qty,entryentity.amount as amount,"
                + "isreturnitem as isReturn,0 as isMfg,"
                // 材料耗用分配单来源是生产任务，生产任务委外类型是否委外只有两种情况：是、否
                // 是：委外 D；否：‘ ’
                + "case when entryentity.costobejctentry.isoutsource ='1' then 'D' else ' ' end as outsourcetype,"
                + "calckeycol";

        DataSet dataset = QueryServiceHelper.queryDataSet("ActCostCalcInput-matAlloc", "aca_matalloc", selectFields,
                filter.toArray(), null);

        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("【取材料耗用分配单】条件:%s", "ActCostCalcDataInputFactory_10", "macc-aca-algox", new Object[0]),
                        filter.toString()));

        return dataset;
    }

    /**
     * 构建材料领用分配子数据集(用于获取子物料详情)
     * 供参与计算的数量(proMatNum)
     * <li>产品类型：A-联产品、C-联副产品</li>
     * <li>适配产品类型：A、C</li>
     * <li>业务类型：RO-生产任务</li>
     */
    public OrmInput buildMaterialAllocSubDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Returns an OrmInput instead of running the query, so the caller decides when and how it
        // is read.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobejctentry", "in", calcCostObjectSet);

        // The cost object id is selected twice, once as relaCostObjectId. The first seven columns
        // match buildDetailPreSubCalcResultDataSet and buildAdjustSubCalcResultDataSet, so these
        // sub-detail inputs line up by name.
        String selectFields = "entryentity.costobejctentry as costObjectId,entryentity.costobejctentry as relaCostObjectId,entryentity.subelemententry as subelement,"
                + "material as subMatId,matversion as subMatVerId,auxpty as subMatAuxId,calckeycol,"
                //分配单子分录的成本项目明细
                + "entryentity.subentryentity.element selement,entryentity.subentryentity.subelement ssubelement,entryentity.subentryentity.standardamt spdcurramt" ;

        return new OrmInput("ActCostCalcInput-matAlloc", "aca_matalloc", selectFields, filter.toArray());
    }

    /**
     * 构建制造费用分配数据集
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * @return DataSet
     * 供参与计算的分摊金额:
     * <li>产品类型：A-联产品、B-副产品</li>
     * <li>适配产品类型：A、B</li>
     * <li>业务类型：RO-生产任务</li>
     */
    public DataSet buildMfgFeeAllocDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // 不限制制造组织
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        // Unlike the material query, no appnum condition and no manufacturing-org condition are
        // applied.
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobject", "in", calcCostObjectSet);

        // Sub-material columns are constant zeros and isMfg is 1, so these rows share column names
        // and order with the material-allocation and joint-mapped overhead sets.
        String selectFields = "entryentity.costobject.costcenter as costCenterId,entryentity.costobject as costObjectId,entryentity.costobject.producttype as productType,"
                + "entryentity.costobject.productgroup.id as groupId,entryentity.costobject.srcbillnumber as mftOrderNo,entryentity.costobject.material as matId,entryentity.costobject.bomversion as matVerId,entryentity.costobject.auxpty as matAuxId,"
                + "entryentity.costobject.material.baseunit.precision as matUnitPrecision,0L as subMatId,0L as subMatVerId,0L as subMatAuxId,0 as subMatUnitPrecision,"
                + "element as elementId,subelement as subElementId,entryentity.allocamt as amount,1 as isMfg,entryentity.outsourcetype as outsourcetype";

        DataSet dataset = QueryServiceHelper.queryDataSet("ActCostCalcInput-mfgAllocCo", "cad_mfgfeeallocco",
                selectFields, filter.toArray(), null);

        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(
                ResManager.loadKDString("【取制造费用分配】条件:%s", "ActCostCalcDataInputFactory_11", "macc-aca-algox", new Object[0]),
                filter.toString()));

        return dataset;
    }

    /**
     * 构建完工入库成本更新参数
     * @param args
     * @param calcInDataSet 完工入库成本数据
     * @return Map，key为calcParamList，值为按入库单据体分组的成本信息列表
     */
    public Map<String, Object> buildCalcInCostParam(ActCostCalcArgs args, DataSet calcInDataSet) {
        // Rows are grouped by srcEntryId into one parameter map each, holding the cost account,
        // the entry id as bizbillentryid and a costinfo list of outsource type, sub element and
        // cost.
        Map<String, Object> result = Maps.newHashMap();
        // 以单据体ID为key，每行记录转换为一个map为value
        Map<Long, List<Map<String, Object>>> tmpMap = Maps.newHashMapWithExpectedSize(16);
        for (Row row : calcInDataSet) {
            Long srcEntryId = row.getLong("srcEntryId");
            Long subElementId = row.getLong("subElementId");
            String outSourceType = row.getString("outsourcetype");
            BigDecimal cost = row.getBigDecimal("cost");
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("outsourcetype", outSourceType);
            map.put("costsubelement", subElementId);
            map.put("cost", cost);
            // Example: rows (entry 11, sub 1, cost 5), (11, 2, 3) and (12, 1, 4) give entry 11 two
            // costinfo items and entry 12 one. The output follows HashMap order, not input order.
            tmpMap.computeIfAbsent(srcEntryId, t -> Lists.newArrayList()).add(map);
        }
        // 转换到参数中
        List<Map<String, Object>> calcParamList = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : tmpMap.entrySet()) {
            Long srcEntryId = mapEntry.getKey();
            List<Map<String, Object>> list = mapEntry.getValue();
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("costaccount", args.getCostAccountId());
            map.put("bizbillentryid", srcEntryId);
            map.put("costinfo", list);
            calcParamList.add(map);
        }
        result.put("calcParamList", calcParamList);
        return result;
    }


    public Map<String, Object> buildCalcInCostParam(ActCostCalcArgs args, DataSet calcInDataSet, Map<Long, Long> calcResultMap, Set<Long> hasUpdateFactedEntryIds) {
        Map<String, Object> result = Maps.newHashMap();
        // The rows flushed per insert batch come from a background parameter, with 2000 when it is
        // not set.
        int batch = CadBgParamUtils.getCadParamForInt("calcInCostParamBat", 2000);
        // 以单据体ID为key，每行记录转换为一个map为value
        Map<Long, List<Map<String, Object>>> tmpMap = Maps.newHashMapWithExpectedSize(16);
        //入库信息
        List<Object[]> addResultEntryIds = new ArrayList<>(128);
        // 把完工入库记录写入成本核算结果的完工入库信息
        for (Row row : calcInDataSet) {
            String carrytype = row.getString("carrytype");//结转类型
            Long srcBillId = row.getLong("srcBillId");
            Long srcEntryId = row.getLong("srcEntryId");
            // 记录已更新的完工入库单据体
            hasUpdateFactedEntryIds.add(srcEntryId);
            Long subElementId = row.getLong("subElementId");
            String outSourceType = row.getString("outsourcetype");
            Long costObjectId = row.getLong("costObjectId");
            Long mainCostObjectId = row.getLong("mainCostObjectId");
            String productType = row.getString("productType");
            BigDecimal finQty = row.getBigDecimal("proFinQty");
            BigDecimal cost = row.getBigDecimal("cost");
            // Cost is rounded HALF_UP to the account's amount scale before it is both stored and
            // passed on. Example: scale 2 turns 1.005 into 1.01. A null cost stays null.
            if (cost != null) {
                cost = cost.setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            }
            String groupField = row.getString("groupfield");
            Long groupCategoryid = row.getLong("groupcategoryid");
            // The calc result is looked up by the main cost object, so a related product's
            // inventory row is attached to its main object's result.
            Long calcResultId = calcResultMap.get(mainCostObjectId);
            if (calcResultId != null) {
                // The array order must follow INSERT_INVENTRY_ENTRY_SQL, with the entry id before
                // the bill id. Each row gets a freshly generated entry id.
                addResultEntryIds.add(new Object[] { calcResultId, ID.genLongId(), srcEntryId,
                        srcBillId, cost, finQty, subElementId, costObjectId, productType, outSourceType,
                        groupField, groupCategoryid, carrytype });
                // The flush happens once the list grows past batch, so with 2000 each flushed
                // batch holds 2001 rows. The rows are written during this call, before the
                // parameters are returned.
                if (addResultEntryIds.size()>batch){
                    executeBatch(DBRoute.of("cal"), INSERT_INVENTRY_ENTRY_SQL, addResultEntryIds);
                    addResultEntryIds.clear();
                }
            } else {
                logger.error("入库信息未找到计算结果单：{}", mainCostObjectId);
            }
            // With costing by element, carrytype "A" rows are still stored in the inventory
            // entries above but are left out of the cost parameters.
            if (args.isCalbyCostElement() && "A".equals(carrytype)) {
                //仅当不结转在产品成本数据，才参与计算
                continue;
            }
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("outsourcetype", outSourceType);
            map.put("costsubelement", subElementId);
            map.put("cost", cost);
            // A list is created on first use per entry id, so rows for the same entry accumulate
            // in input order.
            if (tmpMap.get( srcEntryId ) == null) {
                List<Map<String, Object>> list = Lists.newArrayList();
                tmpMap.put(srcEntryId, list);
            }
            List<Map<String, Object>> list = tmpMap.get(srcEntryId);
            list.add(map);
        }
        // Writes the rows left over after the last full batch.
        if (!addResultEntryIds.isEmpty()) {
            executeBatch(DBRoute.of("cal"), INSERT_INVENTRY_ENTRY_SQL, addResultEntryIds);
            addResultEntryIds.clear();
        }
        // 转换到参数中
        List<Map<String, Object>> calcParamList = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : tmpMap.entrySet()) {
            Long srcEntryId = mapEntry.getKey();
            List<Map<String, Object>> list = mapEntry.getValue();
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("costaccount", args.getCostAccountId());
            map.put("bizbillentryid", srcEntryId);
            map.put("costinfo", list);
            calcParamList.add(map);
        }

        result.put("calcParamList", calcParamList);
        return result;
    }


    /**
     * Builds the same parameter structure as the four-argument overload but writes nothing to the
     * database.
     */
    public Map<String, Object> buildCalcInCostParamNoSave(ActCostCalcArgs args, DataSet calcInDataSet,
                                                   Map<Long, Long> calcResultMap,Set<Long> hasUpdateFactedEntryIds) {
        Map<String, Object> result = Maps.newHashMap();
        // 以单据体ID为key，每行记录转换为一个map为value
        Map<Long, List<Map<String, Object>>> tmpMap = Maps.newHashMapWithExpectedSize(16);

        for (Row row : calcInDataSet) {
            String carrytype = row.getString("carrytype");//结转类型
            Long srcEntryId = row.getLong("srcEntryId");
            // 记录已更新的完工入库单据体
            hasUpdateFactedEntryIds.add(srcEntryId);
            Long subElementId = row.getLong("subElementId");
            String outSourceType = row.getString("outsourcetype");
            BigDecimal cost = row.getBigDecimal("cost");
            // Same HALF_UP rounding to the amount scale as the saving overload, so both variants
            // pass identical cost values.
            if (cost !=null){
                cost = cost.setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            }

            // Rows skipped here still have their entry id recorded in hasUpdateFactedEntryIds
            // above.
            if (args.isCalbyCostElement() && "A".equals(carrytype)) {
                //仅当不结转在产品成本数据，才参与计算
                continue;
            }
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("outsourcetype", outSourceType);
            map.put("costsubelement", subElementId);
            map.put("cost", cost);
            if (tmpMap.get( srcEntryId ) == null) {
                List<Map<String, Object>> list = Lists.newArrayList();
                tmpMap.put(srcEntryId, list);
            }
            List<Map<String, Object>> list = tmpMap.get(srcEntryId);
            list.add(map);
        }
        // 转换到参数中
        List<Map<String, Object>> calcParamList = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : tmpMap.entrySet()) {
            Long srcEntryId = mapEntry.getKey();
            List<Map<String, Object>> list = mapEntry.getValue();
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("costaccount", args.getCostAccountId());
            map.put("bizbillentryid", srcEntryId);
            map.put("costinfo", list);
            calcParamList.add(map);
        }

        result.put("calcParamList", calcParamList);
        return result;
    }

    /**
     * 入库分摊/不分摊，需要把 入库数量保存到 计算结果中心的 【入库信息】中
     *
     * @param calcConversionDetailDataSet
     * @param calcResultMap
     */
    public void buildCalcConversionDetail(DataSet calcConversionDetailDataSet, Map<Long, Long> calcResultMap) {
        // Each row is attached to the calc result of its main cost object; rows without one are
        // logged and skipped.
        List<Object[]> entrys = new ArrayList<>();
        for (Row row : calcConversionDetailDataSet) {
            Long mainCostObjectId = row.getLong("mainCostObjectId");
            Long calcResultId = calcResultMap.get(mainCostObjectId);
            if (calcResultId != null) {
                // Follows INSERT_CONVDETAIL_ENTRY_SQL: result id, new entry id, fseq fixed at 1,
                // bill, entry, object and so on. Null sub-material ids become 0 and null
                // quantities or amount become zero.
                Object[] entry = new Object[]{calcResultId,ID.genLongId(),
                        1,
                        row.getLong("srcBillId"),
                        row.getLong("srcEntryId"),
                        row.getLong("costObjectId"),
                        row.getString("productType"),
                        row.getLong("elementId"),
                        row.getLong("subElementId"),
                        row.getString("outsourcetype"),
                        row.getLong("subMatId") == null ? 0l : row.getLong("subMatId"),
                        row.getLong("subMatVerId") == null ? 0l : row.getLong("subMatVerId"),
                        row.getLong("subMatAuxId") == null ? 0l : row.getLong("subMatAuxId"),
                        BigDecimalUtil.getOrZero(row.getBigDecimal("proFinQty")),
                        BigDecimalUtil.getOrZero(row.getBigDecimal("finQty")),
                        BigDecimalUtil.getOrZero(row.getBigDecimal("finAmt")),
                        row.getString("groupfield"),
                        row.getLong("groupcategoryid")};

                entrys.add(entry);
                // Writes every 500 rows so the pending list stays bounded.
                if (entrys.size() >= 500) {
                    executeBatch(DBRoute.of("cal"), INSERT_CONVDETAIL_ENTRY_SQL, entrys);
                    entrys.clear();
                }
            } else {
                logger.error("子物料分项信息未找到计算结果单：{}", mainCostObjectId);
            }
        }
        // Writes the remainder below 500 rows, if any.
        if (!CollectionUtils.isEmpty(entrys)) {
            executeBatch(DBRoute.of("cal"), INSERT_CONVDETAIL_ENTRY_SQL, entrys);
        }
    }

    /**
     * All inserts in this class go through here with the "cal" route.
     */
    private void executeBatch(DBRoute route, String sql, List<Object[]> entrys){
        DB.executeBatch(route, sql,entrys);
    }

    /**
     * 构建材料费用转出算法参数
     * @param args
     * @param matSet
     * @return List<Map <String, Object>>
     */
    public List<Map<String, Object>> buildCalcOutCostParam(ActCostCalcArgs args, Set<Long> matSet) {
        // Returns a single parameter map inside a list. The material set is put in as is, so later
        // changes by the caller show up in the parameter.
        List<Map<String, Object>> bizParamList = new ArrayList<>();
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostAccountId());
        bizParam.put("calscheme", args.getCalSchemeId());
        bizParam.put("materials", matSet);
        bizParamList.add(bizParam);
        return bizParamList;
    }

    /**
     * 构建材料费用转出算法执行参数
     * @param matConditionType
     * @param isConcurrencyMode
     * @return Map<String, Object>
     */
    public Map<String, Object> buildCalcOutCostCommonParam(String matConditionType, boolean isConcurrencyMode) {
        // All check flags are fixed; only the material condition type and the concurrency flag
        // vary per call.
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("checkSaveState", Boolean.TRUE);
        commonParam.put("checkSubmitState", Boolean.TRUE);
        commonParam.put("checkBillCost", Boolean.TRUE);
        commonParam.put("checkVoucher", Boolean.TRUE);
        commonParam.put("writeErrRpt", Boolean.FALSE);
        commonParam.put("matConditionType", matConditionType);
        commonParam.put("writeRpt", Boolean.TRUE);
        commonParam.put("isConcurrency", isConcurrencyMode);
        return commonParam;
    }

    /**
     * 构建制造费用标准分配配额表数据集
     * 不同的产品类型有不同的分配需求，分别是：
     * <li>
     *     产品类型：
     *     <ul>
     *         <li>A-联产品</li>
     *         <li>B-副产品</li>
     *         <li>C-联副产品</li>
     *     </ul>
     * </li>
     * <li>对应核算对象的维度：成本中心</li>
     * <li>期间：本期计算期间</li>
     * <li>业务类型：RO-生产任务</li>
     *
     * @param args
     * @return DataSet 制造费用标准分配配额表数据集
     */
    public DataSet buildProallocstdDataSet(ActCostCalcArgs args) {
        // Reads the effective allocation standard of the org and account, with no period or cost
        // object condition. Each detail sub-entry yields its own row alongside the entry-level
        // driver settings.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("effectstatus", "=", "1");
        String selectFields = " allocentry.costcenter as costCenterId,allocentry.costdriver as costdriver,allocentry.costagent as costagent,allocentry.calmethod as calmethod,"
                +"allocentry.productsubentry.element as elementId,allocentry.productsubentry.subelement as subElementId,"
                +"allocentry.productsubentry.costdriverdetail as costdriverdetail,allocentry.productsubentry.costagentdetail as costagentdetail,allocentry.productsubentry.calmethoddetail as calmethoddetail,allocentry.productsubentry.costtype as costtype";
        return QueryServiceHelper.queryDataSet("ActCostCalcInput-proAllocStd", "aca_proallocstd", selectFields, filter.toArray(),
                null);
    }

    /**
     * 构建制造费用标准分配配额表数据集
     * 该map中，有一种key、value的对应关系，需要注意
     * <li>key：由关键维度组成：{@link String} {costaccountId}@{costcenterId}@{subelementId}</li>
     * <li>value：分摊方式和公式设置的拼接：{@link String} {costdriver}@{costagent}@{calmethod}</li>
     * @param args
     * @return Map {key：关键维度，value：分摊方式和公式}
     */
    public Map<String, String> buildProallocstdMap(ActCostCalcArgs args) {
        // Keys come in three levels: "account" when the entry has no cost center, "account@center"
        // otherwise, and "account@center@subElement" for detail rows. Example: account 5, center
        // 8, driver 2, agent x, method m gives "5@8" → "2@x@m".
        DataSet proallocstdDataSet = buildProallocstdDataSet(args);
        Map<String, String> proallocstdMap = Maps.newHashMapWithExpectedSize(50);

        for (Row row : proallocstdDataSet) {

            String costCenterId = row.getString("costCenterId");
            String costdriver = row.getString("costdriver");
            String costagent = row.getString("costagent");
            String calmethod = row.getString("calmethod");
            // A null part formats as the text "null", so an unset agent or method still produces a
            // three-part value.
            String costdriverVal  = String.format("%s@%s@%s",costdriver, costagent,calmethod);

            // 一级数据 构建相关的 参数设置
            if( CadEmptyUtils.isEmpty(costCenterId) ){
                // Every detail row of the same entry writes this key again with the same value,
                // and a later entry for the same center replaces an earlier one.
                proallocstdMap.put(String.valueOf(args.getCostAccountId()),costdriverVal);
            }else{
                proallocstdMap.put(String.format("%s@%s",args.getCostAccountId(), costCenterId),costdriverVal);
            }

            // 从结果集获取制造费用标准分配的方式和公式
            String costdriverDetail = row.getString("costdriverdetail");
            String costagentdetail = row.getString("costagentdetail");
            String calmethoddetail = row.getString("calmethoddetail");
            String costdriverDetailVal  = String.format("%s@%s@%s",costdriverDetail, costagentdetail,calmethoddetail);

            Long costType = row.getLong("costtype");

            // 整批成套算法需要用到的参数
            // 如果分摊方式是空的，代表无标准分配的配置，等同不用分摊
            if(costdriverDetail != null && StringUtils.isNotEmpty(costdriverDetail)) {
                // 获取制造费用分配因子中，设置分摊方式为“作业成套”的成本中心Set
                if(costdriverDetail.equals("3") && StringUtils.isNotEmpty(costCenterId)) {
                    // These args sets are shared state: getCostObjectProIds and
                    // buildBomSettingDataSet read them, so this method must run before those
                    // calls.
                    args.getAssemblyCostCenterSet().add(Long.parseLong(costCenterId));
                }
                // 如果分摊方式设置了整批成套
                if("5".equals(costdriverDetail) && StringUtils.isNotEmpty(costCenterId)) {
                    // 获取制造费用分配因子中，设置在全部维度是整批成套的成本中心
                    args.getBomCostCenterSet().add(Long.parseLong(costCenterId));
                    // 获取制造费用分配因子中，设置在整批成套所有维度的父级成本类型Set
                    args.getCostTypeSet().add(costType);
                }

                // 获取计算方式明细设置界面-三级数据
                String subElementId = row.getString("subElementId");
                // The key is built by concatenation, so a row without a cost center gives a key
                // such as "5@null@3", unlike the level-one key above.
                String key = args.getCostAccountId() + "@" + costCenterId + "@" + subElementId;
                proallocstdMap.put(key, costdriverDetailVal);
            }
        }

        return proallocstdMap;
    }

    /**
     * 构建完工约当参数
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * <li>计算归集结果的约当参数</li>
     * <li>产品类型：C</li>
     * <li>这里没有限制业务类型，因为计算归集结果实际上就是联副产的期初余额和本期归集结果</li>
     */
    public DataSet buildEquivalentDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Takes equivalent rows of the current period and all earlier ones, ordered by period
        // ascending, so later periods come last when the map is built.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "<=", args.getPeriodId());
        // Rows with cost object 0 are kept too; these apply at cost center or account level rather
        // than to one object.
        filter.and(new QFilter("entryentity.costobject", "in", calcCostObjectSet).or("entryentity.costobject", "=", 0L));
        // 处理制造组织维度
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }

        String selectFields = "billno,period as periodId,entryentity.costcenter as costCenterId,entryentity.costobject as costObjectId,entryentity.totalvalen as totalvalen,"
                + "entryentity.entryentitydetail.element as elementId,entryentity.entryentitydetail.subelement as subElementId,entryentity.entryentitydetail.detailvalen as detailvalen";
        DataSet resultDs = QueryServiceHelper.queryDataSet("ActCostCalcInput-equivalent", "aca_equivalent", selectFields,
                filter.toArray(), "period asc");
        return resultDs;
    }

    /**
     * 获取可参与计算的完工约当数据
     * 根据传入的维度，生成对应的key
     * <li>维度为：
     *  <ul>
     *     <li>会计主体、成本中心、核算对象
     *     <li>会计主体、成本中心、核算对象、成本项目
     *     <li>会计主体、成本中心
     *     <li>会计主体、成本中心、成本项目
     *     <li>会计主体
     *     <li>会计主体、成本项目
     *  </ul>
     * </li>
     * <li>产品类型：C-联副产</li>
     * <li>业务类型：RO-生产任务</li>
     *
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * @param index 调试界面使用
     * @param msgHander
     */
    public Map<String, BigDecimal> getEquivalentMap(ActCostCalcArgs args, Set<Long> calcCostObjectSet, int index,
                                                    DebugInfoMsgHandler msgHander) {
        // Each row is stored under its most specific available key: "account@center@object", else
        // "account@center", else "account". A key seen again is overwritten, so the latest
        // period's value wins.
        Map<String, BigDecimal> equivalentMap = Maps.newHashMapWithExpectedSize(2000);
        DataSet equDataSet = buildEquivalentDataSet(args, calcCostObjectSet);
        // Rows are written to the debug log only when a debug column value is set on the args.
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(equDataSet, args.getDebugColName(), args.getDebugColVal(),
                    String.format(
                            ResManager.loadKDString("%1$s:index:%2$s:约当系数数据：", "ActCostCalcDataInputFactory_12",
                                    "macc-aca-algox", new Object[0]),
                            args.getGetLogUniqueKey(), index),
                    msgHander);
        }
        Long costAccountId = args.getCostAccountId();
        for (Row row : equDataSet) {
            String costCenterId = row.getString("costCenterId");
            String costObjectId = row.getString("costObjectId");
            BigDecimal totalvalen = row.getBigDecimal("totalvalen");
            String key = "";
            if (!CadEmptyUtils.isEmpty(costObjectId)) {
                key = String.format("%s@%s@%s", costAccountId, costCenterId, costObjectId);
            } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
                key = String.format("%s@%s", costAccountId, costCenterId);
            } else {
                key = String.format("%s", costAccountId);
            }
            equivalentMap.put(key, totalvalen);

            BigDecimal detailvalen = row.getBigDecimal("detailvalen");
            // With a detail value, a second key adds the sub element. Example: account 5, center
            // 8, object 42, sub element 3 gives "5@8@42@3"; without an object it gives "5@8@3".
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
     * 构建嵌套计算结果IDs
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * <li>通过核算对象获取上一期之前最新的计算结果单ID</li>
     * @return Set<Long> 计算结果IDs
     */
    public Set<Long> buildNestCalcResultIds(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Only cost objects that are both in this run and in the args' nest cache are looked up;
        // for the others the returned set stays empty.
        Set<Long> nestCalResultIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> resultIds = Sets.newHashSetWithExpectedSize(16);
        nestCalResultIds.addAll(calcCostObjectSet);
        nestCalResultIds.retainAll(args.getCacheNestCalResultCostObjects());
        if (!CollectionUtils.isEmpty(nestCalResultIds)) {
            // 选择所有早于上一期的核算结果
            QFilter nestFilter = new QFilter("org", "=", args.getOrgId());
            nestFilter.and("costaccount", "=", args.getCostAccountId());
            nestFilter.and("period", "<", args.getPrePeriodId());
            nestFilter.and("costobject", "in", nestCalResultIds);
            String selectFields = "id,period,costobject as costObjectId";
            DataSet resultDs = QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResult", "aca_calcresult",
                    selectFields, nestFilter.toArray(), null);
            // 使用costobjectId分组，筛选出period最大的id
            DataSet netCalcResultIdDataSet = resultDs.groupBy(new String[] {"costObjectId" }).maxP("period", "id")
                .finish();

            for (Row row : netCalcResultIdDataSet) {
                resultIds.add(row.getLong("id"));
            }
        }
        return resultIds;
    }

    /**
     * 构建本期单据计算结果中的最终结果视图，用于核算完工产品
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * @param resultIds 进行嵌套核算需要
     *
     * <li>产品ID：相关品ID</li>
     * <li>产品类型：A-联产品、B-副产品、C-联副产品</li>
     * <li>从<code>计算结果单</code>上读取</li>
     */
    public DataSet buildFinalPreCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet,
                                                  Set<Long> resultIds) {
        // Reads the previous period's final result lines. The opening quantity and amount are the
        // prior closing values plus the closing adjustments.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPrePeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("entryentity.type", "=", "finalResult");
        String selectFields = "costcenter  as costCenterId, costobject as mainCostObjectId,entryentity.relacostobject costobjectId,entryentity.relacostobject.material as matId,entryentity.relacostobject.bomversion as matVerId,entryentity.relacostobject.auxpty.id as matAuxId,entryentity.relaproducttype as productType,entryentity.pdendqty + entryentity.endadjqty as pdStartQty, "
                + "entryentity.pdendamount + entryentity.endadjamt as pdStartAmt,entryentity.pdsumqty as pdSumQty,entryentity.pdsumamount as pdSumAmt,"
                + "entryentity.sumcomqty as sumComQty,entryentity.sumcomamount as sumComAmt,entryentity.yearpdsumqty as yearSumInputQty,"
                + "entryentity.yearpdsumamount as yearSumInputAmt,entryentity.yearsumcomqty as yearSumFinishQty,entryentity.yearsumcomamount as yearSumFinishAmt";

        DataSet resultDs = QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResult", "aca_calcresult", selectFields,
                filter.toArray(), null);

        // Results found by buildNestCalcResultIds are added with the same columns, so objects with
        // no previous-period result use their latest earlier one.
        if (!CollectionUtils.isEmpty(resultIds)) {
            QFilter nestCalcResultFilter = new QFilter("id", "in", resultIds);
            nestCalcResultFilter.and("entryentity.type", "=", "finalResult");
            DataSet nestCalcResultDs = QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResult", "aca_calcresult",
                    selectFields, nestCalcResultFilter.toArray(), null);
            resultDs = resultDs.union(nestCalcResultDs);
        }

        // Groups only by related cost object. Cost center, main object, material and product type
        // are dropped, and a related object that appears under several main objects is summed
        // across them.
        resultDs = resultDs.groupBy(new String[] {"costobjectId" }).sum("pdStartQty").sum("pdStartAmt")
            .sum("pdSumQty").sum("pdSumAmt").sum("sumComQty").sum("sumComAmt").sum("yearSumInputQty")
            .sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt").finish();

        return resultDs;
    }

    /**
     * 构建本期(单据计算结果)详细数据集，用于核算完工产品
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * @param resultIds 进行嵌套核算需要
     * <li>取本期最新计算结果</li>
     * <li>产品ID：相关品ID</li>
     * <li>产品类型：C-联副产品</li>
     */
    public DataSet buildDetailPreCalcResultDataSet(ActCostCalcArgs args,
                                                   Set<Long> calcCostObjectSet, Set<Long> resultIds) {
        // Reads the previous period's detail lines whose related product type is "C", including
        // sub-material, cost element and outsourcing columns.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPrePeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("entryentity.type", "=", "detail");
        filter.and("entryentity.relaproducttype", "=", "C");

        String selectFields = "costobject.costcenter  as costCenterId, costobject as costObjectId,costobject.producttype as productType,costobject.productgroup.id as groupId,costobject.srcbillnumber as mftOrderNo,costobject.material as matId,"
                + "costobject.bomversion as matVerId,costobject.auxpty.id as matAuxId,costobject.material.baseunit.precision as matUnitPrecision,entryentity.element as elementId,entryentity.subelement as subElementId,entryentity.feetype feetype,"
                + "entryentity.submaterial as subMatId,entryentity.submatversion as subMatVerId,entryentity.subauxpty as subMatAuxId,entryentity.submaterial.baseunit.precision as subMatUnitPrecision,"
                + "entryentity.pdendqty + entryentity.endadjqty as pdStartQty, "
                + "entryentity.pdendamount + entryentity.endadjamt as pdStartAmt,entryentity.pdsumqty as pdSumQty,entryentity.pdsumamount as pdSumAmt,"
                + "entryentity.sumcomqty as sumComQty,entryentity.sumcomamount as sumComAmt,entryentity.yearpdsumqty as yearSumInputQty,"
                + "entryentity.yearpdsumamount as yearSumInputAmt,entryentity.yearsumcomqty as yearSumFinishQty,entryentity.yearsumcomamount as yearSumFinishAmt"
                + ",entryentity.outsourcetype as outsourcetype,entryentity.calckeycol as calckeycol";

        DataSet resultDs = QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResult", "aca_calcresult", selectFields,
                filter.toArray(), null);
        if (!CollectionUtils.isEmpty(resultIds)) {
            QFilter nestCalcResultFilter = new QFilter("id", "in", resultIds);
            nestCalcResultFilter.and("entryentity.type", "=", "detail");
            nestCalcResultFilter.and("entryentity.relaproducttype", "=", "C");
            DataSet nestCalcResultDs = QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResult", "aca_calcresult",
                    selectFields, nestCalcResultFilter.toArray(), null);
            resultDs = resultDs.union(nestCalcResultDs);
        }

        // A null sub-material precision becomes 0, and feetype is replaced by isMfg: 0 when
        // feetype is 'materialFee' or a sub material is set, else 1. Both columns move to the end
        // of the row.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        fieldNames.remove("subMatUnitPrecision");
        fieldNames.remove("feetype");
        fieldNames.add("case when subMatUnitPrecision is null then 0 else subMatUnitPrecision end as subMatUnitPrecision");
        fieldNames.add("case when feetype='materialFee' or subMatId>0  then 0 else 1 end as isMfg");
        resultDs = resultDs.select(fieldNames.toArray(new String[0]));

        return resultDs;
    }

    /**
     * 构建联副产品本期(单据计算结果)详细数据集，用于核算完工产品
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * @param resultIds 进行嵌套核算需要
     * <li>联副产品的主成本计算单上核算期间，查找所有【联副产】子核算对象的计算归集结果</li>
     * <li>产品类型：A-联产品、B-副产品</li>
     */
    public DataSet buildJoinSideDetailPreCalcResultDataSet(ActCostCalcArgs args,
                                                           Set<Long> calcCostObjectSet, Set<Long> resultIds) {
        // Reads detail lines for related product types "A" and "B" keyed by the related cost
        // object, keeping the main object id. It carries no opening quantity or amount columns.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPrePeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("entryentity.type", "=", "detail");
        filter.and("entryentity.relaproducttype", "in", new String[] {"A", "B" });
        String selectFields = "costcenter  as costCenterId,costobject as mainCostObjectId, entryentity.relacostobject as costObjectId,entryentity.relacostobject.producttype as productType,entryentity.relacostobject.productgroup.id as groupId,"
                + "entryentity.relacostobject.srcbillnumber as mftOrderNo,entryentity.relacostobject.material as matId,entryentity.relacostobject.bomversion as matVerId,entryentity.relacostobject.auxpty.id as matAuxId,"
                + "entryentity.relacostobject.material.baseunit.precision as matUnitPrecision,entryentity.element as elementId,entryentity.subelement as subElementId,entryentity.feetype feetype,"
                + "entryentity.submaterial as subMatId,entryentity.submatversion as subMatVerId,entryentity.subauxpty as subMatAuxId,entryentity.submaterial.baseunit.precision as subMatUnitPrecision,"
                + "entryentity.pdsumqty as pdSumQty,entryentity.pdsumamount as pdSumAmt,"
                + "entryentity.sumcomqty as sumComQty,entryentity.sumcomamount as sumComAmt,entryentity.yearpdsumqty as yearSumInputQty,"
                + "entryentity.yearpdsumamount as yearSumInputAmt,entryentity.yearsumcomqty as yearSumFinishQty,entryentity.yearsumcomamount as yearSumFinishAmt"
                + ",entryentity.outsourcetype as outsourcetype,entryentity.calckeycol as calckeycol";

        DataSet resultDs = QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResult", "aca_calcresult", selectFields,
                filter.toArray(), null);

        if (!CollectionUtils.isEmpty(resultIds)) {
            QFilter nestCalcResultFilter = new QFilter("id", "in", resultIds);
            nestCalcResultFilter.and("entryentity.type", "=", "detail");
            nestCalcResultFilter.and("entryentity.relaproducttype", "in", new String[] {"A", "B" });
            DataSet nestCalcResultDs = QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResult", "aca_calcresult",
                    selectFields, nestCalcResultFilter.toArray(), null);
            resultDs = resultDs.union(nestCalcResultDs);
        }

        // Derives subMatUnitPrecision and isMfg the same way as buildDetailPreCalcResultDataSet,
        // so both detail sets share those columns.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        fieldNames.remove("subMatUnitPrecision");
        fieldNames.remove("feetype");
        fieldNames.add("case when subMatUnitPrecision is null then 0 else subMatUnitPrecision end as subMatUnitPrecision");
        fieldNames.add("case when feetype='materialFee' or subMatId>0  then 0 else 1 end as isMfg");
        resultDs = resultDs.select(fieldNames.toArray(new String[0]));

        return resultDs;
    }

    /**
     * 构建子物料本期(单据计算结果)详细数据集
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * @param resultIds 进行嵌套核算需要取上期数量
     * <li>取【成本计算单】的计算结果</li>
     */
    public DataSet buildDetailPreSubCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> resultIds) {
        // Reads sub-detail amounts of the previous period's detail lines. spdstartamt adds the
        // closing adjustment to the closing amount, as with the header-level opening values.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPrePeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("entryentity.type", "=", "detail");

        String selectFields = "costobject as costObjectId,costobject as relaCostObjectId,entryentity.subelement as subelement,"
            + "entryentity.submaterial as subMatId,entryentity.submatversion as subMatVerId,entryentity.subauxpty as subMatAuxId,entryentity.calckeycol as calckeycol"
            +",entryentity.subdetail.selement selement,entryentity.subdetail.ssubelement ssubelement,"
            +"entryentity.subdetail.spdendamt+entryentity.subdetail.spdendadjamt spdstartamt,entryentity.subdetail.spdyearsumamt spdyearsumamt,entryentity.subdetail.spdsumamt spdsumamt,entryentity.subdetail.spdyearcomamt spdyearcomamt,entryentity.subdetail.spdsumcomamt spdsumcomamt";

        DataSet resultDs =
            QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResult", "aca_calcresult", selectFields, filter.toArray(), null);
        if (!CollectionUtils.isEmpty(resultIds)) {
            QFilter nestCalcResultFilter = new QFilter("id", "in", resultIds);
            nestCalcResultFilter.and("entryentity.type", "=", "detail");
            DataSet nestCalcResultDs =
                QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResult", "aca_calcresult", selectFields, nestCalcResultFilter.toArray(), null);
            resultDs = resultDs.union(nestCalcResultDs);
        }
        return resultDs;
    }

    /**
     * 构建本期调整数量出入库单据
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * <li>产品类型：C-联副产品</li>
     * <li>适配产品类型：A、C</li>
     * <li>业务类型：RO-生产任务</li>
     */
    public DataSet buildAdjustDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Reads approved WIP adjustment bills of the current period for the run's cost objects.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        // 处理制造组织维度
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("billstatus", "=", "C");// 单据状态：已审核
        // Each adjustqty is routed to the start or end column by adjusttype, and any other type
        // contributes 0 to both. Example: START 4, END 6 and START 1 for one object sum to
        // startadjqty 5 and endadjqty 6.
        String selectFields = "costcenter as costCenterId, costobject as costObjectId," + "case when adjusttype = 'START' then adjustqty else 0 end startadjqty,"
                + "case when adjusttype = 'END' then adjustqty else 0 end endadjqty";

        DataSet adjDataSet =
            QueryServiceHelper
            .queryDataSet("ActCostCalcInput-wipAdjustBill", "aca_wipadjustbill", selectFields,
                filter.toArray(), null)
            .groupBy(new String[] {"costCenterId", "costObjectId" }).sum("startadjqty").sum("endadjqty")
            .finish();
        return adjDataSet;
    }


    /**
     * 构建本期调整金额出入库单据
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * <li>产品类型：C-联副产品</li>
     * <li>适配产品类型：A、C</li>
     * <li>业务类型：RO-生产任务</li>
     */
    public DataSet buildAdjustCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        // 处理制造组织维度
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("billstatus", "=", "C");// 单据状态：已审核
        // Requiring an entry id > 0 keeps only bills that have adjustment entry lines.
        filter.and("entryentity.id", ">", 0L);
        // Entry amounts go to startProAdjamt or endProAdjamt, while sub-entry values are null for
        // the other adjust type so the fallback below can tell "none" from zero.
        String selectFields =
            "costobject.costcenter as costCenterId, costobject as costObjectId,costobject.producttype as productType,costobject.productgroup.id as groupId,costobject.srcbillnumber as mftOrderNo,costobject.material as matId,"
                + "costobject.bomversion as matVerId,costobject.auxpty.id as matAuxId,costobject.material.baseunit.precision as matUnitPrecision,entryentity.outsourcetype as outsourcetype,entryentity.element as elementId,entryentity.subelement as subElementId,"
                + "case when adjusttype = 'START' then entryentity.adjustamt else 0 end startProAdjamt,case when adjusttype = 'END' then entryentity.adjustamt else 0 end endProAdjamt,entryentity.subentryentity.submaterial as subMatId,"
                + "entryentity.subentryentity.version as subMatVerId,entryentity.subentryentity.auxpty as subMatAuxId,entryentity.subentryentity.submaterial.baseunit.precision as subMatUnitPrecision,case when adjusttype = 'START' then entryentity.subentryentity.submatadjqty else null end startadjqty,"
                + "case when adjusttype = 'START' then entryentity.subentryentity.submatadjamt else null end startadjamt,case when adjusttype = 'END' then entryentity.subentryentity.submatadjqty else null end endadjqty,"
                + "case when adjusttype = 'END' then entryentity.subentryentity.submatadjamt else null end endadjamt,entryentity.subentryentity.calckeycol as calckeycol";

        DataSet resultDataSet =
            QueryServiceHelper.queryDataSet("ActCostCalcInput-wipAdjustBill", "aca_wipadjustbill", selectFields,
                filter.toArray(), null);
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDataSet.getRowMeta().getFieldNames()));
        fieldNames.remove("startadjamt");
        fieldNames.remove("endadjamt");
        fieldNames.remove("subMatUnitPrecision");
        // A sub-entry amount wins over the entry amount. Example: an END entry of 100 without sub
        // rows gives endadjamt 100, and a sub row with amount 40 gives 40. isMfg is 1 when there
        // is no sub material.
        fieldNames.add("case when endadjamt is not null then endadjamt else endProAdjamt end as endadjamt");
        fieldNames.add("case when startadjamt is not null then startadjamt else startProAdjamt end as startadjamt");
        fieldNames.add("case when subMatId>0 then 0 else 1 end as isMfg");
        fieldNames.add("case when subMatUnitPrecision is null then 0 else subMatUnitPrecision end as subMatUnitPrecision");
        resultDataSet = resultDataSet.select(fieldNames.toArray(new String[0]));
        // endProAdjamt and startProAdjamt are neither grouped nor summed, so they drop out here
        // and only the merged amount columns remain.
        resultDataSet = resultDataSet.groupBy(new String[] {"costCenterId", "costObjectId", "productType", "groupId", "mftOrderNo", "matId", "matVerId",
            "matAuxId", "subMatId", "subMatVerId", "subMatAuxId", "elementId", "subElementId", "matUnitPrecision", "subMatUnitPrecision", "isMfg","outsourcetype","calckeycol" })
            .sum("startadjqty").sum("startadjamt").sum("endadjqty").sum("endadjamt").finish();

        return resultDataSet;
    }

    /**
     * 构建本期在制入库单据
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * <li>产品类型：C-联副产品</li>
     * <li>适配产品类型：A、C</li>
     * <li>业务类型：RO-生产任务</li>
     */
    public DataSet buildWipInDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Reads approved WIP entry bills with entry lines for the current period, with no
        // manufacturing-org condition.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("billstatus", "=", "C");// 单据状态：已审核
        filter.and("entryentity.id", ">", 0L);
        String selectFields =
            "costobject.costcenter as costCenterId, costobject as costObjectId,costobject.producttype as productType,costobject.productgroup.id as groupId,costobject.srcbillnumber as mftOrderNo,costobject.material as matId,"
                + "costobject.bomversion as matVerId,costobject.auxpty.id as matAuxId,costobject.material.baseunit.precision as matUnitPrecision,entryentity.outsourcetype as outsourcetype,entryentity.element as elementId,entryentity.subelement as subElementId," + "entryentity.amount inAdjAmt,"
                + "entryentity.subentryentity.submateriel as subMatId,entryentity.subentryentity.submatversion as subMatVerId,entryentity.subentryentity.subauxpty as subMatAuxId,entryentity.subentryentity.submateriel.baseunit.precision as subMatUnitPrecision,"
                + "entryentity.subentryentity.subqty inSubAdjQty,entryentity.subentryentity.subamount inSubAdjAmt,entryentity.subentryentity.calckeycol as calckeycol";

        DataSet resultDataSet =
            QueryServiceHelper.queryDataSet("ActCostCalcInput-wipAdjustBill", "aca_ewipenter", selectFields,
                filter.toArray(), null);
        List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDataSet.getRowMeta().getFieldNames()));
        fieldNames.remove("inSubAdjAmt");
        fieldNames.remove("inAdjAmt");
        fieldNames.remove("subMatUnitPrecision");
        // As in the adjustment set, a sub-entry amount wins and the entry amount fills in when it
        // is null. isMfg is derived from whether a sub material is set.
        fieldNames.add("case when inSubAdjAmt is not null then inSubAdjAmt else inAdjAmt end as inSubAdjAmt");
        fieldNames.add("case when subMatId>0 then 0 else 1 end as isMfg");
        fieldNames.add("case when subMatUnitPrecision is null then 0 else subMatUnitPrecision end as subMatUnitPrecision");
        resultDataSet = resultDataSet.select(fieldNames.toArray(new String[0]));
        // inAdjAmt is neither grouped nor summed, so only the merged inSubAdjAmt survives, summed
        // with the quantities per cost object and sub-material key.
        resultDataSet = resultDataSet
            .groupBy(new String[] {"costCenterId", "costObjectId", "productType", "groupId", "mftOrderNo",
                "matId", "matVerId", "matAuxId", "subMatId", "subMatVerId", "subMatAuxId", "elementId",
                "subElementId", "matUnitPrecision", "subMatUnitPrecision", "isMfg" ,"outsourcetype","calckeycol" })
            .sum("inSubAdjQty").sum("inSubAdjAmt").finish();
        return resultDataSet;
    }




    /**
     * 构建本期调整金额出入库单据对应的子物料分项参数
     * 只查询对应核算对象的计算结果
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * <li>产品类型：C-联副产品</li>
     * <li>适配产品类型：A、C</li>
     * <li>业务类型：RO-生产任务</li>
     */
    public OrmInput buildAdjustSubCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Returns an unexecuted OrmInput over approved current-period adjustment bills that have
        // sub-entry lines.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        // 处理制造组织维度
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("billstatus", "=", "C");// 单据状态：已审核
        filter.and("entryentity.subentryentity.id", ">", 0L);
        // adjusttype and the raw subitemjson_tag are carried along for the reader to interpret.
        // The leading columns match the other sub-detail inputs.
        String selectFields = "costobject as costObjectId,costobject as relaCostObjectId,entryentity.subelement as subelement,"
            + "entryentity.subentryentity.submaterial as subMatId,"
            + "entryentity.subentryentity.version as subMatVerId,"
            + "entryentity.subentryentity.auxpty as subMatAuxId,entryentity.subentryentity.calckeycol as calckeycol,"
            + "adjusttype,entryentity.subentryentity.subitemjson_tag subitemjson_tag";
        return new OrmInput("ActCostCalcInput-wipAdjustBill", "aca_wipadjustbill", selectFields,
            filter.toArray());
    }
    /**
     * 根据成本核算对象，找到存在计算结果单号
     * @param calcCostObjectSet
     * @return
     */
    public Map<Long, Long> buildCostobjectResultIdMap(ActCostCalcArgs args,Set<Long> calcCostObjectSet){
        // Maps each related cost object on a current-period final result line to that result's id.
        // If an object appears on several results, the last row read wins.
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(16);

        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("entryentity.relacostobject", "in", calcCostObjectSet);
        filter.and("entryentity.type", "=", "finalResult");
        DataSet ds = QueryServiceHelper.queryDataSet("ActCostCalcInput-calcResultId",
                "aca_calcresult", "entryentity.relacostobject costobject,id",
                filter.toArray(), null);

        for (Row row : ds) {
            result.put(row.getLong("costobject"), row.getLong("id"));
        }
        return result;
    }

    /**
     * Maps the header cost object of each current-period calc result to its id. Unlike
     * buildCostobjectResultIdMap, related objects are not mapped.
     */
    public Map<Long, Long> buildCalcResultIdMap(ActCostCalcArgs args,Set<Long> calcCostObjectSet){
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(16);

        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);

        DataSet calsResultDs = QueryServiceHelper.queryDataSet("acaCalc_calcresult", "aca_calcresult", "costobject,id",
                filter.toArray(), null);
        for (Row row : calsResultDs) {
            result.put(row.getLong("costobject"), row.getLong("id"));
        }
        return result;
    }



    /**
     * Reads entries of product types "A" and "C" in the given product groups, with per-sub-element
     * weights and fixed amounts.
     */
    public DataSet buildRelatedDataSet(ActCostCalcArgs args, Set<Long> groupIds){
        QFilter filter = new QFilter("id", "in", groupIds);
        filter.and("entryentity.producttype", "in", new String[]{"A","C"});
        return QueryServiceHelper.queryDataSet("ActCostCalcInput-productGroup",
                "cad_productintogroup", "id as groupId,entryentity.material.id as matId,"
                        +"entryentity.matversion as matVerId,entryentity.auxpty as matAuxId,"
                        +"entryentity.producttype as productType,entryentity.alloctype as jointAllocType,entryentity.weight as jointWeight"
                        +",entryentity.weightentry.element as elementId,entryentity.weightentry.subelement as subElementId"
                        +",entryentity.weightentry.allocweight as allocWeight,entryentity.weightentry.fixedamt as fixedamt",
                filter.toArray(), null);
    }
    public void buildMainJoinGroupMap(ActCostCalcArgs args,Set<Long> productGroupIds, Map<String, BigDecimal[]> weightMap, Map<String, String> allocTypeMap){

        DataSet productDataSet = buildRelatedDataSet(args, productGroupIds);
        for (Row row : productDataSet) {
            String key = row.getString("groupId")+"@"+row.get("matId")+"@"+row.get("matVerId")+"@"+row.get("matAuxId");
            String jointAllocType = row.getString("jointAllocType");
            BigDecimal jointWeight = row.getBigDecimal("jointWeight");
            weightMap.put(key, new BigDecimal[] { jointWeight, BigDecimal.ZERO });
            allocTypeMap.put(key, jointAllocType);
            BigDecimal allocWeight = row.getBigDecimal("allocWeight");
            BigDecimal fixedAmt = row.getBigDecimal("fixedamt");
            if( allocWeight != null ){
                String subElementkey = key + "@" +row.getString("subElementId");
                weightMap.put(subElementkey,new BigDecimal[] { allocWeight, BigDecimalUtil.getOrZero(fixedAmt)});
            }
        }
    }

    /**
     * 根据核算对象Id 获取联副产品的物料ID
     * @param coIdSet 核算对象IDs
     * @return
     */
    public Set<Long> getProductIdsByCoIds(Set<Long> coIdSet){
        // Only cost objects of product type "C" contribute, and objects sharing a material yield
        // one set entry.
        QFilter filter = new QFilter("id", "in", coIdSet);
        filter.and("producttype", "=", "C");
        DataSet dataSet = QueryServiceHelper.queryDataSet("ActCostCalcInput-costobject",
                "cad_costobject", "id as costObjectId,material.id as matId",
                filter.toArray(), null);
        Set<Long> result = Sets.newHashSet();
        for( Row row : dataSet ){
            result.add(row.getLong("matId"));
        }
        return result;
    }



    /**
     *  此处含义为:将系数数据根据成本动因、成本中心、成本核算对象三个条件进行分组作为map的key
     * @param args
     * @return
     */
    public Map<String, BigDecimal> buildInProdAllocStdVal(ActCostCalcArgs args,Set<Long> costobjectIds){
        // 以一次计算为单位来查询制造费用分配的因子
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        // A null id set restricts the rows to costobject 0, that is values not tied to a single
        // object. An empty set is passed through as an "in" condition.
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        if (costobjectIds == null) {
            filter.and("costobject", "=", 0L);
        } else {
            filter.and("costobject", "in", costobjectIds);
        }
        DataSet completionDs = QueryServiceHelper.queryDataSet("allocstdval", "cad_inproallocstdval",
                "costdriver,costcenter,costobject,allocvalue",
                filter.toArray(), null);
        Map<String, BigDecimal> costdriverValueMap = Maps.newHashMapWithExpectedSize(10);
        for (Row row : completionDs) {
            // 空值按 0 处理
            Long costagent = getDefaultLongVal(row.getLong("costdriver"));
            Long costcenter = getDefaultLongVal(row.getLong("costcenter"));
            Long costobject = getDefaultLongVal(row.getLong("costobject"));
            BigDecimal allocvalue = BigDecimalUtil.getOrZero(row.getBigDecimal("allocvalue"));

            String key = String.format("%s@%s@%s",costagent, costcenter,costobject);
            costdriverValueMap.put(key,allocvalue);
        }
        return costdriverValueMap;
    }
    /**
     * 查找默认值
     * @param val
     * @return
     */
    public Long getDefaultLongVal(Long val){
        // Lets null ids and zero ids produce the same map key.
        if( val == null ){
            return 0L;
        }
        return val;
    }


    /**
     *
     * @param args
     * @param sideProductIds
     * @return 构建副产品估价: <br/>
     *                      key: {产品ID}@{产品版本}@{产品辅助属性}@{生产组织}@{成本中心} <br/>
     *                      value:List<ProextraPriceVo>
     */
    public Map<String, List<ProextraPriceVo>> buildProextraPriceDataSet(ActCostCalcArgs args, Set<Long> sideProductIds) {

        // A price record counts only when the run's end date lies strictly between its start and
        // end dates, so a record starting or ending exactly on that date is excluded.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("startdate", "<", args.getEndDate());
        filter.and("enddate", ">", args.getEndDate());
        filter.and("material.id", "in", sideProductIds);
        // Full objects are loaded instead of a flat query so each document's price entry
        // collection can be walked as a whole.
        DynamicObject[] dyoColl = BusinessDataServiceHelper.load("aca_proextraprice",
                "material.id,matversion,auxpty.id,manuorg.id,costcenter.id,entryentity.id,entryentity.element,entryentity.subelement,entryentity.subelement.type,entryentity.price",filter.toArray());

        //key:{产品ID}@{产品版本}@{产品辅助属性}@{生产组织}@{成本中心}   value:List<ProextraPriceVo>
        Map<String, List<ProextraPriceVo>> result = Maps.newHashMapWithExpectedSize(16);
        //每个产品的单据体分录有多行数据
        for (DynamicObject dyo : dyoColl) {
            String matId = dyo.getString("material.id");
            String matversion = dyo.getString("matversion");
            String auxptyId = dyo.getString("auxpty.id");
            String manuorgId = dyo.getString("manuorg.id");
            String costcenterId = dyo.getString("costcenter.id");

            // Missing dimensions become "0" so keys built from cost-object data with zero ids can
            // match. Example: material 10, no version, aux 0, manuorg 3, no cost center gives
            // "10@0@0@3@0".
            matversion = matversion == null ? "0" : matversion;
            auxptyId = auxptyId == null ? "0" : auxptyId;
            manuorgId = manuorgId == null ? "0" : manuorgId;
            costcenterId = costcenterId == null ? "0" : costcenterId;

            List<ProextraPriceVo> entryValue = new ArrayList<>(10);
            DynamicObjectCollection dynEntrys = dyo.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynEntry : dynEntrys) {
                ProextraPriceVo vo = new ProextraPriceVo();
                vo.setElement(dynEntry.getLong("element.id"));
                vo.setSubelement(dynEntry.getLong("subelement.id"));
                vo.setSubelementType(dynEntry.getString("subelement.type"));
                vo.setPrice(dynEntry.getBigDecimal("price"));
                entryValue.add(vo);
            }
            // A second document with the same key replaces the earlier price list; the lists are
            // not merged.
            result.put(matId+"@"+matversion+"@"+auxptyId+"@"+manuorgId+"@"+costcenterId, entryValue);
        }
        return result;
    }

    /**
     * 构建核算对象重量
     * @param args
     * @param allCostObjectIds
     * @return
     */
    public DataSet buildCostObjectWeightDataSet(ActCostCalcArgs args, Set<Long> allCostObjectIds) {
        // Returns weight and manufacturing org per cost object, with no condition beyond the ids.
        QFilter filter = new QFilter("id", "in", allCostObjectIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("ActCostCalcInput-costobject",
                "cad_costobject", "id as costObjectId,weight as costObjectWeight,manuorg as manuorgId",
                filter.toArray(), null);

        return dataSet;
    }

    /**
     * 构建在产品盘点单查询数据Map
     * @param args
     * @return Map（key为核算对象id，值为核算校验数量）
     */
    public Map<Long,BigDecimal> buildWipCostCheckDataMap(ActCostCalcArgs args) {
        // Rows are sorted by modifytime, so for a cost object checked more than once, the most
        // recently modified checknum ends up in the map.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        DataSet dataSet = QueryServiceHelper
                .queryDataSet("ActCostCalcInput-wipCostCheckSave", "aca_wipcostchecksave", "costobject,checknum",
                        filter.toArray(), "modifytime");

        HashMap<Long, BigDecimal> wipCostCheckDataMap = new HashMap<>(256);
        for (Row row : dataSet) {
            wipCostCheckDataMap.put(row.getLong("costobject"), row.getBigDecimal("checknum"));
        }

        return wipCostCheckDataMap;
    }

    /**
     * 构建在产品盘点单数据集
     * @param args
     * @param calcCostObjectSet 待核算的核算对象ids
     * @return
     */
    public DataSet buildWipCostCheckDataDs(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // maxP picks both quantities from the row with the latest modifytime per cost object,
        // which keeps them from the same check record.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);

        DataSet dataSet = QueryServiceHelper
            .queryDataSet("ActCostCalcInput-wipCostCheckSave", "aca_wipcostchecksave",
                "costobject costObjectId,finadjustqty finAdjustQty,checknum pdEndCheckQty,modifytime", filter.toArray(),
                null);
        return dataSet.groupBy(new String[] {"costObjectId"}).maxP("modifytime", "pdEndCheckQty").maxP("modifytime", "finAdjustQty").finish();
    }

    /**
     * 根据物料id 集合 获取 物料编码集合
     * @param allMaterialIdSet 存放物料id 的set
     * @return
     */
    public Set<String> buildMaterialNumberSetByMaterialIdSet(Set<Long> allMaterialIdSet){
        // The DataSet is closed once read, and duplicate numbers collapse in the set.
        DataSet matDs =
                QueryServiceHelper.queryDataSet("ActCostCalcInput-material", "bd_material", "number",
                        new QFilter[] { new QFilter("id", "in", allMaterialIdSet) }, null);
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        for( Row row : matDs ){
            result.add(row.getString("number"));
        }
        matDs.close();
        return result;
    }
    /**
     * 获取分录Id 和 入库单号 的map映射
     * @param args
     * @param entryIds
     * @return
     */
    public Map<Long, String> buildFactEntryNumberMap(ActCostCalcArgs args, Set<Long> entryIds) {
        // Maps each source entry id in the run's date range to its bill number; when several bills
        // share an entry id, the last one read wins.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("sourcebillentry", "in",entryIds);

        String selectFields = "sourcebillentry as srcEntryId,billno";

        DataSet factned = QueryServiceHelper
                .queryDataSet("ActCostCalcInput-fact", "cad_factnedoutputbill", selectFields,
                        filter.toArray(), null);

        Map<Long, String> map = Maps.newHashMapWithExpectedSize(16);
        for (Row row : factned) {
            map.put(row.getLong("srcEntryId"), row.getString("billno"));
        }
        return map;
    }

    /**
     * 根据成本核算对象 id 集合 获取 核算对象名称，返回 核算对象id 和 名称的Map
     * @param costObjectIds 存放成本核算对象id 的set集合
     * @return
     */
    public Map<Long, String> buildCostObjectNameMap(Set<Long> costObjectIds){
        // Maps cost object id to name. billno is read but not placed in the map.
        DataSet matDs =
                QueryServiceHelper.queryDataSet("ActCostCalcInput-costObjectNumber", "cad_costobject", "id,billno,name",
                        new QFilter[] { new QFilter("id", "in", costObjectIds) }, null);
        Map<Long, String> map = Maps.newHashMapWithExpectedSize(16);
        for( Row row : matDs ){
            map.put(row.getLong("id"),row.getString("name"));
        }
        matDs.close();
        return map;
    }

    /**
     * 根据成本核算对象 id 集合 获取 按成本中心分组的核算对象名称集合
     * @param costObjectIds 存放成本核算对象id 的set集合
     * @return Map（key为成本中心id，值为核算对象名称集合）
     */
    public Map<Long, Set<String>> buildCostObjectNumberSet(Set<Long> costObjectIds){
        // Groups cost object names, not bill numbers, under their cost center id. Duplicate names
        // in one center collapse.
        DataSet matDs =
                QueryServiceHelper.queryDataSet("ActCostCalcInput-costObjectNumber", "cad_costobject", "id,costcenter,billno,name",
                        new QFilter[] { new QFilter("id", "in", costObjectIds) }, null);
        Map<Long, Set<String>> map = Maps.newHashMapWithExpectedSize(16);
        for( Row row : matDs ){
            Long costcenterId = row.getLong("costcenter");
            Set<String> costobjectNums = map.computeIfAbsent(costcenterId, t -> Sets.newHashSetWithExpectedSize(10));
            costobjectNums.add(row.getString("name"));
        }
        return map;
    }

    /**
     * 根据核算对象集合获取部件核算对象id集合,只查询部件的核算对象
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public DataSet getCostObjectProIds(ActCostCalcArgs args, Set<Long> calcCostObjectSet){
        // Limits to approved "RO" cost objects, then to the assembly cost centers that
        // buildProallocstdMap collected.
        QFilter filter = new QFilter("id", "in", calcCostObjectSet);
        filter.and("biztype", "=", "RO");
        filter.and("billstatus", "=", "C");
        // 只查询部件的核算对象
        Set<Long> assemblyCostCenterSet = args.getAssemblyCostCenterSet();
        // When no assembly cost center was collected, the cost center condition is left out and
        // every approved "RO" object in the set is returned.
        if (!assemblyCostCenterSet.isEmpty()) {
            filter.and("costcenter", "in", assemblyCostCenterSet);
        }
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE,
                "cad_costobject", "id costObjectId,probill,isoutsource",
                new QFilter[]{filter}, null);
    }


    public DataSet buildBomSettingDataSet(ActCostCalcArgs args, DataSet bomMainJoinCostObjectDs) {

        // Returns null, not an empty set, when there are no cost objects; callers must handle
        // null.
        if (bomMainJoinCostObjectDs == null || bomMainJoinCostObjectDs.isEmpty()) {
            return null;
        }

        Set<Long> mainMatSet = new HashSet<>(16);
        Set<Long> mainAuxptySet = new HashSet<>(16);
        // Materials and aux properties are collected as separate sets. The join below pairs each
        // BOM row with the cost objects matching both values again.
        for (Row row : bomMainJoinCostObjectDs.copy()) {
            Long material = row.getLong("material");
            Long auxpty = row.getLong("auxpty");
            mainMatSet.add(material);
            mainAuxptySet.add(auxpty);
        }

        // Cost types come from the args set that buildProallocstdMap fills for the driver value
        // "5".
        Set<Long> costTypeSet = args.getCostTypeSet();

        DataSet bomDataSet = buildBomDataSet(args, costTypeSet, mainMatSet, mainAuxptySet);

        if (bomDataSet != null){
            // Attaches costObjectId to each BOM usage row, so a component of a material shared by
            // two cost objects appears once per object.
            return bomDataSet.join(bomMainJoinCostObjectDs).on("material", "material").on("auxpty", "auxpty")
                    .select(bomDataSet.getRowMeta().getFieldNames(),
                            new String[] {"costObjectId" }).finish();
        }
        return null;
    }

    private DataSet buildBomDataSet(ActCostCalcArgs args, Set<Long> costTypeSet
            , Set<Long> mainMatSet, Set<Long> mainAuxptySet) {

        // BOM settings must be enabled, approved and in one of the cost types, materials and aux
        // properties; newer ids come first.
        QFilter costTypeQf = new QFilter("costtype", "in", costTypeSet);
        QFilter materialQf = new QFilter("material", "in", mainMatSet);
        QFilter auxptyQf = new QFilter("auxprop", "in", mainAuxptySet);
        QFilter enableQf = new QFilter("enable", "=", "1");
        QFilter statusQf = new QFilter("status", "=", "C");

        DataSet bomSettingDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "bomsetting",
                "cad_bomsetting", "costtype,material,auxprop,bom,considersubmaterialloss subMatLoss,lossrateformula,considervalidperiod validPeriod",
                new QFilter[] { costTypeQf, materialQf, auxptyQf, enableQf, statusQf }, "id desc");


        if (bomSettingDs != null && !bomSettingDs.isEmpty()) {
            Set<Long> bomSet = new HashSet<>(16);
            // A copy is walked to collect bom ids, so bomSettingDs itself is still available for
            // the join below.
            DataSet bomSettings = bomSettingDs.copy();
            for (Row bomSetting : bomSettings) {
                long bom = bomSetting.getLong("bom");
                bomSet.add(bom);
            }
            if (!bomSet.isEmpty()) {
                QFilter idQf = new QFilter("id", "in", bomSet);
                DataSet bomDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "bom",
                        "cad_costbom", "id,number,material,material.name matName,auxproperty auxpty,entry.entrymaterial subMaterialId,entry.entrymaterial.name subMatName,entry.entryauxproperty subauxpty,"
                                + "entry.entryqtynumerator fz,entry.entryqtydenominator fm,entry.entryfixscrap gdshl,entry.entryscraprate bdshl,"
                                + "entry.entryvaliddate effectDate,entry.entryinvaliddate validDate,entry.entryqtytype qtytype",
                        new QFilter[] { idQf }, "id desc");

                // The inner join drops settings whose BOM was not found and gives one row per BOM
                // component line.
                DataSet middleDs = bomSettingDs.join(bomDataSet, JoinType.INNER)
                        .on("bom", "id").
                        select(new String[]{"costtype", "subMatLoss", "lossrateformula", "validPeriod"},
                                new String[]{"number", "material", "matName", "auxpty", "subMaterialId", "subMatName", "subauxpty", "fz", "fm", "gdshl", "bdshl", "effectDate", "validDate", "qtytype"})
                        .finish();
                if (middleDs != null && !middleDs.isEmpty()) {
                    Date endDate = args.getEndDate();
                    List<Object[]> dataTable = new ArrayList<>();
                    for (Row row : middleDs) {
                        // Column order must match the six fields declared in createBomRsDs.
                        Object[] columns = new Object[6];
                        columns[0] = row.getLong("costtype");
                        columns[1] = row.getLong("material");//材料主表
                        columns[2] = row.getLong("auxpty");//材料主表
                        columns[3] = row.getLong("subMaterialId");//组件编码
                        columns[4] = row.getLong("subauxpty");//组件编码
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

                        // 分母为零时记录错误并跳过该组件
                        if(BigDecimal.ZERO.compareTo(fm)==0) {
                            String errStr = String
                                    .format(ResManager.loadKDString("计算子物料单位耗用量失败，成本BOM“%1$s”组件物料“%2$s”分母设置为零。",
                                            "ActCostCalcDataInputFactory_13", "macc-aca-algox", new Object[0]),
                                            row.getString("number"), row.getString("subMatName"));
                            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), 0L, errStr);
                            continue;
                        }

                        // 子物料单位耗用量
                        BigDecimal unitQty = fz.divide(fm, 10, BigDecimal.ROUND_HALF_UP);
                        if(subMatLoss) {//考虑损耗，就需要使用固定损耗或者是变动损耗
                            if("A".equals(qtyType)){//A：按变动损耗率计算
                                // Example with base 0.75 and variable loss rate 0.2: formula "2"
                                // gives 0.75 / 0.8 = 0.9375, any other formula gives 0.75 * 1.2 =
                                // 0.9.
                                if("2".equals(lossRateFormula)) {//2.公式转置fm/(1-fc)
                                    unitQty = unitQty.divide((BigDecimal.ONE).subtract(bdshl), 10, BigDecimal.ROUND_HALF_UP);
                                }else {//1.公式fm*(1+fc)
                                    unitQty = unitQty.multiply((BigDecimal.ONE).add(bdshl)).setScale(10, BigDecimal.ROUND_HALF_UP);
                                }
                            }else if("B".equals(qtyType)) {//B：加固定损耗
                            	// The fixed loss is added as is. Example: 0.75 + 0.1 = 0.85. Any
                            	// other quantity type leaves the base usage unchanged.
                            	unitQty = unitQty.add(gdshl);
                            }else if("C".equals(qtyType)) {//C：加固定损耗
                            	unitQty = unitQty.add(gdshl);
                            }
                        }


                        columns[5] = unitQty;
                        // With validity checking, the run's end date must fall strictly after the
                        // effective date and strictly before the expiry date; an end date equal to
                        // either bound skips the component.
                        if (validPeriod) {
                            boolean afterEffect = endDate.after(effectDate);
                            boolean beforeValid = endDate.before(validDate);
                            if (afterEffect && beforeValid) {
                                dataTable.add(columns);
                            }else{
                                logger.info("成本BOM编号{}组件物料{}生效期不包含成本账簿当期期间的结束时间,跳过。", row.getString("number"), row.getString("subMatName"));
                            }
                        } else {
                            dataTable.add(columns);
                        }

                    }

                    // Also reached when every component was skipped; the result is then an empty
                    // DataSet, not null.
                    return createBomRsDs(dataTable);
                }
            }
        }

        return null;
    }


    private Map<String, String> getAcaSubElementByOrg(Long orgId,
            Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> matInformationSet) {

        // Calls the cost accounting service by name through the dispatch helper, passing the org,
        // the material tuples and "0", and casts the returned object to a string map.
        Map<String, String> matIdToPairMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc",
                        "cad", "SubElementAndMatService", "getAcaSubElementByOrg",
                        new Object[]{orgId, matInformationSet, "0"});

        return matIdToPairMap;
    }



    private DataSet createBomRsDs(List<Object[]> dataTable) {
        // Builds an in-memory DataSet from the rows and sums unitQty per cost type, material, aux
        // and component. Example: the same component on two BOM lines with 0.5 and 0.25 becomes
        // one row with 0.75.
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("costtype", DataType.LongType));
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("auxpty", DataType.LongType));
        fields.add(new Field("subMaterialId", DataType.LongType));
        fields.add(new Field("subauxpty", DataType.LongType));
        fields.add(new Field("unitQty", DataType.BigDecimalType));

        return Algo.create(ALGOKEY_PRE + "bomRs")
                .createDataSet(dataTable.iterator(), new RowMeta(fields.toArray(new Field[0])))
                .groupBy(new String[]{"costtype", "material", "auxpty", "subMaterialId", "subauxpty"}).sum("unitQty").finish();
    }

    /**
     * 构建成套归集数据集
     * @param args
     * @param mainJoinSideCostobjectCopyDs 所有主联副产品的核算对象
     */
    public DataSet buildAssemblyDataSet(ActCostCalcArgs args,
                                        DataSet mainJoinSideCostobjectCopyDs) {
        // Returns null, not an empty set, when there are no cost objects.
        if (mainJoinSideCostobjectCopyDs == null || mainJoinSideCostobjectCopyDs.isEmpty()) {
            return null;
        }

        Set<Long> proBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> proOmBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> proMainAndJoinBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> proOmMainAndJoinBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        DataSet costobjectProIdCopyDs = mainJoinSideCostobjectCopyDs.copy();
        // Order entries are split by the isoutsource flag: only Boolean.FALSE counts as in-house,
        // so a null flag is treated as outsourced. Entries of product type "C" also go into the
        // sets used for component demand.
        for (Row row : costobjectProIdCopyDs) {
            Long probill = row.getLong("probill");
            if (Boolean.FALSE.equals(row.getBoolean("isoutsource"))) {
                if ("C".equals(row.getString("producttype"))) {
                    proBillEntrySet.add(probill);
                }
                proMainAndJoinBillEntrySet.add(probill);
            } else {
                if ("C".equals(row.getString("producttype"))) {
                    proOmBillEntrySet.add(probill);
                }
                proOmMainAndJoinBillEntrySet.add(probill);
            }
        }

        // Order quantities are read for all member products, while component demand is read only
        // for the type "C" orders.
        DataSet proComDataSet = buildComAssemblyDataSet(proMainAndJoinBillEntrySet, proOmMainAndJoinBillEntrySet);

        DataSet proDetailDataSet = buildDetailAssemblyDataSet(proBillEntrySet, proOmBillEntrySet);

        // If either the order quantities or the component demand is missing, the whole assembly
        // set is null.
        if (proDetailDataSet == null || proComDataSet == null) {
            return null;
        }

        // 获取联副产品对应生产订单的数量，然后汇总到联副产品的主核算对象上
        DataSet mainCostobjectDs = mainJoinSideCostobjectCopyDs.copy().filter("producttype='C'");
        // Order quantities of every member are summed onto the main cost object. Example: main 100
        // with order qty 50 and joint 101 with qty 30 give stockqty 80 for 100. The left join
        // keeps members whose order was not found.
        DataSet mftOrderStockDs = mainJoinSideCostobjectCopyDs.leftJoin(proComDataSet)
                .on("probill", "entryid")
                .select(mainJoinSideCostobjectCopyDs.getRowMeta().getFieldNames(), new String[] {"stockqty" }).finish()
                .groupBy(new String[] {"mainCostobjectId" }).sum("stockqty")
                .finish();
        // The summed quantity is attached to the type "C" rows, which carry the main object's own
        // order entry in probill.
        DataSet mainJoinSideCostobjectStockDs = mainCostobjectDs.leftJoin(mftOrderStockDs)
                .on("mainCostobjectId", "mainCostobjectId")
                .select(new String[] {"mainCostobjectId", "probill" }, new String[] {"stockqty" }).finish();

        // 辅助属性匹配：需要根据物料上的辅助属性来确定要不要用辅助属性匹配
        // 这里需要找到 影响核算 的物料，然后在发生额的时候，只能在这些物料里再去匹配辅助属性
        Set<Long> materialIds = Sets.newConcurrentHashSet();
        // A copy is walked so proDetailDataSet can still be joined afterwards.
        DataSet proCopyDataSet = proDetailDataSet.copy();
        for (Row row : proCopyDataSet) {
            Long subMaterialId = row.getLong("subMaterialId");
            if (!CadEmptyUtils.isEmpty(subMaterialId)) {
                materialIds.add(subMaterialId);
            }
        }
        // 获取材料上对辅助属性有设置的
        DataSet auxAffectMatDs = getAffectPriceDs(materialIds);
        //保留属性的情况来匹配
        proDetailDataSet = proDetailDataSet.leftJoin(auxAffectMatDs).on("subMaterialId", "effectpricemat")
                 .select(new String[] {"orderentryid", "subMaterialId", "useqty", "case when effectpricemat>0 then subauxpty else 0L end subauxpty" }).finish()
                .groupBy(new String[] {"orderentryid", "subMaterialId", "subauxpty" }).sum("useqty").finish();

        // Component demand is matched to the main object through its order entry, and costObjectId
        // is renamed from mainCostobjectId.
        return mainJoinSideCostobjectStockDs.join(proDetailDataSet).on("probill", "orderentryid")
            .select(new String[] {"mainCostobjectId costObjectId", "stockqty", "subMaterialId", "subauxpty",
                "useqty" })
            .finish();
    }
    private DataSet getAffectPriceDs(Set<Long> materialIdSet){
        // Keeps materials that use aux properties and have an aux entry marked as affecting price;
        // distinct collapses materials matched through several such entries.
        QFilter filter = new QFilter("id","in",materialIdSet);
        filter.and("isuseauxpty", "=", Boolean.TRUE);
        filter.and("auxptyentry.isaffectprice", "=", Boolean.TRUE);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mat", "bd_material", "id as effectpricemat", new QFilter[] { filter },
                null).distinct();
    }

    /**
     * 获取生产订单和委外订单的数据
     * @param proBillEntrySet
     * @param proOmBillEntrySet
     */
    public DataSet buildComAssemblyDataSet(Set<Long> proBillEntrySet, Set<Long> proOmBillEntrySet) {
        // In-house and outsourced orders are queried separately by tree entry id. The results are
        // unioned when both exist, otherwise whichever exists is returned, and null when both id
        // sets are empty.
        DataSet mftStockDs = null;
        DataSet mftOmStockDs = null;
        if (!proBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", "in", proBillEntrySet);
            mftStockDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftOrder",
                    "pom_mftorder",
                    "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS materialId,treeentryentity.baseqty AS stockqty",
                    new QFilter[] {entryIdQf}, null);
        }
        if (!proOmBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", "in", proOmBillEntrySet);
            mftOmStockDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftOrder",
                    "om_mftorder",
                    "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS materialId,treeentryentity.baseqty AS stockqty",
                    new QFilter[] {entryIdQf}, null);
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
     * 获取生产订单和委外订单的用料清单数据
     * @param proBillEntrySet
     * @param proOmBillEntrySet
     */
    public DataSet buildDetailAssemblyDataSet(Set<Long> proBillEntrySet, Set<Long> proOmBillEntrySet) {
        DataSet assemblyDataSet = null;
        DataSet omAssemblyDataSet = null;

        if (!proBillEntrySet.isEmpty()) {
            QFilter orderEntryQf = new QFilter("orderentryid", "in", proBillEntrySet);
            String selectSql = "orderentryid,stockentry.materielmasterid AS subMaterialId,stockentry.childauxpropertyid subauxpty,stockentry.demandqty AS useqty";
            // The negative-quantity flag is selected only when the entity defines it, so the query
            // still works on entities without that field.
            boolean ne = isContainsProperty("pom_mftstock","iscannegative");
            if( ne ){
                selectSql += ",stockentry.iscannegative iscannegative";
            }
            assemblyDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftStock", "pom_mftstock",
                    selectSql,
                    new QFilter[] {orderEntryQf}, null);
            if( ne ){
                assemblyDataSet = dealNegativeQty(assemblyDataSet);
            }
        }
        if (!proOmBillEntrySet.isEmpty()) {
            String selectSql = "orderentryid,stockentry.materielmasterid AS subMaterialId,stockentry.childauxpropertyid subauxpty,stockentry.demandqty AS useqty";
            boolean ne = isContainsProperty("om_mftstock","iscannegative");
            if( ne ){
                selectSql += ",stockentry.iscannegative iscannegative";
            }

            QFilter orderEntryQf = new QFilter("orderentryid", "in", proOmBillEntrySet);
            omAssemblyDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftStock", "om_mftstock",
                    selectSql,
                    new QFilter[] {orderEntryQf}, null);
            if( ne ){
                omAssemblyDataSet = dealNegativeQty(omAssemblyDataSet);
            }
        }

        // Same union-or-either rule as buildComAssemblyDataSet, with null when both id sets are
        // empty.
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
     * 判断实体是否有特定字段
     * @param meta
     * @param property
     * @return
     */
    private boolean isContainsProperty(String meta,String property){
        // Looks the field up in the entity metadata, without querying data.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(meta);
        IDataEntityProperty per = mainEntityType.findProperty(property);
        return per != null;
    }

    /**
     * 处理可为负数的数量
     * @param ds
     * @return
     */
    private DataSet dealNegativeQty(DataSet ds){
        // Example: useqty 5 with iscannegative true becomes -5. The flag column is dropped and
        // useqty moves to the last position.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        fieldNames.remove("useqty");
        fieldNames.remove("iscannegative");
        fieldNames.add("case when iscannegative=true then -useqty else useqty end as useqty");
        return ds.select(fieldNames.toArray(new String[0]));
    }

    /**
     * 获取成本项目类型
     *
     */
    public DataSet buildSubElementTypeDataSet() {
        // Returns sub elements whose type is "001" or "002", with the type renamed to
        // subElementType.
        QFilter qfType = new QFilter("type", "in", new String[] {"001", "002" });
        return QueryServiceHelper.queryDataSet("ActCostCalcInput-SubElementTypeDataSet", "cad_subelement", "id,type as subElementType",
                new QFilter[] {qfType }, null);
    }

    /**
     * 根据品级分组id获取品级分组信息
     * @param gradeGroupIds
     * @return
     */
    public DynamicObjectCollection getGradeProductsByIds(Set<Long> gradeGroupIds){
        // Validity is checked against the current clock, not the run's period: effective on or
        // before now and expiring after now.
        Date nowTime = new Date();
        QFilter filter = new QFilter("id", "in", gradeGroupIds);
        filter.and("grouptype","=","2");
        filter.and("status","=","C");
        filter.and("enable","=",true);
        filter.and("effectdate","<=",nowTime);
        filter.and("expdate",">",nowTime);
        return QueryServiceHelper.query("cad_productintogroup", "id,groupfield,srcfield,entryentity.material as matid,entryentity.groupcategory as groupcategory,entryentity.auxpty as auxpty,entryentity.weight as weight",
                new QFilter[]{filter});
    }

    /**
     * 根据品级分组id构建品级字段
     * @param gradeGroupIds
     * @param matGroFieMap
     * @param matCateMap
     * @param srcFieldMap
     */
    public void buildGradeProductByGroupIds(Set<Long> gradeGroupIds,Map<Long,String> matGroFieMap, Map<String,BigDecimal> matCateMap,Map<String,String> srcFieldMap){
        // The two default field mappings are seeded only when at least one grading group is found,
        // so an empty result leaves srcFieldMap untouched.
        DynamicObjectCollection dynamicObjects = getGradeProductsByIds(gradeGroupIds);
        if(!dynamicObjects.isEmpty()){
            srcFieldMap.put("bd_auxproperty","auxpty");
            srcFieldMap.put("bd_invtype","invtype");
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long matId = dynamicObject.getLong("matid");
                String groupField = dynamicObject.getString("groupfield");
                String srcField = dynamicObject.getString("srcfield");
                long groupCategoryId = dynamicObject.getLong("groupcategory");
                long auxId = dynamicObject.getLong("auxpty");
                BigDecimal weight = dynamicObject.getBigDecimal("weight");
                // Only the first source field per group field is kept, and the two seeded defaults
                // cannot be replaced.
                if(!srcFieldMap.containsKey(groupField) && !CadEmptyUtils.isEmpty(srcField)){
                    srcFieldMap.put(groupField,srcField);
                }
                // A material listed in several groups keeps the group field of the last row read.
                matGroFieMap.put(matId,groupField);
                // Aux-property grouping keys the weight by "material@aux", other groupings by
                // "material@category". Example: material 10, aux 4, weight 1.2 gives "10@4" → 1.2.
                if(groupField.equals("bd_auxproperty")){
                    matCateMap.put(matId+"@"+auxId,weight);
                }else{
                    matCateMap.put(matId+"@"+groupCategoryId,weight);
                }
            }
        }
    }


    /**
     * 获取计算模式
     *
     * @return true 并行核算  false则串行
     */
    public boolean getCalcConcurrencyMode() {
        // Parallel mode only when the parameter equals 1; any other value, or an error while
        // reading it, gives serial mode.
        try {
            int val = CadBgParamUtils.getCadParamForInt("acaCalcOutParallel", 0);
            if (val == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }


    /**
     * 根据id集合获取实体类名称
     * @param entityName
     * @param ids
     * @return
     */
    public DynamicObjectCollection getCategoryNameByIds(String entityName,Set<Long> ids){
        // Queries id and name of any entity by ids; the caller supplies the entity name.
        return QueryServiceHelper.query(entityName,"id,name",new QFilter[]{new QFilter("id","in",ids)});
    }


    /**
     * 获取盘点方式
     * @return
     */
    public String getInventoryMode(ActCostCalcArgs args){
        QFilter[] filters = new QFilter[] { new QFilter("org", "=", args.getOrgId()) };
        // Without a check setting for the org the mode defaults to "qty".
        DynamicObject dyCheckSetting = QueryServiceHelper.queryOne("aca_checksetting", "checktype", filters);
        return dyCheckSetting != null ? dyCheckSetting.getString("checktype") : "qty";
    }

    /**
     * 构建盘点数据集，按成本中心、核算对象、物料、辅助属性汇总盘点数量
     * @param args
     * @param calcCostObjectSet 需要进行计算的
     * @return
     */
    public DataSet buildInventoryAllocData(ActCostCalcArgs args, Set<Long> calcCostObjectSet){
        // Sums calculated quantity per cost center, cost object, material and aux property for the
        // current period.
        QFilter[] filters = new QFilter[] { new QFilter("org", "=", args.getOrgId()),
                new QFilter("costaccount", "=", args.getCostAccountId()),
                new QFilter("period", "=", args.getPeriodId()),
                new QFilter("costobject", "in", calcCostObjectSet) };
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE,"aca_terminalwipmatallco"
                ,"costobject.costcenter costCenterId,costobject costObjectId,material matId,auxpty,calqty inventValue"
                ,filters,null);
        ds = ds.groupBy(new String[]{"costCenterId","costObjectId","matId","auxpty"}).sum("inventValue").finish();
        return ds;
    }

    /**
     * 产品分组中符合二开逻辑的品级字段
     * @param args
     * @return
     */
    public Set<String> getSecondDevGradeField(ActCostCalcArgs args){
        // Collects the source fields of effective grading groups, excluding the two built-in group
        // fields.
        Set<String> set = new HashSet<>(3);
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("status","=","C");
        filter.and("enable","=","1");
        filter.and("grouptype","=","2");
        // 排除品级字段为库存类型、辅助属性的字段
        filter.and("groupfield", "not in", Sets.newHashSet("bd_invtype", "bd_auxproperty"));
        // The window here is effectdate < now <= expdate, slightly different from the bounds used
        // in getGradeProductsByIds.
        filter.and("effectdate","<",new Date());
        filter.and("expdate",">=",new Date());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_productintogroup", "srcfield", new QFilter[]{filter});
        if(!dynamicObjects.isEmpty()){
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_factnedoutputbill");
            for (DynamicObject dynamicObject : dynamicObjects) {
                String srcField = dynamicObject.getString("srcfield");
                if(!CadEmptyUtils.isEmpty(srcField)){
                    // A field is kept only if the actual-output bill entity defines it, since
                    // these names are appended to the select and group lists in
                    // buildFactnedoutputDataSet.
                    DynamicProperty property = mainEntityType.getProperty(srcField);
                    if(property != null){
                        set.add(srcField);
                    }
                }
            }
        }
        return set;
    }

    /**
     * 为仅有副产品入库的核算对象构建金额为零的制造费用数据集
     * @param calcCostobjectFinalResultMap
     */
    public DataSet buildOnlySideFactAllocDs(Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        // Picks the cost objects whose final results the helper reports as side-output only, and
        // returns null when there are none.
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        for (Map.Entry<Long, Map<Long, AcaResultFinalResultVO>> entry : calcCostobjectFinalResultMap.entrySet()) {
            boolean isOnlySideFactned = ActCalcFunctionHelper.isOnlySideFactned(entry.getValue());
            if(isOnlySideFactned){
                costobjectIds.add(entry.getKey());
            }
        }
        if(costobjectIds.isEmpty()){
            return null;
        }
        QFilter mainFilter = new QFilter("id", "in", costobjectIds);
        //产品信息
        String selectMainFields = "costcenter as costCenterId,id as costObjectId,producttype as productType,productgroup.id as groupId,srcbillnumber as mftOrderNo,material as matId"
                + ",bomversion as matVerId,auxpty as matAuxId,material.baseunit.precision as matUnitPrecision,0L as subMatId"
                +",0L as subMatVerId,0L as subMatAuxId,0 as subMatUnitPrecision"
                + ",0L as elementId,0L as subElementId,0.0 as amount,1 as isMfg,'' as outsourcetype" ;
        // Each chosen object gets one zero-amount overhead row, with columns in the same order as
        // buildMfgFeeAllocDataSet.
        return QueryServiceHelper.queryDataSet("ActCostCalcInput-mfgMainAllocCo", "cad_costobject", selectMainFields,
                mainFilter.toArray(), null);
    }

    /**
     * 另外一种分摊制费不分摊联副产品的情况
     * 制造费用分配到主联副产品核算对象数据集
     * @param args
     * @param calcCostObjectSet 本次执行的所有成本核算对象
     * @param joinByMainMap key为联产品核算对象Id，值为主产品核算对象Id
     * @return DataSet
     * 供参与计算的分摊金额:
     * <li>产品类型：A-联产品、B-副产品</li>
     * <li>适配产品类型：A、B</li>
     * <li>业务类型：RO-生产任务</li>
     */
    public DataSet buildMfgJoinByFeeAllocDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet,
                                                 Map<Long, Long> joinByMainMap) {

        // 不限制制造组织
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        // Reads allocated overhead for the given cost objects, again without a manufacturing-org
        // condition.
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobject", "in", calcCostObjectSet);


        String selectFields = "entryentity.costobject as costObjectId,0L as subMatId,0L as subMatVerId,0L as subMatAuxId,0 as subMatUnitPrecision,"
                + "element as elementId,subelement as subElementId,entryentity.allocamt as amount,1 as isMfg,entryentity.outsourcetype as outsourcetype";
        DataSet dataset = QueryServiceHelper.queryDataSet("ActCostCalcInput-mfgJoinByAllocCo", "cad_mfgfeeallocco",
                selectFields, filter.toArray(), null);

        // Returns null before logging when there is no allocation to map.
        if(dataset.isEmpty()){
            return null;
        }

        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(
                ResManager.loadKDString("【取制造费用分配】条件:%s", "ActCostCalcDataInputFactory_11", "macc-aca-algox", new Object[0]),
                filter.toString()));

        // Turns the joint-to-main map into rows for an in-memory DataSet that can be joined.
        List<Object[]> lists = Lists.newArrayList();
        joinByMainMap.forEach((x, y) -> {
            lists.add(new Object[]{x, y});
        });

        DataSet dataSetJM = Algo.create("macc.sca.ActCostCalcDataInputFactory")
                .createDataSet(lists.iterator(), new RowMeta(new Field[]{
                        new Field("costObjectJoinId", DataType.LongType),
                        new Field("costObjectMainId", DataType.LongType)
                }));
        //处理主产品核算对象信息
        QFilter mainFilter = new QFilter("id", "in", new HashSet<>(joinByMainMap.values()));
        //产品信息
        String selectMainFields = "costcenter as costCenterId,id as costObjectId,producttype as productType,productgroup.id as groupId,srcbillnumber as mftOrderNo,material as matId"
                + ",bomversion as matVerId,auxpty as matAuxId,material.baseunit.precision as matUnitPrecision" ;

        DataSet mainDataset = QueryServiceHelper.queryDataSet("ActCostCalcInput-mfgMainAllocCo", "cad_costobject", selectMainFields,
                mainFilter.toArray(), null);


        //将联产联产品作为主产品，处理主产品分摊
        DataSet joinReCosDS = dataset.join(dataSetJM, JoinType.INNER).on("costObjectId", "costObjectJoinId").

                select(new String[]{"subMatId","subMatVerId","subMatAuxId","subMatUnitPrecision",
                        "elementId","subElementId","amount","isMfg","outsourcetype"},
                        new String[]{"costObjectMainId as costObjectId"}).finish();

        // The main object's cost center and product attributes are attached, so the mapped rows
        // describe the main product.
        DataSet joinReMainDS = joinReCosDS.join(mainDataset, JoinType.INNER).on("costObjectId", "costObjectId").
                select(joinReCosDS.getRowMeta().getFieldNames(),   new String[]{
                        "costCenterId","productType","groupId","mftOrderNo","matId"
                        ,"matVerId","matAuxId","matUnitPrecision"   }).finish();

        //处理返回字段顺序问题
        DataSet resultDS = joinReMainDS.select(new String[]{"costCenterId","costObjectId","productType","groupId","mftOrderNo","matId"
                ,"matVerId","matAuxId","matUnitPrecision","subMatId"
                ,"subMatVerId","subMatAuxId","subMatUnitPrecision"
                ,"elementId","subElementId","amount","isMfg","outsourcetype"});
        return resultDS;
    }


}
