/* Stand-in for the host platform (not the platform itself): the view of a report form as its form plugin sees it. */
package kd.bos.report;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

public interface IReportView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showTipNotification(String tip);

    void showMessage(String message);

    /** 在字段旁显示提示，tip 为 null 时清除 */
    void showFieldTip(String fieldKey, String tip);

    void showForm(FormShowParameter parameter);
}
