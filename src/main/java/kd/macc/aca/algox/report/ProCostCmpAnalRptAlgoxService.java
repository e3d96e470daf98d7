/*
 * Builds the actual-versus-standard product cost comparison report by reading actual cost rows
 * from aca_calcresult and standard cost rows from cad_calcsimulationresult, then merging both in
 * one AlgoX job session. getDataSetResult first stores the three display flags in fields, because
 * both query methods and resultDataDeal read them to choose which columns hold real values and
 * which hold constants. Each bill's finished quantity travels with the actual rows; it is totalled
 * per product and cost object and used both to spread standard rows and to attach convproqty to
 * merged rows. Merged rows pass through ProCostCmpAnalCalFunction, per-product summary rows may be
 * added, and the result is filtered, sorted and read back from the committed session.
 */
package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.report.function.ProCostCmpAnalCalFunction;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品实际/标准成本对比分析报表
 * 查询和计算逻辑，应用 AlgoX 进行计算
 */
public class ProCostCmpAnalRptAlgoxService
{
  private static final Log logger = LogFactory.getLog(ProCostCmpAnalRptAlgoxService.class);
  /**
   * Display switches shared by every private method; getDataSetResult overwrites all three on each
   * call before any query runs, and they are unboxed in conditions, so a null argument throws
   * NullPointerException.
   */
  private Boolean SHOW_COST_OBJECT = Boolean.valueOf(false);
  private Boolean SHOW_SUBELEMENT = Boolean.valueOf(false);
  private Boolean SHOW_MAT_DETAIL = Boolean.valueOf(false);
  
	/**
     * 算法的标识
     * 
     * @param funName 方法名称
     * @return 算法标识
     */
    protected String getAlgoKey(String funName) {
        // Uses the runtime class name, so the cost-type query key for this class is
        // kd.macc.aca.algox.report.ProCostCmpAnalRptAlgoxService.getQueryDataSetCostType, and a
        // subclass gets its own prefix.
        return this.getClass().getName() + "." + funName;
    }
  
  /**
   * 获取报表结果
   * 
   * @return 报表结果集
   */
  public DataSet getDataSetResult(List<QFilter> queryFilter, Boolean showCostObject, Boolean showSubelement, Boolean showMaterialDetail, Long cost_type_id, boolean viewSubitem, String calRecordName)
  {
	// The flags must be stored before the two queries below, since both build their select lists
	// from them.
	this.SHOW_COST_OBJECT = showCostObject;
	this.SHOW_SUBELEMENT = showSubelement;
	this.SHOW_MAT_DETAIL = showMaterialDetail;

	// Time is measured twice, once around both queries and once around the AlgoX processing, each
	// logged in milliseconds.
	long time = System.currentTimeMillis();
	// 成本计算结果
    DataSet dataSetInfo = getProCostDataSetInfo(queryFilter, viewSubitem);
    // 成本类型查询
    DataSet dataSetCostType = getQueryDataSetCostType(cost_type_id, viewSubitem, calRecordName);
    logger.info("产品实际/标准成本对比分析获取结果集耗时：{}ms", Long.valueOf(System.currentTimeMillis() - time));

    time = System.currentTimeMillis();
    DataSet dataSetResult = resultDataDeal(dataSetInfo, dataSetCostType);
    logger.info("产品实际/标准成本对比分析algox处理结果集耗时：{}ms", Long.valueOf(System.currentTimeMillis() - time));
    
    return dataSetResult;
  }
  
