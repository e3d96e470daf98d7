// Stand-in for the cost module's material sub-element service: each material's element and sub-element, from the data in the database.
package kd.bos.service.macc.cad;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubElementAndMatService {
    /** Keyed org@material@version@auxpty@manuorg, valued "element@subelement". */
    public static Map<String, String> getAcaSubElementByOrg(Long orgId, Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> mats, String flag) {
        // The flag argument is never read, and this key leaves out each entry's date, so entries
        // that differ only in date collapse into one.
        Map<Long, Long[]> elements = elementsOf(orgId, mats);
        Map<String, String> result = new HashMap<>(mats.size());
        for (Tuple<FourTuple<Long, Long, Long, Long>, Date> mat : mats) {
            Long[] pair = elements.get(mat.item1.item1);
            if (pair != null) {
                result.put(orgId + "@" + key(mat.item1, null), pair[0] + "@" + pair[1]);
            }
        }
        return result;
    }

    /** Keyed material@version@auxpty@manuorg@time, valued (element, subelement). */
    public static Map<String, Pair<Long, Long>> getAcaSubElementByOrg(Long orgId, Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> mats) {
        Map<Long, Long[]> elements = elementsOf(orgId, mats);
        Map<String, Pair<Long, Long>> result = new HashMap<>(mats.size());
        for (Tuple<FourTuple<Long, Long, Long, Long>, Date> mat : mats) {
            Long[] pair = elements.get(mat.item1.item1);
            if (pair != null) {
                result.put(key(mat.item1, mat.item2), new Pair<>(pair[0], pair[1]));
            }
        }
        return result;
    }

    private static String key(FourTuple<Long, Long, Long, Long> mat, Date date) {
        String key = mat.item1 + "@" + idOrZero(mat.item2) + "@" + idOrZero(mat.item3) + "@" + idOrZero(mat.item4);
        return date == null ? key : key + "@" + date.getTime();
    }

    private static long idOrZero(Long id) {
        return id == null ? 0L : id;
    }

    /**
     * Material -> {element, subelement}: the sub-element set for the material under the cost type of the
     * org's accounts (main account first, then any cost type), else the default material sub-element;
     * the element is the one the sub-element belongs to (0 when none).
     */
    private static Map<Long, Long[]> elementsOf(Long orgId, Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> mats) {
        Set<Long> materials = new HashSet<>();
        for (Tuple<FourTuple<Long, Long, Long, Long>, Date> mat : mats) {
            materials.add(mat.item1.item1);
        }
        List<Long> costTypes = new ArrayList<>();
        for (DynamicObject acct : QueryServiceHelper.query("cal_bd_costaccount", "costtype",
                new QFilter[]{new QFilter("calorg", "=", orgId)}, "ismainaccount desc")) {
            costTypes.add(acct.getLong("costtype"));
        }
        Map<Long, Long> subOfMat = new HashMap<>();
        Map<Long, Integer> rankOfMat = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement_material", "material,costtype,subelement",
                new QFilter[]{new QFilter("material", "in", materials)})) {
            int rank = costTypes.indexOf(row.getLong("costtype"));
            rank = rank < 0 ? Integer.MAX_VALUE : rank;
            Long material = row.getLong("material");
            if (!rankOfMat.containsKey(material) || rank < rankOfMat.get(material)) {
                rankOfMat.put(material, rank);
                subOfMat.put(material, row.getLong("subelement"));
            }
        }
        if (subOfMat.size() < materials.size()) {
            DynamicObject def = QueryServiceHelper.queryOne("cad_subelement", "id",
                    new QFilter("type", "=", "001").and("defaultvalue", "=", Boolean.TRUE).toArray());
            for (Long material : materials) {
                if (def != null && !subOfMat.containsKey(material)) {
                    subOfMat.put(material, def.getLong("id"));
                }
            }
        }
        Map<Long, Long> elementOfSub = elementOfSub(new HashSet<>(subOfMat.values()));
        Map<Long, Long[]> result = new HashMap<>(subOfMat.size());
        for (Map.Entry<Long, Long> e : subOfMat.entrySet()) {
            result.put(e.getKey(), new Long[]{elementOfSub.getOrDefault(e.getValue(), 0L), e.getValue()});
        }
        return result;
    }

    /** Sub-element -> the element it belongs to, from the element details. */
    public static Map<Long, Long> elementOfSub(Set<Long> subElements) {
        Map<Long, Long> elementOfSub = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter[]{new QFilter("subelement", "in", subElements)})) {
            elementOfSub.putIfAbsent(row.getLong("subelement"), row.getLong("element"));
        }
        return elementOfSub;
    }
}
