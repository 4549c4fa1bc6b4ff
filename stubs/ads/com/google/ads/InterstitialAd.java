package com.google.ads;

/**
 * Stand-in for the ad service's full-screen ad (stubs/ads): the app only declares a field of this type.
 */
public class InterstitialAd {
}
