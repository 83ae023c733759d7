/*
 * A list row with a label, an item or header type and a view type.
 */
package com.fenlerel.msdict.viewer;

public interface ListEntry {
  enum ItemType {
    TYPE_ITEM, TYPE_HEADER
  }

    String getLabel();

    ItemType getType();

    int getViewType();
}
