package kd.macc.aca.algox.utils;

import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * 调试关键字：按表单配置在后台参数 "debug_" + 表单标识 中，格式 "列名=值"
 */
public class AcaDebugHelper {

    private static final String KEY_PREFIX = "debug_";

    /** The configured keyword of the form, or "" when none is set. */
    public static String getDebugKeyword(String formId) {
        return CadBgParamUtils.getCadBgParamForString(KEY_PREFIX + formId, "");
    }
}
