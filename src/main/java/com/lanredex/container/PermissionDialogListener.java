package com.lanredex.container;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

// Positive button of the storage-permission dialogs. kind 0: denied, may be asked again: asks
// again. kind 1: denied for good: opens this app's page in the system settings.
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final MainActivity activity;

  public PermissionDialogListener(int kind, MainActivity activity) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0:
        activity.requestStoragePermission();
        break;
      case 1:
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.getPackageName(), null)));
        break;
    }
  }
}
