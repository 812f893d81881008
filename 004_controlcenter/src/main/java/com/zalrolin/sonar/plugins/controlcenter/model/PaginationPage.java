/*
 * A plain bean with a string id, a string value and a selected flag, exposed through getters and
 * setters with no other logic.
 */
package com.zalrolin.sonar.plugins.controlcenter.model;

/**
 * One page link of the project table.
 */
public class PaginationPage {

    private String id;
    private String value;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
