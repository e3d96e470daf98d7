/*
 * Assigns low-level codes from material allocation rows, each linking a produced material and its
 * cost object to a consumed sub-material. getMatLevelList gathers product nodes, raw nodes and a
 * product-to-inputs map, then levelOf walks that map depth-first, memoising levels and cutting
 * loops with a path set. Raw materials never produced land in level 0 and products in their
 * computed level, with addToLevel growing the list on demand. As a side effect, each product row's
 * non-empty cost object is added to the args' result set.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.common.ActCalcMaterial;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/**
 * 物料低阶码：按材料耗用关系把物料分层，原材料在第 0 层，产品位于其耗用的所有物料之上
 */
public class AcaAlgoxMaterialLevelHelper {

    private static final Log logger = LogFactory.getLog(AcaAlgoxMaterialLevelHelper.class);

    /** Level 0: consumed materials no cost object makes; a product sits one above its highest input; loops are cut. */
    public static List<Set<ActCalcMaterial>> getMatLevelList(ActCostCalcArgs args, DataSet matAllocDataSet) {
        // A key here marks a material as produced, even when its input set stays empty.
        Map<Long, Set<Long>> subsOfProduct = new HashMap<>(256);
        Map<String, ActCalcMaterial> productNodes = new LinkedHashMap<>(256);
        // Keyed by material, aux property and version, so one material in two versions gives two
        // raw nodes.
        Map<String, ActCalcMaterial> rawNodes = new LinkedHashMap<>(256);
        for (Row row : matAllocDataSet) {
            Long material = row.getLong("material");
            Long subMaterial = row.getLong("submaterial");
            if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(material)) {
                Long costObject = row.getLong("costobject");
                // One node per material and cost object; the first row seen supplies number, aux
                // property and version, and all nodes of a material share one level.
                productNodes.computeIfAbsent(material + "@" + costObject, k -> newMaterial(material,
                        row.getString("materialnumber"), row.getLong("auxpty"), row.getLong("matversion"), costObject));
                if (args != null && !AcaAlgoxEmptyOrZeroUtils.isEmpty(costObject)) {
                    // cost objects costed in the material levels (>= 2), kept out of the no-material-use level
                    args.getResultCostObjectIds().add(costObject);
                }
                // Created before the sub-material check so a product with no recorded input is
                // still a key and gets level 1.
                Set<Long> subs = subsOfProduct.computeIfAbsent(material, k -> new HashSet<>(16));
                // A row consuming its own product is not an input, which would otherwise form a
                // one-step loop.
                if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(subMaterial) && !subMaterial.equals(material)) {
                    subs.add(subMaterial);
                }
            }
            if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(subMaterial)) {
                Long subAuxpty = row.getLong("subauxpty");
                Long subVersion = row.getLong("submatversion");
                rawNodes.computeIfAbsent(subMaterial + "@" + subAuxpty + "@" + subVersion, k -> newMaterial(subMaterial,
                        row.getString("submaterialnumber"), subAuxpty, subVersion, 0L));
            }
        }
        Map<Long, Integer> levels = new HashMap<>(subsOfProduct.size());
        for (Long product : subsOfProduct.keySet()) {
            // Each walk starts with an empty path; the shared levels map stops already resolved
            // materials being walked again.
            levelOf(product, subsOfProduct, levels, new HashSet<>(16), args);
        }
        List<Set<ActCalcMaterial>> matLevelList = new ArrayList<>(16);
        for (ActCalcMaterial raw : rawNodes.values()) {
            // A material that is also produced is placed only through its product nodes, not in
            // level 0.
            if (!subsOfProduct.containsKey(raw.getMaterialId())) {
                addToLevel(matLevelList, 0, raw);
            }
        }
        for (ActCalcMaterial product : productNodes.values()) {
            // Never null: every product node's material is a key of subsOfProduct, and every key
            // gets a level in the loop above.
            addToLevel(matLevelList, levels.get(product.getMaterialId()), product);
        }
        return matLevelList;
    }

    /** 0 for a material no cost object produces, else one above its highest consumed material. */
    private static int levelOf(Long material, Map<Long, Set<Long>> subsOfProduct, Map<Long, Integer> levels,
            Set<Long> path, ActCostCalcArgs args) {
        Integer known = levels.get(material);
        if (known != null) {
            return known;
        }
        Set<Long> subs = subsOfProduct.get(material);
        if (subs == null) {
            // Not a product, so it counts as level 0 and is not memoised.
            return 0;
        }
        path.add(material);
        // Starts at 1, so a product whose inputs are all raw or all cut is level 1; e.g. A uses B,
        // B uses raw C gives C 0, B 1, A 2.
        int level = 1;
        for (Long sub : subs) {
            // For A uses B and B uses A, walking A first cuts B to A, so B is 1 and A 2; which end
            // of a loop sits higher depends on which is walked first.
            if (path.contains(sub)) {
                LogUtils.logInfo(args == null ? null : args.getGetLogUniqueKey(), logger,
                        String.format("material level: loop %s -> %s cut", material, sub));
                continue;
            }
            level = Math.max(level, levelOf(sub, subsOfProduct, levels, path, args) + 1);
        }
        // Leaving the path on return lets a material reached by two branches (A uses B and C, both
        // use D) not be taken for a loop.
        path.remove(material);
        levels.put(material, level);
        return level;
    }

    private static ActCalcMaterial newMaterial(Long materialId, String number, Long auxpty, Long version,
            Long costObjectId) {
        ActCalcMaterial material = new ActCalcMaterial();
        material.setMaterialId(materialId);
        material.setMaterialNumber(number);
        // Null ids are stored as 0.
        material.setMaterialAuxPropId(auxpty == null ? 0L : auxpty);
        material.setMaterialVer(version == null ? 0L : version);
        material.setCostObjectId(costObjectId == null ? 0L : costObjectId);
        return material;
    }

    private static void addToLevel(List<Set<ActCalcMaterial>> matLevelList, int level, ActCalcMaterial material) {
        // Pads with empty sets so the index exists; a level no material reaches stays an empty
        // set.
        while (matLevelList.size() <= level) {
            matLevelList.add(new HashSet<>(16));
        }
        material.setLevel(level);
        matLevelList.get(level).add(material);
    }
}
