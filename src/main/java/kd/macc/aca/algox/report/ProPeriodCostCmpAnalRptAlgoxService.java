/*
 * Builds a report that compares product costs between a current period and a comparison period,
 * using rows of the calculation result entity aca_calcresult. getDataSetResult queries each period
 * through getQueryDataSetInfo. That method keeps the detail rows, copies onto each one the
 * completed quantity from the summary row of the same bill, period and cost object, and tags it
 * with its material group. resultDataDeal then loads both sets into one AlgoX job session and,
 * depending on the parameter flags, builds summary rows per product or per material group. It
 * optionally unions element or material detail rows under them, then computes differences per
 * group and sorts. Each level aggregates the two periods separately, fills the other period's
 * columns with zero, unions the two sides and sums again, so every output row holds both periods
 * side by side.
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
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.common.ProPeriodCmpParam;
import kd.macc.aca.algox.report.function.ProDiffCalFunction;
import kd.macc.aca.algox.report.function.ProPeriodDealNullFunction;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.algox.utils.MaterialGroupHelper;

/**
 * @Description 产品期间成本对比Algox算法
 */
public class ProPeriodCostCmpAnalRptAlgoxService {
    /**
     * Used only by getDataSetResult, to log in milliseconds how long the query phase and the AlgoX
     * phase each take.
     */
    private static final Log logger = LogFactory.getLog(ProPeriodCostCmpAnalRptAlgoxService.class);

