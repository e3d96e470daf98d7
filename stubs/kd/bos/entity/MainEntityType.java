// Stand-in for the host platform's main entity type, built from the entity metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.Meta;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, EntryType> entryTypes = new LinkedHashMap<>();
    private List<String> selectedProps;

    public MainEntityType(Meta.Def def) {
        super(def);
        for (Meta.Def e : def.entries.values())
            addEntries(e);
    }

    private void addEntries(Meta.Def e) {
        entryTypes.put(e.name, new EntryType(e));
        for (Meta.Def s : e.entries.values())
            addEntries(s);
    }

    /** Entry and sub-entry types by name. */
    public EntryType getEntryType(String name) {
        return entryTypes.get(name.toLowerCase(Locale.ROOT));
    }

    /** A property of the header or of any entry; null when unknown. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null)
            return p;
        for (EntryType e : entryTypes.values()) {
            p = e.getProperty(name);
            if (p != null && !"id".equalsIgnoreCase(name) && !"seq".equalsIgnoreCase(name))
                return p;
        }
        return null;
    }

    /** Every field of the header and its entries by name (header first); a mutable copy. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties())
            all.put(p.getName(), p);
        for (EntryType e : entryTypes.values())
            for (IDataEntityProperty p : e.getProperties())
                all.putIfAbsent(p.getName(), p);
        return all;
    }

    /** The fields a sub type was restricted to (getSubDataEntityType), or null for the whole entity. */
    public List<String> getSelectedProps() {
        return selectedProps;
    }

    public void setSelectedProps(List<String> selectedProps) {
        this.selectedProps = selectedProps;
    }
}
