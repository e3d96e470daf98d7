/*
 * Appends debug messages to the debuginfo_tag field of one real-time calculation log, chosen by
 * the id given at construction. Each non-empty message goes after the text already stored, the
 * total is cut to 2,000,000 characters, and the log is saved at once. Empty messages and a missing
 * log are ignored.
 */
package kd.macc.aca.algox.realtime;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.utils.IInfoMsgHandler;

import org.apache.commons.lang3.StringUtils;

public class RealTimeDebugInfoMsgHandler implements IInfoMsgHandler, Serializable {
    private static final long serialVersionUID = 1L;
    private Long calcLogId;

    public RealTimeDebugInfoMsgHandler(Long calcLogId) {
        this.calcLogId = calcLogId;
    }

    @Override
    public void dealInfoMsg(String infoMsg) {
        if (StringUtils.isEmpty(infoMsg)) {
            return;
        }

        DynamicObject calcLog = BusinessDataServiceHelper.loadSingleFromCache(calcLogId,
                "aca_realtimecalclog", "id,debuginfo_tag");
        if (calcLog != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(calcLog.getString("debuginfo_tag"));
            sb.append(infoMsg);
            // Only the first 2,000,000 characters are kept, so once the field is full, new
            // messages are dropped rather than pushing out older text.
            calcLog.set("debuginfo_tag", StringUtils.substring(sb.toString(), 0, 2000000));
            SaveServiceHelper.update(calcLog);
        }
    }
}
