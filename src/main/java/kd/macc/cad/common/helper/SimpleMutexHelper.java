package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.macc.cad.common.utils.AcaMutexHelper;

/**
 * Named locks per cost account, optionally per production org, on the module's lock table.
 */
public class SimpleMutexHelper {

    /**
     * Locks the account (or each given production org of it) under the name. Returns the refusal
     * text and takes nothing when any of them is held; empty when all were taken. When strict, a
     * lock of any other name on the same account also refuses.
     */
    public static String checkMutexAndLock(String lockName, boolean strict, Long costAccountId, Set<Long> manuOrgIds) {
        List<Long> taken = new ArrayList<>(8);
        for (Long manuOrgId : toManuOrgs(manuOrgIds)) {
            String error = AcaMutexHelper.requireMutex(lockName, costAccountId, manuOrgId, strict);
            if (error != null) {
                for (Long held : taken) {
                    AcaMutexHelper.releaseMutex(lockName, costAccountId, held);
                }
                return error;
            }
            taken.add(manuOrgId);
        }
        return "";
    }

    /** Releases the locks taken by checkMutexAndLock with the same name, account and orgs. */
    public static void releaseMuteFromSet(String lockName, boolean strict, Long costAccountId, Set<Long> manuOrgIds) {
        for (Long manuOrgId : toManuOrgs(manuOrgIds)) {
            AcaMutexHelper.releaseMutex(lockName, costAccountId, manuOrgId);
        }
    }

    private static List<Long> toManuOrgs(Set<Long> manuOrgIds) {
        List<Long> orgs = new ArrayList<>(8);
        if (manuOrgIds == null || manuOrgIds.isEmpty()) {
            orgs.add(0L);
        } else {
            orgs.addAll(manuOrgIds);
        }
        return orgs;
    }
}
