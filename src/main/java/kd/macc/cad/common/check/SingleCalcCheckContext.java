package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one check item: passed until the check says otherwise, with its summary and details.
 */
public class SingleCalcCheckContext {

    private boolean pass = true;
    private String checkResult;
    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(16);

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }
}
