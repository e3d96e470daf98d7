/*
 * Runs the reconciliation checks that follow an actual cost calculation for one org, cost account
 * and period. Each problem type it finds becomes a task record entry, plus a saved
 * aca_calcreportdetail whose entry rows describe each difference. doExecute stores the recorder,
 * the current and previous period filters and the error-status switch, and the check methods read
 * these fields, so they only work after doExecute has set them. The two report checks only run the
 * material and manufacturing analysis report services and flag a status. The other checks query
 * aca_calcresult and related bills into DataSets, union or left-join them, group and sum, turn
 * nulls into zero, keep rows whose two sides differ and write a bounded number of messages.
 */
package kd.macc.aca.algox.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.common.MatCalcParam;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.report.MatCalcAnalRptAlgoxService;
import kd.macc.aca.algox.report.MfgcoCalcAnalRptAlgoxService;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 实际成本计算-计算结果单对账处理
 */
public class ActAnalAction extends AbstractActCalcAction {
	private static final Log logger = LogFactory.getLog(ActAnalAction.class);
	// 结果处理器
	private ActTaskRecorder taskRecorder;
	// 每个检查项最多记录的差异条数
	private static final int MAX_ERROR_SIZE = 2000;
	/**
	 * Filter on the current period, org and cost account. It is built in doExecute before any
	 * check runs, and every check that reads current-period aca_calcresult rows adds it to its
	 * query.
	 */
	private QFilter curBaseFilter = null;
	/**
	 * Filter on the same org and cost account for the previous period. Only the
	 * opening-versus-prior-closing check reads it.
	 */
	private QFilter preBaseFilter = null;
	/**
	 * Chooses the status that getTaskRecordEntry gives each failed check item: 3 when true, 7 when
	 * false. doExecute sets it from a background parameter.
	 */
	private boolean setError = Boolean.FALSE;

	@Override
	protected void doExecute() {

		ActCostCalcArgs args = this.getContext().getInputArgs();
		/*
		 * 是否仅对账，是否计算+是否计算结果对账
		 */
		if (!(args.isOnlycheckresult() || (args.getCalc() && args.getCalccmpanal()))) {
			// The run goes on only in check-only mode, or when calculating with result
			// reconciliation enabled. Otherwise it logs and returns before the recorder or the
			// filters are set.
			LogUtils.logInfo(this.getContext().getInputArgs().getGetLogUniqueKey(), logger,
					ResManager.loadKDString("ActAnalAction 实际成本计算-计算结果单对账处理：退出，isCalc = false", "ActAnalAction_5",
							"macc-aca-algox", new Object[] {}));
			return;
		}

		// Fetched before any check, because every check writes its task entries through this
		// recorder.
		taskRecorder = getResultManager().getTaskRecorder();
		
		ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
		
		// One org and cost account filter is and-ed into both period filters below, so the current
		// and previous period queries cover the same books.
		QFilter costaccountFilter = new QFilter("org", QCP.equals, dataArgs.getOrgId());
		costaccountFilter.and("costaccount", QCP.equals, dataArgs.getCostAccountId());
		
        this.curBaseFilter = new QFilter("period", QCP.equals, dataArgs.getPeriodId());
        this.curBaseFilter.and(costaccountFilter);
        this.preBaseFilter = new QFilter("period", QCP.equals, dataArgs.getPrePeriodId());
        this.preBaseFilter.and(costaccountFilter);
        
		// Background parameter calcCheckResultStu: the value "1" turns setError on, and any other
		// value, including the default "0", leaves it off.
		setError = "1".equals(CadBgParamUtils.getCadBgParamForString("calcCheckResultStu", "0"));

		logger.info("实际成本计算-计算结果单对账处理：开始!");
		
		// Passed unchanged as the progress argument of the two report checks' task record updates.
		// The report checks run first, then the equation checks; the last two checks run only when
		// calculating by cost element.
		int unitProgess=3;
		//先处理计算结果对账表的记录
		//材料计算结果差异校验
		matInputCheck(unitProgess);
		//制造计算结果差异校验
		mfgInputCheck(unitProgess);
		//计算成本数据差异
        calcDataCheck();
        //计算成本主联副产品完工入库成本
        calcMainJoinFactAmtCheck();
        //计算成本当前期初与上期期末
        calcPrePeriodAndCurPeriodCheck();
        //计算结果完工入库的综合完工和入库成本
        calcComAmtAndFactAmtCheck();
        //计算成本委外类型为空
        calcOutsourceTypeCheck();
        //材料分配结果表与核算成本记录校验
        calcMatAllocAndActAmtCheck();

        //按成本要素计算
        if (args.isCalbyCostElement()) {
        	//成本计算结果-综合完工与分项完工校验
        	calcCompAndSubAmtCheck();

			//材料分配主成本-子材料期初、投入、完工、期末成本校验
			calcMatComAndSubAmtCheck();
        }

		logger.info("实际成本计算-计算结果单对账处理：结束!");
	}
    
