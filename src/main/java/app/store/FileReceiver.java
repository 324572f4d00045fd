/*
 * Callback that receives File objects through onFile and a separate onComplete call.
 */
package app.store;

import java.io.File;

public interface FileReceiver {
    void onFile(File file);

    void onComplete();
}
