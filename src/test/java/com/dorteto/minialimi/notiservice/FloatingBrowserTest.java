/*
 * Exercises the floating browser services in both orientations: opening from the floating list,
 * address entry, home page storage, back and forward, resizing and shutdown. start() builds,
 * creates and starts a service, records its controller for tearDown and returns the overlay view
 * it added. Navigation is driven through the address field's send action and the toolbar buttons.
 * It is checked against Robolectric's ShadowWebView record of loads, back calls and destroy. The
 * orientation test carries the last loaded address from the portrait service into the landscape
 * one, so both must reopen where the other left off.
 */
package com.dorteto.minialimi.notiservice;

import static com.dorteto.minialimi.notiservice.Overlays.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The floating browser (NotificationUIInternet, NotificationUIInternetLand). */
@RunWith(RobolectricTestRunner.class)
public class FloatingBrowserTest {
    /**
     * Controllers in start order; tests index into it by position (get(1), size() - 1), so that
     * order matters.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestStore.fresh();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> c : services) {
            c.destroy();
        }
        MiniApplication.startHidden = false;
    }

    private View start(Class<? extends Service> cls, Intent intent) {
        // startCommand runs right after create with the given intent, null when none is passed, as
        // when the service is started by intent.
        services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        idle();
        return last();
    }

    private static void go(View root, String address) {
        EditText field = root.findViewById(R.id.et_address);
        field.setText(address);
        // The send action is what the field's editor listener must handle to load the typed
        // address; no key event is involved.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void opensFromTheListLoadsHomeGoesBackSetsHomeAndCloses() {
        View list = start(NotificationUI.class, null);
        tap(list.findViewById(R.id.noti_title_layout));
        click(list, R.id.bt_overlap);
        // The list's button starts the browser by intent; the browser is then built from that same
        // intent so any extras it carries reach the service.
        Intent open = started(NotificationUIInternet.class);
        assertNotNull(open);
        View root = start(NotificationUIInternet.class, open);
        assertEquals(View.VISIBLE, root.findViewById(R.id.noti_list_layout).getVisibility());
        WebView web = root.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        // This first address is also what the orientation test expects a new browser to reopen at.
        assertEquals("http://www.naver.com", shadow.getLastLoadedUrl());

        go(root, "example.org/a");
        assertEquals("http://example.org/a", shadow.getLastLoadedUrl());
        click(root, R.id.bt_add_home);
        // Add-home stores the page currently loaded, already with its scheme, under the homepage
        // preference.
        assertEquals("http://example.org/a", prefs().getString("homepage", null));
        go(root, "https://example.org/b");
        // Home loads the stored page even after another address was entered, so it reads the
        // preference rather than the current page.
        click(root, R.id.bt_home);
        assertEquals("http://example.org/a", shadow.getLastLoadedUrl());

        // The shadow reports no history by default; back reaches goBack only once canGoBack is
        // true, as the orientation test shows with its toast.
        shadow.setCanGoBack(true);
        click(root, R.id.bt_prev);
        assertEquals(1, shadow.getGoBackInvocations());

        // Off destroys the WebView, stops the browser service and shows the closing toast;
        // services.get(1) is the browser because the list was started first.
        click(root, R.id.bt_off);
        assertTrue(shadow.wasDestroyCalled());
        assertTrue(shadowOf(services.get(1).get()).isStoppedBySelf());
        assertEquals("멀티인터넷을 종료합니다.", toast());
    }

    @Test
    public void resizingPastTheScreenKeepsTheWebAreaAboveTheBarsOnItsOwnParams() {
        // Screen height in pixels; the move below drags the handle down by this much, past the
        // bottom of the screen.
        int screen = app().getResources().getDisplayMetrics().heightPixels;
        for (Class<? extends Service> cls : Arrays.asList(NotificationUIInternet.class, NotificationUIInternetLand.class)) {
            View root = start(cls, null);
            View handle = root.findViewById(R.id.bt_resize_right);
            touch(handle, MotionEvent.ACTION_DOWN, 0, 0);
            touch(handle, MotionEvent.ACTION_MOVE, 20, screen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays it out
            touch(handle, MotionEvent.ACTION_UP, 20, screen);
            View area = root.findViewById(R.id.webview_layout);
            // The web area must have its own LayoutParams object; if it shared the WebView's
            // object, setting the area's height would resize the WebView too.
            assertNotSame(cls.getSimpleName(), root.findViewById(R.id.webview).getLayoutParams(), area.getLayoutParams());
            // The area's height is clamped to the screen height less dp(85), which stays free for
            // the bars.
            assertEquals(screen - dp(85), area.getLayoutParams().height);
            // Destroyed and removed here so the next class starts with only its own controller at
            // the end of the list and tearDown doesn't destroy this one again.
            services.remove(services.size() - 1).destroy();
        }
    }

    @Test
    public void bothOrientationsReopenAtTheLastPageGoForwardOnlyAfterBackAndStopOnRotation() {
        // Carries the expected reopen address across passes: the landscape service must reopen at
        // the address the portrait pass last went to.
        String last = "http://www.naver.com";
        // The first service gets a landscape change and the second a portrait one, each the change
        // away from its own orientation.
        int orientation = Configuration.ORIENTATION_LANDSCAPE;
        for (Class<? extends Service> cls : Arrays.asList(NotificationUIInternet.class, NotificationUIInternetLand.class)) {
            View root = start(cls, null);
            ShadowWebView shadow = shadowOf((WebView) root.findViewById(R.id.webview));
            assertEquals(cls.getSimpleName(), last, shadow.getLastLoadedUrl());
            // The first load is reported as finished before any button is pressed.
            shadow.performSuccessfulPageLoadClientCallbacks();

            click(root, R.id.bt_prev);
            // With no history, back shows a toast instead of navigating.
            assertTrue(toast().startsWith("더이상 뒤로가기 할 수 없습니다."));
            click(root, R.id.bt_next);
            // Forward before any back leaves the last loaded address where it was.
            assertEquals(last, shadow.getLastLoadedUrl());

            last = "http://example.org/" + cls.getSimpleName();
            go(root, last);
            assertEquals(last, text(root, R.id.et_address));
            shadow.setCanGoBack(true);
            click(root, R.id.bt_prev);
            // After back, another address is loaded, and forward still returns to the page back
            // left. The shadow is never told it can go forward, so the browser itself keeps that
            // page.
            go(root, "example.org/other");
            click(root, R.id.bt_next);
            assertEquals(last, shadow.getLastLoadedUrl());

            Service service = services.get(services.size() - 1).get();
            // A copy of the service's own configuration with only the orientation changed, so the
            // change reads as a rotation alone.
            Configuration config = new Configuration(service.getResources().getConfiguration());
            config.orientation = orientation;
            service.onConfigurationChanged(config);
            // On rotation the browser stops itself.
            assertTrue(shadowOf(service).isStoppedBySelf());
            services.remove(services.size() - 1).destroy();
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
    }
}
