/*
 * Runs a web browser in a floating overlay window: a small icon bubble that expands into a panel
 * with a WebView, an address field, navigation buttons, a transparency slider and resize handles.
 * onCreate builds everything in setupView, but only when overlay permission is granted. setupView
 * adds floatingView to the WindowManager once, and later changes to the shared layoutParams
 * (position, width, alpha, flags) reach the screen only through refreshLayout. showPanel and
 * hidePanel switch between the expanded panel and the collapsed bubble, while touch listeners
 * drag, resize and dock the window and save its position and size to default SharedPreferences,
 * which setupView reads back on the next start. A Handler takes numbered messages and ignores them
 * until setupView sets serviceReady; unreadCount, startHidden and overlapMode are static fields of
 * MiniApplication that other code can also read and write.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import java.lang.reflect.Method;

/**
 * A started service only: onBind returns null, so clients cannot bind, and the service lives from
 * startService until stopSelf or stopService.
 */
@SuppressLint("NewApi")
public class NotificationUIInternet extends Service {

    private MiniApplication app;
    /**
     * The one set of window parameters for floatingView; code edits its fields in place and then
     * calls refreshLayout to push them to the WindowManager.
     */
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    /**
     * Root view inflated from internet_service; setupView adds it to the WindowManager, and
     * onDestroy removes it only if serviceReady was reached.
     */
    private View floatingView;
    private PowerManager powerManager;

    // 화면 크기 저장
    private int maxWindowX = -1;
    /**
     * Both bounds stay -1 until updateScreenBounds runs on a touch-down; each is the display size
     * minus the view's current size, e.g. a 1080 px wide display and a 200 px wide view give
     * maxWindowX 880.
     */
    private int maxWindowY = -1;

    // 플로팅뷰, 원터치 확장뷰 확장시 true
    private boolean expanded = false;

    // 플로팅뷰 안보일때 true
    private boolean hidden = false;

    // 플로팅뷰 아이콘, 메시지카운트
    private CircleImageView iconView;
    private TextView messageCountView;
    /**
     * The collapsed bubble: it is visible while the panel is collapsed and gone while it is
     * expanded, and floatTouchListener handles drags and taps on it.
     */
    private FrameLayout titleLayout;

    // 원터치 확장뷰 성분
    private LinearLayout notiListLayout;
    /**
     * Content of the panel; the resize listeners make it INVISIBLE during a drag so that only the
     * red hint background shows.
     */
    private LinearLayout notiListChild;

    // 리사이즈 하나일때 힌트 제공 여부 결정
    private boolean showsResizeHints = true;

    // 플로팅뷰 투명도 설정 바
    private DiscreteSeekBar alphaSeekBar;

    // 리사이즈 최소 제한폭
    int minWidth = 0;

    /**
     * Its height, saved as i_height, sets the browser's height; the window width set in
     * layoutParams sets its width.
     */
    private LinearLayout webviewLayout;
    private EditText addressField;
    private AdvancedWebView webView;


    // 리사이즈 우상향 버튼
    private BootstrapButton resizeRightButton;

    // 리사이즈 좌상향 버튼
    private BootstrapButton resizeLeftButton;

    /**
     * Fallback panel width of 320dp in pixels, used by showPanel while i_width has not been saved
     * yet.
     */
    private int defaultWidth = 0;
    private SharedPreferences preferences;
    /**
     * 50dp in pixels, set in setupView; floatTouchListener counts a gesture as a drag only after
     * its accumulated movement passes this value.
     */
    private int touchSlop = 0;
    /**
     * Becomes true only at the end of setupView; the handler drops all messages before then, and
     * onDestroy removes the window only after it.
     */
    private boolean serviceReady = false;
    /**
     * Set by moveTouchListener on each move; the next hidePanel docks the bubble to a side once
     * and clears it.
     */
    private boolean moved = false;

