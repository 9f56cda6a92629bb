// Stand-in for the Google Mobile Ads view, which can't be had here: a plain view that the layout
// shows as a solid bar. loadAd tells the listener at once, as if a blank ad had come.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Makes no request, unlike the real view.
		if (listener != null) listener.onAdLoaded();
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
