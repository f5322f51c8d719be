package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.concurrent.Executor;

import com.google.android.gms.common.util.Clock;

/**
 * Each call to a() reads all four providers again and builds a new uy around a new gy. Nothing is
 * cached.
 */
public final class II implements ny0 {
    private final Dy0 a;
    private final Dy0 b;
    private final Dy0 c;
    private final Dy0 d;

	@Override
	public final Object a() {
		gb gb = (gb) a.a();
		Executor executor = (Executor) b.a();
		Context context = (Context) c.a();
		Clock util = (Clock) d.a();
		// The context and gb go into gy, while the executor and clock go into uy.
		return new uy(executor, new gy(context, gb), util);
	}

    public II(Dy0 gbProvider, Dy0 executorProvider, Dy0 contextProvider, Dy0 utilProvider) {
        this.a = gbProvider;
        this.b = executorProvider;
        this.c = contextProvider;
        this.d = utilProvider;
    }
}
