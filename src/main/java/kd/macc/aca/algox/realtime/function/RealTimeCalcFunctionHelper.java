/*
 * Static helpers for the real-time cost calculation, in three groups: writing problem messages as
 * rows of a calculation log entry table, resolving coefficients and settings from maps by trying
 * "@"-joined keys from most to least specific, and summarising a product group's cost-object
 * results. No state is kept between calls; each method works only on its arguments. The lookups
 * match only when callers build map keys in the same "@" format, with 0 standing for an
 * unspecified organisation or cost center.
 */
package kd.macc.aca.algox.realtime.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeResultFinalResultVO;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 实时成本算法函数类帮助类
 *
 */
public class RealTimeCalcFunctionHelper {

	/**
	 * Five placeholders, filled in column order by the Object[] rows built below: log id,
	 * generated entry id, cost center, message text, status.
	 */
	private static final String INSERT_CHECKDETAIL_ENTRY_SQL = "INSERT INTO t_aca_rtcalclogentry (FId,FEntryId,fentrycostcenterid,fcheckdetail,fstatus) VALUES (?,?,?,?,?)";
	
	/**
	 * Values written to fstatus; the overloads without a status argument use the error value "2".
	 */
	public static final String CALC_CHECK_STATUS_ERROR = "2";
	public static final String CALC_CHECK_STATUS_WARN = "1";

	/**
	 * 算法日志保存遇到的问题
	 *
	 * @param calcLogId
	 * @param costcenter
	 * @param errorInfo
	 */
	public static void insertCalcErrorInfo(final Long calcLogId, Long costcenter, final String errorInfo) {
		insertCalcErrorInfo(calcLogId, costcenter, errorInfo, CALC_CHECK_STATUS_ERROR);
	}

