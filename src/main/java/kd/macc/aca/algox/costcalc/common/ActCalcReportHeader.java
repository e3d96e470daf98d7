/*
 * Maps the header of aca_calcreport and owns its entry rows in a plain list. Callers set the
 * header fields through setters and create rows only through addNewEntryRow. That method copies
 * the header id into each row and numbers the rows 1, 2, 3 in append order, so setId has to come
 * before the first addNewEntryRow.
 */
package kd.macc.aca.algox.costcalc.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.impl.OrmEntity;

/**
 * Header of the actual cost calculation report aca_calcreport.
 */
@OrmEntity("aca_calcreport")
public class ActCalcReportHeader {

    private Long id;

    private String billno;

    // 任务类型
    private String billtype;

    private Long org;

    private Long costAccount;

    private Long calScheme;

    private Long period;

    private long executor;

    private Date calcdate;

    private String billstatus;

    private int progress;

    private long usetime;

    // 结果状态
    private String type;

    private String instanceid;

    /**
     * Transient and separate from the header columns; getEntryRows hands out this live list, so
     * edits made through it change the header's rows directly.
     */
    private transient List<ActCalcReportEntryRow> entryRows = new ArrayList<>();

    public static IDataEntityType getDataEntityType() {
        return OrmUtils.getDataEntityType(ActCalcReportHeader.class);
    }

    /**
     * Appends a new row, linked to this report, to the rows.
     */
    public ActCalcReportEntryRow addNewEntryRow() {
        // The row takes the id as it is right now. A row added before setId keeps a null report
        // id, and a later setId does not update rows that already exist.
        ActCalcReportEntryRow row = new ActCalcReportEntryRow();
        row.setId(id);
        // The sequence is one more than the current count: an empty list gives 1 and two existing
        // rows give 3. Rows removed through getEntryRows would let a later seq repeat an earlier
        // one.
        row.setSeq(entryRows.size() + 1);
        entryRows.add(row);
        return row;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<ActCalcReportEntryRow> getEntryRows() {
        return entryRows;
    }

    public Long getId() {
        return id;
    }

    /**
     * Only rows created after this call pick up the new id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    public void setCalScheme(Long calScheme) {
        this.calScheme = calScheme;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public void setExecutor(long executor) {
        this.executor = executor;
    }

    public void setCalcdate(Date calcdate) {
        this.calcdate = calcdate;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setUsetime(long usetime) {
        this.usetime = usetime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInstanceid(String instanceid) {
        this.instanceid = instanceid;
    }
}
