/*
 * Exercises the product cost reports on the fixture that CalcAnalRptTest loads: cost behavior,
 * cost comparison, period comparison, cost summary and unit-cost comparison. Each test builds
 * filters for org 10 and account 20, with an optional period list, and calls one service. It then
 * uses the shared helpers rows, row and num to find single rows and check amounts, differences and
 * rate strings. Further tests cover an empty comparison period, a missing cost type or calc
 * record, and a period without results, where the compared side drops to zero or the rate string
 * is empty.
 */
package kd.macc.aca.algox.report;

import static kd.macc.aca.algox.report.CalcAnalRptTest.num;
import static kd.macc.aca.algox.report.CalcAnalRptTest.row;
import static kd.macc.aca.algox.report.CalcAnalRptTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.common.ProPeriodCmpParam;

/** J23-J27 product cost reports on data/reports.json (periods 101 = 2026-01, 102 = 2026-02). */
class ProCostRptTest {

    @BeforeAll
    static void load() {
        // Reuses the other class's loader so both classes query identical data.
        CalcAnalRptTest.load();
    }

    static List<QFilter> filters(Long... periods) {
        List<QFilter> f = new ArrayList<>(Arrays.asList(new QFilter("org", "=", 10L), new QFilter("costaccount", "=", 20L)));
        // With no periods given, no period filter is added and every period in the fixture is
        // read.
        if (periods.length > 0)
            f.add(new QFilter("period", "in", Arrays.asList(periods)));
        return f;
    }

    @Test
    void costBehaviorComparesReceiptCostWithStandard() {
        // The third argument, 301, picks the standard side; the test below passes 0 and gets a
        // standard cost of 0.
        List<Row> rows = rows(new ProCostBehaviorAnalRptAlgoxService().getDataSetResult(filters(101L), false, 301L, null, null, false, null));
        assertEquals(10, rows.size());
        Row r = row(rows, "product", 61, "subelement", "S02");
        num("10", r, "storageqty");
        num("100", r, "storagecost");
        num("90", r, "standardcost");
        num("10", r, "diffcost");
        // The cost gap is 100 - 90 = 10, spread over a receipt quantity of 10, which gives a price
        // gap of 1.
        num("1", r, "diffprice");
        assertEquals("33.33%", r.getString("rate"));
        r = row(rows, "product", 62, "datatype", "sum");
        num("200", r, "storagecost");
        num("190", r, "standardcost");
        num("40", r, "price");
    }

    @Test
    void costBehaviorWithoutStandardKeepsActualCost() {
        Row r = row(rows(new ProCostBehaviorAnalRptAlgoxService().getDataSetResult(filters(101L), false, 0L, null, null, false, null)),
                "product", 61, "datatype", "sum");
        num("0", r, "standardcost");
        // With no standard, the whole actual cost becomes the difference: 300 - 0 = 300.
        num("300", r, "diffcost");
    }

    @Test
    void costCmpComparesActualWithStandard() {
        List<Row> rows = rows(new ProCostCmpAnalRptAlgoxService().getDataSetResult(filters(101L), true, true, false, 301L, false, null));
        assertEquals(6, rows.size());
        Row r = row(rows, "costobjectnumber", "CO-02", "datatype", "sum");
        num("200", r, "convamt");
        num("5", r, "convproqty");
        // cmpconvamt is a per-unit standard: 38 × 5 = 190, so alldiff = 200 - 190 = 10.
        num("38", r, "cmpconvamt");
        num("10", r, "alldiff");
        // The rate is the difference over the standard amount, 10 / 190 = 5.26%, returned as text
        // with two decimals and a percent sign.
        assertEquals("5.26%", r.getString("alldiffrate"));
        r = row(rows, "costobjectnumber", "CO-01", "subelement", "S02");
        num("100", r, "convamt");
        num("9", r, "cmpconvamt");
        assertEquals("11.11%", r.getString("alldiffrate"));
    }

