/*
 * Shows a floating browser window over other apps through WindowManager, but only when overlay
 * drawing is permitted. initView builds the window: it inflates the layout, reopens the last saved
 * page in the WebView, and wires the toolbar buttons, address bar and touch listeners before
 * calling expand. The window switches between two states. expand shows the full panel at its saved
 * width, and collapse shrinks it to a focus-less icon. Both rewrite the shared layoutParams and
 * push them out through updateLayout. Drag and resize listeners work from the touch-down position
 * and store position and size in default shared preferences. A Handler acts on numbered messages
 * to show, hide, badge or snap the window, and static MiniApplication fields carry unread and
 * hidden state between service instances.
 */
package com.dorteto.minialimi.notiservice;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.utils.CFrameLayout;
import com.dorteto.minialimi.utils.CircleImageView;
import com.dorteto.minialimi.utils.Toaster;
import com.easyandroidanimations.library.c;
import com.easyandroidanimations.library.d;

import im.delight.android.webview.AdvancedWebView;

import java.lang.reflect.Method;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * No client can bind, because onBind returns null. The service runs from its start until stopSelf
 * is called, which happens on the off button or on a turn to portrait.
 */
@SuppressLint("NewApi")
public class NotificationUIInternetLand extends Service 
{
	/**
	 * Stays null when overlay permission is missing, and onDestroy and updateLayout check for that
	 * before touching the window.
	 */
	private WindowManager windowManager;
	/**
	 * Root of the inflated layout and the view added to the window. Every child lookup goes
	 * through it.
	 */
	private View floatingView;
	private EditText addressBar;
	private AdvancedWebView webView;
	private LinearLayout webviewLayout;

	/**
	 * Filled by updateScreenBounds as screen size minus view size, so it is the largest x that
	 * keeps the view fully on screen. Snapping compares x with half of it. The value is -1 until
	 * the first touch-down.
	 */
	private int maxX = -1;
	private int maxY = -1;
	/**
	 * True after expand and false after collapse. Messages 1 and 16 branch on it to decide between
	 * refreshing the open panel and updating the icon.
	 */
	private boolean listExpanded = false;
	/**
	 * Set by collapse(true), cleared by collapse(false) and by messages 1 and 6, and read by
	 * onDestroy to decide startHidden.
	 */
	private boolean hidden = false;
	/**
	 * Gates the red background and hidden content shown while a resize handle is held, and the
	 * height clamp applied on release.
	 */
	private boolean resizeVisualsEnabled = true;
	/**
	 * Set to 150 dp in pixels in initView. Any resize step that would make the width equal to or
	 * below this is dropped whole, height included.
	 */
	int minWidth = 0;
	/**
	 * Holds 350 dp in pixels. expand uses it when no width has been saved under i_width2.
	 */
	private int defaultWidth = 0;
	/**
	 * Holds 50 dp in pixels. The title drag must build up more movement than this on either axis
	 * before the window moves; anything less is treated as a tap.
	 */
	private int touchSlop = 0;

	private WindowManager.LayoutParams layoutParams;
	private LinearLayout notiListLayout;
	private LinearLayout notiListChild;
	private TextView badgeText;
	private CircleImageView iconView;
	private BootstrapButton resizeLeftButton;
	private BootstrapButton resizeRightButton;
	private FrameLayout titleLayout;
	private DiscreteSeekBar alphaSeekBar;

	/**
	 * Touch-down state shared by floatTouchListener and moveTouchListener. Each ACTION_DOWN resets
	 * all of it, so only one gesture at a time can use it.
	 */
	private float touchDownRawX;
	private float touchDownRawY;
	private int startX;
	private int startY;
	/**
	 * Adds up the absolute offset from touch-down on every move event, not the step between
	 * events, so it grows fast. With two moves at 30 px and then 60 px right, moveX becomes 30 and
	 * then 90.
	 */
	private int moveX;
	private int moveY;
	/**
	 * Set only at the end of initView, after addView. The handler drops messages until then, and
	 * onDestroy removes the view only when it is set.
	 */
	private boolean serviceReady = false;
	/**
	 * Set by any move of the drag handle. The next collapse snaps x to an edge once and then
	 * clears it.
	 */
	private boolean hasMoved = false;

	/**
	 * URL of the page shown before the last back step. The next button reloads it, and an empty
	 * string means there is nothing to go forward to.
	 */
	private String lastUrl = "";

	private PowerManager powerManager;

