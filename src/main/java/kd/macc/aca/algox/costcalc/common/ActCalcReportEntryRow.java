/*
 * Maps one entry row of aca_calcreport through the ORM annotations, so the field names are the
 * stored property names. The report id and sequence have package-private setters, which
 * ActCalcReportHeader.addNewEntryRow calls; that keeps each row tied to its header and numbered in
 * the order it was appended.
 */
package kd.macc.aca.algox.costcalc.common;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.impl.OrmEntity;

/**
 * One row of the calc report aca_calcreport: a sub task with its result, time and description.
 */
@OrmEntity(value = "aca_calcreport", entry = "entryentity")
public class ActCalcReportEntryRow {

    private Long entryId;

    // 计算报告id
    private Long id;

    private int seq;

    private String item;

    private String result;

    // 耗时（毫秒）
    private String cnsmtime;

    private String checkdesc;

    public static IDataEntityType getDataEntityType() {
        return OrmUtils.getDataEntityType(ActCalcReportEntryRow.class);
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Package-private, so outside this package only ActCalcReportHeader.addNewEntryRow can fill in
     * the report id.
     */
    void setId(Long id) {
        this.id = id;
    }

    void setSeq(int seq) {
        this.seq = seq;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setCnsmtime(String cnsmtime) {
        this.cnsmtime = cnsmtime;
    }

    public void setCheckdesc(String checkdesc) {
        this.checkdesc = checkdesc;
    }
}
