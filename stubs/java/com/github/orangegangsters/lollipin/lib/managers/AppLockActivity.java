// Stand-in for the Lollipin PIN lock library (not served): the screen that sets or asks for the PIN.
package com.github.orangegangsters.lollipin.lib.managers;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Extra {@code type} 0 sets a new PIN (typed twice), 4 asks for the stored one. A correct PIN
 * ends the screen with RESULT_OK. The subclass is told of each success {@link #b(int)} and
 * failure {@link #a(int)} with the number of tries so far, and gives the PIN length {@link #b()}.
 */
public abstract class AppLockActivity extends Activity {
    public static final String EXTRA_TYPE = "type";
    static final String EXTRA_FROM_MANAGER = "from_lock_manager";
    public static final int ENABLE_PINLOCK = 0;
    public static final int UNLOCK = 4;

    private int type;
    private boolean fromManager;
    private int attempts;
    private String firstEntry;
    private TextView titleView;
    private EditText pinField;

    /** The number of digits in a PIN. */
    public int b() {
        return 4;
    }

    /** The user tapped the "forgot PIN" text. */
    public abstract void a();

    /** A wrong PIN (or a second entry that did not match) was typed. */
    public abstract void a(int attempts);

    /** The PIN was set or the right PIN was typed. */
    public abstract void b(int attempts);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        type = getIntent().getIntExtra(EXTRA_TYPE, UNLOCK);
        fromManager = getIntent().getBooleanExtra(EXTRA_FROM_MANAGER, false);

        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        AppLock lock = LockManager.getInstance().getAppLock();
        if (lock != null && lock.getLogoId() != 0) {
            ImageView logo = new ImageView(this);
            logo.setImageResource(lock.getLogoId());
            root.addView(logo, new LinearLayout.LayoutParams(pad * 3, pad * 3));
        }

        titleView = new TextView(this);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, pad, 0, pad);
        titleView.setText(type == ENABLE_PINLOCK ? "새 PIN 번호를 입력하세요" : "PIN 번호를 입력하세요");
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        pinField = new EditText(this);
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(b()) });
        pinField.setGravity(Gravity.CENTER);
        pinField.setTextColor(Color.BLACK);
        pinField.setTextSize(24);
        pinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == b()) {
                    onPinEntered(s.toString());
                }
            }
        });
        root.addView(pinField, new LinearLayout.LayoutParams(pad * 8, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (type != ENABLE_PINLOCK) {
            TextView forgot = new TextView(this);
            forgot.setText("PIN 번호를 잊으셨나요?");
            forgot.setTextColor(Color.DKGRAY);
            forgot.setPadding(0, pad, 0, 0);
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a();
                }
            });
            root.addView(forgot);
        }

        setContentView(root);
        pinField.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brought back after the app was unlocked elsewhere or the lock was turned off.
        AppLock lock = LockManager.getInstance().getAppLock();
        if (fromManager && (lock == null || lock.unlocked)) {
            finish();
        }
    }

    private void onPinEntered(String pin) {
        attempts++;
        if (type == ENABLE_PINLOCK) {
            if (firstEntry == null) {
                firstEntry = pin;
                titleView.setText("PIN 번호를 한 번 더 입력하세요");
                pinField.setText("");
            } else if (firstEntry.equals(pin)) {
                AppLock.setPin(this, pin);
                succeed();
            } else {
                firstEntry = null;
                fail("PIN 번호가 서로 다릅니다. 새 PIN 번호를 입력하세요");
            }
        } else if (AppLock.checkPin(this, pin)) {
            AppLock lock = LockManager.getInstance().getAppLock();
            if (lock != null) {
                lock.unlocked = true;
            }
            succeed();
        } else {
            fail("PIN 번호가 틀렸습니다. 다시 입력하세요");
        }
    }

    private void succeed() {
        b(attempts);
        setResult(RESULT_OK);
        finish();
    }

    private void fail(String message) {
        a(attempts);
        titleView.setText(message);
        pinField.setText("");
    }

    @Override
    public void onBackPressed() {
        if (fromManager) {
            // The app stays locked: leave it instead of showing the screen behind.
            moveTaskToBack(true);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
}
