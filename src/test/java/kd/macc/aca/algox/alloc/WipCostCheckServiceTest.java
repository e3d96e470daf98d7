/*
 * Checks WipCostCheckService on fixture data loaded once before all tests. It covers three cases:
 * the ending work-in-process quantity of each cost object for period 202501 of org 1 and account
 * 11, the conversion of a hand-built row into a quantity map, and a null result when no cost
 * account is given.
 */
package kd.macc.aca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.impl.OrmData;

/** J9 on data/alloc.json, period 2025-01 of org 1, account 11. */
class WipCostCheckServiceTest {

    @BeforeAll
    static void load() {
        OrmData.load("src/test/resources/data/alloc.json");
    }

    /** 202: 10 closing + 2 opening adjustment + 5 input - 8 completed; 201: saved check quantity; 203: plan closed. */
    @Test
    void endingWipPerCostObject() {
        DataSet ds = new WipCostCheckService().loadWipCostCheckDataSet(1L, 0L, 11L, null, 202501L);
        // A TreeMap sorts the keys by cost object, so the toString in the assertion always lists
        // them in the same order.
        Map<Long, Integer> qty = new TreeMap<>();
        for (Row row : ds) {
            // intValueExact throws on a fractional or out-of-range quantity, so that case fails
            // the test instead of being truncated.
            qty.put(row.getLong("costobject"), row.getBigDecimal("endproducting").intValueExact());
        }
        assertEquals("{201=4, 202=9, 203=0}", qty.toString());
    }

    /** Check quantity of 202: 10 closing + 2 opening adjustment + 5 input - 8 completed + 3 closing adjustment. */
    @Test
    void checkQuantityCountsEachAdjustmentOnce() {
        // The field order here must match the value order in each Object[] row below.
        RowMeta meta = new RowMeta(new Field[] {new Field("manuorg", DataType.LongType),
            new Field("costcenter", DataType.LongType), new Field("costobject", DataType.LongType),
            new Field("startnum", DataType.BigDecimalType), new Field("startchangenum", DataType.BigDecimalType),
            new Field("endproductchange", DataType.BigDecimalType), new Field("currentinput", DataType.BigDecimalType),
            new Field("currentfinish", DataType.BigDecimalType)});
        List<Object[]> rows = Collections.singletonList(new Object[] {0L, 21L, 202L, new BigDecimal("10"),
            new BigDecimal("2"), new BigDecimal("3"), new BigDecimal("5"), new BigDecimal("8")});
        DataSet ds = Algo.create("WipCostCheckServiceTest").createDataSet(rows.iterator(), meta);
        // The map key joins manuorg, costcenter and costobject with "@". The expected 12 is 10 + 2
        // + 5 − 8 + 3; counting either adjustment twice would give 14 or 15.
        assertEquals(12, new WipCostCheckService().loadDataDataSetConvertMap(ds).get("0@21@202").intValueExact());
    }

    @Test
    void noCostAccountGivesNull() {
        // A cost account of 0 yields null rather than an empty dataset.
        assertNull(new WipCostCheckService().loadWipCostCheckDataSet(1L, 0L, 0L, null, 202501L));
    }
}