    @Test
    void costCmpUnknownCalcRecordLeavesStandardEmpty() {
        // The last argument names a calc record that has no data, so the standard side stays
        // empty.
        Row r = row(rows(new ProCostCmpAnalRptAlgoxService().getDataSetResult(filters(101L), false, false, false, 301L, false, "none")),
                "product", 61);
        num("300", r, "convamt");
        num("0", r, "cmpconvamt");
        // With no standard amount, the rate is an empty string rather than 0.00%.
        assertEquals("", r.getString("alldiffrate"));
    }

    @Test
    void costCmpWithoutCostTypeLeavesStandardEmpty() {
        Row r = row(rows(new ProCostCmpAnalRptAlgoxService().getDataSetResult(filters(101L), false, false, false, 0L, false, null)),
                "product", 61);
        num("300", r, "convamt");
        num("0", r, "cmpconvamt");
    }

    /**
     * The query filter carries no period; the two compared periods come only from curPeriod (102)
     * and cmpPeriod.
     */
    static ProPeriodCmpParam periodParam(long cmpPeriod) {
        ProPeriodCmpParam p = new ProPeriodCmpParam();
        p.setQueryFilter(filters());
        p.setCurPeriod(102L);
        p.setCmpPeriod(cmpPeriod);
        p.setIsElementDetail(true);
        return p;
    }

    @Test
    void periodCmpGivesDifferenceAndRate() {
        List<Row> rows = rows(new ProPeriodCostCmpAnalRptAlgoxService().getDataSetResult(periodParam(101L)));
        assertEquals(6, rows.size());
        Row r = row(rows, "product", 61, "type", "finalResult");
        num("32", r, "curcomunitcost");
        num("30", r, "cmpcomunitcost");
        num("2", r, "cmpdiff");
        // The unit-cost gap is 32 - 30 = 2, and the rate is 2 / 30 = 6.67%, measured against the
        // comparison period.
        assertEquals("6.67%", r.getString("diffrate"));
        r = row(rows, "product", 62, "subelement", "S01");
        num("16", r, "curprice");
        num("15", r, "cmpprice");
        // 16 against 15 gives a difference of 1, and 1 / 15 = 6.67%.
        assertEquals("6.67%", r.getString("diffrate"));
    }

    @Test
    void periodCmpWithEmptyPeriodGivesNoRate() {
        // Period 103 has no results, so the comparison side is 0.
        Row r = row(rows(new ProPeriodCostCmpAnalRptAlgoxService().getDataSetResult(periodParam(103L))), "product", 62, "type", "finalResult");
        num("42", r, "curcomunitcost");
        num("0", r, "cmpcomunitcost");
        // With a zero comparison cost, the rate stays an empty string.
        assertEquals("", r.getString("diffrate"));
    }

    /**
     * rangeKeys is ordered, and each key becomes a column named range plus the key, here range81
     * and range82.
     */
    static Map<String, Object> sumParams() {
        Map<String, Object> m = new HashMap<>();
        m.put("onlyMaterialType", false);
        m.put("viewsubitem", false);
        m.put("reportcontent", "A");
        m.put("elementlevel", "A");
        m.put("rangeKeys", new LinkedHashSet<>(Arrays.asList(81L, 82L)));
        m.put("level", 0);
        return m;
    }

    @Test
    void sumCostGivesSubtotalsAndTotal() {
        // No period filter is set, so both months come back, with per-period subtotal rows and a
        // grand total: 11 rows in all.
        List<Row> rows = rows(new ProSumCostQueryRptAlgoxService().getDataSetResult(filters(), null, null, sumParams()));
        assertEquals(11, rows.size());
        Row r = row(rows, "periodid", 102, "costcenternum", "CC01", "material", 61);
        num("12", r, "baseqty");
        num("384", r, "amount");
        // The range columns split the amount: 264 + 120 = 384.
        num("264", r, "range81");
        num("120", r, "range82");
        r = row(rows, "period", "2026-02小计");
        num("552", r, "amount");
        num("392", r, "range81");
        r = row(rows, "period", "合计");
        num("31", r, "baseqty");
        num("1052", r, "amount");
        // The total amount splits as 742 + 310 = 1052 across the ranges, and the price is 1052 /
        // 31 = 33.935483871.
        num("33.935483871", r, "price");
        num("742", r, "range81");
        num("310", r, "range82");
    }

