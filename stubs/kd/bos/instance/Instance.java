// Stand-in for the host platform's instance info: one id per process.
package kd.bos.instance;

public class Instance {
    private static final String INSTANCE_ID = "instance-" + ProcessHandle.current().pid();

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
