package app.motion.protocol;

// Interface that is used to define functions that are called when the data changes
public interface DataListener {

    /**
     * Receives the source whose values changed; read them through its keys.
     */
    public void onDataChanged(DataSource data);
}
