/*
 * Runs a comic reader screen. It takes a pending file item from the FileManager, then polls shared
 * WeStoreApp state every 100 ms until the page source is loaded and the controller is restored,
 * and only then attaches the views. The options menu and the context menu share item ids 11 to 19.
 * Auto paging is a chain of messages: 3 starts a timer thread, that thread sends 2 to turn the
 * page, and 2 sends 3 again until the last page. onSaveInstanceState and onDestroy decide whether
 * the shared source and controller outlive this instance.
 */
package com.DradeLio.comicviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.storagebox.InventoryActivity;

import app.download.ui.FileItem;
import app.download.ui.FileManager;

import java.io.File;

import app.comic.page.PageFlipper;
import app.comic.page.ArchivePageSource;

public class CommicActivity extends Activity
{
	/**
	 * Static, and replaced in each onCreate. The Back-key hint reuses this one toast, so repeated
	 * presses change its text instead of stacking toasts.
	 */
	public static Toast				toast									= null;
	private FrameLayout				comicViewFrameLayout;
	private FrameLayout				gifViewFrameLayout;
	private LinearLayout			prepareLoadLayout;
	private FrameLayout				toggleButtonFrameLayout					= null;
	private ToggleButton			divideImageToggleButton					= null;
	private ToggleButton			rightDirectionToggleButton				= null;
	private BitmapView				comicView;
	private GifMovieView			gifView;
	/**
	 * Set by the poll once the shared source reports loaded. Key handling and the cleanup in
	 * onDestroy act only when this is non-null.
	 */
	private ArchivePageSource		comicSession							= null;
	/**
	 * Stays null until the poll finds a restored controller. onCreateOptionsMenu checks for null,
	 * but the other menu and button handlers assume it is set.
	 */
	private PageFlipper				comicController;
	private FileManager				contentStore							= null;
	/**
	 * Taken from the pending store only on a fresh start. After recreation it stays null, so
	 * closing the reader passes no CONTENT_INDEX.
	 */
	private FileItem				content									= null;
	/**
	 * A value of 0 turns auto paging off, and the dialog accepts 1 to 10 seconds. It is volatile
	 * because the timer thread reads it on every pass.
	 */
	public volatile int				autoPageSeconds							= 0;
	public boolean					toggleButtonsVisible					= false;
	/**
	 * True for 3.5 s after the first Back press. The timer thread also reads it, which is why it
	 * is volatile.
	 */
	public volatile boolean			backKeyPressed							= false;
	public volatile boolean			autoPageDialogShown						= false;
	/**
	 * Set just before the system saves state. onDestroy uses it to keep the shared source and
	 * controller for the recreated activity.
	 */
	public boolean					savingState								= false;
	public int						overlayState							= 0;
	public boolean					overlayDismissed						= false;

	public FrameLayout getComicViewFrameLayout()
	{
		return comicViewFrameLayout;
	}

	public GifMovieView getGifView()
	{
		return gifView;
	}

	public FrameLayout getGifViewFrameLayout()
	{
		return gifViewFrameLayout;
	}

	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * An inner class that writes the outer activity's auto paging fields directly.
	 */
	public class AutoPageDialog extends Dialog
	{
		TextView	secondValueText	= null;
		EditText	editValue		= null;

		public AutoPageDialog(CommicActivity activity)
		{
			super( activity );
		}

