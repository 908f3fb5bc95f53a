package de.evritia.screenprotector.utils;

import android.content.Context;
import android.view.View;

/**
 * The transparent overlay view. Its secure, untouchable window does the protecting.
 */
public class MyView extends View {

  public MyView(Context context) {
    super(context);
  }
}
