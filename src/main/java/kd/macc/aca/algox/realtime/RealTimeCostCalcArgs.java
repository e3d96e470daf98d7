/*
 * Carries the inputs of one real-time cost calculation run: org, cost account, periods and date
 * range, scales, log and task ids, debug filters, and id sets that narrow the cost objects,
 * materials, cost centers and cost types to calculate. fromJSONString builds an instance from a
 * JSON parameter string. From the JSON it fills only org, cost account, the two dates and type,
 * and it takes the conversion-subdetail flag from a cached business parameter. Every other field
 * keeps its default until a setter runs. The set fields start empty and their getters hand out the
 * live objects, so callers fill them in place.
 */
package kd.macc.aca.algox.realtime;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * Serializable, so every field must stay serializable; the sets created by
 * Sets.newHashSetWithExpectedSize are plain HashSet instances.
 */
public class RealTimeCostCalcArgs implements Serializable {
    private static final Log logger = LogFactory.getLog(RealTimeCostCalcArgs.class);
    private static final long serialVersionUID = 6068067846420510044L;
    private Long orgId;
    private Long costAccountId;
    private Long prePeriodId;
    private Long periodId;
    private Date startDate;
    private Date endDate;
    private Long currencyId;
    // 生产组织
    private Long manuOrgId;
    // 金额小数位
    private int amtScale;
    // 单价小数位
    private int priceScale;
    private Long checkResultId;
    private Long calcLogId;
    private Long taskRecordId;
    // true 为可以直接进入核算，false 为只需要检查
    private boolean calc = true;
    private Long costTypeId;
    // 调试关键字
    private String debugKeyword;
    /**
     * Defaults to true; fromJSONString overwrites it with the cad_bgparam value when that
     * parameter row exists.
     */
    private boolean conversionsubdetail = Boolean.TRUE;
    // 调试属性名
    private String debugColName;
    // 调试属性值
    private String debugColVal;
    // 核算成本对象
    private Set<Long> calcCostObjectSet = Sets.newHashSetWithExpectedSize(32);// 成本对象
    private Set<Long> matAllocIds = Sets.newHashSetWithExpectedSize(128);// 物料
    // 装配成本中心
    private Set<Long> assemblyCostCenterSet = Sets.newHashSetWithExpectedSize(32);
    // BOM成本中心
    private Set<Long> bomCostCenterSet = Sets.newHashSetWithExpectedSize(16);
    // 成本类型
    private Set<Long> costTypeSet = Sets.newHashSetWithExpectedSize(16);
    private String getLogUniqueKey;
    /**
     * Starts at 0 rather than null, so getDefaultSubElementId returns 0 until a setter replaces
     * it.
     */
    private Long defaultSubElementId = 0L;
    private String type;

    public Boolean getReCalc() {
        return isReCalc;
    }

    public void setReCalc(Boolean reCalc) {
        isReCalc = reCalc;
    }

    /**
     * Boxed Boolean with no initializer, so getReCalc returns null until setReCalc is called;
     * unboxing it before then throws NullPointerException.
     */
    private Boolean isReCalc;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Set<Long> getCalcCostObjectSet() {
        return calcCostObjectSet;
    }

    public void setCalcCostObjectSet(Set<Long> calcCostObjectSet) {
        this.calcCostObjectSet = calcCostObjectSet;
    }

    public Set<Long> getMatAllocIds() {
        return matAllocIds;
    }

