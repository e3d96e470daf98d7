// Stand-in for inventory costing's out-costing (calculateOutForResult): prices the current period's issue cost records (calbilltype OUT) of the given materials at the weighted average of their receipts (IN); no opening balances, no failed material.
package kd.bos.service.fi.calx;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalculateOutService {
    public static Map<Object, Object> calculateOutForResult(Map<String, Object> commonParam, List<Map<String, Object>> bizParamList) {
        Map<Object, Object> result = new HashMap<>(4);
        result.put("startTime", new Date());
        for (Map<String, Object> bizParam : bizParamList) {
            Collection<?> materials = (Collection<?>) bizParam.get("materials");
            if (materials != null && !materials.isEmpty()) {
                priceIssues(Long.valueOf(bizParam.get("costaccount").toString()), materials);
            }
        }
        result.put("failMatInfos", new HashMap<Long, Map<String, String>>(0));
        result.put("endTime", new Date());
        return result;
    }

    private static void priceIssues(Long costAccountId, Collection<?> materials) {
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        if (ctrl == null) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord_subentity", null, new QFilter[]{
                new QFilter("costaccount", "=", costAccountId), new QFilter("period", "=", ctrl.getLong("currentperiod")),
                new QFilter("billstatus", "=", "C"), new QFilter("entry.material", "in", materials)});
        // material -> {qty, cost} and material -> sub-element -> {element, cost} of the receipts
        Map<Long, BigDecimal[]> inOfMat = new HashMap<>();
        Map<Long, Map<Long, Object[]>> subsOfMat = new HashMap<>();
        for (DynamicObject record : records) {
            if (!"IN".equals(record.getString("calbilltype"))) {
                continue;
            }
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                Long mat = entry.getLong("material");
                BigDecimal[] in = inOfMat.computeIfAbsent(mat, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                in[0] = in[0].add(nz(entry.getBigDecimal("baseqty")));
                in[1] = in[1].add(nz(entry.getBigDecimal("actualcost")));
                for (DynamicObject sub : entry.getDynamicObjectCollection("subentrycostelement")) {
                    Object[] s = subsOfMat.computeIfAbsent(mat, k -> new LinkedHashMap<>()).computeIfAbsent(
                            sub.getLong("costsubelement"), k -> new Object[]{sub.getLong("costelement"), BigDecimal.ZERO});
                    s[1] = ((BigDecimal) s[1]).add(nz(sub.getBigDecimal("sub_actualcost")));
                }
            }
        }
        for (DynamicObject record : records) {
            if (!"OUT".equals(record.getString("calbilltype"))) {
                continue;
            }
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                BigDecimal[] in = inOfMat.get(entry.getLong("material"));
                if (!materials.contains(entry.getLong("material")) || in == null || in[0].signum() == 0) {
                    continue;
                }
                BigDecimal qty = nz(entry.getBigDecimal("baseqty"));
                entry.set("actualcost", share(in[1], qty, in[0]));
                entry.set("unitactualcost", in[1].divide(in[0], 10, RoundingMode.HALF_UP));
                DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentrycostelement");
                subs.clear();
                for (Map.Entry<Long, Object[]> s : subsOfMat.getOrDefault(entry.getLong("material"), new HashMap<>()).entrySet()) {
                    DynamicObject row = subs.addNew();
                    row.set("costelement", s.getValue()[0]);
                    row.set("costsubelement", s.getKey());
                    row.set("sub_actualcost", share((BigDecimal) s.getValue()[1], qty, in[0]));
                    row.set("sub_unitactualcost", ((BigDecimal) s.getValue()[1]).divide(in[0], 10, RoundingMode.HALF_UP));
                }
            }
        }
        SaveServiceHelper.save(records);
    }

    private static BigDecimal share(BigDecimal cost, BigDecimal qty, BigDecimal totalQty) {
        return cost.multiply(qty).divide(totalQty, 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
