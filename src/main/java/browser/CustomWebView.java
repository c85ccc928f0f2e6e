/*
 * WebView that wraps itself in a FrameLayout and shows a page's fullscreen view inside that frame.
 * The chrome client's onShowCustomView lays the handed view over the WebView and hides the
 * WebView. onHideCustomView, or an outside exitFullscreen call, removes that view, shows the
 * WebView again and tells the page through the saved callback. customView and customViewCallback
 * are the state these paths share, and isFullscreen reads the first of them.
 */
package browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The WebView the store browser and the comic help page show. getLayout() is the view the activity shows: a frame
 * holding the WebView and, while a page's video plays fullscreen, the view the page hands over for it.
 */
public class CustomWebView extends WebView
{
	private final FrameLayout layout;
	private View customView = null;
	private WebChromeClient.CustomViewCallback customViewCallback = null;

	public CustomWebView(Context context)
	{
		super(context);
		layout = new FrameLayout(context);
		layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback)
			{
				// Only one fullscreen view can exist at a time, so a second request is refused at
				// once by reporting it as hidden.
				if(customView != null)
				{
					callback.onCustomViewHidden();
					return;
				}
				customView = view;
				customViewCallback = callback;
				layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				CustomWebView.this.setVisibility(View.GONE);
			}

			@Override
			public void onHideCustomView()
			{
				exitFullscreen();
			}
		});
	}

	public View getLayout()
	{
		return layout;
	}

	public boolean isFullscreen()
	{
		return customView != null;
	}

	public void exitFullscreen()
	{
		// The early return makes a second call, or a call after onHideCustomView already ran, do
		// nothing.
		if(customView == null) return;
		layout.removeView(customView);
		customView = null;
		setVisibility(View.VISIBLE);
		if(customViewCallback != null) customViewCallback.onCustomViewHidden();
		customViewCallback = null;
	}
}
