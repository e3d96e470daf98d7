// Stand-in for the host platform's entity metadata cache (types built from entities.json).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.Meta;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName.toLowerCase(Locale.ROOT), k -> new MainEntityType(Meta.get(k)));
    }

    /** The entity type restricted to the given properties (used to load only those). */
    public static IDataEntityType getSubDataEntityType(String entityName, Collection<String> props) {
        MainEntityType t = new MainEntityType(Meta.get(entityName));
        t.setSelectedProps(new ArrayList<>(props));
        return t;
    }
}
