/*
 * A name and value pair; subclasses add the data that their kind of row needs.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * One "other field" of a detail feed: a name and a value, shown as a row by OtherFieldsAdapter.
 */
public class Field {
  public String name;

  public String value;

  @Override
  public String toString() {
    // Uses the runtime class name, so subclasses print as, for example, EmailField{name=...,
    // value=...}.
    return getClass().getSimpleName() + "{name=" + name + ", value=" + value + "}";
  }
}
