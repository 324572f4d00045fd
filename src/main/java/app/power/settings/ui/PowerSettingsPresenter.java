package app.power.settings.ui;

/**
 * Presenter of the power meter settings screen.
 */
public class PowerSettingsPresenter {

    /**
     * Request code of the diagnostic log that the screen sends by e-mail; MainActivity leaves its
     * result to this screen.
     */
    public static final int REQUEST_CODE = 16706;
}
