/* Stand-in of the host platform: the expression language of data set selects and conditions. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled expression: names, number and string literals, null, + - * /, parentheses, comparisons,
 * and/or/not, CASE and CAST. Keywords in any case. A select item may end with "[as] alias".
 * Stand-in plumbing: {@link #compare}, {@link #holds} and {@link #type} also serve the ORM's queries and filters.
 */
public final class Expr {
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:(\\d+(?:\\.\\d+)?)|('(?:[^']|'')*')|([A-Za-z_][A-Za-z0-9_.]*)|(!=|<>|>=|<=|[-+*/()=<>,]))");

	private final DataType type;
	final Function<Object[], Object> eval;
	String alias;

	private Expr(DataType type, Function<Object[], Object> eval) {
		this.type = type;
		this.eval = eval;
	}

	Object value(Object[] row) {
		Object v = eval.apply(row);
		return type == null ? v : type.convert(v);
	}

	/** The select items of the texts (each may hold several, comma separated), each with its alias. */
	static List<Expr> items(String[] texts, RowMeta meta) {
		List<Expr> items = new ArrayList<>();
		for (String text : texts) {
			Parser p = new Parser(text, meta);
			do {
				int start = p.pos;
				Expr e = p.or();
				String src = String.join("", p.tokens.subList(start, p.pos));
				e.alias = p.accept("as") || p.peekName() ? p.next() : src;
				items.add(e);
			} while (p.accept(","));
			p.end();
		}
		return items;
	}

	/** The output field of a select item: its alias and type (a bare null gives a String field). */
	Field field() {
		return new Field(alias, type == null ? DataType.StringType : type);
	}

	static Expr parse(String text, RowMeta meta) {
		Parser p = new Parser(text, meta);
		Expr e = p.or();
		p.end();
		return e;
	}

	static BigDecimal decimal(Object v) {
		return (BigDecimal) DataType.BigDecimalType.convert(v);
	}

	/** Orders two values, nulls first; numbers by value, dates by time, values of one class by their order, else by text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return decimal(a).compareTo(decimal(b));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** The type a CAST or an entity field's metadata type (basedata: its id) names; String for any other. */
	public static DataType type(String name) {
		switch (name.toLowerCase()) {
		case "bigdecimal":
		case "decimal":
			return DataType.BigDecimalType;
		case "long":
		case "basedata":
			return DataType.LongType;
		case "integer":
		case "int":
			return DataType.IntegerType;
		case "boolean":
			return DataType.BooleanType;
		case "date":
			return DataType.DateType;
		case "timestamp":
			return DataType.TimestampType;
		default:
			return DataType.StringType;
		}
	}

	/** Whether the result c of {@link #compare} satisfies the operator (= != <> > >= < <=). */
	public static boolean holds(String op, int c) {
		switch (op) {
		case "=":
			return c == 0;
		case ">":
			return c > 0;
		case ">=":
			return c >= 0;
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		default:
			return c != 0;
		}
	}

	/** The value as a grouping or join key: numbers of any type and scale are equal by value. */
	static Object key(Object v) {
		if (v instanceof Number) {
			BigDecimal d = decimal(v);
			return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
		}
		return v instanceof Character ? v.toString() : v;
	}

	private static DataType wider(DataType a, DataType b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		for (DataType t : new DataType[] { DataType.BigDecimalType, DataType.LongType, DataType.IntegerType }) {
			if (a == t || b == t) {
				return t;
			}
		}
		return a;
	}

	private static final class Parser {
		private final List<String> tokens = new ArrayList<>();
		private final String text;
		private final RowMeta meta;
		int pos;

		Parser(String text, RowMeta meta) {
			this.text = text;
			this.meta = meta;
			Matcher m = TOKEN.matcher(text);
			int at = 0;
			while (at < text.length() && !text.substring(at).isBlank()) {
				if (!m.find(at) || m.start() != at) {
					throw new IllegalArgumentException("Cannot parse expression: " + text);
				}
				tokens.add(m.group().trim());
				at = m.end();
			}
		}

		boolean peekName() {
			return pos < tokens.size() && (Character.isLetter(tokens.get(pos).charAt(0)) || tokens.get(pos).startsWith("_"));
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : "";
		}

		String next() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("Unexpected end of expression: " + text);
			}
			return tokens.get(pos++);
		}

		boolean accept(String token) {
			if (peek().equalsIgnoreCase(token)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(String token) {
			if (!accept(token)) {
				throw new IllegalArgumentException("Expected " + token + " at '" + peek() + "' in: " + text);
			}
		}

		void end() {
			if (pos < tokens.size()) {
				throw new IllegalArgumentException("Unexpected '" + peek() + "' in: " + text);
			}
		}

		Expr or() {
			Expr e = and();
			while (accept("or")) {
				Expr a = e, b = and();
				e = new Expr(DataType.BooleanType, r -> Boolean.TRUE.equals(a.eval.apply(r)) || Boolean.TRUE.equals(b.eval.apply(r)));
			}
			return e;
		}

		private Expr and() {
			Expr e = not();
			while (accept("and")) {
				Expr a = e, b = not();
				e = new Expr(DataType.BooleanType, r -> Boolean.TRUE.equals(a.eval.apply(r)) && Boolean.TRUE.equals(b.eval.apply(r)));
			}
			return e;
		}

		private Expr not() {
			if (accept("not")) {
				Expr a = not();
				return new Expr(DataType.BooleanType, r -> !Boolean.TRUE.equals(a.eval.apply(r)));
			}
			return comparison();
		}

		private Expr comparison() {
			Expr a = additive();
			String op = peek();
			if (!List.of("=", "!=", "<>", ">", ">=", "<", "<=").contains(op)) {
				return a;
			}
			pos++;
			Expr b = additive();
			return new Expr(DataType.BooleanType, r -> {
				Object x = a.eval.apply(r), y = b.eval.apply(r);
				return x != null && y != null && holds(op, compare(key(x), key(y)));
			});
		}

		private Expr additive() {
			Expr e = multiplicative();
			while (peek().equals("+") || peek().equals("-")) {
				e = arithmetic(next().charAt(0), e, multiplicative());
			}
			return e;
		}

		private Expr multiplicative() {
			Expr e = unary();
			while (peek().equals("*") || peek().equals("/")) {
				e = arithmetic(next().charAt(0), e, unary());
			}
			return e;
		}

		private Expr unary() {
			if (accept("-")) {
				return arithmetic('-', new Expr(DataType.IntegerType, r -> 0), unary());
			}
			return primary();
		}

		private Expr arithmetic(char op, Expr a, Expr b) {
			DataType t = op == '/' ? DataType.BigDecimalType : wider(a.type, b.type);
			return new Expr(t, r -> {
				Object x = a.eval.apply(r), y = b.eval.apply(r);
				if (x == null || y == null) {
					return null;
				}
				if (t == DataType.BigDecimalType) {
					BigDecimal p = decimal(x), q = decimal(y);
					switch (op) {
					case '+':
						return p.add(q);
					case '-':
						return p.subtract(q);
					case '*':
						return p.multiply(q);
					default:
						if (q.signum() == 0) {
							return null;
						}
						BigDecimal d = p.divide(q, MathContext.DECIMAL128);
						return d.scale() < 0 ? d.setScale(0) : d;
					}
				}
				long p = ((Number) x).longValue(), q = ((Number) y).longValue();
				long v = op == '+' ? p + q : op == '-' ? p - q : p * q;
				return t.convert(v);
			});
		}

		private Expr primary() {
			String tok = next();
			char c = tok.charAt(0);
			if (Character.isDigit(c)) {
				if (tok.contains(".")) {
					BigDecimal d = new BigDecimal(tok);
					return new Expr(DataType.BigDecimalType, r -> d);
				}
				long v = Long.parseLong(tok);
				return v == (int) v ? new Expr(DataType.IntegerType, r -> (int) v) : new Expr(DataType.LongType, r -> v);
			}
			if (c == '\'') {
				String s = tok.substring(1, tok.length() - 1).replace("''", "'");
				return new Expr(DataType.StringType, r -> s);
			}
			if (tok.equals("(")) {
				Expr e = or();
				expect(")");
				return e;
			}
			if (tok.equalsIgnoreCase("null")) {
				return new Expr(null, r -> null);
			}
			if (tok.equalsIgnoreCase("case")) {
				return caseWhen();
			}
			if (tok.equalsIgnoreCase("cast")) {
				expect("(");
				Expr a = or();
				expect("as");
				DataType t = type(next());
				expect(")");
				return new Expr(t, r -> t.convert(a.eval.apply(r)));
			}
			if (!Character.isLetter(c) && c != '_') {
				throw new IllegalArgumentException("Unexpected '" + tok + "' in: " + text);
			}
			int index = meta.getFieldIndex(tok);
			return new Expr(meta.getFields()[index].getDataType(), r -> r[index]);
		}

		private Expr caseWhen() {
			Expr operand = peek().equalsIgnoreCase("when") ? null : or();
			List<Expr[]> branches = new ArrayList<>();
			DataType type = null;
			while (accept("when")) {
				Expr when = or();
				expect("then");
				Expr then = or();
				branches.add(new Expr[] { when, then });
				type = wider(type, then.type);
			}
			Expr otherwise = accept("else") ? or() : new Expr(null, r -> null);
			expect("end");
			DataType t = wider(type, otherwise.type);
			return new Expr(t, r -> {
				Object v = operand == null ? null : operand.eval.apply(r);
				for (Expr[] b : branches) {
					Object w = b[0].eval.apply(r);
					boolean hit = operand == null ? Boolean.TRUE.equals(w)
							: w == null ? v == null : v != null && compare(key(v), key(w)) == 0;
					if (hit) {
						return t == null ? b[1].eval.apply(r) : t.convert(b[1].eval.apply(r));
					}
				}
				return t == null ? otherwise.eval.apply(r) : t.convert(otherwise.eval.apply(r));
			});
		}
	}
}
