/*
 * Returns a new n00 on every a() call, built from the m60 value fetched through the stored Dy0.
 */
package com.google.android.gms.internal.ads;

public final class o00 implements ny0 {
    private final Dy0 m60Provider;

	@Override
	public final n00 a() {
		m60 m60Value = (m60) m60Provider.a();
		return new n00(m60Value);
	}

    public o00(Dy0 m60Provider) {
        this.m60Provider = m60Provider;
    }
}
