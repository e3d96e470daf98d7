/*
 * Allocates one material consumption bill row (an aca_matalloc record) across cost objects in
 * proportion to allocation standard values, then saves the rebuilt entry lines. doAlloc hands each
 * RowX to doMatAlloc, which resolves the cost driver and scope from para and filters the standard
 * values keyed by cost center and driver. It folds rejected values back into their material group
 * through dealMaterialGroupStdValue, splits quantity and amount with getAllocMap, and writes
 * entries with rounding remainders assigned to the largest share. Missing scope, standard values
 * or entries are reported to the collector as three-column rows and stop processing of that row; a
 * zero or negative total is reported but still produces entries with status "0".
 */
package kd.macc.aca.algox.alloc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 
 * <p>
 * 功能描述：材料耗用分配的函数类。核心思想：按照分配标准上指定的分配范围下的分配标准值进行分配
 * </p>
 */
public class MatAllocFunction extends AllocFunction{
	
	private static final Log logger = LogFactory.getLog(MatAllocFunction.class);

	private static final long serialVersionUID = -547462364191130911L;
	
	/**
	 * Initial capacity shared by the working maps; it is only a sizing hint, not a limit.
	 */
	private static final int MAP_INITIAL_CAPACITY = 16;

	@Override
	public void doAlloc(RowX rowX, Collector collector) {
		// Sole entry point; all work and output for the row happen in doMatAlloc.
		doMatAlloc(rowX, collector);
	}

