/*
 * Wires the app's object graph by hand. The constructor chains the database, the three DAOs, the
 * repository and the view-model factory as providers, and a map from activity class to injector
 * factory lets DispatchingAndroidInjector inject each activity. inject() gives the application a
 * dispatcher built on that map. Each activity's injector first gives the activity its own
 * dispatcher, built afresh on the same map, and then sets its presenter or view-model factory. A
 * component is only made through builder(), which must be given both the application and the
 * database module.
 */
package di;

import android.app.Application;

import com.talvazo.chessrepertoiretrainer.ChessRepertoireTrainerApp;
import com.talvazo.chessrepertoiretrainer.ui.editopening.EditOpeningsActivity;
import com.talvazo.chessrepertoiretrainer.ui.editopening.EditOpeningsActivityInjector;
import com.talvazo.chessrepertoiretrainer.ui.editopening.EditOpeningsModule_ProvideIntentFactory;
import com.talvazo.chessrepertoiretrainer.ui.editopening.EditOpeningsModule_ProvidePresenterFactory;
import com.talvazo.chessrepertoiretrainer.ui.flashtraining.FlashTrainingActivity;
import com.talvazo.chessrepertoiretrainer.ui.flashtraining.FlashTrainingActivityInjector;
import com.talvazo.chessrepertoiretrainer.ui.flashtraining.FlashTrainingPresenter;
import com.talvazo.chessrepertoiretrainer.ui.main.MainActivity;
import com.talvazo.chessrepertoiretrainer.ui.newopening.CreateNewOpeningActivity;
import com.talvazo.chessrepertoiretrainer.ui.newopening.CreateNewOpeningActivityPresenterInjector;
import com.talvazo.chessrepertoiretrainer.ui.newopening.CreateNewOpeningPresenter;
import com.talvazo.chessrepertoiretrainer.ui.scoredetails.ScoreDetailsActivity;
import com.talvazo.chessrepertoiretrainer.ui.scoredetails.ScoreDetailsActivityPresenterInjector;
import com.talvazo.chessrepertoiretrainer.ui.selecttraining.PresenterInjector;
import com.talvazo.chessrepertoiretrainer.ui.selecttraining.SelectTrainingActivity;
import com.talvazo.chessrepertoiretrainer.ui.selecttraining.SelectTrainingModule_ProvidePresenterFactory;
import com.talvazo.chessrepertoiretrainer.ui.training.TrainingActivity;
import com.talvazo.chessrepertoiretrainer.ui.training.TrainingActivityHelper;
import com.talvazo.chessrepertoiretrainer.ui.training.TrainingPresenterImpl;

import dagger.MembersInjector;
import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.android.support.DaggerAppCompatActivity;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

import openings.di.DatabaseFactory;
import openings.di.MoveDaoFactory;
import openings.di.OpeningDaoFactory;
import openings.di.OpeningsDatabaseModule;
import openings.di.PositionDaoFactory;
import openings.di.RepositoryFactory;
import openings.di.TrainerFactory;

import app.scoredetails.ScoreDetailsModule_ProvidePresenterFactory;

import contract.SelectTrainingView;

import presenter.EditOpeningsView;

import viewmodel.TrainingViewModelFactory;