  private DataSet resultDataDeal(DataSet dataSetInfo, DataSet dataSetCostType){
	  // Every DataSetX below belongs to this one session, and the output registered at the end is
	  // readable only after session.commit.
	  JobSession session = AlgoX.createSession("ProCostCmpAnal_rDD");
	  
	  DataSetX inputProCostDs = session.fromInput(new DataSetInput(dataSetInfo));
	  DataSetX inputCostTypeDs = session.fromInput(new DataSetInput(dataSetCostType));
	  
	  DataSetX resultDs = null;
	  // Without material detail neither query selects convqty, cmpcomuse or cmpprice, yet the sums
	  // and the union below name them, so they are added as zero columns.
	  if(!SHOW_MAT_DETAIL){
		  inputProCostDs = inputProCostDs.addFields(new Field[] {new Field("convqty", DataType.BigDecimalType) }, 
	    		  new Object[] {BigDecimal.ZERO });
		  inputCostTypeDs = inputCostTypeDs.addFields(new Field[] {new Field("cmpcomuse", DataType.BigDecimalType),new Field("cmpprice", DataType.BigDecimalType) }, 
	    		  new Object[] {BigDecimal.ZERO,BigDecimal.ZERO });
	  }
	  
	  // This first grouping keeps billno and convproqty in the key, so one bill's rows for the
	  // same product, cost object and element or material line combine while that bill's finished
	  // quantity stays attached unchanged.
	  DataSetX proCostDs = inputProCostDs.groupBy(new String[] { "billno","amtprecision","priceprecision","product","productnumber","auxpty","version","baseunit","baseunithide","precision","costobject","costobjectnumber","element","elementnumber","subelementid","subelement","subelementname","submaterial","materialnumber","matbaseunit","matversion","matauxpty","convproqty"})
			 .sum("convamt").sum("convqty");
	  // 产品总数
	  DataSetX proQtyDs = proCostDs.distinct(new String[] { "billno","amtprecision","priceprecision","product","productnumber","auxpty","version","baseunit","baseunithide","precision","costobject","costobjectnumber","convproqty"})
			.groupBy(new String[] { "amtprecision","priceprecision","product","productnumber","auxpty","version","baseunit","baseunithide","precision","costobject","costobjectnumber"})
			.sum("convproqty");
	  // proQtyDs above keeps one row per bill before summing, so bills A with 10 and B with 5 for
	  // product P give 15, where summing element rows directly would add 10 once per element. This
	  // regroup drops billno and convproqty to total actual amount and quantity across bills, and
	  // the three standard columns start at zero so the union can fill them.
	  proCostDs = proCostDs.groupBy(new String[] { "amtprecision","priceprecision","product","productnumber","auxpty","version","baseunit","baseunithide","precision","costobject","costobjectnumber","element","elementnumber","subelementid","subelement","subelementname","submaterial","materialnumber","matversion","matbaseunit","matauxpty"})
			 .sum("convamt").sum("convqty")
			 .addFields(new Field[] {
			    		new Field("cmpcomuse", DataType.BigDecimalType),
			    		new Field("cmpprice", DataType.BigDecimalType),
			    		new Field("cmpconvamt", DataType.BigDecimalType)
			    	},
			    	new Object[] {
			    		BigDecimal.ZERO,
			    		BigDecimal.ZERO,
			    		BigDecimal.ZERO
			    	});
	  
	  // Standard rows are matched only on product, auxpty and version, so each standard line
	  // repeats for every cost object of that product found in the actual data; product-side
	  // columns come from proQtyDs, line and standard value columns from the standard query.
	  DataSetX costTypeDs = proQtyDs.join(inputCostTypeDs).on("product", "product").on("auxpty", "auxpty").on("version", "version")
	  			.select(new String[] {"amtprecision","priceprecision","product","productnumber","auxpty","version","baseunit","baseunithide","precision","costobject","costobjectnumber"}, 
	    			new String[] {"element","elementnumber","subelementid","subelement","subelementname","submaterial","materialnumber","matversion","matbaseunit","matauxpty","cmpcomuse","cmpprice","cmpconvamt"});
	  // Grouping on the same key as proCostDs sums standard values per line, and the zero convamt
	  // and convqty columns give both sets the same column names for the union.
	  DataSetX costTypeDsx = costTypeDs.groupBy(new String[] { "amtprecision","priceprecision","product","productnumber","auxpty","version","baseunit","baseunithide","precision","costobject","costobjectnumber","element","elementnumber","subelementid","subelement","subelementname","submaterial","materialnumber","matversion","matbaseunit","matauxpty"})
			 .sum("cmpcomuse").sum("cmpprice").sum("cmpconvamt")
			 .addFields(new Field[] {
			    		new Field("convamt", DataType.BigDecimalType),
			    		new Field("convqty", DataType.BigDecimalType)
			    	},
			    	new Object[] {
			    		BigDecimal.ZERO,
			    		BigDecimal.ZERO
			    	});

	  // Union and regroup put actual and standard figures for one key on a single row; a line
	  // found on one side only keeps zeros for the other. The added columns start at fixed
	  // defaults, ordernum 1 and cmpconvqty 1, others zero or empty, before the map step below.
	  resultDs = DataSetXHelper.union(proCostDs, costTypeDsx)
			 .groupBy(new String[] { "amtprecision","priceprecision","product","productnumber","auxpty","version","baseunit","baseunithide","precision","costobject","costobjectnumber","element","elementnumber","subelementid","subelement","subelementname","submaterial","materialnumber","matversion","matbaseunit","matauxpty"})
			 .sum("cmpcomuse").sum("cmpprice").sum("cmpconvamt").sum("convamt").sum("convqty")
			 .addFields(new Field[] {
			    		new Field("ordernum", DataType.IntegerType),
			    		new Field("convamtshow", DataType.BigDecimalType),
			    		new Field("cmpconvamtshow", DataType.BigDecimalType),
			    		new Field("alldiffshow", DataType.BigDecimalType),
			    		new Field("matqtydiff", DataType.BigDecimalType),
			    		new Field("matamtdiff", DataType.BigDecimalType),
			    		new Field("alldiff", DataType.BigDecimalType),
			    		new Field("alldiffrate", DateType.StringType),
			    		new Field("comuse", DataType.BigDecimalType),
			    		new Field("price", DataType.BigDecimalType),
			    		new Field("cmpconvqty", DataType.BigDecimalType)
			    	},
			    	new Object[] {
			    		1,
			    		BigDecimal.ZERO,
			    		BigDecimal.ZERO,
			    		BigDecimal.ZERO,
			    		BigDecimal.ZERO,
			    		BigDecimal.ZERO,
			    		BigDecimal.ZERO,
			    		"",
			    		BigDecimal.ZERO,
			    		BigDecimal.ZERO,
			    		BigDecimal.ONE
			    	});
	  
	  // Appends the total finished quantity convproqty by product, auxpty, version and cost
	  // object; with cost objects hidden, costobject is 0 on both sides, so the match is per
	  // product, auxpty and version.
	  resultDs = resultDs.join(proQtyDs).on("product", "product").on("auxpty", "auxpty").on("version", "version").on("costobject", "costobject")
	  			.select(resultDs.getRowMeta().getFieldNames(), 
	    			new String[] {"convproqty"});
	  
		// Rows are marked detail when subelements or material lines are shown, otherwise sum, and
		// the value is added before the map so ProCostCmpAnalCalFunction receives it on every row.
		Boolean isFlag = SHOW_SUBELEMENT || SHOW_MAT_DETAIL;
		String datatype = isFlag ? "detail" : "sum";
		resultDs = resultDs.addFields(new Field[] {
				new Field("datatype", DataType.StringType)
			},new Object[] { datatype }).map(new ProCostCmpAnalCalFunction());
	  
		// With a breakdown shown, one more row per product and cost object sums convamt,
		// cmpconvamt, matqtydiff and matamtdiff over its detail rows; the other detail column
		// names are filled with zero or empty values, datatype sum and ordernum 0, and the row
		// goes through the same map.
		if(isFlag){
			DataSetX resultSumDs = resultDs.groupBy(new String[] { "amtprecision","priceprecision","product","productnumber","auxpty","version","baseunit","baseunithide","precision","costobject","costobjectnumber","convproqty"})
					 .sum("convamt").sum("cmpconvamt").sum("matqtydiff").sum("matamtdiff")
					 .addFields(new Field[] {
							    		new Field("convqty", DataType.BigDecimalType),
							    		new Field("cmpcomuse", DataType.BigDecimalType),
							    		new Field("cmpprice", DataType.BigDecimalType),
							    		new Field("element", DataType.LongType),
							    		new Field("elementnumber", DataType.StringType),
							    		new Field("subelementid", DataType.LongType),
							    		new Field("subelement", DataType.StringType),
							    		new Field("subelementname", DataType.StringType),
							    		new Field("submaterial", DataType.LongType),
							    		new Field("materialnumber", DataType.StringType),
							    		new Field("matversion", DataType.LongType),
							    		new Field("matbaseunit", DataType.LongType),
							    		new Field("matauxpty", DataType.LongType),
							    		new Field("datatype", DataType.StringType),
							    		new Field("ordernum", DataType.IntegerType),
							    		new Field("convamtshow", DataType.BigDecimalType),
							    		new Field("cmpconvamtshow", DataType.BigDecimalType),
							    		new Field("alldiffshow", DataType.BigDecimalType),
							    		new Field("alldiff", DataType.BigDecimalType),
							    		new Field("alldiffrate", DateType.StringType),
							    		new Field("comuse", DataType.BigDecimalType),
							    		new Field("price", DataType.BigDecimalType),
							    		new Field("cmpconvqty", DataType.BigDecimalType)
							    	},
							    	new Object[] {
							    		BigDecimal.ZERO,
							    		BigDecimal.ZERO,
							    		BigDecimal.ZERO,
							    		0L,
							    		"",
							    		0L,
							    		"",
							    		"",
							    		0L,
							    		"",
							    		0L,
							    		0L,
							    		0L,
							    		"sum",
							    		0,
							    		BigDecimal.ZERO,
							    		BigDecimal.ZERO,
							    		BigDecimal.ZERO,
							    		BigDecimal.ZERO,
							    		"",
							    		BigDecimal.ZERO,
							    		BigDecimal.ZERO,
							    		BigDecimal.ONE
							    	}).map(new ProCostCmpAnalCalFunction());
			// Summary rows carry ordernum 0 and detail rows 1, so the sort below places each
			// summary row ahead of the details of its product and cost object.
			resultDs = DataSetXHelper.union(resultDs, resultSumDs);
		}

	  // A row is dropped only when both amounts are zero, e.g. convamt 0 and cmpconvamt 0; a line
	  // with either side nonzero stays. Sorting by product, auxpty, version and cost object
	  // number, then ordernum, then element, subelement and material numbers keeps each product's
	  // lines together.
	  resultDs = resultDs.filter("convamt!=0 or cmpconvamt!=0")
			  .orderBy(new String[] { "productnumber asc","auxpty asc","version asc","costobjectnumber asc","ordernum asc","elementnumber asc","subelement asc","materialnumber asc" });

      // The output id is kept because the committed result is read back from the session by that
      // id.
      DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
      String resultId = resultSet.getId();
      resultDs.output(resultSet);
	  try {
		  // Commit waits up to 60 minutes; commit and running timeouts reach the caller unchanged.
		  session.commit(60, TimeUnit.MINUTES);
	  } catch (CommitTimeoutException e) {
		  throw e;
	  } catch (RunningTimeoutException e) {
		  throw e;
	  }
	  return session.readDataSet(resultId);
  }
  
