// Stand-in for the host that starts jobs: loads a JSON data file, runs one named job through its entry point, prints the result.
// Usage: java -cp <classes>:<libs> kd.bos.runner.Runner --data FILE --job NAME [--args JSON|@FILE] [--dump entity,entity,...]
// Jobs: J1 J2 J3 J4 J5 J6 J9 J10 J11..J20 J21..J27 J29 (arguments: see README). Output on stdout: "== result" then the
// result (an object as JSON; a DataSet as a JSON array of column names, then one JSON array per row), then
// "== <entity>" and one JSON object per record for each dumped entity. Logs go to stderr.
package kd.bos.runner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmData;
import kd.bos.orm.impl.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.WipCostCheckService;
import kd.macc.aca.algox.common.MatCalcParam;
import kd.macc.aca.algox.common.ProPeriodCmpParam;
import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.action.ActMaterialLvlCalcAction;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costtranfer.FinishCostTranFerImportHelper;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeCostCalcEngine;
import kd.macc.aca.algox.report.MatCalcAnalRptAlgoxService;
import kd.macc.aca.algox.report.MfgcoCalcAnalRptAlgoxService;
import kd.macc.aca.algox.report.ProCostBehaviorAnalRptAlgoxService;
import kd.macc.aca.algox.report.ProCostCmpAnalRptAlgoxService;
import kd.macc.aca.algox.report.ProPeriodCostCmpAnalRptAlgoxService;
import kd.macc.aca.algox.report.ProSumCostQueryRptAlgoxService;
import kd.macc.aca.algox.report.ProUnitCostComRptAlgoxService;
import kd.macc.aca.algox.utils.MatAllocImportHelper;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckRunner;

public final class Runner {

    private static final String[] CHECKS = { "NestMatCheckAction", "InproallocstdValCheckAction",
            "InproallocNotHasValCheckAction", "CostObjectAllFeeEqlZeroCheckAction", "CostObjectAllFeeCheckAction",
            "ProductStdCheckAction", "WIPAdjustBillAuditCheckAction", "WIPPeriodEndAdjustBillAuditCheckAction",
            "FinishHasVoucherCheckAction", "SideInButMainProdutNotInCheckAction" };

    private Runner() {
    }

