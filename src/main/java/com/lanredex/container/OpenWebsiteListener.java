/*
 * On click, opens the `website_url` string resource with an ACTION_VIEW intent and leaves the
 * system to choose which app handles it.
 */
package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.the10tons.neonchrome.modyolo.R;

public final class OpenWebsiteListener implements View.OnClickListener {
  public final MainActivity activity;

  public OpenWebsiteListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override public void onClick(View v) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse(activity.getString(R.string.website_url))));
  }
}
