/*
 * Tracks one run of a cost-calculation task as a persisted task-record header with entry rows, and
 * can mirror that run into a calculation report. loadOrCreateTaskRecord must run first, because it
 * fills the taskRecord field that the other methods read, either by reloading a record or by
 * building a new one from the task config's entries. Header progress and status, and some entry
 * changes, are made on the in-memory objects, flagged dirty and written with
 * BusinessDataWriter.update. The detail updaters that take a seq instead edit the cached
 * sca_taskrecord object and save it whole. In-memory entry rows are keyed by detail config id,
 * with entry id as the key when a config id is already taken.
 */
package kd.macc.aca.algox.costcalc;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcReportEntryRow;
import kd.macc.aca.algox.costcalc.common.ActCalcReportHeader;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordEntryRow;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordHeader;
import kd.macc.aca.algox.enums.CalcReportResultEnum;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaAlgoxTimeUtils;

import org.apache.commons.lang3.StringUtils;

public class ActTaskRecorder {

	protected static final Log logger = LogFactory.getLog(ActTaskRecorder.class);

	/**
	 * Resolved lazily and cached by getRecordHeadType; the class reads it only through that
	 * getter, since it stays null until first use.
	 */
	private IDataEntityType recordHeadType;

	/**
	 * Resolved lazily and cached by getRecordEntryType, like the header type.
	 */
	private IDataEntityType recordEntryType;

	/**
	 * Set only by loadOrCreateTaskRecord; while it is null, several update methods return without
	 * doing anything.
	 */
	private ActTaskRecordHeader taskRecord;

	/**
	 * Assigned only through setCalcReport; updateAndSaveCalcReport does nothing until it is set.
	 */
	private ActCalcReportHeader calcReport;

	public IDataEntityType getRecordHeadType() {
		if (recordHeadType == null)
			recordHeadType = OrmUtils.getDataEntityType(ActTaskRecordHeader.class);
		return recordHeadType;
	}

	public IDataEntityType getRecordEntryType() {
		if (recordEntryType == null)
			recordEntryType = OrmUtils.getDataEntityType(ActTaskRecordEntryRow.class);
		return recordEntryType;
	}

	public ActTaskRecordHeader getTaskRecord() {
		return taskRecord;
	}

	public ActCalcReportHeader getCalcReport() {
		return calcReport;
	}

	public void setCalcReport(ActCalcReportHeader calcReport) {
		this.calcReport = calcReport;
	}

	public ActTaskRecordHeader loadOrCreateTaskRecord(ActCostCalcContext context) {
		Long id = context.getInputArgs().getTaskRecordId();
		// A null or zero id means there is no earlier record, so a fresh global id is generated; a
		// nonzero id that fails to load falls through, and a new record is created under that same
		// id.
		if (id == null || 0 == Long.compare(0, id)) { // 第一次,采用新的id
			id = DBServiceHelper.genGlobalLongId();
		} else {// 尝试加载，失败重建
			taskRecord = loadTaskRecord(id);
			if (taskRecord != null) {
				return taskRecord;
			}
		}
		// 1.保存任务头
		taskRecord = createAndSaveTaskRecord(context, id);
		// Writes the id back into the input args, so a later call with the same context reloads
		// this record instead of creating another.
		context.getInputArgs().setTaskRecordId(id);
		return taskRecord;
	}

	public void upateTaskRecord(int mProgess, String status) {
		if (taskRecord == null) {
			return;
		}
		// Progress is additive: with stored progress 90 and mProgess 15 the total is 105, which is
		// capped at 99, so only a single increment of 100 or more sets 100.
		int totalProgress = taskRecord.getProgress() + mProgess;
		logger.info(String.format("更新进度： %s + %s = %s", taskRecord.getProgress(), mProgess, totalProgress));
		if (mProgess >= 100) {
			taskRecord.setProgress(100);
		} else if (totalProgress >= 100) {
			taskRecord.setProgress(99);
		} else {
			taskRecord.setProgress(totalProgress);
		}
		// Elapsed time is recomputed from the header's start time to now on each call, not
		// accumulated.
		taskRecord.setTime(AcaAlgoxTimeUtils.getSecond(taskRecord.getStartTime(), new Date()));
		taskRecord.setStatus(status);
		taskRecord.setDirtyFlag("Progress");
		taskRecord.setDirtyFlag("Time");
		taskRecord.setDirtyFlag("Status");
		BusinessDataWriter.update(getRecordHeadType(), new Object[] { taskRecord });
	}

