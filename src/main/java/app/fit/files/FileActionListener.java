package app.fit.files;

import app.permissions.RequestCallbacks;

/**
 * Adds committing and undoing a pending delete, keyed by file name, to the request callbacks.
 */
public interface FileActionListener extends RequestCallbacks {

	/**
	 * Permanently delete the file whose deletion is pending.
	 *
	 * @param file to delete
	 */
	void deleteFile(String file);

	/**
	 * Undo the pending deletion for the file.
	 *
	 * @param file to undo deletion of
	 */
	void undoDelete(String file);

}
