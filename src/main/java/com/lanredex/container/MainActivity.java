/*
 * Shows an install-or-update screen for one target app, copies its APK out of this app's assets
 * and starts the system installer with it. `refreshState` fills the screen from string resources,
 * the installed package version, the storage permission and the free space. It is run in
 * `onCreate`, again in `onResume`, and after each permission result. The install button calls
 * `startInstall`, which either shows a blocking dialog or hands an `InstallTask` to a background
 * thread. `downloadApk` starts the installer with request code 2, and `onActivityResult` then
 * clears the temporary folder and, on success, launches the target app. `extractInfoAssets`
 * rebuilds files listed in a JSON index from numbered asset parts.
 */
package com.lanredex.container;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.the10tons.neonchrome.modyolo.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

/**
 * The fields `views`, `mode` and `pendingInstall` are shared by the UI callbacks, the permission
 * result and the background install task, and all of them are set or read on the calling threads
 * shown here.
 */
public final class MainActivity extends BaseActivity {
  /**
   * Set once in onCreate, after every required view has been found, and read by every later
   * method.
   */
  public ActivityMainBinding views;

  /**
   * 1 while an install the user asked for is waiting on the storage permission, so that a grant in
   * `onRequestPermissionsResult` resumes it. It is reset to 0 only when the denial is final.
   */
  public int pendingInstall;

  // 0 - install
  // 1 - update
  public int mode;

