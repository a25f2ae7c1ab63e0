// Stand-in for the Appnext ad SDK's banner request, which carries no options here.
package com.appnext.banners;

public class BannerAdRequest {
}
