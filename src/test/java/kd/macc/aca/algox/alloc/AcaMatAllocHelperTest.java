package kd.macc.aca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;

/** J4 and J5 on data/alloc.json: shared steel split by planned quantity (driver CD_ACA000002_sys) in cost center 21. */
class AcaMatAllocHelperTest {

    @BeforeAll
    static void load() {
        OrmData.load("src/test/resources/data/alloc.json");
    }

    /** Entries of a bill as costobject=qty/amount/element/subelement. */
    private static String split(DynamicObject bill) {
        Map<Long, String> split = new TreeMap<>();
        for (DynamicObject e : bill.getDynamicObjectCollection("entryentity")) {
            split.put(e.getDynamicObject("costobejctentry").getLong("id"), e.getBigDecimal("qty").stripTrailingZeros()
                    .toPlainString() + "/" + e.getBigDecimal("amount").stripTrailingZeros().toPlainString() + "/"
                    + e.getDynamicObject("elemententry").getLong("id") + "/" + e.getDynamicObject("subelemententry").getLong("id"));
        }
        return split.toString();
    }

    private static DynamicObject byCollect(long entryId) {
        DynamicObject row = QueryServiceHelper.queryOne("aca_matalloc", "id", new QFilter("matcollect", "=", entryId).toArray());
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.getLong("id"), "aca_matalloc");
    }

    /** Bill 311 (32 kg, 320.00) over plans 201:6, 202:5, 203:5 of cost center 21; bill 312's center 22 has no plan. */
    @Test
    void splitsByPlannedQuantityAndReportsCenterWithoutValues() {
        AllocResult result = AcaMatAllocHelper.doAlloc(new HashSet<>(Arrays.asList(311L, 312L)), "2");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(311L, "aca_matalloc");
        assertEquals("{201=12/120/41/42, 202=10/100/41/42, 203=10/100/41/42}", split(bill));
        assertEquals("2", bill.getString("allocstatus"));
        assertEquals("C", bill.getString("billstatus"));

        DynamicObject missed = BusinessDataServiceHelper.loadSingle(312L, "aca_matalloc");
        assertEquals(0, missed.getDynamicObjectCollection("entryentity").size());
        assertEquals("error", result.getReasonMap().get("312"));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(result.getReportIds().get(0), "cad_allocreport");
        DynamicObject noValue = report.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("3", noValue.getString("checktype"));
        assertEquals(22L, noValue.getDynamicObjectCollection("subentryentity").get(0).getDynamicObject("costcenter").getLong("id"));
    }

    /** Bill 313 (23, 230.00) by the formula driver WIP x plan: 201 4x6, 202 9x5, 203 0x5 = 24, 45, 0 of 69. */
    @Test
    void splitsByFormulaDriverMultiplyingTwoCostObjectDrivers() {
        AcaMatAllocHelper.doAlloc(Collections.singleton(313L), "2");
        assertEquals("{201=8/80/41/42, 202=15/150/41/42}", split(BusinessDataServiceHelper.loadSingle(313L, "aca_matalloc")));
    }

    /** Bill 314 (26, 260.00) by plan + a weight given only for 201: 201 6+10, 202 5+0, 203 5+0 = 16, 5, 5 of 26. */
    @Test
    void splitsByFormulaDriverAddingADriverMissingForSomeCostObjects() {
        AcaMatAllocHelper.doAlloc(Collections.singleton(314L), "2");
        assertEquals("{201=16/160/41/42, 202=5/50/41/42, 203=5/50/41/42}", split(BusinessDataServiceHelper.loadSingle(314L, "aca_matalloc")));
    }

    /** Bill 315 (20, 200.00) by plan x steel quota: bike 0.5 per tube x 3 tubes per frame x 2 frames (both jump levels) = 3, trailer 1; 202 5x3, 203 5x1. */
    @Test
    void splitsByMaterialQuotaThroughJumpLevels() {
        AcaMatAllocHelper.doAlloc(Collections.singleton(315L), "2");
        assertEquals("{202=15/150/41/42, 203=5/50/41/42}", split(BusinessDataServiceHelper.loadSingle(315L, "aca_matalloc")));
    }

    /** J5 for org 1, account 11 in the given period. */
    private static AllocResult importForAccount11(long periodId) {
        Map<String, Object> account = new HashMap<>();
        account.put("org", 1L);
        account.put("costaccountId", 11L);
        account.put("costaccountnum", "CA01");
        account.put("currencyId", 51L);
        account.put("costtypeId", 31L);
        account.put("currentperiodId", periodId);
        account.put("appnum", "aca");
        return AcaMatAllocHelper.toAlloc(Collections.singletonList(account), null, null);
    }

    /** Collection MU-1: a shared line (16, cost 160) and a line of cost object 202 (4, cost 40); MU-2's line has quantity 0. */
    @Test
    void importsAuditedCollectionLinesPricedFromCostRecords() {
        AllocResult result = importForAccount11(202501L);
        assertFalse(result.isSuccess());
        List<String[]> errors = result.getErrorList();
        assertEquals(1, errors.size());
        assertEquals("MU-2: 领料数量为0，不能进行引入。", errors.get(0)[2]);

        DynamicObject shared = byCollect(10011L);
        assertEquals("MU-1_1_CA01", shared.getString("billno"));
        assertEquals(1000002L, shared.getDynamicObject("costdriver").getLong("id"));
        assertEquals("2", shared.getString("allocstatus"));
        assertEquals("{201=6/60/41/42, 202=5/50/41/42, 203=5/50/41/42}", split(shared));

        DynamicObject direct = byCollect(10012L);
        assertEquals("2", direct.getString("allocstatus"));
        assertEquals("{202=4/40/41/42}", split(direct));
        assertNull(byCollect(10021L));
    }

    /** Collections of 2024-12: MU-7 imports, MU-8 has no cost record, then MU-9's adjustment is missing; the run still fails. */
    @Test
    void importFailureIsKeptAfterAMissingAdjustment() {
        AllocResult result = importForAccount11(202412L);
        assertFalse(result.isSuccess());
        assertEquals(2, result.getErrorList().size());
    }
}
