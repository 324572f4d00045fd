package app.store;

public class UpdaterState9Task implements Runnable {
    public final FirmwareUpdater owner;

    public UpdaterState9Task(FirmwareUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        FirmwareUpdater updater = this.owner;
        // updateState is set before advanceStep runs, so that call sees 9.
        updater.updateState = 9;
        updater.advanceStep();
    }
}