	public void saveHeader() {
		if (taskRecord != null) {
			BusinessDataWriter.update(getRecordHeadType(), new Object[] { taskRecord });
		}
	}

	public void updateAndSaveCalcReport() {
		if (taskRecord == null) {
			return;
		}
		if (calcReport == null) {
			return;
		}
		// Progress, elapsed time and status are copied from the task header, so the report
		// reflects the most recent upateTaskRecord call.
		calcReport.setProgress(taskRecord.getProgress());
		calcReport.setUsetime(taskRecord.getTime());
		calcReport.setType(taskRecord.getStatus());
		// The report rows are rebuilt from scratch on every call, one per in-memory task entry
		// row, so repeated calls do not duplicate rows.
		calcReport.getEntryRows().clear();
		for (Map.Entry<Long, ActTaskRecordEntryRow> entry : taskRecord.getEntryRows().entrySet()) {
			ActTaskRecordEntryRow entryRow = entry.getValue();
			ActCalcReportEntryRow rptEntryRow = calcReport.addNewEntryRow();
			rptEntryRow.setEntryId(entryRow.getEntryId());
			rptEntryRow.setItem(entryRow.getSubName());
			rptEntryRow.setResult(entryRow.getSubStatus());
			rptEntryRow.setCnsmtime(entryRow.getSubTime() + "");// 毫秒级
			rptEntryRow.setCheckdesc(entryRow.getDetail());
		}
		BusinessDataWriter.save(ActCalcReportEntryRow.getDataEntityType(), calcReport.getEntryRows().toArray());
		BusinessDataWriter.update(ActCalcReportHeader.getDataEntityType(), new Object[] { calcReport });
	}

