package com.google.ads;

/**
 * Stand-in for the ad SDK's request, which no registry here serves: an ad service is not rebuilt,
 * so a request carries nothing.
 */
public class AdRequest {

	public AdRequest() {
	}
}
