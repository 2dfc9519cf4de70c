/*
 * Stand-in for the host platform (not the platform itself): the business objects, kept in memory
 * per entity name (the runner fills the store from its input file, tests fill it directly), and
 * their queries into data sets. A dotted field follows references and entry collections (one row
 * per entry); a field that ends on an object gives its pk; an entity written main.sub lists the
 * elements of collection sub of every main object, where id is the main object's pk.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {
    /**
     * Objects are kept in this static in-memory map rather than read from a database; it is shared
     * by every ORM instance and keeps its contents until clear is called.
     */
    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    /** 存入业务对象 */
    public static void add(String entityName, DynamicObject... objects) {
        STORE.computeIfAbsent(entityName, k -> new ArrayList<>()).addAll(Arrays.asList(objects));
    }

    /** 清空全部业务对象 */
    public static void clear() {
        STORE.clear();
    }

    /** 满足全部过滤条件的业务对象 */
    public static List<DynamicObject> list(String entityName, List<QFilter> filters) {
        return STORE.getOrDefault(entityName, Collections.emptyList()).stream()
                .filter(o -> matches(o, Collections.emptyMap(), filters)).collect(Collectors.toList());
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        List<QFilter> filterList = filters == null ? Collections.emptyList() : Arrays.asList(filters);
        String[] names = entityName.split("\\.");
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject main : STORE.getOrDefault(names[0], Collections.emptyList())) {
            if (names.length > 1) {
                // 子集合的每个元素为一个对象，id 取主对象的主键
                Map<String, Object> id = Collections.singletonMap("id", main.getPkValue());
                for (DynamicObject element : main.getDynamicObjectCollection(names[1])) {
                    if (matches(element, id, filterList)) {
                        rows.add(row(element, id, fields));
                    }
                }
            } else if (matches(main, Collections.emptyMap(), filterList)) {
                expand(main, new LinkedHashMap<>(), fields, 0, rows);
            }
        }
        Field[] metas = new Field[fields.size()];
        for (int i = 0; i < metas.length; i++) {
            final int c = i;
            // 类型随取到的值，整数与小数混合时为小数
            List<DateType> types = rows.stream().filter(r -> r[c] != null).map(r -> DateType.of(r[c])).collect(Collectors.toList());
            metas[i] = new Field(fields.get(i), types.contains(DateType.BigDecimalType) ? DateType.BigDecimalType
                    : types.isEmpty() ? DateType.StringType : types.get(0), true);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(metas));
        rows.forEach(builder::append);
        DataSet dataSet = builder.build();
        // An empty or blank orderBy leaves rows in store order; otherwise each comma-separated
        // part goes to the data set's orderBy.
        return orderBy == null || orderBy.trim().isEmpty() ? dataSet : dataSet.orderBy(orderBy.split(","));
    }

    /** 所选字段用到的分录集合逐个展开，每条分录一行；空集合仍给一行 */
    private static void expand(DynamicObject obj, Map<String, Object> entries, List<String> fields, int f, List<Object[]> rows) {
        if (f == fields.size()) {
            rows.add(row(obj, entries, fields));
            return;
        }
        String first = fields.get(f).split("\\.")[0];
        Object value = obj.get(first);
        if (!(value instanceof DynamicObjectCollection) || entries.containsKey(first)) {
            expand(obj, entries, fields, f + 1, rows);
            return;
        }
        List<DynamicObject> items = new ArrayList<>((DynamicObjectCollection) value);
        if (items.isEmpty()) {
            items.add(null);
        }
        for (DynamicObject item : items) {
            entries.put(first, item);
            expand(obj, entries, fields, f + 1, rows);
        }
        entries.remove(first);
    }

    private static Object[] row(DynamicObject obj, Map<String, Object> entries, List<String> fields) {
        return fields.stream().map(f -> values(obj, entries, f)).map(v -> v.isEmpty() ? null : v.get(0)).toArray();
    }

    private static boolean matches(DynamicObject obj, Map<String, Object> entries, List<QFilter> filters) {
        return filters == null || filters.stream().allMatch(q -> q.test(p -> values(obj, entries, p)));
    }

    /** 属性路径取到的全部值：经过引用，遍历集合，止于对象时取其主键 */
    private static List<Object> values(DynamicObject obj, Map<String, Object> entries, String path) {
        String[] parts = path.split("\\.");
        List<Object> out = new ArrayList<>();
        collect(entries.containsKey(parts[0]) ? entries.get(parts[0]) : obj.get(parts[0]), parts, 1, out);
        return out;
    }

    private static void collect(Object v, String[] parts, int i, List<Object> out) {
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) v) {
                collect(item, parts, i, out);
            }
        } else if (i == parts.length) {
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        } else if (v instanceof DynamicObject) {
            collect(((DynamicObject) v).get(parts[i]), parts, i + 1, out);
        }
    }
}
