/*
 * Stand-in for the host platform (not the platform itself): an in-memory data set. It is a cursor
 * and an Iterable at once (iterating consumes it, copy() gives a fresh cursor over the same rows),
 * and every operation works on the rows not yet read and returns a new data set.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.datatype.DateType;

public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    static Object[] convert(RowMeta meta, Object[] values) {
        Field[] fields = meta.getFields();
        Object[] row = new Object[fields.length];
        for (int i = 0; i < fields.length && i < values.length; i++) {
            row[i] = fields[i].getDataType().convert(values[i]);
        }
        return row;
    }

    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(meta, rest());
    }

    /**
     * Here close only moves the cursor past the last row and frees nothing, while the platform's
     * data set must be closed after use to release what it holds.
     */
    public void close() {
        pos = rows.size();
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        Expr e = Expr.parse(expr, meta, params);
        return new DataSet(meta, rest().stream().filter(e::test).collect(Collectors.toList()));
    }

    public DataSet where(String expr) {
        return filter(expr, null);
    }

    public DataSet where(String expr, Map<String, Object> params) {
        return filter(expr, params);
    }

    public DataSet select(String[] exprs) {
        return project(meta, rest(), exprs);
    }

    /** 按表达式逐行计算出新的字段集合 */
    static DataSet project(RowMeta meta, List<Object[]> rows, String[] exprs) {
        List<Expr> items = Arrays.stream(exprs).filter(s -> !s.trim().isEmpty()).map(s -> Expr.parse(s, meta, null))
                .collect(Collectors.toList());
        RowMeta out = new RowMeta(items.stream().map(e -> new Field(e.name, e.type == null ? DateType.StringType : e.type, true))
                .toArray(Field[]::new));
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            result.add(convert(out, items.stream().map(e -> e.eval(row)).toArray()));
        }
        return new DataSet(out, result);
    }

    public DataSet addField(String expr, String alias) {
        Expr e = Expr.parse(expr, meta, null);
        int n = meta.getFields().length;
        Field[] fields = Arrays.copyOf(meta.getFields(), n + 1);
        fields[n] = new Field(alias, e.type == null ? DateType.StringType : e.type, true);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] values = Arrays.copyOf(row, n + 1);
            values[n] = fields[n].getDataType().convert(e.eval(row));
            result.add(values);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    public DataSet addNullField(String name) {
        return addField("null", name);
    }

    public DataSet orderBy(String[] orders) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String order : orders) {
            String[] parts = order.trim().split("\\s+");
            int i = meta.indexOf(parts[0], true);
            Comparator<Object[]> c = (a, b) -> a[i] == null ? (b[i] == null ? 0 : -1) : b[i] == null ? 1 : DateType.compare(a[i], b[i]);
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        List<Object[]> sorted = new ArrayList<>(rest());
        sorted.sort(comparator);
        return new DataSet(meta, sorted);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public DataSet map(MapFunction function) {
        RowMeta out = function.getResultRowMeta();
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rest()) {
            result.add(convert(out, function.map(new Row(meta, row))));
        }
        return new DataSet(out, result);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, false, false);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true, false);
    }

    public JoinDataSet fullJoin(DataSet other) {
        return new JoinDataSet(this, other, true, true);
    }
}
