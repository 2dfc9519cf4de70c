/*
 * Tests the plan history data report over type 1 versions: picking snapshots from a list form,
 * refused searches, results with product levels, colour and summary, and export. setUp adds two
 * extension columns and stores version 301 (type 1), version 302 (type 0) and four snapshot heads,
 * each with 2026-03-30 and 2026-04-06 date entries. It then adds five entry rows, users, two
 * materials with product group chains and fifteen snapshot history objects, and opens the report.
 */
package kd.mmc.mds.report.fastphotoreport;

import static kd.mmc.mds.report.ReportTestSupport.date;
import static kd.mmc.mds.report.ReportTestSupport.grid;
import static kd.mmc.mds.report.ReportTestSupport.insert;
import static kd.mmc.mds.report.ReportTestSupport.keys;
import static kd.mmc.mds.report.ReportTestSupport.obj;
import static kd.mmc.mds.report.ReportTestSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.report.ReportView;
import kd.mmc.mds.report.ReportTestSupport;

class PlanHistoryDataReportTest {
    /**
     * summary is the sum of the row's date quantities, e.g. 11 + 21 = 32; the last two keys are
     * the target dates.
     */
    private static final String[] COLUMNS = {"fpversion", "material", "materialname", "productgroup", "level1", "level2", "level3",
            "level4", "edituser", "remark", "hihn_color", "summary", "2026-03-30", "2026-04-06"};
    private ReportView view;

    @BeforeEach
    void setUp() {
        ReportTestSupport.reset();
        DB.execute(DBRoute.of("pur"), "alter table t_mds_fcdatatsentry_kz add column if not exists fext1 varchar(50) not null default ''", null);
        DB.execute(DBRoute.of("pur"), "alter table t_mds_fcdatatsentry_kz add column if not exists fextdate timestamp", null);
        insert("t_mds_vrds", "fid", 301L, "fvertype", "1");
        insert("t_mds_vrds", "fid", 302L, "fvertype", "0");
        // Each pair is a head id and its version; 20260302002 is under type 0 version 302 and
        // 20260401001 lies after the March range, so neither shows in the searches.
        for (long[] head : new long[][]{{20260301001L, 301}, {20260302001L, 301}, {20260302002L, 302}, {20260401001L, 301}}) {
            insert("t_mds_fcdatats_kz", "fid", head[0], "ffcvrnnum", head[1]);
            insert("t_mds_dateentry_kz", "fid", head[0], "ftargetdate", date("2026-03-30"), "ffieldkey", "qty1");
            insert("t_mds_dateentry_kz", "fid", head[0], "ftargetdate", date("2026-04-06"), "ffieldkey", "qty2");
        }
        entry(20260301001L, 501, 5, "r1", 10, 20);
        entry(20260302001L, 501, 6, "", 11, 21);
        entry(20260302001L, 502, 5, "", 1, 0);
        entry(20260302002L, 501, 5, "", 99, 99);
        entry(20260401001L, 501, 5, "", 77, 77);
        ORM.add("mds_vrds", ref(301));
        ORM.add("bos_user", ref(5), ref(6));
        // Material 501's group chain runs 904, 903, 902, 901, 900 and shows as levels 901 to 904;
        // material 502's chain 914, 913 shows as 913 and 914.
        ORM.add("bd_material",
                obj("id", 501L, "number", "M501", "name", "手机", "hihn_color", "黑", "offeringcode", obj("id", 801L, "group",
                        obj("id", 904L, "category", "Product Family", "parent", obj("id", 903L, "parent", obj("id", 902L, "parent",
                                obj("id", 901L, "parent", ref(900))))))),
                obj("id", 502L, "number", "M502", "name", "平板", "offeringcode", obj("id", 802L, "group",
                        obj("id", 914L, "category", "Product Line", "parent", ref(913)))));
        // Four history objects around March, plus eleven more on 2026-03-10, which are enough to
        // pass the ten-item limit of the snapshot field.
        ORM.add("mds_mdsplandatahistory", LongStream.of(20260228999L, 20260301001L, 20260302001L, 20260401001L)
                .mapToObj(ReportTestSupport::ref).toArray(DynamicObject[]::new));
        ORM.add("mds_mdsplandatahistory", LongStream.rangeClosed(20260310001L, 20260310011L)
                .mapToObj(ReportTestSupport::ref).toArray(DynamicObject[]::new));
        view = ReportView.open("mds_plandatahistoryrpt");
    }

    private static void entry(long fid, long material, long editUser, String remark, int qty1, int qty2) {
        // fext1 is E plus the last four digits of the head id, e.g. 20260302001 % 10000 = 2001
        // gives E2001.
        insert("t_mds_fcdatatsentry_kz", "fid", fid, "fmaterialid", material, "fedituser", editUser, "fremark", remark,
                "fqty1", qty1, "fqty2", qty2, "fext1", "E" + fid % 10000);
    }

