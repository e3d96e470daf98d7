/*
 * Serializable holder for one element and sub-element item of a detail row.
 * ActCalcSubItemToJsonDealFunction writes a list of these as JSON, and
 * ActCalcSubItemElementFunction reads the list back. Every amount field starts at BigDecimal.ZERO,
 * and every amount setter stores zero in place of null, so the amount getters hand out non-null
 * values and callers can add them without checks. The element and sub-element ids are plain Longs
 * with no default, so they can be null.
 */
package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One cost element / sub-element item of a calc result detail row, kept as JSON in "subjson".
 * Unset amounts read as zero.
 */
public class ActSubItemRow implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Element id of the item; ActCalcSubItemElementFunction uses it with ssubelement as the
     * element@subelement key when it splits amounts.
     */
    private Long selement;
    private Long ssubelement;

    /**
     * Zero defaults make an item that never had a value set add nothing when its amounts are
     * summed.
     */
    private BigDecimal spdstartamt = BigDecimal.ZERO;
    private BigDecimal spdstartadjamt = BigDecimal.ZERO;
    private BigDecimal spdcurramt = BigDecimal.ZERO;
    /**
     * Completed amount. ActCalcSubItemElementFunction sums it over a row's items and splits the
     * row's amounts in proportion to it, so an item with zero here gets no share.
     */
    private BigDecimal spdcomamt = BigDecimal.ZERO;
    private BigDecimal spdendamt = BigDecimal.ZERO;
    private BigDecimal spdendadjamt = BigDecimal.ZERO;
    private BigDecimal spdsumamt = BigDecimal.ZERO;
    private BigDecimal spdyearsumamt = BigDecimal.ZERO;
    private BigDecimal spdsumcomamt = BigDecimal.ZERO;
    private BigDecimal spdyearcomamt = BigDecimal.ZERO;
    /**
     * ActCalcSubItemToJsonDealFunction never sets radio, totalcomamt or totalcomInAmt, so its JSON
     * carries zero for all three.
     */
    private BigDecimal radio = BigDecimal.ZERO;
    private BigDecimal totalcomamt = BigDecimal.ZERO;
    private BigDecimal totalcomInAmt = BigDecimal.ZERO;

    public Long getSelement() {
        return selement;
    }

    public void setSelement(Long selement) {
        this.selement = selement;
    }

    public Long getSsubelement() {
        return ssubelement;
    }

    public void setSsubelement(Long ssubelement) {
        this.ssubelement = ssubelement;
    }

    public BigDecimal getSpdstartamt() {
        return spdstartamt;
    }

    /**
     * Each amount setter follows this pattern: null becomes zero, and any other value is stored as
     * given.
     */
    public void setSpdstartamt(BigDecimal spdstartamt) {
        this.spdstartamt = spdstartamt == null ? BigDecimal.ZERO : spdstartamt;
    }

    public BigDecimal getSpdstartadjamt() {
        return spdstartadjamt;
    }

    public void setSpdstartadjamt(BigDecimal spdstartadjamt) {
        this.spdstartadjamt = spdstartadjamt == null ? BigDecimal.ZERO : spdstartadjamt;
    }

    public BigDecimal getSpdcurramt() {
        return spdcurramt;
    }

    public void setSpdcurramt(BigDecimal spdcurramt) {
        this.spdcurramt = spdcurramt == null ? BigDecimal.ZERO : spdcurramt;
    }

    public BigDecimal getSpdcomamt() {
        return spdcomamt;
    }

    /**
     * Storing zero instead of null lets spdcomamt go straight into the itemTotal sum and the abs()
     * comparison of ActCalcSubItemElementFunction.
     */
    public void setSpdcomamt(BigDecimal spdcomamt) {
        this.spdcomamt = spdcomamt == null ? BigDecimal.ZERO : spdcomamt;
    }

    public BigDecimal getSpdendamt() {
        return spdendamt;
    }

    public void setSpdendamt(BigDecimal spdendamt) {
        this.spdendamt = spdendamt == null ? BigDecimal.ZERO : spdendamt;
    }

    public BigDecimal getSpdendadjamt() {
        return spdendadjamt;
    }

    public void setSpdendadjamt(BigDecimal spdendadjamt) {
        this.spdendadjamt = spdendadjamt == null ? BigDecimal.ZERO : spdendadjamt;
    }

    public BigDecimal getSpdsumamt() {
        return spdsumamt;
    }

    public void setSpdsumamt(BigDecimal spdsumamt) {
        this.spdsumamt = spdsumamt == null ? BigDecimal.ZERO : spdsumamt;
    }

    public BigDecimal getSpdyearsumamt() {
        return spdyearsumamt;
    }

    public void setSpdyearsumamt(BigDecimal spdyearsumamt) {
        this.spdyearsumamt = spdyearsumamt == null ? BigDecimal.ZERO : spdyearsumamt;
    }

    public BigDecimal getSpdsumcomamt() {
        return spdsumcomamt;
    }

    public void setSpdsumcomamt(BigDecimal spdsumcomamt) {
        this.spdsumcomamt = spdsumcomamt == null ? BigDecimal.ZERO : spdsumcomamt;
    }

    public BigDecimal getSpdyearcomamt() {
        return spdyearcomamt;
    }

    public void setSpdyearcomamt(BigDecimal spdyearcomamt) {
        this.spdyearcomamt = spdyearcomamt == null ? BigDecimal.ZERO : spdyearcomamt;
    }

    public BigDecimal getRadio() {
        return radio;
    }

    public void setRadio(BigDecimal radio) {
        this.radio = radio == null ? BigDecimal.ZERO : radio;
    }

    public BigDecimal getTotalcomamt() {
        return totalcomamt;
    }

    public void setTotalcomamt(BigDecimal totalcomamt) {
        this.totalcomamt = totalcomamt == null ? BigDecimal.ZERO : totalcomamt;
    }

    public BigDecimal getTotalcomInAmt() {
        return totalcomInAmt;
    }

    public void setTotalcomInAmt(BigDecimal totalcomInAmt) {
        this.totalcomInAmt = totalcomInAmt == null ? BigDecimal.ZERO : totalcomInAmt;
    }
}