	/**
	 * Emits an error row of (cost center, check type, message); callers pass "3" for missing scope
	 * or standard values, "4" for a zero or negative standard total and "5" when no effective
	 * values or entries remain.
	 */
	private void colErrorMsg(Long costcenter, String checktype, String msg, Collector collector){
		RowX row = new RowX(3);
		row.set(0, costcenter);
		row.set(1, checktype);
		row.set(2, msg);
		collector.collect(row);
	}
	/**
	 * 分配逻辑处理
	 * 
	 * @param rowX       - 行数据，包含计算所需的全部字段数据
	 * @param collector  - 输出接口
	 */
	private void doMatAlloc(RowX rowX, Collector collector) {
		
		// Fixed column positions of the incoming row: 6 total quantity, 7 amount precision, 8
		// quantity precision, 12 total amount; other fields are looked up by name through
		// sourceRowMeta.
		BigDecimal totalQty = rowX.getBigDecimal(6);
		int precision = rowX.getInteger(7);
		int qtyPrecision = rowX.getInteger(8);
		BigDecimal totalAmt = rowX.getBigDecimal(12);
		String materialIdStr = rowX.getString(sourceRowMeta.getFieldIndex("material"));
		
		String allocDimStr = rowX.getString(sourceRowMeta.getFieldIndex("allocdim"));
		// A non-null allocdim page parameter overrides the row's own dimension list.
		if(para.getPageParamMap().containsKey("allocdim") && para.getPageParamMap().get("allocdim") != null){
			allocDimStr = para.getPageParamMap().get("allocdim").toString();
		}
		Set<String> allocDims = new HashSet<>();
		if(!StringUtils.isEmpty(allocDimStr)) {
			// Comma-separated dimension names; empty pieces such as the middle of "a,,b" are
			// dropped, and the set removes duplicates.
			String[] allocDimArr = allocDimStr.split(",");
			for (String dim : allocDimArr) {
				if(StringUtils.isEmpty(dim)) {
					continue;
				}
				allocDims.add(dim);
			}
		}
		Long costdriverId = 0L;
		Long costcenterId = rowX.getLong(sourceRowMeta.getFieldIndex("costcenter"));
		String billno = rowX.getString(sourceRowMeta.getFieldIndex("billno"));
		Long productGroup = rowX.getLong(sourceRowMeta.getFieldIndex("productgroup"));

		Set<String> matScope = new HashSet<>(MAP_INITIAL_CAPACITY);
		if(AcaAlgoxEmptyOrZeroUtils.isEmpty(para.getCollDataMap())){
			colErrorMsg(costcenterId, "3",String.format(
					ResManager.loadKDString("单据编号【%s】分配标准上指定的分配范围为空。", "MatAllocFunction_13", "macc-aca-algox", new Object[0]),
					billno),collector);
			logger.error("材料耗用分配-分配标准上指定的分配范围为空：{}", billno);
			return;
		}
		// Scope is looked up by the row's first column, which is also the aca_matalloc id loaded
		// later; no scope for this row ends processing without an error row.
		Map<Long, Set<String>> allocStdScopeMap = (Map) para.getCollDataMap().get(rowX.get(0));
		if(allocStdScopeMap == null){
			return;
		}
		// Only one driver is used: if the map holds several entries, the one visited last in map
		// order overwrites costdriverId and matScope.
		for (Entry<Long, Set<String>> entry : allocStdScopeMap.entrySet()) {
			costdriverId = entry.getKey();
			matScope = entry.getValue();
		}

		Map<String, BigDecimal> effectAllocStdValueMap = new HashMap<>(MAP_INITIAL_CAPACITY); // 有效的计算分配标准值的集合
		// 计算分配标准值总值
		BigDecimal totalValue = BigDecimal.ZERO;

		if(AcaAlgoxEmptyOrZeroUtils.isEmpty(para.getAllocStdValueColls())){
			colErrorMsg(costcenterId, "3",String.format(
					ResManager.loadKDString("单据编号【%1$s】%2$s分配标准值为空。", "MatAllocFunction_14", "macc-aca-algox", new Object[0]),
					billno, getCostcenterDriverMsg(costcenterId, costdriverId)),collector);
			logger.error("材料耗用分配-计算分配标准值为空：{}", billno);
			return;
		}
		// Standard values are grouped per cost center and driver, e.g. center 11 with driver 22
		// gives the key "11@22".
		String costdriverKey = String.format("%s@%s", costcenterId, costdriverId);

		Map<String, BigDecimal> filterMaterialMap = new HashMap<>(MAP_INITIAL_CAPACITY);// 未参与分配、需按物料组处理的分配标准值，key:物料组，value:分配标准值之和
		Map<Long, Set<String>> productGroupMatSet = para.getProductGroupMatSet();
		Set<String> rangeMats = new HashSet<>(MAP_INITIAL_CAPACITY);
		// rangeMats, when non-empty, restricts standard values to material@auxpty keys of the
		// row's product group.
		if(productGroupMatSet.containsKey(productGroup)){
			rangeMats = productGroupMatSet.get(productGroup);
		}
		// An absent key leaves effectAllocStdValueMap empty, which is reported with check type "5"
		// further down.
		if(!para.getAllocStdValueColls().containsKey(costdriverKey)){
			//不存在不处理
		} else {
			Map<String, BigDecimal> allocStdValueMap = (Map) para.getAllocStdValueColls().get(costdriverKey);
			if(AcaAlgoxEmptyOrZeroUtils.isEmpty(allocStdValueMap)){
				colErrorMsg(costcenterId, "3",String.format(
						ResManager.loadKDString("单据编号【%1$s】%2$s分配标准值为空。", "MatAllocFunction_14", "macc-aca-algox", new Object[0]),
						billno, getCostcenterDriverMsg(costcenterId, costdriverId)),collector);
				logger.error("材料耗用分配-计算分配标准值为空：{}", billno);
				return;
			}
			Boolean isreturnitem = rowX.getBoolean(sourceRowMeta.getFieldIndex("isreturnitem"));
			String productnum = rowX.getString(sourceRowMeta.getFieldIndex("productnum"));
			Long product = rowX.getLong(sourceRowMeta.getFieldIndex("product"));
			for(Entry<String, BigDecimal> entry : allocStdValueMap.entrySet()){
				
				// Each standard-value key encodes the cost object's fields as field=value pairs;
				// see getCostdriverValueKeyToMap.
				Map<String, String> costobjectFieldMap = getCostdriverValueKeyToMap(entry.getKey());
				String matId = costobjectFieldMap.get("material");
				String materialGroup = costobjectFieldMap.get("materialgroup");
				String auxpty = costobjectFieldMap.get("auxpty");
				String biztype = costobjectFieldMap.get("biztype");
				String isrework = costobjectFieldMap.get("isrework");
				String subMaterial = costobjectFieldMap.get("submaterial");
				
				String key = String.format("%s@%s", matId, auxpty);
				// Entries outside the substitute material or the product-group range are dropped
				// outright and are not pooled by material group.
				if((!CadEmptyUtils.isEmpty(subMaterial) && !subMaterial.equals(materialIdStr)) || (!CadEmptyUtils.isEmpty(rangeMats) && !rangeMats.contains(key))){
					continue;
				}
				// From here on, rejected entries are not simply lost: setFilterMaterialMap pools
				// their value by material group so dealMaterialGroupStdValue can spread it over
				// accepted entries of the same group.
				if(!AcaAlgoxEmptyOrZeroUtils.isEmpty(matScope) && !matScope.contains(matId)){//往material上面匹配
					setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
					continue;
				}
				
				// Dimension values are concatenated in the same set order on both sides; a
				// dimension absent from the source row contributes the text "null", which matches
				// a key that also lacks that field, because appending a null String also yields
				// "null".
				if(!CadEmptyUtils.isEmpty(allocDims)) {
					StringBuilder srcVal = new StringBuilder();
					StringBuilder tarVal = new StringBuilder();
					for (String dim : allocDims) {
						tarVal.append(costobjectFieldMap.get(dim));
						if(sourceRowMeta.getFieldIndex(dim,false) >= 0){
						srcVal.append(rowX.getString(sourceRowMeta.getFieldIndex(dim)));
						}else{ 
							srcVal.append("null");
						}
					}
					if(!srcVal.toString().equals(tarVal.toString())) {
						setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
						continue;
					}
				}
				// For the SO business type the cost object's material must match the row's product
				// and, when given, its production number.
				if("SO".equals(biztype)) {
					if(!AcaAlgoxEmptyOrZeroUtils.isEmpty(product) && !product.toString().equals(matId)){
						setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
						continue;
					}
					if(!StringUtils.isBlank(productnum) && !productnum.equals(costobjectFieldMap.get("producenum"))){
						setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
						continue;
					}
						
				}
				// Return items keep every target unless rework self-allocation is on, in which
				// case only the row's own material survives; ordinary items never allocate to
				// their own material.
				if (isreturnitem != null && isreturnitem) {
					if (para.isReworkAllocSelf() && !matId.equals(materialIdStr)){// 返工自分时只分给自己
						setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
						continue;
					}
				} else if (matId.equals(materialIdStr)){// 不分给自己
					setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
					continue;
				}
				// Accepted entry: added to the running total and kept under its full key.
				totalValue = totalValue.add(entry.getValue());
				effectAllocStdValueMap.put(entry.getKey(), entry.getValue());
			}
		}
		// Must run before the empty check and the total recomputation, because it raises effective
		// values by the pooled amounts.
		dealMaterialGroupStdValue(filterMaterialMap, effectAllocStdValueMap);
		BigDecimal allocTotalQty = BigDecimal.ZERO;
		BigDecimal allocTotalAmount = BigDecimal.ZERO;
		BigDecimal maxAllocVlue = null; // 最大分配
		Long maxCostObjectId = 0L;
		Map<Long, BigDecimal> allocMap = new HashMap<>(MAP_INITIAL_CAPACITY);
		Map<Long, BigDecimal> allocRsMap = new HashMap<>(MAP_INITIAL_CAPACITY);
		Map<Long, BigDecimal> allocRsAmountMap = new HashMap<>(MAP_INITIAL_CAPACITY);
		Map<Long, BigDecimal> allocValuesMap = new HashMap<>(MAP_INITIAL_CAPACITY);
		if(effectAllocStdValueMap.size() < 1){
			colErrorMsg(costcenterId, "5",String.format(
					ResManager.loadKDString("单据编号【%1$s】%2$s未找到有效的分配标准值。", "MatAllocFunction_15", "macc-aca-algox", new Object[0]),
					billno, getCostcenterDriverMsg(costcenterId, costdriverId)),collector);
			logger.error("材料耗用分配-有效计算分配标准值为空：{}", billno);
			return;
		}
		
		// The redistribution changed effective values, so the total is rebuilt from them; e.g.
		// effective 2 and 3 plus a pooled 10 of the same group gives 15 instead of 5.
		if(!CadEmptyUtils.isEmpty(filterMaterialMap)){ // 物料组不为空
			BigDecimal materialGroupTotalValue = BigDecimal.ZERO;
			for(Entry<String, BigDecimal> entry : effectAllocStdValueMap.entrySet()){
				materialGroupTotalValue = materialGroupTotalValue.add(entry.getValue());
			}
			totalValue = materialGroupTotalValue;
		}
		// Status comes from para; a zero or negative standard total reports "4" and forces status
		// "0", yet processing continues so zero-valued entries are still written.
		String allocStatus = para.getAllocStatus();
		// 计算分配总数=0，生成全0的分配结果
		if(totalValue.compareTo(BigDecimal.ZERO) == 0){
			colErrorMsg(costcenterId, "4",String.format(
					ResManager.loadKDString("单据编号【%1$s】%2$s分配标准值总数为0。", "MatAllocFunction_16", "macc-aca-algox", new Object[0]),
					billno, getCostcenterDriverMsg(costcenterId, costdriverId)),collector);
			logger.error("材料耗用分配-分配标准值总数为0：{}", billno);
			allocStatus = "0";
		}
		// 计算分配总数 < 0，生成错误信息
		if(totalValue.compareTo(BigDecimal.ZERO) < 0){
			colErrorMsg(costcenterId, "4",String.format(
					ResManager.loadKDString("单据编号【%1$s】%2$s分配标准值总数小于0。", "MatAllocFunction_19", "macc-aca-algox", new Object[0]),
					billno, getCostcenterDriverMsg(costcenterId, costdriverId)),collector);
			allocStatus = "0";
		}
		
		// 循环计算每个成本对象的分配值，成本对象与分配值的map
		getAllocMap(effectAllocStdValueMap, maxAllocVlue, maxCostObjectId, totalValue, totalQty, qtyPrecision,
				allocTotalQty, allocRsMap, allocValuesMap);
		
		// Both passes share allocValuesMap and store the same standard values; each pass starts
		// its own maximum and running total because getAllocMap reassigns its parameters locally,
		// leaving the caller's maxAllocVlue, maxCostObjectId and totals unchanged.
		getAllocMap(effectAllocStdValueMap, maxAllocVlue, maxCostObjectId, totalValue, totalAmt, precision,
				allocTotalAmount, allocRsAmountMap, allocValuesMap);
		
		String qytOrAmount = "qty";
		// Quantity results are used unless CadEmptyUtils reports totalQty empty; then the amount
		// split is used and written into the amount field.
		if (!CadEmptyUtils.isEmpty(totalQty)) {
			allocMap = allocRsMap;
		}else{
			allocMap = allocRsAmountMap;
			qytOrAmount = "amount";
		}
		logger.info("材料耗用分配-进行分配处理：{}", billno);
		// Loads the bill by the row's first column; its header and entries are overwritten here
		// and saved only at the end.
		DynamicObject allocData = BusinessDataServiceHelper.loadSingle(rowX.getLong(0), "aca_matalloc");
		allocData.set("costdriver", costdriverId);		
		if(para.getPageParamMap().containsKey("allocdim")){
			allocData.set("allocdim", para.getPageParamMap().get("allocdim"));
		}
		
		allocData.set("allocstatus", allocStatus);
		// Status "2" also marks the bill status as C and stamps the audit date.
		if("2".equals(allocStatus)){
			allocData.set("billstatus", "C");
			allocData.set("auditdate", TimeServiceHelper.now());
		}
		allocData.set("alloctype", 1);
		allocData.set("usetype", 1);
		allocData.set("allocatedate", new Date());
		allocData.set("alloctor", para.getAllocor());
		// 生成分配结果
		DynamicObjectCollection entrys = allocData.getDynamicObjectCollection("entryentity");
		// Existing entries are discarded so that re-running the allocation replaces rather than
		// appends lines.
		entrys.clear();
		int seq = 1;
		String elementAndSubElementPair = getMatIdToPairMap(rowX);
		// The pair has the form element@subelement; the element is only written when the
		// subelement id is positive.
		String[] split = elementAndSubElementPair.split("@");
		BigDecimal allocTotalValue = BigDecimal.ZERO;
		for (Entry<Long, BigDecimal> allocRsMapEntry : allocMap.entrySet()) {
			BigDecimal qty = allocRsMapEntry.getValue();
			// Zero shares are skipped, except when the standard total is zero, where every cost
			// object is written so the zero result stays visible.
			if(totalValue.compareTo(BigDecimal.ZERO) == 0 || qty.compareTo(BigDecimal.ZERO) != 0){
				DynamicObject entry = entrys.addNew();
				Long costObjectId = allocRsMapEntry.getKey();
				entry.set("seq", seq++);
				entry.set("costobejctentry", costObjectId);
				entry.set(qytOrAmount, qty);
				// This provisional amount is overwritten by the proportional recomputation below.
				entry.set("amount", qty);
				entry.set("allocvalue", allocValuesMap.get(costObjectId));
				// allocTotalValue sums the standard values of written entries only, so the amount
				// split below is relative to those entries.
				allocTotalValue = allocTotalValue.add(allocValuesMap.get(costObjectId));
				entry.set("subelemententry", split[1]);
				if(entry.getLong("subelemententry") > 0) {
					entry.set("elemententry", split[0]);
				}

			}
		}
		// No entries means the bill is not saved.
		if(entrys.isEmpty()){
			colErrorMsg(costcenterId, "5",String.format(
					ResManager.loadKDString("单据编号【%1$s】%2$s无分配明细。", "MatAllocFunction_17", "macc-aca-algox", new Object[0]),
					billno, getCostcenterDriverMsg(costcenterId, costdriverId)),collector);
			
			logger.error("材料耗用分配-无分配明细：{}", billno);
			return;
		}
		BigDecimal allocTotalAmt = BigDecimal.ZERO;
		DynamicObject maxEntry = null;
		// Amount share = entry standard value / written total (10 digits) × totalAmt, rounded to
		// precision; maxEntry becomes the first entry holding the largest standard value.
		for(DynamicObject entry : entrys){
			BigDecimal allocValue = entry.getBigDecimal("allocvalue");
			if (maxEntry == null || allocValue.compareTo(maxEntry.getBigDecimal("allocvalue")) > 0){
				maxEntry = entry;
			}
			if (allocTotalValue.compareTo(BigDecimal.ZERO) != 0){
			BigDecimal amt = allocValue.divide(allocTotalValue, 10, RoundingMode.HALF_UP)
				.multiply(totalAmt).setScale(precision, RoundingMode.HALF_UP);
			entry.set("amount", amt);
			allocTotalAmt = allocTotalAmt.add(amt);
			}else {
				entry.set("amount", BigDecimal.ZERO);
			}
		}
		//差额处理
		BigDecimal diffAmt = totalAmt.subtract(allocTotalAmt);
		// The rounding remainder goes to maxEntry: totalAmt 100 over three equal values gives
		// 33.33 each at precision 2, and the first entry gets 33.34. When every standard value is
		// zero, each amount is zero and the whole totalAmt lands on the first entry.
		if(diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxEntry != null){
			maxEntry.set("amount", maxEntry.getBigDecimal("amount").add(diffAmt));
		}
		// Persists the header and the rebuilt entries in one save.
		SaveServiceHelper.save(new DynamicObject[] {allocData});
	}

