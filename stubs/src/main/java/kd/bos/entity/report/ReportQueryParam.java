/* Stand-in for the host platform (not the platform itself): the parameter of a report search. */
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
