// Stand-in for the host platform's expression evaluator over DataSet rows (select, filter, addField, groupBy, executeSql).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/** A parsed expression. Names resolve case-insensitively against a RowMeta, or through a lookup function. */
public final class Expr {
    private final String text;
    private final Node root;

    private Expr(String text, Node root) {
        this.text = text;
        this.root = root;
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Node n = p.expr();
        if (p.peek().kind != 'E')
            throw new IllegalArgumentException("Unexpected '" + p.peek().text + "' in expression: " + text);
        return new Expr(text.trim(), n);
    }

    public Object eval(RowMeta meta, Object[] row) {
        return root.eval(new Ctx(meta, row, null, null));
    }

    /** Evaluates with names resolved by the given function (e.g. dotted query paths). */
    public Object eval(Function<String, Object> lookup) {
        return root.eval(new Ctx(null, null, null, lookup));
    }

    /** Evaluates over a group of rows: aggregates run over all of them, plain columns read the first. */
    public Object evalGroup(RowMeta meta, List<Object[]> rows) {
        return root.eval(new Ctx(meta, rows.isEmpty() ? new Object[meta.getFieldCount()] : rows.get(0), rows, null));
    }

    public boolean test(RowMeta meta, Object[] row) {
        return Boolean.TRUE.equals(Vals.toBoolean(eval(meta, row)));
    }

    /** The result type against the given columns; fails when a referenced column is missing. */
    public DataType type(RowMeta meta) {
        return root.type(meta);
    }

    /** Column names the expression reads, in order of appearance. */
    public List<String> names() {
        Set<String> s = new LinkedHashSet<>();
        root.names(s);
        return new ArrayList<>(s);
    }

    /** The column name when the expression is a bare column reference, else null. */
    public String columnName() {
        return root instanceof Col ? ((Col) root).name : null;
    }

    public boolean hasAggregate() {
        return root.agg();
    }

    public String toString() {
        return text;
    }

