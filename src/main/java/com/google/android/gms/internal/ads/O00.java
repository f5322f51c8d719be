/*
 * Builds an m20 on each a() call from the w00 value, the scheduled executor and a delay read from
 * flag Xe.xb.
 */
package com.google.android.gms.internal.ads;

import client.FlagRegistry;

import java.util.concurrent.ScheduledExecutorService;

public final class O00 implements ny0 {
    private final Dy0 w00Provider;
    private final Dy0 executorProvider;

    @Override
    public final Object a() {
		w00 w00Value = (w00) w00Provider.a();
		ScheduledExecutorService service = (ScheduledExecutorService) executorProvider.a();
		Oe delayFlag = Xe.xb;
		// The flag must hold an Integer or the cast throws; the value is then widened to long.
		long delay = ((Integer) FlagRegistry.instance().a(delayFlag)).intValue();
		return new m20(w00Value, delay, service);
    }

    public O00(Dy0 w00Provider, Dy0 executorProvider) {
        this.w00Provider = w00Provider;
        this.executorProvider = executorProvider;
    }
}