  	/**
  	 * 获取成本类型信息
  	 * @param cost_type_id
  	 * @return
  	 */
	private DataSet getQueryDataSetCostType(Long cost_type_id, boolean viewSubitem, String calRecordName) {
		// A zero cost type means there is no standard data, and the query below then returns an
		// empty data set.

    	String selectFlelds = "material.id product, auxproperty auxpty, matvers version, entryentity.stdprice cmpconvamt, ";
	    	// Standard price entryentity.stdprice becomes cmpconvamt, the standard amount. Element
	    	// and subelement columns are real only with SHOW_SUBELEMENT; otherwise constants keep
	    	// the same column names so the grouping keys in resultDataDeal exist either way.
	    	if(SHOW_SUBELEMENT){
			    selectFlelds = selectFlelds + "entryentity.element.id element, entryentity.element.number elementnumber, entryentity.subelement.id subelementid, entryentity.subelement.number subelement, entryentity.subelement.name subelementname, ";
	    	} else {
	    		selectFlelds = selectFlelds + "0L element, '' elementnumber, 0L subelementid, '' subelement, '' subelementname, ";
	    	}
	    	
	    // The second projection null-fills submaterial, materialnumber and matbaseunit, e.g. a
	    // standard line with no sub-material gets submaterial 0 and an empty number, the same
	    // constants the actual side uses when material detail is off.
	    String queryFs = "product,auxpty,version,cmpconvamt,element,elementnumber,subelementid,subelement,subelementname,case when submaterial is null then 0L else submaterial end submaterial,case when materialnumber is null then '' else materialnumber end materialnumber,case when matbaseunit is null then 0L else matbaseunit end matbaseunit,matversion,matauxpty";
	    // Only with material detail are cmpcomuse and cmpprice read; otherwise resultDataDeal adds
	    // them as zero columns.
	    if(SHOW_MAT_DETAIL){
			selectFlelds = selectFlelds + "entryentity.submaterial submaterial, entryentity.submaterial.number materialnumber, entryentity.submatvers matversion, entryentity.submaterial.baseunit matbaseunit, entryentity.subauxproperty matauxpty, entryentity.qty cmpcomuse, entryentity.price cmpprice";
			queryFs = queryFs + ",cmpcomuse,cmpprice";
		} else {
			selectFlelds = selectFlelds + "0L submaterial, '' materialnumber, 0L matversion, 0L matbaseunit, 0L matauxpty";
		}
	    
	    List<QFilter> queryFilter = new ArrayList<QFilter>(16);
	    
	    // Rows must match the cost type, then either the named calculation record or no record
	    // (null or not above 0), entry data types 2 and 3 in sub-item view or 2 and 4 otherwise,
	    // and main data only.
	    queryFilter.add(new QFilter("costtype", "=", cost_type_id));
		if(!CadEmptyUtils.isEmpty(calRecordName)){
			queryFilter.add(new QFilter("calcrecord.name", "=", calRecordName));
		} else {
			QFilter recordFilter = new QFilter("calcrecord", "is null", null)
		            .or(new QFilter("calcrecord", "<=", 0L));
		    queryFilter.add(recordFilter);
		}
		if(viewSubitem){
			queryFilter.add(new QFilter("entryentity.datatype", "in", new String[] { "2","3" }));
		} else {
			queryFilter.add(new QFilter("entryentity.datatype", "in", new String[] { "2","4" }));
		}

		queryFilter.add(new QFilter("ismaindata", "=", 1));

        DataSet dataSetCostType = QueryServiceHelper.queryDataSet(this.getAlgoKey("getQueryDataSetCostType"), 
        		"cad_calcsimulationresult", selectFlelds, queryFilter.toArray(new QFilter[0]), null);
        // Splitting queryFs on commas narrows the queried columns to the fixed layout and applies
        // its null-filling case expressions.
        dataSetCostType = dataSetCostType.select(queryFs.split(","));
		return dataSetCostType;
	}
  
