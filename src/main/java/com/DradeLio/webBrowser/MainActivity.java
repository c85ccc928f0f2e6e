/*
 * Hosts the service's mobile site in a full-screen WebView and links the page to native screens,
 * downloads, push data and deep links. Page scripts call WebBridge methods on the "Android"
 * object. Those methods run off the UI thread, so they post to the main-looper handler, and its
 * message codes choose which activity to start or which script to inject. Login state lives in the
 * WebView cookie jar. onPageFinished copies it into the "LAST_COOKIE" preference, and the next
 * onCreate writes it back into CookieManager. onCreate must create the WebView and register the
 * bridge before any load. onResume re-registers the bridge and takes the cookie snapshot that
 * playVideo later uses to fetch a title.
 */
package com.DradeLio.webBrowser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.storagebox.InventoryActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalnomex.freecharge.OhcInitActivity;

import api.ApiSession;

import browser.CustomWebView;

import app.download.ui.FileManager;
import app.download.ui.FileUtils;

import updater.AppUpdater;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The two Wi-Fi P2P listener callbacks below only log. They show a toast when showMiracastToasts
 * is set, and onPeersAvailable also rebroadcasts the peer list.
 */
public class MainActivity extends AppCompatActivity implements
		WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener
{
	/**
	 * handleMessage switches on these codes, so each value must stay distinct.
	 * WHAT_RESET_BACK_PRESS is the only code sent with a delay.
	 */
	private static final int WHAT_RESET_BACK_PRESS = 1;
	private static final int WHAT_SEND_PUSH_VERIFY = 2;
	private static final int WHAT_DO_BOOKSHELF = 9;
	private static final int WHAT_DO_DOWNLOAD = 10;
	private static final int WHAT_DO_MARKET_LINK = 11;
	private static final int WHAT_DO_WIFI_CONFIG = 12;
	private static final int WHAT_WEB_URL_LINK = 13;
	private static final int WHAT_DO_CHARGE_OHC = 14;
	private static final int WHAT_DO_CHARGE_OW = 15;
	private static final int WHAT_SEND_PUSH_TOKEN = 16;
	private static final int WHAT_DO_RECONNECT = 32;
	private static final int WHAT_DO_MEDIA_ROUTE = 42;

	/**
	 * Passed to startActivityForResult for the storage box screen and matched in onActivityResult
	 * to read its "RETURN" extra.
	 */
	private static final int REQUEST_CODE_INVENTORY = 21;
	/**
	 * Window in milliseconds for the double-back exit. A second back press on a list page within
	 * 3000 ms finishes the activity.
	 */
	private static final long BACKKEY_DELAYTIME = 3000L;

    /**
     * onResume registers receiver only when this filter is non-null. onPause unregisters only when
     * receiver is non-null, so the two must be set together.
     */
    IntentFilter receiverFilter;

	/**
	 * Set on the first back press on a list page and cleared by the delayed WHAT_RESET_BACK_PRESS
	 * message.
	 */
	private boolean backPressedOnce = false;
	private CustomWebView webView = null;
	/**
	 * Set in onActivityResult and consumed once in onResume, which loads the matching list page
	 * and clears the flag.
	 */
	private boolean goBookSite = false;
	/**
	 * When onActivityResult sets this flag it has already loaded the music list, so onResume loads
	 * the same URL a second time.
	 */
	private boolean goMusicSite = false;

	/**
	 * Index URL plus an optional "&token=" part, built in onCreate. Back navigation loads it when
	 * the WebView history is empty.
	 */
	private String homeUrl = "";
	/**
	 * Starts empty, so script injections send '' until the Firebase token callback calls
	 * setPushToken.
	 */
	private String pushToken = "";

	/**
	 * These four fields are shared between playVideo on the UI thread and the TitleCrawler thread,
	 * which writes pageDocument and contentTitle.
	 */
	private Document pageDocument = null;
	private String currentUrl = null;
	private String contentTitle = null;
	/**
	 * Refreshed from the cookie jar on every onResume. A non-null value is what makes playVideo
	 * fetch the page title before starting the player.
	 */
	private String cookieSnapshot = null;

    /**
     * One list reused across callbacks: cleared and refilled on each onPeersAvailable before it is
     * broadcast.
     */
    private final ArrayList<WifiP2pDevice> peerDevices = new ArrayList<>();

    /**
     * Only gates the debug toasts in the P2P callbacks. The logs are written either way.
     */
    boolean showMiracastToasts = false;

	BroadcastReceiver receiver = null;

	/**
	 * Bound to the main looper, so every case runs on the UI thread no matter which thread sent
	 * the message. This is why bridge methods called from page script post here instead of
	 * touching views.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case WHAT_RESET_BACK_PRESS:
				{
					backPressedOnce = false;
					break;
				}
                // msg.obj must be a URI string. If no app can handle it, the
                // ActivityNotFoundException is logged and nothing else happens.
                case WHAT_DO_MARKET_LINK:
                {
                    // 마켓 링크 열기
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)msg.obj));
                    try
                    {
                        startActivity(intent);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        Log.e("MainActivity", Log.getStackTraceString(e));
                    }
                    break;
                }
				// Handled the same way as the market link, but reached through WebUrlLink, so the
				// two page calls can be told apart in logs and changed separately.
				case WHAT_WEB_URL_LINK:
				{
					// 새창으로 링크를 여는 부분
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)msg.obj));
					try
					{
						startActivity(intent);
					}
					catch(ActivityNotFoundException e)
					{
						Log.e("MainActivity", Log.getStackTraceString(e));
					}
					break;
				}
				// Starts the charge screen with this phone's id and the type string the page
				// passed, stored under the "etc2" extra.
				case WHAT_DO_CHARGE_OHC:
				{
					// OHC 프리캐시 충전하기 화면 열기
					Intent intent = new Intent(MainActivity.this, OhcInitActivity.class);
					intent.putExtra("uId", WeStoreApp.getUidOfPhone());
					intent.putExtra("etc2", (String)msg.obj);
					startActivity(intent);
					break;
				}
				// The handler already runs on the main looper, so runOnUiThread runs the block at
				// once. CLEAR_TOP reuses an open storage box screen, and its result returns to
				// onActivityResult.
				case WHAT_DO_BOOKSHELF:
                {
                    runOnUiThread(()->{
						// 내 보관함
						Intent intent = new Intent(MainActivity.this, InventoryActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, REQUEST_CODE_INVENTORY);
					});
					break;
                }
				// Opens the same storage box activity on view 3. It is started without a request
				// code, so onActivityResult never sees its result.
				case WHAT_DO_DOWNLOAD:
                {
					// 내 다운로드 열기
					Log.i("MainActivity", "WHAT_SEND_DOWNLOAD = 3");
					Intent intent = new Intent(MainActivity.this, InventoryActivity.class);
					intent.putExtra("VIEW_ID", 3);
					startActivity(intent);
					break;
				}
				// The bridge is replaced before the reload because a newly added JavaScript
				// interface becomes visible to the page only on its next load.
				case WHAT_DO_RECONNECT:
                {
                    // JS 브릿지 재등록 후 새로고침
					registerJsBridge();
					webView.reload();
					break;
				}
                case WHAT_DO_WIFI_CONFIG:
                {
                    // WIFI 설정 화면 열기
                    Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                    startActivity(intent);
                    break;
                }
				// Calls the page's setToken with the current field value. If Firebase has not
				// answered yet, the page receives an empty string.
				case WHAT_SEND_PUSH_TOKEN:
                {
                    // PUSH token 보내기
					webView.loadUrl("javascript:setToken('" + pushToken + "')");
					Log.i("MainActivity", "PUSH Android Token : " + (pushToken.length() > 0 ? "sent" : "empty"));
                    break;
                }
				// Sends two script calls in a row: the raw token, then the application's token
				// hash with the fixed flag 'L'.
				case WHAT_SEND_PUSH_VERIFY:
				{
					webView.loadUrl("javascript:ReceivePushToken('" + pushToken + "')");
					webView.loadUrl("javascript:ReceiveAndroidInfo('" + WeStoreApp.fcmTokenHash + "','L')");
					Log.i("MainActivity", "PUSH ReceiveAndroidInfo : " + WeStoreApp.fcmTokenHash);
					break;
				}
			}
		}
	};

	/**
	 * 리플렉션을 이용한 WebView 메서드 호출
	 *
	 * @param targetWebView 대상 웹뷰
	 * @param methodName 호출 메서드명
	 */
	private void invokeWebViewMethod(WebView targetWebView, String methodName)
	{
		// Looks up a public no-argument WebView method by name and calls it. Every reflection
		// failure is swallowed, so an unknown name is a no-op. pauseWebView, stopWebView and
		// onResume call it with "onPause", "onStop" and "onResume".
		try
		{
			WebView.class.getMethod(methodName).invoke(targetWebView);
		}
		catch(IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException
				| InvocationTargetException iex)
		{
			// do nothing
		}
	}

	/**
	 * 내부 메모리 및 외부 메모리 기본 패스 저장
	 */
	private void setupStoragePaths()
	{
		// Stays empty when there is no second storage volume, and is still saved under the SD card
		// key that way.
		String sdcardPath = "";
		// Entry 0 of getExternalFilesDirs is the app directory on the primary external volume,
		// which this code treats as internal storage.
		String internalPath = getApplicationContext().getExternalFilesDirs(null)[0].getPath();
		// Read before the editor writes, so a download path the user already chose is kept when an
		// SD card is present.
		String DownloadPath = getApplicationContext().getSharedPreferences("APPINFO", MODE_PRIVATE).getString(WeStoreApp.storagePathKey, "");
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("APPINFO", MODE_PRIVATE).edit();
		File[] storages = getApplicationContext().getExternalFilesDirs(null);
		// Entry 1 exists only when a second volume is mounted, and can be null while it is
		// unavailable.
		if(storages != null && storages.length >= 2 && storages[1] != null)
		{
			sdcardPath = storages[1].getAbsolutePath();
			// The SD card becomes the default download path only when no path has been stored yet.
			if(DownloadPath != null && DownloadPath.length() == 0) editor.putString(WeStoreApp.storagePathKey, sdcardPath);
		}
		else
		{
			// With no second volume the download path is always reset to internal storage. For
			// example, a path saved on a card that has since been removed is overwritten here.
			editor.putString(WeStoreApp.storagePathKey, internalPath);
		}
		editor.putString(WeStoreApp.internalStoragePathKey, internalPath);
		editor.putString(WeStoreApp.sdcardStoragePathKey, sdcardPath);
		WeStoreApp.internalPath = internalPath;

		Log.d("TEST30", "internalPath : " + internalPath);
		Log.d("TEST30", "SDCARD Path : " + sdcardPath);
		Log.d("TEST30", "CACHE Path : " + getApplicationContext().getExternalCacheDir().getPath());
		// apply writes asynchronously, but the in-memory preferences update at once, so reads made
		// right after this see the new paths.
		editor.apply();

		try
		{
			// Initialises the file store content. Any exception is ignored, so startup continues
			// without it.
			FileManager.create("Filestore", MainActivity.this.getApplicationContext()).initContent();
		}
		catch(Exception ex)
		{
			// do nothing
		}
	}

	/**
	 * URI 파라미터 파싱
	 *
	 * @param intentUriData Intent URI Data
	 * @return 파라미터 맵
	 */
	private Map<String, String> parseQueryParams(Uri intentUriData)
	{
		// Callers can check keys without a null test because a null URI gives an empty map.
		Map<String, String> query = new HashMap<String, String>();
		if(intentUriData == null) return query;
		// Runs over the whole URI string, not only its query, and values are kept undecoded. Keys
		// may contain only lowercase letters and underscores: "pageNo=2" is captured as key "o"
		// with value "2". A value may contain '=', so "c=ab=cd" gives c -> "ab=cd". For a repeated
		// key the last value wins.
		Pattern p = Pattern.compile("([a-z_]*)=([^&]*)");
		Matcher m = p.matcher(intentUriData.toString());
		while(m.find())
		{
			System.out.println(m.group());
			String sub = m.group();
			int idx = sub.indexOf("=");
			// Splits at the first '=' so the key matches the regex group. The value keeps any
			// later '=' characters.
			query.put(sub.substring(0, idx), sub.substring(idx + 1));
		}
		return query;
	}

	/**
	 * 컨텐츠 상세 화면 열기
	 *
	 * @param query 대상 파라미터
	 */
	private void openContentDetail(Map<String, String> query)
	{
		// With no contents_id the base page is loaded without an id.
		String contents_id = query.get("contents_id");
		String targetUrl = "https://m.filestore.example/mobile/contents_view.jsp";
		if(contents_id != null && contents_id.length() > 0)
		{
			targetUrl = "https://m.filestore.example/mobile/contents_view.jsp?id=" + contents_id;
		}
		// 단일 상세 화면인 경우
		String coo = query.get("c");
		// 로그인 되어 있지 않은 경우 c 파라미터를 통해 로그인 처리
		if(!hasLoginCookie() && coo != null && coo.length() > 0)
		{
			try
			{
				coo = URLEncoder.encode(coo, "UTF-8");
			}
			catch(UnsupportedEncodingException uee)
			{
				Log.e("MainActivity", Log.getStackTraceString(uee));
			}
			targetUrl = targetUrl + "&c=" + coo;
		}
		webView.loadUrl(targetUrl);
		Log.i("MainActivity", "DETAIL VIEW : " + targetUrl);
	}

	/**
	 * 메인 화면 열기
	 *
	 * @param query 대상 파라미터
	 */
	private void openMainView(Map<String, String> query)
	{
		// Does nothing but log when a login cookie exists. Otherwise it loads the index page with
		// the c value and saves the cookie jar as LAST_COOKIE.
		String logstr = "";
		if(!hasLoginCookie())
		{
			// Not null here, because both callers check containsKey("c") first and
			// parseQueryParams never stores null. It may still be an empty string.
			String coo = query.get("c");
			try
			{
				coo = URLEncoder.encode(coo, "UTF-8");
			}
			catch(UnsupportedEncodingException uee)
			{
				Log.e("MainActivity", Log.getStackTraceString(uee));
			}
			// Appended with '&', the same way homeUrl adds the token, so the index URL already
			// carries a query part.
			String targetUrl = WeStoreApp.httpsIndexUrl + "&c=" + coo;
			webView.loadUrl(targetUrl);
			// loadUrl only starts the load, so this saves the jar as it stood before the new page
			// answers. onPageFinished overwrites it once that page finishes.
			String cookie = CookieManager.getInstance().getCookie(WeStoreApp.httpsIndexUrl);
			SharedPreferences.Editor editor = getSharedPreferences("APPINFO", MODE_PRIVATE).edit();
			editor.putString("LAST_COOKIE", cookie);
			editor.apply();
			logstr = "MAIN VIEW : " + targetUrl;
		}
		else
		{
			logstr = "hasValidLoginInfoFromCookies = true";
		}
		Log.i("MainActivity", logstr);
	}

	/**
	 * 특정 페이지 열기
	 *
	 * @param query 대상 파라미터
	 */
	private void openTargetPage(Map<String, String> query)
	{
		// onNewIntent calls this only after containsKey("target"), so the builder never receives
		// null.
		StringBuilder tpageUrl = new StringBuilder(query.get("target"));
		// 확장자는 아래에서 붙인다
		if(tpageUrl.length() == 0) tpageUrl = new StringBuilder("mobile_list");
		// The target becomes the page name. The trailing '?' is followed directly by "&key=value"
		// pairs. For example, target=event_list and no=3 give
		// ".../event_list.jsp?&target=event_list&no=3", with the pairs in HashMap order.
		StringBuilder targetUrl = new StringBuilder("https://m.filestore.example/mobile/" + tpageUrl + ".jsp?");
		String coo = query.get("c");
		if(!hasLoginCookie() && coo != null && coo.length() > 0)
		{
			try
			{
				coo = URLEncoder.encode(coo, "UTF-8");
			}
			catch(UnsupportedEncodingException uee)
			{
				Log.e("MainActivity", Log.getStackTraceString(uee));
			}
			targetUrl.append("&c=");
			targetUrl.append(coo);
		}
		// Every key except c is copied with its raw value, including target itself and contents_id
		// if present.
		Set<String> keySet = query.keySet();
		for (String key:keySet)
		{
			if(key.compareTo("c") == 0) continue;
			targetUrl.append("&");
			targetUrl.append(key);
			targetUrl.append("=");
			targetUrl.append(query.get(key));
		}
		Log.i("MainActivity", "TARGET URL : " + targetUrl);
		webView.loadUrl(targetUrl.toString());
	}

	/**
	 * 브라우저의 로그인 쿠키 정보 존재 유무
	 *
	 * @return 쿠키 정보가 없을 경우 false
	 */
	private boolean hasLoginCookie()
	{
		// With no cookies for the index URL the user counts as logged out.
		String cookies = CookieManager.getInstance().getCookie(WeStoreApp.httpsIndexUrl);
		if(cookies == null)
		{
			return false;
		}
		boolean isCookielogin = false;
		// Splits a header such as "a=1; b=2". The optional "; " after each value is consumed so
		// the next key starts without a space.
		Pattern p = Pattern.compile("([^=]+)=([^;]*);?\\s?");
		Matcher m = p.matcher(cookies);
		while(m.find())
		{
			String key = m.group(1);
			String val = m.group(2);
			// coo_pwset counts as login in any letter case, even with an empty value. autoLoginKey
			// must match exactly and be non-empty, so "autoLoginKey=; x=1" still counts as logged
			// out.
			if((key != null &&
					"coo_pwset".compareToIgnoreCase(key) == 0)
					|| (key != null && key.compareTo("autoLoginKey") == 0 && val != null && val.length() > 0))
			{
				isCookielogin = true;
				break;
			}
		}
		return isCookielogin;
	}

	/**
	 * 생성된 PUSH TOKEN 설정
	 *
	 * @param s 토큰
	 */
	private void setPushToken(String s)
	{
		// Called by the Firebase token task registered in onCreate. The value is read later by the
		// bridge and the token message cases.
		pushToken = s;
		Log.i("Push", "TOKEN : " + (pushToken != null && pushToken.length() > 0 ? "received" : "empty"));
	}

	/**
	 * 서비스 URL 여부 판별
	 *
	 * @param uri 대상 URI
	 * @return 서비스 호스트의 http(s) URL 이면 true
	 */
	private boolean isServiceUrl(Uri uri)
	{
		// Only http and https URLs that have a host can count as service URLs. Hosts are compared
		// without regard to case.
		String scheme = uri.getScheme();
		String host = uri.getHost();
		// For example, an "intent:" or "market:" URI returns false here and is handed to another
		// app by openPushUrl.
		if(host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) return false;
		if("m.filestore.example".equalsIgnoreCase(host)) return true;
		// Also accepts the hosts of the configured index URLs. Each is checked only when it is
		// non-null, because Uri.parse(null) would throw.
		if(WeStoreApp.httpsIndexUrl != null && host.equalsIgnoreCase(Uri.parse(WeStoreApp.httpsIndexUrl).getHost())) return true;
		return WeStoreApp.httpIndexUrl != null && host.equalsIgnoreCase(Uri.parse(WeStoreApp.httpIndexUrl).getHost());
	}

	/**
	 * PUSH 로 전달된 URL 열기 (서비스 URL 은 웹뷰, 그 외는 외부 앱)
	 *
	 * @param etcURL 대상 URL
	 */
	private void openPushUrl(String etcURL)
	{
		// Service pages stay in this WebView so its cookies apply. Any other URL goes to whichever
		// app handles it, and if none does the failure is only logged.
		Uri uri = Uri.parse(etcURL);
		if(isServiceUrl(uri))
		{
			webView.loadUrl(etcURL);
			return;
		}
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch(ActivityNotFoundException e)
		{
			Log.e("MainActivity", Log.getStackTraceString(e));
		}
	}

	/**
	 * APK 파일 다운로드 (항상 고정된 업데이트 APK를 받는다)
	 */
	private void startApkDownload(String url, String userAgent, String contentDisposition, String mimeType, long fsize)
	{
		// The url, user agent, disposition, MIME type and size from the WebView are ignored. Every
		// download event enqueues the same fixed update package.
		Log.e("onDownloadStart", "" + url);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://m.filestore.example/mobile/module/Filestore_UP.apk"));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// Saved into the public Downloads directory under a fixed name, and a notification shows
		// while it downloads and when it completes.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Filestore_UP.apk");
		DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		// The id returned by enqueue is not kept, so this code neither tracks nor cancels the
		// download.
		dm.enqueue(request);
	}

	/**
	 * 로칼 파일 관리 화면 오픈
	 */
	private void openInventory()
	{
		// Goes through the handler, so it gives the same result as the page's MyBookshelf call and
		// the storage box URL scheme.
		handler.sendEmptyMessage(WHAT_DO_BOOKSHELF);
	}

	/**
	 * 애플리케이션을 완전히 종료
	 *
	 * @param dialog 대상 다이얼로그
	 * @param which 대상 버튼
	 */
	private void exitApp(DialogInterface dialog, int which)
	{
		// Closes only this activity. The dialog parameters are unused and exist only to fit the
		// click listener signature.
		finish();
	}

	/**
	 * 웹뷰 Pause
	 */
	private void pauseWebView()
	{
		// The per-view onPause goes through reflection. pauseTimers stops JavaScript timers and
		// layout for all WebViews in the process, and onResume undoes it with resumeTimers.
		invokeWebViewMethod(webView, "onPause");
		webView.pauseTimers();
	}

	/**
	 * 웹뷰 Stop
	 */
	private void stopWebView()
	{
		invokeWebViewMethod(webView, "onStop");
	}

	/**
	 * JS 인터페이스를 삭제
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void removeJsInterface()
	{
		// Removes the old bridge under the same name so that registerJsBridge always installs a
		// fresh WebBridge.
		webView.removeJavascriptInterface("Android");
	}

	/**
	 * 비디오 재생
	 *
	 * @param url 대상 URL
	 */
	public void playVideo(String url)
	{
        // Opens the stream in an external player with type video/mp4. The url, file name and title
        // are also passed as extras.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/mp4");
        // Records the page URL, not the video URL. TitleCrawler fetches this page to read the
        // content title.
        currentUrl = webView.getUrl();

        TitleLoader titleCrawler = new TitleCrawler();

		String[] tmpFileName = url.split("/");
		// Keeps the last path segment and drops the query. For example, ".../v/clip01.mp4?t=9&mp4"
		// gives "clip01.mp4".
		String filename = tmpFileName[tmpFileName.length - 1].split("\\?")[0];

        Log.d("variable", "(MainActivity) url: " + url + " /// filename:" + filename + " /// title:" + contentTitle);
        intent.putExtra("url", url);
        intent.putExtra("filename", filename);
        intent.putExtra("title", contentTitle);

        // 쿠키가 있으면 제목을 백그라운드에서 읽은 뒤 플레이어를 연다
        if(cookieSnapshot != null)
        {
			// The crawler thread fetches the title and starts the player itself. The "title" extra
			// set above is overwritten by then.
			titleCrawler.load(intent);
		}
		else
		{
			// With no cookie snapshot the player starts at once, using whatever title an earlier
			// crawl left, or null.
			startActivity(intent);
		}
	}

	/**
	 * JAVASCRIPT 인터페이스 자바 브릿지와 매핑
	 */
	public void registerJsBridge()
	{
		// Each call binds a new WebBridge to the activity's handler. onCreate, onResume, the
		// reconnect message and the refresh menu item all call it, and the last three reload or
		// navigate so the page can see the new object.
		removeJsInterface();
		WebBridge bridge = new WebBridge(handler);
		webView.addJavascriptInterface(bridge, "Android");
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only the storage box request code is handled. Other codes are logged and ignored.
		super.onActivityResult(requestCode, resultCode, intent);
		Log.i("MainActivity", "REQUEST_CODE : " + requestCode);
		Log.i("MainActivity", "RESULT_CODE : "  + resultCode);
		if(intent != null) Log.i("MainActivity", "INTENT : " + intent.getIntExtra("INTENT_DLNA_FINISH", -1));

		if(requestCode == REQUEST_CODE_INVENTORY)
        {
			if(intent != null)
            {
				Bundle extras = intent.getExtras();
				// "RETURN" names the site to open after returning from the storage box. Values are
				// compared without regard to case, and unknown values are ignored.
				String ret = extras.getString("RETURN");
                if(ret != null)
                {
                	if(ret.equalsIgnoreCase("GO_BOOK_SITE"))
					{
                		// Loading waits for onResume, which runs after this callback when the
                		// activity comes back to the front.
                		goBookSite = true;
					}
					else if(ret.equalsIgnoreCase("GO_MUSIC_SITE"))
					{
						// Loads the music list at once and also sets the flag, so onResume loads
						// it again.
						String goUrl = "https://m.filestore.example/mobile/mobile_list.jsp?list_type=list&search_stat=none&sect=07&s_sub=";
						webView.loadUrl(goUrl);
						goMusicSite = true;
					}
                }
            }
        }
	}

	// WifiP2pManager.ConnectionInfoListener
	// Connected
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo)
	{
		// Only reports the connection info. No connection state is kept.
		Log.i("MainActivity", "MIRACAST onConnectionInfoAvailable : " + wifiP2pInfo);
		if(showMiracastToasts)
		{
			Toast.makeText(getApplicationContext(), "MIRACAST onConnectionInfoAvailable : " + wifiP2pInfo, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	@SuppressLint({"NewApi","SetJavaScriptEnabled"})
	public void onCreate(Bundle savedInstanceState)
	{
		// Steps run in a fixed order. The WebView and bridge exist before the first load, the
		// cookie jar is restored, and then deep-link and push extras may start further loads. The
		// last loadUrl started decides which page ends up showing.
		super.onCreate(savedInstanceState);
		Log.i("Push", "onCreate");

		// Push 토큰을 생성을 수행
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(MainActivity.this, MainActivity.this::setPushToken);

		// 액션 바 없애기
		final ActionBar actionBar = getSupportActionBar();
		// The WebView layout takes the whole screen.
		if(null != actionBar) actionBar.hide();

		// 애플리케이션 클래스 인스턴스 생성 및 등록
		WeStoreApp app = (WeStoreApp)this.getApplication();

		// Reset before initialize so that a reload requested during startup is still seen by
		// onResume.
		WeStoreApp.reloadRequestCount = 0;
		app.initialize();

        // Turns off the transition animation for this activity.
        overridePendingTransition(0, 0);

        // 1. WebView
        webView = new CustomWebView(MainActivity.this);

		// 2. javascript 및 javaBridge 설정
		registerJsBridge();

		// Webview URL 로딩
		homeUrl = WeStoreApp.httpsIndexUrl;
		// The token is added with '&', so the index URL already carries a query part.
		if(WeStoreApp.fcmToken != null) homeUrl = homeUrl + "&token=" + WeStoreApp.fcmToken;

		Log.i("JUNETEST", "WEB URL : " + homeUrl);
		// After a configuration change or process restore, the saved back/forward state replaces
		// the home page load.
		if(savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(homeUrl);
		}
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Used only for pages that declare no charset.
		webView.getSettings().setDefaultTextEncodingName("EUC-KR");

		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		// HTTPS pages will not load HTTP subresources.
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		// 데이터 쿠키 Third 퍼티 쿠키를 허용할지 여부
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		// 새창 설정
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// With multiple windows off, links that target a new window open in this same WebView.
		webView.getSettings().setSupportMultipleWindows(false);

		// 3. URL Scheme 핸들링
		WebViewClient wvClient = new WebViewClient()
		{
			// Keeps the LAST_COOKIE preference matching the cookie jar. The branches are checked
			// in order and only the first match runs.
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// WebView에서 데이터 쿠키 생성 후 사본 생성(LAST_COOKIE)
				CookieManager.getInstance().flush();
				Log.d("cookieTest", "cookie flush");
				Log.d("cookieTest", "WEB_LOAD_URL : " + WeStoreApp.httpsIndexUrl);
				Log.d("cookieTest", "current WEB_LOAD_URL : " + url);
				// Any page under the index URL saves a non-empty cookie string.
				if(url.startsWith(WeStoreApp.httpsIndexUrl) || url.startsWith(WeStoreApp.httpIndexUrl))
				{
					String cookieStr = CookieManager.getInstance().getCookie(url);

					// An empty jar never overwrites a saved copy.
					if(cookieStr != null && !cookieStr.equals(""))
					{
						SharedPreferences.Editor editor = getSharedPreferences("APPINFO", MODE_PRIVATE).edit();
						editor.putString("LAST_COOKIE", cookieStr);
						editor.apply();
					}
				}
				else if(url.equals("https://m.filestore.example/mobile/mobile_list_app.jsp?logout=Y"))
				{
					// 쿠키 로그아웃 시 마지막 쿠키 삭제
					SharedPreferences.Editor editor = getSharedPreferences("APPINFO", MODE_PRIVATE).edit();
					editor.putString("LAST_COOKIE", "");
					editor.commit();
				}
				// 여기서 쿠키 백업 저장
				else if(url.contains("https://m.filestore.example/mobile/contents_view.jsp"))
				{
                    String cookieStr = CookieManager.getInstance().getCookie(url);
                    String lastCookie = getSharedPreferences("APPINFO", MODE_PRIVATE).getString("LAST_COOKIE", "");

					if((cookieStr!=null && lastCookie!=null) && !cookieStr.equals(lastCookie))
					{
						if ( !cookieStr.equals("") )
						{
							SharedPreferences.Editor editor = getSharedPreferences("APPINFO", MODE_PRIVATE).edit();
							editor.putString("LAST_COOKIE", cookieStr);
							editor.commit();
						}
					}
				}
				// 메인 페이지에서 사용자 아이디 반환
				else if(url.contains("/mobile/mobile_list"))
				{
					webView.evaluateJavascript("javascript:login_user", new ValueCallback<String>(){
						@Override
						public void onReceiveValue(String s){
							String returnUser = s;
							if(!returnUser.equals("null"))
							{
								Log.d("API", "LOGIN USER : " + returnUser);
								if(returnUser.length() > 0)
								{
									// The quoted JSON text, such as "\"user1\"", is stored
									// unchanged.
									ApiSession.setLoginUser(returnUser);
								}
							}
						}
					});
				}
			}

			// Returning true keeps the WebView from loading the URL. Only plain http(s) URLs
			// without the "&mp4" suffix are loaded normally.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// These three exact strings are commands from the page, and each becomes a handler
				// message.
				if("wedisk://STOREGEBOX".equals(url)) // 내 보관함 열기
				{
					handler.sendEmptyMessage(WHAT_DO_BOOKSHELF);
					return true;
				}
				if("wedisk://DOWNLOAD".equals(url)) // 내 다운로드 열기
				{
					handler.sendEmptyMessage(WHAT_DO_DOWNLOAD);
					return true;
				}
				if("wedisk://RELOAD".equals(url)) // Webview 재로딩
				{
					handler.sendEmptyMessage(WHAT_DO_RECONNECT);
					return true;
				}
				// Every non-http scheme is handled here and never loaded by the WebView, even when
				// no app can open it.
				if(!url.startsWith("http:") && !url.startsWith("https:"))
				{
					if(url.startsWith("intent:")) // intent 스킴 하이퍼링크 처리
                    {
						// Intent URLs without "#Intent;" are left to the WebView.
						int isFindEnd = url.indexOf("#Intent;");
						if(isFindEnd < 0) return false;

						int startPos = url.lastIndexOf("package=") + 8;
						int endPos = -1;
						if(url.indexOf(";end") < 0)
						{
							endPos = url.length();
						}
						else
						{
							endPos = url.indexOf(";end");
						}
						String appName = url.substring(startPos, endPos);

						String url2 = null;

						//if parm "scheme" exist
						if(url.contains("scheme="))
						{
							try
							{
								Intent in = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
								url2 = in.getDataString();
							}
							catch(URISyntaxException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							// Otherwise the text between "intent:" (7 characters) and "#Intent;"
							// is used, so the example would give "//scan/".
							url2 = url.substring(7, isFindEnd);
						}

                        try
                        {
							// Opens the data URI with a plain VIEW intent. The rest of the parsed
							// intent, such as its component, is not used.
							Intent itent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
							startActivity(itent);
						}
						catch(ActivityNotFoundException e)
						{
							// 앱이 없으면 마켓으로 이동
							Intent itent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appName));
							startActivity(itent);
						}
						return true;
					}
					else if(	url.startsWith("https://play.google.com/store/apps/details?id=") ||
							url.startsWith("market://details?id="))
					{
						// 마켓 앱으로 열기
						String app_id = Uri.parse(url).getQueryParameter("id");
						// With no id, nothing opens, but the URL is still consumed.
						if(app_id != null && ! app_id.equals(""))
						{
							try
							{
								Intent itent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + app_id));
								startActivity(itent);
							}
							catch(Exception ex)
							{
								Log.d("exception", "store exception : " + ex);
							}
						}
					}
					else
					{
						// Other schemes are offered to any app that can open them. On failure only
						// one scheme has a store fallback, and the rest are dropped.
						try
						{
							Intent itent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
							startActivity(itent);
						}
						catch(Exception et)
						{
							if(url.contains("droidxantivirusweb:"))
							{
								Intent itent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=net.nshc.droidxantivirus"));
								startActivity(itent);
							}
						}
					}
					return true;
				}
				// Video Player로 Play인 경우
				if(url.endsWith("&mp4"))
                {
					playVideo(url);
					return true;
				}

				return false;
            }
        };

		webView.setWebViewClient(wvClient);

        // The content view is the layout supplied by CustomWebView, not the WebView itself.
        setContentView(webView.getLayout());

        // 4. 쿠키 설정, 마지막 쿠키 복원
		CookieManager cookieManager = CookieManager.getInstance();
		// The restored pairs are written after the home load has started, and are read back by
		// hasLoginCookie and by later requests.
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);
		SharedPreferences prefs = getSharedPreferences("APPINFO", MODE_PRIVATE);
		String lastCookie = prefs.getString("LAST_COOKIE", "");
		if( lastCookie != null && !lastCookie.equals("") )
		{
			// Each "name=value" pair from the saved header is set on its own. For example, "a=1;
			// b=2" makes two setCookie calls on the index URL.
			for(String pair : lastCookie.split("; "))
				cookieManager.setCookie(WeStoreApp.httpsIndexUrl, pair);
		}

		// 5. APK 파일 다운로드 리스너 설정
		webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, fsize) -> startApkDownload(url, userAgent, contentDisposition, mimeType, fsize));

		// 6. Uri 로 부터 넘겨 받은 query 파라메터 확인
		Uri inputUri = getIntent().getData();
		// Deep-link query from the launching intent. It is empty when the intent has no data URI.
		Map<String, String> query = parseQueryParams(inputUri);

		// 7. 직접 컨텐츠 아이디에 따라 분기 처리
		if(query.containsKey("contents_id"))
		{
			// contents_id takes precedence over c. At launch a "target" key is not handled here;
			// only onNewIntent routes it.
			openContentDetail(query);
		}
		// c 파라미터인 경우(메인페이지) 처리
		else if(query.containsKey("c"))
		{
			openMainView(query);
		}
		// 8. 내부 및 외부 저장소에 대한 패스 설정
		setupStoragePaths();

		// 9. PUSH Message 처리
		Log.i("MainActivity", "onCreate");
		// The push extras are checked one by one, and each present one starts its own load. If
		// several are present, the last load started is the one shown.
		String contID = getIntent().getStringExtra("cont_id");
		if(contID != null && contID.length() > 0)
		{
			Log.d("FCMTEST", "GET PUSH cont_id exist : " + contID);
			String contURL = "https://m.filestore.example/mobile/contents_view.jsp?id="+contID;
			webView.loadUrl(contURL);
		}
		String eventPage = getIntent().getStringExtra("event_page");
		if(eventPage != null && eventPage.length() > 0)
		{
			Log.d("FCMTEST", "GET PUSH event_page exist : " + eventPage);
			// event_page is a path relative to the service's mobile directory.
			String URL = "https://m.filestore.example/mobile/" + eventPage;
			webView.loadUrl(URL);
		}
		else
		{
			Log.d("FCMTEST", "GET PUSH event_page not exist : " + eventPage);
		}
		String etcURL = getIntent().getStringExtra("etc");
		if(etcURL != null && etcURL.length() > 0)
		{
			Log.d("FCMTEST", "GET PUSH etc exist : " + etcURL);
			// etc can be any URL. openPushUrl decides whether it stays in the WebView.
			openPushUrl(etcURL);
		}
		else {
			Log.d("FCMTEST", "GET PUSH etc not exist : " + etcURL);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 1 to 3 must match the cases in onOptionsItemSelected.
		menu.add(0, 1, 0, "보관함").setIcon(R.drawable.mybook);
		menu.add(0, 2, 0, "새로고침").setIcon(R.drawable.refresh);
		menu.add(0, 3, 0, "종료").setIcon(R.drawable.exit);
		return true;
	}

	@Override
	protected void onDestroy()
	{

		// Clears the disk cache (true), history, SSL choices and all web storage origins before
		// destroying the WebView. All exceptions are swallowed.
		try
		{
			webView.loadUrl("about:blank");
			webView.clearAnimation();

			webView.clearCache(true);
			webView.clearHistory();
			webView.clearSslPreferences();

			webView.removeAllViews();
			webView.destroyDrawingCache();

			webView.clearFocus();
			webView.stopLoading();

			webView.setWebChromeClient(null);
			WebStorage.getInstance().deleteAllData();
			// The WebView is detached from its parent before destroy, as WebView requires.
			if(null != webView)
			{
				ViewGroup vg = (ViewGroup)(webView.getParent());
				if(null != vg)
				{
					vg.removeView(webView);
				}

				webView.removeAllViews();
				webView.destroy();
			}
			super.onDestroy();
		}
		catch(Exception ex)
		{
			// do nothing
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first leaves fullscreen video. On list pages it asks for a second press. Elsewhere
		// it moves back in history or loads the home page.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(webView.isFullscreen())
			{
				webView.exitFullscreen();
				return true;
			}

			try
			{
				// Before any page has loaded, getUrl returns null and new URL throws
				// MalformedURLException. This returns false, so the system's default back action
				// applies.
				URL url = new URL(webView.getUrl());

				// URL.getFile includes the query, so a list page matches only without a query. For
				// example, "/mobile/mobile_list.jsp?sect=07" does not match here.
				String filename =  url.getFile();
				String queryString = url.getQuery();
				// indexOf > 0 requires "&first=Y" to appear after another parameter.
				// "?a=1&first=Y" matches, but "?first=Y" does not.
				if(queryString == null) queryString = "";

				// 현재 뷰가 메인리스트 페이지인 경우
				if(filename.equalsIgnoreCase("/mobile/mobile_list.jsp")
						|| filename.equalsIgnoreCase("/mobile/mobile_list_app.jsp")
						|| queryString.indexOf("&first=Y") > 0)
				{
					if(backPressedOnce == false)
					{
						Toast.makeText(this, R.string.backkey_exitmsg, Toast.LENGTH_SHORT).show();
						backPressedOnce = true;
						// After 3000 ms the handler clears the flag, and the next press shows the
						// toast again.
						Message delayMsg = Message.obtain(handler, WHAT_RESET_BACK_PRESS);
						handler.sendMessageDelayed(delayMsg, BACKKEY_DELAYTIME);
					}
					else
					{
						finish();
					}
				}
				else
				{
					if(webView.canGoBack())
					{
						webView.goBack();
					}
					// WebView를 백버튼으로 다 지워도 앱 스스로 종료되지 않게 한다.
					else
					{
						// Loading the home page when there is no history keeps the activity open
						// instead of ending it.
						webView.loadUrl(homeUrl);
						Log.i("MainActivity", "can't go back : " + homeUrl);
					}
				}
				// should return true to say to Android "I've handled the event".
				return true;
			}
			catch(MalformedURLException mue)
			{
				//do nothing
			}
			catch(NullPointerException npe)
			{
				//do nothing
			}

		}
		return false;
	}

	// 애플리케이션 동작 중 전달된 새 인텐트 처리
	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent makes later getIntent calls return this intent instead of the launch intent.
		super.onNewIntent(intent);
		setIntent(intent);
		Log.i("MainActivity", "onNewIntent");

		Uri inputUri = getIntent().getData();
		Log.i("MainActivity", "UriData : " + inputUri);

		Map<String, String> query = parseQueryParams(inputUri);
		for (String key:query.keySet())
		{
			Log.i("MainActivity", "MAP : " + key + " / " + query.get(key));
		}

		// Same routing as onCreate, with a third route: target pages are also handled here.
		if(query.containsKey("contents_id"))
		{
			openContentDetail(query);
		}
		else if(query.containsKey("c"))
		{
			openMainView(query);
		}
		else if(query.containsKey("target"))
		{
			openTargetPage(query);
		}

		// Push extras are read from the new intent and handled as in onCreate.
		String contID = intent.getStringExtra("cont_id");
		if(contID != null && contID.length() > 0)
		{
			Log.d("FCMTEST", "GET PUSH cont_id exist : " + contID);
			String contURL = "https://m.filestore.example/mobile/contents_view.jsp?id="+contID;
			webView.loadUrl(contURL);
		}
		String eventPage = intent.getStringExtra("event_page");
		if(eventPage != null && eventPage.length() > 0)
		{
			Log.d("FCMTEST", "GET PUSH event_page exist : " + eventPage);
			String URL = "https://m.filestore.example/mobile/" + eventPage;
			webView.loadUrl(URL);
		}
		else
		{
			Log.d("FCMTEST", "GET PUSH event_page not exist : " + eventPage);
		}
		String etcURL = intent.getStringExtra("etc");
		if(etcURL != null && etcURL.length() > 0)
		{
			Log.d("FCMTEST", "GET PUSH etc exist : " + etcURL);
			openPushUrl(etcURL);
		}
		else {
			Log.d("FCMTEST", "GET PUSH etc not exist : " + etcURL);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {

		case 1:
			// Posting openInventory sends one more handler message, so the screen opens two
			// main-loop turns later. After break this branch returns false.
			handler.post(() -> openInventory());
			break;
		case 2:
			// Re-registers the bridge before the reload so the reloaded page sees the new object.
			registerJsBridge();
			webView.reload();
			return true;
		case 3:
			// exitApp runs only when the confirm button is pressed. Cancel just dismisses the
			// dialog.
			new AlertDialog.Builder(MainActivity.this)
				.setTitle("종료하시겠습니까?")
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel)
				.setPositiveButton("확인", (d, w) -> exitApp(d, w))
				.setNegativeButton("취소", null)
	        	.show();

			return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// onPause already runs on the UI thread, so this runs pauseWebView at once.
		MainActivity.this.runOnUiThread(()-> pauseWebView());

		if(null != receiver)
		{
			unregisterReceiver(receiver);
		}
	}

	// 주변 장치 검색 callback
	// WifiP2pManager.PeerListListener
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers)
	{
		// Builds a debug string of device types, used only in the toast. It stops after the first
		// type that does not start with "10". Types "10-a", "7-b", "10-c" give ", 10-a, 7-b".
		StringBuilder devMessageString = new StringBuilder();
		if(peers != null)
		{
			// Iterates over a copy of the device list.
			Iterator<WifiP2pDevice> it = new ArrayList<WifiP2pDevice>(peers.getDeviceList()).iterator();
			while(it.hasNext())
			{
				WifiP2pDevice wfd = it.next();
				devMessageString.append(", ");
				devMessageString.append(wfd.primaryDeviceType);
				// "10" 으로 시작하지 않는 장치를 만나면 중단
				if(!wfd.primaryDeviceType.startsWith("10")) break;
			}
		}
		Log.i("MainActivity", "MIRACAST onPeersAvailable");
		if(showMiracastToasts)
		{
			Toast.makeText(getApplicationContext(), "MIRACAST onPeersAvailable : " + devMessageString, Toast.LENGTH_SHORT).show();
		}

		// The full peer list is broadcast, not the truncated one used in the toast string.
		peerDevices.clear();
		if(peers != null) peerDevices.addAll(peers.getDeviceList());
		// Other components receive the peers as a parcelable list under the "MIRACAST" extra.
		Intent castIntent = new Intent("com.WeStoreQC.caster.result.SEND_BROAD_CAST");
		castIntent.putParcelableArrayListExtra("MIRACAST", peerDevices);
		this.sendBroadcast(castIntent);
	}

	//resume시 웹뷰를 복원
	@Override
	protected void onResume()
	{
		// Runs on every return to the front and resumes the WebView that onPause stopped.
		super.onResume();

		// 새로고침 요청이 있는 경우 reload
		if(WeStoreApp.reloadRequestCount > 0)
		{
			// A reload counter above 0 means a reload was requested while the activity was away.
			// One reload serves every request, and the counter then resets.
			webView.reload();
			WeStoreApp.reloadRequestCount = 0;
		}

		// Undoes pauseWebView. resumeTimers restarts timers for all WebViews in the process.
		invokeWebViewMethod(webView, "onResume");
		webView.resumeTimers();

		// 서재에서 돌아오는 경우 처리
		if(goBookSite)
		{
			String goUrl = "https://m.filestore.example/mobile/mobile_list.jsp?list_type=list&search_stat=none&sect=08&s_sub=01";
			webView.loadUrl(goUrl);
			goBookSite = false;
		}
		else if(goMusicSite)
		{
			String goUrl = "https://m.filestore.example/mobile/mobile_list.jsp?list_type=list&search_stat=none&sect=07&s_sub=";
			webView.loadUrl(goUrl);
			goMusicSite = false;
		}

		// JavaScript 인터페이스 재등록
		registerJsBridge();
		// The current jar becomes cookieSnapshot. Only whether each cookie source exists is
		// logged, never its value.
		String cookieStr = CookieManager.getInstance().getCookie(WeStoreApp.httpsIndexUrl);
		Log.i("MainActivity", "onResume.COOKIE.CURRENT : " + (cookieStr != null ? "exists" : "null"));
		String lastCookie = getSharedPreferences("APPINFO", MODE_PRIVATE).getString("LAST_COOKIE", "");
		Log.i("MainActivity", "onResume.COOKIE.LAST : " + (lastCookie != null && lastCookie.length() > 0 ? "exists" : "empty"));
		cookieSnapshot = cookieStr;
		// Registers the receiver only when a filter has been set. onPause unregisters it.
		if(receiverFilter != null) registerReceiver(receiver, receiverFilter);
	}

	//pause시 webview 상태 저장
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the WebView back/forward state so onCreate can restore it instead of loading home.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public void onStop()
	{
		// Runs stopWebView right away, since onStop is already on the UI thread.
		super.onStop();
		MainActivity.this.runOnUiThread(()-> stopWebView());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// In fullscreen all options items are hidden, and they are shown again when fullscreen
		// ends.
		if(webView.isFullscreen())
		{
			for(int inx=0;inx < menu.size();inx++)
			{
				menu.getItem(inx).setVisible(false);
			}

		}
		else
		{
			for(int inx=0;inx < menu.size();inx++)
			{
				menu.getItem(inx).setVisible(true);
			}
		}
		return true;
	}

	class WebBridge
	{
		/**
		 * This is the activity's main-looper handler, passed in by registerJsBridge.
		 */
		private final Handler handler;
		WebBridge(Handler handler)
		{
			this.handler = handler;
		}

		/**
		 * Activity에 메시지로 Token 정보를 전달한다.
		 */
		private void sendTokenMessage()
		{
			// msg.obj carries the token, but the handler case reads the pushToken field directly.
			Message msg = Message.obtain(handler, WHAT_SEND_PUSH_TOKEN);
			msg.obj = pushToken;
			handler.sendMessage(msg);
		}
		/**
		 * Activity에 메시지로 답장한다.
		 */
		private void sendVerifyMessage()
		{
			handler.sendEmptyMessage(WHAT_SEND_PUSH_VERIFY);
		}

		/**
		 * 다운로드 서비스가 준비될 때까지 기다린 후 다운로드를 등록한다.
		 */
		private void waitAndQueueContentDownload(String contentType, long contentID, String folderName, String fileIndex, String fileName, long fileSize, String emergency_1, String emergency_2)
		{
			// Runs on its own thread. It polls every 2 ms until the application's download binder
			// exists, then starts the download on the UI thread. Folder names over 50 characters
			// are cut to 49, and file names over 128 are cut to 127. A 60-character folder name
			// keeps its first 49 characters, and a 50-character one is unchanged.
			try
			{
				while(WeStoreApp.mDownloadBinder == null)
				{
					Thread.sleep(2L);
				}
				MainActivity.this.runOnUiThread(() -> {
					try
					{
						// The content id is passed as text and the episode id is passed as "".
						WeStoreApp.mDownloadBinder.startDownload(contentType, "" + contentID, "", (folderName.length() > 50) ? folderName.substring(0, 49) : folderName, fileIndex, (fileName.length() > 128) ? fileName.substring(0, 127) : fileName, fileSize, emergency_1, emergency_2);
					}
					catch(Exception ex)
					{
						// do nothing
					}
				});
			}
			catch(NullPointerException npe)
			{
				Log.e("MainActivity", "NullPointerException ");
			}
			catch(Exception ex)
			{
				// do nothing
			}
		}

		/**
		 * 다운로드 서비스가 준비될 때까지 기다린 후 비디오 다운로드를 등록한다.
		 */
		private void waitAndQueueVideoDownload(String contentType, long contentID, long episodeID, String folderName, String fileIndex, String fileName, long fileSize, String emergency_1, String emergency_2)
		{
			// Same as waitAndQueueContentDownload, but the episode id is passed as text as well.
			try
			{
				while(WeStoreApp.mDownloadBinder == null)
				{
					Thread.sleep(2L);
				}
				MainActivity.this.runOnUiThread(() -> {
					try
					{
						WeStoreApp.mDownloadBinder.startDownload(contentType, Long.toString(contentID), Long.toString(episodeID), (folderName.length() > 50) ? folderName.substring(0, 49) : folderName, fileIndex, (fileName.length() > 128) ? fileName.substring(0, 127) : fileName, fileSize, emergency_1, emergency_2);
					}
					catch(Exception ex)
					{
						// do nothing
					}
				});
			}
			catch(NullPointerException npe)
			{
				Log.e("MainActivity", "NullPointerException ");
			}
			catch(Exception ex)
			{
				// do nothing
			}
		}

		/**
		 * 컨텐츠 다운로드 정보
		 */
		@JavascriptInterface
		public void DownloadContentInfo(String contentType, long contentID, String folderName, String fileIndex, String fileName, long fileSize, String emergency_1, String emergency_2)
		{
			// 파일 사이즈에 500메가를 더한 여유 공간이 필요하다.
			long diskCapacity = 500000000L + fileSize;
			// The required space is the file size plus 500,000,000 bytes. A 1,200,000,000-byte
			// file needs 1,700,000,000 bytes free, shown in GB in the error toast.
			String i18size = FileUtils.formatSize(diskCapacity, "GB");

			Log.i("MainActivity", "contentType = " + contentType);
			Log.i("MainActivity", "contentID = "   + contentID);
			Log.i("MainActivity", "folderName = "  + folderName);
			Log.i("MainActivity", "fileIndex = "   + fileIndex);
			Log.i("MainActivity", "fileName = "    + fileName);
			Log.i("MainActivity", "fileSize = "    + fileSize);
			Log.i("MainActivity", "emergency_1 = " + emergency_1);
			Log.i("MainActivity", "emergency_2 = " + emergency_2);

			// If free space is less than the required figure, the request is refused with a toast
			// and nothing is queued.
			long currentCapacity = FileUtils.getStorageFreeSpace(getApplicationContext());
			if(currentCapacity < diskCapacity)
			{
				String errMsg = "파일의 용량크기로 인해 파일을 \n내려받을 수 없습니다. \n" + i18size + "의 디스크 여유공간이 필요합니다.";
				Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_LONG).show();
				return;
			}

			// 다운로드 서비스가 아직 없으면 별도 스레드에서 대기 후 등록한다.
			if (WeStoreApp.mDownloadBinder == null)
			{
				// Without a binder, a new thread waits for it and queues the download, so this
				// bridge call returns at once.
				Thread thWed = new Thread(() -> waitAndQueueContentDownload(contentType, contentID, folderName, fileIndex, fileName, fileSize, emergency_1, emergency_2));
				// Not a daemon thread, so a pending wait does not stop the process from ending.
				thWed.setDaemon(false);
				thWed.start();
			}
			else
			{
				try
				{
					// With a binder present, the bridge thread waits 500 ms before queueing.
					Thread.sleep(500);
				}
				catch(InterruptedException iex)
				{
					iex.printStackTrace();
				}

				// The truncation limits match those in waitAndQueueContentDownload.
				WeStoreApp.mDownloadBinder.startDownload(contentType, Long.toString(contentID), "", (folderName.length() > 50) ? folderName.substring(0, 49) : folderName, fileIndex, (fileName.length() > 128) ? fileName.substring(0, 127) : fileName, fileSize, emergency_1, emergency_2);
			}
		}

		/**
		 * 비디오 컨텐츠 다운로드 정보
		 */
		@JavascriptInterface
		public void DownloadVideoContentInfo(String contentType, long contentID, long episodeID, String folderName, String fileIndex, String fileName, long fileSize, String emergency_1, String emergency_2)
		{
			// 파일 사이즈에 500메가를 더한 여유 공간이 필요하다.
			long diskCapacity = 500000000L + fileSize;
			// Same space rule as DownloadContentInfo. Here the storage paths are recomputed first,
			// so the free-space check uses current volumes.
			String i18size = FileUtils.formatSize(diskCapacity, "GB");

			Log.i("MainActivity", "contentType = " + contentType);
			Log.i("MainActivity", "contentID = "   + contentID);
			Log.i("MainActivity", "folderName = "  + folderName);
			Log.i("MainActivity", "fileIndex = "   + fileIndex);
			Log.i("MainActivity", "fileName = "    + fileName);
			Log.i("MainActivity", "fileSize = "    + fileSize);
			Log.i("MainActivity", "emergency_1 = " + emergency_1);
			Log.i("MainActivity", "emergency_2 = " + emergency_2);

			FileUtils.initStoragePaths(getApplicationContext());
			long currentCapacity = FileUtils.getStorageFreeSpace(getApplicationContext());
			if(currentCapacity < diskCapacity)
			{
				String errMsg = "파일의 용량크기로 인해 파일을 \n내려받을 수 없습니다. \n" + i18size + "의 디스크 여유공간이 필요합니다.";
				Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_LONG).show();
				return;
			}

			// 다운로드 서비스가 아직 없으면 별도 스레드에서 대기 후 등록한다.
			if (WeStoreApp.mDownloadBinder == null)
			{
				// Waits for the binder off the bridge thread, as the content download does.
				Thread thMuc = new Thread(() -> waitAndQueueVideoDownload(contentType, contentID, episodeID, folderName, fileIndex, fileName, fileSize, emergency_1, emergency_2));
				thMuc.setDaemon(false);
				thMuc.start();
			} else {
				try
				{
					// The video path waits 800 ms instead of 500 before queueing.
					Thread.sleep(800);
				}
				catch(InterruptedException iex)
				{
					iex.printStackTrace();
				}

				WeStoreApp.mDownloadBinder.startDownload(contentType, Long.toString(contentID), Long.toString(episodeID), (folderName.length() > 50) ? folderName.substring(0, 49) : folderName, fileIndex, (fileName.length() > 128) ? fileName.substring(0, 127) : fileName, fileSize, emergency_1, emergency_2);
			}
		}

		/**
		 * 외부로의 링크를 핸들링한다.
		 *
		 * @param needMarket 링크 URL
		 */
		@JavascriptInterface
		public void MarketLink(String needMarket)
		{
			// 외부 링크
			handler.post(() -> sendMarketMessage(needMarket));
		}

		/**
		 * Puts the link on the handler as WHAT_DO_MARKET_LINK. The link is opened on the UI
		 * thread.
		 */
		private void sendMarketMessage(String needMarket)
		{
			Message msg = Message.obtain(handler, WHAT_DO_MARKET_LINK);
			msg.obj = needMarket;
			handler.sendMessage(msg);
		}

		/**
		 * 내 서재 열기
		 */
		@JavascriptInterface
		public void MyBookshelf()
		{
			// Posting a runnable that sends a message means the screen opens two main-loop turns
			// after the page call.
			handler.post(() -> sendBookshelfMessage());
		}

		/**
		 * 내 다운로드 열기
		 */
		@JavascriptInterface
		public void MyDownload()
		{
			handler.post(() -> sendDownloadMessage());
		}

		/**
		 * OHC 프리캐시 충전하기 출력
		 *
		 * @param strType 타입
		 */
		@JavascriptInterface
		public void OHCFreeChargeCall(String strType)
		{
			handler.post(() -> sendOhcChargeMessage(strType));
		}

		/**
		 * OW멤버십 할인 출력
		 *
		 * @param strType 멤버쉽 타입
		 */
		@JavascriptInterface
		public void OWFreeChargeCall(String strType)
		{
			// OW Membership
			handler.post(() -> sendOwChargeMessage(strType));
		}

		/**
		 * 개별 업데이트 설치하기
		 *
		 * @param updateURL APK 업데이트 URL
		 */
		@JavascriptInterface
		public void UpdateInstall(String updateURL)
		{
			// The update base URL comes from the "filestore.updateServer" system property, falling
			// back to the fixed service host, with "/mobile/" appended. The page supplies the
			// package path.
			AppUpdater updater = new AppUpdater(MainActivity.this, System.getProperty("filestore.updateServer", "https://m.filestore.example") + "/mobile/", updateURL, "Filestore");
			updater.showUpdateDialog();
		}

		/**
		 * 외부 웹 URL
		 *
		 * @param strURL 대상 URL
		 */
		@JavascriptInterface
		public void WebUrlLink(String strURL)
		{
			handler.post(() -> sendWebUrlMessage(strURL));
		}

		/**
		 * WIFI 설정 열기
		 */
		@JavascriptInterface
		public void WifyConfigCall()
		{
			// Wifi Config
			handler.post(() -> sendWifiConfigMessage());
		}

		/**
		 * 단말 고유 번호 받아오기
		 *
		 * @return 고유 번호 스트링
		 */
		@JavascriptInterface
		public String GetUniqueNumber()
		{
			// Returns the same id that the charge screen receives as "uId".
			return WeStoreApp.getUidOfPhone();
		}

		/**
		 * 앱 버전 받아오기
		 *
		 * @return 버전 숫자
		 */
		@JavascriptInterface
		public int GetAppVersionName()
		{
			// The version string must be a plain integer such as "57". A value such as "1.2" makes
			// parseInt throw NumberFormatException.
			return Integer.parseInt(WeStoreApp.getAppVersion());
		}

		/**
		 * Android OS 버전 받아오기
		 *
		 * @return SDK 버전
		 */
		@JavascriptInterface
		public int GetAndroidOsVer()
		{
			// Lets the page adapt to the platform API level.
			return Build.VERSION.SDK_INT;
		}

		/**
		 * 단말 모델명 받아오기
		 *
		 * @return 모델명
		 */
		@JavascriptInterface
		public String GetUniqueModel()
		{
			return Build.MODEL;
		}

		/**
		 * 다운로드 함수
		 *
		 * @return true
		 */
		@JavascriptInterface
		public boolean IsDownMethod()
		{
			// Always true, so the page can tell this shell apart from a plain browser.
			return true;
		}

		/**
		 * 다운로드 버전 판별
		 *
		 * @return true
		 */
		@JavascriptInterface
		public boolean IsDownloadVersion()
		{
			return true;
		}

		/**
		 * PUSH 토큰 및 단말 정보 전달 요청
		 */
		@JavascriptInterface
		public void verifyAndroid()
		{
			// Asks the activity to inject the token and the token hash into the page.
			handler.post(() -> sendVerifyMessage());
		}

		/**
		 * 저장된 푸시 키 초기화
		 */
		@JavascriptInterface
		public void SetResetPushKey()
		{
			// Clears the two stored keys in the "NotificationEnv" preferences to empty strings
			// rather than removing them.
			SharedPreferences.Editor editor = getSharedPreferences("NotificationEnv", MODE_PRIVATE).edit();
			editor.putString("GCM_ID", "");
			editor.putString("GCM_SUCCESS", "");
			editor.apply();
		}

		/**
		 * 웹뷰 캐시와 히스토리 삭제
		 *
		 * @return 웹뷰가 있으면 OK, 없으면 ERROR
		 */
		@JavascriptInterface
		public String clearCache()
		{
			// Clearing is posted to the WebView's thread, so "OK" is returned before the cache and
			// history are actually cleared.
			if(webView != null)
			{
				webView.post(new Runnable()
				{
					@Override
					public void run()
					{
						webView.clearCache(true);
						webView.clearHistory();
					}
				});
				return "OK";
			}
			else
			{
				return "ERROR";
			}
		}

		/**
		 * 스토어의 앱 페이지 열기
		 */
		@JavascriptInterface
		public void gotoStore()
		{

			// Opens this app's own store page by package name.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(intent);
		}

		/**
		 * Push 토픽 구독
		 *
		 * @param subTopic 주제
		 */
		@JavascriptInterface
		public void subscribeEvent(final String subTopic)
		{
			// FCM Topic Subscribe
			FirebaseMessaging.getInstance().subscribeToTopic(subTopic)
				.addOnCompleteListener(new OnCompleteListener<Void>()
				{
					@Override
					public void onComplete(Task<Void> task)
					{
						String msg = "Firebase Subscribe Event Success : " + subTopic;
						Log.d("FCMTEST", msg);
					}
				});
		}

		/**
		 * 웹에서 미디어 라우트 버튼 클릭
		 */
		@JavascriptInterface
		public void clickMediaRoute()
		{
			// Sends WHAT_DO_MEDIA_ROUTE to the handler, which switches on the message code.
			Log.i("MainActivity", "clickMediaRoute From Web");
			handler.post(() -> sendMediaRouteMessage());
		}

		/**
		 * PUSH 토큰 반환 및 웹으로 전달 요청
		 *
		 * @return 토큰
		 */
		@JavascriptInterface
		public String getToken()
		{
			// Returns the current token at once and also asks the activity to push it into the
			// page through setToken.
			handler.post(() -> sendTokenMessage());
			return pushToken;
		}

		/**
		 * The membership type travels in msg.obj and is read by the handler case for
		 * WHAT_DO_CHARGE_OW.
		 */
		private void sendOwChargeMessage(String strType)
		{
			Message msg = Message.obtain(handler, WHAT_DO_CHARGE_OW);
			msg.obj = strType;
			handler.sendMessage(msg);
		}

		private void sendBookshelfMessage()
		{
			handler.sendEmptyMessage(WHAT_DO_BOOKSHELF);
		}

		private void sendDownloadMessage()
		{
			handler.sendEmptyMessage(WHAT_DO_DOWNLOAD);
		}

		private void sendMediaRouteMessage()
		{
			Message msg = Message.obtain(handler, WHAT_DO_MEDIA_ROUTE);
			handler.sendMessage(msg);
		}

		private void sendOhcChargeMessage(String strType)
		{
			// The charge type travels in msg.obj and becomes the "etc2" extra of the charge
			// screen.
			Message msg = Message.obtain(handler, WHAT_DO_CHARGE_OHC);
			msg.obj = strType;
			handler.sendMessage(msg);
		}

		/**
		 * 외부 웹 URL 메시지 전송
		 *
		 * @param strURL 대상 URL
		 */
		private void sendWebUrlMessage(String strURL)
		{
			// The URL travels in msg.obj and is opened with a plain VIEW intent on the UI thread.
			Message msg = Message.obtain(handler, WHAT_WEB_URL_LINK);
			msg.obj = strURL;
			handler.sendMessage(msg);
		}

		private void sendWifiConfigMessage()
		{
			handler.sendEmptyMessage(WHAT_DO_WIFI_CONFIG);
		}
	}

	// threading-out the crawling task
	private interface TitleLoader
	{
		/**
		 * Takes the ready player intent. The implementation decides when to start it.
		 */
		void load(Intent intent);
	}
	/**
	 * Fetches the current page with the cookie snapshot on a background thread, reads the content
	 * title, and then starts the player on the UI thread.
	 */
	private class TitleCrawler implements TitleLoader
	{
		@Override
		public void load(Intent intent)
		{
			// A new thread per video, so a slow fetch never blocks the UI.
			Thread crawlThread = new Thread()
			{
				public void run()
				{
					try
					{
						Map<String, String> cookies = new HashMap<String, String>();
						// Turns the snapshot header into a map. Splitting each pair once at its
						// first '=' keeps '=' in values, so "sid=ab; v=x=y" gives sid -> "ab" and
						// v -> "x=y". A pair with no '=' gets an empty value.
						for(int i = 0; i < cookieSnapshot.split("; ").length; i++)
						{
							String[] pair = cookieSnapshot.split("; ")[i].split("=", 2);
							cookies.put(pair[0], pair.length > 1 ? pair[1] : "");
						}

						// Fetches the page again outside the WebView, sending only the snapshot
						// cookies.
						pageDocument = Jsoup.connect(currentUrl)
								.cookies(cookies)
								.get();
						// Takes the text of the first paragraph in #contents_ttl. It is an empty
						// string when that element is missing.
						contentTitle = pageDocument.select("#contents_ttl > p:nth-child(1)").text();

						Log.d("crawl", "title : " + contentTitle);

					}
					catch(IOException iox)
					{
						iox.printStackTrace();
					}
					// Runs even after an IOException, so the player still starts with the title
					// left from an earlier crawl.
					intent.putExtra("title", contentTitle);
					// startActivity is posted back to the UI thread, since this runs on the crawl
					// thread.
					runOnUiThread(() -> startActivity(intent));
				}
			};
			crawlThread.start();
		}
	}
}
