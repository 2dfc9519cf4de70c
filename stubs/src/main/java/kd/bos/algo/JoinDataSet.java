/*
 * Stand-in for the host platform (not the platform itself): an inner, left or full join of two
 * data sets. on() and select() change this join and return it, so they work chained or as plain
 * statements. A selected name is looked up in the left input first, then in the right one.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.datatype.DateType;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final boolean keepRight;
    private final List<String[]> on = new ArrayList<>();
    private String[] select;

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft, boolean keepRight) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
        this.keepRight = keepRight;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        select = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        select = Arrays.copyOf(leftFields, leftFields.length + rightFields.length);
        System.arraycopy(rightFields, 0, select, leftFields.length, rightFields.length);
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int ln = lm.getFields().length;
        Field[] all = Arrays.copyOf(lm.getFields(), ln + rm.getFields().length);
        System.arraycopy(rm.getFields(), 0, all, ln, rm.getFields().length);
        RowMeta meta = new RowMeta(all);
        List<Object[]> rights = right.rest();
        boolean[] matchedRight = new boolean[rights.size()];
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rest()) {
            boolean matched = false;
            for (int j = 0; j < rights.size(); j++) {
                if (matches(l, rights.get(j), lm, rm)) {
                    rows.add(combine(l, rights.get(j), all.length, ln));
                    matched = true;
                    matchedRight[j] = true;
                }
            }
            if (!matched && keepLeft) {
                rows.add(combine(l, null, all.length, ln));
            }
        }
        for (int j = 0; keepRight && j < rights.size(); j++) {
            if (!matchedRight[j]) {
                rows.add(combine(null, rights.get(j), all.length, ln));
            }
        }
        return DataSet.project(meta, rows, select != null ? select : meta.getFieldNames());
    }

    /** 每一对连接字段都相等才匹配，空值不匹配任何值 */
    private boolean matches(Object[] l, Object[] r, RowMeta lm, RowMeta rm) {
        for (String[] pair : on) {
            Object a = l[lm.indexOf(pair[0], true)];
            Object b = r[rm.indexOf(pair[1], true)];
            if (a == null || b == null || DateType.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    private static Object[] combine(Object[] l, Object[] r, int size, int ln) {
        Object[] row = new Object[size];
        if (l != null) {
            System.arraycopy(l, 0, row, 0, ln);
        }
        if (r != null) {
            System.arraycopy(r, 0, row, ln, size - ln);
        }
        return row;
    }
}
