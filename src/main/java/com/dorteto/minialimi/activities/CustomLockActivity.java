package com.dorteto.minialimi.activities;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;

/**
 * b() defers to the parent; the other three overrides do nothing.
 */
public class CustomLockActivity extends AppLockActivity {

    @Override
    public int b() {
        return super.b();
    }

    @Override
    public void a() {}

    @Override
    public void a(int pinLength) {}

    @Override
    public void b(int pinLength) {}
}
