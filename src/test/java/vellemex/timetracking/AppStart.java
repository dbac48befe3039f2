/*
 * Not a check of results: main runs the class through JUnit so that Robolectric can host the app.
 * It prints the trace of every failure and exits with 0 on success or 1 otherwise. The single test
 * method starts a WorklogService, points both service URLs at it, finds the launcher activity
 * through the package manager, starts it, runs the queued main-looper work and draws the window
 * into a PNG. The native graphics mode lets that draw produce real pixels.
 */
package vellemex.timetracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import timetrackingws.WorklogService;

/**
 * The app's start (not a test): brings up the web-service stand-in (stubs/) and points the
 * service-URL settings at it, opens the manifest's launcher activity in the app's host,
 * Robolectric, and writes a picture of its window to target/app-start.png.
 * Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // runClasses goes through RobolectricTestRunner; calling start() directly would run
        // without any Android environment.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorklogService service = new WorklogService(new File("stubs/data.json"), 0);
        context.getSharedPreferences("Setttings", Context.MODE_PRIVATE).edit()
                .putString("life_url", service.url()).putString("test_url", service.url()).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is looked up by name from the launch intent, so whichever activity the
        // manifest marks as launcher is started, not a fixed one.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed in, so the activity receives the same intent as on a real
        // start.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work posted during creation before the picture is taken.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full color with alpha.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Web-service stand-in at " + service.url());
        System.out.println("App started: " + launcher.getSimpleName() + ", screen written to " + png.getAbsolutePath());
    }
}
