package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting periods (bd_period).
 */
public class PeriodHelper {

    private static final String FIELDS = "id,name,begindate,enddate";

    /** {begin date, end date} of the period, or null when the period does not exist. */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        return period == null ? null : new Date[] { period.getDate("begindate"), period.getDate("enddate") };
    }

    /** The period that begins last before the given one, or null. */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        if (period == null || period.getDate("begindate") == null) {
            return null;
        }
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", FIELDS,
                new QFilter[] { new QFilter("begindate", "<", period.getDate("begindate")) }, "begindate desc");
        return periods.isEmpty() ? null : periods.get(0);
    }

    /** The period that begins first after the given one, or null. */
    public static DynamicObject getNextPeriod(Long periodId) {
        DynamicObject period = getPeriod(periodId);
        if (period == null || period.getDate("begindate") == null) {
            return null;
        }
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", FIELDS,
                new QFilter[] { new QFilter("begindate", ">", period.getDate("begindate")) }, "begindate asc");
        return periods.isEmpty() ? null : periods.get(0);
    }

    /** The period record (id, name, begindate, enddate), or null. */
    public static DynamicObject getPeriod(Long periodId) {
        if (periodId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_period", FIELDS, new QFilter[] { new QFilter("id", "=", periodId) });
    }
}
