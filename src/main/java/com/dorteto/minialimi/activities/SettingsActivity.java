/*
 * Builds the settings screen and keeps each row in step with a key in the default
 * SharedPreferences. onCreate finds each row, fills its widget from the stored value and wires a
 * handler that commits the new value on change. Where other parts of the app must react, the
 * handler also posts a BusEvent on the shared EventBus or restarts the NotificationUI service.
 * Steps that need another screen (PIN lock, overlay permission, photo crop) leave through
 * startActivityForResult and come back through onActivityResult, which branches on the request
 * code. The fields hold the widgets and the state that these callbacks share, such as the chosen
 * icon type and whether the caller should get RESULT_OK.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.bus.EventBus;
import com.dorteto.minialimi.db.MessageStore;
import com.dorteto.minialimi.event.BusEvent;
import com.dorteto.minialimi.notiservice.NotificationUI;
import com.dorteto.minialimi.update.VersionChecker;
import com.dorteto.minialimi.update.VersionResults;
import com.dorteto.minialimi.utils.CircleImageView;
import com.dorteto.minialimi.utils.Toaster;
import com.github.orangegangsters.lollipin.lib.managers.AppLock;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yalantis.ucrop.UCrop;

import gun0912.tedbottompicker.TedBottomPicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Stack;

public class SettingsActivity extends ADActivity
{
    /**
     * True only after isNotificationListenerEnabled has found this package among the enabled
     * notification listeners. Until then the icon slider's change handler does nothing at all.
     */
    private boolean listenerEnabled=false;
    private boolean serviceEnabled=false;
    private int lastRequestCode=-1;
    /**
     * Set once messages may have been deleted, either by confirming delete-all or by opening
     * DeleteActivity; onBackPressed then finishes with RESULT_OK.
     */
    private boolean resultPending=false;

    /**
     * Carries the icon choice between the single-choice dialog, its OK button and the photo or
     * crop results, which store it as ShowIconType: 0 shows ic_people, 1 ic_launcher, 2 a
     * user-picked image.
     */
    private int selectedIconType=0;
    /**
     * Last percentage taken from the slider, reused for the label text after the event is posted.
     */
    private int iconSize;
    private AppCompatSeekBar iconSeekBar;
    private TextView iconLabel;
    private CircleImageView iconImage;
    private SwitchCompat floatingSwitch;
    private SwitchCompat autoHideSwitch;
    private SwitchCompat phoneTypeSwitch;
    private SwitchCompat magneticSwitch;
    private SwitchCompat screenLockSwitch;
    private SwitchCompat languageSwitch;
    private BootstrapButton helpButton;
    private BootstrapButton updateButton;

    /**
     * Default shared preferences for the whole app. Every write in this class uses commit(), so
     * the value is on disk before the next line runs.
     */
    private SharedPreferences prefs;

    /**
     * Target file for the UCrop output, given a fresh timestamped name on each pick so that
     * earlier icons are not overwritten.
     */
    private String cropPath;
    private MiniApplication application;

    private Tracker tracker;
    /**
     * Starts at ERROR, so the update button does nothing until VersionChecker reports UPDATE.
     */
    private VersionResults.VersionStatus updateState= VersionResults.VersionStatus.ERROR;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onBackPressed()
    {
        // With no pending result the activity finishes with whatever result it already has, which
        // by default is RESULT_CANCELED.
        if(resultPending)
            setResult(RESULT_OK);
        finish();
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Reached when the running activity gets a new intent. The ServiceHide extra shows the
        // same guide around the floating icon switch that onCreate shows on a first launch.
        if(intent.getBooleanExtra("ServiceHide", false) == true)
        {
            // shows the guide for the floating icon view switch.
            com.getkeepsafe.taptargetview.TapTargetView.showFor(this,
                    com.getkeepsafe.taptargetview.TapTarget.forView(floatingSwitch, "플로팅 아이콘뷰 사용설정", "아이콘뷰를 사용하지 않으시려면 아이콘뷰 사용설정을 OFF로 변경해주세요.")
                    .outerCircleColor(R.color.fbutton_color_orange)
                    .targetCircleColor(R.color.white)
                    .titleTextSize(30)
                    .titleTextColor(R.color.black)
                    .descriptionTextSize(20)
                    .descriptionTextColor(R.color.black)
                    .textTypeface(Typeface.SANS_SERIF)
                    .dimColor(R.color.fbutton_color_silver)
                    .drawShadow(true)
                    .cancelable(true)
                    .tintTarget(false)
                    .transparentTarget(true)
                    .targetRadius(35),
                    new com.getkeepsafe.taptargetview.TapTargetView.Listener() {
                @Override public void onTargetClick(com.getkeepsafe.taptargetview.TapTargetView guideView) {
                    super.onTargetClick(guideView);
                }});
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView below, or the framework rejects it
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        application =(MiniApplication)(getApplication());

        // Keeps a touch outside the window from finishing the activity.
        setFinishOnTouchOutside(false);
        // 설정 값을 가져온다.
        tracker = ( ( MiniApplication ) getApplication() ).getTracker();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // 현재의 버전을 호출한다.
        try
        {
            // Reads this app's own package info to append versionName in parentheses to the title;
            // if the lookup throws, the plain title is used instead.
            PackageInfo pi = getPackageManager().getPackageInfo("com.dorteto.minialimi", 0);
            setTitle(getString(R.string.app_settings_title)+"("+pi.versionName+")");
        }
        catch(PackageManager.NameNotFoundException e)
        {
            setTitle(R.string.app_settings_title);
        }

        setContentView(R.layout.settings_activity);
        loadAdForView(MiniApplication.maxRetries, R.id.ad_banner_layout2);
        helpButton = (BootstrapButton) findViewById(R.id.bt_help);
        helpButton.setText(getString(R.string.app_help_title));
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both screens are started back to back, so GuideActivity lands on top and
                // GuideMessageActivity appears when the user leaves it.
                Intent intent = new Intent(SettingsActivity.this, GuideMessageActivity.class);
                startActivity(intent);
                intent = new Intent(SettingsActivity.this, GuideActivity.class);
                startActivity(intent);
                tracker.send(new HitBuilders.EventBuilder().setCategory("SettingsActivity").setAction("Help").build());
            }});
        // layout을 설정한다.
        LinearLayout themeLayout= (LinearLayout) findViewById(R.id.theme_layout);
        // Each row layout holds a tv_text1 title, which applyLabel sets, and a tv_text2
        // description, which is set further down for most rows.
        LinearLayout deleteLayout = (LinearLayout) findViewById(R.id.layout0);
        LinearLayout iconLayout = (LinearLayout) findViewById(R.id.layout1);
        LinearLayout screenLockLayout = (LinearLayout) findViewById(R.id.layout2);
        LinearLayout floatingLayout = (LinearLayout) findViewById(R.id.layout3);
        LinearLayout messageLayout = (LinearLayout) findViewById(R.id.layout4);
        LinearLayout autoHideLayout = (LinearLayout) findViewById(R.id.layout5);
        LinearLayout iconTypeLayout = (LinearLayout) findViewById(R.id.layout6);
        LinearLayout fastMsgLayout = (LinearLayout) findViewById(R.id.layout7);
        LinearLayout windowTypeLayout = (LinearLayout) findViewById(R.id.layout8);
        LinearLayout magneticLayout = (LinearLayout) findViewById(R.id.layout9);
        LinearLayout colorLayout = (LinearLayout) findViewById(R.id.layout10);
        LinearLayout languageLayout = (LinearLayout) findViewById(R.id.layout11);

        applyLabel(deleteLayout, R.string.delete_all_message_title);
        findViewById(R.id.bt_delete_all).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Delete all messages from the table.
                final com.gc.materialdesign.b.c dialog = new com.gc.materialdesign.b.c(SettingsActivity.this, getString(R.string.delete_all_message_title), getString(R.string.delete_all_message_content));
                dialog.a(getString(R.string.cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) { dialog.dismiss(); }
                });
                // Besides clearing the message store, this empties the .SecretTalk folder. That
                // folder also holds the custom icon images saved by pickImage and request 1000;
                // the one the prefs point to is kept.
                dialog.a(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        // The store is cleared before the files are removed, and resultPending
                        // makes the back key report RESULT_OK afterwards.
                        MessageStore.getInstance().clearAll(SettingsActivity.this);
                        resultPending=true;
                        // delete all history.
                        String storage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.SecretTalk";
                        deleteRecursive(new File(storage));
                    }});
                dialog.show();
            }});
        // The delete-all row is hidden right after its button is wired, so that handler only runs
        // if the row is shown again.
        deleteLayout.setVisibility(View.GONE);
        findViewById(R.id.bt_delete_select).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marked pending as soon as DeleteActivity opens, whether or not anything is
                // deleted there.
                resultPending=true;
                Intent intent = new Intent(SettingsActivity.this, DeleteActivity.class);
                startActivity(intent);
              }});

        // Setup the icon sizer.
        TextView iconSizeLabel = (TextView) iconLayout.findViewById(R.id.tv_text2);
        // The label shows the stored percentage, 35% when no "icon" key exists yet.
        iconSizeLabel.setText(prefs.getInt("icon", 35) + "%");
        iconSeekBar = (AppCompatSeekBar) iconLayout.findViewById(R.id.seekBar1);
        // A range of 0 to 100 lets the progress value be used directly as the percentage in the
        // label and in the event.
        iconSeekBar.setMax(100);
        iconSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                if(listenerEnabled)
                {
                    iconSize = progress;
                    // Posts the type 13 event first, then saves the value. commit() runs on every
                    // progress tick while the user drags.
                    postIconSizeEvent(progress);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("icon",progress);
                    editor.commit();

                    TextView iconSizeLabel = (TextView) iconLayout.findViewById(R.id.tv_text2);
                    iconSizeLabel.setText(iconSize+"%");
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekbar){}
            @Override
            public void onStopTrackingTouch(SeekBar seekbar){}
        });
        // Runs while listenerEnabled is still false, so it only moves the thumb to the stored
        // value without saving or posting anything.
        iconSeekBar.setProgress(prefs.getInt("icon", 35));

        TextView screenLockLabel= (TextView) screenLockLayout.findViewById(R.id.tv_text2);
        screenLockLabel.setText(R.string.flash_content);
        screenLockSwitch=(SwitchCompat) screenLockLayout.findViewById(R.id.toggle_auto_onoff);	// Screen lock switch.
        screenLockSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The switch has already toggled when onClick runs, so isChecked is the new state.
                // Checked starts PIN setup under 2000, unchecked starts PIN removal under 2001;
                // screenLock is written only in onActivityResult.
                boolean status=screenLockSwitch.isChecked();
                Intent intent = new Intent(SettingsActivity.this, CustomLockActivity.class);
                if(status) {
                    intent.putExtra(AppLock.EXTRA_TYPE, AppLock.ENABLE_PINLOCK);
                    startActivityForResult(intent, 2000);
                }
                else {
                    intent.putExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
                    startActivityForResult(intent, 2001);
                }
           }});
        // Defaults to off when the key has never been written.
        boolean isScreenLock = prefs.getBoolean("screenLock", false);
        screenLockSwitch.setChecked(isScreenLock);

        TextView floatingLabel= (TextView) floatingLayout.findViewById(R.id.tv_text2);
        floatingLabel.setText(R.string.floating_content);
        floatingSwitch=(SwitchCompat) floatingLayout.findViewById(R.id.toggle_auto_onoff);	// icon View switch.
        floatingSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The new value is committed before the service is started or stopped, so
                // NotificationUI reads the updated "floating" key.
                boolean status=floatingSwitch.isChecked();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("floating", status);
                editor.commit();

                // icon view를 켜거나 끈다.
                if (status)
                {
                    startService(new Intent(SettingsActivity.this, NotificationUI.class));
                }
                else
                {
                    stopService(new Intent(SettingsActivity.this, NotificationUI.class));
                }

              // One analytics event is sent for either direction of the toggle.
              tracker.send(new HitBuilders.EventBuilder().setCategory("SettingsActivity").setAction("FloatingToggle").build());
            }});
        // The floating view counts as enabled when the key is missing, unlike most switches here,
        // which default to false.
        boolean floatingEnabled = prefs.getBoolean("floating", true);
        floatingSwitch.setChecked(floatingEnabled);
        // On a first launch with the ServiceHide extra the guide points at the floating switch;
        // onNewIntent shows the same guide for later intents.
        if(this.getIntent().getBooleanExtra("ServiceHide", false) == true)
        {
            // shows the guide for the floating icon view switch.
            com.getkeepsafe.taptargetview.TapTargetView.showFor(this,
                    com.getkeepsafe.taptargetview.TapTarget.forView(floatingSwitch, "플로팅 아이콘뷰 사용설정", "아이콘뷰를 사용하지 않으시려면 아이콘뷰 사용설정을 OFF로 변경해주세요.")
                    .outerCircleColor(R.color.fbutton_color_orange)
                    .targetCircleColor(R.color.white)
                    .titleTextSize(30)
                    .titleTextColor(R.color.black)
                    .descriptionTextSize(20)
                    .descriptionTextColor(R.color.black)
                    .textTypeface(Typeface.SANS_SERIF)
                    .dimColor(R.color.fbutton_color_silver)
                    .drawShadow(true)
                    .cancelable(true)
                    .tintTarget(false)
                    .transparentTarget(true)
                    .targetRadius(35),
                    new com.getkeepsafe.taptargetview.TapTargetView.Listener() {
                @Override public void onTargetClick(com.getkeepsafe.taptargetview.TapTargetView guideView) {
                    super.onTargetClick(guideView);
                }});
        }

        TextView messageLabel= (TextView) messageLayout.findViewById(R.id.tv_text2);
        messageLabel.setText(R.string.app_settings_message_detail);
        messageLayout.setOnClickListener(new View.OnClickListener()
        {
            /**
             * 앱 선택 화면을 보여준다.
             * @param v
             */
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingsActivity.this, AppListActivity.class);
                startActivity(intent);
            }});

        TextView autoHideLabel= (TextView) autoHideLayout.findViewById(R.id.tv_text2);
        autoHideLabel.setText(R.string.auto_hide_content);
        autoHideSwitch=(SwitchCompat) autoHideLayout.findViewById(R.id.toggle_auto_onoff);	// Auto hide switch.
        autoHideSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only stored, with no event posted, so anything that depends on AutoHide must
                // read the pref itself.
                boolean status=autoHideSwitch.isChecked();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("AutoHide", status);
                editor.commit();
            }
        });
        autoHideSwitch.setChecked(prefs.getBoolean("AutoHide", false));

        TextView magneticEFLabel= (TextView) magneticLayout.findViewById(R.id.tv_text2);
        magneticEFLabel.setText(R.string.app_magnetic_content);
        magneticSwitch=(SwitchCompat) magneticLayout.findViewById(R.id.toggle_auto_onoff);	// Magnetic effect switch.
        magneticSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Commits before posting the type 12 event, so a receiver that reads
                // magneticEffect from prefs sees the new value.
                boolean status=magneticSwitch.isChecked();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("magneticEffect", status);
                editor.commit();

                // use event bus.
                BusEvent event = new BusEvent();
                event.setType(12);
                EventBus.getInstance().post(event);
            }
        });
        magneticSwitch.setChecked(prefs.getBoolean("magneticEffect", false));

        TextView phoneTypeLabel= (TextView) windowTypeLayout.findViewById(R.id.tv_text2);
        phoneTypeLabel.setText(getString(R.string.setting_type_phone_content));
        phoneTypeSwitch=(SwitchCompat) windowTypeLayout.findViewById(R.id.toggle_auto_onoff);	// window type switch.
        phoneTypeSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The stored value only matters once NotificationUI starts, so a running service
                // is stopped and started again; with the floating view off, nothing restarts.
                boolean status=phoneTypeSwitch.isChecked();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("wm_type_phone", status);
                editor.commit();

                // icon view가 켜져 있으면 다시 시작한다.
                if (floatingSwitch.isChecked())
                {
                    Intent i = new Intent(SettingsActivity.this, NotificationUI.class);
                    stopService(i);
                    startService(i);
                }
            }});
        // Defaults to true when the key is missing.
        boolean phoneTypeEnabled = prefs.getBoolean("wm_type_phone", true);
        phoneTypeSwitch.setChecked(phoneTypeEnabled);


        languageSwitch =(SwitchCompat) languageLayout.findViewById(R.id.toggle_auto_onoff);	// Language mode switch.
        languageSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switched on, the locale comes from the stored "language" index (0 Korean,
                // anything else US); switched off, the device's own locale comes back. Only this
                // activity's Resources change, and texts already set stay as they are.
                boolean status=languageSwitch.isChecked();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("languageMode", status);
                editor.commit();

                int languageCode = prefs.getInt("language",0);
                Locale test;
                if(!status)
                    test = Resources.getSystem().getConfiguration().locale;
                else if(languageCode == 0)
                    test = Locale.KOREAN;
                else
                    test = Locale.US;

                Configuration config = new Configuration();
                config.setLocale(test);
                //로딩을 해당 언어로 다시 해준다
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            }});
        languageSwitch.setChecked(prefs.getBoolean("languageMode", false));

        AppCompatSpinner languageSpin=(AppCompatSpinner) languageLayout.findViewById(R.id.spinner);	// Language Spinner selector.
        // Spinner position 0 is Korean and 1 is English. The same index is stored as "language"
        // and read again by the language switch handler.
        ArrayAdapter<String> adapter =new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {"한국어","English"});
        languageSpin.setAdapter(adapter);

        languageSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The locale is applied at once only while languageMode is on, but the position is
                // stored in both cases, so turning the switch on later uses it.
                if(languageSwitch.isChecked())
                {
                    Locale test;
                    if (position == 0)
                        test = Locale.KOREAN;
                    else
                        test = Locale.US;

                    Configuration config = new Configuration();
                    config.setLocale(test);
                    //로딩을 해당 언어로 다시 해준다
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("language", position);
                editor.commit();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        int languageCode = prefs.getInt("language", 0);
        // Restores the stored index, or 0 (Korean) when none is stored.
        languageSpin.setSelection(languageCode);

        // Change display mode.
        iconImage= (CircleImageView) iconTypeLayout.findViewById(R.id.iv_image_crop);
        iconLabel= (TextView) iconTypeLayout.findViewById(R.id.tv_text2);
        iconTypeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Row order matches the stored ShowIconType values, so the saved type can be
                // passed directly as the checked item.
                String[] singleChoiceItems = {getString(R.string.app_settings_icon_sender), getString(R.string.app_settings_icon_app), getString(R.string.user_select)};
                int defValue = prefs.getInt("ShowIconType", 0);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.app_settings_icon));
                builder.setSingleChoiceItems(singleChoiceItems, defValue, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Taps on rows 0 and 1 only record the choice until OK. Row 2 closes the
                        // dialog and opens the picker at once; its type is saved only when a photo
                        // result or crop comes back.
                        switch(which)
                        {
                            case 0:
                                selectedIconType=which;
                                break;
                            case 1:
                                selectedIconType=which;
                                break;
                            case 2:
                                dialog.dismiss();
                                selectedIconType=which;
                                pickImage();
                                break;
                        }
                    }});
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // OK saves types 0 and 1 right away, updates the label and image, and
                        // posts a type 11 event. Type 2 opens the picker again instead of saving.
                        switch(selectedIconType)
                        {
                            case 0:
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("ShowIconType", selectedIconType);
                                editor.commit();
                                iconLabel.setText(R.string.app_settings_icon_sender);
                                iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_people));
                                postIconChangedEvent();
                                break;
                            case 1:
                                editor = prefs.edit();
                                editor.putInt("ShowIconType", selectedIconType);
                                editor.commit();
                                iconLabel.setText(R.string.app_settings_icon_app);
                                iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                                postIconChangedEvent();
                                break;
                            case 2:
                                pickImage();
                                break;
                        }
                    }});
                // Cancel changes nothing. A tapped but unconfirmed choice stays in
                // selectedIconType until the next opening resets it.
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }});
                builder.setIcon(R.drawable.ic_launcher);
                builder.show();
                // builder.show() returns at once, so this runs before the user picks anything. A
                // later OK with no new choice re-applies the saved type, and if that type is 2 it
                // opens the picker.
                selectedIconType=prefs.getInt("ShowIconType", 0);
           }
        });
        // display current icon.
        switch(prefs.getInt("ShowIconType", 0))
        {
            case 0:
                iconLabel.setText(R.string.app_settings_icon_sender);
                iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_people));
                break;
            case 1:
                iconLabel.setText(R.string.app_settings_icon_app);
                iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                break;
            case 2:
                iconLabel.setText(R.string.user_select);
                String customIconPath = prefs.getString("customIconPath", "");
                // A stored path loads through Glide; an empty or missing customIconPath falls back
                // to the launcher icon.
                if("".equals(customIconPath) == false)
                {
                    // Using the application context ties this Glide load to the application rather
                    // than to this activity's lifecycle.
                    Glide.with(application).load(customIconPath).placeholder(0).into(iconImage);
                }
                else
                {
                    iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
                }
                break;
        }

        // setup the color picker.
        final com.gc.materialdesign.b.b.a_2 listener = new com.gc.materialdesign.b.b.a_2()
        {
            // -1 means a transparent background.
            @Override
            public void a(int color)
            {
                // Both branches commit before posting the type 10 event. Only the solid-color
                // branch saves the color and repaints themeLayout; the transparent branch keeps
                // the old color value in prefs.
                if(color != -1)
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("color", color);
                    editor.putBoolean("transparent", false);
                    editor.commit();

                    // use event bus.
                    BusEvent event = new BusEvent();
                    event.setType(10);
                    EventBus.getInstance().post(event);

                    Toaster.showCustomToast(SettingsActivity.this, getString(R.string.color_change_completed), Toast.LENGTH_SHORT);
                    if(themeLayout!=null) themeLayout.setBackgroundColor(color);
                }
                else
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("transparent", true);
                    editor.commit();

                    // use event bus.
                    BusEvent event = new BusEvent();
                    event.setType(10);
                    EventBus.getInstance().post(event);

                    Toaster.showCustomToast(SettingsActivity.this, getString(R.string.color_change_completed), Toast.LENGTH_SHORT);
                }
                // Re-applies every row title so that each one picks up its text style from the
                // current textColor pref.
                applyLabel(deleteLayout, R.string.delete_all_message_title);
                applyLabel(iconLayout, R.string.app_settings_resize_icon);
                applyLabel(screenLockLayout, R.string.flash_title);
                applyLabel(floatingLayout, R.string.floating_title);
                applyLabel(messageLayout, R.string.app_settings_message);
                applyLabel(autoHideLayout, R.string.auto_hide_title);
                applyLabel(iconTypeLayout, R.string.app_settings_icon);
                applyLabel(fastMsgLayout, R.string.fast_reply_title);
                applyLabel(windowTypeLayout, R.string.setting_type_phone_title);
                applyLabel(magneticLayout, R.string.app_magnetic_title);
                applyLabel(colorLayout, R.string.app_settings_color);
                applyLabel(languageLayout, R.string.setting_change_language);
            }
            @Override
            public void a() {
                // Resets to the default gray #656D78, opaque, with textColor 1, which applyLabel
                // maps to ShadowTextWhite, and white toast text.
                int parsedColor = Color.parseColor("#656D78");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("color", parsedColor);
                editor.putBoolean("transparent", false);
                editor.putInt("textColor", 1);
                editor.putInt("toastText", Color.WHITE);
                editor.commit();

                if(themeLayout!=null) themeLayout.setBackgroundColor(parsedColor);
                // use event bus.
                BusEvent event = new BusEvent();
                event.setType(10);
                EventBus.getInstance().post(event);

                applyLabel(deleteLayout, R.string.delete_all_message_title);
                applyLabel(iconLayout, R.string.app_settings_resize_icon);
                applyLabel(screenLockLayout, R.string.flash_title);
                applyLabel(floatingLayout, R.string.floating_title);
                applyLabel(messageLayout, R.string.app_settings_message);
                applyLabel(autoHideLayout, R.string.auto_hide_title);
                applyLabel(iconTypeLayout, R.string.app_settings_icon);
                applyLabel(fastMsgLayout, R.string.fast_reply_title);
                applyLabel(windowTypeLayout, R.string.setting_type_phone_title);
                applyLabel(magneticLayout, R.string.app_magnetic_title);
                applyLabel(colorLayout, R.string.app_settings_color);
                applyLabel(languageLayout, R.string.setting_change_language);

                Toaster.showCustomToast(SettingsActivity.this, getString(R.string.color_change_initialized), Toast.LENGTH_SHORT);
            }};
        // Built once with the stored color or the default gray and reused on every click of the
        // color row.
        final com.gc.materialdesign.b.b colorPicker = new com.gc.materialdesign.b.b(
                this, prefs.getInt("color", Color.parseColor("#656D78")), listener);

        // shows the color picker.
        TextView colorLabel= (TextView) colorLayout.findViewById(R.id.tv_text2);
        colorLabel.setText(R.string.app_settings_color_detail);
        colorLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                colorPicker.b(prefs.getInt("color", Color.parseColor("#656D78")));
                colorPicker.show();
            }});

        // fastMessage 기능
        TextView fastMsgLabel= (TextView) fastMsgLayout.findViewById(R.id.tv_text2);
        fastMsgLabel.setText(R.string.fast_reply_content);
        fastMsgLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Fast reply opens only above KITKAT, so API 20 and up; KitKat and older get the
                // not-available toast.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                {
                    Intent intent = new Intent(SettingsActivity.this, FRMsgSettingActivity.class);
                    startActivity(intent);
                }
                else
                {
                    Toaster.showCustomToast(SettingsActivity.this, getString(R.string.not_available_reply), Toast.LENGTH_SHORT);
                }
            }});

        // When this package is not an enabled notification listener, the size slider and the
        // floating switch are disabled, so neither can be changed from here.
        if(true == isNotificationListenerEnabled("enabled_notification_listeners"))
        {
            serviceEnabled = true;
            iconSeekBar.setEnabled(true);
            floatingSwitch.setEnabled(true);
        }
        else
        {
            serviceEnabled = false;
            iconSeekBar.setEnabled(false);
            floatingSwitch.setEnabled(false);
        }


        // Paints the background from the stored color before the titles are styled; onResume
        // repeats this on every return.
        themeLayout.setBackgroundColor(prefs.getInt("color", Color.parseColor("#656D78")));
        applyLabel(deleteLayout, R.string.delete_all_message_title);
        applyLabel(iconLayout, R.string.app_settings_resize_icon);
        applyLabel(screenLockLayout, R.string.flash_title);
        applyLabel(floatingLayout, R.string.floating_title);
        applyLabel(messageLayout, R.string.app_settings_message);
        applyLabel(autoHideLayout, R.string.auto_hide_title);
        applyLabel(iconTypeLayout, R.string.app_settings_icon);
        applyLabel(fastMsgLayout, R.string.fast_reply_title);
        applyLabel(windowTypeLayout, R.string.setting_type_phone_title);
        applyLabel(magneticLayout, R.string.app_magnetic_title);
        applyLabel(colorLayout, R.string.app_settings_color);
        applyLabel(languageLayout, R.string.setting_change_language);


        updateButton = (BootstrapButton) findViewById(R.id.bt_update);
        // Only the callback changes the button. HIGH or EQUAL shows last_version, UPDATE shows
        // update_version, and any other status leaves the text from the layout.
        new VersionChecker(this, new VersionChecker.VersionListener()
        {
            @Override
            public void onVersionChecked(VersionResults.VersionStatus versionStatus, String installedVersion, String latestVersion)
            {
                updateState=versionStatus;
                if(updateState == VersionResults.VersionStatus.HIGH || updateState == VersionResults.VersionStatus.EQUAL)
                {
                    updateButton.setText(R.string.last_version);
                }
                else if(updateState == VersionResults.VersionStatus.UPDATE)
                {
                    updateButton.setText(R.string.update_version);
                    new com.easyandroidanimations.library.c(updateButton).a(3000L).a(3).a();
                }
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks do nothing unless the last check reported UPDATE; in that case the market
                // URI for this package opens the store listing.
                if(updateState == VersionResults.VersionStatus.UPDATE)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.dorteto.minialimi"));
                    startActivity(intent);
                }
            }});

        // 메시지 용량을 계산한다.
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.SecretTalk";
        File dir = new File(storage);
        if(dir.exists()==true)
        {
            folderSize(dir);
        }
    }

    /**
     * Walks the tree with a stack instead of recursion and adds up file lengths. Directories
     * themselves add nothing, and one that can't be listed counts as empty.
     */
    private static long folderSize(File directory) {
        // The stack gives a depth-first walk without recursion; visiting order does not matter
        // because only a sum is built.
        Stack<File> dirlist= new Stack<File>();
        dirlist.clear();
        long result = 0;

        dirlist.push(directory);
        // Example: dir holds a.png of 10 bytes and sub/b.png of 5. Popping dir adds 10 and pushes
        // sub, popping sub adds 5, and the stack empties with 15.
        while(!dirlist.isEmpty())
        {
            File dirCurrent = dirlist.pop();

            File[] fileList = dirCurrent.listFiles();
            if(fileList == null)
                continue;
            for(File f : fileList)
            {
                if(f.isDirectory())
                    dirlist.push(f);
                else
                    result += f.length();
            }
        }

        return result;
    }

    /**
     * Sets a row's tv_text1 title and its text appearance from the textColor pref.
     */
    private void applyLabel(View view, int textId)
    {
        TextView label = (TextView) view.findViewById(R.id.tv_text1);
        label.setText(textId);

        int fontStyle;
        // textColor 0 picks ShadowTextBlack; any other value, including the default 1, picks
        // ShadowTextWhite.
        if (prefs.getInt("textColor", 1) == 0)
            fontStyle = R.style.ShadowTextBlack;
        else
            fontStyle = R.style.ShadowTextWhite;
        // The single-argument setTextAppearance exists only from API 23, so older devices use the
        // overload that takes a Context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            label.setTextAppearance(this, fontStyle);
        else
            label.setTextAppearance(fontStyle);
    }

    /**
     * Posts a type 13 event whose value is the slider percentage, with no item attached.
     */
    private void postIconSizeEvent(int size)
    {
        // use event bus.
        BusEvent event = new BusEvent();
        event.setType(13);
        event.setValue(size);
        event.setItem(null);
        EventBus.getInstance().post(event);
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Every resume sends a screen view and re-reads the color pref, so the background matches
        // the stored value after returning from any child screen.
        super.onResume();
        tracker.setScreenName("SettingsActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // 프리퍼런스를 가져온다
        int color = prefs.getInt("color", Color.parseColor("#656D78"));
        findViewById(R.id.theme_layout).setBackgroundColor(color);
    }

    /**
     * fName names a Settings.Secure entry that holds a colon-separated list of flattened component
     * names. For "a.b/.X:c.d/.Y" and package c.d, the second entry matches and the result is true.
     */
    private boolean isNotificationListenerEnabled(String fName) {
        boolean result = false;
        String packageName = getPackageName();
        // A missing or empty setting skips the loop and leaves the result false.
        String flat = Settings.Secure.getString(getContentResolver(), fName);
        if (!TextUtils.isEmpty(flat)) {
            // Entries that don't unflatten to a ComponentName are skipped, and the loop stops at
            // the first match.
            String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(packageName, cn.getPackageName())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        // Besides returning the result, this stores it in listenerEnabled, which gates the icon
        // slider's handler.
        listenerEnabled = result;
        return result;
    }

    /**
     * Can this app draw over other apps?
     */
    @SuppressLint("NewApi")
    private boolean canDrawOverlays(Context ctx)
    {
        // Below LOLLIPOP the answer is true without asking. Settings.canDrawOverlays exists only
        // from API 23, so on older devices the call throws NoSuchMethodError and the check falls
        // back to app ops.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return true;
        try {
            return Settings.canDrawOverlays(ctx);
        } catch (NoSuchMethodError e)
        {
            return checkOverlayOp(ctx);
        }
    }

    /**
     * Calls AppOpsManager.checkOp through reflection with op 24, the calling uid and this package;
     * only MODE_ALLOWED counts as granted.
     */
    private boolean checkOverlayOp(Context ctx)
    {

        boolean result=false;
        try
        {
            AppOpsManager mgr = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            // Outside an incoming binder call, Binder.getCallingUid returns this process's own
            // uid.
            Method m = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            // Any reflection failure gives false.
            result = (((Integer) m.invoke(mgr, 24, Binder.getCallingUid(), ctx.getApplicationContext().getPackageName())).intValue() == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e)
        {
            return false;
        }
        return result;
    }

    /**
     * Opens the system overlay settings for this package; the answer returns to onActivityResult
     * under the given request code.
     */
    @SuppressLint("InlinedApi")
    private void requestOverlayPermission(Activity ctx, int code) {
        ctx.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName())), code);
    }

    /**
     * Branches on the request code. 1000 saves a returned bitmap, 2000 and 2001 settle the PIN
     * lock, 1005 follows up on overlay permission and UCrop.REQUEST_CROP stores a cropped icon;
     * any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1000:
                if (data!=null)
                {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Expects a Bitmap under the "data" extra. The .SecretTalk folder is
                        // created if it is missing.
                        Bitmap photo = extras.getParcelable("data");
                        String storage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.SecretTalk";
                        File dir = new File(storage);
                        if(dir != null && dir.exists() == false)
                        {
                            dir.mkdirs( );
                        }
                        // The file name is the current time in milliseconds, so time T gives
                        // .SecretTalk/T.png.
                        String cropPath = storage + "/" + System.currentTimeMillis() + ".png";
                        File image = new File(cropPath);
                        OutputStream st = null;
                        try {
                            image.createNewFile();
                            st = new FileOutputStream(image);
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            photo.compress(Bitmap.CompressFormat.PNG, 100, st);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        } finally
                        {
                            try {
                                if (st != null)
                                    st.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if(cropPath != null)
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("customIconPath", cropPath);
                            // Stores whatever type the icon dialog left in selectedIconType, along
                            // with the new path, before the type 11 event is posted.
                            editor.putInt("ShowIconType", selectedIconType);
                            editor.commit();
                            iconLabel.setText(R.string.user_select);
                            postIconChangedEvent();
                        }
                    }
                }
                break;
            case 2000: // Lock setup
                // Cancelling setup stores screenLock false and turns the switch, already checked by
                // the click, off again.
                boolean success = (resultCode== Activity.RESULT_OK);
                LockManager lockManager = LockManager.getInstance();
                if(success)
                {
                    // Turns the lock on with CustomLockActivity as the lock screen and the
                    // launcher icon as its logo, then records screenLock as true.
                    lockManager.enableAppLock(this, CustomLockActivity.class);
                    lockManager.getAppLock().setLogoId(R.drawable.ic_launcher);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("screenLock", true);
                    editor.commit();
                    Toaster.showCustomToast(this, getString(R.string.enable_lock_screen), Toast.LENGTH_SHORT);
                }
                else
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("screenLock", false);
                    editor.commit();
                    screenLockSwitch.setChecked(false);
                }
                break;
            case 2001: // Lock disable
                // Cancelling removal stores screenLock true, so the lock and its switch stay on.
                boolean success2 = (resultCode== Activity.RESULT_OK);
                if(success2)
                {
                    // Turns the app lock off before screenLock is written as false.
                    LockManager.getInstance().disableAppLock();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("screenLock", false);
                    editor.commit();
                    Toaster.showCustomToast(this, getString(R.string.disable_lock_screen), Toast.LENGTH_SHORT);
                }
                else
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("screenLock", true);
                    editor.commit();
                    screenLockSwitch.setChecked(true);
                }
                break;
            case 1005:
                // Reached on return from the overlay settings. When permission is granted it opens
                // the notification listener settings under 1004 on KITKAT and later, and older
                // devices get a not-supported toast.
                if (canDrawOverlays(this)) {
                    // 접근성 설정을 띄운다.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1004);
                    else
                        Toaster.showCustomToast(getApplicationContext(), getString(R.string.app_not_supported), Toast.LENGTH_SHORT);
                }
                else if(canDrawOverlays(this) == false)
                {
                    // Shown when permission is still missing; the listener below asks again under
                    // 1005, so a later grant comes back through the branch above.
                    final com.gc.materialdesign.b.c dialog = new com.gc.materialdesign.b.c(SettingsActivity.this, "다른앱 위에 그리기 허용", "다른앱 위에 그리기가 허용되어있지 않습니다. 확인 후 그리기를 허용해주세요 ^^");
                    dialog.a(getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    dialog.a(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            requestOverlayPermission(SettingsActivity.this, 1005);
                        }});
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
            case UCrop.REQUEST_CROP:
                // A cancelled crop matches neither branch and changes nothing.
                if ( resultCode == RESULT_OK )
                {
                    final Uri resultUri = UCrop.getOutput(data);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The stored path is the crop output that pickImage chose, which is the same
                    // file that deleteRecursive spares.
                    editor.putString("customIconPath", resultUri.getPath());
                    editor.putInt("ShowIconType", selectedIconType);
                    editor.commit();
                    iconLabel.setText(R.string.user_select);
                    Glide.with(this).load(resultUri.getPath()).placeholder(0).into(iconImage);
                    postIconChangedEvent();
                }
                else if ( resultCode == UCrop.RESULT_ERROR ) {
                    final Throwable cropError = UCrop.getError(data);
                    // Concatenating "" turns a null error message into the text "null" instead of
                    // failing.
                    Toaster.showCustomToast(this, cropError.getMessage()+"", Toast.LENGTH_LONG);
                }
                break;
        }
    }

    /**
     * Posts a type 11 event with value -1 and no item. Every caller commits ShowIconType and, for
     * custom icons, customIconPath before calling this.
     */
    private void postIconChangedEvent()
    {
        // use event bus.
        BusEvent event = new BusEvent();
        event.setType(11);
        event.setValue(-1);
        event.setItem(null);
        EventBus.getInstance().post(event);
    }

    /* 사진을 선택하고 자른다. */
    private void pickImage()
    {
        // The listener runs once per chosen image; the crop result comes back to onActivityResult
        // under UCrop.REQUEST_CROP.
        new TedBottomPicker.Builder(SettingsActivity.this).b(false).a(true).a(
            new TedBottomPicker.OnImageSelectedListener()
        {
            @Override
            public void onImageSelected(Uri uri)
            {
                String storage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.SecretTalk";
                File dir = new File(storage);
                if(dir != null && dir.exists() == false)
                {
                    dir.mkdirs( );
                }
                // Sets the field, so the output path for this pick is kept on the activity.
                cropPath = storage + "/" + System.currentTimeMillis() + ".png";

                UCrop.Options option = new UCrop.Options();
                option.setStatusBarColor(Color.BLACK);
                option.setToolbarTitle(getString(R.string.crop_image));
                option.setToolbarColor(Color.parseColor("#331414"));
                // The crop is square and at most 100 by 100 pixels, so a 1000x800 photo cropped to
                // 800x800 is saved as 100x100.
                UCrop.of(uri, Uri.parse(cropPath))
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(100, 100)
                    .withOptions(option)
                    .start(SettingsActivity.this);
            }
        }).a().a(getSupportFragmentManager());
    }
    /**
     * Deletes children first, because a directory can only be removed once it is empty. Failures
     * on children are ignored, the custom icon that the prefs point to is kept, and an entry that
     * lists no children (a plain file or an unreadable folder) has none to walk. Returns false for
     * null or missing input, otherwise the result of deleting the top entry.
     */
    private boolean deleteRecursive(File fileOrDirectory)
    {
        // 대화 기록을 삭제합니다.
        File[] files;
        if (fileOrDirectory != null && fileOrDirectory.exists())
        {
            files = fileOrDirectory.listFiles();
            // The saved icon is matched by its exact path string. Because it is kept, its folder
            // is not empty, so that folder's own delete returns false.
            for ( File child : files != null ? files : new File[0])
            {
                // 해당 경로가 폴더이면 재귀적으로 파일삭제
                if (child.isDirectory() == true)
                    deleteRecursive(child);
                else if (!child.getPath().equals(prefs.getString("customIconPath", "")))
                    child.delete();
            }

            // Returns only whether the top entry itself was removed.
            return fileOrDirectory.delete();
        }
        else
            return false;
    }
}
