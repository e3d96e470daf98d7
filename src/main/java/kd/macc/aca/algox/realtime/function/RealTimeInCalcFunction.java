/*
 * Computes the inbound cost of each finished-goods detail row for real-time costing, one group at
 * a time. reduce buffers the group and drops it unless the final-result map holds its main cost
 * object and cost object. It then either copies the finished amount into a single row's cost or
 * splits that amount across the rows. By-products (type "B") are priced from the by-product price
 * map per cost center and sub-element, while other products share one unit cost by finished
 * quantity. Both split paths round each row and push the rounding remainder onto one chosen row.
 */
package kd.macc.aca.algox.realtime.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeResultFinalResultVO;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;

/**
 * 
 *	实时核算完工入库单成本计算
 */
public class RealTimeInCalcFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 8750794000883579691L;
	private static final Log logger = LogFactory.getLog(RealTimeInCalcFunction.class);
	/**
	 * Row layout of both input and output; getResultRowMeta returns it, so rows leave with the
	 * same fields they arrived with.
	 */
	private RowMeta srcMeta;
	
	private RealTimeCostCalcArgs args;

	private Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap;

	/**
	 * By-product prices, read only through RealTimeCalcFunctionHelper.getsidePriceDyo with the
	 * material key built in getSubElementPrice.
	 */
	private Map<String, List<ProextraPriceVo>> proextraPriceMap;

	public RealTimeInCalcFunction(RowMeta rowMeta,
			RealTimeCostCalcArgs args,
								  Map<String, List<ProextraPriceVo>> proextraPriceMap,
			Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap) {
		this.srcMeta = rowMeta;
		this.args = args;
		this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
		this.proextraPriceMap=proextraPriceMap;

	}


	@Override
	public RowMeta getResultRowMeta() {
		return srcMeta;
	}

	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> listRows = Lists.newArrayList();
		for (RowX row : iterable) {
			listRows.add(row);
		}
		if (listRows.isEmpty()) {
			return;
		}
		// Main cost object and cost object come from the first row, so one group is treated as one
		// cost object of one main cost object.
		RowX row = listRows.get(0);

		Long mainCostObjectId = row.getLong(srcMeta.getFieldIndex("mainCostObjectId"));
		Long costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));
		if (!calcCostobjectFinalResultMap.containsKey(mainCostObjectId)) {
			return;
		}
		if (!calcCostobjectFinalResultMap.get(mainCostObjectId).containsKey(costObjectId)) {
			return;
		}
		if (listRows.size() == 1) {// 只有一条明细时,入库成本直接取完工金额
			listRows.get(0).set(sourceRowMeta.getFieldIndex("cost"), listRows.get(0).getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
		}else {
			RealTimeResultFinalResultVO resultVo = calcCostobjectFinalResultMap.get(mainCostObjectId)
					.get(costObjectId);
			if(!"B".equals(resultVo.getProductType())){//非副产品按主产品比例计算其它：
				mainJoinFactedCalc(listRows, resultVo);
			}else{//副产品按主产品的副产品价取价*实际入库数量计算：
				sideFactedCalc(listRows,resultVo);
			}
		}
		// Rows are emitted even when mainJoinFactedCalc returned early on its error path; their
		// cost then keeps its incoming value.
		for(RowX lRow : listRows){
			collector.collect(lRow);
		}
	}

	/**
	 * Prices each row as finished quantity times by-product price, rounded to the amount scale,
	 * then adds whatever is left of the first row's finAmt to the row with the largest cost.
	 * Example: finAmt 100 and quantities 3 and 2 at price 10 give costs 30 and 20; the remaining
	 * 50 goes to the first row, which ends at 80.
	 */
	private void sideFactedCalc(List<RowX> listRows, RealTimeResultFinalResultVO resultVo) {
		int i = 0;
		BigDecimal diffFinAmt = BigDecimal.ZERO;
		RowX maxRow=null;
		for(RowX row : listRows){
			if(i == 0) {
				diffFinAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
			}
			i++;
			BigDecimal proFinQty= BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proFinQty")));
			Long costcenterId=row.getLong(srcMeta.getFieldIndex("factedCostCenterId"));
			Long subElementId =row.getLong(srcMeta.getFieldIndex("subElementId"));
			//根据成本中心+物料+成本要素取副产品价
			BigDecimal sideSubElementPrice=getSubElementPrice(resultVo,costcenterId,subElementId);
			BigDecimal cost=proFinQty.multiply(sideSubElementPrice).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
			row.set(srcMeta.getFieldIndex("cost"), cost);
			// The first row always becomes maxRow; a later row replaces it only with a strictly
			// larger cost, so ties keep the earlier row.
			if(maxRow == null ||maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).compareTo(cost) < 0){
				maxRow=row;
			}
			diffFinAmt = diffFinAmt.subtract(cost);
		}
		if(diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && maxRow != null){
			maxRow.set(sourceRowMeta.getFieldIndex("cost"), maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).add(diffFinAmt));
		}
	}
	/**
	 * Sums the prices of every entry for this sub-element found under the cost center and the
	 * material, version and auxiliary-property key. With no list or no matching entry the price is
	 * zero, so the row cost is zero and the amount falls to the remainder.
	 */
	private BigDecimal getSubElementPrice(RealTimeResultFinalResultVO resultVo,Long costcenterId,Long subElementId) {
		//根据成本中心+物料+版本+辅助属性+成本要素取副产品价
		BigDecimal sideSubElementPrice=BigDecimal.ZERO;
		String matKey=String.format("%s@%s@%s",resultVo.getMatId(),resultVo.getMatVerId(),resultVo.getMatAuxId());
		String manuOrg="0";

		List<ProextraPriceVo> sidePriceDyo=RealTimeCalcFunctionHelper.getsidePriceDyo(this.proextraPriceMap,matKey,String.valueOf(costcenterId),manuOrg);
		if(sidePriceDyo ==null){
			return sideSubElementPrice;
		}
		for (ProextraPriceVo tmpEntry : sidePriceDyo) {
			if (!subElementId.equals(tmpEntry.getSubelement())) {
				continue;
			}
			sideSubElementPrice = sideSubElementPrice.add(BigDecimalUtil.getOrZero(tmpEntry.getPrice()));
		}
		return sideSubElementPrice;
	}

	/**
	 * Shares the group's finished amount by quantity. The unit cost is finAmt divided by the total
	 * quantity at the price scale, and each row's cost is its quantity times that unit cost at the
	 * amount scale. The rounding remainder goes to the row with the largest absolute quantity.
	 * Example with both scales 2: finAmt 100 and quantities 1 and 2 give a unit cost of 33.33 and
	 * costs of 33.33 and 66.66, so the remaining 0.01 lifts the second row to 66.67.
	 */
	private void mainJoinFactedCalc(List<RowX> listRows, RealTimeResultFinalResultVO resultVo) {
		BigDecimal totalQty = BigDecimal.ZERO;
		BigDecimal tmpQty = BigDecimal.ZERO;
		// 入库成本
		BigDecimal finAmt = BigDecimal.ZERO;
		// 本期发出
		BigDecimal amount = BigDecimal.ZERO;
		// 本期产量
		BigDecimal proCalcQty = BigDecimal.ZERO;
		// 需要补差异的对象
		RowX fillDiffRow = null;
		// 成本对象ID
		Long costObjectId = 0L;
		// 成本要素
		Long subElementId = 0L;
		// 成本中心
		Long costCenterId = 0L;
		int i = 0;
		for(RowX row : listRows){
			BigDecimal proFinQty= BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proFinQty")));
			// The strict comparison keeps the first of equal quantities; if every quantity is
			// zero, fillDiffRow stays null and no remainder is placed.
			if(proFinQty.abs().compareTo(tmpQty.abs()) > 0){
				tmpQty = proFinQty;
				fillDiffRow = row;
			}
			// finAmt and calcAmt are group totals read once from the first row, not summed, and
			// the IDs used for debug output and error text also come from it.
			if(i == 0) {
				finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
				amount = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("calcAmt")));
				proCalcQty = resultVo.getPdCalcQty();
				costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));
				subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
				costCenterId = row.getLong(srcMeta.getFieldIndex("costCenterId"));
			}
			totalQty = totalQty.add(proFinQty);
			i++;
			// Debug output is written only when the configured debug value matches the first row's
			// cost object ID.
			if (StringUtils.isNotEmpty(args.getDebugColVal())
					&& args.getDebugColVal().equals(String.valueOf(costObjectId))) {
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
						String.format(ResManager.loadKDString("完工入库单成本计算 setup1:fields %1$s,values %2$s",
										"RealTimeInCalcFunction_0", "macc-aca-algox"),
								Arrays.toString(srcMeta.getFieldNames()),
								row));
			}
		}
		if (StringUtils.isNotEmpty(args.getDebugColVal())
				&& args.getDebugColVal().equals(String.valueOf(costObjectId))) {
			LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
					String.format(ResManager.loadKDString("完工入库单成本计算 setup2:totalQty %1$s,finAmt %2$s,amount %3$s,proPlanQty %4$s,subElementId %5$s,fillDiffRow %6$s",
									"RealTimeInCalcFunction_1", "macc-aca-algox"),
							totalQty,
							finAmt,
							amount,
							proCalcQty,
							subElementId,
							fillDiffRow));
		}
		BigDecimal unitCost = null;
		// A zero total, including quantities that cancel out such as 2 and -2, makes the unit cost
		// fall back to calcAmt divided by the result's period quantity.
		if(totalQty.compareTo(BigDecimal.ZERO) == 0){
			//完工数量合计和本期产量都为0时，报错提示：
			if(proCalcQty.compareTo(BigDecimal.ZERO) == 0) {
				// The names are loaded only to build the error record, which is filed under the
				// cost center ID, or 0 when the cost center is not found; no row cost is written
				// on this path.
				DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingle(costCenterId,"bos_costcenter", "id,name");
				DynamicObject costCostObjetDyo = BusinessDataServiceHelper.loadSingle(costObjectId,"cad_costobject", "name");
				DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingle(subElementId,"cad_subelement", "name");

				String errStr = String.format(ResManager.loadKDString("计算入库成本失败，当期成本对象完工数量合计为0，且期末在产数量合计为0。",
								"RealTimeInCalcFunction_2", "macc-aca-algox"),
						costCenterDyo != null ? costCenterDyo.getString("name"):"",
						costCostObjetDyo != null ? costCostObjetDyo.getString("name") : "",
						subElementDyo != null ? subElementDyo.getString("name") : "");

				// 异常记录
				RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), costCenterDyo!=null ? costCenterDyo.getLong("id") : 0L, errStr);
				return;
			}
			unitCost = amount.divide(proCalcQty, args.getPriceScale(), RoundingMode.HALF_UP);
		}else{
			unitCost = finAmt.divide(totalQty, args.getPriceScale(), RoundingMode.HALF_UP);
		}
		if (StringUtils.isNotEmpty(args.getDebugColVal())
				&& args.getDebugColVal().equals(String.valueOf(costObjectId))) {
			LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
					String.format(ResManager.loadKDString("完工入库单成本计算 setup3:unitCost %s",
									"RealTimeInCalcFunction_3", "macc-aca-algox"),
							unitCost));
		}
		// 入库成本按照单位成本*完工数量的方式进行计算
		BigDecimal diffAmt = finAmt ;
		for (RowX row : listRows) {
			BigDecimal proFinQty= BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proFinQty")));

			BigDecimal cost = proFinQty.multiply(unitCost).setScale(args.getAmtScale(),
					RoundingMode.HALF_UP);
			row.set(srcMeta.getFieldIndex("cost"), cost);
			diffAmt = diffAmt.subtract(cost);

			if (StringUtils.isNotEmpty(args.getDebugColVal())
					&& args.getDebugColVal().equals(String.valueOf(costObjectId))) {
				LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
						String.format(ResManager.loadKDString("完工入库单成本计算 setup4:cost %1$s row %2$s",
										"RealTimeInCalcFunction_4", "macc-aca-algox"),
								cost,
								row));
			}
		}
		if (StringUtils.isNotEmpty(args.getDebugColVal())
				&& args.getDebugColVal().equals(String.valueOf(costObjectId))) {
			LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
					String.format(ResManager.loadKDString("完工入库单成本计算 setup5:diffAmt %s",
									"RealTimeInCalcFunction_5", "macc-aca-algox"),
							diffAmt));
		}
		// What remains after rounding is added to fillDiffRow when there is one. When every
		// quantity is zero, this remainder is all of finAmt.
		if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && fillDiffRow != null) {
			BigDecimal cost = fillDiffRow.getBigDecimal(srcMeta.getFieldIndex("cost"));
			cost = cost.add(diffAmt);//完工入库成本差异补到数量最大的上
			fillDiffRow.set(srcMeta.getFieldIndex("cost"), cost);

		}

	}
}
