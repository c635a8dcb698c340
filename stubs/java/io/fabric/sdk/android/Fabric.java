// Stand-in for the Fabric kit host (not served): keeps the kits it is given and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

/** The set of kits started by {@link #with(Fabric)}; nothing is recorded or sent. */
public class Fabric {
    private static Fabric current;

    private final Context context;
    private final Object[] kits;
    private final boolean debuggable;

    private Fabric(Context context, Object[] kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /** Makes the given instance the process-wide one and returns it. */
    public static Fabric with(Fabric fabric) {
        // This only stores the instance and starts no kit. Fabric itself initializes each kit it
        // was built with at this call.
        current = fabric;
        return fabric;
    }

    public static class Builder {
        private final Context context;
        private Object[] kits = new Object[0];
        private boolean debuggable;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder kits(Object... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, debuggable);
        }
    }
}
