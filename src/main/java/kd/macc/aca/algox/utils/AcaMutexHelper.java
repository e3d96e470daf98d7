package kd.macc.aca.algox.utils;

import kd.macc.aca.algox.enums.AcaMutexEnum;

/**
 * 本模块的互斥锁，与成本公共模块共用同一把锁表
 */
public class AcaMutexHelper {

    /** Returns the refusal text when the lock is held elsewhere, or null once taken. */
    public static String requireMutex(AcaMutexEnum type, Long costAccountId) {
        return kd.macc.cad.common.utils.AcaMutexHelper.requireMutex(type.getValue(), costAccountId, 0L, false);
    }

    public static void releaseMutex(AcaMutexEnum type, Long costAccountId) {
        kd.macc.cad.common.utils.AcaMutexHelper.releaseMutex(type.getValue(), costAccountId, 0L);
    }
}
