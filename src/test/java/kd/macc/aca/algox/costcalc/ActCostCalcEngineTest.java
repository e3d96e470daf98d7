package kd.macc.aca.algox.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcResult;

/**
 * J2 on data/j2.json: steel (501) makes the frame (cost object 601), the frame goes into the bicycle (602) with opening WIP,
 * and an unconfirmed shared steel bill of the assembly shop goes to the bicycle by a fixed-share driver.
 */
class ActCostCalcEngineTest {

    @BeforeAll
    static void load() {
        OrmData.load("src/test/resources/data/j2.json");
    }

    private static ActCostCalcResult run(String json) {
        return new ActCostCalcEngine().actCostCalc(ActCostCalcArgs.fromJSONString(json), ActCalcTaskType.PeriodEndCalc, 160L);
    }

    /** costobject@subelement -> {opening, input, completed, ending} of period 202, summed over the input materials (subelement 0: the total row). */
    private static Map<String, BigDecimal[]> results() {
        Map<String, BigDecimal[]> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("aca_calcresult", "costobject,entryentity.type type,"
                + "entryentity.subelement se,entryentity.pdstartamount s,entryentity.pdcurramount c,"
                + "entryentity.currcomamount f,entryentity.pdendamount e", new QFilter("period", "=", 202L).toArray())) {
            String key = row.getLong("costobject") + "@" + ("finalResult".equals(row.getString("type")) ? 0L : row.getLong("se"));
            BigDecimal[] sum = map.computeIfAbsent(key, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            String[] columns = {"s", "c", "f", "e"};
            for (int i = 0; i < 4; i++) {
                sum[i] = sum[i].add(row.getBigDecimal(columns[i]));
            }
        }
        return map;
    }

    private static void assertCost(Map<String, BigDecimal[]> map, String key, int opening, int input, int completed, int ending) {
        BigDecimal[] v = map.get(key);
        int[] want = {opening, input, completed, ending};
        for (int i = 0; i < 4; i++) {
            assertEquals(0, BigDecimal.valueOf(want[i]).compareTo(v[i]), key + " column " + i);
        }
        assertEquals(0, v[0].add(v[1]).subtract(v[3]).compareTo(v[2]), key);
    }

    @Test
    void costsBothLevelsAndCarriesTheFrameIntoTheBicycle() {
        ActCostCalcResult result = run("{\"costaccount\":140,\"calc\":true,\"allinvmatcalout\":true,"
                + "\"importfacttransfer\":true,\"calccmpanal\":true}");
        assertTrue(result.isAllSuccess());
        Map<String, BigDecimal[]> map = results();
        assertCost(map, "601@411", 0, 1000, 1000, 0);
        assertCost(map, "601@412", 0, 200, 200, 0);
        assertCost(map, "601@0", 0, 1200, 1200, 0);
        // the frame's 1200 and the shared steel bill's 200 (allocated and confirmed during costing) enter the
        // bicycle; 8 done, 2 left in process: 0.8 of opening plus input
        assertCost(map, "602@411", 240, 1400, 1312, 328);
        // overhead by the equivalent 0.5 entered for the shop and sub-element (not the shop's 1): 8/9
        assertCost(map, "602@412", 60, 300, 320, 40);
        assertCost(map, "602@0", 300, 1700, 1632, 368);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(result.getTaskRecordId(), "sca_taskrecord");
        assertEquals(100, record.getInt("progress"));
        assertEquals("4", record.getString("status"));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(result.getCalcReportId(), "aca_calcreport");
        assertEquals(100, report.getInt("progress"));
        assertTrue(report.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(e -> "生成完工成本结转单".equals(e.getString("item")) && "4".equals(e.getString("result"))));
    }

    @Test
    void ignoresEquivalentsOfALaterPeriod() {
        // January's coefficient 1 for the same shop and sub-element is already entered; December keeps its 0.5
        OrmData.save(Map.of("bd_period", List.of(Map.of("id", 203, "name", "2027-01", "begindate", "2027-01-01",
                "enddate", "2027-01-31 23:59:59")), "aca_equivalent", List.of(Map.of("id", 656, "billno", "EQ-2027-01",
                "org", 100, "costaccount", 140, "period", 203, "entryentity", List.of(Map.of("costcenter", 302,
                "totalvalen", 1, "entryentitydetail", List.of(Map.of("element", 402, "subelement", 412, "detailvalen", 1))))))));
        try {
            assertTrue(run("{\"costaccount\":140,\"calc\":true,\"allinvmatcalout\":true}").isAllSuccess());
            // 8/9 as with December's 0.5 alone; January's 1 would give 8/10: 288 completed, 72 ending
            assertCost(results(), "602@412", 60, 300, 320, 40);
        } finally {
            DeleteServiceHelper.delete("aca_equivalent", new QFilter("id", "=", 656L).toArray());
            DeleteServiceHelper.delete("bd_period", new QFilter("id", "=", 203L).toArray());
        }
    }

