/*
 * Validates and fills in the calculation input args before any cost calculation runs. A cost
 * account id is required. The account is loaded from cache with four selected fields, and the org,
 * period with its dates and neighbours, currency scales, cost type, check way and the cost-element
 * flag are then derived in a fixed order. Only for period-end calculation are check-item warning
 * levels, an optional debug keyword and background parameters also loaded into the shared context.
 * Finally the nesting limit for account matching is clamped to a default.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.AcaAlgoxCurrencyHelper;
import kd.macc.aca.algox.utils.AcaDebugHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

 /**
 * 初始化，获取期间、组织等参数
  */
 public class ActInitializeAction extends AbstractActCalcAction {

    private static final Log logger = LogFactory.getLog(ActInitializeAction.class);

    private static final String CARRYNOTINAMT = "carrynotinamt";
    private static final String WIPCOSTIN_BIND_CUSTOM = "wipcostinbindcustom";
    private static final String WIPCOSTIN_ALLOC = "wipcostinalloc";
    private ActCostCalcArgs args;
    private DynamicObject costAcctObj;

    /**
     * template method.<br/>
     *
     */
    @Override
    protected void doExecute() {
        args = this.getContext().getInputArgs();
        if (args.getCostAccountId() == null
            || Long.compare(0, args.getCostAccountId()) == 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。","ActInitializeAction_0","macc-aca-algox",new Object[0]));
        }
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add("calorg");
        selectFields.add("costtype");
        selectFields.add("calpolicy");
        selectFields.add("calpolicy.calbycostelement");
        // Only these four fields are requested, so the cached account object carries just these
        // and their reference data for the helpers below.
        MainEntityType subCostAcctType = (MainEntityType)EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount",selectFields);
        costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(args.getCostAccountId(), subCostAcctType);

        // Org must be settled before the period, because the current-period lookup filters by
        // args.getOrgId().
        checkAndInitOrg();

        checkAndInitPeriod();

        checkAndInitCurrency();

        checkAndInitCostType();

        initCheckWay();

        initCalByCostElement();

        if (this.getContext().getTaskType() == ActCalcTaskType.PeriodEndCalc) {
            this.initCalcCheck();
        
            //调试关键字
            String debugString= AcaDebugHelper.getDebugKeyword("aca_periodendcalc");
		    // A keyword without "=" makes ss[1] throw, which is caught and logged. The debug
		    // keyword then stays set with only the column name filled; for example "material=1001"
		    // gives column "material" and value "1001".
		    try {
			 if(StringUtils.isNotEmpty(debugString)) {
				args.setDebugKeyword(debugString);
				String ss[] = debugString.split("=");
				args.setDebugColName(ss[0]);
				args.setDebugColVal(ss[1]);
			  }
		    }catch (Exception e) {
			      logger.error(e);
		    }
            setInitParam();
        }
        //账表匹配明细层数控制，小于等于0或大于100w时设置默认值2000；
        if(args.getNestmatcheck()<=0|| args.getNestmatcheck()>1000000) {
        	args.setNestmatcheck(2000);
        }

    }


    private void setInitParam() {
        /** 后台参数carrynotinamt，默认true */
        String carrynotinamt = CadBgParamUtils.getCadBgParamForString(CARRYNOTINAMT,"true");
        // Only the exact string "true" enables the flag; any other value, such as "TRUE", disables
        // it.
        this.getContext().setCarryNotInAmtCalc("true".equals(carrynotinamt));

        /** 后台参数wipcostinbindcustom，默认true **/
        String wipcostBindCustom = CadBgParamUtils.getCadBgParamForString(WIPCOSTIN_BIND_CUSTOM,"true");
        this.getContext().setWipcostinBindCustom("true".equals(wipcostBindCustom));

        /**  后台参数wipcostinalloc，默认是 0**/
        String wipcostinalloc = CadBgParamUtils.getCadBgParamForString(WIPCOSTIN_ALLOC,"0");
        this.getContext().setWipcostinAlloc(wipcostinalloc);
        // The existence check runs only when the allocation parameter is "0". The flag is only
        // ever set to true here and is never reset to false.
        if ("0".equals(wipcostinalloc)) {
            /**  查询本组织、账簿、期间是否存在已审核的aca_ewipenter数据 */
            QFilter filter = new QFilter("org","=",args.getOrgId());
            filter.and("costaccount","=",args.getCostAccountId());
            filter.and("period","=",args.getPeriodId());
            filter.and("billstatus","=","C");
            if (QueryServiceHelper.exists("aca_ewipenter",filter.toArray())) {
                this.getContext().setWipcostinExistOrg(true);
            }
        }
    }

    private void initCalcCheck() {
        QFilter filter = new QFilter("caltype","=","aca_terminalcalwizards_in");
        filter.and("entryentity.isenable","=",Boolean.TRUE);
        filter.and("appnum","=","aca");
        // Enabled check items for the terminal calculation wizard are read as item number and
        // warning level pairs.
        DataSet resultDs =  QueryServiceHelper.queryDataSet("checktask", "cad_checktask", "entryentity.checkitem.number as checkitemnum,entryentity.level as level", new QFilter[] {filter}, null);
        try {
            for(Row row : resultDs) {
                // If an item number appears more than once, the last row read overwrites the
                // earlier level.
                this.getContext().getCalcCheckWarnLevelMap().put(row.getString("checkitemnum"), row.getString("level"));
            }
        } finally {
            // The DataSet is closed in finally so the query resource is released even if filling
            // the map throws.
            resultDs.close();
        }
    }

    private void checkAndInitOrg() {
        logger.info("ActInitializeAction");
        // A missing account object is treated the same as an account with no org.
        Long calOrgId = costAcctObj == null ? 0 : (Long)costAcctObj.getLong("calorg.id");
        // When the account has no org, a passed-in org is required and accepted as is. Otherwise a
        // zero or null org is filled from the account, and a different passed-in org is rejected.
        if (calOrgId == null || Long.compare(0, calOrgId) == 0) {
            if (args.getOrgId() == null
                || Long.compare(0, args.getOrgId()) == 0) {
                throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。","ActInitializeAction_1","macc-aca-algox",new Object[0]));
            } else {
                return;
            }
        }
        if (args.getOrgId() == null
            || Long.compare(0, args.getOrgId()) == 0) {
            args.setOrgId(calOrgId);
        } else {
            if (Long.compare(args.getOrgId(), calOrgId) != 0) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。","ActInitializeAction_3","macc-aca-algox",new Object[0]), args.getOrgId(), calOrgId));
            }
        }
    }

    private void checkAndInitPeriod() {
        if (args.getPeriodId() == null
            || Long.compare(0, args.getPeriodId()) == 0) {
            // With no period passed, the current period is taken from the system control entity
            // for this org and cost account. If no row matches, the period stays as passed.
            QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostAccountId());
            DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
                    "id,entry.currentperiod currentperiod", new QFilter[] {qfOrg, qfCostAccount});
            if (sysCtrlEntity != null) {
                args.setPeriodId(sysCtrlEntity.getLong("currentperiod"));
            }
        }
        // Start and end dates and the next and previous period ids are all derived from the same
        // period id.
        DynamicObject period = PeriodHelper.getPeriod(args.getPeriodId());
        args.setStartDate(period.getDate("begindate"));
        args.setEndDate(period.getDate("enddate"));
        args.setNextPeriodId(PeriodHelper.getNextPeriodId(args.getPeriodId()));
        args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
    }

    private void checkAndInitCurrency() {
        if (args.getCurrencyId() == null
            || Long.compare(0, args.getCurrencyId()) == 0) {
            Long calpolicy = costAcctObj.getLong("calpolicy.id");
            // Without a calculation policy, the currency stays unset and no amount or price scale
            // is assigned.
            if (calpolicy == null
                    || Long.compare(0, calpolicy) == 0)
                return;

            DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy","currency",new QFilter[] {new QFilter("id", "=", calpolicy)});

            args.setCurrencyId(result.getLong("currency"));
        }
        // Amount and price scales come from the currency's precision settings.
        if (args.getCurrencyId() != null) {
            DynamicObject dyo = AcaAlgoxCurrencyHelper.getCurrency(args.getCurrencyId());

            args.setAmtScale(dyo.getInt("amtprecision"));

            args.setPriceScale(dyo.getInt("priceprecision"));
        }
    }

    private void checkAndInitCostType() {
        Long costTypeId = costAcctObj.getLong("costtype.masterid");
        args.setCostTypeId(costTypeId);
    }

    private void initCheckWay() {
        if (this.getContext().getTaskType() == ActCalcTaskType.PeriodEndCalcCheck) {
            // Only the period-end check task gets check way 0; every other task type gets 1.
            args.setCheckWay(0);
        } else {
            args.setCheckWay(1);
        }
    }

    private void initCalByCostElement() {
        // The cost-element flag is left at its existing value when the account could not be
        // loaded.
        if (costAcctObj != null) {
            args.setCalbyCostElement(costAcctObj.getBoolean("calpolicy.calbycostelement"));
        }
    }

}
