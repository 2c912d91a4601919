/*
 * Drives MainActivity under Robolectric through its screen, its install flow and its permission
 * handling, checking views, dialogs, started intents and files written to emulated external
 * storage. Each test gets its activity from one ActivityController and starts, through the @Before
 * hook, without the right to install packages. Helpers grant storage, register an installed copy
 * of the bundled package and click a dialog's positive button. The full install test adds a shadow
 * that shortens asset reads, polls until the installer intent is started, then plays the
 * installer's answer back to the activity.
 */
package com.lanredex.container;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;

import com.the10tons.neonchrome.modyolo.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Must match the `target_app_package_name` resource, because the install writes below
   * `Android/data/<package>` and `Android/obb/<package>` under that name and the tests look there.
   */
  private static final String TARGET = "com.example.bundled";
  /**
   * The single permission the activity requests, in the array form that both
   * `onRequestPermissionsResult` and the recorded request use.
   */
  private static final String[] STORAGE = { WRITE_EXTERNAL_STORAGE };

  /**
   * JUnit makes a new instance per test, so every test gets a fresh activity; `open()` and the
   * pause/resume steps must go through this same controller.
   */
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
  private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

  /**
   * Runs before every test; a test that must get past the unknown-sources check turns the right
   * back on itself.
   */
  @Before public void noInstallRights() {
    shadowOf(pm).setCanRequestPackageInstalls(false);
  }

  /**
   * `setup()` runs create, start, postCreate, resume and visible, so the views are filled in when
   * it returns.
   */
  private MainActivity open() {
    return controller.setup().get();
  }

  /**
   * Grants at application level, so later permission checks by the activity see it; no permission
   * result is delivered, which is why `grantWithPendingInstallGoesOn` calls
   * `onRequestPermissionsResult` itself.
   */
  private static void grantStorage() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
  }

  /**
   * Registers a package with only a name and a version code; calling again with another code
   * replaces it, and the activity only notices on its next resume.
   */
  private static void installTarget(int versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = TARGET;
    info.versionCode = versionCode;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  /**
   * Fails unless the latest dialog's message equals the given resource, so each test also proves
   * which of the activity's dialogs came up.
   */
  private static AlertDialog dialogWithMessage(Activity activity, int message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
    return dialog;
  }

  /**
   * The dialog runs the button's listener through a Handler message, so the main looper must be
   * idled before the started intent or request can be checked.
   */
  private static void clickPositive(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /**
   * Closes the stream after reading it, for both the asset and the content-provider stream
   * compared below.
   */
  private static byte[] readAll(InputStream in) throws IOException {
    try (InputStream stream = in) {
      return stream.readAllBytes();
    }
  }

  /**
   * The label follows the installed version code: nothing installed gives Install, 110 gives
   * Update, and 120 gives Install again.
   */
  @Test public void showsBundledAppAndDeviceState() {
    MainActivity activity = open();
    assertEquals("Bundled Sample", activity.views.targetAppName.getText().toString());
    assertEquals("Version 1.2.0 · 0.00 MB", activity.views.targetAppAdditionalInfo.getText().toString());
    assertTrue(shadowOf(activity.views.helpTextWeb).getLastLoadData().data.contains("<b>Install</b>"));
    assertTrue(activity.views.remainingCapacityCheckbox.isChecked());
    assertEquals("Install", activity.views.installAppText.getText().toString());
    assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
    assertEquals(activity.getString(R.string.permission_not_granted), activity.views.sdPermissionsStatus.getText().toString());

    installTarget(110);
    grantStorage();
    // The activity re-reads the package and permission state on resume, so the changes above show
    // only after pause and resume.
    controller.pause().resume();
    assertEquals("Update", activity.views.installAppText.getText().toString());
    assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
    assertEquals(activity.getString(R.string.permission_granted), activity.views.sdPermissionsStatus.getText().toString());

    installTarget(120);
    controller.pause().resume();
    assertEquals("Install", activity.views.installAppText.getText().toString());
  }

  /** Asset reads that give at most 7 bytes a call before a part's end, as compressed streams may. */
  @Implements(AssetManager.AssetInputStream.class)
  public static class ShortAssetReads extends ShadowArscAssetInputStream {
    /**
     * The real stream behind this shadow; reads still reach its own `read`, and only the requested
     * length changes.
     */
    @RealObject private AssetManager.AssetInputStream stream;

    /**
     * Caps each request at 7 bytes; for example, a 20-byte request gets at most 7, so extraction
     * must keep reading until it has a whole entry instead of trusting one read to fill its
     * buffer.
     */
    @Implementation protected int read(byte[] b, int off, int len) throws IOException {
      return reflector(Stream.class, stream).read(b, off, Math.min(len, 7));
    }

    @ForType(AssetManager.AssetInputStream.class)
    interface Stream {
      @Direct int read(byte[] b, int off, int len) throws IOException;
    }
  }

  /**
   * Applies the short-read shadow to this test only.
   */
  @Config(shadows = ShortAssetReads.class)
  @Test public void installUnpacksDataHandsApkToInstallerAndLaunchesInstalledApp() throws Exception {
    grantStorage();
    // Undoes the @Before setting so `startInstall` gets past its checks to the unpacking.
    shadowOf(pm).setCanRequestPackageInstalls(true);
    MainActivity activity = open();
    ShadowActivity shadow = shadowOf(activity);
    // The button is disabled as soon as it is clicked, before the background work ends, so a
    // disabled view takes no second tap.
    activity.views.installAppLayout.performClick();
    assertFalse(activity.views.installAppLayout.isEnabled());
    // The work runs off the main thread. This waits up to 500 × 20 ms = 10 s for the installer
    // intent, then idles the main looper so work posted to it, such as the progress text, runs.
    for (int i = 0; i < 500 && shadow.peekNextStartedActivityForResult() == null; i++) {
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();

    File android = new File(Environment.getExternalStorageDirectory(), "Android");
    File data = new File(android, "data/" + TARGET);
    assertEquals("Stand-in data of the bundled app, unpacked by the installer.\n", read(new File(data, "readme.txt")));
    assertEquals("volume=80\n", read(new File(data, "settings.cfg")));
    // This file's content crosses from one part of the asset data into the next, so it checks that
    // a file split over two parts is joined.
    assertEquals("Stand-in save of the bundled app: this file spans parts 1 and 2.\n",
        read(new File(data, "saves/slot1.sav")));
    // The name follows the platform's `main.<version code>.<package>.obb` pattern for expansion
    // files.
    assertEquals("Stand-in OBB file of the bundled app.\n",
        read(new File(android, "obb/" + TARGET + "/main.120." + TARGET + ".obb")));

    // Request code 2 is the one `onActivityResult` handles as the installer's answer.
    ShadowActivity.IntentForResult installer = shadow.getNextStartedActivityForResult();
    assertEquals(2, installer.requestCode);
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
    Uri apk = installer.intent.getData();
    // The APK is served through a FileProvider under `<package>.fileprovider`; its bytes must
    // equal the `app.png` asset, which is what the install copied.
    assertEquals(activity.getPackageName() + ".fileprovider", apk.getAuthority());
    assertArrayEquals(readAll(activity.getAssets().open("app.png")),
        readAll(activity.getContentResolver().openInputStream(apk)));
    // The label keeps the last progress text, 100%, after the installer has started.
    assertEquals("Install 100%", activity.views.installAppText.getText().toString());

    // The installer's part: the bundled app is now installed, with its launcher activity.
    installTarget(120);
    ResolveInfo launcher = new ResolveInfo();
    launcher.activityInfo = new ActivityInfo();
    launcher.activityInfo.packageName = TARGET;
    launcher.activityInfo.name = TARGET + ".MainActivity";
    shadowOf(pm).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TARGET), launcher);
    // On RESULT_OK the activity deletes its temp folder, starts the launcher activity resolved for
    // the package registered above, and finishes.
    shadow.receiveResult(installer.intent, Activity.RESULT_OK, null);

    assertFalse(activity.getTempDir().exists());
    assertEquals(TARGET, shadow.getNextStartedActivity().getComponent().getPackageName());
    assertTrue(activity.isFinishing());
  }

  /**
   * Code 2 with RESULT_CANCELED removes the temp folder even with nested content (`sub/app.apk`),
   * so the delete must recurse; the activity then neither starts anything nor finishes.
   */
  @Test public void cancelledInstallEmptiesTempFolderAndStays() throws IOException {
    MainActivity activity = open();
    File apk = new File(activity.getTempDir(), "sub/app.apk");
    apk.getParentFile().mkdirs();
    apk.createNewFile();
    activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
    assertFalse(activity.getTempDir().exists());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(activity.isFinishing());
  }

  /**
   * Two gates come before any work: an unchecked capacity tick gives the need-space dialog, and no
   * install right gives the unknown-sources dialog, whose button opens that setting. The button
   * stays enabled in both cases, so the user can try again.
   */
  @Test public void installStopsAtDialogWithoutSpaceOrInstallRights() {
    grantStorage();
    MainActivity activity = open();
    activity.views.remainingCapacityCheckbox.setChecked(false);
    activity.views.installAppLayout.performClick();
    dialogWithMessage(activity, R.string.need_space_on_device_message);
    assertTrue(activity.views.installAppLayout.isEnabled());

    activity.views.remainingCapacityCheckbox.setChecked(true);
    activity.views.installAppLayout.performClick();
    clickPositive(dialogWithMessage(activity, R.string.manage_package_installation_message));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    assertTrue(activity.views.installAppLayout.isEnabled());
  }

  /**
   * An ACTION_DOWN alone triggers the request with code 1; the tick stays unchecked because
   * nothing has been granted yet.
   */
  @Test public void touchOnPermissionTickAsksForPermission() {
    MainActivity activity = open();
    activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    assertArrayEquals(STORAGE, request.requestedPermissions);
    assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
  }

  /**
   * When a rationale should be shown, a denial does not request again at once; only the dialog's
   * positive button does.
   */
  @Test public void denialWithRationaleOffersToAskAgain() {
    shadowOf(pm).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    MainActivity activity = open();
    activity.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
    assertNull(shadowOf(activity).getLastRequestedPermission());
    clickPositive(dialogWithMessage(activity, R.string.permission_not_granted_message));
    assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  /**
   * Without a rationale the denial counts as final: tapping Install without storage sets
   * `pendingInstall` to 1, the denial puts it back to 0, and the dialog's button opens the app's
   * details settings.
   */
  @Test public void finalDenialOpensAppSettingsAndDropsPendingInstall() {
    MainActivity activity = open();
    activity.views.installAppLayout.performClick();
    assertEquals(1, activity.pendingInstall);
    activity.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals(0, activity.pendingInstall);
    clickPositive(dialogWithMessage(activity, R.string.permission_disabled_message));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:" + activity.getPackageName(), settings.getDataString());
  }

  @Test public void grantWithPendingInstallGoesOn() {
    MainActivity activity = open();
    activity.views.installAppLayout.performClick();
    grantStorage();
    activity.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
    assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
    // The install went on to its next check, the right to install packages.
    dialogWithMessage(activity, R.string.manage_package_installation_message);
  }

  /**
   * Clicking the image must start ACTION_VIEW on the `website_url` string.
   */
  @Test public void websiteImageOpensWebsite() {
    MainActivity activity = open();
    activity.views.websiteImage.performClick();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(activity.getString(R.string.website_url), browser.getDataString());
  }
}
