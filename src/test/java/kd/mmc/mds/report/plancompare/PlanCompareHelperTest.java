/*
 * Checks the static date, map and snapshot lookup helpers of PlanCompareHelper by calling them
 * directly. Inputs are built with the date, obj, coll and ref shortcuts and compared with fixed
 * values, and the tests share no state.
 */
package kd.mmc.mds.report.plancompare;

import static kd.mmc.mds.report.ReportTestSupport.coll;
import static kd.mmc.mds.report.ReportTestSupport.date;
import static kd.mmc.mds.report.ReportTestSupport.obj;
import static kd.mmc.mds.report.ReportTestSupport.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlanCompareHelperTest {
    @Test
    void weekRunsMondayToSundayForEveryDayOfIt() {
        // 2026-03-02 is a Monday and 2026-03-08 is its Sunday, so a Wednesday evening in between
        // must give the same bounds, with the time of day dropped.
        for (String day : List.of("2026-03-02", "2026-03-04 18:30", "2026-03-08")) {
            assertEquals(date("2026-03-02"), PlanCompareHelper.getWeekFirstDate(date(day)));
            assertEquals(date("2026-03-08"), PlanCompareHelper.getWeekEndDate(date(day)));
        }
    }

    @Test
    void monthBoundsIncludeLeapFebruary() {
        // 2024 is a leap year, so its February ends on the 29th, while the February of 2026 ends
        // on the 28th.
        assertEquals(date("2024-02-01"), PlanCompareHelper.getMonthFirstDate(date("2024-02-15 10:00")));
        assertEquals(date("2024-02-29"), PlanCompareHelper.getMonthEndDate(date("2024-02-15 10:00")));
        assertEquals(date("2026-02-28"), PlanCompareHelper.getMonthEndDate(date("2026-02-01")));
    }

    @Test
    void areaDateBoundsAreInclusive() {
        // Both ends of the range count as inside.
        assertTrue(PlanCompareHelper.isInAreaDate(date("2026-03-02"), date("2026-03-08"), date("2026-03-02")));
        assertTrue(PlanCompareHelper.isInAreaDate(date("2026-03-02"), date("2026-03-08"), date("2026-03-08")));
        assertFalse(PlanCompareHelper.isInAreaDate(date("2026-03-02"), date("2026-03-08"), date("2026-03-09")));
        assertFalse(PlanCompareHelper.isInAreaDate(date("2026-03-02"), date("2026-03-08"), date("2026-03-01")));
    }

    @Test
    void stringToDateGivesNullOnBadText() {
        assertEquals(date("2026-03-02"), PlanCompareHelper.stringToDate("2026-03-02"));
        // Text that cannot be parsed gives null.
        assertNull(PlanCompareHelper.stringToDate("March"));
    }

    @Test
    void sortMapByKeySortsAsTextAndGivesNullForNoKeys() {
        // Keys compare as text, so "10" comes before "9", and an empty map gives null rather than
        // an empty map.
        assertEquals(List.of("10", "9"), List.copyOf(PlanCompareHelper.sortMapByKey(Map.of("9", "b", "10", "a")).keySet()));
        assertNull(PlanCompareHelper.sortMapByKey(Map.of()));
    }

    @Test
    void photoFidIsTheMatchingEntryOrZero() {
        // The first entry has a null verid and must be passed over. Version 101 matches the second
        // entry and gives its bkentryid 11, and no match gives 0.
        kd.bos.dataentity.entity.DynamicObject photo = obj("entryentity",
                coll(obj("verid", null, "bkentryid", 5L), obj("verid", ref(101), "bkentryid", 11L)));
        assertEquals(11L, PlanCompareHelper.getPhotoFidbyVerid(photo, 101L));
        assertEquals(0L, PlanCompareHelper.getPhotoFidbyVerid(photo, 102L));
        assertEquals(0L, PlanCompareHelper.getPhotoFidbyVerid(obj("entryentity", coll()), 101L));
    }
}
