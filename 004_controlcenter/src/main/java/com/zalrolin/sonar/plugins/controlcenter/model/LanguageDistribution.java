/*
 * Display values for one language's share of code. The key is fixed at construction. Name,
 * percentage, percentage value and code lines are set afterwards as already-formatted strings. The
 * color is not stored: each call looks it up in the ParamsUtils language color map.
 */
package com.zalrolin.sonar.plugins.controlcenter.model;

import com.zalrolin.sonar.plugins.controlcenter.utils.ParamsUtils;

public class LanguageDistribution {

    private final String languageKey;
    private String languageName;
    private String languagePercentage;
    private String languagePercentageValue;
    private String languageCodeLines;

    public LanguageDistribution(String languageKey) {
        this.languageKey = languageKey;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getLanguagePercentage() {
        return languagePercentage;
    }

    public void setLanguagePercentage(String languagePercentage) {
        this.languagePercentage = languagePercentage;
    }

    /**
     * Keys missing from the color map fall back to #dbb0a7, so a language without an assigned
     * color still gets one.
     */
    public String getLanguageColor() {
        return ParamsUtils.getLanguageColorsMap().getOrDefault(languageKey, "#dbb0a7");
    }

    public String getLanguagePercentageValue() {
        return languagePercentageValue;
    }

    public void setLanguagePercentageValue(String languagePercentageValue) {
        this.languagePercentageValue = languagePercentageValue;
    }

    public String getLanguageCodeLines() {
        return languageCodeLines;
    }

    public void setLanguageCodeLines(String languageCodeLines) {
        this.languageCodeLines = languageCodeLines;
    }
}
