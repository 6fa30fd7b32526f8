package draravik.config;

import java.io.Serializable;

/**
 * One custom proxy entry of WFProxyConfig: its type ("HTTP", "HTTPS" or "SOCKS"), address and
 * port (-1 when none).
 */
public class ProxyInfo implements Serializable {

    private String type;
    private String address;
    private int port = -1;

    public ProxyInfo() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
