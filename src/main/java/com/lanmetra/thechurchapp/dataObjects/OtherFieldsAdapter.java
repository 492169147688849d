/*
 * Binds a list of Field objects to rows of one layout. getView reuses or inflates a row, routes
 * the field to a setupRow overload by its runtime type, then sets the separator. Each overload
 * fills key and value text in theme colours, shows or hides the disclosure indicator and installs
 * a click action. The actions open a URI, open an email chooser, dial a number or load a
 * navigation handler. Rows are recycled, so every setup step restores what an earlier binding may
 * have changed.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

import java.util.List;

import com.lanmetra.thechurchapp.R;

public class OtherFieldsAdapter extends ArrayAdapter<Field> {
  private static final int LAYOUT = R.layout.otherfields_row;

  private static final int DIRECTIONS_FIELD_TEXT = R.string.directions_field_text;

  private static final int ROW_SEPARATOR = R.id.row_separator;

  private static final String TAG = "OtherFieldsAdapter";

  // allow us to track the number of items we are holding
  private int numberOfItems = 0;

  /**
   * The size is read once here, so showSeparatorIfNotLastRow compares positions against the count
   * the list had at construction.
   */
  public OtherFieldsAdapter(Context context, List<Field> otherFields) {
    super(context, LAYOUT, otherFields);

    // otherFields must be non-null.
    numberOfItems = otherFields.size();
  }

  private View.OnClickListener getDirectionsClickListener(final DirectionsField field) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The field's URI opens in whichever app handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, field.getUri());

        getContext().startActivity(intent);
      }
    };
  }

  private View.OnClickListener getEmailClickListener(final EmailField field) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped. The chooser
        // asks which app sends the message.
        Intent i = new Intent(Intent.ACTION_SEND);

        i.putExtra(Intent.EXTRA_EMAIL, new String[] { field.address });
        i.putExtra(Intent.EXTRA_SUBJECT, field.subject);
        i.putExtra(Intent.EXTRA_TEXT, field.body);
        i.setType("text/plain");

        String chooserTitle = getContext().getString(R.string.email_chooser);

        getContext().startActivity(Intent.createChooser(i, chooserTitle));
      }
    };
  }

  private View.OnClickListener getHandlerClickListener(final HandlerField field) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NavigationItem navItem = field.getNavigationItem();

        // With no navigation item the tap does nothing.
        if(navItem != null) {
          NavigationHandler.loadHandler(TAG, navItem.getNavigationHandler(), getContext());
        }
      }
    };
  }

  private View.OnClickListener getTelephoneClickListener(final TelephoneField field) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtil.dialPhoneNumber(getContext(), field.number);
      }
    };
  }

  private void hideDisclosureIndicator(View view) {
    ImageView indicator = (ImageView) view.findViewById(R.id.row_indicator);

    indicator.setVisibility(View.GONE);
  }

  /**
   * A recycled row is returned as is. Only a missing one is inflated, and it is inflated with no
   * parent.
   */
  private View inflateViewIfViewIsNull(View view) {
    View modifiedView = view;

    if(modifiedView == null) {
      modifiedView = ViewUtils.inflate(LAYOUT, null, getContext());
    }

    return modifiedView;
  }

  private void setKeyValue(View view, String key, String value) {
    TextView keyText = (TextView) view.findViewById(R.id.row_key);
    TextView valueText = (TextView) view.findViewById(R.id.row_value);

    // The key is always shown in lowercase. A recycled row may have hidden the key and indicator,
    // or centred the value, so each is restored.
    keyText.setVisibility(View.VISIBLE);
    // toLowerCase without a locale follows the device's default locale rules.
    keyText.setText(key.toLowerCase());
    valueText.setText(value);
    valueText.setGravity(Gravity.END);
    view.findViewById(R.id.row_indicator).setVisibility(View.VISIBLE);
    // Colours are applied on every bind because a directions row overrides the value colour.
    ColorPalette palette = ApplicationInstance.getThemePalette();
    ViewUtils.setTextColor(keyText, palette.secondaryAccent);
    ViewUtils.setTextColor(valueText, palette.primaryAccent);
  }

  /**
   * Used for rows without a key. It also resets the gravity, since a recycled directions row may
   * have centred the value.
   */
  private void setValueOnly(View view, String value) {
    TextView keyText = (TextView) view.findViewById(R.id.row_key);
    TextView valueText = (TextView) view.findViewById(R.id.row_value);

    keyText.setVisibility(View.GONE);

    valueText.setText(value);
    valueText.setGravity(Gravity.END);
    hideDisclosureIndicator(view);

    ColorPalette theme = ApplicationInstance.getThemePalette();
    ViewUtils.setTextColor(valueText, theme.primaryAccent);
  }

  private void setupFieldRow(View convertView, Field field) {
    // Overloads are chosen at compile time, so these casts are what route each subtype to its own
    // setupRow. Any other Field gets the generic row, which clears the click listener.
    if(field instanceof TelephoneField) {
      setupRow(convertView, (TelephoneField) field);
    } else if(field instanceof EmailField) {
      setupRow(convertView, (EmailField) field);
    } else if(field instanceof DirectionsField) {
      setupRow(convertView, (DirectionsField) field);
    } else if(field instanceof HandlerField) {
      setupRow(convertView, (HandlerField) field);
    } else {
      // Any Field not matched above, including a plain Field, gets the generic row.
      setupRow(convertView, field);
    }
  }

  private void setupRow(View convertView, TelephoneField field) {
    Log.d(TAG, "Telephone Field: " + field.toString());

    setKeyValue(convertView, field.name, field.number);

    convertView.setOnClickListener(getTelephoneClickListener(field));
  }

  /**
   * With three items, positions 0 and 1 show the separator and position 2 hides it. The separator
   * colour is the palette's block accent passed through ColorUtils.adjustColor with 0.8.
   */
  private void showSeparatorIfNotLastRow(View view, int position) {
    // at the end of the row if the position is less than the number of items we should hold the
    // separator
    if(position < (numberOfItems - 1)) {
      View rowSeparator = view.findViewById(ROW_SEPARATOR);

      rowSeparator.setVisibility(View.VISIBLE);

      ColorPalette palette = ApplicationInstance.getThemePalette();

      int color = ColorUtils.parseColor(palette.blockAccent);
      color = ColorUtils.adjustColor(color, 0.8f);

      rowSeparator.setBackgroundColor(color);
    } else {
      // Hidden explicitly because a recycled row may have shown it at an earlier position.
      view.findViewById(ROW_SEPARATOR).setVisibility(View.GONE);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Field field = getItem(position);

    convertView = inflateViewIfViewIsNull(convertView);

    // Row setup runs before the separator step, and both run on every call, whether the view was
    // recycled or newly inflated.
    setupFieldRow(convertView, field);

    showSeparatorIfNotLastRow(convertView, position);

    return convertView;
  }

  private void setupRow(View convertView, EmailField field) {
    Log.d(TAG, "Email Field: " + field.toString());

    setKeyValue(convertView, field.name, field.address);

    convertView.setOnClickListener(getEmailClickListener(field));
  }

  private void setupRow(View convertView, DirectionsField field) {
    Log.d(TAG, "Directions Field: " + field.toString());

    // setValueOnly runs first and sets the gravity and colour, which the following lines then
    // override with centring and the secondary accent.
    setValueOnly(convertView, getContext().getString(DIRECTIONS_FIELD_TEXT));

    ColorPalette palette = ApplicationInstance.getThemePalette();
    int color = ColorUtils.parseColor(palette.secondaryAccent);

    TextView value = (TextView) convertView.findViewById(R.id.row_value);

    value.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

    value.setTextColor(color);

    convertView.setOnClickListener(getDirectionsClickListener(field));
  }

  private void setupRow(View convertView, HandlerField field) {
    // A null or empty name gives a value-only row without the indicator. Otherwise the key is
    // shown along with the indicator.
    if(field.name != null && !field.name.equals("")) {
      setKeyValue(convertView, field.name, field.value);
    } else {
      setValueOnly(convertView, field.value);
    }

    convertView.setOnClickListener(getHandlerClickListener(field));
  }

  private void setupRow(View convertView, Field field) {
    Log.d(TAG, "Field: " + field.toString());

    // Generic fields are not tappable, so the indicator is hidden in both branches and a recycled
    // row's listener is cleared.
    convertView.setOnClickListener(null);
    // Must follow the listener reset. On Android, setOnClickListener marks the view clickable even
    // when given null, so clickability is switched off afterwards.
    convertView.setClickable(false);

    if(field.name != null && !field.name.equals("")) {
      setKeyValue(convertView, field.name, field.value);

      // setKeyValue made the indicator visible, so it is hidden again for this non-tappable row.
      hideDisclosureIndicator(convertView);
    } else {
      setValueOnly(convertView, field.value);
    }
  }
}
