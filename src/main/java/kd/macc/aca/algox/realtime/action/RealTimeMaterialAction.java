/*
 * Runs the real-time costing step for material allocation documents of one organization, cost
 * account and date window. doExecute reads allocated allocation rows and splits their materials
 * into an issued set and a returned set. It drops materials found in inventory cost records of
 * account types C or E, then calls the remote outbound costing service for the issued set and the
 * cost-price update service for the returned set. Each service call that fails throws, so
 * write-back runs only when no call has thrown. autoMatAllocNew then joins collection entries to
 * the resulting cost records and writes total, split and unit costs back to the allocation tables
 * with batched SQL.
 */
package kd.macc.aca.algox.realtime.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.costcalc.action.ActCalcCallCalOutException;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class RealTimeMaterialAction extends AbstractActCalcAction {
    private static final Log logger = LogFactory.getLog(RealTimeMaterialAction.class);

    //实时任务：核算已分摊材料的出库成本，并将实际成本回写到分摊单
    @Override
    protected void doExecute() {
        RealTimeCostCalcArgs args = getContext().getRealTimeInputArgs();
        // When the arguments ask for no calculation, the method returns before any query, so no
        // service is called and no allocation document is rewritten.
        if (!args.getCalc()) {
            return;
        }
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("bizdate", ">=", args.getStartDate());
        filter.and("bizdate", "<", args.getEndDate());
        // The cost object restriction applies only when a set is given; an empty or null set
        // leaves every cost object in the date window.
        if (!CadEmptyUtils.isEmpty(args.getCalcCostObjectSet())) {
            filter.and("entryentity.costobejctentry", "in", args.getCalcCostObjectSet());
        }
        QFilter accountQFilter = new QFilter("costaccount", "=", args.getCostAccountId());
        // Together with the base filter, these limit rows to the run's cost account and to
        // allocation status "2".
        QFilter statusQFilter = new QFilter("allocstatus", "=", "2");
        DataSet tmpDataSet = QueryServiceHelper.queryDataSet("getMatAllocMaterial",
                "aca_matalloc", "isreturnitem,material,matcollect", new QFilter[]{filter, accountQFilter, statusQFilter}, null);

        //获取筛选条件分摊单的领用物料和退料物料id集合，区分出需要出库核算的物料和返工件更新单价的物料
        Set<Long> allMatIdSet = new HashSet<>(128);
        // A material goes into returnMatIdSet when any of its rows is a return item, and into
        // matIdSet when any row is not, so one material can sit in both sets; allMatIdSet keeps
        // every material for the exclusion query.
        Set<Long> matIdSet = new HashSet<>(128);
        Set<Long> matAllocIds = new HashSet<>(128);
        Set<Long> returnMatIdSet = new HashSet<>(128);
        tmpDataSet.forEach(s -> {
            long materialId = s.getLong("material");
            if (s.getBoolean("isreturnitem")) {
                returnMatIdSet.add(materialId);
            } else {
                matIdSet.add(materialId);
            }
            allMatIdSet.add(materialId);
            // Collection ids are kept for every row, including rows whose material is excluded
            // below, so those collection entries are still rewritten at the end.
            matAllocIds.add(s.getLong("matcollect"));
        });
        tmpDataSet.close();

        //排除计价方法为实时的物料
        QFilter qFilter = new QFilter("calorg", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostAccountId());
        qFilter.and("entry.material", "in", allMatIdSet);
        qFilter.and("entry.accounttype", "in", new String[]{"C", "E"});
        DataSet costRecordDs = QueryServiceHelper.queryDataSet("getCostRecord",
                "cal_costrecord_subentity",
                "entry.material material", qFilter.toArray(), null);
        Set<Long> realTimeMatIds = new HashSet<>(128);
        costRecordDs.forEach(s -> realTimeMatIds.add(s.getLong("material")));
        costRecordDs.close();
        // Removal touches only the issued and returned sets; allMatIdSet and matAllocIds stay as
        // they were.
        if (!CadEmptyUtils.isEmpty(realTimeMatIds)) {
            logger.info("\u6392\u9664\u8ba1\u4ef7\u65b9\u6cd5\u4e3a\u5b9e\u65f6\u7684\u7269\u6599\u4e2a\u6570\uff1a{}", realTimeMatIds.size());
            returnMatIdSet.removeAll(realTimeMatIds);
            matIdSet.removeAll(realTimeMatIds);
        }


        // 记录物料汇总单id集合
        args.setMatAllocIds(matAllocIds);

        ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();

        // Each service is called only for a non-empty set. Issued materials are costed before
        // returned ones, and write-back comes last because it reads the cost records produced by
        // the earlier step.
        if (!CadEmptyUtils.isEmpty(matIdSet)) {
            boolean acaCalcOutParallel = datainputFactory.getCalcConcurrencyMode();
            // The concurrency mode read from the factory is folded into the common parameter map
            // handed to the outbound service.
            Map<String, Object> commonParam = datainputFactory.buildCalcOutCostCommonParam("A", acaCalcOutParallel);
            calculatOutService(args, matIdSet, commonParam);
        }
        if (!CadEmptyUtils.isEmpty(returnMatIdSet)) {
            updateCostFromCostPriceService(args, returnMatIdSet);
        }
        autoMatAllocNew(args, matAllocIds);
    }


    /**
     * @Description: 返工物料按成本价更新成本
     * @Params: [args, matIdSet]
     * @Return: void
     */
    private void updateCostFromCostPriceService(RealTimeCostCalcArgs args,Set<Long> matIdSet) {
        // Sends a map from the cost account id to the returned material ids, plus price object K
        // and entity cal_out_calculate, to the remote cost-price service, and logs the call's
        // duration and result.
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, ResManager.loadKDString("index%s\u3010\u8fd4\u5de5\u7269\u6599\u66f4\u65b0\u4ef7\u683cupdateCostFromCostPrice\u3011\u5f00\u59cb", "RealTimeMaterialAction_0", "macc-aca-algox"));
        long start = System.currentTimeMillis();

        Map<Long, Set<Long>> bizParam = new HashMap<>();
        bizParam.put(args.getCostAccountId(), matIdSet);
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("priceobject", "K");
        commonParam.put("entityobject", "cal_out_calculate");
        Map<Object, Object> result = (Map) DispatchServiceHelper.invokeBizService("fi", "cal", "CostPrice4CostRecordService", "updateCostFromCostPrice", new Object[]{bizParam, commonParam});

        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("\u3010\u8fd4\u5de5\u7269\u6599\u66f4\u65b0\u4ef7\u683cupdateCostFromCostPrice\u3011\u7ed3\u675f\uff0c\u8017\u65f6\uff1a%s", "RealTimeMaterialAction_1", "macc-aca-algox"), System.currentTimeMillis() - start));
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("\u3010\u8fd4\u5de5\u7269\u6599\u66f4\u65b0\u4ef7\u683cupdateCostFromCostPrice\u3011\u7ed3\u675f\uff0c\u8fd4\u56de\u503c\uff1a%s", "RealTimeMaterialAction_2", "macc-aca-algox"), result));

        // Only an explicit success value of "0" counts as failure; a null result or a missing
        // success key passes. On failure the service's msg is formatted into the thrown
        // KDBizException.
        if (result != null && result.get("success") != null && "0".equals(result.get("success").toString())) {
            String tipMsg = ResManager.loadKDString("\u8fd4\u5de5\u7269\u6599\u66f4\u65b0\u4ef7\u683c\u5931\u8d25\uff1a%s", "RealTimeMaterialAction_3", "macc-aca-algox");
            tipMsg = String.format(tipMsg, result.get("msg"));

            LogUtils.logError(args.getGetLogUniqueKey(), logger, tipMsg);
            throw new KDBizException(tipMsg);
        }
    }


    // 调用存货核算出库核算
    private void calculatOutService(RealTimeCostCalcArgs args, Set<Long> matIdSet, Map<String, Object> commonParam) {
        // Builds a single business parameter entry holding the cost account and the whole issued
        // material set, so all materials go out in one call.
        long start;
        try {
            start = System.currentTimeMillis();
            List<Map<String, Object>> bizParamList = new ArrayList<>();

            Map<String, Object> bizParam = new HashMap<>();
            bizParam.put("costaccount", args.getCostAccountId());
            bizParam.put("materials", matIdSet);
            bizParamList.add(bizParam);

            // 调用出库核算
            Map<Object, Object> result = null;
            // The remote call runs with transaction propagation set to not supported, so it is not
            // enlisted in any transaction the caller holds.
            try (TXHandle h = TX.notSupported()) {
                result = (Map) DispatchServiceHelper.invokeBizService("fi", "calx", "CalculateOutService", "calculateOutForResult", new Object[]{commonParam, bizParamList});
            }
            // A non-empty failMatInfos map, keyed by material id, signals per-material failures
            // and is raised together with the service's start and end times.
            if (result != null && result.get("failMatInfos") != null) {
                Map<Long, Map<String, String>> failMatInfosMap = (Map<Long, Map<String, String>>) result.get("failMatInfos");
                if (failMatInfosMap.size() > 0) {
                    Date startTime = (Date) result.get("startTime");
                    Date endTime = (Date) result.get("endTime");
                    throw new ActCalcCallCalOutException("", failMatInfosMap, startTime, endTime);
                }
            }
        } catch (Exception e) {
            // Any exception inside the block, including the one built just above, is logged and
            // rethrown as an ActCalcCallCalOutException that carries only the message.
            logger.error("\u3010\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u51fa\u5e93\u6838\u7b97calculateOut\u3011\u5931\u8d25\u3002", e);
            throw new ActCalcCallCalOutException(e.getMessage(), null, null, null);
        }

        logger.info("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u51fa\u5e93\u6838\u7b97\u6210\u529f\uff0c\u8017\u65f6:{}", System.currentTimeMillis() - start);
    }

    /**
     * @Description: 获取核算结果成本
     * @Params: [args, sourceBillEntryIds]
     * @Return: kd.bos.algo.DataSet
     */
    private static DataSet getCalCostRecordDs(RealTimeCostCalcArgs args, Set<Long> sourceBillEntryIds) {
        // Reads cost record entries for the collection's source bill entries in this cost account,
        // renaming columns to match the collection dataset fields used as join keys.
        QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
        filter.and("entry.bizbillentryid", "in", sourceBillEntryIds);
        String selectFields = "costaccount as costAccountId,calorg as orgId,bizbillid as srcBillId,entry.bizbillentryid as srcEntryId" +
                ",entry.material.masterid as matId,entry.mversion as matVerId,entry.assist as matAuxId" +
                ",entry.actualcost as actCost,entry.unitactualcost as unitActCost";
        // 成本要素相关字段取默认值0
        selectFields += ",0L as elementId,0L as subElementId,0 as subUnitActCost,0 as subActCost";
        return QueryServiceHelper.queryDataSet("calCostRecord",
                "cal_costrecord_subentity",
                selectFields, filter.toArray(), null);
    }

    /**
     * Loads allocation documents whose collection id is among the given ids, with header amounts
     * and quantities, entry quantities, allocation values and amounts, and sub-entry ids.
     */
    private static DynamicObject[] getMatAllocDsByCollectId(RealTimeCostCalcArgs args, Set<Long> matUseCollectEntryIdSet) {
        // 分摊单
        QFilter filter = new QFilter("matcollect", "in", matUseCollectEntryIdSet);
        filter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
        return BusinessDataServiceHelper.load("aca_matalloc",
                "id,matcollect,material.id,useamount,useqty,entryentity.id,entryentity.qty,entryentity.allocvalue,entryentity.amount,entryentity.subentryentity.id",
                filter.toArray());
    }

    public static void autoMatAllocNew(RealTimeCostCalcArgs args, Set<Long> matAllocIds) {
        // Collection ids are processed in chunks of 10000, and each chunk is queried, allocated
        // and written before the next one starts.
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(matAllocIds), 10000);
        for (List<Long> matColIds : partArrIds) {
            DataSet matCollectDataSet = ActCalcHelper.getMatCollectDs(matColIds);
            // Iterating a DataSet consumes it, so ids are collected from a copy while the original
            // stays available for the join.
            DataSet matCollectDataSetCopy = matCollectDataSet.copy();
            Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(128);
            Set<Long> matUseCollectEntryIdSet = Sets.newHashSetWithExpectedSize(128);
            for (Row row : matCollectDataSetCopy) {
                sourceBillEntryIds.add(row.getLong("srcEntryId"));
                matUseCollectEntryIdSet.add(row.getLong("entryId"));
            }
            matCollectDataSetCopy.close();
            // 上一步核算完的成本
            DataSet costRecordDs = getCalCostRecordDs(args, sourceBillEntryIds);
            // A left join keeps collection rows that have no cost record; their null costs become
            // zero through getOrZero below, so such entries are written with zero cost.
            DataSet allocDataSet = matCollectDataSet.leftJoin(costRecordDs)
                    .on("srcBillId", "srcBillId").on("srcEntryId", "srcEntryId")
                    .select(matCollectDataSet.getRowMeta().getFieldNames(),
                            new String[]{"actCost", "unitActCost", "elementId", "subElementId", "subUnitActCost", "subActCost"})
                    .finish();
            // 按汇总单分录和物料索引实际成本
            Map<String, BigDecimal[]> actCostMap = Maps.newHashMap();
            // A later row with the same entry and material key replaces an earlier one in the map.
            for (Row row : allocDataSet) {
                // 汇总单分录id@物料
                String key = String.format("%s@%s", row.getString("entryId"), row.getString("matId"));
                actCostMap.put(key, new BigDecimal[]{BigDecimalUtil.getOrZero(row.getBigDecimal("unitActCost")),
                        BigDecimalUtil.getOrZero(row.getBigDecimal("actCost"))});
            }
            allocDataSet.close();
            costRecordDs.close();
            matCollectDataSet.close();
            DynamicObject[] allocDynArr = getMatAllocDsByCollectId(args, matUseCollectEntryIdSet);
            List<Object[]> updateHeadList = new ArrayList<>();
            List<Object[]> updateEntryList = new ArrayList<>();
            List<Object[]> insertSubEntryList = new ArrayList<>();
            for (DynamicObject dyo : allocDynArr) {
                // The header's matcollect and material id form the same key used to build the map;
                // documents with no match are skipped and keep their stored amounts.
                String key = String.format("%s@%s", dyo.getLong("matcollect"), dyo.getLong("material.id"));
                BigDecimal[] actCostArr = actCostMap.get(key);
                if (actCostArr == null) {
                    continue;
                }
                Long headId = dyo.getLong("id");
                // Example: with amount scale 2, 12.345 becomes 12.35; the unit cost is rounded to
                // the price scale instead.
                BigDecimal actCost = actCostArr[1].setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                BigDecimal unitActCost = actCostArr[0].setScale(args.getPriceScale(), RoundingMode.HALF_UP);
                DynamicObjectCollection entryColl = dyo.getDynamicObjectCollection("entryentity");
                if (CadEmptyUtils.isEmpty(entryColl)) {
                    continue;
                }
                // The header total is queued before the split, so a document skipped by the
                // zero-quantity check below still has its header updated while its entries are
                // not.
                updateHeadList.add(new Object[]{actCost, headId});
                // 只有一笔分录，直接把总金额作为金额
                if (entryColl.size() == 1) {
                    entryColl.get(0).set("amount", actCost);
                } else {
                    // Entries with null allocation values count as zero, so the sum is zero only
                    // when every value is zero or missing.
                    BigDecimal totalAllocVal = BigDecimal.ZERO;
                    for (DynamicObject entry : entryColl) {
                        totalAllocVal = totalAllocVal.add(BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue")));
                    }
                    // 用于累积尾差
                    BigDecimal diff = actCost;
                    // tmpQty holds the largest base seen so far; the strict greater-than
                    // comparison keeps the first entry when values tie.
                    BigDecimal tmpQty = null;
                    DynamicObject diffEntry = null;
                    // 分摊基数之和为0则按照消耗数量比例分摊
                    if (totalAllocVal.compareTo(BigDecimal.ZERO) == 0) {
                        BigDecimal useQty = BigDecimalUtil.getOrZero(dyo.getBigDecimal("useqty"));
                        // With a zero total use quantity no ratio exists, so this document's
                        // entries are left out of the update.
                        if (BigDecimal.ZERO.compareTo(useQty) == 0) {
                            continue;
                        }
                        for (DynamicObject entry : entryColl) {
                            // 金额按照消耗数量比例分摊
                            BigDecimal qty = BigDecimalUtil.getOrZero(entry.getBigDecimal("qty"));
                            // Example: qty 3 of useqty 4 with actCost 100.00 gives a ratio of
                            // 0.7500000000, times 100, which is 75.00 at scale 2.
                            BigDecimal amt = qty.divide(useQty, 10, RoundingMode.HALF_UP).multiply(actCost)
                                    .setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            if (tmpQty == null || qty.compareTo(tmpQty) > 0) {
                                tmpQty = qty;
                                diffEntry = entry;
                            }
                            entry.set("amount", amt);
                            // 累计尾差
                            diff = diff.subtract(amt);
                        }
                        // 否则按分录分摊基数比例计算分摊金额
                    } else {
                        for (DynamicObject entry : entryColl) {
                            // 分摊基数
                            BigDecimal allocvalue = BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue"));
                            // 金额
                            BigDecimal amt = allocvalue.divide(totalAllocVal, 10, RoundingMode.HALF_UP)
                                    .multiply(actCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            if (tmpQty == null || allocvalue.compareTo(tmpQty) > 0) {
                                tmpQty = allocvalue;
                                diffEntry = entry;
                            }
                            entry.set("amount", amt);
                            diff = diff.subtract(amt);
                        }
                    }
                    // 将分摊尾差加到分摊基数最高的一条分录上
                    if (diff.compareTo(BigDecimal.ZERO) != 0 && diffEntry != null) {
                        diffEntry.set("amount", diffEntry.getBigDecimal("amount").add(diff));
                    }
                }
                // Every entry row is queued with its amount and the header's rounded unit cost as
                // price; a single-entry document carries the whole total.
                for (DynamicObject entry : entryColl) {
                    BigDecimal allocAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("amount"));
                    Long entryId = entry.getLong("id");
                    updateEntryList.add(new Object[]{allocAmt, unitActCost, entryId});
                }
            }
            // Updates go directly to the tables through the cal route in batches, and each chunk's
            // writes are issued before the next chunk is read.
            DBRoute route = new DBRoute("cal");
            String updateHeadSql = "update t_sca_matalloc set fuseamount=?  where fid= ? ";
            String updateEntrySql = "update t_sca_matallocentry set famount=?,fprice=? where fentryid = ?";
            String insertSubEntrySql = "insert into t_sca_matallocsubentry(fdetailid,fentryid,felementid,fsubelementid,fstandardcost,fstandardamt) values(?,?,?,?,?,?)";
            if (!updateHeadList.isEmpty()) {
                ActCalcHelper.doExecuteBatch(updateHeadList, route, updateHeadSql);
            }
            if (!updateEntryList.isEmpty()) {
                ActCalcHelper.doExecuteBatch(updateEntryList, route, updateEntrySql);
            }
            if (!insertSubEntryList.isEmpty()) {
                ActCalcHelper.doExecuteBatch(insertSubEntryList, route, insertSubEntrySql);
            }
        }
    }
}
