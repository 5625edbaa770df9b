package lansaren.ebit.core.message;

/**
 * Type 2. Body: int32 code (the Code's ordinal) at 0.
 */
public class LogonResponse {

    public static final int TYPE = 2;

    /**
     * The ordinal is the wire value, so add new codes only at the end and never reorder them.
     */
    public enum Code {
        OK,
        APPLICATION_ID_MISMATCH,
        APPLICATION_VERSION_MISMATCH,
    }

    private Code code = Code.OK;

    public Code getCode() {
        return code;
    }

    public void setCode(Code code) {
        this.code = code;
    }
}
