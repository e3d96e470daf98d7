package kd.macc.aca.algox.costcalc.action;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.utils.IInfoMsgHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Appends debug text to the long text of one task record entry, the one with the given seq.
 */
public class DebugInfoMsgHandler implements IInfoMsgHandler, Serializable {
    private static final long serialVersionUID = 1L;
    private Long taskRecordId;
    private int seq;

    public DebugInfoMsgHandler(Long taskRecordId, int seq) {
        this.taskRecordId = taskRecordId;
        this.seq = seq;
    }

    @Override
    public void dealInfoMsg(String infoMsg) {
        if (StringUtils.isEmpty(infoMsg) || taskRecordId == null) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskRecordId, "sca_taskrecord");
        if (record == null) {
            return;
        }
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            if (entry.getInt("seq") == seq) {
                String text = StringUtils.defaultString(entry.getString("subparam_tag")) + infoMsg;
                // Only the first 2,000,000 characters are kept, as for the real-time log.
                entry.set("subparam_tag", StringUtils.substring(text, 0, 2000000));
                SaveServiceHelper.update(record);
                return;
            }
        }
    }
}
