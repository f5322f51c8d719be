package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import repository.OpeningsRepository;

/**
 * Creates the OpeningRepository view model of a screen on the shared repository.
 */
public class TrainingViewModelFactory implements ViewModelProvider.Factory {
    private final OpeningsRepository repository;

    public TrainingViewModelFactory(OpeningsRepository repository) {
        this.repository = repository;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return modelClass.cast(new OpeningRepository(repository));
    }
}
