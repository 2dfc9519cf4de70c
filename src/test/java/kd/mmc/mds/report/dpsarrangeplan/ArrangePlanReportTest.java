/*
 * Tests the daily production arrange plan report: refused searches, the material field tip, and a
 * search that gives one row per stored table with one column per week date. setUp stores
 * definitions 7 and 8, four materials and four tables, three under definition 7 and one under 8,
 * then opens the report view.
 */
package kd.mmc.mds.report.dpsarrangeplan;

import static kd.mmc.mds.report.ReportTestSupport.coll;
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
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.report.ReportView;
import kd.mmc.mds.report.ReportTestSupport;

class ArrangePlanReportTest {
    /**
     * The last two keys are week dates; the report names its week columns after the weekdate
     * values.
     */
    private static final String[] COLUMNS = {"lastupdatetime", "mitem", "mbom", "materieldps", "planmaterialorg", "planmaterialorgname",
            "2026-03-02", "2026-03-09"};
    private ReportView view;

    @BeforeEach
    void setUp() {
        ReportTestSupport.reset();
        ORM.add("mds_dpsarrangeset", ref(7), ref(8));
        ORM.add("bd_material", ref(501), ref(502), ref(503), ref(504));
        // Table 1 (material 502) has two entries for 2026-03-09. Table 2 (material 501) has two
        // plan materials and only a 2026-03-09 week. Table 3 (material 503) has no update time,
        // plan materials or weeks. Table 4 belongs to definition 8.
        ORM.add("mds_dpstable",
                table(1, 7, 502, 0, false, "2026-03-01 10:20", coll(planMaterial(601, "P601")),
                        coll(week("2026-03-02", "10"), week("2026-03-09", "20"), week("2026-03-09", "1"))),
                table(2, 7, 501, 701, false, "2026-03-01 11:00", coll(planMaterial(601, "P601"), planMaterial(602, "P602")),
                        coll(week("2026-03-09", "7"))),
                table(3, 7, 503, 702, false, null, coll(), coll()),
                table(4, 8, 501, 0, false, null, coll(), coll()));
        view = ReportView.open("mds_dpsarrangeplanrpt");
    }

    private static DynamicObject table(long id, long set, long mitem, long pbom, boolean family, String updated,
            List<DynamicObject> planMaterials, List<DynamicObject> weeks) {
        // Material and BOM references carry a number made of "M" or "PB" plus the id; a null
        // update text leaves lastupdatetime null.
        DynamicObject table = obj("id", id, "dpsarrangeset", ref(set), "mitem", obj("id", mitem, "number", "M" + mitem),
                "pbom", obj("id", pbom, "number", "PB" + pbom), "openproductfamily", family, "baseunit", ref(9),
                "lastupdatetime", updated == null ? null : date(updated), "dpsplanmaterial", planMaterials, "entryentity", weeks);
        // Every table gets the same two plan organisations, ORG1 一厂 and ORG2 二厂, which the grid
        // shows joined by commas.
        table.set("dpsplanmaterialorg", coll(obj("fbasedataid", obj("id", 11L, "number", "ORG1", "name", "一厂")),
                obj("fbasedataid", obj("id", 12L, "number", "ORG2", "name", "二厂"))));
        return table;
    }

    private static DynamicObject planMaterial(long id, String number) {
        return obj("fbasedataid", obj("id", id, "number", number));
    }

    private static DynamicObject week(String day, String qty) {
        return obj("weekdate", date(day), "weekplan", new BigDecimal(qty));
    }

    @Test
    void searchWithoutMaterialOrDefinitionIsRefused() {
        assertFalse(view.search());
        // Both missing inputs are reported, material first.
        assertEquals(List.of("请选择物料。", "请选择日生产计划待排布表定义。"), view.getTips());
    }

    @Test
    void materialTipShowsWhenEmptiedAndClearsWhenFilled() {
        view.input("materiel", List.of());
        // Emptying the material list shows the tip on that field; choosing a material clears it
        // again.
        assertEquals(Map.of("materiel", "请选择物料。"), view.getFieldTips());
        view.input("materiel", List.of(501L));
        assertTrue(view.getFieldTips().isEmpty());
    }

    @Test
    void searchGivesOneRowPerTableOrderedByMaterialWithWeekColumns() throws Throwable {
        view.input("dpsarrangeset", 7L);
        view.input("materiel", List.of(501L, 502L, 503L));
        assertTrue(view.search());
        // Rows follow material order 501, 502, 503 although the table ids are 2, 1, 3. Table 1's
        // two 03-09 entries add to 20 + 1 = 21, table 2 shows 0 for its missing 03-02 week, and
        // table 3 shows empty week cells. Table 2's two plan materials show as ALL.
        assertEquals("2026-03-01 11:00:00|501|501|ALL|ORG1,ORG2|一厂,二厂|0|7\n"
                + "2026-03-01 10:20:00|502||P601|ORG1,ORG2|一厂,二厂|10|21\n"
                + "|503|503|PB702|ORG1,ORG2|一厂,二厂||", grid(view, COLUMNS));
        // With no open product family table, the fixed columns come first and the week columns
        // last.
        assertEquals(List.of("lastupdatetime", "user", "mitem", "materieldps", "planmaterialorg", "planmaterialorgname",
                "weekdelivery", "baseunit", "avastock", "process", "weekdelivered", "demandsend", "displacement", "waitdisplace",
                "predisplace", "monegap", "mtwodemand", "mtwopredisplace", "mtwogap", "2026-03-02", "2026-03-09"), keys(view));

        ((DynamicObject) ORM.list("mds_dpstable", null).get(2)).set("openproductfamily", true);
        // Once one stored table is switched to open product family above, the search adds the
        // pbom, mbom and baremargin columns.
        assertTrue(view.search());
        assertTrue(keys(view).containsAll(List.of("pbom", "mbom", "baremargin")));

        // Runs the list plugin once, directly on this thread, with the current definition and
        // materials.
        ReportTestSupport.query(new ArrangePlanListPlugin(), view, "dpsarrangeset", "materiel");
        view.input("materiel", List.of(504L));
        assertTrue(view.search());
        // Material 504 has no table, so the grid is empty and no week column is built.
        assertEquals("", grid(view, COLUMNS));
        assertFalse(keys(view).contains("2026-03-02"));
    }
}
