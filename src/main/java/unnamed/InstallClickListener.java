package unnamed;

import android.view.View;

import com.lanredex.container.MainActivity;

public final class InstallClickListener implements View.OnClickListener {
  public final MainActivity activity;

  public InstallClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override public void onClick(View v) {
    activity.startInstall();
  }
}
