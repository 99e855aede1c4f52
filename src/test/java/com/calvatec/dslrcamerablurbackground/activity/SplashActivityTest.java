/*
 * Checks SplashActivity's timing and ad handling by starting it under Robolectric and advancing
 * the main looper's clock with waitSeconds. goOffline clears the active network, and the static
 * serve calls on NativeAd and InterstitialAd choose what the ads' loadAd calls load. Each test
 * then asserts which activity the splash starts, when it starts it, and what the splash shows.
 */
package com.calvatec.dslrcamerablurbackground.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvatec.dslrcamerablurbackground.LandingActivity;
import com.calvatec.dslrcamerablurbackground.R;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh controller; the skip
     * test also uses it to pause, stop and destroy the splash.
     */
    private final ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);

    @After
    public void serveNoAds() {
        // The served ad texts and the interstitial switch are static fields, so they are reset
        // after each test so that no later test sees them.
        NativeAd.serveNone();
        InterstitialAd.serve(false);
    }

    private SplashActivity start() {
        // setup takes the activity through create, start and resume, so it is shown and its
        // delayed work is queued.
        return controller.setup().get();
    }

    private void waitSeconds(int seconds) {
        // Advances the main looper's clock by the given seconds and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the splash sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void assertOpensLanding(Intent intent) {
        assertEquals(LandingActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void offlineOpensLandingAfterFiveSeconds() {
        goOffline();
        SplashActivity splash = start();
        // Nothing is started after 4 seconds and landing is started after the 5th, which pins the
        // delay between 4 and 5 seconds.
        waitSeconds(4);
        assertNull(shadowOf(splash).getNextStartedActivity());
        waitSeconds(1);
        assertOpensLanding(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void skipOpensLandingOnceAndAtOnce() {
        goOffline();
        SplashActivity splash = start();
        splash.findViewById(R.id.button_skip).performClick();
        assertOpensLanding(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        // The splash is destroyed and 5 more seconds pass, so a delayed second start of landing
        // would show up here.
        controller.pause().stop().destroy();
        waitSeconds(5);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void servedNativeAdFillsSplashWhichFadesInAndStaysUntilSkip() {
        // The device stays online, and loadAd reports these four texts as a loaded ad.
        NativeAd.serve("Title", "Body", "Social", "Install");
        SplashActivity splash = start();
        assertEquals("Title", ((TextView) splash.findViewById(R.id.splash_ad_title)).getText().toString());
        assertEquals("Body", ((TextView) splash.findViewById(R.id.splash_ad_body)).getText().toString());
        assertEquals("Social", ((TextView) splash.findViewById(R.id.splash_ad_social_context)).getText().toString());
        assertEquals("Install", ((TextView) splash.findViewById(R.id.splash_ad_call_to_action)).getText().toString());
        assertEquals(Color.argb(60, 40, 40, 40), ((ColorDrawable) splash.findViewById(R.id.splash_ad_cover).getBackground()).getColor());
        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.ad_choices_container)).getChildCount());
        // registerViewForInteraction sets click listeners only on the listed views, so these two
        // checks prove only the call to action was registered.
        assertTrue(splash.findViewById(R.id.splash_ad_call_to_action).hasOnClickListeners());
        assertFalse(splash.findViewById(R.id.splash_ad_title).hasOnClickListeners());

        // The main splash view starts fully transparent and is fully opaque after 6 seconds, and
        // with an ad shown no screen is started by then.
        assertEquals(0f, splash.findViewById(R.id.splash_main).getAlpha(), 0f);
        waitSeconds(6);
        assertEquals(1f, splash.findViewById(R.id.splash_main).getAlpha(), 0f);
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.button_skip).performClick();
        assertOpensLanding(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void onlineWithoutNativeAdOpensLandingAndShowsServedInterstitial() {
        // Online with no native ad served, loadAd reports an error, while the interstitial's
        // loadAd marks it loaded.
        InterstitialAd.serve(true);
        int shown = InterstitialAd.timesShown();
        SplashActivity splash = start();
        waitSeconds(5);
        assertOpensLanding(shadowOf(splash).getNextStartedActivity());
        // show counts only a loaded interstitial and unloads it, so one more shown means it was
        // shown exactly once.
        assertEquals(shown + 1, InterstitialAd.timesShown());
    }
}
