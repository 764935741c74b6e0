// Stand-in for the AppMetrica SDK (not available here): a target that receives a U_2 and keeps the last one.
package io.appmetrica.analytics.impl;

public class Yb {
    /** The last argument handed to this target. */
    public U_2 last;

    public static void a(Yb target, U_2 arg) {
        target.last = arg;
    }
}
