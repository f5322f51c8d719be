/* Stand-in for a Google Mobile Ads SDK flag (the SDK is not served here): it keeps the value it is set to. */
package com.google.android.gms.internal.ads;

public final class Oe {
    private volatile Object value;

    public Oe(Object value) {
        this.value = value;
    }

    public Object e() {
        return value;
    }

    public void set(Object value) {
        this.value = value;
    }
}
