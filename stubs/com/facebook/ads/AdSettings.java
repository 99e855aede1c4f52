// Stand-in for the Facebook Audience Network SDK (ad service, not rebuilt): test devices matter
// only to a real ad server, so they are not kept.
package com.facebook.ads;

import java.util.Collection;

public class AdSettings {
    public static void addTestDevice(String deviceHash) {
    }

    public static void addTestDevices(Collection<String> deviceHashes) {
    }
}
