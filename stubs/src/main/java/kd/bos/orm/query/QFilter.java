/*
 * Stand-in for the host platform (not the platform itself): a filter on business objects, one or
 * more conditions ANDed, that the entity store of ORM evaluates.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.datatype.DateType;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    /**
     * values gives every value that a property path reaches on one object (one per entry of a
     * collection); a condition holds when one of them satisfies it.
     */
    public boolean test(Function<String, List<Object>> values) {
        for (Object[] c : conditions) {
            String cp = ((String) c[1]).trim().toLowerCase();
            boolean any = false;
            for (Object v : values.apply((String) c[0])) {
                if (v != null && c[2] != null && holds(v, cp, c[2])) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(Object v, String cp, Object value) {
        if ("in".equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(o -> o != null && DateType.compare(v, o) == 0);
        }
        int r = DateType.compare(v, value);
        switch (cp) {
            case "=":
                return r == 0;
            case ">=":
                return r >= 0;
            case "<=":
                return r <= 0;
            case ">":
                return r > 0;
            case "<":
                return r < 0;
            default:
                return r != 0;
        }
    }

    @Override
    public String toString() {
        return conditions.stream().map(c -> c[0] + " " + c[1] + " " + c[2]).collect(Collectors.joining(" and "));
    }
}
