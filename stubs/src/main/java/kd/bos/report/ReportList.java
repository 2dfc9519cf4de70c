/* Stand-in for the host platform (not the platform itself): the grid of a report: its columns, its rows (one object per row, by field key) and the rows the user selected. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private int[] selectedRows = new int[0];

    public ReportList(String key) {
        super(key);
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    void show(List<AbstractReportColumn> columns, List<DynamicObject> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    void select(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public EntryState getEntryState() {
        return new EntryState(selectedRows);
    }

    /** 表格的选择状态，行号从 1 开始 */
    public static class EntryState {
        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
