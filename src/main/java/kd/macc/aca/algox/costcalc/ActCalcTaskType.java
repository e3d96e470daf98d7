/*
 * Names the three accounting task kinds, and each one carries an integer code; valueOf(int) turns
 * a code back into a constant.
 */
package kd.macc.aca.algox.costcalc;

/**
 * 核算任务类型 
 */
public enum ActCalcTaskType {

    // 期末核算检查
    PeriodEndCalcCheck(1),
    // 期末核算
    PeriodEndCalc(2),
    // 实时核算
    RealTimeCalc(3);

    private int value;

    ActCalcTaskType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Any code other than 1, 2 or 3 falls back to PeriodEndCalc instead of failing.
     */
    public static ActCalcTaskType valueOf(int value) {
        switch (value) {
            case 1:
                return PeriodEndCalcCheck;
            case 2:
                return PeriodEndCalc;
            case 3:
                return RealTimeCalc;
        }
        return PeriodEndCalc;
    }
}
