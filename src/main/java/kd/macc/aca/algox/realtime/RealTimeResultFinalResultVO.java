/*
 * Serializable holder for one result line of a real-time cost calculation. It carries quantities,
 * amounts, material keys, weight, close status and plan-source links. Most values are set field by
 * field through setters, but getPdEndQty and getPdCalcQty compute their results from other fields.
 * Quantity fields start at BigDecimal.ZERO, so those sums can add them without null checks. In
 * contrast, pdEndCheckQty, pdEndAmt and costcenterFinQtyMap start null to mean "not set", and the
 * plan-source set and map have no setters, so callers fill the instances their getters return.
 */
package kd.macc.aca.algox.realtime;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 结果集
 *
 */
public class RealTimeResultFinalResultVO implements Serializable {


    private static final long serialVersionUID = 6179003215583803623L;

    private Long productgroupId;

    private Boolean outsource;

    private String productType;

    private BigDecimal weight = BigDecimal.ZERO;

    private BigDecimal proPlanQty = BigDecimal.ZERO;

    private BigDecimal proFinQty = BigDecimal.ZERO;

    /**
     * Null means no checked end quantity; once set, getPdEndQty returns it in place of any derived
     * value.
     */
    private BigDecimal pdEndCheckQty = null;

    private BigDecimal pdStartQty = BigDecimal.ZERO;

    private BigDecimal pdStartAmt = BigDecimal.ZERO;

    private BigDecimal pdEndQty = BigDecimal.ZERO;

    /**
     * Unlike the other amounts this starts null, so readers cannot assume a zero default.
     */
    private BigDecimal pdEndAmt = null;

    // 物料ID
    private Long matId;

    // 物料版本
    private Long matVerId;

    // 辅助属性
    private Long matAuxId;

    // 数量精度
    private Integer matUnitPrecision;

    /**
     * Starts null, unlike the plan-source collections, so callers must null-check it until a map
     * is set.
     */
    private Map<Long, BigDecimal> costcenterFinQtyMap = null;

    /**
     * Created here and exposed only through its getter, which returns this same set, so additions
     * made through the getter are kept on this object.
     */
    private Set<Long> planSourceBillEntryIds = new HashSet<>(16);

    private Map<Long, String> planSourceBillMap = new HashMap<>(16);

    private Boolean closeStatus = Boolean.FALSE;

    private BigDecimal finAdjustQty = BigDecimal.ZERO;

    public Long getProductgroupId() {
        return productgroupId;
    }

    public void setProductgroupId(Long productgroupId) {
        this.productgroupId = productgroupId;
    }

    public BigDecimal getPdStartQty() {
        return pdStartQty;
    }

    public void setPdStartQty(BigDecimal pdStartQty) {
        this.pdStartQty = pdStartQty;
    }

    public BigDecimal getPdStartAmt() {
        return pdStartAmt;
    }

