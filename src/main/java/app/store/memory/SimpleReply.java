package app.store.memory;

/**
 * A reply of which only the opcode and status are read.
 */
public class SimpleReply extends BasicReply {
}
