package com.zalrolin.sonar.plugins.upm.utils;

/**
 * Utility class for handling exceptions and stack trace information.
 * This class cannot be instantiated.
 */
public class ExceptionUtils {
	
	/**
	 * Private constructor to prevent instantiation.
	 * This class only contains static utility methods.
	 */
	private ExceptionUtils() {
		// Private constructor to hide the implicit public one
	}
	
	/**
	 * Finds and returns the line number where an exception was thrown 
	 * for a specific class in the stack trace.
	 * 
	 * This method iterates through the stack trace of the given exception
	 * and returns the line number of the first occurrence where the class name
	 * matches the provided className parameter.
	 * 
	 * @param e the exception whose stack trace will be examined
	 * @param className the fully qualified name of the class to find in the stack trace
	 * @return the line number where the exception was thrown in the specified class,
	 *         or 0 if no matching class is found in the stack trace
	 */
	public static int getThrownLine(Exception e, String className) {
		// Only an exact fully qualified match counts, so a nested class named Outer$Inner will not
		// match Outer. Frames are scanned from the top, so the innermost matching frame wins.
		for(StackTraceElement ste: e.getStackTrace()) {
			if(ste.getClassName().equals(className)) {
				return ste.getLineNumber();
			}
		}
		// Zero means that no frame of that class was found.
		return 0;
	}

}