    public void setPdStartAmt(BigDecimal pdStartAmt) {
        this.pdStartAmt = pdStartAmt;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public BigDecimal getProPlanQty() {
        return proPlanQty;
    }

    public void setProPlanQty(BigDecimal proPlanQty) {
        this.proPlanQty = proPlanQty;
    }

    public BigDecimal getProFinQty() {
        return proFinQty;
    }

    public void setProFinQty(BigDecimal proFinQty) {
        this.proFinQty = proFinQty;
    }

    public BigDecimal getPdEndCheckQty() {
        return pdEndCheckQty;
    }

    public void setPdEndCheckQty(BigDecimal pdEndCheckQty) {
        this.pdEndCheckQty = pdEndCheckQty;
    }

    /**
     * return 权重
     * 
     * @return
     */
    public BigDecimal getWeight() {
        return weight;
    }

    /**
     * 权重 set
     * 
     * @param weight
     */
    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    /**
     * get 物料Id
     * 
     * @return 物料Id
     */
    public Long getMatId() {
        return matId;
    }

    /**
     * set
     * 
     * @param matId 物料Id
     */
    public void setMatId(Long matId) {
        this.matId = matId;
    }

    /**
     * get 物料版本号
     * 
     * @return 物料版本号
     */
    public Long getMatVerId() {
        return matVerId;
    }

    /**
     * set
     * 
     * @param matVerId 物料版本号
     */
    public void setMatVerId(Long matVerId) {
        this.matVerId = matVerId;
    }

    /**
     * get 物料辅助属性
     * 
     * @return 物料辅助属性
     */
    public Long getMatAuxId() {
        return matAuxId;
    }

    /**
     * set
     * 
     * @param matAuxId 物料辅助属性
     */
    public void setMatAuxId(Long matAuxId) {
        this.matAuxId = matAuxId;
    }

    /**
     * get 物料生产精度
     * 
     * @return 物料生产精度
     */
    public Integer getMatUnitPrecision() {
        return matUnitPrecision;
    }

    /**
     * set
     * 
     * @param matUnitPrecision 物料生产精度
     */
    public void setMatUnitPrecision(Integer matUnitPrecision) {
        this.matUnitPrecision = matUnitPrecision;
    }

    public Boolean getOutsource() {
        return outsource;
    }

    public void setOutsource(Boolean outsource) {
        this.outsource = outsource;
    }

    public Map<Long, BigDecimal> getCostcenterFinQtyMap() {
        return costcenterFinQtyMap;
    }

    public void setCostcenterFinQtyMap(Map<Long, BigDecimal> costcenterFinQtyMap) {
        this.costcenterFinQtyMap = costcenterFinQtyMap;
    }

    /**
     * Chooses the end quantity in priority order. A set pdEndCheckQty wins outright. Otherwise a
     * null or numerically zero pdEndQty (compareTo, so 0.00 counts) rolls forward from the start:
     * start 10, plan 5, finished 8 gives 7. A nonzero pdEndQty replaces pdStartQty as the base:
     * pdEndQty 4, plan 5, finished 8 gives 1.
     */
    public BigDecimal getPdEndQty() {
        if (this.pdEndCheckQty != null) {
            return this.pdEndCheckQty;
        }
        if (this.pdEndQty == null || BigDecimal.ZERO.compareTo(this.pdEndQty) == 0) {
            return this.pdStartQty.add(this.proPlanQty).subtract(this.proFinQty);
        } else {
            return this.proPlanQty.add(this.pdEndQty).subtract(this.proFinQty);
        }
    }


    public void setPdEndQty(BigDecimal pdEndQty) {
        this.pdEndQty = pdEndQty;
    }

    public BigDecimal getPdEndAmt() {
        return pdEndAmt;
    }

    public void setPdEndAmt(BigDecimal pdEndAmt) {
        this.pdEndAmt = pdEndAmt;
    }

    public Boolean getCloseStatus() {
        return closeStatus;
    }

    /**
     * A null argument is ignored, so the flag keeps its previous value and, starting from FALSE,
     * never becomes null through this setter.
     */
    public void setCloseStatus(Boolean closeStatus) {
        if(closeStatus != null){
            this.closeStatus = closeStatus;
        }
    }

    
    /**
     * Adds the stored pdEndQty field, not the value from getPdEndQty, so a pdEndCheckQty override
     * plays no part: start 10, plan 5, stored end 4 gives 19. A null stored pdEndQty makes the add
     * throw NullPointerException.
     */
    public BigDecimal getPdCalcQty() {
        return this.pdStartQty.add(this.proPlanQty).add(this.pdEndQty);
    }

    public Set<Long> getPlanSourceBillEntryIds() {
        return planSourceBillEntryIds;
    }

    
    public Map<Long, String> getPlanSourceBillMap() {
        return planSourceBillMap;
    }

 
    @Override
    public String toString() {
        // Prints only some fields; pdStartAmt, pdEndQty, pdEndAmt and the plan-source collections
        // are left out.
        return "RealTimeResultFinalResultVO [productgroupId=" + productgroupId + ", outsource=" + outsource + ", productType=" + productType + ", weight=" + weight + ", proPlanQty=" + proPlanQty + ", proFinQty=" + proFinQty + ", pdEndCheckQty=" + pdEndCheckQty + ", pdStartQty=" + pdStartQty + ", matId=" + matId + ", matVerId=" + matVerId + ", matAuxId=" + matAuxId + ", matUnitPrecision=" + matUnitPrecision + ", costcenterFinQtyMap=" + costcenterFinQtyMap + ", closeStatus=" + closeStatus + ", finAdjustQty=" + finAdjustQty + "]";
    }

}
