/*
 * Static lookup from hotspot security category keys to display titles. The map is filled once when
 * the class loads and is not changed afterwards. The private constructor prevents instances.
 */
package es.lornelio.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Display titles of the security categories SonarQube gives to hotspots.
 */
public class SonarQubeHotspotCategory {

	/**
	 * A plain HashMap written only in the static block. Class initialization completes before any
	 * use, so every thread that reads it sees the filled map.
	 */
	private static final Map<String, String> TITLES = new HashMap<>();

	static {
		TITLES.put("buffer-overflow", "Buffer Overflow");
		TITLES.put("sql-injection", "SQL Injection");
		TITLES.put("rce", "Code Injection (RCE)");
		TITLES.put("object-injection", "Object Injection");
		TITLES.put("command-injection", "Command Injection");
		TITLES.put("path-traversal-injection", "Path Traversal Injection");
		TITLES.put("ldap-injection", "LDAP Injection");
		TITLES.put("xpath-injection", "XPath Injection");
		TITLES.put("log-injection", "Log Injection");
		TITLES.put("xxe", "XML External Entity (XXE)");
		TITLES.put("xss", "Cross-Site Scripting (XSS)");
		TITLES.put("dos", "Denial of Service (DoS)");
		TITLES.put("ssrf", "Server-Side Request Forgery (SSRF)");
		TITLES.put("csrf", "Cross-Site Request Forgery (CSRF)");
		TITLES.put("http-response-splitting", "HTTP Response Splitting");
		TITLES.put("open-redirect", "Open Redirect");
		TITLES.put("weak-cryptography", "Weak Cryptography");
		TITLES.put("auth", "Authentication");
		TITLES.put("insecure-conf", "Insecure Configuration");
		TITLES.put("file-manipulation", "File Manipulation");
		TITLES.put("encrypt-data", "Encryption of Sensitive Data");
		TITLES.put("traceability", "Traceability");
		TITLES.put("permission", "Permission");
		TITLES.put("others", "Others");
	}

	private SonarQubeHotspotCategory() {
	}

	/**
	 * The title of a category key; an unknown key is returned as it is.
	 */
	public static String getHotspotCategory(final String categoryKey) {
		// On a miss, getOrDefault returns the key itself, so a category not listed above is shown
		// as its raw key. A null key is absent from the map, so it returns null.
		return TITLES.getOrDefault(categoryKey, categoryKey);
	}
}
