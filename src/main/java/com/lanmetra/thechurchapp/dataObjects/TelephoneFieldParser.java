/*
 * Recognises phone-handler fields that carry a number and builds a TelephoneField from them. On
 * top of the inherited handler parsing, it adds listeners that copy the text of params/number or
 * of a param element into field.number.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.sax.EndTextElementListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelephoneFieldParser extends HandlerFieldParser<TelephoneField> {
  private static final String NUMBER = "number";

  private static final String PARAM = "param";

  private static final String PARAMS = "params";

  private static final String TAG = "TelephoneFieldParser";

  private static final String TELEPHONE = "phone";

  private EndTextElementListener getNumberListener(final TelephoneField field) {
    return new EndTextElementListener() {

      @Override
      public void end(String body) {
        field.number = body;
      }
    };
  }

  /**
   * Writes the same field as the number listener, so if both elements appear, the one that ends
   * later wins.
   */
  private EndTextElementListener getParamListener(final TelephoneField field) {
    return new EndTextElementListener() {
      public void end(String body) {
        field.number = body;
      }
    };
  }

  private boolean numberInParam(String xml) {
    // Matches, case-insensitively, <param> with at least one character before </param>. <params>
    // does not match, because > must follow param directly. The dot skips newlines, so the tags
    // and the value must share a line.
    final String pattern = String.format("<%s>.+</%s>", PARAM, PARAM);
    final Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    final Matcher matcher = compiledPattern.matcher(xml);
    return matcher.find();
  }

  private boolean numberInParams(String xml) {
    final String pattern = String.format("<%s>.*<%s>.+</%s>.*</%s>", PARAMS, NUMBER, NUMBER, PARAMS);
    final Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    final Matcher matcher = compiledPattern.matcher(xml);
    return matcher.find();
  }

  @Override
  public Boolean canParse(String xml) {
    // Checked first, so the inherited check and both regex scans are skipped for other handlers.
    if(!isHandler(xml, TELEPHONE)) {
      return false;
    }

    boolean canParse = super.canParse(xml);
    boolean numberInParam = numberInParam(xml);
    boolean numberInParams = numberInParams(xml);

    return (canParse && (numberInParam || numberInParams));
  }

  @Override
  public String getIdentity() {
    return TAG;
  }

  @Override
  protected void parseXml(String xml) {
    super.parseXml(xml);
  }

  @Override
  protected void registerFields() {
    super.registerFields();

    // The listeners capture field as it is now, so field must already be assigned when this runs.
    registerEndTextElementListener(root.getChild(PARAMS), NUMBER, getNumberListener(field));

    registerEndTextElementListener(PARAM, getParamListener(field));
  }

  @Override
  protected TelephoneField createField() {
    return new TelephoneField();
  }
}
