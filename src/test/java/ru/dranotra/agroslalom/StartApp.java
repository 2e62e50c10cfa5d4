/*
 * Smoke test that resolves the launcher activity from the package manager instead of naming it. It
 * launches that activity through AppHost, so the app's own service start and bind succeed, then
 * renders the decor view into a bitmap. NATIVE graphics mode makes drawing produce real pixels, so
 * the PNG shows the laid-out screen. The test asserts nothing and fails only if launching, drawing
 * or writing throws.
 */
package ru.dranotra.agroslalom;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, under Robolectric: the activity of the launcher intent (MainActivity). The
 * app starts and binds its own service; {@link AppHost} plays the system's service manager. Then it writes a PNG of
 * the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        AppHost host = new AppHost();
        Activity activity = host.launch(main, launch).get();
        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view after setup has laid it out; createBitmap throws if
        // either dimension is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        // The path is relative to the working directory; mkdirs creates the folder when it is
        // missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }
}
