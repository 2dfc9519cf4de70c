/* Stand-in for the host platform (not the platform itself): a business object, its values by property name; its pk is its id. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String name) {
        Object v = values.get(name);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : String.valueOf(v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        return v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v;
    }
}
