/*
 * Builds the delivery data report from a filter. It first takes either the current result computed
 * by DeliveryQueryManger for the chosen scheme or the saved rows of mds_deliverydata. It then
 * narrows them by date range, organization and delivery type. Next it maps delivery dates into
 * day, week or month buckets, sums qty per group and adds a text column that shows each bucket.
 * query stores the iscur flag in a thread-local, and getColumns reads it on the same thread to
 * hide rundate for current results, so query must run before getColumns.
 */
package kd.mmc.mds.report.deliverydata;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mds.common.deliveryquery.DeliveryQueryManger;
import kd.mmc.mds.common.deliveryquery.algo.DayTransformMapFunctionByAlgo;
import kd.mmc.mds.common.deliveryquery.algo.MonthTransformMapFunctionByAlgo;
import kd.mmc.mds.common.deliveryquery.algo.WeekTransformMapFunctionByAlgo;

public class DeliveryDataListPlugin extends AbstractReportListDataPlugin {
    /**
     * Holds the iscur flag per thread between query and getColumns. It is set in query and removed
     * in getColumns.
     */
    static ThreadLocal<Boolean> isCurThreadLocal = new ThreadLocal<>();

    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {

        DataSet dataSet = null;

        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject setid = filter.getDynamicObject("setid");
        Date startdeliverydate = filter.getDate("startdeliverydate");
        Date enddeliverydate = filter.getDate("enddeliverydate");
        DynamicObject queryorg = filter.getDynamicObject("queryorg");
        String querydeliverytype = filter.getString("querydeliverytype");
        boolean iscur = filter.getBoolean("iscur");

        isCurThreadLocal.set(iscur);

        // Grouping code: "0" is day, "1" is week, "2" is month. Any other value leaves dates
        // ungrouped.
        String grouptype = filter.getString("gourptype");
        DynamicObjectCollection materials = filter.getDynamicObjectCollection("materials");

        Set<Long> materialIds = null;
        if (materials != null) {
            // A null collection leaves materialIds null, so no material limit is applied. An empty
            // collection gives an empty set, which the history branch still adds as an
            // in-condition.
            materialIds = materials.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        }

        if (iscur) {
            //当前结果
            DeliveryQueryManger deliveryQueryManger = DeliveryQueryManger.create(setid.getPkValue());

            dataSet = deliveryQueryManger.queryDeliverySet(materialIds);
        }else {
            //历史结果
            QFilter setFilter = new QFilter("deliveryqueryset", "=", setid.getPkValue());
            if (materialIds != null) {
                setFilter.and("materiel", "in", materialIds);
            }
            ORM orm = ORM.create();
            // This list must hold every column that the later filter, groupBy and select use.
            String selectedField = "deliveryqueryset,stockorg,materiel,deliverytype,deliverydate,rundate,qty,unit,billtype";

            dataSet = orm.queryDataSet(this.getClass().getName(), "mds_deliverydata", selectedField, new QFilter[]{setFilter}, null);
        }

        //进行数据过滤

        Map<String, Object> params = new HashMap<>(16);
        // Each condition names a parameter key, such as startd or endd, that DataSet.filter binds
        // from params.
        List<String> conditionList = new LinkedList<>();
        if (startdeliverydate != null) {
            params.put("startd", startdeliverydate);
            conditionList.add(" deliverydate >= startd ");
        }
        if (enddeliverydate != null) {
            // 结束日期加1天，查询小于该日期的数据
            Calendar c = Calendar.getInstance();
            c.setTime(enddeliverydate);
            c.add(Calendar.DAY_OF_MONTH, 1);
            enddeliverydate = c.getTime();

            params.put("endd", enddeliverydate);
            conditionList.add(" deliverydate < endd ");
        }

        if (queryorg != null) {
            params.put("queryorg", queryorg.getPkValue());
            conditionList.add(" stockorg = queryorg ");
        }

        if (StringUtils.isNotEmpty(querydeliverytype)) {
            params.put("querydeliverytype", querydeliverytype);
            conditionList.add(" deliverytype = querydeliverytype ");
        }

        String condition = String.join(" and ", conditionList);
        // params and conditionList always grow together, so the filter is skipped exactly when
        // there is no condition to join.
        if (!params.isEmpty()) {
            dataSet = dataSet.filter(condition, params);
        }

        dataSet.addNullField("deliverydateshow");//日期显示字段

        //进行日期分组
        MapFunction transformFunction = null;
        // The yyyy-MM-dd format serves day grouping and any grouptype that matches no branch.
        String deliverydateshow = "TO_CHAR(deliverydate,\"yyyy-MM-dd\") as deliverydateshow";
        if ("0".equals(grouptype)) {
            transformFunction = new DayTransformMapFunctionByAlgo(dataSet.getRowMeta(), "deliverydate");
        } else if ("1".equals(grouptype)) {
            transformFunction = new WeekTransformMapFunctionByAlgo(dataSet.getRowMeta(), "deliverydate", "Mon");
            // The week label spans seven days from the mapped deliverydate, shown as "D~D+6" for a
            // mapped date D. A null date shows an empty string.
            deliverydateshow = "Case  When deliverydate is null then '' else concat(TO_CHAR(deliverydate,'yyyy-MM-dd'),'~',TO_CHAR(DATEADD('Day',6,deliverydate),'yyyy-MM-dd')) end  as deliverydateshow ";
        } else if ("2".equals(grouptype)) {
            transformFunction = new MonthTransformMapFunctionByAlgo(dataSet.getRowMeta(), "deliverydate");
            deliverydateshow = "TO_CHAR(deliverydate,'yyyy-MM') as deliverydateshow";
        }
        if (transformFunction != null) {
            // Rewriting deliverydate before grouping makes rows in the same day, week or month
            // share one value, so the groupBy below merges them.
            dataSet = dataSet.map(transformFunction);
        }

        // Every output column except qty is a group key. Rows that differ in any key stay apart,
        // for example the same material and week with two rundate values.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"deliveryqueryset", "stockorg", "materiel", "deliverytype", "deliverydate", "rundate", "unit","billtype"});
        // Quantities of the merged rows are added, so rows with qty 5 and 3 in one group give 8.
        groupbyDataSet = groupbyDataSet.sum("qty");
        dataSet = groupbyDataSet.finish();

        // The three branches differ only in the deliverydateshow expression chosen above. Without
        // a matching grouptype, the grouped set is returned with no display column.
        if("0".equals(grouptype)) { //按天分组
            dataSet = dataSet.select(new String[]{"deliveryqueryset", "stockorg", "materiel", "deliverytype", "deliverydate", "rundate", "unit","billtype", "qty", deliverydateshow});
        }else if ("1".equals(grouptype)) { //按周
            dataSet = dataSet.select(new String[]{"deliveryqueryset", "stockorg", "materiel", "deliverytype", "deliverydate", "rundate", "unit","billtype", "qty", deliverydateshow});
        }else if ("2".equals(grouptype)) { //按月
            dataSet = dataSet.select(new String[]{"deliveryqueryset", "stockorg", "materiel", "deliverytype", "deliverydate", "rundate", "unit","billtype", "qty", deliverydateshow});
        }
        return dataSet;
    }

    public Object getSelectedObj() {
        return super.getSelectedObj();
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // The flag comes from query on this same thread. For current results the rundate column is
        // dropped.
        Boolean iscur = isCurThreadLocal.get();
        if (iscur) {
            columns.removeIf(p -> p instanceof ReportColumn && "rundate".equals(((ReportColumn) p).getFieldKey()));
        }
        // Removing the flag keeps a reused thread from carrying it into the next report.
        isCurThreadLocal.remove();
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return super.getQueryParam();
    }

    public void setProgress(int percent) {
        super.setProgress(percent);
    }
}
