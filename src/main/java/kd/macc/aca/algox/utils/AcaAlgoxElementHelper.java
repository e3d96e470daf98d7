/*
 * Reads material cost sub-elements and maps a sub-element to its cost element under an element
 * type, querying cad_subelement and cad_elementdetail; each method runs its own query and shares
 * no state with the others.
 */
package kd.macc.aca.algox.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素与成本子要素
 */
public class AcaAlgoxElementHelper {

    /** Sub-element type of material costs. */
    private static final String MAT_SUBELE_TYPE = "001";

    /** Material sub-elements: id -> name. */
    public static Map<Long, String> getMatSubElements() {
        // Sorting by id makes the map below iterate in ascending id order.
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id,name",
                new QFilter[] { new QFilter("type", "=", MAT_SUBELE_TYPE) }, "id asc");
        // LinkedHashMap keeps the query's order; a repeated id would keep the last name, since put
        // overwrites.
        Map<Long, String> result = new LinkedHashMap<>(subElements.size());
        for (DynamicObject subElement : subElements) {
            result.put(subElement.getLong("id"), subElement.getString("name"));
        }
        return result;
    }

    /** The default material sub-element, or 0 when none is marked default. */
    public static Long getMatDefSubEle() {
        QFilter filter = new QFilter("type", "=", MAT_SUBELE_TYPE);
        // Both conditions must hold: material type and marked as default.
        filter.and("defaultvalue", "=", Boolean.TRUE);
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id",
                filter.toArray(), "id asc");
        // When several sub-elements are marked default, the ascending sort makes the lowest id
        // win; no match gives 0, never null.
        return subElements.isEmpty() ? 0L : subElements.get(0).getLong("id");
    }

    /** The element of the sub-element (cad_elementdetail) under the element type, or 0. */
    public static Long getElementBySubele(Long subElementId, Long elementTypeId) {
        QFilter filter = new QFilter("subelement", "=", subElementId);
        // Only details whose element belongs to the given element type (compared by master id)
        // qualify.
        filter.and("element.elementtype.masterid", "=", elementTypeId);
        DynamicObjectCollection details = QueryServiceHelper.query("cad_elementdetail", "element",
                filter.toArray(), "element asc");
        // Several matching details resolve to the smallest element id; none gives 0.
        return details.isEmpty() ? 0L : details.get(0).getLong("element");
    }
}
