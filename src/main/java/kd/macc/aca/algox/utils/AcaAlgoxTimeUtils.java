package kd.macc.aca.algox.utils;

import java.util.Date;

/**
 * 耗时计算
 */
public class AcaAlgoxTimeUtils {

    /** Milliseconds from start to end; 0 when either is unset. */
    public static long getMilliSecond(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        return end.getTime() - start.getTime();
    }

    /** Whole seconds from start to end; 0 when either is unset. */
    public static long getSecond(Date start, Date end) {
        return getMilliSecond(start, end) / 1000L;
    }
}
