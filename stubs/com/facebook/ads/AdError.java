// Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): why no ad was served.
package com.facebook.ads;

public class AdError {
}
