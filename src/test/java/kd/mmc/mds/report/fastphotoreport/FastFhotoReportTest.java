/*
 * Tests the snapshot report built from the plan data tables: refused searches, cascading pickers,
 * search by material and by product family, and export. setUp adds an extension column and stores
 * three versions and five snapshot heads with their date entries and quantities. It then derives
 * the second quantity and the extension text in SQL and registers the product and material objects
 * the report reads.
 */
package kd.mmc.mds.report.fastphotoreport;

import static kd.mmc.mds.report.ReportTestSupport.captions;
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

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.report.ReportView;
import kd.mmc.mds.report.ReportTestSupport;

class FastFhotoReportTest {
    /**
     * The last two keys are date columns, named from the target dates with underscores.
     */
    private static final String[] COLUMNS = {"planid", "ffcvrnnum", "requiretype", "materialid", "number", "productfamily",
            "productseries", "2026_03_30", "2026_04_06"};
    private ReportView view;

    @BeforeEach
    void setUp() {
        ReportTestSupport.reset();
        // Extension column that one test's field settings map to extfield.
        DB.execute(DBRoute.of("pur"), "alter table t_mds_fcdatatsentry_kz add column if not exists fext1 varchar(50) not null default ''", null);
        // Versions 201 and 202 have version type 0 with demand types 1 and 2; 203 has type 1 and
        // stays out of every result here.
        insert("t_mds_vrds", "fid", 201L, "fdtype", 1L, "fvertype", "0");
        insert("t_mds_vrds", "fid", 202L, "fdtype", 2L, "fvertype", "0");
        insert("t_mds_vrds", "fid", 203L, "fdtype", 1L, "fvertype", "1");
        // Heads 20260228999 and 20260401001 fall outside the March range that fill enters, and
        // 20260331998 belongs to the type 1 version, so only 20260301001 and 20260331999 reach the
        // results.
        snapshot(20260228999L, 201L, "2026-03-30", 501L, 66);
        snapshot(20260301001L, 201L, "2026-03-30", 501L, 10, 502L, 1, 503L, 3);
        snapshot(20260331998L, 203L, "2026-03-30", 501L, 99);
        snapshot(20260331999L, 202L, "2026-03-30", 501L, 5);
        snapshot(20260401001L, 201L, "2026-03-30", 501L, 77);
        // Only head 20260301001 has a 2026-04-06 target date, read from qty2.
        insert("t_mds_dateentry_kz", "fid", 20260301001L, "ftargetdate", date("2026-04-06"), "ffieldkey", "qty2");
        // qty2 is twice qty1 and fext1 is E plus the material id, e.g. material 501 with qty1 10
        // gets qty2 20 and E501.
        DB.execute(DBRoute.of("pur"), "update t_mds_fcdatatsentry_kz set fqty2 = fqty1 * 2, fext1 = 'E' || fmaterialid", null);
        ORM.add("mds_dmtp", ref(1), ref(2));
        ORM.add("mds_vrds", obj("id", 201L, "dtype", ref(1)), obj("id", 202L, "dtype", ref(2)));
        ORM.add("mds_productline", ref(31));
        ORM.add("mds_productfield", ref(35));
        ORM.add("mds_productfamily", ref(41), ref(42));
        ORM.add("mds_productseries", ref(51));
        // Materials 501 and 503 share family 41; 502 is in family 42.
        ORM.add("bd_material", material(501, 41, 51), material(502, 42, 52), material(503, 41, 53));
        view = ReportView.open("mds_fastphotorpt");
    }

    /**
     * Stores one head with a qty1 date entry for targetDate; materialQty alternates material id
     * and quantity.
     */
    private static void snapshot(long fid, long version, String targetDate, Object... materialQty) {
        insert("t_mds_fcdatats_kz", "fid", fid, "ffcvrnnum", version);
        insert("t_mds_dateentry_kz", "fid", fid, "ftargetdate", date(targetDate), "ffieldkey", "qty1");
        for (int i = 0; i < materialQty.length; i += 2) {
            insert("t_mds_fcdatatsentry_kz", "fid", fid, "fmaterialid", materialQty[i], "fqty1", materialQty[i + 1]);
        }
    }

    private static kd.bos.dataentity.entity.DynamicObject material(long id, long family, long series) {
        // The product model id is the series id plus 10.
        return obj("id", id, "number", "M" + id, "productline", ref(31), "productfamily", ref(family), "productseries", ref(series),
                "productmodel", ref(series + 10));
    }

    private void fill(String showtype) {
        view.input("fastphotover_startdate", date("2026-03-01"));
        view.input("fastphotover_enddate", date("2026-03-31"));
        view.input("showtype", showtype);
        view.input("productline_s", List.of(31L));
    }

    @Test
    void searchIsRefusedWithoutDateShowTypeOrChoice() {
        assertFalse(view.search());
        view.input("fastphotover_startdate", date("2026-03-01"));
        assertFalse(view.search());
        view.input("showtype", "material");
        assertFalse(view.search());
        // After the three refused searches the tips hold these three messages in this order.
        assertEquals(List.of("请录入快照版本。", "展现形式必须录入。", "产品线、产品族、产品系列、产品型号、物料编码、需求类型、需求版本号至少录一个。"),
                view.getTips());
    }

