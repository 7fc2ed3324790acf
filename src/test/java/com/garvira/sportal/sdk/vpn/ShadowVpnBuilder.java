package com.garvira.sportal.sdk.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's side of {@link VpnService.Builder} for tests. The builder's String forms parse with Android's
 * InetAddress.parseNumericAddress, which the JDK lacks: here the numeric text is parsed with InetAddress.getByName
 * (as Robolectric's own ShadowInetAddressUtils does) and handed to the builder's real InetAddress forms. establish()
 * stands for the system's VPN manager: it hands out a file as the interface (no real network) and keeps the addresses
 * the tunnel was given.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The addresses of every interface established. */
    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    /** The file standing for the last interface established. */
    public static volatile File tun;

    @RealObject
    private VpnService.Builder builder;
    private String address;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        this.address = address + "/" + prefixLength;
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws Exception {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        tun = File.createTempFile("tun", null, RuntimeEnvironment.getApplication().getCacheDir());
        addresses.add(address);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
