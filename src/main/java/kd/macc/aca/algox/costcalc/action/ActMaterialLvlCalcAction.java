/*
 * Builds the material low-level-code list for actual cost calculation and records which cost
 * objects and materials take part in it. doExecute reads this period's allocated
 * material-consumption rows and moves materials that are both side products and consumed materials
 * out of their own rows. It adds the consumption links implied by main/side cost-object relations,
 * zeroes the auxiliary-property and version columns, and passes the rows to
 * AcaAlgoxMaterialLevelHelper.getMatLevelList. It then derives cost-object ranges from planned
 * output, previous-period results, adjustments and fee and material allocations, and inserts cost
 * objects without material consumption as the second level. The level list, the ranges and the
 * level-2 output materials are stored on the context and args, and progress is written to the task
 * recorder.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcMaterial;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaAlgoxMaterialLevelHelper;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.aca.algox.utils.PeriodHelper;

/**
 *  处理物料的低阶码，主产品低阶码优先
 *
 */
public class ActMaterialLvlCalcAction  extends AbstractActCalcAction{

    private static final Log logger = LogFactory.getLog(ActCalcAction.class);
    private static final String ALGOKEY = "ActMaterialLvlCalcAction";


    /**
     * Steps run in a fixed order: the level list must exist before setCostObjectNotMatUseToMatLvl
     * inserts index 1. setMaterialHasFactSet and setSideMaterialToTwoLevel both read index 0 and
     * index 1, and the empty check at the end relies on the list having at least two levels.
     */
    @Override
    protected void doExecute() {
        ActCostCalcArgs args = getContext().getInputArgs();
        ActTaskRecorder taskRecorder = getResultManager().getTaskRecorder();
        String logUniqueKey = getContext().getInputArgs().getGetLogUniqueKey();
        ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
        // The level-step detail is set to "2" before any query runs; it ends as "4" on the normal
        // path and "3" on the empty exit.
        taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL,"2");
        long start = System.currentTimeMillis();
        // Holds only non-return allocated rows for this org, cost account, period and, when given,
        // manufacturing org; see buildMatAllocDataSet.
        DataSet cacheMatallocDataSet = buildMatAllocDataSet(args);
        //1.增加处理副产品领用主的处理；2副产品若主产品处理后就领用及有正常从主处领用数据，又有副产品自己耗用时，防止主耗用被排序到底层，查询副产品在主中的领用
        Set<Long> needDealSideMaterialIds =
                dealSideMainUse(cacheMatallocDataSet.copy(),args,datainputFactory);
        //添加到第2层
        if(!needDealSideMaterialIds.isEmpty()){
            //3.过滤主数据集中的数据
            cacheMatallocDataSet = dealSideMaterialFilter(cacheMatallocDataSet,needDealSideMaterialIds);
            // Material numbers are resolved only to make the debug message and log line readable.
            Set<String> curCalMatNumbers =  datainputFactory.buildMaterialNumberSetByMaterialIdSet(
                    needDealSideMaterialIds);
            DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(args.getTaskRecordId(), 1);
            String logInfo =String.format(
                    ResManager.loadKDString("即是主又是副的物料，防止低阶码嵌套，放入第2层：%s",
                            "ActMaterialLvlCalcAction_14", "macc-aca-algox", new Object[0]),curCalMatNumbers );
            msgHander.dealInfoMsg(logInfo);
            // The logged time is measured from the start of doExecute, so it includes the
            // allocation query.
            LogUtils.logInfo(logUniqueKey,logger,String.format("%s,time：%s",logInfo,System.currentTimeMillis()-start));
        }
        //处理主多级拆成主多级数据
        cacheMatallocDataSet = dealMainJoinDataSet(cacheMatallocDataSet,args,datainputFactory);
        // 先去掉主多级耗用、后面在加回来
        List<String> fieldNames = new ArrayList<>(Arrays.asList(cacheMatallocDataSet.getRowMeta().getFieldNames()));
        // Each of the four property and version columns is replaced with a constant 0L, so the
        // column set stays the same while rows of one material no longer differ by aux property or
        // version. The level calculation and the cached dataset both see this collapsed form.
        fieldNames.remove("subauxpty");
        fieldNames.remove("submatversion");
        fieldNames.remove("auxpty");
        fieldNames.remove("matversion");
        fieldNames.add("0L as subauxpty");
        fieldNames.add("0L as submatversion");
        fieldNames.add("0L as auxpty");
        fieldNames.add("0L as matversion");
        cacheMatallocDataSet = cacheMatallocDataSet.select(fieldNames.toArray(new String[]{}));

        LogUtils.logInfo(logUniqueKey,logger, String.format(ResManager.loadKDString("低阶码-查询材料耗用分配数据耗时：%s ms",
                "ActMaterialLvlCalcAction_0", "macc-aca-algox", new Object[0]),(System.currentTimeMillis()-start)));
        // The context keeps the zeroed dataset, not the one with real properties and versions.
        getContext().setCacheMatallocDataSet(cacheMatallocDataSet);

