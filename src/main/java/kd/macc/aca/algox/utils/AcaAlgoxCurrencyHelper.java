package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别（bd_currency）
 */
public class AcaAlgoxCurrencyHelper {

    /** The currency with its amount and price precision, or null when it does not exist. */
    public static DynamicObject getCurrency(Long currencyId) {
        return QueryServiceHelper.queryOne("bd_currency", "id,amtprecision,priceprecision",
                new QFilter[] { new QFilter("id", "=", currencyId) });
    }
}
