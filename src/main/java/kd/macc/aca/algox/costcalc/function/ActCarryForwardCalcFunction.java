/*
 * Decides, per reduced group of rows for one cost object, whether the whole group goes on to
 * period-end carry-forward of completed output or is dropped. Two sources feed the decision: the
 * final results for the first row's cost object, which give planned production, start quantity and
 * whether any cost center has finished quantity, and the rows' own qty, amount and pdStartAmt. If
 * there is finished quantity but no input, carryNotInAmtCalc decides between keeping the rows and
 * recording a warning and dropping them. Other groups are kept or dropped by the start and planned
 * quantities.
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * @Description: 过滤结转完工计算的数据行 (period-end). Rows are passed on or dropped per cost center
 *               and cost object, never changed.
 */
public class ActCarryForwardCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Layout of both the input and the output rows; reduce looks up field indexes by name in it
     * for every row.
     */
    private RowMeta srcMeta;

    private ActCostCalcArgs args;

    // map<主成本对象,map<成本对象,vo>>
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

    // 后台参数carrynotinamt: completed quantity without input or start amount is still carried
    private boolean carryNotInAmtCalc;

    /**
     * Only stores references; reduce reads the final-result map and never writes to it.
     */
    public ActCarryForwardCalcFunction(RowMeta rowMeta, ActCostCalcArgs args,
            Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap, boolean carryNotInAmtCalc) {
        this.srcMeta = rowMeta;
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.carryNotInAmtCalc = carryNotInAmtCalc;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector col) {
        // The rows are copied into a list because they are scanned once for the flags and then
        // emitted, and the first row is read by index.
        List<RowX> rows = Lists.newArrayList(iter);
        if (rows.isEmpty()) {
            return;
        }
        boolean headFlag = false;// 有完工数量或期初数量大于0
        boolean detailFlag = false;// 本期投入或期初金额不为0
        boolean preFlag = false;// 期初不为0，投产产量为零
        // Becomes true when any final result of the cost object has a non-empty map of finished
        // quantity per cost center.
        boolean isHasFinQty = false;
        // The first row's cost object is the key into the map, as in the real-time function.
        Long costObjectId = rows.get(0).getLong(srcMeta.getFieldIndex("costObjectId"));
        Long costCenterId = rows.get(0).getLong(srcMeta.getFieldIndex("costCenterId"));
        BigDecimal pdStartQty = BigDecimal.ZERO;
        BigDecimal proPlanQty = BigDecimal.ZERO;// 当月投产产量
        // With no final results for the cost object, all three quantities stay zero or false, so
        // the group survives only through nonzero row values.
        Map<Long, AcaResultFinalResultVO> resultVoMap = calcCostobjectFinalResultMap.get(costObjectId);
        if (resultVoMap != null) {
            for (AcaResultFinalResultVO value : resultVoMap.values()) {
                proPlanQty = proPlanQty.add(BigDecimalUtil.getOrZero(value.getProPlanQty()));
                if (!CollectionUtils.isEmpty(value.getCostcenterFinQtyMap())) {
                    isHasFinQty = true;
                }
                pdStartQty = pdStartQty.add(BigDecimalUtil.getOrZero(value.getPdStartQty()));
            }
        }
        // Only a strictly positive start quantity counts here; for example pdStartQty -5 with no
        // finished quantity leaves headFlag false.
        if (isHasFinQty || pdStartQty.compareTo(BigDecimal.ZERO) > 0) {
            headFlag = true;
        }
        // Unlike headFlag, this test uses != 0, so a negative start quantity also sets preFlag
        // when planned production is zero.
        if (pdStartQty.compareTo(BigDecimal.ZERO) != 0 && proPlanQty.compareTo(BigDecimal.ZERO) == 0) {
            preFlag = true;
        }
        // One row with any nonzero qty, amount or pdStartAmt is enough to set detailFlag; null
        // values read as zero.
        for (RowX row : rows) {
            BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
            BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("amount")));
            BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pdStartAmt")));
            if (qty.compareTo(BigDecimal.ZERO) != 0 || amount.compareTo(BigDecimal.ZERO) != 0
                    || pdStartAmt.compareTo(BigDecimal.ZERO) != 0) {
                detailFlag = true;
            }
        }

        // 有完工数量但本期投入和期初金额都为0时：按参数结转，否则记录计算错误信息
        if (isHasFinQty && !detailFlag) {
            // With the parameter on, the rows are kept unchanged and no error is recorded.
            if (carryNotInAmtCalc) {
                collectAll(rows, col);
                return;
            }
            // The names are loaded only for the message; getDynName turns a record that is not
            // found into empty text.
            DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
                    "bos_costcenter", "id,name");
            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,
                    "cad_costobject", "name");
            String errStr = String.format(ResManager.loadKDString("成本中心“%1$s”成本对象“%2$s”投入成本为0，存在完工入库单数据。",
                    "ActCarryForwardCalcFunction_0", "macc-aca-algox", new Object[0]), getDynName(costCenterDyo),
                    getDynName(costObjectDyo));
            // The warning goes to the current level entry, with cost center id 0 when the record
            // was not found; the group is then dropped.
            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
                    (costCenterDyo != null) ? costCenterDyo.getLong("id") : 0L, errStr, ActCalcFunctionHelper.CALC_CHECK_STATUS_WARN);
            return;
        }
        // 期初不为0、投产产量为0、本期投入为0，或期初和本期投入都为0，此时不产生结转完工记录
        if (preFlag && !detailFlag || !headFlag && !detailFlag) {
            // && binds tighter than ||, and isHasFinQty is false here whenever detailFlag is
            // false, so a group without row values survives only when pdStartQty > 0 and
            // proPlanQty != 0; for example pdStartQty 3 with proPlanQty 0 is dropped.
            return;
        }
        // Every group with row values, and the remaining ones, passes on all rows.
        collectAll(rows, col);
    }

    /**
     * Emits the same row objects in their input order.
     */
    private void collectAll(List<RowX> rows, Collector col) {
        for (RowX row : rows) {
            col.collect(row);
        }
    }

    /**
     * Returns the name field, or empty text for a null record, so the message never shows "null".
     */
    private String getDynName(DynamicObject obj) {
        return obj == null ? "" : obj.getString("name");
    }
}
