/*
 * Finds cyclic material picking, where a material ends up consuming itself directly or through a
 * chain, in the cached material-allocation dataset of a cost-calculation check. doCheck turns each
 * row into a parent-to-child node, then concatPath walks the nodes depth first, building "@id@id@"
 * path strings and recording a cycle whenever a child id already appears in its parent's path. The
 * recorded paths are deduplicated by their id sets and matched with bill numbers from aca_matalloc
 * queried edge by edge. They are then rendered as messages of material numbers, stored as detail
 * results that fail the check.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * A single check step; results go into the single-check context supplied by the base class.
 */
public class NestMatCheckAction extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(NestMatCheckAction.class);

    /*
     基于领料关系表，查找物料嵌套问题

     1、基于领料单，生成从物料到子物料的树，
     2、每个物料到子物料拼接成仿"@物料id@物料id@"的字符串，
        并在拼接过程中查找嵌套关系，【如果子物料节点在拼接的字符串出现】，则认为存在嵌套领用
     3、若存在嵌套领用，则从获取的嵌套栈，进行报错信息的呈现
     4。对于报错信息字符串，若超过 255 则截取

     */
    @Override
    protected void doCheck() {
        final CalcCheckContext context = this.getContext();

        // Caps the recorded cycle paths; the "Nestmatcheck" parameter, parsed as an int, overrides
        // the default of 2000.
        int maxErrorSize = 2000;
        if (context.getParams().get("Nestmatcheck") != null) {
            maxErrorSize = Integer.parseInt(context.getParams().get("Nestmatcheck").toString());
        }

        // 获取领料关系数据集
        if (context.getParams().get("CacheMatallocDataSet") == null) {
            // Without the cached dataset nothing is checked and the pass flag is left untouched.
            return;
        }

        DataSet cacheMatallocDataSet = (DataSet) context.getParams().get("CacheMatallocDataSet");

        // Maps a material id, as text, to its material number, for building readable messages.
        Map<String, String> materialInfo = Maps.newHashMapWithExpectedSize(1000);

        // 父物料id -> 子物料节点集合
        Map<Long, Set<Material>> materialsMap = Maps.newHashMapWithExpectedSize(1600);

        // 物料节点
        Set<Material> materials = getMaterialNode(cacheMatallocDataSet, materialInfo, materialsMap);

        logger.info("嵌套检查生成的节点数：{}", materials.size());

        /*
          嵌套性的查找， 具体的某个物料，可能会存在环路，那么会回到物料本身
          这种嵌套也需要查找出来。
         */
        Set<String> errorMatList = Sets.newHashSetWithExpectedSize(10);

        // When "nestMatDealPerform" is "1", which is also the default if unset, this set collects
        // every start material already fully searched, so later searches skip it; if null, no
        // pruning happens.
        Set<Long> nestMatIds = null;
        if ("1".equals(CadBgParamUtils.getCadBgParamForString("nestMatDealPerform", "1"))) {
            nestMatIds = Sets.newHashSetWithExpectedSize(1024);
        }

        for (Material mat : materials) {
            // 物料领用自身
            if (mat.getMaterialId() == mat.getParentId()) {
                errorMatList.add(String.format("@%s@%s@", mat.getParentId(), mat.getMaterialId()));
                continue;
            }
            // 起始 首个节点。
            if (mat.getParentId() != 0) {
                mat.setPath(String.format("@%s@%s@", mat.getParentId(), mat.getMaterialId()));
            } else {
                mat.setPath(String.format("@%s@", mat.getMaterialId()));
            }

            // 判断嵌套关系，将嵌套关系的物料路径放到HashSet中
            this.concatPath(mat, materialsMap, errorMatList, maxErrorSize, nestMatIds);

            // Added only after concatPath returns, so the material is skipped as a child only in
            // searches from later start nodes.
            if (nestMatIds != null) {
                // 已经检查过了， 存在领用嵌套的物料范围需要添加
                nestMatIds.add(mat.getMaterialId());
            }
        }

        // No cycle found means the check keeps whatever pass state it already had.
        if (errorMatList.isEmpty()) {
            return;
        }

        logger.info("嵌套节点数：{}", errorMatList.size());

        List<String> errorMats = new ArrayList<>(errorMatList);
        // 类似，1到m1，m1到m2，m2到m3，m3到m4，m4到m5,m5到m3， 这种领用关系的
        errorMats = clearDubMatInfo(errorMats);

        // 根据领用路径找到单据编号 errorMats = @0@24517@5632@  组成 0@24517@   24517@5632@
        Map<String, Set<String>> matAllocToBillNosMap = this.pathToBillNos(errorMats);

        // 获取错误路径 , 此处每一个字符串都带有 @32326@31322@32311@
        List<String> errorMsgs = this.getNestPath(errorMats, materialInfo, matAllocToBillNosMap);

        for (String nest : errorMsgs) {
            // Each message, summary or edge line alike, is cut to its first 255 characters.
            String detailMsg = nest.length() > 255 ? nest.substring(0, 255) : nest;

            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            // Cost center 0, since a picking cycle is not tied to one cost center.
            info.setCostCenter(0L);
            info.setCheckDetailResult(detailMsg);
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }

        // The count is the number of deduplicated cycle paths, not the number of messages added.
        String checkDesc = String.format(ResManager.loadKDString(
                "“%s”条领料关系存在循环领用，请检查。",
                "NestMatCheckAction_2", "macc-aca-algox", new Object[]{}), errorMats.size());

        // Fails the check only when at least one detail result exists in the context.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }

        this.getSingleCheckContext().setPass(false);
        this.getSingleCheckContext().setCheckResult(checkDesc);
    }


    /**
     * 清理类似于 @24877@31338@1786@ @24877@31168@1786@ 的重复部分。
     * 物料id排序后相同的路径只保留一条。
     */
    private List<String> clearDubMatInfo(List<String> errorMats) {
        // Paths with the same set of ids are kept once; e.g. "@24877@31338@1786@" and
        // "@1786@24877@31338@" both give the key "[1786, 24877, 31338]", and the later path
        // overwrites the earlier one.
        Map<String, String> errorMatPath = Maps.newHashMapWithExpectedSize(10);
        for (String path : errorMats) {
            Set<String> treeSet = Sets.newTreeSet();
            String[] ss = path.split("@");
            for (String str : ss) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    treeSet.add(str);
                }
            }

            // A repeated id collapses in the TreeSet, so "@4@5@4@" keys as "[4, 5]"; the order of
            // the returned list follows the HashMap.
            errorMatPath.put(treeSet.toString(), path);
        }

        return new ArrayList<>(errorMatPath.values());
    }

    /*
         构建领料关系对应的单据编号集合
         父物料@子物料：[单据编号1,单据编号2,...]
        */
    private Map<String, Set<String>> pathToBillNos(List<String> errorMats) {
        // Gathers every id that appears in any cycle path, so one query can fetch all edges
        // involved.
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(10);
        for (String path : errorMats) {
            String[] ss = path.split("@");
            for (String str : ss) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    materialIds.add(Long.valueOf(str));
                }
            }
        }

        DataSet matAllocDs = this.getMatAllocDs(this.getContext(), materialIds);

        Map<String, Set<String>> matAllocToBillNosMap = Maps.newHashMapWithExpectedSize(10);
        try {
            for (Row row : matAllocDs) {

                // 父物料@子物料：单据编号集合
                String key = String.format("%s@%s", row.getLong("material"), row.getString("submaterial"));
                // The key "parent@child" uses the same decimal form as the lookup in getNestPath;
                // one edge can map to several bill numbers.
                matAllocToBillNosMap.computeIfAbsent(key, t -> Sets.newHashSetWithExpectedSize(10))
                        .add(row.getString("billno"));
            }
        } finally {
            // The dataset is closed even if reading a row fails.
            matAllocDs.close();
        }

        return matAllocToBillNosMap;
    }

    private DataSet getMatAllocDs(CalcCheckContext context, Set<Long> materialIds) {

        // Limited to allocation rows with status "2" and app "aca" for the context's org, cost
        // account and period; the material "in" filter is added only below 2000 ids, otherwise
        // every row of the period is read, and return items are always excluded.
        QFilter filter = new QFilter("allocstatus", "=", "2");
        filter.and("appnum", "=", "aca");
        filter.and("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        // 物料数量达到 2000 就不再按物料过滤
        if (materialIds.size() < 2000)
            filter.and("material", "in", materialIds);


        // 排除退料的数据
        filter.and("isreturnitem", "=", false);

        StringBuilder selectFields = new StringBuilder();
        // The header material is aliased as the consumed submaterial and the cost-object entry
        // material as the consuming parent, matching the key built in pathToBillNos.
        selectFields.append("material.id AS submaterial");
        selectFields.append(",entryentity.costobejctentry.material AS material");
        selectFields.append(",billno");

        // The caller owns the returned dataset and must close it.
        return QueryServiceHelper.queryDataSet("aca_matalloc", "aca_matalloc", selectFields.toString(), filter.toArray(), null);
    }


    /**
     * 每一个父物料对应的子物料集合，就是一个节点
     */
    private Set<Material> getMaterialNode(DataSet cacheMatallocDataSet, Map<String, String> materialInfo,
                                          final Map<Long, Set<Material>> materialsMap) {
        // One node is created per row, so the same edge can occur more than once if rows repeat.
        Set<Material> materials = Sets.newHashSetWithExpectedSize(1000);
        Iterator<Row> it = cacheMatallocDataSet.iterator();
        while (it.hasNext()) {
            Row row = it.next();

            // Numbers for both ends are recorded; a later row with the same id overwrites the
            // earlier number.
            materialInfo.put(row.getString("material"), row.getString("materialnumber"));
            materialInfo.put(row.getString("submaterial"), row.getString("submaterialnumber"));

            Material subMaterial = new Material();
            // 父物料id
            subMaterial.setParentId(row.getLong("material"));
            // 子物料id
            subMaterial.setMaterialId(row.getLong("submaterial"));
            // 成本中心id
            subMaterial.setCostCenterId(0L);

            // @父物料id@子物料id@ 的模样
            subMaterial.setPath(String.format("@%s@%s@", subMaterial.getParentId(), subMaterial.getMaterialId()));

            // materialsMap key-> 父材料ID ,value 是SET {物料1,物料2...}
            // 也就是父物料对应的所有子物料
            materials.add(subMaterial);

            // The same node object goes into both the materials set and this parent index, so
            // paths set during the search are seen by doCheck and later overwritten when the node
            // becomes a start node.
            Set<Material> subSet = materialsMap.computeIfAbsent(subMaterial.getParentId(), p -> Sets.newHashSetWithExpectedSize(16));
            subSet.add(subMaterial);
        }

        return materials;
    }


    /**
     * 对 Material 进行 path 的拼接，并查找循环领用
     *
     * @param materialsMap      父物料id对应的子物料节点
     * @param excludeMatIdRange 排除的领用范围，也就是不在嵌套递归查找
     */
    private void concatPath(Material mat,
                            Map<Long, Set<Material>> materialsMap,
                            Set<String> errorMatList, int maxErrorSize,
                            Set<Long> excludeMatIdRange) {

        // Children of mat are the nodes indexed under mat's material id; no entry means a leaf,
        // which ends this branch.
        Set<Material> subMatList = materialsMap.get(mat.getMaterialId());

        // 对于dfs来说 ，一层遍历的结束就是在这里 ，也就是该成本物料对应的子物料以及遍历完，不存在则为null
        if (subMatList == null) {
            return;
        }

        for (Material curMat : subMatList) {

            /*
             curMat.getMaterialId() 为孩子物料的ID,
             但是循环领用的物料，指的是当前物料的路径已包含当前孩子物料的ID，
             知道了割裂的索引位置， 只需要在该物料的路径上加上@ 就是环路的物料关系～
             @物料1@物料2@物料3@物料1@  <--
             */
            curMat.setPath(mat.getPath() + curMat.getMaterialId() + "@");
            // Looks for the child id as a whole "@id@" token in the parent path; e.g. parent path
            // "@1@2@3@" and child 2 give index 2 and child path "@1@2@3@2@".
            int index = mat.getPath().indexOf("@" + curMat.getMaterialId() + "@");
            if (index > -1) {
                // 物料4@物料5@物料4@
                String epath = "@" + curMat.getPath().substring(index);
                // Continuing from that example the recorded string is "@@2@3@2@", whose non-empty
                // tokens 2, 3, 2 trace the loop; the cycle branch is not searched further, which
                // keeps the recursion finite.
                errorMatList.add(epath);
                continue;
            }

            // 错误数超过上限时停止查找
            if (errorMatList.size() > maxErrorSize) {
                // Stops the remaining siblings at this level; callers higher up run the same check
                // before each of their own children.
                return;
            }

            // B领用C， C领用B 的情况
            if (curMat.getMaterialId() == mat.getParentId() && mat.getMaterialId() == curMat.getParentId()) {
                continue;
            }

            /*
              已经遍历过的不需要再遍历，比如
              A领用B，A领用C, B领用C
              在产生A领用B 、A领用C后，生成B领用C后
              A 领用B到C的关系，不逆向处理
             */
            if (excludeMatIdRange != null && excludeMatIdRange.contains(curMat.getMaterialId())) {
                continue;
            }

            // Recursion depth grows with the length of the picking chain.
            this.concatPath(curMat, materialsMap, errorMatList, maxErrorSize, excludeMatIdRange);
        }
    }

    private List<String> getNestPath(List<String> errorMatList, Map<String, String> materialInfo,
                                     Map<String, Set<String>> matAllocToBillNosMap) {

        // The summary message takes the material numbers joined by "->"; pathMsg takes one line
        // per edge with the bill count and bill numbers.
        String tipMsg = ResManager.loadKDString("物料“%s”存在循环领用。", "NestMatCheckAction_3", "macc-aca-algox", new Object[]{});
        // m1领用m2，生成的单据张数，以及对应的单据编号
        String pathMsg = ResManager.loadKDString("领料关系【%1$s->%2$s】对应的单据数为【%3$s】张，单据号【%4$s】。", "NestMatCheckAction_4", "macc-aca-algox", new Object[]{});

        List<String> errorMsgs = Lists.newArrayListWithExpectedSize(16);

        /*
           errorMatList 可能长这样
           @0@24517@5632@,@0@24517@4536@,@0@24517@5022@,@0@24517@5521@
         */
        for (String path : errorMatList) {

            // Splitting on "@" yields empty tokens at the ends and between doubled "@"; they are
            // skipped below.
            String[] ss = path.split("@");
            StringBuilder tip = new StringBuilder();
            int i = 0;
            String preMat = null;
            String nextMat = null;
            String preMatNo = null;
            String nextMatNo = null;
            List<String> pathMsgs = new ArrayList<>(10);

            /*
              @0@24517@4536@
             */
            for (String str : ss) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    if (i > 0) {
                        tip.append("->");
                    }

                    // Slides a pair window over the ids; for the first id preMat is null, so the
                    // key "null@x" finds no bills.
                    preMat = nextMat;  // 上一层父物料ID
                    nextMat = str; // 对应子物料ID

                    preMatNo = nextMatNo; // 上一层父物料的编号
                    // An id missing from materialInfo yields null, which String.format prints as
                    // "null".
                    nextMatNo = materialInfo.get(str);

                    // E.g. "@1@2@1@" looks up "1@2" and "2@1" and builds the summary "N1->N2->N1"
                    // from the numbers.
                    Set<String> billNos = matAllocToBillNosMap.get(String.format("%s@%s", preMat, nextMat));
                    if (billNos != null) {
                        pathMsgs.add(String.format(pathMsg, preMatNo,
                                nextMatNo, billNos.size(), this.getCollectionStr(billNos)));
                    }

                    tip.append(nextMatNo);
                    i++;
                }
            }
            // Each cycle adds its summary line first, followed by its edge lines.
            errorMsgs.add(String.format(tipMsg, tip.toString()));
            errorMsgs.addAll(pathMsgs);
        }

        return errorMsgs;
    }

    /**
     * 集合变为逗号分隔的字符串形式
     */
    private String getCollectionStr(Set<String> billNos) {

        // Returns an empty string for an empty or null-reported set.
        StringBuilder sb = new StringBuilder();
        if (CadEmptyUtils.isEmpty(billNos)) {
            return "";
        }

        for (String billNo : billNos) {
            sb.append(",").append(billNo);
        }

        // Drops the leading comma; e.g. {"A","B"} builds ",A,B" and returns "A,B" in set iteration
        // order.
        return sb.substring(1);
    }

    /**
     * Builds an empty dataset with the columns read from the cached dataset, plus
     * auxiliary-property and version fields that this check does not read.
     */
    private static DataSet getExampleDs() {
        List<Object[]> lists = Lists.newArrayList();

        return Algo.create("macc.sca.CostCalcResultQueryPlugin").createDataSet(lists.iterator(), new RowMeta(
                new Field[]{new Field("material", DataType.LongType),
                        new Field("materialnumber", DataType.StringType),
                        new Field("auxpty", DataType.LongType),
                        new Field("matversion", DataType.LongType),
                        new Field("submaterial", DataType.LongType),
                        new Field("submaterialnumber", DataType.StringType),
                        new Field("subauxpty", DataType.LongType),
                        new Field("submatversion", DataType.LongType)}));
    }

}
