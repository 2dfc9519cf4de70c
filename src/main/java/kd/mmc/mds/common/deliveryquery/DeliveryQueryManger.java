/*
 * Returns the delivery rows of one query scheme that belong to its newest run. queryDeliverySet
 * reads mds_deliverydata twice. The first read finds the scheme's latest rundate. The second loads
 * the scheme's rows, limited to the given materials when a set is passed, and keeps only the rows
 * whose rundate equals that latest value.
 */
package kd.mmc.mds.common.deliveryquery;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 交货查询方案的当前结果：方案最近一次运算（mds_deliverydata 中最新的 rundate）的交货数据
 */
public class DeliveryQueryManger {
    private static final String ENTITY_DELIVERYDATA = "mds_deliverydata";
    /**
     * Columns of the returned data set; rundate has to stay in this list because the final filter
     * compares it.
     */
    private static final String SELECT_FIELDS = "deliveryqueryset,stockorg,materiel,deliverytype,deliverydate,rundate,qty,unit,billtype";

    private final Object schemePk;

    private DeliveryQueryManger(Object schemePk) {
        this.schemePk = schemePk;
    }

    public static DeliveryQueryManger create(Object schemePk) {
        return new DeliveryQueryManger(schemePk);
    }

    /**
     * 查询当前结果
     *
     * @param materialIds 物料，为 null 时不限
     * @return 最近一次运算的交货数据，方案未运算时为空
     */
    public DataSet queryDeliverySet(Set<Long> materialIds) {
        String algoKey = getClass().getName();
        // Sorted by rundate descending, so the first row, if there is one, carries the newest run
        // time; a scheme with no rows leaves lastRundate null.
        DataSet runs = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DELIVERYDATA, "rundate",
                new QFilter[]{new QFilter("deliveryqueryset", "=", schemePk)}, "rundate desc");
        Date lastRundate = runs.hasNext() ? runs.next().getDate("rundate") : null;
        runs.close();

        QFilter filter = new QFilter("deliveryqueryset", "=", schemePk);
        if (materialIds != null) {
            filter.and("materiel", "in", materialIds);
        }
        // Null order means the rows come back unsorted; callers group or order them afterwards.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DELIVERYDATA, SELECT_FIELDS, new QFilter[]{filter}, null);
        Map<String, Object> params = new HashMap<>(2);
        params.put("lastrundate", lastRundate);
        // Drops the rows of older runs, e.g. with runs at 2026-03-01 08:00 and 2026-03-02 08:00
        // only the 03-02 rows stay.
        return dataSet.filter("rundate = lastrundate", params);
    }
}
