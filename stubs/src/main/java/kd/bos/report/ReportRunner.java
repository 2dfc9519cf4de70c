/*
 * Stand-in for the host platform (not the platform itself): the runner that does the host's part.
 * Usage: ReportRunner <formId> <input.json>. It loads the input ("tables": rows inserted into the
 * data base; "entities": business objects put into the store), opens the report, fills the
 * "filter" fields in the file's order as a user would, searches and prints the grid; with
 * "export": [row numbers] it selects those rows and prints what the export writes.
 */
package kd.bos.report;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.ORM;

public class ReportRunner {
    public static void main(String[] args) throws Exception {
        JsonObject input;
        // args[1] is the input file and args[0] the form id; with fewer than two arguments this
        // throws before anything is loaded.
        try (Reader in = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            input = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> table : entries(input, "tables")) {
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                List<String> columns = new ArrayList<>(row.getAsJsonObject().keySet());
                insert(table.getKey(), columns, columns.stream().map(c -> value(row.getAsJsonObject().get(c))).toArray());
            }
        }
        for (Map.Entry<String, JsonElement> entity : entries(input, "entities")) {
            for (JsonElement obj : entity.getValue().getAsJsonArray()) {
                ORM.add(entity.getKey(), (DynamicObject) value(obj));
            }
        }
        ReportView view = ReportView.open(args[0]);
        view.setEcho(System.out);
        for (Map.Entry<String, JsonElement> field : entries(input, "filter")) {
            view.input(field.getKey(), value(field.getValue()));
        }
        if (!view.search()) {
            return;
        }
        List<String[]> columns = leaves(view.getReportList().getColumns(), "");
        System.out.println(columns.stream().map(c -> c[0]).collect(Collectors.joining("\t")));
        print(view.getReportList().getRows(), columns);
        if (input.has("export")) {
            int[] rows = new int[input.getAsJsonArray("export").size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = input.getAsJsonArray("export").get(i).getAsInt();
            }
            System.out.println("export:");
            print(view.export(rows), columns);
        }
    }

    /** 插入一行，值作参数 */
    public static void insert(String table, List<String> columns, Object[] values) {
        DB.execute(DBRoute.of("scm"), "insert into " + table + " (" + String.join(",", columns) + ") values ("
                + columns.stream().map(c -> "?").collect(Collectors.joining(",")) + ")", values);
    }

    private static Iterable<Map.Entry<String, JsonElement>> entries(JsonObject input, String key) {
        return input.has(key) ? input.getAsJsonObject(key).entrySet() : new ArrayList<>();
    }

    /** 整数为 Long，其余数字为 BigDecimal，日期文本为 Date，对象为 DynamicObject，对象数组与空数组为 DynamicObjectCollection */
    private static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            DynamicObject obj = new DynamicObject();
            e.getAsJsonObject().entrySet().forEach(p -> obj.set(p.getKey(), value(p.getValue())));
            return obj;
        }
        if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            // An empty array counts as an object collection, so a list of plain values stays a
            // List only when it has at least one element.
            if (array.size() == 0 || array.get(0).isJsonObject()) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                array.forEach(item -> collection.add((DynamicObject) value(item)));
                return collection;
            }
            List<Object> list = new ArrayList<>();
            array.forEach(item -> list.add(value(item)));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            BigDecimal n = p.getAsBigDecimal();
            // Whole numbers written without a point become Long, so 5 gives 5L while 5.0 gives
            // BigDecimal 5.0; a whole number beyond the long range makes longValueExact throw.
            return n.scale() <= 0 && !p.getAsString().contains(".") ? (Object) n.longValueExact() : n;
        }
        String s = p.getAsString();
        try {
            // Only text shaped exactly like a date or a date-time becomes a Date, parsed in the
            // default time zone; other text stays a String.
            if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            }
            if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
            }
        } catch (ParseException ex) {
            throw new IllegalArgumentException(s, ex);
        }
        return s;
    }

    /** 叶子列：标题（组 / 子列）与字段名 */
    public static List<String[]> leaves(List<AbstractReportColumn> columns, String prefix) {
        List<String[]> leaves = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                leaves.addAll(leaves(((ReportColumnGroup) c).getChildren(), prefix + c.getCaption() + " / "));
            } else {
                leaves.add(new String[]{prefix + c.getCaption(), ((ReportColumn) c).getFieldKey()});
            }
        }
        return leaves;
    }

    private static void print(List<DynamicObject> rows, List<String[]> columns) {
        for (DynamicObject row : rows) {
            System.out.println(columns.stream().map(c -> text(row.get(c[1]))).collect(Collectors.joining("\t")));
        }
    }

    /** 显示的值：日期为 yyyy-MM-dd，小数去掉末尾的零 */
    public static String text(Object v) {
        return v == null ? "" : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v)
                : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }
}
