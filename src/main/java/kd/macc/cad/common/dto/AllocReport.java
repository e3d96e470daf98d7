/*
 * Collects one allocation report in memory: header ids, type and app, plus check items keyed by
 * check type, each with its findings. The report status is derived from the items when read, and
 * the report id is filled after storage.
 */
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Allocation report being built: header, check items by type and their details. Status "1" when
 * nothing was found, "0" otherwise.
 */
public class AllocReport {

    public static final String STATUS_PASS = "1";
    public static final String STATUS_ERROR = "0";

    private long reportId;
    private long orgId;
    /**
     * Header ids default to 0 until set.
     */
    private Long costaccountId = 0L;
    private Long periodId = 0L;
    private Long currencyId = 0L;
    private String type;
    private String appNum;
    /**
     * Insertion order is kept, so items are stored in the order they were first registered.
     */
    private final Map<String, CheckItem> checkItems = new LinkedHashMap<>(8);

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * A null org id is stored as 0.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId == null ? 0L : orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Map<String, CheckItem> getCheckItems() {
        return checkItems;
    }

    /**
     * Any one finding under any item makes the status "0"; a report with no items, or only empty
     * ones, is "1".
     */
    public String getStatus() {
        for (CheckItem item : checkItems.values()) {
            if (!item.getDetails().isEmpty()) {
                return STATUS_ERROR;
            }
        }
        return STATUS_PASS;
    }

    /** A check item of the report with its findings. */
    public static class CheckItem {
        private final String checkType;
        private String title;
        /**
         * Findings are appended by the helper through getDetails; the list itself is never
         * replaced.
         */
        private final List<Detail> details = new ArrayList<>(16);

        public CheckItem(String checkType, String title) {
            this.checkType = checkType;
            this.title = title;
        }

        public String getCheckType() {
            return checkType;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<Detail> getDetails() {
            return details;
        }
    }

    /** One finding: cost center (0 for none) and message. */
    public static class Detail {
        /**
         * Both fields are fixed at construction.
         */
        private final Long costCenter;
        private final String msg;

        public Detail(Long costCenter, String msg) {
            this.costCenter = costCenter;
            this.msg = msg;
        }

        public Long getCostCenter() {
            return costCenter;
        }

        public String getMsg() {
            return msg;
        }
    }
}