	/**
	 * 获取成本对象分配值
	 * @param effectAllocStdValueMap 成本对象分配标准值
	 * @param maxAllocVlue 最大值
	 * @param maxCostObjectId 对应成本对象
	 * @param totalValue 标准值总值
	 * @param totalQty 数量
	 * @param qtyPrecision 精度
	 * @param allocTotalQty 已分配合计
	 * @param allocRsMap 存储计算结果
	 * @param allocValuesMap 存储分配值供后续使用
	 */
	private void getAllocMap(Map<String, BigDecimal> effectAllocStdValueMap, BigDecimal maxAllocVlue,
			Long maxCostObjectId, BigDecimal totalValue, BigDecimal totalQty, int qtyPrecision, BigDecimal allocTotalQty,
			Map<Long, BigDecimal> allocRsMap, Map<Long, BigDecimal> allocValuesMap ) {
		// Each share is totalQty × value / totalValue at qtyPrecision, half up; e.g. 10 over
		// values 1, 1, 1 at precision 0 gives 3, 3, 3.
		for(Entry<String, BigDecimal> entry : effectAllocStdValueMap.entrySet()){
			Map<String, String> costobjectFieldMap = getCostdriverValueKeyToMap(entry.getKey());
			String costobject = costobjectFieldMap.get("costobject");

			// Strict comparison keeps the first cost object among equal largest values as the
			// remainder receiver.
			if(maxAllocVlue == null || maxAllocVlue.compareTo(entry.getValue()) < 0){
				maxAllocVlue = entry.getValue();
				maxCostObjectId =  Long.valueOf(costobject);
			}
			BigDecimal allocQty = BigDecimal.ZERO;
			// With a zero total every share stays zero.
			if(totalValue.compareTo(BigDecimal.ZERO) != 0){
				allocQty = totalQty.multiply(entry.getValue()).divide(totalValue, qtyPrecision, BigDecimal.ROUND_HALF_UP);
			}
			allocTotalQty = allocTotalQty.add(allocQty);
			// Results are keyed by the costobject field parsed from the standard-value key.
			allocRsMap.put(Long.valueOf(costobject), allocQty);
			allocValuesMap.put(Long.valueOf(costobject), entry.getValue()); 
		}
		// 差额处理
		BigDecimal diffQty = totalQty.subtract(allocTotalQty);
		// The remainder goes to the largest-value cost object, so the 3, 3, 3 example becomes 4,
		// 3, 3 for that object; with a zero total the whole quantity goes there.
		if(diffQty.compareTo(BigDecimal.ZERO) != 0){
			BigDecimal currAllocQty = allocRsMap.get(maxCostObjectId);
			allocRsMap.put(maxCostObjectId, currAllocQty.add(diffQty));
		}
	}

