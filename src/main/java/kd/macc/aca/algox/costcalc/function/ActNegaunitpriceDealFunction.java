/*
 * Checks each cost object group for completed cost that would give a negative or meaningless unit
 * price and, when found, moves each row's completed quantity and amount into its input quantity
 * and amount. reduce buffers the group and looks the cost object up in the shared final-result
 * map. It calls negateUnitPriceDeal only when a main or joint product has a nonzero completed
 * quantity. negateUnitPriceDeal values by-products through getSideFactAmt and the extra price map,
 * records a warning and rewrites the rows in place. Rows that reach the end of reduce are emitted
 * with their layout unchanged.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.action.DebugInfoMsgHandler;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * 功能：对负单价进行处理
 */
public class ActNegaunitpriceDealFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Final results keyed by cost object id, then by an inner id whose values carry product type
     * and completed quantity; reduce requires the inner map to contain the group's own cost object
     * id.
     */
    private Map<Long,Map<Long,AcaResultFinalResultVO>> calcCostobjectFinalResultMap;
    /**
     * May be null; debug text is then still built but never handed on.
     */
    private DebugInfoMsgHandler msgHander = null;
    private ActCostCalcArgs args;
    /**
     * Prices read by getSideFactAmt through ActCalcFunctionHelper.getsidePriceDyo to value
     * by-product quantities.
     */
    Map<String,List<ProextraPriceVo>> proextraPriceMap = null;

    public ActNegaunitpriceDealFunction(ActCostCalcArgs args, Map<Long,Map<Long,AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                                        DebugInfoMsgHandler msgHander, Map<String,List<ProextraPriceVo>> proextraPriceMap){
        this.args = args;

        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.msgHander = msgHander;
        this.proextraPriceMap = proextraPriceMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Rows are changed in place and never reshaped, so the output layout is the input layout.
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        // The group is buffered because it is read several times: for totals, for the rewrite and
        // for emitting.
        List<RowX> rows = Lists.newArrayList();
        for (RowX row : iter) {
            rows.add(row);
        }
        if (rows.isEmpty()) {
            return;
        }
        // Cost object and cost center are read from the first row only, so every row of the group
        // is treated as belonging to them.
        RowX row = rows.get(0);
        Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
        Long costCenterId = row.getLong(sourceRowMeta.getFieldIndex("costCenterId"));
        if(!calcCostobjectFinalResultMap.containsKey(costObjectId)) return;

        // Both lookups use the same id, so a group is processed only when its own cost object
        // appears among its inner results.
        if(!calcCostobjectFinalResultMap.get(costObjectId).containsKey(costObjectId)) return;

        Map<Long,AcaResultFinalResultVO> resultVos = calcCostobjectFinalResultMap.get(costObjectId);

        boolean hasFact = false;
        /*存在主产品或联产品的完工数量不为0时才进行负单价处理*/
        for(Map.Entry<Long,AcaResultFinalResultVO> entry:resultVos.entrySet()){
            // Because by-products are skipped, a group whose only nonzero completed quantity is a
            // by-product gets no adjustment.
            if("B".equals(entry.getValue().getProductType())) continue;
            if(entry.getValue().getProFinQty().compareTo(BigDecimal.ZERO)!=0 ){
                hasFact = true;
                break;
            }
        }

        if(hasFact){
            StringBuilder debugMsg = null;
            // Debug text is built only for the cost object selected for debugging, and is passed
            // to msgHander afterwards if one was supplied.
            boolean isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(args,costObjectId);
            if(isCostobjectDebug){
                debugMsg=new StringBuilder();
                debugMsg.append(ResManager.loadKDString("完工负成本处理：\n","ActNegaunitpriceDealFunction_0", "macc-aca-algox")) ;
            }
            negateUnitPriceDeal(rows, resultVos,costCenterId,costObjectId,isCostobjectDebug,debugMsg);
            if (msgHander != null && debugMsg != null) {
                msgHander.dealInfoMsg(debugMsg.toString());
            }
        }

        for (RowX itRow : rows) {
            collector.collect(itRow);
        }

    }

    /**
     * 处理负单价，将完工数量和金额调整到下期开工
     */
    private void negateUnitPriceDeal(List<RowX> rows,Map<Long,AcaResultFinalResultVO> resultVos,Long costcenterId,Long costObjectId,boolean isCostobjectDebug,StringBuilder debugMsg) {
        // Total completed amount of the group, with nulls counted as zero; a zero total leaves no
        // unit price to correct.
        BigDecimal finTotalAmt = BigDecimal.ZERO;
        for (RowX itRow : rows) {
            finTotalAmt = finTotalAmt.add(BigDecimalUtil.getOrZero(itRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt"))));
        }

        if(finTotalAmt.compareTo(BigDecimal.ZERO)==0 ) return;

        boolean isFactPositive = false;/*是否存在有完工数量分配过的*/

        BigDecimal mainFact=BigDecimal.ZERO;/*主完工数量*/
        BigDecimal joinFact=BigDecimal.ZERO;/*联完工数量*/
        BigDecimal sideFact=BigDecimal.ZERO;/*副完工数量*/
        BigDecimal sideAmt=BigDecimal.ZERO;//副产品金额

        // Type C adds to the main quantity, A to the joint quantity, and B to both the by-product
        // quantity and the by-product amount; other types take part only in the positive-quantity
        // test.
        for(Map.Entry<Long,AcaResultFinalResultVO> entry:resultVos.entrySet()){
            if("C".equals(entry.getValue().getProductType())){
                mainFact = mainFact.add(entry.getValue().getProFinQty());
            }else if("A".equals(entry.getValue().getProductType())){
                joinFact = joinFact.add(entry.getValue().getProFinQty());
            }else if("B".equals(entry.getValue().getProductType())){
                sideFact = sideFact.add(entry.getValue().getProFinQty());
                sideAmt = sideAmt.add(getSideFactAmt(entry.getValue()));
            }

            if("B".equals(entry.getValue().getProductType())) continue;
            if(entry.getValue().getProFinQty().compareTo(BigDecimal.ZERO)>0 ){
                isFactPositive = true;
                //表示存在完工数量为正的主产品或联产品成本对象
            }
        }
        //如果副产品数量不为0，且副产品金额>总完工金额则异常
        if(sideFact.compareTo(BigDecimal.ZERO)!=0 && sideAmt.compareTo(finTotalAmt)>0){
            if (debugMsg != null) {
                debugMsg.append(String.format("sideFact=%s,finTotalAmt=%s", sideFact,finTotalAmt)).append("\n");
            }
            return;
        }

        //主联金额 = 总完工金额 - 副产品金额
        //有正数完工数量且主联金额>0，或无正数完工数量且主联金额<0，属正常分摊，直接返回

        BigDecimal finMainJoinTotalAmt = finTotalAmt.subtract(sideAmt);
        // For example, main quantity 10 with total 500 and by-product amount 0 returns here. Main
        // quantity 10 with total -50, or no positive quantity with total 30, falls through to the
        // adjustment, as does a zero main/joint amount.
        if((isFactPositive && finMainJoinTotalAmt.compareTo(BigDecimal.ZERO)>0) || (!isFactPositive && finMainJoinTotalAmt.compareTo(BigDecimal.ZERO) <0)){
            return;
        }

        if(isCostobjectDebug && debugMsg!=null){
            debugMsg.append(String.format("isFactPositive=%s,finTotalAmt=%s,finMainJoinTotalAmt=%s",isFactPositive,finTotalAmt,finMainJoinTotalAmt)).append("\n");
        }

        // The name is used only in the warning text; getDynName turns a missing object into an
        // empty name.
        DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,"cad_costobject","name");

        String errStr =String.format(ResManager.loadKDString("成本核算对象【%1$s】完工成本存在负单价，已按零成本处理。计算出的总完工金额为【%2$s】，主产品完工数量【%3$s】。",
                "ActNegaunitpriceDealFunction_6", "macc-aca-algox"),getDynName(costObjectDyo),finTotalAmt.stripTrailingZeros().toPlainString(),
                mainFact.stripTrailingZeros().toPlainString());

        if(sideAmt.compareTo(BigDecimal.ZERO)!=0){
            errStr +=String.format(ResManager.loadKDString("副产品金额为【%s】。", "ActNegaunitpriceDealFunction_7", "macc-aca-algox"),sideAmt.stripTrailingZeros().toPlainString());
        }

        if(joinFact.compareTo(BigDecimal.ZERO)!=0){
            errStr += String.format(ResManager.loadKDString("联产品完工数量合计【%s】。", "ActNegaunitpriceDealFunction_8", "macc-aca-algox"),joinFact.stripTrailingZeros().toPlainString());
        }

        if(sideFact.compareTo(BigDecimal.ZERO)!=0){
            errStr += String.format(ResManager.loadKDString("副产品完工数量合计【%s】。", "ActNegaunitpriceDealFunction_9", "macc-aca-algox"),sideFact.stripTrailingZeros().toPlainString());
        }

        // The warning is recorded against the calculation level and cost center before any row
        // changes, so it reports the original totals.
        ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),costcenterId,errStr,ActCalcFunctionHelper.CALC_CHECK_STATUS_WARN);

        for (RowX itRow : rows) {

            BigDecimal finQty = BigDecimalUtil.getOrZero(itRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty"))); /*第三量完工数量*/
            BigDecimal finAmt = BigDecimalUtil.getOrZero(itRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));/*第三量完工金额*/

            BigDecimal inQty = BigDecimalUtil.getOrZero(itRow.getBigDecimal(sourceRowMeta.getFieldIndex("inQty"))); /*第四量投入数量*/
            BigDecimal intAmt = BigDecimalUtil.getOrZero(itRow.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));/*第四量投入金额*/

            // Example with amount scale 2: finQty 10, finAmt -50.456, inQty 5 and inAmt 0 become
            // inQty 15 and inAmt -50.46, because half-up rounds away from zero. Both completed
            // fields then become zero.
            itRow.set(sourceRowMeta.getFieldIndex("inQty"),inQty.add(finQty));/*下期开工=下期开工+总完工数量*/
            itRow.set(sourceRowMeta.getFieldIndex("inAmt"),finAmt.add(intAmt).setScale(args.getAmtScale(),BigDecimal.ROUND_HALF_UP));/*下期开工金额=下期开工金额+总完工金额*/

            itRow.set(sourceRowMeta.getFieldIndex("finQty"),BigDecimal.ZERO);
            itRow.set(sourceRowMeta.getFieldIndex("finAmt"),BigDecimal.ZERO);
        }
    }

    private BigDecimal getSideFactAmt(AcaResultFinalResultVO resultVo){
        BigDecimal sideAmt = BigDecimal.ZERO;
        //遍历成本中心的完工量，按副产品价格累计副产品金额
        if(resultVo.getCostcenterFinQtyMap()==null) return sideAmt;
        for(Map.Entry<Long,BigDecimal> csEntry:resultVo.getCostcenterFinQtyMap().entrySet()){

            // The material key is the material, version and auxiliary property ids joined by @; it
            // is the same for every cost center in the loop.
            String matKey =  String.format("%s@%s@%s",resultVo.getMatId(),resultVo.getMatVerId(),resultVo.getMatAuxId());
            String manuOrg = "0";
            Long costcenterId = csEntry.getKey();

            // The manufacturing org is always passed as "0". For each cost center in the quantity
            // map, the price of each matching entry times the completed quantity is added.
            List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(proextraPriceMap,matKey,String.valueOf(costcenterId),manuOrg);
            for(ProextraPriceVo vo:sidePriceDyo){
                // Every returned price entry is added, so two matching entries both count; price 2
                // with quantity 30 adds 60, and a null quantity adds nothing.
                sideAmt = sideAmt.add(vo.getPrice().multiply(BigDecimalUtil.getOrZero(csEntry.getValue())));
            }

        }
        return sideAmt;
    }

    private String getDynName(DynamicObject obj){
        // A missing cost object yields an empty name in the warning instead of failing.
        if(obj==null) return "";
        return obj.getString("name");
    }

}
