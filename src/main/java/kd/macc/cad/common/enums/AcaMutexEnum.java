package kd.macc.cad.common.enums;

/**
 * Mutex purposes of the cost module; each lock is taken per purpose and cost account.
 */
public enum AcaMutexEnum {

    REALTIME_CALCULATE("realtimecalculate");

    private final String value;

    AcaMutexEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
