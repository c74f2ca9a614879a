// Stand-in for the host platform's type: writes the application log; the stand-in keeps it in the store (bos_applog).
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;
import stubs.host.Host;

public class LogServiceHelper {
    public static void addLog(AppLogInfo log) {
        Host.add("bos_applog", "bizobjid", log.getBizObjID(), "orgid", log.getOrgID(), "userid", log.getUserID(),
                "opname", log.getOpName(), "opdescription", log.getOpDescription());
    }
}
