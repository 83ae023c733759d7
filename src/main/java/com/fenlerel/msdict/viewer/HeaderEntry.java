/*
 * A separator or header row for ListEntry lists; it always reports TYPE_HEADER and returns its id
 * as the view type.
 */
package com.fenlerel.msdict.viewer;

public class HeaderEntry implements ListEntry {
    String title;
    int id;

    public HeaderEntry(String title, int id) {
        this.title = title;
        this.id = id;
    }
        
    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_HEADER; 
    }

    @Override
    public int getViewType() {
        return id;
    }

}
