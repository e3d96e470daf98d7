/*
 * Imports shared-material usage into aca_matalloc allocation bills and allocates those bills to
 * cost objects. In doAlloc, each bill is loaded into a per-bill item map, and the bill's cost
 * driver number selects a query that yields standard values per cost object. The rows are
 * flattened into string-keyed value maps, grouped per "costcenter@driver" key, and passed in an
 * AllocDataParameter to MatAllocProcessor. toAlloc walks cost accounts and reads audited
 * aca_matusecollect lines that have not been imported yet, in batches. It builds and saves one
 * priced aca_matalloc per line, then calls coAlloc, which re-enters doAlloc for bills that matched
 * an allocation standard. One AllocReport is threaded through both paths, and only the method that
 * created it saves it.
 */
package kd.macc.aca.algox.alloc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.util.Pair;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.function.MatAllocFunction;
import kd.macc.aca.algox.alloc.input.AllocDataParameter;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.algox.utils.AcaAlgoxElementHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.FormulaUtil;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.aca.algox.utils.ProgressHelper;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * All members are static and the class holds no mutable fields, so calls share data only through
 * the maps, sets and AllocReport objects passed between methods.
 */
public class AcaMatAllocHelper {
  private static final Log logger = LogFactory.getLog(AcaMatAllocHelper.class);
  private static final String COSTCENTER = "COSTCENTER";
  private static final String COSTOBJECT = "COSTOBJECT";
  private static final String MATERIALGROUP = "MATERIALGROUP";
  private static final String OPERATOR = "+-*/()";
  /**
   * Cost type that importAllocData writes into the account map when a cost account's own costtype
   * is 0, so toAlloc never sees a null cost type for accounts loaded this way.
   */
  private static final Long ACA_COST_TYPE_ID = Long.valueOf(957770985921275904L);
  /**
   * Driver id that isMatQuota looks for among the drivers referenced by a complex driver's
   * expanded formula; a match makes wrapParam recompute and merge standard values for every bill
   * sharing a "costcenter@driver" key instead of reusing the first result.
   */
  private static final Long MAT_QUOTA_Id = Long.valueOf(1554353182669544448L);
  /**
   * Select list over aca_matusecollect header and entry fields with the aliases that setBillData,
   * setAllocDetail and getStringPairMap read; toAlloc starts its own select from an identical
   * literal and appends extension fields after it.
   */
  public static final String fields =
      "id, billno,bookdate as bizdate, org, manuorg, costcenter, biztype,srcbiztype,appnum,sourcebillid,srcbilltype,entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, entryentity.material.baseunit As baseunit, entryentity.material.isenablematerialversion AS isusematver, entryentity.material.isuseauxpty AS isuseauxpty, entryentity.material.group As materialgroup, entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.productnum AS productnum,entryentity.subproductnum AS subproductnum,entryentity.lotcoderule AS lotcoderule,entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,entryentity.project AS project,entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location,entryentity.costobject AS costobject, entryentity.costobject.material.id AS promaterial,entryentity.unit AS unit,entryentity.productgroup AS productgroup,entryentity.sourcebillentryid AS sourcebillentryid,entryentity.isrework AS isrework,entryentity.product AS product";

