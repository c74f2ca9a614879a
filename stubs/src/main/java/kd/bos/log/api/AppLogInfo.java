// Stand-in for the host platform's type: an entry of the application log.
package kd.bos.log.api;

/**
 * Fields of one log entry, set and read back unchanged; orgID and userID stay 0 until set.
 */
public class AppLogInfo {
    private String bizObjID;
    private long orgID;
    private long userID;
    private String opName;
    private String opDescription;

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public long getOrgID() {
        return orgID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }
}
