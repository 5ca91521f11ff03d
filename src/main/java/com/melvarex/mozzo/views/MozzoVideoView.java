package com.melvarex.mozzo.views;

import android.content.Context;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

/**
 * Inline player of a web video (YouTube, BrightCove, or a page given by its link) over the
 * component's zone.
 */
public class MozzoVideoView extends MozzoWebView
{
	public MozzoVideoView(Context context, MozzoPage page, MozzoIAC_Video component, MozzoMagView magView)
	{
		super(context, page, component, magView);
		getSettings().setMediaPlaybackRequiresUserGesture(false);
		setWebViewClient(new WebViewClient());
		loadUrl(getEmbedUrl(component));
	}

	/**
	 * The page that plays the video.
	 */
	static public String getEmbedUrl(MozzoIAC_Video video)
	{
		if (video.plateforme.equals("YouTube"))
			return "http://www.youtube.com/embed/" + video.getYouTubeTagFromLink() + "?autoplay=1&controls=" + (video.controlBar ? 1 : 0);
		if (video.plateforme.equals("BrightCove"))
			return "http://link.brightcove.com/services/player/bcpid" + video.brightCoveId + "?bckey=" + video.brightCoveKey + "&bctid=" + video.link + "&autoStart=true";
		return video.link;
	}
}
