/*
 * Flags cost objects whose total input fee for the period comes out below zero. doCheck first
 * collects the cost objects on audited completion bills dated within the period, then maps them to
 * their main cost objects through CostObjectHelper. Material quantities, labour and overhead
 * allocations, and carried-in balances are then loaded for those objects, stacked into one DataSet
 * and summed per object. Each flagged object adds a detail entry carrying its cost center, and the
 * single-check context is marked failed with a count when any detail exists.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostObjectHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostObjectAllFeeCheckAction extends AbstractSingleCalcCheckAction {

	@Override
	protected void doCheck() {
		CalcCheckContext context = getContext();
		Long manuOrgId = context.getManuOrgId();

		// These filters select completion bills of this application and org whose business date
		// falls inside the context period and whose status is "C".
		QFilter qfAppNum = new QFilter("appnum", "=", "aca");
		QFilter qfOrg = new QFilter("org", "=", context.getOrgId());
		QFilter qfStartDate = new QFilter("bizdate", ">=", context.getPeriodStartDate());
		QFilter qfEndDate = new QFilter("bizdate", "<=", context.getPeriodEndDate());
		QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
		// Stays null when manuOrgId is empty, so the manufacturing org is only added as a
		// condition when one is set.
		QFilter qfManuOrg = null;

		if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuOrgId)) {
			qfManuOrg = new QFilter("manuorg", "=", manuOrgId);
		}

		Map<Long, String> costObjectInfoMap = new HashMap<>(16);
		// Only the costobject column of the returned rows is read below; the other selected
		// columns are not used.
		DataSet completionCollection = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"),
				"cad_factnedoutputbill",
				"id,entryentity.costobject costobject,entryentity.costobject.billno costobjectbillno,"
						+ "entryentity.costobject.name costobjectname,entryentity.costobject.costcenter costcenter",
				new QFilter[] { qfOrg, qfStartDate, qfEndDate, qfBillStatus, qfAppNum, qfManuOrg }, null);

		Set<Long> costObjectIds = Sets.newHashSet();
		for (Row row : completionCollection) {
			costObjectIds.add(row.getLong("costobject"));
		}

		// The map is keyed by main cost object id, not by the ids read from the bills, so all
		// later queries and lookups use these main ids.
		DataSet mainCostObjectDs = CostObjectHelper.getMainCostObject(costObjectIds, context.getOrgId());
		// Each value is packed as billno/name@costcenter, which the reporting loop unpacks again.
		for (Row row : mainCostObjectDs) {
			costObjectInfoMap.put(row.getLong("id"),
					row.getString("billno") + "/" + row.getString("name") + "@" + row.getString("costcenter"));
		}

		// With no completed cost objects there is nothing to check, and the check result is left
		// untouched.
		if (AcaAlgoxEmptyOrZeroUtils.isEmpty(costObjectInfoMap)) {
			return;
		}

		String detailDesc = ResManager.loadKDString(
				"成本核算对象“%1$s”总投入费用小于0，本期完工成本可能存在异常。", "CostObjectAllFeeCheckAction_6",
				"macc-aca-algox", new Object[0]);

		Set<Long> costObjectForFeeLessZero = new HashSet<>(200);

		DataSet matDs = getMatAlloc(costObjectInfoMap.keySet());
		DataSet mfgDs = getMfgAlloc(costObjectInfoMap.keySet());
		DataSet preDs = getPreAlloc(costObjectInfoMap.keySet());
		// The union lines up columns by position, which is why each query selects costobject, qty
		// and allocamt in that order and fills the missing one with a constant 0.
		DataSet resultDataSet = matDs.union(mfgDs).union(preDs);

		// After grouping, each cost object has one row: qty comes only from material rows, and
		// allocamt only from fee and carried-in rows.
		resultDataSet = resultDataSet.groupBy(new String[] { "costobject" }).sum("qty").sum("allocamt").finish();

		if (!resultDataSet.isEmpty()) {
			while (resultDataSet.hasNext()) {
				Row row = resultDataSet.next();
				BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal("qty"));
				BigDecimal amt = BigDecimalUtil.getOrZero(row.getBigDecimal("allocamt"));

				// A null sum is treated as zero first, so an object with only material rows has
				// allocamt 0.
				boolean qtyZero = qty.compareTo(BigDecimal.ZERO) == 0;
				boolean amtZero = amt.compareTo(BigDecimal.ZERO) == 0;
				boolean qtyLqZero = (qty.compareTo(BigDecimal.ZERO) < 0);
				boolean amtLqZero = (amt.compareTo(BigDecimal.ZERO) < 0);

				boolean isFail = true;
				// An object is reported only when both sums are at or below zero and at least one
				// is negative. For example, qty 0 with amt -50 is reported, qty -2 with amt -3 is
				// reported, qty 5 with amt -10 is skipped, and 0 with 0 is skipped.
				if ((qtyZero && amtLqZero) || (amtZero && qtyLqZero) || (qtyLqZero && amtLqZero)) {
					isFail = false;
				}

				if (isFail) {
					continue;
				}

				Long costobjectId = row.getLong("costobject");
				String costobject = costObjectInfoMap.get(costobjectId);
				if (costobject != null) {
					// The split is made at the last '@' only. For example, "CO001/Gear@1001" gives
					// ["CO001/Gear", "1001"], then ["CO001", "Gear"] with cost center 1001.
					String[] coStr = costobject.split("@(?=[^@]*$)");
					String[] split = coStr[0].split("/");
					String costcenter = coStr[1];

					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					// Long.parseLong throws if the cost center part is not a number.
					info.setCostCenter(Long.parseLong(costcenter));
					info.setCheckDetailResult(String.format(detailDesc, split[0], split[1]));
					getSingleCheckContext().getCheckDetailResult().add(info);

					costObjectForFeeLessZero.add(costobjectId);
				}
			}
		}

		String checkDesc = String.format(
				ResManager.loadKDString("%s个成本核算对象的总投入费用小于0。", "CostObjectAllFeeCheckAction_2",
						"macc-aca-algox", new Object[0]),
				costObjectForFeeLessZero.size());

		// The check passes by default. It fails only when this object, or anything earlier in the
		// same context, added detail results.
		if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
			return;
		}

		getSingleCheckContext().setPass(false);
		getSingleCheckContext().setCheckResult(checkDesc);

	}

	// 获取物料分配
	private DataSet getMatAlloc(Set<Long> costobjectIds) {
		// Material rows carry quantity and no amount. The cost object comes from the entry field
		// named costobejctentry, as spelled, and only allocation status "2" in the context's cost
		// account and period is read.
		QFilter filter = new QFilter("appnum", "=", "aca");
		filter.and("org", "=", getContext().getOrgId());
		filter.and("allocstatus", "=", "2");
		filter.and("entryentity.costobejctentry", "in", costobjectIds);
		filter.and("costaccount", "=", getContext().getCostAccountId());
		filter.and("period", "=", getContext().getPeriodId());

		if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(getContext().getManuOrgId())) {
			filter.and("manuorg", "=", getContext().getManuOrgId());
		}

		return QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "sca_matalloc",
				"entryentity.costobejctentry as costobject,entryentity.qty qty,0 allocamt", filter.toArray(), null);
	}

	// 获取直接人工、制造费用分录数据
	private DataSet getMfgAlloc(Set<Long> costobjectIds) {
		// Fee rows carry amount and no quantity, and the manufacturing org is matched through the
		// entry's cost object rather than a header field.
		QFilter filter = new QFilter("appnum", "=", "aca");
		filter.and("org", "=", getContext().getOrgId());
		filter.and("allocstatus", "=", "2");
		filter.and("entryentity.costobject", "in", costobjectIds);
		filter.and("costaccount", "=", getContext().getCostAccountId());
		filter.and("period", "=", getContext().getPeriodId());

		if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(getContext().getManuOrgId())) {
			filter.and("entryentity.costobject.manuorg", "=", getContext().getManuOrgId());
		}

		return QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cad_mfgfeeallocco",
				"entryentity.costobject AS costobject,0 qty,entryentity.allocamt allocamt", filter.toArray(), null);
	}

	// 获取上期期末金额及本期期初调整金额
	private DataSet getPreAlloc(Set<Long> costobjectIds) {

		// Only entries of type "finalResult" are read. The same base conditions are shared by the
		// previous-period and current-period queries.
		QFilter baseFilter = new QFilter("org", "=", getContext().getOrgId());
		baseFilter.and("costobject", "in", costobjectIds);
		baseFilter.and("costaccount", "=", getContext().getCostAccountId());
		baseFilter.and("entryentity.type", "=", "finalResult");
		if (getContext().getManuOrgId() != null && getContext().getManuOrgId() > 0) {
			baseFilter.and("costobject.manuorg.id", "=", getContext().getManuOrgId());
		}

		// The previous period supplies its ending amount plus ending adjustment. For example, 100
		// + (-20) contributes 80 to allocamt.
		QFilter preFilter = new QFilter("period", "=", PeriodHelper.getPrePeriodId(getContext().getPeriodId()));
		preFilter.and(baseFilter);

		DataSet preDs = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "aca_calcresult",
				"costobject,0 qty,entryentity.pdendamount + entryentity.endadjamt AS allocamt", preFilter.toArray(),
				null);

		// The current period adds only its opening adjustment. For example, startadjamt 5 brings
		// the total from the example above to 85.
		QFilter curFilter = new QFilter("period", "=", getContext().getPeriodId());
		curFilter.and(baseFilter);

		DataSet curDs = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "aca_calcresult",
				"costobject,0 qty,entryentity.startadjamt AS allocamt", curFilter.toArray(), null);

		return preDs.union(curDs);
	}
}
