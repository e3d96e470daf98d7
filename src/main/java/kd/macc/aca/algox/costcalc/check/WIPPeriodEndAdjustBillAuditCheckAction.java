/*
 * Reports unaudited WIP period-end adjustment bills (adjusttype END, billstatus not "C") in
 * aca_wipadjustbill for the current org, cost account and period, optionally narrowed to one
 * manufacturing org. Each bill adds a detail holding its cost center and number. A non-empty
 * result fails the check with the bill count in the summary.
 */
package kd.macc.aca.algox.costcalc.check;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品期末调整单未审核检查
 *
 */
public class WIPPeriodEndAdjustBillAuditCheckAction extends AbstractSingleCalcCheckAction {

	@Override
	protected void doCheck() {
		CalcCheckContext context = this.getContext();
		QFilter filter = new QFilter("org", "=", context.getOrgId());
		// The manufacturing-org condition applies only when the context id is positive; otherwise
		// all manufacturing orgs are checked.
		if (context.getManuOrgId() != null && context.getManuOrgId() > 0) {
			filter.and("manuorg", "=", context.getManuOrgId());
		}
		filter.and("costaccount", "=", context.getCostAccountId());
		filter.and("period", "=", context.getPeriodId());
		filter.and("billstatus", "!=", "C");
		filter.and("adjusttype", "=", "END");
		DataSet data = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "aca_wipadjustbill",
				"billno,costcenter", filter.toArray(), "billno asc");
		// The tip is loaded once outside the loop, and %s is filled with each bill number.
		String tip = ResManager.loadKDString("单据“%s”没有审核。", "WIPPeriodEndAdjustBillAuditCheckAction_0", "macc-aca-algox");
		try {
			Iterator<Row> it = data.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
				info.setCostCenter(row.getLong("costcenter"));
				info.setCheckDetailResult(String.format(tip, row.getString("billno")));
				this.getSingleCheckContext().getCheckDetailResult().add(info);
			}
		} finally {
			// The dataset is closed in finally, so it is released even when iteration fails.
			data.close();
		}
		// The detail count fills the quoted %s, for example two bills give "“2”张单据没有审核，请检查。".
		String checkDesc = String.format(
				ResManager.loadKDString("\u201c%s\u201d张单据没有审核，请检查。", "WIPPeriodEndAdjustBillAuditCheckAction_1",
						"macc-aca-algox"),
				this.getSingleCheckContext().getCheckDetailResult().size());
		// An empty detail list returns early, so setPass(false) is never called when every bill is
		// audited.
		if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		this.getSingleCheckContext().setPass(false);
		this.getSingleCheckContext().setCheckResult(checkDesc);
	}

}
