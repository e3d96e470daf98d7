/*
 * Builds the product summary cost report from calculation results in aca_calcresult.
 * getDataSetResult times getProCostDataSetInfo. That method queries one quantity and amount pair
 * chosen by the report content, optionally swaps in sub-detail elements, and keeps finalResult
 * rows plus filtered detail rows. It then joins them to classified materials and runs an AlgoX
 * session that groups the rows and reduces each group with ProSumCostFunction. After the commit it
 * can roll the result up to material groups, then unions cost-center subtotals and period
 * subtotals, sorts, and appends one grand-total row built by count. Each dynamic "range" column,
 * one per rangeKeys entry, follows every stage: it starts at 0.0, is summed into each subtotal
 * through a left join, and is added up in count.
 */
package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.report.function.MatTypeSumDataDealFunction;
import kd.macc.aca.algox.report.function.ProSumCostFunction;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Holds only static constants, so each call builds its own ORM, AlgoX session and data sets, and
 * an instance carries no state between reports.
 */
public class ProSumCostQueryRptAlgoxService {

    private static final Log logger = LogFactory.getLog(ProSumCostQueryRptAlgoxService.class);
    /**
     * Dynamic column names are this prefix plus the range id, so range id 5 becomes column
     * "range5". The same name is built in the main method, getRowMetaField and count, so all three
     * must use this prefix for the columns to line up.
     */
    private static final String DYNAMIC_PREFIX = "range";
    /**
     * 计算单位成本：金额除以数量，数量为0时单位成本为0
     */
    private static final String PRICE_DIV_VALUE = "(case when baseqty != 0 and (amount / baseqty) != null then (amount / baseqty) else 0 end) as price";

    /**
     * The params map must carry onlyMaterialType, reportcontent, elementlevel, rangeKeys,
     * selectElementOrSubIds, viewsubitem and level, and also orgId when level is above 0. The
     * booleans and level are unboxed, so a missing key throws NullPointerException.
     */
    public DataSet getDataSetResult(List<QFilter> queryFilter, DynamicObject materialGrpStd, DynamicObjectCollection mulMaterialGroup,
                                    Map<String, Object> params) {
        long time = System.currentTimeMillis();
        DataSet dataSetInfo = this.getProCostDataSetInfo(queryFilter, mulMaterialGroup, materialGrpStd, params);
        logger.info("产品汇总成本查询获取结果集耗时：{}ms", System.currentTimeMillis() - time);
        return dataSetInfo;
    }