	/**
	 * 算法日志保存遇到的问题
	 *
	 * @param calcLogId
	 * @param costcenter
	 * @param errorInfo
	 * @param status 问题状态：1-成本警告；2-成本错误
	 */
	public static void insertCalcErrorInfo(final Long calcLogId, Long costcenter, String errorInfo, String status) {

		// Without a log id there is no parent row to attach entries to, so nothing is written; an
		// empty message is likewise skipped.
		if (CadEmptyUtils.isEmpty(calcLogId)) {
			return;
		}
		if (StringUtils.isEmpty(errorInfo)) {
			return;
		}
		// A null cost center is stored as 0 so the column always gets a value.
		if (costcenter == null) {
			costcenter = 0L;
		}
		// Messages are cut to their first 255 characters; a 300-character message keeps characters
		// 0 to 254.
		if (errorInfo.length() > 255) {
			errorInfo = errorInfo.substring(0, 255);
		}

		List<Object[]> entrys = new ArrayList<Object[]>();
		// Each row gets a freshly generated long id as its entry id, so repeated messages still
		// produce distinct rows.
		Object[] entry = new Object[] {calcLogId, ID.genLongId(), costcenter, errorInfo, status};
		entrys.add(entry);

		DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entrys);
	}

	/**
	 * 算法日志保存遇到的问题
	 *
	 * @param calcLogId
	 * @param costcenter
	 * @param errorInfos
	 */
	public static void insertCalcErrorInfo(final Long calcLogId, Long costcenter, List<String> errorInfos) {
		insertCalcErrorInfo(calcLogId, costcenter, errorInfos, CALC_CHECK_STATUS_ERROR);
	}

	/**
	 * 算法日志保存遇到的问题
	 *
	 * @param calcLogId
	 * @param costcenter
	 * @param errorInfos
	 * @param status
	 */
	public static void insertCalcErrorInfo(final Long calcLogId, Long costcenter, List<String> errorInfos, String status) {

		if (CadEmptyUtils.isEmpty(calcLogId)) {
			return;
		}
		if (CadEmptyUtils.isEmpty(errorInfos)) {
			return;
		}
		if (costcenter == null) {
			costcenter = 0L;
		}
		
		List<Object[]> entrys = new ArrayList<Object[]>();
		// One row per message, all sharing the log id, cost center and status, each truncated to
		// 255 characters as above, then sent in a single batch on route "cal".
		for (String errorInfo : errorInfos) {
			entrys.add(new Object[] {calcLogId, ID.genLongId(), costcenter,
					errorInfo.length() > 255 ? errorInfo.substring(0, 255) : errorInfo, status});
		}

		DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entrys);
	}

	/**
	 * 获取副产品的计价系数
	 *
	 * @param proextraPriceMap
	 * @param key
	 * @param costCenterId
	 * @param manuorgId
	 * @return
	 */
	public static List<ProextraPriceVo> getsidePriceDyo(Map<String, List<ProextraPriceVo>> proextraPriceMap, String key,
			String costCenterId, String manuorgId) {
		List<ProextraPriceVo> priceDyo = null;

		// Null ids become "0" so they can join the key. Lookup order is key@org@center, key@org@0,
		// key@0@center, key@0@0; for key "K", org "10", center "20" that is K@10@20, K@10@0,
		// K@0@20, K@0@0. Null is returned when none matches.
		manuorgId = (manuorgId == null) ? "0" : manuorgId;
		costCenterId = (costCenterId == null) ? "0" : costCenterId;

		String manuorgKey = key + "@" + manuorgId;
		priceDyo = proextraPriceMap.get(manuorgKey + "@" + costCenterId);
		if (priceDyo != null) {
			return priceDyo;
		}

		// The @0 fallback is tried only when the cost center does not already count as empty or
		// zero, since otherwise it would repeat the first lookup.
		if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(costCenterId)) {
			priceDyo = proextraPriceMap.get(manuorgKey + "@0");
			if (priceDyo != null) {
				return priceDyo;
			}
		}

		// Only when an organisation was given, the same two lookups are retried with the
		// organisation replaced by 0.
		if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuorgId)) {
			manuorgKey = key + "@0";

			priceDyo = proextraPriceMap.get(manuorgKey + "@" + costCenterId);
			if (priceDyo != null) {
				return priceDyo;
			}
			if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(costCenterId)) {
				priceDyo = proextraPriceMap.get(manuorgKey + "@0");
				if (priceDyo != null) {
					return priceDyo;
				}
			}
		}
		return null;
	}

	/**
	 * 获取成本对象的约当系数
	 *
	 * @param equivalentMap
	 * @param costAccountId
	 * @param costCenterId
	 * @param costObjectId
	 * @param subElementId
	 * @return
	 */
	public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> equivalentMap, Long costAccountId,
			Long costCenterId, Long costObjectId, Long subElementId) {
		// Six lookups from most to least specific: account@center@object@subelement,
		// account@center@object, account@center@subelement, account@center, account@subelement,
		// account. A null id is formatted as the text "null" inside the key.
		String detailKey = String.format("%s@%s@%s@%s", costAccountId, costCenterId, costObjectId, subElementId);
		BigDecimal equivalent = equivalentMap.get(detailKey);
		if (equivalent != null) {
			return equivalent;
		}

		detailKey = String.format("%s@%s@%s", costAccountId, costCenterId, costObjectId);
		equivalent = equivalentMap.get(detailKey);
		if (equivalent != null) {
			return equivalent;
		}

		detailKey = String.format("%s@%s@%s", costAccountId, costCenterId, subElementId);
		equivalent = equivalentMap.get(detailKey);
		if (equivalent != null) {
			return equivalent;
		}

		detailKey = String.format("%s@%s", costAccountId, costCenterId);
		equivalent = equivalentMap.get(detailKey);
		if (equivalent != null) {
			return equivalent;
		}

		detailKey = String.format("%s@%s", costAccountId, subElementId);
		equivalent = equivalentMap.get(detailKey);
		if (equivalent != null) {
			return equivalent;
		}

		// The account-only result is returned as is, so null means no level matched.
		detailKey = String.format("%s", costAccountId);
		equivalent = equivalentMap.get(detailKey);

		return equivalent;
	}

	/**
	 * 获取成本项目对应的主产品分配标准
	 *
	 * @param proallocstdMap
	 * @param costAccountId
	 * @param costCenterId
	 * @param subElementId
	 * @return
	 */
	public static String getProductAllocStd(Map<String, String> proallocstdMap, Long costAccountId, Long costCenterId,
			Long subElementId) {
		// Order: account@center@subelement, account@center, account@0@subelement, account. An
		// empty string counts as missing and moves on to the next level.
		String key = String.format("%s@%s@%s", costAccountId, costCenterId, subElementId);
		String allocStd = proallocstdMap.get(key);

		if (StringUtils.isEmpty(allocStd)) {
			key = String.format("%s@%s", costAccountId, costCenterId);
			allocStd = proallocstdMap.get(key);
			if (StringUtils.isEmpty(allocStd)) {
				key = String.format("%s@%s@%s", costAccountId, 0, subElementId);
				allocStd = proallocstdMap.get(key);
				if (StringUtils.isEmpty(allocStd)) {
					key = String.format("%s", costAccountId);
					allocStd = proallocstdMap.get(key);
				}
			}
		}
		return allocStd;
	}

	/**
	 * 获取产品组内主产品和联产品成本对象的分配权重
	 *
	 * @param productGroupCostObjMap
	 * @param allocTypeMap
	 * @param weightMap
	 * @param subElementId
	 * @return
	 */
	public static Map<Long, BigDecimal> getGroupCostObjectWeight(
			Map<Long, RealTimeResultFinalResultVO> productGroupCostObjMap, Map<String, String> allocTypeMap,
			Map<String, BigDecimal[]> weightMap, Long subElementId) {

		// Type "B" entries, which isOnlySideFactned treats as side products, get no weight; every
		// other entry gets one, possibly zero.
		Map<Long, BigDecimal> groupaAocwWeightMap = Maps.newHashMapWithExpectedSize(10);
		for (Entry<Long, RealTimeResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			BigDecimal weight = BigDecimal.ZERO;
			// Material-level key: group@material@version@aux; the sub-element key appends
			// @subElementId.
			String key = String.format("%s@%s@%s@%s", entry.getValue().getProductgroupId(),
					entry.getValue().getMatId(), entry.getValue().getMatVerId(), entry.getValue().getMatAuxId());

			String subElementKey = key + "@" + subElementId;
			BigDecimal[] weightArr = weightMap.get(subElementKey);
			// The sub-element pair is used when its second value is zero or its first is nonzero.
			// A pair such as (0, 120) is not used here; getGroupCostObjectFixedAmt takes exactly
			// those pairs.
			if (weightArr != null && (BigDecimalUtil.compareTo(weightArr[1], BigDecimal.ZERO) == 0
					|| BigDecimalUtil.compareTo(weightArr[0], BigDecimal.ZERO) != 0)) {
				weight = weightArr[0];
			} else {
				// Otherwise the material's allocation type decides: "1" uses the result's own
				// weight, defaulting to 1, and "2" uses the first value stored under the material
				// key, or 0 if there is none. Any other type leaves the weight at 0.
				String allocType = allocTypeMap.get(key);
				if ("1".equals(allocType)) {
					weight = entry.getValue().getWeight();
					if (weight == null) {
						weight = BigDecimal.ONE;
					}
				} else if ("2".equals(allocType)) {
					weightArr = weightMap.get(key);
					if (weightArr == null) {
						weight = BigDecimal.ZERO;
					} else {
						weight = weightArr[0];
					}
				}
			}
			groupaAocwWeightMap.put(entry.getKey(), weight);
		}
		return groupaAocwWeightMap;
	}

	/**
	 * 获取产品组内联产品成本对象的定额数据
	 *
	 * @param productGroupCostObjMap
	 * @param weightAmtMap
	 * @param subElementId
	 * @return
	 */
	public static Map<Long, BigDecimal[]> getGroupCostObjectFixedAmt(
			Map<Long, RealTimeResultFinalResultVO> productGroupCostObjMap, Map<String, BigDecimal[]> weightAmtMap,
			Long subElementId) {

		// Returns null rather than an empty map when there is no data, so callers must check for
		// null.
		if (CadEmptyUtils.isEmpty(weightAmtMap)) {
			return null;
		}

		Map<Long, BigDecimal[]> groupCostobjFixedAmtMap = Maps.newHashMapWithExpectedSize(10);
		for (Entry<Long, RealTimeResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			// Only type "A" entries, which isContainsJoinProduct treats as joint products, can
			// have fixed amounts.
			if (!"A".equals(entry.getValue().getProductType())) {
				continue;
			}
			String key = String.format("%s@%s@%s@%s", entry.getValue().getProductgroupId(),
					entry.getValue().getMatId(), entry.getValue().getMatVerId(), entry.getValue().getMatAuxId());

			String subElementKey = key + "@" + subElementId;

			// Picks pairs whose second value is nonzero and first value is zero, for example (0,
			// 120) but not (3, 120). This is the complement of the sub-element condition in
			// getGroupCostObjectWeight.
			if (weightAmtMap.containsKey(subElementKey)
					&& BigDecimalUtil.compareTo(weightAmtMap.get(subElementKey)[1], BigDecimal.ZERO) != 0
					&& BigDecimalUtil.compareTo(weightAmtMap.get(subElementKey)[0], BigDecimal.ZERO) == 0) {
				groupCostobjFixedAmtMap.put(entry.getKey(), weightAmtMap.get(subElementKey));
			}
		}
		return groupCostobjFixedAmtMap;
	}

	/**
	 * 判断是否包含联产品
	 *
	 * @param productGroupCostObjMap
	 * @return
	 */
	public static boolean isContainsJoinProduct(Map<Long, RealTimeResultFinalResultVO> productGroupCostObjMap) {
		for (Entry<Long, RealTimeResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			if ("A".equals(entry.getValue().getProductType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断指定产品类型是否存在成本对象明细。
	 *
	 * @param productGroupCostObjMap
	 * @param productType 产品类型：AB
	 * @return
	 */
	public static boolean isContainsProductFacted(Map<Long, RealTimeResultFinalResultVO> productGroupCostObjMap,  String productType) {
		for (Entry<Long, RealTimeResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			// productType must not be null, because equals is called on it; an entry matches only
			// when its cost-center finished-quantity map is non-empty.
			if (productType.equals(entry.getValue().getProductType())
					&& !CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否存在产品成本对象明细
	 *
	 * @param detailMap
	 * @return
	 */
	public static boolean isContainsProductFactned(Map<Long, RealTimeResultFinalResultVO> detailMap) {
		for (Entry<Long, RealTimeResultFinalResultVO> entry : detailMap.entrySet()) {
			if (!CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否只有副产品成本对象明细数据
	 *
	 * @param detailMap
	 * @return
	 */
	public static boolean isOnlySideFactned(Map<Long, RealTimeResultFinalResultVO> detailMap) {
		boolean isHasSideFactned = false;
		boolean isHasOtherFactned = false;
		// Type "B" entries count when their cost-center finished-quantity map is non-empty; every
		// other entry counts when its proFinQty is nonzero. The result is true only with at least
		// one such "B" entry and no other counted entry, so an empty map gives false.
		for (Entry<Long, RealTimeResultFinalResultVO> entry : detailMap.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				if (!CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
					isHasSideFactned = true;
				}
			} else if (BigDecimal.ZERO.compareTo(entry.getValue().getProFinQty()) != 0) {
				isHasOtherFactned = true;
			}
		}
		return isHasSideFactned && !isHasOtherFactned;
	}

	/**
	 * 获取产品组下主产品和联产品本期完工产量总和
	 *
	 * @param productGroupCostObjMap
	 * @return
	 */
	public static BigDecimal getMainAndJoinProFinQty(Map<Long, RealTimeResultFinalResultVO> productGroupCostObjMap) {
		// Type "B" entries are left out of the sum; an empty map or one with only "B" entries
		// gives 0.
		BigDecimal proFinQty = BigDecimal.ZERO;
		for (Entry<Long, RealTimeResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			proFinQty = proFinQty.add(entry.getValue().getProFinQty());
		}
		return proFinQty;
	}


	/**
	 * 获取产品组下主产品和联产品本期期末产量总和
	 *
	 * @param productGroupCostObjMap
	 * @return
	 */
	public static BigDecimal getMainAndJoinProEndQty(Map<Long, RealTimeResultFinalResultVO> productGroupCostObjMap) {
		// Same as getMainAndJoinProFinQty, but it sums the period-end quantity pdEndQty.
		BigDecimal proEndQty = BigDecimal.ZERO;
		for (Entry<Long, RealTimeResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			proEndQty = proEndQty.add(entry.getValue().getPdEndQty());
		}
		return proEndQty;
	}
	
	/**
	 * 判断某个成本对象是否被debug了
	 * @param args
	 * @param costobjectId
	 * @return
	 */
	public static boolean isCostobjectDebug(RealTimeCostCalcArgs args,Long costobjectId) {
		// True only when the debug column is one of the two cost-object names and its value equals
		// the id's string form; a null id is compared as "null".
		if ("mainCostObjectId".equals(args.getDebugColName()) || "costObjectId".equals(args.getDebugColName())) {
			if (String.valueOf(costobjectId).equals(args.getDebugColVal())) {
				return true;
			}
		}
		return false;
	}
	
}
