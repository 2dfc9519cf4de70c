package kd.mmc.mds.common.util;

import kd.bos.report.IReportView;

/**
 * 主需求计划公共工具
 */
public class MDSUtils {
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }

    /**
     * 在字段旁显示提示，提示为空时清除
     *
     * @param view 视图
     * @param fieldKey 字段标识
     * @param tip 提示
     */
    public static void filedTip(IReportView view, String fieldKey, String tip) {
        view.showFieldTip(fieldKey, isNotEmpty(tip) ? tip : null);
    }
}
