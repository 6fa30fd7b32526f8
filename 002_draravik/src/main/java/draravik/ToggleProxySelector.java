/*
 * A ProxySelector with an on/off switch. While direct is set, every URI gets a fixed one-element
 * NO_PROXY list; otherwise selection goes to the delegate. Connection failures are always reported
 * to the delegate.
 */
package draravik;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToggleProxySelector extends ProxySelector {
	
	private ProxySelector delegate;
	private boolean direct;
	private List<Proxy> noProxyList;
	
	public ToggleProxySelector(ProxySelector delegate) {
		this.delegate = delegate;
		this.noProxyList = new ArrayList<>();
		noProxyList.add(Proxy.NO_PROXY);
		// Built once and shared by every select call; it is unmodifiable so callers cannot change
		// it.
		noProxyList = Collections.unmodifiableList(noProxyList);
	}

	@Override
	public List<Proxy> select(URI uri) {
		if (isDirect()) {
			return noProxyList;
		} else {
			return delegate.select(uri);
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		delegate.connectFailed(uri, sa, ioe);
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

}
