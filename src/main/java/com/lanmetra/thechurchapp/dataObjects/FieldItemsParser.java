/*
 * Maps each field that OtherFieldsParser finds in a detail document to one FieldItem, in document
 * order. The field's name becomes the title and its value the subtitle. The branch chosen by the
 * field's class then sets the handler name and the URI, or replaces the subtitle. A field of none
 * of the listed classes keeps no handler and no URI, so its row only shows text.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the other fields of a detail document (OtherFieldsParser) into field items: phone numbers
 * dial, e-mail addresses, directions and other links open outside the app, handler fields open
 * their handler, and plain fields only show their value.
 */
public class FieldItemsParser {

    /**
     * Never null; a document without fields gives an empty list.
     */
    public static List<FieldItem> parse(String xml) {
        final List<FieldItem> items = new ArrayList<>();
        for (Field field : OtherFieldsParser.getOtherFields(xml)) {
            final FieldItem item = new FieldItem();
            item.title = field.name;
            item.subtitle = field.value;
            // TelephoneField extends HandlerField, so this test must come before the HandlerField
            // one or phone fields would take the generic handler branch.
            if (field instanceof TelephoneField) {
                final String number = ((TelephoneField) field).number;
                item.handlerName = "phone";
                item.subtitle = number;
                item.putParam("param", number);
            } else if (field instanceof DirectionsField) {
                item.handlerName = "externalBrowser";
                item.uri = ((DirectionsField) field).getUri();
            } else if (field instanceof HandlerField) {
                item.handlerName = ((HandlerField) field).handlerName;
                // A handler field without a url gets no URI, so only its handler name is set.
                item.uri = ((HandlerField) field).url != null ? Uri.parse(((HandlerField) field).url) : null;
            } else if (field instanceof EmailField) {
                item.handlerName = "externalBrowser";
                item.subtitle = ((EmailField) field).address;
                item.uri = Uri.parse("mailto:" + ((EmailField) field).address);
            }
            items.add(item);
        }
        return items;
    }
}
