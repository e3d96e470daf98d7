package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Calculation key columns: the extra dimensions (lot, project, ...) a cost account keeps costs by.
 * A combination of their values is stored once in cad_calckeycol and bills carry its id.
 */
public class CalcKeycolHelper {

    /** Key columns the material-use collection select already carries under these names. */
    private static final Set<String> BASE_KEY_COLS = new HashSet<>(Arrays.asList("material", "matversion", "auxpty",
            "lotcoderule", "project", "configuredcode", "tracknumber", "warehouse", "location"));

    /** Inventory calc-dimension names and the allocation field they stand for. */
    private static final Map<String, String> DIMENSION_ALIAS = new HashMap<>(8);

    static {
        DIMENSION_ALIAS.put("mversion", "matversion");
        DIMENSION_ALIAS.put("assist", "auxpty");
        DIMENSION_ALIAS.put("lot", "lotcoderule");
    }

    /** Key columns configured on the cost account of the org (cal_bd_costaccount.calckeycols). */
    public static Set<String> getCostaccountKeyCols(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("id", "=", costAccountId);
        filter.and("calorg", "=", orgId);
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calckeycols", filter.toArray());
        return account == null ? new LinkedHashSet<>() : split(account.getString("calckeycols"));
    }

    /** The key columns not already selected by the base select of the collection. */
    public static List<String> getExtendKeyCol(Set<String> keyCols) {
        List<String> ext = new ArrayList<>(8);
        for (String key : keyCols) {
            if (!BASE_KEY_COLS.contains(key)) {
                ext.add(key);
            }
        }
        return ext;
    }

    /** Select-list fragment ",[entry.]field as key" for a field of the entity; " " when unknown. */
    public static String getEntityUseFields(MainEntityType entityType, String key) {
        IDataEntityProperty property = entityType.findProperty(key);
        if (property == null) {
            return " ";
        }
        IDataEntityType parent = property.getParent();
        StringBuilder field = new StringBuilder(",");
        if (parent instanceof EntryType) {
            field.append(parent.getName()).append('.');
        }
        return field.append(property.getName()).append(" as ").append(key).toString();
    }

    /**
     * Sets calckeycol of the allocation bill: the values in the source bill of the key columns that
     * the cost record's calc dimension holds (all when it names none), less its not-updated fields.
     */
    public static void genMatAllocCalcKey(Set<String> keyCols, String calDimension, String noUpdateCalFields,
            DynamicObject allocBill, DynamicObject srcBill, String appNum) {
        Set<String> dimensions = normalize(split(calDimension));
        Set<String> noUpdate = normalize(split(noUpdateCalFields));
        StringBuilder keyValue = new StringBuilder();
        for (String key : new TreeSet<>(keyCols)) {
            if (!dimensions.isEmpty() && !dimensions.contains(key) || noUpdate.contains(key)) {
                continue;
            }
            Object value = srcBill.get(key);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            keyValue.append(key).append('=').append(value == null ? "" : value).append(';');
        }
        allocBill.set("calckeycol", getCalcKeyColId(keyValue.toString(), appNum));
    }

    /** Id of the stored key combination, created on first use; 0 for no key columns. */
    private static synchronized Long getCalcKeyColId(String keyValue, String appNum) {
        if (keyValue.isEmpty()) {
            return 0L;
        }
        QFilter filter = new QFilter("keyvalue", "=", keyValue);
        filter.and("appnum", "=", appNum);
        DynamicObject row = QueryServiceHelper.queryOne("cad_calckeycol", "id", filter.toArray());
        if (row != null) {
            return row.getLong("id");
        }
        DynamicObject keyCol = BusinessDataServiceHelper.newDynamicObject("cad_calckeycol");
        keyCol.set("keyvalue", keyValue);
        keyCol.set("appnum", appNum);
        SaveServiceHelper.save(new DynamicObject[] { keyCol });
        return (Long) keyCol.getPkValue();
    }

    private static Set<String> normalize(Set<String> names) {
        Set<String> result = new HashSet<>(names.size());
        for (String name : names) {
            result.add(DIMENSION_ALIAS.getOrDefault(name, name));
        }
        return result;
    }

    private static Set<String> split(String text) {
        Set<String> result = new LinkedHashSet<>(8);
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    result.add(part.trim());
                }
            }
        }
        return result;
    }
}
