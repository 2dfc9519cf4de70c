/* Stand-in for the host platform (not the platform itself): the base of a report's list plugin; the host runs query and then getColumns on one instance. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;
    private Object selectedObj;
    private int progress;

    /** 宿主在查询前传入查询参数 */
    public void initialize(ReportQueryParam queryParam, Object selectedObj) {
        this.queryParam = queryParam;
        this.selectedObj = selectedObj;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public Object getSelectedObj() {
        return selectedObj;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setProgress(int percent) {
        this.progress = percent;
    }
}
