/*
 * Decides, for each cost object group, whether its rows go on to the carry-forward completion
 * step. reduce buffers the rows, reads the cost object and cost center from the first row, and
 * sums the planned and opening quantities of the VOs stored under that cost object, noting whether
 * any has a completed-quantity map. It then checks each row's quantity, amount, opening amount and
 * row type. A fixed order of checks follows: completion with no input is logged as a warning and
 * dropped, several empty cases are dropped silently, and otherwise every row is collected
 * unchanged.
 */
package kd.macc.aca.algox.realtime.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeResultFinalResultVO;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * @Description: 过滤结转完工计算的数据行
 */
public class RealTimeCarryForwardCalcFunction extends GroupReduceFunction
{

	private static final long serialVersionUID = 1L;


	private RowMeta srcMeta;


	private RealTimeCostCalcArgs args;
	//map<主成本对象,map<成本对象,vo>>
	private Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap;


	@Override
	public RowMeta getResultRowMeta() {
		return this.srcMeta;
	}

	public RealTimeCarryForwardCalcFunction(RowMeta rowMeta, RealTimeCostCalcArgs args,
	                                        Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap) {
		this.srcMeta = rowMeta;
		this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;

		this.args = args;
	}

	@Override
	public void reduce(Iterable<RowX> iter, Collector col) {
		List<RowX> rows = Lists.newArrayList();
		// The flags are only read after the scan, and the order of the final if-chain decides
		// which case wins when several hold.
		boolean headFlag = false;//有完工数量或期初数量大于0
		boolean detailFlag = false;//本期投入或期初金额不为0
		boolean preFlag = false;//期初不为0，投产产量为零
		for(RowX row : iter){
			rows.add(row);
		}
		int i = 0;
		Long costObjectId = 0L;
		Long costCenterId = 0L;
		boolean isHasFinQty = false;
		boolean isAllReCalcTypeRow = true;
		for (RowX row : rows) {
			// Header figures come from the VOs, so they are computed once, on the first row; a
			// cost object absent from the map leaves both sums at zero and isHasFinQty false.
			if (i == 0) {
				costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));
				costCenterId = row.getLong(srcMeta.getFieldIndex("costCenterId"));
				BigDecimal pdStartQty = BigDecimal.ZERO;
				BigDecimal proPlanQty = BigDecimal.ZERO; //当月投产产量
				if (calcCostobjectFinalResultMap.get(costObjectId) != null) {
					for (Map.Entry<Long, RealTimeResultFinalResultVO> entry : calcCostobjectFinalResultMap.get(costObjectId).entrySet()) {
						RealTimeResultFinalResultVO value = entry.getValue();
						proPlanQty = proPlanQty.add(value.getProPlanQty());
						if (!CollectionUtils.isEmpty(value.getCostcenterFinQtyMap())) {
							isHasFinQty = true;
						}

						pdStartQty = pdStartQty.add(value.getPdStartQty());
					}
				}

				if (isHasFinQty){
					headFlag=true;
				}
				if (pdStartQty.compareTo(BigDecimal.ZERO) > 0) {
					headFlag = true;
				}

				// E.g. opening quantity 5 with planned quantity 0 sets preFlag; a negative opening
				// quantity also sets it, while only a positive one sets headFlag.
				if (pdStartQty.compareTo(BigDecimal.ZERO) != 0 && proPlanQty.compareTo(BigDecimal.ZERO) == 0) {
					//期初不为0，投产产量为零
					preFlag = true;
				}
			}

			BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
			BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("amount")));
			BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartAmt")));

			// Any non-zero quantity or amount on any row marks the group as having input.
			if (qty.compareTo(BigDecimal.ZERO)!=0 || amount.compareTo(BigDecimal.ZERO)!=0){
				detailFlag=true;
			}
			String rowType = row.getString(srcMeta.getFieldIndex("rowtype"));

			// The group counts as all recalculation rows only if every row has row type "1".
			if (!"1".equals(rowType)) {
				isAllReCalcTypeRow = false;
			}

			if (pdStartAmt.compareTo(BigDecimal.ZERO)!=0){
				detailFlag=true;
			}

			i++;

		}

		//有完工数量但本期投入和期初金额都为0时，记录计算错误信息
		if(isHasFinQty&&!detailFlag) {
			// Completion without input or opening amount is reported as a warning against the cost
			// center and the rows are dropped; names become empty text when the cost center or
			// cost object is not found.
			DynamicObject costCenterDyo = BusinessDataServiceHelper
					.loadSingleFromCache(costCenterId, "bos_costcenter", "id,name");
			DynamicObject costObjectDyo = BusinessDataServiceHelper
					.loadSingleFromCache(costObjectId, "cad_costobject", "name");
			String errStr = String.format(ResManager.loadKDString("成本中心“%1$s”成本对象“%2$s”投入成本为0，存在完工入库单数据。",
					"RealTimeCarryForwardCalcFunction_0", "macc-aca-algox",
					new Object[0]), getDynName(costCenterDyo), getDynName(costObjectDyo));
			// The cost center id 0 is used when the cost center cannot be loaded.
			RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(),
					(costCenterDyo != null) ? costCenterDyo.getLong("id") : 0L, errStr, RealTimeCalcFunctionHelper.CALC_CHECK_STATUS_WARN);
			return;
		}else if(!isHasFinQty&&isAllReCalcTypeRow){
			//没有完工数量且全部为重算类型行，此时不产生结转完工记录
			return;
		}else if(preFlag&&!detailFlag){
			//期初不为0、投产产量为0、本期投入为0，此时不产生结转完工记录
			return;
		}else if(headFlag||detailFlag){
			// Rows are passed on as received, with nothing altered or aggregated.
			for (RowX row: rows) {
				col.collect(row);
			}
			return;
		}else {
			//期初和本期投入都为0,此时不产生结转完工记录
			return;
		}

	}


	/**
	 * Returns empty text for a missing object so the warning message can still be formatted.
	 */
	private String getDynName(DynamicObject obj) {
		if (obj == null) {
			return "";
		}
		return obj.getString("name");
	}

}
