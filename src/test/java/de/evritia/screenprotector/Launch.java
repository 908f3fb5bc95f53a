/*
 * Runs the launcher activity under Robolectric, using native graphics and a 360 by 640 dp xhdpi
 * screen, and writes its drawn window to target/launch.png. The activity class comes from the
 * package's launch intent, so it follows whatever the manifest declares. The activity is set up
 * fully before its decor view is drawn into a bitmap of the same size.
 */
package de.evritia.screenprotector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command under Robolectric, its host here: opens the launch intent's activity
 * and saves its screen to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

  @Test
  public void launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> launched =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup takes the activity through create, start and resume, so the decor view has been laid
    // out and has a size before drawing.
    Activity activity = Robolectric.buildActivity(launched, intent).setup().get();
    View view = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size in pixels, with an alpha channel.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
      // The quality value has no effect for PNG, which is lossless.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
