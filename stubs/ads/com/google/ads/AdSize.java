package com.google.ads;

/**
 * Stand-in for the ad service's banner size (stubs/ads): only the size the app asks for.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