	/**
	 * 拼接成本中心与成本动因名称的提示信息
	 * @param costcenter 成本中心
	 * @param costdriver 成本动因
	 */
	private String getCostcenterDriverMsg(long costcenter, long costdriver) {
		// Fills the localized template with the cached cost center and cost driver names; a record
		// that is not found yields an empty name.
		String infoMsg = ResManager.loadKDString("-成本中心【%1$s】，成本动因【%2$s】", "MatAllocFunction_7", "macc-aca-algox",
				new Object[0]);
		DynamicObject costcenterDyn = BusinessDataServiceHelper.loadSingleFromCache(costcenter, "bos_costcenter");
		DynamicObject costdriverDyn = BusinessDataServiceHelper.loadSingleFromCache(costdriver, "cad_costdriver");
		return String.format(infoMsg, costcenterDyn == null ? "" : costcenterDyn.getString("name"), costdriverDyn == null ? "" : costdriverDyn.getString("name"));
	}
	
	/**
	 * 将按物料组过滤掉的分配标准值，按比例分摊到同一物料组下的有效分配标准值上
	 * @param filterMaterialMap
	 * @param effectAllocStdValueMap
	 */
	private void dealMaterialGroupStdValue(Map<String, BigDecimal> filterMaterialMap, 
			Map<String, BigDecimal> effectAllocStdValueMap){
		// Nothing was pooled, so effective values stay as they are.
		if (filterMaterialMap == null || filterMaterialMap.size() == 0) {
			return;
		}
		
		
		// Step 1: for each pooled group, sum the effective values already belonging to that group.
		Map<String, BigDecimal> materialGroupMap = new HashMap<>();		//map，key为物料组ID，value为物料组下有效分配标准值之和
		for(Entry<String, BigDecimal> entry : filterMaterialMap.entrySet()){			//逐条处理 filterMaterialMap 的物料组ID 
			String materialGroup = entry.getKey();
			for(Entry<String, BigDecimal> allocEntry : effectAllocStdValueMap.entrySet()){		//遍历分配标准取其对应物料组
				BigDecimal sumValue = allocEntry.getValue();
				Map<String, String> costobjectFieldMap = getCostdriverValueKeyToMap(allocEntry.getKey());
				String allocMaterialGroup = costobjectFieldMap.get("materialgroup");
				
				if(materialGroup.equals(allocMaterialGroup)){								//物料组相等时，分配标准值进行累加
					if(materialGroupMap.get(allocMaterialGroup) != null){
						sumValue = sumValue.add(materialGroupMap.get(allocMaterialGroup));
					}
					materialGroupMap.put(allocMaterialGroup, sumValue);						//update
				}
			}
		}
		
		//step2:根据filterMaterialMap和materialGroupMap计算物料组下每个成本对象的分配标准值
		Map<String, BigDecimal> materialRatioTotalValue = new HashMap<>(MAP_INITIAL_CAPACITY);
		
		Map<String, String> materialGroupMaxKey = new HashMap<>(MAP_INITIAL_CAPACITY);
		Map<String, BigDecimal> materialGroupMaxValue = new HashMap<>(MAP_INITIAL_CAPACITY);
		
		// Step 2: each effective entry in a pooled group gains pooled × own value / group sum at
		// 10 digits; e.g. pooled 10 over effective 2 and 3 yields 6 and 9.
		for(Entry<String, BigDecimal> entry : filterMaterialMap.entrySet()){
			
			//分配标准值的物料组
			for(Entry<String, BigDecimal> allocEntry : effectAllocStdValueMap.entrySet()){	
				Map<String, String> costobjectFieldMap = getCostdriverValueKeyToMap(allocEntry.getKey());
				String allocMaterialGroup = costobjectFieldMap.get("materialgroup");			//获取这个分配标准值的物料组
				BigDecimal sumValue = materialGroupMap.get(allocMaterialGroup);					//获取分配标准值对应的计算值
				
				// Groups with no effective entry or a zero sum receive nothing, so their pooled
				// value is not redistributed.
				if(!entry.getKey().equals(allocMaterialGroup) || sumValue == null || sumValue.compareTo(BigDecimal.ZERO)==0){				//其他物料组、空或者等于0跳过
					continue;
				}
				//按占比分摊过滤掉的物料组分配标准值
				BigDecimal ratioValue = entry.getValue().multiply(allocEntry.getValue()).divide(sumValue,10,BigDecimal.ROUND_HALF_UP);				
				
				if(materialRatioTotalValue.get(allocMaterialGroup)!= null){								//物料组占比之和
					materialRatioTotalValue.put(allocMaterialGroup, ratioValue.add(materialRatioTotalValue.get(allocMaterialGroup)));
				}else{
					materialRatioTotalValue.put(allocMaterialGroup, ratioValue);
				}
				
				
				//合并物料组下标准值的占比
				ratioValue = ratioValue.add(allocEntry.getValue());					//原值+分摊处理的
				// Updating an existing key does not change the map's structure, so the loop over
				// it can continue.
				effectAllocStdValueMap.put(allocEntry.getKey(), ratioValue);		//update 分配标准值List
				
				// Tracks, per group, the first entry with the largest updated value as the
				// receiver of the rounding remainder.
				if(materialGroupMaxValue.get(allocMaterialGroup)== null || (ratioValue.compareTo(materialGroupMaxValue.get(allocMaterialGroup)) > 0)){
					materialGroupMaxValue.put(allocMaterialGroup, ratioValue);
					materialGroupMaxKey.put(allocMaterialGroup, allocEntry.getKey());
				}
			}
			
		}
		// Step 3: the per-group remainder of pooled minus distributed is added to that largest
		// entry; pooled 1 over three equal values gives 0.3333333333 each and 0.0000000001 extra
		// to the largest.
		for(Entry<String, BigDecimal> entry : filterMaterialMap.entrySet()){			
			String materialGroup = entry.getKey();
			if(materialRatioTotalValue.get(materialGroup)!= null){ 
				BigDecimal diffValue = entry.getValue().subtract(materialRatioTotalValue.get(materialGroup));
				if(diffValue.compareTo(BigDecimal.ZERO)!=0){
					String maxKey = materialGroupMaxKey.get(materialGroup);
					BigDecimal currAllocValue = effectAllocStdValueMap.get(maxKey);
					if(currAllocValue!= null){
						effectAllocStdValueMap.put(maxKey, currAllocValue.add(diffValue));
					}
				}
				
			}
			
		}
		
		
	}
	
