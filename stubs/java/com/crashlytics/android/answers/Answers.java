// Stand-in for the Answers analytics kit (not served): a plain kit that records nothing.
package com.crashlytics.android.answers;

/** Handed to {@link io.fabric.sdk.android.Fabric.Builder#kits}; sends no event anywhere. */
public class Answers {
}
