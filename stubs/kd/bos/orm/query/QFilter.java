// Stand-in for the host platform's query filter: a condition on a field path, with and/or-nested filters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.Query;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private String expr;
    private Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.cp = compareOp == null ? "=" : compareOp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    /** A filter written as an expression with ? placeholders ("org = ? and bookdate >= ?"). */
    public static QFilter of(String expr, Object... params) {
        QFilter f = new QFilter(null, null, null);
        f.expr = expr;
        f.params = params == null ? new Object[0] : params;
        return f;
    }

    public QFilter and(String property, String compareOp, Object value) {
        return and(new QFilter(property, compareOp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null)
            nests.add(new Object[]{"AND", other});
        return this;
    }

    public QFilter or(String property, String compareOp, Object value) {
        return or(new QFilter(property, compareOp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null)
            nests.add(new Object[]{"OR", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** SQL for this filter and its nested ones (applied left to right); paths become columns, values parameters. */
    public String toSql(Function<String, String> column, List<Object> out) {
        String s = selfSql(column, out);
        for (Object[] n : nests)
            s = "(" + s + ") " + n[0] + " (" + ((QFilter) n[1]).toSql(column, out) + ")";
        return s;
    }

    private String selfSql(Function<String, String> column, List<Object> out) {
        if (expr != null) {
            for (Object p : params)
                out.add(param(p));
            return Query.rewrite(expr, column);
        }
        String col = property.trim().matches("-?\\d+(\\.\\d+)?") ? property.trim() : column.apply(property);
        switch (cp) {
        case "is null":
            return col + " IS NULL";
        case "is not null":
            return col + " IS NOT NULL";
        case "in":
        case "not in": {
            List<Object> vals = values(value);
            if (vals.isEmpty())
                return cp.equals("in") ? "1 = 0" : "1 = 1";
            StringBuilder sb = new StringBuilder(col).append(cp.equals("in") ? " IN (" : " NOT IN (");
            for (int i = 0; i < vals.size(); i++) {
                sb.append(i == 0 ? "?" : ", ?");
                out.add(param(vals.get(i)));
            }
            return sb.append(')').toString();
        }
        case "like":
        case "not like":
            out.add(param(value));
            return col + (cp.equals("like") ? " LIKE ?" : " NOT LIKE ?");
        case "=": case "==": case "!=": case "<>": case ">": case ">=": case "<": case "<=": {
            String op = cp.equals("==") ? "=" : cp.equals("<>") ? "!=" : cp;
            if (value == null && (op.equals("=") || op.equals("!=")))
                return col + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
            if (value instanceof Collection || (value != null && value.getClass().isArray())) {
                return new QFilter(property, op.equals("=") ? "in" : "not in", value).selfSql(column, out);
            }
            out.add(param(value));
            return col + " " + op + " ?";
        }
        default:
            throw new KDBizException("Unsupported compare operator: " + cp);
        }
    }

    private static List<Object> values(Object v) {
        List<Object> l = new ArrayList<>();
        if (v instanceof Collection)
            l.addAll((Collection<?>) v);
        else if (v != null && v.getClass().isArray())
            for (int i = 0; i < Array.getLength(v); i++)
                l.add(Array.get(v, i));
        else if (v != null)
            l.add(v);
        return l;
    }

    private static Object param(Object v) {
        if (v instanceof DynamicObject)
            return ((DynamicObject) v).getPkValue();
        if (v instanceof Character || v instanceof Enum)
            return v.toString();
        return v;
    }

    @Override
    public String toString() {
        String s = expr != null ? expr + " " + java.util.Arrays.toString(params)
                : property + " " + cp + " " + (value != null && value.getClass().isArray() ? java.util.Arrays.toString((Object[]) (value instanceof Object[] ? value : new Object[]{value})) : value);
        StringBuilder sb = new StringBuilder(s);
        for (Object[] n : nests)
            sb.insert(0, "(").append(") ").append(n[0]).append(" (").append(n[1]).append(')');
        return sb.toString();
    }
}
