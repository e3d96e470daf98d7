// Stand-in for the host platform's business object service: full objects with references and entries.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.Meta;
import kd.bos.orm.impl.ObjectStore;
import kd.bos.orm.impl.Query;
import kd.bos.orm.impl.Records;
import kd.bos.orm.query.QFilter;

/** Nothing is cached: the FromCache forms read the database like the others. */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Meta.Def def = Meta.get(entityName);
        List<Object> ids = Query.ids(entityName, filters, orderBy, -1);
        return ObjectStore.load(def, ids, ObjectStore.Spec.of(def, selectFields)).toArray(new DynamicObject[0]);
    }

    /** Loads by primary keys; record objects when the type is bound to a project record class. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        // Any type that is not a DynamicObjectType fails here with a ClassCastException.
        DynamicObjectType t = (DynamicObjectType) type;
        ObjectStore.Spec spec = t.getRecordClass() != null ? ObjectStore.Spec.headOnly() : spec(t);
        return Records.toRecords(t, ObjectStore.load(t.getDef(), Arrays.asList(pks), spec));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        Meta.Def def = Meta.get(entityName);
        return first(def, pk, ObjectStore.Spec.of(def, selectFields));
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName, selectFields);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        DynamicObjectType t = (DynamicObjectType) type;
        return first(t.getDef(), pk, spec(t));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return DynamicObject.newOf(EntityMetadataCache.getDataEntityType(entityName));
    }

    private static DynamicObject first(Meta.Def def, Object pk, ObjectStore.Spec spec) {
        List<DynamicObject> l = ObjectStore.load(def, Arrays.asList(pk), spec);
        return l.isEmpty() ? null : l.get(0);
    }

    private static ObjectStore.Spec spec(DynamicObjectType t) {
        if (t instanceof MainEntityType && ((MainEntityType) t).getSelectedProps() != null)
            return ObjectStore.Spec.of(t.getDef(), ((MainEntityType) t).getSelectedProps());
        return ObjectStore.Spec.all();
    }
}
