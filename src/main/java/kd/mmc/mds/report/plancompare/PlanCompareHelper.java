/*
 * Static date and lookup helpers for the plan comparison report. Every date result passes through
 * formatDate, which cuts the time to midnight, so month and week bounds compare by calendar day.
 * isInAreaDate then tests a day against such bounds. Weeks run Monday to Sunday, because
 * getWeekFirstDate and getWeekEndDate both start from getDateWeekSeq with MONDAY. sortMapByKey
 * builds a key-sorted TreeMap from a string map, and getPhotoFidbyVerid maps a snapshot and a
 * version id to the bkentryid that PlancompareRptFormPlugin uses in its snapshot-table queries.
 */
package kd.mmc.mds.report.plancompare;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PlanCompareHelper {
    private static final Log logger = LogFactory.getLog(PlanCompareHelper.class);

    /**
     * 获得该日期所在月的第一天（yyyy-MM-dd格式）
     * @param curdate
     * @return
     */
    public static Date getMonthFirstDate(Date curdate){
        Calendar c = Calendar.getInstance();
        c.setTime(curdate);

        int month = c.get(Calendar.MONTH)+1;
        int year = c.get(Calendar.YEAR);
        int day = 1;
        // Year and month are read back and set unchanged, so only the day moves to 1. formatDate
        // then drops the time of day, giving midnight of the month's first day in the default time
        // zone.
        c.set(Calendar.YEAR,year);
        c.set(Calendar.MONTH,month-1);
        c.set(Calendar.DAY_OF_MONTH,day);
        return formatDate(c.getTime());
    }

    /**
     * 获得该日期所在月的最后一天（yyyy-MM-dd格式）
     * @param curdate
     * @return
     */
    public static Date getMonthEndDate(Date curdate){
        Calendar cal = Calendar.getInstance();
        cal.setTime(curdate);
        // getActualMaximum gives the real length of this month, from 28 to 31 and including
        // leap-year February, so the day lands on the true last day.
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, lastDay);

        return formatDate(cal.getTime());
    }

    /**
     * 获得该日期所在周的第一天(星期一，yyyy-MM-dd格式）
     * @param curdate
     * @return
     */
    public static Date getWeekFirstDate(Date curdate){

        return getDateWeekSeq(curdate,Calendar.MONDAY);
    }

    /**
     * 获得该日期所在周的最后一天（星期日，yyyy-MM-dd格式）
     * @param curdate
     * @return
     */
    public static Date getWeekEndDate(Date curdate){
        Calendar cal = Calendar.getInstance();
        // Adds six days to the Monday from getDateWeekSeq, so a Sunday input maps to the Sunday
        // that ends its own week, not the next one.
        cal.setTime(getDateWeekSeq(curdate,Calendar.MONDAY));
        cal.add(Calendar.DAY_OF_MONTH, 6);
        return formatDate(cal.getTime());
    }

    /**
     * 判断是否是该区间内的日期
     * @param sdate
     * @param edate
     * @param curdate
     * @return
     */
    public static boolean isInAreaDate(Date sdate,Date edate,Date curdate){
        // Both bounds are inclusive and compared in milliseconds, so a curdate equal to sdate or
        // edate counts as inside. Any null argument throws.
        if(sdate.getTime()>curdate.getTime() || edate.getTime()<curdate.getTime())
            return false;
        else
            return true;

    }

    /**
     * 将字符串（yyyy-MM-dd格式）转成Date
     * @param firstDay
     * @return
     */
    public static Date stringToDate(String firstDay){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // On a parse failure the warning is logged and null is returned, so callers must check
            // the result for null.
            date = sdf.parse(firstDay);
        } catch (Exception e) {
            logger.warn(e);//此处logger一个warn日志
        }
        return date;
    }

    /**
     * 获得某个日期的指定周天的时间，（yyyy-MM-dd格式）
     * @param fdate
     * @param x
     * @return
     */
    public static Date getDateWeekSeq(Date fdate,int x){
        Calendar c = Calendar.getInstance();
        c.setTime(fdate);

        // With Sunday as day 1, a Sunday is first moved back to Saturday, so it belongs to the
        // Monday-start week that it ends.
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        int dayWeek=c.get(Calendar.DAY_OF_WEEK);//获得当前日期是一个星期的第几天
        if(Calendar.SUNDAY==dayWeek){
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        int day=c.get(Calendar.DAY_OF_WEEK);//获得当前日期是一个星期的第几天
        // The shift lands on the latest day numbered x on or before the adjusted date. For x =
        // MONDAY (2), day is never below 2: a Wednesday (4) gets 2-4 = -2 and a Saturday (7) gets
        // -5. If day is below x, as with Wednesday (4) and x = FRIDAY (6), the shift is 6-4-7 =
        // -5, the Friday before.
        if(day<x)
            day=x-day-7;
        else{
            day=x-day;
        }
        c.add(Calendar.DAY_OF_MONTH, day);
        return formatDate(c.getTime());
    }

    /**
     * 统一格式
     * @param curdate
     * @return
     */
    public static Date formatDate(Date curdate){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting to yyyy-MM-dd and parsing back strips hours, minutes, seconds and
        // milliseconds, leaving midnight of the same day in the default time zone. If the parse
        // fails, the exception is only logged and null comes back.
        String firstDay1 =sdf.format(curdate);
        Date date = null;
        try {
            date = sdf.parse(firstDay1);
        } catch (Exception e) {
            logger.warn(e);//此处logger一个warn日志
        }
        return date;
    }

    /**
     * 将日期转字符串，以"yyyy-MM-dd"格式输出
     * @return
     */
    public static String getDateString(Date date) {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }

    /**
     * 按keysort升序排列map，用treemap
     * @param map
     * @return
     */
    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        // A null or empty input gives null, not an empty map.
        if (map == null || map.isEmpty()) {
            return null;
        }

        // The comparator is plain String order, so keys sort lexicographically and "10" comes
        // before "9". A null key would throw in compareTo.
        Map<String, String> newmap = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                // 升序排序
                return obj1.compareTo(obj2);
            }
        });

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key    = entry.getKey();
            String value  = entry.getValue();
            newmap.put(key, value);
        }

        return newmap;
    }

    /**
     * 按需求版本在快照分录中查找对应的 bkentryid，未找到返回 0
     * @param photoLogobj
     * @param verid
     * @return
     */
    public static Long getPhotoFidbyVerid(DynamicObject photoLogobj,Long verid){
        // 0 is the not-found result. It is returned when the entry collection is null or empty, or
        // when no row's verid matches.
        Long res=0L;
        DynamicObjectCollection entrys=photoLogobj.getDynamicObjectCollection("entryentity");
        if (entrys==null||entrys.isEmpty()){
            return res;
        }
        // Rows without a verid are skipped and the first matching row wins. The verid primary key
        // is cast to Long and compared with equals against the requested verid.
        for (DynamicObject item:entrys){
            DynamicObject verobj=item.getDynamicObject("verid");
            if (verobj==null){
                continue;
            }
            Long thisid=(Long)verobj.getPkValue();
            if (thisid.equals(verid)){
                res=item.getLong("bkentryid");
                break;
            }
        }
        return res;
    }

}
