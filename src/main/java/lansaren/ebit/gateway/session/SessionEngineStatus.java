package lansaren.ebit.gateway.session;

// List is not final and can be changed if needed.
public enum SessionEngineStatus {
    /**
     * The engine moves forward through these in order, from WORKING via pollStatus().
     */
    CREATED,
    WORKING,
    PREPARING_TO_CLOSE,
    CLOSING,
    READY_TO_CLOSE,
}
