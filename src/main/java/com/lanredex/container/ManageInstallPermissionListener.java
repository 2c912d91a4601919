package com.lanredex.container;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

// Opens the system's unknown-sources settings for this app (API 26 on, as startInstall asks).
public final class ManageInstallPermissionListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public ManageInstallPermissionListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + activity.getPackageName())));
  }
}
