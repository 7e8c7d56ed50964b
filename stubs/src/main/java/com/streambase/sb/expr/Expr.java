// Stand-in for the engine's expression language: one parser that types and evaluates the expressions of DESIGN.md 3.4.
package com.streambase.sb.expr;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.streambase.sb.expr.op.CallJavaAliasedOp;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Literals, field paths {@code a.b} and {@code x[i]}, the conversions int, long, double, string, bool, blob and timestamp,
 * {@code tuple(e AS name, ...)}, {@code [e, ...]}, the environment's function aliases, unary {@code - !},
 * binary {@code * / % + - == != < <= > >= && ||}.
 */
public final class Expr {

    private static final List<String> CONVERSIONS = Arrays.asList("int", "long", "double", "string", "bool", "blob", "timestamp");
    private static final String[] COMPARISONS = { "==", "!=", "<=", ">=", "<", ">" };

    private final String text;
    private final Node root;

    private Expr(String text, Node root) {
        this.text = text;
        this.root = root;
    }

    /** A node of the syntax tree; kinds: lit, field, dot, index, call, tuple, list, un, bin. */
    private static final class Node {
        final String kind;
        final String name;
        final List<Node> args = new ArrayList<>();
        Object value;
        List<String> names;
        CompleteDataType type;
        CompleteDataType operandType;
        CallJavaAliasedOp op;

        Node(String kind, String name, Node... args) {
            this.kind = kind;
            this.name = name;
            this.args.addAll(Arrays.asList(args));
        }
    }

    // host side: parses an expression
    public static Expr parse(String text) throws ExprException {
        Parser p = new Parser(text);
        Node root = p.expr();
        p.ws();
        if (p.pos < text.length()) {
            throw p.error("unexpected '" + text.substring(p.pos) + "'");
        }
        return new Expr(text, root);
    }

    // host side: the type of this expression over the fields of input (null = no fields); null for a bare null
    public CompleteDataType typecheck(Schema input, TypecheckEnv env) throws ExprException {
        try {
            return check(root, input, env);
        } catch (ExprException e) {
            throw fail(e.getMessage() + " in expression '" + text + "'", e.getCause());
        }
    }

    // host side: the value of this expression, once typecheck has typed it over no input fields
    public Object evaluate() throws ExprException {
        try {
            return eval(root);
        } catch (ExprException e) {
            throw fail(e.getMessage() + " in expression '" + text + "'", e.getCause());
        } catch (ClassCastException e) {
            throw fail(e.getMessage() + " in expression '" + text + "'", e);
        }
    }

    private static ExprException fail(String message, Throwable cause) {
        ExprException e = new ExprException(message);
        e.initCause(cause);
        return e;
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        ExprException error(String msg) {
            return new ExprException("syntax error at position " + pos + " of '" + s + "': " + msg);
        }

        void ws() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(String t) {
            ws();
            if (s.startsWith(t, pos)) {
                pos += t.length();
                return true;
            }
            return false;
        }

        void expect(String t) throws ExprException {
            if (!eat(t)) {
                throw error("'" + t + "' expected");
            }
        }

        String ident() throws ExprException {
            ws();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                pos++;
            }
            if (start == pos || Character.isDigit(s.charAt(start))) {
                pos = start;
                throw error("name expected");
            }
            return s.substring(start, pos);
        }

        Node expr() throws ExprException {
            Node n = and();
            while (eat("||")) {
                n = new Node("bin", "||", n, and());
            }
            return n;
        }

        Node and() throws ExprException {
            Node n = cmp();
            while (eat("&&")) {
                n = new Node("bin", "&&", n, cmp());
            }
            return n;
        }

        Node cmp() throws ExprException {
            Node n = add();
            for (String op : COMPARISONS) {
                if (eat(op)) {
                    return new Node("bin", op, n, add());
                }
            }
            return n;
        }

        Node add() throws ExprException {
            Node n = mul();
            while (true) {
                if (eat("+")) {
                    n = new Node("bin", "+", n, mul());
                } else if (eat("-")) {
                    n = new Node("bin", "-", n, mul());
                } else {
                    return n;
                }
            }
        }

