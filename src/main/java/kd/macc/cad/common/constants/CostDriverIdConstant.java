package kd.macc.cad.common.constants;

/**
 * Ids of the predefined cost drivers (cad_costdriver) that the allocation treats specially.
 */
public class CostDriverIdConstant {

    /** Manufacturing stock (component list) driver of standard costing, CD_SCA000019_sys. */
    public static final Long MFT_STOCK_SCA = 2000019L;

    /** Manufacturing stock (component list) driver of actual costing, CD_ACA000019_sys. */
    public static final Long MFT_STOCK_ACA = 1000019L;

    /** Standard cost driver of actual costing, CD_ACA000018_sys. */
    public static final Long STANDARD_COST_ACA = 1000018L;
}