	private SharedPreferences preferences;
	private MiniApplication app;

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onCreate() 
	{
		super.onCreate();
		// Without overlay permission initView is skipped, and every view field stays null for this
		// instance.
		if(canDrawOverlays(this))
		{
			initView();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy() 
	{
		// The view was added only if initView ran, and serviceReady is set after addView. This
		// avoids removing a view the window manager never received.
		if(windowManager != null && floatingView != null && serviceReady)
		{
			windowManager.removeView(floatingView);
		}
		// However the service stops, its WebView is released with it.
		if(webView != null)
		{
			webView.destroy();
		}
		// startHidden stays set if the window was hidden or it was already set. Otherwise it is
		// cleared, so the next start shows the window instead of hiding it.
		if(true == hidden || true == MiniApplication.startHidden)
		{
			MiniApplication.startHidden = true;
		}
		else
		{
			MiniApplication.startHidden = false;
		}
		// Releases Glide's in-memory image cache along with the window.
		Glide.get(this).clearMemory();
		super.onDestroy();
	}

	private void initView()
	{
		app = (MiniApplication) getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		LayoutInflater inflater = LayoutInflater.from(this);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// No parent is passed because the view goes straight into a window, not into a view
		// hierarchy.
		floatingView = inflater.inflate(R.layout.internet_service, null);
		badgeText = (TextView) floatingView.findViewById(R.id.tv_msgcount);

		webviewLayout = (LinearLayout) floatingView.findViewById(R.id.webview_layout);

		webView = (AdvancedWebView) floatingView.findViewById(R.id.webview);

		// Reopens the last page that finished loading, which onPageFinished saves under lastpage.
		webView.loadUrl(preferences.getString("lastpage", "http://www.naver.com"));

		// Declared final so the anonymous WebChromeClient below can capture it.
		final ProgressBar progressBar = (ProgressBar) floatingView.findViewById(R.id.w_progress);

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				progressBar.setProgress(progress);
				
				// The bar stays visible for every progress value below 100 and disappears once
				// loading reports complete.
				if(progress == 100)
				{
					progressBar.setVisibility(View.GONE);
				}
				else
				{
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});

		// Most of these overrides only forward to super. onPageStarted and onPageFinished are the
		// two that add behaviour.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				return super.shouldOverrideUrlLoading(view, request);
			}

			//webview 로딩 시작
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Writes each URL as it starts loading into the address bar, so redirects and link
				// taps show up there as well as typed addresses.
				addressBar.setText(url);
				super.onPageStarted(view, url, favicon);
			}

			//header, footer 등을 포함하여 모든 html 이 load 가 끝났을때 호출됨.
			@Override
			public void onPageFinished(WebView view, String url)
			{
				addressBar.setText(url);
				// commit writes synchronously, so the page is on disk before the service can be
				// destroyed, and the next start reopens it.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("lastpage", url);
				editor.commit();
				super.onPageFinished(view, url);
			}

