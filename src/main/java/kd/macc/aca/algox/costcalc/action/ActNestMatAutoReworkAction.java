/*
 * Finds circular material consumption among this period's material allocation bills that are not
 * yet marked as rework, breaks each cycle by cutting one consumption edge, and flags the affected
 * bills for rework. doExecute loads the allocation rows and merges product groups into disjoint
 * material sets. Each remaining consumer/consumed material pair becomes a MatNestModel edge keyed
 * "parent@material" that accumulates bill ids. nestPathCheck and concatPath walk these edges
 * depth-first to collect cycle paths, and loopBreakNestMat removes one edge per pass until no
 * cycle is left. updateBillRework then marks the collected bills and their matching cost-record
 * entries inside one new transaction.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.MatNestModel;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class ActNestMatAutoReworkAction extends AbstractActCalcAction {

    private static final Log logger = LogFactory.getLog(ActNestMatAutoReworkAction.class);

    @Override
    protected void doExecute() {
        // Returns at once when nested-material auto rework is off in the input args, so nothing is
        // queried or updated.
        if (!getContext().getInputArgs().isNestmatautorework()) {
            return;
        }
        ActCostCalcArgs args = getContext().getInputArgs();
        DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(args.getTaskRecordId(), 1);

        logger.info("实际成本计算-嵌套物料自动返工：开始!");
        msgHander.dealInfoMsg(String.format(ResManager.loadKDString("嵌套物料自动返工处理开始：%s", "ActNestMatAutoReworkAction_0", "macc-aca-algox"), DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss")));
        // Each row pairs a cost object entry's material (the consumer) with the bill's header
        // material (the consumed one).
        DataSet cacheMatallocDataSet = getMatAllocDs(args);
        // Filtering a copy leaves the original dataset readable for buildMatGroupData. Only rows
        // with a positive productgroup feed the group sets, and the result is null when there are
        // none.
        List<Set<Long>> mainSideGroups = getMainJoinGroupfromDs(cacheMatallocDataSet.copy().filter("productgroup>0"));
        logger.info("实际成本计算-嵌套物料自动返工-主联产品组：{}", mainSideGroups);
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(10);
        Map<String, MatNestModel> matMap = Maps.newHashMapWithExpectedSize(10);
        // billIds receives bills for self use and use within one group, and matMap receives every
        // other consumption edge; broken edges later add their bills to the same set.
        buildMatGroupData(cacheMatallocDataSet, matMap, mainSideGroups, billIds);
        logger.info("领料实体节点数：{}", matMap.size());
        // Keys are cycle paths such as "--1-2-3-1-", and values are the matching material-number
        // paths, which are used only for the debug message.
        Map<String, String> nestMatTreePaths = nestPathCheck(matMap);
        StringBuilder pathStrSb = new StringBuilder();
        pathStrSb.append(String.format(ResManager.loadKDString("嵌套路径：%s", "ActNestMatAutoReworkAction_1", "macc-aca-algox"), DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"))).append("\n");
        for (String path : nestMatTreePaths.values()) {
            pathStrSb.append(path).append("\n");
        }
        msgHander.dealInfoMsg(pathStrSb.toString());
        long start = System.currentTimeMillis();
        Set<String> nextTreePath = nestMatTreePaths.keySet();
        // Each pass cuts one cycle and gets back the cycles still present in the reduced matMap,
        // so the loop ends when none remain. Index 0 selects the default strategy, which cuts the
        // closing edge.
        while (nextTreePath != null && !nextTreePath.isEmpty()) {
            nextTreePath = loopBreakNestMat(nextTreePath, matMap, billIds, 0);
        }

        logger.info("嵌套打断耗时：{}，总单据数：{}", (System.currentTimeMillis() - start) / 1000, billIds.size());
        // With no self-use, group-use or cycle bills there is nothing to update.
        if (billIds.isEmpty()) {
            return;
        }
        LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger, ResManager.loadKDString("嵌套打断的单据", "ActNestMatAutoReworkAction_3", "macc-aca-algox"), billIds);
        updateBillRework(args, billIds, msgHander);

    }

    /**
     * 获取主联产品组分组
     *
     * @param cacheMatallocDataSet
     * @return
     */
    private List<Set<Long>> getMainJoinGroupfromDs(DataSet cacheMatallocDataSet) {
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        List<Set<Long>> mainSideGroups = null;
        // An empty dataset yields null, not an empty list.
        if (cacheMatallocDataSet.isEmpty()) {
            return mainSideGroups;
        }
        //产品组分组
        Map<Long, Set<Long>> productgroupMatMap = Maps.newHashMapWithExpectedSize(10);

        // 参数acaNestMatGroupAll为0时按成本对象的主联关系获取，否则按产品组配置获取
        if ("0".equals(CadBgParamUtils.getCadBgParamForString("acaNestMatGroupAll", "0"))) {
            for (Row row : cacheMatallocDataSet) {
                Long groupId = row.getLong("productgroup");
                Long materialId = row.getLong("material");
                productgroupMatMap.computeIfAbsent(groupId, t -> Sets.newHashSetWithExpectedSize(10))
                        .add(materialId);
                costobjectIds.add(row.getLong("costobject"));
            }
            //获取主联产品组关联集合
            ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
            // Adds the materials of cost objects related to this period's cost objects by relation
            // type "A", so a group can include materials that have no allocation rows.
            DataSet relaCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(getContext().getInputArgs().getOrgId(), costobjectIds, new String[]{"A"});
            for (Row row : relaCostobjectDs) {
                Long groupId = row.getLong("productgroup");
                Long materialId = row.getLong("material");
                productgroupMatMap.computeIfAbsent(groupId, t -> Sets.newHashSetWithExpectedSize(10))
                        .add(materialId);
            }
        } else {
            //按基础资料配置获取主联产品组
            //获取产品组
            for (Row row : cacheMatallocDataSet) {
                Long groupId = row.getLong("productgroup");
                Long materialId = row.getLong("material");
                productgroupMatMap.computeIfAbsent(groupId, t -> Sets.newHashSetWithExpectedSize(10))
                        .add(materialId);
            }
            //联产品
            QFilter filter = new QFilter("id", "in", productgroupMatMap.keySet());
            filter.and("entryentity.producttype", "!=", "B");
            filter.and("grouptype", "=", "1");
            DataSet pgDs = QueryServiceHelper.queryDataSet("AcaMatAllocHelper", "cad_productintogroup", "id productgroup,entryentity.material material", filter.toArray(), null);
            if (pgDs == null || pgDs.isEmpty()) {
                //无联产品，不再查询
            } else {
                for (Row row : pgDs) {
                    Long productgroup = row.getLong("productgroup");
                    Long material = row.getLong("material");
                    productgroupMatMap.computeIfAbsent(productgroup, t -> Sets.newHashSetWithExpectedSize(10))
                            .add(material);
                }
            }
        }
        logger.info("实际成本计算-嵌套物料自动返工-groupIds：{}", productgroupMatMap.keySet());

        // Each product group becomes one material set, and overlapping sets are merged next so
        // that a material shared by two groups joins them.
        mainSideGroups = new ArrayList<>(productgroupMatMap.values());
        logger.info("实际成本计算-嵌套物料自动返工-materialIds：{}", mainSideGroups);

        // 合并系列
        netGroupMerge(mainSideGroups);

        return mainSideGroups;

    }

    /**
     * 成套集合合并
     *
     * @param mainSideGroups
     */
    private void netGroupMerge(List<Set<Long>> mainSideGroups) {
        // Repeats full pairwise scans until no two distinct sets share a material. Each pass
        // merges one overlapping pair into the set found first and removes the other, e.g.
        // [{1,2},{3},{2,4}] becomes [{1,2,4},{3}].
        boolean isContains = true;
        while (isContains) {
            isContains = false;
            Set<Long> firstGroup = null, secondGroup = null;
            for (Set<Long> netGroup : mainSideGroups) {
                firstGroup = netGroup;
                for (Set<Long> netGroup1 : mainSideGroups) {
                    // Reference comparison skips only the set itself, so two sets with equal
                    // contents still count as overlapping.
                    if (netGroup == netGroup1) {
                        continue;
                    }
                    for (Long mat : netGroup1) {
                        if (netGroup.contains(mat)) {
                            isContains = true;
                            secondGroup = netGroup1;
                            break;
                        }
                    }
                    if (isContains) {
                        break;
                    }
                }
                if (isContains) {
                    break;
                }
            }
            if (isContains) {
                if (secondGroup == null || firstGroup == null) {
                    //返回值不应该出现null
                    break;
                }
                firstGroup.addAll(secondGroup);
                mainSideGroups.remove(secondGroup);
            }

        }
    }

    private void updateBillRework(ActCostCalcArgs args, Set<Long> billIds, DebugInfoMsgHandler msgHander) {

        // The "matcollect" values read here are matched against material-use collection entry ids
        // to reach the source bill entries.
        DataSet allocDs = getMatAllocCollectDs(args, billIds);

        List<Long> matAllocIds = new ArrayList<>(billIds.size());
        List<String> matAllocBillNos = new ArrayList<>(billIds.size());
        for (Row row : allocDs) {
            matAllocIds.add(row.getLong("matcollect"));
            matAllocBillNos.add(row.getString("billno"));
        }
        msgHander.dealInfoMsg(String.format(ResManager.loadKDString("需要更新的单据列表：%s", "ActNestMatAutoReworkAction_2", "macc-aca-algox"), DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss")) + "\n" + matAllocBillNos);
        DataSet matCollectDataSet = getMatCollectDs(matAllocIds);
        Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(128);
        for (Row row : matCollectDataSet) {
            sourceBillEntryIds.add(row.getLong("srcEntryId"));
        }
        // Returns only cost-record entries not yet marked as rework whose business bill entry is
        // one of those source entries.
        DataSet costRecordDs = getCalCostRecordDs(args, sourceBillEntryIds);
        // cal_costrecord_subentity.entry.id
        Set<Long> costRecordEntryIds = getLongIdSetFromDs(costRecordDs, "billentryId", false);
        DBRoute route = new DBRoute("cal");
        // Both updates run in a new transaction, and any failure marks it for rollback and
        // rethrows, so bills and cost records are flagged together or not at all.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Setting fisreturnitem makes these bills fail the isreturnitem=false filter in
                // getMatAllocDs on later runs.
                String updateSql = "update t_sca_matalloc set fisreturnitem='1'  where fid in(%s) ";
                updateData(updateSql, new ArrayList<>(billIds), route);
                String updateCostRecordSql = "update t_cal_calcostrecordentry set fisrework='1'  where fentryid in(%s) ";
                updateData(updateCostRecordSql, new ArrayList<>(costRecordEntryIds), route);
            } catch (Throwable e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    public Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        // With isCopy false the given dataset itself is iterated; with true a copy is iterated
        // instead.
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }

        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }


    private void updateData(String sqlFmt, List<Long> billIds, DBRoute route) {
        // Ids go out in chunks of 2000 to keep each IN list bounded, e.g. 4500 ids give statements
        // for 2000, 2000 and 500. An empty list yields no chunk and no statement.
        List<List<Long>> splitLists = Lists.partition(new ArrayList<>(billIds), 2000);
        for (List<Long> ids : splitLists) {
            String sql = String.format(sqlFmt, getUpdateInSql(ids));
            executeBatch(sql, route);
        }

    }

    protected void executeBatch(String sql, DBRoute route) {
        DB.execute(route, sql);
    }

    private String getUpdateInSql(List<Long> ids) {
        // Joins ids with commas, so [5, 7] gives "5,7"; a null or empty list gives "0".
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : ids) {
            sb.append(",").append(costcenter);
        }
        return sb.substring(1);
    }

    private DataSet getMatAllocDs(ActCostCalcArgs args) {
        // Selects allocation status "2" bills of the aca app for the args' org, cost account and
        // period.
        QFilter filter = new QFilter("allocstatus", "=", "2");
        filter.and("appnum", "=", "aca");
        filter.and("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        //只查询没有返工过的领料单
        filter.and("isreturnitem", "=", false);
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("material.id AS submaterial,material.number AS submaterialnumber");
        selectFields.append(",entryentity.costobejctentry.material AS material");
        selectFields.append(",entryentity.costobejctentry.material.number AS materialnumber");
        selectFields.append(",id");
        selectFields.append(",entryentity.costobejctentry costobject");
        selectFields.append(",entryentity.costobejctentry.productgroup productgroup");
        return QueryServiceHelper.queryDataSet("aca_matalloc", "aca_matalloc", selectFields.toString(), filter.toArray(), null);
    }

    private DataSet getMatAllocCollectDs(ActCostCalcArgs args, Set<Long> billIds) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("id", "in", billIds);
        String selectFields = "id,billno,matcollect";
        return QueryServiceHelper.queryDataSet("matAlloc", "aca_matalloc", selectFields, filter.toArray(), null);
    }

    private DataSet getMatCollectDs(List<Long> matColIds) {
        // Matches on entry id, so the values passed are treated as collection entry ids, not
        // header ids.
        QFilter filter = new QFilter("entryentity.id", "in", matColIds);

        return QueryServiceHelper.queryDataSet("matUseCollect", "aca_matusecollect", "sourcebillid as srcBillId,entryentity.sourcebillentryid as srcEntryId,entryentity.id as entryId,entryentity.material.id as matId", filter.toArray(), null);
    }

    private DataSet getCalCostRecordDs(ActCostCalcArgs args, Set<Long> sourceBillEntryIds) {
        QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
        filter.and("entry.bizbillentryid", "in", sourceBillEntryIds);
        filter.and("entry.isrework", "=", false);
        String selectFields = "entry.id billentryId";
        return QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", selectFields, filter.toArray(), null);
    }

    /**
     * 打断嵌套
     *
     * @param nestMatTreePaths
     * @param matMap           领料实体Map
     */
    private Set<String> loopBreakNestMat(Set<String> nestMatTreePaths, Map<String, MatNestModel> matMap, Set<Long> billNos, int index) {
        String needPath = null;
        logger.info("本次嵌套路径：嵌套数{}", nestMatTreePaths.size());
        long start = System.currentTimeMillis();
        // Only the first path in the set's iteration order is handled per call, and the caller's
        // next pass handles the cycles that remain.
        for (String path : nestMatTreePaths) {
            if (needPath == null) {
                //只处理一条路径
                needPath = path;
                break;
            }

        }
        if (needPath == null) {
            return null;
        }
        //根据打断的路径来选择需要处理的单据
        String[] pathArr = needPath.split("-");
        List<MatNestModel> nestModels = new ArrayList<>(10);
        for (int i = 1; i < pathArr.length; i++) {
            String key = String.format("%s@%s", pathArr[i - 1], pathArr[i]);
            MatNestModel model = matMap.get(key);
            if (model != null) {
                nestModels.add(model);
            }
        }
        MatNestModel opMatModel = null;
        Set<String> nextTreePath = null;
        // Strategy 1 removes each edge in turn, recounts the cycles, restores the edge and keeps
        // the one that leaves the fewest; on a tie the earliest edge wins.
        if (index == 1) {
            int size = Integer.MAX_VALUE;
            //轮询找到打断影响最小的点
            MatNestModel lastMatModel = null;
            for (MatNestModel model : nestModels) {
                if (lastMatModel != null) {
                    matMap.put(lastMatModel.getMaterialKey(), lastMatModel);
                }
                // Each trial restores the previously removed model before removing the next, so
                // matMap is whole again after the restore below.
                lastMatModel = matMap.remove(model.getMaterialKey());

                nestMatTreePaths = nestPathCheck(matMap).keySet();
                if (size > nestMatTreePaths.size()) {
                    size = nestMatTreePaths.size();
                    opMatModel = model;
                    nextTreePath = nestMatTreePaths;
                }
            }
            if (lastMatModel != null) {
                matMap.put(lastMatModel.getMaterialKey(), lastMatModel);
            }
        } else if (index == 2) {
            //选择单据数最少的节点打断

            for (MatNestModel model : nestModels) {
                // The strict comparison keeps the earliest edge when bill counts are equal.
                if (opMatModel == null || opMatModel.getBillNos().size() > model.getBillNos().size()) {
                    opMatModel = model;
                }
            }
            if (opMatModel != null) {
                matMap.remove(opMatModel.getMaterialKey());
            }
            nextTreePath = nestPathCheck(matMap).keySet();

        } else {
            //默认末尾优先
            opMatModel = nestModels.get(nestModels.size() - 1);

            // The default strategy, the one doExecute uses, cuts the last edge, the one that
            // closes the cycle back to its first material, e.g. 3@1 for "--1-2-3-1-".
            matMap.remove(opMatModel.getMaterialKey());
            nextTreePath = nestPathCheck(matMap).keySet();
        }


        // The chosen edge's bills join the rework set because they carry the cut consumption.
        // Removing it again has no effect when it is already gone.
        if (opMatModel != null) {
            matMap.remove(opMatModel.getMaterialKey());
            billNos.addAll(opMatModel.getBillNos());
            logger.info(String.format("处理路径：%s，打断节点：%s，总节点数：%s，当前处理耗时：%s", needPath, opMatModel.getMaterialKey(), matMap.size(), (System.currentTimeMillis() - start) / 1000));
        }
        // Returns the cycles left after the cut. For strategy 1 this is the set captured during
        // the best trial.
        return nextTreePath;

    }

    /**
     * 获取父ID的子列表
     *
     * @param matModels
     * @return
     */
    private Map<Long, List<MatNestModel>> getKeyParentValSubListMap(Collection<MatNestModel> matModels) {
        // Maps a material id to the edges in which that material is the consumer, i.e. its
        // outgoing edges, which the depth-first walk follows.
        Map<Long, List<MatNestModel>> keyParentValSubListMap = Maps.newHashMapWithExpectedSize(10);

        for (MatNestModel matModel : matModels) {
            keyParentValSubListMap.computeIfAbsent(matModel.getParentId(), p -> Lists.newArrayList()).add(matModel);
        }
        return keyParentValSubListMap;
    }

    private Map<String, String> nestPathCheck(Map<String, MatNestModel> matMap) {
        Map<String, String> nestMatTreePaths = Maps.newHashMapWithExpectedSize(10);
        Set<Long> nestMatIds = Sets.newHashSetWithExpectedSize(10);//路径重复的物料，不需要再遍历
        Set<Long> checkMatIds = Sets.newHashSetWithExpectedSize(10);//路径已经检查的物料，不需要再遍历
        //父ID的子列表
        Map<Long, List<MatNestModel>> keyParentValSubListMap = getKeyParentValSubListMap(matMap.values());
        // A walk starts only from an edge whose consumed material consumes others itself, because
        // an edge ending at a leaf cannot close a cycle.
        for (MatNestModel calcMat : matMap.values()) {
            if (!keyParentValSubListMap.containsKey(calcMat.getMaterialId())) {
                //没有下级领料
                continue;
            }
            // Ids are delimited by "-" on both sides so that a later "-id-" search cannot match
            // inside a longer id, e.g. 1 inside 12.
            calcMat.setPath(String.format("-%s-%s-", calcMat.getParentId(), calcMat.getMaterialId()));
            calcMat.setNumberPath(String.format("%s---%s", calcMat.getParentNum(), calcMat.getMaterinalNum()));
            if (calcMat.getMaterialId().equals(calcMat.getParentId())) {
                //自身领用
                continue;
            }
            concatPath(calcMat, keyParentValSubListMap, nestMatTreePaths, nestMatIds, checkMatIds);
            // A start material whose subtree is fully walked is skipped in later walks. Its path
            // is cleared because path is per-walk state on shared models.
            checkMatIds.add(calcMat.getMaterialId());
            calcMat.setPath(null);
        }
        return nestMatTreePaths;
    }

    private void buildMatGroupData(DataSet cacheMatallocDataSet, Map<String, MatNestModel> matMap, List<Set<Long>> mainSideGroups, Set<Long> billIds) {

        // pid is the consumer material and mid the consumed one. Rows with the same pair share one
        // model that collects every bill id.
        for (Row row : cacheMatallocDataSet) {
            Long pid = row.getLong("material");
            Long mid = row.getLong("submaterial");
            Long id = row.getLong("id");
            if (pid.equals(mid)) {
                //自己领用自己
                billIds.add(id);
                continue;
            }
            if (!CadEmptyUtils.isEmpty(mainSideGroups)) {
                //判断是否是联产品组内领用
                boolean isContains = false;
                for (Set<Long> netGroup : mainSideGroups) {
                    if (netGroup.contains(pid) && netGroup.contains(mid)) {
                        isContains = true;
                        break;
                    }
                }
                if (isContains) {
                    //联产品组内领用（母子，子子）
                    billIds.add(id);
                    continue;
                }
            }

            String pnum = row.getString("materialnumber");
            String mnum = row.getString("submaterialnumber");
            String key = String.format("%s@%s", pid, mid);
            // A bill already flagged by an earlier row for self or group use is not added as an
            // edge, so it is never a cut candidate.
            if (billIds.contains(id)) {
                continue;
            }
            matMap.computeIfAbsent(key, t -> {
                MatNestModel model = new MatNestModel();
                model.setMaterialId(mid);
                model.setMaterinalNum(mnum);
                model.setParentId(pid);
                model.setParentNum(pnum);
                return model;
            }).getBillNos().add(id);
        }
    }

    /**
     * 拼路径、记录重复并记录
     *
     * @param parentMat
     * @param materialsMap
     * @param errorMatMap
     * @param nestMatIds   已记录嵌套的物料
     * @param checkMatIds  子路径全部检查过的物料
     */
    private void concatPath(MatNestModel parentMat, Map<Long, List<MatNestModel>> materialsMap,
                            Map<String, String> errorMatMap, Set<Long> nestMatIds, Set<Long> checkMatIds) {
        // A material with no outgoing edges ends this branch.
        List<MatNestModel> subMatList = materialsMap.get(parentMat.getMaterialId());
        if (subMatList == null) {
            return;
        }
        for (MatNestModel curMat : subMatList) {
            // Once a child material is known to lie on a recorded cycle, this parent's remaining
            // sibling edges are not walked either.
            if (nestMatIds.contains(curMat.getMaterialId())) {
                //路径归档
                break;
            }
            curMat.setPath(parentMat.getPath() + curMat.getMaterialId() + "-");
            curMat.setNumberPath(parentMat.getNumberPath() + "---" + curMat.getMaterinalNum());

            // Checks whether the child is already on the path to here, e.g. parent path "-1-2-3-"
            // with child 1 gives index 0.
            int index = parentMat.getPath().indexOf("-" + curMat.getMaterialId() + "-");
            if (index > -1) {
                //嵌套了
                String epath = "-" + curMat.getPath().substring(index);
                errorMatMap.putIfAbsent(epath, curMat.getNumberPath());
                nestMatIds.add(curMat.getMaterialId());

            } else {
                if (curMat.getMaterialId().equals(parentMat.getParentId()) && parentMat.getParentId().equals(curMat.getMaterialId())) {
                    //互为明细，跳过
                    continue;
                }
                // Materials already walked as start points are not walked again, which bounds the
                // total work.
                if (checkMatIds.contains(curMat.getMaterialId())) {
                    //该节点已经遍历过，不需要再遍历
                    continue;
                }
                concatPath(curMat, materialsMap, errorMatMap, nestMatIds, checkMatIds);
            }
        }
        // Clears the walk state on return, so the same model reached later through another parent
        // starts from a fresh path.
        parentMat.setPath(null);
        parentMat.setNumberPath(null);
    }

}