  /**
   * Builds the view binding by hand, wires the click and touch listeners, loads the icon assets
   * and the help HTML, and then fills the screen once through refreshState.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    View root = getLayoutInflater().inflate(R.layout.activity_main, null, false);
    ActivityMainBinding binding = null;
    // `missingId` always holds the ID being looked up, so when a lookup fails and the block is
    // left early, the exception below names the first view that is missing.
    int missingId = R.id.app_icon;
    bind: {
      CircleImageView appIconView = (CircleImageView) root.findViewById(R.id.app_icon);
      if (appIconView == null) break bind;
      missingId = R.id.divider;
      View divider = root.findViewById(R.id.divider);
      if (divider == null) break bind;
      missingId = R.id.help_text_web;
      WebView helpTextWeb = (WebView) root.findViewById(R.id.help_text_web);
      if (helpTextWeb == null) break bind;
      missingId = R.id.install_app_layout;
      LinearLayout installAppLayout = (LinearLayout) root.findViewById(R.id.install_app_layout);
      if (installAppLayout == null) break bind;
      missingId = R.id.install_app_text;
      TextView installAppText = (TextView) root.findViewById(R.id.install_app_text);
      if (installAppText == null) break bind;
      missingId = R.id.middle_guideline;
      Guideline middleGuideline = (Guideline) root.findViewById(R.id.middle_guideline);
      if (middleGuideline == null) break bind;
      missingId = R.id.remaining_capacity;
      TextView remainingCapacity = (TextView) root.findViewById(R.id.remaining_capacity);
      if (remainingCapacity == null) break bind;
      missingId = R.id.remaining_capacity_checkbox;
      CheckBox remainingCapacityCheckbox = (CheckBox) root.findViewById(R.id.remaining_capacity_checkbox);
      if (remainingCapacityCheckbox == null) break bind;
      // The root is passed twice to the binding, as its root view and as the field named after the
      // root layout.
      ConstraintLayout rootLayout = (ConstraintLayout) root;
      missingId = R.id.sd_card_permissions_checkbox;
      CheckBox sdCardPermissionsCheckbox = (CheckBox) root.findViewById(R.id.sd_card_permissions_checkbox);
      if (sdCardPermissionsCheckbox == null) break bind;
      missingId = R.id.sd_permissions_status;
      TextView sdPermissionsStatus = (TextView) root.findViewById(R.id.sd_permissions_status);
      if (sdPermissionsStatus == null) break bind;
      missingId = R.id.target_app_additional_info;
      TextView targetAppAdditionalInfo = (TextView) root.findViewById(R.id.target_app_additional_info);
      if (targetAppAdditionalInfo == null) break bind;
      missingId = R.id.target_app_name;
      TextView targetAppName = (TextView) root.findViewById(R.id.target_app_name);
      if (targetAppName == null) break bind;
      missingId = R.id.top_bar;
      View topBar = root.findViewById(R.id.top_bar);
      if (topBar == null) break bind;
      missingId = R.id.top_bar_bottom;
      View topBarBottom = root.findViewById(R.id.top_bar_bottom);
      if (topBarBottom == null) break bind;
      missingId = R.id.top_bar_guideline;
      Guideline topBarGuideline = (Guideline) root.findViewById(R.id.top_bar_guideline);
      if (topBarGuideline == null) break bind;
      missingId = R.id.website_image;
      ImageView websiteImage = (ImageView) root.findViewById(R.id.website_image);
      if (websiteImage == null) break bind;
      binding = new ActivityMainBinding(rootLayout, appIconView, divider, helpTextWeb,
          installAppLayout, installAppText, middleGuideline, remainingCapacity, remainingCapacityCheckbox,
          rootLayout, sdCardPermissionsCheckbox, sdPermissionsStatus, targetAppAdditionalInfo, targetAppName,
          topBar, topBarBottom, topBarGuideline, websiteImage);
    }
    // A null binding means some lookup broke out of the block above; failing here is better than a
    // NullPointerException on first use of a view.
    if (binding == null) {
      String resourceName = root.getResources().getResourceName(missingId);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    views = binding;
    setContentView(root);

    // `SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR` exists only from API 26, so older devices keep their
    // default bar. The flag is ORed in so the other visibility flags stay set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      View decor = getWindow().getDecorView();
      decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    views.targetAppName.setText(getString(R.string.target_app_name));

    // Both listeners receive the activity itself, so they can call back into it.
    views.installAppLayout.setOnClickListener(new InstallClickListener(this));
    views.websiteImage.setOnClickListener(new OpenWebsiteListener(this));

    CircleImageView appIcon = views.appIcon;
    try {
      // An icon asset that is absent is ignored and leaves the view's default image. Any other I/O
      // error is rethrown unchecked.
      InputStream is = getAssets().open("target_app_icon.png");
      Drawable icon = Drawable.createFromStream(is, null);
      is.close();
      appIcon.setImageDrawable(icon);
    } catch (FileNotFoundException ignore) {
    } catch (IOException e) {
      // `sneakyThrow` never returns; the `throw` only tells the compiler that this path ends here.
      throw sneakyThrow(e);
    }

    ImageView websiteIcon = views.websiteImage;
    try {
      InputStream is = getAssets().open("website_icon.png");
      Drawable icon = Drawable.createFromStream(is, null);
      is.close();
      websiteIcon.setImageDrawable(icon);
    } catch (FileNotFoundException ignore) {
    } catch (IOException e) {
      throw sneakyThrow(e);
    }

    // Asks for storage permission only while it is missing, so a touch after the grant does
    // nothing.
    final class RequestPermissionOnTouch extends Lambda<Unit> implements Function0<Unit> {

      RequestPermissionOnTouch() {
        super(0);
      }

      @Override public Unit invoke() {
        if (!hasStoragePermission()) {
          requestStoragePermission();
        }
        return Unit.INSTANCE;
      }
    }

    // The touch listener consumes ACTION_DOWN, so the down event never reaches the checkbox's own
    // handler; its checked state is set by `refreshState` from the real permission.
    views.sdCardPermissionsCheckbox.setOnTouchListener(new TouchDownListener(new RequestPermissionOnTouch()));

    // The help text resource is HTML and is shown as an HTML page in the WebView.
    views.helpTextWeb.loadData(getString(R.string.help_text), "text/html", "utf-8");

    // Both onCreate and onResume call this, so the screen is rebuilt after a return from Settings
    // or from the installer.
    refreshState();
  }

  /**
   * Recomputes the install or update label together with `mode`, the permission checkbox and
   * status, the size line, and the free-space text and checkbox. Only views and `mode` change.
   */
  public final void refreshState() {
    String targetPackage = getString(R.string.target_app_package_name);

    try {
      PackageInfo info = getPackageManager().getPackageInfo(targetPackage, 0);

      // The expected version code is kept as a string resource and must parse as an int, or a
      // NumberFormatException is thrown.
      String versionString = getString(R.string.target_app_version_code);
      int version = Integer.parseInt(versionString);

      // Example: resource 100 and installed 90 gives update (mode 1), while installed 100 or 120
      // gives install (mode 0).
      if (version <= info.versionCode) {
        views.installAppText.setText(getString(R.string.install_app));
        mode = 0;
      } else {
        views.installAppText.setText(getString(R.string.update_app));
        mode = 1;
      }
    } catch (PackageManager.NameNotFoundException ignore) {
      views.installAppText.setText(getString(R.string.install_app));
      mode = 0;
    }

    // When no assets need external storage, `hasStoragePermission` is true and the checkbox shows
    // as granted without any request.
    if (hasStoragePermission()) {
      views.sdCardPermissionsCheckbox.setChecked(true);
      views.sdPermissionsStatus.setText(getString(R.string.permission_granted));
    } else {
      views.sdCardPermissionsCheckbox.setChecked(false);
      views.sdPermissionsStatus.setText(getString(R.string.permission_not_granted));
    }

    // The target size is a byte count held in a string resource, and it must parse as a long.
    String sizeString = getString(R.string.target_size);
    long size = Long.parseLong(sizeString);

    // A null external files dir counts as 0 bytes free, so the space checkbox is then checked only
    // for a size of 0 or less.
    File dataDir = getExternalFilesDir(null);
    long capacity = dataDir == null ? 0 : dataDir.getUsableSpace();

    views.targetAppAdditionalInfo.setText(getString(
        R.string.target_app_additional_info,
        getString(R.string.target_app_version_name),
        ((double) size) / (1024 * 1024) // bytes to megabytes
    ));

    // human readable size with decimal units
    String sign = capacity < 0L ? "-" : "";
    // Long.MIN_VALUE has no positive counterpart for Math.abs, so it is mapped to Long.MAX_VALUE;
    // the sign is kept apart in `sign`.
    long bytes = capacity == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(capacity);
    String capacityText;
    // Below 1000 the raw `capacity` is printed, and its own minus sign appears where needed.
    if (bytes < 1000L) {
      capacityText = capacity + " B";
    } else if (bytes < 999950L) {
      capacityText = String.format("%s%.1f kB", sign, bytes / 1000.0);
    } else {
      // Each step divides by 1000 with integer division, so the precision below the shown unit is
      // dropped. Example: 1500000 bytes gives kilo 1500, printed as "1.5 MB".
      long kilo = bytes / 1000L;
      if (kilo < 999950L) {
        capacityText = String.format("%s%.1f MB", sign, kilo / 1000.0);
      } else {
        long mega = kilo / 1000L;
        if (mega < 999950L) {
          capacityText = String.format("%s%.1f GB", sign, mega / 1000.0);
        } else {
          long giga = mega / 1000L;
          if (giga < 999950L) {
            capacityText = String.format("%s%.1f TB", sign, giga / 1000.0);
          } else {
            long tera = giga / 1000L;
            if (tera < 999950L) {
              capacityText = String.format("%s%.1f PB", sign, tera / 1000.0);
            } else {
              // Here `tera` is in units of 1000 TB, so dividing by 1E06 gives exabytes.
              capacityText = String.format("%s%.1f EB", sign, tera / 1E06);
            }
          }
        }
      }
    }
    views.remainingCapacity.setText(capacityText);

    // The second checkbox means the target size fits in the free space. `startInstall` reads it to
    // decide whether to show the low-space dialog.
    views.remainingCapacityCheckbox.setChecked(size <= capacity);
  }

