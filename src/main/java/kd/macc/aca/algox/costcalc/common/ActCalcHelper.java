/*
 * Supports the actual-cost calculation in two ways: it writes a check report when a calculation
 * task already has detail entries, and it automatically spreads the actual cost of issued material
 * over the material allocation bills. autoMatAllocNew finds the usage-collection entries behind
 * the matching allocation bills and splits them into batches. Fewer than four batches run in this
 * thread through batchDealMatAlloc; more are grouped by batch number and handed to an AlgoX job.
 * batchDealMatAlloc joins the usage entries with cost records and cost adjustments, rounds and
 * spreads each cost over the allocation entries, and optionally splits the result by cost
 * sub-element. All writes go to the "cal" route as batched SQL, with each chunk in its own new
 * transaction.
 */
package kd.macc.aca.algox.costcalc.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.costcalc.function.MatAutoAllocAmtFunction;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自动分配、错误项处理相关
 */
public class ActCalcHelper {
    private static final Log logger = LogFactory.getLog(ActCalcHelper.class);

    // 若有错误分录生成成本计算明细表，并提示备注
    public static boolean dealLevelCalcError(ActCostCalcArgs args, long entryId, String curItem) {
        // A report is made only when t_aca_calcdetailentry already holds rows whose FId equals
        // entryId. With no such rows nothing is saved and false is returned. Otherwise the report
        // header is saved under that same id, its entries are read back, and any error status
        // throws instead of returning true.
        boolean isNeedGenerateBill = isNeedGenerateBill(entryId);
        if (isNeedGenerateBill) {
            createCalcCheckDetail(args, entryId, curItem);
            QFilter idFilter = new QFilter("id", "=", entryId);
            // The query filters on the header id that createCalcCheckDetail just saved, so the
            // statuses read here are those of the entries stored under entryId.
            DataSet checkDetailDs = QueryServiceHelper.queryDataSet("checkDetail",
                    "aca_calcreportdetail", "id,entryentity.id entryId,entryentity.status status", idFilter.toArray(), null);
            boolean isHasError = false;
            for (Row row : checkDetailDs) {
                // A single entry with status "2" is enough to fail the run. The loop keeps
                // scanning, but the outcome depends only on whether at least one entry matched.
                if ("2".equals(row.getString("status"))) {
                    isHasError = true;
                }
            }
            if (isHasError) {
                throw new KDBizException(ResManager.loadKDString("计算过程中存在错误项，请点击查看。", "ActCalcHelper_0", "macc-aca-algox", new Object[0]));
            }
            // Reached only when entries exist and none of them carries status "2".
            return true;
        }
        return false;
    }

    /**
     * The header id is set to entryId rather than freshly generated, so the saved header lines up
     * with the detail entries counted under the same id. Org, cost account, period and currency
     * come from args. The description inserts itemName into the localized template, and the
     * calculation date is the server's current time.
     */
    private static void createCalcCheckDetail(ActCostCalcArgs args, long entryId, String itemName) {
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", args.getOrgId());
        checkDetail.set("costaccount", args.getCostAccountId());
        checkDetail.set("period", args.getPeriodId());
        checkDetail.set("currency", args.getCurrencyId());
        checkDetail.set("checkitemdesc", String.format(ResManager.loadKDString("%s-成本计算过程中存在的错误项", "ActCalcHelper_1", "macc-aca-algox", new Object[0]), itemName));
        checkDetail.set("calcdate", TimeServiceHelper.now());

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("aca_calcreportdetail");
        SaveServiceHelper.save(mainEntityType, new DynamicObject[]{checkDetail});
    }

    /**
     * Returns whether at least one detail row exists for the task. size stays 0 when the count
     * query yields no row. The finally block closes the DataSet whether parsing succeeds or
     * throws.
     */
    private static boolean isNeedGenerateBill(final long taskDetailId) {
        int size = 0;
        // taskDetailId is a primitive long, so it is concatenated into the SQL as plain digits.
        final String strSql = "SELECT count(1) value FROM t_aca_calcdetailentry WHERE FId = " + taskDetailId;
        final DBRoute des = new DBRoute("cal");

        DataSet batSizeData = DB.queryDataSet("TaskRecordGetEntrySize", des, strSql);
        try {
            if (batSizeData.hasNext()) {
                Row row = batSizeData.next();
                size = Integer.parseInt(row.get("value").toString());
            }

            return size > 0;
        } finally {
            if (batSizeData != null) {
                batSizeData.close();
            }
        }
    }

    /**
     * Selects unconfirmed, non-manual allocation bills that have no cost object, for the given
     * materials in the current org, cost account and period. It then passes their ids to
     * AcaMatAllocHelper.doAlloc. When nothing matches, the helper is not called at all.
     */
    public static void autoMatAllocPre(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("material", "in", matIdSet);
        // The manufacturing-org condition applies only when args carries a positive id. A null or
        // non-positive id leaves bills of every manufacturing org in scope.
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }

        filter.and("costobject", "=", 0L);
        filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("alloctype", "!=", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());

        // A null isRework drops the condition, so rework and ordinary items are both selected.
        if (isRework != null) {
            filter.and("isreturnitem", "=", isRework);
        }
        String selectFields = "id";

