/*
 * Wraps AlertDialog.Builder in a chained builder of its own. Each setter passes its value on to
 * the builder and returns this, and show builds and displays the dialog in one step. A click on
 * either button runs its listener, and AlertDialog then dismisses the dialog.
 */
package de.evritia.screenprotector.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class CustomDialog {

  private final AlertDialog.Builder builder;

  public CustomDialog(Context context) {
    builder = new AlertDialog.Builder(context);
  }

  public CustomDialog setTitle(String title) {
    builder.setTitle(title);
    return this;
  }

  public CustomDialog setMessage(String message) {
    builder.setMessage(message);
    return this;
  }

  public CustomDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
    builder.setPositiveButton(text, listener);
    return this;
  }

  public CustomDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
    builder.setNegativeButton(text, listener);
    return this;
  }

  public void show() {
    builder.show();
  }
}
