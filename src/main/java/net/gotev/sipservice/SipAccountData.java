package net.gotev.sipservice;

import java.io.Serializable;

/**
 * A SIP account as the SDK hands it to the SIP service; it travels as an intent extra.
 */
public class SipAccountData implements Serializable {
    private String username;
    private String password;
    private String realm;
    private String host;
    private boolean tcpTransport = false;

    /**
     * The id every command names the account by.
     */
    public String getIdUri() {
        return "sip:" + username + "@" + realm;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setTcpTransport(boolean tcpTransport) {
        this.tcpTransport = tcpTransport;
    }
}
