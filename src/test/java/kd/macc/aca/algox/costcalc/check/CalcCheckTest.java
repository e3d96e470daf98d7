package kd.macc.aca.algox.costcalc.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcResult;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckRunner;
import kd.macc.cad.common.check.SingleCalcCheckContext;

/**
 * The ten period-end check items (J11-J20) alone through CalcCheckRunner, and the check task (J1) through the
 * period-end engine, on data/j1.json: org 1 (account 11) fails every item, org 2 (account 21) passes them all.
 */
class CalcCheckTest {

    @BeforeAll
    static void load() {
        OrmData.load("src/test/resources/data/j1.json");
    }

    /** Runs one item for org 1 (account 11) or org 2 (account 21), period 2026-01. */
    private static SingleCalcCheckContext run(Class<?> item, long org) throws Exception {
        CalcCheckContext c = new CalcCheckContext();
        c.setOrgId(org);
        c.setCostAccountId(org * 10 + 1);
        c.setPeriodId(202601L);
        c.setPeriodStartDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01"));
        c.setPeriodEndDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-31 23:59:59"));
        c.setAppNum("aca");
        // the material-issue relations the period-end task hands to the nested-material check
        QFilter f = new QFilter("org", "=", org);
        f.and("allocstatus", "=", "2");
        c.getParams().put("CacheMatallocDataSet", QueryServiceHelper.queryDataSet("j1", "aca_matalloc",
                "material.id submaterial,material.number submaterialnumber,entryentity.costobejctentry.material material,"
                        + "entryentity.costobejctentry.material.number materialnumber", f.toArray(), null));
        return CalcCheckRunner.run(item.getName(), c);
    }

    /** Details of a failed item as "costcenter:text"; the clean org must pass with none. */
    private static List<String> fails(Class<?> item, String summary) throws Exception {
        SingleCalcCheckContext clean = run(item, 2L);
        assertTrue(clean.isPass());
        assertNull(clean.getCheckResult());
        SingleCalcCheckContext r = run(item, 1L);
        assertFalse(r.isPass());
        assertEquals(summary, r.getCheckResult());
        return r.getCheckDetailResult().stream().map(d -> d.getCostCenter() + ":" + d.getCheckDetailResult())
                .collect(Collectors.toList());
    }

    // --- material issue relations

    @Test
    void nestedMaterialIssueLoop() throws Exception {
        assertEquals(List.of("0:物料“M-B->M-A->M-B”存在循环领用。",
                "0:领料关系【M-B->M-A】对应的单据数为【1】张，单据号【MA-A1】。",
                "0:领料关系【M-A->M-B】对应的单据数为【1】张，单据号【MA-A2】。"),
                fails(NestMatCheckAction.class, "“1”条领料关系存在循环领用，请检查。"));
    }

    // --- WIP allocation standards

    @Test
    void allocationValueOutsideZeroToOne() throws Exception {
        assertEquals(List.of("101:成本动因【D1/Hours】对应成本中心的分配标准值不在[0,1]之间。"),
                fails(InproallocstdValCheckAction.class, "在产品分配标准计算方式为“比例”，0≤分配标准值在≤1。"));
    }

    @Test
    void customDriverWithoutValue() throws Exception {
        assertEquals(List.of("102:成本动因“D2/Weight”不包含此成本中心的分配标准值。"),
                fails(InproallocNotHasValCheckAction.class, "在产品分配标准为自定义时，成本中心对应的成本动因需要有分配标准值。"));
    }

    @Test
    void allocationStandardMissing() throws Exception {
        assertEquals(List.of(), fails(ProductStdCheckAction.class,
                "当前核算组织和成本账簿下，成本中心【Painting A3】“在产品分配标准”未设置，请设置“在产品分配标准”。"));
    }

    // --- total input of completed cost objects

    @Test
    void totalInputEqualsZero() throws Exception {
        assertEquals(List.of("101:成本核算对象“CO-P1”总投入费用等于0，本期完工成本可能存在异常。"),
                fails(CostObjectAllFeeEqlZeroCheckAction.class, "1个成本核算对象的总投入费用等于0。"));
    }

    @Test
    void totalInputBelowZero() throws Exception {
        assertEquals(List.of("102:成本核算对象“CO-P2”总投入费用小于0，本期完工成本可能存在异常。"),
                fails(CostObjectAllFeeCheckAction.class, "1个成本核算对象的总投入费用小于0。"));
    }

    // --- bills of the period

    @Test
    void openingWipAdjustmentNotAudited() throws Exception {
        assertEquals(List.of("101:单据“WA-S1”没有审核。"), fails(WIPAdjustBillAuditCheckAction.class, "1张单据没有审核。"));
    }

    @Test
    void periodEndWipAdjustmentNotAudited() throws Exception {
        assertEquals(List.of("102:单据“WA-E1”没有审核。"),
                fails(WIPPeriodEndAdjustBillAuditCheckAction.class, "“1”张单据没有审核，请检查。"));
    }

    @Test
    void vouchersAlreadyMade() throws Exception {
        assertEquals(List.of("0:单据“IN-9001”已生成凭证，计算的产品入库成本与单据上金额不一致时，会生成成本调整单，建议产品入库单在完成成本计算之后再生成凭证。",
                "0:单据“FT-A1”已生成凭证，会影响期末成本计算结果，建议删除该完工成本结转凭证。"),
                fails(FinishHasVoucherCheckAction.class, "2张单据已生成凭证，请检查。"));
    }

