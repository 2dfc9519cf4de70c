/* Stand-in for the host platform (not the platform itself): the base of a report's form plugin; empty where the platform's default does nothing. */
package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.report.IReportView;

public class AbstractReportFormPlugin implements ClickListener {
    private IReportView view;

    /** 宿主打开表单时传入视图 */
    public void initialize(IReportView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IReportView getView() {
        return view;
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void registerListener(EventObject e) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
            NumberFormatProvider numberFormatProvider) {
    }
}
