/*
 * Makes sure the calculation run has a report header and hands it to the result manager. A nonzero
 * report id that loads to a stored record is reused unchanged. Otherwise a new header is built
 * from the input args, the task type, the current user, the current time and the instance id. It
 * is then numbered by the code rule, saved, and its id is written back into the input args so
 * later actions in the same run see it.
 */
package kd.macc.aca.algox.costcalc.action;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcReportHeader;

/**
 * 开始计算：创建实际成本计算记录
 *
 * <br/>
 */
public class ActCreateCalcReportHeaderAction extends AbstractActCalcAction {

    private static final Log logger = LogFactory.getLog(ActCreateCalcReportHeaderAction.class);

    /**
     * template method.<br/>
     *
     */
    @Override
    protected void doExecute() {
        IDataEntityType rptHeadType = ActCalcReportHeader.getDataEntityType();

        Long actCalcReportId = getContext().getInputArgs().getCalcReportId();

        logger.info(String.format("【创建实际成本计算报告】：开始, 已传入actCalcReportId: %s", actCalcReportId));

        // A nonzero id that loads no record does not get a new id: the header below is created and
        // saved under the id that was passed in.
        if (actCalcReportId != null
                && Long.compare(0, actCalcReportId) != 0) {
            Object[] rptObjs = BusinessDataServiceHelper.load(new Object[] {actCalcReportId}, rptHeadType);
            if (rptObjs != null && rptObjs.length > 0) {
                ActCalcReportHeader calcRpt = (ActCalcReportHeader) rptObjs[0];
                this.getResultManager().setCalcReport(calcRpt);
                logger.info("实际成本计算报告已存在，不需创建，退出");
                return;
            }
        } else {
            // A fresh global id is generated only when the passed id is null or zero.
            actCalcReportId = DBServiceHelper.genGlobalLongId();
        }

        ActCalcReportHeader reportHeader = new ActCalcReportHeader();

        reportHeader.setId(actCalcReportId);
        // The bill type is the task type's value turned into a string by concatenation.
        reportHeader.setBilltype(getContext().getTaskType()
                .getValue() + "");
        reportHeader.setOrg(this.getContext().getInputArgs().getOrgId());
        reportHeader.setCostAccount(this.getContext().getInputArgs().getCostAccountId());
        reportHeader.setCalScheme(this.getContext().getInputArgs().getCalSchemeId());
        reportHeader.setPeriod(this.getContext().getInputArgs().getPeriodId());
        reportHeader.setExecutor(RequestContext.get().getCurrUserId());
        reportHeader.setCalcdate(TimeServiceHelper.now());
        reportHeader.setBillstatus("C");
        reportHeader.setProgress(0);
        reportHeader.setUsetime(0L);
        reportHeader.setType("1");
        // 设置实例id
        reportHeader.setInstanceid(Instance.getInstanceId());

        // One number is requested for aca_calcreport, using a blank new object as the rule input.
        // If the rule returns an empty array, billno is left unset.
        String[] numberArr = CodeRuleServiceHelper.getBatchNumber("aca_calcreport", BusinessDataServiceHelper.newDynamicObject("aca_calcreport"), "", 1);
        if (numberArr.length > 0)
            reportHeader.setBillno(numberArr[0]);

        SaveServiceHelper.save(rptHeadType, new Object[] {reportHeader});
        // The id is written back only after the save succeeds, so later actions reuse this report
        // instead of creating another.
        this.getContext().getInputArgs().setCalcReportId(actCalcReportId);
        this.getResultManager().setCalcReport(reportHeader);
        logger.info(String.format("【创建实际成本计算报告】：结束。 actCalcReportId: %s", reportHeader.getId()));
    }

}
