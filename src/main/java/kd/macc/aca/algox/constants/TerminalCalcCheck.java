package kd.macc.aca.algox.constants;

/**
 * 期末计算相关的自动执行操作编码
 */
public class TerminalCalcCheck {

    /** Operation code of the real-time calculation in an auto-execution scheme entry. */
    public static final String REALTIMECALC = "realtimecalc";
}
