/*
 * Validates and completes the real-time calculation args before the calculation runs. It requires
 * a cost account and loads a subset of that account's fields. In fixed order, it then resolves the
 * org against the account's calc org and finds an approved real-time parameter on that org or an
 * ancestor. Next it fills period, previous period, currency and scales, and last the optional
 * debug column filter. Order matters: the parameter and period lookups filter by the org resolved
 * first. Each validation failure writes an error to the calc log named in args, then throws
 * IllegalArgumentException.
 */
package kd.macc.aca.algox.realtime.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.realtime.function.RealTimeCalcFunctionHelper;
import kd.macc.aca.algox.utils.AcaAlgoxCurrencyHelper;
import kd.macc.aca.algox.utils.AcaDebugHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 初始化实时成本计算参数
 *
 */
public class RealTimeInitializeAction extends AbstractActCalcAction {

    private static final Log logger = LogFactory.getLog(RealTimeInitializeAction.class);

    private RealTimeCostCalcArgs args;
    private DynamicObject costAcctObj;

    @Override
    protected void doExecute() {
        args = getContext().getRealTimeInputArgs();

        // 校验成本账簿参数
        if (args.getCostAccountId() == null || Long.compare(0, args.getCostAccountId()) == 0) {
            String errStr = ResManager.loadKDString("执行实时成本计算时，请传入成本账簿参数值。",
                    "RealTimeInitializeAction_0", "macc-aca-algox");
            RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), 0L, errStr);
            throw new IllegalArgumentException(errStr);
        }
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add("calorg");
        selectFields.add("costtype");
        selectFields.add("calpolicy");
        selectFields.add("calpolicy.calbycostelement");

        // Only the listed fields are loaded, which covers the calc org, calc policy and currency
        // steps below.
        MainEntityType subCostAcctType =
                (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
        this.costAcctObj =
                BusinessDataServiceHelper.loadSingleFromCache(args.getCostAccountId(), subCostAcctType);

        // 组织初始化
        checkAndInitOrg();
        //校验并填充实时参数
        checkRealTimeParam();
        // 期间初始化
        checkAndInitPeriod();

        // 币别初始化
        checkAndInitCurrency();

        // The keyword is expected as column=value; for example, "billno=A" gives column billno and
        // value A, and any further '=' parts are ignored. Without an '=', ss[1] throws and the
        // exception is logged, leaving the keyword set but column and value unset.
        String debugString = AcaDebugHelper.getDebugKeyword("aca_realtimecalc");
        try {
            if (StringUtils.isNotEmpty(debugString)) {
                args.setDebugKeyword(debugString);

                String[] ss = debugString.split("=");
                args.setDebugColName(ss[0]);
                args.setDebugColVal(ss[1]);
            }
        } catch (Exception e) {
            logger.error(e);
        }

    }

    /**
     * 校验实时成本计算参数配置并初始化
     */
    private void checkRealTimeParam() {
        // The search starts at depth 1 from the resolved org and climbs through parent orgs.
        DynamicObject realTimeParam = recursionGetRealTimeParam(args.getOrgId(), 1);
        if (realTimeParam == null) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name",
                    new QFilter[] { new QFilter("id", "=", args.getOrgId()) });
            // A missing org record yields an empty name in the message rather than a failure.
            String orgName = org == null ? "" : org.getString("name");
            String errStr = String.format(ResManager.loadKDString("当前核算组织%s及上级组织均未找到已审核的实时成本参数设置。", "RealTimeInitializeAction_1", "macc-aca-algox"), orgName);
            RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), 0L, errStr);
            throw new IllegalArgumentException(errStr);
        }
        this.args.setCalcType(realTimeParam.getString("calctype"));
        this.args.setMatCostCalcType(realTimeParam.getString("matcostcalctype"));
        this.args.setCalcDealType(realTimeParam.getString("calcdealtype"));
        this.args.setMatCostType(realTimeParam.getString("matcosttype"));
        this.args.setMfgCostCalcType(realTimeParam.getString("mfgcostcalctype"));
        // Recalculation is on only when the deal type is exactly "C".
        this.args.setReCalc("C".equals(args.getCalcDealType()));

        // Loads the log under the calc log id on args and copies the resolved settings onto it, so
        // the log shows which parameters this run used.
        DynamicObject realTimeLog = BusinessDataServiceHelper.loadSingle(args.getCalcLogId(), "aca_realtimecalclog",
                "id,billstatus,calctype,sourceid,rtcalctype,matcostcalctype,mfgcostcalctype,calcdealtype,matcosttype");

        realTimeLog.set("rtcalctype", args.getCalcType());
        realTimeLog.set("matcostcalctype", args.getMatCostCalcType());
        realTimeLog.set("mfgcostcalctype", args.getMfgCostCalcType());
        realTimeLog.set("calcdealtype", args.getCalcDealType());
        realTimeLog.set("matcosttype", args.getMatCostType());
        SaveServiceHelper.update(realTimeLog);
    }

    /**
     * 递归方式获取实时成本计算参数
     *
     * @param upOrgId
     * @param count
     * @return
     */
    private DynamicObject recursionGetRealTimeParam(Long upOrgId, int count) {
        // With count starting at 1, at most 29 org levels are queried before the search gives up
        // and returns null.
        if (count == 30) {
            logger.info("找实时成本计算参数设置递归次数已达到最大值 ==>{}", count);
            return null;
        }
        QFilter qFilter = new QFilter("org", "=", upOrgId);
        // Only parameter rows with billstatus C count; any other row is treated as absent and the
        // search moves up.
        qFilter.and("billstatus", "=", "C");
        DynamicObject realTimeParam = QueryServiceHelper.queryOne("aca_realtimeparam",
                "org,calctype,matcostcalctype,mfgcostcalctype,calcdealtype,matcosttype", qFilter.toArray());

        if (realTimeParam == null) {
            Long parentOrgId = (Long) OrgUnitServiceHelper
                    .getDirectSuperiorOrg("10", Collections.singletonList(upOrgId)).values().iterator().next();
            // An org with no parent ends the search with null, which the caller reports as an
            // error.
            if (CadEmptyUtils.isEmpty(parentOrgId)) {
                return null;
            }
            return recursionGetRealTimeParam(parentOrgId, count + 1);
        } else {
            return realTimeParam;
        }
    }

    /**
     * Reconciles the passed org with the cost account's calc org. With no calc org, a nonzero
     * passed org is used as is; otherwise it is an error. With a calc org but no passed org, the
     * calc org is adopted. With both present they must match: passed 100 with account 100 passes,
     * while passed 100 with account 200 throws naming both ids.
     */
    private void checkAndInitOrg() {
        logger.info("RealTimeInitializeAction");
        // A missing cost account object is treated like an account with no calc org.
        Long calOrgId = this.costAcctObj == null ? 0L : this.costAcctObj.getLong("calorg.id");
        if (calOrgId == null || Long.compare(0, calOrgId) == 0) {
            // 成本账簿核算组织为空时，校验组织参数信息。
            if (args.getOrgId() != null && Long.compare(0, args.getOrgId()) != 0) {
                // 组织参数有值，直接使用。
            } else {
                String errStr = ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。",
                        "RealTimeInitializeAction_2", "macc-aca-algox");
                RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), 0L, errStr);
                throw new IllegalArgumentException(errStr);
            }
            return;
        } else {
            if (args.getOrgId() == null || Long.compare(0, args.getOrgId()) == 0) {
                // 成本账簿有核算组织，组织参数为空时，将成本账簿的核算组织，赋值给参数中对应属性。
                args.setOrgId(calOrgId);
                return;
            }
        }
        if (Long.compare(args.getOrgId(), calOrgId) != 0) {
            String errStr = String.format(ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。",
                    "RealTimeInitializeAction_4", "macc-aca-algox"), args.getOrgId(), calOrgId);
            RealTimeCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(), 0L, errStr);
            throw new IllegalArgumentException(errStr);
        }
    }

    /*
     * 期间初始化：
     * 
     * 1.若期间为空，且成本账簿有值，获取系统控制期间作为期间。
     */
    private void checkAndInitPeriod() {

        // Same lookup as when the log is created; it is skipped when a period is already set.
        if (args.getPeriodId() == null || Long.compare(0, args.getPeriodId()) == 0) {
            QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostAccountId());
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                    "id,entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount });
            if (sysCtrlEntity != null) {
                args.setPeriodId(sysCtrlEntity.getLong("currentperiod"));
            }
        }
        // Runs whether or not a period was found.
        args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
    }

    /**
     * 币别初始化：币别为空时取核算政策的币别，并设置金额、单价精度
     */
    private void checkAndInitCurrency() {
        // When no currency is passed, it comes from the account's calc policy; a null or 0 policy
        // id returns early and leaves both scales unset.
        if (args.getCurrencyId() == null || Long.compare(0, args.getCurrencyId()) == 0) {
            Long calpolicy = this.costAcctObj.getLong("calpolicy.id");
            if (calpolicy == null || Long.compare(0, calpolicy) == 0) {
                return;
            }

            DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy",
                    "currency", new QFilter[]{ new QFilter("id","=", calpolicy)});
            this.args.setCurrencyId(result.getLong("currency"));
        }

        // Amount and price scales come from the currency record's amtprecision and priceprecision.
        if (this.args.getCurrencyId() != null) {
            DynamicObject dyo = AcaAlgoxCurrencyHelper.getCurrency(this.args.getCurrencyId());
            this.args.setAmtScale(dyo.getInt("amtprecision"));
            this.args.setPriceScale(dyo.getInt("priceprecision"));
        }
    }
}
