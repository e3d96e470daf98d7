/*
 * Runs the finish-cost transfer import for org 1, account 11 and period 202501 on alloc.json. It
 * checks the returned message, that only one bill was created, and that bill's entry and
 * per-sub-element costs.
 */
package kd.macc.aca.algox.costtranfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J10 on data/alloc.json: receipts 7001 (bike, cost record CR-3) and 7002 (trailer, FO-2, no cost record) in 2025-01. */
class FinishCostTranFerImportHelperTest {

    @BeforeAll
    static void load() {
        OrmData.load("src/test/resources/data/alloc.json");
    }

    @Test
    void importsOneBillPerSourceBillAndReportsTheOneWithoutCostRecord() {
        StringBuilder info = new StringBuilder();
        // The call returns true although one source bill fails; the success and failure text
        // collects in info.
        assertTrue(FinishCostTranFerImportHelper.finishCostTranFerImport(1L, 11L, 202501L, info));
        assertEquals("引入成功1条数据。引入失败1条数据。单据号：FO-2 引入失败，未找到对应的对应的核算成本记录，请检查数据。",
                info.toString());

        DynamicObject[] bills = BusinessDataServiceHelper.load("aca_finishcosttranfer", "id",
                new QFilter("period", "=", 202501L).toArray());
        assertEquals(1, bills.length);
        // The first load fetches only ids, so the bill is reloaded in full to reach its entries.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "aca_finishcosttranfer");
        assertEquals("CR-3", bill.getString("billno"));
        assertEquals(7001L, bill.getLong("sourcebill"));
        DynamicObject entry = bill.getDynamicObjectCollection("entry").get(0);
        assertEquals(70011L, entry.getLong("sourcebillentry"));
        // compareTo ignores scale, so 640 and 640.00 both match.
        assertEquals(0, entry.getBigDecimal("actualcost").compareTo(new BigDecimal("640")));
        Map<Long, String> sub = new TreeMap<>();
        for (DynamicObject s : entry.getDynamicObjectCollection("subentrycostelement")) {
            // stripTrailingZeros and toPlainString print 480.00 as 480 without an exponent.
            sub.put(s.getDynamicObject("subelement").getLong("id"), s.getDynamicObject("element").getLong("id") + "/"
                    + s.getBigDecimal("sub_actualcost").stripTrailingZeros().toPlainString() + "/"
                    + s.getBigDecimal("sub_unitactualcost").stripTrailingZeros().toPlainString());
        }
        // Each unit cost implies 8 units: 480/60 = 160/20 = 8. The two sub-element costs add up to
        // the entry's 640.
        assertEquals("{42=41/480/60, 44=45/160/20}", sub.toString());
    }
}
