/*
 * Checks the material-fee and manufacturing-fee analysis services against one shared fixture. Each
 * service compares allocated quantities and amounts with calculated ones. The helpers build the
 * org 10 / account 20 base filter and drain the returned DataSet into a list. They also find the
 * single row whose columns hold the given values and compare decimals by numeric value. The tests
 * check detail lines, cost-center subtotals, per-period totals and their differences, and that ids
 * without data give no rows at all.
 */
package kd.macc.aca.algox.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.impl.OrmData;
import kd.bos.orm.query.QFilter;
import kd.macc.aca.algox.common.MatCalcParam;

/** J21 material-fee and J22 manufacturing-fee reconciliation (allocation vs calc result) on data/reports.json. */
class CalcAnalRptTest {

    /**
     * Runs once before any test; ProCostRptTest calls this same method, so both classes read the
     * same fixture.
     */
    @BeforeAll
    static void load() {
        OrmData.load("src/test/resources/data/reports.json");
    }

    /**
     * The base filter list is a fresh ArrayList rather than a fixed-size Arrays.asList view, so it
     * can still be changed after it is handed to the service.
     */
    static MatCalcParam param(Long... periods) {
        MatCalcParam p = new MatCalcParam();
        p.setBaseFilter(new ArrayList<>(Arrays.asList(new QFilter("org", "=", 10L), new QFilter("costaccount", "=", 20L),
                new QFilter("period", "in", Arrays.asList(periods)))));
        return p;
    }

    /**
     * Drains the DataSet into a list once, so a test can search the same rows several times.
     */
    static List<Row> rows(DataSet ds) {
        List<Row> rows = new ArrayList<>();
        ds.forEach(rows::add);
        return rows;
    }

    /** The only row whose columns hold the given values (compared as text). */
    static Row row(List<Row> rows, Object... kv) {
        List<Row> hit = new ArrayList<>();
        for (Row r : rows) {
            // The kv array holds name/value pairs, so an odd count reads past its end and throws.
            // Both sides go through String.valueOf, so an Integer 101 matches a Long 101, and a
            // missing value only matches the text "null".
            boolean ok = true;
            for (int i = 0; i < kv.length; i += 2)
                ok &= String.valueOf(kv[i + 1]).equals(String.valueOf(r.get((String) kv[i])));
            if (ok)
                hit.add(r);
        }
        // Zero matches or several matches fail here, with the searched pairs as the message, so a
        // duplicated key in the fixture shows up at once.
        assertEquals(1, hit.size(), Arrays.toString(kv));
        return hit.get(0);
    }

    /**
     * compareTo ignores scale, so "10" equals 10.00. A null column makes compareTo throw
     * NullPointerException instead of failing the assertion.
     */
    static void num(String expected, Row r, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(r.getBigDecimal(field)), field + "=" + r.get(field));
    }

    @Test
    void matCalcAnalComparesAllocationWithCalcResult() {
        MatCalcParam p = param(101L, 102L);
        p.setShowMatDetail(true);
        List<Row> rows = rows(new MatCalcAnalRptAlgoxService().getDataSetResult(p));
        // With material detail on, the two periods give 14 rows, counting detail, cost-center
        // subtotal and period total rows.
        assertEquals(14, rows.size());
        // Jan: CO-02 allocated 10 R-02 for 140, calculated 150.
        Row r = row(rows, "periodid", 101, "costobjectnumber", "CO-02", "matnumber", "R-02");
        num("10", r, "qty");
        num("140", r, "amount");
        num("150", r, "pdcurramount");
        // The difference is allocated minus calculated: 140 - 150 = -10.
        num("-10", r, "amountdiff");
        num("-10", row(rows, "periodid", 101, "costcenternum", "CC02", "costcentername", "成本中心合计"), "amountdiff");
        // Feb: CO-02 has no allocation but a calc result of 8 for 128.
        r = row(rows, "periodid", 102, "periodname", "总合计");
        num("24", r, "qty");
        num("264", r, "amount");
        num("32", r, "pdcurrqty");
        num("392", r, "pdcurramount");
        // 24 - 32 = -8 and 264 - 392 = -128, so the February gap is exactly CO-02's unallocated
        // calc line of 8 for 128.
        num("-8", r, "qtydiff");
        num("-128", r, "amountdiff");
        r = row(rows, "periodid", 101, "periodname", "总合计");
        // The January total gap is 340 - 350 = -10, the same as CO-02's R-02 line.
        num("340", r, "amount");
        num("350", r, "pdcurramount");
    }

    @Test
    void matCalcAnalUnknownCostObjectGivesEmptyResult() {
        MatCalcParam p = param(101L);
        p.setCostObjectIds(Collections.singletonList(999L));
        // A cost-object id without data removes every row, including the subtotal and total rows.
        assertTrue(rows(new MatCalcAnalRptAlgoxService().getDataSetResult(p)).isEmpty());
    }

    @Test
    void matCalcAnalKeepsCalcLineWithAmountOnly() {
        // Account 21: one calc line of R-01 with amount 5 and no quantity, and no allocation.
        MatCalcParam p = new MatCalcParam();
        p.setBaseFilter(new ArrayList<>(Arrays.asList(new QFilter("org", "=", 10L), new QFilter("costaccount", "=", 21L),
                new QFilter("period", "=", 102L))));
        p.setShowMatDetail(true);
        p.setOnlyShowDiff(true);
        // With onlyShowDiff on, a line that has an amount but no quantity or allocation still
        // appears, giving 0 - 5 = -5.
        num("-5", row(rows(new MatCalcAnalRptAlgoxService().getDataSetResult(p)), "matnumber", "R-01"), "amountdiff");
    }

    @Test
    void mfgcoCalcAnalComparesFeeAllocationWithCalcResult() {
        MatCalcParam p = param(101L);
        p.setShowSubelement(true);
        List<Row> rows = rows(new MfgcoCalcAnalRptAlgoxService().getDataSetResult(p));
        // At subelement level, period 101 gives 7 rows.
        assertEquals(7, rows.size());
        Row r = row(rows, "costobjectnumber", "CO-02", "subelementnumber", "S02");
        assertEquals("E02", r.getString("elementnumber"));
        num("60", r, "allocamt");
        num("50", r, "pdcurramount");
        // Same sign as the material report, allocated minus calculated: 60 - 50 = 10.
        num("10", r, "amountdiff");
        num("0", row(rows, "costobjectnumber", "CO-01", "subelementnumber", "S02"), "amountdiff");
        r = row(rows, "periodname", "总合计");
        num("160", r, "allocamt");
        num("150", r, "pdcurramount");
        // The total gap is 160 - 150 = 10, which equals the CO-02 S02 line, while the CO-01 S02
        // line nets to 0.
        num("10", r, "amountdiff");
    }

    @Test
    void mfgcoCalcAnalUnusedCostCenterGivesEmptyResult() {
        MatCalcParam p = param(101L);
        p.setCostCenterId(999L);
        assertTrue(rows(new MfgcoCalcAnalRptAlgoxService().getDataSetResult(p)).isEmpty());
    }
}
