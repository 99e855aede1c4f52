/*
 * Shows a splash screen while a Facebook native ad and an AdMob interstitial load, then moves on
 * to LandingActivity. onCreate binds the ad views, starts both ad loads and posts a task that runs
 * once after 5 seconds, while the skip button opens the landing screen at once. When the native ad
 * arrives, onAdLoaded fills the splash views and registers them for clicks. The delayed task goes
 * straight to the landing screen when offline. When online, showAdOrContinue either animates the
 * filled splash or opens the landing screen and shows, or reloads, the interstitial.
 */
package com.calvatec.dslrcamerablurbackground.activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.calvatec.dslrcamerablurbackground.LandingActivity;
import com.calvatec.dslrcamerablurbackground.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity implements AdListener {

    /**
     * Translucent dark gray (alpha 60 of 255) that fills the cover area when the native ad has no
     * cover image.
     */
    private static final int overlayColor = Color.argb(60, 40, 40, 40);
    /**
     * Created when the activity is constructed, so posted tasks run on the main thread, where
     * touching views is allowed.
     */
    private final Handler handler = new Handler();
    AnimationDrawable backgroundAnimation;
    private View splashView;
    private NativeAd nativeAd;

    // UI Elements
    private TextView adTitle;
    private MediaView adMedia;
    private TextView adBody;
    private ImageView adIconImage;

    private Button callToActionButton;

    private ImageView coverImage;

    private TextView socialContext;

    private LinearLayout adChoicesContainer;

    private InterstitialAd interstitialAd;


    /**
     * Reached only from the delayed task, after the network check. With a loaded native ad it
     * stays on this screen and only plays the animator, so leaving is then up to the skip button.
     * Otherwise it starts the landing screen first and then shows the interstitial over it, or
     * requests a new one when none is ready.
     */
    private void showAdOrContinue() {
        if (nativeAd != null && nativeAd.isAdLoaded()) {
            // Ad is loaded, animate splash screen
            AnimatorSet splashOutAnim = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.splash_end);
            splashOutAnim.setTarget(splashView);
            splashOutAnim.start();

        } else {

            openLandingActivity();
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                loadInterstitialAd();
            }
        }
    }

    /**
     * finish() takes the splash off the back stack, so Back from the landing screen does not
     * return here.
     */
    private void openLandingActivity() {
        startActivity(new Intent(SplashActivity.this, LandingActivity.class));
        finish();
    }


    /**
     * Any exception counts as offline, including the null result getActiveNetworkInfo gives when
     * no network is active.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Needs interstitialAd created and its unit id set, as onCreate does before the first call.
     * showAdOrContinue later checks the result through isLoaded().
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);
    }


    @Override
    public void onError(Ad ad, AdError error) {
        // Ad error callback
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    /**
     * The views are bound in onCreate before loadAd is called, so they exist when this callback
     * runs. The icon and cover are fetched by the ad library rather than set here directly.
     */
    @Override
    public void onAdLoaded(Ad ad) {


        // Set the Text.
        adTitle.setText(nativeAd.getAdTitle());
        adBody.setText(nativeAd.getAdBody());
        socialContext.setText(nativeAd.getAdSocialContext());
        callToActionButton.setText(nativeAd.getAdCallToAction());

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIconImage);
        adMedia.setNativeAd(nativeAd);
        NativeAd.Image coverImageAd = nativeAd.getAdCoverImage();
        if (coverImageAd == null) {
            coverImage.setBackgroundColor(overlayColor);
        } else {
            NativeAd.downloadAndDisplayImage(coverImageAd,
                    coverImage);
        }
        // A new AdChoices view is appended on every call, and the container is never cleared.
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView);


        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(callToActionButton);

        // Only the call-to-action button is passed as clickable, so taps elsewhere on splashView
        // do not count as ad clicks.
        nativeAd.registerViewForInteraction(splashView, clickableViews);

    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // Ad impression logged callback
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        loadInterstitialAd();

        splashView = findViewById(R.id.splash_main);
        // Starts fully transparent, and only the splash_end animator in showAdOrContinue acts on
        // it here.
        splashView.setAlpha(0);
        adIconImage = findViewById(R.id.splash_ad_icon);
        adTitle = findViewById(R.id.splash_ad_title);
        adMedia = findViewById(R.id.splash_ad_media);
        adBody = findViewById(R.id.splash_ad_body);
        adChoicesContainer = findViewById(R.id.ad_choices_container);
        callToActionButton = findViewById(R.id.splash_ad_call_to_action);
        socialContext = findViewById(R.id.splash_ad_social_context);
        coverImage = findViewById(R.id.splash_ad_cover);

        List<String> testDeviceIds = new ArrayList<>();
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        // testDeviceIds is empty, so this call adds nothing, and only the single hash from the
        // line above is registered.
        AdSettings.addTestDevices(testDeviceIds);

        // Instantiate a NativeAd object.
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");

        // Set a listener to get notified on changes or when the user interact with the ad.
        nativeAd.setAdListener(this);

        // Load a new advertisement.
        nativeAd.loadAd();

        // After 5 seconds the app leaves the splash, or shows the ad splash when online. onDestroy
        // drops this task if the skip button has already finished the activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Connectivity is checked only when the delay ends, not when the ad loads started.
                if (isNetworkAvailable()) {

                    showAdOrContinue();
                } else {
                    openLandingActivity();
                }
            }
        }, 5000);


        Button buttonOnSplashScreen = findViewById(R.id.button_skip);

        buttonOnSplashScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLandingActivity();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending task on this handler, so the delayed task cannot
        // start LandingActivity after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        nativeAd.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Acts only when backgroundAnimation has been set and is running. onResume restarts it
        // under the same condition.
        if (backgroundAnimation != null && backgroundAnimation.isRunning())
            backgroundAnimation.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (backgroundAnimation != null && !backgroundAnimation.isRunning())
            backgroundAnimation.start();
    }

}
