/*
 * Reads accounting-policy settings of a cost account from cal_bd_costaccount, one query per
 * method.
 */
package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;

/**
 * 成本账簿（cal_bd_costaccount）
 */
public class CostaccountHelper {

    /** Price precision of the account's policy currency; the default amount scale without a currency. */
    public static int getCurrencyPriciseByCostaccountId(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.currency.priceprecision priceprecision,calpolicy.currency currency",
                new QFilter[] { new QFilter("id", "=", costAccountId) });
        // A missing account or a policy without currency (id 0) falls back to the default amount
        // scale instead of a currency precision.
        if (account == null || account.getLong("currency") == 0L) {
            return ActCostCalcContext.DEFAULT_AMT_SCALE;
        }
        return account.getInt("priceprecision");
    }

    /** Whether the account's accounting policy calculates by cost element. */
    public static boolean getCostElementByCostAccount(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.calbycostelement calbycostelement",
                new QFilter[] { new QFilter("id", "=", costAccountId) });
        // A missing account counts as not calculating by cost element.
        return account != null && account.getBoolean("calbycostelement");
    }
}