  	/**
  	 * 获取成本计算结果
  	 * @param queryFilter
  	 * @return
  	 */
  	private DataSet getProCostDataSetInfo(List<QFilter> queryFilter, boolean viewSubitem){
  		
  		// Detail entries and the bill's finalResult entry come from one query, told apart by type;
  		// currcomamount becomes convamt, and currcomqty is later taken from finalResult rows as
  		// the finished quantity.
  		String selectDetailFields = "billno,entryentity.type type,entryentity.relacostobject relacostobject,currency.amtprecision amtprecision, currency.priceprecision priceprecision, entryentity.relacostobject.material product,entryentity.relacostobject.material.number productnumber,entryentity.auxpty auxpty,entryentity.matversion version,entryentity.relacostobject.material.baseunit baseunit,entryentity.relacostobject.material.baseunit baseunithide,entryentity.relacostobject.material.baseunit.precision precision,entryentity.currcomqty currcomqty,entryentity.currcomamount convamt,";
		// With cost objects hidden, costobject is 0 on every row, so all cost objects of a product
		// fall into one line in later grouping.
		if(SHOW_COST_OBJECT){
			selectDetailFields = selectDetailFields + "entryentity.relacostobject costobject, entryentity.relacostobject.billno costobjectnumber, ";
		} else {
	    	selectDetailFields = selectDetailFields + "0L costobject, '' costobjectnumber, ";
	    }
		if(SHOW_SUBELEMENT){
	    	selectDetailFields = selectDetailFields + "entryentity.element element, entryentity.element.number elementnumber, entryentity.subelement subelementid, entryentity.subelement.number subelement, entryentity.subelement.name subelementname, ";
	    	// The s-prefixed sub-item columns are read only when both subelement display and
	    	// sub-item view are on, which is exactly when the block after the query needs them.
	    	if(viewSubitem){
	    		selectDetailFields = selectDetailFields + "entryentity.subdetail.selement selement, entryentity.subdetail.selement.number selementnumber, entryentity.subdetail.ssubelement ssubelementid, entryentity.subdetail.ssubelement.number ssubelement, entryentity.subdetail.ssubelement.name ssubelementname, entryentity.subdetail.spdcomamt sconvamt, ";
		    }
	    } else {
	    	selectDetailFields = selectDetailFields + "0L element, '' elementnumber, 0L subelementid, '' subelement, '' subelementname, ";
	    }
		// This projection yields the same column set under every flag combination, null-filling
		// the sub-material fields; convqty is appended only with material detail, matching the
		// query above.
		String selectDetailFs = "billno,type,relacostobject,amtprecision,priceprecision,product,productnumber,auxpty,version,baseunit,baseunithide,precision,currcomqty,convamt,costobject,costobjectnumber,element,elementnumber,subelementid,subelement,subelementname,case when submaterial is null then 0L else submaterial end submaterial,case when materialnumber is null then '' else materialnumber end materialnumber,case when matbaseunit is null then 0L else matbaseunit end matbaseunit,matversion,matauxpty";
		if(SHOW_MAT_DETAIL){
	    	selectDetailFields = selectDetailFields + "entryentity.submaterial submaterial, entryentity.submaterial.number materialnumber, entryentity.submaterial.baseunit matbaseunit, entryentity.submatversion matversion, entryentity.subauxpty matauxpty, entryentity.currcomqty convqty";
	    	selectDetailFs = selectDetailFs + ",convqty";
	    } else {
	    	selectDetailFields = selectDetailFields + "0L submaterial, '' materialnumber, 0L matbaseunit, 0L matversion, 0L matauxpty";
	    }
		
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getProCostDataSetInfo"), "aca_calcresult", selectDetailFields, queryFilter.toArray(new QFilter[0]), null);
		// A row with ssubelementid 7 takes selement, its number and name and sconvamt, while a row
		// with ssubelementid 0 keeps its own element columns and convamt. Original and s-prefixed
		// columns are removed first so the case expressions can reuse the original names.
		if(viewSubitem && SHOW_SUBELEMENT){
			// 存在子项明细时，以子项的成本项目、子要素和金额替换原值
			List<String> fieldNames = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
			fieldNames.removeAll(Arrays.asList("element","elementnumber","subelementid","subelement","subelementname","selement","selementnumber","ssubelementid","ssubelement","ssubelementname","convamt","sconvamt"));
			fieldNames.add("case when ssubelementid>0 then selement else element end element");
			fieldNames.add("case when ssubelementid>0 then selementnumber else elementnumber end elementnumber");
			fieldNames.add("case when ssubelementid>0 then ssubelementid else subelementid end subelementid");
			fieldNames.add("case when ssubelementid>0 then ssubelement else subelement end subelement");
			fieldNames.add("case when ssubelementid>0 then ssubelementname else subelementname end subelementname");
			fieldNames.add("case when ssubelementid>0 then sconvamt else convamt end convamt");
			dataSet = dataSet.select(fieldNames.toArray(new String[0]));
	    }
        dataSet = dataSet.select(selectDetailFs.split(","));
        // The copy lets one queried set feed two filters: detail rows carry amounts, and
        // finalResult rows supply currcomqty renamed to convproqty.
        DataSet detailDataSet = dataSet.copy().filter("type = 'detail'");
        DataSet finalDataSet = dataSet.filter("type = 'finalResult'")
        		.select(new String[] {"billno","relacostobject","product","currcomqty convproqty"});
        
        // Each detail row receives the finished quantity from the finalResult row with the same
        // billno and relacostobject, e.g. all detail rows of bill A for cost object X get X's
        // quantity in bill A.
        DataSet result = detailDataSet.join(finalDataSet)
        		.on("billno", "billno").on("relacostobject", "relacostobject")
        		.select(detailDataSet.getRowMeta().getFieldNames(), new String[] {"convproqty"}).finish();
		return result;
	}
}
