/*
 * Builds the data behind a product unit cost comparison report. Cost calculation results are read
 * twice, once with the base filter and once with the comparison filter, and each detail row is
 * paired with the product quantity of its final-result row. When onlyMaterialType is set, rows are
 * keyed by material group long number; otherwise they are keyed by product material number. The
 * keyed rows are rolled up to element, subelement and material levels and run through an AlgoX
 * job. buildSubTotal then appends a total row and a completed-quantity row. dynamicColumnMap is
 * filled while the data is prepared, and it must be complete before dataSetXAddField and
 * buildSubTotal read it to name the dynamic columns.
 */
package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.report.function.MatTypeDataDealFunction;
import kd.macc.aca.algox.report.function.ProUnitCostComCalcFunction;
import kd.macc.aca.algox.report.function.ProUnitCostComFunction;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 成本对比分析报表查询后台计算服务
 */
public class ProUnitCostComRptAlgoxService {

	/**
	 * Logs the time each stage of the report takes.
	 */
	private static final Log logger = LogFactory.getLog(ProUnitCostComRptAlgoxService.class);
	/**
	 * Field names for the total row in product mode, matched by position to the 32-value array in
	 * buildSubTotal; elemumber sits fourth and so receives the total label, and type receives
	 * null.
	 */
	private final static String[] dsResultAddFields = new String[]{"materialnumber","materialname","element","elemumber","elemname",
			"convamt","convqty", "convproqty","cmpconvamt","cmpconvqty", "cmpconvproqty","hidebaseunit","subelement","subnumber","material",
			"matnumber","prounitcount","prounitcost","unitprice", "unitcount","totalcount","procmpunitcount","procmpunitcost","cmpunitprice", "cmpunitcount",
			"cmptotalcount","materialid", "type", "subcurrency","hidematerial","convsubmatver","convsubauxpty"};
	/**
	 * The same field list with longnumber, materialgroupnumber and materialgroupname appended,
	 * matched by position to the 35-value array used when grouping by material group.
	 */
	private final static String[] dsResultMaterialTypeAddFields = new String[]{"materialnumber","materialname","element","elemumber","elemname",
			"convamt","convqty", "convproqty","cmpconvamt","cmpconvqty", "cmpconvproqty","hidebaseunit","subelement","subnumber","material",
			"matnumber","prounitcount","prounitcost","unitprice", "unitcount","totalcount","procmpunitcount","procmpunitcost","cmpunitprice", "cmpunitcount",
			"cmptotalcount","materialid", "type", "subcurrency","hidematerial","convsubmatver","convsubauxpty"
			,"longnumber","materialgroupnumber","materialgroupname"};


	/**
	 * Entry point: queries the base data, then processes it by material group or by product
	 * depending on onlyMaterialType, and fills dynamicColumnMap as a side effect for the caller.
	 */
	public DataSet getDataSetResult(DynamicObjectCollection mulMaterialGroup,DynamicObject materialGrpStd,
									Map<String, String> dynamicColumnMap, Map<String, Object> params,DynamicObject materialGroup) {
		// 查询数据集
		long time = System.currentTimeMillis();
		// Filled by getMaterialGroup with long number to "number / name" entries and then handed
		// to MatTypeDataDealFunction in getDataSet.
		Map<String, String> matTypeMap = new HashMap<>(16);
		DataSet dataSetInfo = getProUnitCostDataSetInfo(params, mulMaterialGroup, materialGrpStd,materialGroup,matTypeMap);
		logger.info("产品单位成本对比查询结果集耗时：{}ms", System.currentTimeMillis() - time);

		// 数据处理
		time = System.currentTimeMillis();
		Boolean isShowSubElement = (Boolean) params.get("isShowSubElement");
		Boolean isShowMaterialDetail = (Boolean) params.get("isShowMaterialDetail");
		// Unboxed in the if below, so params must hold a non-null Boolean under this key.
		Boolean onlyMaterialType = (Boolean) params.get("onlyMaterialType");
		// Passed to an int parameter in the material group branch, so it must be non-null when
		// onlyMaterialType is true.
		Integer showCount = (Integer) params.get("showCount");
		DataSet dataSetResult = null;
		if(onlyMaterialType){
			 dataSetResult = resultMatTypeDataDeal(dataSetInfo, dynamicColumnMap, isShowSubElement, isShowMaterialDetail,matTypeMap,showCount);
		}else {
			 dataSetResult = resultDataDeal(dataSetInfo, dynamicColumnMap, isShowSubElement, isShowMaterialDetail);
		}

		logger.info("产品单位成本对比报表algox处理结果集耗时：{}ms", System.currentTimeMillis() - time);
		return dataSetResult;
	}


