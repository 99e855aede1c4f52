// Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt). No ad server can be
// reached here, so loadAd() reports onError and no ad loads, unless a test's own call to serve()
// gives the texts of an ad to serve. No image is ever served.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    private static String[] servedTexts;
    private AdListener listener;
    private String[] texts;
    private List<View> clickableViews;

    public NativeAd(Context context, String placementId) {
    }

    /** For tests only: the title, body, social context and call to action that loadAd() serves. */
    public static void serve(String title, String body, String socialContext, String callToAction) {
        servedTexts = new String[]{title, body, socialContext, callToAction};
    }

    /** For tests only: serve no ad again, as when no ad server is reached. */
    public static void serveNone() {
        servedTexts = null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        texts = servedTexts;
        if (texts == null) {
            // Called before loadAd returns, while the SDK reports asynchronously once its request
            // completes.
            listener.onError(this, new AdError());
        } else {
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return texts != null;
    }

    public String getAdTitle() {
        return texts[0];
    }

    public String getAdBody() {
        return texts[1];
    }

    public String getAdSocialContext() {
        return texts[2];
    }

    public String getAdCallToAction() {
        return texts[3];
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /** Only the listed views report a click to the listener. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        this.clickableViews = clickableViews;
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> listener.onAdClicked(this));
        }
    }

    /** Drops the ad, its listener and the clicks of the views registered for it. */
    public void destroy() {
        if (clickableViews != null) {
            for (View clickable : clickableViews) clickable.setOnClickListener(null);
        }
        clickableViews = null;
        listener = null;
        texts = null;
    }

    public static class Image {
    }
}
