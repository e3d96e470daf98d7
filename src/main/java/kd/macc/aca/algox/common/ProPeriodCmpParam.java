/*
 * Serializable query parameters for the report that compares product costs between two periods: a
 * current and a comparison period id, query filters, the chosen material groups with their
 * grouping standard, and detail switches. Callers fill it through the setters. The report then
 * reads these values back through the getters. The getters hand back the stored list and
 * collections themselves rather than copies, so callers that change them change this parameter.
 */
package kd.macc.aca.algox.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 产品成本期间对比分析表查询参数
 */
public class ProPeriodCmpParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the period being analysed; null until set.
     */
    private Long curPeriod;

    /**
     * Id of the period the current one is compared against; null until set.
     */
    private Long cmpPeriod;

    /**
     * Starts empty with room for 16 filters, so callers can add to it directly through the getter.
     */
    private List<QFilter> queryFilter = new ArrayList<>(16);

    /** Selected material groups (multi-select rows or plain group objects). */
    private DynamicObjectCollection mulMaterialGroup;

    /**
     * The material grouping standard the chosen groups belong to; null until set.
     */
    private DynamicObject materialGrpStd;

    /**
     * Boxed switches defaulting to FALSE; a null given to a setter stays null, so callers should
     * not unbox it unchecked.
     */
    private Boolean isElementDetail = Boolean.FALSE;

    private Boolean isMaterialDetail = Boolean.FALSE;

    private Boolean onlyMaterialType = Boolean.FALSE;

    /**
     * A primitive, so it is false until set and can never be null.
     */
    private boolean viewSubitem;

    public Long getCurPeriod() {
        return curPeriod;
    }

    public void setCurPeriod(Long curPeriod) {
        this.curPeriod = curPeriod;
    }

    public Long getCmpPeriod() {
        return cmpPeriod;
    }

    public void setCmpPeriod(Long cmpPeriod) {
        this.cmpPeriod = cmpPeriod;
    }

    public List<QFilter> getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(List<QFilter> queryFilter) {
        this.queryFilter = queryFilter;
    }

    /**
     * Returns the stored collection itself, so changes made through it alter this parameter.
     */
    public DynamicObjectCollection getMulMaterialGroup() {
        return mulMaterialGroup;
    }

    public void setMulMaterialGroup(DynamicObjectCollection mulMaterialGroup) {
        this.mulMaterialGroup = mulMaterialGroup;
    }

    public DynamicObject getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMaterialGrpStd(DynamicObject materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    public Boolean getIsElementDetail() {
        return isElementDetail;
    }

    public void setIsElementDetail(Boolean isElementDetail) {
        this.isElementDetail = isElementDetail;
    }

    public Boolean getIsMaterialDetail() {
        return isMaterialDetail;
    }

    public void setIsMaterialDetail(Boolean isMaterialDetail) {
        this.isMaterialDetail = isMaterialDetail;
    }

    public Boolean getOnlyMaterialType() {
        return onlyMaterialType;
    }

    public void setOnlyMaterialType(Boolean onlyMaterialType) {
        this.onlyMaterialType = onlyMaterialType;
    }

    public boolean isViewSubitem() {
        return viewSubitem;
    }

    public void setViewSubitem(boolean viewSubitem) {
        this.viewSubitem = viewSubitem;
    }
}
