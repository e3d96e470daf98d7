/*
 * Maps materials to material groups for the allocation, reading bd_materialgroupdetail under one
 * group standard. With no groups selected, or with only the selected groups themselves wanted, the
 * detail table is queried directly. Otherwise the allocation helper resolves the selected groups
 * with their descendants and the result is joined to bd_materialgroup for each group's number,
 * name and long number. getLongNumberDLM reads the long-number delimiter from the group entity's
 * metadata.
 */
package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;

/**
 * 物料分类：物料与所属（所选）物料分组的对应关系
 */
public class MaterialGroupHelper {

    private static final String ALGO_KEY = MaterialGroupHelper.class.getName();

    /** Standard used when none is given; the same one the allocation helper falls back to. */
    private static final Long DEFAULT_STANDARD = 730148448254487552L;

    /**
     * Rows material, materialgroup(number/name), longnumber: selected groups with their (and, unless
     * onlySelfGroup, their descendants') materials; no selection gives each material with its own group.
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection materialGroups,
            boolean onlySelfGroup, DynamicObject materialGroupStandard) {
        // A null standard falls back to the default; otherwise the standard's primary key filters
        // the detail rows.
        Object standardId = materialGroupStandard == null ? DEFAULT_STANDARD : materialGroupStandard.getPkValue();
        String groupFields = "group materialgroup,group.number materialgroupnumber,group.name materialgroupname,"
                + "group.longnumber longnumber";
        QFilter filter = new QFilter("standard", "=", standardId);
        // A null or empty selection returns every material with the group it is filed under in
        // that standard.
        if (materialGroups == null || materialGroups.isEmpty()) {
            return QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialgroupdetail", "material," + groupFields,
                    filter.toArray(), null).distinct();
        }
        Set<Long> groupIds = new HashSet<>(materialGroups.size());
        for (DynamicObject group : materialGroups) {
            groupIds.add(group.getLong("id"));
        }
        // Filtering on the selected ids gives only materials filed directly in those groups.
        if (onlySelfGroup) {
            filter.and("group", "in", groupIds);
            return QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialgroupdetail", "material," + groupFields,
                    filter.toArray(), null).distinct();
        }
        // Here materialgroup is the selected group a material is counted under, even when the
        // material sits in a descendant group.
        DataSet classified = AcaMatAllocHelper.getClassifiedMaterialDataSet(new HashSet<>(materialGroups),
                materialGroupStandard);
        DataSet groupInfo = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_materialgroup",
                "id materialgroup,number materialgroupnumber,name materialgroupname,longnumber",
                new QFilter[] { new QFilter("id", "in", groupIds) }, null);
        // The inner join keeps only rows whose group is one of the selected ids, and adds that
        // group's number, name and long number.
        return classified.join(groupInfo).on("materialgroup", "materialgroup")
                .select(new String[] { "material", "materialgroup" },
                        new String[] { "materialgroupnumber", "materialgroupname", "longnumber" })
                .finish();
    }

    /** Delimiter of material group long numbers, taken from the parent property of bd_materialgroup. */
    public static String getLongNumberDLM() {
        // Returns an empty string when the parent property is not a ParentBasedataProp.
        DynamicProperty parent = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
        if ((Object) parent instanceof ParentBasedataProp) {
            return ((ParentBasedataProp) (Object) parent).getLongNumberDLM();
        }
        return "";
    }
}
