/*
 * Carries the fields of a system socket message on top of SocketMessage: the other party's id, a
 * session id, support role, device type, session type and whether a socket id is required. All
 * fields are plain getters and setters with no checks.
 */
package net.selrezo.evocall.model;

public class SystemMessage extends SocketMessage {

    private String collocutorId;
    /**
     * Read and written only through getTempSessionId and setTempSessionId, so the accessor names
     * differ from the field name.
     */
    private String sessionId;
    private String supportRole;
    private String deviceType;
    private String sessionType;
    /**
     * False unless setRequiresSocketId is called.
     */
    private boolean requiresSocketId;

    public boolean isRequiresSocketId() {
        return requiresSocketId;
    }

    public void setRequiresSocketId(boolean requiresSocketId) {
        this.requiresSocketId = requiresSocketId;
    }

    public String getCollocutorId() {
        return collocutorId;
    }

    public void setCollocutorId(String collocutorId) {
        this.collocutorId = collocutorId;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getSupportRole() {
        return supportRole;
    }

    public void setSupportRole(String supportRole) {
        this.supportRole = supportRole;
    }

    public String getTempSessionId() {
        return sessionId;
    }

    public void setTempSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