        long start = System.currentTimeMillis();
        DataSet matAlloc = QueryServiceHelper.queryDataSet("matAlloc", "aca_matalloc",
                selectFields, filter.toArray(), null);
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取材料自动分配】matAlloc，耗时:%1$s 条件:%2$s",
                "ActCalcHelper_2", "macc-aca-algox", new Object[0]), System.currentTimeMillis() - start, filter.toString()));

        Set<Long> matAllIds = Sets.newHashSet();
        Iterator<Row> it = matAlloc.iterator();

        while (it.hasNext()) {
            Row row = it.next();
            matAllIds.add(row.getLong("id"));
        }

        if (matAllIds.isEmpty()) {
            return;
        }
        AcaMatAllocHelper.doAlloc(matAllIds);
    }

    /**
     * Entry point of the batched allocation. Batches are sized by the acaCalcAutoMatBatch
     * parameter, default 5000. With 12,000 usage entries and a batch size of 5000, there are three
     * batches (5000, 5000, 2000), and they run one after another here. With 20,000 entries there
     * are four batches, which go to the AlgoX job instead.
     */
    public static void autoMatAllocNew(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework) {
        DataSet allocDs = getMatAllocDs(args, matIdSet, isRework);
        // The set holds the distinct matcollect values, that is the usage-collection entry ids,
        // not the allocation bill ids. Several bills pointing at one entry therefore collapse into
        // a single id. isCopy is false because allocDs is not read again.
        Set<Long> matAllocIds = getLongIdSetFromDs(allocDs,"matcollect",false);
        if(CadEmptyUtils.isEmpty(matAllocIds)){return;}
        int batchSize = CadBgParamUtils.getCadParamForInt("acaCalcAutoMatBatch",5000);
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(matAllocIds), batchSize);
        if (partArrIds.size() < 4) {
            logger.info( "【材料自动分配】分配单数量为：{}，分批数：{}", matAllocIds.size(), partArrIds.size());
            int batch = 0;
            for (List<Long> matColIds : partArrIds) {
                batch += 1;
                batchDealMatAlloc(args, matColIds, batch, partArrIds.size());
            }
        }else{
            // Each id is tagged with the 1-based number of the batch it belongs to, so the AlgoX
            // job can rebuild the same partition that the inline path would use.
            RowMeta rm = new RowMeta(new String[]{"id", "groupId"}, new DataType[]{DataType.LongType, DataType.IntegerType});
            List<Object[]> dataList = Lists.newArrayListWithExpectedSize(1024);
            int groupId = 0 ;
            for (List<Long> partArrId : partArrIds) {
                groupId = groupId + 1;
                for(Long id:partArrId){
                    Object[] obj = new Object[2];
                    obj[0] = id;
                    obj[1] = groupId;
                    dataList.add(obj);
                }
            }

            DataSet ds = Algo.create("AcaCalc.matSource").createDataSet(dataList,rm);
            JobSession session = AlgoX.createSession("AcaCalc.autoMatAllocNew");
            DataSetX dsx = session.fromInput(new DataSetInput(ds));
            // Grouping by groupId gives each reduce call exactly one batch's ids. The function
            // also receives the total batch count.
            dsx = dsx.groupBy(new String[]{"groupId"})
                    .reduceGroup(new MatAutoAllocAmtFunction(args,partArrIds.size()));
            // IgnoreOutput discards whatever rows the reduce step emits; the job is run for the
            // work the function performs.
            dsx.output(new IgnoreOutput());
            try {
                logger.info("【材料自动分配】algox开始,总数{},batchSize{}" , matAllocIds.size(), batchSize);
                long algoXStart = System.currentTimeMillis();
                // commit starts the job and waits at most two hours for it to finish.
                session.commit(2, TimeUnit.HOURS);
                logger.info("【材料自动分配】algox结束,耗时{}",System.currentTimeMillis()-algoXStart);
            } catch (Exception e) {
                logger.error("【材料自动分配】更新时报错",e);
                throw e;
            }
        }
    }

    /**
     * Processes one batch of usage-collection entry ids. It loads the entries, finds the actual
     * cost of their source-bill entries, and recomputes the amounts on the allocation bills linked
     * to those entries. It also rebuilds their cost sub-element rows when
     * args.isCalbyCostElement() is set. Finally it writes only the changes through doExecuteBatch.
     * batch and totalBatch are used only in the progress log.
     */
    public static void batchDealMatAlloc(ActCostCalcArgs args, List<Long> matColIds, int batch, int totalBatch) {
        // step1 计算每条材料出库分录的计算成本
        long start = System.currentTimeMillis();
        // 待算材料出库分录
        DataSet matCollectDataSet = getMatCollectDs(matColIds);
        // A DataSet is consumed by iteration, so the copy is scanned to collect ids while the
        // original stays available for the join below.
        DataSet matCollectDataSetCopy = matCollectDataSet.copy();
        Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(128);
        Set<Long> matUseCollectEntryIdSet = Sets.newHashSetWithExpectedSize(128);
        for(Row row : matCollectDataSetCopy) {
            sourceBillEntryIds.add(row.getLong("srcEntryId"));
            matUseCollectEntryIdSet.add(row.getLong("entryId"));
        }
        // Cost records and cost adjustments are stacked, so one source entry can yield several
        // rows: one per record or adjustment, and one per sub-element in element mode.
        DataSet costRecordDs = getCalCostRecordDs(args, sourceBillEntryIds);

        // 计算每条分录的实际成本
        DataSet allocDataSet = matCollectDataSet.leftJoin(costRecordDs).on("srcBillId", "srcBillId").on("srcEntryId", "srcEntryId")
                .select(matCollectDataSet.getRowMeta().getFieldNames(), new String[]{"actCost", "unitActCost", "elementId", "subElementId", "subUnitActCost", "subActCost"}).finish();

        // Keyed as "entryId@matId". put keeps only the last row read for each key, holding the
        // unit cost at index 0 and the total at index 1. Null costs become zero.
        Map<String, BigDecimal[]> actCostMap = Maps.newHashMap();  // 汇总材料出库分录成本
        // Each array is {elementId, subElementId, subUnitActCost, subActCost, share}. The share
        // starts at zero and is filled in below.
        Map<String, List<Object[]>> actSubItemMap = Maps.newHashMap(); // 材料分录-成本项
        for (Row row : allocDataSet) {
            String key = String.format("%s@%s", row.getString("entryId"), row.getString("matId"));
            actCostMap.put(key, new BigDecimal[]{BigDecimalUtil.getOrZero(row.getBigDecimal("unitActCost")), BigDecimalUtil.getOrZero(row.getBigDecimal("actCost"))});
            if(args.isCalbyCostElement()) {
                Long elementId = row.getLong("elementId");
                Long subElementId = row.getLong("subElementId");
                // Rows without a sub-element still set actCostMap above, but they add nothing to
                // the sub-element list.
                if(CadEmptyUtils.isEmpty(subElementId)) {continue;}
                actSubItemMap.computeIfAbsent(key, t -> new ArrayList<>())
                        .add(new Object[]{elementId, subElementId, BigDecimalUtil.getOrZero(row.getBigDecimal("subUnitActCost")), BigDecimalUtil.getOrZero(row.getBigDecimal("subActCost")), BigDecimal.ZERO});
            }
        }
        // 查询材料自动分配
        DynamicObject[] allocDynArr = getMatAllocDsByCollectId(args, matUseCollectEntryIdSet, args.isCalbyCostElement());
        // The existing sub-element rows of every loaded bill are deleted first, because fresh rows
        // are inserted for every entry further down.
        if(args.isCalbyCostElement()) {
            // 删除子分录，每批2000条
            deleteMatAllocSubItem(allocDynArr);
            // 计算成本项占比
            for (Map.Entry<String, List<Object[]>> entry : actSubItemMap.entrySet()) {
                List<Object[]> objArr = entry.getValue();
                // A lone sub-element takes the whole amount, even when its own cost is zero.
                if(objArr.size() == 1) {
                    objArr.get(0)[4] = BigDecimal.ONE;
                    continue;
                }
                // Shares are each sub-element's cost divided by the total, to 10 decimals. For
                // example, 30 and 70 give 0.3 and 0.7. A zero total leaves all shares at zero; in
                // that case the remainder step later puts the whole entry amount on the first
                // sub-element.
                BigDecimal totalSubAmt = BigDecimal.ZERO;
                for(Object[] obj : objArr) {
                    totalSubAmt = totalSubAmt.add((BigDecimal) obj[3]);
                }
                if(totalSubAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                for(Object[] obj : objArr) {
                    obj[4] = ((BigDecimal)obj[3]).divide(totalSubAmt, 10, RoundingMode.HALF_UP);
                }
            }
        }

        // Each parameter array follows the placeholder order of its SQL below. Head rows are
        // {amount, id}; entry rows are {amount, price, entryId}; sub-entry rows follow the
        // insert's column list.
        List<Object[]> updateHeadList = new ArrayList<>();
        List<Object[]> updateEntryList = new ArrayList<>();
        List<Object[]> insertSubEntryList = new ArrayList<>();
        // Reused for every bill and cleared at the start of each one. It marks which entries of
        // the current bill actually received a new amount.
        Set<Long> updateEntryIds = Sets.newHashSetWithExpectedSize(10);
        for(DynamicObject dyo : allocDynArr) {
            // Uses the same "entryId@matId" format as actCostMap, so a bill is priced only when
            // both its usage entry and its material match a cost row.
            String key = String.format("%s@%s", dyo.getLong("matcollect"), dyo.getLong("material.id"));
            BigDecimal[] actCostArr = actCostMap.get(key);
            // Bills with no matching cost row are left as they are. This includes usage entries
            // whose source entry has no record or adjustment, since the left join then yields null
            // costs. Null costs are still stored as zero, however, so such bills do get zeroed.
            if (actCostArr == null) { continue; }
            Long headId = dyo.getLong("id");
            // The total is rounded to the amount scale and the unit cost to the price scale. Both
            // rounding steps use HALF_UP.
            BigDecimal actCost = actCostArr[1].setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            BigDecimal unitActCost = actCostArr[0].setScale(args.getPriceScale(), RoundingMode.HALF_UP);
            DynamicObjectCollection entryColl = dyo.getDynamicObjectCollection("entryentity");
            // A bill with no entries is skipped before its head is compared, so its head amount is
            // not updated either.
            if(CadEmptyUtils.isEmpty(entryColl)) {continue;}
            BigDecimal oldActCost = BigDecimalUtil.getOrZero(dyo.getBigDecimal("useamount"));
            // The head is queued for update only when its stored use amount differs from the
            // rounded cost.
            if(oldActCost.compareTo(actCost) != 0) {  // 总成本
                updateHeadList.add(new Object[]{actCost, headId});
            }
            updateEntryIds.clear();
            // With a single entry there is nothing to split: it takes the full cost.
            if(entryColl.size() == 1) {
                DynamicObject entry = entryColl.get(0);
                if(BigDecimalUtil.getOrZero(entry.getBigDecimal("amount")).compareTo(actCost) != 0) {
                    entry.set("amount", actCost);
                    updateEntryIds.add(entry.getLong("id"));
                }
            }else{
                // Several entries share the cost by their allocation values. When all allocation
                // values are zero, they share it by quantity over the bill's use quantity. When
                // the use quantity is zero too, no amount changes and no remainder is applied.
                BigDecimal totalAllocVal = BigDecimal.ZERO;
                for(DynamicObject entry : entryColl) {
                    totalAllocVal = totalAllocVal.add(BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue")));
                }
                BigDecimal diff = actCost;
                BigDecimal tmpQty = null;
                DynamicObject diffEntry = null;
                if(totalAllocVal.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal useQty = BigDecimalUtil.getOrZero(dyo.getBigDecimal("useqty"));
                    if(BigDecimal.ZERO.compareTo(useQty) != 0) {
                        for(DynamicObject entry : entryColl) {
                            BigDecimal qty = BigDecimalUtil.getOrZero(entry.getBigDecimal("qty"));
                            // Example with a cost of 100.00, use quantity 3 and three entries of
                            // quantity 1: each ratio is 0.3333333333, giving 33.33 each. That
                            // leaves a remainder of 0.01. The first entry with the largest
                            // quantity (ties keep the first) becomes the remainder target.
                            BigDecimal amt = qty.divide(useQty, 10, RoundingMode.HALF_UP).multiply(actCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            if(tmpQty == null || qty.compareTo(tmpQty) > 0) {
                                tmpQty = qty;
                                diffEntry = entry;
                            }
                            if(BigDecimalUtil.getOrZero(entry.getBigDecimal("amount")).compareTo(amt) != 0) {
                                entry.set("amount", amt);
                                updateEntryIds.add(entry.getLong("id"));
                            }
                            diff = diff.subtract(amt);
                        }
                    }
                }else {
                    for(DynamicObject entry : entryColl) {
                        BigDecimal allocvalue = BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue"));
                        // Example with a cost of 10.00 and allocation values 1, 1 and 1: each
                        // entry gets 3.33 and 0.01 is left over. The comparison is strict, so the
                        // first entry holding the largest allocation value receives the remainder.
                        BigDecimal amt = allocvalue.divide(totalAllocVal, 10, RoundingMode.HALF_UP).multiply(actCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                        if(tmpQty == null || allocvalue.compareTo(tmpQty) > 0) {
                            tmpQty = allocvalue;
                            diffEntry = entry;
                        }
                        if(BigDecimalUtil.getOrZero(entry.getBigDecimal("amount")).compareTo(amt) != 0) {
                            entry.set("amount", amt);
                            updateEntryIds.add(entry.getLong("id"));
                        }
                        diff = diff.subtract(amt);
                    }
                }
                // Adding the rounding remainder to the largest entry makes the entry amounts sum
                // exactly to the rounded head cost.
                if(diff.compareTo(BigDecimal.ZERO) != 0 && diffEntry != null) {
                    diffEntry.set("amount", diffEntry.getBigDecimal("amount").add(diff));
                    updateEntryIds.add(diffEntry.getLong("id"));
                }
            }

            // Every entry is revisited, not only changed ones: the old sub-element rows were all
            // deleted, so each entry needs new ones. Only changed entries get an amount and price
            // update. The price written is the bill's unit cost for every entry.
            for(DynamicObject entry : entryColl) {
                BigDecimal allocAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("amount"));
                Long entryId = entry.getLong("id");
                if(updateEntryIds.contains(entryId)) {
                    updateEntryList.add(new Object[]{allocAmt, unitActCost, entryId});
                }
                List<Object[]> subitemCostArrs = actSubItemMap.get(key);
                if(args.isCalbyCostElement() && !CadEmptyUtils.isEmpty(subitemCostArrs)) {
                    BigDecimal subdiff = allocAmt;
                    Object[] maxSubitemArr = null;
                    for (Object[] subitemCostArr : subitemCostArrs) {
                        // Each sub-element gets its share of the entry amount, rounded to the
                        // amount scale, under a new generated id. Its unit cost is the
                        // subUnitActCost taken from the cost record.
                        BigDecimal subitemCost = ((BigDecimal)subitemCostArr[4]).multiply(allocAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                        Object[] subitemArr = new Object[]{ID.genLongId(), entryId, subitemCostArr[0], subitemCostArr[1], subitemCostArr[2], subitemCost};
                        subdiff = subdiff.subtract(subitemCost);
                        // The largest sub-element (the first among equals) absorbs the rounding
                        // gap. Example: an entry amount of 10.00 with three shares of 0.3333333333
                        // gives 3.33 each; the remaining 0.01 raises the first to 3.34.
                        if(maxSubitemArr == null || ((BigDecimal)maxSubitemArr[5]).compareTo(subitemCost) < 0) {
                            maxSubitemArr = subitemArr;
                        }
                        insertSubEntryList.add(subitemArr);
                    }
                    if(maxSubitemArr != null && subdiff.compareTo(BigDecimal.ZERO) != 0) {
                        maxSubitemArr[5] = ((BigDecimal)maxSubitemArr[5]).add(subdiff).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                    }
                }
            }
        }

        logger.info("【材料自动分配】获取更新数据耗时：{}", System.currentTimeMillis() - start);

        // All three statements run against the "cal" route. Heads are written first, then entries,
        // then the new sub-element rows.
        DBRoute route = new DBRoute("cal");
        String updateHeadSql = "update t_sca_matalloc set fuseamount=?  where fid= ? ";
        String updateEntrySql = "update t_sca_matallocentry set famount=?,fprice=? where fentryid = ?";
        // Columns map to the array built above: new id, allocation entry id, element, sub-element,
        // the sub-element unit cost as fstandardcost, and the allocated sub amount as
        // fstandardamt.
        String insertSubEntrySql = "insert into t_sca_matallocsubentry(fdetailid,fentryid,felementid,fsubelementid,fstandardcost,fstandardamt) values(?,?,?,?,?,?)";

        // Each list is written in chunks of 1000 rows by doExecuteBatch, and every chunk runs in
        // its own new transaction.
        if (!updateHeadList.isEmpty()) {
            doExecuteBatch(updateHeadList, route, updateHeadSql);
        }
        if (!updateEntryList.isEmpty()) {
            doExecuteBatch(updateEntryList, route, updateEntrySql);
        }
        if (!insertSubEntryList.isEmpty()) {
            doExecuteBatch(insertSubEntryList, route, insertSubEntrySql);
        }

        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【材料自动分配】更新 单据头：%1$s条 ，分录:%2$s条，子分录:%3$s条，耗时:%4$s", "ActCalcHelper_3", "macc-aca-algox", new Object[0]), updateHeadList.size(), updateEntryList.size(), insertSubEntryList.size(), System.currentTimeMillis() - start));
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【材料自动分配】更新 批次%1$s/总批次%2$s，耗时:%3$s", "ActCalcHelper_4", "macc-aca-algox", new Object[0]), batch, totalBatch, System.currentTimeMillis() - start));
    }

    /**
     * Stacks cost records and cost adjustments for the same source entries. The union works
     * because both queries select the same thirteen columns in the same order, from costAccountId
     * through subActCost.
     */
    private static DataSet getCalCostRecordDs(ActCostCalcArgs args, Set<Long> sourceBillEntryIds) {
        DataSet calCostRecord = getCalCostRecord(args,sourceBillEntryIds);
        DataSet costAdjust = getCostAdjust(args,sourceBillEntryIds,calCostRecord);
        return calCostRecord.union(costAdjust);
    }

    private static DataSet getCostAdjust(ActCostCalcArgs args, Set<Long> sourceBillEntryIds, DataSet calCostRecord) {
        // 调整成本
        QFilter adjustFilter = new QFilter("costaccount", "=", args.getCostAccountId());
        adjustFilter.and("entryentity.id", "in", sourceBillEntryIds);
        // In element mode, only sub-element rows with a non-zero adjustment are returned.
        if(args.isCalbyCostElement()) {
            adjustFilter.and("entryentity.subentryentity.sub_adjustamt", "!=", 0);
        }
        // Adjustments carry no unit cost, so unitActCost is a constant 0. Only their amount feeds
        // the totals.
        String selectAdjustFields = "costaccount as costAccountId,calorg as orgId,id as srcBillId," +
                "entryentity.id as srcEntryId,entryentity.material.masterid as matId,entryentity.mversion as matVerId," +
                "entryentity.assist as matAuxId,entryentity.adjustamt as actCost,0 as unitActCost";
        if(args.isCalbyCostElement()) {
            selectAdjustFields += ",entryentity.subentryentity.costelement as elementId,entryentity.subentryentity.costsubelement as subElementId" +
                    ",0 as subUnitActCost,entryentity.subentryentity.sub_adjustamt as subActCost";
        }else {
            // Outside element mode, constant element columns keep the column layout identical to
            // the cost record query, which the union requires.
            selectAdjustFields += ",0L as elementId,0L as subElementId,0 as subUnitActCost,0 as subActCost";
        }
        return  QueryServiceHelper.queryDataSet("calCostAdjust",
                "cal_costadjust_subentity", selectAdjustFields, adjustFilter.toArray(), null);
    }

    private static DataSet getCalCostRecord(ActCostCalcArgs args, Set<Long> sourceBillEntryIds) {
        QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
        // Records are matched on the business-bill entry id. This is the source entry id that the
        // usage collection stores and that the join in batchDealMatAlloc uses.
        filter.and("entry.bizbillentryid", "in", sourceBillEntryIds);
        if(args.isCalbyCostElement()) {
            // In element mode, sub-element rows with zero actual cost are excluded.
            filter.and("entry.subentrycostelement.sub_actualcost", "!=", 0);
        }
        String selectFields = "costaccount as costAccountId,calorg as orgId,bizbillid as srcBillId," +
                "entry.bizbillentryid as srcEntryId,entry.material.masterid as matId,entry.mversion as matVerId," +
                "entry.assist as matAuxId,entry.actualcost as actCost,entry.unitactualcost as unitActCost";
        if(args.isCalbyCostElement()) {
            selectFields += ",entry.subentrycostelement.costelement as elementId,entry.subentrycostelement.costsubelement as subElementId" +
                    ",entry.subentrycostelement.sub_unitactualcost as subUnitActCost,entry.subentrycostelement.sub_actualcost as subActCost";
        }else {
            selectFields += ",0L as elementId,0L as subElementId,0 as subUnitActCost,0 as subActCost";
        }
        return  QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity",
                selectFields, filter.toArray(), null);
    }

    /**
     * Returns one row per requested usage-collection entry. Each row carries the source bill, the
     * source entry, the entry's own id and the material, which are the fields batchDealMatAlloc
     * joins and keys on.
     */
    public static DataSet getMatCollectDs(List<Long> matColIds) {
        QFilter filter = new QFilter("entryentity.id", "in", matColIds);
        return QueryServiceHelper.queryDataSet("matUseCollect", "aca_matusecollect",
                "sourcebillid as srcBillId,entryentity.sourcebillentryid as srcEntryId,entryentity.id as entryId,entryentity.material.id as matId",
                filter.toArray(), null);
    }

    /**
     * Collects the sub-element row ids of every loaded bill entry. It relies on the load having
     * selected entryentity.subentryentity.id, which happens only in element mode. The rows are
     * deleted in chunks of 2000 ids, each chunk as one statement in its own new transaction.
     */
    private static void deleteMatAllocSubItem(DynamicObject[] allocDynArr) {
        List<Long> entryIds = new ArrayList<>();
        for(DynamicObject dyn : allocDynArr) {
            DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
            if(entryentity == null || entryentity.isEmpty()) { continue; }
            for(DynamicObject entrydyn : entryentity) {
                DynamicObjectCollection subentryentity = entrydyn.getDynamicObjectCollection("subentryentity");
                if(subentryentity == null || subentryentity.isEmpty()) { continue; }
                for (DynamicObject subentrydyn : subentryentity) {
                    entryIds.add(subentrydyn.getLong("id"));
                }
            }
        }

        if(entryIds.isEmpty()) {return;
        }
        List<List<Long>> splitLists = Lists.partition(entryIds, 2000);
        for (List<Long> spids : splitLists) {
            String sql = String.format("delete from t_sca_matallocsubentry where fdetailid in (%s)", getUpdateInSql(spids));
            executeBatch(sql);
        }
    }

    /**
     * Loads the allocation bills linked to the given usage entries for the current cost account
     * and period. The sub-element id field is added only in element mode, where
     * deleteMatAllocSubItem needs it.
     */
    private static DynamicObject[] getMatAllocDsByCollectId(ActCostCalcArgs args, Set<Long> matUseCollectEntryIdSet, boolean isCalbyCostElement) {
        QFilter filter = new QFilter("matcollect", "in", matUseCollectEntryIdSet);
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        String selectField = "id,matcollect,material.id,useamount,useqty,entryentity.id,entryentity.qty,entryentity.allocvalue,entryentity.amount";
        if(isCalbyCostElement) { selectField += ",entryentity.subentryentity.id"; }
        return BusinessDataServiceHelper.load("aca_matalloc", selectField, filter.toArray());
    }

    /**
     * Uses the same selection as autoMatAllocPre, but without the cost-object, status and
     * allocation-type conditions. Only id and matcollect are read.
     */
    private static DataSet getMatAllocDs(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("material", "in", matIdSet);
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        if (isRework != null) {
            filter.and("isreturnitem", "=", isRework);
        }
        String selectFields = "id,matcollect";
        return QueryServiceHelper.queryDataSet("matAlloc", "aca_matalloc",
                selectFields, filter.toArray(), null);
    }


    /**
     * Single-threaded variant. It works in batches of 50,000 usage entries, uses cost records only
     * (no adjustments or cost elements), and builds keys by joining the two ids with no separator.
     * It always writes every head and entry it prices, without checking whether the amount
     * changed.
     */
    @Deprecated
    public static void autoMatAlloc(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework) {
        Set<Long> matAllocIds = Sets.newHashSetWithExpectedSize(128);
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("material", "in", matIdSet);
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }

        if (isRework != null) {
            filter.and("isreturnitem", "=", isRework);
        }
        String selectFields = "id,matcollect";

        long start = System.currentTimeMillis();
        DataSet matAlloc = QueryServiceHelper.queryDataSet("matAlloc", "aca_matalloc",
                selectFields, filter.toArray(), null);
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【材料自动分配】matAlloc，耗时:%1$s 条件:%2$s",
                "ActCalcHelper_5", "macc-aca-algox", new Object[0]), System.currentTimeMillis() - start, filter.toString()));

        Set<Long> allMatColIds = Sets.newHashSet();
        Iterator<Row> it = matAlloc.iterator();

        while (it.hasNext()) {
            Row row = it.next();
            allMatColIds.add(row.getLong("matcollect"));
            matAllocIds.add(row.getLong("id"));
        }

        if (allMatColIds.size() == 0) {
            return;
        }

        // Example: 120,000 distinct usage entries become batches of 50,000, 50,000 and 20,000,
        // processed in turn.
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(allMatColIds), 50000);
        long batch = 0;
        for (List<Long> matColIds : partArrIds) {
            batch += 1;
            long time = System.currentTimeMillis();

            filter = new QFilter("entryentity.id", "in", matColIds);
            filter.and("appnum", "=", "aca");
            if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
                filter.and("manuorg", "=", args.getManuOrgId());
            }

            selectFields = "sourcebillid as srcBillId,entryentity.sourcebillentryid as srcEntryId,entryentity.id as entryId,entryentity.material.id as matId";
            start = System.currentTimeMillis();
            DataSet matCollectDataSet = QueryServiceHelper.queryDataSet("matUseCollect", "aca_matusecollect",
                    selectFields, filter.toArray(), null);
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【材料自动分配】matCollectDataSet，耗时:%1$s 条件:%2$s",
                    "ActCalcHelper_6", "macc-aca-algox", new Object[0]), System.currentTimeMillis() - start, filter.toString()));

            it = matCollectDataSet.copy().iterator();

            Set<Long> sourceBillIds = Sets.newHashSet();
            Set<Long> sourceBillEntryIds = Sets.newHashSet();
            Set<Long> matUseCollectEntryIdSet = Sets.newHashSet();
            while (it.hasNext()) {
                Row row = it.next();
                sourceBillIds.add(row.getLong("srcBillId"));
                sourceBillEntryIds.add(row.getLong("srcEntryId"));
                matUseCollectEntryIdSet.add(row.getLong("entryId"));
            }
            // A batch whose usage entries match nothing is skipped without any writes.
            if (sourceBillIds.size() == 0) {
                continue;
            }

            filter = new QFilter("bizbillid", "in", sourceBillIds);
            filter.and("costaccount", "=", args.getCostAccountId());
            filter.and("entry.bizbillentryid", "in", sourceBillEntryIds);
            selectFields = "costaccount as costAccountId,calorg as orgId,bizbillid as srcBillId," +
                    "entry.bizbillentryid as srcEntryId,entry.material.masterid as matId,entry.mversion as matVerId," +
                    "entry.assist as matAuxId,entry.actualcost as actCost,entry.unitactualcost as unitActCost";
            start = System.currentTimeMillis();
            DataSet costRecord = QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity",
                    selectFields, filter.toArray(), null);
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【材料自动分配】costRecord，耗时:%1$s 条件:%2$s",
                    "ActCalcHelper_7", "macc-aca-algox", new Object[0]), System.currentTimeMillis() - start, filter.toString()));

            DataSet allocDataSet = matCollectDataSet.leftJoin(costRecord).on("srcBillId", "srcBillId").on("srcEntryId", "srcEntryId")
                    .select(matCollectDataSet.getRowMeta().getFieldNames(),
                            new String[]{"actCost", "unitActCost"}).finish();

            Map<String, BigDecimal> actCostMap = Maps.newHashMap();
            Map<String, BigDecimal> unitActCostMap = Maps.newHashMap();

            for(Row row : allocDataSet) {
                actCostMap.put(row.getString("entryId") + row.getString("matId"),row.getBigDecimal("actCost"));
                unitActCostMap.put(row.getString("entryId") + row.getString("matId"),row.getBigDecimal("unitActCost"));
            }

            filter = new QFilter("matcollect", "in", matUseCollectEntryIdSet);
            // Unlike getMatAllocDsByCollectId, this load does not filter on period.
            filter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
            start = System.currentTimeMillis();
            DynamicObject[] matAllocDataArr = BusinessDataServiceHelper.load("aca_matalloc", "id,matcollect,material.id,useamount,useqty," +
                    "entryentity.id,entryentity.qty,entryentity.allocvalue,entryentity.amount", filter.toArray());

            LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【材料自动分配】matAllocDataArr，耗时:%1$s 条件:%2$s",
                    "ActCalcHelper_8", "macc-aca-algox", new Object[0]), System.currentTimeMillis() - start, filter.toString()));

            List<Object[]> updateHeadList = new LinkedList<>();
            List<Object[]> updateEntryList = new LinkedList<>();
            for (DynamicObject dyo : matAllocDataArr) {
                Long matcollect = dyo.getLong("matcollect");
                Long matId = dyo.getLong("material.id");
                String key = matcollect + "" +matId;
                if (actCostMap.get(key) != null) {
                    Long headId = dyo.getLong("id");
                    BigDecimal actCost = actCostMap.get(key).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                    BigDecimal unitActCost = unitActCostMap.get(key).setScale(args.getPriceScale(), RoundingMode.HALF_UP);
                    BigDecimal totalAllocVal = BigDecimal.ZERO;

                    DynamicObjectCollection entryColl = dyo.getDynamicObjectCollection("entryentity");

                    for (DynamicObject entry : entryColl) {
                        totalAllocVal = totalAllocVal.add(BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue")));
                    }
                    // The head update is queued before the split is attempted, so it is written
                    // even when the split below is abandoned.
                    updateHeadList.add(new Object[]{actCost, headId});
                    BigDecimal diff = actCost;
                    BigDecimal tmpQty = null;
                    DynamicObject diffEntry = null;
                    if(totalAllocVal.compareTo(BigDecimal.ZERO) == 0) {
                        BigDecimal useQty = BigDecimalUtil.getOrZero(dyo.getBigDecimal("useqty"));
                        // With a zero allocation total and zero use quantity, the rest of this
                        // bill is skipped. Its entries are neither changed nor queued, but the
                        // head update above stays in the list.
                        if(BigDecimal.ZERO.compareTo(useQty) == 0) { continue; }
                        for(DynamicObject entry : entryColl) {
                            BigDecimal qty = BigDecimalUtil.getOrZero(entry.getBigDecimal("qty"));
                            BigDecimal amt = qty.divide(useQty, 10, RoundingMode.HALF_UP).multiply(actCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            if(tmpQty == null || qty.compareTo(tmpQty) > 0) {
                                tmpQty = qty;
                                diffEntry = entry;
                            }
                            entry.set("amount", amt);
                            diff = diff.subtract(amt);
                        }
                    }else {
                        for(DynamicObject entry : entryColl) {
                            BigDecimal allocvalue = BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue"));
                            BigDecimal amt = allocvalue.divide(totalAllocVal, 10, RoundingMode.HALF_UP).multiply(actCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            if(tmpQty == null || allocvalue.compareTo(tmpQty) > 0) {
                                tmpQty = allocvalue;
                                diffEntry = entry;
                            }
                            entry.set("amount", amt);
                            diff = diff.subtract(amt);
                        }
                    }
                    if(diff.compareTo(BigDecimal.ZERO) != 0 && diffEntry != null) {
                        diffEntry.set("amount", diffEntry.getBigDecimal("amount").add(diff));
                    }

                    // Every entry of a priced bill is written, changed or not, together with the
                    // bill's unit cost.
                    for (DynamicObject entry : entryColl) {
                        updateEntryList.add(new Object[]{entry.getBigDecimal("amount"), unitActCost, entry.getLong("id")});
                    }
                }
            }

            DBRoute route = new DBRoute("cal");
            String updateHeadSql = "update t_sca_matalloc set fuseamount=?  where fid= ? ";
            String updateEntrySql = "update t_sca_matallocentry set famount=?,fprice=? where fentryid = ?";
            start = System.currentTimeMillis();
            // 单据头更新
            if (updateHeadList.size() > 0) {
                doExecuteBatch(updateHeadList, route, updateHeadSql);
            }
            // 单据体更新
            if (updateEntryList.size() > 0) {
                doExecuteBatch(updateEntryList, route, updateEntrySql);
            }

            LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【材料自动分配】更新 单据头：%1$s条 ，分录:%2$s条，耗时:%3$s",
                    "ActCalcHelper_9", "macc-aca-algox", new Object[0]), updateHeadList.size(), updateEntryList.size(), System.currentTimeMillis() - start));
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【材料自动分配】更新 单据头：%1$s条 ，分录:%2$s条，耗时:%3$s",
                    "ActCalcHelper_9", "macc-aca-algox", new Object[0]), updateHeadList.size(), updateEntryList.size(), System.currentTimeMillis() - start));
            logger.info("材料耗用分配引入-批次：{}引入时对共耗材料进行自动分配和确认,耗时：{}ms", batch, System.currentTimeMillis() - time);
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【材料自动分配】更新 批次%1$s/总批次%2$s，耗时:%3$s",
                    "ActCalcHelper_4", "macc-aca-algox", new Object[0]), batch, partArrIds.size(),System.currentTimeMillis() - start));
        }
    }

    /**
     * Splits the parameter rows into chunks of 1000. Each chunk runs under a new transaction from
     * TX.requiresNew, and the handle is closed in finally. If the batch fails, any error from
     * closing the handle is attached as suppressed to the original error, which is then rethrown.
     */
    public static void doExecuteBatch(List<Object[]> updateHeadList, DBRoute route, String updateHeadSql) {
        List<List<Object[]>> parParamObjs = Lists.partition(updateHeadList, 1000);

        for(List<Object[]> parParamObj : parParamObjs) {
            TXHandle handler = TX.requiresNew();
            Throwable primaryError = null;

            try {
                executeBatchSql(route, updateHeadSql, parParamObj);
            } catch (Throwable e) {
                primaryError = e;
                // Rethrowing the caught Throwable needs no throws clause, because the try block
                // can raise only unchecked exceptions.
                throw e;
            } finally {
                if (handler != null) {
                    if (primaryError != null) {
                        try {
                            handler.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        handler.close();
                    }
                }

            }
        }
    }

    private static void executeBatchSql(DBRoute route, String updateHeadSql, List<Object[]> parParamObj) {
        DB.executeBatch(route, updateHeadSql, parParamObj);
    }

    /**
     * Runs one complete SQL statement on the "cal" route inside its own new transaction. It closes
     * the handle the same way doExecuteBatch does, keeping close errors as suppressed.
     */
    private static void executeBatch(String sql) {
        TXHandle handle = TX.requiresNew();
        Throwable primaryError = null;
        try {
            DB.execute(new DBRoute("cal"), sql);
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (handle != null) {
                if (primaryError != null) {
                    try {
                        handle.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    handle.close();
                }

            }
        }
    }

    /**
     * Reads one long column into a set, so duplicate values collapse. Without isCopy the passed
     * DataSet is consumed by the loop and cannot be iterated again by the caller.
     */
    public static Set<Long> getLongIdSetFromDs(DataSet ds,String colField, boolean isCopy){
        DataSet result = ds;
        if(isCopy){
            result = ds.copy();
        }
        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    /**
     * Builds the body of an IN list, for example [5, 7, 9] becomes "5,7,9". A null or empty list
     * yields "0", so the statement never contains an empty IN ().
     */
    private static String getUpdateInSql(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        final StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(",").append(id);
        }
        return sb.substring(1);
    }


}
