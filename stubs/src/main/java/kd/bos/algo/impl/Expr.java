// Replacement for the host platform's data-set engine: parses and evaluates the expressions used in filters, added fields and executeSql.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * Expression syntax (keywords in any case):
 * <pre>
 *   or-expr   := and-expr { OR and-expr }
 *   and-expr  := not-expr { AND not-expr }
 *   not-expr  := NOT not-expr | predicate
 *   predicate := concat [ cmp concat | [NOT] IN ( expr, ... ) | IS [NOT] NULL
 *                        | [NOT] LIKE concat | [NOT] BETWEEN concat AND concat ]
 *   cmp       := = | == | != | &lt;&gt; | &lt; | &lt;= | &gt; | &gt;=
 *   concat    := sum { || sum }
 *   sum       := product { (+|-) product }        (+ on text joins the texts)
 *   product   := unary { (*|/|%) unary }
 *   unary     := - unary | primary
 *   primary   := 'text' | number | NULL | TRUE | FALSE | column | "column" | [column] | `column`
 *              | parameter name (from the params map) | function ( args ) | ( expr )
 *              | CASE [expr] WHEN expr THEN expr ... [ELSE expr] END
 *   functions : concat, coalesce/ifnull/isnull/nvl, upper, lower, trim, ltrim, rtrim,
 *               substring/substr, length/len, abs, round, tostring/to_char/str
 * </pre>
 * Column names may contain dots ("user.name"). Comparisons with NULL give unknown (SQL logic);
 * a filter keeps a row only when its condition is true.
 */
public final class Expr {

    /** A compiled expression. */
    public interface Node {
        Object eval(Object[] row);

        /** The column type if it is known before evaluation, otherwise AnyType. */
        DataType type();
    }

    private final List<Tok> toks;
    private int pos;
    private final RowMeta meta;
    private final Map<String, Object> params;
    private final String text;

    private Expr(String text, RowMeta meta, Map<String, Object> params) {
        this.text = text;
        this.toks = tokenize(text);
        this.meta = meta;
        this.params = params;
    }

    /** Compiles a whole expression against the columns of meta (and the named parameters, if any). */
    public static Node compile(String text, RowMeta meta, Map<String, Object> params) {
        Expr p = new Expr(text, meta, params);
        Node n = p.parseExpr();
        if (p.peek().kind != K.EOF) {
            throw p.error("unexpected '" + p.peek().text + "'");
        }
        return n;
    }

