/*
 * Reads one parameter row by key as trimmed text, and the int reader builds on that text, so both
 * readings share the same unset and blank rules.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background parameters of the cost module, read from cad_bgparam (key, value); the caller's
 * default applies when a key is unset.
 */
public class CadBgParamUtils {

    private static final Log logger = LogFactory.getLog(CadBgParamUtils.class);

    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter[] { new QFilter("key", "=", key) });
        String value = param == null ? null : param.getString("value");
        // A value of only spaces counts as unset; otherwise " 50 " comes back as "50".
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        // A null default lets the int reader tell an unset key from a stored value.
        String value = getCadBgParamForString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Only whole numbers in int range parse; "2.5" or "9999999999" is logged and gives the
            // default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.info("background parameter {} is not a number: {}", key, value);
            return defaultValue;
        }
    }
}
