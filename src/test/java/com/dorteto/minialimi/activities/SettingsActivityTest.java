package com.dorteto.minialimi.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;

import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void setUp() throws Exception {
        TestStore.fresh();
    }

    @Test
    public void smoke() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        assertNotNull(a.findViewById(R.id.layout9));
        c.pause().stop().destroy();
    }
}
