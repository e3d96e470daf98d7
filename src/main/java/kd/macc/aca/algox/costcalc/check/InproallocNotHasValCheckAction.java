/*
 * Checks that each cost center whose WIP allocation standard uses a custom cost driver (code "6")
 * has an allocation standard value for that driver in the current period. queryProAllocStd maps
 * each cost center to its custom driver ids, and getInProdAllocStdValMap builds "driver@center"
 * keys from the period's values. doCheck reports one detail for each pair with no value, labelled
 * with the driver's "number/name" from getCostdriverInfo.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品分配标准为自定义时，检查成本中心是否维护了对应成本动因的分配标准值
 */
public class InproallocNotHasValCheckAction extends AbstractSingleCalcCheckAction {

	@Override
	protected void doCheck() {

		// 在产品分配标准在该业务单元是否使用自定义分配标准
		Map<Long, Set<Long>> customCostcenters = queryProAllocStd(getContext().getOrgId(), getContext().getCostAccountId());

		// With no custom standards, it returns without adding details or changing the result.
		if (customCostcenters.isEmpty()) {
			return;
		}

		Map<String, BigDecimal> costdriverValueMap = getInProdAllocStdValMap();

		// 1、获取各个成本中心没有的分配标准值
		Set<Long> costdriverSet = Sets.newHashSetWithExpectedSize(10);
		Set<Long> costcenterSet = Sets.newHashSetWithExpectedSize(10);
		Set<String> notHasAllocVals = Sets.newHashSetWithExpectedSize(10);
		for (Map.Entry<Long, Set<Long>> entry : customCostcenters.entrySet()) {

			Long costcenter = entry.getKey();
			Set<Long> costdrivers = entry.getValue();
			for (Long costdriver : costdrivers) {
				// Same key format as getInProdAllocStdValMap: driver 101 and center 20 give
				// "101@20". Only presence is checked, so a summed value of zero counts as present.
				String key = String.format("%s@%s", costdriver, costcenter);
				if (costdriverValueMap.containsKey(key)) {
					continue;
				}
				// Only drivers missing somewhere are collected, which limits the name lookup to
				// those drivers.
				costdriverSet.add(costdriver);
				costcenterSet.add(costcenter);
				notHasAllocVals.add(key);
			}
		}

		if (!notHasAllocVals.isEmpty()) {
			Map<Long, String> costdriverMap = getCostdriverInfo(costdriverSet);
			// 没有分配标准值的，要提示
			for (String allocs : notHasAllocVals) {
				// Splits the key back apart: index 0 is the driver and index 1 is the cost center.
				String[] allocArr = allocs.split("@");
				if (allocArr.length < 2) {
					continue;
				}
				Long costcenter = Long.valueOf(allocArr[1]);
				Long costdriver = Long.valueOf(allocArr[0]);
				String costdriverName = costdriverMap.get(costdriver);

				String tip = ResManager.loadKDString("成本动因“%s”不包含此成本中心的分配标准值。", "InproallocNotHasValCheckAction_0", "macc-aca-algox");
				CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
				info.setCostCenter(costcenter);
				info.setCheckDetailResult(String.format(tip, costdriverName));
				this.getSingleCheckContext().getCheckDetailResult().add(info);
			}
		}

		// 总体检查结果信息
		if (!getSingleCheckContext().getCheckDetailResult().isEmpty()) {
			this.getSingleCheckContext().setPass(false);
			this.getSingleCheckContext().setCheckResult(ResManager.loadKDString("在产品分配标准为自定义时，成本中心对应的成本动因需要有分配标准值。", "InproallocNotHasValCheckAction_1", "macc-aca-algox"));
		}

	}

	/**
	 * 获取成本动因的编码和名称
	 */
	private Map<Long, String> getCostdriverInfo(Set<Long> costdriverSet) {

		Map<Long, String> costdriverMap = Maps.newHashMapWithExpectedSize(10);

		// Each value is "number/name"; for example, number "01" and name "Hours" give "01/Hours".
		QFilter filter = new QFilter("id", QCP.in, costdriverSet);
		DataSet costCenterDriverDs = QueryServiceHelper.queryDataSet("costdriver", "cad_costdriver", "id,number,name", filter.toArray(), null);

		for (Row row : costCenterDriverDs) {
			costdriverMap.put(row.getLong("id"), String.format("%s/%s", row.getString("number"), row.getString("name")));
		}
		costCenterDriverDs.close();

		return costdriverMap;
	}