    /**
     * Holds one step of forward history: the URL shown just before the last back navigation. An
     * empty string means the forward button does nothing.
     */
    private String forwardUrl ="";

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate() {
        // Without overlay permission setupView is skipped, so the service runs with no window,
        // every view field stays null and serviceReady stays false.
        super.onCreate();
        if (canDrawOverlay(this)) {
            setupView();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // serviceReady is set only after addView, so the flag tells whether there is a view in the
        // window to remove.
        if (windowManager != null && floatingView != null) {
            if (serviceReady) {
                windowManager.removeView(floatingView);
            }
        }
        // However the service stops, its WebView is released with it.
        if (webView != null) {
            webView.destroy();
        }
        // startHidden ends true whenever the panel was hidden or it was already true. It stays
        // false only when both were false.
        if (hidden == false && !MiniApplication.startHidden) {
            MiniApplication.startHidden = false;
        } else {
            MiniApplication.startHidden = true;
        }
        // Releases Glide's in-memory image cache for this context as the service ends.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    private void setupView() {
        // Order matters here: webView, layoutParams and the views used by the listeners must all
        // exist before the final showPanel call and before the handler starts accepting messages.
        app = (MiniApplication) getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        floatingView = inflater.inflate(R.layout.internet_service, null);

        messageCountView = (TextView) floatingView.findViewById(R.id.tv_msgcount);
        webviewLayout = (LinearLayout) floatingView.findViewById(R.id.webview_layout);

        webView = (AdvancedWebView) floatingView.findViewById(R.id.webview);
        // Reopens the page last saved by onPageFinished; a fixed default URL is used when nothing
        // has been saved.
        webView.loadUrl(preferences.getString("lastpage",  "http://www.naver.com"));

        final ProgressBar progressBar = (ProgressBar) floatingView.findViewById(R.id.w_progress);

        // The progress bar shows while a page loads and hides once progress reaches 100.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                //Make the bar disappear after URL is loaded and show different progress states
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Except for onPageStarted and onPageFinished, every override below only calls the
        // superclass, so those events keep WebView's default handling. The two callbacks use
        // addressField, which is assigned further down; WebView delivers them on the main thread,
        // and this method keeps that thread busy until it returns.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The address bar shows the new URL as soon as loading begins, and again on finish
                // in case a redirect changed it.
                addressField.setText(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                addressField.setText(url);
                // 마지막 페이지 저장
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("lastpage", url);
                editor.commit();

                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                super.onFormResubmission(view, dontResend, resend);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }

        });

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Movement threshold for the bubble drag; at density 2.0 this is 100 px.
        touchSlop = dpToPx(50);