    /** True when a filter condition holds for a row. */
    public static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v);
    }

    // ------------------------------------------------------------------ select lists

    /** One item of a select list: an expression and the column name it gets. */
    public static final class SelectItem {
        public final Node node;
        public final String name;

        SelectItem(Node node, String name) {
            this.node = node;
            this.name = name;
        }
    }

    /** A parsed "select a, b as c, x||y d [from anything] [where cond] [order by ...]". */
    public static final class Select {
        public final List<SelectItem> items = new ArrayList<>();
        public Node where;
        public final List<String> orderBy = new ArrayList<>();
    }

    /** Parses a SELECT over the columns of meta; any FROM part is ignored (the data set is the table). */
    public static Select compileSelect(String sql, RowMeta meta) {
        Expr p = new Expr(sql, meta, null);
        Select s = new Select();
        p.expectWord("select");
        if (p.isWord("distinct")) {
            throw p.error("select distinct is not supported here; use distinct()");
        }
        do {
            if (p.peek().kind == K.OP && p.peek().text.equals("*")) {
                p.next();
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    s.items.add(new SelectItem(new Col(i, meta.getField(i).getDataType()), meta.getField(i).getName()));
                }
                continue;
            }
            int start = p.pos;
            Node n = p.parseExpr();
            String name;
            if (p.isWord("as")) {
                p.next();
                name = p.identifierText();
            } else if (p.peek().kind == K.ID && !p.isWord("from") && !p.isWord("where") && !p.isWord("order")) {
                name = p.identifierText();
            } else if (n instanceof Col) {
                name = meta.getField(((Col) n).index).getName();
            } else {
                name = p.sourceText(start, p.pos);
            }
            s.items.add(new SelectItem(n, name));
        } while (p.acceptOp(","));
        if (p.isWord("from")) {
            p.next();
            while (p.peek().kind != K.EOF && !p.isWord("where") && !p.isWord("order")) {
                p.next();
            }
        }
        if (p.isWord("where")) {
            p.next();
            s.where = p.parseExpr();
        }
        if (p.isWord("order")) {
            p.next();
            p.expectWord("by");
            do {
                String col = p.identifierText();
                if (p.isWord("asc") || p.isWord("desc")) {
                    col = col + " " + p.next().text;
                }
                s.orderBy.add(col);
            } while (p.acceptOp(","));
        }
        if (p.peek().kind != K.EOF) {
            throw p.error("unexpected '" + p.peek().text + "'");
        }
        return s;
    }

    // ------------------------------------------------------------------ tokens

    private enum K { ID, QID, STR, NUM, OP, EOF }

    private static final class Tok {
        final K kind;
        final String text;
        final int at;
        final int end;

        Tok(K kind, String text, int at, int end) {
            this.kind = kind;
            this.text = text;
            this.at = at;
            this.end = end;
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new IllegalArgumentException("Unclosed text literal in expression: " + s);
                    }
                    char d = s.charAt(j);
                    if (d == '\'') {
                        if (j + 1 < n && s.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                out.add(new Tok(K.STR, sb.toString(), i, j + 1));
                i = j + 1;
            } else if (c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                int j = s.indexOf(close, i + 1);
                if (j < 0) {
                    throw new IllegalArgumentException("Unclosed quoted name in expression: " + s);
                }
                out.add(new Tok(K.QID, s.substring(i + 1, j), i, j + 1));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E') && j + 1 < n
                        && (Character.isDigit(s.charAt(j + 1)) || ((s.charAt(j + 1) == '-' || s.charAt(j + 1) == '+') && j + 2 < n && Character.isDigit(s.charAt(j + 2))))) {
                    j += 2;
                    while (j < n && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                }
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                    out.add(new Tok(K.NUM, s.substring(i, j), i, j + 1));
                    i = j + 1;
                } else {
                    out.add(new Tok(K.NUM, s.substring(i, j), i, j));
                    i = j;
                }
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '@') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$'
                        || s.charAt(j) == '@' || (s.charAt(j) == '.' && j + 1 < n
                        && (Character.isLetterOrDigit(s.charAt(j + 1)) || s.charAt(j + 1) == '_')))) {
                    j++;
                }
                out.add(new Tok(K.ID, s.substring(i, j), i, j));
                i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")
                        || two.equals("||")) {
                    out.add(new Tok(K.OP, two, i, i + 2));
                    i += 2;
                } else if ("=<>+-*/%(),".indexOf(c) >= 0) {
                    out.add(new Tok(K.OP, String.valueOf(c), i, i + 1));
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected character '" + c + "' in expression: " + s);
                }
            }
        }
        out.add(new Tok(K.EOF, "", n, n));
        return out;
    }

    private Tok peek() {
        return toks.get(pos);
    }

    private Tok peek(int ahead) {
        return toks.get(Math.min(pos + ahead, toks.size() - 1));
    }

    private Tok next() {
        Tok t = toks.get(pos);
        if (t.kind != K.EOF) {
            pos++;
        }
        return t;
    }

    private boolean isWord(String w) {
        Tok t = peek();
        return t.kind == K.ID && t.text.equalsIgnoreCase(w);
    }

    private boolean isWordAt(int ahead, String w) {
        Tok t = peek(ahead);
        return t.kind == K.ID && t.text.equalsIgnoreCase(w);
    }

    private void expectWord(String w) {
        if (!isWord(w)) {
            throw error("expected " + w.toUpperCase(Locale.ROOT));
        }
        next();
    }

    private boolean acceptOp(String op) {
        Tok t = peek();
        if (t.kind == K.OP && t.text.equals(op)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectOp(String op) {
        if (!acceptOp(op)) {
            throw error("expected '" + op + "'");
        }
    }

    private String identifierText() {
        Tok t = next();
        if (t.kind != K.ID && t.kind != K.QID) {
            throw error("expected a name");
        }
        return t.text;
    }

    private String sourceText(int fromTok, int toTok) {
        return text.substring(toks.get(fromTok).at, toks.get(toTok - 1).end).trim();
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException("Bad expression (" + msg + " at position " + peek().at + "): " + text);
    }

    // ------------------------------------------------------------------ grammar

    private static final Set<String> RESERVED = new HashSet<>(java.util.Arrays.asList(
            "and", "or", "not", "in", "is", "null", "like", "between", "case", "when", "then", "else", "end",
            "true", "false", "as", "from", "where", "order", "select"));

    private Node parseExpr() {
        Node left = parseAnd();
        while (isWord("or")) {
            next();
            final Node a = left;
            final Node b = parseAnd();
            left = new Bool() {
                @Override
                public Object eval(Object[] r) {
                    Object x = a.eval(r);
                    if (Boolean.TRUE.equals(x)) {
                        return Boolean.TRUE;
                    }
                    Object y = b.eval(r);
                    if (Boolean.TRUE.equals(y)) {
                        return Boolean.TRUE;
                    }
                    return (x == null || y == null) ? null : Boolean.FALSE;
                }
            };
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseNot();
        while (isWord("and")) {
            next();
            final Node a = left;
            final Node b = parseNot();
            left = new Bool() {
                @Override
                public Object eval(Object[] r) {
                    Object x = a.eval(r);
                    if (Boolean.FALSE.equals(x)) {
                        return Boolean.FALSE;
                    }
                    Object y = b.eval(r);
                    if (Boolean.FALSE.equals(y)) {
                        return Boolean.FALSE;
                    }
                    return (x == null || y == null) ? null : Boolean.TRUE;
                }
            };
        }
        return left;
    }

    private Node parseNot() {
        if (isWord("not")) {
            next();
            final Node a = parseNot();
            return new Bool() {
                @Override
                public Object eval(Object[] r) {
                    return not(a.eval(r));
                }
            };
        }
        return parsePredicate();
    }

    private static Object not(Object v) {
        if (v == null) {
            return null;
        }
        return Boolean.TRUE.equals(v) ? Boolean.FALSE : Boolean.TRUE;
    }

    private Node parsePredicate() {
        final Node left = parseConcat();
        Tok t = peek();
        if (t.kind == K.OP && (t.text.equals("=") || t.text.equals("==") || t.text.equals("!=") || t.text.equals("<>")
                || t.text.equals("<") || t.text.equals("<=") || t.text.equals(">") || t.text.equals(">="))) {
            next();
            final String op = t.text;
            final Node right = parseConcat();
            return new Bool() {
                @Override
                public Object eval(Object[] r) {
                    return compare(op, left.eval(r), right.eval(r));
                }
            };
        }
        boolean negate = false;
        if (isWord("not") && (isWordAt(1, "in") || isWordAt(1, "like") || isWordAt(1, "between"))) {
            next();
            negate = true;
        }
        final boolean neg = negate;
        if (isWord("in")) {
            next();
            expectOp("(");
            final List<Node> list = new ArrayList<>();
            if (!acceptOp(")")) {
                do {
                    list.add(parseExpr());
                } while (acceptOp(","));
                expectOp(")");
            }
            return new Bool() {
                @Override
                public Object eval(Object[] r) {
                    Object v = left.eval(r);
                    if (v == null) {
                        return null;
                    }
                    boolean sawNull = false;
                    for (Node n : list) {
                        Boolean eq = Values.equal(v, n.eval(r));
                        if (eq == null) {
                            sawNull = true;
                        } else if (eq) {
                            return neg ? Boolean.FALSE : Boolean.TRUE;
                        }
                    }
                    if (sawNull) {
                        return null;
                    }
                    return neg ? Boolean.TRUE : Boolean.FALSE;
                }
            };
        }
        if (isWord("like")) {
            next();
            final Node pat = parseConcat();
            return new Bool() {
                @Override
                public Object eval(Object[] r) {
                    Object v = left.eval(r);
                    Object p = pat.eval(r);
                    if (v == null || p == null) {
                        return null;
                    }
                    boolean m = likeToRegex(Values.toText(p)).matcher(Values.toText(v)).matches();
                    return m != neg;
                }
            };
        }
        if (isWord("between")) {
            next();
            final Node lo = parseConcat();
            expectWord("and");
            final Node hi = parseConcat();
            return new Bool() {
                @Override
                public Object eval(Object[] r) {
                    Object v = left.eval(r);
                    Object a = compare(">=", v, lo.eval(r));
                    Object b = compare("<=", v, hi.eval(r));
                    Object both;
                    if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) {
                        both = Boolean.FALSE;
                    } else if (a == null || b == null) {
                        both = null;
                    } else {
                        both = Boolean.TRUE;
                    }
                    return neg ? not(both) : both;
                }
            };
        }
        if (neg) {
            throw error("expected IN, LIKE or BETWEEN after NOT");
        }
        if (isWord("is")) {
            next();
            boolean isNot = false;
            if (isWord("not")) {
                next();
                isNot = true;
            }
            expectWord("null");
            final boolean wantNull = !isNot;
            return new Bool() {
                @Override
                public Object eval(Object[] r) {
                    return (left.eval(r) == null) == wantNull;
                }
            };
        }
        return left;
    }

    private static Object compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op.equals("=") || op.equals("==")) {
            return Values.equal(a, b);
        }
        if (op.equals("!=") || op.equals("<>")) {
            return not(Values.equal(a, b));
        }
        int c = Values.compareOrNull(a, b);
        switch (op) {
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }

    private static final Map<String, Pattern> LIKE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private static Pattern likeToRegex(String like) {
        return LIKE_CACHE.computeIfAbsent(like, k -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < k.length(); i++) {
                char c = k.charAt(i);
                if (c == '%') {
                    sb.append(".*");
                } else if (c == '_') {
                    sb.append('.');
                } else {
                    sb.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(sb.toString(), Pattern.DOTALL);
        });
    }

    private Node parseConcat() {
        Node left = parseSum();
        while (peek().kind == K.OP && peek().text.equals("||")) {
            next();
            final Node a = left;
            final Node b = parseSum();
            left = new Any(DataType.StringType) {
                @Override
                public Object eval(Object[] r) {
                    Object x = a.eval(r);
                    Object y = b.eval(r);
                    if (x == null || y == null) {
                        return null;
                    }
                    return Values.toText(x) + Values.toText(y);
                }
            };
        }
        return left;
    }

    private Node parseSum() {
        Node left = parseProduct();
        while (peek().kind == K.OP && (peek().text.equals("+") || peek().text.equals("-"))) {
            final String op = next().text;
            final Node a = left;
            final Node b = parseProduct();
            left = new Any(DataType.AnyType) {
                @Override
                public Object eval(Object[] r) {
                    return arith(op, a.eval(r), b.eval(r));
                }
            };
        }
        return left;
    }

    private Node parseProduct() {
        Node left = parseUnary();
        while (peek().kind == K.OP && (peek().text.equals("*") || peek().text.equals("/") || peek().text.equals("%"))) {
            final String op = next().text;
            final Node a = left;
            final Node b = parseUnary();
            left = new Any(DataType.AnyType) {
                @Override
                public Object eval(Object[] r) {
                    return arith(op, a.eval(r), b.eval(r));
                }
            };
        }
        return left;
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static Object arith(String op, Object x, Object y) {
        if (x == null || y == null) {
            return null;
        }
        BigDecimal a = Values.toDecimal(x);
        BigDecimal b = Values.toDecimal(y);
        if (a == null || b == null) {
            if (op.equals("+")) {
                return Values.toText(x) + Values.toText(y);
            }
            throw new IllegalArgumentException("Cannot compute " + x + " " + op + " " + y);
        }
        if (op.equals("+") && (x instanceof String || y instanceof String)
                && !(x instanceof Number) && !(y instanceof Number)) {
            return Values.toText(x) + Values.toText(y);
        }
        BigDecimal res;
        switch (op) {
            case "+":
                res = a.add(b);
                break;
            case "-":
                res = a.subtract(b);
                break;
            case "*":
                res = a.multiply(b);
                break;
            case "%":
                res = a.remainder(b);
                break;
            default:
                if (integral(x) && integral(y)) {
                    return x instanceof Long || y instanceof Long ? (Object) (a.longValue() / b.longValue())
                            : (Object) (a.intValue() / b.intValue());
                }
                res = a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                break;
        }
        if (integral(x) && integral(y)) {
            return (x instanceof Long || y instanceof Long) ? (Object) res.longValue() : (Object) res.intValue();
        }
        return res;
    }

    private Node parseUnary() {
        if (peek().kind == K.OP && peek().text.equals("-")) {
            next();
            final Node a = parseUnary();
            return new Any(DataType.AnyType) {
                @Override
                public Object eval(Object[] r) {
                    Object v = a.eval(r);
                    if (v == null) {
                        return null;
                    }
                    if (v instanceof Long) {
                        return -((Long) v);
                    }
                    if (v instanceof Integer) {
                        return -((Integer) v);
                    }
                    BigDecimal d = Values.toDecimal(v);
                    if (d == null) {
                        throw new IllegalArgumentException("Cannot negate " + v);
                    }
                    return d.negate();
                }
            };
        }
        if (peek().kind == K.OP && peek().text.equals("+")) {
            next();
            return parseUnary();
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        Tok t = next();
        switch (t.kind) {
            case STR:
                return new Const(t.text);
            case NUM: {
                String s = t.text;
                Object v;
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                    java.math.BigInteger d = new java.math.BigInteger(s);
                    v = d.bitLength() < 32 ? (Object) d.intValue() : d.bitLength() < 64 ? (Object) d.longValue() : (Object) new BigDecimal(d);
                } else {
                    v = new BigDecimal(s);
                }
                return new Const(v);
            }
            case QID:
                return column(t.text);
            case OP:
                if (t.text.equals("(")) {
                    Node n = parseExpr();
                    expectOp(")");
                    return n;
                }
                pos--;
                throw error("unexpected '" + t.text + "'");
            case ID: {
                String w = t.text.toLowerCase(Locale.ROOT);
                if (w.equals("null")) {
                    return new Const(null);
                }
                if (w.equals("true")) {
                    return new Const(Boolean.TRUE);
                }
                if (w.equals("false")) {
                    return new Const(Boolean.FALSE);
                }
                if (w.equals("case")) {
                    return parseCase();
                }
                if (peek().kind == K.OP && peek().text.equals("(") && !RESERVED.contains(w)) {
                    next();
                    List<Node> args = new ArrayList<>();
                    if (!acceptOp(")")) {
                        do {
                            args.add(parseExpr());
                        } while (acceptOp(","));
                        expectOp(")");
                    }
                    return function(w, args);
                }
                if (RESERVED.contains(w)) {
                    pos--;
                    throw error("unexpected " + t.text.toUpperCase(Locale.ROOT));
                }
                return column(t.text);
            }
            default:
                pos--;
                throw error("unexpected end");
        }
    }

    private Node column(String name) {
        int idx = meta == null ? -1 : meta.getFieldIndex(name);
        if (idx >= 0) {
            return new Col(idx, meta.getField(idx).getDataType());
        }
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return new Const(e.getValue());
                }
            }
        }
        throw new IllegalArgumentException("Unknown field '" + name + "' in expression: " + text
                + (meta == null ? "" : " (fields: " + meta + ")"));
    }

    private Node parseCase() {
        final Node subject = isWord("when") ? null : parseExpr();
        final List<Node> conds = new ArrayList<>();
        final List<Node> results = new ArrayList<>();
        while (isWord("when")) {
            next();
            conds.add(parseExpr());
            expectWord("then");
            results.add(parseExpr());
        }
        if (conds.isEmpty()) {
            throw error("CASE without WHEN");
        }
        Node elseNode = null;
        if (isWord("else")) {
            next();
            elseNode = parseExpr();
        }
        expectWord("end");
        final Node otherwise = elseNode;
        DataType t = DataType.AnyType;
        for (Node n : results) {
            if (n.type() != DataType.AnyType) {
                t = n.type();
                break;
            }
        }
        return new Any(t) {
            @Override
            public Object eval(Object[] r) {
                Object s = subject == null ? null : subject.eval(r);
                for (int i = 0; i < conds.size(); i++) {
                    boolean hit = subject == null ? isTrue(conds.get(i).eval(r))
                            : Boolean.TRUE.equals(Values.equal(s, conds.get(i).eval(r)));
                    if (hit) {
                        return results.get(i).eval(r);
                    }
                }
                return otherwise == null ? null : otherwise.eval(r);
            }
        };
    }

    private Node function(final String name, final List<Node> args) {
        switch (name) {
            case "concat":
                return new Any(DataType.StringType) {
                    @Override
                    public Object eval(Object[] r) {
                        StringBuilder sb = new StringBuilder();
                        for (Node a : args) {
                            Object v = a.eval(r);
                            if (v != null) {
                                sb.append(Values.toText(v));
                            }
                        }
                        return sb.toString();
                    }
                };
            case "coalesce":
            case "ifnull":
            case "isnull":
            case "nvl":
                return new Any(args.isEmpty() ? DataType.AnyType : args.get(0).type()) {
                    @Override
                    public Object eval(Object[] r) {
                        for (Node a : args) {
                            Object v = a.eval(r);
                            if (v != null) {
                                return v;
                            }
                        }
                        return null;
                    }
                };
            case "upper":
            case "lower":
            case "trim":
            case "ltrim":
            case "rtrim":
            case "tostring":
            case "to_char":
            case "str":
                checkArgs(name, args, 1);
                return new Any(DataType.StringType) {
                    @Override
                    public Object eval(Object[] r) {
                        String s = Values.toText(args.get(0).eval(r));
                        if (s == null) {
                            return null;
                        }
                        switch (name) {
                            case "upper":
                                return s.toUpperCase(Locale.ROOT);
                            case "lower":
                                return s.toLowerCase(Locale.ROOT);
                            case "trim":
                                return s.trim();
                            case "ltrim":
                                return s.replaceAll("^\\s+", "");
                            case "rtrim":
                                return s.replaceAll("\\s+$", "");
                            default:
                                return s;
                        }
                    }
                };
            case "length":
            case "len":
                checkArgs(name, args, 1);
                return new Any(DataType.IntegerType) {
                    @Override
                    public Object eval(Object[] r) {
                        String s = Values.toText(args.get(0).eval(r));
                        return s == null ? null : s.length();
                    }
                };
            case "substring":
            case "substr":
                if (args.size() != 2 && args.size() != 3) {
                    throw error(name + " takes 2 or 3 arguments");
                }
                return new Any(DataType.StringType) {
                    @Override
                    public Object eval(Object[] r) {
                        String s = Values.toText(args.get(0).eval(r));
                        BigDecimal from = Values.toDecimal(args.get(1).eval(r));
                        if (s == null || from == null) {
                            return null;
                        }
                        int b = Math.max(0, from.intValue() - 1);
                        int e = s.length();
                        if (args.size() == 3) {
                            BigDecimal len = Values.toDecimal(args.get(2).eval(r));
                            if (len == null) {
                                return null;
                            }
                            e = Math.min(s.length(), b + Math.max(0, len.intValue()));
                        }
                        return b >= s.length() ? "" : s.substring(b, Math.max(b, e));
                    }
                };
            case "abs":
                checkArgs(name, args, 1);
                return new Any(DataType.AnyType) {
                    @Override
                    public Object eval(Object[] r) {
                        Object v = args.get(0).eval(r);
                        if (v instanceof Long) {
                            return Math.abs((Long) v);
                        }
                        if (v instanceof Integer) {
                            return Math.abs((Integer) v);
                        }
                        BigDecimal d = Values.toDecimal(v);
                        return d == null ? null : d.abs();
                    }
                };
            case "round":
                if (args.size() != 1 && args.size() != 2) {
                    throw error("round takes 1 or 2 arguments");
                }
                return new Any(DataType.BigDecimalType) {
                    @Override
                    public Object eval(Object[] r) {
                        BigDecimal d = Values.toDecimal(args.get(0).eval(r));
                        if (d == null) {
                            return null;
                        }
                        int scale = 0;
                        if (args.size() == 2) {
                            BigDecimal s = Values.toDecimal(args.get(1).eval(r));
                            scale = s == null ? 0 : s.intValue();
                        }
                        return d.setScale(scale, RoundingMode.HALF_UP);
                    }
                };
            default:
                throw error("unknown function " + name);
        }
    }

    private void checkArgs(String name, List<Node> args, int n) {
        if (args.size() != n) {
            throw error(name + " takes " + n + " argument(s)");
        }
    }

    // ------------------------------------------------------------------ nodes

    /** A column of the row. */
    public static final class Col implements Node {
        final int index;
        private final DataType type;

        Col(int index, DataType type) {
            this.index = index;
            this.type = type;
        }

        public int index() {
            return index;
        }

        @Override
        public Object eval(Object[] row) {
            return row[index];
        }

        @Override
        public DataType type() {
            return type;
        }
    }

    /** A literal. */
    public static final class Const implements Node {
        private final Object value;

        Const(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Object[] row) {
            return value;
        }

        @Override
        public DataType type() {
            return Values.typeOf(value);
        }
    }

    private abstract static class Bool implements Node {
        @Override
        public DataType type() {
            return DataType.BooleanType;
        }
    }

    private abstract static class Any implements Node {
        private final DataType type;

        Any(DataType type) {
            this.type = type;
        }

        @Override
        public DataType type() {
            return type;
        }
    }
}
