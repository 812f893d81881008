/*
 * Holds the languages list from the list call's body. The list is null until set, not empty.
 */
package es.lornelio.api;

import java.util.List;

/**
 * Body of api/languages/list.
 */
public class SonarQubeLanguagesResponse {

	private List<SonarQubeLanguage> languages;

	public List<SonarQubeLanguage> getLanguages() {
		return languages;
	}

	public void setLanguages(final List<SonarQubeLanguage> languages) {
		this.languages = languages;
	}
}