        // 뱃지 카운트 뷰 설정
        if (MiniApplication.unreadCount <= 0) {
            messageCountView.setVisibility(View.GONE);
        } else {
            messageCountView.setText("" + MiniApplication.unreadCount);
        }

        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);

        // 320dp converted to pixels, e.g. 960 px at density 3.0.
        defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());

        // TYPE_PHONE makes this an overlay above other apps. FLAG_NOT_TOUCH_MODAL passes touches
        // outside the window to the apps behind it, and FLAG_WATCH_OUTSIDE_TOUCH still reports
        // them. The MATCH_PARENT width lasts only until showPanel or hidePanel sets a width.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner,
        // restored from the last saved position.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = preferences.getInt("i_x", 0);
        layoutParams.y = preferences.getInt("i_y", 0);

        // 서비스 루틴을 루트뷰에 add
        windowManager.addView(floatingView, layoutParams);     // layoutParams 를 이용해 에드뷰
        notiListLayout = (LinearLayout) floatingView.findViewById(R.id.noti_list_layout);
        notiListLayout.setBackgroundResource(R.drawable.round);
        notiListLayout.setVisibility(View.GONE);                // GONE : 아예 안보이는 상태
        notiListChild = (LinearLayout) floatingView.findViewById(R.id.noti_list_child);
        // Lower bound for the resize handles: a new width is applied only when it is strictly
        // greater than this.
        minWidth = app.dpToPx(150);

        // iconviw 크기 초기화 및 메시지 카운트 초기화
        iconView = (CircleImageView) floatingView.findViewById(R.id.iv_round_icon);
        // Icon size is stored in dp (default 35). Integer division sizes the badge: 35/14 = 2
        // gives a text size of dpToPx(2), and 35/3 = 11 gives an 11dp square.
        int savedIconSize = preferences.getInt("i_icon", 35);
        ViewGroup.LayoutParams iconParams = iconView.getLayoutParams();
        iconParams.height = dpToPx(savedIconSize);
        iconParams.width = dpToPx(savedIconSize);
        iconView.setLayoutParams(iconParams);
        messageCountView.setTextSize(dpToPx(savedIconSize / 14));
        ViewGroup.LayoutParams messageCountParams = messageCountView.getLayoutParams();

        messageCountParams.height = dpToPx(savedIconSize /3);
        messageCountParams.width = dpToPx(savedIconSize /3);
        messageCountView.setLayoutParams(messageCountParams);

        // 타이틀레이아웃
        titleLayout = (FrameLayout) floatingView.findViewById(R.id.noti_title_layout);
        // The bubble is shown first, but the showPanel call at the end of setupView hides it again
        // and expands the panel.
        titleLayout.setVisibility(View.VISIBLE);
        titleLayout.setOnTouchListener(floatTouchListener);

        // 투명도 조절 SeekBar 설정
        alphaSeekBar = (DiscreteSeekBar) floatingView.findViewById(R.id.sk_popup);
        // Only user drags are handled. Progress 0 to 100 maps to window alpha 0.0 to 1.0, e.g. 40
        // becomes 0.4, and refreshLayout applies it at once.
        alphaSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (layoutParams != null) {
                        layoutParams.alpha = progress / 100.0f;
                        refreshLayout();

                        // In overlap mode the alpha changes the window but is not persisted.
                        if (!MiniApplication.overlapMode) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("i_alpha", progress);
                            editor.commit();
                        }
                    }
                }

            }
        });
        // A programmatic setProgress reports fromUser false, so the listener neither applies nor
        // saves it; the next line sets the alpha directly, and the refreshLayout inside showPanel
        // applies it.
        alphaSeekBar.setProgress(preferences.getInt("i_alpha", 100));
        layoutParams.alpha = (preferences.getInt("i_alpha", 100)) / 100.0f;

        // 종료버튼
        final BootstrapButton closeButton = (BootstrapButton) floatingView.findViewById(R.id.bt_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only collapses the panel to the bubble (hideFloating false); the service
                // and the page stay alive.
                hidePanel(false);
            }
        });

        // Stopping the service leads to onDestroy, which removes the overlay window.
        floatingView.findViewById(R.id.bt_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.destroy();
                stopSelf();
                Toaster.showCustomToast(app, "멀티인터넷을 종료합니다.", Toast.LENGTH_LONG);
            }
        });

        // Records the current URL as the forward target before going back; only this one step is
        // kept.
        floatingView.findViewById(R.id.bt_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView.canGoBack()){
                    forwardUrl = webView.getUrl();
                    webView.goBack();
                }
                else {
                    Toaster.showCustomToast(app, "더이상 뒤로가기 할 수 없습니다. 백그라운드앱의 뒤로가기를 원하시면 인터넷 창을 최소화 혹은 종료 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
                }
            }
        });

        floatingView.findViewById(R.id.bt_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the recorded URL; the value is not cleared afterwards, so repeated taps
                // load the same page again.
                if(!"".equals(forwardUrl)) {
                    webView.loadUrl(forwardUrl);
                }
            }
        });

        floatingView.findViewById(R.id.bt_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the saved homepage, or the same fixed default used for the first page.
                webView.loadUrl(preferences.getString("homepage", "http://www.naver.com"));
            }
        });

        floatingView.findViewById(R.id.bt_add_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                // The URL of whatever page is shown now becomes the homepage used by the home
                // button and by the address field on the next start.
                editor.putString("homepage", webView.getUrl());
                editor.commit();

                Toaster.showCustomToast(app, "홈페이지로 지정되었습니다.", Toast.LENGTH_SHORT);
            }
        });

        floatingView.findViewById(R.id.bt_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets both the browser height and the window width to 200dp; these sizes are not
                // saved, so the next start returns to i_width and i_height.
                webviewLayout.getLayoutParams().height = dpToPx(200);
                layoutParams.width = dpToPx(200);
                refreshLayout();

                Toaster.showCustomToast(app, "화면사이즈가 리셋되었습니다.", Toast.LENGTH_SHORT);
            }
        });

        iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));

        // 리사이즈 버튼 설정
        resizeLeftButton = (BootstrapButton) floatingView.findViewById(R.id.bt_resize_left);        // 리사이즈 버튼
        resizeLeftButton.setOnTouchListener(leftResizeListener);
        resizeLeftButton.setVisibility(View.GONE);
        resizeRightButton = (BootstrapButton) floatingView.findViewById(R.id.bt_resize_right);        // 리사이즈 버튼
        resizeRightButton.setOnTouchListener(rightResizeListener);
        resizeRightButton.setVisibility(View.VISIBLE);

        // 초기 웹뷰 높이 설정
        ViewGroup.LayoutParams lpHeight = webviewLayout.getLayoutParams();
        // The saved height is in pixels; the default is 330dp converted with the application's
        // dpToPx.
        lpHeight.height = preferences.getInt("i_height", app.dpToPx(330));
        webviewLayout.setLayoutParams(lpHeight);
        webviewLayout.requestLayout();

        // 뷰 사용 가능 설정
        serviceReady = true;

        // 잠금화면 사용시 잠금처리
        if (MiniApplication.startHidden) {
            // The hide message is queued and runs after setupView returns, so it follows the
            // showPanel call below: the window ends up GONE while the panel state is expanded.
            handler.sendMessage(handler.obtainMessage(9));
        }

        // 키 이벤트 수신시 웹뷰 뒤로가기
        CFrameLayout serviceRootView = (CFrameLayout) floatingView.findViewById(R.id.service_root_view);
        // Each key event that CFrameLayout passes on is treated as a back navigation, with the
        // same forwardUrl bookkeeping as the back button.
        serviceRootView.setMyKeyEventCallbackListener(new CFrameLayout.KeyEventListener() {
            @Override
            public void onKeyEvent(KeyEvent event) {
                if (webView.canGoBack()) {
                    forwardUrl = webView.getUrl();
                    webView.goBack();
                }
                else {
                    Toaster.showCustomToast(app, "더이상 뒤로가기 할 수 없습니다. 백그라운드앱의 뒤로가기를 원하시면 인터넷 창을 닫은 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
                }
            }

        });


        addressField = (EditText) floatingView.findViewById(R.id.et_address);
        // Starts with the homepage value even though lastpage is being loaded; onPageStarted
        // replaces the text once loading begins.
        addressField.setText(preferences.getString("homepage", "http://www.naver.com"));
        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String url = addressField.getText().toString();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    webView.loadUrl(url);

                    handled = true;
                }
                return handled;
            }
        });
        addressField.setSelectAllOnFocus(true);

        View moveView = floatingView.findViewById(R.id.view_move);
        moveView.setOnTouchListener(moveTouchListener);
        // The service opens expanded with the reveal animation rather than as a bubble.
        showPanel(true);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A switch to landscape stops the whole service; portrait and other changes only go to the
        // superclass.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                stopSelf();
            } catch (Exception e) {
            }

        }
    }

    private void updateScreenBounds() {
        // Uses the view's current measured size; before the first layout getWidth is 0 and the
        // bounds equal the full display size.
        DisplayMetrics metrics = new DisplayMetrics();

        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        if (floatingView != null) {
            maxWindowX = metrics.widthPixels - floatingView.getWidth();
            maxWindowY = metrics.heightPixels - floatingView.getHeight();
        }
    }


    // ================================패널 동작 부분=========================
    public void showPanel(boolean animate) {
        // Clears startHidden and sets flags without FLAG_NOT_FOCUSABLE (which hidePanel sets), so
        // the expanded window can take keyboard focus for the address field.
        MiniApplication.startHidden = false;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Restores the last width saved by a resize drag, or the 320dp default.
        layoutParams.width = preferences.getInt("i_width", defaultWidth);
        notiListLayout.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);
        expanded = true;
        refreshLayout();

        // 원터치 확장뷰 나오는 애니메이션(해당 조건에서만 사용가능)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animate) {
            try {
                Animator animator = ViewAnimationUtils.createCircularReveal(notiListLayout, notiListLayout.getWidth() / 2, notiListLayout.getHeight() / 2, 0, notiListLayout.getWidth());
                animator.setInterpolator(new AccelerateInterpolator(1f));
                animator.setDuration(250);        // 애니메이션 속도 결정

                animator.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void hidePanel(boolean hideFloating) {
        Glide.get(app).clearMemory();
        if (layoutParams != null) {
            // Collapsed, the window is not focusable, so key input goes to the app behind it, and
            // its width wraps the bubble.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            notiListLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            expanded = false;

            // Docking happens only after the panel was dragged by its move handle. Example:
            // display 1080 px wide, view 600 px wide gives leftEnd 300; x 400 gives 700 > 540, so
            // x becomes 1080; x 100 gives 400, so x becomes 0.
            if (moved) {
                DisplayMetrics metric = new DisplayMetrics();

                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);

                int scwidth = metric.widthPixels;
                // 좌측단 위치 끝면 측정: the width was just set to WRAP_CONTENT, so the panel's
                // own width, not yet laid out again, is used
                int leftEnd = floatingView.getWidth() / 2;
                // 우측단으로 위치하기 위한 좌표 측정

                if (layoutParams.x + leftEnd > scwidth / 2) {
                    layoutParams.x = scwidth;
                }
                // 좌측단으로 위치하기 위한 좌표
                else {
                    layoutParams.x = 0;
                }
                moved = false;
            }

            refreshLayout();

            // 카운트 뷰 애니메이션 제거
            messageCountView.setAnimation(null);
            // With hideFloating true the whole window goes GONE and hidden is set; otherwise the
            // bubble stays visible.
            if (hideFloating) {
                hidden = true;
                floatingView.setVisibility(View.GONE);
            } else {
                hidden = false;
            }
        }
    }

    private int dpToPx(int dp) {
        // Converts with the display density and truncates, e.g. 50dp at density 2.75 gives 137.5,
        // which becomes 137 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // 뷰가 안드로이드 사용 버전별로 표시 가능한지를 확인
    private boolean canDrawOverlay(Context context) {
        // Before Lollipop overlays need no runtime check. Settings.canDrawOverlays exists only
        // from API 23, so on older versions the call throws NoSuchMethodError and the check falls
        // back to AppOps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        try {
            return Settings.canDrawOverlays(context);
            // canDrawOverlays 미지원 버전 예외처리
        } catch (NoSuchMethodError e) {
            return checkOverlayOp(context);
        }
    }

    private boolean checkOverlayOp(Context context) {
        // checkOp is called by reflection with the calling uid and a fixed package name; any
        // failure along the way, including a missing method, counts as no permission.
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method dispatchMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            Integer mode = (Integer) dispatchMethod.invoke(manager, 24, Binder.getCallingUid(), "com.dorteto.minialimi");
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 현재 variation의 레이아웃을 반영하기 위해 반드시 필요한 렌더링 메소드
     */
    public void refreshLayout() {
        // Does nothing before setupView has set windowManager. An IllegalArgumentException, thrown
        // when floatingView is not attached to the window manager, is swallowed, so calls after
        // removal are harmless.
        if (windowManager != null) {
            try {
                windowManager.updateViewLayout(floatingView, layoutParams);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    //============= 핸들러 클레스 ================================
    /* 각종 핸들러
         * 0 : 원터치 확장뷰 닫기
         * 1 : 메시지 카운트 증가 후 플로팅 버튼 표시
         * 5 : 깜빡임 오류 안내
         * 6 : 플로팅뷰 숨기고 메시지 카운트 증가
         * 7 : 원터치 확장뷰를 연 뒤 8번 호출
         * 8 : 원터치 확장뷰 닫기
         * 9 : 플로팅뷰 숨기기
         * 10: 레이아웃 리프레시
         * 11: 아이콘 원래대로 돌려놓기
         * 12: 플로팅뷰, 원터치 확장뷰를 좌우 사이드로 위치시키기 위한 핸들러
         * 15: 레이아웃 리프레시
         * 16: 원터치 확장뷰 강제 오픈
         * */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Every message is dropped before setupView finishes, including for the whole life of
            // a service started without overlay permission.
            if (!serviceReady) {
                return;
            }

            switch (msg.what) {

                case 0:
                    // i_floating decides whether the bubble is shown again; either way the panel
                    // collapses to the bubble state.
                    if (preferences.getBoolean("i_floating", true)) {
                        if (floatingView != null) {
                            floatingView.setVisibility(View.VISIBLE);
                        }
                        refreshLayout();
                    }
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));

                    hidePanel(false);
                    break;
                // The count goes up only while collapsed. The badge text is capped: a count of 100
                // or more shows "99" while unreadCount keeps counting.
                case 1:
                    if (preferences.getBoolean("i_floating", true)) {
                        if (expanded == true) {
                            refreshLayout();

                            if (notiListLayout != null) {
                                notiListLayout.setVisibility(View.VISIBLE);
                            }

                            if (titleLayout != null) {
                                titleLayout.setVisibility(View.GONE);
                            }
                        }
                        // 축소시 화면 표시 관련 설정
                        else {
                            if (messageCountView != null) {          // 향상 시작버튼에 숫자 표시
                                messageCountView.setVisibility(View.GONE);
                                MiniApplication.unreadCount++;
                                if (MiniApplication.unreadCount < 100) {
                                    messageCountView.setText("" + MiniApplication.unreadCount);
                                } else {
                                    messageCountView.setText("99");
                                }
                                messageCountView.setVisibility(View.VISIBLE);
                                new d(messageCountView).a(1).a();
                            }

                            if (floatingView != null) {          // 시작버튼 보이게 설정
                                floatingView.setVisibility(View.VISIBLE);
                            }
                            refreshLayout();
                            if (hidden) {
                                hidden = false;
                            }
                        }
                        iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));
                    }

                    preferences.getBoolean("i_flashEffect", false);
                    break;
                case 5:
                    Toaster.showCustomToast(app, getString(R.string.flash_error), Toast.LENGTH_SHORT);
                    break;
                // hidePanel(true) hides the window and sets hidden; with floating enabled the
                // count is then raised the same way as in case 1.
                case 6:
                    hidePanel(true);
                    if (preferences.getBoolean("i_floating", true)) {
                        MiniApplication.unreadCount++;
                        if (MiniApplication.unreadCount < 100) {
                            messageCountView.setText("" + MiniApplication.unreadCount);
                        } else {
                            messageCountView.setText("99");
                        }

                        refreshLayout();
                        if (hidden) {
                            hidden = false;
                        }

                        iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));
                    }
                    break;
                // Expands without animation, then queues 8, which collapses the panel again after
                // this message is handled.
                case 7:
                    if (floatingView != null) {
                        floatingView.setVisibility(View.VISIBLE);
                    }
                    showPanel(false);
                    handler.sendMessage(handler.obtainMessage(8));
                    break;

                case 8:
                    hidePanel(false);
                    // With floating disabled, collapsing is followed by hiding the window
                    // completely through message 9.
                    if (!preferences.getBoolean("i_floating", true)) {
                        handler.sendMessage(handler.obtainMessage(9));
                    }
                    break;

                case 9:
                    if (floatingView != null)
                        floatingView.setVisibility(View.GONE);
                    break;

                case 10:
                    refreshLayout();
                    break;

                case 11:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));

                    break;

                // Recomputes maxWindowX from the current view width and snaps to the nearer side:
                // display 1080 px and view 120 px give max 960, so x 500 > 480 becomes 960 and x
                // 300 becomes 0. The result is saved as the start position.
                case 12:
                    DisplayMetrics metric = new DisplayMetrics();

                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);

                    if (floatingView != null)
                        maxWindowX = metric.widthPixels - floatingView.getWidth();

                    // 우측단으로 위치하기 위한 좌표
                    if (layoutParams.x > maxWindowX / 2) {
                        layoutParams.x = maxWindowX;
                    }
                    // 좌측단으로 위치하기 위한 좌표
                    else {
                        layoutParams.x = 0;
                    }

                    refreshLayout();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("i_x", layoutParams.x);
                    editor.putInt("i_y", layoutParams.y);

                    editor.commit();

                    break;

                case 15:
                    // 레이아웃 리프레시
                    refreshLayout();
                    break;

                case 16:
                    // Same display update as case 1 but without raising the count; then the panel
                    // is opened with animation whatever its state was.
                    if (preferences.getBoolean("i_floating", true)) {
                        if (expanded == true) {
                            refreshLayout();

                            if (notiListLayout != null) {
                                notiListLayout.setVisibility(View.VISIBLE);
                            }

                            if (titleLayout != null) {
                                titleLayout.setVisibility(View.GONE);
                            }
                        }
                        // 축소시 화면 표시 관련 설정
                        else {
                            if (messageCountView != null) {
                                messageCountView.setVisibility(View.GONE);
                            }

                            if (floatingView != null) {          // 시작버튼 보이게 설정
                                floatingView.setVisibility(View.VISIBLE);
                            }
                            refreshLayout();
                            if (hidden) {
                                hidden = false;
                            }
                        }
                        iconView.setImageDrawable(getResources().getDrawable(R.drawable.internet));
                    }

                    // 노티 패널을 무조건 오픈
                    showPanel(true);
                    (new c(floatingView.findViewById(R.id.bt_close))).a(5).a(5000L).a();

                    break;

            }
        }
    };

    // 원터치버튼 제어 터치리스너
    private View.OnTouchListener floatTouchListener = new View.OnTouchListener() {

        // Per-gesture state, reset on each ACTION_DOWN and kept in the listener object between
        // events.
        int movedX = 0;
        int movedY = 0;

        float touchStartX;
        float touchStartY;

        int windowStartX;
        int windowStartY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateScreenBounds();
                    movedX = 0;
                    movedY = 0;

                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();

                    windowStartX = layoutParams.x;
                    windowStartY = layoutParams.y;


                    break;
                case MotionEvent.ACTION_MOVE:
                    // The delta is measured from the gesture start, not from the previous event,
                    // and each move adds its absolute delta again, so the sum grows faster than
                    // the distance: with a 50 px slop, staying 30 px away for two move events
                    // gives 60 and starts the drag.
                    int deltaX = (int) (event.getRawX() - touchStartX);
                    int deltaY = (int) (event.getRawY() - touchStartY);

                    movedX += Math.abs(deltaX);
                    movedY += Math.abs(deltaY);

                    if (movedX > touchSlop || movedY > touchSlop) {
                        layoutParams.x = windowStartX + deltaX;
                        layoutParams.y = windowStartY + deltaY;
                        refreshLayout();
                    }
                    break;
                // Below the slop the gesture counts as a tap. The resize handle on the side facing
                // the screen centre is shown: right half of the screen shows the left handle. The
                // badge is cleared and the panel expands.
                case MotionEvent.ACTION_UP:
                    // 동작 감지 상 오차 허용범위 내면 터치로 간주

                    if (movedX > touchSlop || movedY > touchSlop) {
                        // 마그네틱 효과를 위한 부분
                        if (preferences.getBoolean("i_magneticEffect", false)) {
                            // With the magnetic option on, a drag that ends in the right half
                            // snaps to maxWindowX and one in the left half snaps to 0; the final
                            // position is saved either way.
                            if (layoutParams.x > maxWindowX / 2) {
                                layoutParams.x = maxWindowX;
                            }
                            // 좌측단으로 위치하기 위한 좌표
                            else {
                                layoutParams.x = 0;
                            }
                        }
                        refreshLayout();

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("i_x", layoutParams.x);
                        editor.putInt("i_y", layoutParams.y);

                        editor.commit();
                    } else {
                        if (layoutParams.x > maxWindowX / 2) {
                            resizeLeftButton.setVisibility(View.VISIBLE);
                            resizeRightButton.setVisibility(View.GONE);
                        } else {
                            resizeLeftButton.setVisibility(View.GONE);
                            resizeRightButton.setVisibility(View.VISIBLE);
                        }
                        MiniApplication.unreadCount = 0;
                        messageCountView.setText("0");
                        messageCountView.setVisibility(View.GONE);

                        // 클릭으로 간주
                        // 원터치 버튼 눌러 확장뷰 나타나게 동작
                        showPanel(true);
                    }

                    break;
            }
            return true;
        }
    };

    /**
     * Dragging right widens the window and dragging down grows the browser height. Both change
     * only while the new width stays above minWidth: start 600, minWidth 412 and a drag of -250
     * gives 350, which is rejected, so the size stays at the last accepted values.
     */
    private View.OnTouchListener rightResizeListener = new View.OnTouchListener() {
        float startX;
        float startY;

        int startWidth;
        int startHeight;
        ViewGroup.LayoutParams lp;
        DisplayMetrics metrics = new DisplayMetrics();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Records the drag start and the current sizes; lp is the browser layout's params
                // object, so edits to lp.height change it in place.
                case MotionEvent.ACTION_DOWN:
                    updateScreenBounds();
                    startX = event.getRawX();
                    startY = event.getRawY();

                    startWidth = layoutParams.width;
                    startHeight = webviewLayout.getHeight();

                    lp = (webviewLayout).getLayoutParams();

                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                    Toaster.showCustomToast(app, getString(R.string.drag), Toast.LENGTH_SHORT);
                    // During the drag the content is hidden and a red background marks the resize.
                    if (showsResizeHints) {
                        notiListChild.setVisibility(View.INVISIBLE);
                        notiListLayout.setBackgroundResource(R.drawable.round_red);
                    }
                    refreshLayout();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int deltaX = (int) (event.getRawX() - startX);
                    int deltaY = (int) (event.getRawY() - startY);

                    int newWidth = startWidth + deltaX;

                    if (newWidth > minWidth) {
                        lp.height = startHeight + deltaY;
                        layoutParams.width = newWidth;

                        refreshLayout();
                    }

                    break;
                // Saves the final sizes. With hints on, the laid-out height is then clamped so
                // that it plus 85dp fits the display: at 2000 px and density 2.75 (85dp = 233 px)
                // the height is cut to 1767 and saved instead.
                case MotionEvent.ACTION_UP:
                    Toaster.cancelToast();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("i_height", lp.height);
                    editor.putInt("i_width", layoutParams.width);

                    if (showsResizeHints) {
                        notiListLayout.setBackgroundResource(R.drawable.round);
                        notiListChild.setVisibility(View.VISIBLE);

                        // 웹뷰 정렬
                        ViewGroup.LayoutParams lpWebView = webviewLayout.getLayoutParams();

                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                        int height = webviewLayout.getHeight();
                        if (displayMetrics.heightPixels < height + app.dpToPx(85)) {
                            lpWebView.height = displayMetrics.heightPixels - app.dpToPx(85);
                            webviewLayout.setLayoutParams(lpWebView);
                            webviewLayout.requestLayout();
                            editor.putInt("i_height", lpWebView.height);
                        }

                        refreshLayout();
                    }
                    editor.commit();
                    // Puts the bar back to the saved alpha; being programmatic, this does not
                    // trigger the save in the listener.
                    alphaSeekBar.setProgress(preferences.getInt("i_alpha", 100));
                    break;
            }
            return true;
        }
    };

    /**
     * Mirror of rightResizeListener: dragging left widens the window (width = start - deltaX).
     * layoutParams.x is not changed, so the left edge stays in place and the width change shows on
     * the right.
     */
    private View.OnTouchListener leftResizeListener = new View.OnTouchListener() {
        float startX;
        float startY;

        int startWidth;
        int startHeight;
        ViewGroup.LayoutParams lp;
        DisplayMetrics metrics = new DisplayMetrics();

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateScreenBounds();
                    startX = event.getRawX();
                    startY = event.getRawY();

                    startWidth = layoutParams.width;
                    startHeight = webviewLayout.getHeight();

                    lp = (webviewLayout).getLayoutParams();

                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                    Toaster.showCustomToast(app, getString(R.string.drag), Toast.LENGTH_SHORT);
                    if (showsResizeHints) {
                        notiListChild.setVisibility(View.INVISIBLE);
                        notiListLayout.setBackgroundResource(R.drawable.round_red);
                    }
                    refreshLayout();
                    break;

                case MotionEvent.ACTION_MOVE:
                    int deltaX = (int) (event.getRawX() - startX);
                    int deltaY = (int) (event.getRawY() - startY);

                    int newWidth = startWidth - deltaX;

                    if (newWidth > minWidth) {
                        lp.height = startHeight + deltaY;
                        layoutParams.width = newWidth;

                        refreshLayout();
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    Toaster.cancelToast();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("i_height", lp.height);
                    editor.putInt("i_width", layoutParams.width);

                    if (showsResizeHints) {
                        notiListLayout.setBackgroundResource(R.drawable.round);
                        notiListChild.setVisibility(View.VISIBLE);

                        // 웹뷰 높이 정렬
                        ViewGroup.LayoutParams lpWebView = webviewLayout.getLayoutParams();
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                        int height = webviewLayout.getHeight();
                        if (displayMetrics.heightPixels < height + app.dpToPx(85)) {
                            lpWebView.height = displayMetrics.heightPixels - app.dpToPx(85);
                            webviewLayout.setLayoutParams(lpWebView);
                            webviewLayout.requestLayout();
                            editor.putInt("i_height", lpWebView.height);
                        }

                        refreshLayout();
                    }
                    editor.commit();
                    alphaSeekBar.setProgress(preferences.getInt("i_alpha", 100));
                    break;
            }
            return true;
        }
    };

    /**
     * Drags the expanded panel by its move handle with no slop: each move applies the delta from
     * the gesture start and sets moved for hidePanel.
     */
    private View.OnTouchListener moveTouchListener = new View.OnTouchListener() {

        int movedX = 0;
        int movedY = 0;

        float touchStartX;
        float touchStartY;

        int windowStartX;
        int windowStartY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateScreenBounds();
                    movedX = 0;
                    movedY = 0;

                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();

                    windowStartX = layoutParams.x;
                    windowStartY = layoutParams.y;


                    break;
                case MotionEvent.ACTION_MOVE:

                    moved = true;

                    int deltaX = (int) (event.getRawX() - touchStartX);
                    int deltaY = (int) (event.getRawY() - touchStartY);

                    movedX += Math.abs(deltaX);
                    movedY += Math.abs(deltaY);

                    layoutParams.x = windowStartX + deltaX;
                    layoutParams.y = windowStartY + deltaY;
                    refreshLayout();

                    break;
                case MotionEvent.ACTION_UP:
                    // On release the panel docks by its centre. Example: display 1080, width 600
                    // and x 300 give 600 > 540, so x becomes 480 (flush right) while i_x is saved
                    // as 1080; otherwise x and i_x are 0.
                    SharedPreferences.Editor editor = preferences.edit();

                    // 플로팅버튼 시작 위치 도킹 설정을 위한 좌표 조사
                    DisplayMetrics metric = new DisplayMetrics();

                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metric);

                    int scwidth = metric.widthPixels;
                    // 좌측단 위치 끝면 측정
                    int leftEnd = layoutParams.width / 2;
                    // 우측단으로 위치하기 위한 좌표 측정

                    if (layoutParams.x + leftEnd > scwidth / 2) {
                        layoutParams.x = scwidth - layoutParams.width;
                        editor.putInt("i_x", scwidth);
                        editor.putInt("i_y", layoutParams.y);
                    }

                    // 좌측단으로 위치하기 위한 좌표
                    else {
                        layoutParams.x = 0;
                        editor.putInt("i_x", 0);
                        editor.putInt("i_y", layoutParams.y);
                    }


                    refreshLayout();

                    editor.commit();
            }
            return true;
        }
    };

}
