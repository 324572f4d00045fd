package app.store;

public class UpdaterState2Task implements Runnable {
    public final FirmwareUpdater owner;

    public UpdaterState2Task(FirmwareUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        FirmwareUpdater updater = this.owner;
        // updateState is set before advanceStep runs, so that call sees 2.
        updater.updateState = 2;
        updater.advanceStep();
    }
}
