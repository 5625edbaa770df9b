package lansaren.ebit.core.message;

/**
 * Type 3, empty body.
 */
public class Logout {

    /**
     * Header-only frame; only the type distinguishes it from Heartbeat.
     */
    public static final int TYPE = 3;
}
