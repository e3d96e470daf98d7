package kd.macc.aca.algox.common;

/**
 * 任务配置（sca_taskconfig）分录 id：任务执行记录按此关联步骤
 */
public class TaskConfigConstant {

    /** Period-end step: material low-level codes. */
    public static final Long PENIODEND_MATLEVEL = 1001L;

    /** Period-end step: cost calculation. */
    public static final Long PENIODEND_COSTCALC = 1002L;
}
