/*
 * fresh clears the message store's singleton field and the lock library's singleton field by
 * reflection. It then initialises the store on a database helper named "msg" at version 6 and
 * returns the instance. Because the clearing comes first, getInstance hands back the store built
 * on this call.
 */
package com.dorteto.minialimi;

import com.dorteto.minialimi.db.DatabaseHelper;
import com.dorteto.minialimi.db.MessageStore;
import com.github.orangegangsters.lollipin.lib.managers.AppLockImpl;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Gives each test the store that MiniApplication sets up, on this test's own database, and a lock
 * library that, as in a new process, has not yet kept an earlier test's preferences.
 */
public final class TestStore {
    private TestStore() {
    }

    public static MessageStore fresh() throws Exception {
        Field instance = MessageStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set ignores the null target and clears the class's shared field.
        instance.set(null, null);
        Field lock = AppLockImpl.class.getDeclaredField("mInstance");
        lock.setAccessible(true);
        lock.set(null, null);
        MessageStore.init(new DatabaseHelper(RuntimeEnvironment.getApplication(), "msg", null, 6));
        return MessageStore.getInstance();
    }
}
