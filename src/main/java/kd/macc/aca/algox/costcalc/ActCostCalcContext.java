/*
 * Holds state shared across one accounting run: the batch or real-time input arguments, material
 * levels, cached allocation data and cost object ids, the task type and its configuration, check
 * counts and several allocation flags. Callers fill it through setters and read it back later. Two
 * getters build values on demand: getTaskConfig loads the configuration record on its first call
 * and keeps it. getCalcCheckWarnLevelMap creates its map on first access.
 */
package kd.macc.aca.algox.costcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcMaterial;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;

/**
 *  核算上下文，核算中公用数据
 *  
 */
public class ActCostCalcContext {

	/**
	 * A precision of 23 with a scale of 10 leaves 13 digits before the decimal point.
	 */
	public static final int DEFAULT_AMT_PRECISION = 23;
	public static final int DEFAULT_AMT_SCALE = 10;

	/**
	 * Holds the batch arguments, and realTimeInputArgs holds the real-time ones; each stays null
	 * until it is set.
	 */
	private ActCostCalcArgs inputArgs;

	private RealTimeCostCalcArgs realTimeInputArgs;

    // 物料层级列表，初始容量16
    private List<Set<ActCalcMaterial>> matLvlList = Lists.newArrayListWithExpectedSize(16);

	/**
	 * Null until set, so readers must handle a missing set.
	 */
	private Set<Long> twoLevelOutStMats = null;

    /**
     * These flags default to true, true and false when no setter runs.
     */
    private boolean isCarryNotInAmtCalc = true;

    private boolean isWipcostinBindCustom = true;

    // 分摊方式，默认"0"
    private String wipcostinAlloc = "0";

    private boolean isWipcostinExistOrg = false;

    // 缓存的Matalloc数据集
    private DataSet cacheMatallocDataSet;

    // 缓存的成本对象过滤id
    private Set<Long> cacheCostObjectFilterIds;

	// 本次核算任务类型
	private ActCalcTaskType taskType = ActCalcTaskType.PeriodEndCalc;

	// 任务配置id
	private Long taskConfigId;

	// 任务配置，按需加载
	private DynamicObject taskConfig;

	/**
	 * Boxed counts stay null, not zero, until they are set.
	 */
	private Integer checkNoPassCount;

	private Integer checkRemaindCount;

	private Map<String, String> calcCheckWarnLevelMap = null;

	public ActCostCalcArgs getInputArgs() {
		return inputArgs;
	}

	public void setInputArgs(ActCostCalcArgs inputArgs) {
		this.inputArgs = inputArgs;
	}

	public RealTimeCostCalcArgs getRealTimeInputArgs() {
		return realTimeInputArgs;
	}

	public void setRealTimeInputArgs(RealTimeCostCalcArgs realTimeInputArgs) {
		this.realTimeInputArgs = realTimeInputArgs;
	}

    public ActCalcTaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(ActCalcTaskType taskType) {
        this.taskType = taskType;
    }

	public Long getTaskConfigId() {
		return taskConfigId;
	}

	public void setTaskConfigId(Long taskConfigId) {
		this.taskConfigId = taskConfigId;
	}

	/**
	 * With no id it returns null and loads nothing. Otherwise it loads the sca_taskconfig record
	 * once and reuses it; changing taskConfigId later does not clear the cached record, so the old
	 * one is still returned.
	 */
	public DynamicObject getTaskConfig() {
		if (taskConfigId == null) {
			return null;
		}
		if (taskConfig == null) {
			taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
		}
		return taskConfig;
	}

    public List<Set<ActCalcMaterial>> getMatLvlList() {
        return matLvlList;
    }

    /**
     * Replacing the list discards the default empty list that was created with an expected size of
     * 16.
     */
    public void setMatLvlList(List<Set<ActCalcMaterial>> matLvlList) {
        this.matLvlList = matLvlList;
    }

    public DataSet getCacheMatallocDataSet() {
        return cacheMatallocDataSet;
    }

    public void setCacheMatallocDataSet(DataSet cacheMatallocDataSet) {
        this.cacheMatallocDataSet = cacheMatallocDataSet;
    }

    public Set<Long> getCacheCostObjectFilterIds() {
        return cacheCostObjectFilterIds;
    }

    public void setCacheCostObjectFilterIds(Set<Long> cacheCostObjectFilterIds) {
        this.cacheCostObjectFilterIds = cacheCostObjectFilterIds;
    }

    public Set<Long> getTwoLevelOutStMats() {
        return twoLevelOutStMats;
    }

    public void setTwoLevelOutStMats(Set<Long> twoLevelOutStMats) {
        this.twoLevelOutStMats = twoLevelOutStMats;
    }

    public Integer getCheckNoPassCount() {
        return this.checkNoPassCount;
    }

    public void setCheckNoPassCount(Integer checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Integer getCheckRemaindCount() {
        return this.checkRemaindCount;
    }

    public void setCheckRemaindCount(Integer checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    /**
     * Returns the same mutable map on every call, so entries that callers put into it stay in the
     * context.
     */
    public Map<String, String> getCalcCheckWarnLevelMap() {
        if (this.calcCheckWarnLevelMap == null) {
            this.calcCheckWarnLevelMap = Maps.newHashMapWithExpectedSize(10);
        }
        return this.calcCheckWarnLevelMap;
    }

    public boolean isCarryNotInAmtCalc() {
        return isCarryNotInAmtCalc;
    }

    public void setCarryNotInAmtCalc(boolean isCarryNotInAmtCalc) {
        this.isCarryNotInAmtCalc = isCarryNotInAmtCalc;
    }

    public boolean isWipcostinBindCustom() {
        return isWipcostinBindCustom;
    }

    public void setWipcostinBindCustom(boolean isWipcostinBindCustom) {
        this.isWipcostinBindCustom = isWipcostinBindCustom;
    }

    public String getWipcostinAlloc() {
        return wipcostinAlloc;
    }

    public void setWipcostinAlloc(String wipcostinAlloc) {
        this.wipcostinAlloc = wipcostinAlloc;
    }

    public boolean isWipcostinExistOrg() {
        return isWipcostinExistOrg;
    }

    public void setWipcostinExistOrg(boolean isWipcostinExistOrg) {
        this.isWipcostinExistOrg = isWipcostinExistOrg;
    }

}
