/*
 * Holds the outcome of a real-time cost calculation that the engine returns to its caller: a
 * success flag, the ids of the related check result, task record and calculation log, a success
 * count, tip texts, and the calculated cost object's id and number. The engine also reads
 * calcLogId from it to find the log record it updates at the end of a run.
 */
package kd.macc.aca.algox.realtime;

/**
 * allSuccess starts as true and turns false only when a setter clears it, as the engine does on
 * exceptions. Every other field is null until set; successSize is a boxed Integer, so it reads
 * null, not 0, before anything sets it.
 */
public class RealTimeCostCalcResult {
    // 实时计算完成是否都成功
    private boolean allSuccess = true;
    // 检查结果id
    private Long checkResultId;
    // 任务记录id
    private Long taskRecordId;
    // 计算日志id
    private Long calcLogId;
    // 成功数量
    private Integer successSize;
    // 错误详情
    private String errorTip;
    // 成功详情
    private String successTip;
    // 核算成本对象id
    private String sourceId;
    // 核算成本对象number
    private String sourceNumber;

    public String getSuccessTip() {
        return successTip;
    }

    public void setSuccessTip(String successTip) {
        this.successTip = successTip;
    }

    public Integer getSuccessSize() {
        return successSize;
    }

    public void setSuccessSize(Integer successSize) {
        this.successSize = successSize;
    }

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

    public Long getCalcLogId() {
        return calcLogId;
    }

    public void setCalcLogId(Long calcLogId) {
        this.calcLogId = calcLogId;
    }

    public String getErrorTip() {
        return errorTip;
    }

    public void setErrorTip(String errorTip) {
        this.errorTip = errorTip;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }
}
