/*
 * Serializable query parameters for the reconciliation report of calculation results covering
 * material and overhead costs. Callers add to baseFilter, set the optional cost centre and cost
 * objects, and switch the three display flags. Every flag starts as Boolean.FALSE.
 */
package kd.macc.aca.algox.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 计算结果对账表（材料费用/制造费用）查询参数
 */
public class MatCalcParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Org, cost account and period filters shared by both sides of the reconciliation. */
    private List<QFilter> baseFilter = new ArrayList<>(16);

    /**
     * Null when no cost centre is chosen; the field has no default.
     */
    private Long costCenterId;

    /**
     * Unlike baseFilter, this list starts as null, so callers must check for null before iterating
     * it.
     */
    private List<Long> costObjectIds;

    /**
     * The Boolean flags start as FALSE, but their setters accept null, which would throw if a
     * caller unboxes the getter's value.
     */
    private Boolean showMatDetail = Boolean.FALSE;

    private Boolean onlyShowDiff = Boolean.FALSE;

    private Boolean showSubelement = Boolean.FALSE;

    public List<QFilter> getBaseFilter() {
        return baseFilter;
    }

    /**
     * Replaces the list; callers that only add filters can use getBaseFilter instead.
     */
    public void setBaseFilter(List<QFilter> baseFilter) {
        this.baseFilter = baseFilter;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public Boolean getShowMatDetail() {
        return showMatDetail;
    }

    public void setShowMatDetail(Boolean showMatDetail) {
        this.showMatDetail = showMatDetail;
    }

    public Boolean getOnlyShowDiff() {
        return onlyShowDiff;
    }

    public void setOnlyShowDiff(Boolean onlyShowDiff) {
        this.onlyShowDiff = onlyShowDiff;
    }

    public Boolean getShowSubelement() {
        return showSubelement;
    }

    public void setShowSubelement(Boolean showSubelement) {
        this.showSubelement = showSubelement;
    }
}
