package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Currency of a cost account.
 */
public class CurrencyHelper {

    /** Currency id of the cost account's accounting policy; 0 when the account or policy is missing. */
    public static Long getCurrency(Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                new QFilter[] { new QFilter("id", "=", costAccountId) });
        return account == null ? 0L : account.getLong("currency");
    }
}
