// Stand-in for the Lollipin PIN lock library (not served): the app lock that LockManager returns.
package com.github.orangegangsters.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The app's PIN lock: where the PIN is kept (its salted SHA-256 in SharedPreferences), which
 * activity asks for it, the logo it shows, and whether the app is unlocked right now.
 */
public class AppLock {
    static final String PREFS = "app_lock";
    private static final String KEY_HASH = "pin_hash";
    private static final String KEY_SALT = "pin_salt";

    final Class<? extends AppLockActivity> activityClass;
    private int logoId;
    boolean unlocked;

    AppLock(Class<? extends AppLockActivity> activityClass) {
        this.activityClass = activityClass;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    int getLogoId() {
        return logoId;
    }

    static void setPin(Context context, String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltHex = toHex(salt);
        prefs(context).edit().putString(KEY_SALT, saltHex).putString(KEY_HASH, hash(saltHex, pin)).commit();
    }

    static boolean checkPin(Context context, String pin) {
        SharedPreferences prefs = prefs(context);
        String stored = prefs.getString(KEY_HASH, null);
        return stored != null && stored.equals(hash(prefs.getString(KEY_SALT, ""), pin));
    }

    static void clearPin(Context context) {
        prefs(context).edit().remove(KEY_HASH).remove(KEY_SALT).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String hash(String salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest((salt + pin).getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