    public static void main(String[] argv) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < argv.length; i += 2)
            opt.put(argv[i].replaceFirst("^--", ""), argv[i + 1]);
        if (!opt.containsKey("job")) {
            System.err.println("usage: Runner --data FILE --job NAME [--args JSON|@FILE] [--dump entity,entity,...]");
            System.exit(2);
        }
        if (opt.containsKey("data"))
            OrmData.load(opt.get("data"));
        else
            OrmData.createSchema();
        String argsText = opt.getOrDefault("args", "{}");
        if (argsText.startsWith("@"))
            argsText = new String(Files.readAllBytes(Paths.get(argsText.substring(1))), StandardCharsets.UTF_8);
        Object result = run(opt.get("job").toUpperCase(), argsText, JSON.parseObject(argsText));
        System.out.println("== result");
        print(result);
        if (opt.containsKey("dump")) {
            for (String entity : opt.get("dump").split(",")) {
                System.out.println("== " + entity.trim());
                for (Map<String, Object> rec : OrmData.dump(entity.trim()))
                    System.out.println(json(rec));
            }
        }
    }

    private static Object run(String job, String text, JSONObject a) {
        switch (job) {
            case "J1":
                return new ActCostCalcEngine().actCostCalc(ActCostCalcArgs.fromJSONString(text),
                        ActCalcTaskType.PeriodEndCalcCheck, a.getLong("taskConfigId"));
            case "J2":
                return new ActCostCalcEngine().actCostCalc(ActCostCalcArgs.fromJSONString(text),
                        ActCalcTaskType.PeriodEndCalc, a.getLong("taskConfigId"));
            case "J3":
                return new RealTimeCostCalcEngine().actRealTimeCalc(RealTimeCostCalcArgs.fromJSONString(text));
            case "J4":
                return a.containsKey("allocStatus") ? AcaMatAllocHelper.doAlloc(new HashSet<>(longs(a, "ids")), a.getString("allocStatus"))
                        : AcaMatAllocHelper.doAlloc(new HashSet<>(longs(a, "ids")));
            case "J5":
                if (a.containsKey("costaccountIds")) {
                    AcaMatAllocHelper.importAllocData(longs(a, "costaccountIds"));
                    return "done";
                }
                List<Map<String, Object>> accounts = new ArrayList<>();
                for (Object m : a.getJSONArray("accounts"))
                    accounts.add(plain((JSONObject) m));
                return AcaMatAllocHelper.toAlloc(accounts, a.getString("progressId"), plain(a.getJSONObject("collectParam")));
            case "J6": {
                OperateOption option = OperateOption.create();
                JSONObject o = a.getJSONObject("option");
                if (o != null)
                    o.forEach((k, v) -> option.setVariableValue(k, v instanceof JSONArray ? ((JSONArray) v).toJSONString() : String.valueOf(v)));
                return MatAllocImportHelper.importByWIP(plain(a.getJSONObject("collectParam")), longs(a, "orderEntryIds"), option);
            }
            case "J9":
                return new WipCostCheckService().loadWipCostCheckDataSet(a.getLong("orgId"), a.getLong("manuorgId"),
                        a.getLong("costaccountId"), new HashSet<>(longs(a, "costcenterIds")), a.getLong("periodId"));
            case "J10": {
                StringBuilder info = new StringBuilder();
                boolean failed = FinishCostTranFerImportHelper.finishCostTranFerImport(a.getLong("orgId"),
                        a.getLong("costaccountId"), a.getLong("periodId"), info);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("failed", failed);
                r.put("infoMsg", info.toString());
                return r;
            }
            case "J21":
            case "J22": {
                MatCalcParam p = new MatCalcParam();
                p.setBaseFilter(filters(a, "baseFilter"));
                p.setCostCenterId(a.getLong("costCenterId"));
                p.setCostObjectIds(a.containsKey("costObjectIds") ? longs(a, "costObjectIds") : null);
                p.setShowMatDetail(a.getBooleanValue("showMatDetail"));
                p.setOnlyShowDiff(a.getBooleanValue("onlyShowDiff"));
                p.setShowSubelement(a.getBooleanValue("showSubelement"));
                return "J21".equals(job) ? new MatCalcAnalRptAlgoxService().getDataSetResult(p)
                        : new MfgcoCalcAnalRptAlgoxService().getDataSetResult(p);
            }
            case "J23":
                return new ProCostBehaviorAnalRptAlgoxService().getDataSetResult(filters(a, "filters"),
                        a.getBoolean("onlyMaterialType"), a.getLong("costTypeId"), grpStd(a), groups(a),
                        a.getBooleanValue("viewSubitem"), a.getString("calRecordName"));
            case "J24":
                return new ProCostCmpAnalRptAlgoxService().getDataSetResult(filters(a, "filters"),
                        a.getBoolean("showCostObject"), a.getBoolean("showSubelement"), a.getBoolean("showMaterialDetail"),
                        a.getLong("costTypeId"), a.getBooleanValue("viewSubitem"), a.getString("calRecordName"));
            case "J25": {
                ProPeriodCmpParam p = new ProPeriodCmpParam();
                p.setQueryFilter(filters(a, "queryFilter"));
                p.setCurPeriod(a.getLong("curPeriod"));
                p.setCmpPeriod(a.getLong("cmpPeriod"));
                p.setMulMaterialGroup(groups(a));
                p.setMaterialGrpStd(grpStd(a));
                p.setIsElementDetail(a.getBooleanValue("isElementDetail"));
                p.setIsMaterialDetail(a.getBooleanValue("isMaterialDetail"));
                p.setOnlyMaterialType(a.getBooleanValue("onlyMaterialType"));
                p.setViewSubitem(a.getBooleanValue("viewSubitem"));
                return new ProPeriodCostCmpAnalRptAlgoxService().getDataSetResult(p);
            }
            case "J26":
                return new ProSumCostQueryRptAlgoxService().getDataSetResult(filters(a, "filters"), grpStd(a), groups(a),
                        reportParams(a.getJSONObject("params")));
            case "J27": {
                Map<String, String> columns = new LinkedHashMap<>();
                JSONObject c = a.getJSONObject("dynamicColumnMap");
                if (c != null)
                    c.forEach((k, v) -> columns.put(k, String.valueOf(v)));
                return new ProUnitCostComRptAlgoxService().getDataSetResult(groups(a), grpStd(a), columns,
                        reportParams(a.getJSONObject("params")),
                        a.containsKey("materialGroup") ? BusinessDataServiceHelper.loadSingle(a.getLong("materialGroup"), "bd_materialgroup") : null);
            }
            case "J29":
                return new ActMaterialLvlCalcAction().costRecGetMatLvlV1(ActCostCalcArgs.fromJSONString(text));
            default:
                int n = job.startsWith("J") ? Integer.parseInt(job.substring(1)) : 0;
                if (n >= 11 && n <= 20)
                    return CalcCheckRunner.run("kd.macc.aca.algox.costcalc.check." + CHECKS[n - 11], checkContext(a));
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    /** The check framework's input from the args; the period dates come from bd_period when not given. */
    private static CalcCheckContext checkContext(JSONObject a) {
        CalcCheckContext ctx = new CalcCheckContext();
        ctx.setOrgId(a.getLong("orgId"));
        ctx.setManuOrgId(a.getLong("manuOrgId"));
        ctx.setCostAccountId(a.getLong("costAccountId"));
        ctx.setPeriodId(a.getLong("periodId"));
        ctx.setPeriodStartDate(Values.toDate(a.getString("periodStartDate")));
        ctx.setPeriodEndDate(Values.toDate(a.getString("periodEndDate")));
        if (ctx.getPeriodStartDate() == null && ctx.getPeriodId() != null) {
            DynamicObject period = BusinessDataServiceHelper.loadSingle(ctx.getPeriodId(), "bd_period");
            ctx.setPeriodStartDate(period.getDate("begindate"));
            ctx.setPeriodEndDate(period.getDate("enddate"));
        }
        ctx.setAppNum(a.containsKey("appNum") ? a.getString("appNum") : "aca");
        ctx.setCostCenterIds(longs(a, "costCenterIds"));
        JSONObject params = a.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> ctx.getParams().put(k, v instanceof JSONArray ? dataSet((JSONArray) v) : v));
        }
        return ctx;
    }

    /** A DataSet from a list of row objects; column types follow the first row's values. */
    private static DataSet dataSet(JSONArray rows) {
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        if (!rows.isEmpty()) {
            rows.getJSONObject(0).forEach((k, v) -> {
                names.add(k);
                types.add(v instanceof Number ? DataType.LongType : v instanceof Boolean ? DataType.BooleanType : DataType.StringType);
            });
        }
        List<Object[]> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            Object[] vals = new Object[names.size()];
            for (int j = 0; j < vals.length; j++)
                vals[j] = types.get(j) == DataType.LongType ? r.getLong(names.get(j)) : r.get(names.get(j));
            data.add(vals);
        }
        return Algo.create("Runner").createDataSet(data,
                new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])));
    }

    /** Report params: filters as QFilter lists, id sets as Set<Long>, counts as Integer, orgId as Long. */
    private static Map<String, Object> reportParams(JSONObject p) {
        Map<String, Object> m = new HashMap<>();
        if (p == null)
            return m;
        for (String k : p.keySet()) {
            Object v = p.get(k);
            if (v instanceof JSONArray && k.endsWith("Filter"))
                v = filters(p, k);
            else if (v instanceof JSONArray)
                v = new HashSet<>(longs(p, k));
            else if ("orgId".equals(k))
                v = p.getLong(k);
            else if (v instanceof Number && !(v instanceof Integer))
                v = ((Number) v).intValue();
            m.put(k, v);
        }
        return m;
    }

    /** A filter list written as [[field, op, value], ...]; whole numbers become Long, "yyyy-MM-dd" strings dates. */
    private static List<QFilter> filters(JSONObject a, String key) {
        List<QFilter> list = new ArrayList<>();
        JSONArray arr = a.getJSONArray(key);
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONArray f = arr.getJSONArray(i);
                list.add(new QFilter(f.getString(0), f.getString(1), value(f.get(2))));
            }
        }
        return list;
    }

    private static Object value(Object v) {
        if (v instanceof Integer || v instanceof Long)
            return ((Number) v).longValue();
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?"))
            return Values.toDate(v);
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object o : (JSONArray) v)
                l.add(value(o));
            return l;
        }
        return v;
    }

    /** A plain map whose whole numbers are Long and nested lists plain lists of Long. */
    private static Map<String, Object> plain(JSONObject o) {
        if (o == null)
            return null;
        Map<String, Object> m = new HashMap<>();
        o.forEach((k, v) -> m.put(k, v instanceof JSONObject ? plain((JSONObject) v) : v instanceof String ? v : value(v)));
        return m;
    }

    private static List<Long> longs(JSONObject a, String key) {
        List<Long> l = new ArrayList<>();
        JSONArray arr = a.getJSONArray(key);
        if (arr != null)
            for (int i = 0; i < arr.size(); i++)
                l.add(arr.getLong(i));
        return l;
    }

    private static DynamicObject grpStd(JSONObject a) {
        return a.containsKey("grpStd") ? BusinessDataServiceHelper.loadSingle(a.getLong("grpStd"), "bd_materialgroupstandard") : null;
    }

    private static DynamicObjectCollection groups(JSONObject a) {
        if (!a.containsKey("groups"))
            return null;
        DynamicObjectCollection c = new DynamicObjectCollection();
        for (Long id : longs(a, "groups"))
            c.add(BusinessDataServiceHelper.loadSingle(id, "bd_materialgroup"));
        return c;
    }

    private static void print(Object result) {
        if (result instanceof DataSet) {
            DataSet ds = (DataSet) result;
            System.out.println(json(ds.getRowMeta().getFieldNames()));
            for (Row row : ds)
                System.out.println(json(row.values()));
        } else {
            System.out.println(json(result));
        }
    }

    private static String json(Object o) {
        return JSON.toJSONStringWithDateFormat(o, "yyyy-MM-dd HH:mm:ss", SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue);
    }
}