    @Test
    void pickersFilterVersionsByDemandTypeAndChoicesEmptyTheLowerLevel() {
        view.input("requiretype", 2L);
        // With demand type 2 the version picker lists only 202, the one version stored with that
        // type.
        assertEquals(List.of(202L), view.list(view.openPicker("vernumber")).stream().map(o -> o.getPkValue()).collect(Collectors.toList()));
        view.input("vernumber", List.of(202L));
        view.input("productfield", List.of(35L));
        view.input("productfamily_s", List.of(41L));
        view.input("productseries_s", List.of(51L));
        view.input("productline_s", List.of(31L));
        // Changing the demand type empties productfield and vernumber; below, each product level
        // choice empties the next lower one.
        view.input("requiretype", 1L);
        assertNull(view.getModel().getValue("productfield"));
        assertNull(view.getModel().getValue("vernumber"));
        view.input("productfield", List.of(35L));
        assertNull(view.getModel().getValue("productfamily_s"));
        view.input("productfamily_s", List.of(41L));
        assertNull(view.getModel().getValue("productseries_s"));
    }

    @Test
    void searchByMaterialGivesTypeZeroSnapshotsOfTheDateRange() {
        // Type 0 settings map the extension column fext1 to extfield and feditdate to editdate.
        ORM.add("mds_plandatafieldset", obj("vertype", "0", "alias", "fext1", "fieldkey", "extfield"),
                obj("vertype", "0", "alias", "feditdate", "fieldkey", "editdate"));
        Date edited = new Date(1704189600123L);
        DB.execute(DBRoute.of("pur"), "update t_mds_fcdatatsentry_kz set feditdate = ?", new Object[]{edited});
        fill("material");
        assertTrue(view.search());
        // Head 20260301001 gives 10, 1 and 3, with doubled 2026-04-06 values 20, 2 and 6; head
        // 20260331999 has no 2026-04-06 entry and shows 0 there.
        assertEquals("20260301001|201|1|501|M501|41|51|10|20\n20260301001|201|1|502|M502|42|52|1|2\n"
                + "20260301001|201|1|503|M503|41|53|3|6\n20260331999|202|2|501|M501|41|51|5|0", grid(view, COLUMNS));
        // Date columns are grouped, so each leaf caption reads group title / column title.
        assertEquals(List.of("2026-03-30 / 2026-03-30", "2026-04-06 / 2026-04-06"), captions(view).subList(9, 11));
        assertEquals("E501", view.getReportList().getRows().get(0).get("extfield"));
        assertEquals(edited, view.getReportList().getRows().get(0).get("editdate"));

        view.input("requiretype", 2L);
        assertTrue(view.search());
        // Limited to demand type 2, only the 202 row remains, and its 2026-04-06 cell is empty.
        assertEquals("20260331999|202|2|501|M501|41|51|5|", grid(view, COLUMNS));
        view.input("requiretype", null);
        view.input("vernumber", List.of(201L));
        view.input("material", List.of(502L));
        assertTrue(view.search());
        // Version 201 and material 502 together leave a single row.
        assertEquals("20260301001|201|1|502|M502|42|52|1|2", grid(view, COLUMNS));
    }

    @Test
    void searchByFamilySumsPerGroup() throws Throwable {
        fill("family");
        assertTrue(view.search());
        // By family, materials 501 and 503 of family 41 add to 10 + 3 = 13 and 20 + 6 = 26;
        // columns that are not grouped show ALL.
        assertEquals("20260301001|201|1|ALL|ALL|41|ALL|13|26\n20260301001|201|1|ALL|ALL|42|ALL|1|2\n"
                + "20260331999|202|2|ALL|ALL|41|ALL|5|0", grid(view, COLUMNS));

        // Runs the list plugin once, directly, with the current filter values.
        ReportTestSupport.query(new FastFhotoReportListPlugin(), view, "fastphotover_startdate", "fastphotover_enddate", "showtype",
                "productline_s");
        view.input("fastphotover_startdate", date("2025-03-01"));
        view.input("fastphotover_enddate", date("2025-03-31"));
        assertTrue(view.search());
        // A 2025 range finds no snapshot, so only the fixed columns are built and no row comes
        // back.
        assertEquals(List.of("planid", "ffcvrnnum", "requiretype", "materialid", "number", "productline", "productfamily",
                "productseries", "productmodel"), keys(view));
        assertTrue(view.getReportList().getRows().isEmpty());
    }

    @Test
    void exportWritesTheSelectedRows() {
        fill("material");
        assertTrue(view.search());
        // export(2) yields only the 502 row of head 20260301001; export() yields all four rows.
        assertEquals("20260301001|502", grid(view.export(2), "planid", "materialid"));
        assertEquals(4, view.export().size());
    }
}
