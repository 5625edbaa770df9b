package lansaren.ebit.core.message;

/**
 * Type 4, empty body.
 */
public class Heartbeat {

    /**
     * Its header-only frame has the same shape as Logout; only this type value tells them apart.
     */
    public static final int TYPE = 4;
}
