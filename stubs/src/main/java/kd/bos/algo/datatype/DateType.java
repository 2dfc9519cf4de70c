/*
 * Stand-in for the host platform (not the platform itself): the value types of the in-memory
 * data set engine in kd.bos.algo, with the conversions and the comparison that the engine, the
 * data base and the entity store stand-ins share.
 */
package kd.bos.algo.datatype;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateType {
    public static final DateType StringType = new DateType();
    public static final DateType LongType = new DateType();
    public static final DateType BigDecimalType = new DateType();
    public static final DateType DateType = new DateType();
    public static final DateType BooleanType = new DateType();
    /** 日期与文本互转的格式，精确到毫秒 */
    private static final String DATE_TEXT = "yyyy-MM-dd HH:mm:ss.SSS";

    private DateType() {
    }

    /** 把值转换成本类型，null 仍为 null */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        if (this == StringType) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
                    : v instanceof Date ? new SimpleDateFormat(DATE_TEXT).format((Date) v) : v.toString();
        }
        if (this == LongType) {
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? 1L : 0L;
            }
            return new BigDecimal(v.toString().trim()).longValue();
        }
        if (this == BigDecimalType) {
            if (v instanceof BigDecimal) {
                return v;
            }
            if (v instanceof Long || v instanceof Integer || v instanceof Short) {
                return BigDecimal.valueOf(((Number) v).longValue());
            }
            return new BigDecimal(v.toString().trim());
        }
        if (this == BooleanType) {
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            return v instanceof Boolean ? v : "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        try {
            return new SimpleDateFormat(DATE_TEXT).parse(v.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException(v.toString(), e);
        }
    }

    /** 按 Java 值推断类型 */
    public static DateType of(Object v) {
        if (v instanceof Long || v instanceof Integer || v instanceof Short) {
            return LongType;
        }
        if (v instanceof Number) {
            return BigDecimalType;
        }
        if (v instanceof Date) {
            return DateType;
        }
        return v instanceof Boolean ? BooleanType : StringType;
    }

    /** 数值按大小、日期按时间比较，其余按文本比较 */
    public static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return ((BigDecimal) BigDecimalType.convert(a)).compareTo((BigDecimal) BigDecimalType.convert(b));
            } catch (NumberFormatException e) {
                // 非数字文本按文本比较
            }
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
