/*
 * Redistributes the cost inside each group of rows across grade categories in proportion to
 * finished quantity times a configured weight, writing the result back into the rows. The three
 * maps supplied at construction resolve the path from a product to its grouping field, from that
 * field to a column in the row meta, and from product plus category to a weight. Any failed
 * lookup, missing or non-positive category, zero weight total or single category leaves the
 * group's costs as they were. Every input row is emitted with the input layout, changed or not.
 */
package kd.macc.aca.algox.realtime.function;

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
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeDebugInfoMsgHandler;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;

public class RealTimeCalcGradeFunction extends GroupReduceFunction {
	private static final Log logger = LogFactory.getLog(RealTimeCalcGradeFunction.class);
	private RealTimeCostCalcArgs args;
	/**
	 * Keyed by product id; the value is a grouping field name that must also be a key of
	 * srcFieldMap.
	 */
	Map<Long, String> matGroFieMap;
	/**
	 * Keyed as "productId@categoryId"; the value is the weight applied to that category's finished
	 * quantity.
	 */
	Map<String, BigDecimal> matCateMap;
	/**
	 * Maps a grouping field name to the row-meta column that holds each row's category id.
	 */
	Map<String, String> srcFieldMap;

	public RealTimeCalcGradeFunction(RealTimeCostCalcArgs args, Map<Long, String> matGroFieMap,
			Map<String, BigDecimal> matCateMap, Map<String, String> srcFieldMap,
			RealTimeDebugInfoMsgHandler msgHander) {
		this.args = args;
		this.matGroFieMap = matGroFieMap;
		this.matCateMap = matCateMap;
		this.srcFieldMap = srcFieldMap;
		this.msgHander = msgHander;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector colls) {
		// The rows are materialised so the group can be indexed and walked twice, once to total
		// and once to rewrite.
		List<RowX> rowXList = AcaDataSetXLogUtil.getListFromIterable(iterable);
		StringBuilder debugMsg =null;
		boolean isCostobjectDebug = false ;
		// Debug text is gathered only when the row meta has a costObjectId column, and the first
		// row's cost object decides this for the whole group.
		if (sourceRowMeta.getFieldIndex("costObjectId", false)>=0) {
			Long costObjectId = rowXList.get(0)
					.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
			isCostobjectDebug = RealTimeCalcFunctionHelper.isCostobjectDebug(this.args,costObjectId);
			if(isCostobjectDebug) {
				debugMsg = new StringBuilder();
				debugMsg.append(ResManager.loadKDString("等级品计算：\n", "RealTimeCalcGradeFunction_0", "macc-aca-algox"));
			}
		}
		// A one-row group has nothing to share out, so it skips straight to the emit loop with its
		// cost unchanged.
		if (rowXList.size() > 1) {
			logger.info("等级品计算开始");
			Set<Long> groupType = new HashSet<>(16);
			BigDecimal totalAmt = BigDecimal.ZERO;
			BigDecimal denominatorAmt = BigDecimal.ZERO;
			BigDecimal maxDenominatorAmt = BigDecimal.ZERO;
			boolean isCalc = true;

			// The first row's product stands for the whole group when finding the grouping field
			// and building weight keys.
			Long matId = rowXList.get(0)
					.getLong(sourceRowMeta.getFieldIndex("matId"));
			String groupField = matGroFieMap.get(matId);
			if (groupField == null) {
				isCalc = false;
				if(isCostobjectDebug&&debugMsg!=null) {
					debugMsg.append("The grouping field corresponding to the product is not found: ").append(matId).append("\n");
				}
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
						String.format(ResManager.loadKDString("未根据当前产品==>{}找到对应的分组字段 %s",
								"RealTimeCalcGradeFunction_1", "macc-aca-algox"), matId));
			} else {
				if (srcFieldMap.get(groupField) == null) {
					isCalc = false;
					if(isCostobjectDebug&&debugMsg!=null) {
						debugMsg.append("The source field corresponding to the grouping field is not found:").append(groupField).append("\n");
					}
					LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
							String.format(ResManager.loadKDString("当前产品==>{}未找到对应分组字段的源单字段 %s",
									"RealTimeCalcGradeFunction_2", "macc-aca-algox"), matId));
				}
			}
			if (isCalc) {
				for (RowX rowX : rowXList) {
					String srcField = srcFieldMap.get(groupField);
					Long srcGroupType = rowX.getLong(sourceRowMeta.getFieldIndex(srcField));
					// A missing or non-positive category stops the totalling, so no row is
					// rewritten.
					if (srcGroupType == null || srcGroupType <= 0) {
						isCalc = false;
						break;
					}
					groupType.add(srcGroupType);
					totalAmt = totalAmt
							.add(BigDecimalUtil.getOrZero(rowX.getBigDecimal(
									sourceRowMeta.getFieldIndex("cost"))));
					String weightKey = matId + "@" + srcGroupType;
					BigDecimal weight = matCateMap.get(weightKey);
					if (weight != null) {
						// Weighted quantity, rounded to 10 places: proFinQty 10 with weight 0.8
						// gives 8.0000000000, and the largest absolute value is kept as a fallback
						// divisor.
						BigDecimal linWeight = BigDecimalUtil
								.getOrZero(
										rowX.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")))
								.multiply(weight).setScale(10, RoundingMode.HALF_UP);
						denominatorAmt = denominatorAmt.add(linWeight);
						if (maxDenominatorAmt.compareTo(linWeight.abs()) < 0) {
							maxDenominatorAmt = linWeight.abs();
						}
					} else {
						if(isCostobjectDebug&&debugMsg!=null) {
							debugMsg.append("Not Find Weight Value:").append(weightKey).append("\n");
						}
						LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
								String.format(
										ResManager.loadKDString("未根据当前产品==>%1$s配置的分组类型获取到对应的权重信息==>%2$s",
												"RealTimeCalcGradeFunction_3", "macc-aca-algox"),
										matId, weight));
						isCalc = false;
						break;
					}
				}
				if(isCostobjectDebug&&debugMsg!=null) {
					debugMsg.append("Total Weight：").append(denominatorAmt).append("，Max Weight：").append(maxDenominatorAmt).append("\n");
				}
				// When weighted quantities cancel out, for example 10 and -10 with weight 1, the
				// largest absolute value (10) becomes the divisor, giving ratios 1 and -1; only if
				// that is also zero is the split abandoned.
				if (denominatorAmt.compareTo(BigDecimal.ZERO) == 0) {
					if(isCostobjectDebug&&debugMsg!=null) {
						debugMsg.append("Total weight is zero:").append(denominatorAmt).append("\n");
					}
					LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
							String.format(
									ResManager.loadKDString("当前产品==>%s退库入库相等",
											"RealTimeCalcGradeFunction_4", "macc-aca-algox"),
									matId));
					denominatorAmt = maxDenominatorAmt;
					if (denominatorAmt.compareTo(BigDecimal.ZERO) == 0) {
						isCalc = false;
						if(isCostobjectDebug&&debugMsg!=null) {
							debugMsg.append("Max weight is zero:").append(maxDenominatorAmt).append("\n");
						}
						LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
								String.format(
										ResManager.loadKDString("等级品成本计算分母为0,退出当前计算，当前产品%s",
												"RealTimeCalcGradeFunction_5", "macc-aca-algox"),
										matId));
					}
				}
			}
			// All rows in one category means one share of 100%, so reallocation is skipped even
			// when every weight was found.
			if (groupType.size() == 1) {
				if(isCostobjectDebug&&debugMsg!=null) {
					debugMsg.append("Only on Group Type:").append(matId).append(",grouptype:").append(groupType).append("\n");
				}
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
						String.format(
								ResManager.loadKDString("等级品成本计算分组类型一致，当前产品%s",
										"RealTimeCalcGradeFunction_6", "macc-aca-algox"),
								matId));
				isCalc = false;
			}
			// 相等不作拆单的处理
			if (isCalc) {
				RowX maxRow = null;
				// amtDiff starts at the group total and loses each rounded share, leaving the
				// rounding remainder.
				BigDecimal amtDiff = totalAmt;
				for (RowX rowX : rowXList) {
					String srcField = srcFieldMap.get(groupField);
					Long srcGroupType = rowX.getLong(sourceRowMeta.getFieldIndex(srcField));
					rowX.set(sourceRowMeta.getFieldIndex("groupfield"), groupField);// 拆分的每一行都需要
					rowX.set(sourceRowMeta.getFieldIndex("groupcategoryid"), srcGroupType);

					String weightKey = matId + "@" + srcGroupType;
					BigDecimal weight = matCateMap.get(weightKey);
					BigDecimal ratio = BigDecimalUtil
							.getOrZero(rowX
									.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")))
									.multiply(weight)
							.divide(denominatorAmt, 10, RoundingMode.HALF_UP);
					// Example with amtScale 2 and total 100: weighted quantities 10 and 4 give
					// ratios 0.7142857143 and 0.2857142857, so amounts 71.43 and 28.57.
					BigDecimal amount = ratio.multiply(totalAmt).setScale(this.args.getAmtScale(),
							RoundingMode.HALF_UP);
					if(isCostobjectDebug&&debugMsg!=null) {
						debugMsg.append("ratio:").append(ratio).append(",amount:").append(amount).append("\n");
					}
					amtDiff = amtDiff.subtract(amount);
					rowX.set(sourceRowMeta.getFieldIndex("cost"), amount);
					if (maxRow == null || maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost"))
							.compareTo(amount) < 0) {
						maxRow = rowX;
					}
				}
				// Rounding leftovers go to the row with the largest new cost so the group still
				// sums to the original total; three equal thirds of 100 give 33.33 each, and the
				// first row, which stays largest on ties, gets 33.34.
				if (maxRow != null && amtDiff.compareTo(BigDecimal.ZERO) != 0) {
					maxRow.set(sourceRowMeta.getFieldIndex("cost"),
							maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).add(amtDiff));
				}
			}
		}
		if(isCostobjectDebug&&msgHander!=null&&debugMsg!=null) {
			msgHander.dealInfoMsg(debugMsg.toString());
		}
		// Every row is emitted, whether rewritten or left as read.
		for(RowX rowx:rowXList) {
			colls.collect(rowx);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
	/**
	 * Field initialisers run before the constructor body, so this null default does not overwrite
	 * the handler passed to the constructor.
	 */
	private RealTimeDebugInfoMsgHandler msgHander = null;

}
