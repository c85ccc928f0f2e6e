/*
 * Shows a help page in a custom web view with JavaScript on and a JavaScript bridge named Android,
 * and shows the second page when the TYPE extra is 1. The page closes the activity by calling
 * either bridge method. Each method posts to the main-looper handler, which sends message 1 or 2,
 * and both messages finish the activity.
 */
package com.DradeLio.comicviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import browser.CustomWebView;

public class ComicManualActivity extends Activity
{
	private CustomWebView		webView						= null;
	private WebViewClient		webViewClient			= null;

	/**
	 * Runs on the main thread. Messages 1 and 2 both finish the activity; any other value is
	 * ignored.
	 */
	public Handler				handler					= new Handler(Looper.getMainLooper()) {
															@Override
															public void handleMessage(Message msg)
															{
																switch (msg.what)
																{
																case 1:
																case 2:
																	finish();
																}
															}
														};

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The launching intent must carry extras, since getExtras returns null without them. An
		// absent TYPE reads as 0 and keeps the default page.
		int type = getIntent().getExtras().getInt( "TYPE" );

		webView = new CustomWebView( this );

		String url = "https://m.service.example/mobile/app_explanation.html";
		// The saved state holds neither the bridge, the settings nor the page chosen by TYPE, so they
		// are set up on every start.
		if( savedInstanceState != null )
		{
			webView.restoreState( savedInstanceState );
		}
		// Script in the loaded page sees this object as window.Android and can reach only its
		// methods marked @JavascriptInterface.
		webView.addJavascriptInterface( new ManualJsBridge( handler ), "Android" );
		if( type == 1 )
		{
			url = "https://m.service.example/mobile/app_explanation2.html";
		}

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setDefaultZoom( WebSettings.ZoomDensity.MEDIUM );
		settings.setUseWideViewPort( true );
		// The page is always fetched from the network.
		settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		settings.setLoadsImagesAutomatically( true );
		webView.getSettings().setBuiltInZoomControls( false );
		webView.getSettings().setSupportZoom( false );
		webView.setVerticalScrollBarEnabled( false );
		webView.setHorizontalScrollBarEnabled( false );
		webView.getSettings().setLoadWithOverviewMode( true );
		webView.setInitialScale( 1 );
		webView.loadUrl( url );
		webView.setInitialScale( 1 );
		webView.loadUrl( url );

		// Returning false lets this web view load every link the page navigates to, instead of
		// handing it to another app.
		webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				return false;
			}
		};
		webView.setWebViewClient( webViewClient );
		webView.setInitialScale( 1 );
		webView.loadUrl( url );

		setContentView( webView.getLayout() );
	}

	/**
	 * The web view calls bridge methods on a background thread, not the main thread, so each
	 * method only posts work to the main-looper handler.
	 */
	private class ManualJsBridge
	{
		private Handler	handler;

		ManualJsBridge(Handler handler)
		{
			this.handler = handler;
		}

		@JavascriptInterface
		public void manualClose()
		{
			// The runnable runs on the main thread and queues message 1, which the handler
			// processes on a later pass of the loop.
			handler.post( new Runnable() {
				@Override
				public void run()
				{
					handler.sendEmptyMessage( 1 );
				}
			} );
		}

		@JavascriptInterface
		public void manualVisible()
		{
			handler.post( new Runnable() {
				@Override
				public void run()
				{
					handler.sendEmptyMessage( 2 );
				}
			} );
		}
	}
}
