/*
 * Runs the period-end actual cost calculation one material level at a time, using the level sets
 * the context supplies. doExecute walks the levels in order. Index 0 only does outbound costing or
 * automatic material allocation. Index 1 costs products without material use and side products.
 * Later indexes compute cost-object costs and then call outbound costing. actLevelBatchCalc splits
 * each level's cost objects into batches for actLevelCalc, which loads datasets from
 * ActCostCalcDataInputFactory, builds and commits an AlgoX job of reduce functions, and pushes the
 * results to inventory costing services while recording warnings and errors. The taskRecorder
 * field is set at the start of doExecute and read by the helpers, so they depend on that call
 * order.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcMaterial;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.costcalc.function.ActCalcAdjuctSubDataDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.costcalc.function.ActCalcGradeFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcInvResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcJoinSideAllocFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcJoinSideDetailFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSideFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemElementFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemReviseDataFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemToJsonDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCarryForwardCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActCarryNoMainDetailCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActInCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActInCostCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActNegaunitpriceDealFunction;
import kd.macc.aca.algox.costcalc.function.ActNoDetailResultSaveFunction;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.macc.aca.extpoint.IActCostCalcLvlPlugin;

//实际成本计算-Action端
public class ActCalcAction extends AbstractActCalcAction {
	private static final Log logger = LogFactory.getLog(ActCalcAction.class);
	/**
	 * Prefix for the AlgoX session names in this class: "ActCalc-sideCostDeal",
	 * "ActCalc-levelCalc" and "ActCalc-saveCalcResult". The no-detail session in
	 * actCalcNotDetailDeal uses its own literal name instead.
	 */
	private static final String ALGOKEY_PRE = "ActCalc-";

	/**
	 * Fallback for the cost-object batch size when the parameter below is not set;
	 * getCostObjectBatSize passes it to CadBgParamUtils as the default.
	 */
	private static final int DEFAULT_BATCH_SIZE = 10000;
	/**
	 * Floor for the batch size handed to Lists.partition. A configured 40 becomes 100, though the
	 * last batch of a level may still hold fewer objects.
	 */
	private static final int BATCH_MIN_SIZE = 100;

	/**
	 * Parameter key read by getCostObjectBatSize for the number of cost objects per actLevelCalc
	 * batch.
	 */
	private static final String DBPARAM_ACA_CALC_COSTOBJSIZE = "aca_calccostobjsize";
	/**
	 * Condition type for per-level outbound costing. Only with this type does calculatOutService
	 * also run automatic material allocation for the same materials afterwards.
	 */
	private static final String MATCONDITIONTYPE_A = "A";
	/**
	 * Condition type used only by the final pass over all collected materials. With it,
	 * calculatOutService skips the automatic material allocation step.
	 */
	private static final String MATCONDITIONTYPE_B = "B";
	/**
	 * Assigned at the start of doExecute from the result manager. The plugin hooks,
	 * sideProductCostDeal and actLevelCalc read the task record id through it, so they need
	 * doExecute to have set it first.
	 */
	private ActTaskRecorder taskRecorder;
	/**
	 * Group keys for merging detail rows in actLevelCalc. Material, fee, previous-period,
	 * adjustment and WIP-entry rows that agree on every listed column collapse into one row with
	 * their amounts summed. mainCostObjectId is not a key here because it is only added later,
	 * before the in-cost function.
	 */
	private static String[] matAllocDataSetGroupByFields = { "costCenterId", "costObjectId", "productType", "groupId",
			"mftOrderNo", "matId", "matVerId", "matAuxId", "matUnitPrecision", "subMatId", "subMatVerId", "subMatAuxId",
			"subMatUnitPrecision", "elementId", "subElementId", "isMfg", "outsourcetype", "calckeycol" };
	/**
	 * The same keys plus mainCostObjectId. They are used only when previous-period joint/side
	 * detail is unioned in after mainCostObjectId exists, so rows of different main objects stay
	 * apart.
	 */
	private static String[] matMainAllocDataSetGroupByFields = { "costCenterId", "mainCostObjectId", "costObjectId",
			"productType", "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId", "matUnitPrecision", "subMatId",
			"subMatVerId", "subMatAuxId", "subMatUnitPrecision", "elementId", "subElementId", "isMfg", "outsourcetype",
			"calckeycol" };

	/**
	 * Entry point. It returns at once when the calc flag is off or the context gives no material
	 * levels. Otherwise it walks the levels in list order, recording task entries, calling the
	 * plugin hooks around each level, computing costs through actLevelBatchCalc and running
	 * outbound costing through calculatOutService. It ends with an optional outbound pass over
	 * every collected material. An exception from a service call propagates and stops the
	 * remaining levels.
	 */
	@Override
	protected void doExecute() {
		// The early exit only logs under the run's log key; no task entry is written.
		if (!getContext().getInputArgs().getCalc()) {
			LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, ResManager.loadKDString(
					"ActCalcAction 实际成本计算：退出，isCalc = false", "ActCalcAction_78", "macc-aca-algox", new Object[0]));
			return;
		}

		// Detail text stored with task status "7" when a level leaves check entries; see the
		// dealLevelCalcError branch below.
		final String calcInfoMsg = ResManager.loadKDString("计算过程中存在警告项，请点击查看。", "ActCalcAction_255",
				"macc-aca-algox", new Object[0]);
		// Must be assigned before any helper runs, because the hooks and every DebugInfoMsgHandler
		// read the task record id through this field.
		taskRecorder = getResultManager().getTaskRecorder();
		final String logUniqueKey = getContext().getInputArgs().getGetLogUniqueKey();
		final ActCostCalcArgs args = getContext().getInputArgs();

		// Each element is one level's material set. The list index is the loop index i used
		// throughout, and indexes 0 and 1 get special handling.
		List<Set<ActCalcMaterial>> matList = getContext().getMatLvlList();

		if (CollectionUtils.isEmpty(matList)) {
			LogUtils.logInfo(logUniqueKey, logger, ResManager.loadKDString(
					"ActMaterialLvlCalcAction 实际成本计算：退出，物料低阶码 mats.size()==0", "ActCalcAction_79",
					"macc-aca-algox", new Object[0]));
			return;
		}

		LogUtils.logInfo(logUniqueKey, logger, ResManager.loadKDString("【按级次计算实际成本】开始",
				"ActCalcAction_81", "macc-aca-algox", new Object[0]));

		ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();

		long start = System.currentTimeMillis();
		// A non-empty inventoryMode makes actLevelCalc join inventory allocation values and is
		// also passed to ActInCostCalcFunction. An empty one skips that join.
		String inventoryMode = datainputFactory.getInventoryMode(args);

		Map<String, String> proallocstdMap = datainputFactory.buildProallocstdMap(args);
		Map<String, BigDecimal> costcenterStdValMap = null;
		// costcenterStdValMap stays null unless some allocation standard value has "6" before its
		// first "@". actLevelCalc merges it only under that same test, so the null never reaches
		// putAll.
		if (isHasCustomProdAllocStd(proallocstdMap)) {
			costcenterStdValMap = datainputFactory.buildInProdAllocStdVal(args, null);
		}
		LogUtils.logInfo(logUniqueKey, logger,
				String.format(ResManager.loadKDString("【在产品分配标准】耗时:%s", "ActCalcAction_82",
						"macc-aca-algox", new Object[0]), (System.currentTimeMillis() - start)));
		// Fifty progress points are split into two equal steps per level. With 4 levels, floor(50
		// / 8) = 6 per step. From 26 levels on, the value floors to 0 and each update adds
		// nothing.
		int unitProgess = (int) Math.floor(50.0 / (matList.size() * 2));
		// Collects level-0 materials, materials of indexes 2 and up, and the materials moved to
		// index 1. The final all-inventory outbound pass runs on this set.
		Set<Long> allMatIdSet = Sets.newHashSetWithExpectedSize(2048);// 所有待计算物料
		// Rework sub-materials already repriced at an earlier level. They are removed from later
		// levels' rework sets, so each one is repriced and reallocated once per run.
		Set<Long> hasUpdateReworkSubMats = Sets.newHashSetWithExpectedSize(10);
		final boolean acaCalcOutParallel = datainputFactory.getCalcConcurrencyMode();
		Set<String> secFields = datainputFactory.getSecondDevGradeField(args);
		// Read once per run. actLevelBatchCalc splits any level whose cost-object count exceeds
		// this value.
		final int costobjBatsize = getCostObjectBatSize();
		// Proxy for the MACC_ACA_COSTCALC_LVL extension point, reused for the before and after
		// hooks of every level.
		PluginProxy<IActCostCalcLvlPlugin> pluginProxy = PluginProxy.create(null, IActCostCalcLvlPlugin.class,
                "MACC_ACA_COSTCALC_LVL", null);
		// curOutItem stays null at index 0 because that level continues before the outbound task
		// entry is created.
		for (int i = 0; i < matList.size(); ++i) {
			String curItem = null;
			String curOutItem = null;
			if (i == 0)// 第一层物料
			{
				curItem = String.format(
						ResManager.loadKDString("第%1$s层材料,出库核算%2$s", "ActCalcAction_164", "macc-aca-algox",
								new Object[0]),
						i + 1, acaCalcOutParallel
								? ResManager.loadKDString("-并行模式", "ActCalcAction_274", "macc-aca-algox",
										new Object[0])
								: "");
			} else if (i == 1)// 第二层物料
			{
				curItem = ResManager.loadKDString("无领料产品及副产品入库,成本计算", "ActCalcAction_277",
						"macc-aca-algox", new Object[0]);
				curOutItem = ResManager.loadKDString("无领料产品及副产品入库,出库核算", "ActCalcAction_278",
						"macc-aca-algox", new Object[0]);
			} else {
				// From index 2 on, the label shows i itself, so index 2 reads as layer 2, while
				// index 0 is labelled with i + 1.
				curItem = String.format(ResManager.loadKDString("第%s层物料,成本计算", "ActCalcAction_8",
						"macc-aca-algox", new Object[0]), i);
				curOutItem = String.format(ResManager.loadKDString("第%s层物料,出库核算", "ActCalcAction_279",
						"macc-aca-algox", new Object[0]), i);
			}

			Set<ActCalcMaterial> curCalcMat = matList.get(i);
			Set<Long> matIdSet = Sets.newHashSetWithExpectedSize(200);
			for (ActCalcMaterial actCalcMaterial : curCalcMat) {
				matIdSet.add(actCalcMaterial.getMaterialId());
			}
			// 无领料入库中存在出库数量的物料需要在计算时从其中去掉，并单独计算出库成本
			String twoLevelOutMatStr = "";
			// At index 0 the materials from getTwoLevelOutStMats are dropped from this level and
			// costed out at index 1 instead. Their numbers are appended to the info text so the
			// task shows which materials were moved.
			if (i == 0 && !CollectionUtils.isEmpty(getContext().getTwoLevelOutStMats())) {
				matIdSet.removeAll(getContext().getTwoLevelOutStMats());
				Set<String> curCalMatNumbers = datainputFactory
						.buildMaterialNumberSetByMaterialIdSet(getContext().getTwoLevelOutStMats());
				twoLevelOutMatStr = "\n"
						+ String.format(
								ResManager.loadKDString("移入“无领料产品及副产品入库成本计算”层进行出库核算的物料：%s",
										"ActCalcAction_239", "macc-aca-algox", new Object[0]),
								curCalMatNumbers);
			}
			LogUtils.logInfoIdColl(logUniqueKey, logger,
					String.format(ResManager.loadKDString("第%s层物料ID集合:", "ActCalcAction_165",
							"macc-aca-algox", new Object[0]), i),
					matIdSet);
			// The material numbers of the remaining level materials form the task entry's info
			// text, shared by the cost entry and the outbound entry of the same level.
			Set<String> curCalMatNumbers = datainputFactory.buildMaterialNumberSetByMaterialIdSet(matIdSet);
			String infoMsg = String.format(ResManager.loadKDString("本层计算物料编码范围：%1$s%2$s", "ActCalcAction_276",
					"macc-aca-algox", new Object[0]), curCalMatNumbers.toString(), twoLevelOutMatStr);
			// t1 is the task sequence used for status updates and t2 the entry id. Storing t2 in
			// args attaches every check entry inserted during this level, since those inserts read
			// args.getLevelEntryId(), to this entry.
			Tuple2<Integer, Long> tuple = saveTaskRecordEntryRtEntryId(curItem,
					TaskConfigConstant.PENIODEND_COSTCALC, "2", infoMsg);
			int taskSeq = tuple.t1;
			args.setLevelEntryId(tuple.t2);

			// Index 0 has no cost computation. It runs either outbound costing, which with type A
			// also runs automatic material allocation, or only automatic material allocation,
			// chosen by isMatlevelonecalout. The before hook gets an empty cost-object set.
			if (i == 0) {
				// 第1层物料
				beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, new HashSet<>(10));
				allMatIdSet.addAll(matIdSet);
				// An empty matIdSet, for example when every material moved to index 1, skips both
				// branches but still records progress and calls both hooks.
				if (!CollectionUtils.isEmpty(matIdSet)) {
					if (args.isMatlevelonecalout()) {
						calculatOutService(args, datainputFactory, matIdSet, i, MATCONDITIONTYPE_A, acaCalcOutParallel);
					} else {
						LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
								String.format(ResManager.loadKDString("index%s【自动材料分配】开始",
										"ActCalcAction_229", "macc-aca-algox", new Object[0]), i));
						start = System.currentTimeMillis();
						ActCalcHelper.autoMatAllocPre(args, matIdSet, null);
						ActCalcHelper.autoMatAllocNew(args, matIdSet, null);
						LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
								String.format(ResManager.loadKDString("index%1$s【自动材料分配】结束，耗时：%2$s",
										"ActCalcAction_230", "macc-aca-algox", new Object[0]), i,
										(System.currentTimeMillis() - start)));
					}
				}
				// One progress step for index 0. The status code written next depends on whether
				// outbound costing ran.
				taskRecorder.upateTaskRecord(unitProgess, "2");
				upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC,
						args.isMatlevelonecalout() ? "4" : "8",
						taskSeq);
				// The after hook also gets an empty cost-object set; continue then skips the cost
				// and outbound steps used by later indexes.
				afterCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, new HashSet<>(10));
				continue;
			}

			// Index 1 costs products without material use from the cost-object set cached in args,
			// and its matIdSet is not added to allMatIdSet here. Other indexes add their materials
			// and look up cost objects by material.
			Set<Long> calcCostObjectSet = null;
			if (i == 1) {
				// 第2层物料（无领料），使用产品成本核算对象
				calcCostObjectSet = getContext().getInputArgs().getCacheNotMatUseCostObjects();
			} else {
				allMatIdSet.addAll(matIdSet);
				calcCostObjectSet = getLevelCostObjectSet(args, matIdSet);
			}

			// 获取本层需要重工的物料
			Set<Long> reWorkPoMatSet = new HashSet<>(32);// 工单法返工物料-成品
			Set<Long> reWorkPoSubMatSet = new HashSet<>(32);// 工单法返工物料-材
			Set<Long> reWorkNotPoSubMatSet = new HashSet<>(32);// 无工单法返工物料-材
			// buildMaterialAllocReworkSet fills these four sets in place from the level's cost
			// objects. Rework cost objects include joint/side members as well as ordinary ones.
			Set<Long> reWorkCostObjectSet = new HashSet<>(32);// 返工成本对象ID
			// ，包含联副和一般核算对象
			datainputFactory.buildMaterialAllocReworkSet(args, calcCostObjectSet, reWorkPoMatSet, reWorkPoSubMatSet,
					reWorkNotPoSubMatSet, reWorkCostObjectSet);

			// At index 1, side products are costed and pushed to inventory costing through
			// sideProductCostDeal before the main level calculation. The returned ids are only
			// logged.
			if (i == 1) {
				Set<Long> sideProductIds = sideProductCostDeal(args, datainputFactory, taskSeq, logUniqueKey,
						secFields);
				LogUtils.logInfoIdColl(logUniqueKey, logger,
						String.format(ResManager.loadKDString("第%s层计算副产品成本的物料ID集合:", "ActCalcAction_167",
								"macc-aca-algox", new Object[0]), i),
						sideProductIds);
			}

			// 过滤已经更新过返工物料，只更新一次
			reWorkNotPoSubMatSet.removeAll(hasUpdateReworkSubMats);

			// 无工单法返工物料先调用updateCostFromCostPrice更新价格，然后【自动材料分配-new】
			if (!reWorkNotPoSubMatSet.isEmpty()) {
				// Non-work-order rework sub-materials, minus those handled at earlier levels, are
				// repriced by updateCostFromCostPriceService and reallocated with autoMatAllocNew
				// (flag true) ahead of this level's calculation.
				LogUtils.logInfoIdColl(logUniqueKey, logger,
						String.format(ResManager.loadKDString("第%s层非工单法返工物料ID集合:", "ActCalcAction_169",
								"macc-aca-algox", new Object[0]), i),
						reWorkNotPoSubMatSet);
				updateCostFromCostPriceService(args, reWorkNotPoSubMatSet, i);
				ActCalcHelper.autoMatAllocNew(args, reWorkNotPoSubMatSet, true);
			}

			// 工单法返工物料，先工单法计算，再【自动材料分配-new】
			reWorkPoSubMatSet.removeAll(hasUpdateReworkSubMats);
			int oneProgess = 0;
			// Work-order rework runs in two passes. First the level's other cost objects are
			// calculated. Then, after the rework sub-material costs are refreshed and reallocated,
			// the rework cost objects are calculated with reWorkPoMatSet. Progress is split so
			// half a step is recorded after the first pass: unitProgess 7 gives 3 here and 4 at
			// the end of the level.
			if (!reWorkPoSubMatSet.isEmpty()) {
				LogUtils.logInfoIdColl(logUniqueKey, logger,
						String.format(ResManager.loadKDString("第%s层工单法返工物料ID集合:", "ActCalcAction_170",
								"macc-aca-algox", new Object[0]), i),
						reWorkPoSubMatSet);
				LogUtils.logInfoIdColl(logUniqueKey, logger,
						String.format(ResManager.loadKDString("第%s层工单法返工成本核算对象ID集合:", "ActCalcAction_171",
								"macc-aca-algox", new Object[0]), i),
						reWorkCostObjectSet);
				// 本层计算时需要跳过工单法返工成本对象
				oneProgess = unitProgess / 2;
				// Removes the rework cost objects from the first pass in place, so they are
				// calculated only in the second pass.
				calcCostObjectSet.removeAll(reWorkCostObjectSet);
				beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, calcCostObjectSet);
				actLevelBatchCalc(args, i, matIdSet, calcCostObjectSet, proallocstdMap, costcenterStdValMap, taskSeq,
						inventoryMode, secFields, costobjBatsize);

				// Status "4" is written after the first pass. The level's final status is written
				// again after dealLevelCalcError below.
				taskRecorder.upateTaskRecord(oneProgess, "2");
				upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
				// 出库核算前先重新更新下返工物料成本
				updateCostFromCostPriceService(args, reWorkPoSubMatSet, i);
				ActCalcHelper.autoMatAllocNew(args, reWorkPoSubMatSet, true);

				// 工单法返工物料，进行工单法计算
				beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, reWorkPoMatSet, reWorkCostObjectSet);
				// The second pass reuses the same task sequence, so its messages and check entries
				// attach to the same level entry.
				actLevelBatchCalc(args, i, reWorkPoMatSet, reWorkCostObjectSet, proallocstdMap, costcenterStdValMap,
						taskSeq, inventoryMode, secFields, costobjBatsize);
			} else {
				// Without work-order rework, the whole level's cost objects are calculated in one
				// pass.
				beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, calcCostObjectSet);
				actLevelBatchCalc(args, i, matIdSet, calcCostObjectSet, proallocstdMap, costcenterStdValMap, taskSeq,
						inventoryMode, secFields, costobjBatsize);
			}
			// 处理本层计算错误项
			boolean isHasCalcCheckDetail = ActCalcHelper.dealLevelCalcError(args, args.getLevelEntryId(), curItem);

			// dealLevelCalcError reports whether check details exist for the level entry. If they
			// do, status "7" with calcInfoMsg is stored; otherwise "4". The progress added is
			// unitProgess minus what the first rework pass already recorded.
			taskRecorder.upateTaskRecord(unitProgess - oneProgess, "2");
			if (isHasCalcCheckDetail) {
				upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", taskSeq, calcInfoMsg);
			} else {
				upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
			}

			// 成本计算结束-创建出库核算任务
			Tuple2<Integer, Long> outTuple = saveTaskRecordEntryRtEntryId(curOutItem,
					TaskConfigConstant.PENIODEND_COSTCALC, "2", infoMsg);
			// At index 1, outbound costing runs only for the materials moved from index 0, and
			// only then are they added to allMatIdSet. Other indexes cost out their own materials.
			// A separate task entry covers this step, but args keeps the cost-calculation entry
			// id.
			if (i == 1) {
				if (!CollectionUtils.isEmpty(getContext().getTwoLevelOutStMats())) {
					allMatIdSet.addAll(getContext().getTwoLevelOutStMats());
					LogUtils.logInfoIdColl(logUniqueKey, logger,
							String.format(ResManager.loadKDString("第%s层调用出库核算接口的物料ID集合:",
									"ActCalcAction_168", "macc-aca-algox", new Object[0]), i),
							getContext().getTwoLevelOutStMats());
					calculatOutService(args, datainputFactory, getContext().getTwoLevelOutStMats(), i, MATCONDITIONTYPE_A,
							acaCalcOutParallel);
				}
			} else {
				LogUtils.logInfoIdColl(logUniqueKey, logger,
						String.format(ResManager.loadKDString("第%s层调用出库核算接口的物料ID集合:",
								"ActCalcAction_168", "macc-aca-algox", new Object[0]), i),
						matIdSet);
				calculatOutService(args, datainputFactory, matIdSet, i, MATCONDITIONTYPE_A, acaCalcOutParallel);
			}

			// Second progress step of the level, recorded under the outbound entry's sequence.
			taskRecorder.upateTaskRecord(unitProgess, "2");
			upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", outTuple.t1);

			// Both rework sets are recorded only after the level finishes, so the removals at the
			// next level see them.
			hasUpdateReworkSubMats.addAll(reWorkNotPoSubMatSet);
			hasUpdateReworkSubMats.addAll(reWorkPoSubMatSet);
			// The after hook gets the cost-object set as it stands now. With work-order rework,
			// that set no longer holds the rework cost objects.
			afterCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, calcCostObjectSet);

		}

		// 全部库存物料执行出库核算
		if (args.getAllInvMatCalout()) {// 不出库核算时不需处理
			// Runs only when getAllInvMatCalout is set. It uses type B, so no automatic allocation
			// follows, and index 999 only tags the log lines. It adds one more unitProgess step
			// beyond the two per level.
			final String curItem = ResManager.loadKDString("全部库存物料执行出库核算", "ActCalcAction_18",
					"macc-aca-algox", new Object[0]);
			int taskSeq = taskRecorder.saveTaskRecordEntry(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2");
			// 创建出库核算任务
			calculatOutService(args, datainputFactory, allMatIdSet, 999, MATCONDITIONTYPE_B, acaCalcOutParallel);
			taskRecorder.upateTaskRecord(unitProgess, "2");
			upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
		}

	}

	/**
	 * Builds the parameter map for levelCalcBefore: material ids, cost-object ids, task record id
	 * and sequence. notHasMatUse is "true" only for index 2, which doExecute passes for loop index
	 * 1. The args are serialised to JSON per call, so the hook sees them as they stand before the
	 * level runs.
	 */
	private void beforeCostCalcLvlExecute(ActCostCalcContext context, int index, int taskseq,
			PluginProxy<IActCostCalcLvlPlugin> pluginProxy, Set<Long> materialIds, Set<Long> costobjectIds) {
		String calcJson = ActCostCalcArgs.toJSONString(context.getInputArgs());
		Map<String, Object> paramMap = new HashMap<>(10);
		paramMap.put("materialIds", materialIds);
		paramMap.put("costobjectIds", costobjectIds);
		paramMap.put("taskRecordId", taskRecorder.getTaskRecord().getId());
		paramMap.put("taskSeq", taskseq);
		if (index == 2) {
			paramMap.put("notHasMatUse", "true");
		} else {
			paramMap.put("notHasMatUse", "false");
		}
		// Each plugin call inside callReplace is timed and logged, and the lambda returns null.
		pluginProxy.callReplace(obj -> {
			long start = System.currentTimeMillis();
			IActCostCalcLvlPlugin lvlPlugin = (IActCostCalcLvlPlugin) obj;
			logger.info("计算开始：插件类-{}开始执行", lvlPlugin.getClass().getName());
			lvlPlugin.levelCalcBefore(index, calcJson, paramMap);
			logger.info("计算开始：插件类-{}结束执行，耗时：{}", lvlPlugin.getClass().getName(), (System.currentTimeMillis() - start));
			return null;
		});
	}

	/**
	 * Mirrors beforeCostCalcLvlExecute but calls levelCalcAfter. The JSON is taken after the
	 * level's work, so it reflects args as they stand then.
	 */
	private void afterCostCalcLvlExecute(ActCostCalcContext context, int index, int taskseq,
			PluginProxy<IActCostCalcLvlPlugin> pluginProxy, Set<Long> materialIds, Set<Long> costobjectIds) {
		String calcJson = ActCostCalcArgs.toJSONString(context.getInputArgs());
		Map<String, Object> paramMap = new HashMap<>(10);
		paramMap.put("materialIds", materialIds);
		paramMap.put("costobjectIds", costobjectIds);
		paramMap.put("taskRecordId", taskRecorder.getTaskRecord().getId());
		paramMap.put("taskSeq", taskseq);
		if (index == 2) {
			paramMap.put("notHasMatUse", "true");
		} else {
			paramMap.put("notHasMatUse", "false");
		}
		pluginProxy.callReplace(obj -> {
			long start = System.currentTimeMillis();
			IActCostCalcLvlPlugin lvlPlugin = (IActCostCalcLvlPlugin) obj;
			logger.info("计算结束：插件类-{}开始执行", lvlPlugin.getClass().getName(), paramMap);
			lvlPlugin.levelCalcAfter(index, calcJson, paramMap);
			logger.info("计算结束：插件类-{}结束执行，耗时：{}", lvlPlugin.getClass().getName(), (System.currentTimeMillis() - start));
			return null;
		});
	}

	/**
	 * Unions the cost-object lists of each material found in args.getMatCostobjectListMap().
	 * Materials with no entry add nothing, and a cost object listed under several materials
	 * appears once. An empty result makes actLevelCalc return without work.
	 */
	private Set<Long> getLevelCostObjectSet(ActCostCalcArgs args, Set<Long> matIdSet) {
		Set<Long> calcCostObjectSet = Sets.newHashSetWithExpectedSize(200);// 本层计算成本对象
		for (Long matid : matIdSet) {
			if (args.getMatCostobjectListMap().containsKey(matid)) {
				calcCostObjectSet.addAll(args.getMatCostobjectListMap().get(matid));
			}
		}
		return calcCostObjectSet;
	}

	/**
	 * Costs side products at index 1. It collects material and grade-group ids from the side
	 * inbound rows and returns an empty set at once when there are none. Otherwise an AlgoX job
	 * adds zero-default cost columns, reduces each cost center and cost object with
	 * ActCalcSideFunction, optionally applies ActCalcGradeFunction per grade key, and commits
	 * within 20 minutes. Any rows that come back are sent to inventory costing as update
	 * parameters.
	 */
	private Set<Long> sideProductCostDeal(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			int taskSeq, String logUniqueKey, Set<String> secFields) {
		// 获取副产品成本数据集
		DataSet sideFactnedoutDs = datainputFactory.buildSideFactnedoutputDataSet(args, secFields);
		// copy() keeps sideFactnedoutDs for the AlgoX input below while this distinct
		// material/grade view is iterated here.
		DataSet sideMIdDs = sideFactnedoutDs.copy().select(new String[] { "matId", "gradeprodgroup" }).distinct();
		Set<Long> sideProductIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> gradeGroupIds = Sets.newHashSetWithExpectedSize(16);
		for (Row row : sideMIdDs) {
			sideProductIds.add(row.getLong("matId"));
			Long gradeGroupId = row.getLong("gradeprodgroup");
			// Empty or zero grade-group ids are skipped. If no row has a grade group,
			// gradeGroupIds stays empty and the grade step is left out.
			if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(gradeGroupId)) {
				gradeGroupIds.add(gradeGroupId);
			}
		}

		if (sideProductIds.isEmpty()) {
			return sideProductIds;
		}

		Set<String> sideMatNumbers = datainputFactory.buildMaterialNumberSetByMaterialIdSet(sideProductIds);
		// Messages from this method go to the task record entry of the level's sequence.
		DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(taskRecorder.getTaskRecord().getId(), taskSeq);
		msgHander.dealInfoMsg("\n" + String.format(
				ResManager.loadKDString("进行计算的副产品物料：%s", "ActCalcAction_240", "macc-aca-algox", new Object[0]),
				sideMatNumbers));

		// 获取副产品定额单价数据集
		Map<String, List<ProextraPriceVo>> proextraPriceMap = datainputFactory.buildProextraPriceDataSet(args,
				sideProductIds);

		// 副产品成本计算
		JobSession session = AlgoX.createSession(ALGOKEY_PRE + "sideCostDeal");
		DataSetX sideFactnedoutDataSetX = session.fromInput(new DataSetInput(sideFactnedoutDs));
		// Element, sub-element, cost and outsourcetype columns are added with defaults 0L, 0L,
		// ZERO and "" before the side reduce works on the rows.
		sideFactnedoutDataSetX = sideFactnedoutDataSetX
				.addFields(
						new Field[] { new Field("elementId", DataType.LongType),
								new Field("subElementId", DataType.LongType), new Field("cost", DataType.BigDecimalType),
								new Field("outsourcetype", DataType.StringType) },
						new Object[] { 0L, 0L, BigDecimal.ZERO, "" });

		sideFactnedoutDataSetX = sideFactnedoutDataSetX.groupBy(new String[] { "costCenterId", "costObjectId" })
				.reduceGroup(new ActCalcSideFunction(args, proextraPriceMap));

		// 副产品调试信息
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			sideFactnedoutDataSetX = AcaDataSetXLogUtil.logDataSetX(sideFactnedoutDataSetX, args.getDebugColName(),
					args.getDebugColVal(), logUniqueKey + ":sideProductCostDeal-one：", msgHander);
		}
		// groupfield "" and groupcategoryid 0L are the values rows keep when no grade step runs.
		sideFactnedoutDataSetX = sideFactnedoutDataSetX
				.addFields(
						new Field[] { new Field("groupfield", DataType.StringType),
								new Field("groupcategoryid", DataType.LongType) },
						new Object[] { "", 0L });

		if (!CollectionUtils.isEmpty(gradeGroupIds)) {
			Map<Long, String> matGroFieMap = new HashMap<>(10);
			Map<String, BigDecimal> matCateMap = new HashMap<>(16);
			Map<String, String> srcFieldMap = new HashMap<>(5);
			datainputFactory.buildGradeProductByGroupIds(gradeGroupIds, matGroFieMap, matCateMap, srcFieldMap);
			sideFactnedoutDataSetX = sideFactnedoutDataSetX
					.groupBy(new String[] { "costObjectId", "matId", "elementId", "subElementId", "outsourcetype" })
					.reduceGroup(new ActCalcGradeFunction(args, matGroFieMap, matCateMap, srcFieldMap, msgHander));
			// 等级品调试信息
			if (StringUtils.isNotEmpty(args.getDebugColVal())) {
				sideFactnedoutDataSetX = AcaDataSetXLogUtil.logDataSetX(sideFactnedoutDataSetX, args.getDebugColName(),
						args.getDebugColVal(), logUniqueKey + ":sideProductCostDeal-two：", msgHander);
			}
		}

		// The output is registered before commit, and its id is used afterwards to read the result
		// rows.
		DataSetOutput resultSet = new DataSetOutput(sideFactnedoutDataSetX.getRowMeta());
		sideFactnedoutDataSetX.output(resultSet);
		try {
			LogUtils.logInfo(logUniqueKey, logger, ResManager.loadKDString(
					"【期末成本计算-副产品定额成本计算-algox】开始", "ActCalcAction_94", "macc-aca-algox", new Object[0]));
			long start = System.currentTimeMillis();
			// The job runs here with a 20-minute limit; any failure is logged and rethrown
			// unchanged.
			session.commit(20, TimeUnit.MINUTES);
			LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString(
					"【期末成本计算-副产品定额成本计算--algox】结束，耗时：%s", "ActCalcAction_173", "macc-aca-algox", new Object[0]),
					System.currentTimeMillis() - start));
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}

		DataSet calcInDataSet = session.readDataSet(resultSet.getId());
		if (!calcInDataSet.isEmpty()) {
			// 副产品算法结果值调试信息
			if (StringUtils.isNotEmpty(args.getDebugColVal())) {
				AcaDataSetXLogUtil.logDataSet(calcInDataSet, args.getDebugColName(), args.getDebugColVal(),
						logUniqueKey + ":sideProductCostDeal-three：", msgHander);
			}
			// 调用算法接口保存完工入库明细数据
			Map<String, Object> paramResult = datainputFactory.buildCalcInCostParam(args, calcInDataSet);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> calcParamList = (List<Map<String, Object>>) paramResult.get("calcParamList");
			// Index 2 only labels the log lines of the update service call.
			calculatCostRecordCostUpdateService(calcParamList, 2);
		}

		return sideProductIds;
	}

	/**
	 * Builds a map from mainCostObjectId to (costObjectId to result VO). A cost object repeats
	 * when it has finished quantity in more than one completion cost center, because
	 * actLevelCalc's finished-quantity join groups by center and object. Repeats add proFinQty,
	 * while every other field comes from the first row. Example: object 11 with rows (center 5,
	 * qty 3) and (center 6, qty 2) gives proFinQty 5 and costcenterFinQtyMap {5=3, 6=2}.
	 */
	private Map<Long, Map<Long, AcaResultFinalResultVO>> getCalcCompResultMap(DataSet mainJoinSideCostobjectDs,
			Set<Long> calcCostObjectSet) {
		Map<Long, Map<Long, AcaResultFinalResultVO>> resultMap = Maps
				.newHashMapWithExpectedSize(calcCostObjectSet.size());
		for (Row row : mainJoinSideCostobjectDs) {
			Long mainCostObjectId = row.getLong("mainCostObjectId");
			Long costobjectId = row.getLong("costObjectId");
			Map<Long, AcaResultFinalResultVO> detailMap = resultMap.computeIfAbsent(mainCostObjectId,
					t -> Maps.newHashMapWithExpectedSize(10));
			// Only the first row's finAdjustQty is stored; later duplicate rows do not change it.
			BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal("proFinQty"));
			BigDecimal finAdjustQty = BigDecimalUtil.getOrZero(row.getBigDecimal("finAdjustQty"));
			AcaResultFinalResultVO resultVo = null;
			if (detailMap.containsKey(costobjectId)) {
				resultVo = detailMap.get(costobjectId);
				resultVo.setProFinQty(proFinQty.add(resultVo.getProFinQty()));
			} else {
				resultVo = new AcaResultFinalResultVO();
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
				resultVo.setFinAdjustQty(finAdjustQty);
				// A null end-check quantity is left unset here; the close-status pass below may
				// turn it into zero.
				BigDecimal pdEndCheckQty = row.getBigDecimal("pdEndCheckQty");
				if (pdEndCheckQty != null) {
					resultVo.setPdEndCheckQty(pdEndCheckQty);
				}
				resultVo.setWeight(row.getBigDecimal("weight"));
				resultVo.setPdStartQty(BigDecimalUtil.getOrZero(row.getBigDecimal("pdStartQty")));
				resultVo.setStartAdjQty(BigDecimalUtil.getOrZero(row.getBigDecimal("startadjqty")));
				resultVo.setEndAdjQty(BigDecimalUtil.getOrZero(row.getBigDecimal("endadjqty")));
				resultVo.setPdSumQty(BigDecimalUtil.getOrZero(row.getBigDecimal("pdSumQty")));
				resultVo.setSumComQty(BigDecimalUtil.getOrZero(row.getBigDecimal("sumComQty")));
				resultVo.setYearSumInputQty(BigDecimalUtil.getOrZero(row.getBigDecimal("yearSumInputQty")));
				resultVo.setYearSumFinishQty(BigDecimalUtil.getOrZero(row.getBigDecimal("yearSumFinishQty")));
			}
			// 按完工成本中心汇总完工入库数量
			Long factcostcenter = row.getLong("factedCostCenterId");
			if (!CadEmptyUtils.isEmpty(factcostcenter)) {
				if (resultVo.getCostcenterFinQtyMap() == null) {
					resultVo.setCostcenterFinQtyMap(Maps.newHashMapWithExpectedSize(2));
				}
				BigDecimal csProFinQty = BigDecimal.ZERO;
				if (resultVo.getCostcenterFinQtyMap().containsKey(factcostcenter)) {
					csProFinQty = resultVo.getCostcenterFinQtyMap().get(factcostcenter);
				}
				resultVo.getCostcenterFinQtyMap().put(factcostcenter, csProFinQty.add(proFinQty));
			}
		}

		// Second pass, per main object. A group with no row for the main object itself is skipped,
		// so neither adjustment below applies to it.
		for (Entry<Long, Map<Long, AcaResultFinalResultVO>> mainObjIdResultVoMap : resultMap.entrySet()) {
			Map<Long, AcaResultFinalResultVO> mainJoinSideResMap = mainObjIdResultVoMap.getValue();
			Long mainObjId = mainObjIdResultVoMap.getKey();
			AcaResultFinalResultVO mainResultVo = mainJoinSideResMap.get(mainObjId);
			if (mainResultVo == null) {
				continue;
			}

			// When the main object is closed, every member of its group that has no end-check
			// quantity gets zero.
			if (mainResultVo.getCloseStatus()) {
				for (Entry<Long, AcaResultFinalResultVO> objIdResMap : mainJoinSideResMap.entrySet()) {
					AcaResultFinalResultVO resultVo = objIdResMap.getValue();
					if (resultVo.getPdEndCheckQty() == null) {
						resultVo.setPdEndCheckQty(BigDecimal.ZERO);
					}
				}
			}

			// For product types other than "B" with nonzero finished quantity, finAdjustQty is
			// added once. proFinQty 5 with finAdjustQty -1 gives 4; with proFinQty 0 the
			// adjustment is not applied.
			for (Entry<Long, AcaResultFinalResultVO> entry : mainJoinSideResMap.entrySet()) {
				if (!("B".equals(entry.getValue().getProductType()))
						&& entry.getValue().getProFinQty().compareTo(BigDecimal.ZERO) != 0) {
					entry.getValue().setProFinQty(entry.getValue().getProFinQty().add(entry.getValue().getFinAdjustQty()));
				}
			}
		}
		return resultMap;
	}

	/**
	 * Splits the level's cost objects into batches of costobjBatsize and runs actLevelCalc on each
	 * batch in turn, always with the full matIdSet. Batch membership follows the set's iteration
	 * order.
	 */
	private void actLevelBatchCalc(final ActCostCalcArgs args, final int i, final Set<Long> matIdSet,
			Set<Long> calcCostObjectSet, Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,
			int taskSeq, String inventoryMode, Set<String> secFields, int costobjBatsize) {
		LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager
				.loadKDString("index-%1$s层计算开始，成本对象数量：%2$s", "ActCalcAction_261", "macc-aca-algox", new Object[0]), i,
				calcCostObjectSet.size()));

		// Example: 25,000 objects with a size of 10,000 give three batches of 10,000, 10,000 and
		// 5,000. At exactly 10,000 objects no split happens.
		if (calcCostObjectSet.size() > costobjBatsize) {
			List<List<Long>> splitLists = Lists.partition(new ArrayList<>(calcCostObjectSet), costobjBatsize);
			LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString(
							"index-%1$s层计算开始，共%2$s个成本对象数量，每批%3$s个，共%4$s批。", "ActCalcAction_275",
							"macc-aca-algox", new Object[0]), i, calcCostObjectSet.size(), costobjBatsize,
							splitLists.size()));
			for (List<Long> list : splitLists) {
				// Each batch gets its own HashSet copy, because Lists.partition returns views of
				// the list.
				actLevelCalc(args, i, matIdSet, new HashSet<>(list), proallocstdMap, costcenterStdValMap, taskSeq,
						inventoryMode, secFields);
			}
		} else {
			actLevelCalc(args, i, matIdSet, calcCostObjectSet, proallocstdMap, costcenterStdValMap, taskSeq,
					inventoryMode, secFields);
		}
	}

	/**
	 * Returns true as soon as any value's part before the first "@" equals "6". "6@x" matches,
	 * "16@x" does not, and an empty map gives false.
	 */
	private boolean isHasCustomProdAllocStd(Map<String, String> proallocstdMap) {
		for (String value : proallocstdMap.values()) {
			String[] costdriverVals = value.split("@");
			if ("6".equals(costdriverVals[0])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calculates one batch of cost objects. It loads planned, finished, previous-period,
	 * adjustment, WIP-check and close data for the objects and their joint/side members and builds
	 * per-object VOs. It then assembles an AlgoX job over material, fee, previous and adjustment
	 * detail that carries costs forward, computes in-cost, splits joint/side costs and saves
	 * result bills. After commit it builds inbound cost parameters, stops on negative unit prices,
	 * adds zero-cost records, calls the inventory cost update and, at index 1, handles objects
	 * without detail.
	 */
	private void actLevelCalc(final ActCostCalcArgs args, final int i, final Set<Long> matIdSet,
			Set<Long> calcCostObjectSet, Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,
			int taskSeq, String inventoryMode, Set<String> secFields) {
		if (CollectionUtils.isEmpty(calcCostObjectSet)) {
			return;
		}
		final String logUniqueKey = getContext().getInputArgs().getGetLogUniqueKey();
		// Debug and info messages in this batch go to the level's task entry, identified by
		// taskSeq.
		final DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(taskRecorder.getTaskRecord().getId(), taskSeq);

		long start;
		ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
		// Expands the batch's main cost objects to their member rows of product types C, A and B.
		// calcMainJoinSideCostObjectSet holds every object on those rows. If the expanded set is
		// larger than the batch, joint or side members exist, which later enables the previous
		// joint/side detail step; for example, 3 main objects expanding to 5 ids set
		// isContainsJoinSide.
		DataSet mainJoinSideCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(args.getOrgId(),
				calcCostObjectSet, new String[] { "C", "A", "B" });
		Set<Long> calcMainJoinSideCostObjectSet = datainputFactory.getLongIdSetFromDs(mainJoinSideCostobjectDs,
				"costObjectId", true);
		boolean isContainsJoinSide = false;
		if (calcCostObjectSet.size() < calcMainJoinSideCostObjectSet.size()) {
			isContainsJoinSide = true;
		}

		// 获取装配成本中心的数据集
		DataSet mainJoinCostobjectCopyDs = null;
		// A set holding 0L selects rows of every main cost center; otherwise only the listed
		// centers are kept, and either way only types C and A. Example: {101, 102} gives
		// "mainCostCenterId in(101,102) and producttype in('C','A')", with the trailing comma cut
		// by substring.
		Set<Long> assemblyCostCenterSet = args.getAssemblyCostCenterSet();
		if (!assemblyCostCenterSet.isEmpty()) {
			if (assemblyCostCenterSet.contains(0L)) {
				mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.copy().filter("producttype in('C','A')");
			} else {
				StringBuilder sb = new StringBuilder();
				for (Long costcenter : assemblyCostCenterSet) {
					sb.append(costcenter).append(",");
				}
				mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.copy().filter("mainCostCenterId in("
						+ sb.toString().substring(0, sb.length() - 1) + ") and producttype in('C','A')");
			}
		}

		// 获取BOM设置的数据集
		DataSet bomMainJoinCostObjectDs = null;
		// Same selection as for the assembly data, driven by the BOM cost center set. The filtered
		// rows feed unionAddBomCostDs.
		Set<Long> bomCostCenterSet = args.getBomCostCenterSet();
		if (!bomCostCenterSet.isEmpty()) {
			if (bomCostCenterSet.contains(0L)) {
				bomMainJoinCostObjectDs = mainJoinSideCostobjectDs.copy().filter("producttype in('C','A')");
			} else {
				StringBuilder sb = new StringBuilder();
				for (Long costcenter : bomCostCenterSet) {
					sb.append(costcenter).append(",");
				}
				bomMainJoinCostObjectDs = mainJoinSideCostobjectDs.copy().filter("mainCostCenterId in("
						+ sb.substring(0, sb.length() - 1) + ") and producttype in('C','A')");
			}
		}

		// These ids are passed to the previous-period readers below together with the batch's cost
		// objects.
		Set<Long> nestCalcResultIds = datainputFactory.buildNestCalcResultIds(args, calcCostObjectSet);

		// 获取计划产量归集单数据，并取成本对象对应数据求和
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("index%s【计划产量归集单】开始", "ActCalcAction_174", "macc-aca-algox", new Object[0]), i));
		start = System.currentTimeMillis();
		// Planned, finished, WIP-check and close data are read for the expanded joint/side set.
		// Previous-period, adjustment, allocation and detail readers use only the batch's own cost
		// objects.
		DataSet plannedDataSet = datainputFactory.buildPlannedoutputDataSet(args, calcMainJoinSideCostObjectSet);
		LogUtils.logInfo(logUniqueKey, logger,
				String.format(ResManager.loadKDString("index%1$s【计划产量归集单】结束%2$s", "ActCalcAction_175",
						"macc-aca-algox", new Object[0]), i, (System.currentTimeMillis() - start)));
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(plannedDataSet, args.getDebugColName(), args.getDebugColVal(), String.format(
					ResManager.loadKDString("%1$s:index:%2$s:计划产量归集数据：", "ActCalcAction_176", "macc-aca-algox",
							new Object[0]),
					logUniqueKey, i), msgHander);
		}

		// 获取完工入库归集单数据，并取成本对象对应数据求和
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("index%s【完工入库归集单】开始", "ActCalcAction_177", "macc-aca-algox", new Object[0]), i));
		start = System.currentTimeMillis();
		DataSet factnedDataSet = datainputFactory.buildFactnedoutputDataSet(args, calcMainJoinSideCostObjectSet,
				secFields);
		LogUtils.logInfo(logUniqueKey, logger,
				String.format(ResManager.loadKDString("index%1$s【完工入库归集单】结束%2$s", "ActCalcAction_178",
						"macc-aca-algox", new Object[0]), i, (System.currentTimeMillis() - start)));
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(factnedDataSet, args.getDebugColName(), args.getDebugColVal(), String.format(
					ResManager.loadKDString("%1$s:index:%2$s:完工入库归集数据：", "ActCalcAction_179", "macc-aca-algox",
							new Object[0]),
					logUniqueKey, i), msgHander);
		}
		// 上期计算结果单-最终结果项
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("index%s【上期计算结果单-最终结果项】开始", "ActCalcAction_186", "macc-aca-algox", new Object[0]),
				i));
		start = System.currentTimeMillis();
		DataSet preFinalDataSet = datainputFactory.buildFinalPreCalcResultDataSet(args, calcCostObjectSet,
				nestCalcResultIds);
		LogUtils.logInfo(logUniqueKey, logger,
				String.format(ResManager.loadKDString("index%1$s【上期计算结果单-最终结果项】结束%2$s", "ActCalcAction_187",
						"macc-aca-algox", new Object[0]), i, (System.currentTimeMillis() - start)));

		// 获取期初产品数量
		DataSet adjDataSet = datainputFactory.buildAdjustDataSet(args, calcCostObjectSet);
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(adjDataSet, args.getDebugColName(), args.getDebugColVal(), String
					.format(ResManager.loadKDString("%1$s:index:%2$s:期初产品项数据：", "ActCalcAction_188",
							"macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
		}

		DataSet wipCostCheckAdjDs = datainputFactory.buildWipCostCheckDataDs(args, calcMainJoinSideCostObjectSet);
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(wipCostCheckAdjDs, args.getDebugColName(), args.getDebugColVal(), String
					.format(ResManager.loadKDString("%1$s:index:%2$s:期末在产品盘点数据：", "ActCalcAction_242",
							"macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
		}

		// Each left join keeps every expanded row and appends the named columns, so rows without a
		// match carry nulls. getCalcCompResultMap reads most of these through
		// BigDecimalUtil.getOrZero.
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(plannedDataSet)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[] { "proPlanQty" }).finish();
		// The previous-period dataset names its key "costobjectId", hence the differently cased
		// right-hand key.
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(preFinalDataSet)
				.on("costObjectId", "costobjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[] { "pdStartQty",
						"pdStartAmt", "pdSumQty", "pdSumAmt", "sumComQty", "sumComAmt", "yearSumInputQty",
						"yearSumInputAmt", "yearSumFinishQty", "yearSumFinishAmt" })
				.finish();
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(adjDataSet).on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[] { "startadjqty", "endadjqty" })
				.finish();
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(wipCostCheckAdjDs)
				.on("costObjectId", "costObjectId").select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] { "pdEndCheckQty", "finAdjustQty" })
				.finish();
		// Finished quantity is summed per completion cost center and cost object. An object
		// finished in two centers therefore yields two joined rows, which getCalcCompResultMap
		// merges.
		DataSet factnedCostobjectDs = factnedDataSet.copy().groupBy(new String[] { "factedCostCenterId", "costObjectId" })
				.sum("proFinQty").finish();
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(factnedCostobjectDs)
				.on("costObjectId", "costObjectId").select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] { "factedCostCenterId", "proFinQty" })
				.finish();
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(mainJoinSideCostobjectDs, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%1$s:index:%2$s:期末在产品盘点数据：", "ActCalcAction_242",
							"macc-aca-algox", new Object[0]), logUniqueKey, i),
					msgHander);
		}
		// closestatus drives the zero end-check fill in getCalcCompResultMap.
		DataSet closeStatusDs = datainputFactory.buildCloseStatus(args, calcMainJoinSideCostObjectSet);
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(closeStatusDs).on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[] { "closestatus" }).finish();

		// 构建计算完工、计划与期初对象主表信息，用作算法入参
		Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap = getCalcCompResultMap(
				mainJoinSideCostobjectDs, calcCostObjectSet);

		// Prints one main object's VOs, and only when debugging by costObjectId or
		// mainCostObjectId.
		this.printDebugCostObjectInfo(args, calcCostobjectFinalResultMap, msgHander);

		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("index%s【材料耗用分配】开始", "ActCalcAction_180", "macc-aca-algox", new Object[0]), i));
		start = System.currentTimeMillis();
		DataSet matAllocDataSet = datainputFactory.buildMaterialAllocDataSet(args, calcCostObjectSet);
		LogUtils.logInfo(logUniqueKey, logger, String
				.format(ResManager.loadKDString("index%1$s【材料耗用分配】结束%2$s", "ActCalcAction_181", "macc-aca-algox", new Object[0]),
						i, (System.currentTimeMillis() - start)));
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(matAllocDataSet, args.getDebugColName(), args.getDebugColVal(), String.format(
					ResManager.loadKDString("%1$s:index:%2$s:材料耗用归集数据：", "ActCalcAction_182", "macc-aca-algox",
							new Object[0]),
					logUniqueKey, i), msgHander);
		}

		LogUtils.logInfo(logUniqueKey, logger,
				String.format(ResManager.loadKDString("index%s【制造费用分配】开始", "ActCalcAction_183", "macc-aca-algox", new Object[0]),
						i));
		start = System.currentTimeMillis();
		DataSet mfgAllocDataSet = datainputFactory.buildMfgFeeAllocDataSet(args, calcCostObjectSet);
		LogUtils.logInfo(logUniqueKey, logger,
				String.format(ResManager.loadKDString("index%1$s【制造费用分配】结束%2$s", "ActCalcAction_184", "macc-aca-algox",
						new Object[0]), i, (System.currentTimeMillis() - start)));
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(mfgAllocDataSet, args.getDebugColName(), args.getDebugColVal(), String.format(
					ResManager.loadKDString("%1$s:index:%2$s:制造费用归集数据：", "ActCalcAction_185", "macc-aca-algox",
							new Object[0]),
					logUniqueKey, i), msgHander);
		}

		// 上期计算结果单-明细项
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("index%s【上期计算结果单-明细项】开始", "ActCalcAction_189", "macc-aca-algox", new Object[0]),
				i));
		start = System.currentTimeMillis();
		DataSet preDetailDataSet = datainputFactory.buildDetailPreCalcResultDataSet(args, calcCostObjectSet,
				nestCalcResultIds);
		LogUtils.logInfo(logUniqueKey, logger,
				String.format(ResManager.loadKDString("index%1$s【上期计算结果单-明细项】结束%2$s", "ActCalcAction_190",
						"macc-aca-algox", new Object[0]), i, (System.currentTimeMillis() - start)));

		// 获取调整单数据
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("index%s【获取调整单数据-明细项】开始", "ActCalcAction_191", "macc-aca-algox", new Object[0]), i));
		start = System.currentTimeMillis();
		DataSet adjustDataSet = datainputFactory.buildAdjustCalcResultDataSet(args, calcCostObjectSet);
		LogUtils.logInfo(logUniqueKey, logger, String
				.format(ResManager.loadKDString("index%1$s【获取调整单数据-明细项】结束%2$s", "ActCalcAction_192", "macc-aca-algox", new Object[0]),
						i, (System.currentTimeMillis() - start)));

		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("index%s【获取在产品成本录入-明细项】开始", "ActCalcAction_269", "macc-aca-algox", new Object[0]),
				i));
		start = System.currentTimeMillis();
		DataSet wipEntryDataSet = datainputFactory.buildWipInDataSet(args, calcCostObjectSet);
		LogUtils.logInfo(logUniqueKey, logger, String.format(
				ResManager.loadKDString("index%1$s【获取在产品成本录入-明细项】结束%2$s", "ActCalcAction_270", "macc-aca-algox", new Object[0]),
				i, (System.currentTimeMillis() - start)));

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(preDetailDataSet, args.getDebugColName(), args.getDebugColVal(), String.format(
					ResManager.loadKDString("%1$s:index:%2$s:期初明细项数据：", "ActCalcAction_193", "macc-aca-algox",
							new Object[0]),
					logUniqueKey, i), msgHander);
		}

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(wipEntryDataSet, args.getDebugColName(), args.getDebugColVal(), String.format(
					ResManager.loadKDString("%1$s:index:%2$s:在产品成本录入数据：", "ActCalcAction_271", "macc-aca-algox",
							new Object[0]),
					logUniqueKey, i), msgHander);
		}

		// getFactProductInfo fills these four sets from a copy, leaving factnedDataSet for its
		// AlgoX input further down.
		Set<Long> sideProductIds = Sets.newHashSetWithExpectedSize(20);
		Set<Long> productGroupIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> gradeGroupIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> factnedMainJoinEntryIds = Sets.newHashSetWithExpectedSize(16);
		DataSet tmpFactnedDataSet = factnedDataSet.copy();
		this.getFactProductInfo(args, tmpFactnedDataSet, sideProductIds, productGroupIds, gradeGroupIds,
				factnedMainJoinEntryIds, i);

		Map<String, BigDecimal> equivalentMap = datainputFactory.getEquivalentMap(args, calcCostObjectSet, i,
				msgHander);
		// 主联副产品价格集
		Map<String, BigDecimal[]> weightMap = Maps.newHashMapWithExpectedSize(16);
		// weightMap and allocTypeMap stay empty unless finished rows carry product groups. Both
		// are passed to the in-cost and joint/side functions either way.
		Map<String, String> allocTypeMap = Maps.newHashMapWithExpectedSize(16);
		if (!productGroupIds.isEmpty()) {
			datainputFactory.buildMainJoinGroupMap(args, productGroupIds, weightMap, allocTypeMap);
		}

		// proextraPriceMap is never null: side products load their prices, and otherwise an empty
		// map is used.
		Map<String, List<ProextraPriceVo>> proextraPriceMap = null;
		if (!sideProductIds.isEmpty()) {
			proextraPriceMap = datainputFactory.buildProextraPriceDataSet(args, sideProductIds);
		} else {
			proextraPriceMap = Maps.newHashMapWithExpectedSize(1);
		}
		// Built per batch and then overlaid with the run-wide cost center values, so on equal keys
		// the cost center value wins. It stays null when no "6" standard exists, and the functions
		// receive null then.
		Map<String, BigDecimal> inProdAllocStdValMap = null;
		if (isHasCustomProdAllocStd(proallocstdMap)) {
			inProdAllocStdValMap = datainputFactory.buildInProdAllocStdVal(args, calcCostObjectSet);
			inProdAllocStdValMap.putAll(costcenterStdValMap);
		}

		// 构建计算需要的算法会话
		JobSession session = AlgoX.createSession(ALGOKEY_PRE + "levelCalc");

		// 上期计算结果单-明细项
		DataSetX preDetailDataSetX = session.fromInput(new DataSetInput(preDetailDataSet));

		// Steps from here on are added to the session's job, and their results are read only after
		// session.commit further down.
		DataSetX matAllocDataSetX = session.fromInput(new DataSetInput(matAllocDataSet));
		// The batch's fee data, extended by getMfgAllocDataSetX with fee rows of joint/side
		// members mapped to their main objects.
		DataSetX mfgAllocDataSetX = getMfgAllocDataSetX(args, calcCostObjectSet, session, mfgAllocDataSet,
				calcMainJoinSideCostObjectSet, calcCostobjectFinalResultMap, datainputFactory);
		// 纯分摊对象（无入库数据）数据处理
		DataSet sideAllocDs = datainputFactory.buildOnlySideFactAllocDs(calcCostobjectFinalResultMap);
		// A null from buildOnlySideFactAllocDs means there are no pure-allocation objects.
		// Otherwise their rows are added to the fee data.
		if (sideAllocDs != null) {
			DataSetX sideAllocDsX = session.fromInput(new DataSetInput(sideAllocDs));
			mfgAllocDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(mfgAllocDataSetX, sideAllocDsX);
		}

		// 材料耗用与制造费用归集数据处理
		DataSetX detailDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDataSetX, mfgAllocDataSetX);
		// Fourteen zero columns give current rows the previous-period columns before the union.
		// The grouping then folds current and previous rows with the same key into one: current
		// qty 10 and previous pdStartQty 4 on one key give a single row with qty 10 and pdStartQty
		// 4.
		detailDataSetX = detailDataSetX.addFields(
				new Field[] { new Field("pdStartQty", DataType.BigDecimalType),
						new Field("pdStartAmt", DataType.BigDecimalType),
						new Field("pdSumQty", DataType.BigDecimalType), new Field("pdSumAmt", DataType.BigDecimalType),
						new Field("sumComQty", DataType.BigDecimalType), new Field("sumComAmt", DataType.BigDecimalType),
						new Field("finQty", DataType.BigDecimalType), new Field("finAmt", DataType.BigDecimalType),
						new Field("inQty", DataType.BigDecimalType), new Field("inAmt", DataType.BigDecimalType),
						new Field("yearSumInputQty", DataType.BigDecimalType),
						new Field("yearSumInputAmt", DataType.BigDecimalType),
						new Field("yearSumFinishQty", DataType.BigDecimalType),
						new Field("yearSumFinishAmt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });

		detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, preDetailDataSetX);

		detailDataSetX = detailDataSetX.groupBy(matAllocDataSetGroupByFields).sum("qty").sum("amount").sum("finQty")
				.sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt").sum("pdSumQty")
				.sum("pdSumAmt").sum("sumComQty").sum("sumComAmt").sum("yearSumInputQty").sum("yearSumInputAmt")
				.sum("yearSumFinishQty").sum("yearSumFinishAmt");

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%1$s:index:%2$s:费用数据dataSetX：", "ActCalcAction_203",
									"macc-aca-algox", new Object[0]),
							logUniqueKey, i),
					msgHander);
		}

		// Adjustment and WIP-entry inputs are added to the same session, so they run in the same
		// commit.
		DataSetX adjustDataSetX = session.fromInput(new DataSetInput(adjustDataSet));
		DataSetX wipEntryDataSetX = session.fromInput(new DataSetInput(wipEntryDataSet));
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			adjustDataSetX = AcaDataSetXLogUtil.logDataSetX(adjustDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%1$s:index:%2$s:成本调整单dataSetX：", "ActCalcAction_204",
									"macc-aca-algox", new Object[0]),
							logUniqueKey, i),
					msgHander);
		}
		// Zero adjustment columns line detail rows up with adjustment rows for the union that
		// follows.
		detailDataSetX = detailDataSetX.addFields(
				new Field[] { new Field("startadjqty", DataType.BigDecimalType),
						new Field("startadjamt", DataType.BigDecimalType),
						new Field("endadjqty", DataType.BigDecimalType),
						new Field("endadjamt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		// 费用数据与调整单数据处理
		detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, adjustDataSetX);

		// 成本对象在产品成本录入数据处理
		detailDataSetX = detailDataSetX.addFields(
				new Field[] { new Field("inSubAdjQty", DataType.BigDecimalType),
						new Field("inSubAdjAmt", DataType.BigDecimalType) },
				new Object[] { null, null });

		// inSubAdjQty and inSubAdjAmt were added with null defaults, unlike the zero defaults
		// above. The second grouping sums them along with every earlier amount column.
		detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, wipEntryDataSetX);
		detailDataSetX = detailDataSetX.groupBy(matAllocDataSetGroupByFields).sum("qty").sum("amount").sum("finQty")
				.sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt").sum("pdSumQty")
				.sum("pdSumAmt").sum("sumComQty").sum("sumComAmt").sum("yearSumInputQty").sum("yearSumInputAmt")
				.sum("yearSumFinishQty").sum("yearSumFinishAmt").sum("startadjqty").sum("startadjamt")
				.sum("endadjqty").sum("endadjamt").sum("inSubAdjQty").sum("inSubAdjAmt");

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%1$s:index:%2$s:计算前合并投入数据dataSetX：", "ActCalcAction_272",
									"macc-aca-algox", new Object[0]),
							logUniqueKey, i),
					msgHander);
		}
		// Both helpers return a dataset that has stockqty/useqty and unitQty columns, filled from
		// assembly or BOM data when present and zero otherwise. The row layout seen by later
		// functions is therefore the same either way.
		detailDataSetX = unionAddAssemblyCostDs(args, datainputFactory, mainJoinCostobjectCopyDs, session,
				detailDataSetX, i, msgHander);
		detailDataSetX = unionAddBomCostDs(args, datainputFactory, bomMainJoinCostObjectDs, session, detailDataSetX, i,
				msgHander);

		// 保留1层有明细对象,保存完工入库明细表用于后续重工材料过滤
		DataSetX costObjectHasDetailDataSetX = null;
		// At index 1, the distinct cost objects that have any detail are captured before
		// carry-forward. After commit, actCalcNotDetailDeal treats the batch's other objects as
		// having no detail.
		if (i == 1) {
			costObjectHasDetailDataSetX = detailDataSetX.distinct(new String[] { "costObjectId" });
		}

		// step3:摊分算法，默认子要素sub-material
		detailDataSetX = detailDataSetX.groupBy(new String[] { "costCenterId", "costObjectId" }).reduceGroup(
				new ActCarryForwardCalcFunction(detailDataSetX.getRowMeta(), args, calcCostobjectFinalResultMap, getContext().isCarryNotInAmtCalc()));

		// 关联取数的定额反挤
		if (!StringUtils.isEmpty(inventoryMode)) {
			// Runs only with a non-empty inventoryMode. Inventory allocation values join on cost
			// center, cost object, sub-material to matId and sub-material aux to auxpty, adding
			// inventValue.
			DataSet inventoryAllocDataSet = datainputFactory.buildInventoryAllocData(args, calcCostObjectSet);
			DataSetX inventoryAllocDataSetX = session.fromInput(new DataSetInput(inventoryAllocDataSet));
			detailDataSetX = detailDataSetX.leftJoin(inventoryAllocDataSetX).on("costCenterId", "costCenterId")
					.on("costObjectId", "costObjectId").on("subMatId", "matId").on("subMatAuxId", "auxpty")
					.select(detailDataSetX.getRowMeta().getFieldNames(), new String[] { "inventValue" });
		}

		// 成本对象入库成本计算
		detailDataSetX = detailDataSetX.addFields(
				new Field[] { new Field("mainCostObjectId", DataType.LongType),
						new Field("calcAmt", DataType.BigDecimalType) },
				new Object[] { 0L, BigDecimal.ZERO });
		// Logged after mainCostObjectId and calcAmt are added with defaults 0L and ZERO; the
		// in-cost function works on these columns.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%1$s:index:%2$s:成本对象入库成本计算前dataSetX：", "ActCalcAction_273",
									"macc-aca-algox", new Object[0]),
							logUniqueKey, i),
					msgHander);
		}

		// Per cost center and object, ActInCostCalcFunction receives the allocation standards,
		// equivalent map, final result VOs, joint/side weights, allocation types, inventory mode
		// and the context's WIP-cost settings.
		detailDataSetX = detailDataSetX.groupBy(new String[] { "costCenterId", "costObjectId" }).reduceGroup(
				new ActInCostCalcFunction(args, proallocstdMap, inProdAllocStdValMap, equivalentMap,
						calcCostobjectFinalResultMap, allocTypeMap, weightMap, inventoryMode, msgHander, getContext().isWipcostinBindCustom(), getContext().getWipcostinAlloc(), getContext().isWipcostinExistOrg()));
		// Optional negative unit price pass, run only when isNegaunitpricedeal is set; it also
		// receives the side-product prices.
		if (args.isNegaunitpricedeal()) {
			detailDataSetX = detailDataSetX.groupBy(new String[] { "costCenterId", "costObjectId" })
					.reduceGroup(new ActNegaunitpriceDealFunction(args, calcCostobjectFinalResultMap, msgHander,
							proextraPriceMap));
		}
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%1$s:index:%2$s:成本对象入库成本计算后dataSetX：", "ActCalcAction_244",
									"macc-aca-algox", new Object[0]),
							logUniqueKey, i),
					msgHander);
		}
		// 联副产品数据处理
		detailDataSetX = detailDataSetX.addFields(new Field[] { new Field("finTempQty", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO });
		// finTempQty is added with a zero default just before ActCalcJoinSideAllocFunction, which
		// gets the row meta that includes it.
		detailDataSetX = detailDataSetX.groupBy(new String[] { "costCenterId", "costObjectId" })
				.reduceGroup(new ActCalcJoinSideAllocFunction(detailDataSetX.getRowMeta(), args, proextraPriceMap,
						calcCostobjectFinalResultMap, allocTypeMap, weightMap, msgHander));

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%1$s:index:%2$s:成本对象主联副分摊后dataSetX：", "ActCalcAction_245",
									"macc-aca-algox", new Object[0]),
							logUniqueKey, i),
					msgHander);
		}

		// Runs only when joint or side members exist. Previous-period detail of those members is
		// unioned in, grouped with the main-object keys (also summing calcAmt), and then
		// ActCarryNoMainDetailCalcFunction runs per cost center and main object. An empty previous
		// dataset leaves the detail unchanged.
		if (isContainsJoinSide) {
			// 获取包含联副的上期计算结果单明细项
			DataSet joinSidePreDetailDataSet = datainputFactory.buildJoinSideDetailPreCalcResultDataSet(args,
					calcCostObjectSet, nestCalcResultIds);
			if (!joinSidePreDetailDataSet.isEmpty()) {
				DataSetX joinSidePreDetailDataSetX = session.fromInput(new DataSetInput(joinSidePreDetailDataSet));
				detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, joinSidePreDetailDataSetX);
				detailDataSetX = detailDataSetX.groupBy(matMainAllocDataSetGroupByFields).sum("qty").sum("amount")
						.sum("finQty").sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt")
						.sum("pdSumQty").sum("pdSumAmt").sum("sumComQty").sum("sumComAmt").sum("yearSumInputQty")
						.sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt").sum("startadjqty")
						.sum("startadjamt").sum("endadjqty").sum("endadjamt").sum("calcAmt");

				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
							args.getDebugColVal(), String.format(
									ResManager.loadKDString("%1$s:index:%2$s:成本对象合并联副完工累计的数据dataSetX1：",
											"ActCalcAction_246", "macc-aca-algox", new Object[0]),
									logUniqueKey, i),
							msgHander);
				}
				// 上期计算结果单明细数据处理
				detailDataSetX = detailDataSetX
						.groupBy(new String[] { "costCenterId", "mainCostObjectId" })
						.reduceGroup(new ActCarryNoMainDetailCalcFunction(detailDataSetX.getRowMeta(),
								calcCostobjectFinalResultMap));

				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
							args.getDebugColVal(), String.format(
									ResManager.loadKDString("%1$s:index:%2$s:成本对象合并联副完工累计的数据dataSetX2：",
											"ActCalcAction_247", "macc-aca-algox", new Object[0]),
									logUniqueKey, i),
									msgHander);
				}
			}
		}

		// 是否需要按照成本要素拆解数据
		if (args.isCalbyCostElement()) {
			// Element-based runs attach per-sub-item JSON and revise the rows before the result is
			// saved.
			detailDataSetX = collectCalbyCostElementInfo(args, datainputFactory, session, calcCostObjectSet,
					nestCalcResultIds, detailDataSetX, i, msgHander);
		}

		// 保存核算结果单
		DataSetX calcResultDataSetX = detailDataSetX
				.groupBy(new String[] { "costCenterId", "mainCostObjectId" })
				.reduceGroup(new ActCalcResultSaveFunction(detailDataSetX.getRowMeta(), args,
						calcCostobjectFinalResultMap));

		// Logged after ActCalcResultSaveFunction runs per cost center and main object. This branch
		// is later sent to IgnoreOutput, so its rows are not read back.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcResultDataSetX = AcaDataSetXLogUtil.logDataSetX(calcResultDataSetX, args.getDebugColName(),
					args.getDebugColVal(), String.format(
							ResManager.loadKDString("%1$s:index:%2$s:保存计算结果单后dataSetX：", "ActCalcAction_207",
									"macc-aca-algox", new Object[0]),
							logUniqueKey, i),
					msgHander);
		}
		// Sums finAmt and calcAmt per cost object and sub-element, which drops the sub-material
		// detail. carrytype "A" tags these totals.
		DataSetX calcSubElementCostDataSetX = detailDataSetX
				.groupBy(new String[] { "costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
						"mftOrderNo", "matId", "matVerId", "matAuxId", "elementId", "subElementId", "outsourcetype" })
				.sum("finAmt").sum("calcAmt");
		calcSubElementCostDataSetX = calcSubElementCostDataSetX
				.addFields(new Field[] { new Field("carrytype", DataType.StringType) }, new Object[] { "A" });

		// Element-based runs add rows from ActCalcSubItemElementFunction, group them again with
		// carrytype as a key, and union them with the "A" totals.
		if (args.isCalbyCostElement()) {
			// 子要素成本汇总成本要素成本
			DataSetX calcSubItemElementCostDataSetX = detailDataSetX
					.groupBy(new String[] { "costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
							"mftOrderNo", "matId", "matVerId", "matAuxId", "outsourcetype" })
					.reduceGroup(new ActCalcSubItemElementFunction(args.getAmtScale()));
			calcSubItemElementCostDataSetX = calcSubItemElementCostDataSetX
					.groupBy(new String[] { "costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
							"mftOrderNo", "matId", "matVerId", "matAuxId", "elementId", "subElementId", "outsourcetype",
							"carrytype" })
					.sum("finAmt").sum("calcAmt");
			calcSubElementCostDataSetX = DataSetXHelper.union(calcSubElementCostDataSetX,
					calcSubItemElementCostDataSetX);
		}

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcSubElementCostDataSetX = AcaDataSetXLogUtil.logDataSetX(calcSubElementCostDataSetX,
					args.getDebugColName(), args.getDebugColVal(),
					String.format(
							ResManager.loadKDString("%1$s:index:%2$s:汇总子要素成本dataSetX：", "ActCalcAction_249",
									"macc-aca-algox", new Object[0]),
					logUniqueKey, i),
					msgHander);
		}

		// The inner join spreads each sub-element total onto every finished entry of its cost
		// object, adding entry columns plus any second-development fields; one total row with
		// three entries gives three rows. The filter below then drops rows whose srcEntryId is 0
		// or less.
		DataSetX factnedDataSetX = session.fromInput(new DataSetInput(factnedDataSet));
		String selectField = "srcBillId,srcEntryId,proFinQty,factedCostCenterId,factwarehouse,auxpty,invtype";
		if (secFields != null && !secFields.isEmpty()) {
			StringJoiner joiner = new StringJoiner(",");
			for (String secField : secFields) {
				joiner.add(secField);
			}
			String field = joiner.toString();
			selectField = selectField + "," + field;
		}
		DataSetX calcDataSetX = calcSubElementCostDataSetX.join(factnedDataSetX).on("costObjectId", "costObjectId")
				.select(calcSubElementCostDataSetX.getRowMeta().getFieldNames(), selectField.split(","));
		calcDataSetX = calcDataSetX.filter("srcEntryId>0");
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%1$s:index:%2$s:子要素成本关联完工入库单dataSetX：",
							"ActCalcAction_250", "macc-aca-algox", new Object[0]), logUniqueKey, i),
					msgHander);
		}

		// cost starts at ZERO before ActInCalcFunction runs per group with the entry rows,
		// side-product prices and final result VOs.
		calcDataSetX = calcDataSetX
				.addFields(new Field[] { new Field("cost", DataType.BigDecimalType) }, new Object[] { BigDecimal.ZERO });
		calcDataSetX = calcDataSetX
				.groupBy(new String[] { "costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
						"mftOrderNo", "matId", "matVerId", "matAuxId", "elementId", "subElementId", "outsourcetype",
						"carrytype" })
				.reduceGroup(new ActInCalcFunction(calcDataSetX.getRowMeta(), args, proextraPriceMap,
						calcCostobjectFinalResultMap));
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%1$s:index:%2$s:计算完工入库单的子要素成本dataSetX：",
							"ActCalcAction_251", "macc-aca-algox", new Object[0]), logUniqueKey, i),
					msgHander);
		}

		// 获取等级品数据
		calcDataSetX = calcDataSetX.addFields(
				new Field[] { new Field("groupfield", DataType.StringType),
						new Field("groupcategoryid", DataType.LongType) },
				new Object[] { "", 0L });
		// Grade processing runs only when finished rows carry grade groups. Otherwise groupfield
		// and groupcategoryid keep "" and 0.
		if (!gradeGroupIds.isEmpty()) {
			calcDataSetX = gradeProductProcess(args, datainputFactory, gradeGroupIds, calcDataSetX, factnedDataSetX,
					msgHander);
		}
		
		DataSetX convSubDetailDataSetX = null;
		// With conversion sub-detail on, detail is summed per sub-material and joined onto the
		// carrytype "A" entry rows in conversionSubDetailProcess.
		if (args.getConversionsubdetail()) {
			DataSetX calcDetailDataSetX = detailDataSetX
					.groupBy(new String[] { "costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
							"mftOrderNo", "matId", "matVerId", "matAuxId", "elementId", "subElementId", "subMatId",
							"subMatVerId", "subMatAuxId", "subMatUnitPrecision", "outsourcetype" })
					.sum("finQty").sum("finAmt").sum("calcAmt");
			if (StringUtils.isNotEmpty(args.getDebugColVal())) {
				calcDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDetailDataSetX, args.getDebugColName(),
						args.getDebugColVal(), String.format(
								ResManager.loadKDString("%1$s:index:%2$s:缓存第1页签数据dataSetX：", "ActCalcAction_248",
										"macc-aca-algox", new Object[0]),
								logUniqueKey, i),
						msgHander);
			}
			convSubDetailDataSetX = conversionSubDetailProcess(args, datainputFactory, session, calcDataSetX,
					calcDetailDataSetX, msgHander);
		}

		// 负单价有数量计算单价、入库成本为负数或入库成本为0取负单价
		DataSetX negPriceDsx = calcDataSetX.groupBy(new String[] { "srcBillId", "srcEntryId", "costCenterId",
				"costObjectId", "mainCostObjectId", "groupcategoryid" }).max("proFinQty").sum("cost");
		// The grouping per entry takes the max of proFinQty instead of the sum, because each
		// entry's quantity repeats on every sub-element row, while cost is summed across them.
		negPriceDsx = negPriceDsx.addFields(new Field[] { new Field("unitPrice", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO });
		negPriceDsx = negPriceDsx.map(new MapFunction() {

			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX rowx) {
				// unitPrice = cost / proFinQty at scale 10 with HALF_UP, and zero quantity gives
				// zero. Example: cost -50 and quantity 20 give -2.5000000000.
				BigDecimal cost = BigDecimalUtil.getOrZero(rowx.get(sourceRowMeta.getFieldIndex("cost")));
				BigDecimal proFinQty = BigDecimalUtil.getOrZero(rowx.get(sourceRowMeta.getFieldIndex("proFinQty")));
				if (proFinQty.compareTo(BigDecimal.ZERO) != 0) {
					rowx.set(sourceRowMeta.getFieldIndex("unitPrice"),
							cost.divide(proFinQty, 10, RoundingMode.HALF_UP));
				} else {
					rowx.set(sourceRowMeta.getFieldIndex("unitPrice"), BigDecimal.ZERO);
				}
				return rowx;
			}
		});
		// Keeps entries with zero cost outside grade categories, or with a negative unit price.
		// negUnitPriceDeal reports them after commit.
		negPriceDsx = negPriceDsx.filter("(cost=0 and groupcategoryid=0) or unitPrice<0");

		// Outputs are registered before commit, and their ids are used afterwards to read the
		// data. The result-save branch goes to IgnoreOutput, so it runs in the job without being
		// read back.
		DataSetOutput costObjectHasDetailOutput = null;
		DataSetOutput resultSet = new DataSetOutput(calcDataSetX.getRowMeta());
		DataSetOutput negPriceRst = new DataSetOutput(negPriceDsx.getRowMeta());
		String resultId = resultSet.getId();
		calcDataSetX.output(resultSet);
		negPriceDsx.output(negPriceRst);

		DataSetOutput convSubDetailResultSet = null;
		if (args.getConversionsubdetail() && convSubDetailDataSetX != null) {
			convSubDetailResultSet = new DataSetOutput(convSubDetailDataSetX.getRowMeta());
			convSubDetailDataSetX.output(convSubDetailResultSet);
		}
		calcResultDataSetX.output(new IgnoreOutput());
		// At index 1, costObjectHasDetailDataSetX was set above, so it is non-null here.
		if (i == 1) {
			costObjectHasDetailOutput = new DataSetOutput(costObjectHasDetailDataSetX.getRowMeta());
			costObjectHasDetailDataSetX.output(costObjectHasDetailOutput);
		}

		try {
			LogUtils.logInfo(logUniqueKey, logger, String.format(
					ResManager.loadKDString("index%s【期末成本计算-algox】开始", "ActCalcAction_208", "macc-aca-algox", new Object[0]),
					i));
			start = System.currentTimeMillis();
			// The job runs here with a ten-hour limit; failures are logged and rethrown.
			session.commit(10, TimeUnit.HOURS);
			LogUtils.logInfo(logUniqueKey, logger,
					String.format(ResManager.loadKDString("index%1$s【期末成本计算-algox】结束，耗时：%2$s",
							"ActCalcAction_209", "macc-aca-algox", new Object[0]), i, (System.currentTimeMillis() - start)));
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}

		DataSet calcInDataSet = session.readDataSet(resultId);
		// 算法接口结果值调试信息
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			AcaDataSetXLogUtil.logDataSet(calcInDataSet, args.getDebugColName(), args.getDebugColVal(),
					String.format(ResManager.loadKDString("%1$s:index:%2$s:入库核算的数据：", "ActCalcAction_210",
							"macc-aca-algox", new Object[0]), logUniqueKey, i),
					msgHander);
		}

		// 成本对象与结果单明细项映射
		Map<Long, Long> calcResultMap = datainputFactory.buildCalcResultIdMap(args, calcCostObjectSet);
		// getOutInParamResult fills this with entry ids that received a cost, so
		// factedZeroCostRecordUpdateService can skip them.
		Set<Long> hasUpdateFactedEntryIds = Sets.newHashSetWithExpectedSize(10);

		// 保存联产品联副产品数量以计算因结转导致的数量变化
		if (args.getConversionsubdetail() && convSubDetailResultSet != null) {
			// Conversion detail is read and handed to buildCalcConversionDetail together with the
			// result-bill id map.
			DataSet subDetailResultDataSet = session.readDataSet(convSubDetailResultSet.getId());
			datainputFactory.buildCalcConversionDetail(subDetailResultDataSet, calcResultMap);
		}

		// 构建算法结果入参
		Map<String, Object> paramResult = getOutInParamResult(args, datainputFactory, calcInDataSet, calcResultMap,
				hasUpdateFactedEntryIds);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> calcParamList = (List<Map<String, Object>>) paramResult.get("calcParamList");

		// 负单价处理
		DataSet negPriceDs = session.readDataSet(negPriceRst.getId());
		// When negative unit prices are found, errors are recorded and the batch returns here,
		// before any inbound cost update, zero-cost records or no-detail handling. Zero-cost
		// warnings are recorded either way.
		boolean isnegUnitPrice = negUnitPriceDeal(args, datainputFactory, negPriceDs, msgHander);
		if (isnegUnitPrice) {
			return;
		}

		// The parameter map may lack calcParamList. An empty list still lets the zero-cost step
		// append entries.
		if (calcParamList == null) {
			calcParamList = new ArrayList<>(10);
		}

		// Result-bill rows that the zero-cost step fills alongside calcParamList.
		List<Object[]> addResultEntrys = new ArrayList<>(10);
		// 未更新成本的完工入库追加零成本记录
		factedZeroCostRecordUpdateService(args, datainputFactory, i, factnedMainJoinEntryIds, hasUpdateFactedEntryIds,
				calcParamList, addResultEntrys);

		// 更新成本(calcParamList入参不空才调用)
		calculatCostRecordCostUpdateService(calcParamList, i);
		calcParamList.clear();

		// 仅需满足一层，其它有明细对象保留计算单更新
		if (i == 1 && costObjectHasDetailOutput != null) {
			// Only at index 1: cost objects of this batch with no detail rows get result bills
			// from actCalcNotDetailDeal.
			String costObjectResultId = costObjectHasDetailOutput.getId();
			DataSet costObjectResultDataSet = session.readDataSet(costObjectResultId);
			actCalcNotDetailDeal(args, datainputFactory, logUniqueKey, i, matIdSet, calcCostObjectSet,
					costObjectResultDataSet, msgHander);
		}

		// 为零成本入库追加计算结果单分录
		if (!addResultEntrys.isEmpty()) {
			// Zero-cost result rows are inserted only after the inventory update above has run.
			addFactedZeroCalcResultRow(args, datainputFactory, addResultEntrys);
		}
	}

	/**
	 * Builds the inbound cost update parameters. With background parameter calcInCostParamCon at
	 * its default "0", the factory builds them directly. Any other value first saves the results
	 * in an AlgoX job spread over random groups, then builds the parameters without saving. Both
	 * paths receive hasUpdateFactedEntryIds.
	 */
	private Map<String, Object> getOutInParamResult(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet calcInDataSet, Map<Long, Long> calcResultMap, Set<Long> hasUpdateFactedEntryIds) {
		boolean calcInCostParamCon = "0"
				.equals(CadBgParamUtils.getCadBgParamForString("calcInCostParamCon", "0"));
		if (calcInCostParamCon) {
			return datainputFactory.buildCalcInCostParam(args, calcInDataSet, calcResultMap, hasUpdateFactedEntryIds);
		} else {
			// 入参分批保存后再执行
			JobSession session = AlgoX.createSession(ALGOKEY_PRE + "saveCalcResult");
			DataSetX calcInDataSetX = session.fromInput(new DataSetInput(calcInDataSet));
			calcInDataSetX = calcInDataSetX.addFields(new Field[] { new Field("batchgroupId", DataType.IntegerType) },
					new Object[] { 0 });
			calcInDataSetX = calcInDataSetX.map(new MapFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public RowMeta getResultRowMeta() {
					return sourceRowMeta;
				}

				@Override
				public RowX map(RowX rowx) {
					// Each row gets a random group from 0 to 31, so ActCalcInvResultSaveFunction
					// runs over at most 32 groups.
					int batchGroupId = new SecureRandom().nextInt(32);
					rowx.set(sourceRowMeta.getFieldIndex("batchgroupId"), batchGroupId);
					return rowx;
				}
			});
			calcInDataSetX = calcInDataSetX.groupBy(new String[] { "batchgroupId" })
					.reduceGroup(new ActCalcInvResultSaveFunction(calcResultMap));
			// Only carrytype, srcEntryId, subElementId, outsourcetype and cost are kept for
			// building the parameters.
			calcInDataSetX = calcInDataSetX.select(new String[] { "carrytype", "srcEntryId", "subElementId",
					"outsourcetype", "cost" });
			logger.info("完工入库单分批保存开始");
			DataSetOutput resultSet = new DataSetOutput(calcInDataSetX.getRowMeta());
			calcInDataSetX.output(resultSet);
			// Two-hour limit; a failure propagates from commit, skipping the log line below.
			session.commit(2, TimeUnit.HOURS);
			DataSet calcInDataSetCopy = session.readDataSet(resultSet.getId());
			logger.info("完工入库单分批保存结束");
			return datainputFactory.buildCalcInCostParamNoSave(args, calcInDataSetCopy, calcResultMap,
					hasUpdateFactedEntryIds);
		}
	}

	/**
	 * Inserts zero-cost rows into t_aca_calcresultinventry on route "cal". Each array follows the
	 * insert's column order: index 0 holds a placeholder 0L that is replaced by the result bill
	 * id, and index 4 holds the cost object. Entries whose cost object has no result bill are
	 * dropped, so three arrays with one object lacking a result id insert two rows.
	 */
	private void addFactedZeroCalcResultRow(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			List<Object[]> addResultEntryIds) {
		String insertSql = "insert into t_aca_calcresultinventry(fid,fentryid,fsourcebillid,fsourcebillentryid,"
				+ "finvcostobjectid,finvproducttype,finventorysubeleid,finventoryqty,finventoryamount,fcarrytype) "
				+ "values(?,?,?,?,?,?,?,?,?,?)";
		Set<Long> calcobjectSet = Sets.newHashSetWithExpectedSize(10);
		for (Object[] resultEntry : addResultEntryIds) {
			calcobjectSet.add((Long) resultEntry[4]);
		}

		List<Object[]> saveResultEntrys = new ArrayList<>(addResultEntryIds.size());
		Map<Long, Long> costobjectResultIdMap = datainputFactory.buildCostobjectResultIdMap(args, calcobjectSet);
		for (Object[] resultEntry : addResultEntryIds) {
			Long costobjectId = (Long) resultEntry[4];
			Long resultId = costobjectResultIdMap.get(costobjectId);
			if (resultId != null) {
				saveResultEntrys.add(resultEntry);
				resultEntry[0] = resultId;
			}
		}
		// Only the kept arrays reach the batch insert, and they already carry their result ids.
		ActCalcHelper.doExecuteBatch(saveResultEntrys, new DBRoute("cal"), insertSql);
	}

	/**
	 * 合并联副产品的制费数据
	 * @return 合并后的制费数据
	 */
	private static DataSetX getMfgAllocDataSetX(ActCostCalcArgs args, Set<Long> calcCostObjectSet, JobSession session,
			DataSet mfgAllocDataSet, Set<Long> calcMainJoinSideCostObjectSet,
			Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
			ActCostCalcDataInputFactory datainputFactory) {
		// Starts from the batch's own fee data. Two sets are built: members in the expanded set
		// but not in the batch, and a map from every non-"C" member to its main object. If either
		// is empty, the data is returned unchanged.
		DataSetX mfgAllocDataSetX = session.fromInput(new DataSetInput(mfgAllocDataSet));
		Set<Long> calcCostObjectABSet = Sets.newHashSetWithExpectedSize(16);
		calcCostObjectABSet.addAll(calcMainJoinSideCostObjectSet);
		calcCostObjectABSet.removeAll(calcCostObjectSet);

		Map<Long, Long> joinByMainMap = Maps.newHashMapWithExpectedSize(16);
		calcCostobjectFinalResultMap.forEach((mainCostObjectId, obj) -> obj.forEach((joinBy, obje) -> {
			if (!"C".equals(obje.getProductType())) {
				joinByMainMap.put(joinBy, mainCostObjectId);
			}
		}));

		if (CadEmptyUtils.isEmpty(joinByMainMap) || CadEmptyUtils.isEmpty(calcCostObjectABSet)) {
			return mfgAllocDataSetX;
		}

		// The id set is replaced by all mapped members, not only the extra ones. Their fee rows,
		// read with the main-object map, are unioned in when any exist.
		calcCostObjectABSet = joinByMainMap.keySet();
		DataSet mfgAllocDataABSet = datainputFactory.buildMfgJoinByFeeAllocDataSet(args, calcCostObjectABSet,
				joinByMainMap);
		if (mfgAllocDataABSet != null && !mfgAllocDataABSet.isEmpty()) {
			DataSetX mfgAllocDataABSetX = session.fromInput(new DataSetInput(mfgAllocDataABSet));
			mfgAllocDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(mfgAllocDataSetX, mfgAllocDataABSetX);
		}

		return mfgAllocDataSetX;
	}

	/**
	 * 收集要素方案下联副的基础方案数据
	 */
	private DataSetX collectCalbyCostElementInfo(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			JobSession session, Set<Long> calcCostObjectSet, Set<Long> nestCalcResultIds, DataSetX detailDataSetX,
			int i, DebugInfoMsgHandler msgHander) {
		// 获取分录数据
		OrmInput materialSubDs = datainputFactory.buildMaterialAllocSubDataSet(args, calcCostObjectSet);
		// 分项数据调整单
		OrmInput adjustSubCalcResultDs = datainputFactory.buildAdjustSubCalcResultDataSet(args, calcCostObjectSet);
		// 上期计算结果单-分项
		DataSet preCalcResultDs = datainputFactory.buildDetailPreSubCalcResultDataSet(args, calcCostObjectSet,
				nestCalcResultIds);

		// Adjustment sub-items are reduced per cost object and related object, then unioned with
		// material sub-item rows and previous-period sub-items. The log calls in this method run
		// whether or not a debug value is set.
		DataSetX adjustSubCalcResultDsX = session.fromInput(adjustSubCalcResultDs);

		DataSetX subItemResultDsX = adjustSubCalcResultDsX.groupBy(new String[] { "costObjectId", "relaCostObjectId" })
				.reduceGroup(new ActCalcAdjuctSubDataDealFunction());
		DataSetX materialSubDsX = session.fromInput(materialSubDs);
		DataSetX preCalcResultDsX = session.fromInput(new DataSetInput(preCalcResultDs));
		subItemResultDsX = DataSetXHelper.unionIfRowDiff(subItemResultDsX, materialSubDsX);
		subItemResultDsX = DataSetXHelper.unionIfRowDiff(subItemResultDsX, preCalcResultDsX);

		subItemResultDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultDsX, args.getDebugColName(),
				args.getDebugColVal(), String.format(
						ResManager.loadKDString("%1$s:index:%2$s:分项数据-合计前：", "ActCalcAction_264",
								"macc-aca-algox", new Object[0]),
						args.getGetLogUniqueKey(), i),
				msgHander);

		// 主子对象相同情况下，存在多笔子项
		subItemResultDsX = subItemResultDsX
				.groupBy(new String[] { "costObjectId", "relaCostObjectId", "subelement", "subMatId", "subMatVerId",
						"subMatAuxId", "calckeycol", "selement", "ssubelement" })
				.sum("spdstartamt").sum("spdstartadjamt").sum("spdcurramt").sum("spdcomamt").sum("spdendamt")
				.sum("spdendadjamt").sum("spdyearsumamt").sum("spdsumamt").sum("spdyearcomamt").sum("spdsumcomamt");

		// Logged after rows sharing object, related object, sub-element, sub-material and element
		// keys are summed, since one main/sub pair can carry several sub-items.
		subItemResultDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultDsX, args.getDebugColName(),
				args.getDebugColVal(), String.format(
						ResManager.loadKDString("%1$s:index:%2$s:分项数据-合计后：", "ActCalcAction_265", "macc-aca-algox",
								new Object[0]),
						args.getGetLogUniqueKey(), i),
				msgHander);

		// ActCalcSubItemToJsonDealFunction turns each key group into a subjson value.
		DataSetX subItemResultRelaDsX = subItemResultDsX
				.groupBy(new String[] { "costObjectId", "relaCostObjectId", "subelement", "subMatId", "subMatVerId",
						"subMatAuxId", "calckeycol" })
				.reduceGroup(new ActCalcSubItemToJsonDealFunction());
		subItemResultRelaDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultRelaDsX, args.getDebugColName(),
				args.getDebugColVal(), String.format(
						ResManager.loadKDString("%1$s:index:%2$s:分项数据-转json：", "ActCalcAction_266", "macc-aca-algox",
								new Object[0]),
						args.getGetLogUniqueKey(), i),
				msgHander);

		// subjson joins onto detail with mainCostObjectId matched to costObjectId and costObjectId
		// matched to relaCostObjectId, plus sub-element, sub-material and calckeycol. Unmatched
		// detail rows keep a null subjson.
		detailDataSetX = detailDataSetX.leftJoin(subItemResultRelaDsX).on("mainCostObjectId", "costObjectId")
				.on("costObjectId", "relaCostObjectId").on("subElementId", "subelement").on("subMatId", "subMatId")
				.on("subMatVerId", "subMatVerId").on("subMatAuxId", "subMatAuxId").on("calckeycol", "calckeycol")
				.select(detailDataSetX.getRowMeta().getFieldNames(), new String[] { "subjson" });

		detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(), args.getDebugColVal(),
				String.format(ResManager.loadKDString("%1$s:index:%2$s:计算明细关联json数据：", "ActCalcAction_267",
						"macc-aca-algox", new Object[0]), args.getGetLogUniqueKey(), i),
				msgHander);
		// Revision runs per main object, sub-element, sub-material and calckeycol, with access to
		// the debug handler.
		detailDataSetX = detailDataSetX
				.groupBy(new String[] { "mainCostObjectId", "subElementId", "subMatId", "subMatVerId", "subMatAuxId",
						"calckeycol" })
				.reduceGroup(new ActCalcSubItemReviseDataFunction(args, msgHander));

		detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(), args.getDebugColVal(),
				String.format(ResManager.loadKDString("%1$s:index:%2$s:修正分项数据：", "ActCalcAction_268",
						"macc-aca-algox", new Object[0]), args.getGetLogUniqueKey(), i),
				msgHander);
		return detailDataSetX;
	}

	/**
	 * Adds stockqty and useqty from assembly data when the assembly cost center set is non-empty
	 * and the factory returns a dataset. Otherwise both columns are added as zero, so the row
	 * layout is the same either way. The join matches cost object, sub-material and sub-material
	 * aux.
	 */
	private DataSetX unionAddAssemblyCostDs(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet mainJoinCostobjectCopyDs, JobSession session, DataSetX detailDataSetX, final int i, final DebugInfoMsgHandler msgHander) {
		boolean isAddStockField = true;
		if (!args.getAssemblyCostCenterSet().isEmpty()) {
			DataSet assemblyDataSet = datainputFactory.buildAssemblyDataSet(args,
					mainJoinCostobjectCopyDs);
			if (assemblyDataSet != null) {
				isAddStockField = false;
				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					AcaDataSetXLogUtil.logDataSet(assemblyDataSet, args.getDebugColName(), args.getDebugColVal(),
							String.format(ResManager.loadKDString("%1$s:index:%2$s:组件清单数据：", "ActCalcAction_205",
									"macc-aca-algox", new Object[0]), args.getGetLogUniqueKey(), i),
							msgHander);
				}
				DataSetX assemblyDataSetX = session.fromInput(new DataSetInput(assemblyDataSet));
				detailDataSetX = detailDataSetX
						.leftJoin(assemblyDataSetX).on("costObjectId", "costObjectId")
						.on("subMatId", "subMaterialId").on("subMatAuxId", "subauxpty")
						.select(detailDataSetX.getRowMeta().getFieldNames(), new String[] { "stockqty", "useqty" });
				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
							args.getDebugColVal(),
							String.format(ResManager.loadKDString("%1$s:index:%2$s:组件清单数据：", "ActCalcAction_205",
									"macc-aca-algox", new Object[0]), args.getGetLogUniqueKey(), i),
							msgHander);
				}
			}
		}
		if (isAddStockField) {
			detailDataSetX = detailDataSetX.addFields(
					new Field[] { new Field("stockqty", DataType.BigDecimalType),
							new Field("useqty", DataType.BigDecimalType) },
					new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		}
		return detailDataSetX;
	}

	/**
	 * Same pattern for unitQty from BOM settings. A null or empty BOM dataset leads to a zero
	 * unitQty column.
	 */
	private DataSetX unionAddBomCostDs(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet bomMainJoinCostObjectDs, JobSession session, DataSetX detailDataSetX, final int i, final DebugInfoMsgHandler msgHander) {
		boolean addBomField = true;
		if (!args.getBomCostCenterSet().isEmpty()) {
			DataSet bomDataSet = datainputFactory.buildBomSettingDataSet(args, bomMainJoinCostObjectDs);
			if (bomDataSet != null && !bomDataSet.isEmpty()) {
				addBomField = false;
				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					AcaDataSetXLogUtil.logDataSet(bomDataSet, args.getDebugColName(), args.getDebugColVal(),
							String.format(ResManager.loadKDString("%1$s:index:%2$s:Bom设置数据：", "ActCalcAction_254",
									"macc-aca-algox", new Object[0]), args.getGetLogUniqueKey(), i),
							msgHander);
				}
				DataSetX bomDataSetX = session.fromInput(new DataSetInput(bomDataSet));
				detailDataSetX = detailDataSetX
						.leftJoin(bomDataSetX).on("costObjectId", "costObjectId")
						.on("subMatId", "subMaterialId").on("subMatAuxId", "subauxpty")
						.select(detailDataSetX.getRowMeta().getFieldNames(), new String[] { "unitQty" });
				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
							args.getDebugColVal(),
							String.format(ResManager.loadKDString("%1$s:index:%2$s:Bom设置数据：", "ActCalcAction_254",
									"macc-aca-algox", new Object[0]), args.getGetLogUniqueKey(), i),
							msgHander);
				}
			}
		}
		if (addBomField) {
			detailDataSetX = detailDataSetX.addFields(new Field[] { new Field("unitQty", DataType.BigDecimalType) },
					new Object[] { BigDecimal.ZERO });
		}
		return detailDataSetX;
	}

	/**
	 * Makes one pass over the finished rows. Type "B" materials go to sideProductIds, every
	 * srcEntryId and groupId is recorded, and non-empty grade groups are collected. The caller
	 * passes a copy so its own dataset stays available.
	 */
	private void getFactProductInfo(ActCostCalcArgs args, DataSet tmpFactnedDataSet, Set<Long> sideProductIds,
			Set<Long> productGroupIds, Set<Long> gradeGroupIds, Set<Long> factnedMainJoinEntryIds, final int i) {
		for (Row row : tmpFactnedDataSet) {
			String productType = row.getString("productType");
			Long matId = row.getLong("matId");
			if ("B".equals(productType)) {
				sideProductIds.add(matId);
			}
			factnedMainJoinEntryIds.add(row.getLong("srcEntryId"));
			productGroupIds.add(row.getLong("groupId"));
			Long gradeProdGroup = row.getLong("gradeprodgroup");
			if (!CadEmptyUtils.isEmpty(gradeProdGroup)) {
				gradeGroupIds.add(gradeProdGroup);
			}
		}
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("第%s层副产品ID合计:", "ActCalcAction_196", "macc-aca-algox",
							new Object[0]), i),
					sideProductIds);
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("第%s层产品组ID合计:", "ActCalcAction_197", "macc-aca-algox",
							new Object[0]), i),
					productGroupIds);
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("第%s层等级品产品组ID合计:", "ActCalcAction_243", "macc-aca-algox",
							new Object[0]), i),
					gradeGroupIds);
		}
	}

	/**
	 * Runs only when debugging by costObjectId or mainCostObjectId. The value is parsed as a Long
	 * and that main object's VO map is written to the task message; a non-numeric value is caught
	 * and logged at info level.
	 */
	private void printDebugCostObjectInfo(ActCostCalcArgs args, Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap, DebugInfoMsgHandler msgHander) {
		if(StringUtils.isNotEmpty(args.getDebugColVal()) && ("costObjectId".equals(args.getDebugColName()) || "mainCostObjectId".equals(args.getDebugColName()))) {
			try {
				Long costobjectId = Long.valueOf(args.getDebugColVal());
				Map<Long, AcaResultFinalResultVO> detailsMap = calcCostobjectFinalResultMap.get(costobjectId);
				if(detailsMap != null && msgHander != null) {
					msgHander.dealInfoMsg("\r\nAcaResultFinalResult-" + detailsMap);
				}
			}catch (Exception ex) {
				logger.info("期末成本计算-long类型转换问题，不需要关注", ex);
			}
		}
	}

	/**
	 * Gives zero cost to this batch's finished entries that received no cost. It needs a default
	 * sub-element and returns when none is found. If any side-product object among those entries
	 * has nonzero finished quantity, an error is recorded per cost center and nothing is added.
	 * Otherwise each non-"B" entry gets one zero-cost parameter, one or two result rows and a
	 * warning grouped by cost center.
	 */
	private void factedZeroCostRecordUpdateService(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			final int index, Set<Long> factnedMainJoinEntryIds, Set<Long> hasUpdateFactedEntryIds,
			List<Map<String, Object>> calcParamList, List<Object[]> addResultEntryIds) {
		setDefaultElementId(args);
		if (args.getDefaultSubElementId() == 0) {
			return;
		}

		// Changes the caller's set in place: entries already costed are removed.
		factnedMainJoinEntryIds.removeAll(hasUpdateFactedEntryIds);
		if (factnedMainJoinEntryIds.isEmpty()) {
			return;
		}

		DataSet factedDs = datainputFactory.buildFactnedoutputInEntryIdDs(args, factnedMainJoinEntryIds);
		// Side-product entries are summed per cost object, and only objects with a nonzero total
		// block the step.
		DataSet sideFactedDs = factedDs.copy().filter("productType=\'B\'")
				.groupBy(new String[] { "costObjectId" }).sum("proFinQty").finish().filter("proFinQty<>0");
		if (!sideFactedDs.isEmpty()) {// 存在有数量的副产品入库时，记录错误信息后退出
			Set<Long> errCostObjectIds = Sets.newHashSetWithExpectedSize(16);
			for (Row row : sideFactedDs) {
				errCostObjectIds.add(row.getLong("costObjectId"));
			}
			// The error text is built per cost center from the object numbers returned for the
			// blocking objects.
			Map<Long, Set<String>> costcenterCostobjectMap = datainputFactory.buildCostObjectNumberSet(errCostObjectIds);
			if (!costcenterCostobjectMap.isEmpty()) {
				for (Entry<Long, Set<String>> entry : costcenterCostobjectMap.entrySet()) {
					List<String> errorInfos = new ArrayList<>(10);
					for (String costobjectNum : entry.getValue()) {
						// 副产品成本核算对象：%1$s，有完工入库单，无投入费用，不能进行入库成本更新
						String errorMsg = String.format(ResManager.loadKDString(
								"副产品成本核算对象：%s，有完工入库单，无投入费用，不能进行入库成本更新。",
								"ActCalcAction_258", "macc-aca-algox", new Object[0]), costobjectNum);
						errorInfos.add(errorMsg);
					}
					// These entries use CALC_CHECK_STATUS_ERROR, unlike the zero-cost warnings
					// further down.
					ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(), errorInfos, ActCalcFunctionHelper.CALC_CHECK_STATUS_ERROR);
				}
			}
			// Closes the entry dataset before the early return.
			factedDs.close();
			return;
		}

		String msgFormat = ResManager.loadKDString(
				"成本对象“%s”，未进行入库成本更新，进行零成本入库。", "ActCalcAction_259", "macc-aca-algox", new Object[0]);
		// Only non-"B" entries are priced at zero.
		factedDs = factedDs.filter("productType<>\'B\'");
		Map<Long, List<Map<String, Object>>> listMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Set<String>> errorInfos = Maps.newHashMapWithExpectedSize(10);
		for (Row row : factedDs) {
			Long entryId = row.getLong("srcEntryId");
			Long costObjectId = row.getLong("costObjectId");
			Long costcenter = row.getLong("costcenter");
			String costOjbectName = row.getString("costObjectName");
			// Each entry gets one costinfo item with an empty outsourcetype, the default
			// sub-element and zero cost. A repeated entry id replaces the earlier list.
			Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
			map.put("outsourcetype", "");
			map.put("costsubelement", args.getDefaultSubElementId());
			map.put("cost", BigDecimal.ZERO);
			List<Map<String, Object>> list = Lists.newArrayList();
			list.add(map);
			listMap.put(entryId, list);
			// 计算结果单也要增加
			addResultEntryIds.add(new Object[] { 0L, ID.genLongId(), row.getLong("srcBillId"), entryId, costObjectId,
					row.getString("productType"), args.getDefaultSubElementId(), row.getBigDecimal("proFinQty"),
					BigDecimal.ZERO, "A" });
			if (args.isCalbyCostElement()) {
				addResultEntryIds.add(new Object[] { 0L, ID.genLongId(), row.getLong("srcBillId"), entryId, costObjectId,
						row.getString("productType"), args.getDefaultSubElementId(), row.getBigDecimal("proFinQty"),
						BigDecimal.ZERO, "B" });
			}
			// Warnings are deduplicated per cost center by the set.
			Set<String> errorInfo = errorInfos.computeIfAbsent(costcenter, t -> Sets.newHashSetWithExpectedSize(5));
			errorInfo.add(String.format(msgFormat, costOjbectName));
		}

		// One update parameter per entry, carrying the cost account, the entry id and its costinfo
		// list.
		for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : listMap.entrySet()) {
			Long srcEntryId = mapEntry.getKey();
			List<Map<String, Object>> list = mapEntry.getValue();
			Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
			map.put("costaccount", args.getCostAccountId());
			map.put("bizbillentryid", srcEntryId);
			map.put("costinfo", list);
			calcParamList.add(map);
		}

		for (Entry<Long, Set<String>> entry : errorInfos.entrySet()) {
			ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(),
					new ArrayList<>(entry.getValue()), ActCalcFunctionHelper.CALC_CHECK_STATUS_WARN);
		}
	}

	/**
	 * Loads the sub-element matching type "001" with defaultvalue true, and only when args has
	 * none yet. With no match, args keeps its value and the caller treats 0 as absent. The first
	 * loaded row wins when several match.
	 */
	public static void setDefaultElementId(ActCostCalcArgs args) {
		if (CadEmptyUtils.isEmpty(args.getDefaultSubElementId())) {
			QFilter eleFilter = new QFilter("type", "=", "001");
			eleFilter.and("defaultvalue", "=", Boolean.TRUE);
			DynamicObject[] dyo = BusinessDataServiceHelper.load("cad_subelement", "id", eleFilter.toArray());
			if (dyo != null && dyo.length > 0) {
				args.setDefaultSubElementId(dyo[0].getLong("id"));
			}
		}
	}

	/**
	 * Splits the flagged entries: zero cost outside grade categories becomes a warning, and a
	 * negative unit price becomes an error. It returns true only when errors were found, which
	 * makes actLevelCalc stop before updating costs.
	 */
	private boolean negUnitPriceDeal(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet calcInDataSet, DebugInfoMsgHandler msgHander) {
		// 0成本处理
		DataSet calcZeroCostDataSet = calcInDataSet.copy().filter("cost=0 and groupcategoryid=0");

		// 负单价处理
		calcInDataSet = calcInDataSet.filter("unitPrice<0");

		// The error tips are built first, but they are inserted last, after the zero-cost
		// warnings.
		Map<Long, Set<String>> errorInfoMap = this.buildCalcFactTip(args, datainputFactory, calcInDataSet,
				ResManager.loadKDString("入库成本为负单价，请检查成本数据。", "ActCalcAction_133", "macc-aca-algox", new Object[0]));

		// 零成本处理
		if (!calcZeroCostDataSet.isEmpty()) {
			Map<Long, Set<String>> tipInfoMap = this.buildCalcFactTip(args, datainputFactory, calcZeroCostDataSet,
					ResManager.loadKDString("入库成本为零成本，请检查成本数据。", "ActCalcAction_134", "macc-aca-algox", new Object[0]));
			if (!CadEmptyUtils.isEmpty(tipInfoMap)) {
				for (Entry<Long, Set<String>> entry : tipInfoMap.entrySet()) {
					ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(),
							new ArrayList<>(entry.getValue()), ActCalcFunctionHelper.CALC_CHECK_STATUS_WARN);
				}
			}
		}

		if (!CadEmptyUtils.isEmpty(errorInfoMap)) {
			for (Entry<Long, Set<String>> entry : errorInfoMap.entrySet()) {
				// Errors use the insertCalcErrorInfo overload without an explicit status, while
				// the zero-cost tips above pass CALC_CHECK_STATUS_WARN.
				ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(),
						new ArrayList<>(entry.getValue()));
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Groups flagged rows by cost center, with one message per cost object listing its entry
	 * numbers in brackets; entries X and Y give "【X】,【Y】" after the trailing comma is cut. A cost
	 * object with no known center is filed under 0. If rows give different centers for one object,
	 * the last one read is used.
	 */
	private Map<Long, Set<String>> buildCalcFactTip(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			final DataSet ds, final String tip) {
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> srcEntryIds = Sets.newHashSetWithExpectedSize(16);
		Map<Long, Set<Long>> costobjectEntryIdMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Long> costobjectCenterMap = Maps.newHashMapWithExpectedSize(10);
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
		for (Entry<Long, Set<Long>> entry : costobjectEntryIdMap.entrySet()) {
			Set<Long> entryIdSet = entry.getValue();
			StringBuilder factSb = new StringBuilder();
			for (Long srcEntryId : entryIdSet) {
				factSb.append("【").append(entryNumberMap.get(srcEntryId)).append("】").append(",");
			}

			Long costcenterId = costobjectCenterMap.get(entry.getKey());
			if (costcenterId == null) {
				costcenterId = 0L;
			}
			Set<String> errorInfos = errorInfoMap.computeIfAbsent(costcenterId,
					t -> Sets.newHashSetWithExpectedSize(10));
			errorInfos
					.add(tip
							+ String.format(
									ResManager.loadKDString("成本核算对象：%1$s，完工入库归集单号：%2$s;",
											"ActCalcAction_211", "macc-aca-algox", new Object[0]),
									costobjectNumberMap.get(entry.getKey()), factSb.length() == 0 ? ""
											: factSb.toString().substring(0, factSb.length() - 1)));
		}
		return errorInfoMap;
	}

	/**
	 * Handles index-1 cost objects of the batch that had no detail rows before carry-forward. It
	 * expands them to joint/side members and warns for those with finished rows. It then gathers
	 * planned, finished, previous, adjustment, WIP-check and close data as actLevelCalc does, and
	 * saves result bills through ActNoDetailResultSaveFunction for rows with any nonzero start,
	 * plan, adjustment or finished figure.
	 */
	private void actCalcNotDetailDeal(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			String logUniqueKey, final int i, Set<Long> matIdSet,
			Set<Long> calcCostObjectSet, DataSet costObjectResultDataSet, final DebugInfoMsgHandler msgHander) {
		Set<Long> hasDetailCostObjectId = Sets.newHashSetWithExpectedSize(16);
		for (Row row : costObjectResultDataSet) {
			hasDetailCostObjectId.add(row.getLong("costObjectId"));
		}
		Set<Long> calcNoDetailCostObjectIds = Sets.newHashSetWithExpectedSize(128);
		calcNoDetailCostObjectIds.addAll(calcCostObjectSet);
		calcNoDetailCostObjectIds.removeAll(hasDetailCostObjectId);
		if (!calcNoDetailCostObjectIds.isEmpty()) {
			// Only the no-detail objects are expanded, so members of objects that had detail are
			// not revisited.
			DataSet mainJoinSideCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(args.getOrgId(),
					calcNoDetailCostObjectIds, new String[] { "C", "A", "B" });
			Set<Long> calcMainJoinSideCostObjectSet = datainputFactory.getLongIdSetFromDs(mainJoinSideCostobjectDs,
					"costObjectId", true);
			long start;
			LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString(
					"index%s【完工入库归集单】-无计算明细-开始", "ActCalcAction_212", "macc-aca-algox", new Object[0]), i));
			start = System.currentTimeMillis();
			DataSet factnedDataSet = datainputFactory.buildFactnedoutputDataSet(args, calcMainJoinSideCostObjectSet,
					null);
			LogUtils.logInfo(logUniqueKey, logger,
					String.format(
							ResManager.loadKDString("index%1$s【完工入库归集单】-无计算明细-结束%2$s", "ActCalcAction_213",
									"macc-aca-algox", new Object[0]),
							i, (System.currentTimeMillis() - start)));

			DataSet factnedCopyDataSet = factnedDataSet.copy().groupBy(new String[] { "costObjectId" })
					.sum("proFinQty").finish();
			// Any object with finished rows gets a warning, whatever its summed quantity.
			if (!factnedCopyDataSet.isEmpty()) { // 有完工但无费用投入的成本对象记录提示
				Set<Long> errCostObjectIds = Sets.newHashSetWithExpectedSize(16);
				for (Row row : factnedCopyDataSet) {
					errCostObjectIds.add(row.getLong("costObjectId"));
				}
				Map<Long, Set<String>> costcenterCostobjectMap = datainputFactory
						.buildCostObjectNumberSet(errCostObjectIds);
				if (!costcenterCostobjectMap.isEmpty()) {
					for (Entry<Long, Set<String>> entry : costcenterCostobjectMap.entrySet()) {
						List<String> errorInfos = new ArrayList<>(10);
						for (String costobjectNum : entry.getValue()) {
							// 成本核算对象：%s，有计划，有完工，无费用投入。
							String errorMsg = String.format(
									ResManager.loadKDString("成本核算对象：%s，有计划，有完工，无费用投入。", "ActCalcAction_260",
											"macc-aca-algox", new Object[0]),
									costobjectNum);
							errorInfos.add(errorMsg);
						}
						ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(), errorInfos, ActCalcFunctionHelper.CALC_CHECK_STATUS_WARN);
					}
				}
			}

			LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString(
					"index%s【计划产量归集单】-无计算明细-开始", "ActCalcAction_214", "macc-aca-algox", new Object[0]), i));
			start = System.currentTimeMillis();
			DataSet plannedDataSet = datainputFactory.buildPlannedoutputDataSet(args, calcMainJoinSideCostObjectSet);
			LogUtils.logInfo(logUniqueKey, logger,
					String.format(ResManager.loadKDString("index%1$s【计划产量归集单】-无计算明细-结束%2$s", "ActCalcAction_215",
							"macc-aca-algox", new Object[0]), i, (System.currentTimeMillis() - start)));

			// The previous-period ids are rebuilt for the no-detail objects alone.
			Set<Long> nestCalcResultIds = datainputFactory.buildNestCalcResultIds(args, calcNoDetailCostObjectIds);
			LogUtils.logInfo(logUniqueKey, logger,
					String.format(ResManager.loadKDString("index%s【上期计算结果单-最终结果项】-无计算明细-开始", "ActCalcAction_216",
							"macc-aca-algox", new Object[0]), i));
			start = System.currentTimeMillis();
			DataSet preFinalDataSet = datainputFactory.buildFinalPreCalcResultDataSet(args, calcNoDetailCostObjectIds,
					nestCalcResultIds);
			LogUtils.logInfo(logUniqueKey, logger,
					String.format(ResManager.loadKDString("index%1$s【上期计算结果单-最终结果项】-无计算明细-结束%2$s", "ActCalcAction_217",
							"macc-aca-algox", new Object[0]), i, (System.currentTimeMillis() - start)));
			// Only the key and the previous-period quantity and amount columns are kept for the
			// join.
			preFinalDataSet = preFinalDataSet.select(
					"costobjectId,pdStartQty,pdStartAmt,pdSumQty,pdSumAmt,sumComQty,sumComAmt,yearSumInputQty,yearSumInputAmt,yearSumFinishQty,yearSumFinishAmt");

			DataSet adjDataSet = datainputFactory.buildAdjustDataSet(args, calcNoDetailCostObjectIds);
			DataSet wipCostCheckAdjDs = datainputFactory.buildWipCostCheckDataDs(args, calcNoDetailCostObjectIds);
			DataSet closeStatusDs = datainputFactory.buildCloseStatus(args, calcNoDetailCostObjectIds);
			mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(plannedDataSet)
					.on("costObjectId", "costObjectId")
					.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[] { "proPlanQty" })
					.finish();
			// Unlike actLevelCalc, finished quantity is summed per cost object only, so each
			// object yields one joined row.
			DataSet factnedCostobjectDs = factnedDataSet.groupBy(new String[] { "costObjectId" }).sum("proFinQty")
					.finish();
			mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(factnedCostobjectDs)
					.on("costObjectId", "costObjectId")
					.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[] { "proFinQty" })
					.finish();
			mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(preFinalDataSet)
					.on("costObjectId", "costobjectId")
					.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[] { "pdStartQty",
							"pdStartAmt", "pdSumQty", "pdSumAmt", "sumComQty", "sumComAmt", "yearSumInputQty",
							"yearSumInputAmt", "yearSumFinishQty", "yearSumFinishAmt" })
					.finish();
			mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(adjDataSet)
					.on("costObjectId", "costObjectId")
					.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[] { "startadjqty", "endadjqty" })
					.finish();
			mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(wipCostCheckAdjDs)
					.on("costObjectId", "costObjectId")
					.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
							new String[] { "pdEndCheckQty", "finAdjustQty" })
					.finish();
			mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(closeStatusDs)
					.on("costObjectId", "costObjectId")
					.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[] { "closestatus" })
					.finish();

			// 算法处理保存计算结果单&filter过滤纯分摊对象
			JobSession session = AlgoX.createSession("ActCalcAction-NoDetailResultSave");
			DataSetX mainJoinSideCostobjectDsX = session.fromInput(new DataSetInput(mainJoinSideCostobjectDs));
			// Keeps rows where any of pdStartQty, pdStartAmt, proPlanQty, startadjqty, endadjqty
			// or proFinQty is non-null and nonzero. A row with all of them null or zero is
			// dropped.
			mainJoinSideCostobjectDsX = mainJoinSideCostobjectDsX.filter(new FilterFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean test(RowX row) {
					BigDecimal pdStartQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartQty"));
					if (pdStartQty != null && pdStartQty.compareTo(BigDecimal.ZERO) != 0)
						return true;
					BigDecimal pdStartAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt"));
					if (pdStartAmt != null && pdStartAmt.compareTo(BigDecimal.ZERO) != 0)
						return true;
					BigDecimal proPlanQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("proPlanQty"));
					if (proPlanQty != null && proPlanQty.compareTo(BigDecimal.ZERO) != 0)
						return true;
					BigDecimal startadjqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjqty"));
					if (startadjqty != null && startadjqty.compareTo(BigDecimal.ZERO) != 0)
						return true;
					BigDecimal endadjqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjqty"));
					if (endadjqty != null && endadjqty.compareTo(BigDecimal.ZERO) != 0)
						return true;
					BigDecimal proFinQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty"));
					if (proFinQty != null && proFinQty.compareTo(BigDecimal.ZERO) != 0)
						return true;
					return false;
				}
			});
			// Result bills are saved per main cost object. The output is discarded, and the job
			// runs at the commit below with a ten-hour limit.
			mainJoinSideCostobjectDsX = mainJoinSideCostobjectDsX.groupBy(new String[] { "mainCostObjectId" })
					.reduceGroup(new ActNoDetailResultSaveFunction(mainJoinSideCostobjectDsX.getRowMeta(), args));
			mainJoinSideCostobjectDsX.output(new IgnoreOutput());
			try {
				LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString(
						"index%s【期末成本计算-无计算明细生成计算结果单-algox】开始", "ActCalcAction_218", "macc-aca-algox",
						new Object[0]), i));
				start = System.currentTimeMillis();
				session.commit(10, TimeUnit.HOURS);
				LogUtils.logInfo(logUniqueKey, logger,
						String.format(ResManager.loadKDString(
								"index%1$s【期末成本计算-无计算明细生成计算结果单-algox】结束，耗时：%2$s",
								"ActCalcAction_219", "macc-aca-algox", new Object[0]), i,
								(System.currentTimeMillis() - start)));
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Loads grade settings for the grade groups and runs ActCalcGradeFunction per main object,
	 * object, material, element, sub-element, outsourcetype and carrytype, so "A" and "B" rows are
	 * graded separately.
	 */
	private DataSetX gradeProductProcess(ActCostCalcArgs args, ActCostCalcDataInputFactory dataInputFactory,
			Set<Long> gradeGroupIds, DataSetX calcDataSetX, DataSetX factnedDataSetX, DebugInfoMsgHandler msgHander) {
 
		Map<Long, String> matGroFieMap = new HashMap<>(10);
		Map<String, String> srcFieldMap = new HashMap<>(5);
		Map<String, BigDecimal> matCateMap = new HashMap<>(16);

		dataInputFactory.buildGradeProductByGroupIds(gradeGroupIds, matGroFieMap, matCateMap, srcFieldMap);
		calcDataSetX = calcDataSetX
				.groupBy(
						new String[] { "mainCostObjectId", "costObjectId", "matId", "elementId", "subElementId", "outsourcetype", "carrytype" })
				.reduceGroup(new ActCalcGradeFunction(args, matGroFieMap, matCateMap, srcFieldMap, msgHander));

		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
					args.getGetLogUniqueKey() + ":gradeProductProcess-two：", msgHander);
		}
		return calcDataSetX;
	}

	/**
	 * Takes only carrytype "A" entry rows and left joins the sub-material detail on main object,
	 * object, element, sub-element and outsourcetype, so each entry row fans out per sub-material.
	 */
	private DataSetX conversionSubDetailProcess(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			JobSession session, DataSetX calcDataSetX, DataSetX calcDetailDataSetX, DebugInfoMsgHandler msgHander) {

		DataSetX calcDataSetCopyX = calcDataSetX.filter("carrytype='A'");
		DataSetX convSubDetailDataSetX = calcDataSetCopyX.leftJoin(calcDetailDataSetX)
				.on("mainCostObjectId", "mainCostObjectId").on("costObjectId", "costObjectId")
				.on("elementId", "elementId").on("subElementId", "subElementId").on("outsourcetype", "outsourcetype")
				.select(new String[] { "srcBillId", "srcEntryId", "costCenterId", "mainCostObjectId", "costObjectId",
						"productType", "elementId", "subElementId", "outsourcetype", "proFinQty", "cost", "groupfield",
						"groupcategoryid" },
						new String[] { "subMatId", "subMatVerId", "subMatAuxId", "subMatUnitPrecision", "finQty",
								"finAmt" });
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			convSubDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(convSubDetailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), args.getGetLogUniqueKey() + ":conversionSubDetailProcess-two：", msgHander);
		}

		DataSet subElementTypeDs = datainputFactory.buildSubElementTypeDataSet();

		DataSetX subElementTypeDsX = session.fromInput(new DataSetInput(subElementTypeDs));
		// subElementType is attached by sub-element id before ActCalcJoinSideDetailFunction runs
		// per cost center, main object, object, element, sub-element and outsourcetype.
		convSubDetailDataSetX = convSubDetailDataSetX.leftJoin(subElementTypeDsX).on("subElementId", "id").select(
				convSubDetailDataSetX.getRowMeta().getFieldNames(), new String[] { "subElementType" });

		convSubDetailDataSetX = convSubDetailDataSetX
				.groupBy(new String[] { "costCenterId", "mainCostObjectId", "costObjectId", "elementId", "subElementId",
						"outsourcetype" })
				.reduceGroup(new ActCalcJoinSideDetailFunction(args));
		
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			convSubDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(convSubDetailDataSetX, args.getDebugColName(),
					args.getDebugColVal(),
					args.getGetLogUniqueKey() + ":conversionSubDetailProcess-three：", msgHander);
		}
		return convSubDetailDataSetX;
	}

	/**
	 * Calls the inventory costing update only for a non-empty parameter list. A non-empty result
	 * map counts as failure and is raised as KDBizException carrying its text. Any exception is
	 * logged with the index and rethrown.
	 */
	private void calculatCostRecordCostUpdateService(List<Map<String, Object>> calcParamList, final int index) {
		try {
			if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(calcParamList)) {
				LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
						String.format(ResManager.loadKDString("index%s【调用存货核算入库核算updateCostByCostSubElement】开始",
								"ActCalcAction_220", "macc-aca-algox", new Object[0]), index));
				long start = System.currentTimeMillis();
				Map<?, ?> result = (HashMap<?, ?>) DispatchServiceHelper.invokeBizService("fi", "cal",
						"CostRecordCostUpdateService", "updateCostByCostSubElement", new Object[] { calcParamList });
				if(result != null && result.size() > 0) {
					logger.error(getContext().getInputArgs().getGetLogUniqueKey() + "," + "index" + index + "【调用存货核算入库核算updateCostByCostSubElement】返回失败结果。", new KDBizException(result.toString()));
					throw new KDBizException(String.format(ResManager.loadKDString("【调用存货核算入库核算updateCostByCostSubElement】返回失败结果：%s", "ActCalcAction_221", "macc-aca-algox", new Object[0]), result.toString()));
				}
				LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
						String.format(ResManager.loadKDString(
								"index%1$s【调用存货核算入库核算updateCostByCostSubElement】结束，耗时：%2$s", "ActCalcAction_222",
								"macc-aca-algox", new Object[0]), index, (System.currentTimeMillis() - start)));

			}
		} catch (Exception e) {
			logger.error(getContext().getInputArgs().getGetLogUniqueKey() + "," + "index" + index 
					+ "【调用存货核算入库核算updateCostByCostSubElement】失败。", e);
			throw e;
		}
	}

	/**
	 * 出库核算更新返工物料成本
	 */
	private void updateCostFromCostPriceService(ActCostCalcArgs args, Set<Long> matIdSet, final int index) {
		// Reprices rework materials through the cost price service, keyed by cost account with
		// price object "K" and entity cal_out_calculate. A result with success "0" is not raised
		// as an exception; it is recorded as a check entry.
		LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
				String.format(ResManager.loadKDString("index%s【返工物料更新价格updateCostFromCostPrice】开始",
						"ActCalcAction_223", "macc-aca-algox", new Object[0]), index));

		long start = System.currentTimeMillis();
		Map<Long, Set<Long>> bizParam = new HashMap<>();
		bizParam.put(args.getCostAccountId(), matIdSet);
		// 业务入参
		Map<String, Object> commonParam = new HashMap<>();
		commonParam.put("priceobject", "K");// 价格对象 K：成本核算对象
		commonParam.put("entityobject", "cal_out_calculate");// 实体对象
		Map<Object,Object> result = (Map<Object,Object>) DispatchServiceHelper.invokeBizService("fi", "cal",
				"CostPrice4CostRecordService", "updateCostFromCostPrice",
				new Object[] { bizParam, commonParam });
		LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, String
				.format(ResManager.loadKDString("index %1$s【返工物料更新价格updateCostFromCostPrice】结束，耗时：%2$s",
						"ActCalcAction_224", "macc-aca-algox", new Object[0]), index, (System.currentTimeMillis() - start)));
		LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
				String.format(ResManager.loadKDString("index %1$s【返工物料更新价格updateCostFromCostPrice】结束，返回值：%2$s",
						"ActCalcAction_225", "macc-aca-algox", new Object[0]), index, result));
		// The check entry goes under department 0 with status "1" when the warn level for
		// CALC-TERMINALCALC-B-01 is "1", otherwise status "2", and the message is also logged as
		// an error.
		if(result != null && result.get("success") != null && "0".equals(result.get("success").toString())) {
			String tipMsg = ResManager.loadKDString("返工物料更新价格失败：%s", "ActCalcAction_77", "macc-aca-algox", new Object[0]);
			tipMsg = String.format(tipMsg, result.get("msg"));
			String warnLevel = getContext().getCalcCheckWarnLevelMap().get("CALC-TERMINALCALC-B-01");
			String checkStatus = "2";
			if (warnLevel != null && "1".equals(warnLevel)) {// 忽略
				checkStatus = "1";
			}
			ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), 0l, tipMsg, checkStatus);// 部门作为最上层的节点
			LogUtils.logError(getContext().getInputArgs().getGetLogUniqueKey(), logger, tipMsg);
		}
	}

	/**
	 * 调用存货核算出库核算服务
	 */
	private void calculatOutService(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			Set<Long> matIdSet, final int index, final String matConditionType, boolean isConcurrencyMode) {
		// Builds per-material parameters, calls CalculateOutService with the common parameters for
		// the condition type and concurrency mode, and closes the TX.notSupported handle right
		// after the call. A failMatInfos map with entries is raised as ActCalcCallCalOutException
		// with the start and end times. Any exception is logged and rethrown.
		try {
			LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("index%s【调用存货核算出库核算calculateOut】开始",
							"ActCalcAction_226", "macc-aca-algox", new Object[0]), index));

			long start = System.currentTimeMillis();
			List<Map<String, Object>> bizParamList = datainputFactory.buildCalcOutCostParam(args, matIdSet);
			Map<Object,Object> result = null;
			// 出库核算放到事务外执行
			try(TXHandle h = TX.notSupported()){
				result = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("fi", "calx",
						"CalculateOutService", "calculateOutForResult", new Object[] {
								datainputFactory.buildCalcOutCostCommonParam(matConditionType, isConcurrencyMode), bizParamList });
			}
			LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, String
					.format(ResManager.loadKDString("index %1$s【调用存货核算出库核算calculateOutForResult】结束，耗时：%2$s",
							"ActCalcAction_227", "macc-aca-algox", new Object[0]), index, (System.currentTimeMillis() - start)));
			LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("index %1$s【调用存货核算出库核算calculateOutForResult】结束，返回值：%2$s",
							"ActCalcAction_228", "macc-aca-algox", new Object[0]), index, result.toString()));
			if (result != null && result.get("failMatInfos") != null) {// 出库核算失败的物料
				@SuppressWarnings("unchecked")
				Map<Long, Map<String, String>> failMatInfosMap = (Map<Long, Map<String, String>>) result
						.get("failMatInfos");
				if (failMatInfosMap.size() > 0) {
					Date startTime = (Date) result.get("startTime");
					Date endTime = (Date) result.get("endTime");
					throw new ActCalcCallCalOutException("", failMatInfosMap, startTime, endTime);
				}
			}
		}catch(Exception e) {
			logger.error(getContext().getInputArgs().getGetLogUniqueKey() + "," + "index" + index 
					+ "【调用存货核算出库核算calculateOut】失败。", e);
			throw e;
		}
		// Only after outbound costing succeeds does type "A" run automatic material allocation for
		// the same materials; type "B" skips it.
		if (MATCONDITIONTYPE_A.equals(matConditionType)) {
			LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, String
					.format(ResManager.loadKDString("index%s【自动材料分配】开始", "ActCalcAction_229", "macc-aca-algox", new Object[0]), index));
			long start = System.currentTimeMillis();
			ActCalcHelper.autoMatAllocPre(args, matIdSet, null);
			ActCalcHelper.autoMatAllocNew(args, matIdSet, null);
			LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("index%1$s【自动材料分配】结束，耗时：%2$s", "ActCalcAction_230",
							"macc-aca-algox", new Object[0]), index, (System.currentTimeMillis() - start)));
		}
	}
	
	
	/**
	 * Reads the cost-object batch size through CadBgParamUtils with 10000 as the default and
	 * raises values below 100 to 100. A configured 50 becomes 100, while 20000 stays 20000.
	 */
	private int getCostObjectBatSize() {
        int batchSize = CadBgParamUtils.getCadParamForInt(DBPARAM_ACA_CALC_COSTOBJSIZE, DEFAULT_BATCH_SIZE);
        if( batchSize < BATCH_MIN_SIZE) {
        	batchSize = BATCH_MIN_SIZE;
        }
        return batchSize;
        
	}
}
