/*
 * Reduces one group of cost-calculation rows and splits each row's amounts across sub-element
 * items, stored as a JSON list in the row's subjson column. The reduce step first finds the main
 * row (productType C). It then revises that row's item list so the item amounts add up to the
 * row's totals, and derives each item's completed amount from the row's split between completed
 * and in-process cost. Side rows (B) are deducted from that, and what is left is shared between
 * the main row and join rows (A) by their finAmt ratios. Each split rounds to args.getAmtScale()
 * and puts the rounding remainder on the largest item, so the items still match the row total.
 * Rows are changed in place and emitted under the unchanged source row meta; a group without a
 * main row emits nothing and records an error instead.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.action.DebugInfoMsgHandler;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 实际计算-完成分录检查数据并根据期初期初调整及本期实生产成本发生额计算分项明细
 */
public class ActCalcSubItemReviseDataFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Supplies the amount scale, the first-period flag, the level entry id used for error records,
     * and the per-cost-object debug switch.
     */
    private ActCostCalcArgs args = null;
    /**
     * Receives the debug text that reduce builds when the group's cost object is marked for
     * debugging.
     */
    private DebugInfoMsgHandler msgHander = null;

    /**
     * Output rows keep the input schema because only existing columns (finAmt, subjson) are
     * rewritten.
     */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    public ActCalcSubItemReviseDataFunction(ActCostCalcArgs args, DebugInfoMsgHandler msgHander) {
        this.args = args;
        this.msgHander = msgHander;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        List<RowX> allRows = Lists.newArrayList();

        // These ids start at zero and are read from each row in turn until a non-zero main cost
        // object id is read, so they come from that row; they only feed the error text and the
        // debug check.
        Long mainCostObjectId = 0L;
        Long subElementId = 0L;
        Long subMatId = 0L;
        RowX mainRow = null;
        for (RowX row : iterable) {
            allRows.add(row);
            if (mainCostObjectId == 0) {
                mainCostObjectId = row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
                subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
                subMatId = row.getLong(sourceRowMeta.getFieldIndex("subMatId"));
            }
            // If several rows have type C, the last one becomes the main row.
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if ("C".equals(productType)) {
                mainRow = row;
            }
        }
        if (allRows.isEmpty()) {
            return;
        }
        // Without a type C row there is nothing to split. The error names the cost object, the
        // sub-element (number plus name) and the material, using empty text for any record not
        // found in the cache. It is stored under the cost object's cost center, or 0 when the cost
        // object is not found, and the group's rows are then returned without being collected.
        if (mainRow == null) {
            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId,
                "cad_costobject", "costcenter,name");
            DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement",
                "number,name");
            DynamicObject subMatDyo = BusinessDataServiceHelper.loadSingleFromCache(subMatId, "bd_material",
                "number,name");
            String errStr = String.format(
                ResManager.loadKDString("计算分项明细时，主产品无投入明细，成本对象【%1$s】，子要素【%2$s】，物料【%3$s】。",
                    "ActCalcSubItemReviseDataFunction_0", "macc-aca-algox", new Object[0]),
                costObjectDyo != null ? costObjectDyo.getString("name") : "",
                subElementDyo != null ? subElementDyo.getString("number") + subElementDyo.getString("name") : "",
                subMatDyo != null ? subMatDyo.getString("number") + subMatDyo.getString("name") : "");
            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
                Long.valueOf(costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L), errStr);
            return;
        }

        StringBuilder debugMsg = null;
        boolean isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(args, mainCostObjectId);
        if (isCostobjectDebug) {
            debugMsg = new StringBuilder();
            debugMsg.append(String.format("%s-costobjectId %s,subelementId %s,matId %s:%n", ResManager.loadKDString(
                "计算分项数据：", "ActCalcSubItemReviseDataFunction_1", "macc-aca-algox", new Object[0]), mainCostObjectId,
                subElementId, subMatId));
        }
        // The split runs only when the main row carries a material id that CadEmptyUtils does not
        // treat as empty; otherwise all rows pass through unchanged.
        if (!CadEmptyUtils.isEmpty(mainRow.getLong(sourceRowMeta.getFieldIndex("subMatId")))) {
            reviseAndCalcSubDealV2(allRows, mainRow, debugMsg);
        }
        if (debugMsg != null) {
            msgHander.dealInfoMsg(debugMsg.toString());
        }
        // Rows are collected only after all changes, so each one carries its final finAmt and
        // subjson.
        for (RowX row : allRows) {
            collector.collect(row);
        }
    }

    /**
     * Distributes sub-element amounts among main, join and side rows and writes each row's item
     * list back to subjson. The order matters: the main items are revised and given their
     * completed split first, side rows take their share out of it, and the main ending balance is
     * closed. Only then is the rest divided between main and join rows by getMainJoinRadioMap,
     * before the rounding leftovers are settled.
     */
    private void reviseAndCalcSubDealV2(List<RowX> allRows, RowX mainRow, StringBuilder debugMsg) {
        boolean isHasSideFactRow = false;
        boolean isHasMainFactRow = false;
        boolean isHasJoinRow = false;
        boolean isHasJoinFactRow = false;
        // One pass learns which product types are present and which of them have a non-zero
        // finAmt; these flags choose the path below.
        for (RowX row : allRows) {
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
            boolean isFact = BigDecimal.ZERO.compareTo(finAmt) != 0;
            // A side row counts here only when its finAmt is non-zero.
            if ("B".equals(productType)) {
                if (isFact) {
                    isHasSideFactRow = true;
                }
            } else if ("A".equals(productType)) {
                isHasJoinRow = true;
                if (isFact) {
                    isHasJoinFactRow = true;
                }
            } else if ("C".equals(productType)) {
                if (isFact) {
                    isHasMainFactRow = true;

                }
            }
        }

        // isOnlySideFact holds when side rows carry completed amounts but main and join rows do
        // not, e.g. finAmt 0 on the C and A rows and 50 on one B row.
        boolean isHasFact = isHasSideFactRow || isHasMainFactRow || isHasJoinFactRow;
        boolean isOnlySideFact = isHasSideFactRow && !isHasMainFactRow && !isHasJoinFactRow;

        // The main items come back with ratios set: 1 for a single item, otherwise shares of start
        // + start adjustment + current, or an even split. Those ratios are captured next for join
        // rows that have no items of their own.
        List<ActSubItemRow> mainSubitemRows = reviseRow(mainRow, null);
        if (debugMsg != null) {
            debugMsg.append(String.format("main row ravise data:%s %n", JSON.toJSONString(mainSubitemRows)));
        }

        Map<String, BigDecimal> subItemRadioMap = getSubItemRadio(mainSubitemRows);

        // calc fact data
        if (!isOnlySideFact && isHasFact) {
            calcMainJoinSideFactAmt(mainRow, mainSubitemRows);
        }

        // 副产品处理，可能存在输入的子分项不在主产品中，此时把子分项凭空产生
        for (RowX row : allRows) {
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if (!"B".equals(productType)) {
                continue;
            }
            // Each side row is rebuilt as one item from its own columns, and its subjson is
            // written before that item is changed below, so the stored JSON keeps the side row's
            // own amounts.
            List<ActSubItemRow> rowSubitemRows = reviseSideRow(row);
            String json = JSON.toJSONString(rowSubitemRows);
            if (debugMsg != null) {
                debugMsg.append(String.format("ProductType %s row ravise data:%s %n", productType, json));
            }
            row.set(sourceRowMeta.getFieldIndex("subjson"), json);
            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
            // A side row with zero finAmt only gets its JSON and takes nothing from the main
            // items.
            if (BigDecimal.ZERO.compareTo(finAmt) == 0) {
                continue;
            }
            boolean isFind = false;
            // Only the first item is used; reviseSideRow always returns exactly one.
            ActSubItemRow sideItemRow = rowSubitemRows.get(0);
            for (ActSubItemRow subitemRow : mainSubitemRows) {
                if (!subitemRow.getSsubelement().equals(sideItemRow.getSsubelement())) {
                    continue;
                }
                isFind = true;
                // In the side-only case the main item's completed total is set to the side amount,
                // replacing any earlier value, and nothing is left to allocate. Otherwise the side
                // amount is subtracted from what main and join rows will share.
                if (isOnlySideFact) {
                    subitemRow.setTotalcomamt(sideItemRow.getSpdcomamt());
                    subitemRow.setTotalcomInAmt(BigDecimal.ZERO);
                } else {
                    subitemRow.setTotalcomInAmt(subitemRow.getTotalcomInAmt().subtract(sideItemRow.getSpdcomamt()));
                }
                break;
            }
            // A side sub-element missing from the main items is added to them as a new item. Its
            // completed total is the side amount and its allocatable remainder is the negative of
            // that amount. Its period, cumulative and year completed amounts are cleared. The
            // object added is the same instance built for the side row.
            if (!isFind) {
                sideItemRow.setSpdyearcomamt(BigDecimal.ZERO);
                if (isOnlySideFact) {
                    sideItemRow.setTotalcomamt(sideItemRow.getSpdcomamt());
                } else {
                    sideItemRow.setTotalcomamt(sideItemRow.getSpdcomamt());
                    sideItemRow.setTotalcomInAmt(sideItemRow.getSpdcomamt().negate());
                }
                sideItemRow.setSpdcomamt(BigDecimal.ZERO);
                sideItemRow.setSpdsumcomamt(BigDecimal.ZERO);
                mainSubitemRows.add(sideItemRow);
            }
        }

        // 结转主产品数据并分配其他产品数据
        Map<RowX, Map<Long, ActSubItemRow>> mainJoinItemRowMap = Maps.newHashMapWithExpectedSize(10);
        // Keyed by sub-element id only; when two items share a sub-element id, the later one wins
        // in the map.
        Map<Long, ActSubItemRow> mainItemMap = Maps.newHashMapWithExpectedSize(10);
        for (ActSubItemRow itemrow : mainSubitemRows) {
            mainItemMap.put(itemrow.getSsubelement(), itemrow);
            // The ending balance is start + start adjustment + current minus the completed total,
            // e.g. 30 + 0 + 70 - 60 = 40. totalcomamt is then replaced by totalcomInAmt, the
            // amount still to share among main and join rows after side deductions. totalcomInAmt
            // keeps that same value and serves below as the running remainder.
            itemrow.setSpdendamt(itemrow.getSpdstartamt().add(itemrow.getSpdstartadjamt()).add(itemrow.getSpdcurramt())
                .subtract(itemrow.getTotalcomamt()));
            // 计算完成加上调整后的总完成金额
            itemrow.setTotalcomamt(itemrow.getTotalcomInAmt());
        }
        if (debugMsg != null) {
            debugMsg.append(
                String.format("ProductType C row ravise data:json:%s %n", JSON.toJSONString(mainSubitemRows)));
        }

        for (RowX row : allRows) {
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if (!"A".equals(productType)) {
                continue;
            }
            // Join rows are revised against the main ratios, so a join row with no stored items
            // gets one item per main key. For these rows only the cumulative and year completed
            // amounts are reconciled to the row.
            List<ActSubItemRow> rowSubitemRows = reviseRow(row, subItemRadioMap);
            // With no completed amounts anywhere, join rows keep their revised items and nothing
            // is allocated.
            if (!isHasFact) {
                row.set(sourceRowMeta.getFieldIndex("subjson"), JSON.toJSONString(rowSubitemRows));
                continue;
            }
            Map<Long, ActSubItemRow> itemMap = Maps.newHashMapWithExpectedSize(10);
            for (ActSubItemRow itemrow : rowSubitemRows) {
                itemMap.put(itemrow.getSsubelement(), itemrow);
            }
            mainJoinItemRowMap.put(row, itemMap);
        }

        // On this path the main items are written as revised, without being rolled into cumulative
        // or year totals.
        if (!isHasFact) {
            mainRow.set(sourceRowMeta.getFieldIndex("subjson"), JSON.toJSONString(mainSubitemRows));
            return;
        }

        // With no join rows, the main row takes the whole remaining completed amount of each item,
        // but only when its own finAmt is non-zero; its finAmt column is left as it was.
        if (!isHasJoinRow) {
            // 无联产品时只处理主产品
            if (isHasMainFactRow) {
                for (Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                    entry.getValue().setSpdcomamt(entry.getValue().getTotalcomamt());
                }
            }
            setSumAmt(mainItemMap.values(), true);
            String json = JSON.toJSONString(mainItemMap.values());
            mainRow.set(sourceRowMeta.getFieldIndex("subjson"), json);
            if (debugMsg != null) {
                debugMsg.append(String.format("ProductType C row ravise data:json:%s %n", json));
            }
            return;
        }

        // Only main and join rows get a ratio, so side rows and rows whose ratio is zero are
        // skipped.
        Map<RowX, BigDecimal> mainJoinRadioMap = getMainJoinRadioMap(allRows);
        for (RowX row : allRows) {
            BigDecimal radio = mainJoinRadioMap.get(row);
            if (radio == null || radio.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // The main row's share comes from each main item's remaining total; e.g. totalcomamt
            // 100 with ratio 0.75 gives 75.00 and leaves totalcomInAmt at 25.
            if (row == mainRow) {
                for (Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                    ActSubItemRow itemrow = entry.getValue();
                    itemrow.setSpdcomamt(
                        itemrow.getTotalcomamt().multiply(radio).setScale(args.getAmtScale(), RoundingMode.HALF_UP));
                    itemrow.setTotalcomInAmt(itemrow.getTotalcomInAmt().subtract(itemrow.getSpdcomamt()));
                }
            } else {
                // Each join row gets one item per main sub-element, created when missing, and its
                // share is taken off the main item's remainder. Join items on sub-elements the
                // main row lacks keep their revised completed amount.
                Map<Long, ActSubItemRow> itemMap = mainJoinItemRowMap.get(row);
                for (Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                    ActSubItemRow mainItemRow = entry.getValue();
                    ActSubItemRow joinRow = itemMap.get(entry.getKey());
                    if (joinRow == null) {
                        joinRow = new ActSubItemRow();
                        joinRow.setSelement(mainItemRow.getSelement());
                        joinRow.setSsubelement(mainItemRow.getSsubelement());
                        itemMap.put(entry.getKey(), joinRow);
                    }
                    joinRow.setSpdcomamt(mainItemRow.getTotalcomamt().multiply(radio).setScale(args.getAmtScale(),
                        RoundingMode.HALF_UP));
                    mainItemRow.setTotalcomInAmt(mainItemRow.getTotalcomInAmt().subtract(joinRow.getSpdcomamt()));
                }
            }
        }

        // After all shares are taken, totalcomInAmt holds only rounding leftovers. Each non-zero
        // leftover goes to the item with the largest completed amount for that sub-element among
        // main and join rows, the earliest row winning ties. E.g. 100 split by three ratios of
        // 0.3333333333 gives 33.33 each, and the 0.01 left makes the first one 33.34.
        for (Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
            if (entry.getValue().getTotalcomInAmt().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            ActSubItemRow maxItemRow = null;
            for (RowX row : allRows) {
                String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                if ("B".equals(productType)) {
                    continue;
                }
                ActSubItemRow itemRow = null;
                if (row == mainRow) {
                    itemRow = entry.getValue();
                } else {
                    Map<Long, ActSubItemRow> itemMap = mainJoinItemRowMap.get(row);
                    itemRow = itemMap.get(entry.getKey());
                }
                if (itemRow == null) {
                    continue;
                }
                if (maxItemRow == null || maxItemRow.getSpdcomamt().compareTo(itemRow.getSpdcomamt()) < 0) {
                    maxItemRow = itemRow;
                }
            }
            if (maxItemRow != null) {
                maxItemRow.setSpdcomamt(maxItemRow.getSpdcomamt().add(entry.getValue().getTotalcomInAmt()));
            }
        }

        // Each main and join row's finAmt is reset to the sum of its items' completed amounts, so
        // these rows match what was allocated. Their items are then rolled into cumulative and
        // year totals and serialised.
        for (RowX row : allRows) {
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            if ("B".equals(productType)) {
                continue;
            }
            BigDecimal totalAmt = BigDecimal.ZERO;
            String json = null;
            if (row == mainRow) {
                for (Entry<Long, ActSubItemRow> entry : mainItemMap.entrySet()) {
                    totalAmt = totalAmt.add(entry.getValue().getSpdcomamt());
                }
                setSumAmt(mainItemMap.values(), true);
                json = JSON.toJSONString(mainItemMap.values());

            } else {
                Map<Long, ActSubItemRow> itemMap = mainJoinItemRowMap.get(row);
                // A row for which no item map was built is left unchanged.
                if (itemMap == null) {
                    continue;
                }
                for (Entry<Long, ActSubItemRow> entry : itemMap.entrySet()) {
                    totalAmt = totalAmt.add(entry.getValue().getSpdcomamt());
                }
                setSumAmt(itemMap.values(), true);
                json = JSON.toJSONString(itemMap.values());
            }
            if (debugMsg != null) {
                // The debug line shows the row's old finAmt next to the newly allocated total.
                BigDecimal finAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt"));
                debugMsg.append(
                    String.format("ProductType %s row ravise data:%s-%s,json:%s %n", productType, finAmt, totalAmt, json));
            }
            row.set(sourceRowMeta.getFieldIndex("finAmt"), totalAmt);
            row.set(sourceRowMeta.getFieldIndex("subjson"), json);
        }

    }

    /**
     * Splits the main row's completed amount across its items. Completed = start + start
     * adjustment + amount - inAmt, and the ratio is completed over the sum of the first three.
     * Each item gets its own start + adjustment + current times that ratio. E.g. curAmt 30 and
     * inAmt 20 give 0.3333333333; three items of 10 round to 3.33 each, and the 0.01 shortfall
     * goes to the largest item (the first on ties), making 3.34.
     */
    private void calcMainJoinSideFactAmt(RowX mainRow, List<ActSubItemRow> mainSubitemRows) {
        BigDecimal curAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt")));
        curAmt =
            curAmt.add(BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("startadjamt"))));
        curAmt = curAmt.add(BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("amount"))));
        BigDecimal inAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));
        BigDecimal comAmt = curAmt.subtract(inAmt);
        BigDecimal comRadio = BigDecimal.ZERO;
        // A zero base keeps the ratio at zero, and then the items' totalcomamt values are not
        // recomputed.
        if (BigDecimal.ZERO.compareTo(curAmt) != 0) {
            comRadio = comAmt.divide(curAmt, 10, RoundingMode.HALF_UP);
        }
        if (comRadio.compareTo(BigDecimal.ZERO) != 0) {
            ActSubItemRow maxRow = null;
            BigDecimal comDiffAmt = comAmt;
            for (ActSubItemRow row : mainSubitemRows) {
                BigDecimal subCurAmt = row.getSpdstartamt().add(row.getSpdstartadjamt()).add(row.getSpdcurramt());
                row.setTotalcomamt(subCurAmt.multiply(comRadio).setScale(args.getAmtScale(), RoundingMode.HALF_UP));
                comDiffAmt = comDiffAmt.subtract(row.getTotalcomamt());
                if (maxRow == null || maxRow.getTotalcomamt().compareTo(row.getTotalcomamt()) < 0) {
                    maxRow = row;
                }
            }
            if (maxRow != null && comDiffAmt.compareTo(BigDecimal.ZERO) != 0) {
                maxRow.setTotalcomamt(maxRow.getTotalcomamt().add(comDiffAmt));
            }
        }
        // totalcomInAmt starts equal to the completed total and is later reduced by side
        // deductions and allocated shares.
        for (ActSubItemRow itemrow : mainSubitemRows) {
            itemrow.setTotalcomInAmt(itemrow.getTotalcomamt());
        }
    }

    /**
     * Rolls period completed amounts into cumulative and year totals; isSumInput also adds the
     * current input. In the first period the year totals restart at this period's value instead of
     * adding to it, e.g. year completed 200 plus period 50 gives 50 in the first period and 250
     * otherwise.
     */
    private void setSumAmt(Collection<ActSubItemRow> itemRows, boolean isSumInput) {
        for (ActSubItemRow row : itemRows) {
            row.setSpdsumcomamt(row.getSpdcomamt().add(row.getSpdsumcomamt()));
            if (isSumInput) {
                // 累计投入加上本期投入
                row.setSpdsumamt(row.getSpdsumamt().add(row.getSpdcurramt()));
            }
            if (args.isFirstPeriod()) {
                row.setSpdyearcomamt(row.getSpdcomamt());
                if (isSumInput) {
                    row.setSpdyearsumamt(row.getSpdcurramt());
                }
            } else {
                row.setSpdyearcomamt(row.getSpdcomamt().add(row.getSpdyearcomamt()));
                if (isSumInput) {
                    row.setSpdyearsumamt(row.getSpdcurramt().add(row.getSpdyearsumamt()));
                }
            }
        }
    }

    private Map<RowX, BigDecimal> getMainJoinRadioMap(List<RowX> allRows) {
        Map<RowX, BigDecimal> mainJoinRadioMap = new HashMap<RowX, BigDecimal>(10);
        // A group of one row gets ratio 1 for that row.
        if (allRows.size() == 1) {
            mainJoinRadioMap.put(allRows.get(0), BigDecimal.ONE);
        } else {
            // Sums finAmt over main and join rows and counts how many of those rows are non-zero.
            BigDecimal totalFinAmt = BigDecimal.ZERO;
            int size = 0;
            for (RowX row : allRows) {
                String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                if (!"B".equals(productType)) {
                    BigDecimal finAmt =
                        BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
                    if (BigDecimal.ZERO.compareTo(finAmt) != 0) {
                        size++;
                    }
                    totalFinAmt = totalFinAmt.add(finAmt);
                }
            }
            // When the finAmt values cancel out or are all zero, each non-side row gets 1 over the
            // count of non-zero rows, e.g. 50 and -50 give 0.5 each. When none is non-zero, every
            // ratio is 0 and nothing is allocated.
            if (totalFinAmt.compareTo(BigDecimal.ZERO) == 0) {
                BigDecimal mainJoinRadio = BigDecimal.ZERO;
                if (size != 0) {
                    mainJoinRadio = BigDecimal.ONE.divide(new BigDecimal(size), 10, RoundingMode.HALF_UP);
                }
                for (RowX row : allRows) {
                    String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                    if (!"B".equals(productType)) {
                        mainJoinRadioMap.put(row, mainJoinRadio);
                    }
                }
            } else {
                // Otherwise each ratio is finAmt over the total, to 10 places, e.g. 300 and 100
                // give 0.75 and 0.25.
                for (RowX row : allRows) {
                    String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
                    if (!"B".equals(productType)) {
                        BigDecimal finAmt =
                            BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
                        BigDecimal mainJoinRadio = finAmt.divide(totalFinAmt, 10, RoundingMode.HALF_UP);
                        mainJoinRadioMap.put(row, mainJoinRadio);
                    }
                }
            }

        }
        return mainJoinRadioMap;
    }

    /**
     * Alternative split in which each row's completed amount is divided by ratios: the main row by
     * its own ratios, every other row of any type by the main row's ratios. The completed amounts
     * of all rows are summed per element@sub-element key, and calcInAmt then closes the main row's
     * ending balance against that sum.
     */
    private void reviseAndCalcSubDeal(List<RowX> allRows, RowX mainRow, StringBuilder debugMsg) {

        List<ActSubItemRow> subitemRows = reviseRow(mainRow, null);
        if (debugMsg != null) {
            debugMsg.append(String.format("main row ravise data:%s %n", JSON.toJSONString(subitemRows)));
        }
        calcFactSubRow(mainRow, subitemRows);

        if (debugMsg != null) {
            debugMsg.append(String.format("main row calcfact data:%s %n", JSON.toJSONString(subitemRows)));
        }
        Map<String, BigDecimal> subItemRadioMap = getSubItemRadio(subitemRows);
        Map<String, BigDecimal> subItemFactMap = Maps.newHashMapWithExpectedSize(10);
        setSubItemFact(subitemRows, subItemFactMap);
        for (RowX row : allRows) {
            if (row == mainRow) {
                continue;
            }
            String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
            List<ActSubItemRow> rowSubitemRows = reviseRow(row, subItemRadioMap);
            if (debugMsg != null) {
                debugMsg.append(
                    String.format("ProductType %s row ravise data:%s %n", productType, JSON.toJSONString(rowSubitemRows)));
            }
            // Overrides the row's ratios with the main row's, adding items for main keys the row
            // lacks.
            setAllocRadio(rowSubitemRows, subItemRadioMap);
            if (debugMsg != null) {
                debugMsg.append(
                    String.format("ProductType %s row setMainRadio data:%s %n", productType, JSON.toJSONString(rowSubitemRows)));
            }
            calcFactSubRow(row, rowSubitemRows);

            if (debugMsg != null) {
                debugMsg.append(
                    String.format("ProductType %s row calcfact data:%s %n", productType, JSON.toJSONString(rowSubitemRows)));
            }
            setSubItemFact(rowSubitemRows, subItemFactMap);
            row.set(sourceRowMeta.getFieldIndex("subjson"), JSON.toJSONString(rowSubitemRows));
        }
        if (debugMsg != null) {
            debugMsg.append(String.format("SubElement TotalFact:%s %n", JSON.toJSONString(subItemFactMap)));
        }
        calcInAmt(subitemRows, subItemFactMap);
        mainRow.set(sourceRowMeta.getFieldIndex("subjson"), JSON.toJSONString(subitemRows));
        if (debugMsg != null) {
            debugMsg.append(String.format("SubElement End:%s %n", JSON.toJSONString(subitemRows)));
        }
    }

    /**
     * The ending balance of each main item is start + start adjustment + current minus the
     * completed amount of all rows for its key, e.g. 100 - 80 = 20. Keys completed by other rows
     * but missing from the main items get a new item whose ending balance is the negated completed
     * amount.
     */
    private void calcInAmt(List<ActSubItemRow> subitemRows, Map<String, BigDecimal> subItemFactMap) {
        for (ActSubItemRow subItemRow : subitemRows) {
            String key = String.format("%s@%s", subItemRow.getSelement(), subItemRow.getSsubelement());
            BigDecimal factAmt = subItemFactMap.get(key);
            if (factAmt == null) {
                factAmt = BigDecimal.ZERO;
            }
            subItemRow.setSpdendamt(subItemRow.getSpdstartamt().add(subItemRow.getSpdstartadjamt())
                .add(subItemRow.getSpdcurramt()).subtract(factAmt));
        }
        for (Entry<String, BigDecimal> entry : subItemFactMap.entrySet()) {
            boolean isContains = false;
            for (ActSubItemRow subitemRow : subitemRows) {
                String key = String.format("%s@%s", subitemRow.getSelement(), subitemRow.getSsubelement());
                if (entry.getKey().equals(key)) {
                    isContains = true;
                    break;
                }
            }
            if (!isContains) {
                // Recovers the element and sub-element ids from the element@sub-element key.
                String[] arr = entry.getKey().split("@");
                ActSubItemRow subitemRow = new ActSubItemRow();
                subitemRow.setSelement(Long.valueOf(arr[0]));
                subitemRow.setSsubelement(Long.valueOf(arr[1]));
                subitemRow.setSpdendamt(entry.getValue().negate());
                subitemRows.add(subitemRow);
            }
        }
    }

    /**
     * Adds each item's non-zero completed amount to the running total for its element@sub-element
     * key.
     */
    private void setSubItemFact(List<ActSubItemRow> subitemRows, Map<String, BigDecimal> subItemFactMap) {
        for (ActSubItemRow subItemRow : subitemRows) {
            String key = String.format("%s@%s", subItemRow.getSelement(), subItemRow.getSsubelement());
            if (subItemRow.getSpdcomamt().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal factAmt = subItemFactMap.get(key);
            if (factAmt == null) {
                factAmt = BigDecimal.ZERO;
            }
            factAmt = factAmt.add(subItemRow.getSpdcomamt());
            subItemFactMap.put(key, factAmt);
        }
    }

    /**
     * Keys join the element id and sub-element id with '@', the form that setAllocRadio,
     * setSubItemFact and calcInAmt match on; a repeated key keeps the later item's ratio.
     */
    private Map<String, BigDecimal> getSubItemRadio(List<ActSubItemRow> subitemRows) {
        Map<String, BigDecimal> subItemRadioMap = Maps.newHashMapWithExpectedSize(10);
        for (ActSubItemRow subItemRow : subitemRows) {
            subItemRadioMap.put(String.format("%s@%s", subItemRow.getSelement(), subItemRow.getSsubelement()),
                subItemRow.getRadio());
        }
        return subItemRadioMap;
    }

    /**
     * Splits the row's finAmt by the item ratios and puts the rounding remainder on the item with
     * the largest ratio, the first on ties. E.g. finAmt 10 with ratios 0.3333333333, 0.3333333333
     * and 0.3333333334 at scale 2 gives 3.33 each, and the 0.01 goes to the third, making 3.34.
     */
    private List<ActSubItemRow> calcFactSubRow(RowX row, List<ActSubItemRow> subitemRows) {
        BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
        BigDecimal diffFinAmt = finAmt;
        ActSubItemRow maxRow = null;
        for (ActSubItemRow subitemRow : subitemRows) {
            if (maxRow == null || maxRow.getRadio().compareTo(subitemRow.getRadio()) < 0) {
                maxRow = subitemRow;
            }
            subitemRow.setSpdcomamt(
                subitemRow.getRadio().multiply(finAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP));
            diffFinAmt = diffFinAmt.subtract(subitemRow.getSpdcomamt());
        }

        if (maxRow != null && diffFinAmt.compareTo(BigDecimal.ZERO) != 0) {
            maxRow.setSpdcomamt(maxRow.getSpdcomamt().add(diffFinAmt));
        }

        // Adds current input and completed amounts to the cumulative totals; year totals restart
        // in the first period and accumulate otherwise.
        for (ActSubItemRow subitemRow : subitemRows) {
            subitemRow.setSpdsumamt(subitemRow.getSpdsumamt().add(subitemRow.getSpdcurramt()));
            subitemRow.setSpdsumcomamt(subitemRow.getSpdsumcomamt().add(subitemRow.getSpdcomamt()));
            if (args.isFirstPeriod()) {
                subitemRow.setSpdyearsumamt(subitemRow.getSpdcurramt());
                subitemRow.setSpdyearcomamt(subitemRow.getSpdcomamt());
            } else {
                subitemRow.setSpdyearsumamt(subitemRow.getSpdyearsumamt().add(subitemRow.getSpdcurramt()));
                subitemRow.setSpdyearcomamt(subitemRow.getSpdyearcomamt().add(subitemRow.getSpdcomamt()));
            }
        }
        return subitemRows;
    }

    /**
     * A side row always becomes one item built from its columns, with completed amounts added to
     * cumulative and year totals but inputs left as read.
     */
    private List<ActSubItemRow> reviseSideRow(RowX row) {
        List<ActSubItemRow> subItemRows = new ArrayList<>();
        subItemRows.add(getCompRowItem(row));
        setSumAmt(subItemRows, false);
        return subItemRows;
    }

    /**
     * Parses the row's subjson into items. An empty list falls back to one item built from the row
     * when CadEmptyUtils reports the ratio map empty; otherwise it becomes one item per map key
     * carrying the main ratios. After the amounts are reconciled, a single item gets ratio 1. A
     * main row with several items gets ratios from start + start adjustment + current, or an even
     * split when those total zero. Other rows keep the ratios set so far.
     */
    private List<ActSubItemRow> reviseRow(RowX row, Map<String, BigDecimal> subItemRadioMap) {
        String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
        String json = row.getString(sourceRowMeta.getFieldIndex("subjson"));
        List<ActSubItemRow> subItemRows = null;
        if (StringUtils.isEmpty(json)) {
            subItemRows = new ArrayList<ActSubItemRow>();
        } else {
            subItemRows = JSON.parseArray(json, ActSubItemRow.class);
        }
        if (subItemRows.isEmpty()) {
            if (CadEmptyUtils.isEmpty(subItemRadioMap)) {
                subItemRows.add(getCompRowItem(row));
            } else {
                setAllocRadio(subItemRows, subItemRadioMap);
            }
        }
        // Only the main row has its start, start adjustment, current, end adjustment, cumulative
        // input and year input amounts reconciled; every row has its cumulative and year completed
        // amounts reconciled. finAmt (type 3) is not reconciled here.
        if ("C".equals(productType)) {
            reviseFieldAmt(row, subItemRows, 0, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 1, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 2, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 4, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 5, subItemRadioMap);
            reviseFieldAmt(row, subItemRows, 6, subItemRadioMap);
        }
        reviseFieldAmt(row, subItemRows, 7, subItemRadioMap);
        reviseFieldAmt(row, subItemRows, 8, subItemRadioMap);

        if ((subItemRows.size() == 1)) {
            subItemRows.get(0).setRadio(BigDecimal.ONE);
        } else if ("C".equals(productType) && !calcRadio(subItemRows, 99)) {
            calcAvgRadio(subItemRows);
        }

        return subItemRows;
    }

    /**
     * Copies the row's columns into one item: spdcomamt comes from finAmt and spdendamt from
     * inAmt, and the ratio is left unset.
     */
    private ActSubItemRow getCompRowItem(RowX row) {
        ActSubItemRow subItemRow = new ActSubItemRow();
        subItemRow.setSelement(row.getLong(sourceRowMeta.getFieldIndex("elementId")));
        subItemRow.setSsubelement(row.getLong(sourceRowMeta.getFieldIndex("subElementId")));
        subItemRow.setSpdstartamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt")));
        subItemRow.setSpdstartadjamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjamt")));
        subItemRow.setSpdcurramt(row.getBigDecimal(sourceRowMeta.getFieldIndex("amount")));
        subItemRow.setSpdcomamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
        subItemRow.setSpdendamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));
        subItemRow.setSpdendadjamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjamt")));
        subItemRow.setSpdsumamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdSumAmt")));
        subItemRow.setSpdyearsumamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumInputAmt")));
        subItemRow.setSpdsumcomamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("sumComAmt")));
        subItemRow.setSpdyearcomamt(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumFinishAmt")));
        return subItemRow;
    }

    /**
     * Rescales one amount field of the items so they add up to the row's column for that type. The
     * largest item is picked before any ratio changes, the first on ties. When the totals already
     * match, nothing changes. Otherwise ratios come from the items' current values of that field,
     * and those recomputed ratios stay on the items. E.g. a row total of 100 against items of 40
     * and 20 gives ratios 0.6666666667 and 0.3333333333, amounts 66.67 and 33.33, and no
     * remainder.
     */
    private void reviseFieldAmt(RowX row, List<ActSubItemRow> subItemRows, int type,
        Map<String, BigDecimal> subItemRadioMap) {
        String field = getCalcCompField(type);
        BigDecimal compAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
        BigDecimal sumAmt = BigDecimal.ZERO;
        ActSubItemRow maxRow = null;
        for (ActSubItemRow subitemrow : subItemRows) {
            BigDecimal currAmt = getCalcRadioAmt(subitemrow, type);
            sumAmt = sumAmt.add(currAmt);
            if (maxRow == null || getCalcRadioAmt(maxRow, type).compareTo(currAmt) < 0) {
                maxRow = subitemrow;
            }
        }
        if (compAmt.compareTo(sumAmt) == 0) {
            return;
        }
        // If the field totals zero, ratios come from the ratio map when one is passed, else from
        // start + start adjustment + current, else an even split. Items appended by setAllocRadio
        // here get amounts but were not candidates for the remainder.
        if (!calcRadio(subItemRows, type)) {
            if (subItemRadioMap != null) {
                setAllocRadio(subItemRows, subItemRadioMap);
            } else if (!calcRadio(subItemRows, 99)) {
                calcAvgRadio(subItemRows);
            }
        }
        BigDecimal diff = compAmt;
        for (ActSubItemRow subitemrow : subItemRows) {
            BigDecimal amt =
                subitemrow.getRadio().multiply(compAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            setCalcRadioAmt(subitemrow, type, amt);
            diff = diff.subtract(amt);
        }
        if (diff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            BigDecimal currAmt = getCalcRadioAmt(maxRow, type);
            setCalcRadioAmt(maxRow, type, currAmt.add(diff));
        }
    }

    /**
     * Resets every ratio to zero, then gives each map key's ratio to the first item with that key,
     * appending a new item when none matches. Items whose keys are not in the map keep ratio zero
     * and so receive nothing when amounts are split.
     */
    private void setAllocRadio(List<ActSubItemRow> subItemRows, Map<String, BigDecimal> subItemRadioMap) {
        for (ActSubItemRow subitemRow : subItemRows) {
            subitemRow.setRadio(BigDecimal.ZERO);
        }
        for (Entry<String, BigDecimal> entry : subItemRadioMap.entrySet()) {
            boolean isContains = false;
            for (ActSubItemRow subitemRow : subItemRows) {
                String key = String.format("%s@%s", subitemRow.getSelement(), subitemRow.getSsubelement());
                if (entry.getKey().equals(key)) {
                    isContains = true;
                    subitemRow.setRadio(entry.getValue());
                    break;
                }
            }
            if (!isContains) {
                String[] arr = entry.getKey().split("@");
                ActSubItemRow subitemRow = new ActSubItemRow();
                subitemRow.setSelement(Long.valueOf(arr[0]));
                subitemRow.setSsubelement(Long.valueOf(arr[1]));
                subitemRow.setRadio(entry.getValue());
                subItemRows.add(subitemRow);
            }
        }
    }

    /**
     * Sets each item's ratio to its amount of the given type over the total, to 10 places, and
     * returns false without changing ratios when no usable total exists.
     */
    private boolean calcRadio(List<ActSubItemRow> subItemRows, int type) {
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal maxAmt = null;
        for (ActSubItemRow subitemrow : subItemRows) {
            BigDecimal currAmt = getCalcRadioAmt(subitemrow, type);
            if (maxAmt == null || maxAmt.compareTo(currAmt) < 0) {
                maxAmt = currAmt;
            }
            totalAmt = totalAmt.add(currAmt);
        }
        // When the amounts cancel out, the largest amount becomes the divisor instead, e.g. 50 and
        // -50 give ratios 1 and -1.
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0 && maxAmt != null) {
            totalAmt = maxAmt;
        }
        // An empty list or all-zero amounts leave the divisor at zero, so false is returned.
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        for (ActSubItemRow subitemrow : subItemRows) {
            BigDecimal currAmt = getCalcRadioAmt(subitemrow, type);
            subitemrow.setRadio(currAmt.divide(totalAmt, 10, RoundingMode.HALF_UP));
        }
        return true;
    }

    /**
     * Type codes 0 to 8 select the same amount field that getCalcCompField names and
     * getCalcRadioAmt reads; any other code changes nothing.
     */
    private void setCalcRadioAmt(ActSubItemRow subitemrow, int type, BigDecimal amt) {
        switch (type) {
            case 0:
                subitemrow.setSpdstartamt(amt);
                break;
            case 1:
                subitemrow.setSpdstartadjamt(amt);
                break;
            case 2:
                subitemrow.setSpdcurramt(amt);
                break;
            case 3:
                subitemrow.setSpdcomamt(amt);
                break;
            case 4:
                subitemrow.setSpdendadjamt(amt);
                break;
            case 5:
                subitemrow.setSpdsumamt(amt);
                break;
            case 6:
                subitemrow.setSpdyearsumamt(amt);
                break;
            case 7:
                subitemrow.setSpdsumcomamt(amt);
                break;
            case 8:
                subitemrow.setSpdyearcomamt(amt);
                break;
            default:
                break;
        }
    }

    /**
     * Any code outside 0 to 8, such as the 99 that callers pass, returns start + start adjustment
     * + current amount.
     */
    private BigDecimal getCalcRadioAmt(ActSubItemRow subitemrow, int type) {
        switch (type) {
            case 0:
                return subitemrow.getSpdstartamt();
            case 1:
                return subitemrow.getSpdstartadjamt();
            case 2:
                return subitemrow.getSpdcurramt();
            case 3:
                return subitemrow.getSpdcomamt();
            case 4:
                return subitemrow.getSpdendadjamt();
            case 5:
                return subitemrow.getSpdsumamt();
            case 6:
                return subitemrow.getSpdyearsumamt();
            case 7:
                return subitemrow.getSpdsumcomamt();
            case 8:
                return subitemrow.getSpdyearcomamt();
            default:
                return subitemrow.getSpdstartamt().add(subitemrow.getSpdstartadjamt()).add(subitemrow.getSpdcurramt());
        }
    }

    /**
     * Maps a type code to the row column holding the matching total. Codes outside 0 to 8 throw
     * KDBizException, so reviseFieldAmt must only be given 0 to 8.
     */
    private String getCalcCompField(int type) {
        switch (type) {
            case 0:
                return "pdStartAmt";
            case 1:
                return "startadjamt";
            case 2:
                return "amount";
            case 3:
                return "finAmt";
            case 4:
                return "endadjamt";
            case 5:
                return "pdSumAmt";
            case 6:
                return "yearSumInputAmt";
            case 7:
                return "sumComAmt";
            case 8:
                return "yearSumFinishAmt";
            default:
                throw new KDBizException("get field error!" + type);
        }
    }

    /**
     * Gives every item 1 over the item count, to 10 places, e.g. 0.3333333333 each for three
     * items; the list must not be empty, since dividing by zero throws ArithmeticException.
     */
    private void calcAvgRadio(List<ActSubItemRow> subItemRows) {
        BigDecimal evRadio = BigDecimal.ONE.divide(new BigDecimal(subItemRows.size()), 10, RoundingMode.HALF_UP);
        for (ActSubItemRow subitemrow : subItemRows) {

            subitemrow.setRadio(evRadio);
        }
    }
}
