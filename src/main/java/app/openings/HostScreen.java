package app.openings;

/** The screen that a {@link ScreenController} works in. */
public interface HostScreen {
}
