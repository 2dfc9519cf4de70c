/*
 * Stand-in for the host platform (not the platform itself): the expressions of the in-memory
 * data set engine (filter, where, select, addField and join select), parsed once against a row
 * meta and then evaluated row by row.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import kd.bos.algo.datatype.DateType;

final class Expr {
    final DateType type;
    final Function<Object[], Object> fn;
    String name;

    private Expr(DateType type, Function<Object[], Object> fn) {
        this.type = type;
        this.fn = fn;
    }

    Object eval(Object[] row) {
        return fn.apply(row);
    }

    boolean test(Object[] row) {
        return Boolean.TRUE.equals(fn.apply(row));
    }

    /** 解析 "表达式 [as 别名]" */
    static Expr parse(String text, RowMeta meta, Map<String, Object> params) {
        Parser p = new Parser(text, meta, params);
        Expr e = p.or();
        String alias = p.keyword("as") ? p.next() : null;
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + p.tokens.get(p.pos) + "' in " + text);
        }
        e.name = alias != null ? alias : e.name != null ? e.name : text.trim();
        return e;
    }

    private static final class Parser {
        final List<String> tokens = new ArrayList<>();
        final RowMeta meta;
        final Map<String, Object> params = new HashMap<>();
        int pos;

        Parser(String text, RowMeta meta, Map<String, Object> params) {
            this.meta = meta;
            if (params != null) {
                params.forEach((k, v) -> this.params.put(k.toLowerCase(), v));
            }
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (c == '\'' || c == '"') {
                    j = text.indexOf(c, j) + 1;
                } else if (Character.isLetterOrDigit(c) || c == '_') {
                    while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || "_.".indexOf(text.charAt(j)) >= 0)) {
                        j++;
                    }
                } else if (j < text.length() && List.of("<=", ">=", "<>", "!=").contains(text.substring(i, j + 1))) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        String next() {
            return tokens.get(pos++);
        }

        boolean keyword(String k) {
            if (peek().equalsIgnoreCase(k)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String k) {
            if (!keyword(k)) {
                throw new IllegalArgumentException("Expected '" + k + "' but found '" + peek() + "'");
            }
        }

        Expr or() {
            Expr l = and();
            while (keyword("or")) {
                Expr a = l;
                Expr b = and();
                l = bool(r -> a.test(r) || b.test(r));
            }
            return l;
        }

        Expr and() {
            Expr l = not();
            while (keyword("and")) {
                Expr a = l;
                Expr b = not();
                l = bool(r -> a.test(r) && b.test(r));
            }
            return l;
        }

        Expr not() {
            if (keyword("not")) {
                Expr a = not();
                return bool(r -> !a.test(r));
            }
            return compare();
        }

        Expr compare() {
            Expr l = add();
            if (keyword("is")) {
                boolean negate = keyword("not");
                expect("null");
                return bool(r -> (l.eval(r) == null) != negate);
            }
            boolean negate = "not".equalsIgnoreCase(peek()) && pos + 1 < tokens.size() && "in".equalsIgnoreCase(tokens.get(pos + 1));
            if (negate) {
                pos++;
            }
            if (keyword("in")) {
                List<Expr> items = arguments();
                return bool(r -> {
                    Object v = l.eval(r);
                    return v != null && items.stream().anyMatch(e -> {
                        Object o = e.eval(r);
                        return o != null && DateType.compare(v, o) == 0;
                    }) != negate;
                });
            }
            String op = peek();
            if (!List.of("=", "<>", "!=", "<", ">", "<=", ">=").contains(op)) {
                return l;
            }
            pos++;
            Expr b = add();
            return bool(r -> {
                Object x = l.eval(r);
                Object y = b.eval(r);
                if (x == null || y == null) {
                    return false;
                }
                int c = DateType.compare(x, y);
                switch (op) {
                    case "=":
                        return c == 0;
                    case "<":
                        return c < 0;
                    case ">":
                        return c > 0;
                    case "<=":
                        return c <= 0;
                    case ">=":
                        return c >= 0;
                    default:
                        return c != 0;
                }
            });
        }

        Expr add() {
            Expr l = multiply();
            while ("+".equals(peek()) || "-".equals(peek())) {
                boolean plus = "+".equals(next());
                Expr a = l;
                Expr b = multiply();
                if (plus && (a.type == DateType.StringType || b.type == DateType.StringType)) {
                    l = new Expr(DateType.StringType, r -> {
                        Object x = a.eval(r);
                        Object y = b.eval(r);
                        return x == null || y == null ? null : DateType.StringType.convert(x) + (String) DateType.StringType.convert(y);
                    });
                } else {
                    l = arithmetic(a, b, plus ? BigDecimal::add : BigDecimal::subtract, null);
                }
            }
            return l;
        }

        Expr multiply() {
            Expr l = unary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                boolean times = "*".equals(next());
                Expr a = l;
                Expr b = unary();
                l = times ? arithmetic(a, b, BigDecimal::multiply, null)
                        : arithmetic(a, b, (x, y) -> y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128), DateType.BigDecimalType);
            }
            return l;
        }

        Expr unary() {
            if (keyword("-")) {
                Expr a = unary();
                return arithmetic(literal(0L), a, BigDecimal::subtract, null);
            }
            return primary();
        }

        /** 数值运算：两边都是整数时结果为整数（除法除外），否则为小数 */
        Expr arithmetic(Expr a, Expr b, BinaryOperator<BigDecimal> op, DateType type) {
            DateType t = type != null ? type
                    : a.type == DateType.LongType && b.type == DateType.LongType ? DateType.LongType : DateType.BigDecimalType;
            return new Expr(t, r -> {
                Object x = a.eval(r);
                Object y = b.eval(r);
                if (x == null || y == null) {
                    return null;
                }
                return t.convert(op.apply((BigDecimal) DateType.BigDecimalType.convert(x), (BigDecimal) DateType.BigDecimalType.convert(y)));
            });
        }

        Expr primary() {
            String t = next();
            char c = t.charAt(0);
            if (c == '\'' || c == '"') {
                return literal(t.substring(1, t.length() - 1));
            }
            if (t.matches("\\d+(\\.\\d+)?")) {
                return literal(t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t));
            }
            if ("(".equals(t)) {
                Expr e = or();
                expect(")");
                return e;
            }
            String k = t.toLowerCase();
            if ("null".equals(k)) {
                return literal(null);
            }
            if ("case".equals(k)) {
                return caseWhen();
            }
            if ("cast".equals(k)) {
                expect("(");
                Expr e = or();
                expect("as");
                String target = next().toLowerCase();
                expect(")");
                DateType to = target.startsWith("int") || "long".equals(target) || "bigint".equals(target) ? DateType.LongType
                        : target.startsWith("decimal") || "bigdecimal".equals(target) || "double".equals(target) ? DateType.BigDecimalType
                        : "date".equals(target) ? DateType.DateType : "boolean".equals(target) ? DateType.BooleanType : DateType.StringType;
                return new Expr(to, r -> to.convert(e.eval(r)));
            }
            if ("(".equals(peek())) {
                return function(k, arguments());
            }
            int i = meta.indexOf(t, false);
            if (i >= 0) {
                Expr e = new Expr(meta.getFields()[i].getDataType(), r -> r[i]);
                e.name = meta.getFields()[i].getName();
                return e;
            }
            if (params.containsKey(k)) {
                return literal(params.get(k));
            }
            throw new IllegalArgumentException("Field or parameter not found: " + t);
        }

        List<Expr> arguments() {
            expect("(");
            List<Expr> args = new ArrayList<>();
            while (!keyword(")")) {
                keyword(",");
                args.add(or());
            }
            return args;
        }

        Expr caseWhen() {
            List<Expr> whens = new ArrayList<>();
            List<Expr> thens = new ArrayList<>();
            while (keyword("when")) {
                whens.add(or());
                expect("then");
                thens.add(or());
            }
            Expr otherwise = keyword("else") ? or() : literal(null);
            expect("end");
            List<Expr> branches = new ArrayList<>(thens);
            branches.add(otherwise);
            DateType t = unify(branches);
            return new Expr(t, r -> {
                for (int i = 0; i < whens.size(); i++) {
                    if (whens.get(i).test(r)) {
                        return t.convert(thens.get(i).eval(r));
                    }
                }
                return t.convert(otherwise.eval(r));
            });
        }

        Expr function(String f, List<Expr> args) {
            switch (f) {
                case "to_char":
                    return new Expr(DateType.StringType, r -> {
                        Object d = args.get(0).eval(r);
                        return d == null ? null : new SimpleDateFormat((String) args.get(1).eval(r)).format((Date) DateType.DateType.convert(d));
                    });
                case "dateadd":
                    return new Expr(DateType.DateType, r -> {
                        Object d = args.get(2).eval(r);
                        if (d == null) {
                            return null;
                        }
                        String unit = args.get(0).eval(r).toString().toLowerCase();
                        Calendar c = Calendar.getInstance();
                        c.setTime((Date) DateType.DateType.convert(d));
                        int n = ((Long) DateType.LongType.convert(args.get(1).eval(r))).intValue();
                        c.add("month".equals(unit) ? Calendar.MONTH : "year".equals(unit) ? Calendar.YEAR : Calendar.DAY_OF_MONTH, n);
                        return c.getTime();
                    });
                case "concat":
                    return new Expr(DateType.StringType, r -> {
                        StringBuilder sb = new StringBuilder();
                        for (Expr a : args) {
                            Object v = a.eval(r);
                            sb.append(v == null ? "" : DateType.StringType.convert(v));
                        }
                        return sb.toString();
                    });
                default:
                    throw new IllegalArgumentException("Unknown function: " + f);
            }
        }

        static DateType unify(List<Expr> branches) {
            DateType t = null;
            for (Expr e : branches) {
                if (e.type == null) {
                    continue;
                }
                if (e.type == DateType.StringType) {
                    return DateType.StringType;
                }
                if (t == null || e.type == DateType.BigDecimalType) {
                    t = e.type;
                }
            }
            return t == null ? DateType.StringType : t;
        }

        static Expr literal(Object v) {
            return new Expr(v == null ? null : DateType.of(v), r -> v);
        }

        static Expr bool(Function<Object[], Object> fn) {
            return new Expr(DateType.BooleanType, fn);
        }
    }
}
