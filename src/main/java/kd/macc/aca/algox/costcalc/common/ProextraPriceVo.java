/*
 * Serializable holder for one quota price entry of a side product. ActCalcSideFunction sums the
 * prices by subelement and multiplies the sum by the completed quantity.
 */
package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One entry of a side product quota price: element, sub-element and its type, price.
 */
public class ProextraPriceVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long element;

    /**
     * ActCalcSideFunction groups prices under this id; when several entries share it, the element
     * of the last one is the one kept.
     */
    private Long subelement;

    private String subelementType;

    /**
     * No default, so it may be null; ActCalcSideFunction reads a null price as zero through
     * BigDecimalUtil.getOrZero.
     */
    private BigDecimal price;

    public Long getElement() {
        return element;
    }

    public void setElement(Long element) {
        this.element = element;
    }

    public Long getSubelement() {
        return subelement;
    }

    public void setSubelement(Long subelement) {
        this.subelement = subelement;
    }

    public String getSubelementType() {
        return subelementType;
    }

    public void setSubelementType(String subelementType) {
        this.subelementType = subelementType;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
