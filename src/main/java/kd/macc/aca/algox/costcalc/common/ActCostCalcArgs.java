/*
 * Holds the settings of one cost calculation or check run and converts them to and from a JSON
 * string. Callers either fill an instance through setters or get one from fromJSONString, and the
 * calculation then reads the fields and fills the sets, list and map in place through their
 * getters. toJSONString writes a fixed subset of keys, while fromJSONString reads more keys and
 * also accepts "orgId" in place of "org", so a round trip keeps only what toJSONString writes.
 * Some setters do more than store: the period setter derives the first-period flag, calcsize is
 * capped, and the debug setters only write once.
 */
package kd.macc.aca.algox.costcalc.common;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.utils.PeriodHelper;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * @desc 成本计算参数定义，可与JSON字符串互转
 */
public class ActCostCalcArgs implements Serializable {

    /**
     * Used only by fromJSONString, to log a date that fails to parse.
     */
    private static final Log logger = LogFactory.getLog(ActCostCalcArgs.class);

    /**
     * Fixed so that serialized instances stay readable while the field layout is unchanged;
     * changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 6068067846420510043L;

    /**
     * 核算组织
     */
    private Long orgId;

    /**
     * 成本核算体系
     */
    private Long costAccountId;

    /**
     * 上个期间
     */
    private Long prePeriodId;

    /**
     * 核算期间
     */
    private Long periodId;

    /**
     * 是否首期间，设置核算期间时计算
     */
    private boolean isFirstPeriod;

    /**
     * 下个期间
     */
    private Long nextPeriodId;

    /**
     * 核算开始日期
     */
    private Date startDate;

    /**
     * 核算结束日期
     */
    private Date endDate;

    /**
     * 币别
     */
    private Long currencyId;

    /**
     * 生产组织id
     */
    private Long manuOrgId;

    /**
     * 分配侧维度方案(默认为0)
     */
    private Long calSchemeId = 0L;

    /**
     * 金额汇总位数
     */
    private int amtScale;

    /**
     * 标准成本单价位数
     */
    private int priceScale;

    /**
     * 成本核算任务ID
     */
    private Long taskId;

    /**
     * 核算配置方案ID
     */
    private Long checkConfigId;

    /**
     * 核算方式
     */
    private int checkWay;

    /**
     * 核查结果ID
     */
    private Long checkResultId;

    /**
     * 核算报告(核算结果)ID
     */
    private Long calcReportId;

    /**
     * 任务记录ID
     */
    private Long taskRecordId;

    /**
     * 是否计算
     * true 计算
     * false 核查
     */
    private boolean calc;

    /**
     * 成本类型
     */
    private Long costTypeId;

    /**
     * 嵌套算重最大层
     */
    private int maxMatLevel;

    /**
     * debugKeyword 用于调试排查定义的关键词
     */
    private String debugKeyword;

    /**
     * 是否开启嵌套算重核算参数
     */
    private Boolean allInvMatCalout;
    /**
     * 是否费用调整
     */
    private Boolean calcReduct = Boolean.FALSE;
    /**
     * 是否阶梯(差异分析)
     */
    private Boolean calccmpanal = Boolean.FALSE;
    /**
     * 仅核查结果
     */
    private boolean onlycheckresult = Boolean.FALSE;
    /**
     * 组装阶段单据明细生成成本核算参数标识
     */
    private boolean conversionsubdetail = Boolean.TRUE;

    /**
     * 全成本算重清理中间数据
     */
    private boolean matlevelonecalout = Boolean.TRUE;

    /**
     * 全成本算重逻辑处理，最大检查次数
     */
    private int nestmatcheck = 4000;


    /**
     * 调试列名，仅在未设置时写入
     */
    private String debugColName;

    /**
     * 调试列值，仅在未设置时写入
     */
    private String debugColVal;

    /**
     * 组件成本对象id
     */
    private Set<Long> assemblyCostCenterSet = Sets.newHashSetWithExpectedSize(32);

    /**
     * 需要做半成品分离和成本还原的物料对象
     */
    private Set<Long> bomCostCenterSet = new HashSet<>(16);

    /**
     * 成本类型id集合
     */
    private Set<Long> costTypeSet = new HashSet<>(16);

