// Stand-in for the host platform's id generator (one increasing sequence per process).
package kd.bos.id;

import kd.bos.orm.impl.Store;

public class ID {
    private ID() {
    }

    public static long genLongId() {
        return Store.nextId();
    }

    public static String genStringId() {
        return String.valueOf(Store.nextId());
    }
}
