/*
 * Fixed table from each ad size to an AdDimension. The banners get positive sizes.
 */
package com.quaretec.ad;

import java.util.HashMap;

class AdSizeDimensionMap extends HashMap<AdSize, AdDimension> {
  AdSizeDimensionMap() {
    this.put(AdSize.BANNER, new AdDimension(300, 50));
    this.put(AdSize.BANNER2, new AdDimension(320, 50));
    this.put(AdSize.BANNER_SQUARE2, new AdDimension(300, 250));
    this.put(AdSize.BANNER_SQUARE, new AdDimension(200, 200));
    // The interstitial is stored as -1 by -1, not as a real width and height.
    this.put(AdSize.INTERSTITIAL, new AdDimension(-1, -1));
  }
}
