package lansaren.ebit.core.message;

import java.nio.ByteOrder;

/**
 * Wire constants: every frame is an 8-byte {@link Header} and a body padded to 8 bytes, in
 * little-endian order.
 */
public final class Protocol {

    /**
     * Every codec and the receiver use this order, and the test clients hard-code little-endian to
     * match.
     */
    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    private Protocol() {
    }
}
