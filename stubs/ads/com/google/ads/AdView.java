/*
 * Stand-in for the ad SDK's banner view, which no registry here serves: a plain view that a layout
 * inflates; it loads and shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void destroy() {
	}
}