    private DataSet getProCostDataSetInfo(List<QFilter> queryFilter, DynamicObjectCollection mulMaterialGroup, DynamicObject materialGrpStd,
                                          Map<String, Object> params) {

        boolean onlyMaterialType = (boolean) params.get("onlyMaterialType");
        String reportContent = (String) params.get("reportcontent");
        String elementLevel = (String) params.get("elementlevel");
        Set<Long> rangeKeys = (Set<Long>) params.get("rangeKeys");
        Set<Long> selectElementOrSubIds = (Set<Long>) params.get("selectElementOrSubIds");
        boolean viewsubitem = (boolean) params.get("viewsubitem");
        ORM orm = ORM.create();
        // The class name plus ".query" is the key the ORM query runs under.
        String algoKey = this.getClass().getName() + ".query";
        String selectFields = "id, billno, period AS periodid,period.name AS period,costcenter,costcenter.number costcenternum,costcenter.name costcentername, costobject,entryentity.relacostobject relacostobject,entryentity.relacostobject.material.id material, "
                + "entryentity.relacostobject.auxpty auxpty, entryentity.relacostobject.bomversion matversion, entryentity.relacostobject.material.baseunit baseunit, entryentity.type AS type,"
                + "entryentity.element as element,entryentity.element.number as elementnumber,entryentity.element.name as elementname,"
                + "entryentity.subelement as subelement,entryentity.subelement.number as subelementnumber,entryentity.subelement.name as subelementname";
        if (viewsubitem) {
            selectFields += ",entryentity.subdetail.selement as selement,entryentity.subdetail.selement.number as selementnumber,entryentity.subdetail.selement.name as selementname,"
                    + "entryentity.subdetail.ssubelement as ssubelement,entryentity.subdetail.ssubelement.number as ssubelementnumber,entryentity.subdetail.ssubelement.name as ssubelementname";
        }
        String qtyField = "";
        switch (reportContent) {
            case "A":
                qtyField = ",entryentity.currcomqty as baseqty, entryentity.currcomamount as amount";
                if (viewsubitem) {
                    qtyField = qtyField + ",entryentity.subdetail.spdcomamt samount";
                }
                break;
            case "B":
                qtyField = ",entryentity.pdstartqty as baseqty, entryentity.pdstartamount as amount";
                if (viewsubitem) {
                    qtyField = qtyField + ",entryentity.subdetail.spdstartamt samount";
                }
                break;
            case "C":
                qtyField = ",entryentity.startadjqty as baseqty, entryentity.startadjamt as amount";
                if (viewsubitem) {
                    qtyField = qtyField + ",entryentity.subdetail.spdstartadjamt samount";
                }
                break;
            case "D":
                qtyField = ",entryentity.pdcurrqty as baseqty, entryentity.pdcurramount as amount";
                if (viewsubitem) {
                    qtyField = qtyField + ",entryentity.subdetail.spdcurramt samount";
                }
                break;
            case "E":
                qtyField = ",entryentity.pdsumqty as baseqty, entryentity.pdsumamount as amount";
                if (viewsubitem) {
                    qtyField = qtyField + ",entryentity.subdetail.spdsumamt samount";
                }
                break;
            case "F":
                qtyField = ",entryentity.yearpdsumqty as baseqty, entryentity.yearpdsumamount as amount";
                if (viewsubitem) {
                    qtyField = qtyField + ",entryentity.subdetail.spdyearsumamt samount";
                }
                break;
            case "G":
                qtyField = ",entryentity.pdendqty as baseqty, entryentity.pdendamount as amount";
                if (viewsubitem) {
                    qtyField = qtyField + ",entryentity.subdetail.spdendamt samount";
                }
                break;
            case "H":
                qtyField = ",entryentity.endadjqty as baseqty, entryentity.endadjamt as amount";
                if (viewsubitem) {
                    qtyField = qtyField + ",entryentity.subdetail.spdendadjamt samount";
                }
                break;
            case "I":
                qtyField = ",entryentity.sumcomqty as baseqty, entryentity.sumcomamount as amount";
                if (viewsubitem) {
                    qtyField = qtyField + ",entryentity.subdetail.spdsumcomamt samount";
                }
                break;
            default:
                break;
        }
        selectFields = selectFields + qtyField;
        DataSet dataSet = orm.queryDataSet(algoKey, "aca_calcresult", selectFields, queryFilter.toArray(new QFilter[0]));
        if (viewsubitem) {
            // Rebuilds the column list so each row takes the sub-detail element when ssubelement
            // is above 0. For example, a row with ssubelement 12 uses selement, ssubelement and
            // samount as element, subelement and amount, while a row with ssubelement 0 keeps its
            // own. The replaced columns move to the end of the row.
            List<String> fieldNames = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
            fieldNames.removeAll(Arrays.asList("element", "elementnumber", "elementname", "subelement", "subelementnumber",
                    "subelementname", "selement", "selementnumber", "selementname", "ssubelement", "ssubelementnumber", "ssubelementname", "samount", "amount"));
            fieldNames.add("case when ssubelement>0 then selement else element end element");
            fieldNames.add("case when ssubelement>0 then selementnumber else elementnumber end elementnumber");
            fieldNames.add("case when ssubelement>0 then selementname else elementname end elementname");
            fieldNames.add("case when ssubelement>0 then ssubelement else subelement end subelement");
            fieldNames.add("case when ssubelement>0 then ssubelementnumber else subelementnumber end subelementnumber");
            fieldNames.add("case when ssubelement>0 then ssubelementname else subelementname end subelementname");
            fieldNames.add("case when ssubelement>0 then samount else amount end amount");
            dataSet = dataSet.select(fieldNames.toArray(new String[0]));
        }
        // Drops rows where both the quantity and the amount are zero.
        dataSet = dataSet.filter("baseqty!=0 or amount != 0");
        // dataSet is read again for the detail rows below, so the finalResult rows are taken from
        // a copy.
        DataSet costDataSet = dataSet.copy().filter("type = 'finalResult'");// 整个产品的成本
        // When no finalResult rows exist, dataSet stays as it is: rows of every type pass on, with
        // no material check and no element filter.
        if (!costDataSet.isEmpty()) {
            // 物料非空
            DataSet detailDataSet = dataSet.filter("type != 'finalResult'").filter("material is not null and material != 0");
            // Builds an IN list from the selected ids. For example, {101, 205} gives "element
            // in(101,205)" at element level A, or "subelement in(101,205)" otherwise. Only detail
            // rows are filtered, so finalResult rows are kept whole.
            if (!CadEmptyUtils.isEmpty(selectElementOrSubIds)) {
                // 有效成本要素
                StringBuilder sb;
                if ("A".equals(elementLevel)) {
                    // 成本要素
                    sb = new StringBuilder("element in(");
                } else {
                    // 成本子项
                    sb = new StringBuilder("subelement in(");
                }
                boolean isFirst = true;
                for (Long selectId : selectElementOrSubIds) {
                    if (!isFirst) {
                        sb.append(",");
                    }
                    sb.append(selectId);
                    isFirst = false;
                }
                sb.append(")");
                detailDataSet = detailDataSet.filter(sb.toString());
            }
            // union reorders the detail columns by name to match the finalResult set.
            dataSet = union(costDataSet, detailDataSet);
        }

        // Filled only by getMaterialGroup when level is above 0, then passed to
        // MatTypeSumDataDealFunction in the session.
        Map<String, String> matTypeMap = new HashMap<>(16);
        Integer level = (Integer) params.get("level");
        // With a level, the caller's group selection is replaced by the groups at the target depth
        // under the first selected group, or under the whole standard when none is selected.
        if (level > 0) {
            Long orgId = (Long) params.get("orgId");
            DynamicObject materialGroup = null;
            if (!CadEmptyUtils.isEmpty(mulMaterialGroup)) {
                materialGroup = mulMaterialGroup.get(0);
            }
            mulMaterialGroup = this.getMaterialGroup(materialGrpStd, materialGroup, level, matTypeMap, orgId);
        }
        // 过滤物料分类
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(mulMaterialGroup, false, materialGrpStd);
        DataSet dealDs = dataSet.join(materialDataSet).on("material", "material")
                .select(dataSet.getRowMeta().getFieldNames(),
                        new String[]{"materialgroup", "materialgroupnumber", "longnumber"})
                .finish()
                .addField("0.0", "price");
        // Final column order, applied by the select further down. Range columns are appended in
        // the iteration order of rangeKeys.
        StringBuilder resultField = new StringBuilder(
                "periodid,period,costcenter,costcenternum,costcentername,materialgroup,materialgroupnumber,material,baseunit,matversion,auxpty,baseqty,price,amount");
        // Each range column starts at 0.0 so the row meta handed to the session already has every
        // dynamic column.
        for (Long range : rangeKeys) {
            String rangeKey = DYNAMIC_PREFIX + range;
            dealDs = dealDs.addField("0.0", rangeKey);
            resultField.append(",").append(rangeKey);
        }

        JobSession session = AlgoX.createSession("getProCostDataSetInfo");
        Input processingAllocInput = new DataSetInput(dealDs);
        DataSetX dataSetX = session.fromInput(processingAllocInput);
        // 分类合并
        if (level > 0) {
            String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();
            dataSetX = dataSetX.map(new MatTypeSumDataDealFunction(matTypeMap, longNumberDLM));
        }

        // 自定义功能，按物料分组分组
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("elementLevel", elementLevel);
        paramMap.put("reportContent", reportContent);
        paramMap.put("selectElementOrSubIds", selectElementOrSubIds);
        // The function and the output both take dealDs's row meta, so the rows the reducer emits
        // must follow that layout, including price and the range columns.
        ProSumCostFunction function = new ProSumCostFunction(dealDs.getRowMeta(), paramMap);
        // Groups on period id, cost center id, number and name, material group, material, version
        // and auxiliary property. Period name and group number are not keys.
        DataSetX mainDataSet = dataSetX.groupBy(new String[]{"periodid", "costcenter", "costcenternum", "costcentername", "materialgroup", "material", "matversion", "auxpty"})
                .reduceGroup(function);

        DataSetOutput dataSetOutput = new DataSetOutput(dealDs.getRowMeta());
        // The output id is taken before the commit because it is the only handle for reading the
        // result afterwards.
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        // Blocks for up to 60 minutes. A commit or running timeout is passed on to the caller
        // unchanged.
        try {
            //生成结果集
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }

        DataSet resultDs = session.readDataSet(resultId);
        // Rolls rows up to material groups and sets material, unit, version and auxiliary property
        // to null. The copy is kept because each range column must be summed from the ungrouped
        // rows.
        if (onlyMaterialType) { // 只显示物料分组
            DataSet materialGroupDs = resultDs.copy();
            resultDs = resultDs.groupBy(new String[]{"periodid", "period", "costcenter", "costcenternum", "costcentername", "materialgroup", "materialgroupnumber"})
                    .sum("baseqty")
                    .sum("amount")
                    .finish();
            // Price is recomputed from the summed values. For example, amount 300 over baseqty 4
            // gives 75.
            resultDs = resultDs.select(new String[]{"periodid", "period", "costcenter", "costcenternum", "costcentername", "materialgroup", "materialgroupnumber",
                            "baseqty", "amount",
                            PRICE_DIV_VALUE
                    })
                    .addNullField(new String[]{"material", "baseunit", "matversion", "auxpty"});
            for (Long range : rangeKeys) {
                String rangeKey = DYNAMIC_PREFIX + range;
                // Each loop pass takes a fresh copy, since groupBy reads the rows it is given. The
                // left join then adds one summed range column per pass.
                DataSet tempDs = materialGroupDs.copy().groupBy(new String[]{"periodid", "costcenter", "costcenternum", "costcentername", "materialgroup"})
                        .sum(rangeKey).finish();
                resultDs = resultDs.leftJoin(tempDs).on("periodid", "periodid").on("costcenter", "costcenter")
                        .on("materialgroup", "materialgroup")
                        .select(resultDs.getRowMeta().getFieldNames(), new String[]{rangeKey})
                        .finish();
            }
        }
        // Fixes the column order so the detail rows match the subtotal rows in the unions below.
        resultDs = resultDs.select(resultField.toString());
        // Detail rows get the three ordering markers as null, which tells them apart from subtotal
        // rows.
        DataSet totalResultDs = resultDs.copy().addNullField(new String[]{"totalorder", "cenorder", "ordercm"});
        // 统计
        String countStr = ResManager.loadKDString("'小计'", "ProSumCostQueryRptAlgoxService_1", "macc-aca-algox");
        // 成本中心合计
        DataSet concneterTotal = resultDs.copy().groupBy(new String[]{"periodid", "period", "costcenter", "costcenternum", "costcentername"})
                .sum("baseqty").sum("amount").finish()
                .select("periodid,period,costcenter,costcenternum,concat(costcentername, " + countStr + ") as costcentername,baseqty,amount,'1' cenorder,'1' ordercm," + PRICE_DIV_VALUE);
        concneterTotal = concneterTotal.addNullField(new String[]{"materialgroup", "materialgroupnumber", "material", "baseunit", "matversion", "auxpty", "totalorder"});
        for (Long range : rangeKeys) {
            String rangeKey = DYNAMIC_PREFIX + range;
            // Range columns are summed per period and cost center and joined onto the matching
            // subtotal row.
            DataSet tempDs = resultDs.copy().groupBy(new String[]{"periodid", "costcenter"})
                    .sum(rangeKey).finish();
            concneterTotal = concneterTotal.leftJoin(tempDs).on("periodid", "periodid").on("costcenter", "costcenter")
                    .select(concneterTotal.getRowMeta().getFieldNames(), new String[]{rangeKey}).finish();
        }

        // 期间合计
        DataSet periodTotal = resultDs.copy().groupBy(new String[]{"periodid", "period"}).sum("baseqty").sum("amount").finish()
                .select("concat(period, " + countStr + ") as period, periodid,baseqty,amount,'1' totalorder,'1' ordercm," + PRICE_DIV_VALUE);
        periodTotal = periodTotal.addNullField(new String[]{"materialgroup", "costcenter", "costcenternum", "costcentername", "materialgroupnumber", "material", "baseunit", "matversion", "auxpty", "cenorder"});
        for (Long range : rangeKeys) {
            String rangeKey = DYNAMIC_PREFIX + range;
            DataSet tempDs = resultDs.copy().groupBy(new String[]{"periodid"})
                    .sum(rangeKey).finish();
            periodTotal = periodTotal.leftJoin(tempDs).on("periodid", "periodid")
                    .select(periodTotal.getRowMeta().getFieldNames(), new String[]{rangeKey}).finish();
        }

        // 存储期间合计，动态列合计
        DataSet tempPeriodTotal = periodTotal.copy();
        totalResultDs = union(totalResultDs, concneterTotal);
        totalResultDs = union(totalResultDs, periodTotal);
        // Rows of one period stay together, newest period first. totalorder and cenorder are the
        // markers that separate period and cost-center subtotals from detail rows within this
        // sort.
        totalResultDs = totalResultDs.orderBy(new String[]{
                "periodid DESC", "totalorder ASC", "costcenternum ASC", "cenorder ASC", "materialgroupnumber ASC", "material ASC"});

        //合并合计行
        List<Object[]> totalList = this.count(tempPeriodTotal, rangeKeys);
        if (totalList != null) {
            // Wraps the in-memory row in a data set with the getRowMeta layout. union then
            // reorders its columns by name to match the report.
            DataSet totalDs = Algo.create("macc.aca.ProSumCostQueryRptAlgoxService")
                    .createDataSet(totalList.iterator(), this.getRowMeta(rangeKeys));
            totalResultDs = union(totalResultDs, totalDs);
        }
        return totalResultDs;

    }

