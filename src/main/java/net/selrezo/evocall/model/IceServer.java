package net.selrezo.evocall.model;

/**
 * Gson model of a STUN/TURN server from GET /api/native/webrtc/ice.
 */
public class IceServer {

    private String url;

    private String username;

    private String credential;

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getCredential() {
        return credential;
    }
}