	/**
	 * 按物料组累加未参与分配的分配标准值
	 */
	private void setFilterMaterialMap(Map<String, BigDecimal> filterMaterialMap, String materialGroup, BigDecimal value) {
		// Values without a material group, or with group "0", are not pooled and so drop out of
		// the allocation.
		if(StringUtils.isNotEmpty(materialGroup) && !(materialGroup.equals("0"))){//物料组不为空且不为0
			if(filterMaterialMap.get(materialGroup)!= null){
				value = value.add(filterMaterialMap.get(materialGroup));
			}
			filterMaterialMap.put(materialGroup, value);
		}
	}
	
	/**
	 * 将分配标准值key（字段=值&&字段=值）解析为map
	 * @param costdriverValueKey
	 * @return
	 */
	private Map<String, String> getCostdriverValueKeyToMap(String costdriverValueKey) {
		// Parses a key like "costobject=101&&material=5&&auxpty=" into {costobject=101,
		// material=5, auxpty=""}; the value is everything after the first '=', empty parts are
		// skipped, and a later duplicate field overwrites an earlier one.
		String[] arr = costdriverValueKey.split("&&");
		Map<String, String> map = new HashMap<>(10);
		for (String field : arr) {
			if(StringUtils.isEmpty(field)) {
				continue;
			}
			int i = field.indexOf('=');
			String key = field.substring(0, i);
			String val = "";
			if(field.length() > i + 1) {
				val = field.substring(i+1);
			}
			map.put(key, val);
		}
		return map;
	}
	
