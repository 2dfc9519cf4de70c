/*
 * Day transform whose hook sets the day of month to 1 after the midnight truncation, so 2026-03-08
 * 15:30 becomes 2026-03-01 00:00.
 */
package kd.mmc.mds.common.deliveryquery.algo;

import java.util.Calendar;

import kd.bos.algo.RowMeta;

/**
 * 按月转换：日期字段移到所在月的第一天
 */
public class MonthTransformMapFunctionByAlgo extends DayTransformMapFunctionByAlgo {
    public MonthTransformMapFunctionByAlgo(RowMeta rowMeta, String dateField) {
        super(rowMeta, dateField);
    }

    @Override
    protected void toPeriodStart(Calendar c) {
        c.set(Calendar.DAY_OF_MONTH, 1);
    }
}