    @Test
    void sumCostAtGroupLevelCountsEachProductOnce() {
        Map<String, Object> m = sumParams();
        m.put("onlyMaterialType", true);
        // Level 1 groups results under material group 70 of the given group standard. The totals
        // must match the ungrouped run (31 and 1052), so no product is counted twice.
        m.put("level", 1);
        m.put("orgId", 10L);
        DynamicObjectCollection groups = new DynamicObjectCollection();
        groups.add(BusinessDataServiceHelper.loadSingle(70L, "bd_materialgroup"));
        Row r = row(rows(new ProSumCostQueryRptAlgoxService().getDataSetResult(filters(),
                BusinessDataServiceHelper.loadSingle(730148448254487552L, "bd_materialgroupstandard"), groups, m)), "period", "合计");
        num("31", r, "baseqty");
        num("1052", r, "amount");
    }

    @Test
    void sumCostForPeriodWithoutResultsIsEmpty() {
        // For period 103, the result is empty, including subtotal and total rows.
        List<QFilter> f = filters(103L);
        assertTrue(rows(new ProSumCostQueryRptAlgoxService().getDataSetResult(f, null, null, sumParams())).isEmpty());
    }

    static List<Row> unitCost(long cmpPeriod) {
        Map<String, Object> m = new HashMap<>();
        m.put("baseFilter", filters(102L));
        m.put("cmpFilter", filters(cmpPeriod));
        m.put("isShowSubElement", false);
        m.put("isShowMaterialDetail", false);
        m.put("onlyMaterialType", false);
        Map<String, String> columns = new LinkedHashMap<>();
        // The columns map starts empty and is filled by the service. The key "P-01 / Pump" maps to
        // the code P001, which becomes the suffix of the costP001, countP001 and cmpcountP001
        // columns.
        List<Row> rows = rows(new ProUnitCostComRptAlgoxService().getDataSetResult(null, null, columns, m, null));
        assertEquals("P001", columns.get("P-01 / Pump"));
        return rows;
    }

    @Test
    void unitCostComparesTwoFilters() {
        List<Row> rows = unitCost(101L);
        assertEquals(4, rows.size());
        Row r = row(rows, "elemumber", "E02");
        num("160", r, "convamt");
        num("150", r, "cmpconvamt");
        num("10", r, "unitcost");
        num("10", r, "costP001");
        num("5", r, "countP001");
        r = row(rows, "elemumber", "合计");
        // The base side is period 102, and its total of 552 equals the 2026-02 subtotal amount in
        // the cost summary test.
        num("552", r, "totalcost");
        num("34.5", r, "unitcost");
        num("33.3333333333", r, "cmpunitcost");
        r = row(rows, "elemname", "完工产量");
        // The finished-quantity row compares 12 units in the base period with 10 in the comparison
        // period.
        num("12", r, "countP001");
        num("10", r, "cmpcountP001");
    }

    @Test
    void unitCostFinishedQuantityRowFollowsTotal() {
        List<Row> rows = unitCost(101L);
        // The finished-quantity row comes after the total row, as the last row of the result.
        assertEquals("完工产量", rows.get(rows.size() - 1).getString("elemname"));
    }

    @Test
    void unitCostWithEmptyComparisonKeepsBaseSide() {
        Row r = row(unitCost(103L), "elemumber", "E01");
        // An empty comparison period zeroes only the comparison columns; the base amount of 392 is
        // unchanged.
        num("392", r, "convamt");
        num("0", r, "cmpconvamt");
        num("0", r, "cmpunitcost");
    }
}
