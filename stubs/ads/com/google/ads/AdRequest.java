/*
 * Stand-in for the ad SDK's request, which no registry here serves: an ad service is not rebuilt,
 * so a request carries nothing.
 */
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
