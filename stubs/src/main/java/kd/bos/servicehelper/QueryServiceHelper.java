/* Stand-in for the host platform (not the platform itself): queries business objects of the ORM store. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }
}
