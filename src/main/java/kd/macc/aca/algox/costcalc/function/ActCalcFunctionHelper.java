/*
 * Static helpers for cost calculation that write check messages into t_aca_calcdetailentry,
 * resolve prices, equivalents and allocation standards from preloaded maps, and summarise
 * product-group members by product type. Lookups fall back through progressively coarser
 * "@"-joined keys and return null when no level matches. The insert helpers write straight to the
 * database through the "cal" route. The product-group helpers treat members of type "B" apart from
 * the rest and check type "A" for join products and fixed amounts.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ActCalcFunctionHelper {
	
	/**
	 * Column order of the insert. Every parameter array built below follows it: parent level entry
	 * id, new entry id, cost center, message, status.
	 */
	private static final String INSERT_CHECKDETAIL_ENTRY_SQL = "INSERT INTO t_aca_calcdetailentry (FId,FEntryId,fentrycostcenterid,fcheckdetail,fstatus) VALUES (?,?,?,?,?)";

	/**
	 * Codes written to fstatus: "2" for an error and "1" for a warning. The overloads without a
	 * status argument use the error code.
	 */
	public static final String CALC_CHECK_STATUS_ERROR = "2";
    public static final String CALC_CHECK_STATUS_WARN = "1";
    
    public static void insertCalcErrorInfo(Long levelEntryId, Long costcenter, String errorInfo) {
        insertCalcErrorInfo(levelEntryId, costcenter, errorInfo, ActCalcFunctionHelper.CALC_CHECK_STATUS_ERROR);
    }

    /**
     * Writes one message row. Nothing is written when levelEntryId or the message is empty. A null
     * cost center is stored as 0, and a message longer than 255 characters is cut to its first
     * 255, so a 300-character text loses its last 45. Each call runs its own batch on the "cal"
     * route.
     */
    public static void insertCalcErrorInfo(Long levelEntryId, Long costcenter, String errorInfo, String status) {
        if(CadEmptyUtils.isEmpty(levelEntryId)) {
            return;
        }
        if(StringUtils.isEmpty(errorInfo)) {
            return;
        }
        if(null == costcenter) {
            costcenter = 0L;
        }
        if(errorInfo.length() > 255) {
            errorInfo = errorInfo.substring(0, 255);
        }
        List<Object[]> entrys = new ArrayList<Object[]>();
        Object[] entry = new Object[5];
        entry[0] = levelEntryId;
        // Each row gets a fresh id from ID.genLongId, so repeating the same message inserts a
        // second row rather than replacing the first.
        entry[1] = ID.genLongId();
        entry[2] = costcenter;
        entry[3] = errorInfo;
        entry[4] = status;
        entrys.add(entry);
        DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entrys);
    }


    public static void insertCalcErrorInfo(Long levelEntryId, Long costcenter, List<String> errorInfos) {
        insertCalcErrorInfo(levelEntryId, costcenter, errorInfos, ActCalcFunctionHelper.CALC_CHECK_STATUS_ERROR);
    }

    /**
     * Applies the same rules as the single-message form to each message and sends all rows in one
     * batch; an empty list writes nothing. Each message gets its own generated id, so duplicates
     * in the list become separate rows.
     */
    public static void insertCalcErrorInfo(Long levelEntryId, Long costcenter, List<String> errorInfos, String status) {
        if(CadEmptyUtils.isEmpty(levelEntryId)) {
            return;
        }
        if(CadEmptyUtils.isEmpty(errorInfos)) {
            return;
        }
        if(null == costcenter) {
            costcenter = 0L;
        }
        List<Object[]> entrys = new ArrayList<Object[]>();
        for(String errorInfo : errorInfos) {
            entrys.add(new Object[] {
                    levelEntryId,
                    ID.genLongId(),
                    costcenter,
                    errorInfo.length() > 255 ? errorInfo.substring(0, 255) : errorInfo,
                    status
            });
        }
        DB.executeBatch(DBRoute.of("cal"), INSERT_CHECKDETAIL_ENTRY_SQL, entrys);
    }
    
    /**
     * Finds the price list for key under keys shaped key@manufacturing org@cost center, falling
     * back from the exact pair to a zero center, then a zero org with the same center, then both
     * zero. Example: key "K", org "5", center "7" tries K@5@7, K@5@0, K@0@7, K@0@0 and returns the
     * first hit, else null. Null ids become "0", and a fallback is skipped when
     * AcaAlgoxEmptyOrZeroUtils judges empty the id it would replace.
     */
    public static List<ProextraPriceVo> getsidePriceDyo(Map<String, List<ProextraPriceVo>> proextraPriceMap, String key,
            String costCenterId, String manuorgId) {
        manuorgId = manuorgId == null ? "0" : manuorgId;
        costCenterId = costCenterId == null ? "0" : costCenterId;
        String manuorgKey = key + "@" + manuorgId;
        List<ProextraPriceVo> priceDyo = proextraPriceMap.get(manuorgKey + "@" + costCenterId);
        if (priceDyo != null) {
            return priceDyo;
        }
        if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(costCenterId)) {
            priceDyo = proextraPriceMap.get(manuorgKey + "@0");
            if (priceDyo != null) {
                return priceDyo;
            }
        }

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
     * Lookup order: account@center@object@subelement, then account@center@object, then
     * account@center@subelement, then account@center, then account@subelement, then account alone.
     * Null ids format as the text "null", so they match only keys built the same way. Returns null
     * when no level matches.
     */
    public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> equivalentMap, Long costAccountId,
            Long costCenterId, Long costObjectId, Long subElementId) {
        // Example: account 1, center 2, object 3, subelement 4 tries "1@2@3@4", "1@2@3", "1@2@4",
        // "1@2", "1@4", then "1". The object and subelement three-part keys share one shape, so a
        // map key "1@2@3" would also answer a lookup for subelement 3; the object level is tried
        // first.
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
        detailKey = String.format("%s", costAccountId);
        equivalent = equivalentMap.get(detailKey);

        return equivalent;
    }
    
    /**
     * Looks up the allocation standard under account@center@subelement, then account@center, then
     * account@0@subelement, then the account alone. Missing and empty strings both count as misses
     * and fall through to the next level. The final lookup is returned unchecked and can be null
     * or empty. Example: account 1, center 2, subelement 4 tries "1@2@4", "1@2", "1@0@4", "1".
     */
    public static String getProductAllocStd(Map<String, String> proallocstdMap,Long costAccountId, Long costCenterId, Long subElementId) {
        String key = String.format("%s@%s@%s", costAccountId, costCenterId, subElementId);
        String allocStd = proallocstdMap.get(key);
        if (StringUtils.isEmpty(allocStd)) {
            key = String.format("%s@%s", costAccountId, costCenterId);
            allocStd = proallocstdMap.get(key);
            if (StringUtils.isEmpty(allocStd)) {
                key = String.format("%s@%s@%s", costAccountId, Integer.valueOf(0), subElementId);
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
     * 获取计算分配费用的主产品与联产品的权重（只有主联产品的权重）
     * @param productGroupCostObjMap
     * @param allocTypeMap
     * @param weightMap
     * @param subElementId
     * @return <成本对象id,权重>
     */
    public static Map<Long, BigDecimal> getGroupCostObjectWeight(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap,
                                                                 Map<String, String> allocTypeMap,
                                                                 Map<String, BigDecimal[]> weightMap,
                                                                 Long subElementId) {
        Map<Long, BigDecimal> groupCostobjWeightMap = Maps.newHashMapWithExpectedSize(10);
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
            // Members of type "B" get no entry in the result. Every other member gets a weight,
            // which is zero when no rule below supplies one.
            if ("B".equals(entry.getValue().getProductType())) {
                continue;
            }
            BigDecimal weight = BigDecimal.ZERO;
            // 产品组id@物料id@物料版本id@辅助属性id
            String key = String.format("%s@%s@%s@%s", entry.getValue().getProductgroupId(),
                    entry.getValue().getMatId(),entry.getValue().getMatVerId(), entry.getValue().getMatAuxId());

            // The subelement-specific array is used when its index 1 is zero or its index 0 is
            // non-zero. An array with zero at index 0 and non-zero at index 1 is the case
            // getGroupCostObjectFixedAmt returns as a fixed amount, so here it falls through to
            // the product-level rules.
            String subElementKey = key + "@" + subElementId;
            BigDecimal[] weightArr = weightMap.get(subElementKey);
            if (weightArr != null && (BigDecimalUtil.compareTo(weightArr[1], BigDecimal.ZERO) == 0
                    || BigDecimalUtil.compareTo(weightArr[0], BigDecimal.ZERO) != 0)) {
                weight = weightArr[0];
            } else {
                // Allocation type "1" takes the member's own weight, or 1 when that is unset. Type
                // "2" takes index 0 of the product-level array in weightMap, or 0 when it is
                // absent. Any other or missing type leaves the weight at 0.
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
            groupCostobjWeightMap.put(entry.getKey(), weight);
        }
        return groupCostobjWeightMap;
    }
    
    /**
     * Returns the subelement-specific array for members of type "A" when its index 1 is non-zero
     * and its index 0 is zero. The result is null, not an empty map, when weightAmtMap is empty,
     * and empty when no member qualifies, so callers must handle both.
     */
    public static Map<Long, BigDecimal[]> getGroupCostObjectFixedAmt(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap,
            Map<String, BigDecimal[]> weightAmtMap, Long subElementId) {
        if (CadEmptyUtils.isEmpty(weightAmtMap)) {
            return null;
        }
        Map<Long, BigDecimal[]> groupCostobjFixedAmtMap = Maps.newHashMapWithExpectedSize(10);
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
            if (!"A".equals(entry.getValue().getProductType())) {
                continue;
            }
            // 产品组id@物料id@物料版本id@辅助属性id
            String key = String.format("%s@%s@%s@%s", entry.getValue().getProductgroupId(),
                    entry.getValue().getMatId(), entry.getValue().getMatVerId(), entry.getValue().getMatAuxId());
            String subElementKey = key + "@" + subElementId;
            // 指定成本对象 指定金额
            if (weightAmtMap.containsKey(subElementKey)
                    && BigDecimalUtil.compareTo(weightAmtMap.get(subElementKey)[1], BigDecimal.ZERO) != 0
                    && BigDecimalUtil.compareTo(weightAmtMap.get(subElementKey)[0], BigDecimal.ZERO) == 0) {
                groupCostobjFixedAmtMap.put(entry.getKey(), weightAmtMap.get(subElementKey));
            }
        }
        return groupCostobjFixedAmtMap;
    }
    
    /**
     * Returns true as soon as one member has type "A", and false for an empty map.
     */
    public static boolean isContainsJoinProduct(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
            if ("A".equals(entry.getValue().getProductType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * productType must not be null, since equals is called on it. Returns true when some member of
     * that type has a non-empty cost center completion quantity map.
     */
    public static boolean isContainsProductFacted(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap,
            String productType) {
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
            if (productType.equals(entry.getValue().getProductType())
                    && !CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as above, without filtering on product type.
     */
    public static boolean isContainsProductFactned(Map<Long, AcaResultFinalResultVO> detailMap) {
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : detailMap.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Members of type "B" count when their cost center completion map is non-empty, and other
     * members count when their completed quantity is non-zero. The result is true only if some "B"
     * member counts and no other member does, so an empty map gives false.
     */
    public static boolean isOnlySideFactned(Map<Long, AcaResultFinalResultVO> detailMap) {
        boolean isHasSideFactned = false, isHasOtherFactned = false;
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : detailMap.entrySet()) {
            if ("B".equals(entry.getValue().getProductType())) {
                if (!CollectionUtils.isEmpty(entry.getValue().getCostcenterFinQtyMap())) {
                    isHasSideFactned = true;
                }
            } else {
                if (BigDecimal.ZERO.compareTo(entry.getValue().getProFinQty()) != 0) {
                    isHasOtherFactned = true;
                }
            }
        }

        return isHasSideFactned && !isHasOtherFactned;
    }
    /**
     * 获取主、联产品完工数量
     * @param productGroupCostObjMap
     */
    public static BigDecimal getMainAndJoinProFinQty(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
        // Members of type "B" are skipped. An empty map, or one with only "B" members, gives zero.
        BigDecimal proFinQty = BigDecimal.ZERO;
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
            if ("B".equals(entry.getValue().getProductType())) {
                continue;
            }
            proFinQty = proFinQty.add(entry.getValue().getProFinQty());
        }

        return proFinQty;
    }

    /**
     * 获取主、联产品计算数量
     * @param productGroupCostObjMap
     */
    public static BigDecimal getMainAndJoinProCalcQty(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
        // Sums the calculation quantity the same way, leaving out members of type "B".
        BigDecimal proCalcQty = BigDecimal.ZERO;
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
            if ("B".equals(entry.getValue().getProductType())) {
                continue;
            }
            proCalcQty = proCalcQty.add(entry.getValue().getPdCalcQty());
        }
        return proCalcQty;
    }
    
    /**
     * Sums the ending quantity of members other than type "B", and returns zero when there are
     * none.
     */
    public static BigDecimal getMainAndJoinProEndQty(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
        BigDecimal proEndQty = BigDecimal.ZERO;
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
            if ("B".equals(entry.getValue().getProductType())) {
                continue;
            }
            proEndQty = proEndQty.add(entry.getValue().getPdEndQty());
        }
        return proEndQty;
    }
    /**
     * Returns true only when the debug column is "mainCostObjectId" or "costObjectId" and the
     * debug value equals the id as text. A null id compares as the text "null".
     */
    public static boolean isCostobjectDebug(ActCostCalcArgs args, Long costobjectId) {
        if (!"mainCostObjectId".equals(args.getDebugColName()) && !"costObjectId".equals(args.getDebugColName())) {
            return false;
        }
        if (!String.valueOf(costobjectId).equals(args.getDebugColVal())) {
            return false;
        }
        return true;
    }
}