    /**
     * Runs the comparison pipeline over the two period sets in one AlgoX job and returns the
     * result read back from the session. Both inputs must already have the columns produced by
     * getQueryDataSetInfo, including materialgroup and the calculated quantity column for their
     * own period. The three flags must be non-null, because they are unboxed in the if tests
     * below.
     */
    public DataSet resultDataDeal(DataSet dataSetCurInfo, DataSet dataSetCmpInfo, ProPeriodCmpParam proPeriodCmpParam) {
        Boolean isElementDetail = proPeriodCmpParam.getIsElementDetail();
        Boolean isMaterialDetail = proPeriodCmpParam.getIsMaterialDetail();
        Boolean onlyMaterialType = proPeriodCmpParam.getOnlyMaterialType();
        // Every DataSetX below belongs to this session. The graph built on them is submitted by
        // commit, and the output is read back from this same session after it.
        JobSession session = AlgoX.createSession("ProPeriodCostCmpAnal_rDD");
        // 转换成DataSetX对象
        DataSetX inputCurDs = session.fromInput(new DataSetInput(dataSetCurInfo));
        DataSetX inputCmpDs = session.fromInput(new DataSetInput(dataSetCmpInfo));
        // Each branch below assigns this before the shared output step, so the null start value
        // never reaches resultDs.getRowMeta().
        DataSetX resultDs = null;
        // Material-group mode groups only by materialgroup and ignores product, auxpty and
        // version. The material detail flag is not read in this branch.
        if (onlyMaterialType) {
            // The per-group summary rows are built first, because the element-level rows take
            // their total quantities from them in a join.
            DataSetX matProductDs = getMatProductDs(inputCurDs, inputCmpDs);
            if (isElementDetail) {
                // Returns the subelement rows of each group unioned with the group summary rows,
                // so both reach the difference step together.
                resultDs = getMatSubelementDs(inputCurDs, inputCmpDs, matProductDs);
            } else {
                resultDs = matProductDs;
            }
            // 按物料组计算差异、差异率
            resultDs = resultDs.groupBy(new String[]{"materialgroup"}).reduceGroup(new ProDiffCalFunction(resultDs.getRowMeta()));
            // Summary rows carry ordernum 0 and detail rows carry ordernum 1. Within one group,
            // for example number 01, the summary row therefore sorts before rows such as element
            // E1 with subelement S1 or S2.
            if (isElementDetail) {
                resultDs = resultDs.orderBy(new String[]{"materialgroupnumber asc", "ordernum asc", "elementnumber asc", "subelement asc"});
            } else {
                resultDs = resultDs.orderBy(new String[]{"materialgroupnumber asc", "ordernum asc"});
            }
        } else {
            // Product mode keys everything on product, auxpty and version, which are the same
            // three columns used later for grouping and for the detail joins.
            DataSetX productDs = getProductDs(inputCurDs, inputCmpDs);
            // Element plus material detail adds per-material rows, and element detail alone adds
            // per-subelement rows. Any other combination keeps only the product summary rows,
            // including material detail without element detail.
            if (isElementDetail && isMaterialDetail) {
                // 分录明细需要展示到子材料层级
                resultDs = getDetailDs(inputCurDs, inputCmpDs, productDs);
            } else if (isElementDetail && !isMaterialDetail) {
                // 子件层级
                resultDs = getSubelementDs(inputCurDs, inputCmpDs, productDs);
            } else {
                // 产品层级
                resultDs = productDs;
            }
            // 按产品层级进行计算差异、差异率
            resultDs = resultDs.groupBy(new String[]{"product", "auxpty", "version"}).reduceGroup(new ProDiffCalFunction(resultDs.getRowMeta()));
            // The sort list is chosen by the material detail flag first. With material detail set
            // and element detail cleared, product-only rows use the longest list; the extra
            // columns exist there with the default values added in getProductDs.
            if (isMaterialDetail) {
                resultDs = resultDs.orderBy(new String[]{"materialgroupnumber asc", "productnumber asc", "auxpty asc", "version asc", "ordernum asc", "elementnumber asc", "subelement asc", "materialnumber asc"});
            } else if (isElementDetail) {
                resultDs = resultDs.orderBy(new String[]{"materialgroupnumber asc", "productnumber asc", "auxpty asc", "version asc", "ordernum asc", "elementnumber asc", "subelement asc"});
            } else {
                resultDs = resultDs.orderBy(new String[]{"materialgroupnumber asc", "productnumber asc", "auxpty asc", "version asc", "ordernum asc"});
            }
        }
        // The output is registered with its id before commit, so the finished rows can be fetched
        // with readDataSet once the job ends.
        DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
        String resultId = resultSet.getId();
        resultDs.output(resultSet);
        try {
            // Waits up to 60 minutes for the whole job. A commit timeout or a running timeout
            // reaches the caller unchanged.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        // Reads the rows written to the output registered above.
        return session.readDataSet(resultId);
    }

    /**
     * @Description 材料-子件层级计算
     */
    private DataSetX getMatSubelementDs(DataSetX inputCurDs, DataSetX inputCmpDs, DataSetX matProductDs) {
        // 当前期间 子件成本
        DataSetX subelementCurDs = inputCurDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "amtprecision", "priceprecision", "element", "elementnumber", "subelementid", "subelement", "subelementname"})
                .sum("curcomcost").sum("curcomqty")
                .addFields(new Field[]{new Field("cmpcomcost", DataType.BigDecimalType), new Field("cmpcomqty", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        // 对比期间 子件成本
        DataSetX subelementCmpDs = inputCmpDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "amtprecision", "priceprecision", "element", "elementnumber", "subelementid", "subelement", "subelementname"})
                .sum("cmpcomcost").sum("cmpcomqty")
                .addFields(new Field[]{new Field("curcomcost", DataType.BigDecimalType), new Field("curcomqty", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        // 合并子件层级结果集
        DataSetX subelementDs = DataSetXHelper.union(subelementCurDs, subelementCmpDs);
        // Grouping again after the union merges the current row and the comparison row of each
        // subelement. Each side had zero in the other period's columns, so the sums put both
        // periods on one row. For example, a current row with cost 80 and 0, plus a comparison row
        // with 0 and cost 60, gives one row with 80 and 60. A subelement found in one period only
        // keeps zero on the other side. The added columns mark the rows as detail with ordernum 1,
        // and the view columns start at zero.
        subelementDs = subelementDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "amtprecision", "priceprecision", "element", "elementnumber", "subelementid", "subelement", "subelementname"})
                .sum("curcomcost").sum("curcomqty").sum("cmpcomcost").sum("cmpcomqty")
                .addFields(new Field[]{
                        new Field("type", DataType.StringType),
                        new Field("curcomuse", DataType.BigDecimalType), new Field("curprice", DataType.BigDecimalType), new Field("curcomunitcost", DataType.BigDecimalType), new Field("curcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType), new Field("cmpcomunitcost", DataType.BigDecimalType), new Field("cmpcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpdiff", DataType.BigDecimalType), new Field("diffrate", DataType.StringType), new Field("ordernum", DataType.IntegerType)
                }, new Object[]{
                        "detail", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, "", 1
                });
        // The left join copies each group's total completed quantities, curcalcomqty and
        // cmpcalcomqty, from its summary row onto every subelement row of that group. Detail rows
        // without a matching summary row are still kept. The result is then unioned with the
        // summary rows themselves.
        subelementDs = subelementDs
                .leftJoin(matProductDs).on("materialgroup", "materialgroup")
                .select(subelementDs.getRowMeta().getFieldNames(), new String[]{"curcalcomqty", "cmpcalcomqty"})
                .map(new ProPeriodDealNullFunction());
        // union - 合并物料组层级以及子件层级的视图数据
        return DataSetXHelper.union(subelementDs, matProductDs);
    }

    /**
     * @Description 产品-子件层级
     * @Params [inputCurDs, inputCmpDs, productDs]
     * @Return algo.DataSetX
     */
    private DataSetX getSubelementDs(DataSetX inputCurDs, DataSetX inputCmpDs, DataSetX productDs) {
        // 当前期间 子件成本
        DataSetX subelementCurDs = inputCurDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision", "element", "elementnumber", "subelementid", "subelement", "subelementname"})
                .sum("curcomcost").sum("curcomqty")
                .addFields(new Field[]{new Field("cmpcomcost", DataType.BigDecimalType), new Field("cmpcomqty", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        // 对比期间 子件成本
        DataSetX subelementCmpDs = inputCmpDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision", "element", "elementnumber", "subelementid", "subelement", "subelementname"})
                .sum("cmpcomcost").sum("cmpcomqty")
                .addFields(new Field[]{new Field("curcomcost", DataType.BigDecimalType), new Field("curcomqty", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        // 合并子件层级结果集
        DataSetX subelementDs = DataSetXHelper.union(subelementCurDs, subelementCmpDs);
        // Merges the two period sides per product, auxpty, version and subelement, in the same way
        // as the material-group variant. These rows are typed subelement with ordernum 1. The
        // material columns are filled with 0 or an empty string, so the row shape matches the
        // product rows from getProductDs and the material rows from getDetailDs.
        subelementDs = subelementDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision", "element", "elementnumber", "subelementid", "subelement", "subelementname"})
                .sum("cmpcomcost").sum("cmpcomqty").sum("curcomcost").sum("curcomqty")
                .addFields(new Field[]{
                        new Field("type", DataType.StringType), new Field("material", DataType.LongType), new Field("materialnumber", DataType.StringType), new Field("matunit", DataType.LongType),
                        new Field("submatversion", DataType.LongType), new Field("subauxpty", DataType.LongType), new Field("matprecision", DataType.IntegerType),
                        new Field("curcomuse", DataType.BigDecimalType), new Field("curprice", DataType.BigDecimalType), new Field("curcomunitcost", DataType.BigDecimalType), new Field("curcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType), new Field("cmpcomunitcost", DataType.BigDecimalType), new Field("cmpcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpdiff", DataType.BigDecimalType), new Field("diffrate", DataType.StringType), new Field("ordernum", DataType.IntegerType)
                }, new Object[]{
                        "subelement", 0L, "", 0L,
                        0L, 0L, 0,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, "", 1
                });
        // The join uses the same three keys as the product summary rows. Each subelement row thus
        // gets the total completed quantity of its own product, auxpty and version for both
        // periods.
        subelementDs = subelementDs
                .leftJoin(productDs).on("product", "product").on("auxpty", "auxpty").on("version", "version")
                .select(subelementDs.getRowMeta().getFieldNames(), new String[]{"curcalcomqty", "cmpcalcomqty"})
                .map(new ProPeriodDealNullFunction());
        // union - 合并产品层级以及子件层级的视图数据
        return DataSetXHelper.union(subelementDs, productDs);
    }

    /**
     * @Description 材料层级计算
     * @Params [inputCurDs, inputCmpDs, productDs]
     * @Return algo.DataSetX
     */
    private DataSetX getDetailDs(DataSetX inputCurDs, DataSetX inputCmpDs, DataSetX productDs) {
        // 当前期间 材料成本
        DataSetX detailCurDs = inputCurDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision", "element", "elementnumber", "subelementid", "subelement", "subelementname", "material", "materialnumber", "matunit", "matprecision", "submatversion", "subauxpty"})
                .sum("curcomcost").sum("curcomqty")
                .addFields(new Field[]{new Field("cmpcomcost", DataType.BigDecimalType), new Field("cmpcomqty", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        // 对比期间 材料成本
        DataSetX detailCmpDs = inputCmpDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision", "element", "elementnumber", "subelementid", "subelement", "subelementname", "material", "materialnumber", "matunit", "matprecision", "submatversion", "subauxpty"})
                .sum("cmpcomcost").sum("cmpcomqty")
                .addFields(new Field[]{new Field("curcomcost", DataType.BigDecimalType), new Field("curcomqty", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        // 合并材料层级结果集
        DataSetX detailDs = DataSetXHelper.union(detailCurDs, detailCmpDs);
        // The key extends the subelement key with the submaterial, its unit, precision, version
        // and auxpty, so each row is one material under one subelement of one product. Current and
        // comparison amounts merge here after zero filling, and the rows are typed detail with
        // ordernum 1.
        detailDs = detailDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision", "element", "elementnumber", "subelementid", "subelement", "subelementname", "material", "materialnumber", "matunit", "matprecision", "submatversion", "subauxpty"})
                .sum("curcomcost").sum("curcomqty").sum("cmpcomcost").sum("cmpcomqty")
                .addFields(new Field[]{
                        new Field("type", DataType.StringType),
                        new Field("curcomuse", DataType.BigDecimalType), new Field("curprice", DataType.BigDecimalType), new Field("curcomunitcost", DataType.BigDecimalType), new Field("curcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType), new Field("cmpcomunitcost", DataType.BigDecimalType), new Field("cmpcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpdiff", DataType.BigDecimalType), new Field("diffrate", DataType.StringType), new Field("ordernum", DataType.IntegerType)
                }, new Object[]{
                        "detail", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, "", 1
                });
        // Gives each material row the total completed quantities of its product from the summary
        // rows. The left join keeps material rows even without a matching summary row.
        detailDs = detailDs.
                leftJoin(productDs).on("product", "product").on("auxpty", "auxpty").on("version", "version")
                .select(detailDs.getRowMeta().getFieldNames(), new String[]{"curcalcomqty", "cmpcalcomqty"})
                .map(new ProPeriodDealNullFunction());
        // union - 合并产品层级以及材料层级的视图数据
        return DataSetXHelper.union(detailDs, productDs);
    }

    /**
     * @Description 产品层级计算
     */
    private DataSetX getProductDs(DataSetX inputCurDs, DataSetX inputCmpDs) {
        // 当前期间 各成本项下各成本中心的完工入库成本
        DataSetX productCurDs = inputCurDs
                .groupBy(new String[]{"billno", "relacostobject", "materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision", "curcalcomqty"})
                .sum("curcomcost");
        // 当前期间 不同成本项,各成本中心同成本项 的完工入库成本相加
        productCurDs = productCurDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision"})
                .sum("curcomcost").sum("curcalcomqty")
                .addFields(new Field[]{
                        new Field("curcomqty", DataType.BigDecimalType), new Field("cmpcomqty", DataType.BigDecimalType), new Field("cmpcomcost", DataType.BigDecimalType),
                        new Field("cmpcalcomqty", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                });

        // 对比期间 各成本项下各成本中心的完工入库成本
        DataSetX productCmpDs = inputCmpDs
                .groupBy(new String[]{"billno", "relacostobject", "materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision", "cmpcalcomqty"})
                .sum("cmpcomcost");
        // 对比期间 不同成本项,各成本中心同成本项的完工入库成本相加
        productCmpDs = productCmpDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision"})
                .sum("cmpcomcost").sum("cmpcalcomqty")
                .addFields(new Field[]{
                        new Field("curcomqty", DataType.BigDecimalType), new Field("curcomcost", DataType.BigDecimalType), new Field("curcalcomqty", DataType.BigDecimalType),
                        new Field("cmpcomqty", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
                });
        // 合并产品层级结果集
        DataSetX productDs = DataSetXHelper.union(productCurDs, productCmpDs);
        // Earlier, each period was first grouped by bill, cost object and its calculated quantity,
        // and only then summed per product. A bill's detail rows all repeat the same total
        // quantity, so summing them directly would multiply it. For example, three detail rows
        // with quantity 100 and costs 10, 20 and 30 collapse to one row with 100 and 60. Two such
        // bills with 100 and 50 then give 150, not 450. This step merges the two zero-filled
        // period sides and adds the element, material and view columns with neutral defaults. The
        // rows are typed finalResult with ordernum 0.
        productDs = productDs
                .groupBy(new String[]{
                        "materialgroup", "materialgroupnumber", "product", "productnumber", "auxpty", "version", "baseunit", "unit", "amtprecision", "priceprecision"})
                .sum("curcomqty").sum("curcomcost").sum("curcalcomqty").sum("cmpcomqty").sum("cmpcomcost").sum("cmpcalcomqty")
                .addFields(new Field[]{
                        new Field("type", DataType.StringType), new Field("element", DataType.LongType), new Field("elementnumber", DataType.StringType), new Field("subelementid", DataType.LongType),
                        new Field("subelement", DataType.StringType), new Field("subelementname", DataType.StringType), new Field("material", DataType.LongType), new Field("materialnumber", DataType.StringType),
                        new Field("matunit", DataType.LongType), new Field("matprecision", DataType.IntegerType), new Field("submatversion", DataType.LongType), new Field("subauxpty", DataType.LongType),
                        new Field("curcomuse", DataType.BigDecimalType), new Field("curprice", DataType.BigDecimalType), new Field("curcomunitcost", DataType.BigDecimalType), new Field("curcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType), new Field("cmpcomunitcost", DataType.BigDecimalType), new Field("cmpcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpdiff", DataType.BigDecimalType), new Field("diffrate", DataType.StringType), new Field("ordernum", DataType.IntegerType)
                }, new Object[]{
                        "finalResult", 0L, "", 0L,
                        "", "", 0L, "",
                        0L, 0, 0L, 0L,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, "", 0
                });
        // Returns one row per product, auxpty and version, with both periods' total cost and total
        // completed quantity. curcomqty and cmpcomqty stay zero on these rows.
        return productDs.map(new ProPeriodDealNullFunction());
    }

    /**
     * @Description 产品层级显示-按照物料组维度
     */
    private DataSetX getMatProductDs(DataSetX inputCurDs, DataSetX inputCmpDs) {
        // 当前期间 各成本项下各成本中心的完工入库成本
        DataSetX productCurDs = inputCurDs
                .groupBy(new String[]{"billno", "relacostobject", "materialgroup", "materialgroupnumber", "amtprecision", "priceprecision", "curcalcomqty"})
                .sum("curcomcost");
        // 当前期间 不同成本项,各成本中心同成本项 的完工入库成本相加
        productCurDs = productCurDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "amtprecision", "priceprecision"})
                .sum("curcomcost").sum("curcalcomqty")
                .addFields(new Field[]{
                        new Field("cmpcomcost", DataType.BigDecimalType), new Field("cmpcalcomqty", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO
                });

        // 对比期间 各成本项下各成本中心的完工入库成本
        DataSetX productCmpDs = inputCmpDs
                .groupBy(new String[]{"billno", "relacostobject", "materialgroup", "materialgroupnumber", "amtprecision", "priceprecision", "cmpcalcomqty"})
                .sum("cmpcomcost");
        // 对比期间 不同成本项,各成本中心同成本项 的完工入库成本相加
        productCmpDs = productCmpDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "amtprecision", "priceprecision"})
                .sum("cmpcomcost").sum("cmpcalcomqty")
                .addFields(new Field[]{
                        new Field("curcomcost", DataType.BigDecimalType), new Field("curcalcomqty", DataType.BigDecimalType)
                }, new Object[]{
                        BigDecimal.ZERO, BigDecimal.ZERO
                });
        // 合并产品层级结果集
        DataSetX productDs = DataSetXHelper.union(productCurDs, productCmpDs);
        // Same two-stage logic as getProductDs, with the material group as the only product-side
        // key. A group with bills of quantity 100 and 50 therefore gets a total of 150, however
        // many detail rows each bill has. These rows are typed finalResult with ordernum 0, and
        // their element columns are blank so they can be unioned with the element rows.
        productDs = productDs
                .groupBy(new String[]{"materialgroup", "materialgroupnumber", "amtprecision", "priceprecision"})
                .sum("curcomcost").sum("curcalcomqty").sum("cmpcomcost").sum("cmpcalcomqty")
                .addFields(new Field[]{
                        new Field("type", DataType.StringType), new Field("element", DataType.LongType), new Field("elementnumber", DataType.StringType), new Field("subelementid", DataType.LongType),
                        new Field("subelement", DataType.StringType), new Field("subelementname", DataType.StringType),
                        new Field("curcomqty", DataType.BigDecimalType), new Field("cmpcomqty", DataType.BigDecimalType),
                        new Field("curcomuse", DataType.BigDecimalType), new Field("curprice", DataType.BigDecimalType), new Field("curcomunitcost", DataType.BigDecimalType), new Field("curcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpcomuse", DataType.BigDecimalType), new Field("cmpprice", DataType.BigDecimalType), new Field("cmpcomunitcost", DataType.BigDecimalType), new Field("cmpcomunitcostview", DataType.BigDecimalType),
                        new Field("cmpdiff", DataType.BigDecimalType), new Field("diffrate", DataType.StringType), new Field("ordernum", DataType.IntegerType)
                }, new Object[]{
                        "finalResult", 0L, "", 0L,
                        "", "",
                        BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, "", 0
                });
        // Returns one summary row per material group with both periods' total cost and completed
        // quantity.
        return productDs.map(new ProPeriodDealNullFunction());
    }

    /**
     * Report entry point. It resolves the material-group mapping, queries both periods with it,
     * then hands both sets to resultDataDeal and logs the time spent in each phase.
     */
    public DataSet getDataSetResult(ProPeriodCmpParam proPeriodCmpParam) {
        long time = System.currentTimeMillis();
        // The selected material groups, combined with the grouping standard below, limit which
        // materials appear in the mapping and so which products reach the report.
        DynamicObjectCollection mulMaterialGroup = proPeriodCmpParam.getMulMaterialGroup();
        // 物料分组标准
        DynamicObject materialGrpStd = proPeriodCmpParam.getMaterialGrpStd();
        // 获取物料与物料组的对应关系
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(mulMaterialGroup, false, materialGrpStd);
        // 查询算法结果表（当前期间）
        DataSet dataSetCurInfo = this.getQueryDataSetInfo(proPeriodCmpParam, Boolean.TRUE, materialDataSet.copy());
        // 查询算法结果表（对比期间）
        DataSet dataSetCmpInfo = this.getQueryDataSetInfo(proPeriodCmpParam, Boolean.FALSE, materialDataSet);
        // Logs the time of the query phase, then resets the timer so the next log line measures
        // only the AlgoX phase.
        logger.info("产品期间成本对比分析获取结果集耗时：{}ms", (System.currentTimeMillis() - time));
        time = System.currentTimeMillis();
        // The current period was given a copy of the mapping, so that the original materialDataSet
        // could still be joined for the comparison period.
        DataSet dataSetInfo = this.resultDataDeal(dataSetCurInfo, dataSetCmpInfo, proPeriodCmpParam);
        logger.info("产品期间成本对比分析algox处理结果集耗时：{}ms", (System.currentTimeMillis() - time));
        return dataSetInfo;
    }

    /**
     * @Description 查询计算结果 (当前期间 | 对比期间)
     * @Params [proPeriodCmpParam, isCur, materialDataSet]
     */
    private DataSet getQueryDataSetInfo(ProPeriodCmpParam proPeriodCmpParam, Boolean isCur, DataSet materialDataSet) {
        // Product columns come from the material of the cost object. unit and baseunit are both
        // aliases of that material's base unit. The trailing comma is needed because the
        // period-specific quantity and amount columns are appended further down.
        String selectDetailFields = "billno,period,entryentity.type type,entryentity.relacostobject relacostobject,currency.amtprecision amtprecision,currency.priceprecision priceprecision," // 单据、期间、类型、核算成本对象、币别精度
                + "entryentity.relacostobject.material product,entryentity.relacostobject.material.number productnumber,entryentity.auxpty auxpty,entryentity.matversion version," // 产品信息
                + "entryentity.relacostobject.material.baseunit unit,entryentity.relacostobject.material.baseunit baseunit,entryentity.relacostobject.material.baseunit.precision precision," // 产品单位信息、单位精度
                + "entryentity.element element,entryentity.element.number elementnumber,entryentity.subelement subelementid,entryentity.subelement.number subelement,entryentity.subelement.name subelementname," // 成本项字段
                + "entryentity.submaterial material,entryentity.submaterial.number materialnumber,entryentity.submaterial.baseunit matunit,entryentity.submaterial.baseunit.precision matprecision,entryentity.submatversion submatversion,entryentity.subauxpty subauxpty,"; // 材料部分
        // 查询子件
        if (proPeriodCmpParam.isViewSubitem()) {
            // Subdetail element and subelement columns are fetched only when subitems are viewed.
            // ssubelementid is what the case expressions below test to decide whether a row uses
            // subdetail values.
            selectDetailFields += "entryentity.subdetail.selement selement,entryentity.subdetail.selement.number selementnumber,"
                    + "entryentity.subdetail.ssubelement ssubelementid,entryentity.subdetail.ssubelement.number ssubelement,"
                    + "entryentity.subdetail.ssubelement.name ssubelementname,";
        }
        // These four values are replaced in both branches below.
        String addSelectFieids = "";
        Long periodId = 0L;
        String resultField = "";
        String proQtyField = "";
        if (isCur) {
            // Both periods read the same entity fields, currcomqty and currcomamount. Only the
            // aliases differ, so each set names its columns for its own period, as resultDataDeal
            // expects.
            addSelectFieids = "entryentity.currcomqty curcomqty, entryentity.currcomamount curcomcost";
            if (proPeriodCmpParam.isViewSubitem()) {
                // When subitems are viewed, the subdetail amount is added under its own alias, to
                // be swapped into curcomcost later.
                addSelectFieids += ",entryentity.subdetail.spdcomamt scurcomcost";
            }
            // The current period id is used by getCalcResultDataSet as an equality filter on
            // period.
            periodId = proPeriodCmpParam.getCurPeriod();
            // proQtyField is the quantity column read from the finalResult rows. resultField is
            // the name it takes when copied onto the detail rows, for example curcomqty becoming
            // curcalcomqty.
            proQtyField = "curcomqty";
            resultField = "curcalcomqty";
        } else {
            // Comparison-period aliases mirror the current ones with the cmp prefix.
            addSelectFieids = "entryentity.currcomqty cmpcomqty, entryentity.currcomamount cmpcomcost";
            if (proPeriodCmpParam.isViewSubitem()) {
                addSelectFieids += ",entryentity.subdetail.spdcomamt scmpcomcost";
            }
            // The comparison period id replaces the current one in the period filter.
            periodId = proPeriodCmpParam.getCmpPeriod();
            // On the comparison side, cmpcomqty from the finalResult rows becomes cmpcalcomqty on
            // the detail rows.
            proQtyField = "cmpcomqty";
            resultField = "cmpcalcomqty";
        }
        // Completes the select list, which until now ended with a trailing comma.
        selectDetailFields += addSelectFieids;
        // Reads the rows of this period that also match the report's other query filters.
        DataSet dataSet = getCalcResultDataSet(proPeriodCmpParam.getQueryFilter(), periodId, selectDetailFields);

        // 查看子项时，有子项明细的行改用子项明细的成本项及金额
        if (proPeriodCmpParam.isViewSubitem()) {
            // Rebuilds the select list: the raw element and subdetail columns are removed and
            // replaced by case expressions with the original output names.
            List<String> fieldNames = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
            fieldNames.removeAll(Arrays.asList("element", "elementnumber", "subelementid", "subelement", "subelementname",
                    "selement", "selementnumber", "ssubelementid", "ssubelement", "ssubelementname"));
            // A row whose ssubelementid is greater than zero takes the element from its subdetail.
            // Other rows keep their own element, so later grouping sees one uniform set of element
            // columns.
            fieldNames.add("case when ssubelementid>0 then selement else element end element");
            fieldNames.add("case when ssubelementid>0 then selementnumber else elementnumber end elementnumber");
            fieldNames.add("case when ssubelementid>0 then ssubelementid else subelementid end subelementid");
            fieldNames.add("case when ssubelementid>0 then ssubelement else subelement end subelement");
            fieldNames.add("case when ssubelementid>0 then ssubelementname else subelementname end subelementname");
            // 子项明细行不计数量,数量只保留在第一层
            if (isCur) {
                // On subdetail rows the quantity is set to zero, so a quantity is counted only on
                // first-level rows, while the cost is taken from the subdetail amount. For
                // example, a subdetail row with ssubelementid 7, quantity 10 and subdetail amount
                // 3 is read as quantity 0 and cost 3.
                fieldNames.removeAll(Arrays.asList("curcomcost", "scurcomcost", "curcomqty"));
                fieldNames.add("case when ssubelementid>0 then 0 else curcomqty end as curcomqty");
                fieldNames.add("case when ssubelementid>0 then scurcomcost else curcomcost end curcomcost");
            } else {
                // Same substitution for the comparison period, using the cmp-prefixed columns.
                fieldNames.removeAll(Arrays.asList("cmpcomcost", "scmpcomcost", "cmpcomqty"));
                fieldNames.add("case when ssubelementid>0 then 0 else cmpcomqty end as cmpcomqty");
                fieldNames.add("case when ssubelementid>0 then scmpcomcost else cmpcomcost end cmpcomcost");
            }
            // Applies the rebuilt column list, so later steps see the usual column names whichever
            // way the values were chosen.
            dataSet = dataSet.select(fieldNames.toArray(new String[0]));
        }
        if (isCur) {
            // Drops rows whose quantity and cost are both zero. This applies to finalResult rows
            // as well, so a summary row with neither value no longer supplies a quantity to its
            // detail rows.
            dataSet = dataSet.filter("curcomqty != 0 or curcomcost !=0");
        } else {
            dataSet = dataSet.filter("cmpcomqty != 0 or cmpcomcost !=0");
        }
        // The query result feeds two filters, so one branch works on a copy: detail rows become
        // the report lines, and finalResult rows supply the total quantity.
        DataSet detailDataSet = dataSet.copy()  // 收集到的明细数据
                .filter("type = 'detail'");
        // 总产量
        DataSet finalDataSet = dataSet
                .filter("type = 'finalResult'")
                .select(new String[]{"billno", "period", "relacostobject", "product", proQtyField + " " + resultField});
        // Inner join: each detail row gets the quantity of the finalResult row with the same bill,
        // period and cost object. A detail row without such a row is dropped. For example, a
        // summary quantity of 200 puts curcalcomqty 200 on every detail row of that bill and cost
        // object.
        DataSet result = detailDataSet.join(finalDataSet)
                .on("billno", "billno")
                .on("period", "period")
                .on("relacostobject", "relacostobject")
                .select(detailDataSet.getRowMeta().getFieldNames(), new String[]{resultField})
                .finish();

        // join物料组
        result = result.join(materialDataSet)
                .on("product", "material")
                .select(result.getRowMeta().getFieldNames(), new String[]{"materialgroup", "materialgroupnumber"})
                .finish();

        // The material-group join is an inner join on product equal to material, so only rows
        // whose product appears in the mapping are returned, each with its materialgroup and
        // materialgroupnumber.
        return result;
    }

    /**
     * Queries aca_calcresult with the caller's filters plus an equality filter on the given
     * period.
     */
    private DataSet getCalcResultDataSet(List<QFilter> queryFilter, Long periodId, String selectFields) {
        List<QFilter> queryDetailFilter = new ArrayList<>(16);
        // The filters are copied into a new list, so adding the period filter does not change the
        // caller's list.
        queryDetailFilter.addAll(queryFilter);
        queryDetailFilter.add(new QFilter("period", "=", periodId));

        // The algo key labels this query, and the null argument leaves the order of the rows
        // unspecified.
        return QueryServiceHelper.queryDataSet(this.getAlgoKey("getQueryDataSetInfo"), "aca_calcresult", selectFields, queryDetailFilter.toArray(new QFilter[0]), null);
    }

    /**
     * Builds a key from the runtime class name and the method name, such as
     * kd.macc.aca.algox.report.ProPeriodCostCmpAnalRptAlgoxService.getQueryDataSetInfo. With a
     * subclass, getClass gives that subclass's name.
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }
}
