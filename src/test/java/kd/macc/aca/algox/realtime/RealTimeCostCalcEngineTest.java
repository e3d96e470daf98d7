package kd.macc.aca.algox.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Real-time costing (J3) on data/j3.json: P1 (601) and P2 (602) completed 10 and 4 in December 2026. */
class RealTimeCostCalcEngineTest {
    private static final String ARGS = "{\"orgId\":\"100\",\"costAccountId\":\"30\",\"type\":\"1\","
            + "\"startDate\":\"2026-12-01 00:00:00\",\"endDate\":\"2026-12-31 23:59:59\"}";

    @BeforeAll
    static void load() {
        OrmData.load("src/test/resources/data/j3.json");
    }

    /** Runs J3 with the real-time parameter 45 audited ("C") or not ("A"); both tests share one database. */
    private static RealTimeCostCalcResult run(String paramStatus) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(45L, "aca_realtimeparam", "id,billstatus");
        param.set("billstatus", paramStatus);
        SaveServiceHelper.update(param);
        return new RealTimeCostCalcEngine().actRealTimeCalc(RealTimeCostCalcArgs.fromJSONString(ARGS));
    }

    private static String logStatus(Long logId) {
        return QueryServiceHelper.queryOne("aca_realtimecalclog", "billstatus", new QFilter("id", "=", logId).toArray())
                .getString("billstatus");
    }

    /** Column v by column k of the select, amounts as plain text. */
    private static Map<Long, String> values(String entity, String select, QFilter f) {
        Map<Long, String> m = new TreeMap<>();
        for (DynamicObject o : QueryServiceHelper.query(entity, select, f.toArray()))
            m.put(o.getLong("k"), o.getBigDecimal("v").stripTrailingZeros().toPlainString());
        return m;
    }

    @Test
    void costsEachCompletionFromIssuesAndFeeRates() {
        RealTimeCostCalcResult r = run("C");
        assertTrue(r.isAllSuccess());
        assertEquals(2, r.getSuccessSize());
        assertEquals("B", logStatus(r.getCalcLogId()));
        // issue costs written back from the cost records: 20 x 10 and 8 x 10
        assertEquals(Map.of(851L, "200", 852L, "80"), values("aca_matalloc", "id k,entryentity.amount v",
                new QFilter("id", "in", new Long[]{851L, 852L})));
        // planned fee = completed qty x rate: 10 x 5 and 4 x 7.5
        assertEquals(Map.of(601L, "50", 602L, "30"), values("aca_mfgplanfeeresult", "costobject k,amount v",
                new QFilter("org", "=", 100L)));
        // each cost object's final result: completed qty and its cost (material + fee)
        QFilter fin = new QFilter("entryentity.type", "=", "finalResult");
        assertEquals(Map.of(601L, "10", 602L, "4"), values("aca_realtimecalcresult",
                "costobject k,entryentity.currcomqty v", fin));
        assertEquals(Map.of(601L, "250", 602L, "110"), values("aca_realtimecalcresult",
                "costobject k,entryentity.currcomamount v", fin));
        // the inventory entries of P2 by sub-element (material, overhead)
        assertEquals(Map.of(71L, "80", 72L, "30"), values("aca_realtimecalcresult",
                "inventoryentryentity.inventorysubelement k,inventoryentryentity.inventoryamount v",
                new QFilter("costobject", "=", 602L)));
        // unit cost = cost / completed qty, written onto the completions' cost records
        assertEquals(Map.of(9011L, "25", 9012L, "27.5"), values("cal_costrecord_subentity",
                "entry.bizbillentryid k,entry.unitactualcost v", new QFilter("bizbillid", "in", new Long[]{9001L, 9002L})));
    }

    @Test
    void secondRunInThePeriodCostsNothingTwice() {
        run("C");
        assertTrue(run("C").isAllSuccess());
        // the period's final results and fees stay those of the first run
        QFilter fin = new QFilter("entryentity.type", "=", "finalResult");
        assertEquals(Map.of(601L, "250", 602L, "110"), values("aca_realtimecalcresult",
                "costobject k,entryentity.currcomamount v", fin));
        assertEquals(2, QueryServiceHelper.query("aca_mfgplanfeeresult", "id", new QFilter("org", "=", 100L).toArray()).size());
    }

    @Test
    void noAuditedParameterFailsAndLogStaysOpen() {
        RealTimeCostCalcResult r = run("A");
        assertFalse(r.isAllSuccess());
        assertEquals("实时成本计算报错：当前核算组织Plant A及上级组织均未找到已审核的实时成本参数设置。", r.getErrorTip());
        assertEquals("A", logStatus(r.getCalcLogId()));
    }

    @Test
    void resourceModeChargesConvertedHoursTimesEachResourceRate() {
        // Plant B (110) has the fee calc type "R": rate 2 for resource 981 in cost centre 51, rate 3 for
        // resource 982 at org level. Hours by workhour code: 1.5 (10) -> 90, 90 (8) -> 1.5, 4 (9) stays 4.
        // Plant B has no WIP allocation standard, so only its fees are checked.
        new RealTimeCostCalcEngine().actRealTimeCalc(RealTimeCostCalcArgs.fromJSONString(
                ARGS.replace("\"100\"", "\"110\"").replace("\"30\"", "\"31\"")));
        List<String> fees = QueryServiceHelper.query("aca_mfgplanfeeresult", "costobject,resource,costcenter,amount",
                new QFilter("org", "=", 110L).toArray()).stream().map(o -> o.getLong("costobject") + " "
                        + o.getLong("resource") + " " + o.getLong("costcenter") + " "
                        + o.getBigDecimal("amount").stripTrailingZeros().toPlainString()).sorted().toList();
        // 90 x 2, 1.5 x 3 and 4 x 3
        assertEquals(List.of("603 981 51 180", "603 982 51 4.5", "604 982 51 12"), fees);
    }

    /** Plant C (120), November 2026: main 605 (FO-5 10 units on 5 Nov, FO-7 5 units on 7 Nov) with by-product 606 (group 92). */
    private static final String PLANT_C = "{\"orgId\":\"120\",\"costAccountId\":\"32\",\"type\":\"1\","
            + "\"startDate\":\"2026-11-01 00:00:00\",\"endDate\":\"2026-11-30 23:59:59\"}";

    /** Removes Plant C's results so the other tests see only their own plants. */
    private static void clearPlantC() {
        DeleteServiceHelper.delete("aca_realtimecalcresult", new QFilter("org", "=", 120L).toArray());
        DeleteServiceHelper.delete("aca_mfgplanfeeresult", new QFilter("org", "=", 120L).toArray());
    }

    @Test
    void automaticRunAfterOneStartedOnThePeriodsLastDayCollectsFromThatDay() {
        // The last successful automatic run (log 49) started 30 Nov 10:00, so this run covers 30 Nov
        // only; the completions of 5 and 7 Nov are not collected again.
        try {
            RealTimeCostCalcResult r = new RealTimeCostCalcEngine().actRealTimeCalc(RealTimeCostCalcArgs.fromJSONString(
                    "{\"orgId\":\"120\",\"costAccountId\":\"32\",\"type\":\"0\"}"));
            assertEquals("本次计算范围内未找到符合条件的成本核算对象。", r.getErrorTip());
        } finally {
            clearPlantC();
        }
    }

    @Test
    void laterRunKeepsOneFinalRowPerCostObjectOfTheGroup() {
        try {
            // first run up to 6 Nov, then the whole month adds FO-7
            assertTrue(new RealTimeCostCalcEngine().actRealTimeCalc(RealTimeCostCalcArgs.fromJSONString(
                    PLANT_C.replace("2026-11-30", "2026-11-06"))).isAllSuccess());
            assertTrue(new RealTimeCostCalcEngine().actRealTimeCalc(RealTimeCostCalcArgs.fromJSONString(PLANT_C)).isAllSuccess());
            // 605: 10 x 5 + by-product fee 2 x 7.5, then FO-7 5 x 5; the by-product 606 carries no cost
            List<String> finals = QueryServiceHelper.query("aca_realtimecalcresult",
                    "entryentity.relacostobject k,entryentity.currcomamount v", new QFilter[]{new QFilter("costobject", "=", 605L),
                            new QFilter("entryentity.type", "=", "finalResult")}).stream()
                    .map(o -> o.getLong("k") + " " + o.getBigDecimal("v").stripTrailingZeros().toPlainString()).sorted().toList();
            assertEquals(List.of("605 90", "606 0"), finals);
        } finally {
            clearPlantC();
        }
    }
}
