/*
 * Runs the form side of a material snapshot report: it checks the query conditions before the
 * report runs, limits and resets the base-data lookups (F7) that form a product hierarchy, and
 * cuts exported data down to the selected rows. registerListener attaches this plugin to the
 * lookup controls, so beforeF7Select and afterF7Select only fire for the controls wired there.
 * beforeF7Select adds conditions to the list that the lookup dialog will show. afterF7Select
 * clears the field one level below the one just chosen. Of the lookup cases, only the
 * version-number one currently adds a condition.
 */
package kd.mmc.mds.report.fastphotoreport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * desc: 物料快照信息报表
 */
public class FastFhotoReportFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final String KEY_FASTPHOTOVER_STARTDATE = "fastphotover_startdate";
    private static final String KEY_FASTPHOTOVER_ENDDATE = "fastphotover_enddate";
    private static final String KEY_PRODUCTLINE = "productline_s";
    private static final String KEY_PRODUCTFIELD = "productfield";
    private static final String KEY_PRODUCTFAMILY = "productfamily_s";
    private static final String KEY_PRODUCTSERIES = "productseries_s";
    private static final String KEY_PRODUCTMODEL = "productmodel_s";
    private static final String KEY_MATERIAL = "material";
    private static final String KEY_REQUIRETYPE = "requiretype";
    private static final String KEY_VERNUMBER = "vernumber";
    private static final String KEY_SHOWTYPE = "showtype";
    private static final String KEY_FBASEDATAID = "fbasedataid";
    private static final String KEY_DTYPE = "dtype";
    private static final String KEY_REPORTLISTAP = "reportlistap";

    /**
     * Fields checked by validateData, in this order; at least one must hold a value. Every entry
     * except KEY_REQUIRETYPE is read as a multi-value collection, so any key added here must
     * follow that split.
     */
    private static final String[] fields = {KEY_PRODUCTLINE, KEY_PRODUCTFIELD, KEY_PRODUCTFAMILY, KEY_PRODUCTSERIES, KEY_PRODUCTMODEL, KEY_MATERIAL, KEY_VERNUMBER, KEY_REQUIRETYPE};


    /**
     * desc: 条件校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The base result is not used; the outcome depends only on the checks below.
        super.verifyQuery(queryParam);
        // 条件校验
        Object startdate = getModel().getValue(KEY_FASTPHOTOVER_STARTDATE);
        Object enddate = getModel().getValue(KEY_FASTPHOTOVER_ENDDATE);
        // The check fails only when both dates are empty, so a start date or an end date alone is
        // enough.
        if (startdate == null && enddate == null) {
            getView().showTipNotification(ResManager.loadKDString("请录入快照版本。", "FastFhotoReportFormPlugin_0", "mmc-mds-report", new Object[0]));
            return false;
        }
        Object showtype = getModel().getValue(KEY_SHOWTYPE);
        if (showtype == null) {
            getView().showTipNotification(ResManager.loadKDString("展现形式必须录入。", "FastFhotoReportFormPlugin_1", "mmc-mds-report", new Object[0]));
            return false;
        }
        boolean result = validateData();
        if (!result) {
            String errTip = ResManager.loadKDString("产品线、产品族、产品系列、产品型号、物料编码、需求类型、需求版本号至少录一个。", "FastFhotoReportFormPlugin_2", "mmc-mds-report", new Object[0]);
            getView().showTipNotification(errTip);
        }
        return result;
    }

    private boolean validateData() {
        // Returns true at the first field that has a value. For example, if only the requirement
        // type is set, the seven collection checks find nothing and the eighth entry returns true.
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            if (KEY_REQUIRETYPE.equals(field)) {
                // 获取需求类型
                DynamicObject requiretype = (DynamicObject) getModel().getValue(field);
                if (requiretype != null) {
                    return true;
                }
            } else {
                // The cast expects a multi-select base-data field; a value of any other type would
                // throw ClassCastException here.
                DynamicObjectCollection fieldCollection = (DynamicObjectCollection) getModel().getValue(field);
                if ((fieldCollection != null) && (!fieldCollection.isEmpty())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        if (model == null) {
            return;
        }
        // The cast assumes the lookup opens a list form, whose filter parameter carries the
        // QFilter list.
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // Conditions are collected separately and merged into this live list only when it exists
        // and something was added, so the dialog's own filters stay untouched otherwise.
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        List<QFilter> qFilterList = new ArrayList<>(16);
        // The lookup field that is opening decides which field above it in the hierarchy limits
        // the choices.
        String name = e.getProperty().getName();
        switch (name) {
            // 当选择产品线后，产品领域字段进行过滤产品领域
            case KEY_PRODUCTFIELD:
                DynamicObjectCollection productlines = (DynamicObjectCollection) model.getValue(KEY_PRODUCTLINE);
                // 定制过滤
                QFilter qFilterLine = getQFilter(productlines);
                if (qFilterLine != null) {
                    qFilterList.add(qFilterLine);
                }
                break;

            // 产品领域-产品族
            case KEY_PRODUCTFAMILY:
                DynamicObjectCollection productfields = (DynamicObjectCollection) model.getValue(KEY_PRODUCTFIELD);
                // 定制过滤
                QFilter qFilterFields = getQFilter(productfields);
                if (qFilterFields != null) {
                    qFilterList.add(qFilterFields);
                }
                break;

            // 产品族-产品系列
            case KEY_PRODUCTSERIES:
                DynamicObjectCollection productfamilys = (DynamicObjectCollection) model.getValue(KEY_PRODUCTFAMILY);
                // 定制过滤
                QFilter qFilterFamilys = getQFilter(productfamilys);
                if (qFilterFamilys != null) {
                    qFilterList.add(qFilterFamilys);
                }
                break;

            case KEY_VERNUMBER:
                // 需求版本号-通过分录需求类型dtype字段过滤 分类id
                DynamicObject requiretype = (DynamicObject) model.getValue(KEY_REQUIRETYPE);
                if (null != requiretype) {
                    // Restricts version numbers to those whose dtype equals the chosen requirement
                    // type's primary key. With no requirement type chosen, the list is not
                    // filtered.
                    qFilterList.add(new QFilter(KEY_DTYPE, "=", requiretype.getPkValue()));
                }

                break;
            default:
                break;
        }
        if (qFilters != null && !qFilterList.isEmpty()) {
            qFilters.addAll(qFilterList);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Object source = e.getSource();
        // Only base-data edit controls are handled; events from any other source are ignored.
        if (source instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) source;
            String key = basedataEdit.getFieldKey();
            // Choosing a parent clears its direct child, so the child cannot keep a value that no
            // longer matches the new parent. Only the one level directly below is cleared here.
            switch (key) {
                // 产品线-产品领域 选择后清空产品领域
                case KEY_PRODUCTLINE:
                    getModel().setValue(KEY_PRODUCTFIELD, null);
                    break;
                case KEY_PRODUCTFIELD:
                    getModel().setValue(KEY_PRODUCTFAMILY, null);
                    break;
                case KEY_PRODUCTFAMILY:
                    getModel().setValue(KEY_PRODUCTSERIES, null);
                    break;
                case KEY_REQUIRETYPE:
                    getModel().setValue(KEY_VERNUMBER, null);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 过滤条件设置，当前不附加任何过滤
     */
    private QFilter getQFilter(DynamicObjectCollection dynamicObjectCollection) {
        return null;
    }

    // 界面事件注册
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Root fields (product line and requirement type) get only the after-select listener.
        // Product model and version number get only the before-select listener. The middle levels
        // get both. The null checks let the plugin run on layouts that lack a control.
        BasedataEdit productline = getView().getControl(KEY_PRODUCTLINE);
        if (null != productline) {
            productline.addAfterF7SelectListener(this);
        }
        BasedataEdit productfield = getView().getControl(KEY_PRODUCTFIELD);
        if (null != productfield) {
            productfield.addBeforeF7SelectListener(this);
            productfield.addAfterF7SelectListener(this);
        }
        BasedataEdit productfamily = getView().getControl(KEY_PRODUCTFAMILY);
        if (null != productfamily) {
            productfamily.addBeforeF7SelectListener(this);
            productfamily.addAfterF7SelectListener(this);
        }
        BasedataEdit productseries = getView().getControl(KEY_PRODUCTSERIES);
        if (null != productseries) {
            productseries.addBeforeF7SelectListener(this);
            productseries.addAfterF7SelectListener(this);
        }
        BasedataEdit productmodel = getView().getControl(KEY_PRODUCTMODEL);
        if (null != productmodel) {
            productmodel.addBeforeF7SelectListener(this);
        }
        BasedataEdit vernumber = getView().getControl(KEY_VERNUMBER);
        if (null != vernumber) {
            vernumber.addBeforeF7SelectListener(this);
        }
        BasedataEdit requiretype = getView().getControl(KEY_REQUIRETYPE);
        if (null != requiretype) {
            requiretype.addAfterF7SelectListener(this);
        }
    }

    /**
     * 导出
     *
     * @param exportColumns 导出列
     * @param data          数据
     */
    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        // Fetches the report list control to read which rows the user has selected.
        ReportList reportList = getView().getControl(KEY_REPORTLISTAP);
        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows != null && rows.length > 0) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            for (int i = 0; i < rows.length; i++) {
                int row = rows[i];
                // Selected row numbers are treated as 1-based; zero and values past the data size
                // are skipped. For example, rows {1, 3} over 5 data rows export data items 0 and
                // 2.
                if (row <= 0 || row > data.size()) {
                    continue;
                }
                row = row - 1;
                DynamicObject dynamicObject = data.get(row);
                // Rows are added in selection order, and a row listed twice would be added twice.
                dynamicObjectCollection.add(dynamicObject);
            }
            if (!dynamicObjectCollection.isEmpty()) {
                // The caller's collection is replaced in place, so only the selected rows are
                // exported. If no selected row was valid, the full data set is exported unchanged.
                data.clear();
                data.addAll(dynamicObjectCollection);
            }
        }
    }

}
