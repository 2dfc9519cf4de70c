/*
 * Static helpers shared by the report tests. reset clears the in-memory business objects and the
 * plan data tables. obj, ref, coll and insert build test data from alternating key and value
 * arguments, and query runs a list plugin with values taken from a report view. grid, captions and
 * keys turn a report result into strings and lists that assertions compare. Each test's setUp
 * calls reset first, so every test starts from empty tables.
 */
package kd.mmc.mds.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.report.ReportRunner;
import kd.bos.report.ReportView;

/**
 * 报表测试的数据准备与结果读取
 */
public final class ReportTestSupport {
    /**
     * Plan data and version tables emptied by reset, each with a plain delete through the scm
     * route.
     */
    private static final String[] TABLES = {"t_mds_fcdatats", "t_mds_fcdatatsentry", "t_mds_dateentry", "t_mds_fcdatats_kz",
            "t_mds_fcdatatsentry_kz", "t_mds_dateentry_kz", "t_mds_vrds"};

    private ReportTestSupport() {
    }

    /** 清空业务对象与计划数据表 */
    public static void reset() {
        ORM.clear();
        for (String table : TABLES) {
            DB.execute(DBRoute.of("scm"), "delete from " + table, null);
        }
    }

    /**
     * Arguments alternate key and value, e.g. obj("id", 1L, "number", "M1"); an odd count ends in
     * ArrayIndexOutOfBoundsException.
     */
    public static DynamicObject obj(Object... keyValues) {
        DynamicObject obj = new DynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /**
     * Reference to another object that holds only its id.
     */
    public static DynamicObject ref(long id) {
        return obj("id", id);
    }

    public static DynamicObjectCollection coll(DynamicObject... objs) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(List.of(objs));
        return collection;
    }

    /**
     * Same alternating key and value form as obj, split into parallel column and value lists for a
     * single row.
     */
    public static void insert(String table, Object... keyValues) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            columns.add((String) keyValues[i]);
            values.add(keyValues[i + 1]);
        }
        ReportRunner.insert(table, columns, values.toArray());
    }

    /** 列表插件在本线程单独查询一次（不取列），过滤值取自报表的这些字段 */
    public static void query(AbstractReportListDataPlugin plugin, ReportView view, String... keys) throws Throwable {
        // Filter values come from the view's model, so the plugin sees what has been entered on
        // the report up to this point.
        Map<String, Object> filter = new HashMap<>();
        for (String key : keys) {
            filter.put(key, view.getModel().getValue(key));
        }
        plugin.query(new ReportQueryParam(new FilterInfo(filter)), null);
    }

    public static Date date(String text) {
        try {
            // Text longer than ten characters is read with minutes, e.g. "2026-03-01 08:00";
            // shorter text is read as a plain day such as "2026-03-01".
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // Text that does not parse stops the test with IllegalArgumentException naming that
            // text.
            throw new IllegalArgumentException(text, e);
        }
    }

    /** 表格的行：每行各字段的值以 | 分隔，行以换行分隔 */
    public static String grid(List<DynamicObject> rows, String... keys) {
        // Every value goes through ReportRunner.text; in the tests a null value shows as an empty
        // cell between separators.
        return rows.stream().map(row -> Arrays.stream(keys).map(k -> ReportRunner.text(row.get(k))).collect(Collectors.joining("|")))
                .collect(Collectors.joining("\n"));
    }

    public static String grid(ReportView view, String... keys) {
        return grid(view.getReportList().getRows(), keys);
    }

    /** 表格的叶子列标题，分组列为 “组标题 / 列标题” */
    public static List<String> captions(ReportView view) {
        // Each leaf is a caption and field key pair; element 0 is the caption.
        return ReportRunner.leaves(view.getReportList().getColumns(), "").stream().map(c -> c[0]).collect(Collectors.toList());
    }

    /** 表格的叶子列字段 */
    public static List<String> keys(ReportView view) {
        // Element 1 is the field key, listed in column order.
        return ReportRunner.leaves(view.getReportList().getColumns(), "").stream().map(c -> c[1]).collect(Collectors.toList());
    }
}
