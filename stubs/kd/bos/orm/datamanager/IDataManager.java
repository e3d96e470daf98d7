// Stand-in for the host platform's data manager of one entity type.
package kd.bos.orm.datamanager;

public interface IDataManager {
    void setSelectHeadOnly(boolean selectHeadOnly);

    /** Rows of the type's table matching the condition: record objects for a record type, else DynamicObjects. */
    Object[] read(ReadWhere where);
}
