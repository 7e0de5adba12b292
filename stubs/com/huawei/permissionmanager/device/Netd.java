/*
 * Stand-in for the device's netd daemon, reached through the reserved "netd" socket (see
 * ShadowLocalSocket). It reads the NUL-terminated "bandwidth firewall" commands the app writes,
 * keeps the blocked uids per network, and answers each command with a reply that repeats its words
 * after a success code; anything else gets an "Unknown bandwidth" reply. A stopped netd refuses
 * connections, and the connections it had fail on their next write or read.
 */
package com.huawei.permissionmanager.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Netd {
    private static Netd sNetd = new Netd();

    /** Per network ("mobile", "wifi"): uids with their own rule, and the rule of every other uid. */
    private final Map<String, Map<Integer, Boolean>> mUidBlocked = new HashMap<>();
    private final Map<String, Boolean> mAllBlocked = new HashMap<>();
    private boolean mRefusing;
    private boolean mRunning = true;

    public static synchronized Netd get() {
        return sNetd;
    }

    /** A new netd with no rules, as after a device start; the old one's connections break. */
    public static synchronized Netd restart() {
        sNetd.stop();
        sNetd = new Netd();
        return sNetd;
    }

    public synchronized void stop() {
        mRunning = false;
    }

    synchronized boolean isRunning() {
        return mRunning;
    }

    public synchronized boolean isBlocked(String network, int uid) {
        Map<Integer, Boolean> rules = mUidBlocked.get(network);
        Boolean blocked = (rules == null) ? null : rules.get(uid);
        return (blocked != null) ? blocked : mAllBlocked.getOrDefault(network, false);
    }

    /** While refusing, netd answers every command as one it does not know. */
    public synchronized void setRefusing(boolean refusing) {
        mRefusing = refusing;
    }

    synchronized String execute(String command) {
        String[] words = command.trim().split(" ");
        boolean firewall = !mRefusing && words.length >= 5 && words[1].equals("bandwidth")
                && words[2].equals("firewall") && (words[4].equals("mobile") || words[4].equals("wifi"));
        String action = firewall ? words[3] : "";
        String network = firewall ? words[4] : "";
        if ((action.equals("block") || action.equals("allow")) && words.length >= 6) {
            mUidBlocked.computeIfAbsent(network, n -> new HashMap<>())
                    .put(Integer.parseInt(words[5]), action.equals("block"));
        } else if (action.equals("block_all") || action.equals("allow_all")) {
            mUidBlocked.remove(network);
            mAllBlocked.put(network, action.equals("block_all"));
        } else {
            return "500 " + words[0] + " Unknown bandwidth cmd";
        }
        return "200 " + command;
    }

    /** One client connection: commands in, one reply per read out. */
    class Connection {
        private final ArrayDeque<byte[]> mReplies = new ArrayDeque<>();
        private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();

        private void checkRunning() throws IOException {
            if (!isRunning()) {
                throw new IOException("Connection reset by peer");
            }
        }

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                checkRunning();
                synchronized (Connection.this) {
                    if (b != 0) {
                        mCommand.write(b);
                        return;
                    }
                    String reply = execute(new String(mCommand.toByteArray(), StandardCharsets.UTF_8));
                    mCommand.reset();
                    mReplies.add((reply + '\0').getBytes(StandardCharsets.UTF_8));
                }
            }
        };

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return (read(one, 0, 1) < 0) ? -1 : one[0];
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                checkRunning();
                synchronized (Connection.this) {
                    byte[] reply = mReplies.poll();
                    if (reply == null) {
                        // With no reply queued, this returns -1 at once, where a real socket
                        // stream blocks until the daemon answers; a client that reads before
                        // writing a NUL-terminated command sees end of stream.
                        return -1;
                    }
                    int count = Math.min(length, reply.length);
                    System.arraycopy(reply, 0, buffer, offset, count);
                    if (count < reply.length) {
                        mReplies.addFirst(Arrays.copyOfRange(reply, count, reply.length));
                    }
                    return count;
                }
            }
        };
    }
}
