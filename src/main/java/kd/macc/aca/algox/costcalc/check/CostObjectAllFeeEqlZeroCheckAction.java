/*
 * Flags cost objects whose total input fee for the period comes out at exactly zero. doCheck finds
 * the cost objects on audited completion bills in the period and maps them to main cost objects.
 * It then sums material quantity, fee allocations and carried-in balances for each object. Unlike
 * the below-zero check, it left-joins the summed sources onto an in-memory list of every completed
 * object, so objects with no source rows at all are still examined. Every object with an empty
 * quantity and amount gets a detail entry, and the context fails with the count when any detail
 * exists.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.CostObjectHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostObjectAllFeeEqlZeroCheckAction extends AbstractSingleCalcCheckAction {

	@Override
	protected void doCheck() {
		CalcCheckContext context = getContext();
		Long manuOrgId = context.getManuOrgId();

		// Completion bills are limited to this application and org, to dates inside the context
		// period, and to bill status "C".
		QFilter qfAppNum = new QFilter("appnum", "=", "aca");
		QFilter qfOrg = new QFilter("org", "=", context.getOrgId());
		QFilter qfStartDate = new QFilter("bizdate", ">=", context.getPeriodStartDate());
		QFilter qfEndDate = new QFilter("bizdate", "<=", context.getPeriodEndDate());
		QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
		// The manufacturing org condition is built only when manuOrgId is not empty, and stays
		// null otherwise.
		QFilter qfManuOrg = null;

		if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuOrgId)) {
			qfManuOrg = new QFilter("manuorg", "=", manuOrgId);
		}

		Map<Long, String> costObjectInfoMap = new HashMap<>(16);
		DataSet completionCollection = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"),
				"cad_factnedoutputbill",
				"id,entryentity.costobject costobject,entryentity.costobject.billno costobjectbillno,"
						+ "entryentity.costobject.name costobjectname,entryentity.costobject.costcenter costcenter",
				new QFilter[] { qfOrg, qfStartDate, qfEndDate, qfBillStatus, qfAppNum, qfManuOrg }, null);

		// Only the cost object ids are taken from the bill rows. They are then replaced by main
		// cost object ids as keys of costObjectInfoMap.
		Set<Long> costObjectIds = Sets.newHashSet();
		for (Row row : completionCollection) {
			costObjectIds.add(row.getLong("costobject"));
		}

		DataSet mainCostObjectDs = CostObjectHelper.getMainCostObject(costObjectIds, context.getOrgId());
		for (Row row : mainCostObjectDs) {
			// Values use the billno/name@costcenter format, which the reporting loop splits back
			// apart.
			costObjectInfoMap.put(row.getLong("id"),
					row.getString("billno") + "/" + row.getString("name") + "@" + row.getString("costcenter"));
		}

		// With no completed cost objects the method returns before any query, leaving the check
		// result unset.
		if (AcaAlgoxEmptyOrZeroUtils.isEmpty(costObjectInfoMap)) {
			return;
		}

		// This gives the left side of the join below: one row for each main cost object id.
		DataSet costObjectDataSet = getCostObjectDataSet(costObjectInfoMap.keySet());
		String detailDesc = ResManager.loadKDString(
				"成本核算对象“%1$s”总投入费用等于0，本期完工成本可能存在异常。", "CostObjectAllFeeEqlZeroCheckAction_6",
				"macc-aca-algox", new Object[0]);

		// Despite its name, this set collects the objects reported here as zero-fee, and its size
		// feeds the summary message.
		Set<Long> costObjectForFeeLessZero = new HashSet<>(200);
		DataSet matDs = getMatAlloc(costObjectInfoMap.keySet());
		DataSet mfgDs = getMfgAlloc(costObjectInfoMap.keySet());
		DataSet preDs = getPreAlloc(costObjectInfoMap.keySet());

		// The three sources line up by column position, so each selects costobject, qty and
		// allocamt with a constant 0 where a value does not apply.
		DataSet resultDataSet = matDs.union(mfgDs).union(preDs);

		// The left join keeps every completed object. One with no material, fee or carried-in rows
		// comes through with no qty and allocamt instead of being dropped, so it can still be
		// reported.
		resultDataSet = costObjectDataSet.join(resultDataSet, JoinType.LEFT).on("costobject", "costobject")
				.select(costObjectDataSet.getRowMeta().getFieldNames(), new String[] { "qty", "allocamt" }).finish();

		// Summing after the join gives one row per cost object. Several source rows for one
		// object, such as 3 and -3 in allocamt, net to 0.
		resultDataSet = resultDataSet.groupBy(new String[] { "costobject" }).sum("qty").sum("allocamt").finish();

		if (!resultDataSet.isEmpty()) {
			while (resultDataSet.hasNext()) {
				Row row = resultDataSet.next();

				Long costobjectId = row.getLong("costobject");
				// An object is skipped when either summed qty or summed allocamt is not empty
				// under CadEmptyUtils. It is reported only when both are empty.
				if (!CadEmptyUtils.isEmpty(row.getBigDecimal("qty"))
						|| !CadEmptyUtils.isEmpty(row.getBigDecimal("allocamt"))) {
					continue;
				}

				String costobject = costObjectInfoMap.get(costobjectId);
				if (costobject != null) {
					// The split is made at the last '@', so "CO001/Gear@1001" gives the bill
					// number CO001, the name Gear and the cost center 1001.
					String[] coStr = costobject.split("@(?=[^@]*$)");
					String[] split = coStr[0].split("/");
					String costcenter = coStr[1];

					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					// A non-numeric cost center part would make parseLong throw and stop the
					// check.
					info.setCostCenter(Long.parseLong(costcenter));
					info.setCheckDetailResult(String.format(detailDesc, split[0], split[1]));
					getSingleCheckContext().getCheckDetailResult().add(info);

					costObjectForFeeLessZero.add(costobjectId);
				}
			}
		}

		String checkDesc = String.format(
				ResManager.loadKDString("%s个成本核算对象的总投入费用等于0。", "CostObjectAllFeeEqlZeroCheckAction_3",
						"macc-aca-algox", new Object[0]),
				costObjectForFeeLessZero.size());

		// The result depends on whether the shared detail list holds anything at all, not only on
		// the count from this run.
		if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
			return;
		}

		getSingleCheckContext().setPass(false);
		getSingleCheckContext().setCheckResult(checkDesc);

	}

	// 获取物料分配
	private DataSet getMatAlloc(Set<Long> costobjectIds) {
		// Material rows supply quantity only, read through the entry field costobejctentry as it
		// is spelled, for allocation status "2" in the context's cost account and period.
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
		// Labour and overhead rows supply amount only, and the manufacturing org is matched
		// through each entry's cost object.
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

		// Only "finalResult" entries are read. A manufacturing org is applied only when it is
		// non-null and positive, and this base filter is shared by both period queries.
		QFilter baseFilter = new QFilter("org", "=", getContext().getOrgId());
		baseFilter.and("costobject", "in", costobjectIds);
		baseFilter.and("costaccount", "=", getContext().getCostAccountId());
		baseFilter.and("entryentity.type", "=", "finalResult");
		if (getContext().getManuOrgId() != null && getContext().getManuOrgId() > 0) {
			baseFilter.and("costobject.manuorg.id", "=", getContext().getManuOrgId());
		}

		// The previous period contributes its ending amount plus ending adjustment. For example,
		// 100 and -20 add 80.
		QFilter preFilter = new QFilter("period", "=", PeriodHelper.getPrePeriodId(getContext().getPeriodId()));
		preFilter.and(baseFilter);

		DataSet preDs = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "aca_calcresult",
				"costobject,0 qty,entryentity.pdendamount + entryentity.endadjamt AS allocamt", preFilter.toArray(),
				null);

		// The current period contributes only its opening adjustment, added on top of the previous
		// period's carried amount.
		QFilter curFilter = new QFilter("period", "=", getContext().getPeriodId());
		curFilter.and(baseFilter);

		DataSet curDs = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "aca_calcresult",
				"costobject,0 qty,entryentity.startadjamt AS allocamt", curFilter.toArray(), null);

		return preDs.union(curDs);
	}

	// 返回成本对象DataSet
	private DataSet getCostObjectDataSet(Set<Long> costObjects) {
		// Each id becomes a one-element row that matches the single costobject column of the row
		// meta.
		List<Object[]> objectList = new ArrayList<>(10);
		for (Long costObject : costObjects) {
			Object[] object = new Object[1];
			object[0] = costObject;
			objectList.add(object);
		}
		// The DataSet is built in memory from the id list rather than queried, so it holds exactly
		// the keys of costObjectInfoMap.
		return Algo.create("macc-cad-rpt").createDataSet(objectList.iterator(), getProAndInvOrgRowMeta());
	}

	private RowMeta getProAndInvOrgRowMeta() {
		// A single long column named costobject is built, so it can be joined on that name against
		// the summed sources.
		List<Field> field = new ArrayList<>(10);
		field.add(new Field("costobject", DataType.LongType));
		return new RowMeta(field.toArray(new Field[0]));
	}
}
