package di;

import android.app.Application;

import com.talvazo.chessrepertoiretrainer.ChessRepertoireTrainerApp;

import dagger.android.AndroidInjector;

import openings.di.OpeningsDatabaseModule;

/**
 * The app's object graph: the openings database and what is built on it, and one injector for
 * each injected activity. {@link DaggerAppComponent} implements it by hand.
 */
public interface AppComponent extends AndroidInjector<ChessRepertoireTrainerApp> {

    interface Builder {
        Builder application(Application application);

        Builder openingsDatabaseModule(OpeningsDatabaseModule openingsDatabaseModule);

        AppComponent build();
    }
}