	/**
	 * 获取当前分录的一阶和二阶成本要素
	 * @param rowX
	 * @return
	 */
	private String getMatIdToPairMap(RowX rowX){
		// Looks up the element@subelement pair for the row's material by org plus
		// AcaMatAllocHelper.getStrKey; a missing pair throws KDBizException, ending this row's
		// allocation before anything is saved.
		Map<String, String> matIdToPairMap = para.getMatIdToPairMap();
		
		// 拼写key
		Long org = rowX.getLong(sourceRowMeta.getFieldIndex("org"));
		Long material = rowX.getLong(sourceRowMeta.getFieldIndex("material"));
		Long matversion = rowX.getLong(sourceRowMeta.getFieldIndex("matversion"));
		Long auxpty = rowX.getLong(sourceRowMeta.getFieldIndex("auxpty"));
		Long manuorg = rowX.getLong(sourceRowMeta.getFieldIndex("manuorg"));
		String strKey = org + "@" + AcaMatAllocHelper.getStrKey(String.valueOf(material), matversion, auxpty, manuorg, null);
		
		String matIdToPair = matIdToPairMap.get(strKey);
		if(StringUtils.isEmpty(matIdToPair)){
			// 异常处理
			logger.info("获取成本子要素的key" + strKey);
			
			String msg = String.format(ResManager.loadKDString("未获取到单据“%1$s”下物料“%2$s”对应的成本要素和子要素。", "MatAllocFunction_1", "macc-aca-algox", new Object[0]),
					rowX.get(sourceRowMeta.getFieldIndex("billno")),rowX.get(sourceRowMeta.getFieldIndex("materialNo")));
			throw new KDBizException(msg);
		}
		
	  return matIdToPair;
	}

}
