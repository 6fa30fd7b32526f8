/*
 * Holds proxy settings as a Serializable bean with field-based JAXB access: a policy string from
 * the three constants, a list of custom proxies, authentication flags and the credentials. The
 * username and password are kept only in encrypted form. Their setters encrypt through
 * CipherHolder into the hash fields, and their getters decrypt on each call, passing null through
 * without calling the cipher. With field access, JAXB binds the stored hash fields rather than the
 * clear-text getters. toString renders the object as JSON through TextUtils.
 */
package draravik.config;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import draravik.parse.CipherHolder;
import draravik.parse.ClassTarget;
import draravik.parse.TextUtils;

@ClassTarget
@XmlAccessorType(XmlAccessType.FIELD)
public class WFProxyConfig implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization from deriving one from the class shape.
     */
    public static final long serialVersionUID = 12345678987654321L;
    public static final String NO_PROXY = "NO_PROXY";
    public static final String USE_SYSTEM_SETTINGS = "USE_SYSTEM_SETTINGS";
    public static final String CUSTOM_PROXY = "CUSTOM_PROXY";

    /**
     * A new instance starts with NO_PROXY until a policy is set.
     */
    private String proxyPolicy = NO_PROXY;
    private List<ProxyInfo> customProxiesList;
    private boolean requiresAuthentication;
    private boolean useSameProxySettingsForAllProtocols;
    private String usernameHash;
    private String passwordHash;

    public String getProxyPolicy() {
        return proxyPolicy;
    }

    public void setProxyPolicy(String proxyPolicy) {
        this.proxyPolicy = proxyPolicy;
    }

    public List<ProxyInfo> getCustomProxiesList() {
        return customProxiesList;
    }

    public void setCustomProxiesList(List<ProxyInfo> customProxiesList) {
        this.customProxiesList = customProxiesList;
    }

    public boolean isRequiresAuthentication() {
        return requiresAuthentication;
    }

    public void setRequiresAuthentication(boolean requiresAuthentication) {
        this.requiresAuthentication = requiresAuthentication;
    }

    /**
     * Returns the decrypted username.
     */
    public String getUsername() {
        // A null stored value returns null without reaching the cipher; any other value is
        // decrypted on each call.
        String atUsernameHash = getUsernameHash();
        if(atUsernameHash == null) {
            return atUsernameHash;
        }
        return CipherHolder.getInstance().decrypt(atUsernameHash);
    }

    /**
     * null clears the stored value; any other username is encrypted before it is stored.
     */
    public void setUsername(String username) {
        if(username == null) {
            setUsernameHash(username);
        } else {
            setUsernameHash(CipherHolder.getInstance().encrypt(username));
        }
    }

    /**
     * Returns the decrypted password.
     */
    public String getPassword() {
        String atPasswordHash = getPasswordHash();
        if(atPasswordHash == null) {
            return atPasswordHash;
        }
        return CipherHolder.getInstance().decrypt(atPasswordHash);
    }

    /**
     * Works the same way as setUsername: null clears the stored value, and any other value is
     * stored encrypted.
     */
    public void setPassword(String password) {
        if(password == null) {
            setPasswordHash(password);
        } else {
            setPasswordHash(CipherHolder.getInstance().encrypt(password));
        }
    }

    public boolean isUseSameProxySettingsForAllProtocols() {
        return useSameProxySettingsForAllProtocols;
    }

    public void setUseSameProxySettingsForAllProtocols(boolean useSameProxySettingsForAllProtocols) {
        this.useSameProxySettingsForAllProtocols = useSameProxySettingsForAllProtocols;
    }

    @Override
    public String toString() {
        return TextUtils.toJson(this);
    }

    /**
     * These accessors store and return the CipherHolder output as it is, with no encryption or
     * decryption. getUsername and getPassword decrypt it.
     */
    public String getUsernameHash() {
        return usernameHash;
    }

    public void setUsernameHash(String usernameHash) {
        this.usernameHash = usernameHash;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }
}