    /**
     * 层级id
     */
    private Long levelEntryId = 0L;

    /**
     * 全成本算重 日志唯一标识
     */
    private String getLogUniqueKey;

    /**
     * BOM配置成本要素子要素
     */
    private Long defaultSubElementId = 0L;

    /**
     * 核查项列表
     */
    private List<Long> checkItemList = new ArrayList<>(10);

    /**
     * 成本中心范围
     */
    private Set<Long> resultCostCenterIds = Sets.newHashSetWithExpectedSize(16);
    /**
     * 成本对象范围
     */
    private Set<Long> resultCostObjectIds = Sets.newHashSetWithExpectedSize(16);

    /**
     * 物料与成本对象集合的映射
     */
    private Map<Long, Set<Long>> matCostobjectListMap = new HashMap<>();

    /**
     * 用于缓存算重---不需要参与计算的成本对象
     */
    private Set<Long> cacheNotMatUseCostObjects;

    /**
     * 缓存已经计算过的成本对象信息
     */
    private Set<Long> cacheNestCalResultCostObjects;

    /**
     * 是否按成本要素核算
     */
    private boolean isCalbyCostElement = false;

    /**
     * 小周期全成本算重后，自动恢复所有产品结果数据
     */
    private boolean nestmatautorework = false;

    /**
     * 是否按导入表调整计算
     */
    private boolean importfacttransfer = false;

    /**
     * 解析时记录原始JSON参数；
     */
    private String srcCalcJsonStr = null;

    /**
     * 计算期间对象个数，最大为10；
     */
    private int calcsize = 1;

    /**
     * 当前期间对象的序号；
     */
    private int currCalcIndex = 1;

    /**
     * 是否负单价处理逻辑
     */
    private boolean negaunitpricedeal = false;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCalSchemeId() {
        return calSchemeId;
    }

    public void setCalSchemeId(Long calSchemeId) {
        this.calSchemeId = calSchemeId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    /**
     * isFirstPeriod has no setter of its own, so this is the only place it changes. Each call
     * recomputes it from the new id through PeriodHelper. fromJSONString also goes through this
     * method, so parsed arguments get the flag too.
     */
    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
        this.isFirstPeriod = PeriodHelper.isFirstPeriod(this.periodId);
    }

    /**
     * Stays false until setPeriodId has been called at least once.
     */
    public boolean isFirstPeriod() {
        return isFirstPeriod;
    }

    public Long getNextPeriodId() {
        return nextPeriodId;
    }

