package com.google.android.gms.internal.ads;

import client.FlagRegistry;

import java.util.concurrent.ScheduledExecutorService;

public final class O00 implements ny0 {
    private final Dy0 a;
    private final Dy0 b;

    @Override
    public final Object a() {
		w00 w00Value = (w00) a.a();
		ScheduledExecutorService service = (ScheduledExecutorService) b.a();
		Oe delayFlag = Xe.xb;
		// The delay is read from the flag on every call. The flag must hold an Integer, which is
		// widened to long.
		long delay = ((Integer) FlagRegistry.instance().a(delayFlag)).intValue();
		return new m20(w00Value, delay, service);
    }

    public O00(Dy0 y00Provider, Dy0 executorProvider) {
        this.a = y00Provider;
        this.b = executorProvider;
    }
}