    /** Splits a list at top-level commas (outside quotes and parentheses). */
    public static List<String> splitList(String list) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        boolean q = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'')
                q = !q;
            else if (!q && c == '(')
                depth++;
            else if (!q && c == ')')
                depth--;
            else if (!q && depth == 0 && c == ',') {
                out.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = list.substring(start).trim();
        if (!last.isEmpty() || !out.isEmpty())
            out.add(last);
        return out;
    }

    /** Splits a select item into {expression, alias}; alias is null when none ("a as b", "a b"). */
    public static String[] splitAlias(String item) {
        String s = item.trim();
        List<Tok> toks = new Lexer(s).all();
        int n = toks.size() - 1;
        if (n >= 2 && toks.get(n - 1).kind == 'I' && !isKeyword(toks.get(n - 1).text)) {
            Tok a = toks.get(n - 1), before = toks.get(n - 2);
            if (before.kind == 'I' && before.text.equalsIgnoreCase("as"))
                return new String[]{s.substring(0, before.pos).trim(), a.text};
            if (endsOperand(before))
                return new String[]{s.substring(0, a.pos).trim(), a.text};
        }
        return new String[]{s, null};
    }

    private static boolean endsOperand(Tok t) {
        if (t.kind == 'N' || t.kind == 'S' || t.kind == ')')
            return true;
        if (t.kind != 'I')
            return false;
        String k = t.text.toLowerCase(Locale.ROOT);
        return !isKeyword(k) || k.equals("end") || k.equals("null") || k.equals("true") || k.equals("false");
    }

    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "null", "in", "case", "when",
            "then", "else", "end", "true", "false", "as", "distinct");

    private static boolean isKeyword(String s) {
        return KEYWORDS.contains(s.toLowerCase(Locale.ROOT));
    }

    // ---- lexer ----
    private static final class Tok {
        final char kind; // N number, S string, I identifier, O operator, ( ) , E end
        final String text;
        final Object value;
        final int pos;

        Tok(char kind, String text, Object value, int pos) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }

        boolean is(String kw) {
            return kind == 'I' && text.equalsIgnoreCase(kw);
        }

        boolean op(String o) {
            return kind == 'O' && text.equals(o);
        }
    }

    private static final class Lexer {
        final String s;
        int i;

        Lexer(String s) {
            this.s = s;
        }

        List<Tok> all() {
            List<Tok> out = new ArrayList<>();
            Tok t;
            do {
                out.add(t = next());
            } while (t.kind != 'E');
            return out;
        }

        Tok next() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
            if (i >= s.length())
                return new Tok('E', "<end>", null, i);
            int st = i;
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= s.length())
                        throw new IllegalArgumentException("Unclosed string in expression: " + s);
                    char d = s.charAt(i++);
                    if (d == c) {
                        if (i < s.length() && s.charAt(i) == c) {
                            sb.append(c);
                            i++;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                }
                return new Tok('S', s.substring(st, i), sb.toString(), st);
            }
            if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                while (i < s.length() && Character.isDigit(s.charAt(i)))
                    i++;
                boolean dec = false;
                if (i < s.length() && s.charAt(i) == '.') {
                    dec = true;
                    i++;
                    while (i < s.length() && Character.isDigit(s.charAt(i)))
                        i++;
                }
                if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E') && i + 1 < s.length()
                        && (Character.isDigit(s.charAt(i + 1)) || ((s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+') && i + 2 < s.length() && Character.isDigit(s.charAt(i + 2))))) {
                    dec = true;
                    i += 2;
                    while (i < s.length() && Character.isDigit(s.charAt(i)))
                        i++;
                }
                String num = s.substring(st, i);
                Object v;
                char suf = i < s.length() ? Character.toUpperCase(s.charAt(i)) : ' ';
                if (suf == 'L' && !dec) {
                    i++;
                    v = Long.parseLong(num);
                } else if (suf == 'D' || suf == 'F') {
                    i++;
                    v = new BigDecimal(num);
                } else if (dec)
                    v = new BigDecimal(num);
                else {
                    long l = new BigDecimal(num).longValueExact();
                    v = l == (int) l ? (Object) (int) l : (Object) l;
                }
                return new Tok('N', s.substring(st, i), v, st);
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0))
                    i++;
                return new Tok('I', s.substring(st, i), null, st);
            }
            if (c == '(' || c == ')' || c == ',') {
                i++;
                return new Tok(c, String.valueOf(c), null, st);
            }
            for (String op : new String[]{"==", "!=", "<>", "<=", ">=", "||", "&&", "=", "<", ">", "+", "-", "*", "/", "%", "!"}) {
                if (s.startsWith(op, i)) {
                    i += op.length();
                    return new Tok('O', op, null, st);
                }
            }
            throw new IllegalArgumentException("Unexpected character '" + c + "' in expression: " + s);
        }
    }

    // ---- parser ----
    private static final class Parser {
        final String src;
        final List<Tok> toks;
        int p;

        Parser(String src) {
            this.src = src;
            this.toks = new Lexer(src).all();
        }

        Tok peek() {
            return toks.get(p);
        }

        Tok take() {
            return toks.get(p++);
        }

        void expect(char kind) {
            if (take().kind != kind)
                throw new IllegalArgumentException("Expected '" + kind + "' in expression: " + src);
        }

        void expectKw(String kw) {
            if (!take().is(kw))
                throw new IllegalArgumentException("Expected '" + kw + "' in expression: " + src);
        }

        Node expr() {
            Node l = and();
            while (peek().is("or") || peek().op("||")) {
                take();
                Node a = l, b = and();
                l = new Logic(a, b, false);
            }
            return l;
        }

        Node and() {
            Node l = not();
            while (peek().is("and") || peek().op("&&")) {
                take();
                Node a = l, b = not();
                l = new Logic(a, b, true);
            }
            return l;
        }

        Node not() {
            if (peek().is("not") || peek().op("!")) {
                take();
                Node a = not();
                return new Fn("not", List.of(a), DataType.BooleanType, v -> {
                    Boolean b = Vals.toBoolean(v[0]);
                    return b == null ? null : !b;
                });
            }
            return cmp();
        }

        Node cmp() {
            Node l = add();
            Tok t = peek();
            if (t.kind == 'O' && "== != <> <= >= = < >".contains(t.text)) {
                take();
                Node r = add();
                return new Cmp(l, r, t.text);
            }
            if (t.is("is")) {
                take();
                boolean neg = false;
                if (peek().is("not")) {
                    take();
                    neg = true;
                }
                expectKw("null");
                boolean n = neg;
                return new Fn("isnull", List.of(l), DataType.BooleanType, v -> (v[0] == null) != n);
            }
            boolean neg = false;
            if (t.is("not") && toks.get(p + 1).is("in")) {
                take();
                neg = true;
                t = peek();
            }
            boolean n = neg;
            if (t.is("in")) {
                take();
                expect('(');
                List<Node> args = new ArrayList<>();
                args.add(l);
                if (peek().kind != ')') {
                    do {
                        args.add(expr());
                    } while (peek().kind == ',' && take() != null);
                }
                expect(')');
                return new Fn("in", args, DataType.BooleanType, v -> {
                    if (v[0] == null)
                        return false;
                    for (int i = 1; i < v.length; i++)
                        if (Vals.eq(v[0], v[i]))
                            return !n;
                    return n;
                });
            }
            return l;
        }

        Node add() {
            Node l = mul();
            while (peek().op("+") || peek().op("-")) {
                char op = take().text.charAt(0);
                l = new Arith(op, l, mul());
            }
            return l;
        }

        Node mul() {
            Node l = unary();
            while (peek().op("*") || peek().op("/") || peek().op("%")) {
                char op = take().text.charAt(0);
                l = new Arith(op, l, unary());
            }
            return l;
        }

        Node unary() {
            if (peek().op("-")) {
                take();
                Node a = unary();
                if (a instanceof Lit)
                    return new Lit(Vals.negate(((Lit) a).v));
                return new Fn("neg", List.of(a), null, v -> Vals.negate(v[0]));
            }
            if (peek().op("+")) {
                take();
                return unary();
            }
            return primary();
        }

        Node primary() {
            Tok t = take();
            switch (t.kind) {
                case 'N':
                case 'S':
                    return new Lit(t.value);
                case '(': {
                    Node n = expr();
                    expect(')');
                    return n;
                }
                case 'I':
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected '" + t.text + "' in expression: " + src);
            }
            String k = t.text.toLowerCase(Locale.ROOT);
            if (k.equals("null"))
                return new Lit(null);
            if (k.equals("true") || k.equals("false"))
                return new Lit(Boolean.valueOf(k));
            if (k.equals("case"))
                return caseExpr();
            if (peek().kind == '(') {
                take();
                boolean distinct = false;
                if (peek().is("distinct")) {
                    take();
                    distinct = true;
                }
                List<Node> args = new ArrayList<>();
                if (peek().kind != ')') {
                    do {
                        args.add(expr());
                    } while (peek().kind == ',' && take() != null);
                }
                expect(')');
                return function(k, args, distinct);
            }
            return new Col(t.text);
        }

        Node caseExpr() {
            Node subject = null;
            if (!peek().is("when"))
                subject = expr();
            List<Node> conds = new ArrayList<>(), vals = new ArrayList<>();
            while (peek().is("when")) {
                take();
                Node c = expr();
                conds.add(subject == null ? c : new Cmp(subject, c, "="));
                expectKw("then");
                vals.add(expr());
            }
            Node other = new Lit(null);
            if (peek().is("else")) {
                take();
                other = expr();
            }
            expectKw("end");
            return new Case(conds, vals, other);
        }

        /**
         * Only sum and concat are recognized; any other call, such as count, max, min or a string
         * function, throws, whereas the platform's expression language accepts a much wider set of
         * functions.
         */
        Node function(String name, List<Node> a, boolean distinct) {
            switch (name) {
                case "sum":
                    return new Agg(name, a.get(0), distinct);
                case "concat":
                    return new Fn(name, a, DataType.StringType, v -> {
                        StringBuilder sb = new StringBuilder();
                        for (Object o : v)
                            if (o != null)
                                sb.append(Vals.toStr(o));
                        return sb.toString();
                    });
                default:
                    throw new IllegalArgumentException("Unknown function " + name + " in expression: " + src);
            }
        }
    }

    // ---- nodes ----
    private static final class Ctx {
        final RowMeta meta;
        final Object[] row;
        final List<Object[]> group;
        final Function<String, Object> lookup;

        Ctx(RowMeta meta, Object[] row, List<Object[]> group, Function<String, Object> lookup) {
            this.meta = meta;
            this.row = row;
            this.group = group;
            this.lookup = lookup;
        }
    }

    private abstract static class Node {
        abstract Object eval(Ctx c);

        abstract DataType type(RowMeta m);

        List<Node> kids() {
            return Collections.emptyList();
        }

        boolean agg() {
            for (Node k : kids())
                if (k.agg())
                    return true;
            return false;
        }

        void names(Set<String> out) {
            for (Node k : kids())
                k.names(out);
        }
    }

    private static final class Lit extends Node {
        final Object v;

        Lit(Object v) {
            this.v = v;
        }

        Object eval(Ctx c) {
            return v;
        }

        DataType type(RowMeta m) {
            return Vals.typeOf(v);
        }
    }

    private static final class Col extends Node {
        final String name;
        volatile Slot slot;

        Col(String name) {
            this.name = name;
        }

        Object eval(Ctx c) {
            if (c.lookup != null)
                return c.lookup.apply(name);
            Slot s = slot;
            if (s == null || s.meta != c.meta)
                slot = s = new Slot(c.meta, c.meta.getFieldIndex(name));
            return c.row[s.idx];
        }

        DataType type(RowMeta m) {
            return m.getDataType(m.getFieldIndex(name));
        }

        void names(Set<String> out) {
            out.add(name);
        }
    }

    private static final class Slot {
        final RowMeta meta;
        final int idx;

        Slot(RowMeta meta, int idx) {
            this.meta = meta;
            this.idx = idx;
        }
    }

    private static final class Fn extends Node {
        final List<Node> args;
        final DataType t;
        final Function<Object[], Object> f;

        Fn(String name, List<Node> args, DataType t, Function<Object[], Object> f) {
            this.args = args;
            this.t = t;
            this.f = f;
        }

        Object eval(Ctx c) {
            Object[] v = new Object[args.size()];
            for (int i = 0; i < v.length; i++)
                v[i] = args.get(i).eval(c);
            return f.apply(v);
        }

        DataType type(RowMeta m) {
            DataType r = t;
            for (Node a : args) {
                DataType at = a.type(m);
                if (r == null)
                    r = at;
            }
            return r;
        }

        List<Node> kids() {
            return args;
        }
    }

    private static final class Logic extends Node {
        final Node a, b;
        final boolean and;

        Logic(Node a, Node b, boolean and) {
            this.a = a;
            this.b = b;
            this.and = and;
        }

        Object eval(Ctx c) {
            boolean x = Boolean.TRUE.equals(Vals.toBoolean(a.eval(c)));
            if (and ? !x : x)
                return x;
            return Boolean.TRUE.equals(Vals.toBoolean(b.eval(c)));
        }

        DataType type(RowMeta m) {
            a.type(m);
            b.type(m);
            return DataType.BooleanType;
        }

        List<Node> kids() {
            return List.of(a, b);
        }
    }

    private static final class Cmp extends Node {
        final Node a, b;
        final String op;

        Cmp(Node a, Node b, String op) {
            this.a = a;
            this.b = b;
            this.op = op;
        }

        Object eval(Ctx c) {
            Object x = a.eval(c), y = b.eval(c);
            switch (op) {
                case "=":
                case "==":
                    return Vals.eq(x, y);
                case "!=":
                case "<>":
                    return !Vals.eq(x, y);
                default:
                    if (x == null || y == null)
                        return false;
                    Integer r = Vals.cmp(x, y);
                    if (r == null)
                        return false;
                    switch (op) {
                        case "<": return r < 0;
                        case ">": return r > 0;
                        case "<=": return r <= 0;
                        default: return r >= 0;
                    }
            }
        }

        DataType type(RowMeta m) {
            a.type(m);
            b.type(m);
            return DataType.BooleanType;
        }

        List<Node> kids() {
            return List.of(a, b);
        }
    }

    private static final class Arith extends Node {
        final char op;
        final Node a, b;

        Arith(char op, Node a, Node b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        Object eval(Ctx c) {
            return Vals.arith(op, a.eval(c), b.eval(c));
        }

        DataType type(RowMeta m) {
            DataType x = a.type(m), y = b.type(m);
            if (op == '+' && (x == DataType.StringType || y == DataType.StringType))
                return DataType.StringType;
            if (op == '/')
                return DataType.BigDecimalType;
            if (x == DataType.AnyType || y == DataType.AnyType)
                return DataType.AnyType;
            DataType w = Vals.wider(x, y);
            return Vals.isNumericType(w) ? w : DataType.BigDecimalType;
        }

        List<Node> kids() {
            return List.of(a, b);
        }
    }

    private static final class Case extends Node {
        final List<Node> conds, vals;
        final Node other;

        Case(List<Node> conds, List<Node> vals, Node other) {
            this.conds = conds;
            this.vals = vals;
            this.other = other;
        }

        Object eval(Ctx c) {
            for (int i = 0; i < conds.size(); i++)
                if (Boolean.TRUE.equals(Vals.toBoolean(conds.get(i).eval(c))))
                    return vals.get(i).eval(c);
            return other.eval(c);
        }

        DataType type(RowMeta m) {
            for (Node n : conds)
                n.type(m);
            DataType r = other.type(m);
            for (Node n : vals)
                r = Vals.wider(r, n.type(m));
            return r;
        }

        List<Node> kids() {
            List<Node> k = new ArrayList<>(conds);
            k.addAll(vals);
            k.add(other);
            return k;
        }
    }

    private static final class Agg extends Node {
        final String fn;
        final Node arg;
        final boolean distinct;

        Agg(String fn, Node arg, boolean distinct) {
            this.fn = fn;
            this.arg = arg;
            this.distinct = distinct;
        }

        Object eval(Ctx c) {
            if (c.group == null)
                throw new IllegalArgumentException(fn + "() is only allowed in a grouped select");
            Aggregator ag = new Aggregator(fn);
            Set<Object> seen = distinct ? new java.util.HashSet<>() : null;
            for (Object[] r : c.group) {
                Object v = arg.eval(new Ctx(c.meta, r, null, c.lookup));
                if (seen == null || v == null || seen.add(Vals.norm(v)))
                    ag.add(v, null);
            }
            return ag.result();
        }

        DataType type(RowMeta m) {
            DataType t = arg.type(m);
            return Aggregator.type(fn, t);
        }

        boolean agg() {
            return true;
        }

        List<Node> kids() {
            return List.of(arg);
        }
    }
}
