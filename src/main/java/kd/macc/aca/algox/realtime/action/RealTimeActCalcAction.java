/*
 * Runs the real-time actual cost calculation for a set of cost objects and writes the resulting
 * inbound costs back through the inventory cost service. doExecute reads the real-time arguments
 * from the context and can mark this period's old results when recalculating. It then loads the
 * settings shared by all batches and splits the cost object ids into batches. For each batch,
 * actLevelCalc loads plan, finished-entry, allocation and prior-result DataSets and folds them
 * into a map of result VOs keyed by main and member cost object. It builds one AlgoX job of
 * groupBy/reduce stages that all share that map, commits it and reads the inbound cost rows back.
 * Unless a negative unit price is found, it then calls the cost update service and a zero-cost
 * pass for finished entries that got no cost.
 */
package kd.macc.aca.algox.realtime.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeCostCalcDataInputFactory;
import kd.macc.aca.algox.realtime.RealTimeDebugInfoMsgHandler;
import kd.macc.aca.algox.realtime.RealTimeResultFinalResultVO;
import kd.macc.aca.algox.realtime.function.RealTimeCalcFunctionHelper;
import kd.macc.aca.algox.realtime.function.RealTimeCalcGradeFunction;
import kd.macc.aca.algox.realtime.function.RealTimeCalcJoinSideAllocFunction;
import kd.macc.aca.algox.realtime.function.RealTimeCalcJoinSideDetailFunction;
import kd.macc.aca.algox.realtime.function.RealTimeCalcResultSaveFunction;
import kd.macc.aca.algox.realtime.function.RealTimeCarryForwardCalcFunction;
import kd.macc.aca.algox.realtime.function.RealTimeCarryNoMainDetailCalcFunction;
import kd.macc.aca.algox.realtime.function.RealTimeInCalcFunction;
import kd.macc.aca.algox.realtime.function.RealTimeInCostCalcFunction;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Extends AbstractActCalcAction, which supplies getContext() and getResultManager(). Values that
 * must survive from one batch to the next live in the real-time args, such as the default
 * sub-element id set by setDefaultElementId, and in the result manager.
 */
public class RealTimeActCalcAction extends AbstractActCalcAction {

	private final static Log logger = LogFactory.getLog(RealTimeActCalcAction.class);

	/**
	 * Prefix for the algo key of the result query in clearExpiredCalcResult and the name of the
	 * AlgoX session in actLevelCalc.
	 */
	private static final String ALGOKEY_PRE = "RealTimeActCalc-";

	/**
	 * Batch size used when the system parameter named by DBPARAM_ACA_CALC_COSTOBJSIZE gives no
	 * value; ids beyond this count go to further calls of actLevelCalc.
	 */
	private static final int DEFAULT_BATCH_SIZE = 10000;

	/**
	 * Floor applied in getCostObjectBatSize. A configured 0 or negative value is raised to 100,
	 * which keeps Lists.partition from rejecting a size below 1.
	 */
	private static final int BATCH_MIN_SIZE = 100;

	/**
	 * Key of the system parameter read by getCostObjectBatSize.
	 */
	private static final String DBPARAM_ACA_CALC_COSTOBJSIZE = "aca_calccostobjsize";

	/**
	 * Grouping keys for the combined detail rows in actLevelCalc. Every DataSetX unioned before
	 * that groupBy (material allocation, manufacturing fee allocation, prior-period detail and,
	 * outside recalculation, final-result detail) is grouped on all of these. Rows equal on every
	 * key are merged, and their quantity and amount columns are summed. Because rowtype is a key,
	 * rows with different rowtype values stay apart, and allocation rows are given "0".
	 */
	private static String[] matAllocDataSetGroupByFields = new String[]{"costCenterId", "costObjectId", "productType",
			"groupId", "mftOrderNo",
			/* 材料 */
			"matId", "matVerId", "matAuxId", "matUnitPrecision", "subMatId", "subMatVerId", "subMatAuxId", "subResourceId", "subMatUnitPrecision", "elementId", "subElementId",
			"isMfg", "outsourcetype", "syncauditdate", "srcbillno", "srcbillid", "srcbillentryid", "resource", "rowtype"};

