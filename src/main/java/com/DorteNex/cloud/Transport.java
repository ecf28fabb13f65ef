/*
 * Opens the network link for a Connectors object by attaching a UDP or TCP handler chosen by
 * settings.subMode. Both handlers run a background read thread that fills a pooled PacketBuffer
 * with the received bytes, stores the sender's address in scratch and its port in scratchLen, and
 * passes it to forward. Whatever buffer forward hands back is recycled. Outgoing buffers leave
 * through exchange. TCP opens its socket in onWrite, while UDP binds in onStart and uses onWrite
 * to fix one peer. connect2 closes the socket and clears the handler's state.
 */
package com.DorteNex.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;

public class Transport {
    Transport() {
    }

    /**
     * Mode 3 selects UDP, 4 selects TCP, and any other value throws. The link is assigned before
     * setHandler and notifyReady, so handler callbacks such as the UDP onStart can read
     * link.settings.
     */
    final void connect(final Connectors l) throws Exception {
        Connectors.LinkHandler h;
        switch (l.settings.subMode) {
            case 3: {//udp
                h = new UdpChannel();
                break;
            }
            case 4: {//tcp
                h = new TcpChannel();
                break;
            }
            default: {
                throw new Exception(AppState.getString2(R.string.e_nodevice));
            }
        }
        h.link = l;
        l.setHandler(h);
        h.notifyReady();
    }

    private final class TcpChannel extends Connectors.LinkHandler {
        private Socket socket = null;
        private Thread readThread = null;
        private InputStream input = null;
        private OutputStream output = null;

        /**
         * Reads up to 1024 bytes at offset 0. At end of stream it waits 10 ms and polls again with
         * the same buffer, so the loop ends only through an exception, such as the one read throws
         * once connect2 closes the socket; the buffer held is then recycled.
         */
        private final void readLoop(final Socket socket) {
            for (Connectors.PacketBuffer buffer = null; ; ) {
                try {
                    if (buffer == null)
                        buffer = Connectors.PacketBuffer.obtain();
                    final int r = input.read(buffer.data, 0, 1024);
                    if (r == -1) {
                        synchronized (buffer) {
                            buffer.wait(10);
                        }
                        continue;
                    }
                    buffer.writePos = r;
                    buffer.readPos = 0;
                    buffer.scratch = this.socket.getInetAddress().getAddress();
                    buffer.scratchLen = this.socket.getPort();
                    // Either way a fresh buffer is obtained for the next read: a buffer handed
                    // back is recycled, and null means forward kept the one it got.
                    buffer = forward(buffer);
                    if (buffer != null) {
                        buffer.recycle();
                        buffer = null;
                    }
                } catch (Exception e) {
                    if (buffer != null)
                        buffer.recycle();
                    break;
                }
            }
        }

