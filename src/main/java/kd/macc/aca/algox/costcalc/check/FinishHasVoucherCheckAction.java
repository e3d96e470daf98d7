/*
 * Checks whether bills linked to this period's completion output quantity records, or this
 * period's completion cost transfer bills, already have vouchers, and adds one detail line per
 * such bill number. It first collects source bill ids from cad_factnedoutputbill for the context's
 * org and period book dates, then looks them up in cal_costrecord_subentity for rows flagged as
 * vouchered. Separately, it queries aca_finishcosttranfer for bills with creatvoucher true and
 * sourcevoucher false. All details go into the single check context's shared detail list, and the
 * check is marked failed only when that list ends up non-empty.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 完工入库数量归集单的来源单据已生成凭证、完工成本结转单已生成凭证的检查
 */
public class FinishHasVoucherCheckAction extends AbstractSingleCalcCheckAction {

	private final Log logger = LogFactory.getLog(FinishHasVoucherCheckAction.class);

	@Override
	protected void doCheck() {
		// If no source bills are found, the cost record query is skipped, but completion cost
		// transfer bills are still checked.
		CalcCheckContext context = this.getContext();
		Long manuOrgId = context.getManuOrgId();

		QFilter qfAppNum = new QFilter("appnum", QCP.equals, "aca");
		QFilter qfOrg = new QFilter("org", QCP.equals, context.getOrgId());
		// Both bounds are inclusive, so bills booked on the first or last day of the period are
		// included.
		QFilter qfStartDate = new QFilter("bookdate", QCP.large_equals, context.getPeriodStartDate());
		QFilter qfEndDate = new QFilter("bookdate", QCP.less_equals, context.getPeriodEndDate());
		// Requiring sourcebill greater than 0 drops quantity rows that have no linked source bill.
		QFilter qfSourceBill = new QFilter("sourcebill", QCP.large_than, 0L);
		QFilter qfManuOrg = null;
		// When the context has no manufacturing org, qfManuOrg stays null and no manuorg condition
		// is built.
		if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuOrgId)) {
			qfManuOrg = new QFilter("manuorg", QCP.equals, manuOrgId);
		}
		
		String selectFields = "sourcebill";
		
		DataSet factned = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cad_factnedoutputbill", selectFields, new QFilter[] {qfOrg, qfStartDate, qfEndDate, qfSourceBill, qfAppNum, qfManuOrg}, null);
		
		// A set, so a source bill referenced by several quantity rows is looked up only once.
		Set<Long> allIds = Sets.newHashSetWithExpectedSize(32);
		
		for(Iterator<Row> it = factned.iterator(); it.hasNext();) {
			Row row = it.next();
			allIds.add(row.getLong("sourcebill"));
		}
		factned.close();
		
		// Keyed by bill number, so a bill matched by several cost record rows is reported once.
		Set<String> voucherSourceBills = Sets.newHashSetWithExpectedSize(128);
		
		if (allIds.isEmpty()) {
			logger.info("未找到完工入库数量归集单");
		} else {
			List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(2);
			// Matches cost records whose business bill is one of the collected source bills,
			// restricted to the context's cost account and period by the filters below.
			qFilterList.add(new QFilter("bizbillid", QCP.in, allIds));
			qFilterList.add(new QFilter("billstatus", QCP.equals, "C"));
			qFilterList.add(new QFilter("isvoucher", QCP.equals, "1"));
			qFilterList.add(new QFilter("costaccount", QCP.equals, context.getCostAccountId()));
			qFilterList.add(new QFilter("period", QCP.equals, context.getPeriodId()));
			DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"),
					"cal_costrecord_subentity", "bizbillid,billno", qFilterList.toArray(new QFilter[0]), null);
			
			// 查出的所有单据即全部归集的数量单都是已生成凭证的
			if (!costRecordDataSet.isEmpty()) {
				for (Row row: costRecordDataSet) {
					voucherSourceBills.add(row.getString("billno"));
				}
			}
			costRecordDataSet.close();
		}
		
		// The %s placeholder receives one bill number per detail entry.
		String detailDesc = ResManager.loadKDString("单据“%s”已生成凭证，计算的产品入库成本与单据上金额不一致时，会生成成本调整单，建议产品入库单在完成成本计算之后再生成凭证。", "FinishHasVoucherCheckAction_0", "macc-aca-algox");
		if(!voucherSourceBills.isEmpty()) {
			for (String billNo : voucherSourceBills) {
				CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
				info.setCheckDetailResult(String.format(detailDesc, billNo));
				getSingleCheckContext().getCheckDetailResult().add(info);
			}
		}
		
		// This query runs whether or not any source bills were found above.
		QFilter finishCostFilter = new QFilter("costaccount", QCP.equals, context.getCostAccountId());
		finishCostFilter.and(new QFilter("period", QCP.equals, context.getPeriodId()));
		finishCostFilter.and(new QFilter("sourcevoucher", QCP.equals, false));
		finishCostFilter.and(new QFilter("creatvoucher", QCP.equals, true));
		
		DataSet finishCostDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "aca_finishcosttranfer", "billno", new QFilter[] {finishCostFilter}, null);
		
		String detailDesc1 = ResManager.loadKDString("单据“%s”已生成凭证，会影响期末成本计算结果，建议删除该完工成本结转凭证。", "FinishHasVoucherCheckAction_1", "macc-aca-algox");
		if(!finishCostDataSet.isEmpty()) {
			while (finishCostDataSet.hasNext()) {
				Row row = finishCostDataSet.next();
				String billno = row.getString("billno");
				CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
				info.setCheckDetailResult(String.format(detailDesc1, billno));
				getSingleCheckContext().getCheckDetailResult().add(info);
			}
		}
		finishCostDataSet.close();
		
		// 没有检查明细时检查通过
		if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		
		// 异常信息提示
		String checkDesc = String.format(ResManager.loadKDString("%s张单据已生成凭证，请检查。", "FinishHasVoucherCheckAction_2", "macc-aca-algox"), getSingleCheckContext().getCheckDetailResult().size());
		
		getSingleCheckContext().setCheckResult(checkDesc);
		// The pass flag is set to false only on this path.
		getSingleCheckContext().setPass(false);
	}

}
