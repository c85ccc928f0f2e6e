/*
 * Hosts a four-page storage screen: a ViewPager shows the videos, bookshelf, music and download
 * fragments under a top bar and a two-level tab bar that initViews builds into topFrame and
 * subFrame. Tab clicks and onResume's VIEW_ID extra move the pager, and pageChangeListener
 * recolours the tabs to match the page. The sort choice lives in the app-private preference
 * ORDER_OPTION: initViews decodes it, and saveSortOrder writes it and refreshes three of the
 * fragments. Select mode is started through storageMenuClickListener, and message 0 on uiHandler
 * rebuilds the normal bars afterwards. A self-rescheduling runnable keeps the storage size labels
 * current, and title clicks lead to MainActivity once a network is available.
 */
package com.DradeLio.storagebox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Method;

import util.NetworkUtil;
import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.playlist.PlaylistActivity;
import com.DradeLio.webBrowser.MainActivity;

import app.download.ui.BookshelfFragment;
import app.download.ui.DownloadFragment;
import app.download.ui.FileItem;
import app.download.ui.FileManager;
import app.download.ui.FileUtils;
import app.download.ui.MusicFragment;
import app.download.ui.VideoListFragment;

public class InventoryActivity extends FragmentActivity {

	/**
	 * The four fragments are static, so every instance of this activity shares them. Page 0 is
	 * VideoListFragment, 1 BookshelfFragment, 2 MusicFragment, 3
	 * DownloadFragment. onCreate hands no saved state to the framework, so a recreated activity
	 * shows these objects and not restored copies of them.
	 */
	@SuppressLint("StaticFieldLeak")
	private static VideoListFragment videoListFragment = new VideoListFragment(); // 받은파일 프레그먼트
	@SuppressLint("StaticFieldLeak")
	private static BookshelfFragment bookshelfFragment = new BookshelfFragment(); // 만화 프레그먼트
	@SuppressLint("StaticFieldLeak")
	private static MusicFragment musicFragment = new MusicFragment(); // 음악 프레그먼트
	@SuppressLint("StaticFieldLeak")
	private static DownloadFragment downloadFragment = new DownloadFragment(); // 다운로드 프레그먼트
	private ViewPager viewPager;
	private FrameLayout topFrame;
	private FrameLayout subFrame;
	private LinearLayout titleLayout;
	private ImageView checkBoxImageView;
	private ImageView subMenuImageView;
	private ImageView storageImageView;

	private ImageView itemOrderUpdownImage;
	private ImageView itemOrderImage;
	private Spinner itemOrderSpinner;
	private ArrayAdapter sortAdapter;
	private TextView spinnerText;

	private TextView dataMenuTitle;
	private TextView downloadMenuTitle;
	private ImageView dataMenuTitleImage;
	private ImageView downloadMenuTitleImage;
	private TextView comicSubMenuTitle;
	private TextView musicSubMenuTitle;
	private TextView videoSubMenuTitle;
	private FrameLayout comicSubMenuFocusBox;
	private FrameLayout musicSubMenuFocusBox;
	private FrameLayout videoSubMenuFocusBox;
	private FrameLayout dataMenuFrame;
	private FrameLayout downloadMenuFrame;
	private LinearLayout subFrame2;
	private FrameLayout videoSubMenuFrame;
	private FrameLayout comicSubMenuFrame;
	private FrameLayout musicSubMenuFrame;
	private FrameLayout menuLayout;

	private TextView totalStorageSizeText;
	private TextView freeStorageSizeText;

	private LinearLayout storagePlaylistMain;

	/**
	 * Last page picked under the data tab, 0 to 2. The data tab click returns to it, and choosing
	 * the download page leaves it unchanged.
	 */
	private int selectedTab = 0;
	private StoragePagerAdapter mAdapter = null;

	private int sortDescending = -1; // 0:desc, 1:asc
	/**
	 * Spinner position of the sort key. Together with sortDescending it forms the stored option as
	 * sortIndex * 2 + sortDescending.
	 */
	private int sortIndex = 0;
	private boolean isInitialized = false;

