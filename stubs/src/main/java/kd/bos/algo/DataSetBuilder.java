/* Stand-in for the host platform (not the platform itself): builds a data set row by row. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** 每个值按其字段类型转换 */
    public DataSetBuilder append(Object[] values) {
        rows.add(DataSet.convert(meta, values));
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, rows);
    }
}
