/*
 * Drives the plan compare report form mds_plancomparerpt end to end through a ReportView. setUp
 * fills the plan, snapshot and date tables and registers the versions, snapshot logs and
 * materials. Each test then enters filter values, runs search, and checks the tips, the picker
 * lists, the emptied fields, the grid text and the column captions. Judging by the captions, mode
 * "1" compares two versions, and mode "2" compares a version's current plan with a snapshot, or
 * two snapshots once chbhis is checked.
 */
package kd.mmc.mds.report.plancompare;

import static kd.mmc.mds.report.ReportTestSupport.captions;
import static kd.mmc.mds.report.ReportTestSupport.coll;
import static kd.mmc.mds.report.ReportTestSupport.date;
import static kd.mmc.mds.report.ReportTestSupport.grid;
import static kd.mmc.mds.report.ReportTestSupport.insert;
import static kd.mmc.mds.report.ReportTestSupport.keys;
import static kd.mmc.mds.report.ReportTestSupport.obj;
import static kd.mmc.mds.report.ReportTestSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.report.ReportView;
import kd.mmc.mds.report.ReportTestSupport;

class PlancompareReportTest {
    private ReportView view;

    @BeforeEach
    void setUp() {
        ReportTestSupport.reset();
        // Current plans fid 1 and 2 belong to versions 101 and 102, and snapshot plans fid 11 and
        // 12 both belong to version 101.
        plan("t_mds_fcdatats", 1, 101);
        plan("t_mds_fcdatats", 2, 102);
        plan("t_mds_fcdatats_kz", 11, 101);
        plan("t_mds_fcdatats_kz", 12, 101);
        // Version 101 holds materials 501, 502 and 504, version 102 holds 501, 503 and 504, and
        // each snapshot holds only 501.
        entry("t_mds_fcdatatsentry", 1, 501, 100, 50, 80);
        entry("t_mds_fcdatatsentry", 1, 502, 30, 0, 10);
        entry("t_mds_fcdatatsentry", 2, 501, 120, 50, 60);
        entry("t_mds_fcdatatsentry", 2, 503, 0, 40, 0);
        entry("t_mds_fcdatatsentry", 1, 504, 5, 0, 0);
        entry("t_mds_fcdatatsentry", 2, 504, 5, 0, 0);
        entry("t_mds_fcdatatsentry_kz", 11, 501, 90, 0, 0);
        entry("t_mds_fcdatatsentry_kz", 12, 501, 70, 0, 0);
        // Version 103 has no plan rows, and the version picker lists only 101 and 102.
        ORM.add("mds_vrds", ref(101), ref(102), ref(103));
        // Snapshots 1001 and 1002 map version 101 to plan rows 11 and 12, while 1003 has an entry
        // only for version 102.
        ORM.add("mds_planphotolog", photo(1001, 11), photo(1002, 12), obj("id", 1003L, "entryentity", coll(obj("verid", ref(102), "bkentryid", 99L))));
        ORM.add("bd_material", ref(501), ref(502), ref(503), ref(504));
        view = ReportView.open("mds_plancomparerpt");
    }

    private static void plan(String table, long fid, long version) {
        insert(table, "fid", fid, "ffcvrnnum", version);
        String dates = table.replace("fcdatats", "dateentry");
        // 2026-01-05 and 2026-01-11 are the Monday and Sunday of one January week, and 2026-02-02
        // falls in February, so qty1 and qty2 share a week and a month while qty3 shares neither.
        insert(dates, "fid", fid, "ftargetdate", date("2026-01-05"), "ffieldkey", "qty1", "fdeliverycolumn", "0");
        insert(dates, "fid", fid, "ftargetdate", date("2026-01-11"), "ffieldkey", "qty2", "fdeliverycolumn", "0");
        insert(dates, "fid", fid, "ftargetdate", date("2026-02-02"), "ffieldkey", "qty3", "fdeliverycolumn", "0");
    }

