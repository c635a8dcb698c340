package com.dorteto.minialimi.activities;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;

/**
 * getPinLength() defers to the parent; the other three overrides do nothing.
 */
public class CustomLockActivity extends AppLockActivity {

    @Override
    public int getPinLength() {
        return super.getPinLength();
    }

    @Override
    public void showForgotDialog() {}

    @Override
    public void onPinFailure(int attempts) {}

    @Override
    public void onPinSuccess(int attempts) {}
}
