/*
 * Splits each cost object's gathered material cost (opening work in process plus current input)
 * into a finished part and an ending work-in-process part. reduce buffers one group of rows and
 * checks that the group's cost object has its own entry in the result map. For allocation standard
 * "4" it first spreads inventValue across rows of the same material, then calls map on every row.
 * map picks the allocation standard for the row's cost center and sub-element, writes finQty,
 * finAmt, inQty and inAmt onto the row and returns it, or logs an error and returns null so the
 * row is dropped. Debug text for the group is built in one StringBuilder and handed to the message
 * handler once.
 */
package kd.macc.aca.algox.realtime.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeDebugInfoMsgHandler;
import kd.macc.aca.algox.realtime.RealTimeResultFinalResultVO;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * 在产品成本分配计算
 */
public class RealTimeInCostCalcFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 4078799106560892878L;
	private RowMeta srcMeta;
	private RealTimeCostCalcArgs args;
	// 在产品分配标准
	private Map<String, String> proallocstdMap;
	/**
	 * Equivalent coefficients, read through the helper by cost account, cost center, cost object
	 * and sub-element when the standard is "2".
	 */
	private Map<String, BigDecimal> equivalentMap;
	/**
	 * Keyed by cost object id; the inner map holds the results of the cost objects grouped with it
	 * and must contain the outer key itself, or reduce emits nothing.
	 */
	private Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap;
	/**
	 * Used together with weightMap only to weight join products when the group contains any.
	 */
	private Map<String, String> allocTypeMap;
	private Map<String, BigDecimal[]> weightMap;

	/**
	 * May be null; every use checks it first.
	 */
	private RealTimeDebugInfoMsgHandler msgHander = null;
	
	// 库存方式
	private String inventoryMode;

	/**
	 * Stores the given arguments as they are; inventoryMode can later be set to "qty" by map when
	 * it is empty.
	 */
	public RealTimeInCostCalcFunction(RowMeta rowMeta, RealTimeCostCalcArgs args,
			Map<String, String> proallocstdMap, Map<String, BigDecimal> equivalentMap,
			Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap,
			Map<String, String> allocTypeMap, Map<String, BigDecimal[]> weightMap, String inventoryMode,
			RealTimeDebugInfoMsgHandler msgHander) {
		this.srcMeta = rowMeta;
		this.args = args;
		this.proallocstdMap = proallocstdMap;
		this.equivalentMap = equivalentMap;
		this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
		this.inventoryMode = inventoryMode;
		this.allocTypeMap = allocTypeMap;
		this.weightMap = weightMap;
		this.msgHander = msgHander;
	}

	/**
	 * Output rows use the input schema, because map writes its results into the incoming rows.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return this.srcMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector collector) {

		// The group is buffered because it is walked twice, first by wipMatCheckQtyDeal and then
		// by map.
		List<RowX> rows = Lists.newArrayList();
		for (RowX row : iter) {
			// 把主产品的键放到虚拟子成本对象中
			row.set(srcMeta.getFieldIndex("mainCostObjectId"),
					row.getLong(srcMeta.getFieldIndex("costObjectId")));
			rows.add(row);
		}
		// An empty group emits nothing.
		if (rows.isEmpty()) {
			return;
		}

		// 在产品主要维度
		RowX row = rows.get(0);

		// The first row's cost object is used for the whole group.
		Long costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));
		// Groups whose cost object has no outer entry, or whose inner map lacks the cost object
		// itself, are dropped silently.
		if (!this.calcCostobjectFinalResultMap.containsKey(costObjectId)) {
			return;
		}

		// 找不到当前核算对象的，不需要继续处理
		if (!this.calcCostobjectFinalResultMap.get(costObjectId).containsKey(costObjectId)) {
			return;
		}

		StringBuilder debugMsg = null;
		boolean isCostobjectDebug = RealTimeCalcFunctionHelper.isCostobjectDebug(args, costObjectId);
		if (isCostobjectDebug) {
			debugMsg = new StringBuilder();
			debugMsg.append(ResManager.loadKDString("在产品计算：\n", "RealTimeInCostCalcFunction_0", "macc-aca-algox"));
		}
		// 同一个核算对象同一个材料，不同子要素，分配标准=按在产材料时，按照投入比例分配
		wipMatCheckQtyDeal(rows, isCostobjectDebug, debugMsg);

		// 在产品归集金额
		Map<Long, RealTimeResultFinalResultVO> resultVos = this.calcCostobjectFinalResultMap.get(costObjectId);
		// Rows for which map returns null are left out; the rest are collected only after the
		// debug text has been sent.
		List<RowX> colRows = Lists.newArrayList();
		for (RowX itRow : rows) {
			RowX colRow = map(itRow, resultVos, isCostobjectDebug, debugMsg);
			if (colRow != null) {
				colRows.add(colRow);
			}
		}
		// The debug text covers the whole group and is sent once, after every row has been
		// handled.
		if (isCostobjectDebug && this.msgHander != null && debugMsg != null) {
			this.msgHander.dealInfoMsg(debugMsg.toString());
		}

		for (RowX itRow : colRows) {
			collector.collect(itRow);
		}
	}

	/**
	 * Only rows with a nonzero inventValue whose standard is "4" take part, grouped by subMatId.
	 * Where a material has more than one row, the first row's inventValue is taken as the total
	 * and shared in proportion to each row's pdStartQty plus qty. Example with precision 0: total
	 * 10 over three rows with quantity 1 each gives 3, 3 and 3, and the remainder 1 goes to the
	 * first row, which becomes 4.
	 */
	private void wipMatCheckQtyDeal(List<RowX> rows, boolean isCostobjectDebug,
			StringBuilder debugMsg) {
		// 按物料分组的在产行
		Map<Long, List<RowX>> matRowsMap = Maps.newHashMapWithExpectedSize(2);
		for (RowX row : rows) {
			BigDecimal inventValue = row.getBigDecimal(srcMeta.getFieldIndex("inventValue"));
			if (inventValue == null || BigDecimal.ZERO.compareTo(inventValue) == 0) {
				continue;
			}
			Long costCenterId = row.getLong(srcMeta.getFieldIndex("costCenterId"));
			Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
			String allocStd = RealTimeCalcFunctionHelper.getProductAllocStd(this.proallocstdMap,
					this.args.getCostAccountId(), costCenterId, subElementId);
			if (!"4".equals(allocStd)) {
				continue;
			}

			Long materialId = row.getLong(srcMeta.getFieldIndex("subMatId"));
			matRowsMap.computeIfAbsent(materialId, t -> Lists.newArrayList()).add(row);
		}
		for (Map.Entry<Long, List<RowX>> entry : matRowsMap.entrySet()) {
			// A material found on a single row keeps its inventValue unchanged.
			if (entry.getValue().size() <= 1) {
				continue;
			}
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append(ResManager.loadKDString(
						"分配标准为按在产材料分配时，如果出现相同物料，不同子要素，需要按投入比例分配一下在产数量。\n",
						"RealTimeInCostCalcFunction_1", "macc-aca-algox"));
			}
			// 不同的子要素但物料相同 期末在产 = 期初在产+本期产出 按总数量求比例(按核算对象物料)
			BigDecimal inventValue = entry.getValue().get(0)
					.getBigDecimal(srcMeta.getFieldIndex("inventValue"));
			// totalQty sums each row's opening plus current quantity; maxAbsQty keeps the largest
			// absolute value of those sums.
			BigDecimal totalQty = BigDecimal.ZERO;
			BigDecimal maxAbsQty = null;
			for (RowX row : entry.getValue()) {
				BigDecimal pdStartQty = BigDecimalUtil
						.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartQty")));
				// 本期产出
				BigDecimal qty = BigDecimalUtil
						.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
				BigDecimal calcQty = pdStartQty.add(qty);
				totalQty = totalQty.add(calcQty);
				if (maxAbsQty != null && maxAbsQty.compareTo(calcQty.abs()) >= 0) {
					continue;
				}
				maxAbsQty = calcQty.abs();
			}
			// When the quantities cancel to zero, the largest absolute quantity is used as the
			// divisor instead.
			if (totalQty.compareTo(BigDecimal.ZERO) == 0 && maxAbsQty != null) {
				totalQty = maxAbsQty;
			}
			// If every quantity is zero, the rows keep their inventValue.
			if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}

			// 按比例分配在产值
			RowX maxRow = null;
			// diffVal starts at the shared total and loses each rounded share, so it ends as the
			// rounding remainder.
			BigDecimal diffVal = inventValue;
			for (RowX row : entry.getValue()) {
				Integer subMatUnitPrecision = row
						.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
				if (subMatUnitPrecision == null) {
					subMatUnitPrecision = 0;
				}
				BigDecimal pdStartQty = BigDecimalUtil
						.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartQty")));
				// 本期产出
				BigDecimal qty = BigDecimalUtil
						.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
				BigDecimal calcQty = pdStartQty.add(qty);
				// The share ratio is taken to 10 decimals and the result is rounded to the row's
				// unit precision, with null treated as 0.
				BigDecimal rowInvVal = calcQty.divide(totalQty, 10, RoundingMode.HALF_UP)
						.multiply(inventValue).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
				diffVal = diffVal.subtract(rowInvVal);
				row.set(srcMeta.getFieldIndex("inventValue"), rowInvVal);

				// maxRow tracks the row with the largest new value; on a tie the earlier row is
				// kept.
				if (maxRow != null && maxRow.getBigDecimal(srcMeta.getFieldIndex("inventValue"))
						.compareTo(rowInvVal) >= 0) {
					continue;
				}
				maxRow = row;
			}
			// 把尾差加上
			if (diffVal.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
				// The remainder is added to the largest share, so the shares add back up to the
				// original total.
				maxRow.set(srcMeta.getFieldIndex("inventValue"),
						maxRow.getBigDecimal(srcMeta.getFieldIndex("inventValue")).add(diffVal));
			}
		}
	}

	/**
	 * Mutates and returns the given row. It returns null after logging an error when the standard
	 * or the equivalent coefficient is missing, or when a divisor needed for the split is zero.
	 */
	public RowX map(RowX row, Map<Long, RealTimeResultFinalResultVO> productGroupCostObjMap,
			boolean isCostobjectDebug, StringBuilder debugMsg) {

		Long costCenterId = row.getLong(srcMeta.getFieldIndex("costCenterId"));
		Long costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));
		Long materialId = row.getLong(srcMeta.getFieldIndex("matId"));
		Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
		// 期初在产
		BigDecimal pdStartQty = BigDecimalUtil
				.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartQty")));
		BigDecimal pdStartAmt = BigDecimalUtil
				.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartAmt")));
		// 本期产出
		BigDecimal qty = BigDecimalUtil
				.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
		BigDecimal amount = BigDecimalUtil
				.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("amount")));

		// An allocStd that matches no branch below leaves all four results at zero.
		BigDecimal finQty = BigDecimal.ZERO;
		BigDecimal finAmt = BigDecimal.ZERO;
		BigDecimal intQty = BigDecimal.ZERO;
		BigDecimal intAmt = BigDecimal.ZERO;

		String allocStd = RealTimeCalcFunctionHelper.getProductAllocStd(this.proallocstdMap,
				this.args.getCostAccountId(), costCenterId, subElementId);
		if (isCostobjectDebug && debugMsg != null) {
			debugMsg.append(String.format(
					"costCenterId=%s,materialId=%s,subElementId=%s,allocStd=%s %n", costCenterId,
					materialId, subElementId, allocStd));
		}

		// With no standard configured, the cost center and sub-element names are loaded only to
		// build the message; the log gets the cost center id, or 0 if it was not found.
		if (StringUtils.isEmpty(allocStd)) {
			// 成本子要素未找到在产品分配标准
			DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(
					costCenterId, "bos_costcenter", "id,name");
			DynamicObject subElementDyo = BusinessDataServiceHelper
					.loadSingleFromCache(subElementId, "cad_subelement", "name");
			String errStr = String.format(ResManager.loadKDString(
					"在产品分配失败，成本中心“%1$s”成本子要素“%2$s”未找到“在产品分配标准”。",
					"RealTimeInCostCalcFunction_2", "macc-aca-algox"), getDynName(costCenterDyo),
					getDynName(subElementDyo));
			RealTimeCalcFunctionHelper.insertCalcErrorInfo(this.args.getCalcLogId(),
					costCenterDyo != null ? costCenterDyo.getLong("id") : 0, errStr);
			return null;
		}

		// A null unit precision means quantities are rounded to whole units.
		Integer subMatUnitPrecision = row
				.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
		if (subMatUnitPrecision == null) {
			subMatUnitPrecision = 0;
		}

		// 主联产品期末在产总数量
		BigDecimal proIntrQty = RealTimeCalcFunctionHelper.getMainAndJoinProEndQty(productGroupCostObjMap);
		// 主联产品完工总数量
		BigDecimal proFinQty = RealTimeCalcFunctionHelper.getMainAndJoinProFinQty(productGroupCostObjMap);

		// 计算总数量
		BigDecimal calcQty = pdStartQty.add(qty);
		// Only the amount total is rounded to the amount scale here; the quantity total keeps its
		// full scale.
		BigDecimal calcAmt = pdStartAmt.add(amount).setScale(this.args.getAmtScale(),
				RoundingMode.HALF_UP);
		// This check comes first, so with no finished quantity everything stays in work in
		// process, even under standard "0".
		if (proFinQty.compareTo(BigDecimal.ZERO) == 0) {
			// 没有完工数量，全部留在在产品
			intQty = calcQty;
			intAmt = calcAmt;
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append("proFinQty=0 \n");
			}
		} else if ("0".equals(allocStd) || proIntrQty.compareTo(BigDecimal.ZERO) <= 0) {
			// 全部计入完工
			finQty = calcQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
			// Everything goes to finished, so intQty and intAmt stay zero.
			finAmt = calcAmt;
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append("allocStd=0 or proIntrQty=").append(proIntrQty.toPlainString())
						.append("\n");
			}
		} else if ("1".equals(allocStd) || "2".equals(allocStd)) {
			// 系数法||约当产量法
			BigDecimal equivalent = BigDecimal.ONE;
			// Standard "1" keeps a coefficient of 1, so only standard "2" needs a coefficient
			// lookup.
			if ("2".equals(allocStd)) {
				// 约当产量，获取约当系数
				equivalent = RealTimeCalcFunctionHelper.getCostobjectEquivalent(this.equivalentMap,
						this.args.getCostAccountId(), costCenterId, costObjectId, subElementId);
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("equivalent=").append(
							equivalent == null ? "null" : equivalent.toPlainString()).append("\n");
				}
				if (equivalent == null) {
					DynamicObject costCenterDyo = BusinessDataServiceHelper
							.loadSingleFromCache(costCenterId, "bos_costcenter", "id,name");
					DynamicObject costObjectDyo = BusinessDataServiceHelper
							.loadSingleFromCache(costObjectId, "cad_costobject", "name");
					DynamicObject subElementDyo = BusinessDataServiceHelper
							.loadSingleFromCache(subElementId, "cad_subelement", "name");
					String errStr = String
							.format(ResManager.loadKDString(
									"在产品分配失败，成本中心“%1$s”成本对象“%2$s”子要素“%3$s”未设置约当系数。",
									"RealTimeInCostCalcFunction_3", "macc-aca-algox"),
									getDynName(costCenterDyo), getDynName(costObjectDyo),
									getDynName(subElementDyo));
					RealTimeCalcFunctionHelper.insertCalcErrorInfo(this.args.getCalcLogId(),
							costCenterDyo != null ? costCenterDyo.getLong("id") : 0, errStr);
					return null;
				}
			}
			// With join products, both totals are recomputed as weighted sums over the group's
			// members that have a weight; by-products of type "B" are skipped.
			if (RealTimeCalcFunctionHelper.isContainsJoinProduct(productGroupCostObjMap)) {
				// 如果存在联产品
				Map<Long, BigDecimal> groupCostobjWeightMap = RealTimeCalcFunctionHelper.getGroupCostObjectWeight(
						productGroupCostObjMap, this.allocTypeMap, this.weightMap, subElementId);
				proFinQty = BigDecimal.ZERO;
				proIntrQty = BigDecimal.ZERO;
				for (Map.Entry<Long, RealTimeResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
					if ("B".equals(entry.getValue().getProductType())
							|| !groupCostobjWeightMap.containsKey(entry.getKey())) {
						// 副产品不需要求出完工数量
						continue;
					}
					proFinQty = proFinQty
							.add(entry.getValue().getProFinQty().multiply(groupCostobjWeightMap.get(entry.getKey())));
					// 主产品完工与联产品期末在产数量求比例
					proIntrQty = proIntrQty
							.add(entry.getValue().getPdEndQty().multiply(groupCostobjWeightMap.get(entry.getKey())));
				}
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("mainJoin:proFinQty=").append(proFinQty.toPlainString())
							.append(",proIntrQty=").append(proIntrQty.toPlainString()).append("\n");
				}

			}
			// The denominator is ending quantity × coefficient + finished quantity. Example: 40 ×
			// 0.5 + 80 = 100, ratio 0.8; a row with 50 units and 1000 amount gets finQty 40 and
			// finAmt 800, leaving 10 units and 200 in process.
			BigDecimal tmpA = proIntrQty.multiply(equivalent).add(proFinQty);
			// A zero denominator cannot give a ratio, so the error is logged and the row is
			// dropped.
			if (tmpA.compareTo(BigDecimal.ZERO) == 0) {
				DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingle(costCenterId,
						"bos_costcenter", "id,name");
				DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingle(subElementId,
						"cad_subelement", "name");
				DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingle(costObjectId,
						"cad_costobject", "name");
				String errStr = String.format(ResManager.loadKDString(
						"成本中心:%1$s ,子要素: %2$s , 成本核算对象 :%3$s , 期末在产品数量*约当系数+完工入库数量=0。",
						"RealTimeInCostCalcFunction_4", "macc-aca-algox"),
						getDynName(costCenterDyo), getDynName(subElementDyo),
						getDynName(costObjectDyo));
				RealTimeCalcFunctionHelper.insertCalcErrorInfo(this.args.getCalcLogId(),
						costCenterDyo != null?costCenterDyo.getLong("id"):0, errStr);
				return null;
			} else {
				// 按完工数量占比分配
				BigDecimal ratio = proFinQty.divide(tmpA, 10, RoundingMode.HALF_UP);
				finQty = calcQty.multiply(ratio).setScale(subMatUnitPrecision,
						RoundingMode.HALF_UP);
				finAmt = calcAmt.multiply(ratio).setScale(this.args.getAmtScale(),
						RoundingMode.HALF_UP);
				// The in-process values are taken as remainders, so finished plus in-process
				// equals the totals exactly.
				intQty = calcQty.subtract(finQty);
				intAmt = calcAmt.subtract(finAmt);

				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("FinishCalc:tmpA=").append(tmpA.toPlainString()).append(",ratio=")
						.append(ratio.toPlainString()).append(",finQty=").append(finQty.toPlainString())
						.append(",finAmt=").append(finAmt.toPlainString()).append("\n");
				}
			}
		} else if ("3".equals(allocStd)) {
			// 按单位完工用量分配
			BigDecimal stockQty = BigDecimalUtil
					.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("stockqty")));
			// Standard "3" uses finished quantity × useqty / stockqty and prices it at the row's
			// average unit cost.
			BigDecimal useQty = BigDecimalUtil
					.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("useqty")));
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append("ASSEMBLY:stockQty=").append(stockQty.toPlainString())
						.append(",useQty=").append(useQty.toPlainString()).append("\n");
			}
			// With a zero total or zero stock quantity, everything stays in work in process.
			if (calcQty.compareTo(BigDecimal.ZERO) == 0 || stockQty.compareTo(BigDecimal.ZERO) == 0) {
				// 总数量为零 或者 入库数量为零
				intQty = calcQty;
				intAmt = calcAmt;
			} else {
				BigDecimal matPrice = calcAmt.divide(calcQty, 10, RoundingMode.HALF_UP);
				BigDecimal unitFinUseRate = useQty.divide(stockQty, 10, RoundingMode.HALF_UP);
				// Example: useQty 20, stockQty 10, proFinQty 30 give finQty 60; an amount of 700
				// over 70 units prices it at 10, so finAmt is 600 and 10 units with 100 remain.
				// finQty is not capped at calcQty, so the remainders can be negative.
				finQty = unitFinUseRate.multiply(proFinQty).setScale(subMatUnitPrecision,
						RoundingMode.HALF_UP);
				finAmt = finQty.multiply(matPrice).setScale(this.args.getAmtScale(),
						RoundingMode.HALF_UP);
				// 期末在产品数量为剩余数量
				intQty = calcQty.subtract(finQty);
				intAmt = calcAmt.subtract(finAmt);
			}
		} else if ("4".equals(allocStd)) {
			// 按在产品材料分配，数量即是期末在产品数量,金额=总金额-在产品金额
			if (StringUtils.isEmpty(inventoryMode)) {
				// The default is written to the field, so later rows also see "qty".
				inventoryMode = "qty";
			}
			// For a material shared by several sub-elements, this value may already have been
			// redistributed by wipMatCheckQtyDeal.
			BigDecimal inventValue = BigDecimalUtil
					.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("inventValue")));
			// In "amount" mode inventValue is the in-process amount; any other mode except "qty"
			// leaves all four results at zero.
			if ("amount".equals(inventoryMode)) {
				intAmt = inventValue;
				finAmt = calcAmt.subtract(intAmt);
				// With a zero total quantity, both quantities stay zero and only the amount is
				// split.
				if (calcQty.compareTo(BigDecimal.ZERO) != 0) {
					// A nonzero quantity with a zero amount gives no unit price to turn the amount
					// into a quantity, so the row fails.
					if (calcAmt.compareTo(BigDecimal.ZERO) == 0) {
						DynamicObject dyCostCenter = BusinessDataServiceHelper.loadSingleFromCache(
								costCenterId, "bos_costcenter", "id,name");
						DynamicObject dyCostObject = BusinessDataServiceHelper
								.loadSingleFromCache(costObjectId, "cad_costobject", "name");
						DynamicObject dyMaterial = BusinessDataServiceHelper
								.loadSingleFromCache(materialId, "bd_material", "name");
						String errStr = String
								.format(ResManager
										.loadKDString(
												"在产品分配失败，成本中心【%1$s】成本核算对象【%2$s】物料【 %3$s】 , 各明细材料的投入的总金额“%4$s”或各明细材料投入的总数量“%5$s”不能等于0。",
												"RealTimeInCostCalcFunction_5", "macc-aca-algox"),
										getDynName(dyCostCenter),
										getDynName(dyCostObject), getDynName(dyMaterial),
										BigDecimalUtil.toString(calcAmt),
										BigDecimalUtil.toString(calcQty));
						RealTimeCalcFunctionHelper.insertCalcErrorInfo(this.args.getCalcLogId(),
								dyCostCenter != null?dyCostCenter.getLong("id"):0, errStr);
						return null;
					}
					BigDecimal price = calcAmt.divide(calcQty, 10, RoundingMode.HALF_UP);
					// Example: 1000 over 50 units prices at 20; an inventValue of 300 gives intQty
					// 15, finQty 35 and finAmt 700.
					intQty = intAmt.divide(price, subMatUnitPrecision, BigDecimal.ROUND_HALF_UP);
					finQty = calcQty.subtract(intQty);
				}
			} else if ("qty".equals(inventoryMode)) {
				// 按数量
				intQty = inventValue.setScale(subMatUnitPrecision, BigDecimal.ROUND_HALF_UP);
				// In "qty" mode inventValue is the in-process quantity, rounded to unit precision,
				// and finished is the rest.
				finQty = calcQty.subtract(intQty);
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("WIPMATCHECK:intQty=").append(intQty.toPlainString())
							.append(",finQty=").append(finQty.toPlainString()).append("\n");
				}
				if (calcQty.compareTo(BigDecimal.ZERO) == 0) {
					// With no total quantity, the whole amount stays in process and finAmt stays
					// zero.
					intAmt = calcAmt;
				} else {
					// 在产品金额 = 数量 * (总金额/总数量)
					BigDecimal price = calcAmt.divide(calcQty, 10, RoundingMode.HALF_UP);
					// Example: 1000 over 50 units prices at 20; an inventValue of 12.4 at
					// precision 0 gives intQty 12, intAmt 240, finQty 38 and finAmt 760.
					intAmt = intQty.multiply(price).setScale(this.args.getAmtScale(),
							RoundingMode.HALF_UP);
					finAmt = calcAmt.subtract(intAmt);
				}
			}
		} else if ("5".equals(allocStd)) {
			// BOM用量比例法
			BigDecimal unitQty = BigDecimalUtil
					.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("unitQty")));
			if (isCostobjectDebug && debugMsg != null) {
				debugMsg.append("BOM:unitQty=").append(unitQty.toPlainString()).append("\n");
			}
			// A zero total quantity keeps everything in work in process.
			if (calcQty.compareTo(BigDecimal.ZERO) == 0) {
				intQty = calcQty;
				intAmt = calcAmt;
			} else {
				BigDecimal subMatUnitCost = calcAmt.divide(calcQty, 10, RoundingMode.HALF_UP);
				// The BOM unit quantity × finished product quantity gives the finished material.
				// Example: 2 × 30 = 60; 700 over 70 units costs 10 each, so finAmt is 600 and 10
				// units with 100 remain.
				finQty = unitQty.multiply(proFinQty).setScale(subMatUnitPrecision,
						RoundingMode.HALF_UP);
				finAmt = finQty.multiply(subMatUnitCost).setScale(this.args.getAmtScale(),
						RoundingMode.HALF_UP);
				intQty = calcQty.subtract(finQty);
				intAmt = calcAmt.subtract(finAmt);
			}

		}

		// Quantities are stored as computed; both amounts are rounded to the amount scale again
		// before they are stored.
		row.set(srcMeta.getFieldIndex("finQty"), finQty);
		row.set(srcMeta.getFieldIndex("finAmt"),
				finAmt.setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
		row.set(srcMeta.getFieldIndex("inQty"), intQty);
		row.set(srcMeta.getFieldIndex("inAmt"),
				intAmt.setScale(this.args.getAmtScale(), RoundingMode.HALF_UP));
		row.set(srcMeta.getFieldIndex("calcAmt"), calcAmt);
		return row;
	}

	/**
	 * A missing record yields an empty name, so the error message can still be formatted.
	 */
	private String getDynName(DynamicObject obj) {
		if (obj == null) {
			return "";
		} else {
			return obj.getString("name");
		}

	}
}
