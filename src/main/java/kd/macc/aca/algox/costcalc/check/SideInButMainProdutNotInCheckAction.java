/*
 * Flags joint (A) and by-product (B) completion inbound on audited bills in the current org and
 * period that have no matching main-product (C) completion inbound. doCheck reads the joint and
 * by-product rows and splits them. Rows with a source order number are grouped by order number
 * plus product group and go to dealROCheck. Rows without one are grouped by product group only and
 * go to dealFLCheck. Each helper first builds a candidate error per key, then queries main-product
 * inbound under the same shared base filter and removes every key it finds. Any keys left become
 * detail results, and the check then fails with a summary message.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 联/副产品已完工入库但主产品未完工入库检查
 */
public class SideInButMainProdutNotInCheckAction extends AbstractSingleCalcCheckAction {
    private static final Log logger = LogFactory.getLog(SideInButMainProdutNotInCheckAction.class);

    @Override
    protected void doCheck() {
        // The context supplies the org, the period start and end dates and the optional
        // manufacturing org; each is used as a filter below.
        CalcCheckContext context = this.getContext();

        // 当前核算组织、当期账面日期、已审核的完工入库单
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("bookdate", ">=", context.getPeriodStartDate());
        filter.and("bookdate", "<=", context.getPeriodEndDate());
        filter.and("billstatus", "=", "C");

        // 制造组织可选
        if (context.getManuOrgId() != null && context.getManuOrgId() > 0) {
            // Only a positive manuorg id narrows the query; a null or zero id leaves every
            // manufacturing org in scope.
            filter.and("manuorg", "=", context.getManuOrgId());
        }

        List<String> typeList = Lists.newArrayList();
        //副产品
        typeList.add("B");
        //联产品
        typeList.add("A");
        // The product-type condition is kept out of filter because filter is reused in both
        // helpers to look up main-product inbound, and ANDing A/B into it would exclude those
        // rows.
        QFilter sideFilter = new QFilter("entryentity.costobject.producttype", "in", typeList);

        String selectFields = "entryentity.costobject.srcbillnumber as mftOrderNo,"
                + "material.number as matNumber,"
                + "costcenter as costCenterId,"
                + "entryentity.costobject as costObjectId,"
                + "entryentity.costobject.producttype as productType,"
                + "entryentity.costobject.productgroup.id as groupId";
        // filter and sideFilter are ANDed, so only A and B cost-object rows of the matching bills
        // are returned.
        DataSet factnedDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cad_factnedoutputbill", selectFields, new QFilter[]{filter, sideFilter}, null);
        // Maps a type code to the localized label used in messages, so a row reads, for example,
        // "联产品:M001".
        Map<String, String> productTypeMap = Maps.newHashMapWithExpectedSize(2);
        productTypeMap.put("A", ResManager.loadKDString("联产品", "SideInButMainProdutNotInCheckAction_3", "macc-aca-algox"));
        productTypeMap.put("B", ResManager.loadKDString("副产品", "SideInButMainProdutNotInCheckAction_4", "macc-aca-algox"));
        // The order-keyed map collects materials in a set, so a repeated material is listed once.
        // The group-keyed list keeps duplicates.
        Map<String, Set<String>> orderNoToMatList = Maps.newHashMap();
        Map<String, List<String>> groupToMatList = Maps.newHashMap();
        // These lists only feed IN filters in the helpers, so duplicate entries are harmless.
        List<String> mftOrderNoList = Lists.newArrayList();
        List<Long> roGroupIdList = Lists.newArrayList();
        List<Long> flGroupIdList = Lists.newArrayList();
        for (Row row : factnedDataSet) {
            Long groupId = row.getLong("groupId");
            String mftOrderNo = row.getString("mftOrderNo");
            String matNumber = row.getString("matNumber");
            String productType = row.getString("productType");
            String productTypeDesc = productTypeMap.get(productType);
            // A blank order number sends the row down the group-only path. Such a row is dropped
            // when its group id is also empty.
            if (StringUtils.isBlank(mftOrderNo)) {
                //对于联副产品工单没有,因为前面已经过滤productType是联副产品的做了过滤,所以只需要判断groupId不为空
                if (!CadEmptyUtils.isEmpty(groupId)) {
                    flGroupIdList.add(groupId);
                    // The key is String.valueOf(groupId), so it matches row.getString("groupId")
                    // when dealFLCheck looks it up.
                    groupToMatList.computeIfAbsent(String.valueOf(groupId), val -> new ArrayList<>(2)).add(productTypeDesc.concat(":").concat(matNumber));
                }
            } else {
                //对于联副产品工单有
                try {
                    // For order "MO001" and group 123 the key is "MO001_123"; a null group yields
                    // "MO001_null". On failure the row's values are logged and the exception is
                    // rethrown, so the check still aborts.
                    orderNoToMatList.computeIfAbsent(mftOrderNo.concat("_").concat(String.valueOf(groupId)), val -> new HashSet<String>(2)).add(productTypeDesc.concat(":").concat(matNumber));
                } catch (Exception e) {
                    logger.error("期末成本计算-日志跟踪：" + String.format("groupId=%s,mftOrderNo=%s,matNumber=%s,productType=%s,productTypeDesc=%s", groupId, mftOrderNo, matNumber, productType, productTypeDesc));
                    throw e;
                }
                mftOrderNoList.add(mftOrderNo);
                roGroupIdList.add(groupId);
            }
        }
        factnedDataSet.close();
        // The order-based check runs only when at least one row carried an order number.
        if (!CollectionUtils.isEmpty(roGroupIdList)) {
            Map<String, String> errorMap = dealROCheck(orderNoToMatList, filter, roGroupIdList, mftOrderNoList);
            for (Map.Entry<String, String> mEntry : errorMap.entrySet()) {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(mEntry.getValue());
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }
        // The group-based check runs only for rows without an order number that had a group id.
        if (!CollectionUtils.isEmpty(flGroupIdList)) {
            Map<String, String> errorMap = dealFLCheck(groupToMatList, filter, flGroupIdList);
            for (Map.Entry<String, String> mEntry : errorMap.entrySet()) {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(mEntry.getValue());
                this.getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        // The summary is built before the empty test and is only stored when at least one detail
        // exists.
        String checkDesc = String.format(ResManager.loadKDString("当期存在完工入库的联/副产品，没有完工入库的主产品，会导致产品入库成本计算错误。",
                "SideInButMainProdutNotInCheckAction_2", "macc-aca-algox"),
                this.getSingleCheckContext().getCheckDetailResult().size());
        // With no details the check returns without touching the pass flag.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        this.getSingleCheckContext().setPass(false);
        this.getSingleCheckContext().setCheckResult(checkDesc);
    }

    /**
     * 无工单的联副产品按产品组校验主产品是否完工入库
     */
    private Map<String, String> dealFLCheck(Map<String, List<String>> groupToMatList, QFilter filter, List<Long> groupIdList) {
        // %1$s receives the comma-joined joint and by-product labels, and %2$s receives the main
        // product's material number.
        String classTip = ResManager.loadKDString("当期%1$s存在完工入库,没有主产品%2$s的完工入库，会导致产品入库成本计算错误。",
                "SideInButMainProdutNotInCheckAction_7", "macc-aca-algox");
        Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(16);
        // This keeps only each group's main-product (C) entries, so a group whose definition has
        // no C entry never produces an error.
        QFilter groupFilter = new QFilter("id", "in", groupIdList);
        groupFilter.and("entryentity.producttype", "=", "C");
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doGroup"), "cad_productintogroup", "id as groupId,entryentity.material.number as matNumber", groupFilter.toArray(), null);
        for (Row row : dataSet) {
            String groupId = row.getString("groupId");
            List<String> matList = groupToMatList.get(groupId);
            // Entries are keyed by group id. If a group defines several main-product materials,
            // the last row read overwrites the earlier ones.
            if (!CollectionUtils.isEmpty(matList)) {
                String matNumber = StringUtils.join(matList, ",");
                errorMap.put(groupId, String.format(classTip, matNumber, row.getString("matNumber")));
            }
        }
        dataSet.close();

        // This removes every group that has main-product inbound under the same org, period,
        // status and manufacturing-org filter used for the joint and by-product rows.
        QFilter mainFilter = new QFilter("producttype", "=", "C");
        QFilter groupIdFilter = new QFilter("entryentity.costobject.productgroup.id", "in", groupIdList);
        String selectFields = "entryentity.costobject.productgroup.id as groupId";
        DataSet mainDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cad_factnedoutputbill", selectFields, new QFilter[]{filter, mainFilter, groupIdFilter}, null);
        for (Row row : mainDataSet) {
            String groupId = row.getString("groupId");
            // Example: group 123 holds "副产品:M2" and main M1. Without any C inbound for 123, its
            // message survives and is returned.
            errorMap.remove(groupId);
        }
        mainDataSet.close();
        return errorMap;
    }

    /**
     * 有工单的联副产品按工单和产品组校验主产品是否完工入库
     */
    private Map<String, String> dealROCheck(Map<String, Set<String>> orderNoToMatList, QFilter filter, List<Long> groupIdList, List<String> mftOrderNoList) {
        Map<String, String> errorMap = Maps.newHashMapWithExpectedSize(16);
        String tip = ResManager.loadKDString("当期存在工单:%1$s 存在完工入库的%2$s ,没有完工入库的主产品，会导致产品入库成本计算错误。",
                "SideInButMainProdutNotInCheckAction_8", "macc-aca-algox");

        // Every order-and-group key first becomes an error; the query below then clears those that
        // are satisfied.
        for (Map.Entry<String, Set<String>> orderNoToMatListEntry : orderNoToMatList.entrySet()) {
            String key = orderNoToMatListEntry.getKey();
            Set<String> matNumberList = orderNoToMatList.get(key);
            // The key was built as order + "_" + group, so part 0 is the order number and part 1
            // is the group id text.
            String mftOrderNo = StringUtils.split(key, "_")[0];
            String groupId = StringUtils.split(key, "_")[1];
            String matNumber = StringUtils.join(matNumberList, ",");
            String error = String.format(tip, mftOrderNo, matNumber);
            // The error map key joins order and group with no separator, for example "MO001" and
            // "123" give "MO001123". The same form is rebuilt when removing.
            errorMap.put(mftOrderNo.concat(String.valueOf(groupId)), error);
        }

        // An empty map skips the database query altogether.
        if (errorMap.size() > 0) {
            // The order and group IN filters only narrow the query. The exact order-and-group
            // pairing is enforced by the removal key.
            QFilter mftOrderNoFilter = new QFilter("entryentity.costobject.srcbillnumber", "in", mftOrderNoList);

            QFilter mainFilter = new QFilter("producttype", "=", "C");
            QFilter groupIdFilter = new QFilter("entryentity.costobject.productgroup.id", "in", groupIdList);

            String selectFields = "entryentity.costobject.srcbillnumber as mftOrderNo,"
                    + "entryentity.costobject.producttype as productType,"
                    + "entryentity.costobject.productgroup.id as groupId";
            DataSet mainDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cad_factnedoutputbill", selectFields, new QFilter[]{filter, mftOrderNoFilter, mainFilter,
                    groupIdFilter
            }, null);

            for (Row row : mainDataSet) {
                Long groupId = row.getLong("groupId");
                String mftOrderNo = row.getString("mftOrderNo");
                // A main-product row clears only the error whose order and group both match. Any
                // other combination removes nothing.
                errorMap.remove(mftOrderNo.concat(String.valueOf(groupId)));
            }
            mainDataSet.close();
        }
        return errorMap;
    }
}
