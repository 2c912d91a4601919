package com.lanredex.container;

import android.os.Environment;

import com.the10tons.neonchrome.modyolo.R;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Unpacks the bundled app's data and OBB files into its folders on external storage, then copies
// its APK and hands it to the system installer.
public final class InstallTask implements Runnable {
  public final MainActivity activity;
  public final Function1<Integer, Unit> onProgress;

  public InstallTask(MainActivity activity, Function1<Integer, Unit> onProgress) {
    this.activity = activity;
    this.onProgress = onProgress;
  }

  @Override public void run() {
    String targetPackage = activity.getString(R.string.target_app_package_name);
    File android = new File(Environment.getExternalStorageDirectory(), "Android");
    if (activity.hasExternalDataAssets()) {
      activity.extractInfoAssets("external_data", "external_data/info.json",
          new File(android, "data/" + targetPackage), onProgress);
    }
    if (activity.hasObbAssets()) {
      activity.extractInfoAssets("obb", "obb/info.json", new File(android, "obb/" + targetPackage),
          onProgress);
    }
    activity.downloadApk(new ProgressListener(onProgress));
  }
}
