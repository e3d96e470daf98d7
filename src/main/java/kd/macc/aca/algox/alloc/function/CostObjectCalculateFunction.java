/*
 * Evaluates a per-group arithmetic formula over cost drivers and emits one output row per
 * resulting record. The formula arrives in postfix order; each operand becomes a DataSet tagged
 * with one type (cost center, cost object, material, material group or literal number), loaded
 * from this group's rows, the custom driver entity, standard cost data or a BOM walk. Each
 * operator pops two operands, renames the left side's value to firstValue and merges both sides
 * with joins chosen by the type pair. The last operator's result is copied into rowMeta's layout.
 * The isMatGroupCal field carries state from operand loading into the material-group multiply.
 */
package kd.macc.aca.algox.alloc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.utils.DatSetXUtils;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 计算成本核算对象的算法接口
 */
public class CostObjectCalculateFunction extends GroupReduceFunction {

    /**
     * Used only to log a failed field removal in the cost-object-by-material multiply.
     */
    protected static final Log logger = LogFactory.getLog(CostObjectCalculateFunction.class);

    private static final long serialVersionUID = 1L;

    /**
     * Compared with each operand token to select the BOM branch, and written into column 0 of
     * every BOM row so those rows carry it as their costdriver.
     */
    private static final String MAT_QUOTA_Id = "1554353182669544448";

    /**
     * A token found by indexOf in this string is treated as an operator; every other token is an
     * operand.
     */
    private static final String OPERATOR = "+-*/()";

    // 运算数类型
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String MATERIALGROUP = "MATERIALGROUP";
    private static final String MATERIAL = "MATERIAL";
    /**
     * Type key for literal numbers; the number travels as the map value on the type stack, not in
     * the DataSet.
     */
    private static final String DIGITAL = "DIGITAL";
    /**
     * Entity holding custom driver entries, queried for material and material-group drivers.
     */
    private static final String ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";

    /**
     * Product of both sides, or 0 when either is missing after a one-sided join; firstValue 4 with
     * value 3 gives 12, with no value gives 0.
     */
    private static final String FIRST_MUL_VALUE = "(case when (firstValue * value) != null then (firstValue * value) else 0 end) as value";
    /**
     * Sum that keeps the present side when the other is missing after a one-sided join.
     */
    private static final String FIRST_ADD_VALUE = "(case when (firstValue + value) != null then (firstValue + value) else (case when firstValue != null then firstValue else value end) end) as value";
    /**
     * Quotient of the two sides, or 0 when the divisor is 0 or missing; 6 and 3 give 2, 6 and 0
     * give 0.
     */
    private static final String FIRST_DIV_VALUE = "(case when value != 0 and (firstValue / value) != null then (firstValue / value) else 0 end) as value";
    /**
     * Reciprocal that turns a division into a multiplication for the mixed-type divide helpers; 4
     * becomes 0.25, 0 becomes 0.
     */
    private static final String DIV_VALUE = "(case when value != 0 and (1.0/value) != null then (1.0/value) else 0 end) as value";

    /**
     * Layout of the grouped input rows and of each RowX built when results are emitted.
     */
    public RowMeta rowMeta;
    /**
     * Keys read here: exp, isMaterialGroup, materialGroup, material, orgId, costAccountId,
     * periodId, appId, simulCostTypeId, isConSiAux, costtype, subMat, subAuxpty, enddate, and
     * optionally a material-group driver number mapped to a boolean.
     */
    public Map<String, Object> paramMap;
    /**
     * Read by the material-group multiply to choose share-of-total or raw values. It is assigned
     * only when a material-group operand has its own key in paramMap and is not reset at the start
     * of reduce, so a value set for one group carries into later calls on this instance.
     */
    private boolean isMatGroupCal = true;

