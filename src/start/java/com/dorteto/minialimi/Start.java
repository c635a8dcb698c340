/*
 * Runs as a Robolectric test in native graphics mode, so views render into real bitmaps. start
 * picks the component to launch, and a service goes to startService and ends the run there. An
 * activity begins a chain of at most eight screens. Each one is built, idled for five seconds of
 * looper time and saved, then followed by the next activity that it or the application started.
 * Every save takes the next number from shot, so the PNG files sort in the order they were shown.
 */
package com.dorteto.minialimi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of starting the app, with Robolectric as the host: launches the manifest's
 * MAIN/LAUNCHER activity (or the activity or service named by -Dstart.component), follows the
 * activities it starts, prints each one's name and saves a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * A relative path, resolved against the working directory the run starts in.
     */
    private final File screens = new File("target/screens");
    /**
     * Incremented before each file is written, so names run 01-, 02- and so on.
     */
    private int shot = 0;
    /**
     * The last dialog saved, so a dialog that is still showing over the next activity is not saved
     * a second time.
     */
    private Dialog lastDialog;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        screens.mkdirs();
        String name = System.getProperty("start.component", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            // The first activity found is used; when the package has none, found.get(0) throws.
            intent = launcher.setClassName(app, found.get(0).activityInfo.name);
        } else {
            // A name starting with a dot is appended to the package name, and any other name is
            // used as given.
            intent = new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        }
        // The class is loaded here only to decide between the service path and the activity chain.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (Service.class.isAssignableFrom(type)) {
            startService(app, type.asSubclass(Service.class), intent);
            return;
        }
        // The chain ends when nothing further was started, after eight screens, or at an intent
        // that names no component.
        for (int step = 0; intent != null && step < 8; step++) {
            // An implicit intent names no class in the app, so there is nothing to build and the
            // chain stops there.
            if (intent.getComponent() == null) {
                System.out.println("START intent " + intent.getAction() + " (outside the app)");
                break;
            }
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            // Idling lets posted and delayed work due within five seconds run before the screen is
            // captured.
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
            System.out.println("START activity " + activityClass.getName());
            save(activityClass.getSimpleName(), activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog can return a dialog from an earlier screen; the checks skip one that
            // is dismissed and one that has already been saved.
            if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
                save(activityClass.getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
                lastDialog = dialog;
            }
            // Activities started by the activity itself are checked first, then those started
            // through the application context.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private void startService(Application app, Class<? extends Service> type, Intent intent) throws Exception {
        // The floating services draw over other apps only once the user has allowed it.
        ShadowSettings.setCanDrawOverlays(true);
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        System.out.println("START service " + type.getName());
        // Saves every window view in the process, including overlay windows the service added,
        // each under the service's name.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            save(type.getSimpleName(), view);
        }
    }

    private void save(String title, View view) throws Exception {
        // A view that has not been laid out gets 1080x1920 as the most it may measure to.
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        // Only a view that has not been laid out is measured and laid out here. It gets at most
        // the fallback size and at least one pixel each way, so createBitmap gets positive
        // dimensions.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            width = Math.max(1, view.getMeasuredWidth());
            height = Math.max(1, view.getMeasuredHeight());
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third save for an activity named Main writes 03-Main.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, title));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen " + file.getPath());
    }
}
