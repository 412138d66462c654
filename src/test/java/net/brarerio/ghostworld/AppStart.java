/*
 * Runs the app under Robolectric with native graphics against the stub server. It builds
 * StartActivity, advances the main looper past the splash, and opens HomeActivity with the intent
 * the splash started. It then waits for the latest list to fill, prints the title and every
 * visible non-empty text in the view tree, and writes a PNG of the decor view.
 */
package net.brarerio.ghostworld;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not one of the tests): runs the app as its host does, against the server
 * replacement, prints what the home screen shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.startServer();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Moves the main looper clock on 1600 ms so the splash's timed step has run before its
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(start).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        LinearLayout latest = home.findViewById(R.id.ll_latest);
        // Server replies are handled on the main looper that waitFor runs; the result is ignored,
        // so after 10 s the output shows whatever has arrived.
        Host.waitFor(() -> latest.getChildCount() > 2, 10000);
        // The condition is never true, so this only runs the looper 1.5 s longer before the screen
        // is read.
        Host.waitFor(() -> false, 1500);

        View root = home.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Screen: ").append(home.getClass().getSimpleName())
                .append(" - ").append(((TextView) home.findViewById(R.id.tv_title)).getText()).append('\n');
        collect(root, out);
        System.out.println(out);

        // Sized to the decor view as Robolectric laid it out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory is missing.
        File file = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth first, so texts print in view-tree order, each indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
