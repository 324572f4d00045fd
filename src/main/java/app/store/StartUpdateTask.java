/*
 * Runnable that puts the updater's download machine into entry state 2, makes the updater the
 * transport's result listener again and takes the first step.
 */
package app.store;

/**
 * Starts the firmware download / transfer state machine.
 */
public class StartUpdateTask implements Runnable {

    public final FirmwareUpdater updater;

    public StartUpdateTask(FirmwareUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        updater.dlState = 2;
        // Needed because reset() clears this listener.
        updater.transport.resultListener = updater;
        updater.advanceDownloadStep();
    }
}
