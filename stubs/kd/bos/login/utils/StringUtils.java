// Stand-in for the host platform's login string utilities (the member called).
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }
}