	/**
	 * Entry point of the action. The order of steps matters here. Expired results are marked
	 * before any batch reads this period's results. Inventory mode, the in-process allocation
	 * standard and the secondary grade fields are computed once and passed to every batch. The
	 * success totals are set only after all batches return, so an exception from any batch skips
	 * them.
	 */
	@Override
	protected void doExecute() {
		RealTimeCostCalcArgs args = getContext().getRealTimeInputArgs();

		// With the calc flag off, the action does nothing and leaves the result manager untouched.
		if (!args.getCalc()) {
			return;
		}
		String logUniqueKey = args.getGetLogUniqueKey();

		LogUtils.logInfo(logUniqueKey, logger,
				ResManager.loadKDString("【实时成本计算】开始", "RealTimeActCalcAction_0", "macc-aca-algox"));

		// 构建计算参数
		RealTimeCostCalcDataInputFactory datainputFactory = new RealTimeCostCalcDataInputFactory();

		// 重算时标识历史计算结果
		if (args.getReCalc()) {
			// Only on recalculation. A first calculation keeps existing results and instead
			// filters out already-costed source entries inside actLevelCalc.
			this.clearExpiredCalcResult(args);
		}
		// 库存核算模式
		long start = System.currentTimeMillis();
		// An empty or null mode later turns off the inventory allocation join in actLevelCalc.
		String inventoryMode = datainputFactory.getInventoryMode(args);
		// 构建在产品分配标准
		Map<String, String> proallocstdMap = datainputFactory.buildProallocstdMap(args);

		// Elapsed milliseconds cover both the inventory mode lookup and the allocation standard
		// build.
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("【在产品分配标准】耗时:%s", "RealTimeActCalcAction_1",
						"macc-aca-algox"),
				(System.currentTimeMillis() - start)));
		// 获取二开等级品字段
		Set<String> secFields = datainputFactory.getSecondDevGradeField(args);
		// 计算所有成本对象
		Set<Long> calcCostObjectSet = args.getCalcCostObjectSet();

		// Read once per run; see getCostObjectBatSize for the floor.
		int costobjBatsize = this.getCostObjectBatSize();

		// 分批次组织计算
		this.actLevelBatchCalc(args, calcCostObjectSet, proallocstdMap, inventoryMode, secFields, costobjBatsize);

		// The count is the size of the whole input set. A batch that stops early on a negative
		// unit price returns normally, so it is still counted here.
		this.getResultManager().getRealTimeResult().setSuccessTip(
				String.format(ResManager.loadKDString("计算成功%s个成本核算对象", "RealTimeActCalcAction_46", "macc-aca-algox"),
						args.getCalcCostObjectSet().size()));
		this.getResultManager().getRealTimeResult().setSuccessSize(args.getCalcCostObjectSet().size());
		this.getResultManager().getRealTimeResult().setAllSuccess(true);
	}

	/**
	 * 标识历史计算结果
	 */
	private void clearExpiredCalcResult(RealTimeCostCalcArgs args) {

		// Needs both an org id and a cost account; with either missing it returns without querying
		// or updating anything.
		if (args.getOrgId() == 0 || AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getCostAccountId())) {
			return;
		}
		/** 标识历史单据 begin **/
		// 标识实时成本计算结果单
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		// Filter is org, cost account, period and the full input cost object set, not the current
		// batch, since this runs before batching.
		filter.and("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		filter.and("costobject", "in", args.getCalcCostObjectSet());

		Set<Long> ids = new HashSet<>();
		// The try-with-resources block closes the DataSet even if reading fails. Column 0 is the
		// only selected field, id, and the Set drops repeated ids.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcresult",
				"aca_realtimecalcresult", "id", new QFilter[]{filter}, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				ids.add(row.getLong(0));
			}
		}
		LogUtils.logInfo(getContext().getRealTimeInputArgs().getGetLogUniqueKey(), logger,
				String.format(ResManager.loadKDString("标识历史计算结果单，共取出单据%1$s张，取数条件：%2$s",
						"RealTimeActCalcAction_2", "macc-aca-algox"), ids.size(), filter.toString()));
		// Each result id becomes one parameter pair, and the batched update overwrites forgid with
		// the constant 999999L. As a result, these documents no longer match a query filtered on
		// the caller's org, such as the one above. For example, three matching results give three
		// parameter arrays sent in one executeBatch call on the "cal" route. The write goes
		// through plain SQL on t_aca_rtcalcresult.
		if (!ids.isEmpty()) {
			List<Object[]> paramsList = new ArrayList<>(ids.size());
			for (Long id : ids) {
				SqlParameter[] params = new SqlParameter[2];
				params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
				params[1] = new SqlParameter("id", Types.BIGINT, id);
				paramsList.add(params);
			}
			DB.executeBatch(new DBRoute("cal"), "update t_aca_rtcalcresult set forgid = ? where fid = ?", paramsList);
		}
		/** 标识历史单据 end **/

	}

	/**
	 * 获取计算结果缓存
	 */
	private Map<Long, Map<Long, RealTimeResultFinalResultVO>> getCalcCompResultMap(
			DataSet mainJoinSideCostobjectDs,
			Set<Long> calcCostObjectSet, boolean isReCalc) {

		// 计算主成本对象及其产成品、联副产品的数据
		Map<Long, Map<Long, RealTimeResultFinalResultVO>> resultMap = Maps
				.newHashMapWithExpectedSize(calcCostObjectSet.size());

		// Builds a two-level map: main cost object id, then cost object id, then result VO. A cost
		// object can appear on several input rows because the joins in actLevelCalc add a row per
		// plan source entry and per facted cost center. The first row fills the VO's fixed fields,
		// and later rows only add to proFinQty. Example: two rows for object 7 with proFinQty 3
		// and 5 give one VO with proFinQty 8.
		for (Row row : mainJoinSideCostobjectDs) {
			Long mainCostObjectId = row.getLong("mainCostObjectId");
			Long costobjectId = row.getLong("costObjectId");
			// Ten is only a sizing hint for the objects under one main object.
			Map<Long, RealTimeResultFinalResultVO> detailMap = resultMap.computeIfAbsent(mainCostObjectId,
					t -> Maps.newHashMapWithExpectedSize(10));
			// Null finished quantity becomes zero so the sums below never meet null.
			BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal("proFinQty"));

			RealTimeResultFinalResultVO resultVo = null;

			Long sourcebillentry = row.getLong("sourcebillentry");
			String planBillNo = row.getString("planbillno");

			if (detailMap.containsKey(costobjectId)) {
				resultVo = detailMap.get(costobjectId);
				resultVo.setProFinQty(proFinQty.add(resultVo.getProFinQty()));
			} else {
				resultVo = new RealTimeResultFinalResultVO();
				detailMap.put(costobjectId, resultVo);

				resultVo.setMatUnitPrecision(row.getInteger("matunitprecision"));
				resultVo.setProductType(row.getString("producttype"));
				resultVo.setProductgroupId(row.getLong("productgroup"));
				resultVo.setOutsource(row.getBoolean("isoutsource"));
				resultVo.setMatId(row.getLong("material"));
				resultVo.setMatVerId(row.getLong("matversion"));
				resultVo.setMatAuxId(row.getLong("auxpty"));
				resultVo.setCloseStatus(row.getBoolean("closestatus"));
				resultVo.setProPlanQty(BigDecimalUtil.getOrZero(row.getBigDecimal("proPlanQty")));
				resultVo.setProFinQty(proFinQty);
				resultVo.setWeight(row.getBigDecimal("weight"));
				resultVo.setPdStartQty(BigDecimalUtil.getOrZero(row.getBigDecimal("pdStartQty")));
				resultVo.setPdStartAmt(BigDecimalUtil.getOrZero(row.getBigDecimal("pdStartAmt")));

				// 若非重算，查询历史结果数据
				if (!isReCalc) {
					resultVo.setPdEndQty(BigDecimalUtil.getOrZero(row.getBigDecimal("pdEndQty")));
					resultVo.setPdEndAmt(BigDecimalUtil.getOrZero(row.getBigDecimal("pdEndAmt")));
				}
			}
			// Every non-empty plan source entry on any row of the object is recorded along with
			// its plan bill number.
			if (!CadEmptyUtils.isEmpty(sourcebillentry)) {
				resultVo.getPlanSourceBillEntryIds().add(sourcebillentry);
				resultVo.getPlanSourceBillMap().put(sourcebillentry, planBillNo);
			}
			// Finished quantity is also kept per facted cost center. Example: rows (center 1, 3),
			// (center 2, 5) and (center 1, 4) give {1: 7, 2: 5}, while proFinQty totals 12. Rows
			// with an empty center only add to the total.
			Long factcostcenter = row.getLong("factedCostCenterId");
			if (!CadEmptyUtils.isEmpty(factcostcenter)) {
				if (resultVo.getCostcenterFinQtyMap() == null) {
					resultVo.setCostcenterFinQtyMap(Maps.newHashMapWithExpectedSize(2));
				}
				BigDecimal csProFinQty = BigDecimal.ZERO;
				if (resultVo.getCostcenterFinQtyMap().containsKey(factcostcenter)) {
					csProFinQty = resultVo.getCostcenterFinQtyMap().get(factcostcenter);
				}
				// 完工入库数量根据成本中心分组
				resultVo.getCostcenterFinQtyMap().put(factcostcenter, csProFinQty.add(proFinQty));
			}
		}
		// Second pass, run after every row has been seen, so closing status is judged on the
		// complete group.
		for (Map.Entry<Long, Map<Long, RealTimeResultFinalResultVO>> mainObjIdResultVoMap : resultMap
				.entrySet()) {
			Map<Long, RealTimeResultFinalResultVO> mainJoinSideResMap = mainObjIdResultVoMap.getValue();
			Long mainObjId = mainObjIdResultVoMap.getKey();
			// If the main object's own VO is closed and has no end-check quantity, each VO in its
			// group that still lacks one gets zero. Groups whose main object has no row of its own
			// are left as they are.
			RealTimeResultFinalResultVO mainResultVo = mainJoinSideResMap.get(mainObjId);
			// 主产品结案并且没有期末检验数量时，未设置的都设置为零
			if (mainResultVo != null && mainResultVo.getCloseStatus()
					&& mainResultVo.getPdEndCheckQty() == null) {
				for (Map.Entry<Long, RealTimeResultFinalResultVO> objIdResMap : mainJoinSideResMap.entrySet()) {
					RealTimeResultFinalResultVO resultVo = objIdResMap.getValue();
					if (resultVo.getPdEndCheckQty() == null) {
						resultVo.setPdEndCheckQty(BigDecimal.ZERO);
					}
				}
			}
		}
		return resultMap;
	}

	/**
	 * 分批核算
	 *
	 * @param calcCostObjectSet
	 * @param proallocstdMap
	 */
	private void actLevelBatchCalc(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet,
								   Map<String, String> proallocstdMap, String inventoryMode,
								   Set<String> secFields, int costobjBatsize) {

		// Logs the count of the whole set, not the batch.
		LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String
				.format(ResManager.loadKDString("计算开始，成本对象数量：%s", "RealTimeActCalcAction_3", "macc-aca-algox"),
						calcCostObjectSet.size()));

		// Example: 25,000 ids with batch size 10,000 are split by Lists.partition into 10,000,
		// 10,000 and 5,000. HashSet iteration order decides which ids share a batch. A set no
		// larger than the batch size runs once with the original set.
		if (calcCostObjectSet.size() > costobjBatsize) {

			List<List<Long>> splitLists = Lists.partition(new ArrayList<>(calcCostObjectSet), costobjBatsize);

			LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(
					ResManager.loadKDString("计算开始，共%1$s个成本对象数量，每批%2$s个，共%3$s批。",
							"RealTimeActCalcAction_50", "macc-aca-algox"),
					calcCostObjectSet.size(), costobjBatsize, splitLists.size()));

			for (List<Long> list : splitLists) {

				// Each batch is wrapped in a new HashSet and runs actLevelCalc with its own
				// session, result map and write-back. A later batch therefore does not see the
				// in-memory results of an earlier one.
				this.actLevelCalc(args, new HashSet<>(list), proallocstdMap, inventoryMode, secFields);
			}

		} else {
			this.actLevelCalc(args, calcCostObjectSet, proallocstdMap, inventoryMode, secFields);
		}

	}

	/**
	 * Costs one batch. It loads and joins DataSets into calcCostobjectFinalResultMap, which every
	 * reduce function of the AlgoX job then shares. The job chains carry-forward, in-cost,
	 * joint/side allocation, result save, per-entry inbound cost and the optional grade and
	 * conversion detail stages. After commit, it reads the inbound rows back and checks unit
	 * prices, then writes costs through the inventory service. Outside recalculation, source
	 * entries already present in this period's results are excluded at every load.
	 */
	private void actLevelCalc(RealTimeCostCalcArgs args, Set<Long> calcCostObjectSet,
							  Map<String, String> proallocstdMap, String inventoryMode,
							  Set<String> secFields) {

		// An empty batch returns before any query, session or log entry is created.
		if (CollectionUtils.isEmpty(calcCostObjectSet)) {
			return;
		}

		boolean isReCalc = args.getReCalc();
		String logUniqueKey = args.getGetLogUniqueKey();

		// Debug dumps for this batch are attached to the calc log id of the real-time result.
		RealTimeDebugInfoMsgHandler msgHander = new RealTimeDebugInfoMsgHandler(
				this.getResultManager().buildRealTimeResult().getCalcLogId());

		// 构建计算参数
		RealTimeCostCalcDataInputFactory datainputFactory = new RealTimeCostCalcDataInputFactory();

		// 通过传入的成本核算对象Set，构建成本核算对象拆分数据
		DataSet mainJoinSideCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(args.getOrgId(),
				calcCostObjectSet, new String[]{"C", "A", "B"});

		// This expanded id set covers the input objects plus those linked through rows of product
		// types C, A and B. Plan, finished-entry, source-id and close-status loads use it, while
		// final-result, allocation, prior-detail and inventory loads use only calcCostObjectSet.
		Set<Long> calcMainJoinSideCostObjectSet = datainputFactory.getLongIdSetFromDs(mainJoinSideCostobjectDs, "costObjectId", true);

		// 当成本核算对象和其所有主副产品成本核算对象个数不一致时，包含有联产品在当期进行核算。
		boolean isContainsJoinSide = false;
		// Example: 2 input main objects expand to 3 ids. That means a joint or side object is
		// present, and the RealTimeCarryNoMainDetailCalcFunction stage runs later.
		if (calcCostObjectSet.size() < calcMainJoinSideCostObjectSet.size()) {
			isContainsJoinSide = true;
		}

		DataSet mainJoinCostobjectCopyDs = null;
		// The copy stays null when no assembly cost center is configured; unionAddAssemblyCostDs
		// then skips the assembly query because it checks the same args set.
		Set<Long> assemblyCostCenterSet = args.getAssemblyCostCenterSet();
		if (!assemblyCostCenterSet.isEmpty()) {
			// A set containing 0 means no cost-center limit, so all C and A rows are kept.
			// Otherwise {11, 12} builds "11,12," and the trailing comma is cut, giving
			// "mainCostCenterId in(11,12) and producttype in('C','A')". copy() leaves the source
			// DataSet readable for the joins below.
			if (assemblyCostCenterSet.contains(0L)) {
				mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.copy().filter("producttype in('C','A')");
			} else {
				StringBuilder sb = new StringBuilder();
				for (Long costcenter : assemblyCostCenterSet) {
					sb.append(costcenter).append(",");
				}
				mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.copy()
						.filter("mainCostCenterId in("
								+ sb.toString().substring(0, sb.length() - 1)
								+ ") and producttype in('C','A')");
			}
		}

		DataSet bomMainJoinCostObjectDs = null;
		// Same rules as the assembly branch, applied to the BOM cost center set; this filtered
		// copy feeds unionAddBomCostDs.
		Set<Long> bomCostCenterSet = args.getBomCostCenterSet();
		if (!bomCostCenterSet.isEmpty()) {
			if (bomCostCenterSet.contains(0L)) {
				bomMainJoinCostObjectDs = mainJoinSideCostobjectDs.copy().filter("producttype in('C','A')");
			} else {
				StringBuilder sb = new StringBuilder();
				for (Long costcenter : bomCostCenterSet) {
					sb.append(costcenter).append(",");
				}
				bomMainJoinCostObjectDs = mainJoinSideCostobjectDs.copy()
						.filter("mainCostCenterId in("
								+ sb.substring(0, sb.length() - 1)
								+ ") and producttype in('C','A')");
			}
		}


		// 查询计算结果单来源单据
		DataSet calcResultSourceIdDs = datainputFactory.buildCalcResultSourceIdDataSet(args,
				calcMainJoinSideCostObjectSet);

		// 计划产量归集
		LogUtils.logInfo(logUniqueKey, logger,
				ResManager.loadKDString("【计划产量归集单】开始", "RealTimeActCalcAction_5", "macc-aca-algox"));
		// Elapsed times in these logs are milliseconds.
		long start = System.currentTimeMillis();
		DataSet plannedDataSet = datainputFactory.buildPlannedoutputDataSet(args, calcMainJoinSideCostObjectSet);
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("【计划产量归集单】结束%s",
						"RealTimeActCalcAction_6", "macc-aca-algox"),
				(System.currentTimeMillis() - start)));

		LogUtils.logInfo(logUniqueKey, logger,
				ResManager.loadKDString("【完工入库归集单】开始", "RealTimeActCalcAction_8", "macc-aca-algox"));
		start = System.currentTimeMillis();
		// The secondary grade fields are loaded with the finished entries so they can be selected
		// in the final join with the sub-element costs.
		DataSet factnedDataSet = datainputFactory.buildFactnedoutputDataSet(args, calcMainJoinSideCostObjectSet,
				secFields);
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("【完工入库归集单】结束%s",
						"RealTimeActCalcAction_9", "macc-aca-algox"),
				(System.currentTimeMillis() - start)));

		// Outside recalculation, this is an anti-join: a left join against the source ids of this
		// period's existing results, keeping only unmatched rows (null or 0). Example: plan entry
		// 501 already costed joins to plansrcbillentry 501 and is dropped, while entry 502 finds
		// no match, stays null and is kept. distinct removes copies made when one source id
		// matches several result rows. copy() keeps calcResultSourceIdDs readable for the later
		// material and fee joins.
		if (!isReCalc) {
			// 排除本期已存在计算结果的数据（计划产量归集单）
			plannedDataSet = plannedDataSet.leftJoin(calcResultSourceIdDs.copy()).on("costObjectId", "costObjectId")
					.on("sourcebillentry", "plansrcbillentry")
					.select(plannedDataSet.getRowMeta().getFieldNames(),
							new String[]{"plansrcbillentry"})
					.finish();

			plannedDataSet = plannedDataSet.filter("plansrcbillentry is null or plansrcbillentry = 0")
					.distinct();

			// 排除本期已存在计算结果的数据（完工入库归集单）
			factnedDataSet = factnedDataSet.leftJoin(calcResultSourceIdDs.copy()).on("costObjectId", "costObjectId")
					.on("srcEntryId", "sourcebillentry")
					.select(factnedDataSet.getRowMeta().getFieldNames(), new String[]{"sourcebillentry"})
					.finish();

			factnedDataSet = factnedDataSet.filter("sourcebillentry is null or sourcebillentry = 0")
					.distinct();

		}

		// Debug dumps run only when a debug column value is set, and they do not alter the data
		// passed on.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(factnedDataSet, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%s:完工入库归集数据：",
							"RealTimeActCalcAction_10", "macc-aca-algox"), logUniqueKey),
					msgHander);
		}

		// An ungrouped copy is kept because sourcebillentry and planbillno must be joined per plan
		// source. The grouped set gives totals of proPlanQty and proFinQty per cost center and
		// object.
		DataSet origPlannedDataSet = plannedDataSet.copy();
		// 按照成本中心，成本对象分组（提取单据数量是循环冗余的数据）
		plannedDataSet = plannedDataSet.groupBy(new String[]{"costCenterId", "costObjectId"})
				.sum("proPlanQty").sum("proFinQty")
				.finish();

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(plannedDataSet, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%s::计划产量归集数据：",
							"RealTimeActCalcAction_7", "macc-aca-algox"), logUniqueKey),
					msgHander);
		}

		// 获取本期的实时成本核算结果
		LogUtils.logInfo(logUniqueKey, logger,
				String.format(ResManager.loadKDString("【计算结果单-最终结果项】开始", "RealTimeActCalcAction_11",
						"macc-aca-algox")));
		start = System.currentTimeMillis();
		// Prior final results supply the opening pdStartQty and pdStartAmt joined further down;
		// the query uses only the batch's input objects.
		DataSet preFinalDataSet = datainputFactory.buildFinalPreCalcResultDataSet(args, calcCostObjectSet);
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("【计算结果单-最终结果项】结束%s",
						"RealTimeActCalcAction_12", "macc-aca-algox"),
				(System.currentTimeMillis() - start)));

		// 若非重算，查询历史最终结果项数据
		if (!isReCalc) {
			// Only outside recalculation, adding the pdEndQty and pdEndAmt columns that
			// getCalcCompResultMap reads.
			DataSet finalDataSet = datainputFactory.buildFinalCalcResultDataSet(args, calcCostObjectSet);
			mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(finalDataSet)
					.on("costObjectId", "costObjectId")
					.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
							new String[]{"pdEndQty", "pdEndAmt"})
					.finish();
		}

		// Each join here is a left join, so every cost object row survives even without plan,
		// finished or prior data. Missing values arrive as null and are turned to zero in
		// getCalcCompResultMap.
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(plannedDataSet)
				.on("costObjectId", "costObjectId").select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[]{"proPlanQty"})
				.finish();

		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(origPlannedDataSet)
				.on("costObjectId", "costObjectId").select(
						mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[]{"sourcebillentry", "planbillno"})
				.finish();

		// 关联期初数
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(preFinalDataSet)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[]{"pdStartQty", "pdStartAmt"})
				.finish();

		// 表头信息回填
		DataSet factnedCostobjectDs = factnedDataSet.copy()
				.groupBy(new String[]{"factedCostCenterId", "costObjectId"})
				.sum("proFinQty")
				.finish();
		// Finished entries are first summed per facted cost center and object. Each object
		// therefore gains one row per facted center, and getCalcCompResultMap splits finished
		// quantity on those rows.
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(factnedCostobjectDs)
				.on("costObjectId", "costObjectId").select(
						mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[]{"factedCostCenterId", "proFinQty"})
				.finish();

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(mainJoinSideCostobjectDs, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%s:期末在产品盘点数据：",
							"RealTimeActCalcAction_13", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		// 获取是否结案
		DataSet closeStatusDs = datainputFactory.buildCloseStatus(args, calcMainJoinSideCostObjectSet);

		// Close status is the last column joined before the VO map is built, and
		// getCalcCompResultMap reads every column added above.
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(closeStatusDs)
				.on("costObjectId", "costObjectId").select(
						mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[]{"closestatus"})
				.finish();

		//主副产品都参与计算的剩余结点字段赋值
		Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap =
				getCalcCompResultMap(mainJoinSideCostobjectDs, calcCostObjectSet, isReCalc);

		// 打印排查信息-主完工归集信息
		printDebugCostObjectInfo(args, calcCostobjectFinalResultMap, msgHander);

		// 构建材料耗用分配单
		LogUtils.logInfo(logUniqueKey, logger,
				ResManager.loadKDString("【材料耗用分配】开始", "RealTimeActCalcAction_14", "macc-aca-algox"));
		start = System.currentTimeMillis();
		// Material allocation is loaded for this batch's input objects only.
		DataSet matAllocDataSet = datainputFactory.buildMaterialAllocDataSet(args, calcCostObjectSet);

		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("【材料耗用分配】结束%s",
						"RealTimeActCalcAction_15", "macc-aca-algox"),
				(System.currentTimeMillis() - start)));

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(matAllocDataSet, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%s:材料耗用归集数据：",
							"RealTimeActCalcAction_16", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		// 制造费用分配单(本期)
		LogUtils.logInfo(logUniqueKey, logger,
				ResManager.loadKDString("【制造费用分配】开始", "RealTimeActCalcAction_17", "macc-aca-algox"));
		start = System.currentTimeMillis();

		// Manufacturing fee allocation covers the same objects as material allocation, and the two
		// are unioned below.
		DataSet mfgAllocDataSet = datainputFactory.buildMfgFeeAllocDataSet(args, calcCostObjectSet);

		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("【制造费用分配】结束%s",
						"RealTimeActCalcAction_18", "macc-aca-algox"),
				(System.currentTimeMillis() - start)));

		// 获取上期的实时成本核算结果
		LogUtils.logInfo(logUniqueKey, logger,
				String.format(ResManager.loadKDString("【上期计算结果单-明细项】开始", "RealTimeActCalcAction_47",
						"macc-aca-algox")));
		start = System.currentTimeMillis();
		// Previous-period detail rows become opening detail in the union below.
		DataSet preDetailDataSet = datainputFactory.buildDetailPreCalcResultDataSet(args, calcCostObjectSet);
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("【上期计算结果单-明细项】结束%s",
						"RealTimeActCalcAction_48", "macc-aca-algox"),
				(System.currentTimeMillis() - start)));
		// Outside recalculation, previous-period detail is dropped for any object that already has
		// a result this period, using an anti-join on pdcostObjectId. Such an object's opening
		// comes instead from its final-result detail, added after the allocation union. The helper
		// column is removed so it does not reach that union.
		if (!isReCalc) {
			// 查询本期是否已经初始化过
			DataSet costObjectDs = datainputFactory.buildCalcResultCostObjectDataSet(args, calcCostObjectSet);
			preDetailDataSet = preDetailDataSet.leftJoin(costObjectDs)
					.on("costObjectId", "pdcostObjectId")
					.select(preDetailDataSet.getRowMeta().getFieldNames(), new String[]{"pdcostObjectId"})
					.finish();
			preDetailDataSet = preDetailDataSet.filter("pdcostObjectId is null or pdcostObjectId = 0");
			preDetailDataSet = preDetailDataSet.removeFields(new String[]{"pdcostObjectId"});

		}

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(preDetailDataSet, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%s:期初明细项数据：",
									"RealTimeActCalcAction_49", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(mfgAllocDataSet, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%s:制造费用归集数据：",
							"RealTimeActCalcAction_19", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		// 根据历史归集单，标识已经在本期参与计算的单据（材料耗用分配单、制造费用分配单）
		if (!isReCalc) {
			// 排除本期已存在计算结果的数据（材料耗用分配单）
			matAllocDataSet = matAllocDataSet.leftJoin(calcResultSourceIdDs.copy()).on("costObjectId", "costObjectId")
					.on("srcbillentryid", "srcbillentry")
					.select(matAllocDataSet.getRowMeta().getFieldNames(),
							new String[]{"srcbillentry"})
					.finish();
			// Material rows whose source entry already sits in a result this period are dropped,
			// the same way as for plan and finished entries.
			matAllocDataSet = matAllocDataSet.filter("srcbillentry is null or srcbillentry = 0")
					.distinct();
			// 排除本期已存在计算结果的数据（制造费用分配单）
			mfgAllocDataSet = mfgAllocDataSet.leftJoin(calcResultSourceIdDs).on("costObjectId", "costObjectId")
					.on("srcbillentryid", "srcbillentry")
					.select(mfgAllocDataSet.getRowMeta().getFieldNames(),
							new String[]{"srcbillentry"})
					.finish();
			// Same filter for fee rows. The fee join is the last read of calcResultSourceIdDs, so
			// it uses that DataSet directly, without copy.
			mfgAllocDataSet = mfgAllocDataSet.filter("srcbillentry is null or srcbillentry = 0")
					.distinct();
		}

		// Filled by getFactProductInfo from a copy of factnedDataSet; the original stays readable
		// for the AlgoX input further down.
		Set<Long> sideProductIds = Sets.newHashSetWithExpectedSize(20);
		Set<Long> productGroupIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> gradeGroupIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> factnedMainJoinEntryIds = Sets.newHashSetWithExpectedSize(16);

		DataSet tmpFactnedDataSet = factnedDataSet.copy();
		// 获取副产品、产品组信息
		this.getFactProductInfo(args, tmpFactnedDataSet, sideProductIds, productGroupIds,
				gradeGroupIds,
				factnedMainJoinEntryIds);

		// 查询等价系数
		Map<String, BigDecimal> equivalentMap = datainputFactory.getEquivalentMap(args, calcCostObjectSet, msgHander);

		// 查询联副产品相关分配标准
		Map<String, BigDecimal[]> weightMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, String> allocTypeMap = Maps.newHashMapWithExpectedSize(16);
		// Weights and allocation types are loaded only if some product group id was collected.
		// Both maps are shared by the in-cost and joint/side allocation reduce functions.
		if (!productGroupIds.isEmpty()) {
			datainputFactory.buildMainJoinGroupMap(args, productGroupIds, weightMap, allocTypeMap);
		}

		// 查询副产品价格
		Map<String, List<ProextraPriceVo>> proextraPriceMap = null;
		// With no side products an empty map is used, so every consumer receives a non-null price
		// map.
		if (!sideProductIds.isEmpty()) {
			proextraPriceMap = datainputFactory.buildProextraPriceDataSet(args, sideProductIds);
		} else {
			proextraPriceMap = Maps.newHashMapWithExpectedSize(1);
		}

		// One AlgoX session per batch. Calls up to commit only declare the job graph of inputs,
		// joins, groups and outputs; it runs at commit.
		JobSession session = AlgoX
				.createSession(ALGOKEY_PRE + "levelCalc");

		//首先只组织本期录入或者上期的数据。然后再结合组件清单和bom逻辑，完工入库单来看是否需要补充

		// 上期明细项
		DataSetX preDetailDataSetX = session.fromInput(new DataSetInput(preDetailDataSet));

		// 材料耗用分配
		DataSetX matAllocDataSetX = session.fromInput(new DataSetInput(matAllocDataSet));
		// 制造费用分配
		DataSetX mfgAllocDataSetX = session.fromInput(new DataSetInput(mfgAllocDataSet));

		// 分配单
		DataSetX detailDataSetX = DataSetXHelper
				.unionIfRowDiffStrDefaultEmpty(matAllocDataSetX, mfgAllocDataSetX);

		// 统一附加字段
		detailDataSetX = detailDataSetX
				.addFields(
						new Field[]{new Field("pdStartQty", DataType.BigDecimalType),
								new Field("pdStartAmt", DataType.BigDecimalType),
								new Field("finQty", DataType.BigDecimalType),
								new Field("finAmt", DataType.BigDecimalType),
								new Field("inQty", DataType.BigDecimalType),
								new Field("inAmt", DataType.BigDecimalType),
								new Field("rowtype", DataType.StringType)},
						new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
								BigDecimal.ZERO, BigDecimal.ZERO, "0"});
		// 上期数据合入期初
		detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, preDetailDataSetX);

		// The allocation union gets zero opening, finished and inbound columns and rowtype "0"
		// before prior detail is merged in. Outside recalculation, this period's final-result
		// detail is also unioned in as opening, so an already-costed object continues from its
		// last end state.
		if (!isReCalc) {
			// 最终结果（期末）作为期初
			DataSet finalDetailDataSet = datainputFactory.buildFinalCalcResultDetailDataSet(args, calcCostObjectSet);

			DataSetX finalDetailDataSetX = session.fromInput(new DataSetInput(finalDetailDataSet));
			detailDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(detailDataSetX, finalDetailDataSetX);
		}

		// 分录相同的进行汇总
		detailDataSetX = detailDataSetX.groupBy(matAllocDataSetGroupByFields)
				.sum("pdStartQty")
				.sum("pdStartAmt")
				.sum("qty").sum("amount")
				.sum("finQty").sum("finAmt")
				.sum("inQty").sum("inAmt");

		// As with every logDataSetX call here, the returned DataSetX replaces the variable, so the
		// next stage chains from it.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%s:费用数据dataSetX：",
									"RealTimeActCalcAction_20",
									"macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}
		// 数据结果再与组件清单进行关联操作
		detailDataSetX = unionAddAssemblyCostDs(args, datainputFactory, mainJoinCostobjectCopyDs, session,
				detailDataSetX, msgHander);

		// 数据结果再与BOM设置进行关联
		detailDataSetX = unionAddBomCostDs(args, datainputFactory, bomMainJoinCostObjectDs, session, detailDataSetX, msgHander);

		// 结转计算
		detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
				.reduceGroup(new RealTimeCarryForwardCalcFunction(detailDataSetX.getRowMeta(), args,
						calcCostobjectFinalResultMap));

		// 暂估参数
		if (!StringUtils.isEmpty(inventoryMode)) {
			// 查询库存分配数据
			DataSet inventoryAllocDataSet = datainputFactory.buildInventoryAllocData(args, calcCostObjectSet);
			// Runs only when an inventory mode is set, joining inventValue on cost center and cost
			// object, sub-material to matId and sub-auxiliary to auxpty. Rows without a match keep
			// a null inventValue.
			DataSetX inventoryAllocDataSetX = session.fromInput(new DataSetInput(inventoryAllocDataSet));
			detailDataSetX = detailDataSetX.leftJoin(inventoryAllocDataSetX)
					.on("costCenterId", "costCenterId")
					.on("costObjectId", "costObjectId")
					.on("subMatId", "matId")
					.on("subMatAuxId", "auxpty")
					.select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{"inventValue"});
		}

		// 数据封装完毕，开始计算本期的物料成本(期初+本期分配数)
		detailDataSetX = detailDataSetX
				.addFields(new Field[]{new Field("mainCostObjectId", DataType.LongType),
								new Field("calcAmt", DataType.BigDecimalType)},
						new Object[]{0L, BigDecimal.ZERO});

		// Before this group, assembly stockqty/useqty and BOM unitQty have been joined in and
		// carry-forward has run per group. mainCostObjectId and calcAmt are added with zero
		// defaults so the row meta given to RealTimeInCostCalcFunction contains them. Each later
		// stage is built from the row meta of the stage before it.
		detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
				.reduceGroup(new RealTimeInCostCalcFunction(detailDataSetX.getRowMeta(), args,
						proallocstdMap,
						equivalentMap, calcCostobjectFinalResultMap, allocTypeMap, weightMap,
						inventoryMode, msgHander));

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%s:成本对象入库成本计算后dataSetX：",
									"RealTimeActCalcAction_21", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		// 重新封装字段，变成数据（主联副分摊后的数据）
		detailDataSetX = detailDataSetX.addFields(
				new Field[]{new Field("finTempQty", DataType.BigDecimalType)},
				new Object[]{BigDecimal.ZERO});
		// finTempQty starts at zero. Joint/side allocation then runs per cost center and object
		// with side-product prices, weights and allocation types.
		detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
				.reduceGroup(new RealTimeCalcJoinSideAllocFunction(detailDataSetX.getRowMeta(), args,
						proextraPriceMap,
						calcCostobjectFinalResultMap, allocTypeMap, weightMap, msgHander));

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%s:成本对象主联副分摊后dataSetX：",
									"RealTimeActCalcAction_22", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		// Regrouping by main object runs only when joint or side objects were found in this batch
		// (see the size check near the top).
		if (isContainsJoinSide) {
			detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId"})
					.reduceGroup(new RealTimeCarryNoMainDetailCalcFunction(detailDataSetX.getRowMeta(),
							calcCostobjectFinalResultMap));
		}

		// 组织计算结果
		DataSetX calcResultDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId"})
				.reduceGroup(new RealTimeCalcResultSaveFunction(detailDataSetX.getRowMeta(), args,
						calcCostobjectFinalResultMap));

		// The result-save branch forks from the joint/side output; the sub-element summary below
		// reads the same detailDataSetX.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcResultDataSetX = AcaDataSetXLogUtil.logDataSetX(calcResultDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%s:保存计算结果单后dataSetX：",
									"RealTimeActCalcAction_25", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		// 汇总子要素成本数据
		DataSetX calcSubElementCostDataSetX = detailDataSetX
				.groupBy(new String[]{"costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
						"mftOrderNo",
						/* 材料 */
						"matId", "matVerId", "matAuxId", "elementId", "subElementId", "outsourcetype"})
				.sum("finAmt").sum("calcAmt");
		// Sub-element costs are summed per main object, object, material and element keys and
		// tagged carrytype "A". conversionSubDetailProcess later keeps only rows with this tag.
		calcSubElementCostDataSetX = calcSubElementCostDataSetX.addFields(new Field[]{new Field("carrytype", DataType.StringType)}, new Object[]{"A"});

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcSubElementCostDataSetX = AcaDataSetXLogUtil.logDataSetX(calcSubElementCostDataSetX,
					args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%s:汇总子要素成本dataSetX：",
							"RealTimeActCalcAction_26",
							"macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}


		// 匹配关联对应到完工入库生成入库成本、关联完工入库生成源单ID
		DataSetX factnedDataSetX = session.fromInput(new DataSetInput(factnedDataSet));

		// Example: with secFields {f1, f2}, the string becomes "...,invtype,f1,f2", and split(",")
		// yields the right-side columns of the join. The order of the secondary fields follows Set
		// iteration.
		String selectField = "srcBillId,srcEntryId,proFinQty,factedCostCenterId,auxpty,invtype";
		if (secFields != null && !secFields.isEmpty()) {
			StringJoiner joiner = new StringJoiner(",");
			for (String secField : secFields) {
				joiner.add(secField);
			}
			String field = joiner.toString();
			selectField += "," + field;
		}

		// Inner join on costObjectId. Sub-element rows of objects with no finished-entry row drop
		// out, and each remaining row repeats once per finished entry of its object.
		DataSetX calcDataSetX = calcSubElementCostDataSetX.join(factnedDataSetX).on("costObjectId", "costObjectId")
				.select(calcSubElementCostDataSetX.getRowMeta().getFieldNames(),
						selectField.split(","));

		// Keeps only rows whose source entry id is positive.
		calcDataSetX = calcDataSetX.filter("srcEntryId>0");

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%s:子要素成本关联完工入库单dataSetX：",
							"RealTimeActCalcAction_27", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		// 计算每一个完工入库单的子要素成本
		calcDataSetX = calcDataSetX.addFields(new Field[]{new Field("cost", DataType.BigDecimalType)},
				new Object[]{BigDecimal.ZERO});
		// cost starts at zero for RealTimeInCalcFunction, which sees each sub-element group across
		// all of its finished-entry rows and the shared VO map.
		calcDataSetX = calcDataSetX
				.groupBy(new String[]{"costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
						"mftOrderNo",
						/* 材料 */
						"matId", "matVerId", "matAuxId", "elementId", "subElementId", "outsourcetype", "carrytype"})
				.reduceGroup(new RealTimeInCalcFunction(calcDataSetX.getRowMeta(), args, proextraPriceMap,
						calcCostobjectFinalResultMap));

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%s:计算完工入库单的子要素成本dataSetX：",
							"RealTimeActCalcAction_28", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		// 添加默认字段
		calcDataSetX = calcDataSetX.addFields(
				new Field[]{
						new Field("groupfield", DataType.StringType),
						new Field("groupcategoryid", DataType.LongType)
				}, new Object[]{"", 0L});

		// 等级品分摊数据处理
		if (!gradeGroupIds.isEmpty()) {
			// groupfield "" and groupcategoryid 0 were added to every row first, so rows skipped
			// by grade processing carry the same fields. negUnitPriceDeal later treats rows with
			// groupcategoryid 0 as candidates for the zero-cost tip.
			calcDataSetX = this.gradeProductProcess(args, datainputFactory, gradeGroupIds, calcDataSetX, factnedDataSetX,
					msgHander);
		}

		// 查询系统参数是否单据体展示明细
		DataSetX convSubDetailDataSetX = null;
		// Only when the conversion sub-detail parameter is on. This grouping keeps the
		// sub-material keys and sums finQty, finAmt and calcAmt, giving the detail joined in
		// conversionSubDetailProcess.
		if (args.getConversionsubdetail()) {
			// 材料耗用数据+期初数据
			DataSetX calcDetailDataSetX = detailDataSetX
					.groupBy(new String[]{"costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
							"mftOrderNo",
							/* 材料 */
							"matId", "matVerId", "matAuxId", "elementId", "subElementId",
							// 子要素
							"subMatId", "subMatVerId", "subMatAuxId", "subResourceId",
							"subMatUnitPrecision", "outsourcetype"})
					.sum("finQty").sum("finAmt")
					.sum("calcAmt");

			if (StringUtils.isNotEmpty(args.getDebugColVal())) {
				calcDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDetailDataSetX, args.getDebugColName(),
						args.getDebugColVal(), String.format(
								ResManager.loadKDString("%s:缓存第1页签数据dataSetX：",
										"RealTimeActCalcAction_29", "macc-aca-algox"),
								logUniqueKey),
						msgHander);
			}

			convSubDetailDataSetX = this.conversionSubDetailProcess(args, datainputFactory, session, calcDataSetX,
					calcDetailDataSetX, msgHander);
		}

		// The output id is captured before commit because session.readDataSet needs it once the
		// job has run.
		DataSetOutput resultSet = new DataSetOutput(calcDataSetX.getRowMeta());
		String resultId = resultSet.getId();
		calcDataSetX.output(resultSet);

		// 单据体明细输出
		DataSetOutput convSubDetailResultSet = null;
		// The sub-detail output is registered only when the parameter is on and the branch was
		// built.
		if (args.getConversionsubdetail() && convSubDetailDataSetX != null) {
			convSubDetailResultSet = new DataSetOutput(convSubDetailDataSetX.getRowMeta());
			convSubDetailDataSetX.output(convSubDetailResultSet);
		}

		// The rows of calcResultDataSetX are not read back. Giving that branch an IgnoreOutput
		// still makes it part of the committed job, so RealTimeCalcResultSaveFunction runs.
		calcResultDataSetX.output(new IgnoreOutput());

		try {
			LogUtils.logInfo(logUniqueKey, logger,
					ResManager.loadKDString("【实时成本计算-algox】开始", "RealTimeActCalcAction_30", "macc-aca-algox"));
			start = System.currentTimeMillis();
			// Blocks for at most 10 hours. A failure is logged and rethrown, which stops this
			// batch and the remaining ones before any cost write-back.
			session.commit(10, TimeUnit.HOURS);
			LogUtils.logInfo(logUniqueKey, logger, String.format(
					ResManager.loadKDString("【实时成本计算-algox】结束，耗时：%s",
							"RealTimeActCalcAction_31", "macc-aca-algox"),
					(System.currentTimeMillis() - start)));
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}

		// Inbound cost rows per finished entry and sub-element, as produced by the stages above.
		DataSet calcInDataSet = session.readDataSet(resultId);

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(calcInDataSet, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%s:入库核算的数据：",
							"RealTimeActCalcAction_32", "macc-aca-algox"),
							logUniqueKey),
					msgHander);
		}

		// 查询计算结果单成本核算对象关联的计算结果
		Map<String, DynamicObject> calcResultMap = datainputFactory.buildCalcResultIdMap(args, calcCostObjectSet);

		// 用于存储已回写的完工入库单分录id
		Set<Long> hasUpdateFactedEntryIds = Sets.newHashSetWithExpectedSize(10);

		// hasUpdateFactedEntryIds is handed in empty, and factedZeroCostRecordUpdateService later
		// subtracts its contents from factnedMainJoinEntryIds. copy() keeps calcInDataSet readable
		// for negUnitPriceDeal.
		Map<String, Object> paramResult = datainputFactory.buildCalcInCostParam(args, calcInDataSet.copy(),
				calcResultMap, hasUpdateFactedEntryIds);
		// 构建计算结果单单据体数据
		if (args.getConversionsubdetail() && convSubDetailResultSet != null) {
			// Conversion detail rows read back after commit are passed along with the same
			// calcResultMap.
			datainputFactory
					.buildCalcConversionDetail(session.readDataSet(convSubDetailResultSet.getId()), calcResultMap);
		}

		// 回填当期入库的成本数据
		List<Map<String, Object>> calcParamList = (List<Map<String, Object>>) paramResult.get("calcParamList");

		// The price check runs after the write-back parameters are built but before any write. On
		// a negative unit price this batch returns, so neither the cost update nor the zero-cost
		// pass runs. Later batches and the success totals in doExecute still proceed.
		boolean isnegUnitPrice = this.negUnitPriceDeal(args, datainputFactory, calcInDataSet, msgHander);
		// 负单价不回传
		if (isnegUnitPrice) {
			return;

		}

		// Costs are written first. The zero-cost pass then covers only the finished entries that
		// this write did not include.
		this.calculatCostRecordCostUpdateService(calcParamList);

		// 将完工入库单成本为0的进行更新为0，入库面板中进行零成本入库
		this.factedZeroCostRecordUpdateService(args, datainputFactory, factnedMainJoinEntryIds, hasUpdateFactedEntryIds);

	}

	/**
	 * Adds stockqty and useqty to every detail row. When assembly cost centers are set and the
	 * factory returns a DataSet, the values come from a left join on cost object, sub-material and
	 * sub-auxiliary. Otherwise both columns are added as zero, so later stages always find them.
	 */
	private DataSetX unionAddAssemblyCostDs(RealTimeCostCalcArgs args,
											RealTimeCostCalcDataInputFactory datainputFactory,
											DataSet mainJoinCostobjectCopyDs, JobSession session,
											DataSetX detailDataSetX,
											RealTimeDebugInfoMsgHandler msgHander) {

		// 查询组件清单并和其它费用再一起汇总
		boolean isAddStockField = true;
		if (!args.getAssemblyCostCenterSet().isEmpty()) {
			DataSet assemblyDataSet = datainputFactory.buildAssemblyDataSet(args, mainJoinCostobjectCopyDs);

			// Only a null DataSet counts as "no data" here; an empty DataSet still takes the join
			// path.
			if (assemblyDataSet != null) {
				isAddStockField = false;

				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					AcaDataSetXLogUtil.logDataSet(assemblyDataSet, args.getDebugColName(), args.getDebugColVal(),
							String.format(ResManager.loadKDString("%s:组件清单数据：",
									"RealTimeActCalcAction_33", "macc-aca-algox"),
									args.getGetLogUniqueKey()),
							msgHander);
				}

				DataSetX assemblyDataSetX = session.fromInput(new DataSetInput(assemblyDataSet));

				// This is a left join, so detail rows without an assembly match keep null stockqty
				// and useqty rather than zero.
				detailDataSetX = detailDataSetX.leftJoin(assemblyDataSetX).on("costObjectId", "costObjectId")
						.on("subMatId", "subMaterialId").on("subMatAuxId", "subauxpty")
						.select(detailDataSetX.getRowMeta().getFieldNames(),
								new String[]{"stockqty", "useqty"});

				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
							args.getDebugColVal(), String.format(
									ResManager.loadKDString("%s:组件清单数据：",
											"RealTimeActCalcAction_33", "macc-aca-algox"),
									args.getGetLogUniqueKey()),
							msgHander);
				}
			}
		}
		// This runs when no assembly centers are set or the query returned null.
		if (isAddStockField) {

			detailDataSetX = detailDataSetX
					.addFields(new Field[]{new Field("stockqty", DataType.BigDecimalType),
									new Field("useqty", DataType.BigDecimalType)},
							new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

		}
		return detailDataSetX;
	}

	/**
	 * Adds unitQty the same way for BOM settings, joined on cost object, sub-material,
	 * sub-auxiliary and sub-element.
	 */
	private DataSetX unionAddBomCostDs(RealTimeCostCalcArgs args,
									   RealTimeCostCalcDataInputFactory datainputFactory,
									   DataSet bomMainJoinCostObjectDs,
									   JobSession session,
									   DataSetX detailDataSetX,
									   RealTimeDebugInfoMsgHandler msgHander) {
		// BOM设置的处理
		boolean addBomField = true;
		if (!args.getBomCostCenterSet().isEmpty()) {
			DataSet bomDataSet = datainputFactory.buildBomSettingDataSet(args, bomMainJoinCostObjectDs);
			// Unlike the assembly case, an empty DataSet here also falls back to the zero column.
			if (bomDataSet != null && !bomDataSet.isEmpty()) {
				addBomField = false;

				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					AcaDataSetXLogUtil.logDataSet(bomDataSet, args.getDebugColName(), args.getDebugColVal(),
							String.format(ResManager.loadKDString("%s:Bom设置数据：",
									"RealTimeActCalcAction_34", "macc-aca-algox"),
									args.getGetLogUniqueKey()),
							msgHander);
				}
				DataSetX bomDataSetX = session.fromInput(new DataSetInput(bomDataSet));

				// Unmatched detail rows keep a null unitQty after this left join.
				detailDataSetX = detailDataSetX.leftJoin(bomDataSetX).on("costObjectId", "costObjectId")
						.on("subMatId", "subMaterialId").on("subMatAuxId", "subauxpty").on("subElementId", "subelement")
						.select(detailDataSetX.getRowMeta().getFieldNames(),
								new String[]{"unitQty"});


				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
							args.getDebugColVal(), String.format(
									ResManager.loadKDString("%s:Bom设置数据：",
											"RealTimeActCalcAction_34", "macc-aca-algox"),
									args.getGetLogUniqueKey()),
							msgHander);
				}
			}

		}
		// Zero unitQty for all rows when there are no BOM centers or no BOM data.
		if (addBomField) {
			detailDataSetX = detailDataSetX.addFields(
					new Field[]{new Field("unitQty", DataType.BigDecimalType)},
					new Object[]{BigDecimal.ZERO});
		}

		return detailDataSetX;
	}


	/**
	 * Fills the four caller-owned sets in one pass over the copy it receives, so the caller must
	 * hand in a DataSet it no longer needs.
	 */
	private void getFactProductInfo(RealTimeCostCalcArgs args,
									DataSet tmpFactnedDataSet,
									Set<Long> sideProductIds,
									Set<Long> productGroupIds,
									Set<Long> gradeGroupIds,
									Set<Long> factnedMainJoinEntryIds) {
		// Every row adds its srcEntryId and groupId, whatever the product type or group value.
		// Only product type "B" adds its matId to the side products, and only a non-empty
		// gradeprodgroup adds a grade group.
		for (Row row : tmpFactnedDataSet) {

			// 收集副产品id
			String productType = row.getString("productType");
			Long matId = row.getLong("matId");
			if ("B".equals(productType)) {
				sideProductIds.add(matId);
			}
			// 收集联副入库源单分录，处理零成本时使用
			factnedMainJoinEntryIds.add(row.getLong("srcEntryId"));

			// 收集入库单物料关联的联产品产品组信息
			productGroupIds.add(row.getLong("groupId"));

			// 收集入库单物料关联的等级品产品组信息
			Long gradeProdGroup = row.getLong("gradeprodgroup");
			if (!CadEmptyUtils.isEmpty(gradeProdGroup)) {
				gradeGroupIds.add(gradeProdGroup);

			}
		}
		// The collected ids are logged only in debug mode.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					ResManager.loadKDString("副产品ID合计:", "RealTimeActCalcAction_35", "macc-aca-algox"),
					sideProductIds);
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					ResManager.loadKDString("产品组ID合计:", "RealTimeActCalcAction_36", "macc-aca-algox"),
					productGroupIds);
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					ResManager.loadKDString("等级品产品组ID合计:", "RealTimeActCalcAction_37", "macc-aca-algox"),
					gradeGroupIds);
		}
	}

	/**
	 * Dumps the VO map of one main cost object to the debug handler. It acts only when the debug
	 * column is costObjectId or mainCostObjectId, and the debug value is looked up as a main
	 * object key.
	 */
	private void printDebugCostObjectInfo(RealTimeCostCalcArgs args,
										  Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap,
										  RealTimeDebugInfoMsgHandler msgHander) {
		if (StringUtils.isNotEmpty(args.getDebugColVal())
				&& ("costObjectId".equals(args.getDebugColName()) || "mainCostObjectId"
				.equals(args.getDebugColName()))) {
			try {
				// A debug value that is not a number throws here; the catch only logs it, so
				// calculation goes on.
				Long costobjectId = Long.valueOf(args.getDebugColVal());
				Map<Long, RealTimeResultFinalResultVO> detailsMap = calcCostobjectFinalResultMap.get(costobjectId);

				if (detailsMap != null) {
					if (msgHander != null) {
						msgHander.dealInfoMsg("\r\nAcaResultFinalResult-" + detailsMap);
					}
				}

			} catch (Exception ex) {
				logger.error("类型转换失败", ex);
				logger.info("实时成本计算-long类型转换问题，不需要关注");
			}
		}
	}

	/**
	 * 将成本为零的完工数据回写为0
	 *
	 * @param args
	 * @param datainputFactory
	 * @param factnedMainJoinEntryIds
	 * @param hasUpdateFactedEntryIds
	 */
	private void factedZeroCostRecordUpdateService(RealTimeCostCalcArgs args,
												   RealTimeCostCalcDataInputFactory datainputFactory,
												   Set<Long> factnedMainJoinEntryIds,
												   Set<Long> hasUpdateFactedEntryIds) {
		// Writes zero cost for finished entries of this batch that received no cost. The default
		// sub-element is loaded first because every zero-cost line is booked to it; without one,
		// nothing is written.
		setDefaultElementId(args);

		if (args.getDefaultSubElementId() == 0) {
			return;
		}

		// Removing the ids already written by the main cost update leaves only the uncosted
		// entries.
		factnedMainJoinEntryIds.removeAll(hasUpdateFactedEntryIds);

		if (factnedMainJoinEntryIds.isEmpty()) {
			return;
		}

		DataSet factedDs = datainputFactory.buildFactnedoutputInEntryIdDs(args, factnedMainJoinEntryIds);

		// Side-product entries are summed per cost object. Any object with a non-zero finished
		// total blocks the whole zero-cost pass. Example: side object 9 with entries of 2 and -2
		// sums to 0 and does not block.
		DataSet sideFactedDs = factedDs.copy().filter("productType='B'").groupBy(new String[]{"costObjectId"})
				.sum("proFinQty").finish().filter("proFinQty<>0");

		// Errors are written per cost center with each blocked object's number. factedDs is
		// closed, and the method returns without writing zero cost for any entry.
		if (!sideFactedDs.isEmpty()) {
			// 存在无法回写的副产品完工数据，记录提示
			Set<Long> errCostObjectIds = Sets.newHashSetWithExpectedSize(16);
			for (Row row : sideFactedDs) {
				errCostObjectIds.add(row.getLong("costObjectId"));
			}

			Map<Long, Set<String>> costcenterCostobjectMap = datainputFactory.buildCostObjectNumberSet(errCostObjectIds);

			if (!costcenterCostobjectMap.isEmpty()) {
				for (Map.Entry<Long, Set<String>> entry : costcenterCostobjectMap.entrySet()) {
					List<String> errorInfos = new ArrayList<>(10);
					for (String costobjectNum : entry.getValue()) {
						String errorMsg = String.format(ResManager.loadKDString(
										"副产品成本核算对象：%s，有完工入库单，无投入费用，不能进行入库成本更新。",
										"RealTimeActCalcAction_38", "macc-aca-algox"),
								costobjectNum);
						errorInfos.add(errorMsg);
					}
					RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), entry.getKey(),
							errorInfos, RealTimeCalcFunctionHelper.CALC_CHECK_STATUS_ERROR);
				}
			}
			factedDs.close();

			return;
		}

		// 存在需要回写的完工入库分录，下推零成本入库
		String insertSql = "insert into t_aca_rtresultinventry(fid,fentryid,fsourcebillid,fsourcebillentryid,"
				+ "finvcostobjectid,finvproducttype,finventorysubeleid,finventoryqty,finventoryamount"
				+ ") values(?,?,?,?,?,?,?,?,?)";

		// The message names the object by costObjectName; one warning per object and cost center
		// is collected below.
		String msgFormat = ResManager.loadKDString("成本对象“%s”，未进行入库成本更新，进行零成本入库。",
				"RealTimeActCalcAction_39", "macc-aca-algox");

		// 排除副产品成本核算对象
		factedDs = factedDs.filter("productType<>'B'");

		// Result document ids are looked up only for the non-side objects that remain.
		Set<Long> calcobjectSet = datainputFactory.getLongIdSetFromDs(factedDs, "costObjectId", true);
		Map<Long, Long> costobjectResultIdMap = datainputFactory.buildCostobjectResultIdMap(args, calcobjectSet);

		Map<Long, List<Map<String, Object>>> listMap = Maps.newHashMapWithExpectedSize(16);

		// 组织入库回写参数
		List<Object[]> entryIds = new ArrayList<>();
		Map<Long, Set<String>> errorInfos = Maps.newHashMapWithExpectedSize(10);

		// For each remaining entry, one cost line of zero is built on the default sub-element. If
		// an entry id appears on several rows, the later row replaces the earlier list.
		for (Row row : factedDs) {
			Long entryId = row.getLong("srcEntryId");
			Long costObjectId = row.getLong("costObjectId");
			Long costcenter = row.getLong("costcenter");
			String costOjbectName = row.getString("costObjectName");

			Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
			map.put("outsourcetype", "");
			// 子要素
			map.put("costsubelement", args.getDefaultSubElementId());
			map.put("cost", BigDecimal.ZERO);

			List<Map<String, Object>> list = Lists.newArrayList();
			list.add(map);
			// 库存更新时需要按照完工入库单分录汇总
			listMap.put(entryId, list);

			// 成本核算结果单分录中对应数据
			Long calcResultId = costobjectResultIdMap.get(costObjectId);

			// An inventory entry row in the result document is inserted only when the object has a
			// result document this period. Its amount is zero, and its quantity is the entry's
			// proFinQty.
			if (calcResultId != null) {
				entryIds.add(new Object[]{calcResultId, ID.genLongId(), row.getLong("srcBillId"),
						entryId, costObjectId, row.getString("productType"),
						args.getDefaultSubElementId(), row.getBigDecimal("proFinQty"), BigDecimal.ZERO});
			}

			// Warnings are grouped by cost center; the Set removes repeated messages for the same
			// object.
			Set<String> errorInfo = errorInfos.computeIfAbsent(costcenter, t -> Sets.newHashSetWithExpectedSize(5));

			errorInfo.add(String.format(msgFormat, costOjbectName));
		}

		// One parameter map per finished entry, carrying the cost account and its zero cost lines,
		// matching the shape used by the main write-back.
		List<Map<String, Object>> calcParamList = Lists.newArrayListWithExpectedSize(16);
		for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : listMap.entrySet()) {
			Long srcEntryId = mapEntry.getKey();
			List<Map<String, Object>> list = mapEntry.getValue();

			Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);

			map.put("costaccount", args.getCostAccountId());
			map.put("bizbillentryid", srcEntryId);// 完工入库单分录
			map.put("costinfo", list);
			calcParamList.add(map);
		}

		// The zero cost goes to the inventory service first. If that call fails it throws, so the
		// inventory entry rows and warnings below are not written.
		this.calculatCostRecordCostUpdateService(calcParamList);

		ActCalcHelper.doExecuteBatch(entryIds, new DBRoute("cal"), insertSql);

		for (Map.Entry<Long, Set<String>> entry : errorInfos.entrySet()) {
			RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), entry.getKey(),
					new ArrayList(entry.getValue()), RealTimeCalcFunctionHelper.CALC_CHECK_STATUS_WARN);
		}
	}

	/**
	 * 获取默认的子要素
	 *
	 * @param args
	 */
	public static void setDefaultElementId(RealTimeCostCalcArgs args) {
		// Loads the default only once per args. The filter takes sub-elements of type "001"
		// flagged as default, and the first one loaded wins.
		if (CadEmptyUtils.isEmpty(args.getDefaultSubElementId())) {
			QFilter eleFilter = new QFilter("type", "=", "001");
			eleFilter.and("defaultvalue", "=", Boolean.TRUE);

			DynamicObject[] dyo = BusinessDataServiceHelper.load("cad_subelement", "id",
					eleFilter.toArray());

			// When no such sub-element exists, the id stays unset, and
			// factedZeroCostRecordUpdateService then skips its work.
			if (dyo != null && dyo.length > 0) {
				args.setDefaultSubElementId(dyo[0].getLong("id"));
			}
		}

	}

	private boolean negUnitPriceDeal(RealTimeCostCalcArgs args, RealTimeCostCalcDataInputFactory datainputFactory,
									 DataSet calcInDataSet, RealTimeDebugInfoMsgHandler msgHander) {
		// Per finished entry, cost is summed and proFinQty is taken as max because the rows of one
		// entry repeat the same finished quantity. The unit price is cost divided by quantity.
		// Example: costs -12 and 2 on an entry of 4 give -10/4 = -2.5, so the entry is flagged.
		DataSet calcPriceDataSet = calcInDataSet
				.groupBy(new String[]{"srcBillId", "srcEntryId", "costCenterId", "costObjectId", "mainCostObjectId", "groupcategoryid"})
				.max("proFinQty").sum("cost")
				.finish()
				.addField("cost/proFinQty", "unitPrice");

		// The copy lists zero-cost entries outside grade categories; the original copy is then
		// narrowed to negative prices.
		DataSet calcZeroCostDataSet = calcPriceDataSet.copy().filter("cost=0 and groupcategoryid=0");
		calcPriceDataSet = calcPriceDataSet.filter("unitPrice<0");

		// With no negative price the method returns false at once, so the zero-cost tips below are
		// written only when a negative price also exists.
		if (calcPriceDataSet.isEmpty()) {
			return false;
		}

		// 处理负单价提示信息
		Map<Long, Set<String>> errorInfoMap = this.buildCalcFactTip(args, datainputFactory, calcPriceDataSet,
				ResManager.loadKDString("入库成本为负单价，请检查成本数据。", "RealTimeActCalcAction_40", "macc-aca-algox"));
		// 处理零成本提示
		if (!calcZeroCostDataSet.isEmpty()) {
			// Zero-cost tips are written as warnings, while negative-price tips further down go
			// through the insertCalcErrorInfo variant that takes no status.
			Map<Long, Set<String>> tipInfoMap = this.buildCalcFactTip(args, datainputFactory, calcZeroCostDataSet,
					ResManager.loadKDString("入库成本为零成本，请检查成本数据。", "RealTimeActCalcAction_41", "macc-aca-algox"));
			if (!CadEmptyUtils.isEmpty(tipInfoMap)) {
				for (Map.Entry<Long, Set<String>> entry : tipInfoMap.entrySet()) {
					RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), entry.getKey(),
							new ArrayList(entry.getValue()), RealTimeCalcFunctionHelper.CALC_CHECK_STATUS_WARN);
				}
			}
		}

		// Returning true makes actLevelCalc stop before any cost write-back.
		if (!CadEmptyUtils.isEmpty(errorInfoMap)) {
			for (Map.Entry<Long, Set<String>> entry : errorInfoMap.entrySet()) {
				RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), entry.getKey(),
						new ArrayList(entry.getValue()));
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds one message per cost object, grouped by cost center, listing that object's finished
	 * entry numbers. Example: object A with entries E1 and E2 gives tip + "...A..., [E1],[E2]"
	 * after the trailing comma is cut.
	 */
	private Map<Long, Set<String>> buildCalcFactTip(RealTimeCostCalcArgs args,
													RealTimeCostCalcDataInputFactory datainputFactory,
													DataSet ds, String tip) {
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> srcEntryIds = Sets.newHashSetWithExpectedSize(16);
		Map<Long, Set<Long>> costobjectEntryIdMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Long> costobjectCenterMap = Maps.newHashMapWithExpectedSize(10);
		// If an object appears under several cost centers, the last row read decides its center.
		for (Row row : ds) {
			Long costObjectId = row.getLong("costObjectId");
			Long costCenterId = row.getLong("costCenterId");
			costobjectIds.add(costObjectId);
			srcEntryIds.add(row.getLong("srcEntryId"));
			costobjectEntryIdMap.computeIfAbsent(costObjectId, t -> new HashSet<>(16)).add(row.getLong("srcEntryId"));
			costobjectCenterMap.put(costObjectId, costCenterId);
		}
		Map<Long, String> costobjectNumberMap = datainputFactory.buildCostObjectNameMap(costobjectIds);
		Map<Long, String> entryNumberMap = datainputFactory.buildFactEntryNumberMap(args, srcEntryIds);

		Map<Long, Set<String>> errorInfoMap = Maps.newHashMapWithExpectedSize(10);

		for (Map.Entry<Long, Set<Long>> entry : costobjectEntryIdMap.entrySet()) {
			Set<Long> entryIdSet = entry.getValue();

			StringBuilder factSb = new StringBuilder();
			for (Long srcEntryId : entryIdSet) {
				factSb.append("【").append(entryNumberMap.get(srcEntryId)).append("】").append(",");
			}
			Long costcenterId = costobjectCenterMap.get(entry.getKey());
			// An object with no recorded center falls under key 0.
			if (costcenterId == null) {
				costcenterId = 0L;
			}
			Set<String> errorInfos = errorInfoMap.computeIfAbsent(costcenterId,
					t -> Sets.newHashSetWithExpectedSize(10));

			// Names are looked up from the two factory maps; an id missing from a map prints as
			// null.
			errorInfos.add(tip + String.format(ResManager.loadKDString(
							"成本核算对象：%1$s，完工入库归集单号：%2$s;", "RealTimeActCalcAction_42",
							"macc-aca-algox"),
					costobjectNumberMap.get(entry.getKey()),
					factSb.length() == 0 ? "" : factSb.toString().substring(0, factSb.length() - 1)));

		}
		return errorInfoMap;
	}

	/**
	 * Runs grade-product sharing as one reduce per main object, object, material, element,
	 * sub-element, outsource type and carry type. The grade maps are loaded first from the
	 * collected grade group ids and passed to RealTimeCalcGradeFunction.
	 */
	private DataSetX gradeProductProcess(RealTimeCostCalcArgs args,
										 RealTimeCostCalcDataInputFactory dataInputFactory,
										 Set<Long> gradeGroupIds, DataSetX calcDataSetX, DataSetX factnedDataSetX,
										 RealTimeDebugInfoMsgHandler msgHander) {

		// 针对等级品数据进行二次分摊
		Map<Long, String> matGroFieMap = new HashMap<>(10);
		Map<String, String> srcFieldMap = new HashMap<>(5);
		Map<String, BigDecimal> matCateMap = new HashMap<>(16);

		// The three maps start empty and are filled by the factory before the reduce function is
		// built, because the function takes them at construction.
		dataInputFactory.buildGradeProductByGroupIds(gradeGroupIds, matGroFieMap, matCateMap, srcFieldMap);

		calcDataSetX = calcDataSetX
				.groupBy(new String[]{"mainCostObjectId", "costObjectId", "matId", "elementId",
						"subElementId", "outsourcetype"
						, "carrytype"})
				.reduceGroup(new RealTimeCalcGradeFunction(args, matGroFieMap, matCateMap, srcFieldMap, msgHander));

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(),
					args.getDebugColVal(),
					args.getGetLogUniqueKey() + ":gradeProductProcess-two：",
					msgHander);
		}
		return calcDataSetX;
	}

	/**
	 * Builds the document-body detail. It keeps carrytype "A" inbound rows, left-joins the
	 * sub-material detail on main object, object, element, sub-element and outsource type, and
	 * adds the sub-element type. It then reduces per cost center, object and element keys with
	 * RealTimeCalcJoinSideDetailFunction.
	 */
	private DataSetX conversionSubDetailProcess(RealTimeCostCalcArgs args,
												RealTimeCostCalcDataInputFactory datainputFactory,
												JobSession session, DataSetX calcDataSetX, DataSetX calcDetailDataSetX,
												RealTimeDebugInfoMsgHandler msgHander) {
		// 按材料耗用汇总维持原本的计算逻辑.需要自关联上计算参数正常是成本对象，主成本对象，元素id，子元素id，投入方式
		DataSetX calcDataSetCopyX = calcDataSetX.filter("carrytype='A'");
		// One inbound row can match several sub-material detail rows and repeats for each match;
		// rows with no match keep null sub-material fields.
		DataSetX convSubDetailDataSetX = calcDataSetCopyX.leftJoin(calcDetailDataSetX)
				.on("mainCostObjectId", "mainCostObjectId")
				.on("costObjectId", "costObjectId")
				.on("elementId", "elementId")
				.on("subElementId", "subElementId")
				.on("outsourcetype", "outsourcetype")
				.select(new String[]{"srcBillId", // 汇总维度
								"srcEntryId", "costCenterId", "mainCostObjectId", "costObjectId", "productType",
								"elementId", "subElementId", "outsourcetype",
								"proFinQty", // 完工入库
								"cost", "groupfield", "groupcategoryid"},
						new String[]{"subMatId", "subMatVerId", "subMatAuxId", "subResourceId",
								"subMatUnitPrecision", "finQty", "finAmt"});

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			convSubDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(convSubDetailDataSetX, args.getDebugColName(),
					args.getDebugColVal(),
					args.getGetLogUniqueKey() + ":conversionSubDetailProcess-two：",
					msgHander);
		}

		// 关联子要素类型
		DataSet subElementTypeDs = datainputFactory.buildSubElementTypeDataSet();
		// The sub-element type table becomes one more input of the same session, so it is read
		// when the job commits.
		DataSetX subElementTypeDsX = session.fromInput(new DataSetInput(subElementTypeDs));
		convSubDetailDataSetX = convSubDetailDataSetX.leftJoin(subElementTypeDsX)
				.on("subElementId", "id")
				.select(convSubDetailDataSetX.getRowMeta().getFieldNames(),
						new String[]{"subElementType"});
		// 保存单据体数据
		convSubDetailDataSetX = convSubDetailDataSetX.groupBy(new String[]{"costCenterId",
						"mainCostObjectId", "costObjectId", "elementId", "subElementId", "outsourcetype"})
				.reduceGroup(new RealTimeCalcJoinSideDetailFunction(args));
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			convSubDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(convSubDetailDataSetX,
					args.getDebugColName(), args.getDebugColVal(),
					args.getGetLogUniqueKey() + ":conversionSubDetailProcess-three：",
					msgHander);
		}
		return convSubDetailDataSetX;
	}

	/**
	 * Sends the cost lines to the "fi"/"cal" CostRecordCostUpdateService in one call. An empty or
	 * null list makes no call. Any exception, including the one raised for a failed result, is
	 * logged with the log key and rethrown to the caller.
	 */
	private void calculatCostRecordCostUpdateService(List<Map<String, Object>> calcParamList) {
		try {
			if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(calcParamList)) {
				LogUtils.logInfo(getContext().getRealTimeInputArgs().getGetLogUniqueKey(), logger,
						ResManager.loadKDString("【调用存货核算入库核算updateCostByCostSubElement】开始",
								"RealTimeActCalcAction_43",
								"macc-aca-algox"));
				long start = System.currentTimeMillis();
				// The whole list goes in as one argument of a single service call.
				HashMap result = (HashMap) DispatchServiceHelper.invokeBizService("fi", "cal",
						"CostRecordCostUpdateService", "updateCostByCostSubElement",
						new Object[]{calcParamList});

				// A non-empty map returned by the service counts as failure; the map's text is put
				// into the exception message.
				if (result != null && result.size() > 0) {
					logger.error(getContext().getRealTimeInputArgs().getGetLogUniqueKey()
									+ "【调用存货核算入库核算updateCostByCostSubElement】返回失败结果。",
							new KDBizException(result.toString()));
					throw new KDBizException(String.format(
							ResManager.loadKDString(
									"【调用存货核算入库核算updateCostByCostSubElement】返回失败结果：%s",
									"RealTimeActCalcAction_44", "macc-aca-algox"),
							result.toString()));
				}
				LogUtils.logInfo(getContext().getRealTimeInputArgs().getGetLogUniqueKey(), logger,
						String.format(
								ResManager.loadKDString(
										"【调用存货核算入库核算updateCostByCostSubElement】结束，耗时：%s",
										"RealTimeActCalcAction_45", "macc-aca-algox"),
								(System.currentTimeMillis() - start)));
			}
		} catch (Exception e) {
			logger.error(getContext().getRealTimeInputArgs().getGetLogUniqueKey()
					+ "【调用存货核算入库核算updateCostByCostSubElement】失败。", (Throwable) e);
			throw e;
		}
	}

	/**
	 * 每批次核算成本对象
	 * 默认：10000
	 * 最小值：100
	 * 读取系统参数：aca_calccostobjsize
	 *
	 * @return
	 */
	private int getCostObjectBatSize() {
		// Example: a configured 500 is used as is, a configured 50 becomes 100, and no configured
		// value falls back to 10,000.
		int batchSize = CadBgParamUtils.getCadParamForInt(DBPARAM_ACA_CALC_COSTOBJSIZE,
				DEFAULT_BATCH_SIZE);
		if (batchSize < BATCH_MIN_SIZE) {
			batchSize = BATCH_MIN_SIZE;
		}
		return batchSize;
	}
}
