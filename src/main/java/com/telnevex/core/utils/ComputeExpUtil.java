/*
 * Evaluates the text with a recursive-descent parser whose methods run from loosest to tightest
 * binding: ||, then &&, then one comparison, then + -, then * / %, then unary ! - +, then atoms.
 * Each level calls the next one for its operands, and all of them share one cursor, pos, which eat
 * moves past whitespace and matched tokens. Values are Boolean or BigDecimal, and an operator
 * given the wrong kind throws, as do bad tokens and arithmetic errors; compute turns these
 * RuntimeExceptions into null.
 */
package com.telnevex.core.utils;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Evaluates a small expression such as "210082>=210000 && 210082<220000": numbers, + - * / %,
 * parentheses, comparisons (&gt; &gt;= &lt; &lt;= == !=), ! &amp;&amp; ||, true and false.
 * Gives a Boolean or a BigDecimal; null when the text is not a valid expression.
 */
public class ComputeExpUtil {

    public static Object compute(String exp) {
        if (exp == null) {
            return null;
        }
        try {
            Parser p = new Parser(exp);
            Object value = p.parseOr();
            p.skipSpaces();
            // The whole input must be consumed: in "1<2<3" the parse stops after "1<2" and leaves
            // "<3", so the result is null; trailing spaces pass because skipSpaces ran first.
            if (p.pos != exp.length()) {
                return null;
            }
            return value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static class Parser {
        final String s;
        int pos = 0;

        Parser(String s) {
            this.s = s;
        }

        void skipSpaces() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Tokens match literally with no word boundary, so "truex" eats "true" and leaves "x" for
         * compute's end check to reject.
         */
        boolean eat(String token) {
            skipSpaces();
            if (s.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        Object parseOr() {
            Object left = parseAnd();
            while (eat("||")) {
                Object right = parseAnd();
                // The right side is always parsed, but Java's || skips bool(right) when left is
                // true, so "true || 2" gives true while "false || 2" throws.
                left = bool(left) || bool(right);
            }
            return left;
        }

        Object parseAnd() {
            Object left = parseCompare();
            while (eat("&&")) {
                Object right = parseCompare();
                left = bool(left) && bool(right);
            }
            return left;
        }

        Object parseCompare() {
            Object left = parseSum();
            // Two-character operators are tried first, because ">" tried before ">=" would eat
            // only ">" and then fail on "=". Returning after one comparison makes comparisons
            // non-associative.
            String[] ops = {">=", "<=", "==", "!=", ">", "<"};
            for (String op : ops) {
                if (eat(op)) {
                    Object right = parseSum();
                    if (op.equals("==")) {
                        return eq(left, right);
                    }
                    if (op.equals("!=")) {
                        return !eq(left, right);
                    }
                    int c = num(left).compareTo(num(right));
                    switch (op) {
                        case ">=":
                            return c >= 0;
                        case "<=":
                            return c <= 0;
                        case ">":
                            return c > 0;
                        default:
                            return c < 0;
                    }
                }
            }
            return left;
        }

        Object parseSum() {
            Object left = parseProduct();
            while (true) {
                if (eat("+")) {
                    left = num(left).add(num(parseProduct()));
                } else if (eat("-")) {
                    left = num(left).subtract(num(parseProduct()));
                } else {
                    return left;
                }
            }
        }

        Object parseProduct() {
            Object left = parseUnary();
            while (true) {
                if (eat("*")) {
                    left = num(left).multiply(num(parseUnary()));
                } else if (eat("/")) {
                    // DECIMAL64 rounds to 16 significant digits, so 1/3 yields a result instead of
                    // throwing on a non-terminating expansion; dividing by zero still throws and
                    // gives null.
                    left = num(left).divide(num(parseUnary()), MathContext.DECIMAL64);
                } else if (eat("%")) {
                    // The remainder takes the sign of the dividend: -7 % 3 is -1.
                    left = num(left).remainder(num(parseUnary()));
                } else {
                    return left;
                }
            }
        }

        Object parseUnary() {
            if (eat("!")) {
                return !bool(parseUnary());
            }
            if (eat("-")) {
                return num(parseUnary()).negate();
            }
            if (eat("+")) {
                return num(parseUnary());
            }
            return parseAtom();
        }

        Object parseAtom() {
            if (eat("(")) {
                Object v = parseOr();
                if (!eat(")")) {
                    throw new IllegalArgumentException("')' expected at " + pos);
                }
                return v;
            }
            if (eat("true")) {
                return Boolean.TRUE;
            }
            if (eat("false")) {
                return Boolean.FALSE;
            }
            skipSpaces();
            int start = pos;
            // Only digits and dots are scanned, so exponents are not numbers here; ".5" reads as
            // 0.5, and "1.2.3" makes BigDecimal throw, which becomes null.
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("value expected at " + pos);
            }
            return new BigDecimal(s.substring(start, pos));
        }

        static boolean bool(Object o) {
            if (o instanceof Boolean) {
                return (Boolean) o;
            }
            throw new IllegalArgumentException("not a boolean: " + o);
        }

        static BigDecimal num(Object o) {
            if (o instanceof BigDecimal) {
                return (BigDecimal) o;
            }
            throw new IllegalArgumentException("not a number: " + o);
        }

        static boolean eq(Object a, Object b) {
            if (a instanceof BigDecimal && b instanceof BigDecimal) {
                // compareTo ignores scale, so 2.0 == 2 is true, where BigDecimal.equals would say
                // false.
                return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
            }
            // Values of mixed kinds compare unequal instead of throwing: "true == 1" is false.
            return a.equals(b);
        }
    }
}
