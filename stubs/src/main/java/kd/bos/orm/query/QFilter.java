/* Stand-in of the host platform: a query condition, evaluated against store rows. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.orm.DataStore;

/**
 * {@code property cp value} with the operators {@code = != <> > >= < <= in, not in, is null, is not null}.
 * {@link #and} and {@link #or} add to the filter they are called on and return it; the chain is read left to right.
 * A missing value compared with a boolean counts as false.
 */
public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern SIMPLE = Pattern.compile("\\s*(\\S+?)\\s*(!=|<>|>=|<=|=|>|<)\\s*(\\S+)\\s*");

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	/**
	 * A condition written as text: {@code "1=1"}, {@code "1=-1"}, {@code "1!=1"}, {@code "field = 'text'"},
	 * {@code "field >= 10"} or {@code "field = ?"} with params, several joined by {@code and}.
	 */
	public static QFilter of(String condition, Object... params) {
		String[] parts = condition.split("(?i)\\s+and\\s+");
		int[] next = {0};
		QFilter filter = simple(parts[0], params, next);
		for (int i = 1; i < parts.length; i++) {
			filter.and(simple(parts[i], params, next));
		}
		return filter;
	}

	private static QFilter simple(String condition, Object[] params, int[] next) {
		Matcher m = SIMPLE.matcher(condition);
		if (!m.matches()) {
			throw new IllegalArgumentException("unsupported condition: " + condition);
		}
		String right = m.group(3);
		Object value;
		if ("?".equals(right)) {
			value = params[next[0]++];
		} else if (right.startsWith("'")) {
			value = right.substring(1, right.length() - 1);
		} else {
			value = new BigDecimal(right);
		}
		return new QFilter(m.group(1), m.group(2), value);
	}

	public static QFilter isNotNull(String property) {
		return new QFilter(property, "is not null", null);
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {"and", filter});
		return this;
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {"or", filter});
		return this;
	}

	public QFilter copy() {
		QFilter copy = new QFilter(property, cp, value);
		for (Object[] nest : nests) {
			copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
		}
		return copy;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public Object getValue() {
		return value;
	}

	/** Adds the properties this filter and its nested filters name. */
	public void collectProperties(List<String> props) {
		props.add(property);
		for (Object[] nest : nests) {
			((QFilter) nest[1]).collectProperties(props);
		}
	}

	/** Evaluates the filter on one query row. */
	public boolean test(DataStore.Context row) {
		boolean result = compare(row.get(property));
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).test(row);
			result = "and".equals(nest[0]) ? result && next : result || next;
		}
		return result;
	}

	private boolean compare(Object left) {
		if (left == null && value instanceof Boolean) {
			left = Boolean.FALSE;
		}
		switch (cp) {
		case "=":
			return equal(left, value);
		case "!=":
		case "<>":
			return !equal(left, value);
		case "in":
			return in(left);
		case "not in":
			return !in(left);
		case "is null":
			return left == null;
		case "is not null":
			return left != null;
		default:
			return left != null && value != null && Expr.holds(cp, Expr.compare(left, value));
		}
	}

	private boolean in(Object left) {
		Collection<?> values;
		if (value instanceof Collection) {
			values = (Collection<?>) value;
		} else if (value instanceof Object[]) {
			values = Arrays.asList((Object[]) value);
		} else if (value instanceof long[]) {
			values = Arrays.stream((long[]) value).boxed().toList();
		} else {
			values = Arrays.asList(value);
		}
		for (Object v : values) {
			if (equal(left, v)) {
				return true;
			}
		}
		return false;
	}

	/** Equality by value: numbers whatever their type, a char as a one-letter string, a boolean as 1/0 or true/false. */
	public static boolean equal(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number || a instanceof Date && b instanceof Date) {
			return Expr.compare(a, b) == 0;
		}
		if (a instanceof Boolean != b instanceof Boolean) {
			return bool(a) == bool(b);
		}
		if (a instanceof Character || b instanceof Character) {
			return a.toString().equals(b.toString());
		}
		return a.equals(b);
	}

	private static boolean bool(Object o) {
		return (Boolean) DataType.BooleanType.convert(o);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
		for (Object[] nest : nests) {
			text.append(' ').append(nest[0]).append(' ').append(nest[1]);
		}
		return text.append(')').toString();
	}
}
