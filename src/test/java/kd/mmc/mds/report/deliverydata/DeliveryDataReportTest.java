/*
 * Tests the delivery data report and the day, week and month date transforms. setUp stores schemes
 * 1 and 2, two organisations, two materials and six delivery rows, then opens the report view. The
 * report tests enter filters and compare the grid with expected rows, while the last test runs the
 * transforms on a small data set built in memory.
 */
package kd.mmc.mds.report.deliverydata;

import static kd.mmc.mds.report.ReportTestSupport.date;
import static kd.mmc.mds.report.ReportTestSupport.grid;
import static kd.mmc.mds.report.ReportTestSupport.keys;
import static kd.mmc.mds.report.ReportTestSupport.obj;
import static kd.mmc.mds.report.ReportTestSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.orm.ORM;
import kd.bos.report.ReportView;
import kd.mmc.mds.common.deliveryquery.algo.DayTransformMapFunctionByAlgo;
import kd.mmc.mds.common.deliveryquery.algo.MonthTransformMapFunctionByAlgo;
import kd.mmc.mds.common.deliveryquery.algo.WeekTransformMapFunctionByAlgo;
import kd.mmc.mds.report.ReportTestSupport;

class DeliveryDataReportTest {
    /**
     * Columns that grid reads; deliverydateshow holds the grouped period as text.
     */
    private static final String[] COLUMNS = {"stockorg", "materiel", "deliverytype", "deliverydateshow", "qty"};
    private ReportView view;

    @BeforeEach
    void setUp() {
        ReportTestSupport.reset();
        ORM.add("mds_deliveryqueryset", ref(1), ref(2));
        ORM.add("bos_org", ref(11), ref(12));
        ORM.add("bd_material", ref(501), ref(502));
        // Scheme 1 has an older run at 2026-03-01 08:00 with one row and a newer run at 2026-03-02
        // 08:00 with four rows; the single scheme 2 row must never appear in scheme 1's results.
        delivery(1, 11, 501, "A", "2026-03-02", "2026-03-01 08:00", "10");
        delivery(1, 11, 501, "A", "2026-03-04", "2026-03-02 08:00", "5");
        delivery(1, 11, 501, "A", "2026-03-08", "2026-03-02 08:00", "7.5");
        delivery(1, 11, 501, "A", "2026-03-09", "2026-03-02 08:00", "2");
        delivery(1, 12, 502, "B", "2026-03-04", "2026-03-02 08:00", "3");
        delivery(2, 11, 501, "A", "2026-03-04", "2026-03-05 08:00", "100");
        view = ReportView.open("mds_deliverydatarpt");
    }

    private static void delivery(long set, long org, long material, String type, String day, String run, String qty) {
        ORM.add("mds_deliverydata", obj("deliveryqueryset", ref(set), "stockorg", ref(org), "materiel", ref(material),
                "deliverytype", type, "deliverydate", date(day), "rundate", date(run), "qty", new BigDecimal(qty),
                "unit", ref(9), "billtype", "B1"));
    }

    @Test
    void searchWithoutSchemeIsRefused() {
        // With no scheme entered the search returns false and records the scheme tip.
        assertFalse(view.search());
        assertEquals(List.of("请录入方案编码。"), view.getTips());
    }

    @Test
    void currentResultGivesNewestRunByWeekWithoutRundateColumn() {
        view.input("setid", 1L);
        view.input("iscur", true);
        // Group type 1 groups by week, as the expected periods show.
        view.input("gourptype", "1");
        assertTrue(view.search());
        // Only the 03-02 run counts: 5 on 03-04 and 7.5 on 03-08 fall in the week 03-02~03-08 and
        // add to 12.5, the 2 on 03-09 opens the next week, and the older run's 10 is left out.
        assertEquals("11|501|A|2026-03-02~2026-03-08|12.5\n11|501|A|2026-03-09~2026-03-15|2\n12|502|B|2026-03-02~2026-03-08|3",
                grid(view, COLUMNS));
        // A current-result search does not build the rundate column.
        assertFalse(keys(view).contains("rundate"));
    }

    @Test
    void currentResultIsNarrowedAndGroupedByDay() {
        view.input("setid", 1L);
        view.input("iscur", true);
        view.input("gourptype", "0");
        view.input("startdeliverydate", date("2026-03-04"));
        view.input("enddeliverydate", date("2026-03-08"));
        view.input("queryorg", 11L);
        view.input("querydeliverytype", "A");
        view.input("materials", List.of(501L));
        assertTrue(view.search());
        // The delivery range 03-04 to 03-08 includes both ends; the 03-09 row and organisation 12
        // are filtered out, and grouping by day keeps each date apart.
        assertEquals("11|501|A|2026-03-04|5\n11|501|A|2026-03-08|7.5", grid(view, COLUMNS));
    }

    @Test
    void historyResultKeepsEveryRunAndRundateColumn() {
        view.input("setid", 1L);
        view.input("gourptype", "2");
        view.input("materials", List.of(501L));
        assertTrue(view.search());
        // Without the current flag every run is kept and grouped by month: the 03-01 run gives 10,
        // and the 03-02 run gives 5 + 7.5 + 2 = 14.5.
        assertEquals("2026-03|2026-03-01|10\n2026-03|2026-03-02|14.5", grid(view, "deliverydateshow", "rundate", "qty"));
        assertTrue(keys(view).contains("rundate"));
    }

    @Test
    void transformsMoveTheDateToTheStartOfItsDayWeekAndMonth() {
        RowMeta meta = new RowMeta(new Field[]{new Field("deliverydate", DateType.DateType, true), new Field("qty", DateType.LongType, true)});
        DataSetBuilder builder = Algo.create("test").createDataSetBuilder(meta);
        builder.append(new Object[]{date("2026-03-08 15:30"), 4L});
        builder.append(new Object[]{date("2026-03-02 09:00"), 5L});
        builder.append(new Object[]{null, 6L});
        DataSet dataSet = builder.build();
        String[] columns = {"deliverydate", "qty"};
        // Each transform maps its own copy of the built data set; the row with a null date keeps
        // an empty date.
        assertEquals("2026-03-08|4\n2026-03-02|5\n|6", grid(rows(dataSet.copy().map(new DayTransformMapFunctionByAlgo(meta, "deliverydate"))), columns));
        // Day truncation also drops the time: 15:30 on 03-08 becomes midnight of that day.
        assertEquals(date("2026-03-08"), dataSet.copy().map(new DayTransformMapFunctionByAlgo(meta, "deliverydate")).next().getDate("deliverydate"));
        // With Monday as the week start, Sunday 03-08 moves back to Monday 03-02.
        assertEquals("2026-03-02|4\n2026-03-02|5\n|6", grid(rows(dataSet.copy().map(new WeekTransformMapFunctionByAlgo(meta, "deliverydate", "Mon"))), columns));
        // The month start is the 1st for both dates.
        assertEquals("2026-03-01|4\n2026-03-01|5\n|6", grid(rows(dataSet.copy().map(new MonthTransformMapFunctionByAlgo(meta, "deliverydate"))), columns));
    }

    /**
     * Copies each mapped row into an object with the two columns so grid can render it.
     */
    private static List<kd.bos.dataentity.entity.DynamicObject> rows(DataSet dataSet) {
        List<kd.bos.dataentity.entity.DynamicObject> rows = new java.util.ArrayList<>();
        dataSet.forEach(r -> rows.add(obj("deliverydate", r.getDate("deliverydate"), "qty", r.getLong("qty"))));
        return rows;
    }
}
