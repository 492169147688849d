/*
 * Takes fields whose XML contains a non-empty <email> element. It registers end-of-text listeners
 * for email, subject and body on top of the base field listeners, each of which writes into the
 * field that is being built.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.EndTextElementListener;

import java.util.regex.Pattern;

/**
 * Accepts fields that carry an <email> address, with an optional <subject> and <body>.
 */
public class EmailFieldParser extends FieldParser<EmailField> {
  private static final String BODY = "body";

  private static final String EMAIL = "email";

  private static final String SUBJECT = "subject";

  private static final String TAG = "EmailFieldParser";

  @Override
  public Boolean canParse(String xml) {
    // The tags match in any letter case. Because "." does not match line breaks here, the address
    // must be on the same line as its tags.
    final String pattern = String.format("<%s>.+</%s>", EMAIL, EMAIL);
    return super.canParse(xml) && Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(xml).find();
  }

  @Override
  public String getIdentity() {
    return TAG;
  }

  @Override
  protected void registerFields() {
    // The base listeners are registered first, so name and value are still read.
    super.registerFields();

    registerEndTextElementListener(EMAIL, new EndTextElementListener() {
      @Override
      public void end(String body) {
        // Only the address is trimmed; the subject and body keep their whitespace and line breaks.
        field.address = body.trim();
      }
    });

    registerEndTextElementListener(SUBJECT, new EndTextElementListener() {
      @Override
      public void end(String body) {
        field.subject = body;
      }
    });

    registerEndTextElementListener(BODY, new EndTextElementListener() {
      @Override
      public void end(String body) {
        field.body = body;
      }
    });
  }

  @Override
  protected EmailField createField() {
    return new EmailField();
  }
}