        // A copy is passed so that the dataset just cached on the context can still be read later.
        List<Set<ActCalcMaterial>> matList =
                AcaAlgoxMaterialLevelHelper.getMatLevelList(args,cacheMatallocDataSet.copy());
        // A null or empty result is replaced by one empty level, so inserting at index 1 below
        // cannot fail on an empty list.
        if(CollectionUtils.isEmpty(matList)){
            matList = new ArrayList<>();
            matList.add(Sets.newHashSetWithExpectedSize(16));
        }
        long rangestart = System.currentTimeMillis();
        //本期及上期，设置多层级计算结果数据集中会出现的算过的产品id，成本计算对象也包括委外和检测下线
        setCalcCostObjectRange(this.getContext());
        LogUtils.logInfo(logUniqueKey,logger, String.format(ResManager.loadKDString("低阶码-设置计算范围：%s ms",
                "ActMaterialLvlCalcAction_1", "macc-aca-algox", new Object[0]),(System.currentTimeMillis()-rangestart)));
        // Inserts a new set at index 1 and shifts every computed level from index 1 onward up by
        // one. From here on the list has at least two entries.
        setCostObjectNotMatUseToMatLvl(getContext(),matList);
        getContext().setMatLvlList(matList);
        // Runs before setSideMaterialToTwoLevel, so the materials added to level 2 by that call
        // are not among the level-2 ids read here.
        setMaterialHasFactSet(getContext());
        //设置添加到第2层的需要默认做出来目标集合
        if(!needDealSideMaterialIds.isEmpty()){
            // Adds the side materials to the set inserted at index 1, which is the set of cost
            // objects without material consumption.
            setSideMaterialToTwoLevel(needDealSideMaterialIds);
        }
        if(StringUtils.isNotEmpty(args.getDebugColVal())) {
            // Per-level material numbers are logged only when a debug column value is supplied.
            logMatLvlNo(logUniqueKey,matList);
        }
        // Exactly two empty levels means the helper found no consumption levels, no
        // non-consumption cost object was kept, and no side material was added to level 2.
        if (matList.size() == 2 && matList.get(0).isEmpty() && matList.get(1).isEmpty()) {
            LogUtils.logInfo(logUniqueKey,logger, ResManager.loadKDString("ActMaterialLvlCalcAction 实际成本计算：退出，mats.size()==0",
                    "ActMaterialLvlCalcAction_2", "macc-aca-algox", new Object[0]));
            // Writes the same task-record update as the normal end, but the level detail becomes
            // "3" and the level list is cleared to null.
            taskRecorder.upateTaskRecord(
                    10, "2");
            taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL,"3");
            getContext().setMatLvlList(null);
            return;
        }
        LogUtils.logInfo(logUniqueKey,logger, String.format(ResManager.loadKDString("【物料低阶码排序】总级次:%1$s,耗时:%2$s",
                "ActMaterialLvlCalcAction_11", "macc-aca-algox", new Object[0]),matList.size(),(System.currentTimeMillis()-start)));
        // Normal end: the level detail becomes "4".
        taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL,"4");
        taskRecorder.upateTaskRecord(
                10, "2");
    }

    /**
     * Mutates the caller's id set: ids already present at level 2 are removed first, so each
     * material is added at most once. Each remaining id gets a placeholder entry with an empty
     * number and zero level, aux property, version and cost object.
     */
    private void setSideMaterialToTwoLevel(Set<Long> needDealSideMaterialIds) {
        Set<ActCalcMaterial> twoMaterials = getContext().getMatLvlList().get(1);
        for (ActCalcMaterial material : twoMaterials) {
            if(needDealSideMaterialIds.contains(material.getMaterialId())){
                needDealSideMaterialIds.remove(material.getMaterialId());
            }
        }
        for (Long subSideMaterialId : needDealSideMaterialIds) {
            ActCalcMaterial material = new ActCalcMaterial();
            material.setMaterialId(subSideMaterialId);
            material.setMaterialNumber("");
            material.setLevel(0);
            material.setMaterialAuxPropId(0L);
            material.setMaterialVer(0L);
            material.setCostObjectId(0L);
            twoMaterials.add(material);
        }
    }

    /**
     * Requires a non-empty id set: for an empty set the string is empty and substring(0, -1)
     * throws. The caller only calls it after an isEmpty check. Example: ids {101, 202} give
     * "material not in(101,202)", which drops every row whose product material is 101 or 202.
     */
    private DataSet dealSideMaterialFilter(DataSet cacheMatallocDataSet, Set<Long> needDealSideMaterialIds) {
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : needDealSideMaterialIds) {
            sb.append(costcenter).append(",");
        }
        String filterStr = "material not in("+sb.toString().substring(0,sb.length()-1)+")";
        return cacheMatallocDataSet.filter(filterStr);
    }

    /**
     * 将主用副的物料过滤出来，这些用副的成本对象也是主成本对象，
     * 有些副成本对象用主计算出来的过程，会有倒置关系，主的计算去用副的耗用，生产出主成本就不会再出了
     * @param materialAllocCopyDs
     * @param args
     * @param datainputFactory
     * @return
     */
    private Set<Long> dealSideMainUse(DataSet materialAllocCopyDs, ActCostCalcArgs args,
                                     ActCostCalcDataInputFactory datainputFactory ){
        // Works on a copy from the caller, so the cached allocation dataset stays usable for
        // filtering afterwards. No rows yields an empty set, and doExecute then skips all
        // side-material steps.
        if (materialAllocCopyDs.isEmpty()){
            return Sets.newHashSetWithExpectedSize(10);
        }
        // Grouping on the three ids removes duplicate rows before the id sets are filled.
        materialAllocCopyDs = materialAllocCopyDs
                        .groupBy(new String[]{"submaterial","costobject","material"}).finish();
        Set<Long> submaterialIds = Sets.newHashSetWithExpectedSize(10);
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : materialAllocCopyDs) {
            submaterialIds.add(row.getLong("submaterial"));
            costobjectIds.add(row.getLong("costobject"));
            materialIds.add(row.getLong("material"));
        }
        //根据主成本对象，去拿主对应的副成本对象
        DataSet relaCostobjectDs = datainputFactory
                .getMainJoinSideCostobjDsFromMainId(args.getOrgId(),costobjectIds,new String[]{"B"});
        // Collects the material of every cost object related as type "B" to the cost objects found
        // in the rows. An empty result means no such relation exists, and the empty set is
        // returned at once.
        Set<Long> sideMaterialIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : relaCostobjectDs) {
            sideMaterialIds.add(row.getLong("material"));
        }
        if(sideMaterialIds.isEmpty()){
            return sideMaterialIds;
        }
        //方便先查询成本对象再处理是否本期计算有领料
        sideMaterialIds.retainAll(materialIds);
        if(sideMaterialIds.isEmpty()){
            return sideMaterialIds;
        }
        Set<Long> needDealSideMaterialIds = Sets.newHashSetWithExpectedSize(10);
        // A side material is returned only if it is also consumed somewhere. Example: cost object
        // 1 makes M and consumes S, cost object 2 makes S, and the type-B relation of cost object
        // 1 yields S. S is then in materialIds and in submaterialIds, so S is returned.
        for (Long sideMaterialId : sideMaterialIds) {
            if(submaterialIds.contains(sideMaterialId)){
                needDealSideMaterialIds.add(sideMaterialId);
            }
        }
        return needDealSideMaterialIds;
    }

    /**
     * 每层的数据都得抽取一次主用副的数据，加进去低阶码，这样的话，一层层算到新低阶码层的时候，用到那笔
     * 数的正确的副的number及属性版本信息，之前的配置主用副，只会在把主先算出来，会改，但是主若有多个
     * 不同属性版本，这些都得更新，相当于一个表保存的其实是一份随着低阶码变化而变换的低阶码关系
     * @param args
     * @return
     */
    public List<Set<Long>> costRecGetMatLvlV1(ActCostCalcArgs args){
        // Unlike doExecute, no side-material filtering and no zeroing of property and version
        // columns happen before the levels are computed, and the result carries only material ids.
        DataSet cacheMatallocDataSet = buildMatAllocDataSet(args);
        ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
        cacheMatallocDataSet = dealMainJoinDataSet(cacheMatallocDataSet,args,datainputFactory);
        List<Set<ActCalcMaterial>> materlvl = AcaAlgoxMaterialLevelHelper.getMatLevelList(args,
                cacheMatallocDataSet);
        // Starts from the materials on this period's completed-output bills (see
        // buildCurrentFactMatSet) and adds products from the approved half-product structure.
        Set<Long> prodIds = buildCurrentFactMatSet(args);
        //获取本期半成品结构中的产品
        Set<Long> preProdIds = buildPreProductList(args);
        prodIds.addAll(preProdIds);
        List<Set<Long>> lvlMatList = new ArrayList<>(10);
        if(materlvl == null){
            materlvl = new ArrayList<>(10);
        }
        // Empty levels are skipped, so the returned list has no empty sets. Every material placed
        // in a level is removed from the product set, so it is not appended twice.
        for (Set<ActCalcMaterial> curCalcMat : materlvl) {
            if(curCalcMat.isEmpty()){
                continue;
            }
            Set<Long> curCalcMatIdSet = Sets.newHashSetWithExpectedSize(curCalcMat.size());
            for (ActCalcMaterial actCalcMaterial : curCalcMat) {
                curCalcMatIdSet.add(actCalcMaterial.getMaterialId());
            }
            if(!curCalcMatIdSet.isEmpty()){
                lvlMatList.add(curCalcMatIdSet);
                prodIds.removeAll(curCalcMatIdSet);
            }
        }
        // Leftover products go into the last level, or form the only level when none was built.
        // Example: levels [{A},{B,C}] with products {B,D} give [{A},{B,C,D}].
        if(!prodIds.isEmpty()){
            //有完工产品未在物料耗用中列出计算，放到最后一层，通常是工单序化或其他类似结构
            //若仅取计算结果，物料耗用中可能不存在完工产成品的耗用，在第一层加上完工产品id
            if(lvlMatList.isEmpty()){
                lvlMatList.add(prodIds);
            }else{
                lvlMatList.get(lvlMatList.size()-1).addAll(prodIds);
            }
        }
        return lvlMatList;
    }

    /**
     * 获取输出到库存出参的物料
     * @param context 计算上下文
     */
    private void setMaterialHasFactSet(ActCostCalcContext context){
        // Level 0 contributes only materials that appear on this period's completed-output bills.
        Set<Long> twoLevelCalcOutServiceMat = Sets.newHashSetWithExpectedSize(16);
        Set<Long> curFactMatSet =
                buildCurrentFactMatSet(getContext().getInputArgs());
        // Index 0 is the first computed level. Index 1 is the set inserted by
        // setCostObjectNotMatUseToMatLvl, and the computed levels follow from index 2.
        Set<ActCalcMaterial> oneCalcMatMaterialSet = context.getMatLvlList().get(0);
        for (ActCalcMaterial actCalcMaterial : oneCalcMatMaterialSet) {
            if(curFactMatSet.contains(actCalcMaterial.getMaterialId())){
                twoLevelCalcOutServiceMat.add(actCalcMaterial.getMaterialId());
            }
        }
        //若有非主的物料出现在第2层，且本期只计算了第2层，第2层后续不会再有后续产品做父领用，若加进去，
        // 直接在汇总逻辑中，按数量是可以正确算出来数量，金额该怎么算，还没有很好的解决方案
        Set<ActCalcMaterial> twoCalcMatMaterialSet = context.getMatLvlList().get(1);
        // Level-2 materials that also appear at any index from 2 upward are removed, because they
        // are produced further down the chain. Example: level 2 holds {X,Y} and Y appears at index
        // 3, so only X is added.
        Set<Long> twoMaterials = Sets.newHashSetWithExpectedSize(16);
        for (ActCalcMaterial material : twoCalcMatMaterialSet) {
            twoMaterials.add(material.getMaterialId());
        }
        if(!twoMaterials.isEmpty()){
            Set<Long> productMaterials = Sets.newHashSetWithExpectedSize(16);
            for(int i=2;i<context.getMatLvlList().size();i++){
                Set<ActCalcMaterial> calcMatMaterialSet = context.getMatLvlList().get(i);
                for (ActCalcMaterial material : calcMatMaterialSet) {
                    productMaterials.add(material.getMaterialId());
                }
            }
            //剔除其他层级中存在的物料，也适用于：采购直接领用或其他领用直接领用了产品，一般领了不会给其他工单做耗用
            twoMaterials.removeAll(productMaterials);
        }
        if(!twoMaterials.isEmpty()){
            logger.info("非第2层有完工入库，加入到第2层出库核算：{}",twoMaterials);
            twoLevelCalcOutServiceMat.addAll(twoMaterials);
        }
        // The result is stored on the context even when it is empty.
        context.setTwoLevelOutStMats(twoLevelCalcOutServiceMat);
    }



    /**
     * 设置成本对象成本结转计算允许参与的计算范围，本期及上期，设置多层级计算结果数据集中会出现的算过的产品id
     * ，成本计算对象也包括委外和检测下线，这些成本对象用到别处，不做计算，从这部分出来的成本对象走的是非成本结转计算这边用数据，算好的成本对象。
     *
     */
    private void setCalcCostObjectRange(ActCostCalcContext context) {
        // Reads args through getContext(); doExecute passes the same context, so these are the
        // same args as context.getInputArgs().
        ActCostCalcArgs args = this.getContext().getInputArgs();
        // Must run first: it fills matCostobjectListMap, which setCostObjectNotMatUseToMatLvl
        // later reads for rework cost objects.
        buildProMatToCostObjectSet(context.getInputArgs());
        // 计划生产数量单据存在的工单，委外、检测工单不参与成本核算，应该归为配套件计算结果
        Set<Long> notRoCostObjectIds = Sets.newHashSetWithExpectedSize(16);
        // 1、到本期的生产计数单，生产类型的成本对象，若非自制生产类型，走非物料耗用分摊计算
        Set<Long> costObjectFilterIds = buildPlanCostObject(args, notRoCostObjectIds);
        LogUtils.logInfoIdColl(args.getGetLogUniqueKey(),logger,
                ResManager.loadKDString("查询到满足条件的计划生产数量找到的对应成本核算对象id",
                        "ActMaterialLvlCalcAction_5", "macc-aca-algox", new Object[0]),costObjectFilterIds);
        // 上期的计算结果单
        Set<Long> preCostObjectFilterIds = buildLastCalcResultCostObject(args);
        LogUtils.logInfoIdColl(args.getGetLogUniqueKey(),logger, ResManager.loadKDString("上期的计算结果单的成本对象集合",
                "ActMaterialLvlCalcAction_6", "macc-aca-algox", new Object[0]),preCostObjectFilterIds);
        // The filter set becomes planned ∪ previous-period results ∪ adjustments. The adjustment
        // set is merged before it is trimmed further down, so the trimming does not reach this
        // set.
        costObjectFilterIds.addAll(preCostObjectFilterIds);
        // 本期的成本调整单也参与低阶码的计算
        Set<Long> adjCostObjectFilterIds = buildAdjustCostobject(args);
        LogUtils.logInfoIdColl(args.getGetLogUniqueKey(),logger, ResManager.loadKDString("本期的成本调整单的成本对象集合",
                "ActMaterialLvlCalcAction_4", "macc-aca-algox", new Object[0]),adjCostObjectFilterIds);
        costObjectFilterIds.addAll(adjCostObjectFilterIds);
        // The context keeps this union unchanged; later removals work on other sets.
        context.setCacheCostObjectFilterIds(costObjectFilterIds);
        // 领料单、委外出库、其他领料、领料退料、报检洁具产生的数据一起参与计算时，低阶码在这一层计算
        Set<Long> matUseCostObjectIds = buildMatAllocCostObject(args);
        // Result cost object ids are merged into the consumption set here so they go into
        // hasPutCostObjectIds, and they are removed from it again further down.
        matUseCostObjectIds.addAll(context.getInputArgs().getResultCostObjectIds());
        Set<Long> mftCostObjectIds = buildMfgFeeAllocCostObject(args);

        // hasPut = ((consumption ∪ result ids ∪ fee allocation) − previous) ∪ (non-RO planned −
        // previous) ∪ (adjustments − previous).
        Set<Long> hasPutCostObjectIds = Sets.newHashSetWithExpectedSize(1024);
        hasPutCostObjectIds.addAll(matUseCostObjectIds);
        hasPutCostObjectIds.addAll(mftCostObjectIds);
        // 不能把本期参与计算的给去掉了
        hasPutCostObjectIds.removeAll(preCostObjectFilterIds);
        notRoCostObjectIds.removeAll(preCostObjectFilterIds);
        hasPutCostObjectIds.addAll(notRoCostObjectIds);
        adjCostObjectFilterIds.removeAll(preCostObjectFilterIds);
        hasPutCostObjectIds.addAll(adjCostObjectFilterIds);
        // Stored on args as the nested-calculation result cost objects.
        args.setCacheNestCalResultCostObjects(hasPutCostObjectIds);

        // Non-consumption set = (filter set ∪ consumption ∪ fee allocation) minus result ids; no
        // result cost object id remains in it.
        Set<Long> cacheCostObjects = Sets.newHashSetWithExpectedSize(128);
        cacheCostObjects.addAll(context.getCacheCostObjectFilterIds());
        // 他类型的计算结果不需要重新汇总
        cacheCostObjects.removeAll(context.getInputArgs().getResultCostObjectIds());

        // 材料出库不包括已经包含在计算结果单中的也不计算, 只要其属于自制工单、预投工单就计算，因为即便是本期有计算结果但可能其又有新的生产入库数据
        // 解决预投料工单在生产入库时，工序下有其他物料耗用，其实属于前一笔预投的，做平衡的工序分摊
        matUseCostObjectIds.removeAll(context.getInputArgs().getResultCostObjectIds());
        cacheCostObjects.addAll(matUseCostObjectIds);

        // 制造费用分摊也是一样，如果在计算结果和工序分摊结果中出现过，则不需要处理
        mftCostObjectIds.removeAll(context.getInputArgs().getResultCostObjectIds());
        cacheCostObjects.addAll(mftCostObjectIds);
        // setCostObjectNotMatUseToMatLvl later clears and refills this same set object in place.
        args.setCacheNotMatUseCostObjects(cacheCostObjects);
    }

    /**
     * Always inserts one set at index 1 of matList, even when nothing qualifies, so matList must
     * hold at least one level beforehand.
     */
    private void setCostObjectNotMatUseToMatLvl(ActCostCalcContext context, List<Set<ActCalcMaterial>> matList) {
        Set<Long> cacheNotMatUseCostObject = context.getInputArgs().getCacheNotMatUseCostObjects();
        Set<ActCalcMaterial> calcMatSet = new HashSet<>(16);
        List<ActCalcMaterial> reworkMatSet = new ArrayList<>();
        Set<Long> reworkCostObject = new HashSet<>();
        if (!CollectionUtils.isEmpty(cacheNotMatUseCostObject)) {
            // Only cost objects of product type "C" are kept; any others vanish from the cached
            // set when it is cleared below.
            QFilter filter = new QFilter("id", "in", cacheNotMatUseCostObject);
            filter.and("producttype", "=", "C");
            String selectFields = "id,costcenter, material,material.number AS materialnumber,material.isuseauxpty AS isuseauxpty,auxpty,material.isenablematerialversion AS isversion,bomversion AS matversion,isrework";
            DataSet costObjectResult = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "cad_costobject", selectFields, filter.toArray(), (String)null);
            // The args' set is emptied and refilled with only the ids kept by this method, so
            // callers that read it later see the narrowed set.
            cacheNotMatUseCostObject.clear();

            for (Row row : costObjectResult) {
                ActCalcMaterial material = new ActCalcMaterial();
                Long curMatId = row.getLong("material");
                Long costobjectId = row.getLong("id");
                // Each kept cost object's cost center is added to the result cost center ids,
                // rework or not.
                context.getInputArgs().getResultCostCenterIds().add(row.getLong("costcenter"));
                material.setMaterialId(curMatId);
                material.setMaterialNumber(row.getString("materialnumber"));
                material.setLevel(0);
                material.setMaterialAuxPropId(row.getLong("auxpty"));
                material.setMaterialVer(row.getLong("matversion"));
                material.setCostObjectId(costobjectId);
                Boolean isrework = row.getBoolean("isrework");
                // A null isrework is treated as not rework.
                if (isrework != null && isrework) {
                    reworkMatSet.add(material);
                    reworkCostObject.add(costobjectId);
                } else {
                    cacheNotMatUseCostObject.add(costobjectId);
                    calcMatSet.add(material);
                }
            }

            if (!CollectionUtils.isEmpty(reworkMatSet)) {
                // Looks for allocated material consumption in this period for the rework cost
                // objects, using the same org, app, cost account, period and optional
                // manufacturing-org conditions as buildMatAllocDataSet.
                QFilter matfilter = new QFilter("org", "=", context.getInputArgs().getOrgId());
                matfilter.and(new QFilter("allocstatus", "=", "2"));
                matfilter.and(new QFilter("appnum", "=", "aca"));
                matfilter.and(new QFilter("costaccount", "=", context.getInputArgs().getCostAccountId()));
                matfilter.and(new QFilter("period", "=", context.getInputArgs().getPeriodId()));
                if (context.getInputArgs().getManuOrgId() != null && context.getInputArgs().getManuOrgId() > 0L) {
                    matfilter.and(new QFilter("manuorg", "=", context.getInputArgs().getManuOrgId()));
                }

                matfilter.and(new QFilter("entryentity.costobejctentry", "in", reworkCostObject));
                String matSelectFields = "entryentity.costobejctentry AS costobject";
                DataSet matDataSet = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_matalloc", matSelectFields, new QFilter[]{matfilter}, (String)null);
                // From here the set holds only rework cost objects that have allocated
                // consumption.
                reworkCostObject.clear();

                for (Row row : matDataSet) {
                    reworkCostObject.add(row.getLong("costobject"));
                }

                // A rework cost object with consumption whose material already has an entry in
                // matCostobjectListMap is added to that entry and left out of the level. Any other
                // rework cost object is handled like a non-rework one.
                for (ActCalcMaterial material : reworkMatSet) {
                    if (reworkCostObject.contains(material.getCostObjectId()) && context.getInputArgs().getMatCostobjectListMap().containsKey(material.getMaterialId())) {
                        ((Set)context.getInputArgs().getMatCostobjectListMap().get(material.getMaterialId())).add(material.getCostObjectId());
                    } else {
                        cacheNotMatUseCostObject.add(material.getCostObjectId());
                        calcMatSet.add(material);
                    }
                }
            }
        }

        // Index 1 receives these materials, and every computed level from index 1 onward moves up
        // by one.
        matList.add(1, calcMatSet);
    }

    /**
     * 将副产品领用主数据处理，第2层的耗用加上主的关系，主的关系加上副产品的领用关系，在层次算完后，
     * 主上去的数据不参与计算，只需要核算成本对象成本，并入库输出即可，所以不需要在算完层次，重新输出正向数据还会再多一次正向汇总输出，
     * 主在第2层已消耗本身，正向模拟时，入库时是均摊的，若还有自己的消耗，用于回置正向时，正向时在消耗关系模拟时，则构不成对主的回置，我们只看本身对本身的耗用
     * @param inputDs
     * @param args
     * @param datainputFactory
     * @return
     */
    private DataSet dealMainJoinDataSet(DataSet inputDs,ActCostCalcArgs args,
                                        ActCostCalcDataInputFactory datainputFactory){
        //先把业务生成的主领用关系给放回去，
        DataSet joinMatAlloc = inputDs.copy().filter("productgroup > 0");
        // Without rows whose cost object has a product group above zero, the input is returned
        // unchanged.
        if(joinMatAlloc.isEmpty()){
            return inputDs;
        }
        // Distinct main cost objects whose type-"A" related cost objects are then looked up.
        DataSet probillIdDs = joinMatAlloc.copy().select("costobject").distinct();
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
        for (Row row : probillIdDs) {
            costobjectIds.add(row.getLong("costobject"));
        }
        DebugInfoMsgHandler msgHander =null;
        if(StringUtils.isNotEmpty(args.getDebugColVal())){
            msgHander = new DebugInfoMsgHandler(args.getTaskRecordId(), 1);
        }
        if (!CollectionUtils.isEmpty(costobjectIds)){
            LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
                    ResManager.loadKDString("有主联副的工单集合", "ActMaterialLvlCalcAction_7", "macc-aca-algox",
                            new Object[0]), costobjectIds);
            //我们需要的是有主成本对象，再拿主成本对象，找对应的副，去拿副成本对象的数据填充，这些数据都属于主
            //联副的耗用关系
            DataSet relaCostobjectDs = datainputFactory
                    .getMainJoinSideCostobjDsFromMainId(args.getOrgId(),costobjectIds,new String[]{"A"});
            // Each main-cost-object consumption row is copied onto its related cost object: the
            // consumed material stays, while the product becomes the related cost object's
            // material. The main product is kept in mainmaterial. Example: main cost object 1
            // makes M and consumes R, and it is related to cost object 7 making S. This gives a
            // row of cost object 7 making S that consumes R, with mainmaterial M.
            joinMatAlloc = joinMatAlloc.join(relaCostobjectDs)
                    .on("costobject","mainCostObjectId")
                    .select(new String[]{"costcenter","submaterial","submaterialnumber","subauxpty","submatversion",
                            "material as mainmaterial","materialnumber mainmaterialnumber","auxpty as mainAuxpty","matversion as mainMatversion"},
                            new String[]{"costObjectId costobject","material","materialnumber","auxpty","matversion","productgroup","srcbillnumber"})
                    .finish();
            //得到，关系了副产品的主物料子，要一直带主物料往前走，关系的计算可能加了好多低阶码，一直带到不能处理为止，主的数据会有重复的，需要distinct
            DataSet joinMatAllocMain = joinMatAlloc.copy().select(
                    new String[]{"material","materialnumber","auxpty","matversion","mainMaterial","mainmaterialnumber","mainAuxpty","mainMatversion"})
                    .filter("material!=mainMaterial").distinct();
            // Pairs of related material and main material, excluding pairs where both are the
            // same, deduplicated because one main material can appear on many rows.
            if(StringUtils.isNotEmpty(args.getDebugColVal())) {
                AcaDataSetXLogUtil.logDataSet(joinMatAllocMain.copy(),
                        ResManager.loadKDString("联产品对应的主产品列表", "ActMaterialLvlCalcAction_9", "macc-aca-algox",
                                new Object[0]), msgHander);
            }
            // The copied rows are added to the input; the main property and version columns are
            // dropped first, because only the related material's own properties are kept.
            inputDs = DataSetHelper.union(inputDs,joinMatAlloc.removeFields(new String[]{"mainAuxpty","mainMatversion"}));

            //join不能一直join，只能回填1次，join后可能出现N条数据字段命名相同的字段，不可用，主需要一直能追踪到最底下
            // ，所以因该用left join，然后回填1次，回填1次后，把主行拿出来，主行再重新join，join前记得过滤主联副的数据，拿出来之前加过滤条件
            DataSet joinToMainDs = inputDs.copy().join(joinMatAllocMain)
                    .on("submaterial","material")
                    .select(
                            new String[]{"costcenter","costobject","material","materialnumber","auxpty","matversion","productgroup","srcbillnumber"},
                            new String[]{"mainMaterial as submaterial","mainmaterialnumber as submaterialnumber","mainAuxpty as subauxpty",
                                    "mainMatversion as submatversion","material as mainmaterial","materialnumber as mainmaterialnumber"}
                    ).finish();
            // Any row that consumes a related material gets an extra row consuming the main
            // material instead, with the consuming product placed in mainmaterial. Example: cost
            // object 9 makes P and consumes S, so a row with P consuming M is added. This is done
            // once, not repeated.
            if(!joinToMainDs.isEmpty()){
                inputDs = DataSetHelper.union(inputDs,joinToMainDs);
            }
        }
        if(StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(inputDs,
                    args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%s【低阶码-领料数据】",
                            "ActMaterialLvlCalcAction_12", "macc-aca-algox", new Object[0]),
                            args.getGetLogUniqueKey()),msgHander);
        }
        return inputDs;
    }

    /**
     * Rows are limited to allocated ("2") ACA rows that are not return items, for the arg's org,
     * cost account, period and, when above zero, manufacturing org.
     */
    private DataSet buildMatAllocDataSet(ActCostCalcArgs args) {
        QFilter filter = new QFilter("allocstatus","=", "2");
        filter.and("appnum","=","aca");
        filter.and("org","=",args.getOrgId());
        filter.and("costaccount","=",args.getCostAccountId());
        filter.and("period","=",args.getPeriodId());
        filter.and("isreturnitem","=",false);
        if(args.getManuOrgId()!=null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }


        StringBuilder selectFields = new StringBuilder();
        selectFields.append("costcenter"); // 增加成本中心返回
        // submaterial is the consumed material; material is the product of the entry's cost
        // object.
        selectFields.append(",material.id AS submaterial,material.number AS submaterialnumber");
        selectFields.append(",auxpty AS subauxpty");
        selectFields.append(",matversion AS submatversion");

        selectFields.append(",entryentity.costobejctentry AS costobject");
        selectFields.append(",entryentity.costobejctentry.material AS material");
        selectFields.append(",entryentity.costobejctentry.material.number AS materialnumber");
        selectFields.append(",entryentity.costobejctentry.auxpty AS auxpty");
        selectFields.append(",entryentity.costobejctentry.bomversion AS matversion");

        //把主联副的领用数据放回去，之前的null的行也会返回
        selectFields.append(",entryentity.costobejctentry.productgroup AS productgroup");
        selectFields.append(",entryentity.costobejctentry.srcbillnumber AS srcbillnumber");
        //拼上主，方便联副场景中，做主的低阶码处理，若非主用副，做个默认row
        selectFields.append(",0L AS mainmaterial");
        selectFields.append(",' ' AS mainmaterialnumber");

        DataSet tmpDataSet = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_matalloc", selectFields.toString(), filter.toArray(), null);
        //分录可能存在多条相同的成本对象，这里去重
        tmpDataSet = tmpDataSet.distinct();
        return tmpDataSet;
    }

    /**
     * Reads this period's calculation-result entries with a sub-material above zero, skipping
     * related cost objects of product type "B".
     */
    private DataSet buildCalcResultDataSet(ActCostCalcArgs args) {
        QFilter filter = new QFilter("period", "=", args.getPeriodId());
        filter.and("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        if( !AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getManuOrgId())) {
            filter.and("costobject.manuorg.id", "=", args.getManuOrgId());
        }
        filter.and("entryentity.submaterial", ">", 0L);
        filter.and("entryentity.relacostobject.producttype", "!=", "B");

        DataSet calcResult = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction",
                "aca_calcresult",
                "costcenter,entryentity.relacostobject costobject,"
                        +"entryentity.relacostobject.material AS material,"
                        +"entryentity.relacostobject.material.number AS materialnumber,"
                        +"entryentity.relacostobject.auxpty AS auxpty,"
                        +"entryentity.relacostobject.bomversion AS matversion,"
                        +"entryentity.submaterial AS submaterial,"
                        +"entryentity.submaterial.number AS submaterialnumber,"
                        +"entryentity.subauxpty AS subauxpty,"
                        +"entryentity.submatversion AS submatversion,"
                        +"entryentity.currcomqty as pdFinQty,"
                        +"entryentity.currcomamount as pdFinAmt",
                filter.toArray(), null);

        // Keeps entries with a non-zero completed quantity or amount, drops self-consumption rows
        // where product and sub-material are equal, and then removes both amount columns.
        return calcResult.filter("pdFinQty!=0 or pdFinAmt!=0")
                .filter("material!=submaterial")
                .removeFields(new String[]{"pdFinQty","pdFinAmt"});
    }


    /**
     * Reads the approved ("C") half-product structures of this org, cost account, period and
     * optional production org.
     */
    private Set<Long> buildPreProductList(ActCostCalcArgs args) {
        QFilter prdStructureFilter = new QFilter("org", "=", args.getOrgId());
        prdStructureFilter.and("costaccount", "=", args.getCostAccountId());
        prdStructureFilter.and("period", "=", args.getPeriodId());
        if( !AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getManuOrgId())) {
            prdStructureFilter.and("prdorg", "=", args.getManuOrgId());
        }
        prdStructureFilter.and("billstatus", "=", "C");
        DataSet prdStructure = QueryServiceHelper.queryDataSet(
                "ActMaterialLvlCalcAction4", "sca_halfprdstructure",
                "material.id as material", prdStructureFilter.toArray(), null);
        return ActCalcHelper.getLongIdSetFromDs(prdStructure, "material", false);
    }
    /**
     * buildPlanCostObject #1 本期有生产计划单，到入库单的生产成本对象
     * @param args
     * @param notRoCostObjectIds 自制生产对象集合
     * @return
     */
    public Set<Long> buildPlanCostObject(ActCostCalcArgs args, Set<Long> notRoCostObjectIds) {
        // Planned-output bills dated within the period, approved ("C"), for ACA and for cost
        // objects of product type "C".
        QFilter qfAppNum = new QFilter("appnum", "=", "aca");
        QFilter qfStartDate = new QFilter("bizdate", ">=", args.getStartDate());
        QFilter qfEndDate = new QFilter("bizdate", "<=", args.getEndDate());
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        QFilter accountorg = new QFilter("accountorg", "=", args.getOrgId());
        QFilter productType = new QFilter("costobject.producttype", "=", "C");

        // The manufacturing-org condition is attached to the accounting-org filter, so it applies
        // only when the id is above zero.
        if(args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            accountorg.and(new QFilter("manuorg", "=", args.getManuOrgId()));
        }

        DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction",
                "cad_plannedoutputbill", "costobject,costobject.biztype biztype",
                new QFilter[]{
                        accountorg,
                        qfStartDate,
                        qfEndDate,
                        qfBillStatus,
                        qfAppNum,
                        productType
                },
                null);
        Set<Long> costObjectFilterIds = new HashSet<>(16);
        for (Row row : ds) {
            // 非RO生产类型（包括ZS/PO/HO, 都是按照批量匹配规则）
            if(!"RO".equals(row.getString("biztype"))) {
                notRoCostObjectIds.add(row.getLong("costobject"));
            }
            // Every cost object is returned, RO or not; only non-RO ones go into
            // notRoCostObjectIds.
            costObjectFilterIds.add(row.getLong("costobject"));
        }
        return costObjectFilterIds;
    }

    /**
     * buildLastCalcResultCostObject #2 上期的计算结果单，参与低阶码计算的工单
     * @param args
     * @return
     */
    public Set<Long> buildLastCalcResultCostObject(ActCostCalcArgs args) {
        // The previous period's id comes from PeriodHelper; the results are filtered on the cost
        // object's manufacturing org, not on a bill field.
        QFilter preFilter = new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId()));
        preFilter.and("org", "=", args.getOrgId());
        preFilter.and("costaccount", "=", args.getCostAccountId());
        if(args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            preFilter.and("costobject.manuorg.id", "=", args.getManuOrgId());
        }
        DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_calcresult",
                "costobject", preFilter.toArray(), null);
        return getCostObjectIds(ds);

    }

    /**
     * buildAdjustCostobject #3本期的成本调整单
     * @param args
     * @return
     */
    public Set<Long> buildAdjustCostobject(ActCostCalcArgs args) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if(args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period","=", args.getPeriodId());
        filter.and("billstatus","=","C");
        // Only approved ("C") WIP adjustment bills of this period are read.
        String selectFields = "costobject";
        DataSet adjDataSet = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_wipadjustbill", selectFields, filter.toArray(), null);
        return getCostObjectIds(adjDataSet);
    }
    /**
     * buildMfgFeeAllocCostObject 4本期的制造费用分摊单，参与低阶码计算
     * @param args
     * @return 制造费用分摊对象对应的成本对象集合
     */
    public Set<Long> buildMfgFeeAllocCostObject(ActCostCalcArgs args) {
        // Only allocated ("2") manufacturing-fee allocations of this period contribute cost
        // objects.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period","=", args.getPeriodId());
        filter.and("allocstatus","=","2");
        if(args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction",
                "cad_mfgfeeallocco", "entryentity.costobject as costobject", filter.toArray(), null);

        return getCostObjectIds(ds);
    }

    /**
     * buildMatAllocCostObject #5本期的材料耗用分配，参与低阶码计算
     * @param args
     * @return  材料耗用工单集合
     */
    public Set<Long> buildMatAllocCostObject(ActCostCalcArgs args) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum","=","aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period","=", args.getPeriodId());
        filter.and("allocstatus","=","2");
        if(args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // Unlike buildMatAllocDataSet, this reads only return-item rows.
        filter.and("isreturnitem","=",true);

        DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_matalloc",
                "entryentity.costobejctentry as costobject", filter.toArray(), null);
        return getCostObjectIds(ds);
    }

    /**
     * buildCurrentFactMatSet 6 当前月的入库物料集合
     * @param args
     * @return  入库物料集合
     */
    public Set<Long> buildCurrentFactMatSet(ActCostCalcArgs args) {
        // Completed-output bills booked within the period start and end dates, approved ("C"), for
        // ACA.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum","=","aca");
        filter.and("bookdate",">=", args.getStartDate());
        filter.and("bookdate","<=", args.getEndDate());
        filter.and("billstatus","=", "C");
        if(args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // The material comes from each entry's cost object, so one bill can add several materials.
        String selectFields = "entryentity.costobject.material material";
        DataSet factned = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction",
                "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        Set<Long> currentFactMatSet = Sets.newHashSetWithExpectedSize(32);
        for (Row row : factned) {
            currentFactMatSet.add(row.getLong("material"));
        }
        return currentFactMatSet;
    }


    // 工单的主产品id-工单缓存
    public void buildProMatToCostObjectSet(ActCostCalcArgs args) {
        // Only result cost objects of product type "C" are mapped.
        QFilter filter = new QFilter("id", "in", args.getResultCostObjectIds());
        filter.and("producttype", "=", "C");
        String selectFields = "id costobject, material promat";
        DataSet costObjectResult = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction",
                "cad_costobject", selectFields, filter.toArray(), null);
        for (Row row : costObjectResult) {
            // Groups cost objects by product material; for example, cost objects 11 and 12 both
            // making material 5 give 5 → {11, 12}. Existing entries are extended, not replaced.
            args.getMatCostobjectListMap().computeIfAbsent(row.getLong("promat"), t -> new HashSet<>(16))
                    .add(row.getLong("costobject"));
        }
    }
    /**
     * Every caller's query must alias its cost-object field as "costobject".
     */
    private static Set<Long> getCostObjectIds(DataSet costObjectDataSet) {
        Set<Long> costObjectFilterIds = new HashSet<>(16);
        for (Row row : costObjectDataSet) {
            costObjectFilterIds.add(row.getLong("costobject"));
        }
        return costObjectFilterIds;
    }
    /**
     * Levels are numbered from 0 in list order, one log block per level.
     */
    private void logMatLvlNo(String logUniqueKey,List<Set<ActCalcMaterial>> matList) {
        int level = 0;
        for (Set<ActCalcMaterial> set:matList) {
            StringBuilder sb = new StringBuilder(2000);
            sb.append("level:").append(level).append(",");
            int index = 0;
            for (ActCalcMaterial mat:set) {
                sb.append(",").append(mat.getMaterialNumber());
                // The buffer is flushed after every 101 materials. Example: 250 materials log as
                // 101, 101 and then 48 in the final line.
                if(++index>100){
                    LogUtils.logInfo(logUniqueKey,logger,
                            sb.toString());
                    index = 0;
                    sb.setLength(0);
                    sb.append("level:").append(level).append(",");
                }
            }
            // Always logs the remaining buffer, so an empty level still produces a line holding
            // only its level prefix.
            LogUtils.logInfo(logUniqueKey,
                    logger,
                    sb.toString());
            level ++;
        }
    }

}