		@Override
		protected void onCreate( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			requestWindowFeature( Window.FEATURE_NO_TITLE );
			setContentView( R.layout.comic_autopage );
			secondValueText = (TextView) findViewById( R.id.comic_autopage_secondvalue );
			secondValueText.setText( "설정 가능 범위 : 1초  ~ 10초" );
			editValue = (EditText) findViewById( R.id.edittext_autopage_editvalue );
			// Raising this flag stops any running timer thread without turning a page.
			autoPageDialogShown = true;

			editValue.setOnEditorActionListener( new TextView.OnEditorActionListener() {
				public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
				{
					if( actionId == EditorInfo.IME_ACTION_DONE )
					{
						boolean goAutomatic = false;
						String str = editValue.getText().toString();
						if( str.length() > 0 )
						{
							int sec = 0;
							boolean err = false;
							try
							{
								// Traces: "3" gives 3 and starts the timer. "2.7" fails here and
								// becomes 2 below. "abc" fails both parses, shows a toast, and
								// leaves sec at 0, which turns auto paging off. "15" and "-3"
								// change nothing and start no timer.
								sec = Integer.parseInt( str );
							}
							catch( Exception e )
							{
								err = true;
							}
							if( err )
							{
								try
								{
									sec = (int) Float.parseFloat( str );
								}
								catch( Exception ee )
								{
									Toast.makeText( CommicActivity.this, "정수만 입력 됩니다.", Toast.LENGTH_SHORT ).show();
								}
							}
							if( sec == 0 )
							{
								autoPageSeconds = 0;
							}
							else if( sec > 0 && sec < 11 )
							{
								goAutomatic = true;
								autoPageSeconds = sec;
							}
						}
						// An empty entry restarts the timer with the current value. If that value
						// is 0, the thread exits at once.
						if( str.length() == 0 )
						{
							goAutomatic = true;
						}
						// Cleared before message 3 is sent, or the new timer thread would stop on
						// its first pass.
						autoPageDialogShown = false;
						if( goAutomatic )
						{
							handler.sendEmptyMessage( 3 );
						}
						dismiss();
					}
					// Returning false leaves the editor action unconsumed.
					return false;
				}
			} );
		}
	}

	// 0: reset back key, 1: return to inventory, 2: next page, 3: auto page timer, 4: start polling, 5: content ready
	private Handler	handler	= new Handler( Looper.getMainLooper() ) {
								@Override
								public void handleMessage( Message msg )
								{
									switch( msg.what )
									{
									case 0:
										backKeyPressed = false;
										break;
									// The parent folder of the content is registered as a new
									// pending item, and its index is passed to the inventory the
									// same way this activity received its content through
									// CONTENT_INDEX.
									case 1:
										try
										{
											Intent intent = new Intent( CommicActivity.this, InventoryActivity.class );
											intent.putExtra( "VIEW_ID", 1 );
											intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

											if( content != null )
											{
												File parent = content.getFile().getParentFile();
												FileItem item = new FileItem( contentStore.getAttributeStore(), content.getCategory(), parent );
												long index = contentStore.addPendingItem( item );
												intent.putExtra( "CONTENT_INDEX", index );
											}

											startActivity( intent );
											finish();
										}
										catch( Exception e )
										{
										}
										break;
									case 2:
										// Type 0 shows the page only when flipForward reports a
										// move; type 1 lets goNext do both.
										int type = comicController.getPageType();
										switch( type )
										{
										case 0:
											if( comicController.flipForward() )
												comicController.showCurrent();
											break;
										case 1:
											comicController.goNext();
											break;
										}
										// Rearms the timer until the last page. With 10 pages,
										// index 8 rearms and index 9 stops the chain.
										if( comicController.getPageIndex() < comicController.getPageCount() - 1 )
											handler.sendEmptyMessage( 3 );
										break;
									case 3:
										// Busy-waits on the clock in a new thread. It reads flags
										// set on the main thread and ends when seconds are 0 or
										// less, when the interval has passed (5 s gives 5000 ms),
										// or when Back or the dialog is active. It turns the page
										// only when the interval has passed.
										new Thread( new Runnable() {
											public void run()
											{
												long start = System.currentTimeMillis();
												while( true )
												{
													long current = System.currentTimeMillis();
													if( autoPageSeconds <= 0 )
														break;
													if( ( current - start ) >= autoPageSeconds * 1000 )
														break;
													if( backKeyPressed )
														break;
													if( autoPageDialogShown )
														break;
												}
												// The loop also ends on the stop conditions, so they
												// are checked again and only an elapsed interval
												// turns the page.
												if( autoPageSeconds > 0 && !backKeyPressed && !autoPageDialogShown )
												{
													handler.sendEmptyMessage( 2 );
												}
											}
										} ).start();
										break;
									case 4:
										handler.post( pollForContent );
										break;
									case 5:
										// A destroyed activity attaches nothing to its views.
										if( !isDestroyed() )
											loadComic();
									}
								}
							};

	/**
	 * Must run on the main thread after the poll has found a restored controller. It takes the
	 * same shared controller, links it with both views, and syncs the direction button with the
	 * controller's division flags.
	 */
	public void loadComic()
	{
		hideLoading();
		showToggleButtons();
		comicController = WeStoreApp.comicController;
		comicController.attachViews( comicView, this );
		comicView.attach( this, comicController );
		gifView.setController( this, comicController );
		comicController.showCurrent();
		setToggleButtons( comicController.koreaDivision, comicController.japanDivision );
	}

