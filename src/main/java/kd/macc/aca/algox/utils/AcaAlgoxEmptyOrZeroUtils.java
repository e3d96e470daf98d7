/*
 * Forwards each emptiness check unchanged to the shared cost module helper, so both modules judge
 * empty values alike.
 */
package kd.macc.aca.algox.utils;

import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 空或零判断：null、空串、"0"、空集合/Map/数组、数值 0 均视为空（同成本公共模块）
 */
public class AcaAlgoxEmptyOrZeroUtils {

    public static boolean isEmpty(Object value) {
        return CadEmptyUtils.isEmpty(value);
    }
}
