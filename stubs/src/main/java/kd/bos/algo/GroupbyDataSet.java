/* Stand-in for the host platform (not the platform itself): a group by over a data set with sums. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.datatype.DateType;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /**
     * Sum is the only aggregate in this stub, while the platform's group by also offers others,
     * such as count.
     */
    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /** 每组一行：先分组字段，后各汇总字段 */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        names.addAll(sums);
        int[] index = names.stream().mapToInt(n -> meta.indexOf(n, true)).toArray();
        Field[] fields = Arrays.stream(index).mapToObj(i -> meta.getFields()[i]).toArray(Field[]::new);
        RowMeta out = new RowMeta(fields);
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rest()) {
            List<Object> key = new ArrayList<>();
            for (int k = 0; k < keys.length; k++) {
                key.add(row[index[k]]);
            }
            Object[] group = groups.computeIfAbsent(key, x -> key.toArray(new Object[index.length]));
            for (int k = keys.length; k < index.length; k++) {
                Object v = row[index[k]];
                if (v != null) {
                    BigDecimal sum = (BigDecimal) DateType.BigDecimalType.convert(v);
                    group[k] = fields[k].getDataType().convert(group[k] == null ? sum
                            : sum.add((BigDecimal) DateType.BigDecimalType.convert(group[k])));
                }
            }
        }
        return new DataSet(out, new ArrayList<>(groups.values()));
    }
}