	private Map<String, BigDecimal> getInProdAllocStdValMap() {

		QFilter filter = new QFilter("org", QCP.equals, getContext().getOrgId());
		filter.and("costaccount", QCP.equals, getContext().getCostAccountId());
		filter.and("period", QCP.equals, getContext().getPeriodId());
		DataSet srcDs = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cad_inproallocstdval", "costdriver,costcenter,allocvalue", filter.toArray(), null);
		// Summing per driver and cost center collapses several value rows into one key per pair.
		DataSet completionDs = srcDs.groupBy(new String[] { "costdriver", "costcenter" }).sum("allocvalue").finish();
		Map<String, BigDecimal> costdriverValueMap = Maps.newHashMapWithExpectedSize(10);
		try {
			for (Row row : completionDs) {
				// Null ids become 0, so keys read like "0@20" rather than "null@20".
				Long costagent = this.getDefaultLongVal(row.getLong("costdriver"));
				Long costcenter = this.getDefaultLongVal(row.getLong("costcenter"));
				BigDecimal allocvalue = BigDecimalUtil.getOrZero(row.getBigDecimal("allocvalue"));
				String key = String.format("%s@%s", costagent, costcenter);
				costdriverValueMap.put(key, allocvalue);
			}
		} finally {
			// The finally block closes both datasets even if iteration throws.
			completionDs.close();
			srcDs.close();
		}
		return costdriverValueMap;
	}

	/**
	 * Public helper that maps null to 0 and returns other values unchanged.
	 */
	public Long getDefaultLongVal(Long val) {
		if (val == null) {
			return 0L;
		}
		return val;
	}

	private Map<Long, Set<Long>> queryProAllocStd(Long orgId, Long costAccountId) {
		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and("costaccount", QCP.equals, costAccountId);
		filter.and("effectstatus", QCP.equals, "1");
		filter.and("billstatus", QCP.equals, "C");
		// Each row pairs an allocation entry with a product subentry, so custom drivers are read
		// at both the entry level and the detail level.
		DataSet ds = QueryServiceHelper.queryDataSet("proallocstd", "aca_proallocstd",
				"costaccount,allocentry.costcenter costcenter,allocentry.costdriver costdriver,allocentry.costagent costagent,allocentry.productsubentry.costdriverdetail costdriverdetail,allocentry.productsubentry.costagentdetail costagentdetail", filter.toArray(), null);

		Set<Long> hasStdCostcenters = Sets.newHashSetWithExpectedSize(10);
		Map<Long, Set<Long>> customCostcenters = Maps.newHashMapWithExpectedSize(10);
		// Cost center 0 stands for entries that name no cost center.
		Long zero = 0L;
		try {
			for (Row row : ds) {
				Long costcenter = row.getLong("costcenter");
				if (costcenter == null) {
					costcenter = zero;
				}
				// Any nonzero cost center with a standard row is recorded here, even if its driver
				// is not custom.
				if (!CadEmptyUtils.isEmpty(costcenter)) {
					hasStdCostcenters.add(costcenter);
				}
				// 6：成本动因自定义
				String costdriver = row.getString("costdriver");
				String costdriverdetail = row.getString("costdriverdetail");

				// At entry level, a driver type of "6" means costagent holds the custom driver id;
				// empty ids are skipped.
				if ("6".equals(costdriver)) {
					Long costagent = row.getLong("costagent");
					if (!CadEmptyUtils.isEmpty(costagent)) {
						customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<>()).add(costagent);
					}
				}
				// At detail level, the same rule is applied using costagentdetail.
				if ("6".equals(costdriverdetail)) {
					Long costagentdetail = row.getLong("costagentdetail");
					if (!CadEmptyUtils.isEmpty(costagentdetail)) {
						customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<>()).add(costagentdetail);
					}
				}
			}
		} finally {
			ds.close();
		}

		// 未指定成本中心的标准适用于其余未单独设置标准的成本中心
		if (customCostcenters.containsKey(zero)) {
			// Fetches the org's cost centers, passing 4L as the second argument.
			List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(orgId, new Long[] { 4L });
			Set<Long> costValue = customCostcenters.remove(zero);
			// Cost centers with their own standard rows are removed, so only the rest inherit the
			// center-0 drivers. For example, with centers {10, 20, 30} where 10 has its own row,
			// 20 and 30 get them. All inheriting centers share the same Set instance.
			costCenterIds.removeAll(hasStdCostcenters);
			for (Long costcenter : costCenterIds) {
				customCostcenters.put(costcenter, costValue);
			}
		}

		return customCostcenters;
	}

}