	/**
	 * Handed to the bookshelf fragment's select mode. This class never assigns it, so the value
	 * passed there is null.
	 */
	private FileItem selectedFileItem = null;

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageSelected(int position) {
			// storageMenuClickListener clears isInitialized when a fragment enters select mode, so
			// page changes leave the tab bar alone. Message 0 on uiHandler rebuilds the views,
			// which sets the flag again, and then replays this method for the current page.
			if (!isInitialized)
				return;
			videoSubMenuFocusBox.setVisibility(View.INVISIBLE);
			comicSubMenuFocusBox.setVisibility(View.INVISIBLE);
			musicSubMenuFocusBox.setVisibility(View.INVISIBLE);
			switch (position) {
				case 0:    // 받은 동영상
					((VideoListFragment) mAdapter.getItem(0)).refreshUi();

					dataMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white_bg));
					downloadMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					dataMenuTitleImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_received_on));
					downloadMenuTitleImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_download));
					videoSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_focusBox));
					comicSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					musicSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					dataMenuFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_focusBox));
					downloadMenuFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white_bg));

					videoSubMenuFocusBox.setVisibility(View.VISIBLE);
					selectedTab = 0;
					storagePlaylistMain.setVisibility(View.INVISIBLE);
					break;

				case 1:    // 받은 책
					((BookshelfFragment) mAdapter.getItem(1)).resetSelection();
					dataMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white_bg));
					downloadMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					dataMenuTitleImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_received_on));
					downloadMenuTitleImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_download));
					videoSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					comicSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_focusBox));
					musicSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					dataMenuFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_focusBox));
					downloadMenuFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white_bg));

					comicSubMenuFocusBox.setVisibility(View.VISIBLE);
					selectedTab = 1;
					storagePlaylistMain.setVisibility(View.GONE);
					break;

				case 2:    // 받은 음악
					((MusicFragment) mAdapter.getItem(2)).resetSelection();
					subFrame2.setVisibility(View.VISIBLE);
					dataMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white_bg));
					downloadMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					dataMenuTitleImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_received_on));
					downloadMenuTitleImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_download));
					videoSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					comicSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					musicSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_focusBox));
					dataMenuFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_focusBox));
					downloadMenuFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white_bg));

					musicSubMenuFocusBox.setVisibility(View.VISIBLE);
					selectedTab = 2;
					storagePlaylistMain.setVisibility(View.GONE);
					break;

				case 3:    // 다운로드
					dataMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					downloadMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white_bg));
					dataMenuTitleImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_received));
					downloadMenuTitleImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_download_on));
					videoSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					comicSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					musicSubMenuTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_focusBox));
					dataMenuFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white_bg));
					downloadMenuFrame.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_focusBox));
					subFrame2.setVisibility(View.GONE);

					break;
			}
		}
	};
	/**
	 * The sub-tab listeners only move the pager, with animation. The tab colours and focus boxes
	 * change later, in pageChangeListener.onPageSelected.
	 */
	private View.OnClickListener videoTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(0, true);
		}
	};

	private View.OnClickListener comicTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(1, true);
		}
	};

	private View.OnClickListener musicTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(2, true);
		}
	};

	private View.OnClickListener dataTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shows the sub-tab row again, which page 3 hides. It then returns to the data page
			// last remembered, so if page 2 was last, leaving Downloads lands on Music.
			subFrame2.setVisibility(View.VISIBLE);
			viewPager.setCurrentItem(selectedTab, true);
		}
	};

	private View.OnClickListener downloadTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(3, true);
		}
	};

	private View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the direction flips here; sortIndex stays. With index 1 the stored value goes
			// from 2 to 3 or from 3 back to 2.
			toggleSortOrder();
			saveSortOrder();
		}
	};

	private View.OnClickListener titleClickListener = view -> onTitleClicked(view);

	private Runnable pendingTask;

	private View.OnClickListener spinnerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Lets the text label and the sort icon open the same dropdown as the spinner.
			itemOrderSpinner.performClick();
		}
	};

	// 0: 화면 재구성, 1: 네트워크 확인 후 이동
	private Handler uiHandler =
			new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// The handler is bound to the main looper, so whatever posts to it, the views
					// are touched on the UI thread. In case 0, initViews runs first, so
					// isInitialized is true again when onPageSelected restyles the rebuilt tabs
					// for the current page. Case 1 runs the network check and then refreshes the
					// storage labels.
					switch (msg.what) {
						case 0:
							initViews();
							pageChangeListener.onPageSelected(viewPager.getCurrentItem());

							break;

						case 1:
							checkNetworkAndOpen();
							updateStorageSizes();
							break;
					}
				}
			};

	/**
	 * pendingTask and afterTask are only stored and returned by these accessors; nothing in this
	 * class runs them.
	 */
	public void setPendingTask(Runnable r) {
		pendingTask = r;
	}

	private Runnable afterTask;

	public Runnable getPendingTask() {
		return pendingTask;
	}

	public Runnable getAfterTask() {
		return afterTask;
	}

	public void setAfterTask(Runnable r) {
		afterTask = r;
	}

	private View.OnClickListener storageMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Each fragment gets the two bar frames, the popup menu layout and uiHandler. The
			// bookshelf fragment also gets selectedFileItem.
			switch (viewPager.getCurrentItem()) {
				case 0:
					videoListFragment.enterSelectMode(topFrame, subFrame,
							menuLayout, uiHandler);
					break;
				case 1:
					bookshelfFragment.enterSelectMode(topFrame, subFrame,
							menuLayout, uiHandler, selectedFileItem);
					break;
				case 2:
					musicFragment.enterSelectMode(topFrame, subFrame,
							menuLayout, uiHandler);
					break;
				case 3:
					downloadFragment.enterSelectMode(topFrame, subFrame,
							menuLayout, uiHandler);
					break;
				// An unknown page returns early and leaves isInitialized set.
				default:
					return;
			}
			isInitialized = false;
		}
	};

	@Override
	public void onBackPressed() {
	} // NOP to prevent back key

	// Activity onCreate
	@Override
	@SuppressLint("CutPasteId")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		// On API 24 and up, StrictMode's disableDeathOnFileUriExposure is called through
		// reflection, so file URIs in intents do not raise FileUriExposedException. If the method
		// can't be found or invoked, the exception is printed and startup goes on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			Log.i("DEVDEBUG", "InventoryActivity sdk >= 24");
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
				Log.i("DEVDEBUG", "InventoryActivity UriExposure Disable");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.i("InventoryActivity", "onCreate start");
		setContentView(R.layout.activity_inventory);

		viewPager = findViewById(R.id.pager);
		menuLayout = findViewById(R.id.menuLayout);

		// mAdapter is an instance field, so it is null here on every onCreate, and a new adapter
		// wraps the same static fragments. menuLayout has to be found before this, because the
		// constructor hands it to the video fragment.
		if (mAdapter == null) {
			mAdapter = new StoragePagerAdapter(getSupportFragmentManager(),
					findViewById(R.id.top_frame),
					findViewById(R.id.sub_frame));
		}

		topFrame = findViewById(R.id.top_frame);
		subFrame = findViewById(R.id.sub_frame);
		// initViews needs topFrame, subFrame and menuLayout assigned first. The adapter and the
		// page listener are attached after it, so the tab views exist before any page callback.
		initViews();
		viewPager.setAdapter(mAdapter);
		viewPager.addOnPageChangeListener(pageChangeListener);

		periodicHandler.postDelayed(periodicUpdater, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the storage refresh loop. Without this the runnable would keep rescheduling itself
		// every 2000 ms after the activity is gone.
		periodicHandler.removeCallbacks(periodicUpdater);
		Log.i("InventoryActivity", "onStop start");
	}

	//Onscreen 키를 눌렀을 때 처리.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press closes the popup menu first.
		menuLayout.setVisibility(View.INVISIBLE);
		// Back is passed to the fragment of the current page. Because onBackPressed is empty, the
		// activity itself does not close on back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//현재 페이지의 Fragment에 BACK 이벤트 발행
			switch (viewPager.getCurrentItem()) {
				case 0:
					((VideoListFragment) mAdapter.getItem(0)).handleBack();
					break;
				case 1:
					((BookshelfFragment) mAdapter.getItem(1)).handleBackPress();
					break;
				case 2:
					((MusicFragment) mAdapter.getItem(2)).onBackKey();
					break;
				case 3:
					((DownloadFragment) mAdapter.getItem(3)).onBackPressed();
					break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Log.i("InventoryActivity", "onPause start");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent(); //받은 Intent
		if(intent != null) {
			// VIEW_ID picks the start page. Values 1 to 3 map to the same page index, and 4, also
			// the default when the extra is missing, maps to page 0, Videos. Whatever the value
			// is, it is also stored in WeStoreApp.appState.
			int viewId = intent.getIntExtra("VIEW_ID", 4);
			WeStoreApp.appState = viewId;

			// Values outside 1 to 4 leave the page alone. After use the extra is set to 0, so a
			// later resume with the same intent keeps the current page and sets appState to 0.
			if (1 <= viewId && 4 >= viewId) {
				switch(viewId){
					case 1:
						viewPager.setCurrentItem(1, true);
						break;
					case 2:
						viewPager.setCurrentItem(2, true);
						break;
					case 3:
						viewPager.setCurrentItem(3, true);
						break;
					case 4:
						viewPager.setCurrentItem(0, true);
						break;
				}
				//초기화 필요.
				intent.putExtra("VIEW_ID", 0);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("InventoryActivity", "onStop start");
	}
	//ViewPager Adpater
	public class StoragePagerAdapter extends FragmentPagerAdapter {
		public StoragePagerAdapter(FragmentManager fm, FrameLayout top, FrameLayout sub) {
			super(fm);
			// All four fragments are marked as adding to the options menu. Only the video fragment
			// is given the popup menu layout.
			videoListFragment.setHasOptionsMenu(true);
			bookshelfFragment.setHasOptionsMenu(true);
			musicFragment.setHasOptionsMenu(true);
			downloadFragment.setHasOptionsMenu(true);
			videoListFragment.setMenuLayout(menuLayout);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			// Logs every position asked for, whether by the pager or by this activity's own
			// getItem calls. It need not be the page on screen.
			Log.d("Storage", "mPageIndex : " + position);
			switch (position) {
				case 0:
					return videoListFragment;

				case 1:
					return bookshelfFragment;

				case 2:
					return musicFragment;

				case 3:
					return downloadFragment;
				default :
					// Positions outside 0 to 3 return null. getCount keeps the pager within that
					// range.
					return null;
			}
		}
	}

	private void toggleSortOrder() {
		// Flips the direction between 0 and 1 and sets the arrow to match. 0 becomes 1 with the up
		// icon. Any other value, including the initial -1, becomes 0 with the down icon. Nothing
		// is saved here; sortClickListener follows with saveSortOrder.
		if (sortDescending == 0) {
			sortDescending = 1;
			itemOrderUpdownImage.setImageResource(R.drawable.ic_top_sort_up);
		} else {
			sortDescending = 0;
			itemOrderUpdownImage.setImageResource(R.drawable.ic_top_sort_down);
		}
	}

	private void updateStorageSizes() {
		// The labels are looked up again on each call, so the views used are the ones now in the
		// layout. When no total label is found, nothing is posted.
		totalStorageSizeText = findViewById(R.id.totalStorageSizeText);
		freeStorageSizeText = findViewById(R.id.freeStorageSizeText);

		if (totalStorageSizeText != null) {
			// runOnUiThread runs the updater at once on the UI thread, or posts it when called
			// from another thread.
			runOnUiThread(storageSizeUpdater);
		}
	}

	Runnable storageSizeUpdater =
			new Runnable() {
				public void run() {
					totalStorageSizeText.setText(
							String.format(
									"내장 : %s",
									FileUtils.getStorageUsageText(getApplicationContext(), true)));
					// The internal line is always written. The SD label gets text only when the
					// usage string for false is non-empty, and is blanked otherwise.
					String str = FileUtils.getStorageUsageText(getApplicationContext(), false);
					if (str.length() > 0)
						freeStorageSizeText.setText(String.format("SD : %s", str));
					else freeStorageSizeText.setText("");
				}
			};

	@SuppressLint("InflateParams")
	private void initViews() {
		LayoutInflater inflater =
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a fresh top bar and replaces whatever topFrame held, so each rebuild through
		// uiHandler message 0 starts from the layout's defaults. Its views are then found through
		// the activity, since the bar is already attached.
		View topView = inflater.inflate(R.layout.normal_top_frame_layout, null);
		topFrame.removeAllViews();
		topFrame.addView(topView);
		titleLayout = findViewById(R.id.titleLayout);
		titleLayout.setOnClickListener(titleClickListener);
		checkBoxImageView = findViewById(R.id.checkBoxImageView);
		subMenuImageView = findViewById(R.id.subMenuImageView);
		storageImageView = findViewById(R.id.storageImageView);
		storageImageView.setImageResource(R.drawable.icon_storagelocation);
		checkBoxImageView.setOnClickListener(storageMenuClickListener);
		subMenuImageView.setOnClickListener(subMenuClickListener);
		storageImageView.setOnClickListener(storageClickListener);
		storagePlaylistMain = findViewById(R.id.storagePlaylistMain);
		storagePlaylistMain.setOnClickListener(playlistClickListener);
		storagePlaylistMain.setVisibility(View.INVISIBLE);
		itemOrderUpdownImage = findViewById(R.id.itemOrderUpdown);
		itemOrderSpinner = findViewById(R.id.itemOrderTxt);
		itemOrderImage = findViewById(R.id.itemOrder);
		spinnerText = findViewById(R.id.spinnerTxt);

		final String[] sort = getResources().getStringArray(R.array.sort);

		sortAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sort);

		SharedPreferences SP =
				WeStoreApp.instance.getSharedPreferences("NotificationEnv", MODE_PRIVATE);
		// ORDER_OPTION holds sortIndex * 2 + direction as a string. For "5": 5 % 2 = 1, 1 ^ 1 = 0,
		// the toggle below makes it 1 with the up arrow, and 5 / 2 = 2 selects spinner item 2. The
		// XOR cancels the toggle's flip, so the direction ends as the stored parity. A stored
		// value that is not a decimal integer makes Integer.valueOf throw NumberFormatException.
		String order0 = SP.getString("ORDER_OPTION", "0");
		int order0_val = Integer.valueOf(order0);
		sortDescending = (order0_val % 2) ^ 1;
		int order = order0_val / 2;

		toggleSortOrder();

		// sortIndex is not set here. It takes the spinner position when onItemSelected runs.
		itemOrderSpinner.setAdapter(sortAdapter);
		itemOrderSpinner.setSelection(order);
		itemOrderSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long id) {
						Log.d("SORT", "item selected i : " + i);
						// The -1 branch decodes the stored option the same way initViews does.
						// Otherwise the chosen position becomes sortIndex. Either way the choice
						// is saved, which also refreshes the fragments, and the label shows the
						// matching name from the sort array.
						if (sortDescending == -1) {
							SharedPreferences SP =
									WeStoreApp.instance.getSharedPreferences("NotificationEnv", MODE_PRIVATE);
							String order0 = SP.getString("ORDER_OPTION", "0");
							int order0_val = Integer.valueOf(order0);
							sortDescending = (order0_val % 2) ^ 1;
							sortIndex = (int) Math.floor(order0_val / 2);
							toggleSortOrder();
						} else {
							sortIndex = i;
						}
						saveSortOrder();
						spinnerText.setText(sort[sortIndex]);
						itemOrderSpinner.setSelection(sortIndex);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {}
				});
		itemOrderUpdownImage.setOnClickListener(sortClickListener);
		spinnerText.setOnClickListener(spinnerClickListener);
		itemOrderImage.setOnClickListener(spinnerClickListener);

		// The sub bar's views are looked up inside subView before it is attached. Only then does
		// it replace subFrame's content.
		View subView = inflater.inflate(R.layout.normal_sub_frame_layout, null);
		dataMenuTitle = subView.findViewById(R.id.dataMenu_title);
		downloadMenuTitle = subView.findViewById(R.id.downloadMenu_title);
		dataMenuTitleImage = subView.findViewById(R.id.dataMenu_title_image);
		downloadMenuTitleImage = subView.findViewById(R.id.downloadMenu_title_image);
		comicSubMenuTitle = subView.findViewById(R.id.comicSubMenu_title);
		musicSubMenuTitle = subView.findViewById(R.id.musicSubMenu_title);
		videoSubMenuTitle = subView.findViewById(R.id.videoSubMenu_title);
		comicSubMenuFocusBox = subView.findViewById(R.id.comicSubMenu_focusBox);
		musicSubMenuFocusBox = subView.findViewById(R.id.musicSubMenu_focusBox);
		videoSubMenuFocusBox = subView.findViewById(R.id.videoSubMenu_focusBox);
		dataMenuFrame = subView.findViewById(R.id.dataMenu_frame);
		dataMenuFrame.setOnClickListener(dataTabClickListener);
		downloadMenuFrame = subView.findViewById(R.id.downloadMenu_frame);
		downloadMenuFrame.setOnClickListener(downloadTabClickListener);
		subFrame2 = subView.findViewById(R.id.sub_frame2);
		videoSubMenuFrame = subView.findViewById(R.id.videoSubMenu_frame);
		videoSubMenuFrame.setOnClickListener(videoTabClickListener);
		comicSubMenuFrame = subView.findViewById(R.id.comicSubMenu_frame);
		comicSubMenuFrame.setOnClickListener(comicTabClickListener);
		musicSubMenuFrame = subView.findViewById(R.id.musicSubMenu_frame);
		musicSubMenuFrame.setOnClickListener(musicTabClickListener);
		subFrame.removeAllViews();
		subFrame.addView(subView);

		// Ends with the popup hidden and isInitialized set, which lets onPageSelected restyle the
		// tabs again after select mode.
		menuLayout.setVisibility(View.INVISIBLE);

		isInitialized = true;
	}

	private void onRefreshClicked(DialogInterface dialog, int id) {
		// Retrying repeats the whole check, so if the network is still down the same dialog
		// appears again.
		checkNetworkAndOpen();
	}

	private void onExitClicked(DialogInterface dialog, int id) {
		try {
			// Sends the task back, finishes the activity and kills this process. A
			// NullPointerException from these calls is swallowed.
			moveTaskToBack(true);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (NullPointerException ignored) {
		}
	}

	private void onTitleClicked(View view) {
		// The title bar leads to MainActivity through the same network check as the retry button.
		checkNetworkAndOpen();
	}

	private View.OnClickListener subMenuClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A second tap while the popup is open only closes it.
					if (menuLayout.getVisibility() == View.VISIBLE) {
						menuLayout.setVisibility(View.INVISIBLE);
						return;
					}
					// Text size is 6 times and padding 5 times the value NetworkUtil.dpToPx
					// returns for 1 at this screen density.
					int dp = NetworkUtil.dpToPx(1, getResources().getDisplayMetrics().density);
					LinearLayout menuItemLayout = menuLayout.findViewById(R.id.menuItemLayout);
					menuLayout.setVisibility(View.VISIBLE);
					// The popup is rebuilt on each opening with one item, which starts select mode
					// for the current page.
					menuItemLayout.removeAllViews();

					TextView item = new TextView(getApplicationContext());
					item.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.list_font_color));
					item.setText("선택하기");
					item.setTextSize(6 * dp);
					int padding = dp * 5;
					item.setPadding(padding, padding, padding, padding);
					item.setOnClickListener(v->onSelectMenuClick(v));
					menuItemLayout.addView(item);
				}
				private void onSelectMenuClick(View v){
					// storageMenuClickListener never reads its view argument, so null is enough to
					// start select mode.
					storageMenuClickListener.onClick(null);
					menuLayout.setVisibility(View.INVISIBLE);
				}
			};

	private View.OnClickListener storageClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (menuLayout.getVisibility() == View.VISIBLE) {
						menuLayout.setVisibility(View.INVISIBLE);
						return;
					}
					Log.d("InventoryActivity", "StorageClick");
					StorageDialog storageDialog = null;
					// The dialog is chosen by the page on screen.
					int page = viewPager.getCurrentItem();
					if (page == 0) {
						storageDialog = new StorageDialog(videoListFragment.getActivity());
					} else if (page == 1) {
						storageDialog = new StorageDialog(bookshelfFragment.getActivity());
					}else if (page == 2) {
						storageDialog = new StorageDialog(musicFragment.getActivity());
					}else if (page == 3) {
						storageDialog = new StorageDialog(downloadFragment.getActivity());
					}
					storageDialog.setListener(this::onStorageSelected);
					storageDialog.show();
				}
				private void onStorageSelected(boolean bInternal){
					// The icon is reset to the same resource whichever storage was chosen.
					storageImageView.setImageResource(R.drawable.icon_storagelocation);
					// Only when the Videos page is on screen, the content is re-initialised and
					// page 0's fragment is reloaded. A failure during init is logged and the
					// reload still runs.
					if (viewPager.getCurrentItem() == 0) {
						try {
							FileManager.create("Wedisk", getApplicationContext()).initContent();
						} catch (Exception e) {
							e.printStackTrace();
						}
						videoListFragment.reloadList();
						Log.i("InventoryActivity", "StorageClick video");
					}
					Log.i("InventoryActivity",
							"StorageClick result : " +
							viewPager.getCurrentItem() + " / " + videoListFragment);
				}
			};

	private View.OnClickListener playlistClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getApplicationContext(), PlaylistActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP reuses a PlaylistActivity already in the back stack
					// by clearing the activities above it. This activity is not finished here.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			};

	private void saveSortOrder() {
		Log.d("SETNEWORDER", "SETNEWORDER");
		SharedPreferences pref1 =
				WeStoreApp.instance.getSharedPreferences("NotificationEnv", MODE_PRIVATE);
		// The old value is read only for the log line. Encoding example: sortIndex 2 with
		// sortDescending 1 gives "5", and index 0 with 0 gives "0". Both getSharedPreferences
		// calls open the same app-private file by name, so initViews reads back what is written
		// here.
		String order = pref1.getString("ORDER_OPTION", "0");
		String newOrder = String.valueOf((sortIndex * 2) + sortDescending);
		SharedPreferences pref2 = getSharedPreferences("NotificationEnv", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref2.edit();
		editor.putString("ORDER_OPTION", newOrder);
		editor.apply();
		// The download fragment is not refreshed by a sort change.
		if (videoListFragment != null) {
			videoListFragment.refreshUi();
		}

		if (bookshelfFragment != null) {
			bookshelfFragment.reloadOnUi();
		}

		if (musicFragment != null) {
			musicFragment.refreshOnUiThread();
		}
		Log.d("SORT", "New Sort Order By : " + order + " -> " + newOrder);
	}

	public void checkNetworkAndOpen() {
		// The 300 ms sleep blocks the calling thread, which is the UI thread for clicks and
		// uiHandler messages.
		SystemClock.sleep(300);
		if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			// With a connection, this activity starts MainActivity and closes itself.
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("네트워크가 접속되지 않았습니다. \n보관함을 종료하시겠습니까?");
			builder.setPositiveButton("새로고침", (dialog, id) -> onRefreshClicked(dialog, id));
			builder.setNegativeButton("종료", (dialog, id) -> onExitClicked(dialog, id));
			// If showing the dialog fails, the exception is ignored and the screen stays as it is.
			try {
				builder.create().show();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Created without a looper argument, so it uses the looper of the thread that builds the
	 * activity. onCreate and onDestroy post to it and clear it.
	 */
	Handler periodicHandler = new Handler();
	private Runnable periodicUpdater =
			new Runnable() {
				@Override
				public void run() {
					updateStorageSizes();
					// The first run comes 1000 ms after onCreate; after that it repeats every 2000
					// ms until onDestroy.
					periodicHandler.postDelayed(this, 2000);
				}
			};
}