    @Test
    void byProductWithoutMainProduct() throws Exception {
        assertEquals(List.of("0:当期副产品:M-S1存在完工入库,没有主产品M-MAIN1的完工入库，会导致产品入库成本计算错误。"),
                fails(SideInButMainProdutNotInCheckAction.class, "当期存在完工入库的联/副产品，没有完工入库的主产品，会导致产品入库成本计算错误。"));
    }

    // --- org 3 (account 31): faults found in review

    /** The result of an item for org 3 as "pass:summary", then its details as "costcenter:text". */
    private static List<String> org3(Class<?> item) throws Exception {
        SingleCalcCheckContext r = run(item, 3L);
        return Stream.concat(Stream.of(r.isPass() + ":" + r.getCheckResult()),
                r.getCheckDetailResult().stream().map(d -> d.getCostCenter() + ":" + d.getCheckDetailResult()))
                .collect(Collectors.toList());
    }

    @Test
    void costObjectNameWithAt() throws Exception {
        // CO-N1 "Nut @ 5" has input -5, CO-N2 "Bolt @ M6" none; each is reported under its own centre
        assertEquals(List.of("false:1个成本核算对象的总投入费用小于0。", "131:成本核算对象“CO-N1”总投入费用小于0，本期完工成本可能存在异常。"),
                org3(CostObjectAllFeeCheckAction.class));
        assertEquals(List.of("false:1个成本核算对象的总投入费用等于0。", "132:成本核算对象“CO-N2”总投入费用等于0，本期完工成本可能存在异常。"),
                org3(CostObjectAllFeeEqlZeroCheckAction.class));
    }

    @Test
    void transferBillVoucherWithoutCollectedReceipts() throws Exception {
        // FR-C1 has no source bill, so no receipt is collected; FT-C1's voucher must still be reported
        assertEquals(List.of("false:1张单据已生成凭证，请检查。", "0:单据“FT-C1”已生成凭证，会影响期末成本计算结果，建议删除该完工成本结转凭证。"),
                org3(FinishHasVoucherCheckAction.class));
    }

    @Test
    void missingCostBomOnlyForTheCentresCostObjects() throws Exception {
        // C1 costs by cost BOM (type 351), which has no setting for M-T2; C2's CO-W2 (also M-T2) is not C1's
        assertEquals(List.of("false:“在产品分配标准”设置为“完工材料成本按成本BOM计算”，但对应成本类型未设置“成本BOM设置”。",
                "131:成本中心“Turning C1”成本核算对象“Blank order”在产品分配标准设置为“完工材料成本按成本BOM计算”，但对应成本类型未设置“成本BOM设置”。请维护物料的成本BOM设置。"),
                org3(ProductStdCheckAction.class));
    }

    // --- the check task (J1) through the period-end engine, task config 41

    private static ActCostCalcResult checkTask(Long costAccountId) {
        ActCostCalcArgs args = new ActCostCalcArgs();
        args.setCostAccountId(costAccountId);
        return new ActCostCalcEngine().actCostCalc(args, ActCalcTaskType.PeriodEndCalcCheck, 41L);
    }

    @Test
    void checkTaskWritesReportAndTaskRecord() {
        ActCostCalcResult r = checkTask(11L);
        assertEquals("7", r.getCalcStatus());
        QFilter byReport = new QFilter("id", "=", r.getCalcReportId());
        DynamicObject report = QueryServiceHelper.queryOne("aca_calcreport", "billtype,type,org,period,progress", byReport.toArray());
        // bill type 1 = check; type 3 = not passed (9 items), which outranks the 1 reminder (level "1")
        assertEquals(List.of("1", "3", 1L, 202601L, 100), List.of(report.getString("billtype"), report.getString("type"),
                report.getLong("org"), report.getLong("period"), report.getInt("progress")));
        List<String> rows = QueryServiceHelper.query("aca_calcreport", "entryentity.result result,entryentity.checkdesc checkdesc",
                byReport.toArray(), "entryentity.seq").stream().map(o -> o.getString("result") + ":" + o.getString("checkdesc"))
                .collect(Collectors.toList());
        assertEquals(10, rows.size());
        // A3 has no cost object in the range the level action adds to; its row fails only on the range asked for
        assertTrue(rows.stream().allMatch(row -> row.startsWith("7:")));
        assertEquals("7:当前核算组织和成本账簿下，成本中心【Painting A3】“在产品分配标准”未设置，请设置“在产品分配标准”。", rows.get(5));
        DynamicObject item = QueryServiceHelper.queryOne("sca_taskrecord", "status,entryentity.subparam subparam",
                new QFilter[] { new QFilter("id", "=", r.getTaskRecordId()), new QFilter("entryentity.detailconfig", "=", 452L) });
        assertEquals("7", item.getString("status"));
        assertEquals("[{\"checkDetailResult\":\"成本动因【D1/Hours】对应成本中心的分配标准值不在[0,1]之间。\",\"costCenter\":101}]",
                item.getString("subparam"));

        ActCostCalcResult clean = checkTask(21L);
        assertEquals("4", clean.getCalcStatus());
        assertEquals("4", QueryServiceHelper.queryOne("aca_calcreport", "type",
                new QFilter("id", "=", clean.getCalcReportId()).toArray()).getString("type"));
    }
}