    public void setNextPeriodId(Long nextPeriodId) {
        this.nextPeriodId = nextPeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public int getAmtScale() {
        return amtScale;
    }

    public void setAmtScale(int amtScale) {
        this.amtScale = amtScale;
    }

    public int getPriceScale() {
        return priceScale;
    }

    public void setPriceScale(int priceScale) {
        this.priceScale = priceScale;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getCheckConfigId() {
        return checkConfigId;
    }

    public void setCheckConfigId(Long checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public int getCheckWay() {
        return checkWay;
    }

    public void setCheckWay(int checkWay) {
        this.checkWay = checkWay;
    }

    public boolean getCalc() {
        return calc;
    }

    public void setCalc(boolean calc) {
        this.calc = calc;
    }

    public Long getPrePeriodId() {
        return prePeriodId;
    }

    public void setPrePeriodId(Long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    /**
     * Returns the live set, and there is no setter, so callers add members directly to the set
     * this instance owns.
     */
    public Set<Long> getBomCostCenterSet() {
        return bomCostCenterSet;
    }

    /**
     * Same as the BOM set: the set is created with the object and filled in place by callers.
     */
    public Set<Long> getCostTypeSet() {
        return costTypeSet;
    }

    /**
     * Returns null for null input. Nullable ids are only written when set, while checkway, calc
     * and the boolean flags are always written. Keys read by fromJSONString but not written here,
     * such as manuOrgId, calcsize, currCalcIndex, nestmatcheck, checkItemList and onlycheckresult,
     * do not survive a round trip. The result is the string form of a net.sf.json JSONObject.
     */
    public static String toJSONString(ActCostCalcArgs args) {
        if (args == null) {
            return null;
        }
        JSONObject params = new JSONObject();

        if (args.getOrgId() != null) {
            params.accumulate("org", args.getOrgId());
        }
        if (args.getCostAccountId() != null) {
            params.accumulate("costaccount", args.getCostAccountId());
        }

        if (args.getPeriodId() != null) {
            params.accumulate("period", args.getPeriodId());
        }

        // The pattern must match the one in fromJSONString for dates to round-trip, for example a
        // start date written as "2020-01-01 00:00:00" parses back to the same second. A local
        // instance is used because SimpleDateFormat is not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (args.getStartDate() != null) {
            params.accumulate("startDate", simpleDateFormat.format(args.getStartDate()));
        }

        if (args.getEndDate() != null) {
            params.accumulate("endDate", simpleDateFormat.format(args.getEndDate()));
        }

        if (args.getCurrencyId() != null) {
            params.accumulate("currencyId", args.getCurrencyId());
        }

        // Written as a string, for example 2 becomes "2"; fromJSONString reads it back with
        // Integer.parseInt on getString, so either form parses.
        params.accumulate("checkway", String.valueOf(args.getCheckWay()));

        if (args.getCheckConfigId() != null) {
            params.accumulate("checkConfigId", args.getCheckConfigId());
        }

        if (args.getCheckResultId() != null) {
            params.accumulate("checkResultId", args.getCheckResultId());
        }

        params.accumulate("calc", args.getCalc());

        if (args.getTaskRecordId() != null) {
            // Written as a string rather than a number; reading goes through getString and
            // Long.parseLong, so "123" and 123 give the same id.
            params.accumulate("taskRecordId", args.getTaskRecordId().toString());
        }

        if (args.getCalcReportId() != null) {
            params.accumulate("calcReportId", args.getCalcReportId());
        }

        // calSchemeId starts at 0, so this key is normally present unless a caller has set it to
        // null.
        if (args.getCalSchemeId() != null) {
            params.accumulate("calSchemeId", args.getCalSchemeId());
        }

        params.accumulate("allinvmatcalout", args.getAllInvMatCalout());

        params.accumulate("calcreduct", args.getCalcReduct());

        // Unlike the Boolean fields above, these are primitives, so they always carry true or
        // false.
        params.accumulate("nestmatautorework", args.isNestmatautorework());
        params.accumulate("matlevelonecalout", args.isMatlevelonecalout());
        params.accumulate("importfacttransfer", args.isImportfacttransfer());
        params.accumulate("negaunitpricedeal", args.isNegaunitpricedeal());

        return params.toString();
    }

    /**
     * Returns null for null, empty or whitespace-only input. Every key is optional: a missing key
     * or a JSON null leaves the field at its default, for example conversionsubdetail stays true.
     * Only date ParseException is caught. A non-numeric id makes Long.parseLong throw, and that
     * exception reaches the caller along with any parse error from JSONObject.fromObject.
     */
    public static ActCostCalcArgs fromJSONString(String costParamString) {
        if (StringUtils.isBlank(costParamString)) {
            return null;
        }

        JSONObject checkParamJs = JSONObject.fromObject(costParamString);

        ActCostCalcArgs args = new ActCostCalcArgs();

        // Keeps the raw input so later steps can read keys this method does not map.
        args.setSrcCalcJsonStr(costParamString);

        // "orgId" wins when both keys are present, for example {"orgId":"5","org":"7"} gives orgId
        // 5; "org" is the key toJSONString writes.
        if (isNotNullValue(checkParamJs, "orgId")) {
            args.setOrgId(Long.parseLong(checkParamJs.getString("orgId")));
        } else if (isNotNullValue(checkParamJs, "org")) {
            args.setOrgId(Long.parseLong(checkParamJs.getString("org")));
        }

        if (isNotNullValue(checkParamJs, "costaccount")) {
            args.setCostAccountId(Long.parseLong(checkParamJs.getString("costaccount")));
        }

        // Goes through setPeriodId so that isFirstPeriod is derived from the parsed id.
        if (isNotNullValue(checkParamJs, "period")) {
            args.setPeriodId(Long.parseLong(checkParamJs.getString("period")));
        }

        if (isNotNullValue(checkParamJs, "manuOrgId")) {
            args.setManuOrgId(Long.parseLong(checkParamJs.getString("manuOrgId")));
        }

        if (isNotNullValue(checkParamJs, "calSchemeId")) {
            args.setCalSchemeId(Long.parseLong(checkParamJs.getString("calSchemeId")));
        }

        // Both dates share one try block, so if startDate fails to parse, endDate is left unset as
        // well. The error is logged and parsing of the remaining keys continues.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (isNotNullValue(checkParamJs, "startDate")) {
                args.setStartDate(simpleDateFormat.parse(checkParamJs.getString("startDate")));
            }

            if (isNotNullValue(checkParamJs, "endDate")) {
                args.setEndDate(simpleDateFormat.parse(checkParamJs.getString("endDate")));
            }
        } catch (ParseException e) {
            logger.error("日期解析失败", e);
        }

        if (isNotNullValue(checkParamJs, "currencyId")) {
            args.setCurrencyId(Long.parseLong(checkParamJs.getString("currencyId")));
        }

        if (isNotNullValue(checkParamJs, "checkway")) {
            args.setCheckWay(Integer.parseInt(checkParamJs.getString("checkway")));
        }

        if (isNotNullValue(checkParamJs, "checkConfigId")) {
            args.setCheckConfigId(Long.parseLong(checkParamJs.getString("checkConfigId")));
        }

        if (isNotNullValue(checkParamJs, "checkResultId")) {
            args.setCheckResultId(Long.parseLong(checkParamJs.getString("checkResultId")));
        }

        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text, such
        // as "yes" or "1", gives false.
        if (isNotNullValue(checkParamJs, "calc")) {
            args.setCalc(Boolean.parseBoolean(checkParamJs.getString("calc")));
        }

        if (isNotNullValue(checkParamJs, "taskRecordId")) {
            args.setTaskRecordId(Long.parseLong(checkParamJs.getString("taskRecordId")));
        }

        if (isNotNullValue(checkParamJs, "calcReportId")) {
            args.setCalcReportId(Long.parseLong(checkParamJs.getString("calcReportId")));
        }

        if (isNotNullValue(checkParamJs, "allinvmatcalout")) {
            args.setAllInvMatCalout(Boolean.parseBoolean(checkParamJs.getString("allinvmatcalout")));
        }

        if (isNotNullValue(checkParamJs, "calcreduct")) {
            args.setCalcReduct(Boolean.parseBoolean(checkParamJs.getString("calcreduct")));
        }

        if (isNotNullValue(checkParamJs, "conversionsubdetail")) {
            args.setConversionsubdetail(Boolean.parseBoolean(checkParamJs.getString("conversionsubdetail")));
        }

        if (isNotNullValue(checkParamJs, "nestmatautorework")) {
            args.setNestmatautorework(Boolean.parseBoolean(checkParamJs.getString("nestmatautorework")));
        }

        if (isNotNullValue(checkParamJs, "matlevelonecalout")) {
            args.setMatlevelonecalout(Boolean.parseBoolean(checkParamJs.getString("matlevelonecalout")));
        }

        if (isNotNullValue(checkParamJs, "importfacttransfer")) {
            args.setImportfacttransfer(Boolean.parseBoolean(checkParamJs.getString("importfacttransfer")));
        }

        if (isNotNullValue(checkParamJs, "nestmatcheck")) {
            args.setNestmatcheck(Integer.parseInt(checkParamJs.getString("nestmatcheck")));
        }

        if (isNotNullValue(checkParamJs, "negaunitpricedeal")) {
            args.setNegaunitpricedeal(Boolean.parseBoolean(checkParamJs.getString("negaunitpricedeal")));
        }

        // The setter caps the value, so "15" is stored as 10.
        if (isNotNullValue(checkParamJs, "calcsize")) {
            args.setCalcsize(Integer.parseInt(checkParamJs.getString("calcsize")));
        }

        if (isNotNullValue(checkParamJs, "currCalcIndex")) {
            args.setCurrCalcIndex(Integer.parseInt(checkParamJs.getString("currCalcIndex")));
        }

        if (isNotNullValue(checkParamJs, "calccmpanal")) {
            args.setCalccmpanal(Boolean.parseBoolean(checkParamJs.getString("calccmpanal")));
        }

        // Appends to the list the new instance already holds. Each element goes through
        // String.valueOf before Long.parseLong, so both [1,"2"] and ["1",2] give [1, 2].
        if (isNotNullValue(checkParamJs, "checkItemList")) {
            for (Object item : checkParamJs.getJSONArray("checkItemList")) {
                args.getCheckItemList().add(Long.parseLong(String.valueOf(item)));
            }
        }

        if (isNotNullValue(checkParamJs, "onlycheckresult")) {
            args.setOnlycheckresult(Boolean.parseBoolean(checkParamJs.getString("onlycheckresult")));
        }

        return args;
    }

    /**
     * Returns false when the key is absent, when it holds the JSON null literal (JSONNull) or when
     * it maps to a Java null. Any other value counts as present, including an empty string, which
     * is then handed to the parse call for that key.
     */
    private static boolean isNotNullValue(JSONObject checkParamJs, String key) {
        if (!checkParamJs.containsKey(key)) {
            return false;
        }
        Object value = checkParamJs.get(key);
        if (value instanceof JSONNull) {
            return false;
        }
        if (value == null) {
            return false;
        }
        return true;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    /**
     * Computed on each call from calcReportId rather than read from a stored value. For example,
     * report id 1001 gives "1001", and with no report id the result is a single space.
     */
    public String getGetLogUniqueKey() {
        if (this.getCalcReportId() != null) {
            return this.getCalcReportId().toString();
        }

        return " ";
    }

    public Boolean getAllInvMatCalout() {
        return allInvMatCalout;
    }

    public void setAllInvMatCalout(Boolean allInvMatCalout) {
        this.allInvMatCalout = allInvMatCalout;
    }

    public int getMaxMatLevel() {
        return maxMatLevel;
    }

    public void setMaxMatLevel(int maxMatLevel) {
        this.maxMatLevel = maxMatLevel;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public String getDebugKeyword() {
        return debugKeyword;
    }

    /**
     * debugKeyword 用于调试排查定义的关键词，仅在未设置时写入
     */
    public void setDebugKeyword(String debugKeyword) {
        // Only an empty or null stored value can be replaced. Setting "a" and then "b" leaves "a",
        // and a later null does not clear it.
        if (StringUtils.isEmpty(this.debugKeyword)) {
            this.debugKeyword = debugKeyword;
        }
    }

    /**
     * Returns whichever set is current; the setter below replaces the reference, so a set held
     * from an earlier get is not the one used after that.
     */
    public Set<Long> getResultCostCenterIds() {
        return resultCostCenterIds;
    }

    /**
     * Stores the caller's set as is, so later changes the caller makes to it are seen here too.
     */
    public void setResultCostCenterIds(Set<Long> resultCostCenterIds) {
        this.resultCostCenterIds = resultCostCenterIds;
    }

    public Set<Long> getResultCostObjectIds() {
        return resultCostObjectIds;
    }

    public void setResultCostObjectIds(Set<Long> resultCostObjectIds) {
        this.resultCostObjectIds = resultCostObjectIds;
    }

    public String getDebugColName() {
        return debugColName;
    }

    public String getDebugColVal() {
        return debugColVal;
    }

    /**
     * Write-once like debugKeyword: the first non-empty name is kept, and null or "" still counts
     * as unset.
     */
    public void setDebugColName(String debugColName) {
        if (StringUtils.isEmpty(this.debugColName)) {
            this.debugColName = debugColName;
        }
    }

    /**
     * Same write-once rule as the column name; the two are stored independently, so a value can be
     * set before a name.
     */
    public void setDebugColVal(String debugColVal) {
        if (StringUtils.isEmpty(this.debugColVal)) {
            this.debugColVal = debugColVal;
        }
    }

    /**
     * There is no setter; the map is created with the object, and callers add material ids and
     * their cost object sets to it directly.
     */
    public Map<Long, Set<Long>> getMatCostobjectListMap() {
        return matCostobjectListMap;
    }

    /**
     * Starts as null, unlike the other sets, so readers see null until a set is assigned here.
     */
    public Set<Long> getCacheNotMatUseCostObjects() {
        return cacheNotMatUseCostObjects;
    }

    public void setCacheNotMatUseCostObjects(Set<Long> cacheNotMatUseCostObjects) {
        this.cacheNotMatUseCostObjects = cacheNotMatUseCostObjects;
    }

    /**
     * Also null until set; it is not created with the object.
     */
    public Set<Long> getCacheNestCalResultCostObjects() {
        return cacheNestCalResultCostObjects;
    }

    public void setCacheNestCalResultCostObjects(Set<Long> cacheNestCalResultCostObjects) {
        this.cacheNestCalResultCostObjects = cacheNestCalResultCostObjects;
    }

    /**
     * Created empty with the object and filled in place; there is no setter.
     */
    public Set<Long> getAssemblyCostCenterSet() {
        return assemblyCostCenterSet;
    }

    public Boolean getCalcReduct() {
        return calcReduct;
    }

    public void setCalcReduct(Boolean calcReduct) {
        this.calcReduct = calcReduct;
    }

    public Boolean getCalccmpanal() {
        return calccmpanal;
    }

    public void setCalccmpanal(Boolean calccmpanal) {
        this.calccmpanal = calccmpanal;
    }

    /**
     * The same list fromJSONString appends to; it starts empty and has no setter.
     */
    public List<Long> getCheckItemList() {
        return checkItemList;
    }

    public Long getLevelEntryId() {
        return levelEntryId;
    }

    public void setLevelEntryId(Long levelEntryId) {
        this.levelEntryId = levelEntryId;
    }

    public Long getDefaultSubElementId() {
        return defaultSubElementId;
    }

    public void setDefaultSubElementId(Long defaultSubElementId) {
        this.defaultSubElementId = defaultSubElementId;
    }

    /**
     * Defaults to true. fromJSONString can change it, but toJSONString does not write it.
     */
    public boolean getConversionsubdetail() {
        return conversionsubdetail;
    }

    public void setConversionsubdetail(boolean conversionsubdetail) {
        this.conversionsubdetail = conversionsubdetail;
    }

    public boolean isMatlevelonecalout() {
        return matlevelonecalout;
    }

    public void setMatlevelonecalout(boolean matlevelonecalout) {
        this.matlevelonecalout = matlevelonecalout;
    }

    /**
     * Defaults to 4000 and can be changed from the "nestmatcheck" key; no range check is applied.
     */
    public int getNestmatcheck() {
        return nestmatcheck;
    }

    public void setNestmatcheck(int nestmatcheck) {
        this.nestmatcheck = nestmatcheck;
    }

    public boolean isCalbyCostElement() {
        return isCalbyCostElement;
    }

    public void setCalbyCostElement(boolean calbyCostElement) {
        isCalbyCostElement = calbyCostElement;
    }

    public boolean isNestmatautorework() {
        return nestmatautorework;
    }

    public void setNestmatautorework(boolean nestmatautorework) {
        this.nestmatautorework = nestmatautorework;
    }

    public boolean isImportfacttransfer() {
        return importfacttransfer;
    }

    public void setImportfacttransfer(boolean importfacttransfer) {
        this.importfacttransfer = importfacttransfer;
    }

    public String getSrcCalcJsonStr() {
        return srcCalcJsonStr;
    }

    public void setSrcCalcJsonStr(String srcCalcJsonStr) {
        this.srcCalcJsonStr = srcCalcJsonStr;
    }

    public int getCalcsize() {
        return calcsize;
    }

    /**
     * Only an upper cap is applied: 12 becomes 10, while 0 or a negative value is stored
     * unchanged.
     */
    public void setCalcsize(int calcsize) {
        if (calcsize > 10) calcsize = 10;

        this.calcsize = calcsize;
    }

    public int getCurrCalcIndex() {
        return currCalcIndex;
    }

    /**
     * Stored without checking it against calcsize.
     */
    public void setCurrCalcIndex(int currCalcIndex) {
        this.currCalcIndex = currCalcIndex;
    }

    public boolean isNegaunitpricedeal() {
        return negaunitpricedeal;
    }

    public void setNegaunitpricedeal(boolean negaunitpricedeal) {
        this.negaunitpricedeal = negaunitpricedeal;
    }

    public boolean isOnlycheckresult() {
        return onlycheckresult;
    }

    public void setOnlycheckresult(boolean onlycheckresult) {
        this.onlycheckresult = onlycheckresult;
    }
}