	/**
	 * Either part may still be null if the comic never finished loading.
	 */
	public void releaseComic()
	{
		if( comicView != null )
		{
			comicView.release();
		}
		if( comicController != null )
		{
			comicController.release();
		}
	}

	public void hideLoading()
	{
		prepareLoadLayout.setVisibility( LinearLayout.INVISIBLE );
	}

	// Polls every 100 ms until the archive and its pages are ready.
	private Runnable	pollForContent	= new Runnable() {
											public void run()
											{
												try
												{
													// Drops any other queued copy, so a second message 4
													// cannot start a second chain of polls.
													handler.removeCallbacks( pollForContent );

													boolean loop = true;
													ArchivePageSource source = WeStoreApp.comicSource;
													// Each pass moves one step: create the source, wait
													// until it is opened, start the controller, wait
													// until it is prepared. An exception ends polling
													// because nothing reposts, and so does a destroyed
													// activity after its pass.
													if( source == null )
													{
														// This call repeats on every pass for as long as
														// WeStoreApp.comicSource stays null.
														WeStoreApp.instance.startComicLoad( content );
													}
													else
													{
														if( source.loaded )
														{
															comicSession = source;
															PageFlipper controller = WeStoreApp.comicController;
															if( controller == null )
															{
																// Like the load above, this call repeats on each
																// pass until a controller appears.
																WeStoreApp.instance.startComicRestore();
															}
															else
															{
																if( controller.restored )
																{
																	loop = false;
																	comicController = controller;
																	handler.sendEmptyMessage( 5 );
																}
															}
														}
													}
													if( loop && !isDestroyed() )
														handler.postDelayed( pollForContent, 100 );
												}
												catch( Exception e )
												{
												}
											}
										};

	/**
	 * Division wins over direction: (true, true) leaves the button unchecked but visible. The
	 * button shows checked only for right-to-left division, and it is hidden when neither flag is
	 * set.
	 */
	public void setToggleButtons( boolean div, boolean right )
	{
		Log.i( "CommicActivity", "setToggleButtons" );
		if( div || right )
		{
			if( div )
				rightDirectionToggleButton.setChecked( false );
			else if( right )
				rightDirectionToggleButton.setChecked( true );
			else
				return;
			rightDirectionToggleButton.setVisibility( View.VISIBLE );
		}
		else
		{
			rightDirectionToggleButton.setChecked( false );
			rightDirectionToggleButton.setVisibility( View.INVISIBLE );
		}
	}

	public void hideToggleButtons()
	{
		toggleButtonFrameLayout.setVisibility( View.INVISIBLE );
		toggleButtonsVisible = false;
	}

	/**
	 * Only the close item reports the selection as consumed. Closing is delayed 100 ms through
	 * message 1.
	 */
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean res = false;
		switch( item.getItemId() )
		{
		case 19:
			Message m = Message.obtain( handler, 1 );
			handler.sendMessageDelayed( m, 100 );
			res = true;
			break;
		case 12:
			comicController.setDivision( true, false );
			comicController.showCurrent();
			setToggleButtons( true, false );
			break;
		case 13:
			comicController.setDivision( false, true );
			comicController.showCurrent();
			setToggleButtons( false, true );
			break;
		case 11:
			if( comicController.koreaDivision || comicController.japanDivision )
			{
				comicController.setDivision( false, false );
				comicController.showCurrent();
				setToggleButtons( false, false );
				// The title is updated on the item itself, so an open menu shows the new choice
				// without being rebuilt.
				item.setTitle( "분할하기" );
			}
			else
			{
				comicController.setDivision( true, false );
				comicController.showCurrent();
				setToggleButtons( true, false );
				item.setTitle( "분할하지 않음" );
			}
			break;
		case 14:
			comicController.showPage( 0, false );
			comicController.showCurrent();
			break;
		case 15:
			// The last page is at index count - 1, so a 10-page source jumps to index 9.
			comicController.showPage( comicController.source.getPageCount() - 1, true );
			comicController.showCurrent();
			break;
		case 16:
			comicView.showGotoPageDialog();
			break;
		case 18:
			Intent intent = new Intent( this, ComicManualActivity.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			intent.putExtra( "TYPE", 1 );
			startActivity( intent );
			break;
		case 17:
			AutoPageDialog dlg = new AutoPageDialog( this );
			dlg.show();
			break;
		default:
			break;
		}
		return res;
	}

