/*
 * Holds the two fields of a received logon request, the application id and the version. The logon
 * request codec sets them from the frame body, and later code reads them back through the getters.
 */
package lansaren.ebit.core.message;

import lansaren.anvil.util.annotation.Alphanumeric;

/**
 * Type 1. Body: int64 applicationId at 0, int32 applicationVersion at 8.
 */
public class LogonRequest {

    public static final int TYPE = 1;

    @Alphanumeric private long applicationId;
    private int applicationVersion;

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public int getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }
}
