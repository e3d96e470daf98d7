/*
 * Builds and reads composite cost-driver formulas made of driver ids, numbers, the four operators
 * and parentheses, and runs the per-org cost-object calculation over driver values. All formula
 * methods start from tokenize. getCompleteFormula recursively replaces each complex driver id with
 * its own formula in brackets, keeping the ids of the current expansion chain to detect loops.
 * analyticFormula turns the tokens into postfix order with an operator stack. getDiyDsOnCostCenter
 * queries cost-center driver values, and startCostObjectCalculate adds material group and aux
 * property to driver rows before an AlgoX job reduces them per org.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.function.CostObjectCalculateFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * 复合成本动因公式：公式由动因 id、数值、+ - * / 与括号组成
 */
public class FormulaUtil {

    /**
     * Prefix of the keys given to dataset queries and to the AlgoX session.
     */
    private static final String ALGO_KEY = "kd.macc.aca.algox.utils.FormulaUtil";

    /**
     * Operator characters; tokenize also uses them to end a multi-character token.
     */
    private static final String OPERATORS = "+-*/";

    /** Replaces referenced complex drivers by their formulas in parentheses; a loop throws KDBizException. */
    public static String getCompleteFormula(String formula, String currentNumber, String currentName,
            Long costDriverId) {
        // A blank formula, null included, is returned unchanged with no query.
        if (StringUtils.isBlank(formula)) {
            return formula;
        }
        // The chain is seeded with the driver being edited, so a formula that reaches it again,
        // directly or through other drivers, throws.
        Set<Long> path = new HashSet<>(16);
        path.add(costDriverId);
        return expand(formula, currentNumber, currentName, path);
    }

