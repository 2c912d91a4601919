package com.lanredex.container;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// The platform's AlertDialog.Builder behind MainActivity's calls. Every caller leaves the value
// after the context or resource id null, and mask marks the arguments left at their default. A
// button without a listener just closes the dialog.
public final class AlertDialogBuilder extends AlertDialog.Builder {
  public AlertDialogBuilder(Context context, Object unused, int mask) {
    super(context);
  }

  public static void title(AlertDialogBuilder builder, int title, Object unused, int mask) {
    builder.setTitle(title);
  }

  public static void message(AlertDialogBuilder builder, int message, Object unused,
      DialogInterface.OnClickListener listener, int mask) {
    builder.setMessage(message);
  }

  public static void negativeButton(AlertDialogBuilder builder, int text, Object unused,
      DialogInterface.OnClickListener listener, int mask) {
    builder.setNegativeButton(text, listener);
  }

  public static void positiveButton(AlertDialogBuilder builder, int text, Object unused,
      DialogInterface.OnClickListener listener, int mask) {
    builder.setPositiveButton(text, listener);
  }

  public void cancelable(boolean cancelable) {
    setCancelable(cancelable);
  }
}
