// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.io.nioserver;

/**
 * Keeps the live endpoints and polls each of them for input, handing it the receiver.
 *
 * @param <R> what the endpoints hand their input to
 * @param <E> the endpoints
 */
public abstract class GenericTransportPoller<R, E extends GenericTransportPoller.Endpoint<R>> {

    public interface Endpoint<R> {

        /**
         * Hands up to limit messages of this endpoint's input to the receiver; returns how many.
         */
        int poll(R receiver, int limit);
    }

    private E[] endpoints = createArray(16);
    private int size;

    protected abstract E[] createArray(int size);

    public void add(E endpoint) {
        if (size == endpoints.length) {
            E[] grown = createArray(size * 2);
            System.arraycopy(endpoints, 0, grown, 0, size);
            endpoints = grown;
        }
        endpoints[size++] = endpoint;
    }

    public void remove(E endpoint) {
        for (int i = 0; i < size; i++) {
            if (endpoints[i] == endpoint) {
                endpoints[i] = endpoints[--size];
                endpoints[size] = null;
                return;
            }
        }
    }

    /**
     * Returns the number of messages handed on, at most limit.
     */
    public int poll(R receiver, int limit) {
        int handled = 0;
        for (int i = 0; i < size && handled < limit; i++)
            handled += endpoints[i].poll(receiver, limit - handled);
        return handled;
    }
}