  /**
   * Marks as failed each requested bill that the query does not return, by putting "error" into
   * the result's reason map. The query only returns headers that have an entry row with id above
   * 1, so a bill without allocation detail rows is reported as an error. computeIfAbsent keeps any
   * reason the processor already stored for that id.
   */
  private static void validateAllocResultStatus(Set<Long> allocIds, AllocResult allocResult) {
    QFilter filter = new QFilter("id", "in", allocIds);
    // Filtering on the entry id joins the entry table, so a bill with no detail rows contributes
    // no row and is treated as not allocated.
    filter.and(new QFilter("entryentity.id", ">", Long.valueOf(1L)));
    DynamicObjectCollection entrys =
        QueryServiceHelper.query("aca_matalloc", "id", new QFilter[] {filter});
    Map<String, String> map = allocResult.getReasonMap();
    // The processor may leave the reason map null; creating one here means the result always
    // carries a map after this method.
    if (map == null) {
      map = new HashMap<>();
    }
    for (Long id : allocIds) {
      boolean result = false;
      // Linear scan of the returned headers for each requested id, so the cost grows with
      // requested ids times returned rows.
      if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(entrys)) {
        for (DynamicObject entry : entrys) {
          if (id.equals(Long.valueOf(entry.getLong("id")))) {
            result = true;
            break;
          }
        }
      }
      if (!result) {
        String finalId = "error";
        map.computeIfAbsent(id.toString(), s -> finalId);
      }
    }
    allocResult.setReasonMap(map);
  }

  /**
   * Batch allocation entry point. When report is null, a report with zero org, account, period and
   * currency is created here; because its org is empty, getCollData fills those four values from
   * the first bill row. Only this self-created report is saved and its id linked to the result. A
   * caller-supplied report, as coAlloc passes, is left for the caller to save.
   */
  public static AllocResult doAlloc(Set<Long> allocIds, String allocStatus, AllocReport report) {
    logger.info("材料耗用分配-批量分配，可自定义分配状态：{}", allocIds.toString());
    boolean needSave = false;
    if (report == null) {
      needSave = true;
      report = AllocReportHelper.initReport(Long.valueOf(0L), Long.valueOf(0L), Long.valueOf(0L),
          Long.valueOf(0L), "8", "aca");
    }
    // Parameter building runs before the try block, so an exception here reaches the caller
    // without being written into the report by the finally block.
    AllocDataParameter param = wrapParam(allocIds, report);
    // A non-empty status replaces the one AllocDataParameter starts with; coAlloc passes "2".
    if (!StringUtils.isEmpty(allocStatus)) {
      param.setAllocStatus(allocStatus);
    }
    AllocResult allocResult = null;
    String errorMsg = null;
    try {
      MatAllocProcessor allocProcessor = new MatAllocProcessor();
      allocProcessor.setAllocFunction(new MatAllocFunction());
      allocResult = allocProcessor.allocate(param, report);
      // Post-check that adds "error" reasons for bills that ended up without detail rows.
      validateAllocResultStatus(allocIds, allocResult);
      return allocResult;
    } catch (Exception ex) {
      errorMsg = ex.getMessage();
      throw ex;
    } finally {
      if (report != null) {
        if (!StringUtils.isEmpty(errorMsg)) {
          AllocReportHelper.addCheckDatail(report, null, 0L, errorMsg);
        }
        // On failure allocResult stays null, so a self-created report receives the error detail
        // but is never saved.
        if (needSave && allocResult != null) {
          AllocReportHelper.saveReport(report);
          allocResult.getReportIds().add(Long.valueOf(report.getReportId()));
          // Any report status other than "1" flags the result as containing errors.
          allocResult.setReportContainError(!"1".equals(report.getStatus()));
        }
      }
    }
  }

  /**
   * Uses a self-created report that is saved after a successful allocation.
   */
  public static AllocResult doAlloc(Set<Long> allocIds, String allocStatus) {
    return doAlloc(allocIds, allocStatus, null);
  }

  /**
   * Keeps the processor's default allocation status and uses a self-created report.
   */
  public static AllocResult doAlloc(Set<Long> allocIds) {
    return doAlloc(allocIds, null);
  }

  public static AllocResult doAlloc(DynamicObject alloc) {
    return doAlloc(alloc, null);
  }

  /**
   * Real-time allocation of one already loaded bill. It differs from the batch overload in three
   * ways: parameters come from the DynamicObject instead of a query, parameter building is inside
   * the try, so its failures are recorded in the report, and no post-check of detail rows runs.
   * Report handling in the finally block is the same as in the batch path.
   */
  public static AllocResult doAlloc(DynamicObject alloc, AllocReport report) {
    logger.info("材料耗用分配-单个实时分配：{}", alloc.getString("id"));
    boolean needSave = false;
    if (report == null) {
      needSave = true;
      report = AllocReportHelper.initReport(Long.valueOf(0L), Long.valueOf(0L), Long.valueOf(0L),
          Long.valueOf(0L), "8", "aca");
    }
    AllocResult allocResult = null;
    String errorMsg = null;
    try {
      // Building inside the try means a missing reference on the bill (for example a null
      // costcenter) is recorded in the report before it is rethrown.
      AllocDataParameter param = wrapParam(alloc, report);
      MatAllocProcessor allocProcessor = new MatAllocProcessor();
      allocProcessor.setAllocFunction(new MatAllocFunction());
      allocResult = allocProcessor.allocate(param, report);
      return allocResult;
    } catch (Exception ex) {
      errorMsg = ex.getMessage();
      throw ex;
    } finally {
      if (report != null) {
        if (!StringUtils.isEmpty(errorMsg)) {
          AllocReportHelper.addCheckDatail(report, null, 0L, errorMsg);
        }
        if (needSave && allocResult != null) {
          AllocReportHelper.saveReport(report);
          allocResult.getReportIds().add(Long.valueOf(report.getReportId()));
          allocResult.setReportContainError(!"1".equals(report.getStatus()));
        }
      }
    }
  }

  /**
   * getCollData fills allocMap and productGroups as side effects and returns the bill-to-driver
   * map plus the material sub-element map. For an empty id set it returns null, leaving both maps
   * null and allocMap empty. Product groups are collected across all bills and queried once.
   */
  private static AllocDataParameter wrapParam(Set<Long> allocIds, AllocReport report) {
    Map<Long, Map<String, Object>> allocMap = new HashMap<>();
    Map<Long, Map<Long, Set<String>>> collDataMap = null;
    Map<String, String> matIdToPiarMap = null;
    Set<Long> productGroups = new HashSet<>(16);
    Tuple<Map<Long, Map<Long, Set<String>>>, Map<String, String>> collDataTuple =
        getCollData(allocIds, allocMap, productGroups, report);
    Map<Long, Set<String>> otherPgMap = new HashMap<>(16);
    // Skips the product group query when no bill has a product group; the parameter then receives
    // an empty map.
    if (!CadEmptyUtils.isEmpty(productGroups)) {
      otherPgMap = queryProductGroupDs(productGroups);
    }
    if (collDataTuple != null) {
      collDataMap = collDataTuple.item1;
      matIdToPiarMap = collDataTuple.item2;
    }
    return wrapParam(allocMap, collDataMap, matIdToPiarMap, otherPgMap, null);
  }

  /**
   * Maps each requested product group of grouptype "3" to its "material@auxpty" keys. For example,
   * entry rows (pg 5, material 10, auxpty 0) and (pg 5, material 11, auxpty 7) give {5: {"10@0",
   * "11@7"}}. Groups of other types, or with no entries, are absent from the result.
   */
  private static Map<Long, Set<String>> queryProductGroupDs(Set<Long> productGroups) {
    Map<Long, Set<String>> otherPgMap = new HashMap<>(16);
    QFilter idQFilter = new QFilter("id", "in", productGroups);
    QFilter groupType = new QFilter("grouptype", "=", "3");
    DataSet otherPgDs = QueryServiceHelper.queryDataSet("AcaMatAllocHelper", "cad_productintogroup",
        "id productgroup,entryentity.material material,entryentity.auxpty auxpty",
        new QFilter[] {idQFilter, groupType}, "id desc");
    if (otherPgDs != null && !otherPgDs.isEmpty()) {
      for (Row row : otherPgDs) {
        Long productgroup = row.getLong("productgroup");
        Long material = row.getLong("material");
        Long auxpty = row.getLong("auxpty");
        String key = String.format("%s@%s", material, auxpty);
        otherPgMap.computeIfAbsent(productgroup, val -> new HashSet<>()).add(key);
      }
    }
    return otherPgMap;
  }

  /**
   * Builds the same parameter from one loaded bill instead of a query. org, costcenter,
   * costdriver, material and costaccount are dereferenced without null checks, so the bill must
   * carry them; period and productgroup are optional. The driver map for the bill starts with an
   * empty set, matching what getCollData produces for batch bills.
   */
  private static AllocDataParameter wrapParam(DynamicObject alloc, AllocReport report) {
    Map<Long, Map<String, Object>> allocMap = new HashMap<>();
    Map<String, Object> itemMap =
        allocMap.computeIfAbsent(Long.valueOf(alloc.getLong("id")), s -> new HashMap<>());
    DynamicObject org = alloc.getDynamicObject("org");
    Long ccId = Long.valueOf(alloc.getDynamicObject("costcenter").getLong("id"));
    DynamicObject costdriver = alloc.getDynamicObject("costdriver");
    itemMap.put("id", Long.valueOf(alloc.getLong("id")));
    itemMap.put("org", org.getLong("id"));
    itemMap.put("costcenter", ccId);
    DynamicObject period = alloc.getDynamicObject("period");
    // Without a period, begindate, enddate and periodId are left out of the item map; paths that
    // read periodId, such as the SO cost object range or complex drivers, need it.
    if (period != null) {
      itemMap.put("begindate", alloc.getDynamicObject("period").getDate("begindate"));
      itemMap.put("enddate", alloc.getDynamicObject("period").getDate("enddate"));
      itemMap.put("periodId", Long.valueOf(period.getLong("id")));
    }
    itemMap.put("stdnumber", costdriver.getString("number"));
    itemMap.put("costdriver", Long.valueOf(costdriver.getLong("id")));
    itemMap.put("allocdim", alloc.getString("allocdim"));
    Long materialId = Long.valueOf(alloc.getDynamicObject("material").getLong("id"));
    itemMap.put("material", materialId);
    itemMap.put("costaccount", alloc.getDynamicObject("costaccount").getPkValue());
    // A report whose org is still empty takes its context from this bill; a period-less bill
    // leaves period 0 in the report.
    if (report != null && CadEmptyUtils.isEmpty(Long.valueOf(report.getOrgId()))) {
      report.setOrgId(org.getLong("id"));
      report.setCostaccountId(alloc.getDynamicObject("costaccount").getLong("id"));
      report.setPeriodId((period == null) ? 0L : period.getLong("id"));
      report.setCurrencyId(CurrencyHelper.getCurrency(report.getCostaccountId()));
    }
    Map<Long, Set<String>> otherPgMap = new HashMap<>(16);
    DynamicObject productGroup = alloc.getDynamicObject("productgroup");
    if (!CadEmptyUtils.isEmpty(productGroup)) {
      long productGroupId = productGroup.getLong("id");
      itemMap.put("productgroup", Long.valueOf(productGroupId));
      otherPgMap = queryProductGroupDs(Sets.newHashSet(new Long[] {Long.valueOf(productGroupId)}));
    }
    // Per bill, an entry mapping the driver id to an empty set, in the same shape getCollData
    // builds.
    Map<Long, Map<Long, Set<String>>> collDataMap = new HashMap<>(16);
    Map<Long, Set<String>> driverMap = collDataMap.computeIfAbsent(
        Long.valueOf(alloc.getLong("id")), s -> new HashMap<>(16));
    driverMap.computeIfAbsent(Long.valueOf(costdriver.getLong("id")), s -> new HashSet<>(16));
    // A single (material, version, auxpty, manuorg) tuple stamped with the current time is sent to
    // the sub-element service. Empty references become 0 through getDynPkVal.
    HashMap<Long, Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>>> orgIdToMatInformationMap =
        new HashMap<>(16);
    orgIdToMatInformationMap
        .computeIfAbsent(Long.valueOf(org.getLong("id")), value -> new HashSet<>(16))
        .add(new Tuple(new FourTuple(materialId, Long.valueOf(getDynPkVal(alloc, "matversion")),
            Long.valueOf(getDynPkVal(alloc, "auxpty")), Long.valueOf(getDynPkVal(alloc, "manuorg"))),
            new Date()));
    Map<String, String> matIdToPairMap = getAcaSubElementByOrg(orgIdToMatInformationMap);
    // Only this path passes page parameters; the batch path passes null and the final wrapParam
    // skips the copy.
    Map<String, Object> pageParamMap = new HashMap<>(16);
    pageParamMap.put("allocdim", alloc.getString("allocdim"));
    return wrapParam(allocMap, collDataMap, matIdToPairMap, otherPgMap, pageParamMap);
  }

  /**
   * Returns 0 instead of failing when the referenced object is absent, so optional references such
   * as matversion or auxpty still form a complete tuple.
   */
  private static long getDynPkVal(DynamicObject dyn, String key) {
    DynamicObject sDyn = dyn.getDynamicObject(key);
    if (sDyn == null) {
      return 0L;
    }
    return sDyn.getLong("id");
  }

  /**
   * Splits comma-joined dimension lists into one set of names. For example, {"project,lot",
   * "lot,"} yields {"project", "lot"}: the trailing comma produces no element, and empty pieces
   * are skipped.
   */
  private static Set<String> getAllocDims(Set<String> allocDimStrs) {
    Set<String> allocDims = Sets.newHashSetWithExpectedSize(10);
    for (String allocDimStr : allocDimStrs) {
      String[] allocDimArr = allocDimStr.split(",");
      for (String dim : allocDimArr) {
        if (!StringUtils.isEmpty(dim)) {
          allocDims.add(dim);
        }
      }
    }
    return allocDims;
  }

  /**
   * Core parameter builder. The first pass collects driver ids and dimension strings, then loads
   * cost types of enabled, audited aca drivers with a non-zero cost type. The second pass computes
   * standard values once per "costcenter@driver" key (mat-quota drivers excepted) and turns each
   * cost object row into a key string built by getRowStringKey mapped to its value. Bills without
   * a driver are skipped in both passes and get no costtype entry.
   */
  private static AllocDataParameter wrapParam(Map<Long, Map<String, Object>> allocMap,
      Map<Long, Map<Long, Set<String>>> collDataMap, Map<String, String> matIdToPiarMap,
      Map<Long, Set<String>> otherPgMap, Map<String, Object> pageParamMap) {
    AllocDataParameter param = new AllocDataParameter();
    param.setCollDataMap(collDataMap);
    param.setMatIdToPairMap(matIdToPiarMap);
    // Loaded lazily with the org, account and period of the first bill that meets an SO cost
    // object, then reused for every later bill in this call.
    Set<Long> currentCalcCostobjectRange = null;
    Map<Long, Long> driverCostTypeMap = new HashMap<>();
    Set<Long> costDriverIds = new HashSet<>(16);
    Set<String> allocDimStrs = new HashSet<>(10);
    for (Map.Entry<Long, Map<String, Object>> allocEntry : allocMap.entrySet()) {
      Map<String, Object> itemMap = allocEntry.getValue();
      Long costDriverId = (Long) itemMap.get("costdriver");
      if (AcaAlgoxEmptyOrZeroUtils.isEmpty(costDriverId)) {
        continue;
      }
      costDriverIds.add(costDriverId);
      String allocDim = (String) itemMap.get("allocdim");
      if (!StringUtils.isEmpty(allocDim)) {
        allocDimStrs.add(allocDim);
      }
    }
    Set<String> allocDims = getAllocDims(allocDimStrs);
    if (!costDriverIds.isEmpty()) {
      QFilter qFilter = new QFilter("enable", "=", "1");
      qFilter.and("status", "=", "C");
      qFilter.and("appnum", "=", "aca");
      qFilter.and("id", "in", costDriverIds);
      // Drivers with cost type 0 or not enabled and audited are left out, so driverCostTypeMap.get
      // returns null for them and the bill's costtype entry becomes null.
      qFilter.and("costtype", "!=", Long.valueOf(0L));
      DynamicObjectCollection costDrivers =
          QueryServiceHelper.query("cad_costdriver", "id,costtype", new QFilter[] {qFilter});
      if (costDrivers != null) {
        for (DynamicObject costDriver : costDrivers) {
          long id = costDriver.getLong("id");
          long costType = costDriver.getLong("costtype");
          driverCostTypeMap.put(Long.valueOf(id), Long.valueOf(costType));
        }
      }
    }
    Map<String, Map<String, BigDecimal>> allocstdValueDataSets = new HashMap<>(16);
    for (Map.Entry<Long, Map<String, Object>> entry : allocMap.entrySet()) {
      Map<String, Object> itemMap = entry.getValue();
      Long costDriverId = (Long) itemMap.get("costdriver");
      Long costcenterId = (Long) itemMap.get("costcenter");
      // For example, cost center 100 and driver 7 give the key "100@7"; bills sharing both share
      // one value map.
      String costDriverkey = String.format("%s@%s", new Object[] {costcenterId, costDriverId});
      String stdNumber = String.valueOf(itemMap.get("stdnumber"));
      if (StringUtils.isEmpty(stdNumber) || AcaAlgoxEmptyOrZeroUtils.isEmpty(costDriverId)) {
        continue;
      }
      Long costType = driverCostTypeMap.get(costDriverId);
      itemMap.put("costtype", costType);
      // A key that was already computed is reused unless its driver is a mat-quota driver.
      // Short-circuit evaluation means isMatQuota queries the driver only for repeated keys.
      if (allocstdValueDataSets.containsKey(costDriverkey) && !isMatQuota(costDriverId)) {
        continue;
      }
      // True when a complex driver's formula references a MATERIALGROUP-class driver. The value
      // rows then carry a materialgroup column, which becomes part of the row key.
      boolean isMaterialGroup = isMaterialGroupCostDriver(costDriverId);
      // isComplex is false here; the complex-formula path calls getCostCenterValues with true
      // through getCostDriverValue.
      DataSet costCenterValues = getCostCenterValues(stdNumber, itemMap, isMaterialGroup, false);
      // A null result is stored under the key so that later bills with the same key skip the
      // query; the parameter then holds a null value map for that key.
      if (costCenterValues == null) {
        allocstdValueDataSets.put(costDriverkey, null);
        continue;
      }
      Map<Long, Map<Long, BigDecimal>> costObjectValueMaps = new HashMap<>(16);
      Map<Long, Long> materialGroupMap = new HashMap<>(16);
      List<String> fieldNames =
          Arrays.asList(costCenterValues.getRowMeta().getFieldNames());
      // Zero values are dropped. Each cost object keeps a submaterial-to-value map, with
      // submaterial 0 when the result has no submaterial column. A repeated (costobject,
      // submaterial) pair keeps the last row's value, and the material group kept is that of the
      // last row for the cost object.
      for (Row row : costCenterValues) {
        Long costobjectId = row.getLong("costobject");
        BigDecimal value = row.getBigDecimal("value");
        if (value.compareTo(BigDecimal.ZERO) == 0) {
          continue;
        }
        Long subMaterialId = Long.valueOf(0L);
        if (fieldNames.contains("submaterial")) {
          subMaterialId = row.getLong("submaterial");
        }
        Map<Long, BigDecimal> subMaterialValueMap =
            (costObjectValueMaps.get(costobjectId) == null) ? new HashMap<>(2)
                : costObjectValueMaps.get(costobjectId);
        subMaterialValueMap.put(subMaterialId, value);
        costObjectValueMaps.put(costobjectId, subMaterialValueMap);
        materialGroupMap.put(costobjectId,
            isMaterialGroup ? Long.valueOf(row.getLong("materialgroup")) : Long.valueOf(0L));
      }
      // Cost object attributes form the key prefix; every allocation dimension is added as a
      // column, with "project" read from projectnumber. With dims {project, lot}, for example, the
      // select ends "...,auxpty,projectnumber project,lot", in set iteration order.
      QFilter costObjFilter = new QFilter("id", "in", costObjectValueMaps.keySet());
      StringBuilder selectFields = new StringBuilder(
          "id costobject,material,biztype,isrework,producenum,auxpty");
      for (String dim : allocDims) {
        if ("project".equals(dim)) {
          selectFields.append(",projectnumber project");
          continue;
        }
        selectFields.append(",").append(dim);
      }
      DataSet costObjectResult = QueryServiceHelper.queryDataSet("AcaMatAllocHelper-costobject",
          "cad_costobject", selectFields.toString(), costObjFilter.toArray(), null);
      // Mat-quota drivers merge into the map already stored for the key; other keys start a new
      // map.
      Map<String, BigDecimal> costCenterValueMaps =
          (allocstdValueDataSets.get(costDriverkey) == null) ? Maps.newHashMapWithExpectedSize(16)
              : allocstdValueDataSets.get(costDriverkey);
      for (Row row : costObjectResult) {
        Long costobjectId = row.getLong("costobject");
        // Sales-order cost objects are kept only when they are in the current calculation range;
        // other business types are not checked.
        if ("SO".equals(row.getString("biztype"))) {
          if (currentCalcCostobjectRange == null) {
            Long orgId = Long.valueOf(itemMap.get("org").toString());
            Long costaccountId = Long.valueOf(itemMap.get("costaccount").toString());
            Long periodId = Long.valueOf(itemMap.get("periodId").toString());
            currentCalcCostobjectRange =
                AcaCalcRangeHelper.getCalcCurPeriodCostobjectRange(orgId, costaccountId, periodId,
                    null);
          }
          if (!currentCalcCostobjectRange.contains(costobjectId)) {
            continue;
          }
        }
        Map<Long, BigDecimal> subMaterialValueMap = costObjectValueMaps.get(costobjectId);
        if (CadEmptyUtils.isEmpty(subMaterialValueMap)) {
          continue;
        }
        // Non-material-group drivers store 0 in materialGroupMap, so their keys end in
        // "&&materialgroup=0".
        String materialGroup = String.format("&&materialgroup=%s",
            new Object[] {materialGroupMap.get(costobjectId)});
        for (Map.Entry<Long, BigDecimal> materialValue : subMaterialValueMap.entrySet()) {
          String subMaterial =
              String.format("&&submaterial=%s", new Object[] {materialValue.getKey()});
          // One key per submaterial. For example, cost object 55 with material 9, auxpty 0, no
          // dims, a non-group driver and submaterial 0 gives
          // "costobject=55&&material=9&&...&&auxpty=0&&materialgroup=0&&submaterial=0".
          String key = getRowStringKey(row, costObjectResult.getRowMeta(), materialGroup,
              subMaterial);
          costCenterValueMaps.put(key, materialValue.getValue());
        }
      }
      allocstdValueDataSets.put(costDriverkey, costCenterValueMaps);
    }
    // The rework flag is read from the database each time a parameter is built.
    param.setReworkAllocSelf(getIsReworkAllocSelf());
    param.setProductGroupMatSet(otherPgMap);
    param.setAllocStdValueColls(allocstdValueDataSets);
    param.setProcessingAllocEntity("aca_matalloc");
    param.setAllocDims(allocDims);
    if (!CadEmptyUtils.isEmpty(pageParamMap))
      param.getPageParamMap().putAll(pageParamMap);
    Object userId = RequestContext.get().getCurrUserId();
    // When the request context has no user, allocor is set to 1.
    param.setAllocor((userId == null) ? 1L : Long.parseLong(String.valueOf(userId)));
    return param;
  }

  /**
   * Joins each column as "name=value" with "&&" in row meta order, then appends the two suffixes
   * unchanged, since they already begin with "&&". A null column value is printed as "null", so
   * keys stay positional.
   */
  private static String getRowStringKey(Row row, RowMeta rowmeta, String appd,
      String subMaterial) {
    StringBuilder sb = new StringBuilder();
    for (String fieldName : rowmeta.getFieldNames()) {
      if (sb.length() > 0)
        sb.append("&&");
      sb.append(String.format("%s=%s", new Object[] {fieldName, row.getString(fieldName)}));
    }
    if (!StringUtils.isEmpty(appd))
      sb.append(appd);
    if (!StringUtils.isEmpty(subMaterial))
      sb.append(subMaterial);
    return sb.toString();
  }

  /**
   * Reads the inventory parameter aca_reworkacself. A stored "0" gives false and any other stored
   * value gives true. With no row, the cad background parameter of the same key decides,
   * defaulting to "1", which gives true. The try/finally closes the DataSet on every exit and
   * attaches a close failure as suppressed when the read already threw.
   */
  public static boolean getIsReworkAllocSelf() {
    String fkey = "aca_reworkacself";
    String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FKEY = '" + fkey + "'";
    DataSet batSizeData = DB.queryDataSet("getparam", new DBRoute("scm"), strSql);
    Throwable primaryError = null;
    try {
      if (batSizeData.hasNext()) {
        Row row = (Row) batSizeData.next();

        String value = row.get("FVALUE").toString();
        if ("0".equals(value)) {
          return false;
        }
        return true;
      }
    } catch (Throwable error) {
      primaryError = error;
      throw error;
    } finally {
      if (batSizeData != null) {
        if (primaryError != null)
          try {
            batSizeData.close();
          } catch (Throwable closeError) {
            primaryError.addSuppressed(closeError);
          }
        else {
          batSizeData.close();
        }
      }
    }
    return "1".equals(CadBgParamUtils.getCadBgParamForString(fkey, "1"));
  }

  /**
   * Expands a complex driver's formula, including nested drivers, through FormulaUtil and reports
   * whether MAT_QUOTA_Id is among the referenced driver ids. Simple drivers and blank expanded
   * formulas give false. queryOne must find the driver, because its result is dereferenced
   * directly.
   */
  private static boolean isMatQuota(Long costDriverId) {
    QFilter idFilter = new QFilter("id", "=", costDriverId);
    DynamicObject costDriver = QueryServiceHelper.queryOne("cad_costdriver",
        "id,iscomplexcd,formula,number,name", idFilter.toArray());
    if (costDriver.getBoolean("iscomplexcd")) {
      String formulaStr = costDriver.getString("formula");
      String completeFormula = FormulaUtil.getCompleteFormula(formulaStr,
          costDriver.getString("number"), costDriver.getString("name"), costDriverId);
      if (StringUtils.isNotBlank(completeFormula)) {
        List<Long> costDriverIds = FormulaUtil.getCostDriverIds(completeFormula);
        return costDriverIds.contains(MAT_QUOTA_Id);
      }
    }
    return false;
  }

  /**
   * True when a complex driver's raw formula names at least one driver whose allocclass is
   * MATERIALGROUP. The formula is not expanded here, so only drivers named directly in it are
   * checked.
   */
  private static boolean isMaterialGroupCostDriver(Long costDriverId) {
    QFilter idFilter = new QFilter("id", "=", costDriverId);
    DynamicObject costDriver = QueryServiceHelper.queryOne("cad_costdriver",
        "id,iscomplexcd,formula", idFilter.toArray());
    if (costDriver.getBoolean("iscomplexcd")) {
      String formulaStr = costDriver.getString("formula");
      if (StringUtils.isNotBlank(formulaStr)) {
        List<Long> costDriverIds = FormulaUtil.getCostDriverIds(formulaStr);

        QFilter qFilter = new QFilter("id", "in", costDriverIds);
        qFilter.and("allocclass", "=", "MATERIALGROUP");
        return QueryServiceHelper.exists("cad_costdriver", qFilter.toArray());
      }
    }
    return false;
  }

  /**
   * Dispatches on the driver number to the query that produces the driver's values; any number not
   * listed goes to the user-defined driver path. Every branch yields a DataSet with costobject and
   * value columns, or null, which wrapParam stores as a null value map. The resource-based cases
   * return null when no resource of the listed types exists.
   */
  private static DataSet getCostCenterValues(String stdNumber, Map<String, Object> itemMap,
      boolean isMaterialGroup, boolean isComplex) {
    DataSet costCenterValues = null;
    switch (stdNumber) {
      case "CD_ACA000001_sys":
        // The boolean selects cost objects by their isoutsource flag: false here, true for
        // CD_ACA000007_sys.
        costCenterValues = getCompeteBillDataBy(itemMap, false);
        break;
      case "CD_ACA000007_sys":
        costCenterValues = getCompeteBillDataBy(itemMap, true);
        break;
      case "CD_ACA000002_sys":
        // "qty" counts planned output dated within the period; "wipqty" counts everything dated up
        // to the period end.
        costCenterValues = getPlanBillDataBy(itemMap, "qty");
        break;
      case "CD_ACA000003_sys":
        costCenterValues = getPlanBillDataBy(itemMap, "wipqty");
        break;
      case "CD_ACA000004_sys": {
        Set<String> resTypeSet = new HashSet<>(16);
        resTypeSet.add("mpdm_equipment");
        resTypeSet.add("mpdm_toolsresource");
        resTypeSet.add("mpdm_toolequip");
        resTypeSet.add("mpdm_mould");
        Set<Long> resourceIds = getResourceFromType(resTypeSet);
        if (resourceIds.isEmpty()) {
          break;
        }
        // The last argument controls the outsourcing filter: "" applies none, "0" keeps in-house
        // cost objects and "1" keeps outsourced ones.
        costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "");
        break;
      }
      case "CD_ACA000005_sys": {
        Set<String> resTypeSet = new HashSet<>(16);
        resTypeSet.add("mpdm_manuperson");
        Set<Long> resourceIds = getResourceFromType(resTypeSet);
        if (resourceIds.isEmpty()) {
          break;
        }
        costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "0");
        break;
      }
      case "CD_ACA000008_sys": {
        Set<String> resTypeSet = new HashSet<>(16);
        resTypeSet.add("mpdm_manuperson");
        Set<Long> resourceIds = getResourceFromType(resTypeSet);
        if (resourceIds.isEmpty()) {
          break;
        }
        costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "1");
        break;
      }
      case "CD_ACA000010_sys": {
        Set<String> resTypeSet = new HashSet<>(16);
        resTypeSet.add("mpdm_manuperson");
        resTypeSet.add("mpdm_equipment");
        resTypeSet.add("mpdm_toolsresource");
        resTypeSet.add("mpdm_toolequip");
        resTypeSet.add("mpdm_mould");
        Set<Long> resourceIds = getResourceFromType(resTypeSet);
        if (resourceIds.isEmpty()) {
          break;
        }
        costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "0");
        break;
      }
      case "CD_ACA000011_sys": {
        Set<String> resTypeSet = new HashSet<>(16);
        resTypeSet.add("mpdm_manuperson");
        resTypeSet.add("mpdm_equipment");
        resTypeSet.add("mpdm_toolsresource");
        resTypeSet.add("mpdm_toolequip");
        resTypeSet.add("mpdm_mould");
        Set<Long> resourceIds = getResourceFromType(resTypeSet);
        if (resourceIds.isEmpty()) {
          break;
        }
        costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "1");
        break;
      }
      case "CD_ACA000012_sys":
        costCenterValues = getIsreworkCompeteBillDataBy(itemMap);
        break;
      case "CD_ACA000013_sys":
        costCenterValues = getAssistFinishCompeteBillDataBy(itemMap);
        break;
      case "CD_ACA000014_sys":
        costCenterValues = getOutAssistFinishCompeteBillDataBy(itemMap);
        break;
      case "CD_ACA000015_sys":
        costCenterValues = getReWorkAssistFinishCompeteBillDataBy(itemMap);
        break;
      case "CD_ACA000016_sys":
        costCenterValues = getEndInProduceQtyOnCostObject(itemMap);
        break;
      case "CD_ACA000017_sys":
        costCenterValues = getEquivalentOnCostObject(itemMap);
        break;
      case "CD_ACA000019_sys":
        // isComplex decides whether the returned material is the stock component (true) or the
        // cost object's material (false).
        costCenterValues = getMftStockOnCostObject(itemMap, isComplex);
        break;
      default:
        costCenterValues = getAllocDataByDiyCostDrive(itemMap, isMaterialGroup);
        break;
    }
    return costCenterValues;
  }

  /**
   * True when the driver is one of the two MFT stock constants, or when a complex driver's
   * expanded formula text contains either id. The id check is a substring search on the formula
   * string. Expansion failures are logged and rethrown, unlike getComplexCostDriverValue, which
   * returns null.
   */
  private static boolean isContainMtfStockDriver(Long costDriverId) {
    if (costDriverId.equals(CostDriverIdConstant.MFT_STOCK_SCA)
        || costDriverId.equals(CostDriverIdConstant.MFT_STOCK_ACA))
      return true;
    QFilter qFilter = new QFilter("id", "=", costDriverId);
    qFilter.and("iscomplexcd", "=", Boolean.valueOf(true));
    DataSet costCenterComplexDriverDs =
        QueryServiceHelper.queryDataSet("getcostdriver", "cad_costdriver",
            "id,formula,number,name,costtype", qFilter.toArray(), null);
    for (Row row : costCenterComplexDriverDs) {
      String formula = row.getString("formula");
      String currentNumber = row.getString("number");
      String currentName = row.getString("name");
      long complexDriverId = row.getLong("id");
      try {
        formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName,
            complexDriverId);
      } catch (KDBizException e) {
        logger.error("getCompleteFormula error, formula is:{}", formula);
        throw e;
      }
      if (formula.contains(String.valueOf(CostDriverIdConstant.MFT_STOCK_SCA))
          || formula.contains(String.valueOf(CostDriverIdConstant.MFT_STOCK_ACA))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Loads the requested bills with one query and fills allocMap per bill, productGroups and, when
   * its org is empty, the report context from the first row. Returns a map of bill to driver to
   * empty set, plus the sub-element map from the cad service. Returns null for an empty id set.
   */
  private static Tuple<Map<Long, Map<Long, Set<String>>>, Map<String, String>> getCollData(
      Set<Long> allocIds, Map<Long, Map<String, Object>> allocMap, Set<Long> productGroups,
      AllocReport report) {
    if (AcaAlgoxEmptyOrZeroUtils.isEmpty(allocIds))
      return null;
    String algoKey = "kd.macc.aca.algox.alloc.AcaMatAllocHelper.getCollData";
    QFilter allocFilter = new QFilter("id", "in", allocIds);
    DataSet allocDataSet = QueryServiceHelper.queryDataSet(algoKey + "1", "aca_matalloc",
        "id,org,manuorg,material,matversion,auxpty,material.group materialgroup,period.id periodId,period.begindate begindate,period.enddate enddate,costcenter,costobject,costdriver,costdriver.number stdnumber,allocdim,productgroup,productnum,costaccount",
        new QFilter[] {allocFilter}, null);
    // Rows are read from a copy of the query result.
    DataSet allocCopyDataSet = allocDataSet.copy();
    Iterator<Row> it = allocCopyDataSet.iterator();
    Map<Long, Map<Long, Set<String>>> dataMap = new HashMap<>();
    HashMap<Long, Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>>> orgIdToMatInformationMap =
        new HashMap<>(16);
    // One timestamp is shared by every material tuple of this call, so all lookups carry the same
    // date.
    Date date = new Date();
    while (it.hasNext()) {
      Row row = it.next();
      if (report != null && CadEmptyUtils.isEmpty(Long.valueOf(report.getOrgId()))) {
        report.setOrgId(row.getLong("org"));
        report.setCostaccountId(row.getLong("costaccount"));
        report.setPeriodId(row.getLong("periodId"));
        report.setCurrencyId(CurrencyHelper.getCurrency(report.getCostaccountId()));
      }
      Long orgId = row.getLong("org");
      Long manuorg = row.getLong("manuorg");
      Long material = row.getLong("material");
      Long matversion = row.getLong("matversion");
      Long auxpty = row.getLong("auxpty");
      Long costdriverId = row.getLong("costdriver");
      Long id = row.getLong("id");
      Map<String, Object> itemMap =
          allocMap.computeIfAbsent(row.getLong("id"), s -> new HashMap<>());
      itemMap.put("id", id);
      itemMap.put("org", orgId);
      itemMap.put("manuorg", manuorg);
      itemMap.put("costcenter", row.getLong("costcenter"));
      itemMap.put("begindate", row.getDate("begindate"));
      itemMap.put("enddate", row.getDate("enddate"));
      itemMap.put("periodId", row.getLong("periodId"));
      itemMap.put("stdnumber", row.getString("stdnumber"));
      itemMap.put("costdriver", costdriverId);
      itemMap.put("allocdim", row.getString("allocdim"));
      itemMap.put("material", material);
      itemMap.put("matversion", matversion);
      itemMap.put("auxpty", auxpty);
      itemMap.put("materialgroup", row.getLong("materialgroup"));
      itemMap.put("productnum", row.getString("productnum"));
      Long productGroup = row.getLong("productgroup");
      itemMap.put("productgroup", productGroup);
      // Only non-empty product groups are collected for queryProductGroupDs.
      if (!CadEmptyUtils.isEmpty(productGroup))
        productGroups.add(productGroup);
      itemMap.put("costaccount", row.getLong("costaccount"));
      // Each bill's driver gets an empty set, one entry per bill id.
      dataMap.computeIfAbsent(id, s -> new HashMap<>())
          .computeIfAbsent(costdriverId, s -> new HashSet<>());
      orgIdToMatInformationMap
          .computeIfAbsent(orgId, value -> new HashSet<>(16))
          .add(new Tuple(new FourTuple(material, matversion, auxpty, manuorg), date));
    }
    Map<String, String> matIdToPairMap = getAcaSubElementByOrg(orgIdToMatInformationMap);
    return new Tuple(dataMap, matIdToPairMap);
  }

  /**
   * Calls the sub-element service once per org and merges the answers; a key returned for more
   * than one org keeps the value of the org merged last.
   */
  private static Map<String, String> getAcaSubElementByOrg(
      HashMap<Long, Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>>> orgIdToMatInformationMap) {
    Map<String, String> returnMatIdToPairMap = new HashMap<>(512);
    for (Map.Entry<Long, Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>>> entry : orgIdToMatInformationMap
        .entrySet())
      getAcaSubElement(returnMatIdToPairMap, entry);
    return returnMatIdToPairMap;
  }

  /**
   * Remote call to the cad SubElementAndMatService for one org's material tuples; its answer is
   * merged into the shared result map.
   */
  private static void getAcaSubElement(Map<String, String> returnMatIdToPairMap, Map.Entry<Long, Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>>> entry) {
    Map<String, String> matIdToPairMap = (Map<String, String>)DispatchServiceHelper.invokeBizService("macc", "cad",
            "SubElementAndMatService", "getAcaSubElementByOrg",
            new Object[] { entry.getKey(), entry.getValue(), "0" });
    returnMatIdToPairMap.putAll(matIdToPairMap);
  }

  /**
   * Standard values from audited planned output bills of the bill's accounting org and cost
   * center, limited to aca bills whose cost object has bizstatus A and producttype C. The values
   * are summed per org, cost center, cost object and material by queryStdValDataBy.
   */
  private static DataSet getPlanBillDataBy(Map<String, Object> allocMap, String qtyFields) {
    String selectFields =
        "id,accountorg org,costcenter,costobject,costobject.material material," + qtyFields
            + " value";
    QFilter filter = QFilter.of("billstatus = 'C' and accountorg = ? and costcenter = ? ",
        new Object[] {allocMap.get("org"), allocMap.get("costcenter")});
    // Planned quantity uses bills dated within the period; any other field, such as wipqty,
    // accumulates every bill up to the period end.
    if ("qty".equals(qtyFields)) {
      filter.and(QFilter.of("bizdate >= ? and bizdate <= ?",
          new Object[] {allocMap.get("begindate"), allocMap.get("enddate")}));
    } else {
      filter.and(QFilter.of("bizdate <= ?", new Object[] {allocMap.get("enddate")}));
    }
    filter.and(new QFilter("costobject.bizstatus", "=", "A"));
    filter.and("costobject.producttype", "=", Character.valueOf('C'));
    filter.and(new QFilter("appnum", "=", "aca"));
    return queryStdValDataBy("cad_plannedoutputbill", selectFields, filter, allocMap);
  }

  /**
   * Completed output quantity from audited output bills booked within the period, filtered by the
   * cost object's outsourcing flag and summed per cost object.
   */
  private static DataSet getCompeteBillDataBy(Map<String, Object> allocMap, boolean isOutSource) {
    String selectFields =
        "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty value";
    QFilter filter = QFilter.of(
        "billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
        new Object[] {allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
            allocMap.get("enddate")});
    filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
    filter.and("entryentity.costobject.producttype", "=", Character.valueOf('C'));
    filter.and(new QFilter("appnum", "=", "aca"));
    filter.and("entryentity.costobject.isoutsource", "=", Boolean.valueOf(isOutSource));
    return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);
  }

  /**
   * Same source as getCompeteBillDataBy, but keeps only rework cost objects and applies no
   * outsourcing filter.
   */
  private static DataSet getIsreworkCompeteBillDataBy(Map<String, Object> allocMap) {
    String selectFields =
        "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty value";
    QFilter filter = QFilter.of(
        "billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
        new Object[] {allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
            allocMap.get("enddate")});
    filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
    filter.and(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
    filter.and(new QFilter("entryentity.costobject.isrework", "=", Boolean.valueOf(true)));
    filter.and(new QFilter("appnum", "=", "aca"));
    return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);
  }

  /**
   * Value per cost object is the second-unit quantity of the inbound entry behind each in-house
   * completed output line. The line ids are read from audited output bills in the period and
   * looked up in two inbound bill types. Lines without a matching inbound entry disappear in the
   * inner join. The result is summed per org, cost center, cost object and material.
   */
  private static DataSet getAssistFinishCompeteBillDataBy(Map<String, Object> allocMap) {
    String selectFields =
        "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty,sourcebillentry";
    QFilter filter = QFilter.of(
        "billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
        new Object[] {allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
            allocMap.get("enddate")});
    filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
    filter.and(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
    filter.and("entryentity.costobject.isoutsource", "=", Boolean.valueOf(false));
    filter.and(new QFilter("appnum", "=", "aca"));
    DataSet finishInput =
        QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy",
            "cad_factnedoutputbill", selectFields, new QFilter[] {filter}, null);
    Set<Long> finishBillEntryIds = new HashSet<>(16);
    // Iterates a copy so that finishInput is still available for the join below.
    for (Row row : finishInput.copy()) {
      finishBillEntryIds.add(row.getLong("sourcebillentry"));
    }
    DataSet finiBillData =
        QueryServiceHelper.queryDataSet("ll", "im_mdc_mftmanuinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
    DataSet prodBillData =
        QueryServiceHelper.queryDataSet("ll", "im_productinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
    // The two inbound sources are stacked, so an id found in both would add two rows to the join.
    DataSet srcBillData = finiBillData.union(prodBillData);
    DataSet joinData =
        finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
    joinData = joinData.groupBy(new String[] {"org", "costcenter", "costobject", "material"}).sum(
        "value").finish();
    return joinData;
  }

  /**
   * Outsourced variant: the inbound quantity comes from om completion inbound bills only, for
   * output lines whose cost object is outsourced.
   */
  private static DataSet getOutAssistFinishCompeteBillDataBy(Map<String, Object> allocMap) {
    String selectFields =
        "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty,sourcebillentry";
    QFilter filter = QFilter.of(
        "billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
        new Object[] {allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
            allocMap.get("enddate")});
    filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
    filter.and(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
    filter.and("entryentity.costobject.isoutsource", "=", Boolean.valueOf(true));
    filter.and(new QFilter("appnum", "=", "aca"));
    DataSet finishInput =
        QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy",
            "cad_factnedoutputbill", selectFields, new QFilter[] {filter}, null);
    Set<Long> finishBillEntryIds = new HashSet<>(16);
    for (Row row : finishInput.copy()) {
      finishBillEntryIds.add(row.getLong("sourcebillentry"));
    }
    DataSet finiBillData =
        QueryServiceHelper.queryDataSet("ll", "im_mdc_omcmplinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
    DataSet joinData =
        finishInput.join(finiBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
    joinData = joinData.groupBy(new String[] {"org", "costcenter", "costobject", "material"}).sum(
        "value").finish();
    return joinData;
  }

  /**
   * Rework variant: same two inbound sources as the in-house version, for output lines whose cost
   * object is a rework object, without an outsourcing filter.
   */
  private static DataSet getReWorkAssistFinishCompeteBillDataBy(Map<String, Object> allocMap) {
    String selectFields =
        "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty,sourcebillentry";
    QFilter filter = QFilter.of(
        "billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
        new Object[] {allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
            allocMap.get("enddate")});
    filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
    filter.and(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
    filter.and(new QFilter("entryentity.costobject.isrework", "=", Boolean.valueOf(true)));
    filter.and(new QFilter("appnum", "=", "aca"));
    DataSet finishInput =
        QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy",
            "cad_factnedoutputbill", selectFields, new QFilter[] {filter}, null);
    Set<Long> finishBillEntryIds = new HashSet<>(16);
    for (Row row : finishInput.copy()) {
      finishBillEntryIds.add(row.getLong("sourcebillentry"));
    }
    DataSet finiBillData =
        QueryServiceHelper.queryDataSet("ll", "im_mdc_mftmanuinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
    DataSet prodBillData =
        QueryServiceHelper.queryDataSet("ll", "im_productinbill",
            "billentry.id entryId,billentry.qtyunit2nd value",
            new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
    DataSet srcBillData = finiBillData.union(prodBillData);
    DataSet joinData =
        finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
    joinData = joinData.groupBy(new String[] {"org", "costcenter", "costobject", "material"}).sum(
        "value").finish();
    return joinData;
  }

  /**
   * End-of-period work-in-progress quantity per cost object from WipCostCheckService for the
   * bill's org, account, cost center and period, with manuorg 0. The result is summed and returned
   * with a fixed costdriver column and endproducting renamed to value.
   */
  private static DataSet getEndInProduceQtyOnCostObject(Map<String, Object> allocMap) {
    DataSet endOnProduct = (new WipCostCheckService()).loadWipCostCheckDataSet(
        (Long) allocMap.get("org"), Long.valueOf(0L), (Long) allocMap.get("costaccount"),
        Sets.newHashSet(new Long[] {Long.valueOf(
        Long.parseLong(
        String.valueOf(allocMap.get("costcenter"))))}), (Long) allocMap.get("periodId"));

    endOnProduct = endOnProduct
        .groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material"})
        .sum("endproducting").finish();
    return endOnProduct.select("844090490004888586L as costdriver,org,manuorg,costcenter,costobject,material,endproducting value");
  }

  /**
   * Demand quantity of stock entries for the orders behind the cost objects that have audited aca
   * output in the period. Returns null when the period cannot be loaded or no order ids were
   * found. isComplex keeps the component material from the stock entry; otherwise the cost
   * object's material is kept and the component quantities are summed under it.
   */
  private static DataSet getMftStockOnCostObject(Map<String, Object> allocMap, boolean isComplex) {
    List<QFilter> filters = new ArrayList<>();
    QFilter orgFilter = new QFilter("org", "=", allocMap.get("org"));
    orgFilter.and("costcenter", "=", allocMap.get("costcenter"));
    QFilter baseFilter = new QFilter("billstatus", "=", "C");
    baseFilter.and("appnum", "=", "aca");

    DynamicObject period =
        (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(allocMap.get("periodId"),
            "bd_period", "begindate,enddate");
    if (period == null) {
      return null;
    }
    QFilter bookDateFilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
    bookDateFilter.and("bookdate", "<=", period.getDate("enddate"));

    filters.add(orgFilter);
    filters.add(bookDateFilter);
    filters.add(baseFilter);
    // distinct removes repeated output lines, so each cost object's order is joined once.
    DataSet mftStockBillInfo =
        QueryServiceHelper.queryDataSet("getProBillInfo", "cad_factnedoutputbill",
            "org,costcenter,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.probill as probill,entryentity.costobject.isoutsource as isoutsource",
            filters.toArray(new QFilter[0]), null)
            .distinct();

    Set<Long> pomBillIds = new HashSet<>(1024);
    Set<Long> omBillIds = new HashSet<>(1024);
    // Order ids are split by the cost object's outsourcing flag: outsourced ones are read from
    // om_mftstock, the others from pom_mftstock.
    mftStockBillInfo.copy().forEach(s -> {
      if (s.getBoolean("isoutsource")) {
        omBillIds.add(s.getLong("probill"));
      } else {
        pomBillIds.add(s.getLong("probill"));
      }
    });
    DataSet assemblyDataSet = null;
    if (!CadEmptyUtils.isEmpty(pomBillIds)) {
      QFilter orderEntryQf = new QFilter("orderentryid", "in", pomBillIds);
      assemblyDataSet = QueryServiceHelper.queryDataSet("getmftStock", "pom_mftstock",
          "stockentry.materialid.masterid as material,stockentry.demandqty AS value,orderentryid",
          new QFilter[] {orderEntryQf}, null);
    }
    if (!CadEmptyUtils.isEmpty(omBillIds)) {
      QFilter omOrderEntryQf = new QFilter("orderentryid", "in", omBillIds);
      DataSet omAssemblyDataSet = QueryServiceHelper.queryDataSet("getommftStock", "om_mftstock",
          "stockentry.materialid.masterid as material,stockentry.demandqty AS value, orderentryid",
          new QFilter[] {omOrderEntryQf}, null);
      if (assemblyDataSet == null) {
        assemblyDataSet = omAssemblyDataSet;
      } else {
        assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
      }
    }
    if (assemblyDataSet == null) {
      return null;
    }
    // The inner join keeps only cost objects whose order has stock entries.
    if (isComplex) {
      mftStockBillInfo =
          mftStockBillInfo.join(assemblyDataSet, JoinType.INNER).on("probill", "orderentryid")
              .select(new String[] {"org", "costcenter", "costobject"},
                  new String[] {"material", "value"})
              .finish();
    } else {
      mftStockBillInfo =
          mftStockBillInfo.join(assemblyDataSet, JoinType.INNER).on("probill", "orderentryid")
              .select(new String[] {"org", "costcenter", "costobject", "material"},
                  new String[] {"value"})
              .finish();
    }
    mftStockBillInfo =
        mftStockBillInfo.groupBy(new String[] {"org", "costcenter", "costobject", "material"})
            .sum("value")
            .finish();
    return mftStockBillInfo;
  }

  /**
   * Equivalent quantities per cost object from aca_equivalent for the org, account and period, on
   * the bill's cost center or on cost center 0. If any cost-center-0 row exists, every WIP cost
   * object not already in the equivalent data is added with that row's value. For example,
   * org-level value 120, WIP objects {1, 2, 3} and object 1 already present add objects 2 and 3
   * with 120 each.
   */
  private static DataSet getEquivalentOnCostObject(Map<String, Object> allocMap) {

    QFilter orgQF = new QFilter("org", "=", allocMap.get("org"));
    QFilter costaccountQF = new QFilter("costaccount", "=", allocMap.get("costaccount"));
    QFilter costCenterQf = new QFilter("entryentity.costcenter", "=", allocMap.get("costcenter"));
    costCenterQf.or("entryentity.costcenter", "=", Long.valueOf(0L));

    QFilter periodQF = new QFilter("period", "=", allocMap.get("periodId"));
    DataSet equivalentData =
        QueryServiceHelper.queryDataSet("", "aca_equivalent",
            "org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value",
            new QFilter[] {orgQF, costaccountQF, costCenterQf, periodQF}, null);
    // Cost center 0 marks org-level equivalent rows; they stay in equivalentData as well.
    DataSet orgEquivalentDataSet = equivalentData.copy().filter("costcenter == 0L");
    if (!orgEquivalentDataSet.isEmpty()) {
      final Set<Long> equivalentObjects = new HashSet<>(16);
      for (Row row : equivalentData.copy()) {
        Long costObjectId = row.getLong("costobject");
        if (!CadEmptyUtils.isEmpty(costObjectId)) {
          equivalentObjects.add(costObjectId);
        }
      }
      Long orgId = Long.valueOf(Long.parseLong(String.valueOf(allocMap.get("org"))));
      // Batch bills carry manuorg, single bills do not; a missing manuorg becomes 0.
      Long manuOrgId = Long.valueOf(Long.parseLong(String
          .valueOf((allocMap.get("manuorg") == null) ? Long.valueOf(0L) : allocMap.get("manuorg"))));
      Long costAccountId = Long.valueOf(Long.parseLong(String.valueOf(allocMap.get("costaccount"))));
      Long costCenterId = Long.valueOf(Long.parseLong(String.valueOf(allocMap.get("costcenter"))));
      Long periodId = Long.valueOf(Long.parseLong(String.valueOf(allocMap.get("periodId"))));

      DataSet costObjectDs =
          (new WipCostCheckService()).loadWipCostCheckDataSet(orgId, manuOrgId, costAccountId,
              Sets.newHashSet(new Long[] {costCenterId}), periodId);
      // With several org-level rows, the loop keeps the last row's value.
      BigDecimal totalValen = BigDecimal.ZERO;
      for (Row row : orgEquivalentDataSet) {
        totalValen = row.getBigDecimal("value");
      }
      DataSet otherCostObjDs = costObjectDs.filter(new FilterFunction() {
        public boolean test(Row row) {
          return !equivalentObjects.contains(row.getLong("costobject"));
        }
      }).select("org,manuorg,costcenter,costobject,material,".concat(totalValen.toString())
          .concat(" as value,").concat(costAccountId.toString()).concat(" as costaccount"));
      equivalentData = DataSetHelper.union(equivalentData, otherCostObjDs);
    }
    equivalentData =
        equivalentData
            .groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value")
            .finish();
    // Returned with a fixed costdriver column, like the end-of-period WIP driver.
    return equivalentData.select("844090490004888587L as costdriver,org,manuorg,costcenter,costobject,material,value");
  }


  /**
   * Projects the query to five columns and sums value per org, cost center, cost object and
   * material. Every caller must therefore alias its quantity column as value and select these four
   * keys.
   */
  private static DataSet queryStdValDataBy(String entity, String selectFields, QFilter filter,
      Map<String, Object> allocMap) {
    DataSet allocstdValueDataSet =
        QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy", entity, selectFields,
            new QFilter[] {filter}, null);
    GroupbyDataSet groupDataSet = allocstdValueDataSet.select("org,costcenter,costobject,material,value")
        .groupBy(new String[] {"org", "costcenter", "costobject", "material"});
    groupDataSet.sum("value");
    return groupDataSet.finish();
  }

  /**
   * Ids of audited resources that have an entry of any of the given item class types; empty when
   * none match.
   */
  private static Set<Long> getResourceFromType(Set<String> types) {
    QFilter filter = new QFilter("status", "=", "C");
    filter.and("resourcesentryentity.itemclasstype", "in", types);
    DataSet ds = QueryServiceHelper.queryDataSet(
        "kd.macc.cad.algox.alloc.AcaMatAllocHelper.getRourceDs", "mpdm_resources", "id",
        new QFilter[] {filter}, null);

    Set<Long> resourceIds = new HashSet<>(32);
    while (ds.hasNext()) {
      resourceIds.add(Long.valueOf(ds.next().getLong("id")));
    }
    return resourceIds;
  }

  /**
   * Hours from audited aca resource usage bills booked in the period, optionally limited to
   * resources and to an outsourcing flag ("1" true, "0" false, blank none). Rows with workhour 10
   * are multiplied by 60 and rows with workhour 8 divided by 60: facthour 2 with workhour 10
   * becomes 120, and 90 with workhour 8 becomes 1.5. The hours are then summed into value. Returns
   * null when no bill matches.
   */
  private static DataSet getResourceBillQtyBy(Map<String, Object> allocMap, Set<Long> resourceIds,
      String valueField, String isOutSource) {
    String algoKey = "kd.macc.sca.algox.alloc.MatAllocHelper.getResourceBillQtyBy2";
    String selectFields =
        "id,org,costcenter,resource,entryentity.costobject costobject,entryentity.material material,entryentity.workhour as workhour,entryentity."
            + valueField + " facthour";
    QFilter filter = QFilter.of(
        "billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
        new Object[] {allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
            allocMap.get("enddate")});
    filter.and(new QFilter("appnum", "=", "aca"));
    if (!CollectionUtils.isEmpty(resourceIds)) {
      filter.and("resource", "in", resourceIds);
    }
    if (StringUtils.isNotBlank(isOutSource)) {
      boolean isOut = isOutSource.equals("1");
      filter.and(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.valueOf(isOut)));
    }
    DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
        selectFields, new QFilter[] {filter}, null);
    if (allocstdValueDataSet.isEmpty()) {
      return null;
    }
    DataSet groupbyValueDataSet =
        allocstdValueDataSet.select(
            "id,resource,org,costcenter,costobject,material,case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour")
            .groupBy(new String[] {"org", "costcenter", "costobject", "material"}).sum("facthour",
                "value")
            .finish();
    return groupbyValueDataSet;
  }

  /**
   * Entry for import by cost account, with an optional cost object list per account. Builds one
   * account map per account found in cal_bd_costaccount; accounts not found are dropped. Runs
   * toAlloc without progress or collect parameters, so public lines without a cost object are also
   * imported.
   */
  public static void importAllocData(Map<Long, List<Long>> paramMap) {
    String selectFields =
        "id AS costaccount,number AS costaccountnum,calorg AS org,costtype AS costtype,calpolicy.currency.id AS currency";
    Set<Long> costaccountIdSet = paramMap.keySet();
    QFilter idQF = new QFilter("id", "in", costaccountIdSet);
    DynamicObjectCollection costaccountColl =
        QueryServiceHelper.query("cal_bd_costaccount", selectFields, new QFilter[] {idQF});
    List<Map<String, Object>> costaccountList = new ArrayList<>();
    for (DynamicObject data : costaccountColl) {
      Long costaccountId = Long.valueOf(data.getLong("costaccount"));
      Long orgId = Long.valueOf(data.getLong("org"));
      Map<String, Object> costaccountMap = new HashMap<>();
      costaccountMap.put("org", orgId);
      costaccountMap.put("appnum", "aca");
      costaccountMap.put("costaccountnum", data.getString("costaccountnum"));
      costaccountMap.put("costaccountId", costaccountId);
      costaccountMap.put("currencyId", Long.valueOf(data.getLong("currency")));
      costaccountMap.put("costtypeId", Long.valueOf((data.getLong("costtype") == 0L) ? ACA_COST_TYPE_ID
          .longValue() : data.getLong("costtype")));
      // Current period from the org's system control entry; null when none is configured.
      costaccountMap.put("currentperiodId", getPeriod(orgId, costaccountId));
      costaccountMap.put("costObjectList", paramMap.get(costaccountId));
      costaccountList.add(costaccountMap);
    }
    toAlloc(costaccountList, null, null);
  }

  /**
   * Imports each account without a cost object filter.
   */
  public static void importAllocData(List<Long> costaccountIdList) {
    Map<Long, List<Long>> paramMap = new HashMap<>(16);
    for (Long costaccountId : costaccountIdList)
      paramMap.put(costaccountId, null);
    importAllocData(paramMap);
  }

  /**
   * Returns the current period of the first matching control entry, or null for null inputs or no
   * match.
   */
  private static Long getPeriod(Long orgId, Long costaccountId) {
    if (orgId == null || costaccountId == null) {
      return null;
    }
    QFilter orgQF = new QFilter("org", "=", orgId);
    QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
    DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity",
        "id, entry.currentperiod AS currentperiod", new QFilter[] {orgQF, costaccountQF});
    if (res == null || res.size() == 0) {
      return null;
    }
    return Long.valueOf(((DynamicObject) res.get(0)).getLong("currentperiod"));
  }

  /**
   * Imports collect lines for each account map and auto-allocates the result. Accounts with a null
   * costtypeId are skipped with a reason. For each remaining account, a report is created and the
   * select list is built. The lines not yet imported are then loaded in batches; each batch is
   * turned into bills, saved, allocated through coAlloc and checked for multi-part cost centers.
   * Each account's report is saved in finally, even on exception or on an early continue.
   */
  public static AllocResult toAlloc(List<Map<String, Object>> costaccountList, String progressId,
      Map<String, Object> collectParamMap) {
    logger.info("材料耗用分配引入开始：{}", costaccountList);
    long billSize = 0L;
    AllocResult res = new AllocResult();
    res.setReasonMap(new HashMap<>());
    Map<String, String> cachaEleInfo = new HashMap<>();
    if (!StringUtils.isEmpty(progressId)) {
      ProgressHelper.setProgress(progressId,
          ResManager.loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]), 0,
          100, "%");
    }
    // matCostType "D" switches off public lines: only lines with a cost object are fetched and
    // built.
    boolean isDealPublic = true;
    if (!CadEmptyUtils.isEmpty(collectParamMap)) {
      String matCostType = (String) collectParamMap.get("matCostType");

      if ("D".equals(matCostType))
        isDealPublic = false;
    }
    // Lines per batch come from the cad parameter acaMatAllocCollBatch, 20000 by default.
    int batchSize =
        CadBgParamUtils.getCadParamForInt("acaMatAllocCollBatch", 20000);
    // Integer share of the progress bar per account; for example, 3 accounts give 33 each.
    // costaccountList must not be empty, because a size of 0 makes this division throw
    // ArithmeticException.
    int unitMapProcess = 100 / costaccountList.size();
    // Computed once and reused for every account and every line.
    Map<String, IDataEntityProperty> allMatAllocField = getExtFieldMap();
    for (Map<String, Object> costAccountMap : costaccountList) {
      // A reason is stored under the account number, success is cleared, and the progress bar
      // still advances by this account's share.
      if (costAccountMap.get("costtypeId") == null) {
        Map<String, String> reasonMap = res.getReasonMap();
        reasonMap.put((String) costAccountMap.get("costaccountnum"),
            ResManager.loadKDString("该账簿下，成本类型不存在。", "AcaMatAllocHelper_1", "macc-aca-algox",
                new Object[0]));
        res.setSuccess(false);
        if (!StringUtils.isEmpty(progressId)) {
          ProgressHelper.setProgress(progressId,
              ResManager.loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox",
                  new Object[0]),
              unitMapProcess, "%");
        }
        continue;
      }
      // The same map instance is put into every account map of this run.
      costAccountMap.put("cachaEleInfo", cachaEleInfo);
      String errorMsg = null;
      AllocReport allocReport =
          AllocReportHelper.initReport((Long) costAccountMap.get("org"),
              (Long) costAccountMap.get("costaccountId"),
              (Long) costAccountMap.get("currentperiodId"),
              (Long) costAccountMap.get("currencyId"), "8", (String) costAccountMap.get("appnum"));
      try {
        Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols(
            (Long) costAccountMap.get("org"), (Long) costAccountMap.get("costaccountId"), "aca");

        List<String> extCalcKeys = CalcKeycolHelper.getExtendKeyCol(calcKeys);
        StringBuilder extSelFields = new StringBuilder();
        extSelFields.append(
            "id, billno,bookdate as bizdate, org, manuorg, costcenter, biztype,srcbiztype,appnum,sourcebillid,srcbilltype,entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, entryentity.material.baseunit As baseunit, entryentity.material.isenablematerialversion AS isusematver, entryentity.material.isuseauxpty AS isuseauxpty, entryentity.material.group As materialgroup, entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.productnum AS productnum,entryentity.subproductnum AS subproductnum,entryentity.lotcoderule AS lotcoderule,entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,entryentity.project AS project,entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location,entryentity.costobject AS costobject, entryentity.costobject.material.id AS promaterial,entryentity.unit AS unit,entryentity.productgroup AS productgroup,entryentity.sourcebillentryid AS sourcebillentryid,entryentity.isrework AS isrework,entryentity.product AS product");

        MainEntityType entityType =
            (MainEntityType) MetadataServiceHelper.getDataEntityType("aca_matusecollect");
        // Extension calc-key fields are added first. Extra aca_matalloc fields are added after
        // them unless already present among the calc keys, so each field is selected once.
        if (!CadEmptyUtils.isEmpty(extCalcKeys)) {
          for (String extKey : extCalcKeys) {
            extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType, extKey));
          }
        }
        if (!CadEmptyUtils.isEmpty(allMatAllocField)) {
          for (Map.Entry<String, IDataEntityProperty> entry : allMatAllocField.entrySet()) {
            if (!extCalcKeys.contains(entry.getKey())) {
              extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType, entry.getKey()));
            }
          }
        }
        // Registers check item "1" so that later details reported under "1" for missing cost
        // records or adjustments belong to it.
        AllocReportHelper.addCheckItem(allocReport, "1",
            ResManager.loadKDString("材料耗用归集单对应的源业务单据存在核算成本记录。", "AcaMatAllocHelper_9",
                "macc-aca-algox", new Object[0]));
        long time = System.currentTimeMillis();
        Set<Long> billEntryIds = getImportDataBillEntryId(costAccountMap, isDealPublic);
        // For example, 45000 new line ids with batch size 20000 give batches of 20000, 20000 and
        // 5000. No ids give no batches: progress advances and the continue still runs the finally
        // block, which saves the report.
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(billEntryIds), batchSize);
        if (partArrIds == null || partArrIds.isEmpty()) {
          if (!StringUtils.isEmpty(progressId)) {
            ProgressHelper.setProgress(progressId, ResManager
                .loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]),
                unitMapProcess, "%");
          }
          continue;
        }
        // Progress per batch within this account's share; for example, 33 split over 3 batches
        // gives 11 each.
        int unitPartProcess = unitMapProcess / partArrIds.size();

        long batch = 0L;
        Long orgId = (Long) costAccountMap.get("org");
        Long costAccountId = (Long) costAccountMap.get("costaccountId");

        // Allocation standards are loaded once per account, from the account map's org.
        Map<String, String> matAllocStdMap = getMatAllocStdMap(orgId, "aca");
        for (List<Long> partIds : partArrIds) {
          batch++;
          List<DynamicObject> billList = new ArrayList<>();
          time = System.currentTimeMillis();

          QFilter entityIdFilter = new QFilter("entryentity.id", "in", partIds);
          DynamicObjectCollection bills = QueryServiceHelper.query("aca_matusecollect",
              extSelFields.toString(), entityIdFilter.toArray(), "billno asc");
          logger.info("材料耗用分配引入-批次：{}获取源单数量：{},耗时：{}ms", new Object[] {Long.valueOf(batch),
              Integer.valueOf((bills == null) ? 0 : bills.size()),
              Long.valueOf(System.currentTimeMillis() - time)});
          if (bills != null && !bills.isEmpty()) {
            time = System.currentTimeMillis();
            // Cost records are searched for every line's source bill, and adjustments only for
            // lines whose source type is cal_costadjust_subentity.
            List<Long> sourceBillIds = (List)bills.stream()
                                              .map(bill -> Long.valueOf(bill.getLong("sourcebillid"))).collect(Collectors.toList());

            List<Long> sourceAdjBillIds = bills.stream()
                                                  .filter(t -> "cal_costadjust_subentity".equals(t.getString("srcbilltype")))
                                                  .map(bill -> Long.valueOf(bill.getLong("sourcebillid")))
                                                  .collect(Collectors.toList());
            // Records are keyed by business bill entry and adjustments by adjustment entry id;
            // both maps are read with the line's sourcebillentryid.
            Map<Long, DynamicObject> costRecords =getCalCostRecord(costAccountId, sourceBillIds);
            Map<Long, DynamicObject> costAdjusts = getCalCostAdjust(costAccountId, sourceAdjBillIds);
            logger.info("材料耗用分配引入--批次：{}获取源单对应的核算成本记录单据数：{},耗时：{}ms",
                    new Object[] { Long.valueOf(batch), Integer.valueOf((costRecords == null) ? 0 : costRecords.size()),
                            Long.valueOf(System.currentTimeMillis() - time) });

            // One timestamp for the whole batch. It is both the bills' createtime and the date in
            // the sub-element lookup keys, so setAllocDetail's getStrKey produces the same keys.
            Date createTime = new Date();

            Map<String, Pair<Long, Long>> matIdToPairMap = getStringPairMap(bills, createTime, orgId);

            String costrecordMsg =
                ResManager.loadKDString("未找到关联的核算成本记录。", "AcaMatAllocHelper_2",
                    "macc-aca-algox", new Object[0]);
            String costAdjustMsg =
                ResManager.loadKDString("未找到关联的成本调整单。", "AcaMatAllocHelper_12",
                    "macc-aca-algox", new Object[0]);
            logger.info("配置的共耗材料分配标准：{}", SerializationUtils.toJsonString(matAllocStdMap));
            for (DynamicObject bill : bills) {
              Long sourcebillentryid = Long.valueOf(bill.getLong("sourcebillentryid"));
              String srcbilltype = bill.getString("srcbilltype");
              DynamicObject costrecordEntryDyn = costRecords.get(sourcebillentryid);
              DynamicObject costadjustEntryDyn = costAdjusts.get(sourcebillentryid);
              // Lines that do not come from an adjustment need a cost record; without one they
              // fail with a reason, success is cleared and a report detail is added.
              if (!"cal_costadjust_subentity".equals(srcbilltype) && costrecordEntryDyn == null) {
                Map<String, String> reasonMap = res.getReasonMap();
                String billno = bill.getString("billno");
                reasonMap.put(billno, costrecordMsg);
                res.setSuccess(false);
                AllocReportHelper.addCheckDatail(allocReport, "1",
                    Long.valueOf(bill.getLong("costcenter")), billno + costrecordMsg);
              } else {
                // Adjustment lines without an adjustment entry get a reason and a report detail
                // but leave the success flag as it is.
                if ("cal_costadjust_subentity".equals(srcbilltype) && costadjustEntryDyn == null) {
                  Map<String, String> reasonMap = res.getReasonMap();
                  String billno = bill.getString("billno");
                  reasonMap.put(billno, costAdjustMsg);
                  AllocReportHelper.addCheckDatail(allocReport, "1",
                      Long.valueOf(bill.getLong("costcenter")), billno + costAdjustMsg);
                  continue;
                }
                // Zero quantity rejects only lines that do not come from an adjustment; adjustment
                // lines may carry zero quantity.
                Boolean qtyImportFlag = true;
                if ("cal_costadjust_subentity".equals(srcbilltype))
                  qtyImportFlag = false;
                if (qtyImportFlag && 
                    BigDecimal.ZERO.compareTo(bill.getBigDecimal("qty")) == 0) {
                  Map<String, String> reasonMap = res.getReasonMap();
                  String billno = bill.getString("billno");
                  reasonMap.put(billno, ResManager.loadKDString("领料数量为0，不能进行引入。",
                      "AcaMatAllocHelper_8", "macc-aca-algox", new Object[0]));
                  res.setSuccess(false);
                } else {
                  Long costobject = Long.valueOf(bill.getLong("costobject"));
                  // A line without a cost object is built only when public lines are handled.
                  if (isDealPublic || !CadEmptyUtils.isEmpty(costobject)) {
                    DynamicObject allocBill =
                        BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
                    setBillData(allocBill, bill, costAccountMap, createTime, matAllocStdMap,
                        allMatAllocField);
                    List<DynamicObject> calCostRecList = new ArrayList<>(16);
                    BigDecimal useamount = BigDecimal.ZERO;
                    String caldimension = "";
                    String noupdatecalfields = "";
                    // An adjustment amount takes precedence over a cost record amount; a line with
                    // neither keeps amount zero and empty dimension strings.
                    if (costadjustEntryDyn != null) {
                      useamount = costadjustEntryDyn.getBigDecimal("actualcost");
                      caldimension = costadjustEntryDyn.getString("caldimension");
                      noupdatecalfields = costadjustEntryDyn.getString("noupdatecalfields");
                    } else if (costrecordEntryDyn != null) {
                      useamount = costrecordEntryDyn.getBigDecimal("actualcost");
                      caldimension = costrecordEntryDyn.getString("caldimension");
                      noupdatecalfields = costrecordEntryDyn.getString("noupdatecalfields");
                    }
                    // useamount must be set before setAllocDetail, which reads it for the entry
                    // amount and price.
                    allocBill.set("useamount", useamount);
                    // Lines with a cost object get a direct allocation entry and are confirmed at
                    // once; lines without one keep the standard-based driver and stay unallocated
                    // for coAlloc.
                    if (costobject != null && costobject.longValue() != 0L)
                      setAllocDetail(allocBill, bill, matIdToPairMap, costAccountMap,
                          calCostRecList);
                    allocBill.set("srcauxpty",
                        (calCostRecList != null && !calCostRecList.isEmpty())
                            ? Long.valueOf(((DynamicObject) calCostRecList.get(0)).getLong(
                            "assist")) : null);
                    // The calc key is built from the source record's dimension and its no-update
                    // field list.
                    CalcKeycolHelper.genMatAllocCalcKey(calcKeys, caldimension, noupdatecalfields,
                        allocBill, bill, "aca");
                    billList.add(allocBill);
                  }
                }
              }
            }
            if (!billList.isEmpty()) {
              time = System.currentTimeMillis();
              MainEntityType mainEntityType =
                  EntityMetadataCache.getDataEntityType("aca_matalloc");
              DynamicObject[] saveAllocBill = billList.toArray(new DynamicObject[0]);
              // Saving comes first because doAlloc, called through coAlloc, reloads the bills by
              // id from the database.
              SaveServiceHelper.save(mainEntityType, saveAllocBill);
              billSize += saveAllocBill.length;
              logger.info("材料耗用分配引入-批次：{}保存单据数：{},耗时：{}ms",
                  new Object[] {Long.valueOf(batch), Integer.valueOf(billList.size()),
                      Long.valueOf(System.currentTimeMillis() - time)});

              time = System.currentTimeMillis();

              // Allocates the saved bills that received a driver, using this account's report.
              coAlloc(billList, allocReport);
              logger.info(
                  "材料耗用分配引入-批次：{}引入时对共耗材料进行自动分配和确认,耗时：{}ms", Long
                      .valueOf(batch),
                  Long.valueOf(System.currentTimeMillis() - time));
            }
            if (!billList.isEmpty()) {
              MultiPartCcHelper.checkIfMultiPartCc(billList);
            }

            if (!StringUtils.isEmpty(progressId)) {
              ProgressHelper.setProgress(progressId, ResManager
                  .loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]),
                  unitPartProcess, "%");
            }
          }
        }
      } catch (Exception ex) {
        errorMsg = ex.getMessage();
        throw ex;
      } finally {
        if (allocReport != null) {
          if (!StringUtils.isEmpty(errorMsg)) {
            AllocReportHelper.addCheckDatail(allocReport, null, 0L, errorMsg);
          }
          AllocReportHelper.saveReport(allocReport);
          res.getReportIds().add(Long.valueOf(allocReport.getReportId()));
          res.setReportContainError(!"1".equals(allocReport.getStatus()));
        }
      }
    }
    List<String[]> errorList = Lists.newArrayList();
    Map<String, String> reasonMap = res.getReasonMap();
    // When every step succeeded, success is turned into a failure if no bill was saved at all. On
    // failure, each reason becomes an error row {title, "Error", "key: message"} and the reason
    // map is cleared, so callers read either the reason map or the error list.
    if (res.isSuccess()) {
      if (billSize == 0L) {
        res.setSuccess(false);
        reasonMap.put("false", ResManager.loadKDString(
            "引入失败。当前期间内没有可引入的数据。", "AcaMatAllocHelper_3", "macc-aca-algox", new Object[0]));
      } else {
        reasonMap.put("success", ResManager.loadKDString(
            "引入材料耗用归集单数据成功。", "AcaMatAllocHelper_4", "macc-aca-algox", new Object[0]));
      }
    } else {
      String titleMsg = ResManager.loadKDString("材料耗用分配引入数据",
          "AcaMatAllocHelper_7", "macc-aca-algox", new Object[0]);
      for (Map.Entry<String, String> entry : reasonMap.entrySet()) {
        String key = entry.getKey();
        // The reason text is concatenated into the format string, and the key is substituted for
        // the leading %s.
        String msg = String.format(
            ResManager.loadKDString("%s: " + entry.getValue(),
                "AcaMatAllocHelper_5", "macc-aca-algox",
                new Object[0]),
            new Object[] {key});
        errorList.add(new String[] {titleMsg, "Error", msg});
      }
      reasonMap.clear();
      res.setErrorList(errorList);
    }
    logger.info("材料耗用分配引入结束");
    return res;
  }

  /**
   * Extra fields to copy one-to-one from collect lines into allocation bills. The result keeps
   * aca_matalloc header fields whose key contains "_", exists among the aca_matusecollect header
   * fields and has the same property type there. For example, a field present on both headers with
   * the same type is copied; a field without "_", such as qty, is not.
   */
  private static Map<String, IDataEntityProperty> getExtFieldMap() {
    MainEntityType entityType =
        (MainEntityType)MetadataServiceHelper.getDataEntityType("aca_matusecollect");
    Map<String, IDataEntityProperty> allMatCollectField = entityType.getAllFields();
    // Only fields whose parent is the collect header itself are kept, so entry-level fields cannot
    // match.
    allMatCollectField.entrySet()
            .removeIf(entry -> !CadEmptyUtils.equals(entry.getValue().getParent().toString(), "aca_matusecollect"));


    MainEntityType matAllocEntityType =
        (MainEntityType)MetadataServiceHelper.getDataEntityType("aca_matalloc");
    Map<String, IDataEntityProperty> allMatAllocField = matAllocEntityType.getAllFields();
    allMatAllocField.entrySet()
            .removeIf(entry -> {
              if (entry.getKey().contains("_") &&allMatCollectField.containsKey(entry.getKey())&&
                      CadEmptyUtils.equals(entry.getValue().getParent().toString(), "aca_matalloc")) {
                if(allMatCollectField.containsKey(entry.getKey())){
                  if(allMatCollectField.get(entry.getKey()).getPropertyType() != entry.getValue().getPropertyType()){
                    return true;
                  }
                  return false;

                }
                return false;
              } else {
                return true;
              }
            });
    return allMatAllocField;
  }

  /**
   * Sends each distinct (material, version, auxpty, manuorg) tuple of the batch, stamped with
   * createTime, to the sub-element service in one call. setAllocDetail reads the returned
   * (element, sub-element) pairs with keys built by getStrKey.
   */
  private static Map<String, Pair<Long, Long>> getStringPairMap(DynamicObjectCollection bills, Date createTime, Long orgId) {
    Set<Tuple<FourTuple<Long, Long, Long, Long>, Date>> materialToDateThreeTuple = bills.stream().map(e -> new Tuple<>(new FourTuple<>(e.getLong("material"), e.getLong("matversion"), e.getLong("auxpty"),e.getLong("manuorg")), createTime)).collect(Collectors.toSet());
    return (Map<String, Pair<Long, Long>>)DispatchServiceHelper.invokeBizService("macc", "cad",
      "SubElementAndMatService", "getAcaSubElementByOrg",
      new Object[] { orgId, materialToDateThreeTuple });
  }

  /**
   * Registers check item "2" and passes to doAlloc, with status "2" and the caller's report, every
   * bill not already in status "2" that has a driver. Bills without a driver only get a report
   * detail. Because the report is supplied, doAlloc does not save it; the caller does.
   */
  public static void coAlloc(List<DynamicObject> dyns, AllocReport report) {
    AllocReportHelper.addCheckItem(report, "2",
        ResManager.loadKDString("物料未找到分配标准。", "AcaMatAllocHelper_10", "macc-aca-algox",
            new Object[0]));
    Set<Long> toAllocBills = new HashSet<>();
    String costdriverMsg = ResManager.loadKDString("未匹配到分配标准，请检查。",
        "AcaMatAllocHelper_11", "macc-aca-algox", new Object[0]);
    dyns.forEach(t -> {
      if (!"2".equals(t.getString("allocstatus"))) {
        if (t.getLong("costdriver") == 0L) {
          AllocReportHelper.addCheckDatail(report, "2",
              Long.valueOf(t.getLong("costcenter")), t.getString("billno") + costdriverMsg);
        } else {
          toAllocBills.add(Long.valueOf(t.getLong("id")));
        }
      }
    });
    if (toAllocBills.size() > 0) {
      doAlloc(toAllocBills, "2", report);
    }
  }

  /**
   * Copies header values from a collect line into a new allocation bill and sets import defaults:
   * status A, automatic type, unallocated and public use. setAllocDetail changes these for lines
   * with a cost object. Lines without a cost object look up a driver in the standard map, stored
   * as "driver@allocdim"; for example, "12@project,lot" sets driver 12 and allocdim "project,lot".
   */
  private static void setBillData(DynamicObject allocBill, DynamicObject bill,
      Map<String, Object> costaccountMap, Date createTime, Map<String, String> matAllocStdMap,
      Map<String, IDataEntityProperty> matAllocExtFieldMap) {
    allocBill.set("manuorg", Long.valueOf(bill.getLong("manuorg")));
    allocBill.set("org", Long.valueOf(bill.getLong("org")));
    allocBill.set("costcenter", Long.valueOf(bill.getLong("costcenter")));
    allocBill.set("biztype", bill.getString("biztype"));
    allocBill.set("srcbiztype", bill.getString("srcbiztype"));
    allocBill.set("bizdate", bill.getDate("bizdate"));
    allocBill.set("srcbilltype", bill.getString("srcbilltype"));
    Long costobjectId = Long.valueOf(bill.getLong("costobject"));
    // getLong returns a primitive, so the boxed value is never null; 0 marks a line without a cost
    // object.
    if (costobjectId == null || costobjectId.longValue() == 0L) {
      String costdriverKey =
          getMatAllocStdCostDriver(Long.valueOf(bill.getLong("org")),
          Long.valueOf(bill.getLong("manuorg")), Long.valueOf(bill.getLong("costcenter")),
          Long.valueOf(bill.getLong("material")), Long.valueOf(bill.getLong("matversion")),
          Long.valueOf(bill.getLong("auxpty")), Long.valueOf(bill.getLong("materialgroup")),
          matAllocStdMap);
      // No matching standard leaves costdriver empty; coAlloc then reports the bill instead of
      // allocating it.
      if (!StringUtils.isEmpty(costdriverKey)) {
        String[] costdriverArr = costdriverKey.split("@");
        allocBill.set("costdriver", Long.valueOf(Long.parseLong(costdriverArr[0])));
        if (costdriverArr.length > 1) {
          allocBill.set("allocdim", costdriverArr[1]);
        }
      }
    }
    allocBill.set("material", Long.valueOf(bill.getLong("material")));
    allocBill.set("matversion", Long.valueOf(bill.getLong("matversion")));
    allocBill.set("auxpty", Long.valueOf(bill.getLong("auxpty")));
    allocBill.set("useqty", bill.getBigDecimal("qty"));
    allocBill.set("warehouse", Long.valueOf(bill.getLong("warehouse")));
    allocBill.set("location", Long.valueOf(bill.getLong("location")));
    allocBill.set("costobject", Long.valueOf(bill.getLong("costobject")));
    allocBill.set("lotcoderule", bill.get("lotcoderule"));
    allocBill.set("unit", Long.valueOf(bill.getLong("unit")));
    allocBill.set("baseunit", Long.valueOf(bill.getLong("baseunit")));
    allocBill.set("appnum", bill.getString("appnum"));
    allocBill.set("productgroup", Long.valueOf(bill.getLong("productgroup")));
    allocBill.set("costaccount", costaccountMap.get("costaccountId"));
    allocBill.set("period", costaccountMap.get("currentperiodId"));
    allocBill.set("currency", costaccountMap.get("currencyId"));
    allocBill.set("billstatus", "A");
    allocBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
    allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
    String rowIndex = bill.getString("seq");
    // For example, collect bill "MC001", seq 3 and account "CA01" give "MC001_3_CA01".
    String billno = bill.getString("billno") + "_" + rowIndex + "_" +
        (String) costaccountMap.get("costaccountnum");
    allocBill.set("billno", billno);
    allocBill.set("matcollect", Long.valueOf(bill.getLong("entryid")));
    allocBill.set("matusesrcbillentryid", Long.valueOf(bill.getLong("sourcebillentryid")));
    allocBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
    allocBill.set("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
    allocBill.set("createtime", createTime);
    allocBill.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
    allocBill.set("modifytime", createTime);
    allocBill.set("isreturnitem", bill.get("isrework"));
    allocBill.set("productnum", bill.get("productnum"));
    allocBill.set("subproductnum", bill.get("subproductnum"));
    allocBill.set("product", bill.get("product"));
    allocBill.set("sourcebillid", bill.get("sourcebillid"));
    allocBill.set("project", bill.get("project"));
    allocBill.set("configuredcode", bill.get("configuredcode"));
    allocBill.set("tracknumber", bill.get("tracknumber"));
    // Extra fields are copied last, by name, from the same-named aliases selected in toAlloc.
    if (!CadEmptyUtils.isEmpty(matAllocExtFieldMap)) {
      for (Map.Entry<String, IDataEntityProperty> entry : matAllocExtFieldMap.entrySet()) {
        allocBill.set(entry.getKey(), bill.get(entry.getKey()));
      }
    }
  }

  /**
   * Returns audited collect line ids for the org, period dates and app (only the given
   * matUseBillIds, if any), minus lines already imported into aca_matalloc for this account and
   * period. Rerunning the import therefore adds only new lines. A missing period gives an empty
   * set.
   */
  private static Set<Long> getImportDataBillEntryId(
      Map<String, Object> costaccountMap, boolean isDealPublic) {
    Long orgId = (Long) costaccountMap.get("org");
    QFilter orgIdQF = new QFilter("org", "=", orgId);
    Object currentperiodId = costaccountMap.get("currentperiodId");
    QFilter periodQF = new QFilter("id", "=", currentperiodId);
    DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "begindate, enddate",
        new QFilter[] {periodQF});
    // A period id that does not exist yields an empty set.
    if (periods.isEmpty())
      return new HashSet<>();
    DynamicObject period = periods.get(0);
    QFilter begindateQF = new QFilter("bookdate", ">=", period.getDate("begindate"));
    QFilter enddateQF = new QFilter("bookdate", "<=", period.getDate("enddate"));
    QFilter costaccountQF = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));
    costaccountQF.and("period", "=", currentperiodId);
    QFilter appNumQf = new QFilter("appnum", "=", costaccountMap.get("appnum"));
    // Already imported lines are found by org, account, period and app, without the bookdate range
    // used for the collect query.
    DataSet existAllocBills = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.getImportDataId1",
        "aca_matalloc", "matcollect", new QFilter[] {orgIdQF, costaccountQF, appNumQf}, null);
    List<Long> existAllocIds = new ArrayList<>();
    for (Row row : existAllocBills) {
      existAllocIds.add(Long.valueOf(row.getLong("matcollect")));
    }
    QFilter billstatusQF = new QFilter("billstatus", "=", "C");
    List<Long> costObjectList = (List<Long>) costaccountMap.get("costObjectList");
    QFilter costObjectQF = null;
    // An explicit cost object list restricts the import. Without one, lines with cost object 0 are
    // excluded only when public lines are not handled.
    if (costObjectList != null && !costObjectList.isEmpty()) {
      costObjectQF = new QFilter("entryentity.costobject", "in", costObjectList);
    }
    if (!isDealPublic && costObjectQF == null)
      costObjectQF = new QFilter("entryentity.costobject", "!=", Long.valueOf(0L));

    QFilter[] qfilterArr = new QFilter[] {billstatusQF, orgIdQF, begindateQF, enddateQF,
        appNumQf, costObjectQF};

    // The filter text is assembled only for the log line; null slots are skipped.
    StringBuilder filterSb = new StringBuilder();
    for (QFilter filter : qfilterArr) {
      if (filter != null)
        filterSb.append(filter.toString()).append(" ");
    }
    logger.info("材料耗用分配引入-获取需要引入的数据条件：{}", filterSb);

    Set<Long> totalIds = Sets.newHashSetWithExpectedSize(1024);
    DataSet importDataIdDataSet = QueryServiceHelper.queryDataSet(
        "AcaMatAllocHelper.getImportDataId", "aca_matusecollect", "entryentity.id As entryid",
        qfilterArr, null);
    for (Row row : importDataIdDataSet) {
      totalIds.add(Long.valueOf(row.getLong("entryid")));
    }
    // The optional matUseBillIds key intersects the result with the given line ids before existing
    // imports are removed.
    if (costaccountMap.containsKey("matUseBillIds"))
      totalIds.retainAll((Set<Long>) costaccountMap.get("matUseBillIds"));
    totalIds.removeAll(existAllocIds);
    logger.info("材料耗用分配引入-需要引入的单据id数：{}", Integer.valueOf(totalIds.size()));
    return totalIds;
  }

  /**
   * For unallocated bills (status "0") that have no driver, looks up a driver in the allocation
   * standards and saves only the bills that got one. Does nothing when no bill qualifies or none
   * matches.
   */
  public static void setMatAllocStdNull(Set<Long> ids) {
    QFilter idFilter = new QFilter("id", "in", ids);
    idFilter.and("allocstatus", "=", "0");
    idFilter.and("costdriver", "=", Integer.valueOf(0));
    DynamicObject[] dynObjs =
        BusinessDataServiceHelper.load("aca_matalloc",
            "id,org,costcenter,costdriver,manuorg, material,matversion,auxpty,allocdim",
            new QFilter[] {idFilter});
    if (dynObjs.length == 0)
      return;
    Long orgId = Long.valueOf(0L);
    Map<Long, List<DynamicObject>> costcenterInIdMap = new HashMap<>(16);
    for (DynamicObject dynObj : dynObjs) {
      // orgId ends as the last loaded bill's org, and only that org's standards are read. Because
      // the keys start with the org, bills of another org find no match.
      orgId = Long.valueOf(dynObj.getLong("org.id"));
      Long costcenterId = Long.valueOf(dynObj.getLong("costcenter.id"));
      costcenterInIdMap.computeIfAbsent(costcenterId, t -> new ArrayList<>()).add(dynObj);
    }
    Map<String, String> matAllocStdMap = getMatAllocStdMap(orgId, "aca");
    List<DynamicObject> saveObjs = new ArrayList<>();
    for (DynamicObject dynObj : dynObjs) {
      String costdriverKey =
          getMatAllocStdCostDriver(Long.valueOf(dynObj.getLong("org.id")),
          Long.valueOf(dynObj.getLong("manuorg.id")),
          Long.valueOf(dynObj.getLong("costcenter.id")),
          Long.valueOf(dynObj.getLong("material.id")),
          Long.valueOf(dynObj.getLong("matversion.id")),
          Long.valueOf(dynObj.getLong("auxpty.id")),
          Long.valueOf(dynObj.getLong("material.group.id")),
          matAllocStdMap);
      if (!StringUtils.isEmpty(costdriverKey)) {
        String[] costdriverArr = costdriverKey.split("@");
        dynObj.set("costdriver", Long.valueOf(Long.parseLong(costdriverArr[0])));
        if (costdriverArr.length > 1)
          dynObj.set("allocdim", costdriverArr[1]);
        saveObjs.add(dynObj);
      }
    }
    if (saveObjs.size() == 0)
      return;
    SaveServiceHelper.save(saveObjs.<DynamicObject>toArray(new DynamicObject[0]));
  }

  /**
   * Values of a user-defined driver, chosen by its flags in order: complex formula, related work
   * activity, linked resources, then plain user-defined entries. Only the first driver row is read
   * for flags. Multiple rows come from the multi-value resource field, one row per resource, which
   * the resource branch collects. Returns null when the driver does not exist or its source yields
   * nothing.
   */
  public static DataSet getAllocDataByDiyCostDrive(Map<String, Object> itemMap,
      boolean isMaterialGroup) {
    QFilter filter = new QFilter("id", "=", itemMap.get("costdriver"));
    DynamicObjectCollection costDrivers =
        QueryServiceHelper.query("cad_costdriver",
            "id,iscomplexcd,formula,number,name,isrelatedwork,workactivity,islinkresource,matchpattern,resource.fbasedataid resource,resourcetype,matchreport,costtype",
            new QFilter[] {filter});
    if (costDrivers.isEmpty())
      return null;
    if (((DynamicObject) costDrivers.get(0)).getBoolean("iscomplexcd")) {
      DataSet complexCostDriverValue =
          getComplexCostDriverValue((DynamicObject) costDrivers.get(0), itemMap, isMaterialGroup);
      if (complexCostDriverValue == null)
        return null;
      long costDriverId = (costDrivers.get(0) == null) ? 0L
          : ((DynamicObject) costDrivers.get(0)).getLong("id");
      // When the formula involves MFT stock, the component material from the stock path is
      // replaced by each cost object's own material. Cost objects that are not found drop out in
      // the inner join.
      if (isContainMtfStockDriver(Long.valueOf(costDriverId))) {
        Set<Long> costObjectIds = new HashSet<>(256);
        complexCostDriverValue.copy()
            .forEach(s -> costObjectIds.add(Long.valueOf(s.getLong("costobject"))));
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
          QFilter idQFilter = new QFilter("id", "in", costObjectIds);
          DataSet costObjectMatDs = QueryServiceHelper.queryDataSet("getcostobjectmat",
              "cad_costobject", "id,material", idQFilter.toArray(), null);
          complexCostDriverValue = complexCostDriverValue.removeFields(new String[] {"material"});
          complexCostDriverValue = complexCostDriverValue.join(costObjectMatDs, JoinType.INNER)
              .on("costobject", "id")
              .select(complexCostDriverValue.getRowMeta().getFieldNames(), new String[] {"material"})
              .finish();
        }
      }
      // Grouping keeps materialgroup and submaterial apart, so wrapParam can build one key per
      // submaterial.
      complexCostDriverValue =
          complexCostDriverValue
              .groupBy(new String[] {"org", "costcenter", "costobject", "materialgroup", "material",
                  "submaterial"})
              .sum("value")
              .finish();

      return complexCostDriverValue;
    }
    if (((DynamicObject) costDrivers.get(0)).getBoolean("isrelatedwork")) {
      return getWorkActiveData(itemMap, ((DynamicObject) costDrivers.get(0)).get("workactivity"));
    }
    if (((DynamicObject) costDrivers.get(0)).getBoolean("islinkresource")) {
      Set<Long> resourceIds = null;
      String valueField = "facthour";
      // matchreport "much" switches the summed column from facthour to factuse.
      if ("much".equals(((DynamicObject) costDrivers.get(0)).getString("matchreport"))) {
        valueField = "factuse";
      }
      String matchpattern = ((DynamicObject) costDrivers.get(0)).getString("matchpattern");
      if ("resource".equals(matchpattern)) {
        resourceIds = new HashSet<>(32);
        for (DynamicObject costDriver : costDrivers)
          resourceIds.add(Long.valueOf(costDriver.getLong("resource")));
      } else {
        // Resource type letters A to E map to equipment, tools resource, tool-equipment, mould and
        // manufacturing person entities; unknown letters are ignored.
        Set<String> resTypeSet = new HashSet<>(32);
        String resTypes = ((DynamicObject) costDrivers.get(0)).getString("resourcetype");
        if (!StringUtils.isEmpty(resTypes)) {
          String[] resTypsArr = resTypes.split(",");
          for (String restype : resTypsArr) {
            if ("A".equals(restype)) {
              resTypeSet.add("mpdm_equipment");
              continue;
            }
            if ("B".equals(restype)) {
              resTypeSet.add("mpdm_toolsresource");
              continue;
            }
            if ("C".equals(restype)) {
              resTypeSet.add("mpdm_toolequip");
              continue;
            }
            if ("D".equals(restype)) {
              resTypeSet.add("mpdm_mould");
              continue;
            }
            if ("E".equals(restype))
              resTypeSet.add("mpdm_manuperson");
          }
        }
        resourceIds = getResourceFromType(resTypeSet);
      }
      // No matching resources gives no values, rather than an unfiltered query.
      if (resourceIds.isEmpty())
        return null;
      return getResourceBillQtyBy(itemMap, resourceIds, valueField, "");
    }
    return getDiyData(itemMap);
  }

  /**
   * Quantities from audited work quantity collections of the bill's org and cost center, for the
   * same driver and work activity, dated within the period and limited to active producttype C
   * cost objects. A null activity gives null.
   */
  private static DataSet getWorkActiveData(Map<String, Object> allocMap, Object workactId) {
    if (workactId == null)
      return null;
    String selectFields =
        "org,costcenter,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.entryqty value";
    QFilter filter =
        QFilter.of("billstatus = 'C' and org = ? and costcenter = ? ", new Object[] {
            allocMap.get("org"), allocMap.get("costcenter")});
    filter.and(new QFilter("costdriver", "=", allocMap.get("costdriver")));
    filter.and(new QFilter("workactivity", "=", workactId));
    filter.and(QFilter.of("bizdate >= ? and bizdate <= ?", new Object[] {
        allocMap.get("begindate"), allocMap.get("enddate")}));
    filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
    filter.and("entryentity.costobject.producttype", "=", "C");
    return queryStdValDataBy("sca_workqtycollec", selectFields, filter, allocMap);
  }

  /**
   * Values from user-defined driver entries of the bill's org, cost center and driver, optionally
   * limited to its account. Entries must have an effect period and be effective at the period end
   * date. A missing periodId becomes 0, which makes getEndDateByPeriod fall back to the current
   * date.
   */
  private static DataSet getDiyData(Map<String, Object> allocMap) {
    String selectFields =
        "org,costcenter,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.entryqty value";
    QFilter filter =
        QFilter.of("org = ? and costcenter = ? ", new Object[] {allocMap.get("org"),
            allocMap.get("costcenter")});

    filter.and(new QFilter("costdriver", "=", allocMap.get("costdriver")));
    filter.and("entryentity.costobject.producttype", "=", "C");
    if (allocMap.get("costaccount") != null) {
      filter.and(new QFilter("costaccount", "=", allocMap.get("costaccount")));
    }
    long periodId = (allocMap.get("periodId") == null) ? 0L
        : ((Long) allocMap.get("periodId")).longValue();
    filter.and(new QFilter("effectperiod", "!=", Long.valueOf(0L)));
    filter.and(getEffectDateFilter(Long.valueOf(periodId)));
    return queryStdValDataBy("sca_diycostdriver", selectFields, filter, allocMap);
  }

  /**
   * Effective at date d means effectdate <= d < expdate; for example, an entry expiring exactly on
   * the period end date is excluded.
   */
  public static QFilter getEffectDateFilter(Long periodId) {
    Date date = getEndDateByPeriod(periodId);
    QFilter dateFilter = new QFilter("effectdate", "<=", date);
    dateFilter.and("expdate", ">", date);
    return dateFilter;
  }

  /**
   * Falls back to the current date when the period does not exist.
   */
  private static Date getEndDateByPeriod(Long periodId) {
    QFilter qFilter = new QFilter("id", "=", periodId);
    DynamicObject period =
        QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
    if (period == null) {
      return new Date();
    }
    return period.getDate("enddate");
  }

  /**
   * Indexes audited cost record entries by business bill entry id; two entries with the same id
   * keep the later one.
   */
  private static Map<Long, DynamicObject> getCalCostRecord(Long costAccountId,
      List<Long> sourceBillIds) {
    DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillIds);
    Map<Long, DynamicObject> resultMap = new HashMap<>();
    costRecords.forEach(e -> {
      long bizbillentryid = e.getLong("bizbillentryid");
      resultMap.put(Long.valueOf(bizbillentryid), e);
    });
    return resultMap;
  }

  /**
   * Indexes audited adjustment entries by entry id, the value that collect lines store as
   * sourcebillentryid.
   */
  private static Map<Long, DynamicObject> getCalCostAdjust(Long costAccountId,
      List<Long> sourceBillIds) {
    DynamicObjectCollection costRecords = getCalCostAdjustData(costAccountId, sourceBillIds);
    Map<Long, DynamicObject> resultMap = new HashMap<>();
    costRecords.forEach(e -> {
      long bizbillentryid = e.getLong("entryid");
      resultMap.put(Long.valueOf(bizbillentryid), e);
    });
    return resultMap;
  }

  /**
   * Maps each material to its sub-element for the cost type, falling back to the default material
   * sub-element. Collectors.toMap throws IllegalStateException if a material appears twice for the
   * cost type.
   */
  public static Map<Long, Long> getMatSubEleRelate(List<Long> materials, Object costtypeId) {
    Map<Long, Long> resultMap = new HashMap<>();
    QFilter costtypeFilter = new QFilter("costtype", "=", costtypeId);
    DynamicObjectCollection matEles = QueryServiceHelper.query("cad_subelement_material",
        "material,subelement", new QFilter[] {costtypeFilter});
    Map<Long, Long> allMap = matEles.stream()
        .collect(Collectors.toMap(e -> Long.valueOf(e.getLong("material")),
        e -> Long.valueOf(e.getLong("subelement"))));
    Long matDefSubEle = AcaAlgoxElementHelper.getMatDefSubEle();
    for (Long material : materials) {
      if (allMap.get(material) != null) {
        resultMap.put(material, allMap.get(material));
      } else {
        resultMap.put(material, matDefSubEle);
      }
    }
    return resultMap;
  }

  /**
   * Audited cost records of the account whose business bill is among the given ids.
   */
  private static DynamicObjectCollection getCalCostRecordData(Long costAccountId,
      List<Long> sourceBillIds) {
    String fields = "bizbillid,entry.bizbillentryid bizbillentryid,entry.actualcost actualcost,entry.material material,entry.assist assist,entry.caldimension.caldimension caldimension,entry.noupdatecalfields noupdatecalfields";
    DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity",
        fields, new QFilter[] {new QFilter("bizbillid", "in", sourceBillIds),
            new QFilter("costaccount", "=", costAccountId),
            new QFilter("billstatus", "=", "C")});
    return costRecords;
  }

  /**
   * Audited adjustments of the account whose header id is among the given ids; adjustamt is
   * aliased as actualcost so both sources share field names.
   */
  private static DynamicObjectCollection getCalCostAdjustData(Long costAccountId, List<Long> sourceBillIds) {
    String fields = "id,entryentity.id entryid,entryentity.adjustamt actualcost,entryentity.material material,entryentity.assist assist,entryentity.caldimension.caldimension caldimension,entryentity.noupdatecalfields noupdatecalfields";
    DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costadjust_subentity",
        fields, new QFilter[] {new QFilter("id", "in", sourceBillIds),
            new QFilter("costaccount", "=", costAccountId),
            new QFilter("billstatus", "=", "C")});
    return costRecords;
  }

  /**
   * Adds one entry carrying the line's whole quantity and amount to its cost object and confirms
   * the bill as direct use, audited, with the current user and time. Price is amount / qty to 10
   * places, HALF_UP: 100 / 3 gives 33.3333333333. Element and sub-element come from the pair map,
   * keyed by getStrKey with the bill's createtime, which matches the batch timestamp used to build
   * that map.
   */
  private static void setAllocDetail(DynamicObject allocBill, DynamicObject bill,
      Map<String, Pair<Long, Long>> matIdToPairMap, Map<String, Object> costaccountMap,
      List<DynamicObject> calCostRecList) {
    DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
    Long materialId = Long.valueOf(allocBill.getLong("material"));
    Long matVersionId = Long.valueOf(allocBill.getLong("matversion"));
    Long auxptyId = Long.valueOf(allocBill.getLong("auxpty"));
    Long manuorg = Long.valueOf(allocBill.getLong("manuorg"));
    Date date = allocBill.getDate("createtime");
    String strKey = getStrKey(String.valueOf(materialId), matVersionId, auxptyId, manuorg, date);
    Pair<Long, Long> eleSubElePair = matIdToPairMap.get(strKey);
    DynamicObject entry = entryentity.addNew();
    BigDecimal price = BigDecimal.ZERO;
    // Zero quantity keeps price 0 instead of dividing.
    if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("qty")) != 0)
      price = allocBill.getBigDecimal("useamount").divide(bill.getBigDecimal("qty"), 10,
          RoundingMode.HALF_UP);
    long costObjectId = bill.getLong("costobject");
    entry.set("costobejctentry", Long.valueOf(costObjectId));
    entry.set("qty", bill.getBigDecimal("qty"));
    entry.set("amount", allocBill.get("useamount"));
    entry.set("price", price);
    // No pair for the key leaves element and sub-element unset on the entry.
    if (eleSubElePair != null) {
      entry.set("subelemententry", eleSubElePair.getValue1());
      entry.set("elemententry", eleSubElePair.getValue0());
    }
    allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
    allocBill.set("billstatus", "C");
    allocBill.set("alloctor", Long.valueOf(RequestContext.get().getCurrUserId()));
    allocBill.set("allocatedate", new Date());
    allocBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
  }

  /**
   * Resolves the element for a sub-element within the element type of the given cost type; the
   * cost type must exist.
   */
  public static Long getEleInfo(Object costtypeId, Long subEle) {
    DynamicObject costtype =
        BusinessDataServiceHelper.loadSingle(costtypeId, "cad_costtype");
    Long eletype = Long.valueOf(costtype.getLong("elementtype.masterid"));
    return AcaAlgoxElementHelper.getElementBySubele(Long.valueOf(subEle.toString()), eletype);
  }



  /**
   * Evaluates a complex driver. The expanded formula is split into tokens, and each numeric token
   * is resolved to a driver by its allocclass: COSTCENTER, COSTOBJECT and MATERIALGROUP drivers
   * are handled separately, and all others are collected as material drivers.
   * FormulaUtil.startCostObjectCalculate then combines the collected data. Returns null when
   * expansion fails or no cost-center or cost-object values exist. The caller's itemMap costdriver
   * and stdnumber are overwritten with each referenced driver and afterwards hold the last one
   * processed.
   */
  private static DataSet getComplexCostDriverValue(DynamicObject complexCostDriver,
      Map<String, Object> itemMap, boolean isMaterialGroup) {
    String formula = complexCostDriver.getString("formula");
    String currentNumber = complexCostDriver.getString("number");
    String currentName = complexCostDriver.getString("name");
    long costDriverId = complexCostDriver.getLong("id");
    try {
      formula =
          FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, costDriverId);
    } catch (Exception e) {
      logger.error("复合成本动因公式出现嵌套异常", e);
      logger.error("getCompleteFormula error, formula is:{}", formula);
      return null;
    }
    List<String> suffixList = FormulaUtil.analyticFormula(formula);
    DataSet opResultDs = null;
    DataSet totalDriverDs = null;
    long periodId = ((Long) itemMap.get("periodId")).longValue();
    long orgId = ((Long) itemMap.get("org")).longValue();
    long costAccountId = ((Long) itemMap.get("costaccount")).longValue();
    List<String> materials = new ArrayList<>();
    List<String> materialGroups = new ArrayList<>();
    DataSet classifiedMaterialDataSet = null;
    Map<String, Object> paramMap = new HashMap<>();
    if (suffixList != null && !suffixList.isEmpty()) {
      for (String number : suffixList) {
        // Operators and any token that is not all digits are skipped; the remaining tokens are
        // driver ids.
        if ("+-*/()".indexOf(number) >= 0 || !isInteger(number)) {
          continue;
        }
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(Long.parseLong(number)));
        DynamicObject costDriver =
            QueryServiceHelper.queryOne("cad_costdriver", "id,number,allocclass,ismatgroupcal",
                qFilter.toArray());
        if (costDriver == null)
          continue;
        costDriverId = costDriver.getLong("id");
        // getCostDriverValue reads these two entries, so they must be set before the COSTOBJECT
        // branch.
        itemMap.put("costdriver", Long.valueOf(costDriverId));
        itemMap.put("stdnumber", costDriver.getString("number"));
        String allocClass = costDriver.getString("allocclass");
        if ("COSTCENTER".equals(allocClass)) {
          DataSet diyCostDriverDs = FormulaUtil.getDiyDsOnCostCenter(Long.valueOf(costDriverId),
              Long.valueOf(orgId), Long.valueOf(costAccountId),
              Long.valueOf(periodId), "aca");
          // Cost-center drivers carry cost object 0 and material 0 and keep their beneficiary cost
          // center.
          diyCostDriverDs =
              diyCostDriverDs
                  .executeSql("select "
                      + costDriverId
                      + " as costdriver,org,costcenter,benefcostcenter,0 as costobject,0 as material,sum(value) value group by costdriver,org,costcenter,benefcostcenter");

          totalDriverDs = union(totalDriverDs, diyCostDriverDs);
          continue;
        }
        if ("COSTOBJECT".equals(allocClass)) {
          DataSet costDriverValue = getCostDriverValue(itemMap, isMaterialGroup);
          if (costDriverValue != null) {
            costDriverValue =
                costDriverValue
                    .executeSql("select "
                        + costDriverId
                        + " as costdriver,org,costcenter,costobject,material,sum(value) value group by org,costcenter,costobject,material");

            // Cost-object drivers use their own cost center as beneficiary, so both kinds share
            // one column layout for the union.
            costDriverValue =
                costDriverValue
                    .executeSql("select costdriver,org,costcenter,costcenter as benefcostcenter,costobject,material,value");
          }

          totalDriverDs = union(totalDriverDs, costDriverValue);
          continue;
        }
        if ("MATERIALGROUP".equals(allocClass)) {
          QFilter filters = new QFilter("org", "=", Long.valueOf(orgId));
          filters.and(new QFilter("appnum", "=", "aca"));
          filters.and(new QFilter("costdriver.id", "=", Long.valueOf(costDriverId)));
          filters.and(new QFilter("effectperiod", "!=", Long.valueOf(0L)));
          filters.and(new QFilter("costaccount", "=", Long.valueOf(costAccountId)));
          filters.and(getEffectDateFilter(Long.valueOf(periodId)));
          // Material-group drivers contribute the materials of every effective group standard for
          // the org and account, merged without duplicates, plus a per-driver ismatgroupcal flag
          // in paramMap.
          DynamicObject[] diyCostDriverDys = BusinessDataServiceHelper.load("sca_diycostdriver",
              "costdriver,org,materialgroupstd,entryentity,entryentity.materialgroup",
              filters.toArray());
          for (DynamicObject diyCostDriverDy : diyCostDriverDys) {
            DynamicObject materialGroupStandard = diyCostDriverDy.getDynamicObject("materialgroupstd");
            DynamicObjectCollection entryEntity = diyCostDriverDy.getDynamicObjectCollection("entryentity");
            Set<DynamicObject> materialGroupSet = new HashSet<>(16);

            entryEntity.forEach(s -> materialGroupSet.add(s.getDynamicObject("materialgroup")));

            DataSet materialDataSet =
                getClassifiedMaterialDataSet(materialGroupSet, materialGroupStandard);
            if (classifiedMaterialDataSet == null) {
              classifiedMaterialDataSet = materialDataSet;
              continue;
            }
            classifiedMaterialDataSet =
                classifiedMaterialDataSet.union(materialDataSet).distinct();
          }
          materialGroups.add(String.valueOf(costDriverId));
          paramMap.put(String.valueOf(costDriverId),
              Boolean.valueOf(costDriver.getBoolean("ismatgroupcal")));
          continue;
        }
        materials.add(String.valueOf(costDriverId));
      }

      paramMap.put("exp", suffixList);
      paramMap.put("isMaterialGroup", Boolean.valueOf(isMaterialGroup));
      paramMap.put("materialGroup", materialGroups);
      paramMap.put("simulCostTypeId", Long.valueOf(complexCostDriver.getLong("costtype")));
      paramMap.put("material", materials);
      paramMap.put("costtype", itemMap.get("costtype"));
      paramMap.put("orgId", Long.valueOf(orgId));
      paramMap.put("costAccountId", Long.valueOf(costAccountId));
      paramMap.put("periodId", Long.valueOf(periodId));
      paramMap.put("appId", "aca");
      paramMap.put("subMat", itemMap.get("material"));
      paramMap.put("subAuxpty", itemMap.get("auxpty"));
      // Without any cost-center or cost-object contribution the result is null, even if material
      // data was collected.
      if (totalDriverDs == null || totalDriverDs.isEmpty()) {
        return null;
      }
      boolean isConSiAux = false;
      // isConSiAux is true when a material driver has user-defined entries with a non-zero
      // matauxpty.
      if (!CadEmptyUtils.isEmpty(materials)) {
        QFilter qFilter = new QFilter("org", "=", Long.valueOf(orgId));
        qFilter.and(new QFilter("costaccount", "=", Long.valueOf(costAccountId)));
        qFilter.and(new QFilter("appnum", "=", "aca"));
        Set<Long> costDriverIds = new HashSet<>(16);
        materials.forEach(s -> costDriverIds.add(Long.valueOf(Long.parseLong(s))));
        qFilter.and(new QFilter("costdriver", "in", costDriverIds));
        qFilter.and(new QFilter("entryentity.matauxpty", "!=", Long.valueOf(0L)));
        isConSiAux = QueryServiceHelper.exists("sca_diycostdriver", qFilter.toArray());
      }
      paramMap.put("isConSiAux", Boolean.valueOf(isConSiAux));

      opResultDs =
          FormulaUtil.startCostObjectCalculate(paramMap, totalDriverDs,
              classifiedMaterialDataSet, isConSiAux);
    }
    if (opResultDs != null)
      return opResultDs.select("org,costcenter,costobject,materialgroup,material,submaterial,value");
    return null;
  }

  /**
   * Materials classified under each group, or under a subgroup, in the group's standard; a fixed
   * default standard id is used when none is given. Every row is labelled with the configured
   * group id, so subgroup materials count toward their top group. Returns null for an empty group
   * set.
   */
  public static DataSet getClassifiedMaterialDataSet(Set<DynamicObject> materialGroupSet, DynamicObject materialGroupStandard) {
    Object pkValue = Long.valueOf(730148448254487552L);
    if (materialGroupStandard != null) {
      pkValue = materialGroupStandard.getPkValue();
    }
    DataSet classifiedMaterialDataSet = null;
    if (materialGroupSet != null && materialGroupSet.size() > 0) {
      for (DynamicObject materialGroup : materialGroupSet) {
        long materialGroupId = materialGroup.getLong("id");
        QFilter filter = new QFilter("standard", "=", pkValue);
        filter.and(getGroupFilter(materialGroup, "group.longnumber"));
        DataSet materialGroupDataSet = QueryServiceHelper
            .queryDataSet(
                MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
                materialGroupId + " as materialgroup,material", filter.toArray(), "group desc");
        if (classifiedMaterialDataSet == null) {
          classifiedMaterialDataSet = materialGroupDataSet;
          continue;
        }
        classifiedMaterialDataSet = classifiedMaterialDataSet.union(materialGroupDataSet)
            .distinct();
      }
    }
    return classifiedMaterialDataSet;
  }

  /**
   * Matches the group and its descendants by long number. With long number "01.02" and delimiter
   * ".", the filter is like "01.02.%" or in ("01.02"). The "1 != 1" seed only starts the OR chain.
   * A null group returns "1=1", which matches everything.
   */
  public static QFilter getGroupFilter(DynamicObject materialGroup, String fieldName) {
    if (materialGroup != null) {
      DynamicProperty property =
          EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
      GroupProp group = (GroupProp) (Object) property;
      String longNumberDLM = "";
      if ((Object) group instanceof ParentBasedataProp) {
        longNumberDLM = ((ParentBasedataProp) (Object) group).getLongNumberDLM();
      }
      QFilter groupFilter = QFilter.of("1 != 1", new Object[0]);
      Set<String> groupNumSet = new HashSet<>(16);
      String longnumber = materialGroup.getString("longnumber");
      groupFilter.or(new QFilter(fieldName, "like", longnumber + longNumberDLM + "%"));
      groupNumSet.add(longnumber);
      if (!groupNumSet.isEmpty()) {
        groupFilter.or(new QFilter(fieldName, "in", groupNumSet));
      }
      return groupFilter;
    }
    return QFilter.of("1=1", new Object[0]);
  }

  /**
   * True only for a non-blank string of digits: "007" gives true, "-1" and "12a" give false.
   */
  public static boolean isInteger(String str) {
    if (StringUtils.isBlank(str))
      return false;
    Pattern pattern = Pattern.compile("[0-9]*");
    return pattern.matcher(str).matches();
  }

  /**
   * isComplex is true here, so the MFT stock driver keeps component materials inside formulas.
   */
  public static DataSet getCostDriverValue(Map<String, Object> itemMap, boolean isMaterialGroup) {
    String stdNumber = String.valueOf(itemMap.get("stdnumber"));
    return getCostCenterValues(stdNumber, itemMap, isMaterialGroup, true);
  }

  /**
   * Null-tolerant union. When both sets exist, distinct removes identical rows.
   */
  private static DataSet union(DataSet dataSet1, DataSet dataSet2) {
    if (dataSet1 == null && dataSet2 == null)
      return null;
    if (dataSet1 == null)
      return dataSet2;
    if (dataSet2 == null)
      return dataSet1;
    return dataSet1.union(dataSet2).distinct();
  }

  /**
   * Builds "material@version@auxpty@manuorg@millis". For example ("10", 5, 0, 3, a date at 1000
   * ms) gives "10@5@0@3@1000"; without a date the time part is omitted.
   */
  public static String getStrKey(String materialId, Long matVersionId, Long auxptyId, Long manuorg, Date createDate) {
    materialId = AcaAlgoxEmptyOrZeroUtils.isEmpty(matVersionId) ? (materialId + "@0") : (materialId + "@" + matVersionId);
    materialId = AcaAlgoxEmptyOrZeroUtils.isEmpty(auxptyId) ? (materialId + "@0") : (materialId + "@" + auxptyId);
    materialId = AcaAlgoxEmptyOrZeroUtils.isEmpty(manuorg) ? (materialId + "@0") : (materialId + "@" + manuorg);
    if(createDate != null)
      materialId = materialId + "@" + createDate.getTime();
    return materialId;
  }

  /**
   * Single-org form of the standard map lookup.
   */
  public static Map<String, String> getMatAllocStdMap(Long orgId, String appnum) {
    Set<Long> orgIds = new HashSet();
    orgIds.add(orgId);
    return getMatAllocStdMap(orgIds, appnum);
  }

  /**
   * Loads audited, unexpired allocation standards (expdate on or after now) for the orgs and app
   * into keys "org@manuorg@costcenter@material@version@auxpty@X" with value "driver@allocdim". X
   * is 0 for material entries; a group entry adds one key per material in the group, with the
   * material id in X. For example, org 1, cost center 2, group with materials 7 and 8, driver 12,
   * dims "project" gives "1@0@2@0@0@0@7" and "1@0@2@0@0@0@8", both mapped to "12@project".
   * Repeated keys keep the last row read.
   */
  public static Map<String, String> getMatAllocStdMap(Set<Long> orgIds, String appnum) {
    Map<String, String> map = new HashMap<>(32);
    QFilter stdFilter = QFilter.of("billstatus =?", new Object[] { "C" });
    stdFilter = stdFilter.and(new QFilter("org", "in", orgIds));
    stdFilter = stdFilter.and("appnum", "=", appnum);
    stdFilter = stdFilter.and("expdate", ">=", new Date());
    DataSet stdDataSet = QueryServiceHelper.queryDataSet("MatAllocHelper.getMatAllocStdMap", "sca_matallocstd",
            "id,billno,org,manuorg,allocentry.costcenter costcenter,allocentry.bmaterial bmaterial,allocentry.matversion matversion,allocentry.auxpty auxpty,allocentry.materialgroup materialgroup,allocentry.materialgroup.longnumber materialgrouplongnumber,allocentry.materialgroup.standard standard,allocentry.costdriver costdriver,allocentry.allocdim allocdim", new QFilter[] { stdFilter }, null);
    if (!stdDataSet.isEmpty()) {
      while (stdDataSet.hasNext()) {
        Row row = (Row)stdDataSet.next();
        Long costdriverId = Long.valueOf(row.getLong("costdriver"));
        String allocdim = row.getString("allocdim");
        String costdriverKey = String.format("%s@%s", new Object[] { costdriverId, allocdim });
        Long materialgroup = getRowLongVal(row, "materialgroup");
        if (CadEmptyUtils.isEmpty(materialgroup)) {
          String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", new Object[] { getRowLongVal(row, "org"), getRowLongVal(row, "manuorg"), getRowLongVal(row, "costcenter"), getRowLongVal(row, "bmaterial"), getRowLongVal(row, "matversion"), getRowLongVal(row, "auxpty"), materialgroup });
          map.put(uniqKey, costdriverKey);
          continue;
        }
        Set<Long> materialIds = getGroupMaterial(materialgroup, getRowLongVal(row, "standard"), row.getString("materialgrouplongnumber"));
        for (Long id : materialIds) {
          String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", new Object[] { getRowLongVal(row, "org"), getRowLongVal(row, "manuorg"), getRowLongVal(row, "costcenter"), getRowLongVal(row, "bmaterial"), getRowLongVal(row, "matversion"), getRowLongVal(row, "auxpty"), id });
          map.put(uniqKey, costdriverKey);
        }
      }
    }
    return map;
  }

  /**
   * Materials classified under a group or any of its descendants in the given standard.
   * Descendants are found by long number prefix plus the delimiter, which defaults to "!" when the
   * parent property has none. An empty long number limits the search to the group itself.
   */
  public static Set<Long> getGroupMaterial(Long groupId, Long standardId, String groupLongNum) {
    Set<Long> groupIds = Sets.newHashSet();
    groupIds.add(groupId);
    if (StringUtils.isNotEmpty(groupLongNum)) {
      DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
      GroupProp group = (GroupProp) (Object) property;
      String longNumberDLM = "!";
      if ((Object) group instanceof ParentBasedataProp) {
        longNumberDLM = ((ParentBasedataProp) (Object) group).getLongNumberDLM();
      }
      QFilter groupFilter = new QFilter("standard", "=", standardId);
      groupFilter.and("longnumber", "like", groupLongNum + longNumberDLM + "%");
      DataSet groupDs = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroup", "id,number,standard", groupFilter.toArray(), null);
      for (Row row : groupDs)
        groupIds.add(Long.valueOf(row.getLong("id")));
    }
    QFilter filter = new QFilter("group", "in", groupIds);
    DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail", "material", filter.toArray(), null);
    Set<Long> materialIds = Sets.newHashSet();
    for (Row row : classifiedMaterialDataSet) {
      materialIds.add(Long.valueOf(row.getLong("material")));
    }
    return materialIds;
  }

  /**
   * Turns a null column into 0 so that keys never contain "null".
   */
  private static Long getRowLongVal(Row row, String key) {
    return getLongVal(row.getLong(key));
  }

  /**
   * Null-to-zero normalization for key parts.
   */
  private static Long getLongVal(Long val) {
    if (val == null)
      return Long.valueOf(0L);
    return val;
  }

  /**
   * Finds the standard for a bill by probing keys from most to least specific; the first hit wins,
   * and "" means no match. With a manuorg there are 12 probes: cost center level before
   * cost-center-wide, and within each, exact material before material group (material in the last
   * slot) before blanket, each tried with the manuorg and then with 0. Without a manuorg there are
   * 6 probes. A standard with version 0 is not found for a bill with version 5 by the exact
   * probes.
   */
  public static String getMatAllocStdCostDriver(Long orgId, Long manuOrg, Long costcenter, Long material, Long matversion, Long auxpty, Long materialgroup, Map<String, String> stdMap) {
    manuOrg = getLongVal(manuOrg);
    costcenter = getLongVal(costcenter);
    material = getLongVal(material);
    matversion = getLongVal(matversion);
    auxpty = getLongVal(auxpty);
    String keyFormat = "%s@%s@%s@%s@%s@%s@%s";
    logger.info("获取分配标准完整的匹配串:核算组织：{}生产组织：{}，成本中心：{}，物料：{}，物料版本：{}，辅助属性：{}", new Object[] { orgId, manuOrg, costcenter, material, matversion, auxpty });
    logger.info("匹配串：{}", String.format(keyFormat, new Object[] { orgId, manuOrg, costcenter, material, matversion, auxpty, Integer.valueOf(0) }));
    // For example, org 1, manuorg 4, cost center 2, material 7 with version and auxpty 0 tries
    // "1@4@2@7@0@0@0" first and "1@0@0@0@0@0@0" last.
    if (manuOrg.longValue() != 0L) {
      String key = String.format(keyFormat, new Object[] { orgId, manuOrg, costcenter, material, matversion, auxpty, Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, manuOrg, costcenter, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), material });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), costcenter, material, matversion, auxpty, Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), costcenter, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), material });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, manuOrg, costcenter, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), costcenter, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);


      key = String.format(keyFormat, new Object[] { orgId, manuOrg, Integer.valueOf(0), material, matversion, auxpty, Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), Integer.valueOf(0), material, matversion, auxpty, Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, manuOrg, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), material });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), material });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, manuOrg, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
    } else {
      String key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), costcenter, material, matversion, auxpty, Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), costcenter, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), material });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), costcenter, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), Integer.valueOf(0), material, matversion, auxpty, Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), material });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
      key = String.format(keyFormat, new Object[] { orgId, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0) });
      if (stdMap.containsKey(key))
        return stdMap.get(key);
    }
    return "";
  }
}
