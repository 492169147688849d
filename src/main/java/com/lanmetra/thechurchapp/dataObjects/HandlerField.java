/*
 * Holds a field's handler name and url, which HandlerFieldParser trims, plus the navigation item
 * that parser builds from them.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

/**
 * A field whose row opens a handler (<handler> and <url> of the field element).
 */
public class HandlerField extends Field {
  public String handlerName;

  public String url;

  protected NavigationItem navigationItem;

  /**
   * Null when the field's handler name is unknown.
   */
  public NavigationItem getNavigationItem() {
    return navigationItem;
  }

  public void setNavigationItem(NavigationItem navigationItem) {
    this.navigationItem = navigationItem;
  }
}