    /**
     * Expands one nesting level per call: one query fetches the complex drivers among this
     * formula's ids, then each of them recurses into its own formula.
     */
    private static String expand(String formula, String number, String name, Set<Long> path) {
        List<String> tokens = tokenize(formula);
        Map<Long, DynamicObject> complexDrivers = new HashMap<>(16);
        List<Long> ids = getIds(tokens);
        // A formula with no integer tokens needs no query; every token is copied as written.
        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ids);
            // Only complex drivers are replaced; ids of plain drivers stay in the text.
            filter.and("iscomplexcd", "=", Boolean.TRUE);
            DynamicObjectCollection drivers = QueryServiceHelper.query("cad_costdriver", "id,number,name,formula",
                    filter.toArray());
            for (DynamicObject driver : drivers) {
                complexDrivers.put(driver.getLong("id"), driver);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            // Operators, parentheses, decimals and signed tokens such as "-3" never match an id.
            DynamicObject driver = isInteger(token) ? complexDrivers.get(Long.valueOf(token)) : null;
            if (driver == null) {
                sb.append(token);
                continue;
            }
            Long id = driver.getLong("id");
            // A failed add means the id is already on the current chain, e.g. driver 5 whose
            // formula contains 6 whose formula contains 5; the message names the formula being
            // expanded at that point.
            if (!path.add(id)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "复合成本动因“%1$s %2$s”的公式存在循环嵌套引用。", "FormulaUtil_0", "macc-aca-algox"),
                        number, name));
            }
            // Brackets keep precedence: if driver 7 has "1+2", "7*3" becomes "(1+2)*3".
            sb.append('(').append(expand(driver.getString("formula"), driver.getString("number"),
                    driver.getString("name"), path)).append(')');
            // Removing the id after its expansion limits the loop check to the current chain, so
            // "7+7" expands 7 twice without error.
            path.remove(id);
        }
        return sb.toString();
    }

    /** Every driver id (integer token) of the formula, in order of appearance, without repeats. */
    public static List<Long> getCostDriverIds(String formula) {
        return getIds(tokenize(formula));
    }

    /** The formula in postfix order, e.g. "1*(2+3)" gives [1, 2, 3, +, *]. */
    public static List<String> analyticFormula(String formula) {
        // Numbers and ids go straight to the output; operators wait on the stack until an operator
        // of equal or lower priority, a ")" or the end pops them.
        List<String> postfix = new ArrayList<>(16);
        Deque<String> ops = new ArrayDeque<>(16);
        for (String token : tokenize(formula)) {
            if ("(".equals(token)) {
                ops.push(token);
            } else if (")".equals(token)) {
                while (!ops.isEmpty() && !"(".equals(ops.peek())) {
                    postfix.add(ops.pop());
                }
                // poll, unlike pop, returns null on an empty stack, so an unmatched ")" does not
                // throw; a matched "(" is dropped here.
                ops.poll();
            } else if (isOperator(token)) {
                // The >= check pops equal priorities first, so "1-2-3" becomes [1, 2, -, 3, -],
                // evaluated left to right.
                while (!ops.isEmpty() && isOperator(ops.peek()) && priority(ops.peek()) >= priority(token)) {
                    postfix.add(ops.pop());
                }
                ops.push(token);
            } else {
                postfix.add(token);
            }
        }
        while (!ops.isEmpty()) {
            String op = ops.pop();
            // An unmatched "(" left on the stack is dropped instead of reaching the output.
            if (!"(".equals(op)) {
                postfix.add(op);
            }
        }
        return postfix;
    }

    /** Cost-center driver values in effect: costdriver, org, costcenter, benefcostcenter (= costcenter), value. */
    public static DataSet getDiyDsOnCostCenter(Long costDriverId, Long orgId, Long costAccountId, Long periodId,
            String appNum) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costdriver.id", "=", costDriverId));
        // Rows with effect period 0 are excluded.
        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(AcaMatAllocHelper.getEffectDateFilter(periodId));
        // costcenter is read twice, the second time aliased benefcostcenter, giving each row the
        // same cost center on both sides.
        return QueryServiceHelper.queryDataSet(ALGO_KEY + ".getDiyDsOnCostCenter", "sca_diycostdriver",
                "costdriver,org,costcenter,costcenter benefcostcenter,entryentity.entryqty value",
                filters.toArray(new QFilter[0]), null);
    }

    /**
     * Runs CostObjectCalculateFunction over the driver rows (material group and, with isConSiAux, aux added),
     * one group per org since cost center, cost object and material operands meet in one evaluation.
     */
    public static DataSet startCostObjectCalculate(Map<String, Object> paramMap, DataSet totalDriverDs,
            DataSet classifiedMaterialDataSet, boolean isConSiAux) {
        // Keeps only the columns the later steps use, in a fixed order.
        DataSet input = totalDriverDs.select("costdriver,org,costcenter,benefcostcenter,costobject,material,value");
        if (classifiedMaterialDataSet != null) {
            // distinct removes repeated material–group pairs so the join does not multiply driver
            // rows; a material in two groups still yields one row per group.
            input = input.leftJoin(classifiedMaterialDataSet.select("material,materialgroup").distinct())
                    .on("material", "material")
                    .select(input.getRowMeta().getFieldNames(), new String[] { "materialgroup" }).finish();
        } else {
            // Without a classification every row gets group 0.
            input = input.addField("0L", "materialgroup");
        }
        if (isConSiAux) {
            Set<Long> costObjectIds = new HashSet<>(64);
            // The ids are read from a copy so that input can still be joined below.
            for (kd.bos.algo.Row row : input.copy()) {
                costObjectIds.add(row.getLong("costobject"));
            }
            DataSet auxDs = QueryServiceHelper.queryDataSet(ALGO_KEY + ".startCostObjectCalculate", "cad_costobject",
                    "id,auxpty", new QFilter[] { new QFilter("id", "in", costObjectIds) }, null);
            // The cost object's aux property is taken as materialauxpty.
            input = input.leftJoin(auxDs).on("costobject", "id")
                    .select(input.getRowMeta().getFieldNames(), new String[] { "auxpty materialauxpty" }).finish();
        } else {
            input = input.addField("0L", "materialauxpty");
        }
        // Left joins leave null where nothing matched; both columns become 0L, submaterial is
        // fixed at 0L, and this column layout is the row meta passed to
        // CostObjectCalculateFunction.
        input = input.select(new String[] { "costdriver", "org", "costcenter", "benefcostcenter", "costobject",
                "case when materialgroup is null then 0L else materialgroup end materialgroup", "material",
                "case when materialauxpty is null then 0L else materialauxpty end materialauxpty",
                "0L submaterial", "value" });

        JobSession session = AlgoX.createSession(ALGO_KEY + ".startCostObjectCalculate");
        DataSetX inputX = session.fromInput(new DataSetInput(input));
        DataSetX resultX = inputX.groupBy(new String[] { "org" })
                .reduceGroup(new CostObjectCalculateFunction(input.getRowMeta(), paramMap));
        // The output is registered and its id kept before commit; after commit, which waits up to
        // 60 minutes, the result is read back by that id.
        DataSetOutput output = new DataSetOutput(resultX.getRowMeta());
        String outputId = output.getId();
        resultX.output(output);
        session.commit(60, TimeUnit.MINUTES);
        return session.readDataSet(outputId);
    }

    /** Numbers (a leading minus where an operand starts), operators, parentheses and other runs; no spaces. */
    private static List<String> tokenize(String formula) {
        // A blank formula yields no tokens, so getCostDriverIds and analyticFormula return empty
        // lists.
        List<String> tokens = new ArrayList<>(16);
        if (StringUtils.isBlank(formula)) {
            return tokens;
        }
        int i = 0;
        int len = formula.length();
        while (i < len) {
            char c = formula.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // An operand is expected at the start, after "(" and after an operator.
            boolean operandExpected = tokens.isEmpty() || "(".equals(tokens.get(tokens.size() - 1))
                    || isOperator(tokens.get(tokens.size() - 1));
            // Only there does "-" directly before a digit or "." start a number: "2*-3" gives [2,
            // *, -3], while "2-3" gives [2, -, 3].
            boolean signedNumber = c == '-' && operandExpected && i + 1 < len && isNumberChar(formula.charAt(i + 1));
            if (OPERATORS.indexOf(c) >= 0 && !signedNumber || c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
                continue;
            }
            // Any other character starts a run that ends at whitespace, an operator or a
            // parenthesis, so "1.5" and "-3" stay single tokens.
            int start = i++;
            while (i < len && !Character.isWhitespace(formula.charAt(i)) && OPERATORS.indexOf(formula.charAt(i)) < 0
                    && formula.charAt(i) != '(' && formula.charAt(i) != ')') {
                i++;
            }
            tokens.add(formula.substring(start, i));
        }
        return tokens;
    }

    private static List<Long> getIds(List<String> tokens) {
        // Insertion order keeps first appearances and drops repeats: "3+1*3" gives [3, 1].
        Set<Long> ids = new LinkedHashSet<>(16);
        for (String token : tokens) {
            if (isInteger(token)) {
                ids.add(Long.valueOf(token));
            }
        }
        return new ArrayList<>(ids);
    }

    private static boolean isInteger(String token) {
        // Only unsigned runs of 1 to 19 digits count as ids.
        return !token.isEmpty() && token.length() <= 19 && token.chars().allMatch(Character::isDigit);
    }

    private static boolean isNumberChar(char c) {
        return Character.isDigit(c) || c == '.';
    }

    private static boolean isOperator(String token) {
        return token.length() == 1 && OPERATORS.contains(token);
    }

    private static int priority(String op) {
        // Only "+" and "-" reach the lower priority 1.
        return "*".equals(op) || "/".equals(op) ? 2 : 1;
    }
}
