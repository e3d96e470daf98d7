/*
 * Holds the inputs of one calculation check run, filled by setters before the run and read by
 * check plug-ins through getContext. The cost-center list and the free parameter map are never
 * null as created, and a null list passed to setCostCenterIds is replaced by an empty one.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Input of a calculation check run: org, production org, cost account, period and its dates, app,
 * cost centers and free parameters (e.g. "Nestmatcheck", "CacheMatallocDataSet").
 */
public class CalcCheckContext {

    private Long orgId;
    private Long manuOrgId;
    private Long costAccountId;
    private Long periodId;
    private Date periodStartDate;
    private Date periodEndDate;
    private String appNum;
    /**
     * Starts empty, so readers can iterate it without a null check.
     */
    private List<Long> costCenterIds = new ArrayList<>(16);
    /**
     * The map has no setter; callers add entries to the instance returned by getParams.
     */
    private Map<String, Object> params = new HashMap<>(16);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        // Null becomes a new empty list; any other list is stored as given, not copied.
        this.costCenterIds = costCenterIds == null ? new ArrayList<>(16) : costCenterIds;
    }

    /**
     * Returns the live map, so entries put by one plug-in are seen by later readers of the same
     * context.
     */
    public Map<String, Object> getParams() {
        return params;
    }
}
