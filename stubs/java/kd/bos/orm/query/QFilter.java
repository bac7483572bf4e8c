// Stand-in for the platform's query filter: "property cp value", with and/or nests applied left to right.
// The stand-in store evaluates it in Java (test); toString() gives its SQL text.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Models a filter as one "property cp value" condition, or a raw expression with '?' parameters,
 * plus a list of and/or nests. Both evaluation and printing fold those nests strictly left to
 * right, with no precedence of and over or: a with nests [or b, and c] is tested as (a OR b) AND
 * c. test asks the resolver for each property's value and reduces a DynamicObject to its primary
 * key. It compares numbers as BigDecimal, dates as dates and anything else as right-trimmed
 * strings, and expression filters throw there. toString renders the same structure as SQL text,
 * quoting values and wrapping each fold in parentheses, and the serialized form is Java
 * serialization encoded as Base64.
 */
public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private String expr;
    private Object[] exprParams;
    private QFilterHint hint;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter of(String expr, Object... params) {
        QFilter f = new QFilter(expr, "expr", null);
        f.expr = expr;
        f.exprParams = params;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter f) {
        nests.add(new QFilterNest(f, true));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        nests.add(new QFilterNest(f, false));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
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

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilterHint getQFilterHint() {
        return hint;
    }

    /** The nests of this filter; with deep, the nests of the nested filters too. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (deep) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    /** Parts whose conjunction equals this filter: the filter and its and-nests split apart when there is no or-nest. */
    public List<QFilter> recombine() {
        if (nests.isEmpty() || nests.stream().anyMatch(n -> !n.and)) {
            return new ArrayList<>(Collections.singletonList(this));
        }
        QFilter self = copy();
        self.nests.clear();
        List<QFilter> list = new ArrayList<>(Collections.singletonList(self));
        nests.forEach(n -> list.addAll(n.filter.recombine()));
        return list;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.expr = expr;
        c.exprParams = exprParams;
        c.hint = hint;
        nests.forEach(n -> c.nests.add(new QFilterNest(n.filter.copy(), n.and)));
        return c;
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String s) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return (QFilter) in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Evaluates the filter; the resolver gives the value of a property path. */
    public boolean test(Function<String, Object> resolver) {
        boolean r = testSelf(resolver);
        for (QFilterNest n : nests) {
            r = n.and ? r && n.filter.test(resolver) : r || n.filter.test(resolver);
        }
        return r;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if (expr != null) {
            throw new UnsupportedOperationException("Expression filter not evaluated in memory: " + expr);
        }
        Object l = property.trim().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(property.trim()) : resolver.apply(property.trim());
        Object left = l instanceof DynamicObject ? ((DynamicObject) l).getPkValue() : l;
        String op = cp.trim().toLowerCase();
        if (value instanceof QEmptyValue && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            return (left == null || left.toString().trim().isEmpty() || "0".equals(left.toString())) == op.equals("=");
        }
        if (op.equals("is null")) {
            return left == null;
        } else if (op.equals("is not null")) {
            return left != null;
        } else if (left == null) {
            return false;
        }
        switch (op) {
            case "=": case "==": return eq(left, value);
            case "!=": case "<>": return !eq(left, value);
            case ">": return cmp(left, value) > 0;
            case ">=": return cmp(left, value) >= 0;
            case "<": return cmp(left, value) < 0;
            case "<=": return cmp(left, value) <= 0;
            case "in": return values().stream().anyMatch(v -> eq(left, v));
            case "not in": return values().stream().noneMatch(v -> eq(left, v));
            case "like": return like(left, value);
            case "not like": return !like(left, value);
            case "ftlike": return like(left, "%" + value + "%");
            default: throw new UnsupportedOperationException("Compare operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static BigDecimal num(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        String s = o.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    private static boolean eq(Object a, Object b) {
        if (b == null) {
            return false;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return cmp(a, b) == 0;
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static int cmp(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if ((a instanceof Number || b instanceof Number) && num(a) != null && num(b) != null) {
            return num(a).compareTo(num(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return rtrim(a.toString()).compareTo(rtrim(String.valueOf(b)));
    }

    private static String rtrim(String s) {
        return s.replaceAll("\\s+$", "");
    }

    private static boolean like(Object a, Object pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(pattern).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(a.toString()).matches();
    }

    private static String sql(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof QEmptyValue) {
            return "''";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v);
            StringBuilder sb = new StringBuilder("(");
            c.forEach(o -> sb.append(sb.length() > 1 ? "," : "").append(sql(o)));
            return sb.append(")").toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        String s;
        if (expr != null) {
            StringBuilder sb = new StringBuilder();
            int p = 0;
            for (char c : expr.toCharArray()) {
                sb.append(c == '?' && exprParams != null && p < exprParams.length ? sql(exprParams[p++]) : String.valueOf(c));
            }
            s = sb.toString();
        } else if (cp.trim().toLowerCase().startsWith("is ")) {
            s = property + " " + cp;
        } else {
            Object v = value;
            if (cp.trim().toLowerCase().endsWith("in") && !(v instanceof Collection || v instanceof Object[])) {
                v = Collections.singletonList(v);
            }
            s = property + " " + cp + " " + sql(v);
        }
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + (n.and ? "AND" : "OR") + " (" + n.filter + ")";
        }
        return s;
    }

    public static class QFilterNest implements Serializable {
        private final QFilter filter;
        private final boolean and;

        public QFilterNest(QFilter filter, boolean and) {
            this.filter = filter;
            this.and = and;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }
    }
}
