package com.google.ads;

/**
 * Stand-in for the ad service's request (stubs/ads): carries nothing.
 */
public class AdRequest {
}
