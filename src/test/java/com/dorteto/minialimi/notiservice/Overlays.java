/*
 * Static helpers that the Robolectric tests in this package share to drive window overlays. They
 * fetch the application and its default preferences, run the main looper, take the newest view
 * from the shadow window manager, and feed that view synthetic touches and clicks before reading
 * its texts back. Most actions end with idle(), so that whatever the click or touch posted to the
 * main looper has run before the test asserts. The toast and started-service helpers read
 * Robolectric's shadow records, and started() uses up the queue of started services as it searches
 * it.
 */
package com.dorteto.minialimi.notiservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Test helpers for the overlays that the services add with WindowManager. */
final class Overlays {
    private Overlays() {
    }

    static MiniApplication app() {
        return (MiniApplication) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Runs every task already due on the main looper. A task posted with a delay past the fake
     * clock stays queued, which is why pressRow advances time with idleFor instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view added last to the window manager. */
    static View last() {
        // Reads the list of added views that the shadow window manager keeps. With no overlay
        // added the index is -1 and get throws IndexOutOfBoundsException.
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.get(views.size() - 1);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and the meta state is 0, so each call builds a
        // separate event; recycle returns it to the pool once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v) {
        // Both events hit (1,1) in the view's own coordinates, so the tap lands on whatever child
        // sits at its top-left corner, or on the root itself.
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        idle();
    }

    static void click(View root, int id) {
        // findViewById gives null for an id that is not in the tree, and this line then throws
        // NullPointerException.
        root.findViewById(id).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list's rows in adapter order, each "title|message;". */
    static String rows(View root) {
        // Only rows with a bound view holder can be read, since findViewHolderForAdapterPosition
        // gives null otherwise. Two rows give "Kim|hello;Lee|see you;".
        RecyclerView rv = root.findViewById(R.id.noti_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            sb.append(text(row, R.id.tv_text1)).append('|').append(text(row, R.id.tv_text2)).append(';');
        }
        return sb.toString();
    }

    /** Presses a row of the list; a long press is held past the long-press timeout. */
    static void pressRow(View root, int position, boolean longPress) {
        RecyclerView rv = root.findViewById(R.id.noti_list);
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        // The touch goes to the RecyclerView itself, at the row's vertical centre in the list's
        // coordinates, with x fixed at 10 pixels.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, 10, y);
        // Moving the fake clock 1000 ms passes the long-press timeout, while 10 ms stays well
        // short of it, so only the long variant ends in a long click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 10));
        touch(rv, MotionEvent.ACTION_UP, 10, y);
        idle();
    }

    /** Text of the latest toast: a plain one, or the message of a CustomToast (its last child). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // With no toast, or a toast built with text, the shadow's recorded text is returned, which
        // is null when there is no toast; otherwise the message is read from the custom view,
        // whose last child must be a TextView.
        if (t == null || ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        ViewGroup v = (ViewGroup) t.getView();
        return ((TextView) v.getChildAt(v.getChildCount() - 1)).getText().toString();
    }

    /** The next service started of this class, skipping others; null when none. */
    static Intent started(Class<?> cls) {
        Intent i;
        // Each call removes the intent it returns from the shadow's queue, so intents of other
        // classes skipped here are gone for later calls as well.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    static void installWear() {
        PackageInfo info = new PackageInfo();
        // Registers a package of this name with the shadow package manager, so a lookup of that
        // name in the test finds it installed.
        info.packageName = "com.google.android.wearable.app";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static int dp(int dp) {
        // Delegates to the application's own conversion, so sizes match the ones the app computes.
        return app().dpToPx(dp);
    }
}
