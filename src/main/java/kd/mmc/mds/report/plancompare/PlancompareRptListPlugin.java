/*
 * Compares two plan versions, a live plan and a snapshot, or two snapshots, quantity by quantity
 * over week or month ranges. query reads the filter and loads each side's dated columns into cola
 * and colb. It then groups them by date range into dateandcola, dateandcolb and coltagandkey, and
 * builds one aggregating SQL per side from those maps. The two result sets are full-joined on
 * material, org, configuration, plan scope, auxiliary property and project, and two more joins
 * with empty datasets apply the rate and text expressions. getColumns reads coltagandkey, the
 * captions and ppmdscompmds as query left them, and query adds to these fields without clearing
 * them.
 */
package kd.mmc.mds.report.plancompare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 版本对比报表
 */
public class PlancompareRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Plan-one dated columns: the normalised target date maps to the entry field key holding that
     * date's quantity. Insertion order follows the SQL's order by target date, and a repeated date
     * keeps only the last key put.
     */
    private Map<Date, String> cola = new LinkedHashMap<Date, String>(160);
    /**
     * Same mapping as cola, for the second plan or snapshot.
     */
    private Map<Date, String> colb = new LinkedHashMap<Date, String>(160);
    /**
     * Date-range label, such as a range's first and last date joined by '～', mapped to a tag
     * 'itemN'. The tag names the SQL columns caitemN, cbitemN and cyitemN and the group key
     * ppitemN, so every builder must use the same prefixes.
     */
    private Map<String, String> coltagandkey = new LinkedHashMap<String, String>(160);
    /**
     * Caption for first-side columns; query overwrites it for snapshot reports, and the column
     * builders read whatever value it holds when they run.
     */
    private String acaption = ResManager.loadKDString("计划一", "PlancompareRptListPlugin_0", "mmc-mds-report", new Object[0]);
    private String bcaption = ResManager.loadKDString("计划二", "PlancompareRptListPlugin_1", "mmc-mds-report", new Object[0]);
    /**
     * Range label mapped to the set of plan-one field keys summed for that range; a null value
     * marks a range found only on the other side, and it yields a constant 0 column.
     */
    private Map<String, Set<String>> dateandcola = new LinkedHashMap<String, Set<String>>(160);
    /**
     * Plan-two counterpart of dateandcola; formatTrendsColumns keeps both maps on the same set of
     * range labels.
     */
    private Map<String, Set<String>> dateandcolb = new LinkedHashMap<String, Set<String>>(160);
    /**
     * Copy of the flag computed by the latest query, read by getColumns to decide whether the org
     * column stays.
     */
    private Boolean ppmdscompmds = false;

    @Override
    public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
        // 1.获取过滤条件对象
        FilterInfo filter = param.getFilter();

        Boolean mdsandmds = false;  //是否是主计划相比较
        //获取日期范围参数
        Date startdate = filter.getDate("showdaterange_startdate");
        Date enddate = filter.getDate("showdaterange_enddate");

        //获取列头 对比类型（周、月）
        String comptype = filter.getString("comparetype");

        //是否高亮
        boolean showcolor = filter.getBoolean("chbcolor");
        //是否只显示差异
        boolean showdif = filter.getBoolean("chbdiff");
        //综合计划或快照计划	
        String reporttype = filter.getString("radiogroupfield");
        //是否对比两个快照
        boolean chbhis = filter.getBoolean("chbhis");

        // Report type '2' uses snapshots: with chbhis both sides are snapshots, otherwise side one
        // is the live plan and side two a snapshot; org-level comparison is on when photovertype
        // is '1'.
        if ("2".equals(reporttype)) {
            if (chbhis) {
                acaption = ResManager.loadKDString("快照计划一", "PlancompareRptListPlugin_2", "mmc-mds-report", new Object[0]);
                bcaption = ResManager.loadKDString("快照计划二", "PlancompareRptListPlugin_3", "mmc-mds-report", new Object[0]);
            } else {
                acaption = ResManager.loadKDString("目前计划", "PlancompareRptListPlugin_4", "mmc-mds-report", new Object[0]);
                bcaption = ResManager.loadKDString("快照计划", "PlancompareRptListPlugin_5", "mmc-mds-report", new Object[0]);
            }
            String photovertype = filter.getString("photovertype");
            if ("1".equals(photovertype)) {
                mdsandmds = true;
            }
        } else {

            // For two plan versions, org-level grouping is used only when both version types are
            // '1'; any other pair groups by material only and reports org as 0.
            String vertype1 = filter.getString("vertype1");
            String vertype2 = filter.getString("vertype2");
            if ("1".equals(vertype1) && "1".equals(vertype2)) {
                mdsandmds = true;
            }
        }

        ppmdscompmds = mdsandmds;

        // The range is widened to whole weeks for type 'A' or whole months otherwise, so the first
        // and last ranges are complete; without both dates no range filter applies at all.
        if (startdate != null && enddate != null) {
            if ("A".equals(comptype)) {
                startdate = PlanCompareHelper.getWeekFirstDate(startdate);
                enddate = PlanCompareHelper.getWeekEndDate(enddate);
            } else {
                startdate = PlanCompareHelper.getMonthFirstDate(startdate);
                enddate = PlanCompareHelper.getMonthEndDate(enddate);
            }
            // The end bound is normalised by formatDate like the target dates it is compared with,
            // while the start bound is passed as widened.
            getTrendsColumns(filter, startdate, PlanCompareHelper.formatDate(enddate));
        } else {
            getTrendsColumns(filter);
        }
        // Must run after the columns are collected and before any SQL is built, since the SQL
        // builders and select lists read dateandcola, dateandcolb and coltagandkey.
        formatTrendsColumns(comptype);

        // With no dated columns on either side an always-false query returns an empty dataset, so
        // no SQL with an empty range list is built.
        if (cola.isEmpty() && colb.isEmpty()) {
            return DB.queryDataSet("PlancompareRptQueryHead9", DBRoute.of("scm"), " select 1 as fid from t_mds_fcdatats where 1<>1 ");
        }

        //构建过滤条件
        // 2.获取物料过滤
        DynamicObjectCollection matids = filter.getDynamicObjectCollection("materialid");
        // Empty string means no material filter; otherwise it holds comma-separated ids that the
        // SQL builders paste into an IN clause, with duplicates dropped by the HashSet.
        String filtermatstring = "";

        if (matids != null) {
            Set<String> mats = new HashSet<String>();
            for (DynamicObject item : matids) {
                mats.add(item.getString("id"));
            }
            if (!mats.isEmpty()) {
                filtermatstring = String.join(",", mats);
            }
        }
        //构建过滤条件
        // 3.获取配置过滤
        DynamicObjectCollection confids = filter.getDynamicObjectCollection("configflter");
        // Configuration ids are not put into the SQL; they filter the fetched rows on aconfigid
        // and bconfigid further down.
        String filterconfstring = "";

        if (confids != null) {
            Set<String> mats = new HashSet<String>();
            for (DynamicObject item : confids) {
                mats.add(item.getString("id"));
            }
            if (!mats.isEmpty()) {
                filterconfstring = String.join(",", mats);
            }
        }

        // The default query returns no rows, so when no snapshot version is chosen this side adds
        // nothing to the join.
        String sqlFromPlanA = "select 1 as fid from t_mds_fcdatats where 1<>1";
        List<Object> params = new ArrayList<Object>(10);
        // For report type '1', planvrds1 must be set, because its primary key is read without a
        // null check; it binds the single version placeholder.
        if ("1".equals(reporttype)) {
            DynamicObject filterItem1 = filter.getDynamicObject("planvrds1");
            sqlFromPlanA = getSqlFromPlanA(filtermatstring, mdsandmds);
            params.add(filterItem1.getPkValue());
        } else {
            DynamicObject verObj = filter.getDynamicObject("photoplanvrds");
            if (verObj != null) {
                Long verid1 = (Long) verObj.getPkValue();
                Long fid1 = 0L;
                // Comparing two snapshots binds both the version and the snapshot id; fid1 stays 0
                // when photoplan1 is not chosen.
                if (chbhis) {
                    DynamicObject photoobj1 = filter.getDynamicObject("photoplan1");
                    if (photoobj1 != null) {
                        fid1 = PlanCompareHelper.getPhotoFidbyVerid(photoobj1, verid1);
                    }
                    sqlFromPlanA = getSqlFromPhotoA(filtermatstring, mdsandmds);
                    params.add(verid1);
                    params.add(fid1);
                } else {
                    // Otherwise side one is the live plan of the snapshot's version, with one
                    // parameter.
                    sqlFromPlanA = getSqlFromPlanA(filtermatstring, mdsandmds);
                    params.add(verid1);
                }
            }
        }
        DataSet ds1 = DB.queryDataSet("PlancompareRptQueryHead", DBRoute.of("scm"), sqlFromPlanA, params.toArray());
        // The filter runs on the fetched DataSet and uses the aconfigid alias produced by the SQL.
        if (!"".equals(filterconfstring)) {
            ds1 = ds1.filter(String.format("aconfigid in (%s)", filterconfstring));
        }
        params = new ArrayList<Object>(10);
        String sqlFromPlanB = "select 1 as fid from t_mds_fcdatats where 1<>1";
        if ("1".equals(reporttype)) {
            DynamicObject filterItem2 = filter.getDynamicObject("planvrds2");
            sqlFromPlanB = getSqlFromPlanB(filtermatstring, mdsandmds);
            params.add(filterItem2.getPkValue());
        } else {
            DynamicObject verObj = filter.getDynamicObject("photoplanvrds");
            if (verObj != null) {
                Long fid2 = 0L;
                Long verid2 = (Long) verObj.getPkValue();
                DynamicObject photoobj2;
                // In report type '2' side two is always a snapshot: photoplan2 when two snapshots
                // are compared, photoplan otherwise.
                if (chbhis) {
                    photoobj2 = filter.getDynamicObject("photoplan2");
                } else {
                    photoobj2 = filter.getDynamicObject("photoplan");
                }
                // Version then snapshot id are bound, in the order of the two placeholders in
                // getSqlFromPhotoB.
                fid2 = PlanCompareHelper.getPhotoFidbyVerid(photoobj2, verid2);
                sqlFromPlanB = getSqlFromPhotoB(filtermatstring, mdsandmds);
                params.add(verid2);
                params.add(fid2);
            }
        }
        DataSet ds2 = DB.queryDataSet("PlancompareRptQueryHead2", DBRoute.of("scm"), sqlFromPlanB, params.toArray());
        if (!"".equals(filterconfstring)) {
            ds2 = ds2.filter(String.format("bconfigid in (%s)", filterconfstring));
        }
        // The full join keeps rows present on only one side; the missing side's columns are null,
        // and getFormatSelectField fills them from the other side or with 0. The six key pairs
        // must match the aliases emitted by all four SQL builders.
        JoinDataSet joinDataSet = ds1.fullJoin(ds2);
        joinDataSet.on("amaterielid", "bmaterielid").on("aorgid", "borgid").on("aconfigid", "bconfigid").on("aplanscope", "bplanscope").on("aauxproperty", "bauxproperty").on("aprojectid", "bprojectid");
        joinDataSet.select(getFormatSelectField());

        DataSet ds3 = joinDataSet.finish();
        ds1.close();
        ds2.close();

        // This query never returns rows, so the left join keeps each row of ds3 unchanged; the
        // join serves only to apply getFormatSelectField2, whose rates need the coalesced values
        // from the previous step.
        DataSet ds4 = DB.queryDataSet("PlancompareRptQueryHead4", DBRoute.of("scm"), " select 1 as fid from t_mds_fcdatats where 1<>1 ");
        JoinDataSet joinDataSet2 = ds3.leftJoin(ds4);
        joinDataSet2.on("materielid", "fid");
        joinDataSet2.select(getFormatSelectField2());

        DataSet ds5 = joinDataSet2.finish();
        ds3.close();
        ds4.close();

        // A second pass with the same empty right side, because getSelectField formats the cy
        // columns, which exist only after the previous pass.
        DataSet ds6 = DB.queryDataSet("PlancompareRptQueryHead4", DBRoute.of("scm"), " select 1 as fid from t_mds_fcdatats where 1<>1  ");
        JoinDataSet joinDataSet3 = ds5.leftJoin(ds6);
        joinDataSet3.on("materielid", "fid");
        joinDataSet3.select(getSelectField(showdif, showcolor));

        DataSet ds7 = joinDataSet3.finish();
        ds5.close();
        ds6.close();
        // issamekey is '1' when at least one range differs between the sides, so this keeps only
        // rows with a difference.
        if (showdif) {
            return ds7.where(" issamekey='1' ");
        }

        return ds7;
    }

    /**
     * Builds the plan-one SQL over the live tables: one summed column per tagged range plus a
     * total over all ranges. Example with range R1 tagged item1 holding keys d1 and d2, and R2
     * tagged item3 with a null set: select sum(b.fd1+b.fd2) as caitem1,  0 as caitem3,
     * sum(b.fd1+b.fd2) as aplan1,b.fmaterialid as amaterielid,...
     */
    private String getSqlFromPlanA(String filtermatstring, Boolean mdscompmds) {
        int i = 0;
        StringBuilder hsb = new StringBuilder();
        StringBuilder hssum = new StringBuilder();
        if (dateandcola != null) {
            hsb.append("select ");
            Iterator<Map.Entry<String, Set<String>>> colitema = dateandcola.entrySet().iterator();
            while (colitema.hasNext()) {
                // The counter restarts for each range, so the first key in each sum gets no
                // leading '+'.
                i = 0;
                Map.Entry<String, Set<String>> entry = colitema.next();
                String askey = coltagandkey.get(entry.getKey());
                // Ranges without a tag, those past the tag limit in formatTrendsColumns, are left
                // out of the select, and their quantities are not added to aplan1 either.
                if (askey == null) continue;

                Set<String> itemkey = entry.getValue();
                // A null set means the range exists only in plan two; a constant 0 keeps the
                // caitemN column present for the later select lists.
                if (itemkey == null || itemkey.isEmpty()) {
                    hsb.append(" 0 as ca");
                    hsb.append(askey);
                    hsb.append(", ");
                    continue;
                }

                hsb.append("sum(");
                for (String key : itemkey) {
                    if (i > 0) {
                        hsb.append('+');
                    }
                    hsb.append("b.f");
                    hsb.append(key);
                    i++;
                    // hssum collects every summed field of every range, so aplan1 is the total
                    // over all shown ranges.
                    if (hssum.length() > 0) {
                        hssum.append('+');
                    }
                    hssum.append("b.f");
                    hssum.append(key);
                }
                hsb.append(") as ca");
                hsb.append(askey);
                hsb.append(", ");
            }
            // With no summed field at all the total is a constant 0, so the select still has an
            // aplan1 column.
            if (hssum.length() <= 0) {
                hssum.append(" 0 as aplan1,");
            } else {
                hssum.insert(0, "sum(");
                hssum.append(") as aplan1,");
            }

            hsb.append(hssum);

            // Org-level comparison groups and reports by production org; otherwise org is a
            // constant 0 on both sides, so the org join key still matches.
            if (mdscompmds) {
                hsb.append("b.fmaterialid as amaterielid,max(b.fbaseunitid) as aunitid,b.fprodorg as aorgid");
                hsb.append(",b.fconfigid as aconfigid");
                hsb.append(",b.fplanscope as aplanscope");
                hsb.append(",b.fauxpropertyid as aauxproperty");
                hsb.append(",b.fprojectid as aprojectid");
            } else {
                hsb.append("b.fmaterialid as amaterielid,max(b.fbaseunitid) as aunitid,0 as aorgid");
                hsb.append(",b.fconfigid as aconfigid");
                hsb.append(",b.fplanscope as aplanscope");
                hsb.append(",b.fauxpropertyid as aauxproperty");
                hsb.append(",b.fprojectid as aprojectid");
            }

            // The single placeholder is the plan version bound by query.
            hsb.append(" from t_mds_fcdatats a inner join t_mds_fcdatatsentry b on a.fid=b.fid ");
            hsb.append("where a.ffcvrnnum =? ");

            // Ids are inserted as text into the IN list, so filtermatstring must hold only
            // comma-separated ids.
            if (!"".equals(filtermatstring)) {
                hsb.append(" and b.fmaterialid in (");
                hsb.append(filtermatstring);
                hsb.append(')');
            }

            // The group by must list the same non-aggregate columns as the select; the unit is
            // taken with max, so it needs no grouping.
            if (mdscompmds) {
                hsb.append(" group by b.fmaterialid,b.fprodorg");
                hsb.append(",b.fconfigid");
                hsb.append(",b.fplanscope");
                hsb.append(",b.fauxpropertyid");
                hsb.append(",b.fprojectid");
            } else {
                hsb.append(" group by b.fmaterialid");
                hsb.append(",b.fconfigid");
                hsb.append(",b.fplanscope");
                hsb.append(",b.fauxpropertyid");
                hsb.append(",b.fprojectid");
            }

        }

        return hsb.toString();
    }

    /**
     * Mirror of getSqlFromPlanA for side two: reads dateandcolb and names its columns cbitemN,
     * bplan1 and b-prefixed keys, so the full join in query can tell the sides apart.
     */
    private String getSqlFromPlanB(String filtermatstring, Boolean mdscompmds) {
        int i = 0;
        StringBuilder hsb = new StringBuilder();
        StringBuilder hssum = new StringBuilder();
        if (dateandcolb != null) {
            hsb.append("select ");

            Iterator<Map.Entry<String, Set<String>>> colitemb = dateandcolb.entrySet().iterator();
            while (colitemb.hasNext()) {
                i = 0;
                Map.Entry<String, Set<String>> entry = colitemb.next();
                String askey = coltagandkey.get(entry.getKey());
                if (askey == null) continue;

                Set<String> itemkey = entry.getValue();

                // A null set here means the range exists only in plan one, and a constant 0 keeps
                // cbitemN present.
                if (itemkey == null || itemkey.isEmpty()) {
                    hsb.append(" 0 as cb");
                    hsb.append(askey);
                    hsb.append(", ");
                    continue;
                }

                hsb.append("sum(");
                for (String key : itemkey) {
                    if (i > 0) {
                        hsb.append('+');
                    }
                    hsb.append("b.f");
                    hsb.append(key);
                    i++;
                    if (hssum.length() > 0) {
                        hssum.append('+');
                    }
                    hssum.append("b.f");
                    hssum.append(key);
                }
                hsb.append(") as cb");
                hsb.append(askey);
                hsb.append(", ");
            }

            if (hssum.length() <= 0) {
                hssum.append(" 0 as bplan1,");
            } else {
                hssum.insert(0, "sum(");
                hssum.append(") as bplan1,");
            }
            hsb.append(hssum);

            // Org grouping follows the same flag as side one, so the org join key compares like
            // with like.
            if (mdscompmds) {
                hsb.append("b.fmaterialid as bmaterielid,max(b.fbaseunitid) as bunitid,b.fprodorg as borgid");
                hsb.append(",b.fconfigid as bconfigid ");
                hsb.append(",b.fplanscope as bplanscope");
                hsb.append(",b.fauxpropertyid as bauxproperty");
                hsb.append(",b.fprojectid as bprojectid");
            } else {
                hsb.append("b.fmaterialid as bmaterielid,max(b.fbaseunitid) as bunitid,0 as borgid");
                hsb.append(",b.fconfigid as bconfigid ");
                hsb.append(",b.fplanscope as bplanscope");
                hsb.append(",b.fauxpropertyid as bauxproperty");
                hsb.append(",b.fprojectid as bprojectid");
            }
            hsb.append(" from t_mds_fcdatats a inner join t_mds_fcdatatsentry b on a.fid=b.fid ");
            hsb.append("where a.ffcvrnnum = ? ");
            if (!"".equals(filtermatstring)) {
                hsb.append(" and b.fmaterialid in (");
                hsb.append(filtermatstring);
                hsb.append(')');
            }

            if (mdscompmds) {
                hsb.append(" group by b.fmaterialid,b.fprodorg");
                hsb.append(",b.fconfigid ");
                hsb.append(",b.fplanscope");
                hsb.append(",b.fauxpropertyid");
                hsb.append(",b.fprojectid");
            } else {
                hsb.append(" group by b.fmaterialid");
                hsb.append(",b.fconfigid");
                hsb.append(",b.fplanscope");
                hsb.append(",b.fauxpropertyid");
                hsb.append(",b.fprojectid");
            }
        }

        return hsb.toString();
    }

    //版本快照
    private String getSqlFromPhotoA(String filtermatstring, Boolean mdscompmds) {
        // Same select as getSqlFromPlanA but over the snapshot tables, with a second placeholder,
        // so callers bind the version first and then the snapshot id.
        int i = 0;
        StringBuilder hsb = new StringBuilder();
        StringBuilder hssum = new StringBuilder();

        if (dateandcola != null) {
            hsb.append("select ");
            Iterator<Map.Entry<String, Set<String>>> colitema = dateandcola.entrySet().iterator();
            while (colitema.hasNext()) {
                i = 0;
                Map.Entry<String, Set<String>> entry = colitema.next();
                String askey = coltagandkey.get(entry.getKey());
                if (askey == null) continue;

                Set<String> itemkey = entry.getValue();
                if (itemkey == null || itemkey.isEmpty()) {
                    hsb.append(" 0 as ca");
                    hsb.append(askey);
                    hsb.append(", ");
                    continue;
                }

                hsb.append("sum(");
                for (String key : itemkey) {
                    if (i > 0) {
                        hsb.append('+');
                    }
                    hsb.append("b.f");
                    hsb.append(key);
                    i++;
                    if (hssum.length() > 0) {
                        hssum.append('+');
                    }
                    hssum.append("b.f");
                    hssum.append(key);
                }
                hsb.append(") as ca");
                hsb.append(askey);
                hsb.append(", ");
            }
            if (hssum.length() <= 0) {
                hssum.append(" 0 as aplan1,");
            } else {
                hssum.insert(0, "sum(");
                hssum.append(") as aplan1,");
            }

            hsb.append(hssum);

            if (mdscompmds) {
                hsb.append("b.fmaterialid as amaterielid,max(b.fbaseunitid) as aunitid,b.fprodorg as aorgid");
                hsb.append(",b.fconfigid as aconfigid");
                hsb.append(",b.fplanscope as aplanscope");
                hsb.append(",b.fauxpropertyid as aauxproperty");
                hsb.append(",b.fprojectid as aprojectid");
            } else {
                hsb.append("b.fmaterialid as amaterielid,max(b.fbaseunitid) as aunitid,0 as aorgid");
                hsb.append(",b.fconfigid as aconfigid");
                hsb.append(",b.fplanscope as aplanscope");
                hsb.append(",b.fauxpropertyid as aauxproperty");
                hsb.append(",b.fprojectid as aprojectid");
            }

            // Both the version and the snapshot header id restrict the rows, so only one
            // snapshot's entries are summed.
            hsb.append(" from t_mds_fcdatats_kz a inner join t_mds_fcdatatsentry_kz b on a.fid=b.fid ");
            hsb.append("where a.ffcvrnnum = ?  and a.fid =? ");

            if (!"".equals(filtermatstring)) {
                hsb.append(" and b.fmaterialid in (");
                hsb.append(filtermatstring);
                hsb.append(')');
            }

            if (mdscompmds) {
                hsb.append(" group by b.fmaterialid,b.fprodorg");
                hsb.append(",b.fconfigid");
                hsb.append(",b.fplanscope");
                hsb.append(",b.fauxpropertyid");
                hsb.append(",b.fprojectid");
            } else {
                hsb.append(" group by b.fmaterialid");
                hsb.append(",b.fconfigid");
                hsb.append(",b.fplanscope");
                hsb.append(",b.fauxpropertyid");
                hsb.append(",b.fprojectid");
            }

        }

        return hsb.toString();
    }

    //版本快照
    private String getSqlFromPhotoB(String filtermatstring, Boolean mdscompmds) {
        // Snapshot counterpart of getSqlFromPlanB: b-prefixed aliases, snapshot tables, and two
        // parameters, version then snapshot id.
        int i = 0;
        StringBuilder hsb = new StringBuilder();
        StringBuilder hssum = new StringBuilder();

        if (dateandcolb != null) {
            hsb.append("select ");

            Iterator<Map.Entry<String, Set<String>>> colitemb = dateandcolb.entrySet().iterator();
            while (colitemb.hasNext()) {
                i = 0;
                Map.Entry<String, Set<String>> entry = colitemb.next();
                String askey = coltagandkey.get(entry.getKey());
                if (askey == null) continue;

                Set<String> itemkey = entry.getValue();

                if (itemkey == null || itemkey.isEmpty()) {
                    hsb.append(" 0 as cb");
                    hsb.append(askey);
                    hsb.append(", ");
                    continue;
                }

                hsb.append("sum(");
                for (String key : itemkey) {
                    if (i > 0) {
                        hsb.append('+');
                    }
                    hsb.append("b.f");
                    hsb.append(key);
                    i++;
                    if (hssum.length() > 0) {
                        hssum.append('+');
                    }
                    hssum.append("b.f");
                    hssum.append(key);
                }
                hsb.append(") as cb");
                hsb.append(askey);
                hsb.append(", ");
            }

            if (hssum.length() <= 0) {
                hssum.append(" 0 as bplan1,");
            } else {
                hssum.insert(0, "sum(");
                hssum.append(") as bplan1,");
            }
            hsb.append(hssum);

            if (mdscompmds) {
                hsb.append("b.fmaterialid as bmaterielid,max(b.fbaseunitid) as bunitid,b.fprodorg as borgid");
                hsb.append(",b.fconfigid as bconfigid ");
                hsb.append(",b.fplanscope as bplanscope");
                hsb.append(",b.fauxpropertyid as bauxproperty");
                hsb.append(",b.fprojectid as bprojectid");
            } else {
                hsb.append("b.fmaterialid as bmaterielid,max(b.fbaseunitid) as bunitid,0 as borgid");
                hsb.append(",b.fconfigid as bconfigid ");
                hsb.append(",b.fplanscope as bplanscope");
                hsb.append(",b.fauxpropertyid as bauxproperty");
                hsb.append(",b.fprojectid as bprojectid");
            }

            hsb.append(" from t_mds_fcdatats_kz a inner join t_mds_fcdatatsentry_kz b on a.fid=b.fid ");
            hsb.append("where a.ffcvrnnum = ? and a.fid =? ");
            if (!"".equals(filtermatstring)) {
                hsb.append(" and b.fmaterialid in ( ");
                hsb.append(filtermatstring);
                hsb.append(')');
            }

            if (mdscompmds) {
                hsb.append(" group by b.fmaterialid,b.fprodorg");
                hsb.append(",b.fconfigid");
                hsb.append(",b.fplanscope");
                hsb.append(",b.fauxpropertyid");
                hsb.append(",b.fprojectid");
            } else {
                hsb.append(" group by b.fmaterialid");
                hsb.append(",b.fconfigid");
                hsb.append(",b.fplanscope");
                hsb.append(",b.fauxpropertyid");
                hsb.append(",b.fprojectid");
            }
        }

        return hsb.toString();
    }

    /**
     * Loads each side's dated column list for the chosen versions or snapshots and fills cola and
     * colb with normalised date to field key. Dates outside sDate..eDate are skipped when both
     * bounds are given. It reads the same filter fields as query, so both must agree on which
     * version and snapshot each side uses.
     */
    private void getTrendsColumns(FilterInfo filter, Date sDate, Date eDate) {
        String reporttype = filter.getString("radiogroupfield");
        boolean chbhis = filter.getBoolean("chbhis");

        DataSet dset1 = null;
        DataSet dset2 = null;

        if ("1".equals(reporttype)) {
            DynamicObject filterItem1 = filter.getDynamicObject("planvrds1");
            DynamicObject filterItem2 = filter.getDynamicObject("planvrds2");
            // Report type '1' needs both version filters set, because their keys are read without
            // a null check.
            dset1 = getPlancolums((Long) filterItem1.getPkValue());
            dset2 = getPlancolums((Long) filterItem2.getPkValue());
        } else {
            DynamicObject verObj = filter.getDynamicObject("photoplanvrds");
            if (verObj != null) {
                Long verid = (Long) verObj.getPkValue();
                // With two snapshots each side uses its own snapshot id under the same version;
                // otherwise side one is the live plan and side two the snapshot chosen in
                // photoplan.
                if (chbhis) {
                    Long fid1 = PlanCompareHelper.getPhotoFidbyVerid(filter.getDynamicObject("photoplan1"), verid);
                    dset1 = getPhotocolums(verid, fid1);

                    Long fid2 = PlanCompareHelper.getPhotoFidbyVerid(filter.getDynamicObject("photoplan2"), verid);
                    dset2 = getPhotocolums(verid, fid2);
                } else {
                    dset1 = getPlancolums(verid);

                    Long fid2 = PlanCompareHelper.getPhotoFidbyVerid(filter.getDynamicObject("photoplan"), verid);
                    dset2 = getPhotocolums(verid, fid2);
                }
            }
        }

        if (dset1 != null) {
            while (dset1.hasNext()) {
                Row row = dset1.next();
                // Target dates are normalised by formatDate so dates from both sides and the range
                // bounds compare on the same basis.
                Date curdate = PlanCompareHelper.formatDate(row.getDate("ftargetdate"));
                //不在查询范围内的不显示
                if (sDate != null && eDate != null && !PlanCompareHelper.isInAreaDate(sDate, eDate, curdate)) continue;

                // put overwrites, so two rows with the same normalised date keep the later field
                // key.
                cola.put(PlanCompareHelper.formatDate(curdate), row.getString("ffieldkey"));
            }
            dset1.close();
        }
        if (dset2 != null) {
            while (dset2.hasNext()) {
                Row row = dset2.next();
                Date curdate = PlanCompareHelper.formatDate(row.getDate("ftargetdate"));

                //不在查询范围内的不显示
                if (sDate != null && eDate != null && !PlanCompareHelper.isInAreaDate(sDate, eDate, curdate)) continue;

                colb.put(PlanCompareHelper.formatDate(curdate), row.getString("ffieldkey"));
            }
            dset2.close();
        }
    }

    /**
     * Lists the dated quantity columns of one live plan version: each row gives a target date and
     * the entry field key holding that date's quantity. Rows come back ordered by date so cola
     * keeps chronological order, and only rows with fdeliverycolumn '0' are included.
     */
    private DataSet getPlancolums(Long verid) {
        StringBuilder hsb = new StringBuilder();
        hsb.append("select b.ftargetdate as ftargetdate,b.ffieldkey as ffieldkey,a.ffcvrnnum as ffcvrnnum ");
        hsb.append("from t_mds_fcdatats a inner join t_mds_dateentry b  ");
        hsb.append(" on a.fid=b.fid  where b.fdeliverycolumn ='0' and ( a.ffcvrnnum = ? ) order by b.ftargetdate ; ");

        return DB.queryDataSet("PlancompareRptQueryHead3", DBRoute.of("scm"), hsb.toString(), new Object[] { verid });

    }

    /**
     * Snapshot form of getPlancolums, limited to one snapshot header by fid as well as the
     * version.
     */
    private DataSet getPhotocolums(Long verid, Long fid) {
        StringBuilder hsb = new StringBuilder();
        hsb.append("select b.ftargetdate as ftargetdate,b.ffieldkey as ffieldkey,a.ffcvrnnum as ffcvrnnum ");
        hsb.append("from t_mds_fcdatats_kz a inner join t_mds_dateentry_kz b  ");
        hsb.append(" on a.fid=b.fid  where b.fdeliverycolumn ='0' and ( a.ffcvrnnum = ? ");
        hsb.append(" and a.fid=? ) order by b.ftargetdate ; ");

        return DB.queryDataSet("PlancompareRptQueryHead3", DBRoute.of("scm"), hsb.toString(),
                new Object[] { verid, fid });

    }

    /**
     * Overload without range bounds, so every dated column is kept.
     */
    private void getTrendsColumns(FilterInfo filter) {
        getTrendsColumns(filter, null, null);
    }

    /**
     * Groups the dated columns into week or month ranges. Each side adds its field key to its own
     * set for the range and puts null on the other side if that side lacks the range, so both maps
     * share the same labels. New ranges get the tag 'item' + i, where i counts entries across both
     * loops: with three plan-one dates in one month and one plan-two date in the next, the tags
     * are item1 and item4.
     */
    private void formatTrendsColumns(String ctype) {
        int i = 0;
        if (cola != null && !cola.isEmpty()) {
            Iterator<Map.Entry<Date, String>> colitema = cola.entrySet().iterator();
            while (colitema.hasNext()) {
                i++;
                Map.Entry<Date, String> entry = colitema.next();
                //处理周或月的
                Date aDate = entry.getKey();
                String dateAreaKey = getDateAreaKey(aDate, ctype);
                Set<String> seta = dateandcola.get(dateAreaKey);
                if (seta == null) {
                    seta = new HashSet<String>();
                }
                seta.add(entry.getValue());
                dateandcola.put(dateAreaKey, seta);
                // Only a missing range is marked; an existing plan-two set is left untouched.
                Set<String> setb = dateandcolb.get(dateAreaKey);

                if (setb == null) {
                    // get returns null both for a missing key and for a null placeholder, so a
                    // placeholder may be written again, which keeps it null.
                    dateandcolb.put(dateAreaKey, null);
                }

                // Tags are assigned only while the map holds at most ten entries, so at most
                // eleven ranges get columns; untagged ranges are skipped by the SQL builders and
                // select lists.
                if (!coltagandkey.containsKey(dateAreaKey) && coltagandkey.size() <= 10) {
                    coltagandkey.put(dateAreaKey, "item" + String.valueOf(i));
                }

            }
        }

        if (colb != null && !colb.isEmpty()) {
            Iterator<Map.Entry<Date, String>> colitemb = colb.entrySet().iterator();
            while (colitemb.hasNext()) {
                i++;
                Map.Entry<Date, String> entry = colitemb.next();
                //处理周或月的
                Date aDate = entry.getKey();
                String dateAreaKey = getDateAreaKey(aDate, ctype);
                Set<String> setb = dateandcolb.get(dateAreaKey);
                if (setb == null) {
                    setb = new HashSet<String>();
                }
                setb.add(entry.getValue());
                dateandcolb.put(dateAreaKey, setb);

                Set<String> seta = dateandcola.get(dateAreaKey);

                if (seta == null) {
                    dateandcola.put(dateAreaKey, null);
                }

                if (!coltagandkey.containsKey(dateAreaKey) && coltagandkey.size() <= 10) {
                    coltagandkey.put(dateAreaKey, "item" + String.valueOf(i));
                }

            }
        }

        if (coltagandkey != null && !coltagandkey.isEmpty()) {
            // The map is replaced by the helper's result, and the column order in both the selects
            // and the report follows this map's iteration order.
            coltagandkey = PlanCompareHelper.sortMapByKey(coltagandkey); // 按Key进行排序
        }

    }

    /**
     * Labels a date with its week range for type 'A' or its month range otherwise, as 'first～last'
     * built from the helper's date strings. Every date inside the same week or month gives the
     * same key, which is how formatTrendsColumns merges dates into one range.
     */
    private static String getDateAreaKey(Date Datekey, String ctype) {
        StringBuilder sbBuilder = new StringBuilder();
        if ("A".equals(ctype)) {
            Date weekFirstDate = PlanCompareHelper.getWeekFirstDate(Datekey);
            Date weekEndDate = PlanCompareHelper.getWeekEndDate(Datekey);
            sbBuilder.append(PlanCompareHelper.getDateString(weekFirstDate));
            sbBuilder.append('～');
            sbBuilder.append(PlanCompareHelper.getDateString(weekEndDate));
        } else {
            Date monthFirstDate = PlanCompareHelper.getMonthFirstDate(Datekey);
            Date monthEndDate = PlanCompareHelper.getMonthEndDate(Datekey);
            sbBuilder.append(PlanCompareHelper.getDateString(monthFirstDate));
            sbBuilder.append('～');
            sbBuilder.append(PlanCompareHelper.getDateString(monthEndDate));

        }
        return sbBuilder.toString();
    }

    /**
     * Select list for the full join: key fields fall back to the plan-two value when plan one has
     * no row, and missing quantities become 0, so later arithmetic never meets null. The string is
     * split on commas into one expression each, so no expression may contain a comma; String.split
     * drops the trailing empty element.
     */
    private String[] getFormatSelectField() {
        StringBuilder sBuilder = new StringBuilder();
        //物料
        sBuilder.append("case when amaterielid is null then bmaterielid else amaterielid end as materielid,");
        //单位
        sBuilder.append("case when aunitid is null then bunitid else aunitid end as unitid,");
        //计划一
        sBuilder.append("case when aplan1 is null then 0 else aplan1 end as plan1,");
        // 计划二
        sBuilder.append("case when bplan1 is null then 0 else bplan1 end as plan2,");

        // The remaining key columns fall back the same way, giving one set of keys for the later
        // joins.
        sBuilder.append("case when aorgid is null then borgid else aorgid end as orgid,");
        sBuilder.append("case when aconfigid is null then bconfigid else aconfigid end as configid,");
        sBuilder.append("case when aplanscope is null then bplanscope else aplanscope end as planscope,");
        sBuilder.append("case when aauxproperty is null then bauxproperty else aauxproperty end as auxproperty,");
        sBuilder.append("case when aprojectid is null then bprojectid else aprojectid end as projectid,");

        // One ca/cb pair per tag; both exist in the side queries because formatTrendsColumns gives
        // every range a label on both sides.
        Iterator<Map.Entry<String, String>> colitemb = coltagandkey.entrySet().iterator();
        while (colitemb.hasNext()) {
            Map.Entry<String, String> entry = colitemb.next();
            String sakey = "ca" + entry.getValue();
            String sbkey = "cb" + entry.getValue();
            sBuilder.append("case when ");
            sBuilder.append(sakey);
            sBuilder.append(" is null then 0 else ");
            sBuilder.append(sakey);
            sBuilder.append(" end as ");
            sBuilder.append(sakey);
            sBuilder.append(',');
            sBuilder.append("case when ");
            sBuilder.append(sbkey);
            sBuilder.append(" is null then 0 else ");
            sBuilder.append(sbkey);
            sBuilder.append(" end as ");
            sBuilder.append(sbkey);
            sBuilder.append(',');

        }

        return sBuilder.toString().split(",");
    }

    /**
     * Passes the coalesced fields through and adds integer difference rates: cy1 for the totals
     * and cyN for each range.
     */
    private String[] getFormatSelectField2() {
        StringBuilder sBuilder = new StringBuilder();
        //物料
        sBuilder.append(" materielid,");
        //单位
        sBuilder.append(" unitid,");
        //计划一
        sBuilder.append(" plan1,");
        // 计划二
        sBuilder.append(" plan2,");

        sBuilder.append(" orgid,");
        sBuilder.append(" configid,");
        sBuilder.append(" planscope,");
        sBuilder.append(" auxproperty,");
        sBuilder.append(" projectid,");

        // The rate is (plan2-plan1)/plan1*100 cast to integer. With plan1 at 0 it is 0 when plan2
        // is also 0, and plan2/plan2, giving 100, otherwise. With decimal values plan1=80 and
        // plan2=100 give 0.25*100 = 25.
        sBuilder.append(" Cast(((case when plan1=0 then case when plan2=0 then 0 else plan2/plan2 end else (plan2-plan1)/plan1 end) * 100) as integer)  as cy1,");

        Iterator<Map.Entry<String, String>> colitemb = coltagandkey.entrySet().iterator();
        while (colitemb.hasNext()) {
            Map.Entry<String, String> entry = colitemb.next();
            String sakey = "ca" + entry.getValue();
            String sbkey = "cb" + entry.getValue();
            String sykey = "cy" + entry.getValue();

            // The quantities are repeated so the next select can still read them.
            sBuilder.append(sakey);
            sBuilder.append(',');
            sBuilder.append(sbkey);
            sBuilder.append(',');

            sBuilder.append(" Cast(((case when ");
            sBuilder.append(sakey);
            sBuilder.append(" =0 then (");
            sBuilder.append("case when ");
            sBuilder.append(sbkey);
            sBuilder.append("=0 then 0 else ");
            sBuilder.append(sbkey);
            sBuilder.append('/');
            sBuilder.append(sbkey);
            sBuilder.append(" end)");
            sBuilder.append(" else (");
            sBuilder.append(sbkey);
            sBuilder.append('-');
            sBuilder.append(sakey);
            sBuilder.append(" )/");
            sBuilder.append(sakey);
            sBuilder.append(" end) * 100) as integer) as ");
            sBuilder.append(sykey);
            sBuilder.append(',');
        }
        return sBuilder.toString().split(",");
    }

    /**
     * Final select: rates become text with a '%' sign, a constant showcolor column carries the
     * highlight choice into every row, and issamekey flags rows whose ranges differ.
     */
    private String[] getSelectField(boolean isshowdiff, boolean isshowcolor) {
        StringBuilder sBuilder = new StringBuilder();
        StringBuilder sBuilder2 = new StringBuilder();
        sBuilder.append(" materielid,");
        sBuilder.append(" unitid,");
        sBuilder.append(" plan1,");
        sBuilder.append(" plan2,");
        sBuilder.append(" orgid,");
        sBuilder.append(" configid,");
        sBuilder.append(" planscope,");
        sBuilder.append(" auxproperty,");
        sBuilder.append(" projectid,");

        // Both totals zero give an empty string instead of '0%'; a cy1 of 25 becomes '25%'.
        sBuilder.append(" case when plan1=0 and plan2=0 then '' else Cast(cy1 as String)+'%' end as cy1,");

        if (isshowcolor) {
            sBuilder.append(" '1' as  showcolor,");
        } else {
            sBuilder.append(" '0' as  showcolor,");
        }

        Iterator<Map.Entry<String, String>> colitemb = coltagandkey.entrySet().iterator();
        while (colitemb.hasNext()) {
            Map.Entry<String, String> entry = colitemb.next();
            String sakey = "ca" + entry.getValue();
            String sbkey = "cb" + entry.getValue();
            String sykey = "cy" + entry.getValue();

            sBuilder.append(sakey);
            sBuilder.append(',');
            sBuilder.append(sbkey);
            sBuilder.append(',');

            // A range shows empty text only when its rate is 0 and plan one is 0, which by the
            // rate formula means both sides are 0; equal nonzero quantities still show '0%'.
            sBuilder.append(" case when ");
            sBuilder.append(sykey);
            sBuilder.append("=0  and ");
            sBuilder.append(sakey);
            sBuilder.append("=0 ");
            sBuilder.append(" then '' else cast( ");
            sBuilder.append(sykey);
            sBuilder.append(" as string)+ '%' end as ");
            sBuilder.append(sykey);
            sBuilder.append(',');

            // sBuilder2 joins caN=cbN for every range with 'and', so issamekey is '0' only when
            // every range matches; the totals are not part of this test.
            if (sBuilder2.length() > 0) {
                sBuilder2.append(" and ");
            }
            sBuilder2.append(sakey);
            sBuilder2.append('=');
            sBuilder2.append(sbkey);
        }

        if (sBuilder2.length() > 0) {
            sBuilder.append(" case when ");
            sBuilder.append(sBuilder2);
            sBuilder.append(" then '0' else '1' end as issamekey,");
        } else {
            sBuilder.append(" '1' end as issamekey,");
        }

        return sBuilder.toString().split(",");
    }

    /**
     * Takes the base columns and removes the orgid column when the latest query did not compare by
     * org. It sets the first two children of each group with more than two children to the current
     * captions, then appends one group per tagged range. Captions and groups therefore reflect the
     * last query run on this instance.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> oldColumns = super.getColumns(columns);

        ReportColumn colorg = null;
        for (AbstractReportColumn abstractReportColumn : oldColumns) {
            if (!ppmdscompmds && abstractReportColumn instanceof ReportColumn) {
                ReportColumn tmpcol = (ReportColumn) abstractReportColumn;
                if ("orgid".equals(tmpcol.getFieldKey())) {
                    colorg = tmpcol;
                }
            }

            if (abstractReportColumn instanceof ReportColumnGroup) {
                ReportColumnGroup colsum = (ReportColumnGroup) abstractReportColumn;
                if (colsum.getChildren() != null && colsum.getChildren().size() > 2) {
                    colsum.getChildren().get(0).setCaption(new LocaleString(acaption));
                    colsum.getChildren().get(1).setCaption(new LocaleString(bcaption));

                }
            }
        }
        // Removal happens after the loop, so the list is not changed while it is being iterated.
        if (colorg != null) {
            oldColumns.remove(colorg);
        }

        // Child keys here must match the select aliases caN, cbN and cyN built from the same tags,
        // or the columns show no data.
        Iterator<Map.Entry<String, String>> colitem = coltagandkey.entrySet().iterator();
        while (colitem.hasNext()) {
            Map.Entry<String, String> entry = colitem.next();
            String gname = entry.getKey();
            String gkey = "pp" + entry.getValue();
            String child1 = "ca" + entry.getValue();
            String child2 = "cb" + entry.getValue();
            String child3 = "cy" + entry.getValue();
            oldColumns.add(createQtyGroup(gname, gkey, child1, child2, child3));

        }

        return oldColumns;
    }

    /**
     * Builds one range group captioned with the range label, holding the plan-one quantity, the
     * plan-two quantity and the rate text column; the quantity columns take their unit from
     * unitid.
     */
    private ReportColumnGroup createQtyGroup(String groupName, String number, String child1, String child2,
            String child3) {
        // 创建二级组
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setCaption(new LocaleString(groupName));
        reportColumnGroup.setFieldKey(number);

        // 获取三级列
        List<AbstractReportColumn> recColumns = reportColumnGroup.getChildren();
        recColumns.add(createDecimalColumn(acaption, child1, "unitid"));
        recColumns.add(createDecimalColumn(bcaption, child2, "unitid"));
        recColumns.add(createDecimalColumn(ResManager.loadKDString("差异率(%)", "PlancompareRptListPlugin_6", "mmc-mds-report", new Object[0]), child3, "unitid"));

        return reportColumnGroup;
    }

    /**
     * 创建数量列，差异率列为文本列
     *
     * @param unitKey 单位列
     */
    private ReportColumn createDecimalColumn(String caption, String key, String unitKey) {
        ReportColumn column = new ReportColumn();
        column.setCaption(new LocaleString(caption));
        column.setFieldKey(key);
        // The rate column holds text such as '25%' from getSelectField, so it is a text column; ca
        // and cb keys never contain 'cy' and become quantity columns.
        if (key.indexOf("cy") >= 0) {
            column.setFieldType("text");
        } else {
            column.setFieldType("qty");
            column.setMeasureUnitField(unitKey); // 设置单位列
        }
        return column;
    }
}
