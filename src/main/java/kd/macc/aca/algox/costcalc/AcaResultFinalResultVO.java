/*
 * Carries the quantities for one product group in an aggregated cost result: planned production,
 * finished, opening and adjusted in-process, cumulative input and output, plus the material
 * identity and unit precision of a remainder item and finished quantities per cost center. Most
 * quantity fields start at BigDecimal.ZERO, so the derived getters can add them without null
 * checks. pdEndCheckQty and costcenterFinQtyMap start as null. getPdEndQty returns a counted
 * ending quantity when one is present and otherwise derives it. getPdCalcQty gives the same sum
 * before finished quantity is subtracted. The class is Serializable, so whole instances can be
 * serialized.
 */
package kd.macc.aca.algox.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * 聚合结果，产品组合和尾差件数据结构
 */
public class AcaResultFinalResultVO implements Serializable {

    /**
     * Fixed serial version; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 6179003215583803623L;

    private Long productgroupId;
    // 委外标识
    private Boolean outsource;
    // 产品类型
    private String productType;
    // 子品比重
    private BigDecimal weight = BigDecimal.ZERO;
    // 生产量
    private BigDecimal proPlanQty = BigDecimal.ZERO;
    // 完工量
    private BigDecimal proFinQty = BigDecimal.ZERO;
    // 期末在产品盘存量
    private BigDecimal pdEndCheckQty = null;
    // 期初在产品量
    private BigDecimal pdStartQty = BigDecimal.ZERO;
    // 在产品量期初调整
    private BigDecimal startAdjQty = BigDecimal.ZERO;
    // 在产品量期末调整
    private BigDecimal endAdjQty = BigDecimal.ZERO;
    //在产品用于成本计算的数量
	private BigDecimal pdSumQty = BigDecimal.ZERO;
	// 投入产出精确计算量
	private BigDecimal sumComQty = BigDecimal.ZERO;
	// 累计投入量
	private BigDecimal yearSumInputQty = BigDecimal.ZERO;
	// 累计产出量
	private BigDecimal yearSumFinishQty = BigDecimal.ZERO;
	
    // 尾差件物料
	private Long matId;
	// 物料版本
	private Long matVerId;
	// 辅助属性
	private Long matAuxId;
	// 单位精度
	private Integer matUnitPrecision;

	// 各成本中心完工量
	private Map<Long, BigDecimal> costcenterFinQtyMap = null;

	/**
	 * Primitive flag, so it is never null and reads false until setCloseStatus is given a non-null
	 * value.
	 */
	private boolean closeStatus = false;
	
	/**
	 * 完工调整量
	 */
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

    public BigDecimal getStartAdjQty() {
		return startAdjQty;
	}

	public BigDecimal getEndAdjQty() {
		return endAdjQty;
	}

	/**
	 * Stored as given, with no null-to-zero step like the adjustment setters have; a null here
	 * makes getPdCalcQty, and getPdEndQty without a counted quantity, throw NullPointerException.
	 */
	public void setPdStartQty(BigDecimal pdStartQty) {
		this.pdStartQty = pdStartQty;
	}

    /**
     * Unlike the plain setters, the value goes through BigDecimalUtil.getOrZero before it is
     * stored.
     */
    public void setStartAdjQty(BigDecimal startAdjQty) {
        this.startAdjQty = BigDecimalUtil.getOrZero(startAdjQty);
    }

    public void setEndAdjQty(BigDecimal endAdjQty) {
        this.endAdjQty = BigDecimalUtil.getOrZero(endAdjQty);
    }

    public BigDecimal getPdSumQty() {
        return pdSumQty;
    }

    public void setPdSumQty(BigDecimal pdSumQty) {
        this.pdSumQty = pdSumQty;
    }

    public BigDecimal getSumComQty() {
        return sumComQty;
    }

    public void setSumComQty(BigDecimal sumComQty) {
        this.sumComQty = sumComQty;
    }

    public BigDecimal getYearSumInputQty() {
        return yearSumInputQty;
    }

    public void setYearSumInputQty(BigDecimal yearSumInputQty) {
        this.yearSumInputQty = yearSumInputQty;
    }

    public BigDecimal getYearSumFinishQty() {
        return yearSumFinishQty;
    }

