package ui;

/**
 * What every screen presenter does when its activity resumes.
 */
public interface BasePresenter {

    void onResume();
}
