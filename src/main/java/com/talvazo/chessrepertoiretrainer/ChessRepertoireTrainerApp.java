package com.talvazo.chessrepertoiretrainer;

import E.a_2;

import R2.c_2;

import android.content.Context;

import dagger.android.AndroidInjector;

import di.AppComponent;
import di.DaggerAppComponent;

import openings.di.OpeningsDatabaseModule;

public class ChessRepertoireTrainerApp extends c_2 {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        a_2.l(this);
    }

    @Override
    protected AndroidInjector c() {
        AppComponent appComponent = DaggerAppComponent.builder().application(this).openingsDatabaseModule(
            new OpeningsDatabaseModule(this)
        ).build();
        // The component injects this application before it is returned, so injected fields are
        // already set once c() returns.
        appComponent.inject(this);
        return appComponent;
    }
}