  /**
   * Calling refreshState here brings the screen back up to date once a dialog, Settings or the
   * installer returns control.
   */
  @Override public void onResume() {
    super.onResume();
    refreshState();
  }

  /**
   * Entry point of the install button and of a storage grant that arrives while `pendingInstall`
   * is 1. Before any work it checks the permission, then the space, then the install-package
   * permission.
   */
  public final void startInstall() {
    // Set first, so a permission request made below leads back here once it is granted.
    pendingInstall = 1;

    final String title;
    // The dialog and progress title follow the mode that refreshState last worked out; any other
    // mode value throws.
    switch (mode) {
      case 0:
        title = getString(R.string.install_app);
        break;
      case 1:
        title = getString(R.string.update_app);
        break;
      default:
        throw new IllegalArgumentException("Unknown mode: " + mode);
    }

    // Posts each progress value to the UI thread together with the title captured above, because
    // the callback is invoked on the executor's thread.
    final class ProgressCallback extends Lambda<Unit> implements Function1<Integer, Unit> {

      ProgressCallback() {
        super(1);
      }

      @Override public Unit invoke(Integer p) {
        int progress = p.intValue();
        runOnUiThread(new ProgressRunnable(MainActivity.this, title, progress));
        return Unit.INSTANCE;
      }
    }

    ProgressCallback cb = new ProgressCallback();

    // Without the permission, only a request is made; the install resumes from
    // onRequestPermissionsResult.
    if (!hasStoragePermission()) {
      requestStoragePermission();
    } else {
      AlertDialogBuilder b;

      // The checked state was set by refreshState from the free space, so a stale screen can block
      // or allow this step.
      if (!views.remainingCapacityCheckbox.isChecked()) {
        b = new AlertDialogBuilder(this, null, 2);
        AlertDialogBuilder.title(b, R.string.need_space_on_device_title, null, 2);
        AlertDialogBuilder.message(b, R.string.need_space_on_device_message, null, null, 6);
        AlertDialogBuilder.positiveButton(b, R.string.need_space_on_device_positive_button, null, null, 6);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
        b = new AlertDialogBuilder(this, null, 2);
        AlertDialogBuilder.title(b, R.string.manage_package_installation_title, null, 2);
        AlertDialogBuilder.message(b, R.string.manage_package_installation_message, null, null, 6);
        AlertDialogBuilder.negativeButton(
            b, R.string.manage_package_installation_negative_button, null, null, 6);
        AlertDialogBuilder.positiveButton(b,
            R.string.manage_package_installation_positive_button, null, new ManageInstallPermissionListener(this), 2);
      } else {
        // Disabled so a second tap cannot start another copy while this one runs. Each call
        // creates its own single-thread executor, shut down once its task is done.
        views.installAppLayout.setEnabled(false);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(new InstallTask(this, cb));
        ex.shutdown();
        return;
      }

      // Both dialog paths share these last steps, and the user must answer through a button.
      b.cancelable(false);
      b.show();
    }
  }