			@Override
			public void onLoadResource(WebView view, String url)
			{
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageCommitVisible(WebView view, String url)
			{
				super.onPageCommitVisible(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url)
			{
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
			{
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg)
			{
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				super.onReceivedError(view, request, error);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
			{
				super.onReceivedHttpError(view, request, errorResponse);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend)
			{
				super.onFormResubmission(view, dontResend, resend);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
			{
				super.doUpdateVisitedHistory(view, url, isReload);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onReceivedClientCertRequest(WebView view, ClientCertRequest request)
			{
				super.onReceivedClientCertRequest(view, request);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
			{
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
			{
				return super.shouldOverrideKeyEvent(view, event);
			}

			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event)
			{
				super.onUnhandledKeyEvent(view, event);
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale)
			{
				super.onScaleChanged(view, oldScale, newScale);
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args)
			{
				super.onReceivedLoginRequest(view, realm, account, args);
			}
		});

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// 50 dp converted to pixels. At a density of 2.0 this is 100 px of movement before a title
		// drag counts.
		touchSlop = dpToPx(50);
		// With no unread items the badge is hidden. Otherwise it shows the raw count, which here,
		// unlike in the handler, is not capped at 99.
		if(MiniApplication.unreadCount <= 0)
		{
			badgeText.setVisibility(View.GONE);
		}
		else
		{
			badgeText.setText("" + MiniApplication.unreadCount);
		}

		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// 350 dp in pixels. At a density of 2.0 this gives 700 px.
		defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, this.getResources().getDisplayMetrics());

		// Creates a phone-type overlay window. The MATCH_PARENT width is replaced by expand or
		// collapse before anything shows. FLAG_NOT_TOUCH_MODAL with FLAG_WATCH_OUTSIDE_TOUCH lets
		// touches outside the window reach the app underneath.
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
		// With top-start gravity, x and y are offsets from the top-left corner, which the drag and
		// snap arithmetic assumes.
		layoutParams.gravity = Gravity.TOP | Gravity.START;

		// Restores the position saved by the drag listeners and by message 12, defaulting to the
		// top-left corner.
		layoutParams.x = preferences.getInt("i_x2", 0);
		layoutParams.y = preferences.getInt("i_y2", 0);

		
		// The view is attached here, before the rest of setup, so that the updateLayout calls made
		// by listeners and expand have a window to update.
		windowManager.addView(floatingView, layoutParams);

		notiListLayout = (LinearLayout) floatingView.findViewById(R.id.noti_list_layout);
		notiListLayout.setBackgroundResource(R.drawable.round);
		notiListLayout.setVisibility(View.GONE);

		notiListChild = (LinearLayout) floatingView.findViewById(R.id.noti_list_child);
		// Uses the application's dpToPx rather than this class's own.
		minWidth = app.dpToPx(150);

		iconView = (CircleImageView) floatingView.findViewById(R.id.iv_round_icon);

		// Icon size in dp, default 35. The badge scales from it with integer division: 35 gives a
		// text size of dpToPx(2) and a badge side of dpToPx(11).
		int iconSize = preferences.getInt("i_icon2", 35);

		android.view.ViewGroup.LayoutParams targetParams = iconView.getLayoutParams();
		targetParams.height = dpToPx(iconSize);
		targetParams.width = dpToPx(iconSize);
		iconView.setLayoutParams(targetParams);

		badgeText.setTextSize(dpToPx(iconSize / 14));
		android.view.ViewGroup.LayoutParams rtargetParams = badgeText.getLayoutParams();
		rtargetParams.height = dpToPx(iconSize / 3);
		rtargetParams.width = dpToPx(iconSize / 3);
		badgeText.setLayoutParams(rtargetParams);

		titleLayout = (FrameLayout) floatingView.findViewById(R.id.noti_title_layout);

		titleLayout.setVisibility(View.VISIBLE);

		// On the collapsed title, a drag beyond touchSlop moves the window and a shorter touch
		// opens the panel.
		titleLayout.setOnTouchListener(floatTouchListener);

		alphaSeekBar = (DiscreteSeekBar) floatingView.findViewById(R.id.sk_popup);
		alphaSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() 
		{
			@Override
			public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser)
			{
				// Only user drags change alpha. The setProgress calls made from code report
				// fromUser as false, so they neither reapply nor re-save the value.
				if(fromUser)
				{
					if(layoutParams != null)
					{
						// Progress 0..100 maps to alpha 0.0..1.0, e.g. 40 gives 0.4. The value is
						// not persisted in overlap mode.
						layoutParams.alpha = (float) value / 100.f;
						updateLayout();

						if(!MiniApplication.overlapMode)
						{
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("i_alpha2", value);
							editor.commit();
						}
					}
				}
			}

			@Override
			public void onStopTrackingTouch(DiscreteSeekBar seekBar)
			{ 
			}
		});

		// setProgress here does not change the window, because fromUser is false. The alpha is
		// therefore copied into layoutParams directly, and the first updateLayout in expand
		// applies it.
		alphaSeekBar.setProgress(preferences.getInt("i_alpha2", 100));
		layoutParams.alpha = ((float) (preferences.getInt("i_alpha2", 100))) / 100.f;

		BootstrapButton closeButton = (BootstrapButton) floatingView.findViewById(R.id.bt_close);
		closeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Shrinks to the icon but keeps it visible, since the argument is false.
				collapse(false);
			}
		});

		floatingView.findViewById(R.id.bt_off).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// stopSelf leads to onDestroy, which removes the floating view from the window
				// manager.
				webView.destroy();
				stopSelf();
				Toaster.showCustomToast(app, "멀티인터넷을 종료합니다.", Toast.LENGTH_LONG);
			}
		});

		floatingView.findViewById(R.id.bt_prev).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remembers the page being left, so the next button can return to it. Only one
				// step is kept.
				if(webView.canGoBack())
				{
					lastUrl = webView.getUrl();
					webView.goBack();
				}
				else
				{
					Toaster.showCustomToast(app, "더이상 뒤로가기 할 수 없습니다. 백그라운드앱의 뒤로가기를 원하시면 인터넷 창을 최소화 혹은 종료 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
				}
			}
		});
		
		floatingView.findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Loads lastUrl as a fresh navigation rather than stepping forward in history.
				// With no earlier back step, nothing happens.
				if(!"".equals(lastUrl))
				{
					webView.loadUrl(lastUrl);
				}
			}
		});
		
		floatingView.findViewById(R.id.bt_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Loads the homepage saved by the add-home button, or the built-in default when
				// none has been saved.
				webView.loadUrl(preferences.getString("homepage", "http://www.naver.com"));
			}
		});
		
		floatingView.findViewById(R.id.bt_add_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				// Saves whatever URL the WebView currently reports as the homepage, read later by
				// the home button and by the address bar's first text.
				editor.putString("homepage", webView.getUrl());
				editor.commit();
				Toaster.showCustomToast(app, "홈페이지로 지정되었습니다.", Toast.LENGTH_SHORT);
			}
		});

		floatingView.findViewById(R.id.bt_reset).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets both the page height and the window width to 200 dp but does not save them.
				// The next expand reads the width back from i_width2.
				webviewLayout.getLayoutParams().height = dpToPx(200);
				layoutParams.width = dpToPx(200);
				updateLayout();
				Toaster.showCustomToast(app, "화면사이즈가 리셋되었습니다.", Toast.LENGTH_SHORT);
			}
		});

		iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));

		// Only one resize handle is visible at a time. The right one shows first, and a tap on the
		// title picks the handle on the side facing the screen's centre.
		resizeLeftButton = (BootstrapButton) floatingView.findViewById(R.id.bt_resize_left);
		resizeLeftButton.setOnTouchListener(resizeLeftTouchListener);
		resizeLeftButton.setVisibility(View.GONE);
		
		resizeRightButton = (BootstrapButton) floatingView.findViewById(R.id.bt_resize_right);
		resizeRightButton.setOnTouchListener(resizeRightTouchListener);
		resizeRightButton.setVisibility(View.VISIBLE);
		
		ViewGroup.LayoutParams targetLayoutParams = webviewLayout.getLayoutParams();
		// Restores the page height saved by the resize listeners, defaulting to 240 dp, before the
		// first expand.
		targetLayoutParams.height = preferences.getInt("i_height2", app.dpToPx(240));
		webviewLayout.setLayoutParams(targetLayoutParams);
		webviewLayout.requestLayout();

		// From here on the handler processes messages and onDestroy will remove the view.
		serviceReady = true;

		// Message 9 hides the whole floating view while startHidden is set.
		if(MiniApplication.startHidden)
		{
			handler.sendMessage(handler.obtainMessage(9));
		}

		CFrameLayout viewRoot = (CFrameLayout) floatingView.findViewById(R.id.service_root_view);
		// Any key event the root layout passes to this callback triggers the same back navigation
		// as the back button.
		viewRoot.setMyKeyEventCallbackListener(new CFrameLayout.KeyEventListener() {

			@Override
			public void onKeyEvent(KeyEvent keyEvent) {
				if(webView.canGoBack())
				{
					lastUrl = webView.getUrl();
					webView.goBack();
				}
				else
				{
					Toaster.showCustomToast(app, "더이상 뒤로가기 할 수 없습니다. 백그라운드앱의 뒤로가기를 원하시면 인터넷 창을 닫은 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
				}
			}
		});
		
		addressBar = (EditText) floatingView.findViewById(R.id.et_address);
		addressBar.setText(preferences.getString("homepage", "http://www.naver.com"));
		addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				
				if(actionId == EditorInfo.IME_ACTION_SEND)
				{
					String url = addressBar.getText().toString();
					if(!url.startsWith("http://") && !url.startsWith("https://"))
					{
						url = "http://" + url;
					}
					
					webView.loadUrl(url);
					flag = true;
				}
				
				return flag;
			}
		});
		// Selects the whole URL on focus, so typing replaces it.
		addressBar.setSelectAllOnFocus(true);
		
		// The move handle drags the window without a slop threshold and always snaps to an edge on
		// release.
		floatingView.findViewById(R.id.view_move).setOnTouchListener(moveTouchListener);

		// Opens the full panel with the reveal animation as soon as setup finishes.
		expand(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Only a turn to portrait stops the service; other configuration changes leave it running.
		// Any exception from stopSelf is ignored.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			try
			{
				stopSelf();
			}
			catch(Exception e)
			{

			}
		}
	}

	/**
	 * Before the view's first layout pass getWidth returns 0, so maxX then equals the full screen
	 * width.
	 */
	private void updateScreenBounds()
	{
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		if(floatingView != null)
		{
			maxX = displayMetrics.widthPixels - floatingView.getWidth();
			maxY = displayMetrics.heightPixels - floatingView.getHeight();
		}
	}

	private OnTouchListener floatTouchListener = new OnTouchListener() 
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			switch (motionEvent.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				updateScreenBounds();
				moveX = 0;
				moveY = 0;
				touchDownRawX = motionEvent.getRawX();
				touchDownRawY = motionEvent.getRawY();
				startX = layoutParams.x;
				startY = layoutParams.y;
				break;

			case MotionEvent.ACTION_UP:
				// Decides between a drag and a tap from the accumulated movement. With touchSlop
				// at 100 px, any total above 100 on either axis counts as a drag.
				if(moveX > touchSlop || moveY > touchSlop)
				{
					// With the magnetic option on, the window jumps to x = 0 or x = maxX,
					// whichever side of the halfway point it is on. Without it, the window stays
					// where it was dropped.
					if(preferences.getBoolean("i_magneticEffect2", false))
					{
						if (layoutParams.x > (maxX / 2)) 
						{
							layoutParams.x = maxX;
						}
						else
						{
							layoutParams.x = 0;
						}
					}

					updateLayout();

					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("i_x2", layoutParams.x);
					editor.putInt("i_y2", layoutParams.y);
					editor.commit();
				}
				else
				{
					// If the window sits in the right half, the left handle is shown so that
					// resizing grows it toward the screen centre, and the right handle is shown
					// otherwise.
					if (layoutParams.x > (maxX / 2)) 
					{
						resizeLeftButton.setVisibility(View.VISIBLE);
						resizeRightButton.setVisibility(View.GONE);
					}
					else
					{
						resizeLeftButton.setVisibility(View.GONE);
						resizeRightButton.setVisibility(View.VISIBLE);
					}
					// A tap clears the global unread count and hides the badge before opening the
					// panel.
					MiniApplication.unreadCount = 0;
					badgeText.setText("" + MiniApplication.unreadCount);
					badgeText.setVisibility(View.GONE);

					expand(true);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// The position is always start plus the offset from touch-down, so rounding does
				// not drift across move events.
				int x_increase = (int)(motionEvent.getRawX() - touchDownRawX);
				int y_increase = (int)(motionEvent.getRawY() - touchDownRawY);
				moveX += Math.abs(x_increase);
				moveY += Math.abs(y_increase);
				if(moveX > touchSlop || moveY > touchSlop)
				{
					layoutParams.x = startX + x_increase;
					layoutParams.y = startY + y_increase;
					updateLayout();
				}
				break;

			default:
				break;
			}

			// Returning true keeps this view receiving the rest of the gesture.
			return true;
		}
	};

	private OnTouchListener moveTouchListener = new OnTouchListener() 
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			switch (motionEvent.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				updateScreenBounds();
				moveX = 0;
				moveY = 0;
				touchDownRawX = motionEvent.getRawX();
				touchDownRawY = motionEvent.getRawY();
				startX = layoutParams.x;
				startY = layoutParams.y;
				break;

			case MotionEvent.ACTION_UP:
				SharedPreferences.Editor editor = preferences.edit();
				
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
				int devicewidth = dm.widthPixels;
				
				// Snaps by the window's centre. On a 1080 px screen with a 700 px window at x =
				// 300, the centre is 650, which is above 540, so x becomes 380. For that right
				// edge the saved x is the device width, not the snapped x.
				if((layoutParams.x + (layoutParams.width / 2)) > (devicewidth / 2)){
					layoutParams.x = devicewidth - layoutParams.width;
					editor.putInt("i_x2", devicewidth);
					editor.putInt("i_y2", layoutParams.y);
				}else{
					layoutParams.x = 0;
					editor.putInt("i_x2", 0);
					editor.putInt("i_y2", layoutParams.y);
				}
				
				updateLayout();

				editor.commit();
				break;

			case MotionEvent.ACTION_MOVE:
				// Tells the next collapse to re-snap, because the collapsed icon is narrower than
				// the panel that was dragged.
				hasMoved = true;
				int x_increase = (int)(motionEvent.getRawX() - touchDownRawX);
				int y_increase = (int)(motionEvent.getRawY() - touchDownRawY);
				moveX += Math.abs(x_increase);
				moveY += Math.abs(y_increase);
				
				layoutParams.x = startX + x_increase;
				layoutParams.y = startY + y_increase;
				updateLayout();
				
				break;

			default:
				break;
			}

			return true;
		}
	};
	
	/**
	 * Resizes from the left edge, so dragging left widens the window. It keeps its own start
	 * state, separate from the move listeners.
	 */
	private OnTouchListener resizeLeftTouchListener = new OnTouchListener() 
	{
		private int startWidth;
		private int startHeight;
		private float startRawX;
		private float startRawY;
		private ViewGroup.LayoutParams targetLayoutParams;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			switch (motionEvent.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				updateScreenBounds();
				startRawX = motionEvent.getRawX();
				startRawY = motionEvent.getRawY();
				startWidth = layoutParams.width;
				startHeight = webviewLayout.getHeight();
				targetLayoutParams = webviewLayout.getLayoutParams();
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
				// Shows a drag hint while the handle is held, and the UP case cancels it.
				Toaster.showCustomToast(app, getString(R.string.drag), Toast.LENGTH_SHORT);
                                                
				if(resizeVisualsEnabled)
				{
					notiListChild.setVisibility(View.INVISIBLE);
					notiListLayout.setBackgroundResource(R.drawable.round_red);
				}

				updateLayout();
				break;

			case MotionEvent.ACTION_UP:
				Toaster.cancelToast();
				
				SharedPreferences.Editor editor = preferences.edit();
                // Saves the height and width left by the last accepted move, before any clamping
                // below can overwrite the height entry.
                editor.putInt("i_height2", targetLayoutParams.height);
                editor.putInt("i_width2", layoutParams.width);
                
				if(resizeVisualsEnabled)
				{
					notiListLayout.setBackgroundResource(R.drawable.round);
					notiListChild.setVisibility(View.VISIBLE);
					
					ViewGroup.LayoutParams targetLayoutParams2 = webviewLayout.getLayoutParams();

					DisplayMetrics dm = new DisplayMetrics();
					((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
					
					int webviewHeight = webviewLayout.getHeight();
					
					// Keeps the page plus 85 dp within the screen height. On a 1920 px screen at a
					// density of 2.0, a 1800 px page gives 1800 + 170 = 1970, which is too tall,
					// so the height becomes 1750.
					if(dm.heightPixels < (webviewHeight + app.dpToPx(85)))
					{
						targetLayoutParams2.height = dm.heightPixels - app.dpToPx(85);
						webviewLayout.setLayoutParams(targetLayoutParams2);
						webviewLayout.requestLayout();
						
						editor.putInt("i_height2", targetLayoutParams2.height);
					}
					
					updateLayout();
				}
				editor.commit();
				
				// Resets the seek bar display to the saved alpha. Because fromUser is false, the
				// window alpha is unchanged.
				alphaSeekBar.setProgress(preferences.getInt("i_alpha2", 100));
				break;

			case MotionEvent.ACTION_MOVE:                
                int x_offset = (int) (motionEvent.getRawX() - startRawX);
                int y_offset = (int) (motionEvent.getRawY() - startRawY);
                
                // Moving left makes x_offset negative and adds to the width. A start of 700 px
                // with a 100 px drag left gives 800.
                int newWidth = startWidth - x_offset;
                
                if(newWidth > minWidth)
                {
	                // Height follows the vertical drag with no lower bound here. Only the width is
	                // checked against minWidth.
	                targetLayoutParams.height = startHeight + y_offset;
	                layoutParams.width = newWidth;
	                
	                updateLayout();
                }
				break;

			default:
				break;
			}

			return true;
		}
	};
	
	/**
	 * Mirrors the left handle, but dragging right widens the window.
	 */
	private OnTouchListener resizeRightTouchListener = new OnTouchListener() 
	{
		private int startWidth;
		private int startHeight;
		private float startRawX;
		private float startRawY;
		private ViewGroup.LayoutParams targetLayoutParams;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			switch (motionEvent.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				updateScreenBounds();
				startRawX = motionEvent.getRawX();
				startRawY = motionEvent.getRawY();
				startWidth = layoutParams.width;
				startHeight = webviewLayout.getHeight();
				targetLayoutParams = webviewLayout.getLayoutParams();
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
				Toaster.showCustomToast(app, getString(R.string.drag), Toast.LENGTH_SHORT);
                                                
				if(resizeVisualsEnabled)
				{
					notiListChild.setVisibility(View.INVISIBLE);
					notiListLayout.setBackgroundResource(R.drawable.round_red);
				}

				updateLayout();
				break;

			case MotionEvent.ACTION_UP:
				Toaster.cancelToast();
				
				SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("i_height2", targetLayoutParams.height);
                editor.putInt("i_width2", layoutParams.width);
                
				if(resizeVisualsEnabled)
				{
					notiListLayout.setBackgroundResource(R.drawable.round);
					notiListChild.setVisibility(View.VISIBLE);
					
					ViewGroup.LayoutParams targetLayoutParams2 = webviewLayout.getLayoutParams();

					DisplayMetrics dm = new DisplayMetrics();
					((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
					
					int webviewHeight = webviewLayout.getHeight();
					
					if(dm.heightPixels < (webviewHeight + app.dpToPx(85)))
					{
						targetLayoutParams2.height = dm.heightPixels - app.dpToPx(85);
						webviewLayout.setLayoutParams(targetLayoutParams2);
						webviewLayout.requestLayout();
						
						editor.putInt("i_height2", targetLayoutParams2.height);
					}
					
					updateLayout();
				}
				editor.commit();
				
				alphaSeekBar.setProgress(preferences.getInt("i_alpha2", 100));
				break;

			case MotionEvent.ACTION_MOVE:                
                int x_offset = (int) (motionEvent.getRawX() - startRawX);
                int y_offset = (int) (motionEvent.getRawY() - startRawY);
                
                // A start of 700 px with a 100 px drag right gives 800. A drag left that brings
                // the width down to minWidth or below is ignored.
                int newWidth = startWidth + x_offset;
                
                if(newWidth > minWidth)
                {
	                targetLayoutParams.height = startHeight + y_offset;
	                layoutParams.width = newWidth;
	                
	                updateLayout();
                }
				break;

			default:
				break;
			}

			return true;
		}
	};

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
	}

	/**
	 * Created with the no-argument constructor while the service is being built, so it runs
	 * messages on that thread's looper, the main thread for a service.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// Drops any message that arrives before initView finishes or while overlay permission
			// is missing.
			if(!serviceReady)
				return;

			switch(msg.what)
			{
			// Shows the window if floating is enabled, then always collapses to the visible icon.
			case 0:
				if(preferences.getBoolean("i_floating2", true))
				{
					if(floatingView != null)
					{
						floatingView.setVisibility(View.VISIBLE);
					}

					updateLayout();
				}

				iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));
				collapse(false);
				break;

			// If the panel is open, it only refreshes the layout. Otherwise it increments the
			// unread count, shows it on the badge and makes the window visible again.
			case 1:
				if(preferences.getBoolean("i_floating2", true))
				{
					if(true == listExpanded ) 
					{
						updateLayout();

						if(notiListLayout != null)
							notiListLayout.setVisibility(View.VISIBLE);
						if(titleLayout != null)
							titleLayout.setVisibility(View.GONE);

					}
					else
					{
						if(badgeText != null)
						{
							badgeText.setVisibility(View.GONE);
							MiniApplication.unreadCount++;

							// The stored count keeps growing, but the badge text stops at 99. A
							// count of 150 still shows 99.
							if(MiniApplication.unreadCount < 100)
							{
								badgeText.setText("" + MiniApplication.unreadCount);

							}
							else
							{
								badgeText.setText("99");
							}

							badgeText.setVisibility(View.VISIBLE);
							new d(badgeText).a(1).a();
						}

						if(floatingView != null)
							floatingView.setVisibility(View.VISIBLE);

						updateLayout();

						if(hidden)
						{
							hidden = false;
						}
					}

					iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));
				}

				if(true == preferences.getBoolean("i_flashEffect2", false))
				{

				}
				break;

			case 5:
				Toaster.showCustomToast(app, getString(R.string.flash_error), Toast.LENGTH_SHORT);
				break;

			// Collapses and hides the window, then, if floating is enabled, increments the badge
			// count without showing the window again.
			case 6:
				collapse(true);

				if(preferences.getBoolean("i_floating2", true))
				{
					MiniApplication.unreadCount++;
					if(MiniApplication.unreadCount < 100)
					{
						badgeText.setText("" + MiniApplication.unreadCount);
					}
					else
					{
						badgeText.setText("99");
					}

					updateLayout();

					if(hidden)
					{
						hidden = false;
					}

					iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));
				}
				break;

			// Shows and expands the window without animation, then queues message 8, which
			// collapses it again on a later pass of the message loop.
			case 7:
			{
				if(floatingView != null)
					floatingView.setVisibility(View.VISIBLE);
				expand(false);

				Handler handerTmp = handler;
				handler.sendMessage(handerTmp.obtainMessage(8));
				break;
			}

			case 8:
				collapse(false);

				// When floating is turned off, message 9 is queued to hide the icon that collapse
				// just left visible.
				if(!preferences.getBoolean("i_floating2", true))
				{
					Handler handerTmp = handler;
					handler.sendMessage(handerTmp.obtainMessage(9));
				}
				break;

			case 9:
				if(floatingView != null)
				{
					floatingView.setVisibility(View.GONE);
				}
				break;

			case 10:
				updateLayout();
				break;

			case 11:
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));
				break;

			// Recomputes only maxX, snaps x to whichever edge is nearer, then saves both
			// coordinates.
			case 12:
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);

				if(floatingView != null)
					maxX = dm.widthPixels - floatingView.getWidth();

				if(layoutParams.x > (maxX / 2)) {
					layoutParams.x = maxX;
				}else{
					layoutParams.x = 0;
				}

				updateLayout();

				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("i_x2", layoutParams.x);
				editor.putInt("i_y2", layoutParams.y);
				editor.commit();
				break;

			case 15:
				updateLayout();
				break;

			// Works like message 1 but leaves the unread count alone, then always expands and
			// animates the close button.
			case 16:
				if(preferences.getBoolean("i_floating2", true))
				{
					if(true == listExpanded ) 
					{
						updateLayout();

						if(notiListLayout != null)
							notiListLayout.setVisibility(View.VISIBLE);
						if(titleLayout != null)
							titleLayout.setVisibility(View.GONE);

					}
					else
					{
						if(badgeText != null)
						{
							badgeText.setVisibility(View.GONE);
						}

						if(floatingView != null)
							floatingView.setVisibility(View.VISIBLE);

						updateLayout();

						if(hidden)
						{
							hidden = false;
						}
					}

					iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));
				}

				expand(true);

				c ca =  new c(floatingView.findViewById(R.id.bt_close)).a(5).a(5000L);
				ca.a();
				break;
			}
		}
	};

	/**
	 * Opens the full browser window with the saved width (350 dp by default). animate only controls
	 * the reveal animation on Lollipop and later.
	 */
	public void expand(boolean animate)
	{
		// Opening clears startHidden, which makes message 9 and onDestroy keep the window hidden.
		MiniApplication.startHidden = false;

		// Leaves out FLAG_NOT_FOCUSABLE, which collapse sets, so the address bar can take keyboard
		// focus while the panel is open.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// Reads the width saved by the resize listeners. The 200 dp set by the reset button is
		// replaced here.
		layoutParams.width = preferences.getInt("i_width2", defaultWidth);

		notiListLayout.setVisibility(View.VISIBLE);
		titleLayout.setVisibility(View.GONE);
		listExpanded = true;

		updateLayout();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animate)
		{
			Animator anim;

			try
			{
				// Reveals from the panel's centre, growing from radius 0 to its current width. The
				// catch covers the IllegalStateException the animator throws on a view that is not
				// attached.
				anim = ViewAnimationUtils.createCircularReveal(notiListLayout, notiListLayout
						.getWidth() / 2, notiListLayout.getHeight() / 2, 0f, notiListLayout.getWidth());
				anim.setInterpolator(new AccelerateInterpolator(1.0f));
				anim.setDuration(250);

				anim.start();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shrinks to the floating icon. hideFloating also hides the icon and marks the window hidden,
	 * which onDestroy turns into startHidden.
	 */
	public void collapse(boolean hideFloating)
	{
		// Clears Glide's memory cache on every collapse, not only on destroy.
		Glide.get(app).clearMemory();
		if(layoutParams != null)
		{
			// Makes the window not focusable, so the keyboard and key events go to the app
			// underneath while only the icon shows.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

			notiListLayout.setVisibility(View.GONE);
			titleLayout.setVisibility(View.VISIBLE);
			listExpanded = false;

			// Snaps only after the move handle has been dragged. A collapse in any other case
			// keeps x as it is.
			if(hasMoved)
			{
				DisplayMetrics displayMetrics = new DisplayMetrics();
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
				int deviceWidth = displayMetrics.widthPixels;

				// Width was just set to WRAP_CONTENT, so the panel's own width, not yet laid out
				// again, gives its middle.
				if((layoutParams.x + (floatingView.getWidth() / 2)) > (deviceWidth / 2))
				{
					layoutParams.x = deviceWidth;
				}
				else
				{
					layoutParams.x = 0;
				}

				hasMoved = false;
			}

			updateLayout();
			// Clears any animation still attached to the badge.
			badgeText.setAnimation(null);

			// Hiding sets the view's visibility but keeps it attached, so the handler's messages
			// can show it again.
			if(hideFloating)
			{
				hidden = true;
				floatingView.setVisibility(View.GONE);
			}
			else
			{
				hidden = false;
			}
		}
	}

	/**
	 * The result is truncated. 35 dp at a density of 2.75 gives 96.25, which becomes 96 px.
	 */
	private int dpToPx(int dp) 
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	  private boolean canDrawOverlays(Context context)
	  {
	        // Settings.canDrawOverlays exists only from API 23, so on API 21 and 22 the call
	        // throws NoSuchMethodError and the AppOps check below is used. Below API 21 drawing is
	        // assumed to be allowed.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            try {
	                return Settings.canDrawOverlays(context);
	            }
	            catch(NoSuchMethodError e) {
	                return hasOverlayPermission(context);
	            }
	        }
	        return true;
	    }

	    private boolean hasOverlayPermission(final Context context) 
	    {

	        // Reads the app-op through reflection. Any failure, including a missing AppOpsManager,
	        // ends in false.
	        try {
	            Object manager = context.getSystemService(Context.APP_OPS_SERVICE);

	            if (manager == null) {
	                return false;
	            }

	            final Method method =
	                    AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);

	            // 24 is the app-op code for drawing over other apps
	            int result =
	            	(Integer) method.invoke(manager, 24, Binder.getCallingUid(),
	                        "com.dorteto.minialimi");
	            return result == AppOpsManager.MODE_ALLOWED;

	        } catch (Exception ignore) {
	        }
	        return false;
	    }

	public void updateLayout()
	{
		if(windowManager != null) 
		{
			try
			{
				// Applies every change made to layoutParams. The IllegalArgumentException thrown
				// for a view that is not attached, for example after removal, is ignored.
				windowManager.updateViewLayout(floatingView, layoutParams);
			}
			catch(IllegalArgumentException e)
			{
			}	
		}
	}
}
