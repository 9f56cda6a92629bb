/*
 * Static state and helpers shared by the activity and the connectivity receiver: an activity
 * reference, a handler, the ad view and request, and a flag recording whether ad setup succeeded.
 * setupads inflates the vsHeader stub in listActivty and starts an ad load, but only when
 * listActivty is set and isOnline_NoMsg reports a connection. getTMHTDir returns a writable folder
 * on external storage, and DPToPixel converts dp to pixels.
 */
package htmt.changedns;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import htmt.changedns.db.DNSDBHandler;

import java.io.File;

public class Globals {
	public static View viewStub;
	public static ViewStub stub;
	public static Activity listActivty;
	public static ProgressDialog pd = null;
	public static AdView adView;
	public static String apkDir;
	public static AdRequest adRequest = null;
	public static Handler handler;
	public static boolean hasCreated=false;
	public static DNSDBHandler db = null;

	/**
	 * Returns null when external storage is missing or not writable; the mkdirs result is not
	 * checked, so the returned path may not exist.
	 */
	public static String getTMHTDir() {

		String stringPath = null;

		File sd = Environment.getExternalStorageDirectory();
		if (sd != null && sd.canWrite()) {
			stringPath = sd.getAbsolutePath() + "/htmt/wifi/";
			File subf = new File(stringPath);
			if (!subf.exists()) {
				subf.mkdirs();
			}
		}
		return stringPath;
	}

	/**
	 * Returns true only if every step up to showing the stub completes; a null listActivty, no
	 * connection, a missing stub or any exception gives false.
	 */
	public static boolean setupads(){
		boolean hasinternet = false;
		if (listActivty != null) {
			hasinternet = isOnline_NoMsg(listActivty);

			if (hasinternet) {
				try {
					stub = (ViewStub) listActivty.findViewById(R.id.vsHeader);
					if (stub == null){
						return false;
					}

					viewStub = stub.inflate();
					// One AdRequest is built lazily and reused by later calls.
					if (Globals.adRequest == null) {
						Globals.adRequest = new AdRequest.Builder().build();
					}
					Globals.adView = (AdView) listActivty.findViewById(R.id.adView);

					Globals.adView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							// Once an ad arrives the view is hidden, shown again and raised above
							// its siblings; any failure here is swallowed.
							try {
								Globals.adView.setVisibility(View.GONE);
								Globals.adView.setVisibility(View.VISIBLE);
								Globals.adView.bringToFront();
							} catch (Exception e) {
								//Ignored
							}
						}
					});
					if (Globals.adView != null) {
						Globals.adView.loadAd(Globals.adRequest);
					}
					stub.setVisibility(View.VISIBLE);
					stub.bringToFront();

				} catch (Exception e) {
					hasinternet = false;
				}


			}

		}
		return hasinternet;
	}
	public static boolean isOnline_NoMsg(Activity context) {
		boolean connected = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			connected = true;
		}

		return connected;
	}



	/**
	 * Converts dp to pixels by multiplying by the display density.
	 */
	public static int DPToPixel( Activity activity, int dp){

		// Scales the value by the display density (dp to px)
		Resources r = activity.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float fpixels = metrics.density;

		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 16 dp
		// at density 2.625 gives 42.0 + 0.5 = 42.5, cast to 42.
		int ret = (int) (dp * fpixels + 0.5f);
		return ret;
	}
}