    /**
     * Picks the groups at the target depth and fills matTypeMap with longnumber -> "number / id".
     * The depth is level, or with a root group it is level plus the root's depth minus 1. E.g.
     * root "01!02" with delimiter "!" and level 2 gives depth 3.
     */
    private DynamicObjectCollection getMaterialGroup(DynamicObject materialGrpStd, DynamicObject materialGroup,
                                                     Integer level, Map<String, String> matTypeMap,
                                                     Long orgId) {
        List<Long> createOrgIds = new ArrayList<>(1);
        createOrgIds.add(orgId);
        QFilter groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                "getGroupByOrgs", new Object[]{"bd_material", createOrgIds,
                        materialGrpStd.getLong("id"), false});
        int size = level;
        String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();
        if (materialGroup != null) {
            String groupLongNum = materialGroup.getString("longnumber");
            size = level + groupLongNum.split(longNumberDLM).length - 1;
            QFilter levelFilter = new QFilter("longnumber", "like", groupLongNum + longNumberDLM + "%");
            levelFilter.or(new QFilter("longnumber", "=", groupLongNum));
            groupFilter.and(levelFilter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialgroup", "id,number,name,standard,longnumber,isleaf", groupFilter.toArray(), "number asc");
        Set<Long> ids = new HashSet<>(50);
        for (DynamicObject obj : dynamicObjects) {
            String longnumber = obj.getString("longnumber");
            int tempSize = longnumber.split(longNumberDLM).length;
            Boolean isLeaf = obj.getBoolean("isleaf");
            //1.物料分组层次等于设置值
            if (tempSize == size ||
                    //2.叶子层次小于设置值
                    (tempSize < size && isLeaf)) {
                Long id = obj.getLong("id");
                ids.add(id);
                String number = obj.getString("number");
                // key=longnumber;value="number / id"
                matTypeMap.put(longnumber, number + " / " + id);
            }
        }
        QFilter idsFilter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("bd_materialgroup", "id,number,name,standard,longnumber,isleaf", idsFilter.toArray(), "number asc");
    }

    /**
     * 统计合计
     *
     * @param periodTotal 期间合计
     * @param rangeKeys   动态列
     * @return 合计行
     */
    protected List<Object[]> count(DataSet periodTotal, Set<Long> rangeKeys) {
        // The emptiness check runs on a copy so the loop below still reads every row. With no
        // period rows it returns null, and the caller then adds no total row.
        if (periodTotal == null || periodTotal.copy().isEmpty()) {
            return null;
        }
        List<Object[]> dataList = new ArrayList<>();
        //总计数量
        BigDecimal totalQty = BigDecimal.ZERO;
        //总计金额
        BigDecimal totalAmount = BigDecimal.ZERO;
        Map<String, BigDecimal> rangeTotalAmount = new HashMap<>();
        // Adds up the period subtotal rows. For example, periods with 10 and 500 and with 5 and
        // 250 give a quantity of 15 and an amount of 750.
        for (Row row : periodTotal) {
            BigDecimal baseQty = row.getBigDecimal("baseqty");
            totalQty = totalQty.add(baseQty);
            BigDecimal amount = row.getBigDecimal("amount");
            totalAmount = totalAmount.add(amount);
            for (Long range : rangeKeys) {
                String rangeKey = DYNAMIC_PREFIX + range;
                BigDecimal rangeAmount = row.getBigDecimal(rangeKey);
                // The first row for a key stores its own value, and later rows add onto it, giving
                // one running sum per range column.
                if (rangeTotalAmount.get(rangeKey) != null) {
                    rangeAmount = rangeAmount.add(rangeTotalAmount.get(rangeKey));
                }
                rangeTotalAmount.put(rangeKey, rangeAmount);
            }
        }
        // Columns that are not set here stay null. The totalorder value "2" marks this row as the
        // grand total.
        Object[] totalCountRowData = new Object[this.getRowMeta(rangeKeys).getFields().length];
        totalCountRowData[this.getListFieldIndex("period", rangeKeys)] = ResManager.loadKDString("合计", "ProSumCostQueryRptAlgoxService_2", "macc-aca-algox");
        totalCountRowData[this.getListFieldIndex("totalorder", rangeKeys)] = "2";
        totalCountRowData[this.getListFieldIndex("baseqty", rangeKeys)] = totalQty;
        // Zero quantity gives price 0. Otherwise the price has scale 10 with HALF_UP rounding, so
        // 750 / 15 gives 50.0000000000.
        totalCountRowData[this.getListFieldIndex("price", rangeKeys)] = totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : totalAmount.divide(totalQty, 10, RoundingMode.HALF_UP);
        totalCountRowData[this.getListFieldIndex("amount", rangeKeys)] = totalAmount;
        for (Map.Entry<String, BigDecimal> entry : rangeTotalAmount.entrySet()) {
            totalCountRowData[this.getListFieldIndex(entry.getKey(), rangeKeys)] = entry.getValue();
        }
        dataList.add(totalCountRowData);
        return dataList;
    }

    /**
     * Tolerates a null on either side. The second set is reselected to the first set's field names
     * and order, so it must contain every column of the first.
     */
    private static DataSet union(DataSet dataSet1, DataSet dataSet2) {
        if (dataSet1 == null && dataSet2 == null) {
            return null;
        } else if (dataSet1 == null) {
            return dataSet2;
        } else if (dataSet2 == null) {
            return dataSet1;
        } else {
            dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
            return dataSet1.union(dataSet2);
        }
    }

    /**
     * compareTo, not equals, so 0.00 also counts as empty, as does null.
     */
    public static boolean isEmpty(BigDecimal object) {
        return object == null || object.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * A new RowMeta is built on every call from getRowMetaField.
     */
    private RowMeta getRowMeta(Set<Long> rangeKeys) {
        List<Field> field = this.getRowMetaField(rangeKeys);
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * The grand-total row layout: 17 fixed columns, then one BigDecimal column per range in the
     * iteration order of rangeKeys.
     */
    protected List<Field> getRowMetaField(Set<Long> rangeKeys) {
        List<Field> field = new ArrayList<>(16);
        field.add(new Field("periodid", DataType.LongType));
        field.add(new Field("period", DataType.StringType));
        field.add(new Field("costcenter", DataType.LongType));
        field.add(new Field("costcenternum", DataType.StringType));
        field.add(new Field("costcentername", DataType.StringType));
        field.add(new Field("materialgroup", DataType.LongType));
        field.add(new Field("materialgroupnumber", DataType.StringType));
        field.add(new Field("material", DataType.LongType));
        field.add(new Field("baseunit", DataType.LongType));
        field.add(new Field("matversion", DataType.LongType));
        field.add(new Field("auxpty", DataType.LongType));
        field.add(new Field("baseqty", DataType.BigDecimalType));
        field.add(new Field("price", DataType.BigDecimalType));
        field.add(new Field("amount", DataType.BigDecimalType));
        field.add(new Field("totalorder", DataType.StringType));
        field.add(new Field("cenorder", DataType.StringType));
        field.add(new Field("ordercm", DataType.StringType));
        //添加动态列
        for (Long range : rangeKeys) {
            String rangeKey = DYNAMIC_PREFIX + range;
            field.add(new Field(rangeKey, DataType.BigDecimalType));
        }
        return field;
    }

    /**
     * Linear search by name over a freshly built layout. It returns -1 when the name is absent,
     * and using -1 as an index in count would throw ArrayIndexOutOfBoundsException, so every name
     * passed there must exist in getRowMetaField.
     */
    private int getListFieldIndex(String field, Set<Long> rangeKeys) {
        Field[] fields = this.getRowMeta(rangeKeys).getFields();
        for (int i = 0; i < fields.length; ++i) {
            if (field.equals(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }

}
