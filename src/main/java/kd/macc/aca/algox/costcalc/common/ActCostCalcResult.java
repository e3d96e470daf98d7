/*
 * Carries the outcome of a cost calculation or check run: whether all of it succeeded, the ids of
 * the check result, task record and calculation report, and a status string. It is a plain holder
 * with a getter and setter per field. allSuccess starts as false and the other fields as null
 * until set.
 */
package kd.macc.aca.algox.costcalc.common;

public class ActCostCalcResult {

    private boolean allSuccess;

    private Long checkResultId;

    private Long taskRecordId;

    private Long calcReportId;

    private String calcStatus;

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public String getCalcStatus() {
        return calcStatus;
    }

    public void setCalcStatus(String calcStatus) {
        this.calcStatus = calcStatus;
    }
}
