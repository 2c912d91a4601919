/*
 * Passes each click on the view it is attached to on to the activity's `startInstall`.
 */
package com.lanredex.container;

import android.view.View;

public final class InstallClickListener implements View.OnClickListener {
  public final MainActivity activity;

  public InstallClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override public void onClick(View v) {
    activity.startInstall();
  }
}
