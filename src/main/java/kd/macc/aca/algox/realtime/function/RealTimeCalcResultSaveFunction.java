/*
 * Collects the computed rows of one main cost object and saves them as a single real-time cost
 * calculation result bill. reduce buffers the group and skips it when the shared result map has no
 * entry for its main cost object. Unless recalculating, it loads the existing bill for the same
 * org, cost account, period, cost center and main cost object; otherwise createCalcResultBill
 * builds a new audited header. Rows are then split by cost object, and generateEntryEntityRow
 * appends one detail entry per row plus one final-result entry per cost object in the result map.
 * Plan source references are added last and the bill is saved.
 */
package kd.macc.aca.algox.realtime.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeResultFinalResultVO;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description:结果归集并保存
 */
public class RealTimeCalcResultSaveFunction  extends GroupReduceFunction {
    private static final long serialVersionUID = 8750794000883579691L;
    private final static Log logger = LogFactory.getLog(RealTimeCalcResultSaveFunction.class);

    /**
     * Timestamp taken at the start of each reduce call; createCalcResultBill and every detail
     * row's calcdate read it, so it must be set before either runs.
     */
    private Date nowDate;
    /**
     * Layout of the incoming rows; every field is read by name through its index, and the same
     * layout is returned as the result layout.
     */
    private RowMeta srcMeta;
    private RealTimeCostCalcArgs args;