    @Test
    void rebuildsTheElementSplitOfAnAllocationWithoutQtyOrBase() {
        // an adjustment of 50 (30 on 411, 20 on 412) issued with qty 0, split by hand 25/25 with no allocation base
        List<Map<String, Object>> split = List.of(Map.of("element", 401, "subelement", 411, "standardamt", 15),
                Map.of("element", 402, "subelement", 412, "standardamt", 10));
        OrmData.save(Map.of("cal_costadjust_subentity", List.of(Map.of("id", 9901, "calorg", 100, "costaccount", 140,
                "billstatus", "C", "entryentity", List.of(Map.of("id", 99011, "material", 501, "adjustamt", 50,
                "subentryentity", List.of(Map.of("costelement", 401, "costsubelement", 411, "sub_adjustamt", 30),
                Map.of("costelement", 402, "costsubelement", 412, "sub_adjustamt", 20)))))),
                "aca_matusecollect", List.of(Map.of("id", 691, "org", 100, "appnum", "aca", "sourcebillid", 9901,
                "srcbilltype", "cal_costadjust_subentity", "billstatus", "C", "entryentity", List.of(Map.of("id", 6911,
                "material", 501, "qty", 0, "sourcebillentryid", 99011)))),
                "aca_matalloc", List.of(Map.of("id", 791, "org", 100, "appnum", "aca", "material", 501, "costaccount", 140,
                "period", 202, "matcollect", 6911, "useqty", 0, "useamount", 50, "entryentity", List.of(
                Map.of("costobejctentry", 601, "qty", 0, "amount", 25, "allocvalue", 0, "subentryentity", split),
                Map.of("costobejctentry", 602, "qty", 0, "amount", 25, "allocvalue", 0, "subentryentity", split))))));
        try {
            ActCostCalcArgs args = new ActCostCalcArgs();
            args.setCostAccountId(140L);
            args.setPeriodId(202L);
            args.setCalbyCostElement(true);
            args.setAmtScale(2);
            args.setPriceScale(4);
            ActCalcHelper.batchDealMatAlloc(args, List.of(6911L), 1, 1);
            for (DynamicObject entry : BusinessDataServiceHelper.loadSingle(791L, "aca_matalloc")
                    .getDynamicObjectCollection("entryentity")) {
                Map<Long, BigDecimal> amounts = new HashMap<>();
                entry.getDynamicObjectCollection("subentryentity").forEach(
                        sub -> amounts.put(sub.getLong("subelement"), sub.getBigDecimal("standardamt")));
                assertEquals(0, new BigDecimal(15).compareTo(amounts.getOrDefault(411L, BigDecimal.ZERO)));
                assertEquals(0, new BigDecimal(10).compareTo(amounts.getOrDefault(412L, BigDecimal.ZERO)));
            }
        } finally {
            DeleteServiceHelper.delete("aca_matalloc", new QFilter("id", "=", 791L).toArray());
            DeleteServiceHelper.delete("aca_matusecollect", new QFilter("id", "=", 691L).toArray());
            DeleteServiceHelper.delete("cal_costadjust_subentity", new QFilter("id", "=", 9901L).toArray());
        }
    }

    @Test
    void noCostAccountFailsAndCostsNothing() {
        int before = results().size();
        int reports = QueryServiceHelper.query("aca_calcreport", "id", new QFilter[0]).size();
        ActCostCalcResult result = run("{\"calc\":true,\"allinvmatcalout\":true}");
        assertFalse(result.isAllSuccess());
        assertEquals("3", result.getCalcStatus());
        assertEquals(before, results().size());
        assertEquals(reports, QueryServiceHelper.query("aca_calcreport", "id", new QFilter[0]).size());
        DynamicObject record = BusinessDataServiceHelper.loadSingle(result.getTaskRecordId(), "sca_taskrecord");
        assertEquals("3", record.getString("status"));
        assertTrue(record.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(e -> e.getString("detail").contains("执行成本计算时，请传入成本账簿参数值。")));
    }

    /**
     * By-products on data/j2-side.json, loaded on top of j2.json: the offcut (8603) is the only completion of the frame
     * order (8601) and takes 3 x 1.67 = 5.01 from two material rows of 1000 each; the shavings (8605) complete 0.5 at
     * 500 + 100 beside 10 forks (8604) that cost 600 in all.
     */
    @Test
    void deductsByProductsAtPriceTimesQuantity() {
        OrmData.load("src/test/resources/data/j2-side.json");
        ActCostCalcResult result = run("{\"costaccount\":8140,\"calc\":true,\"allinvmatcalout\":true,\"negaunitpricedeal\":true}");
        assertTrue(result.isAllSuccess());
        Map<String, BigDecimal[]> map = results();
        // 2.505 twice rounds to 2.51 twice; the -0.01 left over is put back on the frame's work in process, which the
        // offcut was taken from, not on a completion the frame does not have
        BigDecimal[] frame = map.get("8601@411");
        assertEquals(0, new BigDecimal("5.01").compareTo(frame[2]));
        assertEquals(0, new BigDecimal("1994.99").compareTo(frame[3]));
        // the shavings take 0.5 x 600 = 300 and the forks keep 300: no negative unit price, nothing held in process
        assertCost(map, "8604@0", 0, 600, 600, 0);
    }
}