    /**
     * Enters the March snapshot range and demand version 301, the inputs a search needs.
     */
    private void fill() {
        view.input("fastphotoversion_starttime", date("2026-03-01"));
        view.input("fastphotoversion_endtime", date("2026-03-31"));
        view.input("fcvrnnum", List.of(301L));
    }

    @Test
    void clickingTheSnapshotFieldListsTheDateRangeAndFillsTheChosenIds() {
        fill();
        view.click("fastphotoverions");
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("mds_mdsplandatahistory", list.getFormId());
        // 13 of the 15 history objects lie in the range: 20260301001, 20260302001 and the eleven
        // from 2026-03-10.
        assertEquals(13, view.list(list).size());
        view.closeShownForm(20260301001L, 20260302001L, 20260401001L);
        // Of the three chosen ids, only 20260301001 and 20260302001 are kept, joined by a comma.
        assertEquals("20260301001,20260302001", view.getModel().getValue("fastphotoverions"));

        view.click("fastphotoverions");
        view.closeShownForm(LongStream.rangeClosed(20260310001L, 20260310011L).boxed().toArray());
        // Eleven choices are refused with a message, and the earlier value stays.
        assertEquals(List.of("最多可选十条数据。"), view.getMessages());
        assertEquals("20260301001,20260302001", view.getModel().getValue("fastphotoverions"));
    }

    @Test
    void searchIsRefusedWithoutDateOrDemandVersion() {
        assertFalse(view.search());
        view.input("fastphotoversion_starttime", date("2026-03-01"));
        assertFalse(view.search());
        // After two refused searches the tips name the snapshot and the demand version.
        assertEquals(List.of("请录入快照版本。", "请录入需求版本编码。"), view.getTips());
    }

    @Test
    void searchGivesTypeOneSnapshotsNewestFirstWithLevelsColourAndSummary() throws Throwable {
        ORM.add("mds_plandatafieldset", obj("vertype", "1", "alias", "fext1", "fieldkey", "extfield"),
                obj("vertype", "1", "alias", "fextdate", "fieldkey", "extdate"));
        Date edited = new Date(1704189600123L);
        DB.execute(DBRoute.of("pur"), "update t_mds_fcdatatsentry_kz set fextdate = ?", new Object[]{edited});
        fill();
        assertTrue(view.search());
        // Newest head first, so the rows of 20260302001 come before those of 20260301001.
        // Summaries are 11 + 21 = 32, 1 + 0 = 1 and 10 + 20 = 30, and 502 has no colour and only
        // two levels.
        assertEquals("20260302001|501|手机|901|902|903|904||6||黑|32|11|21\n"
                + "20260302001|502|平板|913|914||||5|||1|1|0\n"
                + "20260301001|501|手机|901|902|903|904||5|r1|黑|30|10|20", grid(view, COLUMNS));
        List<String> keys = keys(view);
        // The remark, colour and summary columns come just before the date columns.
        assertEquals(List.of("remark", "hihn_color", "summary", "2026-03-30", "2026-04-06"), keys.subList(keys.size() - 5, keys.size()));
        assertEquals(List.of("E2001", "E2001", "E1001"), view.getReportList().getRows().stream().map(r -> r.get("extfield")).collect(Collectors.toList()));
        assertEquals(edited, view.getReportList().getRows().get(0).get("extdate"));

        view.input("fastphotoverions", "20260302001");
        view.input("inputperson", List.of(5L));
        view.input("materialplan", List.of(502L, 501L));
        assertTrue(view.search());
        // Head 20260302001 and editor 5 leave only material 502, since user 6 edited that head's
        // 501 row.
        assertEquals("20260302001|502", grid(view, "fpversion", "material"));

        // Runs the list plugin once, directly, with the current range and demand version.
        ReportTestSupport.query(new MdsPlanHistoryDataRptListPlugin(), view, "fastphotoversion_starttime", "fastphotoversion_endtime",
                "fcvrnnum");
        view.input("fastphotoversion_starttime", date("2025-03-01"));
        view.input("fastphotoversion_endtime", date("2025-03-31"));
        assertTrue(view.search());
        // A 2025 range finds no snapshot, so no date column is built.
        assertFalse(keys(view).contains("2026-03-30"));
    }

    @Test
    void exportWritesTheSelectedRows() {
        fill();
        assertTrue(view.search());
        // export(2) yields only the material 502 row of head 20260302001.
        assertEquals("20260302001|502", grid(view.export(2), "fpversion", "material"));
    }
}
