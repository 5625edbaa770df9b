// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

import org.agrona.concurrent.UnsafeBuffer;

/**
 * A buffer over a ByteBuffer or byte array; reads, writes and the backing views come from
 * Agrona's UnsafeBuffer.
 */
public class Buffer extends UnsafeBuffer {

    public Buffer(ByteBuffer buffer) {
        super(buffer);
    }

    public Buffer(byte[] array) {
        super(array);
    }
}
