/*
 * Builds a new uy on every a() call: it fetches four values from the stored Dy0 objects, casts
 * them to gb, Executor, Context and Clock, wraps the Context and gb value in a new gy, and hands
 * the executor, that gy and the clock to uy's constructor.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.concurrent.Executor;

import com.google.android.gms.common.util.Clock;

public final class II implements ny0 {
    private final Dy0 gbProvider;
    private final Dy0 executorProvider;
    private final Dy0 contextProvider;
    private final Dy0 clockProvider;

	@Override
	public final Object a() {
		gb gbValue = (gb) gbProvider.a();
		Executor executor = (Executor) executorProvider.a();
		Context context = (Context) contextProvider.a();
		Clock clock = (Clock) clockProvider.a();
		return new uy(executor, new gy(context, gbValue), clock);
	}

    public II(Dy0 gbProvider, Dy0 executorProvider, Dy0 contextProvider, Dy0 clockProvider) {
        this.gbProvider = gbProvider;
        this.executorProvider = executorProvider;
        this.contextProvider = contextProvider;
        this.clockProvider = clockProvider;
    }
}
