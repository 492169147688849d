/*
 * Extends the base field parser with <handler> and <url> children. canParse accepts only field
 * elements whose handler is a single non-blank word. parse then fills a HandlerField and, once the
 * XML is read, asks NavigationHandler for a handler built from the name and url and wraps it in a
 * navigation item.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.EndTextElementListener;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.regex.Pattern;

/**
 * Accepts fields that name a <handler>; the field's row opens that handler with the field's <url>.
 */
public class HandlerFieldParser<T extends HandlerField> extends FieldParser<T> {
  private static final String HANDLER = "handler";

  private static final String TAG = "HandlerFieldParser";

  private static final String URL = "url";

  /**
   * Whether the field's <handler> is the given type (case-insensitive, surrounding blanks
   * ignored).
   */
  protected boolean isHandler(String xml, String handlerType) {
    // Pattern.quote keeps the type literal. For example, type "phone" matches "<handler> Phone
    // </handler>" but not "<handler>phone2</handler>".
    final String pattern = String.format("<%s>\\s*%s\\s*</%s>", HANDLER, Pattern.quote(handlerType), HANDLER);
    return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(xml).find();
  }

  @Override
  public Boolean canParse(String xml) {
    // The content must be one run of non-blank characters: "<handler>web</handler>" passes, while
    // an empty or blank element, or "a b", does not.
    final String pattern = String.format("<%s>\\s*\\S+?\\s*</%s>", HANDLER, HANDLER);
    return super.canParse(xml) && Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(xml).find();
  }

  @Override
  public String getIdentity() {
    return TAG;
  }

  /**
   * After the element is read, the field gets a navigation item named after it that holds its
   * handler.
   */
  @Override
  protected void parseXml(String xml) {
    super.parseXml(xml);

    // This runs even when parsing failed, so the handler name or url passed here may still be
    // null.
    NavigationHandler handler = NavigationHandler.CreateHandler(field.handlerName, field.url);
    if(handler != null) {
      NavigationItem item = new NavigationItem(handler);
      item.setName(field.name != null ? field.name : field.value);
      field.setNavigationItem(item);
    }
  }

  @Override
  protected void registerFields() {
    // The base listeners are registered first, so name and value are read as well as handler and
    // url.
    super.registerFields();

    registerEndTextElementListener(HANDLER, new EndTextElementListener() {
      @Override
      public void end(String body) {
        field.handlerName = body.trim();
      }
    });

    registerEndTextElementListener(URL, new EndTextElementListener() {
      @Override
      public void end(String body) {
        field.url = body.trim();
      }
    });
  }

  @SuppressWarnings("unchecked")
  @Override
  protected T createField() {
    return (T) new HandlerField();
  }
}