	/**
	 * With no detail text, an existing detail on both the cached entry and the in-memory row is
	 * kept.
	 */
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq) {
		upateTaskRecordDetail(taskConfigDetailId, status, seq, null);
	}

	public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail) {
		// Every cached entry that matches both the detail config id and the seq is changed, and
		// the whole record is then saved once.
		DynamicObject record = BusinessDataServiceHelper
				.loadSingleFromCache(Long.valueOf(getTaskRecord().getId()),
						"sca_taskrecord");
		if (record != null) {
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				if (taskConfigDetailId.compareTo(Long.valueOf(entry.getLong("detailconfig"))) == 0 && entry.getInt("seq") == seq) {
					entry.set("substatus", status);
					// Keeps the matching in-memory row in step, so a later updateAndSaveCalcReport
					// shows the new status.
					ActTaskRecordEntryRow row = findEntryRow(taskConfigDetailId, entry.getLong("id"));
					if (row != null) {
						row.setSubStatus(status);
						row.setDetail(StringUtils.isEmpty(detail) ? row.getDetail() : detail);
					}
					// A start time is stamped only the first time status "2" arrives, so a
					// repeated "2" keeps the original start.
					if (("2".equals(status)) && (entry.getDate("substarttime") == null)) {
						entry.set("substarttime", new Date());
					}
					// For statuses "4", "7" and "8" the time from the entry's start to now is
					// stored, set to zero when the computed span is negative.
					if (("4".equals(status)) || ("7".equals(status)) || ("8".equals(status))) {
						long time = AcaAlgoxTimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date());
						entry.set("subtime", Long.valueOf(time > 0L ? time : 0L));
					}
					if (!StringUtils.isEmpty(detail)) {
						entry.set("detail", detail);
					}
				}
			}
			SaveServiceHelper.update(record);
		}
	}

	/**
	 * 根据入参更新检查过程状态
	 * 
	 */
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail,
			String subParam, String subNextEntity) {
		// Unlike the four-argument form, this always overwrites detail, records no time for status
		// "8", and appends subParam to the accumulated subparam_tag text while clearing subparam.
		DynamicObject record = BusinessDataServiceHelper
				.loadSingleFromCache(Long.valueOf(getTaskRecord().getId()),
						"sca_taskrecord");
		if (record != null) {
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				if (taskConfigDetailId.compareTo(Long.valueOf(entry.getLong("detailconfig"))) == 0 && entry.getInt("seq") == seq) {
					Long entryId = entry.getLong("id");
					// The in-memory map is looked up by entry id, then by detail config id.
					ActTaskRecordEntryRow row = findEntryRow(taskConfigDetailId, entryId);
					if (row != null) {
						row.setSubStatus(status);
					}
					entry.set("substatus", status);
					if (("2".equals(status)) && (entry.getDate("substarttime") == null)) {
						entry.set("substarttime", new Date());
					}
					if (("4".equals(status)) || ("7".equals(status))) {
						long time = AcaAlgoxTimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date());
						entry.set("subtime", Long.valueOf(time > 0L ? time : 0L));
					}
					entry.set("detail", detail);
					// Example: a stored tag "a;" with subParam "b;" becomes "a;b;".
					String infoMsg = entry.getString("subparam_tag");
					infoMsg += subParam;
					entry.set("subparam", "");
					entry.set("subparam_tag", infoMsg);
					entry.set("subnextentity", subNextEntity);
				}
			}
			SaveServiceHelper.update(record);
		}
	}

	/**
	 * Works only on the in-memory row keyed by detail config id and writes the flagged fields,
	 * without loading the cached record.
	 */
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status) {
		if (taskRecord == null || taskConfigDetailId == null) {
			return;
		}
		ActTaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
		if (recordEntryRow == null) {
			return;
		}
		recordEntryRow.setSubStatus(status);
		recordEntryRow.setDirtyFlag("SubStatus");
		if ("2".equals(status)) {
			recordEntryRow.setSubStartIime(TimeServiceHelper.now());
			recordEntryRow.setDirtyFlag("SubStartIime");
		}
		// Elapsed time accumulates: a row holding subTime 3000 that has run another 2000 since its
		// last start ends with 5000, so each restart with status "2" adds one more span.
		if ("4".equals(status) || "7".equals(status)) {
			long oldTime = recordEntryRow.getSubTime();
			Long subTime = Long.valueOf(AcaAlgoxTimeUtils.getMilliSecond(recordEntryRow.getSubStartIime(),TimeServiceHelper.now())); 
			recordEntryRow.setSubTime(subTime + oldTime);
			recordEntryRow.setDirtyFlag("SubTime");
		}
		BusinessDataWriter.update(getRecordEntryType(), new Object[] { recordEntryRow });
		return;
	}


	/**
	 * Returns only the new seq and drops the entry id.
	 */
	public int saveTaskRecordEntry(String item, Long taskDetailId, String status) {
		return saveTaskRecordEntry(item, taskDetailId, status, null);
	}

	public int saveTaskRecordEntry(String item, Long taskDetailId, String status, String bigtext) {
		return saveTaskRecordEntryRtEntryId(item, taskDetailId, status, bigtext).t1;
	}

	/**
	 * <p>
	 * 新增子任务的运行记录
	 * 
	 * <p>
	 * 子任务序号从1开始
	 * 
	 * @return Tuple2<Integer,Long> t1-entrySeq ，t2-entryId
	 */
	public Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId, String status,
			String bigtext) {
		// Returns (0, 0L) when no task record is loaded, which callers can tell apart from real
		// seqs, since those start at 1.
		if (taskRecord == null) {
			return new Tuple2<>(0, 0L);
		}
		DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getTaskRecord().getId()),
				"sca_taskrecord");
		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		// The new seq is one past the cached record's current entry count: with 3 entries, the new
		// row gets seq 4.
		int seq = entrys.size() + 1;// 从1开始
		long itemId = DBServiceHelper.genGlobalLongId();
		if (record != null) {
			ActTaskRecordEntryRow recordRow = new ActTaskRecordEntryRow();
			recordRow.setEntryId(itemId);
			recordRow.setId(getTaskRecord().getId());
			recordRow.setSeq(seq);
			recordRow.setDetailConfig(taskDetailId);// 子任务详情
			recordRow.setSubName(item);// 子任务名称
			recordRow.setSubStatus(status);
			recordRow.setSubStartIime(new Date());
			// An empty status falls back to "1" and overrides the value set above.
			if (StringUtils.isEmpty(status)) {
				recordRow.setSubStatus("1");
			}
			// Non-empty large text goes to the tag field, and the plain subparam is blanked.
			if(StringUtils.isNotEmpty(bigtext)) {
				recordRow.setSubParam("");
				recordRow.setSubParam_Tag(bigtext);
			}
			// The first row for a config id is keyed by that id; a further row for the same config
			// is keyed by its own entry id so it does not replace the first, which is why
			// findEntryRow also tries the entry id.
			if (!getTaskRecord().getEntryRows().containsKey(recordRow.getDetailConfig())) {
				getTaskRecord().getEntryRows().put(recordRow.getDetailConfig(), recordRow);
			} else
				getTaskRecord().getEntryRows().put(recordRow.getEntryId(), recordRow);
			SaveServiceHelper.save(getRecordEntryType(), new Object[] { recordRow });
		}

		return new Tuple2<>(seq, itemId);
	}

	/**
	 * 更新检查信息
	 * 
	 */
	public void upateTaskRecordDetailPara(Long taskConfigDetailId, String detail, String nextPagePara) {
		if (taskRecord == null || taskConfigDetailId == null) {
			return;
		}
		// Only the key equal to the config id is tried, so a row stored under its entry id is not
		// updated here.
		ActTaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
		if (recordEntryRow == null) {
			return;
		}
		recordEntryRow.setDetail(detail);
		recordEntryRow.setSubParam(nextPagePara);
		recordEntryRow.setDirtyFlag("Detail");
		recordEntryRow.setDirtyFlag("SubParam");
		BusinessDataWriter.update(getRecordEntryType(), new Object[] { recordEntryRow });
		return;

	}

	private ActTaskRecordHeader createAndSaveTaskRecord(ActCostCalcContext context, Long taskRecordId) {
		// Builds the header in status "2" with zero progress and one entry row per task config
		// entry, numbered from 1 in config order, then saves the header and the rows separately.
		DynamicObject taskConfig = context.getTaskConfig();

		ActTaskRecordHeader recordHeader = new ActTaskRecordHeader();
		Date startTime = TimeServiceHelper.now();
		recordHeader.setId(taskRecordId);
		recordHeader.setTaskName(taskConfig.getString("name"));
		recordHeader.setStartTime(startTime);
		recordHeader.setTime(0L);
		recordHeader.setStatus("2");
		recordHeader.setProgress(0);
		recordHeader.setExecutor(RequestContext.get().getCurrUserId());
		recordHeader.setNextPage(taskConfig.getString("nextentity"));
		recordHeader.setTaskConfig(context.getTaskConfigId());

		DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
		int seq = 1;
		for (DynamicObject entry : taskConfigEntrys) {
			ActTaskRecordEntryRow recordRow = new ActTaskRecordEntryRow();
			recordRow.setEntryId(DBServiceHelper.genGlobalLongId());
			recordRow.setId(taskRecordId);
			recordRow.setSeq(seq);
			recordRow.setDetailConfig((Long) entry.getPkValue());
			recordRow.setSubName(entry.getString("subname"));
			recordRow.setSubNextEntity(entry.getString("subnextentity"));
			recordRow.setSubStatus("1");// 未开始
			if (seq == 1) {
				recordRow.setSubStartIime(startTime);// 第一条开始时间同记录父开始时间
			}
			recordHeader.getEntryRows().put(recordRow.getDetailConfig(), recordRow);
			seq++;
		}
		SaveServiceHelper.save(getRecordHeadType(), new Object[] { recordHeader });
		// The row save is skipped when the task config has no entries.
		if (!recordHeader.getEntryRows().isEmpty()) {
			SaveServiceHelper.save(getRecordEntryType(), recordHeader.getEntryRows().values().toArray());
		}
		return recordHeader;
	}

	private ActTaskRecordEntryRow findEntryRow(Long taskConfigDetailId, long entryId) {
		Map<Long, ActTaskRecordEntryRow> rows = getTaskRecord().getEntryRows();
		// A row found under the config id is accepted only when its entry id equals the one
		// sought, so a different row that shares the config id is never returned; null means no
		// in-memory row matches.
		ActTaskRecordEntryRow row = rows.get(entryId);
		if (row == null) {
			row = rows.get(taskConfigDetailId);
			if (row != null && !Long.valueOf(entryId).equals(row.getEntryId())) {
				row = null;
			}
		}
		return row;
	}

	private ActTaskRecordHeader loadTaskRecord(Long taskRecordId) {
		Object[] recordObjs = BusinessDataServiceHelper.load(new Object[] { taskRecordId }, getRecordHeadType());
		// Returns null when the header id is not found, which makes loadOrCreateTaskRecord create
		// a new record under that id.
		if (recordObjs == null || recordObjs.length == 0)
			return null;
		ActTaskRecordHeader recordHead = (ActTaskRecordHeader) recordObjs[0];
		IDataManager dataManager = DataManagerUtils.getDataManager(getRecordEntryType());
		dataManager.setSelectHeadOnly(true);
		List<SqlParameter> sqlParams = new ArrayList<>(1);
		sqlParams.add(new SqlParameter("fid", Types.BIGINT, taskRecordId));
		ReadWhere where = new ReadWhere("fid = ?", sqlParams);
		// Entry rows come from a separate query on fid and are keyed by detail config id, so when
		// two rows share a config id, the one read later replaces the earlier.
		Object[] entryObjs = dataManager.read(where);
		for (Object entryObj : entryObjs) {
			ActTaskRecordEntryRow entryRow = (ActTaskRecordEntryRow) entryObj;
			recordHead.getEntryRows().put(entryRow.getDetailConfig(), entryRow);
		}
		return recordHead;
	}

	// 更新检查处理情况（类型和运行时长和计算进度）
	public void upateTaskRecordHander(Long checkResultId, ActCostCalcContext context) {
		// An empty or zero report id leaves the report untouched.
		if (AcaAlgoxEmptyOrZeroUtils.isEmpty(checkResultId)) {
			return;
		}
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(checkResultId,
				"aca_calcreport");
		// Any failed check marks the report as failed, otherwise a positive remaind count gives
		// type "5", and otherwise it succeeds; for example, no-pass 0 and remaind 2 give "5".
		if (context.getCheckNoPassCount().intValue() > 0) {
			checkResult.set("type", CalcReportResultEnum.CALCREPORT_FAIL.getValue());
		} else if (context.getCheckRemaindCount().intValue() > 0) {
			checkResult.set("type", "5");
		} else {
			checkResult.set("type", CalcReportResultEnum.CALCREPORT_SUC.getValue());
		}
		long time = taskRecord.getTime();
		// Usetime is at least 1, so a run recorded with zero time still shows a nonzero duration,
		// and progress is set to 100 whatever the header holds.
		time = time <= 0L ? 1L : time;
		checkResult.set("usetime", Long.valueOf(time));
		checkResult.set("progress", Integer.valueOf(100));
		SaveServiceHelper.save(new DynamicObject[] { checkResult });
	}
}