  /**
   * Request code 1 is the value that onRequestPermissionsResult handles.
   */
  public final void requestStoragePermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Runtime permission requests exist only from API 23; on older versions the permission is
      // granted at install time, so only a log line is written.
      requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
    } else {
      Log.e("Container", "calling `requestPermissions` from lower api");
    }
  }

  /**
   * The permission is needed only when either asset folder holds an `info.json` index. With
   * neither, this returns true without checking.
   */
  public final boolean hasStoragePermission() {
    boolean isGranted = hasExternalDataAssets() || hasObbAssets()
          ? ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
          : true;
    return isGranted;
  }

  /**
   * From API 24 the APK goes under the internal cache and is shared through a FileProvider content
   * URI. Before that it goes under the external cache and is shared as a file URI. The path is the
   * one that downloadApk writes to and that onActivityResult deletes.
   */
  public final File getTempDir() {
    File tempFolder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      File baseTempFolder = getCacheDir();
      tempFolder = new File(baseTempFolder, "target_app");
    } else {
      File baseTempFolder = getExternalCacheDir();
      // Throws when the external cache is unavailable.
      Intrinsics.checkNotNull(baseTempFolder);
      tempFolder = new File(baseTempFolder, ".temp");
    }
    return tempFolder;
  }

  public final boolean hasExternalDataAssets() {
    String[] externalDataList;
    try {
      // An I/O error while listing is rethrown unchecked, and a null listing is treated as empty.
      externalDataList = getAssets().list("external_data");
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
    if (externalDataList == null) {
      externalDataList = new String[0];
    }
    boolean any = false;
    for (String it : externalDataList) {
      if (Intrinsics.areEqual(it, "info.json")) {
        any = true;
        break;
      }
    }
    return any;
  }

  /**
   * Works the same way as hasExternalDataAssets, on the `obb` asset folder.
   */
  public final boolean hasObbAssets() {
    String[] obbList;
    try {
      obbList = getAssets().list("obb");
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
    if (obbList == null) {
      obbList = new String[0];
    }
    boolean any = false;
    for (String it : obbList) {
      if (Intrinsics.areEqual(it, "info.json")) {
        any = true;
        break;
      }
    }
    return any;
  }

  /**
   * Copies the asset `app.png` into a new temp `.apk` file, reports whole-percent progress, and
   * then starts the system package installer on it. Its result arrives in onActivityResult with
   * request code 2. Any I/O error is rethrown unchecked.
   */
  public final void downloadApk(final Function1<? super Integer, Unit> onProgress) {
    try {
      File tempFolder = getTempDir();
      //noinspection ResultOfMethodCallIgnored
      tempFolder.mkdirs();
      // createTempFile adds a unique part to the name, so an earlier copy left behind is never
      // overwritten.
      File file = File.createTempFile("app", ".apk", tempFolder);

      final long fullLength;
      // The total length comes from the asset's file descriptor, and that only works for assets
      // stored uncompressed in the APK. The descriptor is closed as soon as the length is known.
      AssetFileDescriptor afd = getAssets().openFd("app.png");
      try {
        fullLength = afd.getLength();
      } catch (Throwable t) {
        CloseableKt.closeFinally(afd, t);
        throw t;
      }
      CloseableKt.closeFinally(afd, null);

      // The asset is opened again as a stream for the copy. Each stream is closed by closeFinally,
      // which keeps the first error as the one thrown.
      InputStream input = getAssets().open("app.png");
      try {
        final OutputStream output = new FileOutputStream(file);

        try {
          byte[] buffer = new byte[8192];
          long copied = 0L;
          int oldPercent = 0;
          Intrinsics.checkNotNullExpressionValue(input, "input");
          int read = input.read(buffer);
          // A read of 0 or -1 ends the copy.
          while (read > 0) {
            copied += read;
            output.write(buffer, 0, read);
            // Example: 4096 of 8192 bytes copied gives 50. Only changes are reported, through
            // onProgress.
            int percent = (int) (copied * 100 / fullLength);
            if (percent != oldPercent) {
              oldPercent = percent;
              onProgress.invoke(percent);
            }
            read = input.read(buffer);
          }
        } catch (Throwable t) {
          CloseableKt.closeFinally(output, t);
          throw t;
        }
        CloseableKt.closeFinally(output, null);
      } catch (Throwable t) {
        CloseableKt.closeFinally(input, t);
        throw t;
      }
      CloseableKt.closeFinally(input, null);

      // Setting EXTRA_RETURN_RESULT makes the installer report back, so onActivityResult gets
      // RESULT_OK or RESULT_CANCELED.
      Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
      {
        Uri uri;
        String expression;
        // From API 24, handing a file URI to another app throws, so a content URI from the
        // FileProvider is used. Its authority is the package name plus ".fileprovider", and it
        // must match a declared provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          uri = FileProvider.getUriForFile(this, Intrinsics.stringPlus(getPackageName(), ".fileprovider"), file);
          expression = "{\n            FileProvid\u2026rovider\", file)\n        }";
        } else {
          uri = Uri.fromFile(file);
          expression = "{\n            Uri.fromFile(file)\n        }";
        }
        Intrinsics.checkNotNullExpressionValue(uri, expression);
        intent.setData(uri);
      }
      // Without read permission on the URI, the installer could not open the content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
      startActivityForResult(intent, 2);
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Rebuilds the files listed in the JSON index `infoFile` under `outputRoot`. The contents come
   * from one byte stream split across the assets `prefix/1`, `prefix/2` and so on. It reports
   * whole-percent progress of the total listed size through onProgress.
   */
  public final void extractInfoAssets(String prefix, String infoFile, File outputRoot, final Function1<? super Integer, Unit> onProgress) {
    try {
      InputStream infoStream = getAssets().open(infoFile);

      List<AppFileEntry> entries;
      try {
        Intrinsics.checkNotNullParameter(infoStream, "input");
        entries = new ArrayList<AppFileEntry>();
        // The index is a JSON array of objects with `name` and `size`. A missing name becomes ""
        // and a missing size becomes 0, so such an entry writes an empty file.
        JsonReader reader = new JsonReader(new InputStreamReader(infoStream, Charsets.UTF_8));
        reader.beginArray();
        while (reader.hasNext()) {
          reader.beginObject();
          String fileName = "";
          long fileSize = 0;
          while (reader.hasNext()) {
            String key = reader.nextName();
            if (Intrinsics.areEqual(key, "name")) {
              String string = reader.nextString();
              Intrinsics.checkNotNullExpressionValue(string, "json.nextString()");
              fileName = string;
            } else if (Intrinsics.areEqual(key, "size")) {
              fileSize = reader.nextLong();
            }
          }
          // Entries are kept in index order, and that order must match the order of bytes in the
          // parts.
          entries.add(new AppFileEntry(fileName, fileSize));
          reader.endObject();
        }
        reader.endArray();
      } catch (Throwable t) {
        CloseableKt.closeFinally(infoStream, t);
        throw t;
      }
      CloseableKt.closeFinally(infoStream, null);

      // The total of all listed sizes is the divisor for every percentage below.
      long total = 0L;
      Intrinsics.checkNotNullParameter(entries, "$this$asSequence");
      Iterator<AppFileEntry> iterator = entries.iterator();
      while (iterator.hasNext()){
        AppFileEntry it = iterator.next();
        Intrinsics.checkNotNullParameter(it, "it");
        total += it.size;
      }

      long copied = 0L;
      long progress = -1L;

      // With nothing copied this is 0, so progress 0 is always reported first.
      long percent = copied * 100 / total;
      if (percent > -1L) {
        onProgress.invoke((int) percent);
        progress = percent;
      }

      // the file contents are stored as numbered asset parts under prefix
      byte[] buffer = new byte[8192];
      // One part stream is kept open across all entries, so a part can end one file and begin the
      // next.
      InputStream input = null;
      try {
        // Parts are numbered from 1 and opened only when bytes are first needed or the current
        // part runs out.
        int partIndex = 1;
        Iterator<AppFileEntry> iterator2 = entries.iterator();
        while (iterator2.hasNext()){
          AppFileEntry it = iterator2.next();
          String name = it.name;
          long size = it.size;

          // Names may contain folders; they are resolved under outputRoot, and any missing parent
          // folders are created.
          File file = new File(outputRoot, name);
          {
            File parent = file.getParentFile();
            if (parent != null) {
              //noinspection ResultOfMethodCallIgnored
              parent.mkdirs();
            }
          }

          // An existing file with the same path is overwritten.
          FileOutputStream output = new FileOutputStream(file);

          try {
            long rem = size;
            // Each file is copied in chunks of at most 8192 bytes. Example: a size of 20000 gives
            // chunks of 8192, 8192 and 3616.
            while (rem > 0) {
              long n = rem;
              if (n > 8192) {
                n = 8192;
              }
              if (n > 8192) {
                throw new IllegalArgumentException("Failed requirement.");
              }
              int offset = 0;
              int remToRead = (int) n;
              // The whole chunk is filled before it is written, even when it crosses into the next
              // part.
              while (remToRead > 0) {

                if (input == null) {
                  input = getAssets().open(prefix + "/" + partIndex);
                  partIndex++;
                }

                Intrinsics.checkNotNull(input);
                int read = input.read(buffer, offset, remToRead);
                // A read of -1 at end of a part means the part is used up, and the next numbered
                // part is opened. A read shorter than requested may come before the end, so the
                // loop then asks again for the bytes still missing.
                if (read < 0) {
                  input.close();
                  input = getAssets().open(prefix + "/" + partIndex);
                  partIndex++;
                }

                // A read of -1 leaves offset and remToRead unchanged, so the loop retries on the
                // newly opened part.
                if (read > 0) {
                  offset += read;
                  remToRead -= read;
                }
              }
              // `n` is written and not the last read count, because the loop above has filled all
              // n bytes.
              output.write(buffer, 0, (int) n);
              copied += n;
              // Progress is reported only when the whole percentage rises. Example: with a total
              // of 200000, the first 8192 bytes give 4.
              long percentage = copied * 100 / total;
              if (percentage > progress) {
                onProgress.invoke((int) percentage);
                progress = percentage;
              }
              rem -= n;
            }
          } catch (Throwable t) {
            CloseableKt.closeFinally(output, t);
            throw t;
          }
          CloseableKt.closeFinally(output, null);
        }
      } finally {
        // The last part stream opened is closed even when an entry fails.
        if (input != null) {
          input.close();
        }
      }
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Handles the answer to requestStoragePermission (code 1). The screen is refreshed, and then a
   * dialog is shown or the waiting install is resumed.
   */
  @Override public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    Intrinsics.checkNotNullParameter(permissions, "permissions");
    Intrinsics.checkNotNullParameter(grantResults, "grantResults");
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 1: {
        refreshState();

        // shouldShowRequestPermissionRationale is true after an ordinary denial and false once the
        // user has blocked further prompts, so the second dialog is the one for a blocked
        // permission.
        if (!hasStoragePermission()) {
          boolean shouldShowRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                : false;
          AlertDialogBuilder b;

          if (shouldShowRationale) {
            b = new AlertDialogBuilder(this, null, 2);
            AlertDialogBuilder.title(b, R.string.permission_disabled_title, null, 2);
            AlertDialogBuilder.message(b, R.string.permission_not_granted_message, null, null, 6);
            AlertDialogBuilder.negativeButton(
                b, R.string.permission_disabled_negative_button, null, null, 6);
            AlertDialogBuilder.positiveButton(
                b, R.string.permission_disabled_positive_button, null, new PermissionDialogListener(0, this), 2);
            b.show();
          } else {
            b = new AlertDialogBuilder(this, null, 2);
            AlertDialogBuilder.title(b, R.string.permission_disabled_title, null, 2);
            AlertDialogBuilder.message(b, R.string.permission_disabled_message, null, null, 6);
            AlertDialogBuilder.negativeButton(
                b, R.string.permission_disabled_negative_button, null, null, 6);
            AlertDialogBuilder.positiveButton(b,
                R.string.permission_disabled_positive_button, null, new PermissionDialogListener(1, this), 2);
            b.show();
            // Only this path drops the waiting install; after an ordinary denial `pendingInstall`
            // stays 1, and a later grant still resumes it.
            pendingInstall = 0;
          }
        } else if (pendingInstall == 1) {
          startInstall();
        }
        break;
      }
    }
  }

  /**
   * Handles the installer started by downloadApk (code 2). The temp copy is removed whatever the
   * result, and only a successful install leads on to a launch.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 2:
        // The walk includes the folder itself, so the whole temp folder goes once it is empty.
        File tempDir = getTempDir();
        if (tempDir.exists()) {
          // delete bottom-up so folders are emptied before they are removed
          Iterator<File> files = new FileTreeWalk(tempDir, FileWalkDirection.BOTTOM_UP).iterator();
          boolean deleted = true;
          while (files.hasNext()) {
            File child = files.next();
            // A file that is already gone counts as deleted.
            deleted = (child.delete() || !child.exists()) && deleted;
          }
        }

        switch (resultCode) {
          case RESULT_OK: {
            // install success

            String targetPackage = getString(R.string.target_app_package_name);
            // The launch intent is null when the target has no launcher activity; then this screen
            // only closes.
            Intent intent = getPackageManager().getLaunchIntentForPackage(targetPackage);

            if (intent != null) {
              try {
                startActivity(intent);
              } catch (ActivityNotFoundException ignore) { }
            }

            // The screen closes after a successful install even when the launch fails.
            finish();
            break;
          }
          // A cancelled install keeps the screen open, and onResume refreshes it.
          case RESULT_CANCELED:
            break;
        }

        break;
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // At call sites T is inferred as RuntimeException, so checked exceptions pass through without
    // a `throws` clause. The declared return type lets callers write `throw sneakyThrow(e)`.
    throw (T) thrown;
  }

  /**
   * Same value as the install mode (0) of `mode`.
   */
  public static final int DEFAULT_MODE = 0;

  /**
   * Runs a callback when a touch goes down on a view and reports the event as consumed. All other
   * actions return false.
   */
  public static final class TouchDownListener implements View.OnTouchListener {
    public final Function0<Unit> onTouchDown;

    public TouchDownListener(Function0<Unit> onTouchDown) {
      Intrinsics.checkNotNullParameter(onTouchDown, "onTouchDown");
      this.onTouchDown = onTouchDown;
    }

    @Override public boolean onTouch(View v, MotionEvent event) {
      Intrinsics.checkNotNullParameter(v, "v");
      Intrinsics.checkNotNullParameter(event, "event");
      boolean consume = false;
      // Only ACTION_DOWN triggers the callback, so one tap runs it once, not again on move or up.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        onTouchDown.invoke();
        consume = true;
      }
      return consume;
    }
  }
}
