/*
 * Passes every row through unchanged and inserts one inventory result entry per row into
 * t_aca_calcresultinventry. The header id comes from calcResultMap, keyed by the row's main cost
 * object, and rows without a mapped id are emitted but not saved. Each entry gets a new id from
 * ID.genLongId, and entries are written in batches on the "cal" route.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * 存货计算结果分录落单
 */
public class ActCalcInvResultSaveFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps a main cost object id to the result header id that is stored as fid.
	 */
	private Map<Long, Long> calcResultMap = null;
	
	/**
	 * The thirteen placeholders follow this column order, and the Object[] built in reduce must
	 * list its values in the same order.
	 */
	private static final String INSERT_INVENTRY_ENTRY_SQL = "insert into t_aca_calcresultinventry (fid, fentryid, fsourcebillentryid, fsourcebillid, finventoryamount, finventoryqty, finventorysubeleid, finvcostobjectid, finvproducttype, finvoutsourcetype, fgroupfield, fgroupcategoryid, fcarrytype) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";

	public ActCalcInvResultSaveFunction(Map<Long, Long> calcResultMap) {
		super();
		this.calcResultMap = calcResultMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<Object[] > addResultEntryIds = new ArrayList<>(128);
		for(RowX row : iterable){
			// The row is collected before anything is saved, so it reaches the output whether or
			// not it is written.
			collector.collect(row);
			String carrytype = row.getString(sourceRowMeta.getFieldIndex("carrytype"));
			Long srcBillId = row.getLong(sourceRowMeta.getFieldIndex("srcBillId"));
			Long srcEntryId = row.getLong(sourceRowMeta.getFieldIndex("srcEntryId"));
			Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
			String outSourceType = row.getString(sourceRowMeta.getFieldIndex("outsourcetype"));
			Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
			Long mainCostObjectId = row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
			String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
			BigDecimal finQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty"));
			BigDecimal cost = row.getBigDecimal(sourceRowMeta.getFieldIndex("cost"));
			String groupField = row.getString(sourceRowMeta.getFieldIndex("groupfield"));
			Long groupCategoryid = row.getLong(sourceRowMeta.getFieldIndex("groupcategoryid"));
			// Entries are matched by mainCostObjectId, while costObjectId is stored as the row's
			// own finvcostobjectid.
			Long calcResultId = this.calcResultMap.get(mainCostObjectId);
			if (calcResultId != null) {
				addResultEntryIds.add(new Object[] { calcResultId,ID.genLongId(), srcEntryId, srcBillId, cost,
						finQty, subElementId, costObjectId, productType, outSourceType, groupField,
						groupCategoryid, carrytype});
				// The buffer is flushed once it passes 2000 entries, that is at 2001, which limits
				// the memory held for one batch.
				if (addResultEntryIds.size() > 2000) {
					executeBatch(DBRoute.of("cal"), INSERT_INVENTRY_ENTRY_SQL, addResultEntryIds);
					addResultEntryIds.clear();
				}
			}
		}
		// Writes whatever is left after the loop; a group with no mapped rows issues no statement.
		if (!addResultEntryIds.isEmpty()) {
			this.executeBatch(DBRoute.of("cal"), INSERT_INVENTRY_ENTRY_SQL, addResultEntryIds);
			addResultEntryIds.clear();
		}

	}
	
	/**
	 * Every entry in the list goes to the database in a single DB.executeBatch call for the given
	 * route.
	 */
	private void executeBatch(DBRoute route, String sql, List<Object[]> entrys) {
		DB.executeBatch(route, sql, entrys);
	}

}
