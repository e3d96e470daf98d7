/*
 * Builds one finished-cost transfer bill ("aca_finishcosttranfer") from each group of source cost
 * rows, saves it, and emits one two-column result row per non-empty group. reduce reads the whole
 * group and checks the first row. If the checks pass, addBillHeadData fills the header from that
 * row, generteDetailRow adds one entry per distinct sourcebillentry and one sub-entry per row, and
 * calcDynActAmt may then re-total the entries. The map passed to the constructor links source bill
 * ids to merged bill numbers. It decides the bill number, the voucher copying and the re-totaling.
 */
package kd.macc.aca.algox.costtranfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 已完工成本转出 保存
 */
public class FinishCostTranFerSaveFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A source bill id present here marks that bill as merged: its bill number is replaced,
	 * vouchers are not copied and entry totals are recomputed. reduce calls containsKey on it
	 * without a null check, so it must be set.
	 */
	Map<Long, String> sourceIdToSeqMap = null;//源单id -> 合并后的单据号
	/**
	 * Scale for every unit-cost division, rounded HALF_UP; at 4, 10 / 3 gives 3.3333.
	 */
	private int pricePricise = 4;
	/**
	 * When true, entry totals are recomputed from sub-entries even for bills that are not merged.
	 */
	private boolean isSumDetailAmt =false;
	/**
	 * Result shape: type "1" for success, "0" for failure, with msg filled only on failure.
	 */
	private RowMeta rowMeta = new RowMeta(new String[] {"type","msg"}, new DataType[] { DataType.StringType,DataType.StringType });
	
	public RowMeta getResultRowMeta(){
		return rowMeta;
	}
	
	public FinishCostTranFerSaveFunction(Map<Long, String> sourceIdToSeqMap,int pricePricise,boolean isSumDetailAmt) {
		super();
		this.sourceIdToSeqMap = sourceIdToSeqMap;
		this.pricePricise = pricePricise;
		this.isSumDetailAmt = isSumDetailAmt;
	}
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector cols) {
		/*
		 * 1、校验单据 是否 审核 是否引入成功
		 * 2、添加单据头，添加单据体
		 * 3、保存
		 * 4、返回结果（失败 取msg）
		 */
		List<RowX> listRows = Lists.newArrayList();
		// The group is copied into a list because the first row is read several times and then all
		// rows are walked again.
		for (RowX row : iterable) {
			listRows.add(row);		
		}
		// An empty group produces no result row at all.
		if (listRows.isEmpty()){
			return;
		}
		// All header checks use only the first row. The missing-status message quotes factbillno
		// (the source number), while the unaudited message quotes billno.
		String billstatus = listRows.get(0).getString(sourceRowMeta.getFieldIndex("billstatus"));
		String billno = listRows.get(0).getString(sourceRowMeta.getFieldIndex("billno"));
		String factbillno = listRows.get(0).getString(sourceRowMeta.getFieldIndex("factbillno"));//源单号
		if(StringUtils.isEmpty(billstatus)){
			cols.collect(getReturnRow("0",String.format(ResManager.loadKDString("单据号：%s 引入失败，未找到对应的对应的核算成本记录，请检查数据。",
					"FinishCostTranFerSaveFunction_0", "macc-aca-algox", new Object[0]),factbillno)));
			return;
		}
		// Only status "C" passes; any other non-empty status rejects the whole group.
		if(!"C".equals(billstatus)){
			cols.collect(getReturnRow("0",String.format(ResManager.loadKDString("单据号：%s 引入失败，对应的核算成本记录尚未审核，请检查数据。",
					"FinishCostTranFerSaveFunction_1", "macc-aca-algox", new Object[0]),billno)));
			return;
		}
		// An empty bizbillentryid on the first row also rejects the whole group before any bill is
		// built.
		Long bizbillentryid = listRows.get(0).getLong(sourceRowMeta.getFieldIndex("bizbillentryid"));
		if(CadEmptyUtils.isEmpty(bizbillentryid)){
			cols.collect(getReturnRow("0",String.format(ResManager.loadKDString("单据号：%s 引入失败，对应的核算成本记录未找到，请检查数据。",
					"FinishCostTranFerSaveFunction_2", "macc-aca-algox", new Object[0]),factbillno)));
			return;
		}
		DynamicObject finishCostData = addBillHeadData(listRows.get(0));
		// Shared across all rows of the group so that rows with the same sourcebillentry land in
		// one entry instead of creating duplicates.
		Map<Long, DynamicObject> sourcebillEntryToDyn = Maps.newHashMapWithExpectedSize(10);
		for (RowX row : listRows) {
			generteDetailRow(finishCostData,row,sourcebillEntryToDyn);
		}
		// Re-totaling replaces the first-row actualcost and unitactualcost copied into each entry
		// with values derived from its sub-entries.
		if(sourceIdToSeqMap.containsKey(listRows.get(0).getLong(sourceRowMeta.getFieldIndex("sourcebill"))) || isSumDetailAmt){//合并
			calcDynActAmt(finishCostData);
		}
		// The bill is saved in memory state as built. On failure the operation's messages are
		// flattened into one string and returned as a type "0" row.
		OperationResult operateResult = OperationServiceHelper.executeOperate("save", 
				"aca_finishcosttranfer", new DynamicObject[] { finishCostData }, OperateOption.create());
		if(!operateResult.isSuccess()){
			String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
			cols.collect(getReturnRow("0",errorInfo));
			return;
		}
		cols.collect(getReturnRow("1",null));
	}
	
	/**
	 * For each entry, actualcost becomes the sum of its sub_actualcost values, with null counted
	 * as zero. unitactualcost becomes actualcost / baseqty, rounded; e.g. subs 60 and 40 with
	 * baseqty 3 give 100 and 33.3333 at scale 4. A zero baseqty leaves the unit cost at zero, and
	 * a negative quotient is clamped to zero.
	 */
	private void calcDynActAmt(DynamicObject finishCostData) {
		DynamicObjectCollection entrys = finishCostData.getDynamicObjectCollection("entry");
		for (DynamicObject entry : entrys) {
			BigDecimal actAmt = BigDecimal.ZERO;
			DynamicObjectCollection subentrycostelements = entry.getDynamicObjectCollection("subentrycostelement");
			for (DynamicObject subEntry : subentrycostelements) {
				actAmt = actAmt.add(BigDecimalUtil.getOrZero(subEntry.getBigDecimal("sub_actualcost")));	
			}
			entry.set("actualcost", actAmt);
			BigDecimal baseqty = BigDecimalUtil.getOrZero(entry.getBigDecimal("baseqty"));
			BigDecimal unitactualcost = BigDecimal.ZERO;
			if(baseqty.compareTo(BigDecimal.ZERO) != 0) {
				unitactualcost = actAmt.divide(baseqty, pricePricise, RoundingMode.HALF_UP);
				if(unitactualcost.compareTo(BigDecimal.ZERO) < 0) {
					unitactualcost = BigDecimal.ZERO;
				}
			} 
			entry.set("unitactualcost", unitactualcost);
		}
	}
	
	/**
	 * A success row leaves index 1 unset, so msg carries text only for type "0".
	 */
	private RowX getReturnRow(String type,String msg){
		RowX row = new RowX(2);
		row.set(0, type);
		if("0".equals(type)){
			row.set(1, msg);
		}
		return row;
	}
	
	/**
	 * The entry is created from the first row seen with a given sourcebillentry. Later rows with
	 * the same id only add sub-entries, so their entry-level fields are ignored. Rows with an
	 * empty sourcebillentry are dropped and add no sub-entry.
	 */
	private void generteDetailRow(DynamicObject finishCostData, RowX row, Map<Long, DynamicObject> sourcebillEntryToDyn) {
		
		Long sourcebillentry = row.getLong(sourceRowMeta.getFieldIndex("sourcebillentry"));
		if (CadEmptyUtils.isEmpty(sourcebillentry)) {
			return;
		}
		DynamicObject entry = sourcebillEntryToDyn.get(sourcebillentry);
		if (entry == null) {//创建单据体
			DynamicObjectCollection entrys = finishCostData.getDynamicObjectCollection("entry");
			entry = entrys.addNew();
			entry.set("material", row.get(sourceRowMeta.getFieldIndex("material")));
			entry.set("mversion", row.get(sourceRowMeta.getFieldIndex("mversion")));
			entry.set("auxpty", row.get(sourceRowMeta.getFieldIndex("assist")));
			entry.set("lot", row.get(sourceRowMeta.getFieldIndex("lot")));
			entry.set("baseunit", getBaseUnit(row));
			entry.set("baseqty", row.get(sourceRowMeta.getFieldIndex("baseqty")));
			// These two values come from the first row only. They stay as copied unless
			// calcDynActAmt runs.
			entry.set("actualcost", row.get(sourceRowMeta.getFieldIndex("actualcost")));
			entry.set("warehouse", row.get(sourceRowMeta.getFieldIndex("warehouse")));
			entry.set("location", row.get(sourceRowMeta.getFieldIndex("location")));
			entry.set("invtype", row.get(sourceRowMeta.getFieldIndex("invtype")));
			entry.set("invstatus", row.get(sourceRowMeta.getFieldIndex("invstatus")));
			entry.set("ownertype",row.get(sourceRowMeta.getFieldIndex("ownertype")));
			entry.set("owner", row.get(sourceRowMeta.getFieldIndex("owner")));
			entry.set("calrange", row.get(sourceRowMeta.getFieldIndex("calrange")));
			entry.set("accounttype", row.get(sourceRowMeta.getFieldIndex("accounttype")));
			entry.set("caldimension", row.get(sourceRowMeta.getFieldIndex("caldimension")));
			entry.set("costcenter", row.get(sourceRowMeta.getFieldIndex("costcenter")));
			entry.set("unitactualcost", row.get(sourceRowMeta.getFieldIndex("unitactualcost")));
			entry.set("relacostobject", row.get(sourceRowMeta.getFieldIndex("costobject")));
			entry.set("sourcebillentry", sourcebillentry);
			// Read with getLong, unlike most neighbouring fields, which are copied as raw values.
			entry.set("srccostcenter",row.getLong(sourceRowMeta.getFieldIndex("srccostcenter")));
			sourcebillEntryToDyn.put(sourcebillentry, entry);
		}
		DynamicObjectCollection subentrycostelements = entry.getDynamicObjectCollection("subentrycostelement");
		addSubEntryData(subentrycostelements,row);
		
	}
	/**
	 * Prefers colunit and falls back to baseunit only when colunit is empty. The same rule feeds
	 * both the entry's baseunit and the sub-entry's sub_baseunit.
	 */
	private Long getBaseUnit(RowX row){
		Long unit = row.getLong(sourceRowMeta.getFieldIndex("colunit"));
		if(CadEmptyUtils.isEmpty(unit)){
			unit = row.getLong(sourceRowMeta.getFieldIndex("baseunit"));
		}
		return unit;
	}


	/**
	 * Adds exactly one sub-entry per row. element is set only when subelement is non-empty, and
	 * sub_baseunit only when sub_material is non-empty.
	 */
	private void addSubEntryData(DynamicObjectCollection subentrycostelements, RowX row) {
		
		Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
		String invoutsourcetype = row.getString(sourceRowMeta.getFieldIndex("invoutsourcetype"));
		DynamicObject subentrycostelement = subentrycostelements.addNew();
		subentrycostelement.set("subelement", subelement);
		if (!CadEmptyUtils.isEmpty(subelement)) {
			subentrycostelement.set("element",
					row.getString(sourceRowMeta.getFieldIndex("element")));
		}
		Long sub_material = row.getLong(sourceRowMeta.getFieldIndex("sub_material"));
		if (!CadEmptyUtils.isEmpty(sub_material)) {
			subentrycostelement.set("sub_baseunit",getBaseUnit(row));
		}
		BigDecimal qty = row.getBigDecimal(sourceRowMeta.getFieldIndex("qty"));
		BigDecimal amount = row.getBigDecimal(sourceRowMeta.getFieldIndex("amount"));
		subentrycostelement.set("sub_baseqty", qty);
		subentrycostelement.set("sub_actualcost",amount);
		subentrycostelement.set("sub_currency",row.get(sourceRowMeta.getFieldIndex("localcurrency")));
		subentrycostelement.set("invoutsourcetype",invoutsourcetype);
		// The unit cost is set only when CadEmptyUtils treats neither qty nor amount as empty. A
		// negative result is clamped to zero; e.g. amount -50 over qty 10 gives -5, which is
		// stored as 0.
		if (!CadEmptyUtils.isEmpty(qty) && !CadEmptyUtils.isEmpty(amount)) {
			BigDecimal unitactualcost = amount.divide(qty, pricePricise, RoundingMode.HALF_UP);
			if(unitactualcost.compareTo(BigDecimal.ZERO) < 0) {//负数取0
				unitactualcost = BigDecimal.ZERO;
			}
			subentrycostelement.set("sub_unitactualcost",unitactualcost);
		}
	}
	/**
	 * Header values come from a single row. For a merged source bill, the stored billno is
	 * replaced by the number from sourceIdToSeqMap.
	 */
	private DynamicObject addBillHeadData(RowX row) {
		DynamicObject finishCostData = BusinessDataServiceHelper.newDynamicObject("aca_finishcosttranfer");
		finishCostData.set("org", row.getLong(sourceRowMeta.getFieldIndex("calorg")));
		finishCostData.set("costaccount", row.getLong(sourceRowMeta.getFieldIndex("costaccount")));
		Long sourcebill = row.getLong(sourceRowMeta.getFieldIndex("sourcebill"));
		String billno = row.getString(sourceRowMeta.getFieldIndex("billno"));
		if (sourceIdToSeqMap.containsKey(sourcebill)) {
			billno = sourceIdToSeqMap.get(sourcebill);
		}
		// The bill number is cut to its first 80 characters when longer.
		if (billno!=null && billno.length()>80) {//单据号长度为80，超过80截取
			billno = billno.substring(0, 80);
		}
		finishCostData.set("billno", billno);
		finishCostData.set("sourcecalid", row.get(sourceRowMeta.getFieldIndex("id")));
		finishCostData.set("costobject", row.get(sourceRowMeta.getFieldIndex("costobject")));
		finishCostData.set("calbilltype", row.get(sourceRowMeta.getFieldIndex("calbilltype")));
		finishCostData.set("billtype", row.get(sourceRowMeta.getFieldIndex("billtype")));
		finishCostData.set("biztype", row.get(sourceRowMeta.getFieldIndex("biztype")));
		finishCostData.set("invscheme", row.getLong(sourceRowMeta.getFieldIndex("invscheme")));
		finishCostData.set("localcurrency", row.getLong(sourceRowMeta.getFieldIndex("localcurrency")));
		finishCostData.set("period", row.getLong(sourceRowMeta.getFieldIndex("period")));
		finishCostData.set("bookdate", row.get(sourceRowMeta.getFieldIndex("bookdate")));
		finishCostData.set("adminorg", row.getLong(sourceRowMeta.getFieldIndex("adminorg")));
		finishCostData.set("bizdate", row.get(sourceRowMeta.getFieldIndex("bizdate")));
		finishCostData.set("sourcebill", sourcebill);
		// The bill is created already in status "C", with the current request user as creator.
		finishCostData.set("billstatus", "C");	
		finishCostData.set("creator", RequestContext.get().getCurrUserId());
		finishCostData.set("createtime", new Date());
		Boolean isvoucher = row.getBoolean(sourceRowMeta.getFieldIndex("isvoucher"));
		// Voucher data is copied only when isvoucher is true and the source bill is not merged.
		// The flags are set only if at least one voucher number exists.
		if (isvoucher && !sourceIdToSeqMap.containsKey(sourcebill)) {//不是合并，再判断是否取凭证
			String voucher = getVoucher(row);
			if(StringUtils.isNotEmpty(voucher)){//凭证号不为空时 设置源单生成和生成凭证
				finishCostData.set("sourcevoucher", true);
				finishCostData.set("creatvoucher", false);
				finishCostData.set("vouchernum", voucher);
			}
		}
		return finishCostData;
	}
	
	/**
	 * Joins the non-empty voucher numbers in a fixed order (fi, temp, discharge, carryover, fee),
	 * each followed by a comma. For example, "V1" and "V2" build "V1,V2,", which is returned as
	 * "V1,V2". With no numbers it returns "".
	 */
	private String getVoucher(RowX row) {
		StringBuilder stringBuilder = new StringBuilder();
		String fivouchernum = row.getString(sourceRowMeta.getFieldIndex("fivouchernum"));
		String tempvouchernum = row.getString(sourceRowMeta.getFieldIndex("tempvouchernum"));
		String dischargevouchernum = row.getString(sourceRowMeta.getFieldIndex("dischargevouchernum"));
		String carryovervouchernum = row.getString(sourceRowMeta.getFieldIndex("carryovervouchernum"));
		String feevouchernum = row.getString(sourceRowMeta.getFieldIndex("feevouchernum"));
		if(!StringUtils.isEmpty(fivouchernum)){
			stringBuilder.append(fivouchernum).append(",");
		}
		if(!StringUtils.isEmpty(tempvouchernum)){
			stringBuilder.append(tempvouchernum).append(",");
		}
		if(!StringUtils.isEmpty(dischargevouchernum)){
			stringBuilder.append(dischargevouchernum).append(",");
		}
		if(!StringUtils.isEmpty(carryovervouchernum)){
			stringBuilder.append(carryovervouchernum).append(",");
		}
		if(!StringUtils.isEmpty(feevouchernum)){
			stringBuilder.append(feevouchernum).append(",");
		}
		int length = stringBuilder.length();
		// When the joined text exceeds 255 characters, the first 255 are returned as they stand,
		// without removing a trailing comma.
		if(length > 255){
			return  stringBuilder.substring(0, 255);
		}
		// Any appended number adds at least two characters, so a length above 1 means there is at
		// least one number and a trailing comma to drop.
		if(length > 1){//去掉末尾多余的，
			return  stringBuilder.substring(0, length -1 );
		}
		return "";
	}
}