    private static void entry(String table, long fid, long material, int qty1, int qty2, int qty3) {
        insert(table, "fid", fid, "fmaterialid", material, "fbaseunitid", 9L, "fprodorg", 11L, "fqty1", qty1, "fqty2", qty2, "fqty3", qty3);
    }

    private static kd.bos.dataentity.entity.DynamicObject photo(long id, long fid) {
        return obj("id", id, "entryentity", coll(obj("verid", ref(102), "bkentryid", 98L), obj("verid", ref(101), "bkentryid", fid)));
    }

    private List<Object> listed(String key) {
        return view.list(view.openPicker(key)).stream().map(o -> o.getPkValue()).collect(Collectors.toList());
    }

    private void compareVersions(String vertype2) {
        view.input("radiogroupfield", "1");
        view.input("vertype1", "1");
        view.input("planvrds1", 101L);
        view.input("vertype2", vertype2);
        view.input("planvrds2", 102L);
    }

    @Test
    void searchIsRefusedUntilModeTypesVersionsSnapshotsAndPeriodAreChosen() {
        assertFalse(view.search());
        view.input("radiogroupfield", "1");
        assertFalse(view.search());
        view.input("vertype1", "1");
        assertFalse(view.search());
        view.input("radiogroupfield", "2");
        view.input("photovertype", "1");
        view.input("photoplanvrds", 101L);
        assertFalse(view.search());
        view.input("chbhis", true);
        assertFalse(view.search());
        view.input("photoplan1", 1001L);
        assertFalse(view.search());
        view.input("photoplan2", 1002L);
        assertFalse(view.search());
        // Each refused search left one tip for the first missing input: category, version type,
        // version, snapshot version, snapshot one, snapshot two, then period dimension.
        assertEquals(List.of("请选择对比分类。", "请选择版本类型。", "请录入需求版本编码。", "请录入快照版本。", "请录入计划快照一。",
                "请录入计划快照二。", "请选择对比周期维度。"), view.getTips());
        view.input("comparetype", "B");
        assertTrue(view.search());
    }

    @Test
    void pickersListSnapshotsOfTheVersionVersionsWithDataAndTheirMaterials() {
        ListShowParameter materials = view.openPicker("materialid");
        // With no version chosen, the material picker is filtered to id 0, so it lists nothing.
        assertEquals("id in [0]", materials.getListFilterParameter().getFilter().toString());
        assertEquals(List.of(101L, 102L), listed("planvrds1"));
        compareVersions("1");
        assertEquals(List.of(501L, 502L, 503L, 504L), listed("materialid"));
        view.input("radiogroupfield", "2");
        assertEquals(List.of(), listed("photoplan"));
        view.input("photoplanvrds", 101L);
        assertEquals(List.of(1001L, 1002L), listed("photoplan"));
        // 501, 502 and 504 are the materials of version 101's current plan, while 503 belongs only
        // to version 102.
        assertEquals(List.of(501L, 502L, 504L), listed("materialid"));
    }

    @Test
    void changingAControllingFieldEmptiesItsDependents() {
        compareVersions("1");
        view.input("materialid", List.of(501L));
        // Changing the first version type empties the version and the materials chosen for it.
        view.input("vertype1", "0");
        assertNull(view.getModel().getValue("materialid"));
        assertNull(view.getModel().getValue("planvrds1"));
        view.input("comparetype", "A");
        view.input("showdaterange_startdate", date("2026-01-01"));
        view.input("comparetype", "B");
        assertNull(view.getModel().getValue("showdaterange_startdate"));
        view.input("radiogroupfield", "2");
        assertNull(view.getModel().getValue("planvrds2"));
        view.input("photovertype", "1");
        view.input("photoplanvrds", 101L);
        view.input("photoplan", 1001L);
        view.input("chbhis", true);
        assertNull(view.getModel().getValue("photoplan"));
    }

