// Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): a plain view where the
// real SDK shows the AdChoices icon.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
