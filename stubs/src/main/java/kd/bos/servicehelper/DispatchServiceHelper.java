// Stand-in for the host platform's type: calls a service of another application; the stand-in's Services play them.
package kd.bos.servicehelper;

import stubs.host.Services;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(cloudId + "/" + appId + "/" + serviceName + "." + methodName, args);
    }
}
