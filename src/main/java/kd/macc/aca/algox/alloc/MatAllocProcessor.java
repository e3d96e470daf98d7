/*
 * Supplies the material allocation documents for AllocProcessor's job. getAllocDataSet reads the
 * requested aca_matalloc documents by id. When allocation dimensions are given, it left-joins each
 * document's matcollect entry in aca_matusecollect, so every dimension appears as an extra column
 * named after it. getMatUseFileds turns one dimension into a select fragment using the metadata of
 * aca_matusecollect.
 */
package kd.macc.aca.algox.alloc;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.function.AllocFunction;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;

/**
 * 物料分配算法处理器
 */
public class MatAllocProcessor extends AllocProcessor {

    private static final Log logger = LogFactory.getLog(MatAllocProcessor.class);

    /**
     * 获取物料核算单据
     */
    @Override
    protected DataSet getAllocDataSet(Set<Long> allocDataIds, Set<String> allocDims) {
        QFilter filter = new QFilter("id", "in", allocDataIds);
        DataSet processingAllocDataSet = QueryServiceHelper.queryDataSet("kd.macc.aca.algox.alloc.MatAllocProcessor.getAllocDataSet",
                "aca_matalloc",
                "id,org,costaccount,costcenter,period,material,useqty,currency.amtprecision,material.baseunit.precision precision,bizdate,matversion,auxpty,useamount,currency.priceprecision priceprecision,allocdim,manuorg,billno,isreturnitem,product,productnum,material.number materialNo,productgroup,matcollect",
                new QFilter[] { filter }, null);

        // 分配标准为非默认维度时，需要关联出相对应的用料汇总数据维度
        if (!allocDims.isEmpty()) {
            // 领用汇总
            DataSet ds = processingAllocDataSet.copy().select("matcollect");
            // The copy lets the matcollect ids be read without consuming the dataset that is
            // joined below.
            Set<Long> matcollect = ActCalcHelper.getLongIdSetFromDs(ds, "matcollect", false);

            StringBuilder selectFields = new StringBuilder("entryentity.id matcollectid");
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_matusecollect");
            for (String dim : allocDims) {
                String fieldName = dim;
                // The lot dimension is read from the lotcoderule field but still aliased as lot,
                // so the joined column keeps the dimension's name.
                if ("lot".equals(fieldName)) {
                    fieldName = "lotcoderule";
                }
                selectFields.append(getMatUseFileds(entityType, fieldName, dim));
            }
            QFilter matUseFilter = new QFilter("entryentity.id", "in", matcollect);
            DataSet matUseDs = QueryServiceHelper.queryDataSet("getAllocDataMatUse", "aca_matusecollect",
                    selectFields.toString(), new QFilter[] { matUseFilter }, null);

            // The select keeps all original columns and adds each dimension by its alias.
            // Documents with no matching entry keep null in those columns because the join is a
            // left join.
            processingAllocDataSet = processingAllocDataSet.leftJoin(matUseDs).on("matcollect", "matcollectid")
                    .select(processingAllocDataSet.getRowMeta().getFieldNames(), allocDims.toArray(new String[0]))
                    .finish();
        }
        return processingAllocDataSet;
    }

    @Override
    public void setAllocFunction(AllocFunction allocFunction) {
        super.setAllocFunction(allocFunction);
    }

    /**
     * 获取领用汇总单据的分配字段
     */
    private static String getMatUseFileds(MainEntityType entityType, String fieldName, String alias) {
        IDataEntityProperty property = entityType.findProperty(fieldName);
        // An unknown field contributes only a blank, so no column is selected for that dimension.
        if (property == null) {
            return " ";
        }

        IDataEntityType parentProp = property.getParent();
        boolean isEntryProp = parentProp instanceof EntryType;
        StringBuilder exFileds = new StringBuilder();

        exFileds.append(",");

        // Fields on an entry need the entry name as a prefix. For example, a field lotcoderule on
        // an entry named entryentity with alias lot gives ",entryentity.lotcoderule as lot", while
        // a header field gives ",lotcoderule as lot".
        if (isEntryProp) {
            exFileds.append(parentProp.getName());
            exFileds.append('.');
        }

        exFileds.append(property.getName());

        exFileds.append(" as ");
        exFileds.append(alias);

        return exFileds.toString();
    }

}
