/*
 * Lists lock purposes; getValue returns the fixed string each constant carries, and one constant
 * is defined.
 */
package kd.macc.aca.algox.enums;

/**
 * 本模块的互斥锁用途，按成本账簿加锁
 */
public enum AcaMutexEnum {

    IMP_TRANSFER("imptransfer");

    private final String value;

    AcaMutexEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
