/*
 * Writes one calculation result bill for each group of rows. reduce buffers the group, takes cost
 * center and close status from the row of the main cost object, builds the header with
 * createCalcResultBill, adds one finalResult entry per row through map and saves the bill. map
 * derives cumulative, yearly and period-end quantities from each row, while the period amounts it
 * writes are zero or carried over from the row. Nothing is sent to the collector; the save is the
 * only output.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;

public class ActNoDetailResultSaveFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 8750794000883579691L;
    private static final Log logger = LogFactory.getLog(ActNoDetailResultSaveFunction.class);

    /**
     * Layout of the incoming rows, also returned as the result layout.
     */
    private RowMeta srcMeta;
    private ActCostCalcArgs args;

    public ActNoDetailResultSaveFunction(RowMeta rowMeta, ActCostCalcArgs args) {
        this.srcMeta = rowMeta;
        this.args = args;
    }

    public RowMeta getResultRowMeta() {
        return srcMeta;
    }

    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> iterRows = Lists.newArrayList();
        for (RowX row : iterable) {
            iterRows.add(row);
        }
        if (iterRows.isEmpty()) {
            return;
        }
        // 成本中心和关闭状态取自主成本对象所在的行
        boolean closestatus = false;
        // The main cost object id is read from the first row and becomes the bill's cost object.
        Long mainCostObjectId = iterRows.get(0).getLong(srcMeta.getFieldIndex("mainCostObjectId"));
        Long costCenterId = iterRows.get(0).getLong(srcMeta.getFieldIndex("costcenter"));
        // If no row's cost object equals the main one, the first row's cost center and a false
        // close status are kept; if several rows match, the last one wins.
        for (RowX row : iterRows) {
            if (mainCostObjectId.equals(row.getLong(srcMeta.getFieldIndex("costObjectId")))){
                costCenterId = row.getLong(srcMeta.getFieldIndex("costcenter"));
                // 添加null值校验，如果取不到字段关闭状态则默认false
                Boolean closeSt = row.getBoolean(srcMeta.getFieldIndex("closestatus"));
                if (closeSt != null) {
                    closestatus = closeSt.booleanValue();
                }
            }
        }
        // 生成核算结果表头
        DynamicObject calcResult = createCalcResultBill(costCenterId,mainCostObjectId);
        DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity"); // 分录
        // seq is threaded through map so entries are numbered 0, 1, 2 and so on, in row order
        // within this bill.
        int seq = 0;
        for (RowX row : iterRows) {
            seq = map(row, entryEntity, seq,closestatus);
        }
        // One save per group, after every entry has been added.
        SaveServiceHelper.save(new DynamicObject[]{calcResult});
    }

    /**
     * Reads one row, adds a finalResult entry and returns the next sequence number; null numeric
     * fields count as zero.
     */
    public int map(RowX row, DynamicObjectCollection entryEntity, int seq,boolean closestatus) {

        Long costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));//成本对象

        BigDecimal proPlanQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proPlanQty")));//'PD_CURR_QTY',--期内数量

        BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proFinQty")));//'CURR_COM_QTY',--当期完工数量
        BigDecimal proPdStartQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartQty")));//'PD_START_QTY',--期初在产品数量
        BigDecimal proPdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartAmt")));//'PD_START_AMOUNT',--期初在产品金额 总成本

        BigDecimal proPdSumQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdSumQty")));//'PD_SUM_QTY',--累计产量

        BigDecimal totalPdSumAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdSumAmt")));//'PD_SUM_AMOUNT',--累计投入
        // In the first period, the four yearly running totals start from zero instead of the row
        // values.
        BigDecimal proYearSumInputQty = args.isFirstPeriod() ? BigDecimal.ZERO : BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("yearSumInputQty")));//'YEAR_SUM_INPUT_QTY',--本年累计产量
        BigDecimal totalYearPdSumAmt = args.isFirstPeriod() ? BigDecimal.ZERO : BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("yearSumInputAmt")));//'YEAR_SUM_INPUT_AMOUNT',--本年累计投入

        BigDecimal proYearSumFinishQty = args.isFirstPeriod() ? BigDecimal.ZERO : BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("yearSumFinishQty")));//'YEAR_SUM_COM_QTY',--本年累计完工数量
        BigDecimal totalYearSumComAmt = args.isFirstPeriod() ? BigDecimal.ZERO : BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("yearSumFinishAmt")));//'YEAR_SUM_COM_AMOUNT',--本年累计完工成本



        BigDecimal proStartAdjQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("startadjqty")));//'PD_START_ADJ_QTY',--期初调整数量
        // The opening adjustment amount is always zero here, so the period-end amount written
        // later equals the opening amount.
        BigDecimal totalPdStartAdjAmt = BigDecimal.ZERO ;//'PD_START_ADJ_AMOUNT',--期初调整金额

        BigDecimal proEndAdjQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("endadjqty")));//'PD_END_ADJ_QTY',--期末调整数量

        BigDecimal sumComQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("sumComQty"))).subtract(proEndAdjQty);// 累计完工数量 = 累计完工数量 - 期末调整数量

        // Example: stored cumulative 100, end adjustment 5 and completed 20 give 100 - 5 + 20 =
        // 115; the yearly figure below follows the same rule.
        sumComQty = sumComQty.add(proFinQty);
        BigDecimal sumComAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("sumComAmt")));//'SUM_COM_AMOUNT',--累计完工成本

        // 本年累计完工数量 = 本年累计完工数量 - 期末调整数量 + 当期完工数量
        proYearSumFinishQty = proYearSumFinishQty.subtract(proEndAdjQty).add(proFinQty);


        DynamicObject sumEntry  = entryEntity.addNew();
        sumEntry.set("seq", seq++);
        sumEntry.set("type", "finalResult");
        sumEntry.set("relacostobject", costObjectId);
        sumEntry.set("relaproducttype", row.getString(srcMeta.getFieldIndex("producttype")));//产品类型
        sumEntry.set("pdstartqty", proPdStartQty);//期初在产品数量
        sumEntry.set("pdstartamount", proPdStartAmt); //期初在产品金额
        sumEntry.set("startadjqty", proStartAdjQty); //期初调整数量
        sumEntry.set("startadjamt", totalPdStartAdjAmt); //期初调整金额
        sumEntry.set("pdcurrqty", proPlanQty); //期内数量

        // Period, completed and adjustment amounts are written as zero; only the carried totals
        // keep amounts from the row.
        sumEntry.set("pdcurramount", BigDecimal.ZERO); //期内金额

        // Both cumulative and this year's output add the period quantity to the stored totals,
        // e.g. 200 + 50 = 250.
        sumEntry.set("pdsumqty", proPlanQty.add(proPdSumQty)); //累计产量
        sumEntry.set("pdsumamount", totalPdSumAmt);   //累计投入

        sumEntry.set("yearpdsumqty", proYearSumInputQty.add(proPlanQty)); //本年累计产量
        sumEntry.set("yearpdsumamount", totalYearPdSumAmt); //本年累计投入
        sumEntry.set("currcomqty", proFinQty); //当期完工数量
        sumEntry.set("currcomamount",BigDecimal.ZERO); //当期完工金额
        //期初在产品数量+期初调整数量+期内数量-当期完工数量=期末在产品数量
        BigDecimal proIntryQty = proPdStartQty.add(proStartAdjQty).add(proPlanQty).subtract(proFinQty);//期末在产品数量
        //已关闭时期末在产品数量为0
        if(closestatus){
            proIntryQty = BigDecimal.ZERO;
        }
        //存在期末盘点数量时以其作为期末在产品数量
        if(row.getBigDecimal(srcMeta.getFieldIndex("pdEndCheckQty")) != null){
            // The counted quantity is applied after the close check, so it overrides the zero even
            // for a closed object.
            proIntryQty = row.getBigDecimal(srcMeta.getFieldIndex("pdEndCheckQty"));
        }


        sumEntry.set("pdendqty", proIntryQty);
        sumEntry.set("pdendamount", proPdStartAmt.add(totalPdStartAdjAmt));
        sumEntry.set("endadjqty", proEndAdjQty);
        sumEntry.set("endadjamt", BigDecimal.ZERO);
        sumEntry.set("sumcomqty", sumComQty);
        sumEntry.set("sumcomamount", sumComAmt);
        // Unit cost is set only for a nonzero quantity and a positive amount, rounded half-up to
        // the price scale: 1000 / 115 gives 8.70 at scale 2. Otherwise the field is left unset.
        if(sumComQty.compareTo(BigDecimal.ZERO) != 0 && sumComAmt.compareTo(BigDecimal.ZERO)>0){
            sumEntry.set("sumcomunitcost", sumComAmt.divide(sumComQty, args.getPriceScale(), BigDecimal.ROUND_HALF_UP));
        }
        sumEntry.set("yearsumcomqty", proYearSumFinishQty);
        sumEntry.set("yearsumcomamount", totalYearSumComAmt);
        // Together the two tests require a positive yearly quantity; a zero or negative one leaves
        // the yearly unit cost unset, and the yearly amount may have any sign.
        if(proYearSumFinishQty.compareTo(BigDecimal.ZERO) != 0 && proYearSumFinishQty.compareTo(BigDecimal.ZERO)>0){
            sumEntry.set("yearsumcomunitcost", totalYearSumComAmt.divide(proYearSumFinishQty, args.getPriceScale(), BigDecimal.ROUND_HALF_UP));
        }

        // Entry values are logged only for the cost object whose id equals the configured debug
        // column value.
        if (StringUtils.isNotEmpty(args.getDebugColVal()) && (args.getDebugColVal().equals(String.valueOf(costObjectId)))) {
            LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
                    String.format("ActNoDetailResult-save-final:PD_START_QTY %s,PD_START_AMOUNT %s,PD_START_ADJQTY %s,PD_START_ADJAMOUNT %s,PD_CURR_QTY %s,PD_CURR_AMOUNT %s,PD_SUM_QTY %s,PD_SUM_AMOUNT %s,CURR_COM_QTY %s,CURR_COM_AMOUNT %s,PD_END_QTY %s,PD_END_AMOUNT %s,PD_END_ADJQTY %s,PD_END_ADJAMOUNT %s,SUM_COM_QTY %s,SUM_COM_AMOUNT %s,YEAR_SUM_COM_QTY %s,YEAR_SUM_COM_AMOUNT %s",
                            sumEntry.get("pdstartqty"),  //期初在产品数量
                            sumEntry.get("pdstartamount"),//期初在产品金额
                            sumEntry.get("startadjqty"),//期初调整数量
                            sumEntry.get("startadjamt"),//期初调整金额
                            sumEntry.get("pdcurrqty"),//期内数量
                            sumEntry.get("pdcurramount"),//期内金额
                            sumEntry.get("pdsumqty"), //累计产量
                            sumEntry.get("pdsumamount"),//累计投入
                            sumEntry.get("currcomqty"),//当期完工数量
                            sumEntry.get("currcomamount"), //当期完工金额
                            sumEntry.get("pdendqty"), //期末在产品数量
                            sumEntry.get("pdendamount"), //期末在产品金额
                            sumEntry.get("endadjqty"), //期末调整数量
                            sumEntry.get("endadjamt"), //期末调整金额
                            sumEntry.get("sumcomqty"), //累计完工数量
                            sumEntry.get("sumcomamount"), //累计完工金额
                            sumEntry.get("yearsumcomqty"), //本年累计完工数量
                            sumEntry.get("yearsumcomamount"))); //本年累计完工金额
        }

        return seq;
    }


    /**
     * 生成核算结果单据表头
     *
     * @param costCenterId 成本中心
     * @param mainCostObjectId 主成本对象
     */
    private DynamicObject createCalcResultBill(Long costCenterId,Long mainCostObjectId) {

        // Creates an unsaved aca_calcresult object; reduce fills its entries and saves it.
        DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");
        calcResult.set("calcreport", args.getCalcReportId());
        // The bill number comes from a newly generated id, so each run creates a new bill.
        calcResult.set("billno", ID.genStringId());
        calcResult.set("billstatus", "A");
        calcResult.set("org", args.getOrgId());
        calcResult.set("costaccount", args.getCostAccountId());
        calcResult.set("currency", args.getCurrencyId());
        // bizdate takes its own clock reading, separate from the one shared below by creation,
        // audit and modification times.
        calcResult.set("bizdate", TimeServiceHelper.now());
        calcResult.set("period", args.getPeriodId());

        calcResult.set("costcenter", costCenterId); // 成本中心
        calcResult.set("costobject", mainCostObjectId); // 成本对象
        Date date = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();

        // This overwrites the earlier status A, so the bill is saved in status C, with the current
        // user as creator, modifier and auditor.
        calcResult.set("billstatus","C");
        calcResult.set("createtime",date);
        calcResult.set("auditdate",date);
        calcResult.set("modifytime",date);
        calcResult.set("creator_id",userId);
        calcResult.set("modifier_id",userId);
        calcResult.set("auditor_id",userId);


        return calcResult;
    }

}
