/*
 * Builds a tooltip pop-up for a page. initSpecific reads the title, HTML body, link, credits, size
 * name and share flag, and keeps the JSON zone in mainZone. activate assembles one HTML page from
 * these parts and loads it into a MozzoWebView. It then wraps that view in a MozzoTooltipView that
 * sizes itself from the size name and places itself next to an anchor zone. The anchor is the
 * button passed to toFullscreen when there is one, otherwise the original zone.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoTooltipView;
import com.melvarex.mozzo.views.MozzoWebView;
import com.melvarex.mozzo.zones.MozzoZone;
import com.melvarex.mozzo.zones.MozzoZoneRectangle;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Tooltip extends MozzoIAComponent
{
	public String body;
	public String title;
	public String link;
	public String size;
	public String credits;
	public boolean shared;
	/**
	 * Set by toFullscreen and read by layout as the anchor; null until toFullscreen runs.
	 */
	private MozzoIAC_Button sender;
	/** The zone of the JSON: each layout replaces zone with the tooltip's own. */
	private MozzoZone mainZone;
	
	public MozzoIAC_Tooltip(Context context, JSONObject jsContent, MozzoMzFile file, int page) throws JSONException
	{
		super(context, jsContent, file, page);
	}
	
	@Override
	protected void initSpecific(JSONObject jsContent) throws JSONException
	{
		JSONObject jsProperties = jsContent.getJSONObject("Properties");
		body = jsProperties.getString("Body");
		title = jsProperties.getString("Title");
		link = jsProperties.getString("Link");
		credits = jsProperties.getString("Credits");
		size = jsProperties.getString("Size");
		// Only the exact string "true" turns sharing on; any other value, including "True", turns
		// it off.
		shared = jsProperties.getString("SocialNetwork").equals("true");
		mainZone = zone;
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean cacherAutre)
	{
		super.activate(magView, page, cacherAutre);
		MozzoWebView web = new MozzoWebView(context, page, this,magView)
		{
			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				// Width is a fraction of the file's page width, and height keeps the page's aspect
				// ratio. With a 1024x768 file, Small gives 256x192, Medium 341x255, Large 512x384
				// and Fullscreen 960x720. An unknown size name leaves both at 0. The results are
				// scaled by the picto ratios into exact measure specs.
				int nW = 0, nH;
				if (size.equals("Small"))
					nW = magView.mzFile.width >> 2;
				else if (size.equals("Medium"))
					nW = magView.mzFile.width / 3;
				else if (size.equals("Large"))
					nW = magView.mzFile.width >> 1;
				else if (size.equals("Fullscreen"))
					nW = magView.mzFile.width - 64;
				nH = nW * magView.mzFile.height / magView.mzFile.width;
				widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(nW * magView.m_wRatioForPicto), MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(nH * magView.m_hRatioForPicto), MeasureSpec.EXACTLY);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		web.doClipping = false;
		
		String body = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Untitled Document</title></head><body bgcolor=\"#ffffff\">";
		int jSizeToUse;
		jSizeToUse = 18;
		
		// The title becomes bold 18px text, wrapped in a link when one is given.
		if (title != null && title.length() > 0)
		{
			if (link != null && link.length() > 0)
				body += "<p><a href=\"" + this.link + "\"><font style=\"text-align:justify;font-size:" + jSizeToUse + "px; text-decoration:none;font-family: 'Helvetica';\"><strong>" + title + "</span></strong></font></p></a>";
			else
				body += "<p><font style=\"text-align:justify;font-size:" + jSizeToUse + "px; text-decoration:none;font-family: 'Helvetica';\"><strong>" + title + "</span></strong></font></p>";
		}
		
		// Only the markup between <body> and </body> of the stored body is copied; when "<body>"
		// is missing or starts the string, the stored body adds nothing.
		int bodyPosStart = this.body.indexOf("<body>");
		int bodyPosEnd = this.body.indexOf("</body>");
		if (bodyPosStart > 0)
		{
			body += this.body.substring(bodyPosStart + 6,bodyPosEnd);
		}
		if (credits != null && credits.length() > 0)
			body += "<p align=\"right\"><font style=\"text-align:right;color:#656565;font-size:" + jSizeToUse + "px; text-decoration:none; font-family: 'Helvetica';\">" + credits + "</font></p>";
		String baseUrl = null;
		// Each share icon is added only if its image file exists for this content. Only
		// facebook.png sets the base URL (its folder), and the relative "file:" sources of all
		// icons resolve against that folder.
		if (shared)
		{
			File tmp = MozzoFileProxy.getFile("facebook.png", mzFile.contentId);
			if (tmp != null && tmp.exists())
			{
				baseUrl = tmp.getParentFile().getAbsolutePath();
				body += "<p align=\"right\"><a href=\"" + "http://www.facebook.com/share.php?u=" + link + "&title=" + title + "\"><img src=\"file:" + tmp.getName() + "\"></a>";
			}
			tmp = MozzoFileProxy.getFile("twitter.png", mzFile.contentId);
			if (tmp != null && tmp.exists())
				body += "<a href=\"" + "http://www.twitter.com/twit?url=" + link + "\"><img src=\"file:" + tmp.getName() + "\"></a>";
			tmp = MozzoFileProxy.getFile("mail.png", mzFile.contentId);
			if (tmp != null && tmp.exists())
				body += "<a href=\"" + "mailto:?subject=" + title + "&body=" + link + "\"><img src=\"file:" + tmp.getName() + "\"></a>";
			body += "</p>";
		}
		body += "</body></html>";
		
		web.setInitialScale(100);
		
		if (baseUrl != null)
			web.loadDataWithBaseURL("file://" + baseUrl + "/", body, "text/html", "utf-8", "");
		else
			web.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
		// The wrapper repeats the web view's sizing, so both measure to the same exact size.
		MozzoTooltipView tooltipView = new MozzoTooltipView(context, page, this, magView, web) {
			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				int nW = 0, nH;
				if (size.equals("Small"))
					nW = magView.mzFile.width >> 2;
				else if (size.equals("Medium"))
					nW = magView.mzFile.width / 3;
				else if (size.equals("Large"))
					nW = magView.mzFile.width >> 1;
				else if (size.equals("Fullscreen"))
					nW = magView.mzFile.width - 64;
				nH = nW * magView.mzFile.height / magView.mzFile.width;
				widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(nW * magView.m_wRatioForPicto), MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(nH * magView.m_hRatioForPicto), MeasureSpec.EXACTLY);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			@Override
			public void layout() {
				int nW = 0, nH;
				if (size.equals("Small"))
					nW = magView.mzFile.width >> 2;
				else if (size.equals("Medium"))
					nW = magView.mzFile.width / 3;
				else if (size.equals("Large"))
					nW = magView.mzFile.width >> 1;
				else if (size.equals("Fullscreen"))
					nW = magView.mzFile.width - 64;
				nH = nW * magView.mzFile.height / magView.mzFile.width;
				MozzoZone from = sender != null ? sender.zone : mainZone;
				// The tooltip's bottom-right corner is placed at the anchor's centre, then kept
				// inside a 64-unit margin. Example, 1024-wide file, Small tooltip (256 wide),
				// anchor at x 980 with width 40: 1000 - 256 = 744; 744 + 256 = 1000 exceeds 960,
				// so x becomes 704.
				int x = from.xInPage + (from.maskWidth >> 1) - nW;
				int y = from.yInPage + (from.maskHeight >> 1) - nH;
				if (x < 64)
					x = 64;
				if (x + nW > magView.mzFile.width - 64)
					x = magView.mzFile.width - 64 - nW;
				if (y < 64)
					y = 64;
				if (y + nH > magView.mzFile.height - 64)
					y = magView.mzFile.height - 64 - nH;
				// The new zone is in page units; the lines below turn component.zone into screen
				// pixels by centring the magazine in the view, adding the pan shift and scaling by
				// the picto ratios.
				MozzoIAC_Tooltip.this.zone = new MozzoZoneRectangle(x, y, nW, nH);
				int left = (int)((magView.getWidth() - magView.magWidth >> 1) + magView.shiftX + magView.m_wRatioForPicto * component.zone.xInPage);
				int top = (int)((magView.getHeight() - magView.magHeight >> 1) + magView.shiftY + magView.m_hRatioForPicto * component.zone.yInPage);
				// In landscape two pages show side by side. When this tooltip's page is the
				// even-indexed page of the current spread, it is drawn on the right half, so left
				// moves by half the magazine width.
				if (magView.landscape && ((magView.currentPage & 1) == 0 ? magView.mzFile.getPage(magView.currentPage) : magView.mzFile.getPage(magView.currentPage + 1)) == page)
					left += magView.magWidth >> 1;
				int width = (int)(component.zone.maskWidth * magView.m_wRatioForPicto), height = (int)(component.zone.maskHeight * magView.m_hRatioForPicto);
				this.layout(left, top, width + left, height + top);
			}
		};
		magView.addComponentView(tooltipView, cacherAutre);
	}
	
	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender)
	{
		this.sender = sender;
		// Layer 999 is assigned before activation, and cacherAutre true is passed through to
		// addComponentView.
		layer = 999;
		activate(controller.magView, page, true);
	}
}
