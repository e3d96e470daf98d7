/*
 * Rebuilds the finished-cost transfer bills (aca_finishcosttranfer) of one org, cost account and
 * period from calculation results, under a mutex held per cost account. finishCostTranFerImport
 * first deletes bills without vouchers. It then loads the calc results, the bills still present,
 * cost records, the subelement-to-element map and the factory output bills, and chains them in one
 * AlgoX session. Bills still present enter with negated amounts so that summing leaves only the
 * change. Bills whose source bill vanished become negative reversal rows, and every row is joined
 * to its element, cost record and output bill. FinishCostTranFerSaveFunction saves one group per
 * source bill, and genInfoMsg turns its type/msg rows into the user message.
 */
package kd.macc.aca.algox.costtranfer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

import org.apache.commons.lang3.StringUtils;

public class FinishCostTranFerImportHelper {

    private final static Log logger = LogFactory.getLog(FinishCostTranFerImportHelper.class);

    /**
     * Suffix placed between the source bill number and a three-digit sequence in generated bill
     * numbers, e.g. CB001-BC001.
     */
    private final static String REPAIR_NO = "-BC";


    /**
     * Returns true when the lock is held elsewhere or any group failed to save, and false when all
     * groups saved; infoMsg collects either the lock message or the counts and errors. The steps
     * must run in this order: the delete comes before queryExistBill, so only bills that survive
     * it are negated or reversed, and queryExistBill fills needGenIds and sourceIdToSeq before
     * dealBillNo and the reversal branch read them.
     */
    public static boolean finishCostTranFerImport(Long orgId, Long costaccountId, Long periodId, StringBuilder infoMsg) {
        logger.info("完工成本结转单-引入数据开始");
        String lockErrStr = null;
        try {
            //加锁
            lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.IMP_TRANSFER, costaccountId);
            // A non-empty message means the mutex was not acquired, so the method returns without
            // touching data and the finally block skips the release.
            if (StringUtils.isNotEmpty(lockErrStr)) {
                infoMsg.append(lockErrStr);
                return true;
            }
            Long start = System.currentTimeMillis();
            //第一步，先清理数据 根据核算组织、成本账簿、期间、未生成凭证的
            deleteBill(orgId, costaccountId, periodId);

            //第二步，查询计算结果表数据
            DataSet calcResultDs = queryCalcResultData(orgId, costaccountId, periodId);

            // Currency precision of the cost account, passed to the save function.
            int pricePricise = CostaccountHelper.getCurrencyPriciseByCostaccountId(costaccountId);
            // The loop reads a copy so that calcResultDs itself stays unread for the job input
            // below; the three id sets drive the cost record, existing bill and element queries.
            DataSet calResultCopy = calcResultDs.copy();
            Set<Long> subElementSet = new HashSet<>(64);
            Set<Long> sourceEntryIdSet = new HashSet<>(64);
            Set<Long> sourceIdSet = new HashSet<>(64);
            for (Row row : calResultCopy) {
                sourceEntryIdSet.add(row.getLong("sourcebillentry"));// 源单分录id
                sourceIdSet.add(row.getLong("sourcebill"));
                subElementSet.add(row.getLong("subelement"));
            }
            //第三步，判断是否有冲销
            Set<Long> needGenIds = Sets.newHashSetWithExpectedSize(10);
            Map<Long, Set<String>> sourceIdToSeq = Maps.newHashMapWithExpectedSize(10);
            // Fills needGenIds with the ids of bills whose source bill is absent from the new
            // results, and fills sourceIdToSeq with the bill numbers per source bill; the returned
            // rows carry negated amounts.
            DataSet existsCalcResultDs = queryExistBill(orgId, costaccountId, periodId, sourceIdSet, needGenIds, sourceIdToSeq);

            //第四步，生成需要引入的单据编号
            Map<Long, String> sourceIdToSeqMap = dealBillNo(sourceIdToSeq);

            //子成本要素转成本要素
            DataSet subEleToEleDs = getSubEleToEleDs(subElementSet);

            //第五步 根据计算结果中的源单分录标识 获取成本记录表数据
            DataSet costRecordDs = getCalCostRecordSubEntity(costaccountId, periodId, sourceEntryIdSet);

            //第六步，查询产出单的单位、成本中心、单据编号
            DataSet factUnitDs = getFactDs(orgId, costaccountId, periodId);

            // The chain below is executed by session.commit, and the output is then read back by
            // its id.
            JobSession session = AlgoX.createSession("costTranFerImport");
            //1. 构造DataSet输入
            DataSetX calcResultDsX = session.fromInput(new DataSetInput(calcResultDs));
            DataSetX costRecordDsX = session.fromInput(new DataSetInput(costRecordDs));
            DataSetX subEleToEleDsX = session.fromInput(new DataSetInput(subEleToEleDs));
            DataSetX existsCalcResultDsX = session.fromInput(new DataSetInput(existsCalcResultDs));
            DataSetX factUnitDsX = session.fromInput(new DataSetInput(factUnitDs));

            // Stays null when every existing bill's source bill is still in the results, so no
            // reversal rows are unioned later.
            DataSetX calcReverseResultDsx = null;
            DataSetX reverseCalcResultDsX;
            if (!needGenIds.isEmpty()) {
                DataSet reverseCalcResultDs = getReverseCalcResult(orgId, costaccountId, periodId, needGenIds);
                DataSet reverseCostRecordDs = getReverseCostrecordInfo(orgId, costaccountId, periodId, needGenIds);

                reverseCalcResultDsX = session.fromInput(new DataSetInput(reverseCalcResultDs));
                DataSetX reverseCostRecordDsX = session.fromInput(new DataSetInput(reverseCostRecordDs));
                // The cost record query selects isvoucher but this bill-based query does not, so
                // isvoucher is added as false to give both record sets the same columns for the
                // later union.
                reverseCostRecordDsX = reverseCostRecordDsX.addFields(new Field[]{new Field("isvoucher", DataType.BooleanType)}, new Object[]{Boolean.FALSE});
                // Rows are summed per dimension set, but qty takes the max rather than the sum, so
                // repeated lines of one dimension set keep a single quantity instead of adding up.
                reverseCalcResultDsX = reverseCalcResultDsX.groupBy(new String[]{"costcenter", "sourcebill", "sourcebillentry", "costobject", "sub_material", "subelement",
                        "invoutsourcetype"}).max("qty").sum("amount");
                // 按bizbillentryid分组，每组只取一条
                reverseCostRecordDsX = reverseCostRecordDsX.groupBy(new String[]{"bizbillentryid"}).reduceGroup(new GroupReduceFunction() {
                    @Override
                    public RowMeta getResultRowMeta() {
                        return sourceRowMeta;
                    }

                    @Override
                    public void reduce(Iterable<RowX> iterable, Collector collector) {
                        int i = 1;
                        for (RowX row : iterable) {
                            if (i == 1) {
                                collector.collect(row);
                                break;
                            }
                        }
                    }
                });


                reverseCalcResultDsX = reverseCalcResultDsX.leftJoin(subEleToEleDsX).on("subelement", "subelement")
                        .select(reverseCalcResultDsX.getRowMeta().getFieldNames(), new String[]{"element"});

                // The column list matches the normal path's select so that the two can be unioned.
                calcReverseResultDsx = reverseCalcResultDsX.leftJoin(reverseCostRecordDsX).on("sourcebill", "bizbillid")
                        .on("sourcebillentry", "bizbillentryid")
                        .select(new String[]{"costobject", "sub_material", "subelement", "element", "qty", "amount", "invoutsourcetype", "sourcebill", "sourcebillentry", "costcenter"},
                                reverseCostRecordDsX.getRowMeta().getFieldNames());
                // Zero-amount reversal rows are dropped here whatever the transferImpAmtZoGen
                // setting is.
                calcReverseResultDsx = calcReverseResultDsx.filter("amount!=0");
                // Reversal rows negate the stored bill cost: a bill line with sub_actualcost
                // 120.50 whose source bill is no longer in the results yields -120.50, offsetting
                // the earlier bill.
                calcReverseResultDsx = calcReverseResultDsx.map(new MapFunction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public RowMeta getResultRowMeta() {
                        return sourceRowMeta;
                    }

                    @Override
                    public RowX map(RowX rowX) {
                        BigDecimal amount = rowX.getBigDecimal(sourceRowMeta.getFieldIndex("amount"));
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            rowX.set(sourceRowMeta.getFieldIndex("amount"), amount.negate());
                        }
                        return rowX;
                    }
                });
            }

            // Only existing bills whose source bill is still in the new results are merged, and
            // their amounts are already negated. After the sum below, a line calculated at 100
            // that was billed at 80 imports as 20. An unchanged line nets to 0 and is dropped by
            // the zero filter unless transferImpAmtZoGen is 1.
            existsCalcResultDsX = existsCalcResultDsX.filter(new FilterFunction() {
                @Override
                public boolean test(RowX rowX) {
                    Long sourcebill = rowX.getLong(sourceRowMeta.getFieldIndex("sourcebill"));
                    return sourceIdSet.contains(sourcebill);
                }
            });
            //合并本次仍存在源单的已有单据数据（金额取负）
            calcResultDsX = DataSetXHelper.union(calcResultDsX, existsCalcResultDsX);

            //按维度汇总计算结果
            calcResultDsX = calcResultDsX.groupBy(new String[]{"costcenter", "sourcebill", "sourcebillentry", "costobject", "sub_material", "subelement",
                    "invoutsourcetype"}).max("qty").sum("amount");

            //计算结果关联成本要素
            calcResultDsX = calcResultDsX.leftJoin(subEleToEleDsX).on("subelement", "subelement")
                    .select(calcResultDsX.getRowMeta().getFieldNames(), new String[]{"element"});

            //参数设置为1 则不过滤金额为0的数据
            if (!"1".equals(CadBgParamUtils.getCadBgParamForString("transferImpAmtZoGen", "0"))) {
                //金额为0的数据不生成
                calcResultDsX = calcResultDsX.filter("amount!=0");
            }

            //计算结果关联成本记录
            calcResultDsX = calcResultDsX.leftJoin(costRecordDsX).on("sourcebill", "bizbillid")
                    .on("sourcebillentry", "bizbillentryid")
                    .select(new String[]{"costobject", "sub_material", "subelement", "element", "qty", "amount", "invoutsourcetype", "sourcebill", "sourcebillentry", "costcenter"},
                            costRecordDsX.getRowMeta().getFieldNames());

            //如有冲销则合并数据
            if (calcReverseResultDsx != null) {
                // Reversal rows join after the zero filter and the cost record join, because they
                // already carry their own element and record columns.
                calcResultDsX = DataSetXHelper.union(calcResultDsX, calcReverseResultDsx);
            }

            //计算结果关联产出单，取单据编号、单位、成本中心
            calcResultDsX = calcResultDsX.leftJoin(factUnitDsX).on("sourcebillentry", "sourcebillentry")
                    .select(calcResultDsX.getRowMeta().getFieldNames(), new String[]{"factbillno", "colunit", "srccostcenter"});

            // 按源单分组生成单据
            boolean checkTransfer = "0".equals(CadBgParamUtils.getCadBgParamForString("checkTransferImpAmt", "1"));
            // checkTransfer is true only when checkTransferImpAmt is set to 0 (its default is 1).
            // Rows are ordered by factbillno before grouping per source bill, and each group looks
            // up its new bill number in sourceIdToSeqMap; source bills with no existing bill have
            // no entry there.
            DataSetX resultDsx = calcResultDsX.orderBy(new String[]{"factbillno"}).groupBy(new String[]{"sourcebill"}).reduceGroup(new FinishCostTranFerSaveFunction(sourceIdToSeqMap, pricePricise, checkTransfer));

            // Collects the save function's result rows, which genInfoMsg reads after commit as
            // type and msg.
            DataSetOutput calcInResultSet = new DataSetOutput(resultDsx.getRowMeta());
            resultDsx.output(calcInResultSet);

            // A failure or the two-hour timeout is logged and rethrown, and the finally block
            // still releases the lock.
            try {
                // 提交作业，超时时间两小时
                session.commit(2, TimeUnit.HOURS);
            } catch (Exception e) {
                logger.error("引入完工成本结转单出现报错：", e);
                throw e;
            }
            logger.info("完工成本结转单-引入数据结束，耗时：{}", System.currentTimeMillis() - start);
            DataSet resultDs = session.readDataSet(calcInResultSet.getId());
            return genInfoMsg(resultDs, infoMsg);
        } finally {
            // Releases the lock only when acquisition returned no message, so a lock held by
            // another run is not released here.
            if (StringUtils.isEmpty(lockErrStr)) {
                //释放锁
                AcaMutexHelper.releaseMutex(AcaMutexEnum.IMP_TRANSFER, costaccountId);
            }
        }
    }

    /**
     * Gives the output bill number, unit and cost center per source entry; when the period is not
     * found, no date bounds apply. Grouping on sourcebillentry and factbillno with max keeps one
     * row per pair, so an entry with two output bill numbers still yields two rows in the later
     * join.
     */
    private static DataSet getFactDs(Long orgId, Long costaccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", "aca");
        //按期间日期范围过滤
        DynamicObject periodDyn = PeriodHelper.getPeriod(periodId);
        if (periodDyn != null) {
            filter.and("bookdate", ">=", periodDyn.getDate("begindate"));
            filter.and("bookdate", "<=", periodDyn.getDate("enddate"));
        }
        DataSet factned = QueryServiceHelper.queryDataSet("fact", "cad_factnedoutputbill",
                "sourcebillentry,baseunit colunit,costcenter.id srccostcenter,billno factbillno", filter.toArray(), null);
        factned = factned.groupBy(new String[]{"sourcebillentry", "factbillno"}).max("colunit").max("srccostcenter").finish();
        return factned;
    }

    /**
     * Reads the lines of bills whose source bill vanished, using the same column names as the calc
     * results; amounts are read as positive here and negated in the map step.
     */
    private static DataSet getReverseCalcResult(Long orgId, Long costaccountId, Long periodId, Set<Long> needGenIds) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("id", "in", needGenIds);
        DataSet calcResult = QueryServiceHelper.queryDataSet("FINISHCOSTTRANFER", "aca_finishcosttranfer",
                "entry.costcenter costcenter,entry.relacostobject costobject,entry.sourcebillentry sourcebillentry,sourcebill,entry.material sub_material,entry.subentrycostelement.subelement subelement,entry.subentrycostelement.invoutsourcetype invoutsourcetype,entry.baseqty qty,entry.subentrycostelement.sub_actualcost amount", filter.toArray(), null);
        return calcResult;
    }

    /**
     * Maps bill fields to cost-record column names (sourcebill as bizbillid, entry.sourcebillentry
     * as bizbillentryid) so that reversal rows join and union like records from
     * cal_costrecord_subentity. Voucher numbers are blank and billstatus is the constant C.
     */
    private static DataSet getReverseCostrecordInfo(Long orgId, Long costaccountId, Long periodId, Set<Long> needGenIds) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("id", "in", needGenIds);
        String selectField = "sourcecalid as id,org calorg,costaccount,billno,calbilltype,billtype,biztype,invscheme,localcurrency,period,bookdate,adminorg,bizdate,'' as fivouchernum,'' as tempvouchernum,'' as dischargevouchernum,'' as carryovervouchernum,'' as feevouchernum,'C' as billstatus,entry.material as material,entry.mversion as mversion,entry.auxpty as assist,entry.lot as lot,entry.baseunit as baseunit,entry.baseqty as baseqty,entry.actualcost as actualcost,entry.warehouse as warehouse,entry.location as location,entry.invtype as invtype,entry.invstatus as invstatus,entry.ownertype as ownertype,entry.owner as owner,entry.calrange as calrange,entry.accounttype as accounttype,sourcebill as bizbillid ,entry.sourcebillentry as bizbillentryid,entry.caldimension as caldimension,entry.unitactualcost as unitactualcost";
        DataSet calCostRecord = QueryServiceHelper.queryDataSet("FINISHCOSTTRANFER", "aca_finishcosttranfer",
                selectField, filter.toArray(), null);

        return calCostRecord;
    }

    /**
     * Returns the remaining bills' lines with amount as 0 minus sub_actualcost, and iterates a
     * copy so the returned DataSet stays unread. A bill id is added to needGenIds for each line
     * whose source bill is missing, and the set removes repeats.
     */
    private static DataSet queryExistBill(Long orgId, Long costaccountId, Long periodId, Set<Long> sourceIdSet, Set<Long> needGenIds, Map<Long, Set<String>> sourceIdToSeq) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        DataSet calcResult = QueryServiceHelper.queryDataSet("FINISHCOSTTRANFER", "aca_finishcosttranfer",
                "id,billno,entry.costcenter costcenter,entry.relacostobject costobject" +
                        ",entry.sourcebillentry sourcebillentry,sourcebill" +
                        ",entry.material sub_material,entry.subentrycostelement.subelement subelement" +
                        ",entry.subentrycostelement.invoutsourcetype invoutsourcetype" +
                        ",entry.baseqty qty,0-entry.subentrycostelement.sub_actualcost amount", filter.toArray(), null);
        DataSet dsCopy = calcResult.copy();
        for (Row row : dsCopy) {
            Long sourcebill = row.getLong("sourcebill");
            String billno = row.getString("billno");
            if (!sourceIdSet.contains(sourcebill)) {
                needGenIds.add(row.getLong("id"));
            }
            sourceIdToSeq.computeIfAbsent(sourcebill, t -> new HashSet<>(10)).add(billno);
        }
        return calcResult;
    }

    /**
     * For each source bill, takes the greatest existing number by string order, splits it into the
     * part before the last -BC and its sequence, then counts up until a number is unused. For
     * {CB001, CB001-BC002}, the max is CB001-BC002, the base CB001 and the seq 2, giving
     * CB001-BC003; {CB001} alone gives CB001-BC001. A tail after -BC that is not an integer makes
     * parseInt throw.
     */
    private static Map<Long, String> dealBillNo(Map<Long, Set<String>> sourceIdToSeq) {
        Map<Long, String> sourceIdToSeqMap = Maps.newHashMapWithExpectedSize(10);

        for (Map.Entry<Long, Set<String>> entry : sourceIdToSeq.entrySet()) {
            Set<String> billNos = entry.getValue();
            String maxNo = null;
            for (String billNo : billNos) {
                if (maxNo == null || billNo.compareTo(maxNo) > 0) {
                    maxNo = billNo;
                }
            }

            int seq = 0;
            String srcBillNo = "";
            if (maxNo == null) {
                srcBillNo = "";
            } else if (!maxNo.contains(REPAIR_NO)) {
                srcBillNo = maxNo;
            } else {
                srcBillNo = maxNo.substring(0, maxNo.lastIndexOf(REPAIR_NO));
                String seqStr = maxNo.substring(maxNo.lastIndexOf(REPAIR_NO), maxNo.length()).replace(REPAIR_NO, "");
                seq = Integer.parseInt(seqStr);
            }
            // 截断源单号，避免加上后缀和序号后超长
            if (srcBillNo.length() > 74) {
                // 74 characters plus -BC plus three digits makes 80 characters for sequences up to
                // 999.
                srcBillNo = srcBillNo.substring(0, 74);
            }
            String newBillNo;
            // Increments until the candidate is not among this source bill's existing numbers.
            do {
                seq++;
                newBillNo = String.format("%s%s%s", srcBillNo, REPAIR_NO, StringUtils.leftPad(String.valueOf(seq), 3, '0'));
            } while (billNos.contains(newBillNo));
            sourceIdToSeqMap.put(entry.getKey(), newBillNo);
        }
        return sourceIdToSeqMap;
    }

    /**
     * A row with type 1 counts as a success; any other type counts as a failure and has its msg
     * appended. The success line is written when something succeeded or nothing failed, so an
     * empty result reports 0 imported. The return is true exactly when at least one row failed.
     */
    private static boolean genInfoMsg(DataSet resultDs, StringBuilder infoMsg) {
        int sucSize = 0;
        int failSize = 0;
        StringBuilder errMsg = new StringBuilder();
        for (Row row : resultDs) {
            String type = row.getString("type");
            if ("1".equals(type)) {
                sucSize++;
            } else {
                failSize++;
                errMsg.append(row.getString("msg"));
            }
        }
        if (sucSize > 0 || failSize == 0) {
            //引入成功{}条数据；
            String info = String.format(ResManager.loadKDString("引入成功%s条数据。",
                    "FinishCostTranFerImportHelper_0", "macc-aca-algox", new Object[0]), sucSize);
            infoMsg.append(info);
        }
        if (failSize > 0) {
            //引入失败{}条数据
            String info = String.format(ResManager.loadKDString("引入失败%s条数据。",
                    "FinishCostTranFerImportHelper_1", "macc-aca-algox", new Object[0]), failSize);
            infoMsg.append(info);
            infoMsg.append(errMsg);
        }
        return failSize > 0;
    }

    /**
     * Removes the period's bills whose creatvoucher is false; bills that have vouchers stay and
     * are handled through queryExistBill.
     */
    private static void deleteBill(Long orgId, Long costaccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("creatvoucher", "=", Boolean.FALSE);
        int delete = DeleteServiceHelper.delete("aca_finishcosttranfer", filter.toArray());
        logger.info("完工成本结转单-覆盖引入，成功删除{}条数据。", delete);
    }

    /**
     * Carry type B selects element-based result lines and A selects the others; with
     * comTransferImporter set to 1, an element-based cost account still uses A. Lines with
     * sourcebill 0 are dropped, since the later joins and groupings key on the source bill.
     */
    private static DataSet queryCalcResultData(Long orgId, Long costaccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        boolean isElement = CostaccountHelper.getCostElementByCostAccount(costaccountId);
        //参数comTransferImporter开启时不按成本要素方式引入
        if (isElement && StringUtils.equals("1", CadBgParamUtils.getCadBgParamForString("comTransferImporter", "0"))) {
            isElement = false;
        }

        String carryType = isElement ? "B" : "A";
        filter.and("inventoryentryentity.carrytype", "=", carryType);

        DataSet calcResult = QueryServiceHelper.queryDataSet("importDataByHand", "aca_calcresult",
                "costcenter,inventoryentryentity.sourcebill as sourcebill" +
                        ",inventoryentryentity.sourcebillentry as sourcebillentry" +
                        ",inventoryentryentity.invcostobject as costobject" +
                        ",inventoryentryentity.invcostobject.material as sub_material" +
                        ",inventoryentryentity.inventorysubelement as subelement" +
                        ",inventoryentryentity.inventoryqty as qty" +
                        ",inventoryentryentity.inventoryamount as amount" +
                        ",inventoryentryentity.invoutsourcetype as invoutsourcetype",
                filter.toArray(), null);
        calcResult = calcResult.filter("sourcebill != 0");
        return calcResult;
    }

    /**
     * Limited to entries referenced by the new results, so records for vanished source bills come
     * from getReverseCostrecordInfo instead.
     */
    private static DataSet getCalCostRecordSubEntity(Long costaccountId, Long periodId, Set<Long> sourceEntryIdSet) {
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("entry.bizbillentryid", "in", sourceEntryIdSet);
        String selectField = "id,calorg,costaccount,billno,calbilltype,billtype,biztype,invscheme,localcurrency,period,bookdate,adminorg,bizdate,isvoucher,fivouchernum,tempvouchernum,dischargevouchernum,carryovervouchernum,feevouchernum,billstatus,entry.material as material,entry.mversion as mversion,entry.assist as assist,entry.lot as lot,entry.baseunit as baseunit,entry.baseqty as baseqty,entry.actualcost as actualcost,entry.warehouse as warehouse,entry.location as location,entry.invtype as invtype,entry.invstatus as invstatus,entry.ownertype as ownertype,entry.owner as owner,entry.calrange as calrange,entry.accounttype as accounttype,bizbillid ,entry.bizbillentryid as bizbillentryid,entry.caldimension as caldimension,entry.unitactualcost as unitactualcost";
        DataSet calCostRecord = QueryServiceHelper.queryDataSet("getCalCostRecordSubEntity", "cal_costrecord_subentity",
                selectField, filter.toArray(), null);
        return calCostRecord;
    }

    /**
     * Returns one row per subelement-element pair in cad_elementdetail. A subelement with several
     * pairs repeats calc rows in the left joins, and an unmatched subelement gets a null element.
     */
    private static DataSet getSubEleToEleDs(Set<Long> subElementSet) {
        DataSet needRereshDs = QueryServiceHelper.queryDataSet("getMapToSubEleToEle", "cad_elementdetail",
                "element,subelement", new QFilter[]{new QFilter("subelement", "in", subElementSet)}, null);
        return needRereshDs;
    }
}