        Node mul() throws ExprException {
            Node n = unary();
            while (true) {
                ws();
                if (pos < s.length() && "*/%".indexOf(s.charAt(pos)) >= 0) {
                    String op = s.substring(pos, ++pos);
                    n = new Node("bin", op, n, unary());
                } else {
                    return n;
                }
            }
        }

        Node unary() throws ExprException {
            if (eat("-")) {
                return new Node("un", "-", unary());
            } else if (eat("!")) {
                return new Node("un", "!", unary());
            }
            Node n = primary();
            while (true) {
                if (eat(".")) {
                    n = new Node("dot", ident(), n);
                } else if (eat("[")) {
                    n = new Node("index", null, n, expr());
                    expect("]");
                } else {
                    return n;
                }
            }
        }

        Node primary() throws ExprException {
            ws();
            if (pos >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(pos);
            if (eat("(")) {
                Node n = expr();
                expect(")");
                return n;
            } else if (eat("[")) {
                Node n = new Node("list", null);
                if (!eat("]")) {
                    do {
                        n.args.add(expr());
                    } while (eat(","));
                    expect("]");
                }
                return n;
            } else if (c == '\'' || c == '"') {
                return literal(string(c), DataType.STRING);
            } else if (Character.isDigit(c)) {
                return number();
            }
            String id = ident();
            if (id.equals("true") || id.equals("false")) {
                return literal(Boolean.valueOf(id), DataType.BOOL);
            } else if (id.equals("null")) {
                return new Node("lit", null);
            } else if (!eat("(")) {
                return new Node("field", id);
            } else if (id.equals("tuple")) {
                Node n = new Node("tuple", id);
                n.names = new ArrayList<>();
                do {
                    n.args.add(expr());
                    if (!ident().equalsIgnoreCase("as")) {
                        throw error("AS expected");
                    }
                    n.names.add(ident());
                } while (eat(","));
                expect(")");
                return n;
            }
            Node n = new Node("call", id);
            if (!eat(")")) {
                do {
                    n.args.add(expr());
                } while (eat(","));
                expect(")");
            }
            return n;
        }

        Node literal(Object value, DataType type) {
            Node n = new Node("lit", null);
            n.value = value;
            n.type = CompleteDataType.forSimpleType(type);
            return n;
        }

        String string(char quote) throws ExprException {
            StringBuilder b = new StringBuilder();
            pos++;
            while (pos < s.length() && s.charAt(pos) != quote) {
                char c = s.charAt(pos++);
                if (c == '\\' && pos < s.length()) {
                    c = s.charAt(pos++);
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
                }
                b.append(c);
            }
            if (pos >= s.length()) {
                throw error("unterminated string");
            }
            pos++;
            return b.toString();
        }

        Node number() throws ExprException {
            int start = pos;
            boolean dbl = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isDigit(c)) {
                    pos++;
                } else if (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1))) {
                    dbl = true;
                    pos++;
                } else if ((c == 'e' || c == 'E') && pos + 1 < s.length()) {
                    dbl = true;
                    pos += "+-".indexOf(s.charAt(pos + 1)) >= 0 ? 2 : 1;
                } else {
                    break;
                }
            }
            String t = s.substring(start, pos);
            try {
                if (dbl) {
                    return literal(Double.valueOf(t), DataType.DOUBLE);
                } else if (eat("L") || eat("l")) {
                    return literal(Long.valueOf(t), DataType.LONG);
                }
                long v = Long.parseLong(t);
                return v == (int) v ? literal((int) v, DataType.INT) : literal(v, DataType.LONG);
            } catch (NumberFormatException e) {
                throw error("bad number " + t);
            }
        }
    }

    // ---- typing

    private static String name(CompleteDataType t) {
        return t == null ? "null" : t.toString();
    }

    private static int rank(CompleteDataType t) {
        if (t == null) {
            return 0;
        }
        switch (t.getDataType()) {
        case INT:
            return 1;
        case LONG:
            return 2;
        case DOUBLE:
            return 3;
        default:
            return 0;
        }
    }

    private static boolean is(CompleteDataType t, DataType d) {
        return t != null && t.getDataType() == d;
    }

    /** Whether a value of type from may be used where type to is declared. */
    private static boolean assignable(CompleteDataType from, CompleteDataType to) {
        if (from == null || from.equals(to) || (rank(from) > 0 && rank(from) < rank(to))) {
            return true;
        } else if (is(from, DataType.LIST) && is(to, DataType.LIST)) {
            return assignable(from.getElementType(), to.getElementType());
        } else if (is(from, DataType.TUPLE) && is(to, DataType.TUPLE)) {
            Schema.Field[] tf = to.getSchema().getFields();
            if (tf.length != from.getSchema().getFields().length) {
                return false;
            }
            for (Schema.Field f : tf) {
                Schema.Field g = field(from.getSchema(), f.getName());
                if (g == null || !g.getCompleteDataType().equals(f.getCompleteDataType())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static Schema.Field field(Schema schema, String name) {
        for (Schema.Field f : schema.getFields()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static Schema.Field field(CompleteDataType t, String name) throws ExprException {
        if (!is(t, DataType.TUPLE)) {
            throw new ExprException("'" + name + "' read from " + name(t) + ", not a tuple");
        }
        Schema.Field f = field(t.getSchema(), name);
        if (f == null) {
            throw new ExprException("unknown field '" + name + "'");
        }
        return f;
    }

    private CompleteDataType check(Node n, Schema in, TypecheckEnv env) throws ExprException {
        List<CompleteDataType> a = new ArrayList<>();
        for (Node arg : n.args) {
            a.add(check(arg, in, env));
        }
        switch (n.kind) {
        case "lit":
            return n.type;
        case "field":
            if (in == null) {
                throw new ExprException("unknown field '" + n.name + "'");
            }
            return n.type = field(CompleteDataType.forTuple(in), n.name).getCompleteDataType();
        case "dot":
            return n.type = field(a.get(0), n.name).getCompleteDataType();
        case "index":
            if (!is(a.get(0), DataType.LIST) || !is(a.get(1), DataType.INT)) {
                throw new ExprException("cannot index " + name(a.get(0)) + " with " + name(a.get(1)));
            }
            return n.type = a.get(0).getElementType();
        case "call":
            return n.type = checkCall(n, a, env);
        case "tuple": {
            List<Schema.Field> fields = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                CompleteDataType t = a.get(i);
                if (t == null || is(t, DataType.CAPTURE) || is(t, DataType.FUNCTION)) {
                    throw new ExprException("tuple field '" + n.names.get(i) + "' cannot be of type " + name(t));
                }
                fields.add(new Schema.Field(n.names.get(i), t));
            }
            return n.type = CompleteDataType.forTuple(new Schema(null, fields));
        }
        case "list": {
            CompleteDataType e = null;
            for (CompleteDataType t : a) {
                if (e == null || (t != null && assignable(e, t))) {
                    e = t;
                } else if (!assignable(t, e)) {
                    throw new ExprException("list elements of types " + name(e) + " and " + name(t));
                }
            }
            if (e == null) {
                throw new ExprException("cannot type a list with no typed element");
            }
            return n.type = CompleteDataType.forList(e);
        }
        case "un":
            if (n.name.equals("-") ? rank(a.get(0)) == 0 : !is(a.get(0), DataType.BOOL)) {
                throw new ExprException("operator " + n.name + " on " + name(a.get(0)));
            }
            return n.type = a.get(0);
        default:
            return n.type = checkBinary(n, a.get(0), a.get(1));
        }
    }

    private static CompleteDataType checkCall(Node n, List<CompleteDataType> a, TypecheckEnv env) throws ExprException {
        if (CONVERSIONS.contains(n.name)) {
            CompleteDataType t = a.size() == 1 ? a.get(0) : CompleteDataType.forSimpleType(DataType.TUPLE);
            boolean ok = t == null || rank(t) > 0 || is(t, DataType.STRING) || (n.name.equals("timestamp")
                    ? is(t, DataType.TIMESTAMP) : is(t, DataType.BOOL) || is(t, DataType.BLOB)
                    || (is(t, DataType.TIMESTAMP) && n.name.equals("string")));
            if (!ok) {
                throw new ExprException(n.name + "() does not take " + (a.size() == 1 ? name(t) : a.size() + " arguments"));
            }
            return CompleteDataType.forSimpleType(DataType.valueOf(n.name.toUpperCase()));
        }
        // Only the conversion functions and the environment's aliases resolve in this stub, so any
        // other name fails as an unknown function, unlike the engine, whose expression language
        // also has its own library of built-in functions.
        n.op = env.getFunction(n.name);
        if (n.op == null) {
            throw new ExprException("unknown function '" + n.name + "'");
        }
        CompleteDataType[] declared = n.op.getArgTypes();
        if (declared.length != a.size()) {
            throw new ExprException(n.name + "() takes " + declared.length + " arguments, not " + a.size());
        }
        for (int i = 0; i < declared.length; i++) {
            if (!assignable(a.get(i), declared[i])) {
                throw new ExprException(n.name + "() argument " + (i + 1) + " is " + name(a.get(i)) + ", not " + declared[i]);
            }
        }
        return n.op.getReturnType();
    }

    private static CompleteDataType checkBinary(Node n, CompleteDataType l, CompleteDataType r) throws ExprException {
        String op = n.name;
        CompleteDataType wider = rank(l) >= rank(r) ? l : r;
        boolean numeric = (l == null || rank(l) > 0) && (r == null || rank(r) > 0) && rank(wider) > 0;
        n.operandType = numeric ? wider : l == null ? r : l;
        boolean same = l == null || r == null || l.equals(r);
        CompleteDataType bool = CompleteDataType.forSimpleType(DataType.BOOL);
        if (op.equals("&&") || op.equals("||")) {
            if ((l == null || is(l, DataType.BOOL)) && (r == null || is(r, DataType.BOOL))) {
                return bool;
            }
        } else if (op.equals("==") || op.equals("!=")) {
            if (numeric || (same && n.operandType != null)) {
                return bool;
            }
        } else if (op.length() <= 2 && "<=>=".contains(op)) {
            CompleteDataType t = n.operandType;
            if (numeric || (same && (is(t, DataType.STRING) || is(t, DataType.BOOL) || is(t, DataType.TIMESTAMP)))) {
                return bool;
            }
        } else if (numeric) {
            return wider;
        } else if (op.equals("+") && same && is(n.operandType, DataType.STRING)) {
            return n.operandType;
        }
        throw new ExprException("operator " + op + " on " + name(l) + " and " + name(r));
    }

    // ---- evaluation

    private Object eval(Node n) throws ExprException {
        switch (n.kind) {
        case "lit":
            return n.value;
        case "dot":
            return read((Tuple) eval(n.args.get(0)), n.name);
        case "index": {
            List<?> list = (List<?>) eval(n.args.get(0));
            Integer i = (Integer) eval(n.args.get(1));
            if (list == null || i == null) {
                return null;
            } else if (i < 0 || i >= list.size()) {
                throw new ExprException("index " + i + " out of range for a list of size " + list.size());
            }
            return list.get(i);
        }
        case "call": {
            Object[] values = new Object[n.args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = eval(n.args.get(i));
            }
            if (n.op == null) {
                return convert(values[0], n.type.getDataType());
            }
            CompleteDataType[] declared = n.op.getArgTypes();
            for (int i = 0; i < values.length; i++) {
                values[i] = coerce(values[i], declared[i]);
            }
            return n.op.call(values);
        }
        case "tuple": {
            Tuple t = n.type.getSchema().createTuple();
            Schema.Field[] fields = t.getSchema().getFields();
            try {
                for (int i = 0; i < fields.length; i++) {
                    t.setField(i, coerce(eval(n.args.get(i)), fields[i].getCompleteDataType()));
                }
            } catch (TupleException e) {
                throw fail(e.getMessage(), e);
            }
            return t;
        }
        case "list": {
            List<Object> list = new ArrayList<>();
            for (Node arg : n.args) {
                list.add(coerce(eval(arg), n.type.getElementType()));
            }
            return list;
        }
        case "un": {
            Object v = eval(n.args.get(0));
            if (v == null) {
                return null;
            } else if (v instanceof Boolean) {
                return !(Boolean) v;
            }
            return arith("-", 0, v, n.type.getDataType());
        }
        default:
            return evalBinary(n);
        }
    }

    private Object evalBinary(Node n) throws ExprException {
        String op = n.name;
        Object l = eval(n.args.get(0));
        if (op.equals("&&") || op.equals("||")) {
            Boolean stop = op.equals("||");
            if (stop.equals(l)) {
                return stop;
            }
            Object r = eval(n.args.get(1));
            return stop.equals(r) ? stop : l == null || r == null ? null : !stop;
        }
        Object r = eval(n.args.get(1));
        boolean numeric = rank(n.operandType) > 0;
        if (op.equals("==") || op.equals("!=")) {
            boolean eq = l == null || r == null || !numeric ? Objects.deepEquals(l, r) : compare(l, r) == 0;
            return eq == op.equals("==");
        } else if (l == null || r == null) {
            return null;
        } else if (op.equals("+") && !numeric) {
            return (String) l + r;
        } else if (!"<=>=".contains(op)) {
            return arith(op, l, r, n.type.getDataType());
        }
        int c = compare(l, r);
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

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object l, Object r) {
        if (l instanceof Number) {
            return l instanceof Double || r instanceof Double
                    ? Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue())
                    : Long.compare(((Number) l).longValue(), ((Number) r).longValue());
        }
        return ((Comparable) l).compareTo(r);
    }

    private static Object arith(String op, Object l, Object r, DataType t) throws ExprException {
        Number a = (Number) l;
        Number b = (Number) r;
        try {
            switch (t) {
            case INT: {
                int x = a.intValue(), y = b.intValue();
                return op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : op.equals("/") ? x / y : x % y;
            }
            case LONG: {
                long x = a.longValue(), y = b.longValue();
                return op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : op.equals("/") ? x / y : x % y;
            }
            default: {
                double x = a.doubleValue(), y = b.doubleValue();
                return op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : op.equals("/") ? x / y : x % y;
            }
            }
        } catch (ArithmeticException e) {
            throw new ExprException("division by zero");
        }
    }

    /** The value converted by the conversion function of type t. */
    private static Object convert(Object v, DataType t) throws ExprException {
        if (v == null) {
            return null;
        }
        String s = v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : String.valueOf(v);
        Number num = v instanceof Number ? (Number) v : v instanceof Boolean ? (Integer) ((Boolean) v ? 1 : 0) : null;
        try {
            switch (t) {
            case STRING:
                return s;
            case TIMESTAMP: // a number counts milliseconds since the epoch
                return v instanceof Timestamp ? v : num != null ? new Timestamp(num.longValue()) : Timestamp.valueOf(s.trim());
            case BLOB:
                return v instanceof byte[] ? v : s.getBytes(StandardCharsets.UTF_8);
            case BOOL:
                if (num != null) {
                    return num.doubleValue() != 0;
                } else if (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false")) {
                    return Boolean.valueOf(s.trim());
                }
                throw new ExprException("bool('" + s + "') is not a boolean");
            case INT:
                return num != null ? num.intValue() : Integer.valueOf(s.trim());
            case LONG:
                return num != null ? num.longValue() : Long.valueOf(s.trim());
            default:
                return num != null ? num.doubleValue() : Double.valueOf(s.trim());
            }
        } catch (IllegalArgumentException e) {
            throw new ExprException(t.toString().toLowerCase() + "('" + s + "') is not a "
                    + (t == DataType.TIMESTAMP ? "timestamp" : "number"));
        }
    }

    /** Widens numbers (also inside lists) to the declared type. */
    private static Object coerce(Object v, CompleteDataType to) {
        if (v instanceof Number && rank(to) > 0) {
            Number n = (Number) v;
            return rank(to) == 1 ? (Object) n.intValue() : rank(to) == 2 ? (Object) n.longValue() : (Object) n.doubleValue();
        } else if (v instanceof List && is(to, DataType.LIST)) {
            List<Object> list = new ArrayList<>();
            for (Object e : (List<?>) v) {
                list.add(coerce(e, to.getElementType()));
            }
            return list;
        }
        return v;
    }

    /** The field's value; null when the tuple is null. */
    private static Object read(Tuple t, String name) throws ExprException {
        try {
            return t == null ? null : t.getField(name);
        } catch (TupleException e) {
            throw fail(e.getMessage(), e);
        }
    }
}
