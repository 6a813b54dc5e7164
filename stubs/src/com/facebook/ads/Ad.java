// Stand-in for the Audience Network SDK (5.x API): an ad.
package com.facebook.ads;

public interface Ad {
}
