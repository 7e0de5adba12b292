/*
 * Stand-in for the device's reserved local sockets: a Robolectric shadow of android.net.LocalSocket
 * (registered in robolectric.properties) whose connect to "netd" hands out the streams of the
 * in-process netd stand-in, Netd, while it runs. Any other socket fails to connect, as on a device
 * without it.
 */
package com.huawei.permissionmanager.device;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private Netd.Connection mConnection;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (!"netd".equals(endpoint.getName())) {
            throw new IOException("No such socket: " + endpoint.getName());
        }
        if (!Netd.get().isRunning()) {
            throw new IOException("Connection refused");
        }
        mConnection = Netd.get().new Connection();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connection().in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connection().out;
    }

    @Implementation
    protected void close() {
        // Only forgets the connection: streams already handed out keep working, unlike a real
        // LocalSocket, whose close shuts them.
        mConnection = null;
    }

    private Netd.Connection connection() throws IOException {
        if (mConnection == null) {
            throw new IOException("socket not connected");
        }
        return mConnection;
    }
}
