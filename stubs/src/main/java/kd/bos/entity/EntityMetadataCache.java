/* Stand-in of the host platform: entity metadata from the classpath files metadata/<name>.json. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	/** The metadata of an entity or form; an entity with no file gets an empty field list. */
	public static MainEntityType getDataEntityType(String name) {
		return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
	}

	private static MainEntityType read(String name) {
		try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
			if (in == null) {
				return new MainEntityType(name);
			}
			JsonNode node = new ObjectMapper().readTree(in);
			MainEntityType type = new MainEntityType(name);
			for (JsonNode field : node.path("fields")) {
				type.addField(field.path("name").asText(), field.path("type").asText("text"),
						field.path("displayName").asText(field.path("name").asText()), field.path("entity").asText(null),
						field.path("default").asText(null));
			}
			return type;
		} catch (IOException e) {
			throw new IllegalStateException("bad metadata file of " + name, e);
		}
	}
}
