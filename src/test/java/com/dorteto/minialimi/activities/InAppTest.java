/*
 * Opens the purchase screen against a billing service with no recorded purchases, taps item rows,
 * and feeds back either PurchaseActivity's own result or a hand-built answer through
 * receiveResult. Only grantPurchaseForTest, called before the screen opens, records a purchase,
 * and tearDown clears it so tests stay independent. Failures are read from the last toast and the
 * isPremium preference.
 */
package com.dorteto.minialimi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;
import com.dorteto.minialimi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen on the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    /**
     * All six item rows are visible when nothing is owned.
     */
    private static final int[] ROWS = {R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4,
            R.id.layout5, R.id.layout6};
    private SharedPreferences prefs;
    private ActivityController<MyInAppItemActivity> controller;

    @Before
    public void setUp() {
        // isPremium is read from the app's default preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        BillingService.clearPurchasesForTest();
        // Every test calls open, which sets the controller.
        controller.pause().stop().destroy();
    }

    private MyInAppItemActivity open() {
        controller = Robolectric.buildActivity(MyInAppItemActivity.class).setup();
        // Idling runs what the screen posted during setup, so the rows reflect owned items before
        // any check.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String latestToast() {
        ViewGroup view = (ViewGroup) ShadowToast.getLatestToast().getView();
        // The toast's message is taken from the last child of its view.
        return ((TextView) view.getChildAt(view.getChildCount() - 1)).getText().toString();
    }

    /** Taps row and lets the stand-in's purchase screen answer. */
    private static void buy(MyInAppItemActivity act, int row, Intent answer, int code) {
        act.findViewById(row).performClick();
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertNotNull(r);
        // A null answer means PurchaseActivity is run on the started intent and its code and data
        // are relayed; the code argument is then replaced.
        if (answer == null) {
            PurchaseActivity pa = Robolectric.buildActivity(PurchaseActivity.class, r.intent).setup().get();
            code = shadowOf(pa).getResultCode();
            answer = shadowOf(pa).getResultIntent();
        }
        // Delivered for the same intent that started the purchase.
        shadowOf(act).receiveResult(r.intent, code, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidItemsAreListedAndAPurchaseEndsInFailure() {
        MyInAppItemActivity act = open();
        for (int row : ROWS) {
            assertEquals(View.VISIBLE, act.findViewById(row).getVisibility());
        }

        buy(act, R.id.layout3, null, 0);
        assertTrue(latestToast().startsWith("결제실패"));
        // The true default makes an unset key fail, so the failure must have stored false.
        assertFalse(prefs.getBoolean("isPremium", true));

        // The first result lets the next tap start a purchase again.
        act.findViewById(R.id.layout6).performClick();
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // Row layout6 asks for item_z.
        assertEquals("item_z", r.intent.getStringExtra("sku"));
    }

    @Test
    public void onlyAPurchaseTheServiceReportsMakesThePremium() {
        // A success answer without a valid signature is refused.
        MyInAppItemActivity act = open();
        // The response code says OK, but the signature is arbitrary, so only the signature check
        // can refuse it.
        Intent forged = new Intent().putExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_OK)
                .putExtra(BillingService.PURCHASE_DATA, "{\"productId\":\"item_a\"}")
                .putExtra(BillingService.PURCHASE_SIGNATURE, "c2lnbmF0dXJl");
        buy(act, R.id.layout1, forged, Activity.RESULT_OK);
        assertTrue(latestToast().startsWith("결제실패"));
        assertFalse(prefs.getBoolean("isPremium", false));

        // A tap while a purchase is open starts nothing more.
        act.findViewById(R.id.layout2).performClick();
        act.findViewById(R.id.layout4).performClick();
        // Two taps start only one purchase.
        assertNotNull(shadowOf(act).getNextStartedActivityForResult());
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        controller.pause().stop().destroy();

        // Granted before opening, so the screen's query finds item_b: premium is set, its row
        // layout2 is hidden, and the other rows stay visible.
        BillingService.grantPurchaseForTest("item_b");
        act = open();
        assertTrue(prefs.getBoolean("isPremium", false));
        assertEquals(View.GONE, act.findViewById(R.id.layout2).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.layout1).getVisibility());
    }
}
