// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A connected, non-blocking socket channel.
 */
public class NioSocketChannel {

    private final SocketChannel channel;

    public NioSocketChannel(SocketChannel channel) throws IOException {
        channel.configureBlocking(false);
        this.channel = channel;
    }

    /**
     * Returns the bytes read, 0 when none are waiting, -1 once the peer has closed.
     */
    public int read(ByteBuffer buffer) throws IOException {
        return channel.read(buffer);
    }

    public long write(ByteBuffer[] buffers) throws IOException {
        return channel.write(buffers);
    }

    public int write(ByteBuffer buffer) throws IOException {
        return channel.write(buffer);
    }

    public void close() throws IOException {
        channel.close();
    }
}