	@SuppressLint("ShowToast")
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.comic_activity );
		comicView = (BitmapView) findViewById( R.id.comicView );
		gifView = (GifMovieView) findViewById( R.id.gifView );
		comicViewFrameLayout = (FrameLayout) findViewById( R.id.comicViewFrameLayout );
		gifViewFrameLayout = (FrameLayout) findViewById( R.id.gifViewFrameLayout );
		prepareLoadLayout = (LinearLayout) findViewById( R.id.prepareLoadLayout );
		toggleButtonFrameLayout = (FrameLayout) findViewById( R.id.toggleButtonFrameLayout );
		divideImageToggleButton = (ToggleButton) findViewById( R.id.divideImageToggleButton );
		rightDirectionToggleButton = (ToggleButton) findViewById( R.id.rightDirectionToggleButton );
		contentStore = FileManager.getInstance();

		// On recreation nothing is taken from the pending store. The poll then relies on the
		// shared source and controller that onSaveInstanceState kept.
		if( savedInstanceState == null )
		{
			Intent intent = getIntent();
			contentStore = FileManager.getInstance();
			content = contentStore.takePendingItem( intent.getExtras().getLong( "CONTENT_INDEX" ) );
		}

		comicView.setComicActivity( this );
		// Polling starts through message 4 after 100 ms rather than directly from onCreate.
		handler.sendEmptyMessageDelayed( 4, 100 );
		toast = Toast.makeText( this, null, Toast.LENGTH_SHORT );
		// The divide button opens this menu on a click as well as on a long press.
		registerForContextMenu( divideImageToggleButton );

		divideImageToggleButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v )
			{
				Log.i( "CommicActivity", "mDivideImageToggleButton.setOnClickListener" );
				openContextMenu( v );
			}
		} );
		rightDirectionToggleButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v )
			{
				// Swaps between left-first and right-first division. It relies on the poll having
				// set comicController before loadComic shows the buttons.
				if( comicController.japanDivision )
				{
					comicController.setDivision( true, false );
					comicController.showCurrent();
					setToggleButtons( true, false );
				}
				else
				{
					comicController.setDivision( false, true );
					comicController.showCurrent();
					setToggleButtons( false, true );
				}
			}
		} );
	}

	/**
	 * Reads comicController without a null check, so this menu must open only after loading. Its
	 * ids match both selection handlers.
	 */
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );
		Log.i( "CommicActivity", "onCreateContextMenu" );
		String divideTitle = "분할하기";
		if( comicController.koreaDivision || comicController.japanDivision )
			divideTitle = "분할하지 않음";
		menu.add( Menu.NONE, 11, Menu.NONE, divideTitle );
		menu.add( Menu.NONE, 12, Menu.NONE, "분할 - 왼쪽부터 보기" );
		menu.add( Menu.NONE, 13, Menu.NONE, "분할 - 오른쪽부터 보기 (일본책)" );
		menu.add( Menu.NONE, 14, Menu.NONE, "첫페이지" );
		menu.add( Menu.NONE, 15, Menu.NONE, "마지막페이지" );
		menu.add( Menu.NONE, 16, Menu.NONE, "페이지 이동" );
		menu.add( Menu.NONE, 17, Menu.NONE, "자동 페이지 넘기기" );
		menu.add( Menu.NONE, 18, Menu.NONE, "도움말" );
		menu.add( Menu.NONE, 19, Menu.NONE, "닫기" );
	}

	public boolean onCreateOptionsMenu( Menu menu )
	{
		Log.i( "CommicActivity", "onCreateOptionsMenu" );
		// No menu until the comic is loaded; the window asks again the next time it opens.
		if( comicController == null )
			return false;
		String divideTitle = "분할하기";
		if( comicController.koreaDivision || comicController.japanDivision )
			divideTitle = "분할하지 않음";
		menu.add( Menu.NONE, 11, Menu.NONE, divideTitle );
		menu.add( Menu.NONE, 12, Menu.NONE, "분할 - 왼쪽부터 보기" );
		menu.add( Menu.NONE, 13, Menu.NONE, "분할 - 오른쪽부터 보기 (일본책)" );
		menu.add( Menu.NONE, 14, Menu.NONE, "첫페이지" );
		menu.add( Menu.NONE, 15, Menu.NONE, "마지막페이지" );
		menu.add( Menu.NONE, 16, Menu.NONE, "페이지 이동" );
		menu.add( Menu.NONE, 17, Menu.NONE, "자동 페이지 넘기기" );
		menu.add( Menu.NONE, 18, Menu.NONE, "도움말" );
		menu.add( Menu.NONE, 19, Menu.NONE, "닫기" );

		return true;
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// Without a pending save, or when the reader is closed, the shared source and controller are
		// cleared so the next reader starts fresh. During a save they are kept for the recreated
		// activity's poll. A running auto page timer ends without turning the page.
		autoPageSeconds = 0;
		if( savingState == false || isFinishing() )
		{
			WeStoreApp.comicSource = null;
			WeStoreApp.comicController = null;
			if( comicSession != null )
			{
				if( !comicSession.loaded )
				{
					comicView.release();
				}
				else
				{
					releaseComic();
				}
			}
		}
		toast.cancel();
		System.gc();
	}

	/**
	 * Back counts only once the session is loaded. The first press shows a hint and message 0
	 * clears the flag after 3500 ms; a second press within that time closes the reader and stops
	 * the timer.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if( comicSession != null )
		{
			if( keyCode == KeyEvent.KEYCODE_BACK && comicSession.loaded )
			{
				if( backKeyPressed )
				{
					toast.cancel();
					Message m = Message.obtain( handler, 1 );
					handler.sendMessageDelayed( m, 100 );
					autoPageSeconds = 0;
				}
				else
				{
					toast.setText( R.string.backkey_exitmsg );
					toast.show();
					backKeyPressed = true;
					Message m = Message.obtain( handler, 0 );
					handler.sendMessageDelayed( m, 3500 );
				}
			}
			else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP && comicController != null )
				comicController.flipBackward();
			else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && comicController != null )
				comicController.flipForward();
		}
		// Volume keys are reported as handled even before loading, so they never change the volume
		// while the reader is open.
		return ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP );
	}

	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		// Volume key releases are consumed as well, to match onKeyDown.
		if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP )
		{
			return true;
		}
		return super.onKeyUp( keyCode, event );
	}

	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean res = false;
		switch( item.getItemId() )
		{
		case 19:
			Message m = Message.obtain( handler, 1 );
			handler.sendMessageDelayed( m, 100 );
			res = true;
			break;
		case 12:
			comicController.setDivision( true, false );
			comicController.showCurrent();
			setToggleButtons( true, false );
			break;
		case 13:
			comicController.setDivision( false, true );
			comicController.showCurrent();
			setToggleButtons( false, true );
			break;
		case 11:
			if( comicController.koreaDivision || comicController.japanDivision )
			{
				comicController.setDivision( false, false );
				comicController.showCurrent();
				setToggleButtons( false, false );
				item.setTitle( "분할하기" );
			}
			else
			{
				comicController.setDivision( true, false );
				comicController.showCurrent();
				setToggleButtons( true, false );
				item.setTitle( "분할하지 않음" );
			}
			break;
		case 14:
			comicController.showPage( 0, false );
			comicController.showCurrent();
			break;
		case 15:
			comicController.showPage( comicController.source.getPageCount() - 1, true );
			comicController.showCurrent();
			break;
		case 16:
			comicView.showGotoPageDialog();
			break;
		case 18:
			Intent intent = new Intent( this, ComicManualActivity.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			intent.putExtra( "TYPE", 1 );
			startActivity( intent );
			break;
		case 17:
			AutoPageDialog dlg = new AutoPageDialog( this );
			dlg.show();
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Nothing goes into the bundle. The loaded source and the restored controller are published to
	 * WeStoreApp, so the recreated activity's poll finds both ready and loads no second time.
	 */
	public void onSaveInstanceState( Bundle outState )
	{
		if( comicSession != null )
		{
			if( comicSession.loaded )
			{
				WeStoreApp.comicSource = comicSession;
				if( comicController != null )
				{
					if( comicController.restored )
					{
						WeStoreApp.comicController = comicController;
					}
				}
			}
		}
		savingState = true;
		super.onSaveInstanceState( outState );
	}

	/**
	 * loadComic calls this once the comic is ready, and hideToggleButtons reverses it.
	 */
	public void showToggleButtons()
	{
		toggleButtonFrameLayout.setVisibility( View.VISIBLE );
		toggleButtonsVisible = true;
	}
}