    public void setMatAllocIds(Set<Long> matAllocIds) {
        this.matAllocIds = matAllocIds;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    private String calcType;
    private String matCostCalcType;
    private String mfgCostCalcType;
    private String calcDealType;
    public String getCalcType() {
        return calcType;
    }

    public void setCalcType(String calcType) {
        this.calcType = calcType;
    }

    private String matCostType;

    public String getMatCostCalcType() {
        return matCostCalcType;
    }

    public void setMatCostCalcType(String matCostCalcType) {
        this.matCostCalcType = matCostCalcType;
    }

    public String getMfgCostCalcType() {
        return mfgCostCalcType;
    }

    public void setMfgCostCalcType(String mfgCostCalcType) {
        this.mfgCostCalcType = mfgCostCalcType;
    }

    public String getCalcDealType() {
        return calcDealType;
    }

    public void setCalcDealType(String calcDealType) {
        this.calcDealType = calcDealType;
    }

    public String getMatCostType() {
        return matCostType;
    }

    public void setMatCostType(String matCostType) {
        this.matCostType = matCostType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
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

    public void setPriceScale(int priceScale) { this.priceScale = priceScale; }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCalcLogId() {
        return calcLogId;
    }

    public void setCalcLogId(Long calcLogId) {
        this.calcLogId = calcLogId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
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
     * Returns the live set, not a copy; ids added through this reference become part of the
     * arguments.
     */
    public Set<Long> getBomCostCenterSet() {
        return bomCostCenterSet;
    }

    public Set<Long> getCostTypeSet() {
        return costTypeSet;
    }

    /**
     * Returns null for a null, empty or whitespace-only string. Keys that are absent or JSON null
     * leave the matching field unset. A non-numeric orgId or costAccountId throws
     * NumberFormatException from Long.parseLong, while a bad date is only logged.
     */
    public static RealTimeCostCalcArgs fromJSONString(String costParamString) {
        if (StringUtils.isBlank(costParamString)) {
            return null;
        }
        JSONObject checkParamJs = JSONObject.fromObject(costParamString);
        RealTimeCostCalcArgs args = new RealTimeCostCalcArgs();
        if (isNotNullValue(checkParamJs, "orgId")) {
            // The value is read as a string and then parsed, so both "123" and 123 in the JSON
            // give 123L.
            args.setOrgId(Long.parseLong(checkParamJs.getString("orgId")));
        }
        if (isNotNullValue(checkParamJs, "costAccountId")) {
            args.setCostAccountId(Long.parseLong(checkParamJs.getString("costAccountId")));
        }

        try {
            // Both dates must match the pattern year-month-day hour:minute:second in 24-hour time.
            // Both parses share one try block, so if startDate fails to parse, endDate is never
            // attempted and both stay unset.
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
        // Defaults to true when cad_bgparam has no row with key conversionsubdetail; when the row
        // exists, its boolean value field decides.
        Boolean isConSubDetail = true;
        QFilter filter = new QFilter("key", "=", "conversionsubdetail");

        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam",
                "value", new QFilter[]{filter});
        if (param != null) {
            isConSubDetail = param.getBoolean("value");
        }
        args.setConversionsubdetail(isConSubDetail);

        if (isNotNullValue(checkParamJs, "type")) {
            args.setType(checkParamJs.getString("type"));
        }

        return args;
    }

    /**
     * True only when the key exists and its value is neither JSONNull nor Java null; json-lib
     * stores a JSON null as a JSONNull object, which a plain null check would miss.
     */
    private static boolean isNotNullValue(JSONObject checkParamJs, String key) {
        if (!checkParamJs.containsKey(key)) {
            return false;
        }
        Object value = checkParamJs.get(key);
        if (value instanceof JSONNull) {
            return false;
        }

        return value != null;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    /**
     * Built from calcLogId: an id of 42 gives "42", and a null id gives a single space, so the
     * result is never null or empty.
     */
    public String getGetLogUniqueKey() {
        if (getCalcLogId() != null) {
            return getCalcLogId().toString();
        }
        return " ";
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
     * Write-once: the value is stored only while the current keyword is null or empty, so the
     * first non-empty value wins. For example, setting "a" and then "b" keeps "a".
     */
    public void setDebugKeyword(String debugKeyword) {
        if (StringUtils.isEmpty(this.debugKeyword)) {
            this.debugKeyword = debugKeyword;
        }
    }

    public String getDebugColName() {
        return debugColName;
    }

    public String getDebugColVal() {
        return debugColVal;
    }

    /**
     * Same write-once rule as setDebugKeyword: it only fills a column name that is still empty.
     */
    public void setDebugColName(String debugColName) {
        if (StringUtils.isEmpty(this.debugColName)) {
            this.debugColName = debugColName;
        }
    }

    /**
     * Same write-once rule; once a non-empty value is stored, this setter can neither replace nor
     * clear it.
     */
    public void setDebugColVal(String debugColVal) {
        if (StringUtils.isEmpty(this.debugColVal)) {
            this.debugColVal = debugColVal;
        }
    }


    /**
     * Returns the live set; callers add assembly cost center ids through this reference.
     */
    public Set<Long> getAssemblyCostCenterSet() {
        return assemblyCostCenterSet;
    }
    public Long getDefaultSubElementId() {
        return defaultSubElementId;
    }

    public void setDefaultSubElementId(Long defaultSubElementId) {
        this.defaultSubElementId = defaultSubElementId;
    }

    public boolean getConversionsubdetail() {
        return conversionsubdetail;
    }

    public void setConversionsubdetail(boolean conversionsubdetail) {
        this.conversionsubdetail = conversionsubdetail;
    }
}
