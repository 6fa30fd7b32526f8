/*
 * Wraps another ProxySelector and uses a runtime directMode flag to decide whether select returns
 * a fixed no-proxy answer or asks the wrapped selector.
 */
package draravik.config;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Delegates to another selector unless switched to direct mode, in which case no proxy is used.
public class SwitchableProxySelector extends ProxySelector {

    private ProxySelector delegate;
    private boolean directMode;
    private List<Proxy> directProxies;

    /**
     * The single NO_PROXY list is built once and made unmodifiable, so every direct-mode caller
     * gets the same list and none can change it.
     */
    public SwitchableProxySelector(ProxySelector delegatePS) {
        this.delegate = delegatePS;
        directProxies = new ArrayList<>();
        directProxies.add(Proxy.NO_PROXY);
        directProxies = Collections.unmodifiableList(directProxies);
    }

    @Override
    public List<Proxy> select(URI uri) {
        if (isDirectMode()) {
            return directProxies;
        }
        return delegate.select(uri);
    }

    /**
     * Failures are passed to the delegate even while direct mode is on.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        delegate.connectFailed(uri, sa, ioe);
    }

    public boolean isDirectMode() {
        return directMode;
    }

    public void setDirectMode(boolean directMode) {
        this.directMode = directMode;
    }
}
