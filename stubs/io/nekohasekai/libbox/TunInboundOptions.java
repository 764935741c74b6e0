// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// TunInboundOptions: the TunOptions built from a "tun" inbound of a config
// ("address", "mtu", "auto_route", "route_address").
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TunInboundOptions implements TunOptions {
    private static final int DEFAULT_MTU = 9000;

    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final List<String> dnsServerAddress = new ArrayList<>();

    TunInboundOptions(JSONObject inbound) {
        mtu = inbound.optInt("mtu", DEFAULT_MTU);
        autoRoute = inbound.optBoolean("auto_route", false);
        split(inbound.optJSONArray("address"), inet4Address, inet6Address);
        split(inbound.optJSONArray("route_address"), inet4RouteAddress, inet6RouteAddress);
        // The engine answers DNS on the tun address itself.
        if (!inet4Address.isEmpty()) {
            dnsServerAddress.add(inet4Address.get(0).address());
        }
        if (!inet6Address.isEmpty()) {
            dnsServerAddress.add(inet6Address.get(0).address());
        }
    }

    private static void split(JSONArray array, List<RoutePrefix> v4, List<RoutePrefix> v6) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            RoutePrefix prefix = RoutePrefix.parse(array.optString(i, ""));
            (prefix.isIPv6() ? v6 : v4).add(prefix);
        }
    }

    @Override
    public int getMTU() {
        return mtu;
    }

    @Override
    public RoutePrefixIterator getInet4Address() {
        return prefixes(inet4Address);
    }

    @Override
    public RoutePrefixIterator getInet6Address() {
        return prefixes(inet6Address);
    }

    @Override
    public boolean getAutoRoute() {
        return autoRoute;
    }

    @Override
    public StringIterator getDNSServerAddress() {
        Iterator<String> it = dnsServerAddress.iterator();
        return new StringIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public String next() {
                return it.next();
            }
        };
    }

    @Override
    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes(inet4RouteAddress);
    }

    @Override
    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes(inet6RouteAddress);
    }

    @Override
    public RoutePrefixIterator getInet4RouteRange() {
        return prefixes(inet4RouteAddress);
    }

    @Override
    public RoutePrefixIterator getInet6RouteRange() {
        return prefixes(inet6RouteAddress);
    }

    private static RoutePrefixIterator prefixes(List<RoutePrefix> list) {
        Iterator<RoutePrefix> it = list.iterator();
        return new RoutePrefixIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public RoutePrefix next() {
                return it.next();
            }
        };
    }
}
