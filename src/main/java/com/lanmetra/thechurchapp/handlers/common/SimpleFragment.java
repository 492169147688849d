/*
 * Shows a plain fragment whose layout id comes from its arguments.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.R;

public class SimpleFragment extends Fragment {
  public static final String KEY_LAYOUT_ID  = "layoutId";

  private static final int   DEFAULT_LAYOUT_ID  = R.layout.empty;
  
  /**
   * Pass the result to setArguments; the stored id becomes the layout that onCreateView inflates.
   */
  public static Bundle createBundle(int layoutId) {
    Bundle bundle = new Bundle();
    bundle.putInt(KEY_LAYOUT_ID, layoutId);
    return bundle;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int layoutId = DEFAULT_LAYOUT_ID;
    
    Bundle args = getArguments();
    if (args != null) {
      // With no arguments or no key, R.layout.empty is used.
      layoutId = args.getInt(KEY_LAYOUT_ID, DEFAULT_LAYOUT_ID);
    }
    
    // With a null root, layout params declared on the layout's root element are not applied.
    return inflater.inflate(layoutId, null);
  }
}