    @Test
    void compareTwoVersionsByMonthAndWeek() {
        compareVersions("1");
        view.input("comparetype", "B");
        assertTrue(view.search());
        String[] columns = {"materielid", "orgid", "plan1", "plan2", "cy1", "caitem1", "cbitem1", "cyitem1", "caitem3", "cbitem3", "cyitem3"};
        // For 501, totals are 230 against 230, giving 0%. January (qty1+qty2) is 150 against 170,
        // giving (170-150)/150 = 13.3%, shown as 13%. February (qty3) is 80 against 60, giving
        // -25%. A zero plan one against 40 shows 100%, both zero show no rate, and 503, found only
        // in plan two, comes last.
        assertEquals("501|11|230|230|0%|150|170|13%|80|60|-25%\n502|11|40|0|-100%|30|0|-100%|10|0|-100%\n"
                + "504|11|5|5|0%|5|5|0%|0|0|\n503|11|0|40|100%|0|40|100%|0|0|", grid(view, columns));
        assertEquals(List.of("合计 / 计划一", "合计 / 计划二", "合计 / 差异率(%)"), captions(view).subList(7, 10));
        assertEquals("2026-01-01～2026-01-31 / 计划一", captions(view).get(12));

        view.input("comparetype", "A");
        view.input("showdaterange_startdate", date("2026-01-07"));
        view.input("showdaterange_enddate", date("2026-01-31"));
        view.input("chbdiff", true);
        view.input("chbcolor", true);
        assertTrue(view.search());
        // The week column starts on Monday 2026-01-05 although the range starts on 01-07. A size
        // of 15 leaves indexes 12 to 14 as the only period columns, so the February week is cut
        // off by the end date.
        assertEquals("2026-01-05～2026-01-11 / 计划一", captions(view).get(12));
        assertEquals(15, captions(view).size());
        // 504, equal within that week, is absent with chbdiff checked, and each remaining row has
        // showcolor 1.
        assertEquals("501|150|170|13%|1\n502|30|0|-100%|1\n503|0|40|100%|1", grid(view, "materielid", "caitem1", "cbitem1", "cyitem1", "showcolor"));

        compareVersions("0");
        view.input("comparetype", "B");
        assertTrue(view.search());
        // With version type 0 on the second side, the orgid column is not among the keys and each
        // row's orgid is 0.
        assertFalse(keys(view).contains("orgid"));
        assertEquals("0\n0\n0", grid(view, "orgid"));
    }

    @Test
    void compareSnapshotsWithTheCurrentPlanOrWithEachOther() {
        view.input("radiogroupfield", "2");
        view.input("photovertype", "1");
        view.input("photoplanvrds", 101L);
        view.input("photoplan", 1002L);
        view.input("comparetype", "B");
        assertTrue(view.search());
        // This compares version 101's current plan with snapshot 1002 (row 12). For 501 it is 230
        // against 70, giving (70-230)/230 = -69.6%, shown as -69%, so the fraction is cut rather
        // than rounded. 502 and 504 are absent from the snapshot and give -100%.
        assertEquals("501|230|70|-69%\n502|40|0|-100%\n504|5|0|-100%", grid(view, "materielid", "plan1", "plan2", "cy1"));
        assertEquals(List.of("合计 / 目前计划", "合计 / 快照计划"), captions(view).subList(7, 9));

        view.input("chbhis", true);
        view.input("photoplan1", 1001L);
        view.input("photoplan2", 1002L);
        view.input("comparetype", "B");
        assertTrue(view.search());
        // Snapshot 1001 (row 11, 90) against 1002 (row 12, 70) gives (70-90)/90 = -22.2%, shown as
        // -22%.
        assertEquals("501|90|70|-22%", grid(view, "materielid", "plan1", "plan2", "cy1"));
        assertEquals(List.of("合计 / 快照计划一", "合计 / 快照计划二"), captions(view).subList(7, 9));
    }
}
