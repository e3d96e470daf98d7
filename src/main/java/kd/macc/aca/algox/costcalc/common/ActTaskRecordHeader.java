/*
 * Maps the header of sca_taskrecord together with its entry rows, which sit in an
 * insertion-ordered map. The id is kept as a primitive, and setId turns null into 0. A transient
 * dirty-flag set works the same way as the one on ActTaskRecordEntryRow.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.impl.OrmEntity;

/**
 * Header of the task record sca_taskrecord. Rows are keyed by task config entry id (by entry id
 * for a repeated config); setDirtyFlag limits an update to the named properties.
 */
@OrmEntity("sca_taskrecord")
public class ActTaskRecordHeader {

    /**
     * 0 means no id: setId(null) stores 0, and getId returns 0 until an id is set.
     */
    private long id;

    private String taskName;

    private Date startTime;

    // 运行时长（秒）
    private long time;

    private String status;

    private int progress;

    private long executor;

    private String nextPage;

    private Long taskConfig;

    /**
     * LinkedHashMap keeps rows in the order they were put. getEntryRows returns this live map, and
     * putting a row under a key that already exists replaces the earlier row.
     */
    private transient Map<Long, ActTaskRecordEntryRow> entryRows = new LinkedHashMap<>(16);

    /**
     * Grows with each setDirtyFlag call until clearDirtyFlags; duplicate names collapse to one
     * entry.
     */
    private transient Set<String> dirtyFlags = new HashSet<>(8);

    public long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id == null ? 0L : id;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setExecutor(long executor) {
        this.executor = executor;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public void setTaskConfig(Long taskConfig) {
        this.taskConfig = taskConfig;
    }

    public Map<Long, ActTaskRecordEntryRow> getEntryRows() {
        return entryRows;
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
