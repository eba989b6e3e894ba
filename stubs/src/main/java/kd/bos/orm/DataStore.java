/* Stand-in of the host platform: the in-memory store of entity rows (nested maps) and its queries. */
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.orm.query.QFilter;

/**
 * Entity name to rows. A row is a map: entry lists ({@code billentry}, {@code entry}, {@code entryentity}) hold
 * entry rows, a base data reference is a nested map with at least {@code id}. JSON integers load as Long,
 * numbers with a point as BigDecimal, strings shaped {@code yyyy-MM-dd[ HH:mm:ss]} as dates.
 */
public class DataStore {

	/** The names of entry lists: a path starting with one of them yields one row per entry row. */
	public static final Set<String> ENTRIES = Set.of("billentry", "entry", "entryentity");

	private static final Map<String, List<Map<String, Object>>> TABLES = new ConcurrentHashMap<>();

	public static void reset() {
		TABLES.clear();
	}

	public static void load(JsonNode data) {
		Iterator<Map.Entry<String, JsonNode>> it = data.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> table = it.next();
			for (JsonNode row : table.getValue()) {
				rows(table.getKey()).add(asMap(row));
			}
		}
	}

	/** The live rows of an entity (created empty on first use). */
	public static List<Map<String, Object>> rows(String entity) {
		return TABLES.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(JsonNode node) {
		return (Map<String, Object>) value(node);
	}

	private static Object value(JsonNode node) {
		if (node == null || node.isNull() || node.isMissingNode()) {
			return null;
		}
		if (node.isObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			node.fields().forEachRemaining(e -> map.put(e.getKey(), value(e.getValue())));
			return map;
		}
		if (node.isArray()) {
			List<Object> list = new ArrayList<>();
			node.forEach(n -> list.add(value(n)));
			return list;
		}
		if (node.isBoolean()) {
			return node.booleanValue();
		}
		if (node.isIntegralNumber()) {
			return node.longValue();
		}
		if (node.isNumber()) {
			return new BigDecimal(node.asText());
		}
		String text = node.asText();
		Object date = toDate(text);
		return date != null ? date : text;
	}

	private static Object toDate(String text) {
		String pattern = text.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
				: text.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : null;
		if (pattern == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
		} catch (ParseException e) {
			return null;
		}
	}

	/** One row of a query: a header row and, when the query reaches into an entry list, one of its entry rows. */
	public static class Context {
		final Map<String, Object> head;
		final String entryName;
		final Map<String, Object> entry;
		final int entryIndex;

		Context(Map<String, Object> head, String entryName, Map<String, Object> entry, int entryIndex) {
			this.head = head;
			this.entryName = entryName;
			this.entry = entry;
			this.entryIndex = entryIndex;
		}

		/**
		 * The value of a path: walks the maps; a number literal gives itself; a reference (map) at the end gives its id;
		 * {@code masterid} missing on a reference gives the reference itself; {@code id} of a plain value gives the value.
		 */
		public Object get(String path) {
			if (path.matches("-?\\d+")) {
				return Long.valueOf(path);
			}
			String[] segs = path.split("\\.");
			Object cur = head;
			int i = 0;
			if (entryName != null && segs[0].equals(entryName)) {
				cur = entry;
				i = 1;
				if (segs.length == 2 && segs[1].equals("seq") && entry != null && !entry.containsKey("seq")) {
					return (long) entryIndex + 1;
				}
			}
			for (; i < segs.length && cur != null; i++) {
				if (cur instanceof DynamicObject) {
					cur = ((DynamicObject) cur).getRow();
				}
				if (cur instanceof Map) {
					Map<?, ?> map = (Map<?, ?>) cur;
					cur = "masterid".equals(segs[i]) && !map.containsKey("masterid") ? map : map.get(segs[i]);
				} else if (!"id".equals(segs[i])) {
					cur = null;
				}
			}
			if (cur instanceof Map) {
				cur = ((Map<?, ?>) cur).get("id");
			}
			return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
		}
	}

	/** The entry list a set of paths reaches into, or null. */
	public static String entryOf(Iterable<String> paths) {
		for (String path : paths) {
			String first = path.split("\\.")[0];
			if (ENTRIES.contains(first) && path.contains(".")) {
				return first;
			}
		}
		return null;
	}

	/** The properties filters name, for {@link #entryOf}. */
	public static List<String> properties(QFilter[] filters) {
		List<String> props = new ArrayList<>();
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					filter.collectProperties(props);
				}
			}
		}
		return props;
	}

	/** The query rows of an entity: one per header row, or one per entry row when entryName is set; filtered. */
	@SuppressWarnings("unchecked")
	public static List<Context> select(String entity, String entryName, QFilter[] filters) {
		List<Context> result = new ArrayList<>();
		for (Map<String, Object> head : rows(entity)) {
			List<Context> candidates = new ArrayList<>();
			if (entryName == null) {
				candidates.add(new Context(head, null, null, 0));
			} else {
				List<Map<String, Object>> entries = (List<Map<String, Object>>) head.get(entryName);
				if (entries == null || entries.isEmpty()) {
					candidates.add(new Context(head, entryName, null, 0));
				} else {
					for (int i = 0; i < entries.size(); i++) {
						candidates.add(new Context(head, entryName, entries.get(i), i));
					}
				}
			}
			for (Context ctx : candidates) {
				if (matches(ctx, filters)) {
					result.add(ctx);
				}
			}
		}
		return result;
	}

	private static boolean matches(Context ctx, QFilter[] filters) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(ctx)) {
					return false;
				}
			}
		}
		return true;
	}

	/** The header rows of an entity that match the filters (through any of their entry rows). */
	public static List<Map<String, Object>> heads(String entity, QFilter[] filters) {
		List<Map<String, Object>> heads = new ArrayList<>();
		for (Context ctx : select(entity, entryOf(properties(filters)), filters)) {
			if (heads.stream().noneMatch(h -> h == ctx.head)) {
				heads.add(ctx.head);
			}
		}
		return heads;
	}
}
