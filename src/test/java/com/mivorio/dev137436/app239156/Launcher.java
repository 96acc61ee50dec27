/*
 * Opens one of the app's top-level activities under Robolectric with native graphics and a fixed
 * screen size, then prints its visible text and saves a PNG of it. The local HTTP server is
 * started first so that the screen's HTTP requests reach it. An AppHarness binds the cache and
 * audio services, and it is run for a while before the view tree is read.
 */
package com.mivorio.dev137436.app239156;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: one of its top-level screens (the first of
 * R.array.activity_000_classes, or -Dactivity=NAME), with the example.com data served on this
 * machine. Prints the screen's visible text and writes its picture to target/screens/NAME.png.
 * Run with: mvn -q test -Dtest=Launcher [-Dactivity=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        LocalHttpServer server = new LocalHttpServer();
        try {
            String[] classes = RuntimeEnvironment.getApplication().getResources()
                    .getStringArray(R.array.activity_000_classes);
            // With no activity property the name is empty; class names do not end in a bare ".",
            // so classes[0] is kept. When several names match, the last one wins.
            String name = System.getProperty("activity", "");
            String className = classes[0];
            for (String candidate : classes) {
                if (candidate.endsWith("." + name)) {
                    className = candidate;
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), className);
            // Binds AudioCacheService, started with ACTION_START, and AudioService so that the
            // activity can connect to them.
            AppHarness harness = new AppHarness().bind(AudioCacheService.class, AudioCacheService.ACTION_START)
                    .bind(AudioService.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // The run time comes from the "wait" property and defaults to 3000.
            harness.run(Long.getLong("wait", 3000L));
            Activity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + type.getSimpleName() + " ==");
            printText(root);
            File dir = new File("target/screens");
            dir.mkdirs();
            File png = new File(dir, type.getSimpleName() + ".png");
            // The bitmap takes the decor view's size, which layout during setup() has already set.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + png.getPath() + " ==");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first. A view that is not shown hides its whole subtree, so the walk
     * returns there.
     */
    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
