/*
 * A command-line entry point that runs the Run test through JUnitCore. Its arguments are passed as
 * system properties, because the Robolectric runner creates the test class itself. Run starts the
 * service harness and launches the app from a launcher or VIEW intent. It then alternates real
 * sleeps with virtual looper time, following each activity the app starts within its own package.
 * Finally it prints the visible text of the last activity and of any dialog still showing, and
 * draws the activity's window into a PNG.
 */
package com.torlatra.torrent.prof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric as a user would (README): from its LAUNCHER intent, or from a VIEW intent with the
 * .torrent file or magnet link given as the argument; runs the main looper, prints what the screen shows and writes
 * a PNG of it (screen.png, or the second argument).
 */
public class Start {
    public static void main(String[] args) {
        // An empty first argument sets no property, so the launcher intent is used as if no
        // argument were given.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("start.data", args[0]);
        System.setProperty("start.png", args.length > 1 ? args[1] : "screen.png");
        Result result = JUnitCore.runClasses(Run.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // After the failure traces are printed, the exit status is 1 if any test failed and 0
        // otherwise, so calling scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            // The device's side: storage mounted, a battery state, and the service that bindService reaches.
            new com.torlatra.testing.ServiceHarness().start();
            String data = System.getProperty("start.data");
            Intent intent;
            if (data == null) {
                intent = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("com.torlatra.torrent.prof");
            } else {
                // A value with a colon, such as a magnet link, is parsed as a URI. Anything else
                // is treated as a file path and made into a file URI from its absolute form.
                Uri uri = data.contains(":") ? Uri.parse(data) : Uri.fromFile(new File(data).getAbsoluteFile());
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            Activity activity = launch(intent);
            // Twenty rounds of 250 ms real sleep and 500 ms of looper time give about 5 s of wall
            // time and 10 s of main-looper time.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(250); // the engine's and the network's threads run in real time
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                // Only activities in the app's own package are followed. Others, and intents
                // without a component, stay recorded but are never launched.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(activity.getPackageName()))
                    activity = launch(next);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
            print(root, "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                root = dialog.getWindow().getDecorView();
                print(root, "  ");
            }
            root = activity.getWindow().getDecorView();
            // Each side is at least 1, because createBitmap throws on a zero size, which a window
            // that was never laid out would report.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png"));
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }

        private static Activity launch(Intent intent) throws Exception {
            // A VIEW intent names no class, so the package manager resolves it to the activity
            // that handles it, and that class is then loaded by name.
            if (intent.getComponent() == null) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        private static void print(View view, String indent) {
            // A view that is not visible is skipped together with its whole subtree. Every level
            // prints at the same indent.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) System.out.println(indent + text);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
            }
        }
    }
}
