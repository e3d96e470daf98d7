package kd.macc.aca.algox.costcalc.action;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The out-calculation service failed, or reported materials it could not calculate.
 */
public class ActCalcCallCalOutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Without a message, the text lists the failed materials and the service's run time, since
     * callers show only getMessage().
     */
    public ActCalcCallCalOutException(String message, Map<Long, Map<String, String>> failMatInfos, Date startTime,
            Date endTime) {
        super(StringUtils.isNotEmpty(message) || failMatInfos == null ? message
                : String.format("failMatInfos: %s, startTime: %s, endTime: %s", failMatInfos, startTime, endTime));
    }
}
