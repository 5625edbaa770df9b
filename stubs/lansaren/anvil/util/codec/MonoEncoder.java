// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.codec;

import lansaren.anvil.util.buffer.Buffer;

/**
 * Encodes one kind of message.
 */
public interface MonoEncoder<M> {

    /**
     * Writes the message as a whole frame (header, body, padding) at offset and returns the
     * frame's length.
     */
    int encode(M message, Buffer buffer, int offset);
}