	/**
	 * 获取产品单位成本对比报表基础数据信息
	 *
	 * @param params      高级设置参数
	 * @return dataSet 基础数据信息
	 */
	private DataSet getProUnitCostDataSetInfo(Map<String, Object> params,DynamicObjectCollection mulMaterialGroup,
											  DynamicObject materialGrpStd,DynamicObject materialGroup,Map<String, String> matTypeMap) {
		// Both lists are turned into QFilter arrays in getQueryCalcResultDataSet, so neither may
		// be null.
		List<QFilter> baseFilter = (List<QFilter>) params.get("baseFilter");
		List<QFilter> cmpFilter = (List<QFilter>) params.get("cmpFilter");
		// Shared field list for both queries; it ends with a comma so that either amount block can
		// be appended straight after it.
		String selectInvFields = "billno,period," +
				"entryentity.type type," +
				"currency as subcurrency," +
				"entryentity.relacostobject relacostobject," +
				"entryentity.relacostobject.material materialid," +
				"entryentity.relacostobject.material.number as materialnumber," +
				"entryentity.relacostobject.material.name as materialname," +
				"entryentity.element as element," +
				"entryentity.element.number as elemumber," +
				"entryentity.element.name as elemname," +
				"entryentity.subelement as subelement," +
				"entryentity.subelement.number as subnumber," +
				"entryentity.submaterial as hidematerial," +
				"entryentity.submaterial.baseunit as hidebaseunit," +
				"entryentity.submaterial material," +
				"entryentity.submaterial.number as matnumber," +
				"entryentity.submatversion as convsubmatver," +
				"entryentity.subauxpty as convsubauxpty,";
		// Base rows carry their own amount and quantity and zeros in the comparison columns, so a
		// later grouped sum yields both sides in one row.
		String qtyAndAmtBase = "entryentity.currcomamount as convamt," +
				"entryentity.currcomqty as convqty," +
				"0 as cmpconvamt," +
				"0 as cmpconvqty";
		// Mirror image of the base block: comparison figures go to the cmp columns and the base
		// columns are zero.
		String qtyAndAmtCmp = "0 as convamt," +
				"0 as convqty," +
				"entryentity.currcomamount as cmpconvamt," +
				"entryentity.currcomqty as cmpconvqty";
		String baseInvFields = selectInvFields + qtyAndAmtBase;
		String cmpInvFields = selectInvFields + qtyAndAmtCmp;

		// Base rows with no positive quantity are dropped. After the final-result join each base
		// row has convproqty set to the product quantity and cmpconvproqty set to 0; for
		// comparison rows it is the other way round.
		DataSet baseDataSet = getQueryCalcResultDataSet(baseInvFields, baseFilter).filter("convqty>0");
		DataSet cmpDataSet = getQueryCalcResultDataSet(cmpInvFields, cmpFilter).filter("cmpconvqty>0");
		// Both sides share one field layout, so they can be unioned row by row.
		DataSet dataSet = DataSetHelper.union(baseDataSet, cmpDataSet);

		Boolean onlyMaterialType = (Boolean) params.get("onlyMaterialType");
		if(onlyMaterialType){
			//存在物料属性筛选 获取物料数据
			Integer level = (Integer) params.get("level");
			Long orgId = (Long) params.get("orgId");
			mulMaterialGroup = new DynamicObjectCollection();
			if(materialGroup!= null) {
				mulMaterialGroup.add(materialGroup);
			}
			// Collects the groups at the requested level under the chosen standard and fills
			// matTypeMap as it goes.
			mulMaterialGroup = getMaterialGroup(materialGrpStd, materialGroup, level,matTypeMap,orgId);
			DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(mulMaterialGroup, false,materialGrpStd);
			// Inner join on product material, so only rows whose product belongs to one of the
			// collected groups are kept, each carrying its group number, long number and name.
			dataSet = dataSet.join(materialDataSet).on("materialid", "material").select(dataSet.getRowMeta().getFieldNames(),
					new String[]{"materialgroupnumber", "longnumber", "materialgroupname"}).finish();
		}else {
			// Empty group fields keep the row layout identical in both modes.
			dataSet =  dataSet.addFields(new String[]{"''", "''","''"}, new String[]{"materialgroupnumber", "longnumber","materialgroupname"});
		}
		// Rows lacking an element number or a subelement number are excluded from every later
		// level.
		return dataSet.filter("elemumber is not null and subnumber is not null");
	}

