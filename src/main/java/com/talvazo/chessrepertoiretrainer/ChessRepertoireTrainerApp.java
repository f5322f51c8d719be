package com.talvazo.chessrepertoiretrainer;

import android.content.Context;

import androidx.multidex.MultiDex;

import dagger.android.AndroidInjector;
import dagger.android.support.DaggerApplication;

import di.AppComponent;
import di.DaggerAppComponent;

import openings.di.OpeningsDatabaseModule;

public class ChessRepertoireTrainerApp extends DaggerApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    protected AndroidInjector applicationInjector() {
        AppComponent appComponent = DaggerAppComponent.builder().application(this).openingsDatabaseModule(
            new OpeningsDatabaseModule(this)
        ).build();
        // The component injects this application before it is returned, so injected fields are
        // already set once applicationInjector() returns.
        appComponent.inject(this);
        return appComponent;
    }
}
