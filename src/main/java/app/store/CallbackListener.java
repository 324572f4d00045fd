/*
 * Adds nothing to ChannelListener; CallbackDispatcher implements it.
 */
package app.store;

public interface CallbackListener extends ChannelListener {
}
