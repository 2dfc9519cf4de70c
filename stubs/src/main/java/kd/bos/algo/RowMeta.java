/* Stand-in for the host platform (not the platform itself): the fields of a data set's rows. */
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            // 字段名不分大小写，同名时前者优先（连接时左表优先）
            index.putIfAbsent(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public Field getField(String name) {
        return fields[indexOf(name, true)];
    }

    int indexOf(String name, boolean required) {
        Integer i = index.get(name.toLowerCase());
        if (i == null && required) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return i == null ? -1 : i;
    }
}
