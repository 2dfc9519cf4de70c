/*
 * Maps each row of an algo data set so that one date column moves to the start of its period,
 * copying every other column unchanged. map truncates the date to midnight and then calls the
 * toPeriodStart hook. The hook does nothing here, so the day version yields the day itself, while
 * subclasses step further back to a week or month start. The output keeps the input row meta.
 */
package kd.mmc.mds.common.deliveryquery.algo;

import java.util.Calendar;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按天转换：日期字段移到当天零点，其余字段原样返回
 */
public class DayTransformMapFunctionByAlgo extends MapFunction {
    private final RowMeta rowMeta;
    private final String dateField;

    public DayTransformMapFunctionByAlgo(RowMeta rowMeta, String dateField) {
        this.rowMeta = rowMeta;
        this.dateField = dateField;
    }

    @Override
    public Object[] map(Row row) {
        String[] names = rowMeta.getFieldNames();
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = row.get(names[i]);
            // Field names match ignoring case; a null date is passed through as null, e.g.
            // 2026-03-08 15:30 becomes 2026-03-08 00:00 but null stays null.
            if (dateField.equalsIgnoreCase(names[i]) && values[i] != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(row.getDate(names[i]));
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                toPeriodStart(c);
                values[i] = c.getTime();
            }
        }
        return values;
    }

    /**
     * 移到所在期间的第一天，按天时即当天
     *
     * @param c 当天零点
     */
    protected void toPeriodStart(Calendar c) {
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
