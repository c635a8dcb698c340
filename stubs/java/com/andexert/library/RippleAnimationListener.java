// Stand-in for the PIN lock library's fork of the RippleEffect view (not served): its end listener.
package com.andexert.library;

/** Told when a ripple that a touch started has finished. */
public interface RippleAnimationListener {
    void onRippleAnimationEnd();
}
