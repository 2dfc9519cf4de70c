/* Stand-in for the host platform (not the platform itself): the filter values of a report search, taken from the filter fields at search time. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, Object> values;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterInfo(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    /** 基础资料取其主键 */
    public long getLong(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : ((Number) v).longValue();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
