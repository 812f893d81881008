/*
 * Builds small inline SVG markup strings for issue types and severities. One shared, stateless
 * instance is exposed through getInstance. Both icon methods pick a shape fragment by exact,
 * case-sensitive match and wrap it with svg in a 16 by 16 view box. They return an empty string
 * for null or unknown input.
 */
package es.lornelio.utils;

/**
 * Inline SVG icons for issue types and severities.
 */
public final class SVGUtils {

	/**
	 * Created eagerly. Because the constructor is private, this is the only instance.
	 */
	private static final SVGUtils INSTANCE = new SVGUtils();

	private SVGUtils() {
	}

	public static SVGUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * Icon of an issue type (BUG, CODE_SMELL, VULNERABILITY, SECURITY_HOTSPOT); an empty string for
	 * any other type.
	 */
	public String getIconByType(final String type, final String width, final String height) {
		String shape;
		// Type shapes draw with currentColor, so they take the color of the surrounding text.
		if ("BUG".equals(type)) {
			shape = "<circle cx=\"8\" cy=\"9\" r=\"5\" fill=\"currentColor\"/><path d=\"M3 4l2 2M13 4l-2 2M1 9h2M13 9h2\" stroke=\"currentColor\"/>";
		} else if ("CODE_SMELL".equals(type)) {
			shape = "<circle cx=\"8\" cy=\"8\" r=\"6\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\"/><circle cx=\"8\" cy=\"8\" r=\"1.5\" fill=\"currentColor\"/>";
		} else if ("VULNERABILITY".equals(type)) {
			shape = "<rect x=\"3\" y=\"7\" width=\"10\" height=\"8\" rx=\"1\" fill=\"currentColor\"/><path d=\"M5 7V5a3 3 0 0 1 6 0v2\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\"/>";
		} else if ("SECURITY_HOTSPOT".equals(type)) {
			shape = "<path d=\"M8 1l6 3v4c0 4-3 6-6 7-3-1-6-3-6-7V4z\" fill=\"currentColor\"/>";
		} else {
			return "";
		}
		// Width and height are placed as given, so "24" yields width="24". The view box stays 16
		// by 16, so the shape scales to fit.
		return svg(width, height, shape);
	}

	/**
	 * Icon of a severity (BLOCKER, CRITICAL, MAJOR, MINOR, INFO); an empty string for any other.
	 */
	public String getIconBySeverity(final String severity) {
		String shape;
		if ("BLOCKER".equals(severity)) {
			// Severity shapes use fixed fill colors instead of currentColor, so they look the same
			// whatever the surrounding text color.
			shape = "<circle cx=\"8\" cy=\"8\" r=\"7\" fill=\"#d4333f\"/><rect x=\"4\" y=\"7\" width=\"8\" height=\"2\" fill=\"#fff\"/>";
		} else if ("CRITICAL".equals(severity)) {
			shape = "<path d=\"M8 2l6 6H10v6H6V8H2z\" fill=\"#d4333f\"/>";
		} else if ("MAJOR".equals(severity)) {
			shape = "<path d=\"M8 3l6 6H2z\" fill=\"#d4333f\"/>";
		} else if ("MINOR".equals(severity)) {
			shape = "<path d=\"M8 13l6-6H2z\" fill=\"#4b9fd5\"/>";
		} else if ("INFO".equals(severity)) {
			shape = "<circle cx=\"8\" cy=\"8\" r=\"6\" fill=\"#4b9fd5\"/>";
		} else {
			return "";
		}
		// Severity icons are always 16 by 16 and take no size arguments.
		return svg("16", "16", shape);
	}

	/**
	 * Joins the size attributes and the shape into one svg element in the SVG namespace.
	 */
	private static String svg(final String width, final String height, final String shape) {
		return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height
				+ "\" viewBox=\"0 0 16 16\">" + shape + "</svg>";
	}
}