    /**
     * Stores the input layout and parameters; nothing is read until reduce runs.
     */
    public CostObjectCalculateFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    /**
     * Operands go onto two parallel stacks, a DataSet and a single-entry type map, always pushed
     * and popped together so both tops describe the same operand. An operator pops the right
     * operand, then the left, dispatches on operator and type pair, and pushes the result. A type
     * pair with no branch yields no result and nothing is pushed. Only the result of the last
     * operator is emitted; if that one fails, earlier results are discarded.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The group rows become a DataSet in rowMeta's layout; only the fallback operand branch
        // reads it, filtering it by costdriver.
        DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows, null, rowMeta);
        // Tokens are driver ids, literal numbers or operator characters in postfix order; for
        // example ["1001", "2", "*"] means driver 1001 times 2.
        List<String> postfixExp = (List<String>) paramMap.get("exp");
        // 物料组是否成本核算对象
        boolean isMaterialGroup = (boolean) paramMap.get("isMaterialGroup");
        List<String> materialGroup = (List<String>) paramMap.get("materialGroup");
        List<String> materials = (List<String>) paramMap.get("material");
        // orgId, costAccountId, periodId, isConSiAux and isMaterialGroup are unboxed, so a missing
        // key throws NullPointerException.
        long orgId = (Long) paramMap.get("orgId");
        long costAccountId = (Long) paramMap.get("costAccountId");
        long periodId = (Long) paramMap.get("periodId");
        String appId = (String) paramMap.get("appId");
        // Defaults to 0 when absent; it is used only by the standard cost query.
        long simulCostTypeId = paramMap.get("simulCostTypeId") == null ? 0L : (Long) paramMap.get("simulCostTypeId");
        boolean isConSiAux = (Boolean) paramMap.get("isConSiAux");

        Stack<DataSet> opDsStack = new Stack<>();
        // Each map holds one entry of type to number, with 0.0 except for literals. An unknown
        // type leaves the map empty.
        Stack<Map<String, Double>> opTypeAndNumberStack = new Stack<>(); // Map<“运算数类型”,“具体数值”>
        // Reset at every operator, so after the loop it holds only the final operator's result; a
        // formula with no operator leaves it null and nothing is emitted.
        DataSet opResult = null;
        for(String number : postfixExp){
            if(OPERATOR.indexOf(number) >= 0){
                String firstType = "";
                String secondType = "";
                // 运算数不少于两个时，才能完成运算
                if(opDsStack.size() < 2){
                    // Too few operands ends the whole group with nothing collected.
                    return;
                }

                // 第二运算数的类型
                DataSet secondDs = opDsStack.pop();
                Map<String, Double> secondTypeMap = opTypeAndNumberStack.pop();
                double secondValue = 0;
                // Reads the single entry; an empty map leaves the type blank, which matches no
                // branch below.
                for(Map.Entry<String, Double> entry : secondTypeMap.entrySet()){
                    secondType = entry.getKey();
                    secondValue = entry.getValue();
                }

                // 第一运算数的类型
                DataSet firstDs = opDsStack.pop();
                Map<String, Double> firstTypeMap = opTypeAndNumberStack.pop();
                double firstValue = 0;
                for(Map.Entry<String, Double> entry : firstTypeMap.entrySet()){
                    firstType = entry.getKey();
                    firstValue = entry.getValue();
                    // Renames the left side's value to firstValue so that after a join both values
                    // can be addressed in the merge expressions. The projection also fixes the
                    // column set for each type. Literals and unknown types are left unchanged.
                    switch (firstType){
                        case COSTCENTER:
                            firstDs = firstDs.executeSql("select org,costcenter,benefcostcenter,value as firstValue");
                            break;
                        case COSTOBJECT:
                            firstDs = firstDs.executeSql("select org,costcenter,costobject,materialgroup,material,materialauxpty,submaterial,value as firstValue");
                            break;
                        case MATERIAL:
                            firstDs = firstDs.executeSql("select org,costcenter,material,materialauxpty,submaterial,value as firstValue");
                            break;
                        case MATERIALGROUP:
                            firstDs = firstDs.executeSql("select org,materialgroup,value as firstValue");
                            break;
                    }
                }

                // Stays empty when no branch matches, though nothing is pushed in that case.
                Map<String, Double> opResultTypeMap = new HashMap<>(16);
                opResult = null;
                // 使用后缀表达式进行运算
                switch (number){
                    case "+":
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doAddOnCostCenter(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doAddOnCostObject(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doAddOnMaterial(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                            }
                        }
                        break;
                    case "-":
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doSubtractOnCostCenter(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doSubtractOnCostObject(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doSubtractOnMaterial(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                            }
                        }
                        break;
                    case "*":
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doMultiplyOnCostCenter(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doMultiplyOnCostObject(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doMultiplyOnMaterial(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                            }
                        } else {
                            // Mixed-type products always pass the cost object side as the first
                            // argument; the boolean flags tell the helper which side holds
                            // firstValue.
                            switch (firstType){
                                case COSTCENTER:
                                    if(COSTOBJECT.equals(secondType)){ // 核算对象 * 成本中心(成本中心 * 核算对象)
                                        // The cost center was the left operand, so its column is
                                        // firstValue and the helper is told to sum that one.
                                        opResult = doMulOnCostObjectToCenter(secondDs, firstDs, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){
                                        // The DataSet is the left operand here, so its column is
                                        // firstValue and isReverse is true.
                                        opResult = doMultiplyOnDigToCostCenter(firstDs, secondValue, true);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    break;
                                case COSTOBJECT:
                                    if(COSTCENTER.equals(secondType)){ // 核算对象 * 成本中心
                                        opResult = doMulOnCostObjectToCenter(firstDs, secondDs, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(MATERIAL.equals(secondType)){ // 核算对象 * 物料
                                        opResult = doMulOnCostObjectToMaterial(firstDs, secondDs);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(MATERIALGROUP.equals(secondType)){ // 核算对象 * 物料组
                                        opResult = doMulOnCostObjectToMaterialGroup(firstDs, secondDs, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){
                                        opResult = doMultiplyOnDigToCostObject(firstDs, secondValue, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                case MATERIAL:
                                    if(COSTOBJECT.equals(secondType)){ // 物料 * 核算对象
                                        opResult = doMulOnCostObjectToMaterial(secondDs, firstDs);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){
                                        opResult = doMulOnDigToMaterial(firstDs, secondValue, true);
                                        opResultTypeMap = buildResultType(MATERIAL);
                                    }
                                    break;
                                case MATERIALGROUP:
                                    if (COSTOBJECT.equals(secondType)) { // 物料组 * 核算对象
                                        opResult = doMulOnCostObjectToMaterialGroup(secondDs, firstDs, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                case DIGITAL:
                                    if(COSTCENTER.equals(secondType)){ // 数字 * 成本中心
                                        // The literal was on the left, so the cost center DataSet
                                        // still holds its column as value.
                                        opResult = doMultiplyOnDigToCostCenter(secondDs, firstValue, false);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    if(COSTOBJECT.equals(secondType)){ // 数字 * 核算对象
                                        opResult = doMultiplyOnDigToCostObject(secondDs, firstValue, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(MATERIAL.equals(secondType)){ // 数字 * 物料
                                        opResult = doMulOnDigToMaterial(secondDs, firstValue, false);
                                        opResultTypeMap = buildResultType(MATERIAL);
                                    }
                                    break;
                            }
                        }
                        break;
                    case "/":
                        if (isSameType(firstType, secondType)) {
                            switch (firstType) {
                                case COSTCENTER:
                                    opResult = doDivideOnCostCenter(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                    break;
                                case COSTOBJECT:
                                    opResult = doDivisideOnCostObject(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                    break;
                                case MATERIAL:
                                    opResult = doDivisideOnMaterial(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                    break;
                            }
                        } else{
                            switch (firstType) {
                                case COSTCENTER:
                                    if(COSTOBJECT.equals(secondType)){ // 成本中心 / 核算对象
                                        opResult = doDivOnCostCenterToObject(firstDs, secondDs);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){ // 成本中心 / 数字
                                        opResult = doDivideOnDigToCostCenter(firstDs, secondValue);
                                        opResultTypeMap = buildResultType(COSTCENTER);
                                    }
                                    break;
                                case COSTOBJECT:
                                    if(COSTCENTER.equals(secondType)){ // 核算对象 / 成本中心
                                        opResult = doDivOnCostObjectToCenter(firstDs, secondDs);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(MATERIAL.equals(secondType)){ // 核算对象 / 物料
                                        opResult = doDivOnCostObjectToMaterial(firstDs, secondDs, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){ // 核算对象 / 数字
                                        opResult = doDivideOnDigToCostObject(firstDs, secondValue);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(MATERIALGROUP.equals(secondType)){ // 核算对象 / 物料组
                                        opResult = doDivOnCostObjectToMaterialGroup(firstDs, secondDs, false);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                                case MATERIAL:
                                    if (COSTOBJECT.equals(secondType)) { // 物料 / 核算对象
                                        opResult = doDivOnCostObjectToMaterial(secondDs, firstDs, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    if(DIGITAL.equals(secondType)){ // 物料 / 数字
                                        opResult = doDivideOnDigToMaterial(firstDs, secondValue);
                                        opResultTypeMap = buildResultType(MATERIAL);
                                    }
                                    break;
                                case MATERIALGROUP:
                                    if (COSTOBJECT.equals(secondType)) { // 物料组 / 核算对象
                                        opResult = doDivOnCostObjectToMaterialGroup(secondDs, firstDs, true);
                                        opResultTypeMap = buildResultType(COSTOBJECT);
                                    }
                                    break;
                            }
                        }
                        break;
                }

                if (opResult != null) {
                    opDsStack.push(opResult);
                    // On a Stack, add and push both append to the top, keeping this stack aligned
                    // with opDsStack.
                    opTypeAndNumberStack.add(opResultTypeMap);
                }
            } else{
                // The map stays empty when the operand's type cannot be determined, which makes
                // any operator using it match no branch.
                Map<String, Double> typeMap = new HashMap<>(16);
                DataSet diyCostDriverDs;
                // Passed as the query name for the DataSets created in this branch.
                String algoKey = "kd.macc.aca.algox.alloc.function.CostObjectCalculateFunction.reduce";

                // The standard cost driver reads solidified standard costs instead of custom
                // driver entries.
                if (String.valueOf(CostDriverIdConstant.STANDARD_COST_ACA).equals(number)) {
                    // number为标准成本, 自定义转权从固化的标准成本中获取数据
                    QFilter costTypeFilter = new QFilter("costtype", "in", simulCostTypeId);
                    QFilter dateFilter = AcaMatAllocHelper.getEffectDateFilter(periodId);
                    diyCostDriverDs = QueryServiceHelper.queryDataSet("getmatcostinfo", "cad_matcostinfo",
                            "material,auxpty as materialauxpty,entryentity.standardcost value",
                            new QFilter[]{costTypeFilter, dateFilter}, null);
                    // Reshapes to the material operand columns, with costcenter and submaterial
                    // set to 0, so it joins like other material drivers.
                    diyCostDriverDs = diyCostDriverDs.select(CostDriverIdConstant.STANDARD_COST_ACA + " as costdriver," +
                            orgId + " as org,0L as costcenter,material,materialauxpty,0L as submaterial,value");
                    typeMap = buildResultType(MATERIAL);
                } else if (isInteger(number) && materials.contains(number)) {
                    // This driver's quantities come from BOM usage of the material given by
                    // subMat.
                    if(MAT_QUOTA_Id.equals(number)){ // 物料定额, 需要读BOM
                        Object costType = paramMap.get("costtype");
                        if(paramMap == null){
                            continue;
                        }
                        // Without subMat, costtype or a nonzero cost type the token is skipped and
                        // nothing is pushed, so a following operator may find too few operands.
                        Object material = paramMap.get("subMat");
                        if (material == null) {
                            continue;
                        }
                        Long matId = Long.parseLong(String.valueOf(material));
                        long auxptyId = 0L;
                        Object auxpty = paramMap.get("subAuxpty");
                        if (auxpty != null) {
                            auxptyId = Long.parseLong(String.valueOf(auxpty));
                        }
                        long costTypeId = 0L;
                        if(costType != null){
                            costTypeId = Long.parseLong(String.valueOf(costType));
                        }
                        if (CadEmptyUtils.isEmpty(costTypeId)) {
                            continue;
                        }
                        // Falls back to the current time; the BOM walk uses it for valid-period
                        // checks.
                        Date date = paramMap.get("enddate") == null ? new Date() : (Date) paramMap.get("enddate");
                        List<Object[]> dataTable = getBomDataTable(orgId, costTypeId, matId, auxptyId, isConSiAux, date);
                        // Rows list parent materials that use subMat, each with its per-unit
                        // quantity.
                        diyCostDriverDs = createBomRsDs(algoKey, dataTable);
                        // Adds costcenter 0 and sets submaterial to the subMat id, matching the
                        // column set of other material operands.
                        diyCostDriverDs = diyCostDriverDs.addFields(new String[]{"0L", String.valueOf(material)},
                                new String[]{"costcenter", "submaterial"});
                        typeMap = buildResultType(MATERIAL);
                    } else {
                        List<QFilter> filters = new ArrayList<>(10);
                        QFilter orgFilter = new QFilter("org", "=", orgId);
                        filters.add(orgFilter);
                        filters.add(new QFilter("appnum", "=", appId));
                        filters.add(new QFilter("costdriver.id", "=", Long.parseLong(number)));
                        filters.add(new QFilter("effectperiod", "!=", 0L));
                        filters.add(new QFilter("costaccount", "=", costAccountId));
                        filters.add(AcaMatAllocHelper.getEffectDateFilter(periodId));
                        diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DIYCOSTDRIVER,
                                "costdriver,org,costcenter,entryentity.matnum as material,entryentity.matauxpty as materialauxpty,0L as submaterial,entryentity.entryqty as value",
                                filters.toArray(new QFilter[0]), null);
                        // Entry quantities for the same driver, org, center, material and aux
                        // property are summed; entries of 3 and 5 give 8.
                        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,org,costcenter,material,materialauxpty,submaterial,sum(value) value "
                                + "group by costdriver,org,costcenter,material,materialauxpty,submaterial");
                        typeMap = buildResultType(MATERIAL);
                    }
                } else if (isInteger(number) && materialGroup.contains(number)){
                    List<QFilter> filters = new ArrayList<>(10);
                    filters.add(new QFilter("org", "=", orgId));
                    filters.add(new QFilter("appnum", "=", appId));
                    filters.add(new QFilter("costdriver.id", "=", Long.parseLong(number)));
                    filters.add(new QFilter("effectperiod", "!=", 0L));
                    filters.add(new QFilter("costaccount", "=", costAccountId));
                    filters.add(AcaMatAllocHelper.getEffectDateFilter(periodId));
                    diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DIYCOSTDRIVER,
                            "costdriver,org,entryentity.materialgroup as materialgroup,entryentity.entryqty as value", filters.toArray(new QFilter[0]), null).distinct();
                    diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,org,materialgroup,sum(value) value "
                            + "group by costdriver,org,materialgroup");
                    // A boolean stored under the driver number controls whether the later multiply
                    // uses shares within the group.
                    if(paramMap.get(number) != null){
                        isMatGroupCal = (boolean) paramMap.get(number);
                    }
                    typeMap = buildResultType(MATERIALGROUP);
                } else {
                    // Other tokens take this group's rows whose costdriver equals the token.
                    diyCostDriverDs = ds.copy().filter("costdriver = " + number);

                    boolean isExist = false;
                    if(isInteger(number)){
                        isExist = QueryServiceHelper.exists("cad_costdriver", Long.parseLong(number));
                    }

                    if(isExist){
                        QFilter qFilter = new QFilter("id", "=", Long.parseLong(number));
                        // The driver's allocclass is used directly as the type key; values other
                        // than the four type names give an empty map.
                        DynamicObject costDriverObject = QueryServiceHelper.queryOne("cad_costdriver", "allocclass", qFilter.toArray());
                        if (costDriverObject != null) {
                            String allocClass = costDriverObject.getString("allocclass");
                            typeMap = buildResultType(allocClass);
                        }
                    } else { // 如果既不是数值化动因,
                        // A number that is not a stored driver is a literal; its DataSet is still
                        // pushed to keep both stacks aligned.
                        if (isNumeric(number)) { // 又是数字的, 表示为成本核算动因的中间值
                            typeMap.put(DIGITAL, Double.parseDouble(number));
                        }
                    }
                }
                opTypeAndNumberStack.push(typeMap);
                opDsStack.push(diyCostDriverDs);
            }
        }

        if (opResult != null) {
            // Field names are checked because cost-center results have no submaterial column.
            List<String> fieldNames = Arrays.asList(opResult.getRowMeta().getFieldNames());
            for(Row row : opResult){
                RowX targetRow = new RowX(this.rowMeta.getFieldCount());
                targetRow.set(this.rowMeta.getFieldIndex("org"), row.get("org"));
                targetRow.set(this.rowMeta.getFieldIndex("costcenter"), row.get("costcenter"));
                targetRow.set(this.rowMeta.getFieldIndex("costobject"), row.get("costobject"));
                // Material group is written only when the material group is itself the cost
                // object; otherwise it is 0.
                targetRow.set(this.rowMeta.getFieldIndex("materialgroup"), isMaterialGroup ? row.get("materialgroup") : 0L);
                targetRow.set(this.rowMeta.getFieldIndex("material"), row.get("material"));
                Object subMaterial = 0L;
                if (fieldNames.contains("submaterial")) {
                    subMaterial = row.get("submaterial");
                }
                targetRow.set(this.rowMeta.getFieldIndex("submaterial"), subMaterial);
                // A missing value is emitted as zero.
                targetRow.set(this.rowMeta.getFieldIndex("value"), row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value"));
                collector.collect(targetRow);
            }
        }
    }

    /**
     * Column order must match the five-element arrays built by the BOM walk: costdriver, org,
     * material, materialauxpty, value.
     */
    private DataSet createBomRsDs(String algoKey, List<Object[]> dataTable) {
        // 根据BOM数据创建DataSet
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("costdriver", DataType.LongType));
        fields.add(new Field("org", DataType.LongType));
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("materialauxpty", DataType.LongType));
        fields.add(new Field("value", DataType.BigDecimalType));

        return Algo.create(algoKey).createDataSet(dataTable.iterator(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * Finds parent materials whose BOMs under this org list matId with the given aux property, and
     * returns one row per parent with the per-unit quantity after loss and validity rules. Parents
     * that are themselves jump-level entries are replaced by their ancestors through the jump
     * maps. Only BOMs with an enabled, audited setting for the cost type are used.
     */
    private List<Object[]> getBomDataTable(Long orgId, Long costTypeId, Long matId, Long auxptyId,
                                           Boolean isConSiAux, Date endDate) {
        // 获取所有有效的单级BOM
        Set<Long> bomIds = getBomIdScope(costTypeId);
        Map<String, BigDecimal> jumpMatQtyMap = new HashMap<>(16);
        Map<String, List<Object[]>> jumpMatUpLevelMap = new HashMap<>(16);
        // 跳级用料
        dealJumpLevelMatBom(orgId, costTypeId, bomIds, endDate, jumpMatQtyMap, jumpMatUpLevelMap, isConSiAux);

        List<Object[]> dataTable = new ArrayList<>();

        // 按核算组织、明细物料及其辅助属性查询有效的BOM
        QFilter orgQfilter = new QFilter("createorg", "=", orgId);
        QFilter entryMatQf = new QFilter("entry.entrymaterial", "=", matId);
        QFilter entryAuxptyQf = new QFilter("entry.entryauxproperty", "=", auxptyId);
        QFilter enableQf = new QFilter("enable", "=", "1");
        QFilter statusQf = new QFilter("status", "=", "C");

        DataSet bomDs = QueryServiceHelper.queryDataSet("getBomDataTable#1",
                "cad_costbom",
                "id,number,material,material.name matName,auxproperty auxpty,entry.entrymaterial subMaterialId,entry.entrymaterial.name subMatName,entry.entryauxproperty subauxpty,entry.entryqtynumerator fz,entry.entryqtydenominator fm,entry.entryfixscrap gdshl,entry.entryscraprate bdshl,entry.entryvaliddate effectDate,entry.entryinvaliddate validDate,entry.entryqtytype qtytype,entry.entryisjumplevel jumplevel",
                new QFilter[] { orgQfilter, entryMatQf, entryAuxptyQf, enableQf, statusQf }, null);

        Set<Long> bomIdSet = new HashSet<>(16);
        // A copy is iterated so that bomDs itself stays usable for the join.
        for (Row bom : bomDs.copy()) {
            bomIdSet.add(bom.getLong("id"));
        }

        // No BOM uses the material, so the operand becomes an empty DataSet.
        if (bomIdSet.isEmpty()) {
            return dataTable;
        }

        QFilter costTypeQFilter = new QFilter("costtype", "=", costTypeId);
        QFilter bomQFilter = new QFilter("bom", "in", bomIdSet);
        QFilter qfStatus = new QFilter("status", "=", "C");
        QFilter qfEnable = new QFilter("enable", "=", true);
        DataSet bomSettingDs = QueryServiceHelper.queryDataSet("getBomDataTable#2",
                "cad_bomsetting",
                "costtype,material,auxprop,bom,considersubmaterialloss subMatLoss,lossrateformula,considervalidperiod validPeriod",
                new QFilter[] { costTypeQFilter, bomQFilter, qfStatus, qfEnable },
                "id desc");

        // The inner join keeps only BOMs that have a matching setting for this cost type.
        DataSet middleDs = bomSettingDs.join(bomDs, JoinType.INNER).on("bom", "id")
                .select(new String[] { "costtype", "subMatLoss", "lossrateformula", "validPeriod" },
                        new String[] { "number", "material", "matName", "auxpty", "subMaterialId", "subMatName",
                                "subauxpty", "fz", "fm",
                                "gdshl", "bdshl", "effectDate", "validDate", "qtytype" })
                .finish();
        if (middleDs == null) {
            return dataTable;
        }

        for (Row row : middleDs) {
            Long material = row.getLong("material");
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }

            // Without isConSiAux every aux property is written as 0, so variants of a parent share
            // one key.
            Long materialAuxpty = isConSiAux ? row.getLong("auxpty") : 0L;
            Boolean subMatLoss = row.getBoolean("subMatLoss");
            Boolean validPeriod = row.getBoolean("validPeriod");
            String lossRateFormula = row.getString("lossrateformula");
            Date effectDate = row.getDate("effectDate");
            Date validDate = row.getDate("validDate");
            String qtyType = row.getString("qtytype");
            BigDecimal fz = row.getBigDecimal("fz");
            BigDecimal fm = row.getBigDecimal("fm");
            BigDecimal gdshl = row.getBigDecimal("gdshl");
            BigDecimal bdshl = row.getBigDecimal("bdshl");

            // A zero denominator cannot give a unit quantity, so the entry is skipped.
            if (BigDecimal.ZERO.compareTo(fm) == 0) {
                continue;
            }

            // For example, numerator 3 and denominator 2 give 1.5000000000.
            BigDecimal unitQty = fz.divide(fm, 10, RoundingMode.HALF_UP);

            // With loss enabled, type A with formula "2" divides by (1 - rate) and otherwise
            // multiplies by (1 + rate), while types B and C add the fixed scrap. With 1.5 and rate
            // 0.2 that gives 1.875 or 1.8; with fixed scrap 0.5 it gives 2.0.
            if (subMatLoss) {
                if ("A".equals(qtyType)) {
                    if ("2".equals(lossRateFormula)) {
                        unitQty = unitQty.divide(BigDecimal.ONE.subtract(bdshl), 10, RoundingMode.HALF_UP);
                    } else {
                        unitQty = unitQty.multiply(BigDecimal.ONE.add(bdshl)).setScale(10, RoundingMode.HALF_UP);
                    }
                } else if ("B".equals(qtyType)) {
                    unitQty = unitQty.add(gdshl);
                } else if ("C".equals(qtyType)) {
                    unitQty = unitQty.add(gdshl);
                }
            }

            // 是否卡有效期
            if (validPeriod) {
                // Both bounds are strict, so an end date equal to the effective or invalid date
                // drops the entry.
                boolean afterEffect = endDate.after(effectDate);
                boolean beforeValid = endDate.before(validDate);

                if (!afterEffect || !beforeValid) {
                    continue;
                }
            }

            // bomdatalist的数据格式为：Object[]{costdriverid,org,material,materialauxpty,value}
            Object[] columns = new Object[5];
            // costdriverid
            columns[0] = MAT_QUOTA_Id;
            // org
            columns[1] = orgId;
            // material
            columns[2] = material;
            // materialauxpty
            columns[3] = materialAuxpty;
            // value
            columns[4] = unitQty;

            // The key pairs the parent material with its own aux property, in the same
            // "material@auxpty" form as the jump-level keys.
            String key = material + "@" + materialAuxpty;
            // A parent that is itself a jump-level entry is not emitted; its ancestors are emitted
            // instead, scaled by this unit quantity.
            if (jumpMatQtyMap.containsKey(key)) {
                BigDecimal qty = unitQty;
                getDataColumnsList(key, qty, jumpMatQtyMap, jumpMatUpLevelMap, dataTable);
            } else {
                dataTable.add(columns);
            }
        }
        return dataTable;
    }

    /**
     * Walks up from a jump-level material. A parent that is itself a jump item multiplies the
     * running quantity by its entry quantity and continues upward. The first non-jump parent gets a
     * row whose value is the running quantity times its entry quantity. Example: qty 2, a jump
     * parent with 3 and then a parent entry of 0.5 give 2 * 3 * 0.5 = 3.
     */
    private void getDataColumnsList(String matKey, BigDecimal qty,
                                    Map<String, BigDecimal> jumpMatQtyMap, Map<String, List<Object[]>> jumpMatUpLevelMap,
                                    List<Object[]> results) {
        // A material with no recorded parents adds nothing, so that chain produces no rows.
        if (!jumpMatUpLevelMap.containsKey(matKey)) {
            return;
        }
        List<Object[]> upLevelMats = jumpMatUpLevelMap.get(matKey);
        if (upLevelMats == null) {
            return;
        }

        for (Object[] upLevelMat : upLevelMats) {
            if (CadEmptyUtils.isEmpty(upLevelMat)) {
                continue;
            }

            // Builds the key from the parent's material and aux property to test whether the
            // parent is also a jump item.
            String key = upLevelMat[2] + "@" + upLevelMat[3];
            if (jumpMatQtyMap.containsKey(key)) {
                BigDecimal jumpQty = (BigDecimal) upLevelMat[4];
                BigDecimal newQty = qty.multiply(jumpQty);
                getDataColumnsList(key, newQty, jumpMatQtyMap, jumpMatUpLevelMap, results);
            } else {
                // The stored arrays are shared by every chain that reaches them, so the value is
                // set on a clone to leave the map intact for later walks.
                Object[] columns = upLevelMat.clone();
                columns[4] = qty.multiply((BigDecimal) columns[4]);
                results.add(columns);
            }
        }
    }

    /**
     * Fills jumpMatQtyMap with child material@aux mapped to the unit quantity of its jump-level
     * entry, where a later row overwrites an earlier one for the same key. It also fills
     * jumpMatUpLevelMap with child mapped to every parent row in the same five-column layout.
     * Quantities are recorded before the validity check, so an expired entry still marks its child
     * as jump-level but adds no parent row.
     */
    private void dealJumpLevelMatBom(Long orgId, Long costTypeId, Set<Long> bomIds, Date endDate,
                                     Map<String, BigDecimal> jumpMatQtyMap, Map<String, List<Object[]>> jumpMatUpLevelMap, Boolean isConSiAux) {
        // With no BOMs in scope both maps stay empty and every BOM row is emitted directly.
        if (CadEmptyUtils.isEmpty(bomIds)) {
            return;
        }

        QFilter filter = new QFilter("id", "in", bomIds);
        // Only entries flagged as jump-level are collected here.
        filter.and(new QFilter("entry.entryisjumplevel", "=", true));
        DataSet bomDs = QueryServiceHelper.queryDataSet("dealJumpLevelMatBom#1",
                "cad_costbom",
                "id,material,auxproperty auxpty,entry.entrymaterial subMaterialId,entry.entryauxproperty subauxpty,entry.entryqtynumerator fz,entry.entryqtydenominator fm,entry.entryfixscrap gdshl,entry.entryscraprate bdshl,entry.entryvaliddate effectDate,entry.entryinvaliddate validDate,entry.entryqtytype qtytype",
                new QFilter[] { filter }, null);

        QFilter costTypeQFilter = new QFilter("costtype", "=", costTypeId);
        QFilter bomQFilter = new QFilter("bom", "in", bomIds);
        QFilter qfStatus = new QFilter("status", "=", "C");
        QFilter qfEnable = new QFilter("enable", "=", true);
        DataSet bomSettingDs = QueryServiceHelper.queryDataSet("dealJumpLevelMatBom#2",
                "cad_bomsetting",
                "costtype,material,auxprop,bom,considersubmaterialloss subMatLoss,lossrateformula,considervalidperiod validPeriod",
                new QFilter[] { costTypeQFilter, bomQFilter, qfStatus, qfEnable },
                "id desc");

        // The join and quantity rules match the main BOM walk, so both produce comparable unit
        // quantities.
        DataSet middleDs = bomSettingDs.join(bomDs, JoinType.INNER).on("bom", "id")
                .select(new String[] { "costtype", "subMatLoss", "lossrateformula", "validPeriod" },
                        new String[] { "material", "auxpty", "subMaterialId", "subauxpty", "fz", "fm", "gdshl", "bdshl",
                                "effectDate", "validDate", "qtytype" })
                .finish();

        while (middleDs.hasNext()) {
            Row row = middleDs.next();

            Long material = row.getLong("material");
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }

            Long auxpty = isConSiAux ? row.getLong("auxpty") : 0L;
            Boolean subMatLoss = row.getBoolean("subMatLoss");
            Boolean validPeriod = row.getBoolean("validPeriod");
            String lossRateFormula = row.getString("lossrateformula");
            Date effectDate = row.getDate("effectDate");
            Date validDate = row.getDate("validDate");
            String qtyType = row.getString("qtytype");
            BigDecimal fz = row.getBigDecimal("fz");
            BigDecimal fm = row.getBigDecimal("fm");
            BigDecimal gdshl = row.getBigDecimal("gdshl");
            BigDecimal bdshl = row.getBigDecimal("bdshl");

            // 分母为0 不计算
            if (BigDecimal.ZERO.compareTo(fm) == 0) {
                continue;
            }

            BigDecimal unitQty = fz.divide(fm, 10, RoundingMode.HALF_UP);

            if (subMatLoss) {
                if ("A".equals(qtyType)) {
                    if ("2".equals(lossRateFormula)) {
                        unitQty = unitQty.divide(BigDecimal.ONE.subtract(bdshl), 10, RoundingMode.HALF_UP);
                    } else {
                        unitQty = unitQty.multiply(BigDecimal.ONE.add(bdshl)).setScale(10, RoundingMode.HALF_UP);
                    }
                } else if ("B".equals(qtyType)) {
                    unitQty = unitQty.add(gdshl);
                } else if ("C".equals(qtyType)) {
                    unitQty = unitQty.add(gdshl);
                }
            }

            // 明细物料
            Long subMaterialId = row.getLong("subMaterialId");
            Long subAuxpty = isConSiAux ? row.getLong("subauxpty") : 0L;
            String key = subMaterialId + "@" + subAuxpty;
            // Stored before the validity check, as described for this method.
            jumpMatQtyMap.put(key, unitQty);

            // 是否卡有效期
            if (validPeriod) {
                boolean afterEffect = endDate.after(effectDate);
                boolean beforeValid = endDate.before(validDate);

                if (!afterEffect || !beforeValid) {
                    continue;
                }
            }

            // bomdatalist的数据格式为：Object[]{costdriverid,org,material,materialauxpty,value}
            Object[] columns = new Object[5];
            // costdriverid
            columns[0] = MAT_QUOTA_Id;
            // org
            columns[1] = orgId;
            // material
            columns[2] = material;
            // materialauxpty
            columns[3] = auxpty;
            // value
            columns[4] = unitQty;

            // A child used by several parents keeps all of them in one list.
            jumpMatUpLevelMap.computeIfAbsent(key, p -> new ArrayList<>()).add(columns);
        }
    }

    /**
     * Collects the BOM ids of enabled, audited settings for the cost type, skipping empty ids.
     */
    private Set<Long> getBomIdScope(Long costTypeId) {
        QFilter costTypeQf = new QFilter("costtype", "=", costTypeId);
        QFilter enableQf = new QFilter("enable", "=", "1");
        QFilter statusQf = new QFilter("status", "=", "C");
        DataSet bomDs = QueryServiceHelper.queryDataSet("getBomIdScope", "cad_bomsetting", "bom",
                new QFilter[] { costTypeQf, enableQf, statusQf }, null);

        Set<Long> bomIds = new HashSet<>(10);
        while (bomDs.hasNext()) {
            Row row = bomDs.next();
            Long bom = row.getLong("bom");
            if (CadEmptyUtils.isEmpty(bom)) {
                continue;
            }
            bomIds.add(bom);
        }
        return bomIds;
    }

    /**
     * True only for non-blank strings made entirely of digits: "123" passes, "-1" and "1.5" do
     * not.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Accepts an optional minus sign, at least one digit, then an optional single character and
     * more digits, so "-3" and "2.5" pass.
     */
    public static boolean isNumeric(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * A blank type never counts as equal, so operands with empty type maps never take a same-type
     * branch.
     */
    private boolean isSameType(String firstType, String secondType) {
        if(!StringUtils.isAnyBlank(firstType, secondType)){
            return StringUtils.equals(firstType, secondType);
        }
        return false;
    }

    /**
     * Returns a single-entry map with 0.0 for the four dataset types; any other string gives an
     * empty map.
     */
    private static Map<String, Double> buildResultType(String type){
        Map<String, Double> resultType = new HashMap<>();
        switch (type){
            case COSTCENTER:
                resultType.put(COSTCENTER, 0.0);
                break;
            case COSTOBJECT:
                resultType.put(COSTOBJECT, 0.0);
                break;
            case MATERIALGROUP:
                resultType.put(MATERIALGROUP, 0.0);
                break;
            case MATERIAL:
                resultType.put(MATERIAL, 0.0);
                break;
        }
        return resultType;
    }

    /**
     * Divides the left operand's firstValue by the literal, whose double text is spliced into the
     * SQL; 9 divided by 3 gives 3, and a zero literal gives 0 for every row.
     */
    private DataSet doDivideOnDigToMaterial(DataSet opDs, double opValue) {
        DataSet opResult;
        if(opValue != 0){
            opResult = opDs.executeSql("select org,costcenter,material,materialauxpty,submaterial,firstValue / " + opValue + " as value");
        } else{
            opResult = opDs.executeSql("select org,costcenter,material,materialauxpty,submaterial,0 as value");
        }
        return opResult;
    }

    /**
     * Same as the material case but keeps the cost object columns.
     */
    private DataSet doDivideOnDigToCostObject(DataSet opDs, double opValue) {
        DataSet opResult;
        if(opValue != 0){
            opResult = opDs.executeSql("select org, costcenter, costobject, material,materialauxpty,submaterial,materialgroup, firstValue / " + opValue + " as value");
        } else{
            opResult = opDs.executeSql("select org, costcenter, costobject, material,materialauxpty,submaterial,materialgroup, 0 as value");
        }
        return opResult;
    }

    /**
     * Same as the material case but keeps the cost center columns.
     */
    private DataSet doDivideOnDigToCostCenter(DataSet opDs, double opValue) {
        DataSet opResult;
        if(opValue != 0){
            opResult = opDs.executeSql("select org, costcenter, benefcostcenter,firstValue / " + opValue + " as value");
        } else{
            opResult = opDs.executeSql("select org, costcenter, benefcostcenter,0 as value");
        }
        return opResult;
    }

    /**
     * isReverse is true when the DataSet was the left operand and so holds firstValue; otherwise
     * it still holds value. A literal of 2.0 and a value of 5 give 10.
     */
    private DataSet doMulOnDigToMaterial(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if(isReverse){
            sql = "select org,costcenter,material,materialauxpty,submaterial," + opValue + " * firstValue as value";
        } else{
            sql = "select org,costcenter,material,materialauxpty,submaterial," + opValue + " * value as value";
        }
        return opDs.executeSql(sql);
    }

    /**
     * Literal product for cost object operands, with the same column choice as the material case.
     */
    private DataSet doMultiplyOnDigToCostObject(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if(isReverse){
            sql = "select org, costcenter, costobject, material,materialauxpty,submaterial,materialgroup," + opValue + " * firstValue as value";
        } else{
            sql = "select org, costcenter, costobject, material,materialauxpty,submaterial,materialgroup," + opValue + " * value as value";
        }
        return opDs.executeSql(sql);
    }

    /**
     * Literal product for cost center operands, with the same column choice as the material case.
     */
    private DataSet doMultiplyOnDigToCostCenter(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if(isReverse){
            sql = "select org, costcenter, benefcostcenter," + opValue + " * firstValue as value";
        } else{
            sql = "select org, costcenter, benefcostcenter," + opValue + " * value as value";
        }
        return opDs.executeSql(sql);
    }

    /**
     * Left joins in both directions and a union give every key found on either side; a key on one
     * side only gets 0. Copies feed the first join so the originals can be read again. A key
     * holding 2 and 3 gives 6 from both joins, and distinct keeps one row.
     */
    private static DataSet doMultiplyOnMaterial(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.copy().leftJoin(firstDs.copy()).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                .select(new String[]{"org", "costcenter", "material", "materialauxpty", "submaterial", FIRST_MUL_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                .select(new String[]{"org", "costcenter", "material", "materialauxpty", "submaterial", FIRST_MUL_VALUE}).finish();

        return leftDs.union(rightDs).distinct();
    }

    /**
     * Same two-sided product, keyed on cost center and cost object.
     */
    private static DataSet doMultiplyOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.copy().leftJoin(firstDs.copy()).on("costcenter", "costcenter").on("costObject", "costObject")
                .select(new String[]{"org", "costcenter", "costobject", "material", "materialauxpty", "submaterial", "materialgroup", FIRST_MUL_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("costObject", "costObject")
                .select(new String[]{"org", "costcenter", "costobject", "material", "materialauxpty", "submaterial", "materialgroup", FIRST_MUL_VALUE}).finish();

        return leftDs.union(rightDs).distinct();
    }

    /**
     * Only keys of the left operand survive; a missing right value leaves the left unchanged, so
     * 10 with 4 gives 6 and 10 with no match gives 10.
     */
    private static DataSet doSubtractOnMaterial(DataSet firstDs, DataSet secondDs) {
        DataSet opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                .select(new String[]{"org", "costcenter", "material", "materialauxpty", "submaterial", "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"}).finish();
        return opResult;
    }

    /**
     * Same subtraction, keyed on cost center and cost object.
     */
    private static DataSet doSubtractOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("costObject", "costObject")
                .select(new String[]{"org", "costcenter", "costobject", "material", "materialauxpty", "submaterial", "materialgroup", "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"}).finish();
        return opResult;
    }

    /**
     * Two-sided sum; a key present on one side keeps that side's value, so 5 with no match gives
     * 5.
     */
    private static DataSet doAddOnMaterial(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.copy().leftJoin(firstDs.copy()).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                .select(new String[]{"org", "costcenter", "material", "materialauxpty", "submaterial", FIRST_ADD_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                .select(new String[]{"org", "costcenter", "material", "materialauxpty", "submaterial", FIRST_ADD_VALUE}).finish();

        return leftDs.union(rightDs).distinct();
    }

    /**
     * Same two-sided sum, keyed on cost center and cost object.
     */
    private static DataSet doAddOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.copy().leftJoin(firstDs.copy()).on("costcenter", "costcenter").on("costObject", "costObject")
                .select(new String[]{"org", "costcenter", "costobject", "material", "materialauxpty", "submaterial", "materialgroup", FIRST_ADD_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("costObject", "costObject")
                .select(new String[]{"org", "costcenter", "costobject", "material", "materialauxpty", "submaterial", "materialgroup", FIRST_ADD_VALUE}).finish();

        return leftDs.union(rightDs).distinct();
    }

    /**
     * Multiplies each cost object's value by the material driver value for its material and aux
     * property. The submaterial column is removed from the cost object side first, so the result's
     * submaterial comes from the material operand. The newer mode decides per object row, the
     * older one per cost center.
     */
    private static DataSet doMulOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs) {
        try {
            // If removal fails, the error is logged and the unchanged DataSet is used.
            firstDs = firstDs.removeFields(new String[]{"submaterial"});
        } catch (Exception e) {
            logger.error("获取参数失败", e);
        }

        String value = "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value";

        boolean isNewAllocType = isNewAllocType();
        DataSet opResult;
        if (isNewAllocType) {
            // Driver rows without a cost center apply to any center.
            DataSet notCostCenterDs = secondDs.copy().filter("costcenter is null or costcenter = 0");
            if (notCostCenterDs.isEmpty()) {
                // With no center-less rows, only exact center, material and aux matches remain;
                // unmatched objects are dropped.
                opResult = firstDs.join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                        .select(new String[]{"org", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "submaterial", value}).finish();
            } else {
                DataSet costCenterResult = firstDs.copy().join(secondDs, JoinType.INNER).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                        .select(new String[]{"org", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "submaterial", value}).finish();

                // Marks each object row with whether a center-specific match was found.
                firstDs = firstDs.leftJoin(costCenterResult.copy()).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                        .select(firstDs.getRowMeta().getFieldNames(), new String[]{"costcenter as diycostcenter"}).finish();
                // Only unmatched rows fall back to center-less driver rows. An object in C1 with
                // material M, given driver rows (C1, M, 2) and (0, M, 5), uses 2; the same object
                // in C2 uses 5.
                DataSet materialDealDs = firstDs.filter("diycostcenter is null or diycostcenter = 0");
                DataSet materialResult = materialDealDs.join(notCostCenterDs, JoinType.INNER).on("material", "material").on("materialauxpty", "materialauxpty")
                        .select(new String[]{"org", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "submaterial", value}).finish();
                opResult = costCenterResult.union(materialResult);
            }
        } else {
            // If the driver has any row for an object's cost center, all objects in that center
            // use only center-specific rows, even when their material has no match there. distinct
            // removes the repeats the center-only join creates.
            DataSet dealDs = firstDs.leftJoin(secondDs.copy()).on("costcenter", "costcenter").select(firstDs.getRowMeta().getFieldNames(),
                    new String[]{"costcenter as diycostcenter"}).finish().distinct();

            DataSet costCenterDealDs = dealDs.copy().filter("diycostcenter is not null and diycostcenter != 0");
            DataSet materialDealDs = dealDs.filter("diycostcenter is null or diycostcenter = 0");

            DataSet costCenterResult = costCenterDealDs.join(secondDs.copy(), JoinType.INNER).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "submaterial", value}).finish();

            // Objects in centers the driver never mentions match center-less rows on material and
            // aux only.
            DataSet emptyCostCenterDiyDs = secondDs.filter("costcenter is null or costcenter = 0");
            DataSet materialResult = materialDealDs.join(emptyCostCenterDiyDs, JoinType.INNER).on("material", "material").on("materialauxpty", "materialauxpty")
                    .select(new String[]{"org", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "submaterial", value}).finish();

            opResult = costCenterResult.union(materialResult);
        }
        return opResult;
    }

    /**
     * With isMatGroupCal, each cost object's value is first turned into its share of a total
     * summed per org, cost center and material group, joined back on cost center and material group. It is then
     * multiplied by the group driver. Example: objects 30 and 70 give shares 0.3 and 0.7, and a
     * group driver of 500 yields 150 and 350. isReverse picks the column names when the cost
     * object was the right operand. Groups with no driver row give 0.
     */
    private DataSet doMulOnCostObjectToMaterialGroup(DataSet firstDs, DataSet secondDs, boolean isReverse) {
        String sumValue;
        String selectFiled;
        String totalValue;
        // When the cost object was the right operand its column is value and the group's is
        // firstValue, so the names swap.
        if(isReverse){
            sumValue = "value";
            selectFiled = "org,costcenter,materialgroup,value as totalValue";
            totalValue = "(case when (totalValue != 0) and (value / totalValue) != null then (value / totalValue) else 0 end) as value";
        } else{
            sumValue = "firstValue";
            selectFiled = "org,costcenter,materialgroup,firstValue as totalValue";
            totalValue = "(case when (totalValue != 0) and (firstValue / totalValue) != null then (firstValue / totalValue) else 0 end) as firstValue";
        }

        DataSet opResult;
        if (isMatGroupCal) {
            // Totals are summed per org, cost center and material group.
            DataSet totalDs = firstDs.copy().groupBy(new String[]{"org","costcenter","materialgroup"}).sum(sumValue).finish();
            totalDs = totalDs.select(selectFiled);
            firstDs = firstDs.join(totalDs, JoinType.INNER).on("costcenter","costcenter").on("materialgroup","materialgroup")
                    .select(new String[]{"org", "costcenter", "costobject","materialgroup","material","materialauxpty","submaterial",totalValue}).finish();
            // The left join keeps objects whose group has no driver row; their value becomes 0.
            opResult = firstDs.leftJoin(secondDs).on("materialgroup", "materialgroup")
                    .select(new String[]{"org", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "submaterial", "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value"}).finish();
        } else {
            // Without share calculation the raw value is multiplied; 30 and a group driver of 500
            // give 15000.
            opResult = firstDs.leftJoin(secondDs).on("materialgroup","materialgroup")
                    .select(new String[]{"org", "costcenter", "costobject", "materialgroup", "material", "materialauxpty", "submaterial", "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value"}).finish();
        }

        return opResult;
    }

    /**
     * The cost center operand is summed per org and benefiting center and joined to cost objects
     * whose own center is that benefiting center. Rows of 4 and 6 benefiting C1 sum to 10, so an
     * object in C1 with 3 gets 30. isSwitch is true when the cost center was the left operand and
     * holds firstValue. Objects with no match get 0.
     */
    private static DataSet doMulOnCostObjectToCenter(DataSet firstDs, DataSet secondDs, boolean isSwitch) {
        String value = "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value";
        String sumStr;
        if(isSwitch){
            sumStr = "firstValue";
        } else{
            sumStr = "value";
        }

        secondDs = secondDs.groupBy(new String[]{"org","benefcostcenter"}).sum(sumStr).finish();

        DataSet opResult = firstDs.leftJoin(secondDs).on("costcenter","benefcostcenter")
                .select(new String[]{"org","costcenter","costobject","material","materialauxpty","submaterial","materialgroup", value}).finish();
        return opResult;
    }

    /**
     * Division becomes multiplication by a reciprocal. isSwitch is true for material divided by
     * cost object, so the cost object values are inverted; otherwise the material values are. An
     * object of 12 divided by a material of 4 gives 12 times 0.25, which is 3.
     */
    private static DataSet doDivOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs, boolean isSwitch) {
        if (isSwitch) {
            firstDs = firstDs.executeSql("select org,costcenter,costobject,material,materialauxpty,submaterial,materialgroup," + DIV_VALUE);
        } else{
            secondDs = secondDs.executeSql("select org,costcenter,material,materialauxpty,submaterial," + DIV_VALUE);
        }
        return doMulOnCostObjectToMaterial(firstDs, secondDs);
    }

    /**
     * Inverts one side as the material case does, then runs the group multiply, including the
     * share step when isMatGroupCal is set.
     */
    private DataSet doDivOnCostObjectToMaterialGroup(DataSet firstDs, DataSet secondDs, boolean isSwitch) {
        if(isSwitch){
            firstDs = firstDs.executeSql("select org,costcenter,costobject,materialgroup,material,materialauxpty,submaterial," + DIV_VALUE);
        } else{
            secondDs = secondDs.executeSql("select org,materialgroup," + DIV_VALUE);
        }
        return doMulOnCostObjectToMaterialGroup(firstDs, secondDs, isSwitch);
    }

    /**
     * Inverts each cost center row before the sum per benefiting center, so rows of 2 and 4 give
     * 0.5 + 0.25 = 0.75.
     */
    private static DataSet doDivOnCostObjectToCenter(DataSet firstDs, DataSet secondDs) {
        secondDs = secondDs.executeSql("select org,costcenter,benefcostcenter," + DIV_VALUE);
        return doMulOnCostObjectToCenter(firstDs, secondDs, false);
    }

    /**
     * Inverts the cost object values, while the cost center side keeps firstValue and is summed
     * per benefiting center.
     */
    private static DataSet doDivOnCostCenterToObject(DataSet firstDs, DataSet secondDs) {
        secondDs = secondDs.executeSql("select org,costcenter,costobject,material,materialauxpty,submaterial,materialgroup," + DIV_VALUE);
        return doMulOnCostObjectToCenter(secondDs, firstDs, true);
    }

    /**
     * Two-sided quotient; a key present on only one side gives 0.
     */
    private static DataSet doDivisideOnMaterial(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.copy().leftJoin(firstDs.copy()).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                .select(new String[]{"org", "costcenter", "material", "materialauxpty", "submaterial", FIRST_DIV_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("material", "material").on("materialauxpty", "materialauxpty")
                .select(new String[]{"org", "costcenter", "material", "materialauxpty", "submaterial", FIRST_DIV_VALUE}).finish();

        return leftDs.union(rightDs).distinct();
    }

    /**
     * Same two-sided quotient, keyed on cost center and cost object.
     */
    private static DataSet doDivisideOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.copy().leftJoin(firstDs.copy()).on("costcenter", "costcenter").on("costObject", "costObject")
                .select(new String[]{"org", "costcenter", "costobject", "material", "materialauxpty", "submaterial", "materialgroup", FIRST_DIV_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("costObject", "costObject")
                .select(new String[]{"org", "costcenter", "costobject", "material", "materialauxpty", "submaterial", "materialgroup", FIRST_DIV_VALUE}).finish();

        return leftDs.union(rightDs).distinct();
    }

    /**
     * Keeps only the left operand's pairs; a missing right value leaves the left unchanged.
     */
    private static DataSet doSubtractOnCostCenter(DataSet firstDs, DataSet secondDs) {
        DataSet opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "costcenter", "benefcostcenter", "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"}).finish();
        return opResult;
    }

    /**
     * Two-sided sum keyed on cost center and benefiting center.
     */
    private static DataSet doAddOnCostCenter(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.copy().leftJoin(firstDs.copy()).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "costcenter", "benefcostcenter", FIRST_ADD_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "costcenter", "benefcostcenter", FIRST_ADD_VALUE}).finish();

        return leftDs.union(rightDs).distinct();
    }

    /**
     * Two-sided product keyed on cost center and benefiting center.
     */
    private static DataSet doMultiplyOnCostCenter(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.copy().leftJoin(firstDs.copy()).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();

        return leftDs.union(rightDs).distinct();
    }

    /**
     * Only the left operand's pairs survive; a missing or zero divisor gives 0.
     */
    private static DataSet doDivideOnCostCenter(DataSet firstDs, DataSet secondDs) {
        DataSet opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"org", "costcenter", "benefcostcenter", FIRST_DIV_VALUE}).finish();
        return opResult;
    }

    /**
     * Reads the background parameter on every call, passing "1" as the second argument; only the
     * exact string "1" selects the per-row matching in the cost-object-by-material multiply.
     */
    public static boolean isNewAllocType() {
        String newAllocType = CadBgParamUtils.getCadBgParamForString("newAllocType", "1");

        return "1".equals(newAllocType);
    }

}
