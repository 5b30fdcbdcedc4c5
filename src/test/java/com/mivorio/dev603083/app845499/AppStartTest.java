/*
 * Starts the launcher activity that the package manager reports and lets the main looper settle.
 * It then walks the window's view tree to print the visible texts and, where native graphics work,
 * draws the decor view into a bitmap. The activity and services are torn down before the final
 * check, so that check runs last.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.SandboxTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The app's start (README "Start"): runs the manifest's MAIN/LAUNCHER activity with the app's own Application,
 * prints what the screen shows and writes a PNG of its window to target/app-start.png.
 * Run it with {@code mvn -B test -Dtest=AppStartTest}.
 */
@RunWith(AppStartTest.Runner.class)
public class AppStartTest {
    /**
     * Relative path, resolved against the working directory; FileOutputStream throws if the target
     * folder does not exist.
     */
    static final File PNG = new File("target", "app-start.png");

    /** Robolectric with native graphics where its native runtime has a library for this machine. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            // The injector gets a copy of Properties with graphicsMode added, instead of changing
            // a JVM-wide system property.
            super(testClass, SandboxTestRunner.defaultInjector().bind(Properties.class, properties()).build());
        }

        static boolean canDraw() {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            // OS names are mapped to the native folder names, e.g. "Mac OS X" with "aarch64" looks
            // for native/mac/aarch64/ and "Windows 10" with "amd64" looks for
            // native/windows/x86_64/.
            os = os.contains("linux") ? "linux" : os.contains("mac") ? "mac" : os.contains("win") ? "windows" : os;
            String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT).replace("amd64", "x86_64");
            // Checks only that the folder is present on the test classpath.
            return Runner.class.getClassLoader().getResource("native/" + os + "/" + arch + "/") != null;
        }

        private static Properties properties() {
            Properties properties = new Properties();
            // Starts from all system properties, so robolectric settings already given there are
            // kept.
            properties.putAll(System.getProperties());
            if (canDraw()) {
                properties.setProperty("robolectric.graphicsMode", "NATIVE");
            }
            return properties;
        }
    }

    @Test
    public void launcherStartsAndShowsItsScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails before anything else runs when the manifest has no launcher entry.
        assertNotNull("no MAIN/LAUNCHER activity in src/main/AndroidManifest.xml", launch);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Launcher: " + launch.getComponent().getClassName());

        // Media under Robolectric: the host reports what a device would for each source, and runs the
        // services the screens bind and start.
        DeviceMedia.reportPlayableSources();
        DeviceServices services = new DeviceServices(RuntimeEnvironment.getApplication(), AudioService.class);

        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        services.runStarted();
        // Advances the paused main looper by one second and runs tasks already posted or due in
        // that second, so asynchronous loading can reach the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View window = activity.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        collect(window, shown);
        System.out.println("Screen shows:");
        for (String line : shown) {
            System.out.println("  " + line);
        }

        if (Runner.canDraw()) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(PNG)) {
                // The quality of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG of the window: " + PNG.getAbsolutePath());
        } else {
            System.out.println("No PNG: Robolectric's native graphics have no library for " + System.getProperty("os.name")
                    + " " + System.getProperty("os.arch") + ", so the window cannot be drawn here.");
        }
        // The screen's receivers stay with the app-wide LocalBroadcastManager until it stops.
        controller.pause().stop().destroy();
        // Services are destroyed only after the activity has been paused, stopped and destroyed.
        services.destroy();
        // Checked after cleanup, so a failing assertion still leaves the activity and services
        // destroyed.
        assertFalse("the launcher shows nothing", shown.isEmpty());
    }

    /** The toolbar titles, the texts of the visible views and the pages of the visible web views. */
    private static void collect(View view, List<String> shown) {
        // A hidden view, or any view under a hidden parent, is skipped along with its whole
        // subtree.
        if (!view.isShown()) {
            return;
        }
        // A Toolbar is reported by its title, and TextViews directly inside a Toolbar are skipped,
        // so the title is not listed twice.
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            shown.add("toolbar title: " + ((Toolbar) view).getTitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && !(view.getParent() instanceof Toolbar)) {
            shown.add("text: " + ((TextView) view).getText());
        } else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            shown.add("web page: " + ((WebView) view).getUrl());
        }
        // The children of every group are walked in child order, including those of a Toolbar
        // already recorded.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
