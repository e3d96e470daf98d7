/*
 * Maps one sub-task entry of sca_taskrecord. entryId is a boxed Long that reads null until set,
 * while the record id is a primitive that defaults to 0. A transient set of dirty property names
 * lets the caller name which properties an update should touch. The expected order is setDirtyFlag
 * for each changed property, getDirtyFlags when saving, then clearDirtyFlags before the next
 * round.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.impl.OrmEntity;
import kd.bos.orm.impl.OrmField;

/**
 * One sub task of the task record (sca_taskrecord entry): entryId is the row id, id the record's.
 * setDirtyFlag limits an update to the named properties.
 */
@OrmEntity(value = "sca_taskrecord", entry = "entryentity")
public class ActTaskRecordEntryRow {

    /**
     * Reads null until setEntryId is called; that setter takes a primitive long, so it can never
     * store null.
     */
    private Long entryId;

    /**
     * Primitive, so a row whose record id was never set carries 0.
     */
    private long id;

    private int seq;

    // 任务配置分录id
    private Long detailConfig;

    private String subName;

    private String subNextEntity;

    private String subStatus;

    /**
     * The ORM column is substarttime, even though the field and its accessors are spelled
     * subStartIime.
     */
    @OrmField("substarttime")
    private Date subStartIime;

    // 运行时长（毫秒）
    private long subTime;

    private String detail;

    private String subParam;

    private String subParam_Tag;

    /**
     * Adding a name twice leaves one entry. getDirtyFlags returns this live set, and
     * clearDirtyFlags empties it, so flags from one update carry into the next until they are
     * cleared.
     */
    private transient Set<String> dirtyFlags = new HashSet<>(8);

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getDetailConfig() {
        return detailConfig;
    }

    public void setDetailConfig(Long detailConfig) {
        this.detailConfig = detailConfig;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public void setSubNextEntity(String subNextEntity) {
        this.subNextEntity = subNextEntity;
    }

    public String getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
    }

    public Date getSubStartIime() {
        return subStartIime;
    }

    public void setSubStartIime(Date subStartIime) {
        this.subStartIime = subStartIime;
    }

    public long getSubTime() {
        return subTime;
    }

    public void setSubTime(long subTime) {
        this.subTime = subTime;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setSubParam(String subParam) {
        this.subParam = subParam;
    }

    public void setSubParam_Tag(String subParam_Tag) {
        this.subParam_Tag = subParam_Tag;
    }

    public void setDirtyFlag(String propertyName) {
        dirtyFlags.add(propertyName);
    }

    public Set<String> getDirtyFlags() {
        return dirtyFlags;
    }

    public void clearDirtyFlags() {
        dirtyFlags.clear();
    }
}
