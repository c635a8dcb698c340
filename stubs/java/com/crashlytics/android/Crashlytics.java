// Stand-in for the Crashlytics crash reporting kit (not served): a plain kit that records nothing.
package com.crashlytics.android;

/** Handed to {@link io.fabric.sdk.android.Fabric.Builder#kits}; reports no crash anywhere. */
public class Crashlytics {
}
