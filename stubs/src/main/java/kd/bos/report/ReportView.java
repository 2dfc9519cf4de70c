/*
 * Stand-in for the host platform (not the platform itself): a report form opened from its view
 * (src/main/resources/views/<formId>.json). It keeps the filter fields' values, fires the form
 * plugin's events where a user's action would (typing, picking, clicking, closing a shown list,
 * searching, exporting) and shows the list plugin's grid in reportlistap.
 */
package kd.bos.report;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView implements IReportView {
    private final ViewDef def;
    private final AbstractReportFormPlugin plugin;
    private final Map<String, FieldDef> fields = new LinkedHashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final ReportList reportList = new ReportList("reportlistap");
    private final List<String> tips = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, String> fieldTips = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final IDataModel model = new Model();
    private PrintStream echo;

    private ReportView(ViewDef def) throws ReflectiveOperationException {
        this.def = def;
        for (FieldDef f : def.fields) {
            fields.put(f.key, f);
            if (f.entity != null) {
                controls.put(f.key, new BasedataEdit(f.key));
            } else if ("text".equals(f.kind)) {
                controls.put(f.key, new TextEdit(f.key));
            }
        }
        controls.put(reportList.getKey(), reportList);
        plugin = (AbstractReportFormPlugin) Class.forName(def.formPlugin).getDeclaredConstructor().newInstance();
        plugin.initialize(this);
    }

    /** 打开报表：创建表单插件并注册其监听 */
    public static ReportView open(String formId) {
        try (Reader in = new InputStreamReader(ReportView.class.getResourceAsStream("/views/" + formId + ".json"),
                StandardCharsets.UTF_8)) {
            ReportView view = new ReportView(new Gson().fromJson(in, ViewDef.class));
            view.plugin.registerListener(new EventObject(view));
            return view;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open report " + formId, e);
        }
    }

    /** 提示出现时同时打印到 echo */
    public void setEcho(PrintStream echo) {
        this.echo = echo;
    }

    private void notice(String text) {
        if (echo != null) {
            echo.println(text);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showTipNotification(String tip) {
        tips.add(tip);
        notice("tip: " + tip);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
        notice("message: " + message);
    }

    @Override
    public void showFieldTip(String fieldKey, String tip) {
        if (tip == null) {
            fieldTips.remove(fieldKey);
        } else {
            fieldTips.put(fieldKey, tip);
            notice("field tip " + fieldKey + ": " + tip);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // No form is opened here; the parameter is only recorded, and closeShownForm later plays
        // the user's choice back to its close callback.
        shownForms.add(parameter);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Map<String, String> getFieldTips() {
        return fieldTips;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public ReportList getReportList() {
        return reportList;
    }

    /** 用户录入一个过滤字段：基础资料经选择框选择（值为主键或主键列表），其余直接录入 */
    public void input(String key, Object value) {
        if (!fields.containsKey(key)) {
            throw new IllegalArgumentException("The report has no filter field " + key);
        }
        if (fields.get(key).entity == null) {
            model.setValue(key, value);
        } else {
            // A base data field is never set directly; its value goes through pick, so the
            // plugin's beforeF7Select filters decide which pks can be chosen.
            pick(key, value instanceof List ? ((List<?>) value).toArray() : value == null ? new Object[0] : new Object[]{value});
        }
    }

    /** 打开字段的选择框，触发 beforeF7Select，返回其列表参数 */
    public ListShowParameter openPicker(String key) {
        FieldDef f = fields.get(key);
        ListShowParameter parameter = new ListShowParameter(f.entity);
        BasedataEdit edit = getControl(key);
        edit.fireBeforeF7Select(new BeforeF7SelectEvent(edit, new DataEntityProperty(key), parameter));
        return parameter;
    }

    /** 列表显示的对象：满足其全部过滤条件 */
    public List<DynamicObject> list(ListShowParameter parameter) {
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        return ORM.list(parameter.getFormId(), filters);
    }

    /** 在选择框中选中所列对象里的这些主键，设值并触发 afterF7Select；一个都没有时清空字段 */
    public void pick(String key, Object... pks) {
        List<DynamicObject> chosen = chosen(openPicker(key), pks);
        Object value = null;
        if ("multi-basedata".equals(fields.get(key).kind)) {
            if (!chosen.isEmpty()) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.addAll(chosen);
                value = collection;
            }
        } else if (!chosen.isEmpty()) {
            value = chosen.get(0);
        }
        model.setValue(key, value);
        BasedataEdit edit = getControl(key);
        edit.fireAfterF7Select(new AfterF7SelectEvent(edit));
    }

    private List<DynamicObject> chosen(ListShowParameter parameter, Object[] pks) {
        List<String> wanted = Arrays.stream(pks).map(String::valueOf).collect(Collectors.toList());
        // Pks are compared as text, so 7, 7L and "7" match the same object, and pks that the
        // picker's list does not show are dropped without notice.
        return list(parameter).stream().filter(o -> wanted.contains(String.valueOf(o.getPkValue()))).collect(Collectors.toList());
    }

    /** 点击字段 */
    public void click(String key) {
        ((TextEdit) getControl(key)).fireClick();
    }

    /** 在最后显示的列表中选中这些主键并关闭，回调其插件 */
    public void closeShownForm(Object... pks) {
        // Takes the most recently shown form; with none shown this throws, as it also does when
        // that form has no close callback.
        ListShowParameter parameter = (ListShowParameter) shownForms.remove(shownForms.size() - 1);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        chosen(parameter, pks).forEach(o -> rows.add(new ListSelectedRow(o.getPkValue())));
        parameter.getCloseCallBack().getPlugin()
                .closedCallBack(new ClosedCallBackEvent(parameter.getCloseCallBack().getActionId(), rows));
    }

    /** 查询：校验通过后由新的列表插件查询数据、取列，结果显示在 reportlistap */
    public boolean search() {
        Map<String, Object> filter = new HashMap<>();
        fields.keySet().forEach(k -> filter.put(k, model.getValue(k)));
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(filter));
        // When verifyQuery returns false, the search stops before any list plugin is created and
        // the grid keeps its previous rows.
        if (!plugin.verifyQuery(param)) {
            return false;
        }
        try {
            // A new list plugin is made for each search, and both initialize and query get null as
            // their second argument.
            AbstractReportListDataPlugin listPlugin = (AbstractReportListDataPlugin) Class.forName(def.listPlugin)
                    .getDeclaredConstructor().newInstance();
            listPlugin.initialize(param, null);
            DataSet dataSet = listPlugin.query(param, null);
            List<AbstractReportColumn> columns = listPlugin.getColumns(columns(def.columns));
            List<DynamicObject> rows = new ArrayList<>();
            String[] names = dataSet == null ? new String[0] : dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet == null ? new ArrayList<Row>() : dataSet) {
                DynamicObject obj = new DynamicObject();
                for (String name : names) {
                    obj.set(name, row.get(name));
                }
                rows.add(obj);
            }
            reportList.show(columns, rows);
            return true;
        } catch (Throwable e) {
            throw new IllegalStateException("Search failed", e);
        }
    }

    /** 导出：先选中这些行（从 1 起），交 preProcessExportData 处理后返回其留下的行 */
    public DynamicObjectCollection export(int... selectedRows) {
        // Row numbers start at 1 and are only recorded in the grid's entry state; the export data
        // starts as every grid row, and what the plugin leaves in it is returned.
        reportList.select(selectedRows);
        DynamicObjectCollection data = new DynamicObjectCollection();
        data.addAll(reportList.getRows());
        plugin.preProcessExportData(reportList.getColumns(), data, new NumberFormatProvider());
        return data;
    }

    private static List<AbstractReportColumn> columns(List<ColumnDef> defs) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (ColumnDef c : defs) {
            if (c.children != null) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.setFieldKey(c.key);
                group.setCaption(new LocaleString(c.caption));
                group.getChildren().addAll(columns(c.children));
                columns.add(group);
            } else {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(c.key);
                column.setCaption(new LocaleString(c.caption));
                column.setFieldType(c.type);
                columns.add(column);
            }
        }
        return columns;
    }

    private class Model implements IDataModel {
        @Override
        public Object getValue(String key) {
            return values.containsKey(key) ? values.get(key) : fields.containsKey(key) ? fields.get(key).defaultValue : null;
        }

        @Override
        public void setValue(String key, Object value) {
            Object old = getValue(key);
            values.put(key, value);
            // Every setValue, including one from pick, fires propertyChanged with the old value,
            // which is the view's default when nothing was set yet.
            plugin.propertyChanged(new PropertyChangedArgs(new DataEntityProperty(key), new ChangeData[]{new ChangeData(old, value)}));
        }
    }

    private static class ViewDef {
        String formPlugin;
        String listPlugin;
        List<FieldDef> fields;
        List<ColumnDef> columns;
    }

    private static class FieldDef {
        String key;
        String kind;
        String entity;
        @SerializedName("default")
        Object defaultValue;
    }

    private static class ColumnDef {
        String key;
        String caption;
        String type;
        List<ColumnDef> children;
    }
}
