/*
 * Checks the filter of the daily production plan pending-arrangement report. A query is refused
 * unless at least one material and a dpsarrangeset definition are chosen. Each field change sets
 * or clears a field-level tip through MDSUtils.filedTip, so the user sees the problem before
 * querying.
 */
package kd.mmc.mds.report.dpsarrangeplan;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * 日生产计划待排布表 过滤列表插件
 */
public class ArrangePlanFormPlugin extends AbstractReportFormPlugin {
    private static final String KEY_MATERIEL = "materiel"; // 物料编码

    /**
     * 过滤条件验证
     * 
     * @param queryParam 过滤条件
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 物料、日生产计划待排布表定义不可为空
        boolean flag = true;
        // The material field holds a collection, so an empty selection counts as missing, just
        // like null.
        DynamicObjectCollection materiel = (DynamicObjectCollection)getModel().getValue(KEY_MATERIEL);
        if (materiel == null || materiel.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择物料。",
                "ArrangePlanFormPlugin_0", "mmc-mds-report", new Object[0]));
            flag = false;
        }
        // This check runs even when the material check has failed, so both tips can appear. flag
        // collects the overall result.
        Object dpsarrangeset = getModel().getValue("dpsarrangeset");
        if (dpsarrangeset == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择日生产计划待排布表定义。",
                "ArrangePlanFormPlugin_1", "mmc-mds-report", new Object[0]));
            flag = false;
        }
        return flag;
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IReportView rv = getView();
        String fieldName = e.getProperty().getName();
        // 获取最终改变的属性，用于校验
        ChangeData[] changeDataArr = e.getChangeSet();
        ChangeData changeData = null;
        Object newValue = null;
        // Only the first change entry is used. A null change set leaves newValue null, which
        // counts as a cleared field.
        if (changeDataArr != null) {
            changeData = changeDataArr[0];
        }
        if (changeData != null) {
            newValue = changeData.getNewValue();
        }
        this.fieldVerify(rv, newValue, fieldName);
    }

    /**
     * 校验
     * 
     * @param rv 视图
     * @param data 数值
     * @param fieldName 字段名称
     */
    private void fieldVerify(IReportView rv, Object data, String fieldName) {
        // Only the material field gets a message. For any other field, errTip stays empty.
        String errTip = "";
        if (KEY_MATERIEL.equals(fieldName)) {
            errTip = ResManager.loadKDString("请选择物料。",
                "ArrangePlanFormPlugin_0", "mmc-mds-report", new Object[0]);
        }
        // A non-null value clears the field tip by passing null. A null value shows errTip on that
        // field.
        if (data != null) {
            MDSUtils.filedTip(rv, fieldName, null);
        } else {
            MDSUtils.filedTip(rv, fieldName, errTip);
        }
    }
}
