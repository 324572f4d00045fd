package app.data.records;

/**
 * Receives each message that FitDecoder reads from a FIT file.
 */
public interface MessageListener {

    void onMessage(Mesg mesg);
}
