/*
 * Maps two report outcomes, failure and success, to the stored codes "3" and "4", returned by
 * getValue.
 */
package kd.macc.aca.algox.enums;

/**
 * 计算报告（aca_calcreport）结果类型；"5"（提醒）由调用方直接写入
 */
public enum CalcReportResultEnum {

    CALCREPORT_FAIL("3"),
    CALCREPORT_SUC("4");

    private final String value;

    CalcReportResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
