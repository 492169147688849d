/*
 * Adds nothing to HandlerFieldParser except the type check and the field class. So it accepts only
 * XML that is a directions handler and also passes the base checks, then fills a DirectionsField
 * from it.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * Accepts handler fields of type directions (a <url> to the place or the address as <value>).
 */
public class DirectionsFieldParser extends HandlerFieldParser<DirectionsField> {
  private static final String DIRECTIONS = "directions";

  private static final String TAG = "DirectionsFieldParser";

  @Override
  public Boolean canParse(String xml) {
    // The type check runs first, and the base checks run only when it passes.
    return isHandler(xml, DIRECTIONS) && super.canParse(xml);
  }

  @Override
  public String getIdentity() {
    return TAG;
  }

  @Override
  protected DirectionsField createField() {
    return new DirectionsField();
  }
}
