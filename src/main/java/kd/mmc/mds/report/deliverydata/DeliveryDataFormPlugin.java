/*
 * Stops the delivery data report query until a scheme is entered in the setid field, showing a tip
 * instead.
 */
package kd.mmc.mds.report.deliverydata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class DeliveryDataFormPlugin extends AbstractReportFormPlugin {
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Object setid = this.getModel().getValue("setid");
        if (setid == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入方案编码。",
                    "DeliveryDataFormPlugin_0",
                    "mmc-mds-report",
                    new Object[0]));
            // Returning false keeps the report from querying. The check reads the form model, not
            // the passed queryParam.
            return false;
        } else {
            return true;
        }
    }
}