        @Override
        final void connect2() {
            // Closing the socket also ends the read thread, whose blocked read then throws; a
            // failed close is only logged.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    AppState.logError(e);
                }
                socket = null;
            }
            input = null;
            output = null;
            readThread = null;
        }

        @Override
        void onWrite(byte[] address, int port) throws IOException {
            // Each call makes a blocking connection to the given peer and starts its own reader
            // thread.
            socket = new Socket(InetAddress.getByAddress(address), port);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(socket);
                }
            });
            readThread.start();
        }

        @Override
        byte[] onQuery(final String host) throws UnknownHostException {
            return InetAddress.getByName(host).getAddress();
        }

        @Override
        final void resetLink() {
            super.resetLink();
        }

        @Override
        final void onStart() {
        }

        @Override
        final Connectors.PacketBuffer exchange(final Connectors.PacketBuffer b) throws Exception {
            if (socket == null)
                throw new Exception(AppState.getString2(R.string.e_unexpected));
            // TCP sends return no buffer; the result of forward(null) is recycled. It runs before the
            // write so the waiter is announced before a fast reply can arrive and be dropped.
            Connectors.PacketBuffer r = forward(null);
            if (r != null)
                r.recycle();
            // TCP buffers carry data from offset 0 up to writePos, unlike UDP, which starts at
            // offset 20.
            output.write(b.data, 0, b.writePos);
            return null;
        }
    }

    private final class UdpChannel extends Connectors.LinkHandler {
        private DatagramSocket datagramSocket = null;
        private DatagramPacket packet = null;
        private Thread readThread = null;
        private boolean connected = false;
        private DatagramChannel channel = null;

        /**
         * Each datagram lands at offset 20 with room for 800 bytes, so readPos is 20 and writePos
         * is 20 plus its length. For example, a 100-byte datagram gives readPos 20 and writePos
         * 120, matching the offset exchange sends from.
         */
        private final void readLoop(final DatagramSocket socket) {
            DatagramPacket dgram = null;
            Connectors.PacketBuffer buffer = null;
            while (true) {
                try {
                    buffer = Connectors.PacketBuffer.obtain();
                    if (dgram == null)
                        dgram = new DatagramPacket(buffer.data, 20, 800);
                    else
                        dgram.setData(buffer.data, 20, 800);
                    // onStart sets a 1 ms timeout, so receive times out constantly; those timeouts
                    // are retried here, while any other failure, such as a closed socket, leaves
                    // the loop.
                    while (true) {
                        try {
                            socket.receive(dgram);
                            break;
                        } catch (SocketTimeoutException e) {
                        }
                    }
                    buffer.writePos = 20 + dgram.getLength();
                    buffer.readPos = 20;
                    buffer.scratch = dgram.getAddress().getAddress();
                    buffer.scratchLen = dgram.getPort();
                    buffer = forward(buffer);
                    if (buffer != null) {
                        buffer.recycle();
                        buffer = null;
                    }
                } catch (Exception e) {
                    if (dgram != null) {
                        try {
                            // Points the packet at a throwaway array before the buffer is
                            // recycled, so the packet no longer refers to the pooled array.
                            dgram.setData(new byte[1]);
                        } catch (Exception ex) {
                        }
                    }
                    if (buffer != null)
                        buffer.recycle();
                    break;
                }
            }
        }

        @Override
        final void connect2() {
            // After this, connected is false, so exchange addresses each packet from the buffer
            // again until onWrite is called.
            if (datagramSocket != null) {
                datagramSocket.close();
                datagramSocket = null;
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception ex) {
                }
                channel = null;
            }
            connected = false;
            readThread = null;
        }

        @Override
        void onWrite(byte[] address, int port) throws Exception {
            if (datagramSocket == null)
                throw new Exception(AppState.getString2(R.string.e_unexpected));
            datagramSocket.connect(InetAddress.getByAddress(address), port);
            connected = true;
        }

        @Override
        byte[] onRead() throws UnknownHostException {
            // Yields the limited-broadcast address, whose four bytes are all -1 as Java bytes;
            // exchange checks for exactly that pattern to switch broadcast on.
            return InetAddress.getByName("255.255.255.255").getAddress();
        }

        @Override
        byte[] onQuery(String host) throws UnknownHostException {
            return InetAddress.getByName(host).getAddress();
        }

        @Override
        final void resetLink() {
            super.resetLink();
        }

        @Override
        final void onStart() throws IOException {
            connected = false;
            channel = DatagramChannel.open();
            datagramSocket = channel.socket();
            datagramSocket.setSoTimeout(1);
            try {
                datagramSocket.bind(new InetSocketAddress((InetAddress) null, link.settings.localPort));
            } catch (Exception e) {
                // the configured port is unavailable: let the system pick one
                link.settings.localPort = 0;
                datagramSocket.bind(new InetSocketAddress((InetAddress) null, link.settings.localPort));
            }
            link.settings.localPort = datagramSocket.getLocalPort();
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(datagramSocket);
                }
            });
            readThread.start();
        }

        @Override
        final Connectors.PacketBuffer exchange(final Connectors.PacketBuffer buffer) throws Exception {
            if (datagramSocket == null)
                throw new Exception(AppState.getString2(R.string.e_unexpected));
            // One packet object is reused; it covers buffer bytes 20 up to writePos, e.g. writePos
            // 120 sends 100 bytes.
            if (packet == null)
                packet = new DatagramPacket(buffer.data, 20, buffer.writePos - 20);
            else
                packet.setData(buffer.data, 20, buffer.writePos - 20);
            // Without a fixed peer, the target comes from the buffer's scratch address and
            // scratchLen port, and broadcast is switched on only when all four address bytes are
            // -1.
            if (!connected) {
                packet.setAddress(InetAddress.getByAddress(buffer.scratch));
                if (buffer.scratch[0] == -1 && buffer.scratch[1] == -1 && buffer.scratch[2] == -1 && buffer.scratch[3] == -1)
                    datagramSocket.setBroadcast(true);
                else
                    datagramSocket.setBroadcast(false);
                packet.setPort(buffer.scratchLen);
            }
            datagramSocket.send(packet);
            return null;
        }
    }
}
