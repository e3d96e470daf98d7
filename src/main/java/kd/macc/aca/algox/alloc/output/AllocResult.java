/*
 * Serializable outcome of an allocation run: a success flag, reasons keyed by string, the ids of
 * the reports written and the error rows. The collections start empty, so callers can add to them
 * through the getters without checking for null.
 */
package kd.macc.aca.algox.alloc.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分配结果：成功标志、原因、分配报告及错误行
 */
public class AllocResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A run counts as successful until a step reports otherwise. */
    private boolean success = true;

    /**
     * False until a step marks that a written report holds errors.
     */
    private boolean reportContainError;

    private Map<String, String> reasonMap = new HashMap<>();

    /**
     * Has no setter, so ids are appended through getReportIds.
     */
    private List<Long> reportIds = new ArrayList<>();

    /**
     * Each error row is a String array, and the shown code puts no fixed width on it.
     */
    private List<String[]> errorList = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    /**
     * Replaces the whole map; a null passed here is what getReasonMap returns afterwards.
     */
    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }
}
