package kd.macc.aca.algox.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 会计期间（bd_period）查询，基于成本公共模块的期间帮助类
 */
public class PeriodHelper {

    /** The period record (id, name, begindate, enddate), or null. */
    public static DynamicObject getPeriod(Long periodId) {
        return kd.macc.cad.common.helper.PeriodHelper.getPeriod(periodId);
    }

    /** Id of the period before, or 0 when there is none. */
    public static Long getPrePeriodId(Long periodId) {
        return idOf(kd.macc.cad.common.helper.PeriodHelper.getPreviousPeriod(periodId));
    }

    /** Id of the period after, or 0 when there is none. */
    public static Long getNextPeriodId(Long periodId) {
        return idOf(kd.macc.cad.common.helper.PeriodHelper.getNextPeriod(periodId));
    }

    /** True for the first period of its year: no period before it, or the one before lies in another year. */
    public static boolean isFirstPeriod(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        if (period == null || period.getDate("begindate") == null) {
            return false;
        }
        DynamicObject prePeriod = kd.macc.cad.common.helper.PeriodHelper.getPreviousPeriod(periodId);
        return prePeriod == null || prePeriod.getDate("begindate") == null
                || yearOf(prePeriod.getDate("begindate")) != yearOf(period.getDate("begindate"));
    }

    private static Long idOf(DynamicObject period) {
        return period == null ? 0L : period.getLong("id");
    }

    private static int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