/**
 * Written in the form Dagger generates, since no annotation processor runs. Nothing is scoped:
 * every get() builds anew, except the database, which the module holds.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * The only provider that activity injection draws from; the database, DAO and repository
   * providers exist only inside it.
   */
  private final Provider<TrainingViewModelFactory> trainingViewModelFactoryProvider;

  @SuppressWarnings("unchecked")
  private DaggerAppComponent(OpeningsDatabaseModule openingsDatabaseModule) {
    // All three DAO factories share this one database provider.
    Provider databaseProvider = DatabaseFactory.create(openingsDatabaseModule);
    Provider repositoryProvider = RepositoryFactory.create(openingsDatabaseModule,
        OpeningDaoFactory.create(openingsDatabaseModule, databaseProvider),
        PositionDaoFactory.create(openingsDatabaseModule, databaseProvider),
        MoveDaoFactory.create(openingsDatabaseModule, databaseProvider));
    this.trainingViewModelFactoryProvider = TrainerFactory.create(openingsDatabaseModule, repositoryProvider);
  }

  public static AppComponent.Builder builder() {
    return new Builder();
  }

  /**
   * One AndroidInjector.Factory per injected activity, keyed by its class. An activity joins with
   * one line: it names its class and sets its members from the providers above.
   */
  private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> injectorFactories() {
    // A new map is built on every call, and dispatchingAndroidInjector() calls this each time, so
    // each dispatcher gets its own map.
    Map<Class<?>, Provider<AndroidInjector.Factory<?>>> factories = new HashMap<>();
    factories.put(MainActivity.class, this.<MainActivity>activityInjector(
        activity -> activity.viewModelFactory = trainingViewModelFactoryProvider.get()));
    // InstanceFactory is typed as EditOpeningsView, so this compiles only while
    // EditOpeningsActivity implements that interface; the same holds for SelectTrainingActivity
    // and SelectTrainingView below.
    factories.put(EditOpeningsActivity.class, this.<EditOpeningsActivity>activityInjector(
        activity -> EditOpeningsActivityInjector.injectPresenter(activity,
            EditOpeningsModule_ProvidePresenterFactory.create(trainingViewModelFactoryProvider,
                EditOpeningsModule_ProvideIntentFactory.create(InstanceFactory.<EditOpeningsView>create(activity))).get())));
    factories.put(SelectTrainingActivity.class, this.<SelectTrainingActivity>activityInjector(
        activity -> PresenterInjector.injectPresenter(activity,
            SelectTrainingModule_ProvidePresenterFactory.create(trainingViewModelFactoryProvider,
                InstanceFactory.<SelectTrainingView>create(activity)).get())));
    factories.put(ScoreDetailsActivity.class, this.<ScoreDetailsActivity>activityInjector(
        activity -> ScoreDetailsActivityPresenterInjector.injectPresenter(activity,
            ScoreDetailsModule_ProvidePresenterFactory.create(trainingViewModelFactoryProvider).get())));
    // These three presenters are constructed directly, each with a factory taken from the provider
    // at the time of injection.
    factories.put(TrainingActivity.class, this.<TrainingActivity>activityInjector(
        activity -> TrainingActivityHelper.injectPresenter(activity,
            new TrainingPresenterImpl(trainingViewModelFactoryProvider.get()))));
    factories.put(FlashTrainingActivity.class, this.<FlashTrainingActivity>activityInjector(
        activity -> FlashTrainingActivityInjector.injectPresenter(activity,
            new FlashTrainingPresenter(trainingViewModelFactoryProvider.get()))));
    factories.put(CreateNewOpeningActivity.class, this.<CreateNewOpeningActivity>activityInjector(
        activity -> CreateNewOpeningActivityPresenterInjector.injectPresenter(activity,
            new CreateNewOpeningPresenter(trainingViewModelFactoryProvider.get()))));
    return factories;
  }

  /**
   * Only class keys are filled in; the string-keyed map is empty, so injecting a class that is not
   * in injectorFactories finds no factory and fails.
   */
  private DispatchingAndroidInjector<Object> dispatchingAndroidInjector() {
    return DispatchingAndroidInjector_Factory.newInstance(injectorFactories(),
        Collections.<String, Provider<AndroidInjector.Factory<?>>>emptyMap());
  }

  /** Gives the activity its own injector (for its fragments), then its members. */
  private <T extends DaggerAppCompatActivity> Provider<AndroidInjector.Factory<?>> activityInjector(
      MembersInjector<T> membersInjector) {
    // The argument given to create() is ignored; the returned injector acts on whatever activity
    // is passed to inject(). The cast to Factory<T> is unchecked, so each map key must match its
    // T.
    return () -> (AndroidInjector.Factory<T>) instance -> activity -> {
      // This comes first so that the activity's fragments can be injected through it; the
      // presenter or factory is set afterwards.
      DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(activity, dispatchingAndroidInjector());
      membersInjector.injectMembers(activity);
    };
  }

  @Override
  public void inject(ChessRepertoireTrainerApp application) {
    // The application's dispatcher covers the same activity map as every activity's dispatcher.
    DaggerApplication_MembersInjector.injectAndroidInjector(application, dispatchingAndroidInjector());
  }

  private static final class Builder implements AppComponent.Builder {
    private Application application;

    private OpeningsDatabaseModule openingsDatabaseModule;

    @Override
    public Builder application(Application application) {
      // checkNotNull throws NullPointerException on null, so a bad argument fails here rather than
      // at build().
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public Builder openingsDatabaseModule(OpeningsDatabaseModule openingsDatabaseModule) {
      this.openingsDatabaseModule = Preconditions.checkNotNull(openingsDatabaseModule);
      return this;
    }

    @Override
    public AppComponent build() {
      // Throws IllegalStateException naming the class when a setter was never called. The
      // application must be given, but only the module reaches the component.
      Preconditions.checkBuilderRequirement(application, Application.class);
      Preconditions.checkBuilderRequirement(openingsDatabaseModule, OpeningsDatabaseModule.class);
      return new DaggerAppComponent(openingsDatabaseModule);
    }
  }
}
