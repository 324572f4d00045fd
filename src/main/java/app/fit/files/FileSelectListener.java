package app.fit.files;

/**
 * Listener for file list item selection events.
 */
public interface FileSelectListener {

}
