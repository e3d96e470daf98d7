/*
 * Imports collected material-consumption entries into the material allocation engine for one
 * accounting organization. importByWIP finds released cost objects of order type PB, optionally
 * limited to given production order entries, and loads the enabled cost accounts of their
 * organization. It then calls matAllocImport once per organization. matAllocImport resolves each
 * account's current period, gathers that period's collection entries for the cost objects, and
 * builds one parameter map per account. It locks every qualifying account, runs
 * AcaMatAllocHelper.toAlloc, and releases the locks in a finally block. Each organization's
 * successQty is summed into the returned map as a string.
 */
package kd.macc.aca.algox.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocImportHelper {
    private static final Log log = LogFactory.getLog(MatAllocImportHelper.class);
    /**
     * 材料采集导入
     */
    public static Map<String, String> importByWIP(Map<String, Object> collectParamMap, List<Long> mftorderentryids, OperateOption option) {
        Map<String, String> result = new HashMap<>(16);
        result.put("successQty", "0");
        // 应用编码
        String appNum = option.getVariableValue("appNum", "aca");
        // 成本账簿
        String accountJson = option.getVariableValue("accounts", null);
        List<Long> accounts = null;
        // accounts stays null when the option is absent or empty, and then getCostaccount applies
        // no account-id restriction; a value such as "[101,102]" limits the query to those two
        // ids.
        if (!StringUtils.isEmpty(accountJson)) {
            accounts = JSONObject.parseArray(accountJson, Long.class);
        }
        // 核算组织
        String org = option.getVariableValue("orgId", "0");

        // The org option defaults to "0", so a missing option yields org id 0 instead of a parse
        // failure; a non-numeric value still throws NumberFormatException.
        QFilter filter = new QFilter("org", QCP.equals, Long.parseLong(org));// 组织
        filter.and("sotype", QCP.equals, "PB");// 订单类型
        filter.and("billstatus", QCP.equals, "C");// 单据状态
        // With a null or empty id list, every PB cost object of the organization qualifies.
        if (!CadEmptyUtils.isEmpty(mftorderentryids)) {
            filter.and("probill", QCP.in, mftorderentryids);// 生产订单分录
        }

        // 成本对象
        DynamicObjectCollection costobjects = QueryServiceHelper.query("cad_costobject",
                "id,org,costcenter,sotype,bizstatus,probill", filter.toArray());

        Map<Long, Set<Long>> accountOrgIds = new HashMap<>();
        // Cost object ids are grouped by their org; because the filter fixes a single org, this
        // map has at most one key.
        costobjects.forEach(t -> accountOrgIds.computeIfAbsent(t.getLong("org"), s -> new HashSet<>()).add(t.getLong("id")));

        Map<Long, List<DynamicObject>> orgCostAccountMap = new HashMap<>(16);
        //获取启用的成本账簿
        DynamicObjectCollection costaccounts = getCostaccount(accountOrgIds.keySet(), appNum, accounts);
        for (DynamicObject temp : costaccounts) {
            Long orgAccountId = temp.getLong("org");
            orgCostAccountMap.computeIfAbsent(orgAccountId, s -> new ArrayList<>()).add(temp);
        }
        int successQty = 0;
        // Each key here came from a cost account whose calorg was in accountOrgIds, so
        // accountOrgIds.get never returns null.
        if (!orgCostAccountMap.isEmpty()) {
            for (Map.Entry<Long, List<DynamicObject>> temp : orgCostAccountMap.entrySet()) {
                Long accountOrgId = temp.getKey();
                List<DynamicObject> costAccounts = temp.getValue();
                int succNum = matAllocImport(collectParamMap, accountOrgId, costAccounts, appNum, accountOrgIds.get(accountOrgId));
                successQty += succNum;
            }
        }
        result.put("successQty", String.valueOf(successQty));
        return result;
    }

    /**
     * Returns the engine's successQty for one organization, or 0 when no account qualifies, when
     * locking fails, or when the engine reports no count.
     */
    private static int matAllocImport(Map<String, Object> collectParamMap, Long orgId, List<DynamicObject> costAccounts, String appNum, Set<Long> costobjectIds) {
        List<Map<String, Object>> costAccountList = new ArrayList<>(10);
        // 有采集数据并需加锁的成本账簿
        Set<Long> costAccountSet  = new HashSet<>(16);
        for (DynamicObject data : costAccounts) {
            Long costAccountId =  data.getLong("id");
            //获取当前期间
            Long currentperiod =getPeriod(orgId, costAccountId);
            // An account without a current period is skipped entirely, so it is neither sent to
            // the engine nor locked.
            if (currentperiod == null){
                log.info("没有当前期间(orgId=" + orgId + ";costAccountId=" + costAccountId + ";mftorderentryids=" + StringUtils.join(costobjectIds, ",") + ")");
                continue;
            }
            //获取符合条件的材料耗用采集分录
            Set<Long> sourcebillid =getSourceBillid(currentperiod,costobjectIds,orgId,appNum);
            // null and an empty set both mean no collection entries in the period, and the account
            // is skipped.
            if (sourcebillid == null || sourcebillid.isEmpty()) {
                log.info(ResManager.loadKDString("账簿不符合条件(orgId=", "MatAllocImportServiceImpl_1", "macc-cad-mservice", new Object[0]) + orgId + ";costAccountId=" + costAccountId + ";mftorderentryids=" + StringUtils.join(costobjectIds, ",") + ")");
                continue;
            }
            Map<String, Object> costaccountMap = new HashMap<>();
            costaccountMap.put("matUseBillIds", sourcebillid);
            costaccountMap.put("org", orgId);// 核算组织
            costaccountMap.put("costaccountnum", data.getString("number"));
            costaccountMap.put("costaccountId", costAccountId);// 成本账簿
            // If the calc policy is missing, the currency falls back to 0L and the amount
            // precision to 10.
            DynamicObject calpolicy = getCurrency(data.getLong("calpolicy"));
            costaccountMap.put("currencyId", calpolicy == null ? 0L : calpolicy.getLong("currency"));// 本位币
            costaccountMap.put("amtprecision", calpolicy == null ? 10 : calpolicy.getInt("amtprecision"));// 金额精度
            Long costtypeId = data.getLong("costtype");// 成本类型
            // Whether the cost type uses material versions is resolved per account and passed to
            // the engine as useMatVer.
            boolean useMatVer = CostTypeHelper.isUseMatVersion(costtypeId);
            costaccountMap.put("costtypeId", costtypeId);// 成本类型
            costaccountMap.put("useMatVer", useMatVer);
            costaccountMap.put("currentperiodId", currentperiod);// 当前期间ID
            costaccountMap.put("appnum", appNum);// 应用编码
            costAccountList.add(costaccountMap);
            costAccountSet.add(costAccountId);
        }
        // Locking and allocation happen only when at least one account produced a parameter map.
        if (!costAccountList.isEmpty()) {
            // 加锁标识
            boolean isGetLock = true;
            try {
                // 校验互斥加锁
                String lockErr = matAllocImportMutex(costAccountSet, null);
                if (StringUtils.isNotEmpty(lockErr)) {
                    isGetLock = false;
                    return 0;
                }
                // 调用引擎服务
                AllocResult allocRes = AcaMatAllocHelper.toAlloc(costAccountList, appNum, collectParamMap);
                log.info("材料耗用分配输出结果:" + SerializationUtils.toJsonString(allocRes));
                // A missing successQty in the reason map yields 0; a non-numeric value throws
                // NumberFormatException, which the catch below wraps.
                String qty = allocRes.getReasonMap().get("successQty");
                if (qty == null) {
                    return 0;
                }
                return Integer.parseInt(qty);
            } catch (Exception e) {
                // Any failure, including from the engine, surfaces as a KDException with code 500,
                // and the finally block still releases the locks.
                throw new KDException(e, new ErrorCode("500", e.getMessage()), new Object[0]);
            } finally {
                // 释放已加锁的成本账簿
                if (isGetLock) {
                    for (Long costAccountId : costAccountSet) {
                        SimpleMutexHelper.releaseMuteFromSet("importcollc", false, costAccountId, null);
                    }
                }
            }
        }
        return 0;
    }

    // 逐个成本账簿加锁，失败时释放本次已加的锁并返回错误信息
    private static synchronized String matAllocImportMutex(Set<Long> costAccountSet, Set<Long> manuOrgIds) {
        List<Long> cancelCostAccountIds = new ArrayList<>();
        String lockErr = null;
        boolean cancelFlag = false;
        for (Long costaccountId : costAccountSet) {
            lockErr = SimpleMutexHelper.checkMutexAndLock("importcollc", false, costaccountId, manuOrgIds);
            if (StringUtils.isNotEmpty(lockErr)) {
                cancelFlag = true;
                break;
            }
            cancelCostAccountIds.add(costaccountId);
        }
        // cancelFlag is set only together with a non-empty lockErr, so in effect this releases
        // whatever was locked before the failing account.
        if (StringUtils.isNotEmpty(lockErr) && cancelFlag && cancelCostAccountIds.size() > 0) {
            for (Long id : cancelCostAccountIds) {
                SimpleMutexHelper.releaseMuteFromSet("importcollc", false, id, manuOrgIds);
            }
        }
        return lockErr;
    }

    /**
     * 获取当前期间内的材料耗用采集分录
     * @param currentperiod 当前期间
     * @param costobjectIds 成本对象ids
     * @param orgId 核算组织ID
     * @param appnum 应用编号
     * @return 分录ID集合，无数据时为null
     */
    private static Set<Long> getSourceBillid(Long currentperiod, Set<Long> costobjectIds, Long orgId, String appnum) {
        // The period row supplies the begin and end dates that bound the bookdate filter below.
        QFilter filter0 = new QFilter("id", QCP.equals, currentperiod);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate", filter0.toArray());
        if (period == null) {
            log.info("没有符合期间条件的生产领料单数据(orgId=" + orgId + ";mftorderentryids=" + StringUtils.join(costobjectIds, ",") + ")");
            return null;
        }
        QFilter filter = new QFilter("appnum", QCP.equals, appnum);
        // Both bounds are inclusive, so entries booked on the first or last day of the period are
        // included.
        filter.and("bookdate", QCP.large_equals, period.getDate("begindate"));
        filter.and("bookdate", QCP.less_equals, period.getDate("enddate"));
        filter.and("org", QCP.equals, orgId);
        // The filter matches on the entry's cost object, and the entry ids are returned rather
        // than the header ids.
        filter.and("entryentity.costobject", QCP.in, costobjectIds);
        DataSet ds = QueryServiceHelper.queryDataSet("matusecollect", "aca_matusecollect",
                "entryentity.id entryId",
                filter.toArray(), null);
        Set<Long> sourcebillid = new HashSet<>();
        try {
            // An empty result returns null rather than an empty set, and the DataSet is closed on
            // both paths.
            if (!ds.isEmpty()) {
                for (Row row : ds) {
                    sourcebillid.add(row.getLong("entryId"));
                }
                return sourcebillid;
            }
        } finally {
            ds.close();
        }
        return null;
    }

    /**
     * 查询成本账簿
     */
    private static DynamicObjectCollection getCostaccount(Set<Long> orgIdList, String appnum, List<Long> accounts) {
        // calorg is aliased as org so importByWIP can group accounts by the org field.
        String selectFields = "id,number, calorg As org,name,costtype,calpolicy," +
                "ismainaccount";// 查询字段
        // Accounts with standard cost enabled come first, then ascending number; this fixes the
        // order of the parameter maps sent to the engine.
        String orderby = "enablestandardcost DESC, " + "number ASC";
        QFilter filter = new QFilter("calorg", QCP.in, orgIdList);
        if (accounts != null) {
            filter.and("id", QCP.in, accounts);
        }
        // The started-account filter is built with the fixed application code "aca" and the same
        // organization ids.
        filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(new ArrayList<>(orgIdList), "aca"));
        // 增加启用的过滤
        QFilter isEnabledFilter = new QFilter("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.query("cal_bd_costaccount", selectFields, new QFilter[]{filter, isEnabledFilter},
                orderby);
    }

    /**
     * 根据组织和账簿获取当前期间
     */
    private static Long getPeriod(Long orgId, Long costaccountId) {
        // Null ids short-circuit to null, which matAllocImport treats as having no current period.
        if (orgId == null || costaccountId == null) {
            return null;
        }
        QFilter orgQF = new QFilter("org", QCP.equals, orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", QCP.equals, costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity",
                "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
        if (res == null || res.size() == 0) {
            return null;
        }
        // When several control rows match, the first row's current period is used.
        return res.get(0).getLong("currentperiod");
    }
    /*
      根据核算策略获取币别信息
     */
    private static DynamicObject getCurrency(Long calpolicyId) {
        // A null calc policy id returns null, and matAllocImport then applies the currency and
        // precision defaults.
        if (calpolicyId == null) {
            return null;
        }
        // Currency and its amount precision are read in one query, with amtprecision aliased for
        // getInt in matAllocImport.
        return QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency, currency.amtprecision AS amtprecision", new QFilter[]{new QFilter("id", QCP.equals, calpolicyId)});
    }

}
