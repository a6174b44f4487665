/*
 * Load callback tied to one AudioItem: passes the result and the item to access$3300 on the outer
 * player and keeps the license URL only for some license types.
 */
package com.jaltevik.freecopyright.music;

final class Audioplayer_1583982051_2ad224a397$16 implements AudioItemLoader.LoadCallback {

    Audioplayer_1583982051_2ad224a397$16(Audioplayer_1583982051_2ad224a397 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onLicense(String licenseUrl, int licenseType) {
        // Any other license type leaves the previously stored licenseUrl unchanged.
        if (licenseType == -3
            || licenseType == -1) {
            outer.licenseUrl = licenseUrl;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1583982051_2ad224a397.access$3300(outer, item, result);
    }
    
    private final AudioItem item;
    final Audioplayer_1583982051_2ad224a397 outer;
}
