/*
 * Contract for a string-keyed store of shared objects, with add, lookup, removal, clearing and
 * size.
 */
package com.zalrolin.sonar.plugins.controlcenter.cache;

public interface ZalrolinCache {

    void add(String propertyKey, Object propertyValue);

    void remove(String propertyKey);

    Object get(String propertyKey);

    void clear();

    long size();

    boolean containsProperty(String propertyKey);

}
