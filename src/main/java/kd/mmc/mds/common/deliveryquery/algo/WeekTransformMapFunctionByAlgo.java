/*
 * Day transform whose hook walks the midnight date back one day at a time until it lands on the
 * configured first day of the week.
 */
package kd.mmc.mds.common.deliveryquery.algo;

import java.util.Arrays;
import java.util.Calendar;

import kd.bos.algo.RowMeta;

/**
 * 按周转换：日期字段移到所在周的第一天，一周从 firstDayOfWeek（Sun、Mon … Sat）开始
 */
public class WeekTransformMapFunctionByAlgo extends DayTransformMapFunctionByAlgo {
    private final int firstDayOfWeek;

    public WeekTransformMapFunctionByAlgo(RowMeta rowMeta, String dateField, String firstDayOfWeek) {
        super(rowMeta, dateField);
        // The index in the list plus Calendar.SUNDAY (1) gives the Calendar constant, e.g. "Mon"
        // has index 1, and 1 + 1 = 2 = Calendar.MONDAY.
        this.firstDayOfWeek = Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat").indexOf(firstDayOfWeek) + Calendar.SUNDAY;
    }

    @Override
    protected void toPeriodStart(Calendar c) {
        // With Monday as the start, Sunday 2026-03-08 steps back six days to 2026-03-02; a date
        // already on that weekday is left as is.
        while (c.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
    }
}
