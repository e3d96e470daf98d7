package kd.macc.aca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
        Map<Long, Integer> qty = new TreeMap<>();
        for (Row row : ds) {
            qty.put(row.getLong("costobject"), row.getBigDecimal("endproducting").intValueExact());
        }
        assertEquals("{201=4, 202=9, 203=0}", qty.toString());
    }

    @Test
    void noCostAccountGivesNull() {
        assertNull(new WipCostCheckService().loadWipCostCheckDataSet(1L, 0L, 0L, null, 202501L));
    }
}
