// Stand-in for the host platform's database service (global ids).
package kd.bos.servicehelper;

import kd.bos.orm.impl.Store;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
