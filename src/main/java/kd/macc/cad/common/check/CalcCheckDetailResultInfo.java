package kd.macc.cad.common.check;

/**
 * One finding of a check: the cost center it concerns (0 for none) and its text.
 */
public class CalcCheckDetailResultInfo {

    private Long costCenter = 0L;
    private String checkDetailResult;

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
