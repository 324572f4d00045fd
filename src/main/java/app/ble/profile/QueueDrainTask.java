/*
 * Sends one queued chunk per run for a BaseDirectoryTransfer: the head of readQueue is written
 * through the sender with or without a response, and delay is then set from how full the queue
 * was. When not paused, only a queue size equal to mode gets a write without response.
 */
package app.ble.profile;

public class QueueDrainTask implements Runnable {

    public final BaseDirectoryTransfer owner;

    public QueueDrainTask(BaseDirectoryTransfer delegate) {
        this.owner = delegate;
    }

    @Override
    public void run()
    {
        if (( ( BaseDirectoryTransfer )owner).readQueue != null) {
            // queueSize is read before the removal. It picks the write kind and sets delay to 100
            // - queueSize*100/mode; for example, mode 20 and size 5 give 75, so mode must be
            // non-zero.
            int queueSize = ( ( BaseDirectoryTransfer )owner).readQueue.size();
            if (queueSize > 0) {
                byte[] data = ( ( BaseDirectoryTransfer )owner).readQueue.remove(0);
                if (( ( BaseDirectoryTransfer )owner).paused) {
                    // Reads as (timeoutMs set and under 10) or (size not a multiple of 4). While
                    // paused, only sizes that are multiples of 4 get a response write, for example
                    // 8 and 12 but not 9.
                    if ( ( ( BaseDirectoryTransfer )owner).timeoutMs != -1L && ( ( BaseDirectoryTransfer )owner).timeoutMs < 10L || queueSize % 4 != 0) {
                        ( ( BaseDirectoryTransfer )owner).sender.writeChunkNoResponse( ( ( BaseDirectoryTransfer )owner), data, ( ( BaseDirectoryTransfer )owner).primaryKey, ( ( BaseDirectoryTransfer )owner).secondaryKey);
                    } else {
                        ( ( BaseDirectoryTransfer )owner).sender.writeChunk( ( ( BaseDirectoryTransfer )owner), data, ( ( BaseDirectoryTransfer )owner).primaryKey, ( ( BaseDirectoryTransfer )owner).secondaryKey);
                    }
                } else if (queueSize != ( ( BaseDirectoryTransfer )owner).mode) {
                    ( ( BaseDirectoryTransfer )owner).sender.writeChunk( ( ( BaseDirectoryTransfer )owner), data, ( ( BaseDirectoryTransfer )owner).primaryKey, ( ( BaseDirectoryTransfer )owner).secondaryKey);
                } else {
                    ( ( BaseDirectoryTransfer )owner).sender.writeChunkNoResponse( ( ( BaseDirectoryTransfer )owner), data, ( ( BaseDirectoryTransfer )owner).primaryKey, ( ( BaseDirectoryTransfer )owner).secondaryKey);
                }
                ( ( BaseDirectoryTransfer ) owner).delay = 100 - queueSize * 100 / ( ( BaseDirectoryTransfer ) owner).mode;
            }
        }
    }
}