    public void setYearSumFinishQty(BigDecimal yearSumFinishQty) {
        this.yearSumFinishQty = yearSumFinishQty;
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

    /**
     * Stored as given; both derived getters add this value, so callers must not pass null.
     */
    public void setProPlanQty(BigDecimal proPlanQty) {
        this.proPlanQty = proPlanQty;
    }

    public BigDecimal getProFinQty() {
        return proFinQty;
    }

    /**
     * Subtracted in getPdEndQty's derived branch, so a null here throws NullPointerException there
     * unless a counted ending quantity is set.
     */
    public void setProFinQty(BigDecimal proFinQty) {
        this.proFinQty = proFinQty;
    }

    public BigDecimal getPdEndCheckQty() {
        return pdEndCheckQty;
    }

    /**
     * Passing null clears the counted quantity, so getPdEndQty falls back to the derived formula.
     */
    public void setPdEndCheckQty(BigDecimal pdEndCheckQty) {
        this.pdEndCheckQty = pdEndCheckQty;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public Long getMatId() {
        return matId;
    }

    public void setMatId(Long matId) {
        this.matId = matId;
    }

    public Long getMatVerId() {
        return matVerId;
    }

    public void setMatVerId(Long matVerId) {
        this.matVerId = matVerId;
    }

    public Long getMatAuxId() {
        return matAuxId;
    }

    public void setMatAuxId(Long matAuxId) {
        this.matAuxId = matAuxId;
    }

    public Integer getMatUnitPrecision() {
        return matUnitPrecision;
    }

    public void setMatUnitPrecision(Integer matUnitPrecision) {
        this.matUnitPrecision = matUnitPrecision;
    }

    public Boolean getOutsource() {
        return outsource;
    }

    public void setOutsource(Boolean outsource) {
        this.outsource = outsource;
    }

    /**
     * Returns the stored map itself, or null if no map was ever set.
     */
    public Map<Long, BigDecimal> getCostcenterFinQtyMap() {
        return costcenterFinQtyMap;
    }

    public void setCostcenterFinQtyMap(Map<Long, BigDecimal> costcenterFinQtyMap) {
        this.costcenterFinQtyMap = costcenterFinQtyMap;
    }

    public BigDecimal getFinAdjustQty() {
        return finAdjustQty;
    }

    public void setFinAdjustQty(BigDecimal finAdjustQty) {
        this.finAdjustQty = finAdjustQty;
    }

    /**
     * A counted quantity wins even when it is zero. Otherwise, with opening 10, start adjustment
     * 2, production 50 and finished 40, the result is 10+2+50-40 = 22; endAdjQty and finAdjustQty
     * do not enter this sum.
     */
    public BigDecimal getPdEndQty() {
        if (this.pdEndCheckQty != null) {
            return this.pdEndCheckQty;
        } else {
            return this.pdStartQty.add(this.startAdjQty).add(this.proPlanQty).subtract(this.proFinQty);
        }
    }

	/**
	 * Returns the primitive field, so it never returns null.
	 */
	public boolean getCloseStatus() {
		return this.closeStatus;
	}

	/**
	 * A null argument is ignored and keeps the current value, which is false by default.
	 */
	public void setCloseStatus(Boolean closeStatus) {
		if(closeStatus != null){
			this.closeStatus = closeStatus;
		}
	}

    /**
     * With opening 10, start adjustment 2 and production 50, this returns 62. That equals
     * getPdEndQty's derived value plus proFinQty, and it ignores any counted ending quantity.
     */
    public BigDecimal getPdCalcQty() {
	    //计算用在产品 = 在产品量期初+在产品量期初调整+生产量
        return this.pdStartQty.add(this.startAdjQty).add(this.proPlanQty);
    }

    /**
     * Lists all fields, including the whole per-cost-center map, in declaration order.
     */
    @Override
    public String toString() {
        return "AcaResultFinalResultVO [productgroupId=" + productgroupId + ", outsource=" + outsource + ", productType="
                + productType + ", weight=" + weight + ", proPlanQty=" + proPlanQty + ", proFinQty=" + proFinQty
                + ", pdEndCheckQty=" + pdEndCheckQty + ", pdStartQty=" + pdStartQty + ", startAdjQty=" + startAdjQty
                + ", endAdjQty=" + endAdjQty + ", pdSumQty=" + pdSumQty + ", sumComQty=" + sumComQty + ", yearSumInputQty="
                + yearSumInputQty + ", yearSumFinishQty=" + yearSumFinishQty + ", matId=" + matId + ", matVerId=" + matVerId
                + ", matAuxId=" + matAuxId + ", matUnitPrecision=" + matUnitPrecision + ", costcenterFinQtyMap="
                + costcenterFinQtyMap + ", closeStatus=" + closeStatus + ", finAdjustQty=" + finAdjustQty + "]";
    }

}