	/**
	 * Reads aca_calcresult rows and attaches the product quantity from the matching final-result
	 * row to each detail row.
	 */
	private DataSet getQueryCalcResultDataSet(String fields, List<QFilter> filter) {
		DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("getDataSetInfo"), "aca_calcresult", fields, filter.toArray(new QFilter[0]), null);
		// Copied so the single query result can feed both the detail pipeline and the final-result
		// pipeline.
		DataSet detailDataSet = dataSet.copy().filter("type = 'detail'");
		// In the comparison query convqty is the constant 0 and cmpconvqty holds the real
		// quantity, so exactly one of the two renamed columns is nonzero for each side.
		DataSet finalDataSet = dataSet.filter("type = 'finalResult'").select(new String[]{"billno", "period", "relacostobject", "materialid",
				"convqty convproqty", "cmpconvqty cmpconvproqty"});
		// Inner join on bill, period, cost object and material; a detail row with no matching
		// final-result row is dropped.
		DataSet result = detailDataSet.join(finalDataSet)
				.on("billno", "billno")
				.on("period", "period")
				.on("relacostobject", "relacostobject")
				.on("materialid", "materialid")
				.select(detailDataSet.getRowMeta().getFieldNames(), new String[]{"convproqty", "cmpconvproqty"})
				.finish();
		return result;
	}


	/**
	 * 查询指定级别的下级物料分类
	 * @param materialGrpStd 基础资料--物料分类标准
	 * @param materialGroup  物料分类
	 * @param level 级别
	 */
	private DynamicObjectCollection getMaterialGroup(DynamicObject materialGrpStd,
											  DynamicObject materialGroup,Integer level,Map<String, String> matTypeMap,Long orgId) {
		// The standard id and the organisation are passed to the master data service, which
		// returns the QFilter used to query groups.
		long standardId = materialGrpStd.getLong("id");
		List<Long> createOrgIds = new ArrayList<>(1);
		createOrgIds.add(orgId);
		QFilter orgFilters = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, standardId, false});

		Set<Long> ids = new HashSet<>(50);
		// Target depth counted in long-number segments. With no group chosen, level 2 selects
		// groups with 2 segments. With a chosen group of 2 segments, level 2 gives 2 + 2 - 1 = 3,
		// so the chosen group itself counts as level 1.
		int size = level;
		String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();
		if (materialGroup != null) {
			String groupLongNum =  materialGroup.getString("longnumber");
			size = level + groupLongNum.split(longNumberDLM).length - 1;
			// Matches the chosen group and all of its descendants, but not siblings whose long
			// number merely starts with the same text, because the delimiter must follow.
			QFilter levelFilter = new QFilter("longnumber", "like", groupLongNum + longNumberDLM + "%");
			levelFilter.or(new QFilter("longnumber", "=", groupLongNum));
			orgFilters.and(levelFilter);
		}

		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialgroup",
				"id,number,name,standard,longnumber,isleaf", orgFilters.toArray(), "number asc");
		for (DynamicObject obj : dynamicObjects) {
			String longnumber = obj.getString("longnumber");
			// Splits on the delimiter string, which String.split treats as a regular expression.
			int tempSize = longnumber.split(longNumberDLM).length;
			Boolean isLeaf = obj.getBoolean("isleaf");
			// Keeps groups exactly at the target depth, plus shallower leaf groups so that a
			// branch ending early still appears. With size 3, a leaf at depth 2 is kept, but a
			// non-leaf at depth 2 is not.
			if (tempSize == size || (tempSize < size && isLeaf)) {
				ids.add(obj.getLong("id"));
				String number = obj.getString("number");
				String name = obj.getString("name");
				matTypeMap.put(longnumber, number + " / " + name);
			}
		}
		// The query is rerun by id to return full rows only for the groups chosen above, sorted by
		// number.
		QFilter idsFilter = new QFilter("id", "in", ids);
		return QueryServiceHelper.query("bd_materialgroup", "id,number,name,standard,longnumber,isleaf",
				idsFilter.toArray(), "number asc");
	}
    //依据物料分类处理数据
	private DataSet resultMatTypeDataDeal(DataSet dataSetInfo,
										  Map<String, String> dynamicColumnMap, Boolean isShowSubElement,
										  Boolean isShowMaterialDetail,Map<String, String> matTypeMap,int showCount) {


		// Maps rows to their groups, keeps at most showCount groups, and registers one dynamic
		// column per kept group.
		DataSet dataSet = getDataSet(matTypeMap, dataSetInfo, dynamicColumnMap,showCount);

		// The first grouping removes duplicates, so each cost object's product quantity is counted
		// once per bill even though every detail row repeats it; for example, five detail rows
		// that each carry 100 give one 100. The second grouping sums these per group.
		DataSet convQtyDataSet = dataSet.copy().groupBy(new String[]{"billno", "longnumber", "relacostobject", "convproqty", "cmpconvproqty"}).finish();
		convQtyDataSet = convQtyDataSet.groupBy(new String[]{"longnumber"}).sum("convproqty").sum("cmpconvproqty").finish();
		dataSet = buildMatDataSetLevel(dataSet, isShowSubElement, isShowMaterialDetail);
		// Inner join that gives every level row its group's total product quantities.
		dataSet = dataSet.join(convQtyDataSet.copy()).on("longnumber", "longnumber").select(dataSet.getRowMeta().getFieldNames(),
				new String[]{"convproqty", "cmpconvproqty"}).finish();
		// A constant key collapses the per-group quantities into a single grand-total row; with no
		// data there is no row and both totals stay zero.
		convQtyDataSet = convQtyDataSet.addField("'A'", "groupField").groupBy(new String[]{"groupField"}).sum("convproqty").sum("cmpconvproqty").finish();

		BigDecimal totalConvProQty = BigDecimal.ZERO;
		BigDecimal totalCmpConvProQty = BigDecimal.ZERO;
		Iterator<Row> rowIterator = convQtyDataSet.iterator();
		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			// Only one row can exist here, so assigning instead of accumulating still yields the
			// grand total.
			totalConvProQty = row.getBigDecimal("convproqty");
			totalCmpConvProQty = row.getBigDecimal("cmpconvproqty");
		}

		// 获取物料数量数据集
		DataSet unitCountDataSet = dataSet.copy();

		JobSession session = AlgoX.createSession("ProUnitCostComRpt_rMTDD");
		Input processingAllocInput = new DataSetInput(dataSet);
		DataSetX dataSetX = session.fromInput(processingAllocInput);

		// The computed and dynamic fields must exist with zero values before the map and reduce
		// functions run, since they read and write them.
		dataSetX = dataSetXAddField(dataSetX, dynamicColumnMap);
		dataSetX = dataSetX.map(new ProUnitCostComCalcFunction(totalConvProQty, totalCmpConvProQty));
		// Rows are reduced per element, subelement and level type; the last argument names the row
		// key field, longnumber here and materialnumber in resultDataDeal.
		dataSetX = dataSetX.groupBy(new String[]{"element", "subelement", "type"})
				.reduceGroup(new ProUnitCostComFunction(dataSetX.getRowMeta(), totalConvProQty, totalCmpConvProQty,"longnumber"));

		DataSetOutput dataSetOutput = new DataSetOutput(dataSetX.getRowMeta());
		String resultId = dataSetOutput.getId();

		dataSetX.output(dataSetOutput);
		// Runs the job, waiting at most 60 minutes; the output can only be read once the commit
		// has completed.
		session.commit(60, TimeUnit.MINUTES);

		DataSet result = session.readDataSet(resultId);

		// 处理合计
		result = buildSubTotal(result, unitCountDataSet, dynamicColumnMap,true);

		// Ordering by orderfield first puts detail rows ('a') before the total row ('b') and the
		// completed-quantity row ('c').
		result = result.orderBy(new String[]{"orderfield asc", "elemumber asc", "subnumber asc", "matnumber asc"});
		return result;
	}

	/**
	 * Runs MatTypeDataDealFunction over every row with matTypeMap, then keeps only the first
	 * showCount groups in group number order.
	 */
	private DataSet getDataSet(Map<String, String> matTypeMap, DataSet dataSetInfo, Map<String, String> dynamicColumnMap,int showCount) {
		JobSession session = AlgoX.createSession("ProUnitCostComRpt_gDs");
		Input processingAllocInput = new DataSetInput(dataSetInfo);
		DataSetX dataSetX = session.fromInput(processingAllocInput);
		dataSetX = dataSetX.map(new MatTypeDataDealFunction(matTypeMap));

		DataSetOutput dataSetOutput = new DataSetOutput(dataSetX.getRowMeta());
		String resultId = dataSetOutput.getId();

		dataSetX.output(dataSetOutput);
		session.commit(60, TimeUnit.MINUTES);

		DataSet dataSet = session.readDataSet(resultId);
		DataSet dataSetCopy = dataSet.copy();
		// Distinct groups sorted by group number; this order decides which groups fall within
		// showCount.
		dataSetCopy = dataSetCopy.groupBy(new String[]{"longnumber", "materialgroupnumber", "materialgroupname"}).finish().orderBy(new String[]{"materialgroupnumber asc"});
		Iterator<Row> iterator = dataSetCopy.iterator();
		List<String> numberList = new ArrayList<>(10);
		while (iterator.hasNext()) {
			Row next = iterator.next();
			String number = next.getString("materialgroupnumber");
			String name = next.getString("materialgroupname");
			String longnumber = next.getString("longnumber");
			// Quoted long numbers that are later joined into the in-list of the filter below.
			numberList.add(String.format("'%s'",longnumber));
			// Column suffix: every character other than an ASCII letter, digit or space becomes
			// '0', so "01.02" becomes "01002". buildSubTotal applies the same rule, which keeps
			// the names in step.
			String numbers = longnumber.replaceAll("[^A-Za-z0-9 ]", "0");
			dynamicColumnMap.put(number + " / " + name, numbers);
			// The count reaches 1 after the first add, so a showCount of 0 or below never matches
			// and no limit applies.
			if(numberList.size() == showCount){
				break;
			}
		}
		if(numberList.size() > 0){
			return dataSet.filter("longnumber in (" + StringUtils.join(numberList,",") + ")");
		}else{
			// An always-false filter returns an empty data set with the same fields when no groups
			// exist.
			return dataSet.filter("1 = 2");
		}

	}


	/**
	 * 处理结果数据
	 */
	public DataSet resultDataDeal(DataSet dataSet, Map<String, String> dynamicColumnMap,
								  Boolean isShowSubElement, Boolean isShowMaterialDetail) {
		logger.info("开始进行数据处理");
		// Removes duplicates per bill, material and cost object so each product quantity is
		// counted once, then sums the quantities per material number.
		DataSet convQtyDataSet = dataSet.copy().groupBy(new String[]{"billno", "materialid", "materialnumber", "relacostobject", "convproqty", "cmpconvproqty"}).finish();
		convQtyDataSet = convQtyDataSet.groupBy(new String[]{"materialnumber"}).sum("convproqty").sum("cmpconvproqty").finish();

		// 动态列构建
		buildDynamicColumn(dataSet.copy(), dynamicColumnMap);

		// Level rows keyed by product material; the joined quantities below are per material
		// number.
		dataSet = buildDataSetLevel(dataSet, isShowSubElement, isShowMaterialDetail);
		dataSet = dataSet.join(convQtyDataSet.copy()).on("materialnumber", "materialnumber").select(dataSet.getRowMeta().getFieldNames(),
				new String[]{"convproqty", "cmpconvproqty"}).finish();
		// Grand totals of both quantities, computed with the same constant-key collapse as the
		// material group path.
		convQtyDataSet = convQtyDataSet.addField("'A'", "groupField").groupBy(new String[]{"groupField"}).sum("convproqty").sum("cmpconvproqty").finish();

		BigDecimal totalConvProQty = BigDecimal.ZERO;
		BigDecimal totalCmpConvProQty = BigDecimal.ZERO;
		Iterator<Row> rowIterator = convQtyDataSet.iterator();
		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			totalConvProQty = row.getBigDecimal("convproqty");
			totalCmpConvProQty = row.getBigDecimal("cmpconvproqty");
		}

		// 获取物料数量数据集
		DataSet unitCountDataSet = dataSet.copy();

		// The AlgoX pipeline here matches resultMatTypeDataDeal except that the key field is
		// materialnumber.
		JobSession session = AlgoX.createSession("ProUnitCostComRpt_rDD");
		Input processingAllocInput = new DataSetInput(dataSet);
		DataSetX dataSetX = session.fromInput(processingAllocInput);

		dataSetX = dataSetXAddField(dataSetX, dynamicColumnMap);
		dataSetX = dataSetX.map(new ProUnitCostComCalcFunction(totalConvProQty, totalCmpConvProQty));
		dataSetX = dataSetX.groupBy(new String[]{"element", "subelement", "type"})
				.reduceGroup(new ProUnitCostComFunction(dataSetX.getRowMeta(), totalConvProQty, totalCmpConvProQty,"materialnumber"));

		DataSetOutput dataSetOutput = new DataSetOutput(dataSetX.getRowMeta());
		String resultId = dataSetOutput.getId();

		dataSetX.output(dataSetOutput);
		session.commit(60, TimeUnit.MINUTES);

		DataSet result = session.readDataSet(resultId);

		// 处理合计
		result = buildSubTotal(result, unitCountDataSet, dynamicColumnMap,false);

		result = result.orderBy(new String[]{"orderfield asc", "elemumber asc", "subnumber asc", "matnumber asc"});
		return result;
	}

	/**
	 * Rolls rows up per product material into type 'A' element rows, type 'B' subelement rows and
	 * type 'C' material rows, according to the two flags.
	 */
	private DataSet buildDataSetLevel(DataSet dataSet, Boolean isShowSubElement,
									  Boolean isShowMaterialDetail) {
		// Element rows only. The filler values give every level the same field layout, so the data
		// sets can later be unioned.
		if (!isShowSubElement && !isShowMaterialDetail) {
			dataSet = dataSet.groupBy(new String[]{"materialnumber", "materialname", "subcurrency", "element", "elemumber", "elemname"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			dataSet = dataSet.addFields(new String[]{"0", "null", "0", "0", "0", "null","0","0"},
					new String[]{"subelement", "subnumber", "material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			dataSet = dataSet.addField("'A'", "type");
		}
		// Element rows plus subelement rows; the element grouping works on a copy because dataSet
		// is grouped again for the subelement rows.
		if (isShowSubElement && !isShowMaterialDetail) {
			DataSet elementDataSet = dataSet.copy().groupBy(new String[]{"materialnumber", "materialname", "subcurrency", "element", "elemumber", "elemname"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			elementDataSet = elementDataSet.addFields(new String[]{"0", "null", "0", "0", "0", "null","0","0"},
					new String[]{"subelement", "subnumber", "material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			elementDataSet = elementDataSet.addField("'A'", "type");

			DataSet subElementDataSet = dataSet.groupBy(new String[]{"materialnumber", "materialname", "subcurrency", "element", "elemumber", "elemname", "subelement","subnumber"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			subElementDataSet = subElementDataSet.addFields(new String[]{"0", "0", "0", "null","0","0"},
					new String[]{"material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			subElementDataSet = subElementDataSet.addField("'B'", "type");
			dataSet = DataSetHelper.union(elementDataSet, subElementDataSet);
		}
		// Whenever material detail is on, all three levels are built, whatever isShowSubElement
		// says.
		if (isShowMaterialDetail) {
			DataSet elementDataSet = dataSet.copy().groupBy(new String[]{"materialnumber", "materialname", "subcurrency", "element", "elemumber", "elemname"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();

			elementDataSet = elementDataSet.addFields(new String[]{"0", "null", "0", "0", "0", "null","0","0"},
					new String[]{"subelement", "subnumber", "material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			elementDataSet = elementDataSet.addField("'A'", "type");

			DataSet subElementDataSet = dataSet.copy().groupBy(new String[]{"materialnumber", "materialname", "subcurrency", "element", "elemumber", "elemname", "subelement","subnumber"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			subElementDataSet = subElementDataSet.addFields(new String[]{"0", "0", "0", "null","0","0"},
					new String[]{"material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			subElementDataSet = subElementDataSet.addField("'B'", "type");

			// Material rows are built only from entries with a nonzero sub-material, and the
			// material fields are kept in the grouping so each sub-material gets its own 'C' row.
			DataSet materialDataSet = dataSet.filter("material !=0").groupBy(new String[]{"materialnumber", "materialname", "subcurrency", "element", "elemumber", "elemname", "subelement",
					"subnumber", "material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			materialDataSet = materialDataSet.addField("'C'", "type");
			dataSet = DataSetHelper.union(DataSetHelper.union(elementDataSet, subElementDataSet), materialDataSet);
		}
		return dataSet;
	}


	/**
	 * Same three-level rollup as buildDataSetLevel, but keyed by group long number, group number
	 * and group name instead of product material.
	 */
	private DataSet buildMatDataSetLevel(DataSet dataSet, Boolean isShowSubElement,
									  Boolean isShowMaterialDetail) {
		if (!isShowSubElement && !isShowMaterialDetail) {
			dataSet = dataSet.groupBy(new String[]{"longnumber", "materialgroupnumber", "materialgroupname",
					"subcurrency", "element", "elemumber", "elemname"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			dataSet = dataSet.addFields(new String[]{"0", "null", "0", "0", "0", "null","0","0"},
					new String[]{"subelement", "subnumber", "material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			dataSet = dataSet.addField("'A'", "type");
		}
		if (isShowSubElement && !isShowMaterialDetail) {
			DataSet elementDataSet = dataSet.copy().groupBy(new String[]{"longnumber", "materialgroupnumber", "materialgroupname",
					"subcurrency", "element", "elemumber", "elemname"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			elementDataSet = elementDataSet.addFields(new String[]{"0", "null", "0", "0", "0", "null","0","0"},
					new String[]{"subelement", "subnumber", "material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			elementDataSet = elementDataSet.addField("'A'", "type");

			DataSet subElementDataSet = dataSet.groupBy(new String[]{"longnumber", "materialgroupnumber", "materialgroupname", "subcurrency", "element", "elemumber", "elemname", "subelement","subnumber"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			subElementDataSet = subElementDataSet.addFields(new String[]{"0", "0", "0", "null","0","0"},
					new String[]{"material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			subElementDataSet = subElementDataSet.addField("'B'", "type");
			dataSet = DataSetHelper.union(elementDataSet, subElementDataSet);
		}
		if (isShowMaterialDetail) {
			DataSet elementDataSet = dataSet.copy().groupBy(new String[]{"longnumber", "materialgroupnumber", "materialgroupname", "subcurrency", "element", "elemumber", "elemname"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();

			elementDataSet = elementDataSet.addFields(new String[]{"0", "null", "0", "0", "0", "null","0","0"},
					new String[]{"subelement", "subnumber", "material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			elementDataSet = elementDataSet.addField("'A'", "type");

			DataSet subElementDataSet = dataSet.copy().groupBy(new String[]{"longnumber", "materialgroupnumber", "materialgroupname", "subcurrency", "element", "elemumber", "elemname", "subelement","subnumber"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			subElementDataSet = subElementDataSet.addFields(new String[]{"0", "0", "0", "null","0","0"},
					new String[]{"material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"});
			subElementDataSet = subElementDataSet.addField("'B'", "type");

			// As in the product version, entries whose sub-material is 0 produce no 'C' row.
			DataSet materialDataSet = dataSet.filter("material !=0")
					.groupBy(new String[]{"longnumber", "materialgroupnumber", "materialgroupname", "subcurrency", "element", "elemumber", "elemname", "subelement",
							"subnumber", "material", "hidematerial", "hidebaseunit", "matnumber","convsubmatver","convsubauxpty"})
					.sum("convamt").sum("convqty").sum("cmpconvamt").sum("cmpconvqty").finish();
			materialDataSet = materialDataSet.addField("'C'", "type");
			dataSet = DataSetHelper.union(DataSetHelper.union(elementDataSet, subElementDataSet), materialDataSet);
		}
		return dataSet;
	}



	/**
	 * 为数据集构建小计合计行
	 */
	private DataSet buildSubTotal(DataSet result, DataSet unitCountDataSet,
								  Map<String, String> dynamicColumnMap,Boolean onlymaterialtype) {

		// 小计行
		DataSet finish = result.copy().groupBy(new String[]{"subcurrency"}).finish();
		// Uses the currency of the first distinct subcurrency group for the appended rows, or 1
		// when the result is empty.
		Long subCurrency = 1L;
		Iterator<Row> rowIterator = finish.iterator();
        if (rowIterator.hasNext()) {
        	subCurrency = rowIterator.next().getLong("subcurrency");
        }

		// Marks all existing rows as detail rows so they sort ahead of the two appended rows.
		result = result.addField("'a'", "orderfield");

		// 联表
		StringJoiner costProp = new StringJoiner(",");
		StringJoiner cmpCostProp = new StringJoiner(",");
		StringJoiner countProp = new StringJoiner(",");
		StringJoiner cmpCountProp = new StringJoiner(",");
		// All four joiners are filled in the same map iteration, so the same index in each array
		// refers to the same dynamic column.
		for (Map.Entry<String, String> entry : dynamicColumnMap.entrySet()) {
			costProp.add("cost" + entry.getValue());
			cmpCostProp.add("cmpcost" + entry.getValue());
			countProp.add("count" + entry.getValue());
			cmpCountProp.add("cmpcount" + entry.getValue());
		}
		String proString = costProp.toString();
		String[] costFields = proString.split(",");
		String proCmpString = cmpCostProp.toString();
		String[] costCmpFields = proCmpString.split(",");
		String countString = countProp.toString();
		String[] countFields = countString.split(",");
		String countCmpString = cmpCountProp.toString();
		String[] countCmpFields = countCmpString.split(",");
		// The total and quantity rows are appended only when at least one dynamic column exists.
		if (!proString.equals("")) {
			// Sums only element rows (subelement 0), so amounts are not counted again through
			// subelement or material rows.
			DataSet dsResult = result.copy().filter("subelement ==0").groupBy(new String[]{"elemumber"}).sum("unitcost").sum("totalcost")
					.sum("cmpunitcost").sum("cmptotalcost").finish();
			for (String field : costFields) {
				// Each dynamic column is summed per element and joined on separately, which adds
				// one field at a time.
				DataSet temp = result.copy().filter("subelement ==0").groupBy(new String[]{"elemumber"}).sum(field).finish();
				dsResult = dsResult.join(temp).on("elemumber", "elemumber").select(dsResult.getRowMeta().getFieldNames(),
						new String[]{field}).finish();
			}
			for (String field : costCmpFields) {
				DataSet temp = result.copy().filter("subelement ==0").groupBy(new String[]{"elemumber"}).sum(field).finish();
				dsResult = dsResult.join(temp).on("elemumber", "elemumber").select(dsResult.getRowMeta().getFieldNames(),
						new String[]{field}).finish();
			}
			// A constant key collapses the per-element sums into a single total row.
			dsResult = dsResult.addField("'0'", "groupField");
			DataSet dataSet = dsResult.copy().groupBy(new String[]{"groupField"}).sum("unitcost").sum("totalcost")
					.sum("cmpunitcost").sum("cmptotalcost").finish();
			for (String field : costFields) {
				DataSet temp = dsResult.copy().groupBy(new String[]{"groupField"}).sum(field).finish();
				dataSet = dataSet.join(temp).on("groupField", "groupField").select(dataSet.getRowMeta().getFieldNames(),
						new String[]{field}).finish();
			}
			for (String field : costCmpFields) {
				DataSet temp = dsResult.copy().groupBy(new String[]{"groupField"}).sum(field).finish();
				dataSet = dataSet.join(temp).on("groupField", "groupField").select(dataSet.getRowMeta().getFieldNames(),
						new String[]{field}).finish();
			}
			// Only cost fields are kept; the descriptive fields and count fields are added back
			// below with fixed values.
			dsResult = dataSet.select(proString + ",unitcost,totalcost," + proCmpString + ",cmpunitcost,cmptotalcost");
			// Values match dsResultAddFields by position: the total label goes to elemumber, the
			// amounts and quantities are zero, and subCurrency goes to subcurrency.
			String[] dsResultAddFieldValues = new String[]{"'null'", "null", "0", ResManager.loadKDString("'合计'", "ProUnitCostComRptAlgoxService_3", "macc-aca-algox", new Object[0]), "null", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0", "0", "null", "0", "null", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0", "null", subCurrency.toString(),"0","null","null"};
			String[] addFields = dsResultAddFields;
			String groupField = "materialnumber";
			if(onlymaterialtype){ //如果是物料属性
				dsResultAddFieldValues = new String[]{"'null'", "null", "0", ResManager.loadKDString("'合计'", "ProUnitCostComRptAlgoxService_3", "macc-aca-algox", new Object[0]), "null", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0", "0", "null", "0", "null", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0.00", "0", "null", subCurrency.toString(),"0","null","null","null","null","null"};
				addFields = dsResultMaterialTypeAddFields;
				groupField = "longnumber";
			}
			dsResult = dsResult.addFields(dsResultAddFieldValues, addFields);
			for (String field : countFields) {
				dsResult = dsResult.addField("0.00", field);
			}
			for (String field : countCmpFields) {
				dsResult = dsResult.addField("0.00", field);
			}
			dsResult = dsResult.addField("'b'", "orderfield");
			result = DataSetHelper.union(result, dsResult);
            // 合计行
			DataSet unitSet = unitCountDataSet.filter("type == 'A'").groupBy(new String[]{groupField}).max("convproqty")
					.max("cmpconvproqty").sum("convamt").sum("cmpconvamt").finish();
			Map<String, BigDecimal> map = new HashMap<>();
			Iterator<Row> iterator = unitSet.iterator();
			BigDecimal totalCount = BigDecimal.ZERO;
			BigDecimal cmpTotalCount = BigDecimal.ZERO;
			BigDecimal totalCost = BigDecimal.ZERO;
			BigDecimal cmpTotalCost = BigDecimal.ZERO;
			while (iterator.hasNext()) {
				Row next = iterator.next();
				BigDecimal convproqty = BigDecimalUtil.getOrZero(next.getBigDecimal("convproqty"));
				BigDecimal cmpconvproqty = BigDecimalUtil.getOrZero(next.getBigDecimal("cmpconvproqty"));
				BigDecimal convamt = BigDecimalUtil.getOrZero(next.getBigDecimal("convamt"));
				BigDecimal cmpconvamt = BigDecimalUtil.getOrZero(next.getBigDecimal("cmpconvamt"));
				// Keys are built with the same sanitising rule as the column suffixes, so they
				// match the dynamic field names.
				map.put("count" + next.getString(groupField).replaceAll("[^A-Za-z0-9 ]", "0"), convproqty);
				map.put("cmpcount" + next.getString(groupField).replaceAll("[^A-Za-z0-9 ]", "0"), cmpconvproqty);
				map.put("cost" + next.getString(groupField).replaceAll("[^A-Za-z0-9 ]", "0"), convamt);
				map.put("cmpcost" + next.getString(groupField).replaceAll("[^A-Za-z0-9 ]", "0"), cmpconvamt);

				totalCount = totalCount.add(convproqty);
				cmpTotalCount = cmpTotalCount.add(cmpconvproqty);
				totalCost = totalCost.add(convamt);
				cmpTotalCost = cmpTotalCost.add(cmpconvamt);
			}

			// Finds the total row just appended, using its localized label; this label must match
			// the one written into elemumber above.
			DataSet filter = result.copy().filter(ResManager.loadKDString("elemumber == '合计'", "ProUnitCostComRptAlgoxService_4", "macc-aca-algox", new Object[0]));
			String[] fieldNames = filter.getRowMeta().getFieldNames();

			StringJoiner fields = new StringJoiner(",");
			// Keeps the descriptive fields of the total row and drops those that are replaced with
			// quantity values below.
			for (String fieldName : fieldNames) {
				if (fieldName.equals("elemumber") || fieldName.equals("elemname") || fieldName.startsWith("cost")
						|| fieldName.startsWith("count") || fieldName.startsWith("cmpcost") || fieldName.startsWith("cmpcount")
						|| fieldName.equals("unitcost") || fieldName.equals("totalcost") || fieldName.equals("unitcount")
						|| fieldName.equals("cmpunitcost") || fieldName.equals("cmptotalcost") || fieldName.equals("cmpunitcount")) {
					continue;
				} else {
					fields.add(fieldName);
				}
			}
			DataSet select = filter.select(fields.toString());
			// The quantity row reuses the cost columns: unitcost and cmpunitcost hold the total
			// amounts, and unitcount and cmpunitcount hold the total product quantities.
			select = select.addFields(new String[]{"null", ResManager.loadKDString("'完工产量'", "ProUnitCostComRptAlgoxService_5", "macc-aca-algox", new Object[0]), totalCost.toPlainString(), "0.00", cmpTotalCost.toPlainString(), "0.00", totalCount.toPlainString(), cmpTotalCount.toPlainString()}, new String[]{"elemumber", "elemname", "unitcost", "totalcost", "cmpunitcost", "cmptotalcost", "unitcount", "cmpunitcount"});
			for (String costField : costFields) {
				BigDecimal bigDecimal = map.get(costField);
				// Each dynamic column takes its per-key figure from the map filled above.
				select = select.addField(bigDecimal.toString(), costField);
			}
			for (String costField : costCmpFields) {
				BigDecimal bigDecimal = map.get(costField);
				select = select.addField(bigDecimal.toString(), costField);
			}
			for (String countField : countFields) {
				BigDecimal bigDecimal = map.get(countField);
				select = select.addField(bigDecimal.toString(), countField);
			}
			for (String countField : countCmpFields) {
				BigDecimal bigDecimal = map.get(countField);
				select = select.addField(bigDecimal.toString(), countField);
			}
			// 'c' sorts this row after the total row.
			select = select.addField("'c'", "orderfield");
			result = DataSetHelper.union(result, select);
		}
		return result;
	}


	/**
	 * Adds fourteen computed BigDecimal fields, plus four per dynamic column (count, cmpcount,
	 * cost, cmpcost), all set to zero.
	 */
	private DataSetX dataSetXAddField(DataSetX dataSetX, Map<String, String> dynamicColumnMap) {
		dataSetX = dataSetX.addFields(new Field[]{new Field("prounitcount", DataType.BigDecimalType), new Field("prounitcost", DataType.BigDecimalType),
						new Field("procmpunitcount", DataType.BigDecimalType), new Field("procmpunitcost", DataType.BigDecimalType),
						new Field("unitprice", DataType.BigDecimalType), new Field("cmpunitprice", DataType.BigDecimalType), new Field("unitcount", DataType.BigDecimalType),
						new Field("totalcount", DataType.BigDecimalType), new Field("unitcost", DataType.BigDecimalType), new Field("totalcost", DataType.BigDecimalType),
						new Field("cmpunitcount", DataType.BigDecimalType), new Field("cmptotalcount", DataType.BigDecimalType), new Field("cmpunitcost", DataType.BigDecimalType),
						new Field("cmptotalcost", DataType.BigDecimalType)
				},
				new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
		for (Map.Entry<String, String> entry : dynamicColumnMap.entrySet()) {
			dataSetX = dataSetX.addFields(new Field[]{new Field("count" + entry.getValue(), DataType.BigDecimalType),
							new Field("cmpcount" + entry.getValue(), DataType.BigDecimalType), new Field("cost" + entry.getValue(), DataType.BigDecimalType), new Field("cmpcost" + entry.getValue(), DataType.BigDecimalType)},
					new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
		}
		return dataSetX;
	}


	/**
	 * Registers one dynamic column per distinct product material, keyed "number / name" and valued
	 * with the sanitised material number in material number order.
	 */
	private void buildDynamicColumn(DataSet dataSet, Map<String, String> dynamicColumnMap) {
		dataSet = dataSet.groupBy(new String[]{"materialnumber", "materialname"}).finish();
		dataSet = dataSet.orderBy(new String[]{"materialnumber asc"});
		Iterator<Row> iterator = dataSet.iterator();
		while (iterator.hasNext()) {
			Row next = iterator.next();
			String number = next.getString("materialnumber");
			String name = next.getString("materialname");
			String numbers = number.replaceAll("[^A-Za-z0-9 ]","0");
			dynamicColumnMap.put(number + " / " + name, numbers);
		}
	}


	/**
	 * Prefixes a method name to form the algo key passed to the data set query.
	 */
	protected String getAlgoKey(String methodName) {
		return "ProUnitCostComRpt_" + methodName;
	}


}
