/*
 * When the input args ask for calculation and for a completion cost transfer import, runs that
 * import for the org, cost account and period, and records its outcome as a task detail entry. The
 * entry is first saved with status "2". It is then updated to "7" with a fixed prompt when the
 * helper returns true, and to "4" with the first 100 characters of the collected message
 * otherwise. The helper writes its messages into a shared StringBuilder, which also collects
 * exception text.
 */
package kd.macc.aca.algox.costcalc.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costtranfer.FinishCostTranFerImportHelper;
import kd.macc.aca.algox.utils.LogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 生成完工成本结转单
 * 
 */
public class ActImportFactTransferAction extends AbstractActCalcAction {

	private static final Log logger = LogFactory.getLog(ActImportFactTransferAction.class);
	private ActTaskRecorder taskRecorder;

	@Override
	protected void doExecute() {
		ActCostCalcArgs args = this.getContext().getInputArgs();
		if (args.getCalc() && args.isImportfacttransfer()) {
			this.taskRecorder = this.getResultManager().getTaskRecorder();
    		// 保存作业项明细
			String curItem=ResManager.loadKDString("生成完工成本结转单","ActImportFactTransferAction_1","macc-aca-algox",new Object[0]);
    		// The returned sequence identifies this detail entry, so both status updates below
    		// must pass the same taskSeq.
    		int taskSeq = this.taskRecorder.saveTaskRecordEntry(curItem,
    				TaskConfigConstant.PENIODEND_COSTCALC, "2");
    		StringBuilder infoMsg = new StringBuilder();
    		boolean isFail=false;
    		try {
    			// If the helper throws, isFail keeps its initial false, so the entry goes through
    			// the "4" branch and carries the exception message and stack trace as its text.
    			isFail = FinishCostTranFerImportHelper.finishCostTranFerImport(args.getOrgId(), args.getCostAccountId(), args.getPeriodId(), infoMsg);
    		} catch (Exception ex) {
    			infoMsg.append(ex.getMessage()).append(wrapExceptionErrorInfo(ex));
    		}
    		if(isFail) {
    			//生成完工结转单存在引入失败的数据，请进行手工引入。
    			this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC,
    					"7", taskSeq,ResManager.loadKDString("生成完工成本结转单存在引入失败的数据，请进行手工引入。","ActImportFactTransferAction_2","macc-aca-algox",new Object[0]),infoMsg.toString() , null);
    		}else {
    			// The summary field gets at most the first 100 characters; StringUtils.substring
    			// returns shorter strings whole and turns a null into null.
    			this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC,
    					"4", taskSeq, StringUtils.substring(infoMsg.toString(), 0, 100), infoMsg.toString(), null);
    		}
			
		} else {
			LogUtils.logInfo(this.getContext().getInputArgs().getGetLogUniqueKey(), logger,
					ResManager.loadKDString("ActImportFactTransferAction 实际成本计算-生成完工成本结转单：退出，isCalc = false","ActImportFactTransferAction_0","macc-aca-algox",new Object[0]));
		}
	}


	/**
	 * Uses the cause's message when a cause exists, otherwise the localized message, with null
	 * replaced by an empty string. A newline and the full stack trace are then appended.
	 */
	public  String wrapExceptionErrorInfo(Exception ex) {
        StringBuilder erroStr = new StringBuilder();
        String errormsg = ex.getCause() == null ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage())
                : ex.getCause().getMessage();
        erroStr.append(errormsg).append("\n");
        erroStr.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
        return erroStr.toString();
    }
}
