package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.AcaMutexEnum;

/**
 * Locks of the cost module, held in this process, keyed by purpose, cost account and optionally a
 * production org (0 = the whole account). A second take of a held lock is refused; release frees
 * it and is harmless when nothing is held.
 */
public class AcaMutexHelper {

    private static final Log logger = LogFactory.getLog(AcaMutexHelper.class);

    private static final List<String[]> LOCKS = new ArrayList<>(16);

    public static void releaseMutex(AcaMutexEnum type, Long costAccountId) {
        releaseMutex(type.getValue(), costAccountId, 0L);
    }

    /**
     * Takes the lock (purpose, account, production org). It is refused when an overlapping lock of
     * the same purpose is held (same org, or either side for the whole account); when strict, also
     * when any other purpose holds an overlapping lock.
     */
    public static synchronized String requireMutex(String purpose, Long costAccountId, Long manuOrgId,
            boolean strict) {
        String account = String.valueOf(costAccountId);
        String manuOrg = String.valueOf(manuOrgId == null ? 0L : manuOrgId);
        for (String[] lock : LOCKS) {
            boolean overlap = lock[1].equals(account)
                    && ("0".equals(lock[2]) || "0".equals(manuOrg) || lock[2].equals(manuOrg));
            if (overlap && (strict || lock[0].equals(purpose))) {
                logger.info("mutex {} of cost account {} refused, held by {}", purpose, account, lock[0]);
                return String.format(ResManager.loadKDString("成本账簿“%1$s”正在执行“%2$s”操作，请稍后再试。",
                        "AcaMutexHelper_0", "macc-cad-common"), account, lock[0]);
            }
        }
        LOCKS.add(new String[] { purpose, account, manuOrg });
        return null;
    }

    public static synchronized void releaseMutex(String purpose, Long costAccountId, Long manuOrgId) {
        String account = String.valueOf(costAccountId);
        String manuOrg = String.valueOf(manuOrgId == null ? 0L : manuOrgId);
        LOCKS.removeIf(lock -> lock[0].equals(purpose) && lock[1].equals(account) && lock[2].equals(manuOrg));
    }
}
