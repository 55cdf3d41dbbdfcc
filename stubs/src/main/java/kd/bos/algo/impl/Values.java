// Replacement for the host platform's data-set engine: value conversion, comparison and keys for in-memory rows.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataType;

public final class Values {

    private Values() {
    }

    /** The column type that fits a Java value (AnyType for null or unknown values). */
    public static DataType typeOf(Object v) {
        if (v instanceof String) {
            return DataType.StringType;
        }
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float || v instanceof java.math.BigInteger) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof Timestamp) {
            return DataType.TimestampType;
        }
        if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.AnyType;
    }

    /**
     * Converts a value to a column type where that can be done without loss; a value that does
     * not convert (e.g. "abc" for a Long column) is kept as it is.
     */
    public static Object coerce(Object v, DataType t) {
        if (v == null || t == null || t == DataType.AnyType) {
            return v;
        }
        if (t == DataType.StringType) {
            if (v instanceof String || v instanceof Date) {
                return v;
            }
            if (v instanceof BigDecimal) {
                return ((BigDecimal) v).toPlainString();
            }
            if (v instanceof Number || v instanceof Boolean || v instanceof Character) {
                return String.valueOf(v);
            }
            if (v instanceof java.sql.Clob) {
                try {
                    java.sql.Clob c = (java.sql.Clob) v;
                    return c.getSubString(1, (int) c.length());
                } catch (java.sql.SQLException e) {
                    return v;
                }
            }
            return v;
        }
        if (t == DataType.LongType || t == DataType.IntegerType || t == DataType.BigDecimalType) {
            BigDecimal d = toDecimal(v);
            if (d == null) {
                if (v instanceof String && ((String) v).trim().isEmpty()) {
                    return null;
                }
                return v;
            }
            if (t == DataType.BigDecimalType) {
                return d;
            }
            try {
                return t == DataType.LongType ? (Object) d.longValueExact() : (Object) d.intValueExact();
            } catch (ArithmeticException e) {
                return v;
            }
        }
        if (t == DataType.BooleanType) {
            if (v instanceof Boolean) {
                return v;
            }
            String s = String.valueOf(v).trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
                return Boolean.FALSE;
            }
            return v;
        }
        if (t == DataType.DateType || t == DataType.TimestampType) {
            Date d = toDate(v);
            if (d == null) {
                return v instanceof String && ((String) v).trim().isEmpty() ? null : v;
            }
            if (t == DataType.TimestampType && !(d instanceof Timestamp)) {
                return new Timestamp(d.getTime());
            }
            return d;
        }
        return v;
    }

    /** A number for a Number or a numeric string, otherwise null. */
    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) v);
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            return BigDecimal.valueOf(d);
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty() || !s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
                return null;
            }
            return new BigDecimal(s);
        }
        return null;
    }

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    /** A date for a Date, a java.time value or a date string, otherwise null. */
    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.OffsetDateTime) {
            return Timestamp.from(((java.time.OffsetDateTime) v).toInstant());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            int dot = s.length() > 20 ? s.indexOf('.', 19) : -1;
            if (dot == 19) {
                // a fraction of a second: exactly three digits for the SSS pattern
                String frac = (s.substring(20) + "000").substring(0, 3);
                s = s.substring(0, 20) + frac;
            }
            for (String p : DATE_PATTERNS) {
                if (s.length() != p.length()) {
                    continue;
                }
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                try {
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /** Text of a value as Row.getString gives it. */
    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            long ms = ((Date) v).getTime();
            String p = ms % 1000 != 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
            return new SimpleDateFormat(p).format((Date) v);
        }
        return String.valueOf(v);
    }

    /**
     * A key for equality (joins, distinct, group by): numbers compare by value whatever their Java
     * type, and a string that is a plain integer ("5", not "05") matches that number; dates compare
     * by instant. Two different strings never share a key.
     */
    public static Object key(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            String s = (String) v;
            return plainInteger(s) ? "#" + s : "$" + s;
        }
        if (v instanceof Date) {
            return "@" + ((Date) v).getTime();
        }
        BigDecimal d = toDecimal(v);
        if (d != null) {
            return "#" + (d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString());
        }
        return "$" + v;
    }

    /** True for "0", "12", "-5"; false for "05", "1.0", "", "+1". */
    private static boolean plainInteger(String s) {
        int n = s.length();
        int i = n > 0 && s.charAt(0) == '-' ? 1 : 0;
        if (i >= n) {
            return false;
        }
        if (s.charAt(i) == '0') {
            return n - i == 1 && i == 0;
        }
        for (int j = i; j < n; j++) {
            char c = s.charAt(j);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** Null-safe equality with the same rules as key(); null equals nothing (SQL). */
    public static Boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        Integer c = compareOrNull(a, b);
        if (c != null) {
            return c == 0;
        }
        return key(a).equals(key(b));
    }

    /** Comparison for <, >, ...: numbers by value, dates by instant, otherwise as text; null if either is null. */
    public static Integer compareOrNull(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return Long.compare(da.getTime(), db.getTime());
            }
        }
        boolean aNum = a instanceof Number || a instanceof Boolean;
        boolean bNum = b instanceof Number || b instanceof Boolean;
        if (aNum || bNum) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return toText(a).compareTo(toText(b));
    }

    /** Sort order: nulls first, then as compareOrNull. */
    public static int compareForSort(Object a, Object b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return compareOrNull(a, b);
    }
}