    /**
     * Keyed by main cost object, then by cost object, to the final-result values computed earlier;
     * a main cost object missing from it causes its whole group to be skipped.
     */
    private Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap;
    public RealTimeCalcResultSaveFunction(RowMeta rowMeta, RealTimeCostCalcArgs args, Map<Long, Map<Long, RealTimeResultFinalResultVO>> calcCostobjectFinalResultMap){
        this.srcMeta = rowMeta;
        this.args=args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    /**
     * 按主成本对象归集结果行并保存实时成本计算单
     * @param iterable
     * @param collector
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Refreshed per group so the bill header dates and each row's calcdate share one instant.
        nowDate = TimeServiceHelper.now();

        // The iterable is copied into a list because the first row is read for the header keys and
        // every row is read again when grouping by cost object.
        List<RowX> iterRows = Lists.newArrayList();
        for(RowX row : iterable){
            iterRows.add(row);
        }
        if(iterRows.isEmpty()){
            return;
        }
        // Every row of the group is taken to share the main cost object and cost center of the
        // first row, which become the bill's lookup keys.
        Long mainCostObjectId = iterRows.get(0).getLong(srcMeta.getFieldIndex("mainCostObjectId"));
        Long costCenterId = iterRows.get(0).getLong(srcMeta.getFieldIndex("costCenterId"));

        if(!calcCostobjectFinalResultMap.containsKey(mainCostObjectId)){
            return;
        }
        DynamicObject calcResult = null;

        boolean isReCalc = this.args.getReCalc();

        //先加载结果单，没有加载到或重算则新建
        if(!isReCalc) {//重算则不用加载
            // The existing bill is matched on the same five keys that createCalcResultBill writes
            // into a new header, so a later normal run finds a bill saved by an earlier one.
            QFilter qFilter = new QFilter("org", "=", this.args.getOrgId());
            qFilter.and("costaccount", "=", this.args.getCostAccountId());
            qFilter.and("period", "=", this.args.getPeriodId());
            qFilter.and("costcenter", "=", costCenterId);
            qFilter.and("costobject", "=", mainCostObjectId);

            // The field list covers every entry and plan-source field this function writes, plus
            // the final-row figures that generateEntryEntityRow reads back from the old final row.
            calcResult = BusinessDataServiceHelper.loadSingle("aca_realtimecalcresult",
                    "id,"
                            + "entryentity,entryentity.seq,entryentity.type,entryentity.feetype,entryentity.relaproducttype,entryentity.outsourcetype,"
                            + "entryentity.relacostobject,"
                            + "entryentity.material,entryentity.auxpty,entryentity.matversion,"
                            + "entryentity.element,entryentity.subelement,entryentity.submaterial,entryentity.submatversion,entryentity.subauxpty,"
                            + "entryentity.syncauditdate,entryentity.srcbillno,entryentity.srcbillid,entryentity.srcbillentryid,"
                            + "entryentity.pdcurrqty,entryentity.pdcurramount,"
                            + "entryentity.pdstartqty,entryentity.pdstartamount,"
                            + "entryentity.pdendqty,entryentity.pdendamount,"
                            + "entryentity.currcomqty,entryentity.currcomamount,entryentity.resource,"
                            + "entryentity.calcdate,"
                            + "plansourceentry.plansrcbillentry,"//计划类型对应的源单分录
                            + "plansourceentry.planbillno",//计划类型对应的源单引用单号
                    qFilter.toArray());
        }

        //按成本对象分组单据行
        Map<Long, RealTimeResultFinalResultVO> resultVoMaps = calcCostobjectFinalResultMap.get(mainCostObjectId);
        // Rows whose cost object is not a key of resultVoMaps are grouped but never written,
        // because only the map's keys drive the loop below.
        Map<Long, List<RowX>> costObjectRowsMap = Maps.newHashMapWithExpectedSize(resultVoMaps.size());
        for(RowX row : iterRows) {
            Long costObjectId = row.getLong(srcMeta.getFieldIndex("costObjectId"));

            List<RowX> costObjectRows = costObjectRowsMap.computeIfAbsent(costObjectId, t->Lists.newArrayList());
            costObjectRows.add(row);
        }

        //没有加载到单据或重算则用主成本对象新建单据头
        if (calcResult == null || isReCalc) {
            // On recalc no bill was loaded, so a fresh one is built and no earlier detail or final
            // rows are carried over.
            calcResult = createCalcResultBill(costCenterId, mainCostObjectId);
        }

        //计算相关分录
        DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection planEntryEntity = calcResult.getDynamicObjectCollection("plansourceentry");  //计划产品类型对应的源单引用

        // Old final rows by related cost object; it stays empty on recalc, so
        // generateEntryEntityRow then gets null and adds nothing from earlier runs.
        Map<Long, DynamicObject> finalResultDyMap = Maps.newHashMap();

        if(!isReCalc) {//重算则不用查找原最终结果行
            //找到最终结果行
            List<DynamicObject> finalResultDys = Lists.newArrayList();
            for (DynamicObject entry: entryEntity) {
                if("finalResult".equals(entry.getString("type"))){
                    finalResultDys.add(entry);
                    // getRelaCostObjectId accepts the reference as either a loaded object or a raw
                    // id; if two old final rows share a cost object, the later one wins in the
                    // map.
                    finalResultDyMap.put(getRelaCostObjectId(entry), entry);
                }
            }
            if(!finalResultDys.isEmpty()) {
                // The loaded final-result rows are taken out and each is passed on for its own
                // cost object. Its current-period and completed figures are added into that cost
                // object's new final row, and any loaded detail rows are kept.
                entryEntity.removeAll(finalResultDys);//先删除
            }
        }

        // New rows are numbered after the rows that remain, or from 0 on a fresh bill; e.g. 6
        // remaining detail rows give the next row seq 6.
        int seq = entryEntity.size();
        for(Map.Entry<Long, RealTimeResultFinalResultVO> entry : resultVoMaps.entrySet()){
            RealTimeResultFinalResultVO resultFinalResultVO = entry.getValue();

            // A cost object with no rows gets null here and so receives only its final-result row;
            // the returned seq carries numbering across cost objects.
            seq = generateEntryEntityRow(entryEntity, costObjectRowsMap.get(entry.getKey()), entry.getKey(), resultFinalResultVO, seq, isReCalc, finalResultDyMap.get(entry.getKey()));

            //计划产品：保存源单引用行
            Set<Long> planSourceBillEntryIds = resultFinalResultVO.getPlanSourceBillEntryIds();
            Map<Long,String> planBillNoMap = resultFinalResultVO.getPlanSourceBillMap();
            // One reference row is appended per plan source entry id, with its bill number looked
            // up in the VO's map by that id.
            if(!CadEmptyUtils.isEmpty(planSourceBillEntryIds)){
                for(Long sourceBillEntryId :planSourceBillEntryIds){
                    DynamicObject planEntry = planEntryEntity.addNew();
                    planEntry.set("plansrcbillentry" , sourceBillEntryId);
                    planEntry.set("planbillno" , planBillNoMap.get(sourceBillEntryId));
                }
            }
        }

        // The whole bill, with header, entries and plan references, is saved once per main cost
        // object group.
        SaveServiceHelper.save(new DynamicObject[]{calcResult});
    }

    /**
     * 生成结果分录行
     * @param entryEntity
     * @param costobjectRows
     * @param costobjectId
     * @param resultVo
     * @param seq
     * @param isReCalc
     * @param finalResultDy 原最终结果行
     * @return
     */
    private int generateEntryEntityRow(DynamicObjectCollection entryEntity, List<RowX> costobjectRows, Long costobjectId,
                                       RealTimeResultFinalResultVO resultVo, int seq, boolean isReCalc, DynamicObject finalResultDy){
        // Material, version and auxiliary property start at 0 and are set from the first row only,
        // then written on every detail row of this cost object.
        Long matId = 0L;
        Long matVerId = 0L;
        Long matAuxId = 0L;
        int matUnitPrecision = 0;

        BigDecimal proFinQty = BigDecimal.ZERO;  //当月完工产量
        BigDecimal proPlanQty = BigDecimal.ZERO; //当月投产产量

        // Opening quantity and amount of the final row come from the VO, not from summing the
        // detail rows' own opening figures.
        BigDecimal proPdStartQty = resultVo.getPdStartQty();   //期初数量
        BigDecimal proPdStartAmt = resultVo.getPdStartAmt();   //期初金额
        // totalAmount and totalFinAmt accumulate the per-row amounts and feed the final row and
        // the type C ending amount.
        BigDecimal totalAmount = BigDecimal.ZERO;              //本期投入：投入金额
        BigDecimal totalFinAmt = BigDecimal.ZERO;              //当期完工：完工金额
        BigDecimal totalInAmt = BigDecimal.ZERO;               //期末在产品 ：在产品金额总计

        // Precision of the product's unit, defaulting to 0 decimal places, rounds every quantity
        // on the final row.
        if (resultVo.getMatUnitPrecision() != null) {
            matUnitPrecision = resultVo.getMatUnitPrecision();
        }

        //将resultVo存的信息取出，放入返回行；其他字段使用取出的值
        proFinQty = resultVo.getProFinQty();
        proPlanQty = resultVo.getProPlanQty();

        int i=0;

        if(!CollectionUtils.isEmpty(costobjectRows)) {
            for (RowX row : costobjectRows) {
                if (i == 0) {
                    //取一遍主对象物料属性
                    matId = row.getLong(srcMeta.getFieldIndex("matId"));
                    matVerId = row.getLong(srcMeta.getFieldIndex("matVerId"));
                    matAuxId = row.getLong(srcMeta.getFieldIndex("matAuxId"));
                }

                Long subMatId = row.getLong(srcMeta.getFieldIndex("subMatId"));
                Long subMatVerId = row.getLong(srcMeta.getFieldIndex("subMatVerId"));
                Long subMatAuxId = row.getLong(srcMeta.getFieldIndex("subMatAuxId"));
                // Precision of the sub-material unit, 0 when absent, rounds this row's quantities
                // half-up; e.g. a qty of 2.345 at precision 2 is stored as 2.35.
                Integer subMatUnitPrecision = row.getInteger(srcMeta.getFieldIndex("subMatUnitPrecision"));
                if(subMatUnitPrecision==null){
                    subMatUnitPrecision=0;
                }

                Long elementId = row.getLong(srcMeta.getFieldIndex("elementId"));
                Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
                int isMfg = row.getInteger(srcMeta.getFieldIndex("isMfg"));//是否为制造费用要素:1为制造费用要素
                // A row without sub-material is treated as a manufacturing fee, so feetype becomes
                // mfgFee even when the element flag is 0.
                if (CadEmptyUtils.isEmpty(subMatId) && isMfg == 0) {
                    //没有子项物料且不是制造费用要素时，置制造费用标识
                    isMfg = 1;
                }

                Date syncAuditDate = row.getDate(srcMeta.getFieldIndex("syncauditdate"));
                String sourceBillNo = row.getString(srcMeta.getFieldIndex("srcbillno"));
                Long srcBillId = row.getLong(srcMeta.getFieldIndex("srcbillid"));
                Long srcBillEntryId = row.getLong(srcMeta.getFieldIndex("srcbillentryid"));
                Long resourceId = row.getLong(srcMeta.getFieldIndex("resource"));

                BigDecimal pdStartQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartQty")));
                BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartAmt")));
                BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
                // Only quantities are rescaled; amounts are stored exactly as read.
                qty = qty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("amount"))) ;
                totalAmount = totalAmount.add(amount);
                BigDecimal finQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finQty")));
                finQty = finQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmt")));
                totalFinAmt = totalFinAmt.add(finAmt);
                BigDecimal inQty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("inQty")));
                BigDecimal inAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("inAmt"))) ;
                totalInAmt = totalInAmt.add(inAmt);

                // Each input row becomes one detail entry, with seq rising by one per entry.
                DynamicObject entry = entryEntity.addNew();
                entry.set("seq", seq++);

                entry.set("type", "detail");
                entry.set("feetype", isMfg == 1 ? "mfgFee":"materialFee");
                entry.set("relacostobject", costobjectId);//使用传入的成本对象，相同成本对象的各行构成同一张单据
                entry.set("relaproducttype", resultVo.getProductType());//产品类型，取结果vo中的产品类型，保存时能与成本计算结果关联

                // outsourcetype is copied from the row only when the VO marks the cost object as
                // outsourced; otherwise the field is left unset.
                if (Boolean.TRUE.equals(resultVo.getOutsource())) {
                    String outSourceType = row.getString(srcMeta.getFieldIndex("outsourcetype"));
                    entry.set("outsourcetype", outSourceType);
                }

                entry.set("material", matId);
                entry.set("matversion", matVerId);
                entry.set("auxpty", matAuxId);

                entry.set("calcdate", this.nowDate);
                entry.set("syncauditdate", syncAuditDate);
                entry.set("srcbillno", sourceBillNo);
                entry.set("srcbillid", srcBillId);

                // When the row has no source entry id, the source bill id is stored in its place.
                srcBillEntryId = CadEmptyUtils.isEmpty(srcBillEntryId) ? srcBillId : srcBillEntryId;
                entry.set("srcbillentryid", srcBillEntryId);

                entry.set("resource", resourceId);

                entry.set("element", elementId);
                entry.set("subelement", subElementId);

                entry.set("submaterial", subMatId);
                entry.set("submatversion", subMatVerId);
                entry.set("subauxpty", subMatAuxId);

                entry.set("pdstartqty", pdStartQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("pdstartamount", pdStartAmt);
                entry.set("pdcurrqty", qty);
                entry.set("pdcurramount", amount);
                entry.set("pdcurrqty", qty);
                entry.set("pdcurramount", amount);

                entry.set("currcomqty", finQty);
                entry.set("currcomamount", finAmt);

                entry.set("pdendqty", inQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("pdendamount", inAmt);

                i++;

                // Debug logging runs only when a debug column value is configured and equals this
                // cost object's id as text.
                if (StringUtils.isNotEmpty(this.args.getDebugColVal()) && this.args.getDebugColVal().equals(String.valueOf(costobjectId))) {
                    LogUtils.logDebugInfo(this.args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, String.format(
                            "ActCalcResult-save-detail:FEE_TYPE %s,MATERIAL %s,MATVERSION %s,AUXPTY %s,ELEMENT %s,SUB_ELEMENT %s,SUB_MATERIAL %s,SUB_MAT_VERSION %s,SUB_AUXPTY %s,PD_START_QTY %s,PD_START_AMOUNT %s,PD_CURR_QTY %s,PD_CURR_AMOUNT %s,PD_END_QTY %s,PD_END_AMOUNT %s,CURR_COM_QTY %s,CURR_COM_AMOUNT %s",
                            entry.get("feetype"), entry.get("material"), entry.get("matversion"), entry.get("auxpty"), entry.get("element"),
                            entry.get("subelement"), entry.get("submaterial"), entry.get("submatversion"), entry.get("subauxpty"), entry.get("pdstartqty"),
                            entry.get("pdstartamount"), entry.get("pdcurrqty"), entry.get("pdcurramount"), entry.get("pdendqty"), entry.get("pdendamount"),
                            entry.get("currcomqty"), entry.get("currcomamount")));
                }
            }
        }
        BigDecimal totalProPlanQty=proPlanQty; //当期总产量
        BigDecimal totalProFinQty = proFinQty;

        //非重算模式才需要加上原最终结果行的 当期总产量 和 当期完工数量
        if(!isReCalc && finalResultDy!=null){
            // E.g. an old final row with pdcurrqty 10 and pdcurramount 200, plus a VO planned qty
            // of 4 and new detail amounts of 50, gives pdcurrqty 14 and pdcurramount 250.
            totalProPlanQty = totalProPlanQty.add(finalResultDy.getBigDecimal("pdcurrqty"));
            totalAmount=totalAmount.add(finalResultDy.getBigDecimal("pdcurramount"));
            totalProFinQty = totalProFinQty.add(finalResultDy.getBigDecimal("currcomqty"));
            totalFinAmt = totalFinAmt.add(finalResultDy.getBigDecimal("currcomamount"));
        }

        DynamicObject sumEntry = entryEntity.addNew();//新建最终结果行
        sumEntry.set("seq", seq++);
        sumEntry.set("type", "finalResult");
        sumEntry.set("relacostobject", costobjectId);//使用传入的成本对象，相同成本对象的各行构成同一张单据
        sumEntry.set("relaproducttype", resultVo.getProductType());

        // Unlike detail rows, final-row quantities are rounded to the product unit precision.
        sumEntry.set("pdstartqty", proPdStartQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("pdstartamount", proPdStartAmt);
        sumEntry.set("pdcurrqty", totalProPlanQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("pdcurramount", totalAmount);
        sumEntry.set("currcomqty", totalProFinQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("currcomamount", totalFinAmt);

        // Ending quantity is taken straight from the VO rather than derived from the totals.
        BigDecimal proIntryQty = resultVo.getPdEndQty().setScale(matUnitPrecision, RoundingMode.HALF_UP);
        sumEntry.set("pdendqty", proIntryQty);

        //产品类型为C时根据期初金额、本期投入和完工金额计算期末金额
        if("C".equals(resultVo.getProductType())){
            //期末成本=期初成本+本期投入的成本-完工成本
            BigDecimal totalEndAmt=proPdStartAmt.add(totalAmount).subtract(totalFinAmt);
            // Only product type C gets an ending amount, opening plus input minus completed, e.g.
            // 100 + 50 - 30 = 120, rounded to the configured amount scale with mode 4
            // (BigDecimal.ROUND_HALF_UP); other types leave pdendamount unset.
            sumEntry.set("pdendamount", totalEndAmt.setScale(this.args.getAmtScale(), 4));
        }

        if (StringUtils.isNotEmpty(this.args.getDebugColVal()) && this.args.getDebugColVal().equals(String.valueOf(costobjectId))) {
            LogUtils.logDebugInfo(this.args.getGetLogUniqueKey(), args.getDebugKeyword(), logger, String.format(
                    "ActCalcResult-svae-final:PD_START_QTY %s,PD_START_AMOUNT %s,PD_CURR_QTY %s,PD_CURR_AMOUNT %s,CURR_COM_QTY %s,CURR_COM_AMOUNT %s,PD_END_QTY %s,PD_END_AMOUNT %s",
                    sumEntry.get("pdstartqty"), sumEntry.get("pdstartamount"), sumEntry.get("pdcurrqty"), sumEntry.get("pdcurramount"), sumEntry.get("currcomqty"),
                    sumEntry.get("currcomamount"), sumEntry.get("pdendqty"), sumEntry.get("pdendamount")));
        }
        // The next free seq is returned so the caller numbers the next cost object's rows after
        // these.
        return seq;
    }

    /**
     * Reads an entry's related cost object as a Long, using the primary key when the field holds a
     * loaded object and the plain value otherwise; null stays null.
     */
    private static Long getRelaCostObjectId(DynamicObject entry) {
        Object costObject = entry.get("relacostobject");
        if (costObject instanceof DynamicObject) {
            costObject = ((DynamicObject) costObject).getPkValue();
        }
        return costObject == null ? null : Long.valueOf(costObject.toString());
    }

    /**
     * 创建实时成本计算单（结果）
     * @param costCenterId
     * @param mainCostObjectId
     * @return
     */
    private DynamicObject createCalcResultBill(Long costCenterId, Long mainCostObjectId) {
        // Builds an unsaved header from the run arguments; nowDate must already be set by reduce,
        // and the current request's user is stamped as creator, modifier and auditor.
        DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject("aca_realtimecalcresult");

        calcResult.set("billno", ID.genStringId());
        calcResult.set("billstatus", "A");
        calcResult.set("org", this.args.getOrgId());
        calcResult.set("costaccount",this.args.getCostAccountId());
        calcResult.set("currency", this.args.getCurrencyId());
        calcResult.set("bizdate", this.nowDate);
        calcResult.set("period", this.args.getPeriodId());
        calcResult.set("costcenter", costCenterId);
        calcResult.set("costobject",mainCostObjectId);
        Long userId = RequestContext.get().getCurrUserId();
        //生成即为审核过状态
        calcResult.set("billstatus", "C");
        calcResult.set("createtime", this.nowDate);
        calcResult.set("auditdate", this.nowDate);
        calcResult.set("modifytime", this.nowDate);
        calcResult.set("creator_id", userId);
        calcResult.set("modifier_id", userId);
        calcResult.set("auditor_id", userId);
        return calcResult;
    }
}
