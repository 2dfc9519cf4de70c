/* Stand-in for the host platform (not the platform itself): one row of a data set. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.datatype.DateType;

public class Row {
    private final RowMeta meta;
    final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.indexOf(name, true)];
    }

    public String getString(String name) {
        return (String) DateType.StringType.convert(get(name));
    }

    public Long getLong(String name) {
        return (Long) DateType.LongType.convert(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) DateType.BigDecimalType.convert(get(name));
    }

    public Date getDate(String name) {
        return (Date) DateType.DateType.convert(get(name));
    }

    public Boolean getBoolean(String name) {
        return (Boolean) DateType.BooleanType.convert(get(name));
    }
}
