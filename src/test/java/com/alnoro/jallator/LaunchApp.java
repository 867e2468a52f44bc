package com.alnoro.jallator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.alnoro.backend.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (run on request, not by the test pattern): {@code mvn -B test -Dtest=LaunchApp}.
 * Starts the backend stand-in, points the app at it, launches the manifest's launcher activity under
 * Robolectric, prints its view tree and saves a PNG of the screen to target/screenshots/start.png
 * (or {@code -Dscreenshot=path}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        String server = StandInServer.startAndPointApp();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is loaded by name and must be an Activity; with no launcher in the manifest
        // the Intent is null and this line fails.
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        // Let the start-up requests to the stand-in answer and their results reach the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        say("started " + cls.getName() + " (application " + app.getClass().getName() + ", backend " + server + ")");
        View root = activity.getWindow().getDecorView();
        printTree(root, "  ");

        // A root not yet measured reports 0, and a bitmap of zero size cannot be made, so 320 by
        // 470 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 320;
        int height = root.getHeight() > 0 ? root.getHeight() : 470;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/screenshots/start.png"));
        // The absolute form keeps getParentFile from returning null when the path is a bare file
        // name.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot " + png.getPath());
    }

    /**
     * One line per view: indent, simple class name, "#" and the id's resource name, quoted text
     * when non-empty, "(gone)" or "(invisible)", then width x height, e.g. "    TextView #title
     * "Hi" 320x48"; children follow two spaces deeper.
     */
    private static void printTree(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception ignored) {
                // an id made in code has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        line.append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        say(line.toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void say(String text) {
        System.out.println("[LaunchApp] " + text);
    }
}
