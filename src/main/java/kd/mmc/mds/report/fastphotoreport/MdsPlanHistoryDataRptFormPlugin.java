/*
 * Drives a report filter form in which snapshot versions are picked from a history list, checked
 * before a query runs, and trimmed to the user's selected rows on export. registerListener
 * attaches a click listener to the text field, so that beforeClick runs when it is clicked.
 * beforeClick opens the list with a close callback tagged "setfastphotoverions", and
 * closedCallBack matches that same tag to write the picked keys back. The model's start and end
 * time fields feed both the list's id filter and the query check.
 */
package kd.mmc.mds.report.fastphotoreport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

public class MdsPlanHistoryDataRptFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, clicking the field would never reach beforeClick, so the picker
        // list could not open.
        TextEdit fastphotoverEdit = this.getControl("fastphotoverions");
        fastphotoverEdit.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        Object startdate = this.getModel().getValue("fastphotoversion_starttime");
        Object enddate = this.getModel().getValue("fastphotoversion_endtime");
        List<QFilter> filters = new ArrayList<>(2);
        // Filters are added only when both dates are set; otherwise the list opens with no id
        // range.
        if (startdate != null && enddate != null) {
            // The bounds assume ids begin with a yyyyMMdd day stamp and end in a three-digit
            // sequence. Appending 001 and 999 covers every sequence number from the start day
            // through the end day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String startStr = sdf.format(startdate).concat("001");
            String endStr = sdf.format(enddate).concat("999");
            // The isNumeric guard means Long.valueOf is reached only for all-digit strings. If
            // either string fails, no filter is applied.
            if (StringUtils.isNumeric(startStr) && StringUtils.isNumeric(endStr)) {
                Long start = Long.valueOf(startStr);
                Long end = Long.valueOf(endStr);
                filters.add(new QFilter("id", ">=", start));
                filters.add(new QFilter("id", "<=", end));
            }
        }

        // The filters are built on every click but used only for this field.
        if ("fastphotoverions".equals(fieldKey)) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("mds_mdsplandatahistory", true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "setfastphotoverions"));
            listShowParameter.getListFilterParameter().getQFilters().addAll(filters);
            this.getView().showForm(listShowParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("setfastphotoverions".equals(e.getActionId()) && e.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col =  (ListSelectedRowCollection)e.getReturnData();
            // A selection of more than ten rows is rejected whole, and the field keeps its
            // previous value.
            if (col.size()>10) {
                this.getView().showMessage(ResManager.loadKDString("最多可选十条数据。", "MdsPlanHistoryDataRptFormPlugin_1", "mmc-mds-report", new Object[0]));
                return;
            }
            List<String> lstids = new ArrayList<>();
            for (ListSelectedRow listSelectedRow : col) {
                lstids.add(listSelectedRow.getPrimaryKeyValue().toString());
            }
            // The field stores the primary keys as text joined by commas, in selection order.
            this.getModel().setValue("fastphotoverions", String.join(",", lstids));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        Object startdate = this.getModel().getValue("fastphotoversion_starttime");
        Object enddate = this.getModel().getValue("fastphotoversion_endtime");
        // The query is blocked only when both dates are empty; one date alone passes this check.
        if (startdate==null && enddate==null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入快照版本。", "MdsPlanHistoryDataRptFormPlugin_0", "mmc-mds-report", new Object[0]));
            return false;
        }
        // A demand version code is also required. A null or empty collection stops the query with
        // a tip.
        DynamicObjectCollection fcvrnnum = (DynamicObjectCollection)this.getModel().getValue("fcvrnnum");
        if(fcvrnnum != null && !fcvrnnum.isEmpty()) {
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请录入需求版本编码。", "MdsPlanHistoryDataRptFormPlugin_2", "mmc-mds-report", new Object[0]));
        return false;
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        //获取当前已选择的行号
        final ReportList reportList = this.getView().getControl("reportlistap");
        // The selected row numbers are treated as 1-based, so row 3 maps to data index 2. Numbers
        // that are zero or beyond the data size are skipped.
        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows != null && rows.length > 0) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            for (int i = 0; i < rows.length; i++) {
                //行号
                int row = rows[i];
                if(row > 0 && row <= data.size()) {
                    int index = row - 1;
                    DynamicObject dynamicObject = data.get(index);
                    dynamicObjectCollection.add(dynamicObject);
                }
            }
            //重置导出数据
            if(!dynamicObjectCollection.isEmpty()){
                data.clear();
                data.addAll(dynamicObjectCollection);
            }
        }
    }
}
