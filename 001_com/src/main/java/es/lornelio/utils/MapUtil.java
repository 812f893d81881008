package es.lornelio.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public final class MapUtil {

	private MapUtil() {
	}

	/**
	 * A copy of the map ordered by value, the largest first.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(final Map<K, V> map) {
		Map<K, V> result = new LinkedHashMap<>();
		map.entrySet().stream().sorted(Map.Entry.<K, V>comparingByValue().reversed())
				.forEachOrdered(entry -> result.put(entry.getKey(), entry.getValue()));
		return result;
	}
}
