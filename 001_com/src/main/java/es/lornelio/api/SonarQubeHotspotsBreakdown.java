package es.lornelio.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Security hotspots ordered by review priority (HIGH, MEDIUM, LOW), and within a priority by
 * category, the largest category first.
 */
public class SonarQubeHotspotsBreakdown {

	private static final List<String> PRIORITIES = Arrays.asList("HIGH", "MEDIUM", "LOW");

	private final List<SonarQubeHotspotsPerCategory> hotspots = new ArrayList<>();

	public void addHotspot(final SonarQubeHotspotsPerCategory hotspot) {
		hotspots.add(hotspot);
	}

	/**
	 * Category key to its hotspots; every list is non-empty and its hotspots share one priority.
	 */
	public Map<String, List<SonarQubeHotspotsPerCategory>> getSonarQubeHotspotsPerCategoriesByPriorityMap() {
		Map<String, List<SonarQubeHotspotsPerCategory>> result = new LinkedHashMap<>();
		for (String priority : PRIORITIES) {
			Map<String, List<SonarQubeHotspotsPerCategory>> byCategory = new LinkedHashMap<>();
			hotspots.stream().filter(hotspot -> priority.equals(hotspot.getPriority()))
					.forEach(hotspot -> byCategory.computeIfAbsent(hotspot.getCategory(), k -> new ArrayList<>()).add(hotspot));
			byCategory.entrySet().stream()
					.sorted(Comparator.comparing((Map.Entry<String, List<SonarQubeHotspotsPerCategory>> e) -> e.getValue().size())
							.reversed())
					.forEach(e -> result.merge(e.getKey(), e.getValue(), (a, b) -> {
						a.addAll(b);
						return a;
					}));
		}
		return result;
	}

	/**
	 * The hotspots as rows, in the order of the category map.
	 */
	public List<SonarQubeHotspotsPerCategory> getSonarQubeHotspotsPerCategoriesByPriority() {
		List<SonarQubeHotspotsPerCategory> result = new ArrayList<>();
		getSonarQubeHotspotsPerCategoriesByPriorityMap().values().forEach(result::addAll);
		return result;
	}
}
