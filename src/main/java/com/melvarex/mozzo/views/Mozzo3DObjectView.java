package com.melvarex.mozzo.views;

import android.content.Context;

import com.melvarex.mozzo.IAC.MozzoIAC_3DObj;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

/**
 * Shows the 3D object of its zip over the component's zone: the zip is unpacked in the content
 * folder, where its index.html shows the object ("obj.zip" gives "obj/index.html").
 */
public class Mozzo3DObjectView extends MozzoWebView
{
	public Mozzo3DObjectView(Context context, MozzoPage page, MozzoIAC_3DObj component, MozzoMagView magView)
	{
		super(context, page, component, magView);
		String name = component.zipFilename;
		loadUrl("file://" + MozzoFileProxy.getDir(magView.mzFile.contentId + "/" + name.substring(0, name.length() - 4)).getAbsolutePath() + "/index.html");
	}
}
