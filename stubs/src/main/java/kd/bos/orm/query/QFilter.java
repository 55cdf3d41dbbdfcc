// Replacement for the host platform's query filter: a condition on an entity property path, combined with AND/OR, turned into a parameterised WHERE.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * property cp value, followed by nested filters joined with AND/OR. The chain is read left to
 * right: a.and(b).or(c) means ((a AND b) OR c).
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    /** One AND/OR step of a filter chain. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;

        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        /** "AND" or "OR". */
        public String getOp() {
            return op;
        }

        @Override
        public String toString() {
            return " " + op + " " + filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> all = new ArrayList<>(nests);
        if (includeChildren) {
            for (QFilterNest n : nests) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** The filter as a data-set expression, e.g. "(name like '%a%' OR number = 'b')". */
    public String tryConvertToAlgoExpression() {
        String op = cp == null ? "=" : cp.toLowerCase();
        String s;
        switch (op) {
            case "in":
            case "not in": {
                List<Object> values = new ArrayList<>();
                if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else if (value instanceof Object[]) {
                    for (Object x : (Object[]) value) {
                        values.add(x);
                    }
                } else {
                    values.add(value);
                }
                if (values.isEmpty()) {
                    s = "in".equals(op) ? "1 = 0" : "1 = 1";
                } else {
                    StringBuilder sb = new StringBuilder(property).append("in".equals(op) ? " in (" : " not in (");
                    for (int i = 0; i < values.size(); i++) {
                        sb.append(i == 0 ? "" : ",").append(literal(values.get(i)));
                    }
                    s = sb.append(')').toString();
                }
                break;
            }
            case "ftlike":
                s = property + " like " + literal("%" + value + "%");
                break;
            case "is null":
            case "is not null":
                s = property + " " + op;
                break;
            default:
                if (value == null && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
                    s = property + ("=".equals(op) ? " is null" : " is not null");
                } else {
                    s = property + " " + op + " " + literal(value);
                }
        }
        for (QFilterNest n : nests) {
            s = "(" + s + " " + n.op + " " + n.filter.tryConvertToAlgoExpression() + ")";
        }
        return s;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "true" : "false";
        }
        if (v instanceof java.util.Date) {
            return "'" + new java.sql.Timestamp(((java.util.Date) v).getTime()) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        Object v = value;
        if (v instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object x : (Object[]) v) {
                list.add(x);
            }
            v = list;
        }
        if (v instanceof Collection) {
            JSONArray arr = new JSONArray();
            JSONArray types = new JSONArray();
            for (Object x : (Collection<?>) v) {
                arr.add(x);
                types.add(x == null ? "" : x.getClass().getSimpleName());
            }
            o.put("v", arr);
            o.put("vt", "list");
            o.put("et", types);
        } else {
            o.put("v", v == null ? null : v.toString());
            o.put("vt", v == null ? "" : v.getClass().getSimpleName());
        }
        if (!nests.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (QFilterNest n : nests) {
                JSONObject no = new JSONObject();
                no.put("op", n.op);
                no.put("f", n.filter.toJson());
                arr.add(no);
            }
            o.put("nests", arr);
        }
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        String vt = o.getString("vt");
        Object v;
        if ("list".equals(vt)) {
            JSONArray arr = o.getJSONArray("v");
            JSONArray types = o.getJSONArray("et");
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                list.add(typed(arr.get(i) == null ? null : arr.get(i).toString(),
                        types == null ? "" : types.getString(i)));
            }
            v = list;
        } else {
            v = typed(o.getString("v"), vt);
        }
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
        JSONArray nests = o.getJSONArray("nests");
        if (nests != null) {
            for (int i = 0; i < nests.size(); i++) {
                JSONObject no = nests.getJSONObject(i);
                QFilter nf = fromJson(no.getJSONObject("f"));
                if ("OR".equals(no.getString("op"))) {
                    f.or(nf);
                } else {
                    f.and(nf);
                }
            }
        }
        return f;
    }

    private static Object typed(String s, String type) {
        if (s == null) {
            return null;
        }
        switch (type == null ? "" : type) {
            case "Long":
                return Long.valueOf(s);
            case "Integer":
                return Integer.valueOf(s);
            case "Short":
                return Short.valueOf(s);
            case "Boolean":
                return Boolean.valueOf(s);
            case "BigDecimal":
                return new java.math.BigDecimal(s);
            case "Double":
                return Double.valueOf(s);
            default:
                return s;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ');
        if (value instanceof String) {
            sb.append('\'').append(value).append('\'');
        } else if (value instanceof Collection) {
            sb.append('(').append(value).append(')');
        } else {
            sb.append(value);
        }
        for (QFilterNest n : nests) {
            sb.insert(0, '(');
            sb.append(n).append(')');
        }
        return sb.toString();
    }
}
