// Stand-in for the AppMetrica SDK (not available here): an opaque argument type.
package io.appmetrica.analytics.impl;

public class U_2 {
    public U_2() {
    }
}
