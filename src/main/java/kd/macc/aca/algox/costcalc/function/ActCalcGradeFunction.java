/*
 * Reallocates the pooled cost of a group of rows across grade products, in proportion to each
 * row's finished quantity times a weight per material and category. reduce reads the material from
 * the first row and looks up its grouping field in matGroFieMap. It maps that field to a source
 * column through srcFieldMap, reads each row's category id from that column, and takes the weight
 * from matCateMap under "matId@categoryId". If a lookup fails, a category is missing or
 * non-positive, both the total and the largest weight are zero, or only one category appears, rows
 * keep their cost; otherwise each row's cost is rewritten. Debug text is gathered per cost object
 * and passed to the message handler before every row is collected.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.action.DebugInfoMsgHandler;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;

public class ActCalcGradeFunction extends GroupReduceFunction {

	private static final Log logger = LogFactory.getLog(ActCalcGradeFunction.class);

	/**
	 * Supplies the per-cost-object debug switch, the log keys and the amount scale used when
	 * rounding allocated costs.
	 */
	private ActCostCalcArgs args;

	// 1级物料汇总品对应分组字段,key=物料id,value=分组字段名
	Map<Long, String> matGroFieMap;
	// 物料@分组类型id,对应的权重
	Map<String, BigDecimal> matCateMap;

	// 分组字段名,对应的源单字段名
	Map<String, String> srcFieldMap;

	private DebugInfoMsgHandler msgHander = null;

	/**
	 * The maps are kept by reference and only read with get, so they must be filled before reduce
	 * runs.
	 */
	public ActCalcGradeFunction(ActCostCalcArgs args, Map<Long, String> matGroFieMap, Map<String, BigDecimal> matCateMap,
			Map<String, String> srcFieldMap, DebugInfoMsgHandler msgHander) {
		this.args = args;
		this.matGroFieMap = matGroFieMap;
		this.matCateMap = matCateMap;
		this.srcFieldMap = srcFieldMap;
		this.msgHander = msgHander;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// 如果分组只有1组，则直接输出
		List<RowX> rowXList = AcaDataSetXLogUtil.getListFromIterable(iterable);
		StringBuilder debugMsg = null;
		boolean isCostobjectDebug = false;
		// Debug is only considered when the layout has a costObjectId column, and the first row's
		// value decides it for the whole group.
		if (sourceRowMeta.getFieldIndex("costObjectId", false) >= 0) {
			Long costObjectId = rowXList.get(0).getLong(sourceRowMeta.getFieldIndex("costObjectId"));
			isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(args, costObjectId);
			if (isCostobjectDebug) {
				debugMsg = new StringBuilder();
				debugMsg.append(ResManager.loadKDString("等级品计算：\n", "ActCalcGradeFunction_8", "macc-aca-algox",
						new Object[0]));
			}
		}

		// A single-row group has nothing to split, so it skips allocation and is emitted as it
		// came.
		if (rowXList.size() > 1) {
			logger.info("等级品计算开始");
			// 开始计算等级品
			Set<Long> groupType = new HashSet<>(16);
			BigDecimal totalAmt = BigDecimal.ZERO;
			BigDecimal denominatorAmt = BigDecimal.ZERO;
			BigDecimal maxDenominatorAmt = BigDecimal.ZERO;
			boolean isCalc = true;
			// The material is read once from the first row and used to build the weight key for
			// every row in the group.
			Long matId = rowXList.get(0).getLong(sourceRowMeta.getFieldIndex("matId"));
			String groupField = matGroFieMap.get(matId);

			if (groupField == null) {
				isCalc = false;
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("The grouping field corresponding to the product is not found: ").append(matId)
							.append("\n");
				}
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
						String.format(
								ResManager.loadKDString("未根据当前产品==>{}找到对应的分组字段 %s", "ActCalcGradeFunction_0",
										"macc-aca-algox", new Object[0]),
								matId));
			} else if (srcFieldMap.get(groupField) == null) {
				isCalc = false;
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("The source field corresponding to the grouping field is not found:")
							.append(groupField).append("\n");
				}
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
						String.format(
								ResManager.loadKDString("当前产品==>{}未找到对应分组字段的源单字段 %s",
										"ActCalcGradeFunction_9", "macc-aca-algox", new Object[0]),
								matId));
			}
			if (isCalc) {
				// First pass: checks every row and accumulates the total cost and the total weight
				// that later serves as the denominator.
				for (RowX rowX : rowXList) {
					String srcField = srcFieldMap.get(groupField);
					Long srcGroupType = rowX.getLong(sourceRowMeta.getFieldIndex(srcField));
					// A null or non-positive category stops the pass; totals then cover only the
					// rows seen so far, but the cleared flag blocks allocation.
					if (srcGroupType == null || srcGroupType <= 0) {
						isCalc = false;
						break;
					}
					groupType.add(srcGroupType);
					totalAmt = totalAmt.add(BigDecimalUtil.getOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("cost"))));
					String weightKey = matId + "@" + srcGroupType;
					BigDecimal weight = matCateMap.get(weightKey);
					if (weight != null) {
						// Row weight is proFinQty times the configured weight at scale 10; for
						// example qty 100 with weight 1.2 gives 120.0000000000.
						BigDecimal linWeight = BigDecimalUtil.getOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")))
								.multiply(weight).setScale(10, RoundingMode.HALF_UP);
						denominatorAmt = denominatorAmt.add(linWeight);
						// Tracks the largest absolute row weight, which becomes the fallback
						// denominator when the signed weights sum to zero.
						if (maxDenominatorAmt.compareTo(linWeight.abs()) < 0) {
							maxDenominatorAmt = linWeight.abs();
						}
					} else {
						if (isCostobjectDebug && debugMsg != null) {
							debugMsg.append("Not Find Weight Value:").append(weightKey).append("\n");
						}
						LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
								String.format(
										ResManager.loadKDString(
												"未根据当前产品==>%1$s配置的分组类型获取到对应的权重信息==>%2$s", "ActCalcGradeFunction_6",
												"macc-aca-algox", new Object[0]),
										matId, weight));
						isCalc = false;
						break;
					}
				}
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("Total Weight：").append(denominatorAmt).append("，Max Weight：")
							.append(maxDenominatorAmt).append("\n");
				}

				// Positive and negative quantities can cancel, for example row weights +50 and
				// −50; the largest absolute weight then replaces the zero sum, and if that is also
				// zero the group is left unallocated.
				if (denominatorAmt.compareTo(BigDecimal.ZERO) == 0) {
					if (isCostobjectDebug && debugMsg != null) {
						debugMsg.append("Total weight is zero:").append(denominatorAmt).append("\n");
					}

					LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
							String.format(
									ResManager.loadKDString("当前产品==>%s退库入库相等", "ActCalcGradeFunction_2",
											"macc-aca-algox", new Object[0]),
									matId));
					denominatorAmt = maxDenominatorAmt;
					if (denominatorAmt.compareTo(BigDecimal.ZERO) == 0) {
						isCalc = false;
						if (isCostobjectDebug && debugMsg != null) {
							debugMsg.append("Max weight is zero:").append(maxDenominatorAmt).append("\n");
						}

						LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
								String.format(
										ResManager.loadKDString("等级品成本计算分母为0,退出当前计算，当前产品%s",
												"ActCalcGradeFunction_3", "macc-aca-algox", new Object[0]),
										matId));
					}
				}
			}
			// This check runs even after a failed first pass; with one distinct category every row
			// keeps its cost.
			if (groupType.size() == 1) {
				if (isCostobjectDebug && debugMsg != null) {
					debugMsg.append("Only on Group Type:").append(matId).append(",grouptype:").append(groupType)
							.append("\n");
				}
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
						String.format(ResManager.loadKDString("等级品成本计算分组类型一致，当前产品%s", "ActCalcGradeFunction_5",
								"macc-aca-algox", new Object[0]), matId));
				isCalc = false;
			}
			if (isCalc) {

				RowX maxRow = null;
				BigDecimal amtDiff = totalAmt;
				// Second pass: ratio is the row weight divided by the denominator at scale 10, and
				// the amount is ratio times the total, rounded to the amount scale; weights 120
				// and 80 with total 1000 give 600 and 400.
				for (RowX rowX : rowXList) {
					String srcField = srcFieldMap.get(groupField);
					Long srcGroupType = rowX.getLong(sourceRowMeta.getFieldIndex(srcField));
					// These two columns carry the values that ActCalcInvResultSaveFunction writes
					// as fgroupfield and fgroupcategoryid.
					rowX.set(sourceRowMeta.getFieldIndex("groupfield"), groupField);
					rowX.set(sourceRowMeta.getFieldIndex("groupcategoryid"), srcGroupType);
					String weightKey = matId + "@" + srcGroupType;
					BigDecimal weight = matCateMap.get(weightKey);
					BigDecimal ratio = BigDecimalUtil.getOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")))
							.multiply(weight).divide(denominatorAmt, 10, RoundingMode.HALF_UP);
					BigDecimal amount = ratio.multiply(totalAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
					if (isCostobjectDebug && debugMsg != null) {
						debugMsg.append("ratio:").append(ratio).append(",amount:").append(amount).append("\n");
					}
					amtDiff = amtDiff.subtract(amount);
					rowX.set(sourceRowMeta.getFieldIndex("cost"), amount);
					// The comparison uses the cost already overwritten, so maxRow ends on the row
					// with the largest new amount, and ties keep the earlier row.
					if (maxRow == null || maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).compareTo(amount) < 0) {
						maxRow = rowX;
					}
				}
				// The rounding remainder goes onto the largest row so the group still sums to
				// totalAmt; thirds of 100 at scale 2 give 33.33 each, and 0.01 is added to the
				// first row.
				if (maxRow != null && amtDiff.compareTo(BigDecimal.ZERO) != 0) {
					maxRow.set(sourceRowMeta.getFieldIndex("cost"), maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).add(amtDiff));
				}
			}
		}

		// The gathered debug text is sent once per group, after any allocation.
		if (isCostobjectDebug && msgHander != null && debugMsg != null) {
			msgHander.dealInfoMsg(debugMsg.toString());
		}
		// Every row is emitted, whether or not its cost was changed.
		for (RowX rowx : rowXList) {
			collector.collect(rowx);
		}
	}

	/**
	 * The output layout equals the input, since reduce only rewrites values in place.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

}