    /**
     * Per cost center, cost object and sub-material, compares the five composite amounts of each
     * detail entry (opening, opening adjustment, input, completed, closing) with the sums of the
     * matching amounts on its subdetail rows. It writes one message for each amount pair that
     * differs.
     */
    private void calcMatComAndSubAmtCheck() {
    	//材料分配主成本-子材料期初、投入、完工、期末成本校验
    	ActCostCalcArgs dataArgs= this.getContext().getInputArgs();
	        
		// First query: one row per detail entry with the composite amounts. The five sub columns
		// are fixed at 0.0, so its row shape matches the second query for the union.
		String entityFields = "costcenter,costobject,entryentity.submaterial submaterial,"
				+ "entryentity.pdstartamount startamt,"
				+ "entryentity.startadjamt startadjamt,"
				+ "entryentity.pdcurramount curramt,"
				+ "entryentity.currcomamount comamt,"
				+ "entryentity.pdendamount endamt,"
				+ "0.0 substartamt,"
				+ "0.0 substartadjamt,"
				+ "0.0 subcurramt,"
				+ "0.0 subcomamt,"
				+ "0.0 subendamt";
		// Only detail entries that name a sub-material, meaning an id above 0, take part in either
		// query.
		QFilter matFilter=new QFilter("entryentity.submaterial",QCP.large_than,0L);
		matFilter.and("entryentity.type",QCP.equals,"detail");
        DataSet subcurDataSet =
                QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
                		entityFields, new QFilter[]{matFilter,this.curBaseFilter}, null);
        
        
        // Second query: the same entries expanded to their subdetail rows. It carries the sub
        // amounts, with the composite columns fixed at 0.0.
        entityFields = "costcenter,costobject,entryentity.submaterial submaterial,"
				+ "0.0 startamt,"
				+ "0.0 startadjamt,"
				+ "0.0 curramt,"
				+ "0.0 comamt,"
				+ "0.0 endamt,"
				+ "entryentity.subdetail.spdstartamt substartamt,"
				+ "entryentity.subdetail.spdstartadjamt substartadjamt,"
				+ "entryentity.subdetail.spdcurramt subcurramt,"
				+ "entryentity.subdetail.spdcomamt subcomamt,"
				+ "entryentity.subdetail.spdendamt subendamt";
        DataSet substartDataSet =
                QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
                		entityFields, new QFilter[]{matFilter,this.curBaseFilter}, null);
        // The union followed by the group by puts both sides on one row. For example, an entry
        // with startamt 100 whose subdetails hold 60 and 40 gives startamt 100 and substartamt
        // 100, and that pair passes.
        DataSet unionDs = subcurDataSet.union(substartDataSet);

        DataSet compareDs = unionDs.groupBy(new String[]{"costcenter", "costobject","submaterial"}).sum("startamt")
        		.sum("startadjamt").sum("curramt").sum("comamt").sum("endamt")
        		.sum("substartamt").sum("substartadjamt").sum("subcurramt").sum("subcomamt").sum("subendamt").finish();
        // Null sums become 0.0, so each subtraction in the filter works on numbers and a missing
        // side counts as zero.
        compareDs=dealDataZeroDs(compareDs, new String[]{"startamt","startadjamt","curramt","comamt","endamt"
        		,"substartamt","substartadjamt","subcurramt","subcomamt","subendamt"});
		// 筛选出有误差的数据
        DataSet resultCompDs=compareDs.filter("startamt-substartamt<>0 or startadjamt-substartadjamt<>0 or curramt-subcurramt<>0 "
        		+ "or comamt-subcomamt<>0 or endamt-subendamt<>0 ");
		// 若无异常数据，跳过正常流程
        if(resultCompDs.isEmpty()) {
	    	return;
	    }

		//若有异常数据，填写计算结果检查日志
	    DataSet copyDs=resultCompDs.copy();
	    // 收集有误差数据的成本核算对象和子物料
        Set<Long> costobjectIds = new HashSet<>(10);
        // Only ids from rows that differ are collected, which limits the cost object and material
        // lookups below. The ids are read from a copy, so resultCompDs stays available for those
        // joins.
        Set<Long> submatIds = new HashSet<>(10);
        for (Row row : copyDs) {
            costobjectIds.add(row.getLong("costobject"));
            submatIds.add(row.getLong("submaterial"));
        }
	    // Uses the same item title and description keys as calcCompAndSubAmtCheck, so both checks
	    // appear under one check name.
	    String curItem = ResManager.loadKDString("分项与综合完工成本的检查", "ActAnalAction_6", "macc-aca-algox", new Object[]{});
		String detail = ResManager.loadKDString("成本账簿启用分项结转后，检查成本计算时，按成本核算对象的维度检查分项总成本是否等于综合总成本。", "ActAnalAction_7",
				"macc-aca-algox", new Object[]{});

		// Creates the task record entry at this point, so the item is recorded only after a
		// difference has been found.
		DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        // Adds the cost object number and name without sorting. The material join then adds the
        // material number and name and orders the rows by cost center, cost object and
        // sub-material for the messages.
        resultCompDs = relaCostObjectData(resultCompDs, costobjectIds,null);
        resultCompDs = relaMatData(resultCompDs, submatIds,new String[]{"costcenter","costobject","submaterial"});
		final DynamicObjectCollection entryList= checkDetail.getDynamicObjectCollection("entryentity");
		int seq=0;
		for (Row row : resultCompDs) {
    		// Each row can add up to five entries, one per amount pair that differs. The limit is
    		// tested only at the start of a row, so the entry count can go a few entries past
    		// MAX_ERROR_SIZE.
    		if (seq > MAX_ERROR_SIZE) {
				break;
    		}
    		BigDecimal startamt=BigDecimalUtil.getOrZero(row.getBigDecimal("startamt")),
    				substartamt =BigDecimalUtil.getOrZero(row.getBigDecimal("substartamt")),
    				startadjamt =BigDecimalUtil.getOrZero(row.getBigDecimal("startadjamt")),
    				substartadjamt =BigDecimalUtil.getOrZero(row.getBigDecimal("substartadjamt")),
    				curramt =BigDecimalUtil.getOrZero(row.getBigDecimal("curramt")),
    				subcurramt =BigDecimalUtil.getOrZero(row.getBigDecimal("subcurramt")),
    				comamt =BigDecimalUtil.getOrZero(row.getBigDecimal("comamt")),
    				subcomamt =BigDecimalUtil.getOrZero(row.getBigDecimal("subcomamt")),
    				endamt =BigDecimalUtil.getOrZero(row.getBigDecimal("endamt")),
    				subendamt =BigDecimalUtil.getOrZero(row.getBigDecimal("subendamt"));
    		// compareTo ignores scale, so 1.50 and 1.5 count as equal here, just as the zero test
    		// in the DataSet filter does.
    		if(startamt.compareTo(substartamt) != 0) {
    			DynamicObject newEntry  = entryList.addNew();
    			newEntry.set("entrycostcenter",row.getLong("costcenter"));
    			newEntry.set("status", "1");
    			// The formatted message is cut to its first 250 characters by tipSubStr before it
    			// is stored.
    			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】子物料【%3$s/%4$s】不满足“综合期初成本【%5$s】=分项期初成本【%6$s】”。", "ActAnalAction_27",
    					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),row.getString("matNo"),row.getString("matName"),
    					getBigDecimalStr(startamt),getBigDecimalStr(substartamt))));
    			// seq starts at 0 and grows by one for each entry created. It is shared by all
    			// five amount pairs, so entries keep their creation order.
    			newEntry.set("seq",seq++);
    		}
    		if(startadjamt.compareTo(substartadjamt) != 0) {
    			DynamicObject newEntry  = entryList.addNew();
    			newEntry.set("entrycostcenter",row.getLong("costcenter"));
    			newEntry.set("status", "1");
    			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】子物料【%3$s/%4$s】不满足“综合期初调整成本【%5$s】="
    					+ "分项期初调整成本【%6$s】”。", "ActAnalAction_28",
    					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),row.getString("matNo"),row.getString("matName"),
    					getBigDecimalStr(startadjamt),getBigDecimalStr(substartadjamt))));
    			newEntry.set("seq",seq++);
    		}
    		if(curramt.compareTo(subcurramt) != 0) {
    			DynamicObject newEntry  = entryList.addNew();
    			newEntry.set("entrycostcenter",row.getLong("costcenter"));
    			newEntry.set("status", "1");
    			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】子物料【%3$s/%4$s】不满足“综合投入成本【%5$s】="
    					+ "分项投入成本【%6$s】”。", "ActAnalAction_29",
    					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),row.getString("matNo"),row.getString("matName"),
    					getBigDecimalStr(curramt),getBigDecimalStr(subcurramt))));
    			newEntry.set("seq",seq++);
    		}
    		if(comamt.compareTo(subcomamt) != 0) {
    			DynamicObject newEntry  = entryList.addNew();
    			newEntry.set("entrycostcenter",row.getLong("costcenter"));
    			newEntry.set("status", "1");
    			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】子物料【%3$s/%4$s】不满足“综合完工成本【%5$s】="
    					+ "分项完工成本【%6$s】”。", "ActAnalAction_30",
    					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),row.getString("matNo"),row.getString("matName"),
    					getBigDecimalStr(comamt),getBigDecimalStr(subcomamt))));
    			newEntry.set("seq",seq++);
    		}
    		if(endamt.compareTo(subendamt) != 0) {
    			DynamicObject newEntry  = entryList.addNew();
    			newEntry.set("entrycostcenter",row.getLong("costcenter"));
    			newEntry.set("status", "1");
    			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】子物料【%3$s/%4$s】不满足“综合期末成本【%5$s】="
    					+ "分项期末成本【%6$s】”。", "ActAnalAction_31",
    					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),row.getString("matNo"),row.getString("matName"),
    					getBigDecimalStr(endamt),getBigDecimalStr(subendamt))));
    			newEntry.set("seq",seq++);
    		}
    	}
		
		// Saved once, after all rows, together with its entry rows and under the id taken from the
		// task record entry.
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
    	
    }

	/**
	 * Per cost center and cost object, compares the summed inventory amount of carry type A
	 * inventory entries with that of carry type B entries. Each pair that differs becomes one
	 * message.
	 */
	private void calcCompAndSubAmtCheck() {
    	//成本计算结果-综合完工与分项完工校验
    	ActCostCalcArgs dataArgs= this.getContext().getInputArgs();
	        
		// Carry type A rows fill compamt and carry type B rows fill subamt. Each query fixes the
		// other column at 0.0, so the union lines them up.
		String entityFields = "inventoryentryentity.invcostobject.costcenter costcenter,"
				+ "inventoryentryentity.invcostobject costobject,"
				+ "inventoryentryentity.inventoryamount as compamt,"
				+ "0.0 subamt";
		QFilter carryTypeFilter=new QFilter("inventoryentryentity.carrytype",QCP.equals,"A");
        DataSet compDataSet =
                QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
                		entityFields, new QFilter[]{carryTypeFilter,this.curBaseFilter}, null);
        
        
        entityFields = "inventoryentryentity.invcostobject.costcenter costcenter,"
				+ "inventoryentryentity.invcostobject costobject,"
				+ "0.0 as compamt,"
				+ "inventoryentryentity.inventoryamount subamt";
        
        carryTypeFilter=new QFilter("inventoryentryentity.carrytype",QCP.equals,"B");
        DataSet subDataSet =
                QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
                		entityFields, new QFilter[]{carryTypeFilter,this.curBaseFilter}, null);
        final DataSet unionDs = compDataSet.union(subDataSet);

        // Grouping sums each side per cost object. For example, A rows of 30 and 70 against a
        // single B row of 100 give compamt 100 and subamt 100, and the row is dropped by the
        // filter.
        DataSet compareDs = unionDs.groupBy(new String[]{"costcenter", "costobject"}).sum("compamt").sum("subamt")
                .finish(); 
        compareDs=dealDataZeroDs(compareDs,new String[]{"compamt","subamt"});
		// 筛选出有误差的数据
        compareDs=compareDs.filter("compamt-subamt!=0");
		// 若无异常数据，跳过正常流程
        if(compareDs.isEmpty()) {
	    	// The string log markers tell apart the no-difference path and the difference path of
	    	// each check.
	    	logger.info("calcCompAndSubAmtCheck-nodiff");
	    	return;
	    }

		//若有异常数据，填写计算结果检查日志
		logger.info("calcCompAndSubAmtCheck-hasdiff");
        // Only cost objects with differences are looked up for their number and name.
        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", true);
	    
	    String curItem = ResManager.loadKDString("分项与综合完工成本的检查", "ActAnalAction_6", "macc-aca-algox", new Object[]{});
		String detail = ResManager.loadKDString("成本账簿启用分项结转后，检查成本计算时，按成本核算对象的维度检查分项总成本是否等于综合总成本。", "ActAnalAction_7",
				"macc-aca-algox", new Object[]{});

		DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        // Adds the cost object number and name and orders the rows by cost center and cost object
        // number.
        compareDs = relaCostObjectData(compareDs, costobjectIds,new String[]{"costcenter","costobjectNo"});
		final DynamicObjectCollection entryList= checkDetail.getDynamicObjectCollection("entryentity");
		int seq=0;
		for (Row row : compareDs) {
    		// The limit is tested before each entry, so at most MAX_ERROR_SIZE plus one entries
    		// are written, because seq counts from 0.
    		if (seq > MAX_ERROR_SIZE) {
				break;
    		}
    		DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter",row.getLong("costcenter"));
			newEntry.set("status", "1");
			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】不满足“综合完工成本【%3$s】="
					+ "分项完工成本【%4$s】”。", "ActAnalAction_8",
					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),getBigDecimalStr(row.getBigDecimal("compamt")),getBigDecimalStr(row.getBigDecimal("subamt")))));
			newEntry.set("seq",seq++);
    	}
		
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
    	
    }
	
	
	/**
	 * Checks that each material allocation amount equals the actual cost on the cost record it
	 * leads to. The path goes from the allocation, through the usage-collection entry, to that
	 * entry's source bill entry.
	 */
	private void calcMatAllocAndActAmtCheck() {
    	//材料分配结果表与核算成本记录校验
    	ActCostCalcArgs dataArgs= this.getContext().getInputArgs();
	        
    	// Allocation rows for this org, cost account and period with appnum aca, leaving out rows
    	// whose srcbilltype is cal_costadjust_subentity.
    	QFilter filter=new QFilter("org",QCP.equals,dataArgs.getOrgId());
    	filter.and("costaccount",QCP.equals,dataArgs.getCostAccountId());
    	filter.and("period",QCP.equals,dataArgs.getPeriodId());
    	filter.and("appnum",QCP.equals,"aca");
    	filter.and("srcbilltype",QCP.not_equals,"cal_costadjust_subentity");
    	
		DataSet matallocDs =
				QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_matalloc","billno,costcenter,matcollect,useamount",
            filter.toArray(), null);
    	
    	// Usage-collection entries with status C whose book date lies within the period's start
    	// and end dates, inclusive at both ends.
    	filter=new QFilter("org",QCP.equals,dataArgs.getOrgId());
    	filter.and("bookdate",QCP.large_equals,dataArgs.getStartDate());
    	filter.and("bookdate",QCP.less_equals,dataArgs.getEndDate());
    	filter.and("billstatus",QCP.equals,"C");
    	filter.and("appnum",QCP.equals,"aca");
    	
		DataSet matCollectDs =
				QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_matusecollect",
            "entryentity.id as entryentityid,entryentity.sourcebillentryid AS sourcebillentryid",
            filter.toArray(), null);
    	
    	// Cost record entries of bill type OUT with status C for the same org, cost account and
    	// book-date range.
    	filter=new QFilter("calorg",QCP.equals,dataArgs.getOrgId());
    	filter.and("costaccount",QCP.equals,dataArgs.getCostAccountId());
    	filter.and("bookdate",QCP.large_equals,dataArgs.getStartDate());
    	filter.and("bookdate",QCP.less_equals,dataArgs.getEndDate());
    	filter.and("calbilltype",QCP.equals,"OUT");
    	filter.and("billstatus",QCP.equals,"C");
    	
		DataSet matCostRecordDs =
				QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getCostRecord", "cal_costrecord_subentity",
            "entry.bizbillentryid entryid,entry.actualcost as actualcost",
            filter.toArray(), null);
    	
    	// Each allocation's matcollect is matched to a collection entry id to get its
    	// sourcebillentryid. Left joins keep allocations that have no match; their later columns
    	// stay null.
    	DataSet resultDs=matallocDs.leftJoin(matCollectDs).on("matcollect", "entryentityid").select(matallocDs.getRowMeta().getFieldNames(),
    			new String[] {"sourcebillentryid"}).finish();
    	
    	// The source bill entry is matched to the cost record's bizbillentryid to bring in
    	// actualcost.
    	resultDs=resultDs.leftJoin(matCostRecordDs).on("sourcebillentryid", "entryid").select(resultDs.getRowMeta().getFieldNames(),
    			new String[] {"actualcost"}).finish();
    	// Only actualcost is defaulted. An allocation with useamount 50 and no matching cost
    	// record therefore compares 50 with 0 and is reported.
    	resultDs=dealDataZeroDs(resultDs,new String[]{"actualcost"});

    	// 筛选出有误差的数据
    	resultDs=resultDs.filter("useamount-actualcost!=0");
    	
		// 若无异常数据，跳过正常流程
    	if(resultDs.isEmpty()) {
	    	logger.info("calcMatAllocAndActAmtCheck-nodiff");
	    	return;
	    }
    	
		//若有异常数据，填写计算结果检查日志
		logger.info("calcMatAllocAndActAmtCheck-hasdiff");
		
	    String curItem = ResManager.loadKDString("材料分配结果表与对应核算成本记录的检查", "ActAnalAction_9", "macc-aca-algox", new Object[]{});
		String detail = ResManager.loadKDString("检查成本计算之后，材料分配数据是否与对应业务单据的核算成本记录的成本一致。", "ActAnalAction_10",
				"macc-aca-algox", new Object[]{});

		DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

		// Ordered by cost center and then bill number, so the messages group by cost center.
		resultDs = resultDs.orderBy(new String[]{"costcenter", "billno"});
		final DynamicObjectCollection entryList= checkDetail.getDynamicObjectCollection("entryentity");
		int seq=0;
		for (Row row : resultDs) {
    		if (seq > MAX_ERROR_SIZE) {
				break;

    		}
    		DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter",row.getLong("costcenter"));
			newEntry.set("status", "1");
			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("材料耗用分配单【%1$s】金额【%2$s】与核算成本记录上的实际成本【%3$s】不一致。", "ActAnalAction_11",
					"macc-aca-algox", new Object[] {}), row.getString("billno"),getBigDecimalStr(row.getBigDecimal("useamount")),getBigDecimalStr(row.getBigDecimal("actualcost")))));
			newEntry.set("seq",seq++);
    	}
		
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
    	
    }
	

    /**
     * Flags cost center, cost object and sub-element combinations whose detail entries have a
     * blank outsource cost type. It covers only cost objects marked as outsourced.
     */
    private void calcOutsourceTypeCheck() {
    	//成本子要素为委外类型对应的委托成本类型不能为空
		ActCostCalcArgs dataArgs = this.getContext().getInputArgs();

		String entityFields = "costcenter,entryentity.relacostobject costobject,entryentity.subelement subelement";
		// Detail entries whose relaproducttype is C and whose outsourcetype equals a single space,
		// on cost objects with isoutsource true.
		QFilter typeFilter = new QFilter("entryentity.type", QCP.equals, "detail");
    	typeFilter.and("entryentity.relaproducttype",QCP.equals,"C");
		typeFilter.and("entryentity.outsourcetype", QCP.equals, " ");
        typeFilter.and("costobject.isoutsource", QCP.equals, Boolean.TRUE);// 是否委外
		
        DataSet curDataSet =
                QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
                		entityFields, new QFilter[]{typeFilter,this.curBaseFilter}, null);
        // A group by with no aggregates just yields the distinct key triples. Every remaining row
        // is already a finding, so no amount filter follows.
        DataSet compareDs = curDataSet.groupBy(new String[]{"costcenter", "costobject","subelement"}).finish();

		// 若无异常数据，跳过正常流程
        if(compareDs.isEmpty()) {
	    	logger.info("calcOutsourceTypeCheck-nodiff");
	    	return;
	    }

		//若有异常数据，填写计算结果检查日志
		logger.info("calcOutsourceTypeCheck-hasdiff");
        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", true);
	    
	    String curItem =
	    		ResManager.loadKDString("委外工单各成本子要素各行委外成本类型有值的检查", "ActAnalAction_12", "macc-aca-algox", new Object[] {});
		String detail = ResManager.loadKDString("检查委外工单的成本结构中，委外成本类型有对应数值。", "ActAnalAction_13", "macc-aca-algox",
				new Object[] {});

		DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        // Adds the sub-element and cost object numbers and names, then orders by cost center, cost
        // object and sub-element number.
        compareDs = relaSubElementAndCostObjectData(compareDs, costobjectIds,
				new String[] { "costcenter", "costobject", "subelementNo" });
		final DynamicObjectCollection entryList= checkDetail.getDynamicObjectCollection("entryentity");
		int seq=0;
		for (Row row : compareDs) {
    		if (seq > MAX_ERROR_SIZE) {
				break;

    		}
    		DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter",row.getLong("costcenter"));
			newEntry.set("status", "1");
			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】成本子要素【%3$s/%4$s】存在委外成本类型为空的数据”。", "ActAnalAction_14",
					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),row.getString("subelementNo"),row.getString("subelementName"))));
			newEntry.set("seq",seq++);
    	}
		
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
    	
    }
    
    
    /**
     * Compares the completed amount per source bill entry with the actual cost on the cost records
     * of that entry. Differences are reported under the completion bills that point to the entry.
     */
    private void calcComAmtAndFactAmtCheck() {
    	//计算结果完工入库的综合完工和入库成本
    	ActCostCalcArgs dataArgs= this.getContext().getInputArgs();
        String entityFields = "inventoryentryentity.sourcebillentry sourcebillentry,inventoryentryentity.inventoryamount as compamt";
		// Without cost-element calculation, entries of every carry type except B are summed; with
		// it, only carry type B entries are.
		QFilter carryTypeFilter=new QFilter("inventoryentryentity.carrytype",QCP.not_equals,"B");
        if(dataArgs.isCalbyCostElement()){
            carryTypeFilter=new QFilter("inventoryentryentity.carrytype",QCP.equals,"B");
        }
        DataSet compDataSet =
                QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
                		entityFields, new QFilter[]{carryTypeFilter,this.curBaseFilter}, null);
        // Summed per source bill entry, so several inventory rows for one bill entry are compared
        // as a single total.
        compDataSet=compDataSet.groupBy(new String[] {"sourcebillentry"}).sum("compamt").finish();

    	// 1、获取基础数据
    	// 查询计算结果的行集合
    	Set<Long> sourcebillentryIds = ActCalcHelper.getLongIdSetFromDs(compDataSet, "sourcebillentry", true);
        String fields = "entry.bizbillentryid bizbillentryid,entry.actualcost actualcost";
        QFilter resultFilter = new QFilter("billstatus", QCP.equals, "C");
        resultFilter.and("costaccount", QCP.equals, dataArgs.getCostAccountId());
        resultFilter.and("period", QCP.equals, dataArgs.getPeriodId());
        resultFilter.and("bookdate", QCP.large_equals, dataArgs.getStartDate());
        resultFilter.and("bookdate", QCP.less_equals, dataArgs.getEndDate());
        // Cost records are fetched only for the collected bill entry ids, within this cost
        // account, period, book-date range and status C.
        DataSet factDataSet = InFilterHelper.queryDataSetIn("cal_costrecord_subentity", fields,
                resultFilter, "entry.bizbillentryid", new ArrayList<>(sourcebillentryIds));
        // The left join keeps entries that have no cost record, and dealDataZeroDs then turns
        // their actualcost into 0. A completed amount of 80 with no record therefore shows a
        // difference of 80.
        DataSet compareDs = compDataSet.leftJoin(factDataSet).on("sourcebillentry", "bizbillentryid")
                .select(compDataSet.getRowMeta().getFieldNames(), new String[] {"actualcost"}).finish();
        compareDs=dealDataZeroDs(compareDs, new String[] {"compamt","actualcost"});
		// 筛选出有误差的数据
        compareDs=compareDs.filter("compamt-actualcost!=0");
		// 若无异常数据，跳过正常流程
        if(compareDs.isEmpty()) {
	    	logger.info("calcComAmtAndFactAmtCheck-nodiff");
	    	return;
	    }

		//若有异常数据，填写计算结果检查日志
		logger.info("calcComAmtAndFactAmtCheck-hasdiff");
		// Recomputed so that it holds only the source entries that still differ.
		sourcebillentryIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "sourcebillentry", true);
		QFilter filter4=new QFilter("org",QCP.equals,dataArgs.getOrgId());
		filter4.and("appnum",QCP.equals,"aca");
		filter4.and("bookdate",QCP.large_equals,dataArgs.getStartDate());
		filter4.and("bookdate",QCP.less_equals,dataArgs.getEndDate());
		filter4.and("billstatus",QCP.equals,"C");
		// The id list is added to the filter only when there are fewer than MAX_ERROR_SIZE ids. At
		// or above that, all period completion bills are read, and the join below keeps only those
		// that match differing entries.
		if(sourcebillentryIds.size() < MAX_ERROR_SIZE)
			filter4.and("sourcebillentry",QCP.in,sourcebillentryIds);
	           
	    String selectFields = "billno,costcenter,sourcebillentry as srcEntryId";
	    DataSet factBillDataSet = QueryServiceHelper.queryDataSet("fact", "cad_factnedoutputbill", selectFields, filter4.toArray(), null);
	    // Differing entries that have no completion bill stay in the result, with a null billno
	    // and costcenter.
	    DataSet resultDs = compareDs.leftJoin(factBillDataSet).on("sourcebillentry", "srcEntryId")
	            .select(new String[]{"sourcebillentry","compamt","actualcost"}, new String[]{"billno","costcenter"}).finish();
	    
	    String curItem =
	    		ResManager.loadKDString("检查完工成本与完工入库成本存在差异", "ActAnalAction_15", "macc-aca-algox", new Object[] {});
		String detail = ResManager.loadKDString("检查完工成本与关联的完工入库单的核算成本记录是否存在差异。", "ActAnalAction_16",
				"macc-aca-algox", new Object[] {});
		DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);
	    // Ordered by cost center and bill number before the messages are written.
	    resultDs = resultDs.orderBy(new String[]{"costcenter","billno"});
	    final DynamicObjectCollection entryList= checkDetail.getDynamicObjectCollection("entryentity");
	    int seq=0;
	    for (Row row : resultDs) {
			if (seq > MAX_ERROR_SIZE) {
				break;
			}
			DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter",row.getLong("costcenter"));
			newEntry.set("status", "1");
			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("完工入库归集单【%1$s】不满足“完工入库成本【%2$s】"
					+ "=核算成本记录上的实际成本【%3$s】”。", "ActAnalAction_17",
					"macc-aca-algox", new Object[] {}), row.getString("billno"),getBigDecimalStr(row.getBigDecimal("compamt")),getBigDecimalStr(row.getBigDecimal("actualcost")))));
			newEntry.set("seq",seq++);
	    }
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
	    
    }

	/**
	 * Two-stage check that each cost object's current opening cost equals the previous period's
	 * closing cost plus closing adjustment. The second stage is reported per sub-element.
	 */
	private void calcPrePeriodAndCurPeriodCheck() {
    	// 检查本期期初成本与上期期末成本+期末调整成本是否一致
    	ActCostCalcArgs dataArgs= this.getContext().getInputArgs();
		// Stage one works on finalResult entries. The previous period supplies pdendamount plus
		// endadjamt, and the current period supplies pdstartamount.
		String entityFields = "entryentity.relacostobject costobject,entryentity.pdendamount+entryentity.endadjamt as endamt,0.0 startamt";
		QFilter typeFilter = new QFilter("entryentity.type", QCP.equals, "finalResult");
        DataSet endDataSet =
                QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
                		entityFields, new QFilter[]{typeFilter, this.preBaseFilter}, null);
        
        entityFields = "entryentity.relacostobject costobject,0.0 as endamt,entryentity.pdstartamount startamt";
		DataSet startDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal",
				"aca_calcresult", entityFields,
            new QFilter[]{typeFilter, this.curBaseFilter}, null);
        final DataSet resultDs=endDataSet.union(startDataSet);
        
        // Per cost object, for example, a prior pdendamount of 80 and endadjamt of 20 give endamt
        // 100. A current pdstartamount of 100 then nets to 0, and the cost object drops out.
        DataSet compareDs = resultDs.groupBy(new String[]{"costobject"}).sum("endamt").sum("startamt").finish();
        compareDs=dealDataZeroDs(compareDs,new String[]{"endamt","startamt"});
		// 筛选出有误差的数据
        compareDs=compareDs.filter("endamt-startamt!=0");

		// 若无异常数据，跳过正常流程
        if(compareDs.isEmpty()) {
	    	logger.info("calcPrePeriodAndCurPeriodCheck-nodiff");
	    	return;
	    }
		//若有异常数据，按成本子要素明细检查并填写计算结果检查日志
		logger.info("calcPrePeriodAndCurPeriodCheck-hasdiff");
		// Ids of the cost objects that differ; they limit both stage-two queries.
		Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
		
		// Stage two repeats the comparison on detail entries, keeping the closing amount and the
		// adjustment apart so that the message can show both.
		entityFields = "entryentity.relacostobject.costcenter costcenter,entryentity.relacostobject costobject,entryentity.subelement subelement,entryentity.pdendamount endamt,entryentity.endadjamt as endadjamt,0.0 startamt";
		QFilter rangeQFilter = new QFilter("entryentity.relacostobject", QCP.in, costobjectIds);
		typeFilter = new QFilter("entryentity.type", QCP.equals, "detail");
		endDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
				entityFields, new QFilter[] { typeFilter, this.preBaseFilter, rangeQFilter }, null);

		entityFields = "entryentity.relacostobject.costcenter costcenter,entryentity.relacostobject costobject,entryentity.subelement subelement,0.0 as endamt,0.0 as endadjamt,entryentity.pdstartamount startamt";
		startDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
				entityFields, new QFilter[] { typeFilter, this.curBaseFilter, rangeQFilter }, null);
        final DataSet resultDs2=endDataSet.union(startDataSet);
        
        // Grouping also by cost center and sub-element puts the previous-period and current-period
        // rows of each sub-element on one line.
        compareDs = resultDs2.groupBy(new String[]{"costcenter","costobject", "subelement"}).sum("endamt").sum("endadjamt").sum("startamt").finish();
        compareDs=dealDataZeroDs(compareDs,new String[]{"endamt","endadjamt","startamt"});
		// 筛选出有误差的数据
        compareDs=compareDs.filter("endamt+endadjamt-startamt!=0");
		// 若无异常数据，跳过正常流程
        if(compareDs.isEmpty()) {
	    	// When no sub-element row differs, nothing is recorded, even though stage one found a
	    	// difference.
	    	return;
	    }
	    
	    String curItem = ResManager.loadKDString("检查期初成本与上期期末是否一致", "ActAnalAction_18", "macc-aca-algox", new Object[]{});
		String detail = ResManager.loadKDString("检查期初成本与上期期末+期末调整成本是否存在差异。", "ActAnalAction_19", "macc-aca-algox",
				new Object[]{});

		DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

		compareDs = relaSubElementAndCostObjectData(compareDs, costobjectIds,
				new String[] { "costcenter", "costobject", "subelementNo" });
		final DynamicObjectCollection entryList= checkDetail.getDynamicObjectCollection("entryentity");
		int seq=0;
		for (Row row : compareDs) {
    		if (seq > MAX_ERROR_SIZE) {
				break;
    		}
    		DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter",row.getLong("costcenter"));
			newEntry.set("status", "1");
			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】成本子要素【%3$s/%4$s】不满足“上期期末成本【%5$s】+"
					+ "期末调整成本【%6$s】=本期期初成本【%7$s】”。", "ActAnalAction_20",
					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),row.getString("subelementNo"),row.getString("subelementName"),
					getBigDecimalStr(row.getBigDecimal("endamt")),getBigDecimalStr(row.getBigDecimal("endadjamt")),getBigDecimalStr(row.getBigDecimal("startamt")))));
			newEntry.set("seq",seq++);
    	}
		
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
	}
	
	/**
	 * Two-stage check that each cost object's non-zero current completed cost equals the inventory
	 * amount of its non-B carry type inventory entries. Differences are then reported per
	 * sub-element.
	 */
	private void calcMainJoinFactAmtCheck() {
    	//计算成本主联副产品完工入库成本
    	ActCostCalcArgs dataArgs= this.getContext().getInputArgs();
	        
		// Stage one takes the currcomamount of finalResult entries, excluding zero amounts, and
		// sets factamt to 0.0 so the row shape fits the union.
		String entityFields = "entryentity.relacostobject costobject,entryentity.currcomamount as compamt,0.0 factamt";
		QFilter amtFilter = new QFilter("entryentity.currcomamount", QCP.not_equals, BigDecimal.ZERO);
        QFilter typeFilter = new QFilter("entryentity.type",QCP.equals,"finalResult");
        DataSet compDataSet =
                QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
                		entityFields, new QFilter[]{typeFilter,this.curBaseFilter,amtFilter}, null);

		// Inventory entries of any carry type except B supply factamt, keyed on invcostobject,
		// which is aliased as costobject so both sides group together.
		entityFields = "inventoryentryentity.invcostobject costobject,0.0 compamt,inventoryentryentity.inventoryamount as factamt";
		typeFilter = new QFilter("inventoryentryentity.carrytype", QCP.not_equals, "B");
		DataSet factDataSet =
				QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
						entityFields, new QFilter[] { typeFilter, this.curBaseFilter }, null);

        final DataSet resultDs=compDataSet.union(factDataSet);
        
        // For example, compamt 500 against inventory rows of 300 and 150 leaves a difference of
        // 50, and the cost object moves on to stage two.
        DataSet compareDs = resultDs.groupBy(new String[]{"costobject"}).sum("compamt").sum("factamt").finish();
        compareDs=dealDataZeroDs(compareDs,new String[]{"compamt","factamt"});
		// 筛选出有误差的数据
        compareDs=compareDs.filter("compamt-factamt!=0");
		// 若无异常数据，跳过正常流程
        if(compareDs.isEmpty()) {
	    	logger.info("calcMainJoinFactAmtCheck-nodiff");
	    	return;
	    }

		//若有异常数据，按成本子要素明细检查并填写计算结果检查日志
		logger.info("calcMainJoinFactAmtCheck-hasdiff");
        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
	    
		// Stage two works on detail entries of the differing cost objects, keyed additionally by
		// cost center and sub-element.
		entityFields = "entryentity.relacostobject.costcenter costcenter,entryentity.relacostobject costobject,entryentity.subelement subelement,entryentity.currcomamount as compamt,0.0 factamt";
		amtFilter = new QFilter("entryentity.currcomamount", QCP.not_equals, BigDecimal.ZERO);
		typeFilter = new QFilter("entryentity.type", QCP.equals, "detail");
		QFilter rangeQFilter = new QFilter("entryentity.relacostobject", QCP.in, costobjectIds);
		compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
				entityFields, new QFilter[] { typeFilter, this.curBaseFilter, amtFilter, rangeQFilter }, null);

		// inventorysubelement is aliased as subelement, so both sides group on the same
		// sub-element key.
		entityFields = "inventoryentryentity.invcostobject.costcenter costcenter,inventoryentryentity.invcostobject costobject,inventoryentryentity.inventorysubelement subelement,0.0 compamt,inventoryentryentity.inventoryamount as factamt";
		typeFilter = new QFilter("inventoryentryentity.carrytype", QCP.not_equals, "B");
		rangeQFilter = new QFilter("inventoryentryentity.invcostobject", QCP.in, costobjectIds);
		factDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
				entityFields, new QFilter[] { typeFilter, this.curBaseFilter, rangeQFilter }, null);

        final DataSet resultDs2=compDataSet.union(factDataSet);
        
        compareDs = resultDs2.groupBy(new String[]{"costcenter","costobject", "subelement"}).sum("compamt").sum("factamt").finish();
        compareDs=dealDataZeroDs(compareDs,new String[]{"compamt","factamt"});
		// 筛选出有误差的数据
        compareDs=compareDs.filter("compamt-factamt!=0");
		// 若无异常数据，跳过正常流程
        if(compareDs.isEmpty()) {
	    	// Returns without a task record when every sub-element balances.
	    	return;
	    }
	    
	    String curItem = ResManager.loadKDString("检查主联副完工入库成本存在差异", "ActAnalAction_21", "macc-aca-algox", new Object[]{});
		String detail = ResManager.loadKDString("检查主联副工单的完工成本与关联的当期主联副入库成本是否存在差异。", "ActAnalAction_22",
				"macc-aca-algox", new Object[]{});

		DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

		compareDs = relaSubElementAndCostObjectData(compareDs, costobjectIds,
				new String[] { "costcenter", "costobject", "subelementNo" });
		final DynamicObjectCollection entryList= checkDetail.getDynamicObjectCollection("entryentity");
		int seq=0;
		for (Row row : compareDs) {
    		if (seq > MAX_ERROR_SIZE) {
				break;
    		}
    		DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter",row.getLong("costcenter"));
			newEntry.set("status", "1");
			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】成本子要素【%3$s/%4$s】不满足“本期完工成本【%5$s】="
					+ "本期入库成本【%6$s】”。", "ActAnalAction_23",
					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),row.getString("subelementNo"),row.getString("subelementName"),
					getBigDecimalStr(row.getBigDecimal("compamt")),getBigDecimalStr(row.getBigDecimal("factamt")))));
			newEntry.set("seq",seq++);
    	}
		
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		
	}
	
	/**
	 * 检查每个成本核算对象、成本子要素是否满足：期初在产+期初在产调整+本期投入=本期完工+期末在产
	 */
	private void calcDataCheck() {
		// Stage one sums the finalResult amounts per cost object. Only cost objects that break the
		// equation move on to the per sub-element check.
		ActCostCalcArgs dataArgs = this.getContext().getInputArgs();

		String entityFields = "costobject,entryentity.pdstartamount as startamt,entryentity.startadjamt as startadjamt,entryentity.pdcurramount as curramt,entryentity.currcomamount as compamt,entryentity.pdendamount as endamt";
		QFilter typeFilter = new QFilter("entryentity.type", QCP.equals, "finalResult");
		DataSet currDataSet =
				QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
						entityFields, new QFilter[] { typeFilter, this.curBaseFilter }, null);
        // Checks startamt + startadjamt + curramt = compamt + endamt. For example, 100 + 10 + 50
        // against 120 + 40 passes; with endamt 30 the row remains with a difference of 10.
        DataSet compareDs = currDataSet.groupBy(new String[]{"costobject"}).sum("startamt")
                .sum("startadjamt").sum("curramt").sum("compamt").sum("endamt").finish();
        compareDs=dealDataZeroDs(compareDs,new String[]{"startamt","startadjamt","curramt","compamt","endamt"});
		// 筛选出有误差的数据
        compareDs=compareDs.filter("startamt+curramt+startadjamt-compamt-endamt!=0");
		// 若无异常数据，跳过正常流程
        if(compareDs.isEmpty()) {
	    	logger.info("calcDataCheck-nodiff");
	    	return;
	    }
		//若有异常数据，按成本子要素明细检查并填写计算结果检查日志
		logger.info("calcDataCheck-hasdiff");
        // Ids of the unbalanced cost objects, used to limit the detail query and the name lookup.
        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
	    
		// Cost center is selected as well, so each message row can name its cost center.
		entityFields = "costcenter,costobject,entryentity.subelement subelement,"
				// 字段方便分录展示
				+ "entryentity.pdstartamount as startamt,entryentity.startadjamt as startadjamt,entryentity.pdcurramount as curramt,entryentity.currcomamount as compamt,entryentity.pdendamount as endamt";
		typeFilter = new QFilter("entryentity.type", QCP.equals, "detail");
		QFilter rangeQFilter = new QFilter("costobject", QCP.in, costobjectIds);
		currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult",
				entityFields, new QFilter[] { typeFilter, this.curBaseFilter, rangeQFilter }, null);
        // Grouping per sub-element within each cost object locates which sub-element breaks the
        // equation.
        compareDs = currDataSet.groupBy(new String[]{"costcenter","costobject", "subelement"}).sum("startamt")
                .sum("startadjamt").sum("curramt").sum("compamt").sum("endamt").finish();
        compareDs=dealDataZeroDs(compareDs,new String[]{"startamt","startadjamt","curramt","compamt","endamt"});
		// 筛选出有误差的数据
        compareDs=compareDs.filter("startamt+curramt+startadjamt-compamt-endamt!=0");
		// 若无异常数据，跳过正常流程
        if(compareDs.isEmpty()) {
	    	// If no sub-element row is unbalanced, the check ends without creating a task record.
	    	return;
	    }
	    
	    String curItem = ResManager.loadKDString("检查成本等式存在偏差", "ActAnalAction_24", "macc-aca-algox", new Object[]{});
		String detail = ResManager.loadKDString(
				"检查每个成本核算对象是否满足：期初在产品成本+期初在产品成本调整单成本+本期投入成本=完工成本+期末在产品成本。",
				"ActAnalAction_25", "macc-aca-algox", new Object[]{});

		DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

		compareDs = relaSubElementAndCostObjectData(compareDs, costobjectIds,
				new String[] { "costcenter", "costobject", "subelementNo" });
		final DynamicObjectCollection entryList= checkDetail.getDynamicObjectCollection("entryentity");
		int seq=0;
		for (Row row : compareDs) {
    		if (seq > MAX_ERROR_SIZE) {
				break;
    		}
    		DynamicObject newEntry  = entryList.addNew();
			newEntry.set("entrycostcenter",row.getLong("costcenter"));
			newEntry.set("status", "1");
			newEntry.set("checkdetail",this.tipSubStr(String.format(ResManager.loadKDString("成本核算对象【%1$s/%2$s】成本子要素【%3$s/%4$s】不满足“期初在产【%5$s】+期初在产调整【%6$s】"
					+ "+本期投入【%7$s】=本期完工【%8$s】+期末在产【%9$s】”。", "ActAnalAction_26",
					"macc-aca-algox", new Object[] {}), row.getString("costobjectNo"),row.getString("costobjectName"),row.getString("subelementNo"),row.getString("subelementName"),
					getBigDecimalStr(row.getBigDecimal("startamt")),getBigDecimalStr(row.getBigDecimal("startadjamt")),getBigDecimalStr(row.getBigDecimal("curramt")),getBigDecimalStr(row.getBigDecimal("compamt")),getBigDecimalStr(row.getBigDecimal("endamt")))));
			newEntry.set("seq",seq++);
    	}
		
		SaveServiceHelper.save(new DynamicObject[] {checkDetail});
		
	}
	
	/**
	 * Opens the task record entry of a failed check item and returns a new, unsaved detail object
	 * sharing that entry's id. The caller adds the difference rows to this object and saves it.
	 */
	private DynamicObject getTaskRecordEntry(ActCostCalcArgs dataArgs,String curItem,String detail) {
		// Status 3 or 7 depending on setError, which comes from the background parameter.
		String status = setError ? "3" : "7";
        // Creates the entry with status 2. t1 is passed on in the detail update below, and t2
        // becomes the id of the detail object.
        Tuple2<Integer, Long> t =
                this.taskRecorder.saveTaskRecordEntryRtEntryId(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2", "");
        // Sets the chosen status and the description text on the newly created entry.
        this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, status,
        		t.t1, detail, null, null);
		return createCalcCheckDetail(dataArgs,t.t2,detail);
	}
	
	
	/**
	 * Adds sub-element number and name, then cost object number and name when ids are given, and
	 * sorts when an order is given. The input must have subelement and costobject columns.
	 */
	private DataSet relaSubElementAndCostObjectData(DataSet ds, Set<Long> costobjectIds, String[] orderBys) {
		// Reads sub-elements with no filter, and the left join keeps only those referenced by ds.
		DataSet subElementDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_subelement",
 "id, number subelementNo,name subelementName", null,
		   "");
		DataSet resultDs = ds.leftJoin(subElementDs).on("subelement", "id")
				.select(ds.getRowMeta().getFieldNames(), new String[] { "subelementNo", "subelementName" }).finish();
		// The cost object lookup is skipped when no id set is passed.
		if (costobjectIds != null) {
			resultDs = relaCostObjectData(resultDs, costobjectIds, null);
		}
		
		if (orderBys != null) {
			resultDs = resultDs.orderBy(orderBys);
		}
		return resultDs;
	}
	
	private DataSet relaCostObjectData(DataSet ds, Set<Long> costobjectIds,String[] orderBys) {
		QFilter filter = new QFilter("id", QCP.in, costobjectIds);
        DataSet costobjectDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_costobject",
		    "id, billno costobjectNo,name costobjectName", filter.toArray(),
		    null);
		// The left join keeps rows whose cost object is not found; their number and name stay
		// null. The original columns of ds come first.
		ds = ds.leftJoin(costobjectDs).on("costobject", "id")
				.select(ds.getRowMeta().getFieldNames(), new String[] { "costobjectNo", "costobjectName" }).finish();
		if (orderBys != null) {
			ds = ds.orderBy(orderBys);
		}
		return ds;
	}
	
	private DataSet relaMatData(DataSet ds, Set<Long> matIds,String[] orderBys) {
		QFilter filter = new QFilter("id", QCP.in, matIds);
		DataSet matDs = QueryServiceHelper.queryDataSet("queryCalResult", "bd_material",
				"id, number matNo,name matName", filter.toArray(), null);
		// Joins on submaterial, so the input must have that column. Unmatched rows keep a null
		// material number and name.
		ds = ds.leftJoin(matDs).on("submaterial", "id")
				.select(ds.getRowMeta().getFieldNames(), new String[] { "matNo", "matName" }).finish();
		if (orderBys != null) {
			ds = ds.orderBy(orderBys);
		}
		return ds;
	}
	
	private String getBigDecimalStr(BigDecimal val) {
		// A null amount is shown as "0" in messages.
		if(val == null)
			return "0";
		// Drops trailing zeros and avoids exponent notation: 12.500 becomes "12.5", and 1E+3
		// becomes "1000".
		return val.stripTrailingZeros().toPlainString();
	}
	
	/**
	 * Replaces nulls with 0.0 in the listed fields and moves those fields to the end. Other
	 * columns keep their order.
	 */
	private DataSet dealDataZeroDs(DataSet ds,String[] fields) {
		List<String> list=new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
    	list.removeAll(Arrays.asList(fields));
		for (String field : fields) {
			// For fields [a,b,c] and list [b], the select becomes a, c, then "case when b is null
			// then 0.0 else b end b".
			list.add(String.format("case when %s is null then 0.0 else %s end %s", field,field,field));
		}
		return ds.select(list.toArray(new String[0]));
	}

	/**
	 * Runs the material analysis report in difference-only mode. Any returned row sets the item to
	 * status 7, with a link to report aca_matcalcanalrpt; no rows set it to status 4.
	 */
	private void matInputCheck(int unitProgess) {
		MatCalcParam matCalcParam = this.getMatCalcParam();
		String curItem = ResManager.loadKDString("计算结果对账表（材料费用）", "ActAnalAction_1", "macc-aca-algox",
				new Object[] {});
		// The item is created with status 2 before the report runs.
		int taskSeq = this.taskRecorder.saveTaskRecordEntry(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2");
		DataSet matDataSet = this.getMatService().getDataSetResult(matCalcParam);
		this.taskRecorder.upateTaskRecord(unitProgess, "2");

		if (!matDataSet.isEmpty()) {
			// The DataSet is closed in both branches once only its emptiness has been read.
			matDataSet.close();
			String detail =
					ResManager.loadKDString("计算结果对账表（材料费用）存在差异数据，请联查计算结果对账表（材料费用）。", "ActAnalAction_2",
							"macc-aca-algox", new Object[] {});

			// Passes the org, cost account and period JSON with the report form id, so the entry
			// can open the report with those filters.
			this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", taskSeq,
					detail, this.getSubParam(), "aca_matcalcanalrpt");
        } else {
            matDataSet.close();
            this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
        }
    }

	/**
	 * The same flow as matInputCheck, using the manufacturing-cost analysis report and the form
	 * aca_mfgcocalcanalrpt.
	 */
	private void mfgInputCheck(int unitProgess) {
		MatCalcParam matCalcParam = this.getMatCalcParam();
		String curItem = ResManager.loadKDString("计算结果对账表（制造费用）", "ActAnalAction_3", "macc-aca-algox",
				new Object[] {});
		int taskSeq = this.taskRecorder.saveTaskRecordEntry(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2");
		DataSet mfgcoDataSet = this.getMfgcoService().getDataSetResult(matCalcParam);
		this.taskRecorder.upateTaskRecord(unitProgess, "2");

		if (!mfgcoDataSet.isEmpty()) {
			mfgcoDataSet.close();

			String detail =
					ResManager.loadKDString("计算结果对账表（制造费用）存在差异数据，请联查计算结果对账表（制造费用）。", "ActAnalAction_4",
							"macc-aca-algox", new Object[] {});
			this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", taskSeq,
					detail, this.getSubParam(),
					"aca_mfgcocalcanalrpt");
        } else {
            mfgcoDataSet.close();
            this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
        }
    }

	/**
	 * Builds an unsaved aca_calcreportdetail header for the current org, cost account, period and
	 * currency. The id is given by the caller.
	 */
	private static DynamicObject createCalcCheckDetail(ActCostCalcArgs args,long entryId,String itemName) {
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
		// The id is the task record entry id, which links the detail to its task entry.
		checkDetail.set("id",entryId);
		checkDetail.set("org", args.getOrgId());
		checkDetail.set("costaccount", args.getCostAccountId());
		checkDetail.set("period", args.getPeriodId());
		checkDetail.set("currency", args.getCurrencyId());
		// Receives the item description text, which getTaskRecordEntry passes as itemName.
		checkDetail.set("checkitemdesc", itemName);
		checkDetail.set("calcdate", TimeServiceHelper.now());
		return checkDetail;
	}

	private String tipSubStr(String tip) {
		// Keeps the first 250 characters, so a 300-character message loses its last 50. A null
		// input gives null.
		return StringUtils.substring(tip, 0, 250);
	}
	
	private String getSubParam() {
		ActCostCalcArgs args = this.getContext().getInputArgs();
        JSONObject params = new JSONObject();
        // Each accumulate call sets one key on the new object, producing orgId, costaccountId and
        // periodId.
        params.accumulate("orgId", args.getOrgId());
		params.accumulate("costaccountId", args.getCostAccountId());
		params.accumulate("periodId", args.getPeriodId());
		
		return params.toString();
	}
    
    /**
     * Parameters for both analysis reports: this org, cost account and period, showing only rows
     * with differences and no material or sub-element detail.
     */
    private MatCalcParam getMatCalcParam() {
        // read global parameters
        ActCostCalcArgs args = this.getContext().getInputArgs();
        Long orgId = args.getOrgId();
        Long costaccountId = args.getCostAccountId();
        Long period = args.getPeriodId();
    	MatCalcParam matCalcParam = new MatCalcParam();
    	ArrayList<QFilter> qFilters=new ArrayList<>(16);
        qFilters.add(new QFilter("org",QCP.equals,orgId));
        qFilters.add(new QFilter("costaccount",QCP.equals,costaccountId));
        qFilters.add(new QFilter("period",QCP.equals,period));
    	matCalcParam.setBaseFilter(qFilters);
    	matCalcParam.setShowMatDetail(Boolean.FALSE);
    	// Difference-only output lets the report checks treat any returned row as a discrepancy.
    	matCalcParam.setOnlyShowDiff(Boolean.TRUE);
    	matCalcParam.setShowSubelement(Boolean.FALSE);
		return matCalcParam;
	}

	private MatCalcAnalRptAlgoxService getMatService() {
		// A new service instance is created on each call, with no caching between the checks.
		return new MatCalcAnalRptAlgoxService();
	}

	private MfgcoCalcAnalRptAlgoxService getMfgcoService() {
		return new MfgcoCalcAnalRptAlgoxService();
	}
    
}
