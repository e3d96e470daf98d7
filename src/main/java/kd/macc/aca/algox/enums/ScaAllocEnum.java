/*
 * Holds allocation status, allocation type and use type codes as strings; codes repeat across
 * groups, for example "0", so a code means something only together with its field.
 */
package kd.macc.aca.algox.enums;

/**
 * 材料耗用分配单（aca_matalloc）的分配状态、分配类型、耗用类型取值
 */
public enum ScaAllocEnum {

    ALLOCSTATUS_UNALLOC("0"),
    ALLOCSTATUS_CONFIRM("2"),
    ALLOCTYPE_MANUAL("0"),
    ALLOCTYP_AUTO("1"),
    USETYPE_DRIECT("0"),
    USETYPE_PUBLIC("1");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
