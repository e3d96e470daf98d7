// Stand-in for inventory costing's inbound cost update: writes the given costs per sub-element onto the cost records in the database.
package kd.bos.service.fi.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.macc.cad.SubElementAndMatService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostRecordCostUpdateService {
    private static final Log logger = LogFactory.getLog(CostRecordCostUpdateService.class);

    /**
     * Each param {costaccount, bizbillentryid, costinfo: [{outsourcetype, costsubelement, cost}]} replaces the
     * sub-element costs of the cost-record entries of that source entry; entry cost and unit costs follow.
     * Returns the failures, none here: a source entry without a cost record is only logged.
     */
    public static HashMap<Object, Object> updateCostByCostSubElement(List<Map<String, Object>> calcParamList) {
        Map<Long, Map<Long, Map<Long, BigDecimal>>> costs = new HashMap<>();
        Set<Long> subElements = new HashSet<>();
        for (Map<String, Object> param : calcParamList) {
            Map<Long, BigDecimal> bySub = costs.computeIfAbsent(toLong(param.get("costaccount")), k -> new HashMap<>())
                    .computeIfAbsent(toLong(param.get("bizbillentryid")), k -> new LinkedHashMap<>());
            for (Object o : (List<?>) param.get("costinfo")) {
                Map<?, ?> info = (Map<?, ?>) o;
                BigDecimal cost = info.get("cost") == null ? BigDecimal.ZERO : new BigDecimal(info.get("cost").toString());
                Long sub = toLong(info.get("costsubelement"));
                bySub.merge(sub, cost, BigDecimal::add);
                subElements.add(sub);
            }
        }
        Map<Long, Long> elementOfSub = SubElementAndMatService.elementOfSub(subElements);
        for (Map.Entry<Long, Map<Long, Map<Long, BigDecimal>>> acct : costs.entrySet()) {
            Map<Long, Map<Long, BigDecimal>> byEntry = acct.getValue();
            DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord_subentity", null, new QFilter[]{
                    new QFilter("costaccount", "=", acct.getKey()), new QFilter("entry.bizbillentryid", "in", byEntry.keySet())});
            List<Long> updated = new ArrayList<>();
            for (DynamicObject record : records) {
                for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                    Map<Long, BigDecimal> bySub = byEntry.get(entry.getLong("bizbillentryid"));
                    if (bySub == null) {
                        continue;
                    }
                    BigDecimal qty = entry.getBigDecimal("baseqty");
                    BigDecimal total = BigDecimal.ZERO;
                    DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentrycostelement");
                    subs.clear();
                    for (Map.Entry<Long, BigDecimal> sub : bySub.entrySet()) {
                        DynamicObject subRow = subs.addNew();
                        subRow.set("costelement", elementOfSub.getOrDefault(sub.getKey(), 0L));
                        subRow.set("costsubelement", sub.getKey());
                        subRow.set("sub_actualcost", sub.getValue());
                        subRow.set("sub_unitactualcost", unit(sub.getValue(), qty));
                        total = total.add(sub.getValue());
                    }
                    entry.set("actualcost", total);
                    entry.set("unitactualcost", unit(total, qty));
                    updated.add(entry.getLong("bizbillentryid"));
                }
            }
            SaveServiceHelper.save(records);
            if (updated.size() < byEntry.size()) {
                List<Long> missing = new ArrayList<>(byEntry.keySet());
                missing.removeAll(updated);
                logger.info("no cost record in account {} for source entries {}", acct.getKey(), missing);
            }
        }
        return new HashMap<>(0);
    }

    private static BigDecimal unit(BigDecimal cost, BigDecimal qty) {
        return qty.signum() == 0 ? BigDecimal.ZERO : cost.divide(qty, 10, RoundingMode.HALF_UP);
    }

    private static Long toLong(Object o) {
        return o == null ? 0L : Long.valueOf(o.toString());
    }
}
