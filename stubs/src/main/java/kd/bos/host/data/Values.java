// Replacement for the host platform's value conversion: turns JDBC and code values into the entity field types.
package kd.bos.host.data;

import java.math.BigDecimal;
import java.sql.Clob;
import java.util.Date;

public final class Values {

    private Values() {
    }

    public static Object convert(Object v, String kind) {
        if (v instanceof Clob) {
            try {
                Clob c = (Clob) v;
                v = c.getSubString(1, (int) c.length());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (v == null || kind == null) {
            return v;
        }
        switch (kind) {
            case "long":
                if (v instanceof Long) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    return s.isEmpty() ? 0L : Long.valueOf(s);
                }
                return v;
            case "int":
                if (v instanceof Integer) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue();
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    return s.isEmpty() ? 0 : Integer.valueOf(s);
                }
                if (v instanceof Boolean) {
                    return ((Boolean) v) ? 1 : 0;
                }
                return v;
            case "decimal":
                if (v instanceof BigDecimal) {
                    return v;
                }
                if (v instanceof Number || v instanceof String) {
                    String s = v.toString().trim();
                    return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
                }
                return v;
            case "boolean":
                return toBoolean(v);
            case "date":
                if (v instanceof Date) {
                    return v;
                }
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                if (v instanceof java.time.LocalDateTime) {
                    return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
                }
                if (v instanceof java.time.LocalDate) {
                    return java.sql.Date.valueOf((java.time.LocalDate) v);
                }
                return v;
            case "string":
            case "text":
            case "combo":
                if (v instanceof String) {
                    return v;
                }
                if (v instanceof Boolean) {
                    return ((Boolean) v) ? "1" : "0";
                }
                return v.toString();
            default:
                return v;
        }
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return Boolean.FALSE;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Converts an object value to what the database column stores (booleans as '0'/'1'). */
    public static Object toDb(Object v, String kind) {
        if (v == null) {
            return null;
        }
        if ("boolean".equals(kind)) {
            return toBoolean(v) ? "1" : "0";
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        return v;
    }
}
