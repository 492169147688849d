/*
 * Keeps navigation items in numbered groups. Adding to a group creates it and any lower-numbered
 * groups as needed, while the readers report missing groups as null or empty.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The button groups of a detail screen, by group index (0 = the buttons above the content, 1 = the
 * buttons below it). A group that was never filled has no list.
 */
public class ItemGroupList extends ArrayList<ArrayList<NavigationItem>> {

  public ItemGroupList() {
    super();
  }

  private ArrayList<NavigationItem> ensureGroup(int group) {
    // Pads with null slots up to the group; for example, adding to group 1 of an empty list leaves
    // group 0 null. The group number must be 0 or more.
    while (size() <= group) {
      add(null);
    }
    if (get(group) == null) {
      set(group, new ArrayList<NavigationItem>());
    }
    return get(group);
  }

  public void addItem(int group, NavigationItem item) {
    ensureGroup(group).add(item);
  }

  /**
   * An index past the end of the group appends the item.
   */
  public void addItem(int group, int index, NavigationItem item) {
    ArrayList<NavigationItem> items = ensureGroup(group);
    // The index is clamped to the range 0 to size: in a group of two items, 5 appends at position
    // 2 and -3 inserts at 0.
    items.add(Math.min(Math.max(index, 0), items.size()), item);
  }

  /**
   * The items of the group, or null when the group has none.
   */
  public List<NavigationItem> getItems(int group) {
    // A padded slot that was never filled also gives null here.
    return (group >= 0 && group < size()) ? get(group) : null;
  }

  public boolean hasItems() {
    for (int group = 0; group < size(); group++) {
      if (hasItems(group)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasItems(int group) {
    List<NavigationItem> items = getItems(group);
    return items != null && !items.isEmpty();
  }
}
