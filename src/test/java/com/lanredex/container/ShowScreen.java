/*
 * Runs the activity at a fixed 360×640 dp xhdpi configuration with native graphics, so what gets
 * drawn is real pixels.
 */
package com.lanredex.container;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

// The app's start under Robolectric, its host here (README): opens MainActivity as Android does,
// writes what the window shows to target/screen.png and prints the texts on the screen.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowScreen {
  @Test public void show() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class)
        .create().start().resume().visible().get();
    View decor = activity.getWindow().getDecorView();
    // The size comes from the laid-out decor view; without visible() it would be 0 × 0, and
    // createBitmap rejects a zero size.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so the target folder must already exist.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    print(decor);
    System.out.println(shadowOf(activity.views.helpTextWeb).getLastLoadData().data);
  }

  /**
   * Walks the views depth first, printing each TextView's text (checkboxes included) and
   * descending into groups; other views print nothing, so the web view's HTML is printed
   * separately.
   */
  private static void print(View view) {
    if (view instanceof TextView) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
