/*
 * Serializable totals for one warehouse: completed quantity and amount, both starting at zero,
 * plus the receipt rows behind them.
 */
package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.RowX;

/**
 * Completed quantity, cost and receipt rows of one warehouse.
 */
public class FactWarehouseVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal finQty = BigDecimal.ZERO;

    private BigDecimal finAmt = BigDecimal.ZERO;

    /**
     * There is no setter, so rows are added to the live list that getRows returns.
     */
    private List<RowX> rows = new ArrayList<>();

    public BigDecimal getFinQty() {
        return finQty;
    }

    /**
     * Stores the value as given, null included; unlike ActSubItemRow, null does not become zero.
     */
    public void setFinQty(BigDecimal finQty) {
        this.finQty = finQty;
    }

    public BigDecimal getFinAmt() {
        return finAmt;
    }

    public void setFinAmt(BigDecimal finAmt) {
        this.finAmt = finAmt;
    }

    public List<RowX> getRows() {
        return rows;
    }
}
