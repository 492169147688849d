/*
 * Reads one field element with the platform SAX helpers. parse creates the field and builds the
 * root element. It then lets registerFields attach end-text listeners that copy child text into
 * the field, and runs the XML through. Subclasses override createField to make their own type and
 * registerFields to read more children, calling the base version so that name and value are still
 * read. root and field are reset on each parse call, so one instance reads one element at a time.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

/**
 * SAX parser for one <field> element: its <name> and <value>. Subclasses register more children
 * and create their own field type.
 */
public class FieldParser<T extends Field> {
  private static final String FIELD = "field";

  private static final String NAME = "name";

  private static final String TAG = "FieldParser";

  private static final String VALUE = "value";

  protected RootElement root;

  protected T field;

  /**
   * Any field element can be read as a generic field.
   */
  public Boolean canParse(String xml) {
    return xml != null && xml.contains("<" + FIELD);
  }

  public String getIdentity() {
    return TAG;
  }

  /**
   * A new field filled from the element; fields that fail to parse keep what was read before the
   * failure.
   */
  public T parse(String xml) {
    // The field must exist before parsing because the listeners write into it as each child ends.
    // root must exist before registerFields, which attaches the listeners to it.
    field = createField();
    root = new RootElement(FIELD);

    registerFields();
    parseXml(xml);

    return field;
  }

  protected void parseXml(String xml) {
    // Failures are logged under the subclass's identity and swallowed, so parse never throws for
    // bad or null XML.
    try {
      Xml.parse(xml, root.getContentHandler());
    } catch (Exception e) {
      Log.e(getIdentity(), "Error parsing field: " + e.toString());
    }
  }

  protected void registerFields() {
    registerEndTextElementListener(NAME, new EndTextElementListener() {
      @Override
      public void end(String body) {
        field.name = body;
      }
    });

    registerEndTextElementListener(VALUE, new EndTextElementListener() {
      @Override
      public void end(String body) {
        field.value = body;
      }
    });
  }

  @SuppressWarnings("unchecked")
  protected T createField() {
    return (T) new Field();
  }

  protected void registerEndTextElementListener(Element parent, String child, EndTextElementListener listener) {
    parent.getChild(child).setEndTextElementListener(listener);
  }

  protected void registerEndTextElementListener(String child, EndTextElementListener listener) {
    registerEndTextElementListener(root, child, listener);
  }
}
