// Stand-in for SmartAdServer's ad view: there is no ad server here, so every ad load fails.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends FrameLayout {

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent stateChangeEvent);
	}

	public static class StateChangeEvent {
		private final int type;

		StateChangeEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);
		void adLoadingFailed(Exception e);
	}

	public SASAdView(Context context) {
		super(context);
	}

	/** No ad ever loads, so the loader is never shown. */
	public void setLoaderView(View loaderView) {}

	/** No ad ever shows, so its state never changes. */
	public void addStateChangeListener(OnStateChangeListener listener) {}

	/** Answers on the main thread, after this call returns, as the SDK does for a failed load. */
	public void loadAd(final int siteId, final String pageId, final int formatId, boolean master, String target, final AdResponseHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.adLoadingFailed(new Exception("No ad server: no ad for site " + siteId + ", page " + pageId + ", format " + formatId));
			}
		});
	}
}
