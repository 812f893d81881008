package com.zalrolin.sonar.plugins.report.odt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jooreports.templates.image.FileImageSource;

/**
 * Collects template parameters by name; File and Date values are converted in put before storing.
 */
public final class ReportEngineMap {

    private final Map<String, Object> map = new HashMap<>();

    /**
     * Object Map
     * @return Map
     */
    public Map<String, Object> getMap() {
        // Returns the live map, not a copy; entries added through it skip the conversions done in
        // put.
        return map;
    }

    /**
     * Safe put on map secondary util method
     * @param name Name of parameter on template
     * @param obj Object to put in map
     */
    public void put(String name, Object obj) {
        // A null value fails both instanceof checks and is stored unconverted.
        if (obj instanceof File) {
            putImageFile(name, (File) obj);
        } else if (obj instanceof Date) {
            putDate(name, (Date) obj);
        } else {
            map.put(name, obj);
        }
    }

    /**
     * Puts a date param in map; converts date into string params
     * @param name Name of parameter on template
     * @param date Date to put in map
     */
    public void putDate(String name, Date date) {
        // The no-argument SimpleDateFormat uses the default locale's pattern, so the text varies
        // with the JVM locale.
        map.put(name, new SimpleDateFormat().format(date));
    }

    /**
     * Puts an image param in map; converts file into image params
     * @param name Name of parameter on template
     * @param f File to put in map
     */
    public void putImageFile(String name, File f) {
        map.put(name, new FileImageSource(f));
    }

    public void putAllObjects(Map<String, Object> objects) {
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            // Hyphens become underscores, e.g. "new-bugs" is stored as "new_bugs"; values are
            // stored without the File and Date conversion put applies.
            String name = entry.getKey().replace('-', '_');
            map.put(name, entry.getValue());
        }
    }

}
