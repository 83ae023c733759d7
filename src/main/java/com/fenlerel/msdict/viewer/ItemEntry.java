/*
 * A selectable ListEntry row holding a label, an indent and a numeric id; it reports TYPE_ITEM,
 * and DrawerAdapter uses the id as item id and icon key.
 */
package com.fenlerel.msdict.viewer;

public class ItemEntry implements ListEntry {
    String title;
    int indent;
    int id;

    public ItemEntry(String title, int indent, int id) {
        this.title = title;
        this.indent = indent;
        this.id = id;
    }
        
    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_ITEM; 
    }

    @Override
    public int getViewType() {
        return id;
    }    
}
