/*
 * Runs the Android side of a link to an external connector box over a USB accessory, Bluetooth
 * RFCOMM or TCP, and carries the connector's numbered slots over one framed byte stream. A connect
 * thread (connectLoop) opens the transport and retries on timers, and startSession then starts a
 * reader thread that parses frames and hands them to dispatchFrame. dispatchFrame routes each
 * request to the control Session, the KeyInjector, the TcpRelay or a Channel and answers it, while
 * replies complete the single pending sendAndWait call, matched by sequence number.
 * Session.initialize must run after the reader starts, because it builds the slot table that
 * channels bind to. Work that has to leave the reader or connect threads is posted to the Handler
 * as messages 100 to 104.
 */
package com.DorteNex.cloud;

import android.app.Instrumentation;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.UUID;

/**
 * Only one transport is active at a time. ipAddress set means network; otherwise bluetoothName set
 * means Bluetooth; otherwise a USB accessory is used. connectLoop, scheduleTimeout and
 * ensureConnected all branch in that same order.
 */
final class DeviceConnection {
    /**
     * Reply payload handed from the reader thread to sendAndWait. It is written and taken only
     * under readLock, and whoever takes it must recycle it.
     */
    private Connectors.PacketBuffer pendingReply;
    /**
     * Network settings copied from the session by startConnecting. port is kept in 1..65535
     * (default 55555) and timeoutMs in 1..30000 (default 1000). timeoutMs also sets the TCP reply
     * wait, the UDP discovery timeout and the connect timeout.
     */
    private int port;
    private int timeoutMs;
    /**
     * True from the moment an attempt is launched until connectLoop has handled its result. While
     * it is set, startConnecting, the timeout runnable and ensureConnected do not wake the loop.
     */
    private boolean starting;
    /**
     * Set by ensureConnected while it waits. connectLoop then leaves its result in hasResult and
     * resultError instead of starting the session itself.
     */
    private boolean suspended;
    /**
     * Outcome of the latest attempt, kept for a suspended caller. hasResult true with resultError
     * null means the transport opened. Both are consumed and cleared under stateLock by
     * ensureConnected or retryConnect.
     */
    private boolean hasResult;
    private String resultError;
    /**
     * Set under stateLock to end connectLoop's idle wait or TCP ping cycle early and make it
     * retry. It is cleared when an attempt finishes.
     */
    private boolean wakeRequested;
    /**
     * Handler(Callback) binds to the Looper of the thread that builds this object, so messages 100
     * to 104 run there, away from the reader and connect threads.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return DeviceConnection.this.handleMessage2(message);
        }
    });
    private String bluetoothName = null;
    private String ipAddress = null;
    private boolean connected = false;
    /**
     * Id of the current connectLoop thread, or 0 when there is none. stopConnecting clears it, and
     * the loop exits once the field no longer matches its own id.
     */
    private long threadId = 0;
    /**
     * Guards the connect-thread handshake (hasResult, resultError, suspended, wakeRequested,
     * threadId) and is the monitor connectLoop waits on between attempts.
     */
    private final Object stateLock = new Object();
    private final Session session = new Session();
    private final KeyInjector keyInjector = new KeyInjector();
    private final TcpRelay relay = new TcpRelay();
    /**
     * Singly linked list of open channels, newest first. It is changed under channelLock.
     */
    private Channel channels = null;
    private BluetoothSocket bluetoothSocket = null;
    private ParcelFileDescriptor accessoryDescriptor = null;
    private Socket tcpSocket = null;
    /**
     * Volatile because closeStreams on another thread nulls it to end the reader's loop.
     */
    private volatile InputStream input = null;
    private OutputStream output = null;
    /**
     * readLock pairs sendAndWait with the reader's delivery of replies. writeLock keeps whole
     * request/reply exchanges from overlapping. channelLock guards the channel list and slot
     * binding.
     */
    private Object readLock = new Object();
    private Object writeLock = new Object();
    private Object channelLock = new Object();
    /**
     * replyReceived tells a delivered reply apart from a timeout or a disconnect wake-up.
     * awaitingReply makes late or unrequested replies get recycled instead of kept.
     */
    private boolean replyReceived = false;
    private boolean awaitingReply = false;
    /**
     * Id of the live reader thread, or 0 when there is none. Changing it makes the old reader stop
     * and skip its clean-up.
     */
    private long readerThreadId = 0;
    /**
     * True from startSession until disconnect or reader exit. sendAndWait refuses to send while it
     * is false.
     */
    private boolean running = false;
    /**
     * Incremented before each request. A reply counts only if it carries the current value.
     */
    private volatile int sequence = 0;

    /**
     * With false, gives the asset folder name. With true, gives the firmware file name for the
     * mode byte that initialize stored in AppState.session.mode: modes 5, 6 and 4 each have their
     * own file, and every other mode shares a fourth. The names are kept as byte arrays and
     * decoded with the platform charset.
     */
    private final String resolveAssetName(boolean withExtension) {
        byte[] name;
        if (!withExtension) {
            name = new byte[]{102, 105, 114, 109, 119, 97, 114, 101};
        } else {
            byte deviceType = AppState.session.mode;
            name = deviceType == 5 ? new byte[]{70, 83, 67, 95, 67, 111, 109, 98, 105, 46, 100, 97, 116}
                    : deviceType == 6 ? new byte[]{109, 68, 83, 46, 100, 97, 116}
                    : deviceType == 4 ? new byte[]{77, 50, 95, 68, 83, 46, 100, 97, 116}
                    : new byte[]{68, 111, 99, 107, 83, 116, 97, 116, 105, 111, 110, 46, 100, 97, 116};
        }
        return new String(name);
    }

    /**
     * Runs on the handler's thread for work posted by other threads: 100 after the reader loses
     * its stream, 102 for key events that carry a character, 103 for a changed configuration
     * counter and 104 for control data. 101 retries a parked connect result. Returning false lets
     * the Handler go on to its own handleMessage as well.
     */
    private final boolean handleMessage2(Message message) {
        switch (message.what) {
            case 100:
                resetAndSchedule();
                break;

            case 101:
                retryConnect();
                break;

            case 102:
                keyInjector.dispatchKey(message.obj);
                break;

            case 103:
                session.onTimeCheck((short) message.arg1);
                break;

            case 104:
                session.dispatchData((byte) message.arg1, message.obj);
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Brings an opened transport into use. running is set before the reader starts, so the
     * reader's first replies can be delivered. A one-byte ping follows, then initialize queries
     * the connector, and connected turns true only after initialize succeeds. Any failure tears
     * the transport down and rethrows with the general connect-failure text in front, unless the
     * error already is that text.
     */
    private final void startSession() throws Exception {
        try {
            running = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceConnection.this.readLoop();
                }
            });
            readerThreadId = thread.getId();
            thread.start();
            AppState.setDebugEnabled(true);
            try {
                // A non-zero status on this one-byte slot-0 request makes sendAndWait return null
                // instead of throwing. Only a timeout or a missing connector can raise here, and
                // that is swallowed as well.
                sendAndWait((byte) 0, new byte[]{0}, 0, 1);
            } catch (Exception e) {
            }
            session.initialize();
            connected = true;
        } catch (Exception err) {
            disconnect();
            String errorText = FileUtils.errorText(err);
            String baseError = AppState.getString2(R.string.e_ce_fail);
            if (baseError.equals(errorText)) {
                throw new Exception(errorText);
            } else {
                throw new Exception(baseError + " " + errorText);
            }
        }
    }

    /**
     * Picks up a result that connectLoop parked for a suspended caller. It does nothing once
     * connected, after stopConnecting, or while a caller is still suspended and will consume the
     * result itself. A failed result is dropped without a message.
     */
    private final void retryConnect() {
        boolean done;
        String error;
        synchronized (stateLock) {
            if (this.connected || this.threadId == 0 || this.suspended) {
                return;
            }
            done = this.hasResult;
            this.hasResult = false;
            error = this.resultError;
            this.resultError = null;
        }
        if (done && error == null) {
            try {
                startSession();
                // A session without a license key still runs, but the user gets a short notice.
                if ((FileUtils.isBlank(AppState.session.licenseKey))) {
                    AppState2.showTemporaryText(AppState.getString2(R.string.e_ce_nolicense));
                }
            } catch (Exception e) {
                MessageDialog.showError(e);
            }
        }
    }

    /**
     * Handles message 100. It tears down what is left of the transport and, for network and
     * Bluetooth links, arms the delayed retry.
     */
    private final void resetAndSchedule() {
        disconnect();
        scheduleTimeout();
    }

    /**
     * Called on the reader thread for each checked frame. Type 0 is a request from the connector:
     * it is routed by slot (1 keyboard, 0 control session, 12 TCP relay, otherwise the channel
     * whose connector handle equals the slot byte) and answered with a type 1 frame carrying the
     * same sequence number and the handler's reply, or an empty payload. Type 1 is a reply to one
     * of our own requests. The method owns data and must recycle it or pass it on.
     */
    private final void dispatchFrame(byte type, byte slot, int seq, Connectors.PacketBuffer data) {
        try {
            if (data != null) {
                // Rewinds the buffer so handlers read from the start of the payload; the reader
                // filled it by index without moving readPos.
                data.readPos = 0;
            }
            if (type == 0) {
                Connectors.PacketBuffer reply = null;

                if (slot == 1) {
                    reply = keyInjector.enqueue(data);
                } else {
                    if (slot == 0) {
                        reply = session.enqueue(data);
                    } else {
                        if (slot == 12) {
                            reply = relay.enqueue(data);
                        } else {
                            Channel channel;
                            channel = this.channels;
                            while (channel != null) {
                                // Matches on the connector-side handle rather than the local slot
                                // index, since outgoing frames for a channel also carry its handle
                                // in the slot byte.
                                if (channel.handle == slot) {
                                    break;
                                }
                                channel = channel.next;
                            }
                            if (channel != null) {
                                reply = channel.forward(data);
                            } else if (data != null) {
                                data.recycle();
                            }
                        }
                    }
                }

                try {
                    sendFrame((byte) 1, slot, seq, (reply != null ? reply.data : null), 0, (reply == null ? 0 : reply.writePos));
                } catch (Exception e) {
                }
                if (reply != null) {
                    reply.recycle();
                }
            }

            if (type == 1) {
                synchronized (readLock) {
                    // Only the reply to the request now waiting is kept; a stale one is recycled.
                    // Example: if request 7 timed out and request 8 is now waiting, a late reply 7
                    // is discarded.
                    if (seq == sequence && awaitingReply) {
                        pendingReply = data;
                        replyReceived = true;
                        readLock.notify();
                    } else if (data != null) {
                        data.recycle();
                    }
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * Reads frames from the connector. A frame starts with four 0xFE bytes, followed by the frame type,
     * a header (slot, 16-bit length, 32-bit sequence), the payload and two checksum bytes.
     * Four 0xFE bytes followed by 0xFF stand for a 0xFE data byte.
     */
    private final void readLoop() {
        // The loop runs only while readerThreadId still equals this id, so startSession or
        // disconnect can retire this reader by changing the field.
        long id = Thread.currentThread().getId();
        byte[] buffer = new byte[1024];
        // Parser state. escapeCount counts consecutive 0xFE bytes and is held at 4 once a marker
        // is seen. state is 0 while hunting for a frame start, 1 while reading the seven header
        // bytes and 2 while reading the payload and checksums. sum and xorSum are the two running
        // checksums.
        int escapeCount = 0;
        int state = 0;
        byte sum = 0;
        byte xorSum = 0;
        int index = 0;
        int packetLength = 0;
        int seqNumber = 0;
        Connectors.PacketBuffer packet = null;
        byte checksum = 0;
        boolean hasStatus = false;
        byte slot = 0;
        byte frameType = 0;

        try {
            while (readerThreadId == id) {
                InputStream stream = input;
                if (stream == null) {
                    break;
                }
                // For Bluetooth the stream is polled every 20 ms instead of blocking in read, so
                // the loop ends soon after closeStreams clears input or the reader id changes.
                if (bluetoothName != null) {
                    while (stream.available() == 0 && input != null) {
                        synchronized (stream) {
                            stream.wait(20);
                        }
                    }
                    if (readerThreadId != id) {
                        break;
                    }
                }
                int bytesRead = stream.read(buffer);
                // A negative count is end of stream; leaving the loop leads to the shutdown steps
                // below.
                if (readerThreadId != id || bytesRead > 1024 || bytesRead < 0) {
                    break;
                }
                for (int i = 0; i < bytesRead; i++) {
                    byte value = buffer[i];
                    // 0xFE handling: the first three bytes of a run are ordinary data. The fourth
                    // is held back until the next byte shows whether it starts a frame or is data.
                    if (value == -2) {
                        // A fifth 0xFE keeps the marker state and abandons any frame in progress,
                        // so a long run of 0xFE before a frame still synchronizes.
                        if (escapeCount == 4) {
                            state = 0;
                            continue;
                        }
                        escapeCount++;
                        if (escapeCount == 4) {
                            continue;
                        }
                    } else {
                        if (escapeCount == 4) {
                            // After a marker in hunt state, only type 0 or 1 starts a frame. The
                            // sum is seeded with the type and the xor with the negated type,
                            // exactly as sendFrame does.
                            if (state == 0) {
                                if (value == 0 || value == 1) {
                                    xorSum = (byte) -value;
                                    frameType = value;
                                    sum = frameType;
                                    state = 1;
                                    index = 0;
                                }
                                escapeCount = 0;
                                continue;
                            }
                            // Inside a frame, a marker followed by anything other than 0xFF ends
                            // the frame unread. 0xFF means the held 0xFE was data, and that 0xFE
                            // is processed in place of the 0xFF.
                            if (value != -1) {
                                escapeCount = 0;
                                state = 0;
                                continue;
                            }
                            value = -2;
                        }
                        escapeCount = 0;
                    }
                    if (state == 1) {
                        sum += value;
                        xorSum ^= value;
                        // Header bytes count toward both checksums. The 16-bit length keeps the
                        // sign of its high byte, and the sequence number is assembled low byte
                        // first.
                        int nextIndex = index + 1;
                        switch (index) {
                            case 0:
                                slot = value;
                                break;
                            case 1:
                                packetLength = value & 0xff;
                                break;
                            case 2:
                                packetLength |= value << 8;
                                break;
                            case 3:
                                seqNumber = value & 0xff;
                                break;
                            case 4:
                                seqNumber |= value << 8 & 0xff00;
                                break;
                            case 5:
                                seqNumber |= value << 16 & 0xff0000;
                                break;
                            case 6:
                                seqNumber |= value << 24;
                                // a negative length marks a frame that starts with a 32-bit status
                                if (packetLength < 0) {
                                    // Example: length bytes FC FF give -4, so the payload is four
                                    // bytes long and all four hold the status.
                                    packetLength = -packetLength;
                                    hasStatus = true;
                                } else {
                                    hasStatus = false;
                                }
                                // Frames longer than 1024 bytes, or status frames too short to
                                // hold the status, are dropped and the parser goes back to
                                // hunting. The pooled packet is reused across dropped or empty
                                // frames and replaced only after it has been handed on.
                                if (packetLength <= 1024 && (!hasStatus || packetLength >= 4)) {
                                    if (packet == null) {
                                        packet = Connectors.PacketBuffer.obtain();
                                    }
                                    packet.writePos = packetLength;
                                    state = 2;
                                } else {
                                    escapeCount = 0;
                                    state = 0;
                                }
                                nextIndex = 0;
                                break;
                            default:
                                break;
                        }
                        index = nextIndex;
                        continue;
                    }
                    if (state != 2) {
                        continue;
                    }
                    // Payload bytes are stored raw. Their checksum contribution is added in one
                    // pass once both checksum bytes have arrived.
                    if (index < packetLength) {
                        packet.data[index] = value;
                        index++;
                        continue;
                    }
                    if (index == packetLength) {
                        index++;
                        checksum = value;
                        continue;
                    }
                    // Both checks must pass: the byte sum of type, header and payload must equal
                    // the first checksum byte, and their xor, seeded with the negated type, must
                    // equal the second. A frame that fails is dropped without any reply, so a
                    // request waiting for it times out.
                    if (index == packetLength + 1) {
                        for (int j = 0; j < packetLength; j++) {
                            byte[] data = packet.data;
                            sum += data[j];
                            xorSum = (byte) (data[j] ^ xorSum);
                        }
                        if (sum == checksum && xorSum == value) {
                            if (hasStatus) {
                                byte[] data = packet.data;
                                // The status is the first four payload bytes, read low byte first;
                                // those bytes stay in the payload.
                                packet.status = data[1] << 8 & 0xff00 | data[0] & 0xff | data[2] << 16 & 0xff0000
                                        | data[3] << 24;
                            } else {
                                packet.status = 0;
                            }
                            // A non-empty packet now belongs to dispatchFrame, so a fresh one is
                            // obtained for the next frame. An empty frame is dispatched as null
                            // and the buffer is kept.
                            if (packet.writePos != 0) {
                                dispatchFrame(frameType, slot, seqNumber, packet);
                                escapeCount = 0;
                                state = 0;
                                packet = null;
                                continue;
                            }
                            dispatchFrame(frameType, slot, seqNumber, null);
                        }
                        escapeCount = 0;
                        state = 0;
                        continue;
                    }
                    escapeCount = 0;
                    state = 0;
                }
            }
        } catch (Exception err) {
        }

        // Only a reader that was not retired tidies up. It blocks further requests, wakes a
        // waiting sendAndWait so that it reports a timeout, resets the channels and slots, and
        // posts message 100 so the teardown and retry run on the handler thread. After disconnect
        // the id is already 0, so none of this happens.
        if (readerThreadId == id) {
            readerThreadId = 0;
            synchronized (readLock) {
                running = false;
                readLock.notify();
            }
            session.reset();
            handler.obtainMessage(100).sendToTarget();
        }
    }

    /**
     * Arms one delayed wake-up of connectLoop: 10 s for a network link, 20 s for Bluetooth, and
     * none for USB or when no connect thread runs. When it fires, it wakes the loop only if the
     * loop is idle: not connected, not in an attempt, holding no parked result and not being
     * waited on by ensureConnected.
     */
    private final void scheduleTimeout() {
        if ((ipAddress == null && bluetoothName == null) || threadId == 0) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((bluetoothName == null && ipAddress == null) || threadId == 0 || connected || starting
                        || hasResult || suspended) {
                    return;
                }
                synchronized (stateLock) {
                    wakeRequested = true;
                    stateLock.notify();
                }
            }
        }, (ipAddress != null ? 10000 : 20000));
    }

    /**
     * Sends one request frame and blocks for its reply. writeLock keeps a second caller from
     * sending until this exchange ends, and readLock is released during the wait so the reader can
     * deliver. The wait is 200 ms on USB and Bluetooth and timeoutMs on TCP. A null return means
     * an empty reply; the caller owns a non-null reply and must recycle it.
     */
    private final Connectors.PacketBuffer sendAndWait(byte slot, byte[] data, int offset, int length) throws Exception {
        Connectors.PacketBuffer reply;
        boolean received;
        synchronized (writeLock) {
            synchronized (readLock) {
                if (!running) {
                    throw new Exception(AppState.getString2(R.string.e_noconnector));
                }
                // The frame is sent while readLock is held, so a reply cannot be delivered before
                // awaitingReply and the new sequence number are in place.
                sendFrame((byte) 0, slot, ++sequence, data, offset, length);
                awaitingReply = true;
                pendingReply = null;
                replyReceived = false;
                int timeout = (tcpSocket == null ? 200 : timeoutMs);
                if (timeout > 0) {
                    readLock.wait(timeout);
                } else {
                    readLock.wait();
                }
                awaitingReply = false;
                reply = pendingReply;
                pendingReply = null;
                received = replyReceived;
            }
        }
        // received stays false when the wait ran out or was ended by disconnect or reader
        // shutdown; both cases surface as a timeout error.
        if (!received) {
            throw new Exception(AppState.getString2(R.string.e_timeout));
        }
        if (reply != null && reply.status != 0) {
            // The one-byte slot-0 ping used by startSession and the keep-alive may fail by status:
            // it returns null instead of throwing.
            if (slot == 0 && length == 1) {
                reply.recycle();
                return null;
            }
            String message;
            int status = reply.status;
            // Statuses from -2147483648 up to -2147483642, and two further fixed values, map to
            // specific messages. Any other non-zero status is reported through a format string.
            if (status == -2147483648) {
                message = AppState.getString2(R.string.e_ce_fail);
            } else if (status == -2147483647) {
                message = AppState.getString2(R.string.e_ce_invalidhandle);

            } else if (status == -2147483646) {
                message = AppState.getString2(R.string.e_ce_outofmemory);
            } else if (status == -2147483645) {
                message = AppState.getString2(R.string.e_ce_drv_notfound);
            } else if (status == -2147483644) {
                message = AppState.getString2(R.string.e_ce_invalidcmd);
            } else if (status == -2147483643) {
                message = AppState.getString2(R.string.e_ce_invalidarg);
            } else if (status == -2147483642) {
                message = AppState.getString2(R.string.e_ce_noconnection);
            } else {
                message = (status == -2146959359 ? AppState.getString2(R.string.e_ce_devnotsupported) : (status == -2146959358 ? AppState.getString2(R.string.e_ce_badlicense) : String.format(AppState.getString2(R.string.e_connectorerror), reply.status)));
            }
            reply.recycle();
            throw new Exception(message);
        }
        return reply;
    }

    /**
     * Writes one frame in the format readLoop parses: marker, type, slot, 16-bit length and 32-bit
     * sequence low byte first, payload, then the sum and xor checksums. escapeCount runs over
     * every byte after the marker, and after each fourth consecutive 0xFE a 0xFF is inserted,
     * which the checksums do not cover. The frame is built in a pooled buffer and may go out in
     * several writes.
     */
    private final void sendFrame(byte msgType, byte slot, int seq, byte[] data, int offset, int dataLen) throws Exception {
        Connectors.PacketBuffer pkt = Connectors.PacketBuffer.obtain();
        try {
            OutputStream os = output;
            // A null output means the transport is closed; callers see the same error as for a
            // timeout.
            if (os == null) {
                throw new Exception(AppState.getString2(R.string.e_timeout));
            }
            byte[] buf = pkt.data;
            // frame start marker
            buf[0] = -2;
            buf[1] = -2;
            buf[2] = -2;
            buf[3] = -2;
            buf[4] = msgType;
            buf[5] = slot;
            // The checksums start from the type exactly as the reader seeds them: sum = type and
            // xor = -type.
            byte checksum1 = (byte) (msgType + buf[5]);
            byte checksum2 = (byte) ((byte) -msgType ^ buf[5]);
            int escapeCount = (buf[5] == -2 ? 1 : 0);
            int writeOffset = 6;
            buf[6] = (byte) dataLen;
            checksum1 = (byte) (checksum1 + buf[6]);
            checksum2 = (byte) (checksum2 ^ buf[6]);
            if (buf[6] == -2) {
                escapeCount++;
                if (escapeCount == 4) {
                    writeOffset++;
                    buf[writeOffset] = -1;
                    escapeCount = 0;
                }
            } else {
                escapeCount = 0;
            }
            writeOffset++;
            buf[writeOffset] = (byte) (dataLen >> 8);
            checksum1 = (byte) (checksum1 + buf[writeOffset]);
            checksum2 = (byte) (checksum2 ^ buf[writeOffset]);
            if (buf[writeOffset] == -2) {
                escapeCount++;
                if (escapeCount == 4) {
                    writeOffset++;
                    buf[writeOffset] = -1;
                    escapeCount = 0;
                }
            } else {
                escapeCount = 0;
            }
            writeOffset++;
            buf[writeOffset] = (byte) seq;
            checksum1 = (byte) (checksum1 + buf[writeOffset]);
            checksum2 = (byte) (checksum2 ^ buf[writeOffset]);
            if (buf[writeOffset] == -2) {
                escapeCount++;
                if (escapeCount == 4) {
                    writeOffset++;
                    buf[writeOffset] = -1;
                    escapeCount = 0;
                }
            } else {
                escapeCount = 0;
            }
            writeOffset++;
            buf[writeOffset] = (byte) (seq >> 8);
            checksum1 = (byte) (checksum1 + buf[writeOffset]);
            checksum2 = (byte) (checksum2 ^ buf[writeOffset]);
            if (buf[writeOffset] == -2) {
                escapeCount++;
                if (escapeCount == 4) {
                    writeOffset++;
                    buf[writeOffset] = -1;
                    escapeCount = 0;
                }
            } else {
                escapeCount = 0;
            }
            writeOffset++;
            buf[writeOffset] = (byte) (seq >> 16);
            checksum1 = (byte) (checksum1 + buf[writeOffset]);
            checksum2 = (byte) (checksum2 ^ buf[writeOffset]);
            if (buf[writeOffset] == -2) {
                escapeCount++;
                if (escapeCount == 4) {
                    writeOffset++;
                    buf[writeOffset] = -1;
                    escapeCount = 0;
                }
            } else {
                escapeCount = 0;
            }
            writeOffset++;
            buf[writeOffset] = (byte) (seq >> 24);
            checksum1 = (byte) (checksum1 + buf[writeOffset]);
            checksum2 = (byte) (checksum2 ^ buf[writeOffset]);
            if (buf[writeOffset] == -2) {
                escapeCount++;
                if (escapeCount == 4) {
                    writeOffset++;
                    buf[writeOffset] = -1;
                    escapeCount = 0;
                }
            } else {
                escapeCount = 0;
            }
            for (int i = 0; i < dataLen; i++) {
                int writeOffset2 = writeOffset + 1;
                buf[writeOffset2] = data[i + offset];
                checksum1 = (byte) (checksum1 + buf[writeOffset2]);
                checksum2 = (byte) (checksum2 ^ buf[writeOffset2]);
                // Example: payload FE FE FE FE goes out as FE FE FE FE FF. The reader treats the
                // first three as data, and the fourth as data too once the FF confirms it.
                if (buf[writeOffset2] == -2) {
                    escapeCount++;
                    if (escapeCount == 4) {
                        writeOffset2++;
                        buf[writeOffset2] = -1;
                        escapeCount = 0;
                    }
                } else {
                    escapeCount = 0;
                }
                writeOffset = writeOffset2;
                // Flushes once 1020 or more bytes are pending and restarts at index 0. After this
                // check at most one payload byte, two checksum bytes and one inserted 0xFF for
                // each are written, so no index past 1022 is used.
                if (writeOffset >= 0x3FB) {
                    os.write(buf, 0, writeOffset + 1);
                    writeOffset = -1;
                }
            }
            writeOffset++;
            buf[writeOffset] = checksum1;
            if (buf[writeOffset] == -2) {
                escapeCount++;
                if (escapeCount == 4) {
                    writeOffset++;
                    buf[writeOffset] = -1;
                    escapeCount = 0;
                }
            } else {
                escapeCount = 0;
            }
            writeOffset++;
            buf[writeOffset] = checksum2;
            if (buf[writeOffset] == -2) {
                escapeCount++;
                if (escapeCount == 4) {
                    writeOffset++;
                    buf[writeOffset] = -1;
                }
            }
            os.write(buf, 0, writeOffset + 1);
        } finally {
            pkt.recycle();
        }
    }

    /**
     * Stops the session without triggering the reader's own clean-up: readerThreadId is cleared
     * first, so the reader skips session.reset and message 100. Any waiting request is woken and
     * fails as a timeout. If a reader was running, an empty slot-0 frame with sequence 0 is sent
     * before the streams close, and its send errors are ignored.
     */
    private final void disconnect() {
        AppState.setDebugEnabled(false);
        connected = false;
        running = false;
        synchronized (readLock) {
            readLock.notify();
        }
        if (readerThreadId != 0) {
            readerThreadId = 0;
            try {
                sendFrame((byte) 0, (byte) 0, 0, (byte[]) null, 0, 0);
            } catch (Exception e) {
            }
        }
        relay.reset();

        closeStreams();
    }

    /**
     * Closes every transport object that exists and nulls it. Close errors are ignored so that one
     * failed close does not keep the others open. Nulling input also ends the reader's Bluetooth
     * poll and its loop.
     */
    private final void closeStreams() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception err) {
            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception err) {
            }
            output = null;
        }
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (Exception err) {
            }
            tcpSocket = null;
        }
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception err) {
            }
            bluetoothSocket = null;
        }
        if (accessoryDescriptor != null) {
            try {
                accessoryDescriptor.close();
            } catch (Exception err) {
            }
            accessoryDescriptor = null;
        }
    }

    /**
     * Body of the connect thread. Each pass opens the transport chosen by startConnecting and
     * records the result under stateLock. It then either starts the session itself or leaves the
     * result for a suspended ensureConnected. Afterwards it sleeps: after a failure for 10 s
     * (network), 20 s (Bluetooth) or until woken (USB); after success until woken, pinging every
     * 10 s on TCP. Any wake while the thread is still current starts a new pass, and
     * stopConnecting ends the thread by clearing threadId.
     */
    private final void connectLoop() {
        DatagramSocket udpSocket = null;
        long id = Thread.currentThread().getId();
        boolean firstAttempt = true;
        do {
            try {
                String error;
                try {
                    if (ipAddress == null) {
                        if (bluetoothName != null) {
                            closeStreams();
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            if (adapter == null) {
                                throw new Exception(AppState.getString2(R.string.e_bt_btoff));
                            }
                            BluetoothDevice device = null;
                            // Bluetooth: the device is looked up among bonded devices by exact
                            // name. Its first advertised service UUID must equal the fixed UUID
                            // used for the RFCOMM socket, and a device with no cached UUIDs is
                            // rejected.
                            for (BluetoothDevice dev : adapter.getBondedDevices()) {
                                if (dev.getName().equals(bluetoothName)) {
                                    device = dev;
                                    break;
                                }
                            }
                            if (device == null) {
                                throw new Exception(AppState.getString2(R.string.e_bt_btdevnotfound));
                            }
                            UUID serialPortId = new UUID(18695992643584L, -9223371485494954757L);
                            ParcelUuid[] uuids = device.getUuids();
                            if (uuids == null || uuids.length < 1 || serialPortId.compareTo(uuids[0].getUuid()) != 0) {
                                throw new Exception(AppState.getString2(R.string.e_bt_btdevnotfound));
                            }
                            bluetoothSocket = device.createRfcommSocketToServiceRecord(serialPortId);
                            bluetoothSocket.connect();
                            input = bluetoothSocket.getInputStream();
                            output = bluetoothSocket.getOutputStream();
                        } else {
                            closeStreams();
                            UsbManager usbManager = (UsbManager) AppState.appContext.getSystemService(Context.USB_SERVICE);
                            UsbAccessory[] accessories = usbManager.getAccessoryList();
                            if (accessories == null) {
                                throw new Exception(AppState.getString2(R.string.e_noconnector));
                            }
                            int index;
                            // USB: the first attached accessory whose manufacturer matches the
                            // fixed name, ignoring case, is used. No accessories, or none
                            // matching, reports no connector.
                            for (index = 0; index < accessories.length
                                    && (!accessories[index].getManufacturer().equalsIgnoreCase("TFPK LLC")); index++) {
                            }
                            if (index == accessories.length) {
                                throw new Exception(AppState.getString2(R.string.e_noconnector));
                            }
                            if (!usbManager.hasPermission(accessories[index])) {
                                // From API 31 the intent is marked mutable, so the system can add
                                // the grant extra. The attempt fails now, and a later attempt
                                // succeeds once the user grants permission.
                                int flags = (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                                PendingIntent intent = PendingIntent.getBroadcast(AppState.application, 0,
                                        new Intent("com.PRIDATIA.DorteNex.action.USB_PERMISSION"), flags);
                                usbManager.requestPermission(accessories[index], intent);
                                // Throwing here records a failed attempt. A USB loop then sleeps
                                // until woken, so a later startConnecting after the grant makes
                                // the next attempt.
                                throw new Exception(AppState.getString2(R.string.e_ce_permission));
                            }
                            synchronized (usbManager) {
                                usbManager.wait(10);
                            }
                            accessoryDescriptor = usbManager.openAccessory(accessories[index]);
                            if (accessoryDescriptor == null) {
                                throw new Exception(AppState.getString2(R.string.e_noconnector));
                            }
                            FileDescriptor fd = accessoryDescriptor.getFileDescriptor();
                            input = new FileInputStream(fd);
                            output = new FileOutputStream(fd);
                            // An empty frame is written right after opening, before the reader
                            // starts; nothing waits for an answer to it.
                            sendFrame((byte) 0, (byte) 0, 0, (byte[]) null, 0, 0);
                        }
                    } else {
                        int targetPort = port;
                        byte[] ip;
                        closeStreams();
                        // An address containing a dot is parsed directly. Anything else, including
                        // an empty string, is treated as a discovery name or number for the UDP
                        // broadcast.
                        if (!FileUtils.isBlank(ipAddress) && ipAddress.indexOf(46) >= 0) {
                            ip = FileUtils.toAddressBytes(ipAddress);
                            if (ip == null) {
                                throw new Exception(AppState.getString2(R.string.e_cantconvertaddr));
                            }
                            if (targetPort <= 0) {
                                targetPort = 55555;
                            }
                        } else {
                            // no address given: look for the connector by a UDP broadcast
                            udpSocket = new DatagramSocket();
                            // Each receive waits timeoutMs / 3 + 50 ms. With the default of 1000
                            // that is 383 ms, or about 1.15 s over three sends.
                            udpSocket.setSoTimeout(timeoutMs / 3 + 50);
                            udpSocket.setBroadcast(true);

                            // Request layout: a fixed four-byte tag, a kind byte (1, or 2 when
                            // ipAddress is a number), the packet length 20, up to 12 bytes of name
                            // or number text in bytes 6 to 17, and a 16-bit CRC of bytes 0 to 17
                            // stored low byte first.
                            byte[] requestPacket = new byte[20];
                            requestPacket[0] = 69;
                            requestPacket[1] = 67;
                            requestPacket[2] = 82;
                            requestPacket[3] = 81;
                            requestPacket[4] = 1;
                            requestPacket[5] = 20;

                            if (!FileUtils.isBlank(ipAddress)) {
                                int udpPort = -1;
                                try {
                                    // A numeric ipAddress such as "7" is sent as its decimal text
                                    // with kind 2. A name is sent in the app charset and cut to 12
                                    // bytes.
                                    udpPort = Integer.valueOf(ipAddress);
                                } catch (Exception err) {
                                }
                                byte[] name;
                                if (udpPort >= 0) {
                                    requestPacket[4] = 2;
                                    name = String.valueOf(udpPort).getBytes();
                                } else {
                                    name = ipAddress.getBytes(AppState.charset);
                                }
                                int copyIndex = 0;
                                for (int idx = 6; copyIndex < name.length && idx < 18; idx++) {
                                    requestPacket[idx] = name[copyIndex];
                                    copyIndex++;
                                }
                            }

                            short crc = 0;
                            // Byte-by-byte 16-bit CRC starting from 0. Replies are checked with
                            // the same steps over their first 30 bytes.
                            for (int i = 0; i < 18; i++) {
                                short mixed = (short) (crc ^ (short) (requestPacket[i] & 0xff));
                                short low = (short) ((mixed << 4 ^ mixed) & 0xff);
                                crc = (short) (mixed >> 8 & 0xff ^ low << 8 ^ low << 3 ^ low >> 4 & 0xfff);
                            }
                            requestPacket[18] = (byte) crc;
                            requestPacket[19] = (byte) (crc >> 8);
                            InetAddress broadcastAddress = InetAddress
                                    .getByAddress(new byte[]{-1, -1, -1, -1});
                            DatagramPacket sendPacket = new DatagramPacket(requestPacket, 20,
                                    broadcastAddress, 12321);
                            byte[] buffer = new byte[33];
                            DatagramPacket receivePacket = new DatagramPacket(buffer, 33);
                            int attempt = 0;
                            ip = null;
                            while (true) {
                                // Up to three sends. A receive timeout or an unusable reply throws
                                // into the catch below, and attempt then decides whether to send
                                // again.
                                udpSocket.send(sendPacket);
                                Exception lastError;
                                try {
                                    udpSocket.receive(receivePacket);
                                    int received = receivePacket.getLength();
                                    // A usable reply is exactly 32 bytes with a matching CRC. It
                                    // carries the connector's IPv4 address in bytes 20 to 23 and
                                    // its port, high byte first, in bytes 18 and 19.
                                    if (received == 32) {
                                        crc = 0;
                                        // the attempt counter also serves as the checksum index here
                                        for (attempt = 0; attempt < 30; attempt++) {
                                            short mixed = (short) (crc ^ (short) (buffer[attempt] & 0xff));
                                            short low = (short) ((mixed << 4 ^ mixed) & 0xff);
                                            crc = (short) (mixed >> 8 & 0xff ^ low << 8 ^ low << 3
                                                    ^ low >> 4 & 0xfff);
                                        }
                                        if (buffer[30] == (byte) crc && buffer[31] == (byte) (crc >> 8)) {
                                            ip = new byte[4];
                                            ip[0] = buffer[20];
                                            ip[1] = buffer[21];
                                            ip[2] = buffer[22];
                                            ip[3] = buffer[23];
                                            targetPort = buffer[18] << 8 & 0xff00 | buffer[19] & 0xff;
                                        }
                                    }
                                    if (ip != null) {
                                        try {
                                            udpSocket.close();
                                            udpSocket = null;
                                        } catch (Exception err) {
                                        }
                                        break;
                                    }
                                    throw new Exception(AppState.getString2(R.string.e_noconnector));
                                } catch (Exception err) {
                                    lastError = err;
                                }
                                // The CRC loop leaves attempt at 30, so a 32-byte reply that fails
                                // its CRC ends the search at once. Only timeouts and replies of
                                // other lengths lead to a second and third send.
                                if (attempt < 2) {
                                    attempt++;
                                    continue;
                                }
                                try {
                                    udpSocket.close();
                                    udpSocket = null;
                                } catch (Exception err) {
                                }
                                // After the last attempt, the error from the final receive (a
                                // timeout or no-connector) becomes the attempt's result.
                                throw lastError;
                            }
                        }
                        // The first connection made by this thread gets twice the timeout, and
                        // later reconnects get the plain timeout. No-delay is set because each
                        // request is a small frame that waits for its reply.
                        tcpSocket = new Socket();
                        tcpSocket.connect(new InetSocketAddress(InetAddress.getByAddress(ip), targetPort),
                                (firstAttempt ? timeoutMs * 2 : timeoutMs));
                        tcpSocket.setTcpNoDelay(true);
                        input = tcpSocket.getInputStream();
                        output = tcpSocket.getOutputStream();
                    }
                    error = null;
                } catch (Exception err) {

                    // Any failure leaves no half-open transport behind, and error holds the text
                    // stored as the attempt's result.
                    closeStreams();
                    if (udpSocket != null) {
                        try {
                            udpSocket.close();
                        } catch (Exception closeErr) {
                        }
                        udpSocket = null;
                    }
                    error = FileUtils.errorText(err);
                }
                synchronized (stateLock) {
                    // If stopConnecting cleared or replaced threadId while this attempt ran, the
                    // thread ends without touching the shared result fields.
                    if (threadId != id) {
                        break;
                    }
                    wakeRequested = false;
                    hasResult = true;
                    resultError = error;
                    // A suspended ensureConnected takes the result and starts the session itself.
                    // Otherwise the result is consumed here at once, so hasResult stays false for
                    // the idle checks elsewhere.
                    if (suspended) {
                        stateLock.notify();
                    } else {
                        hasResult = false;
                        resultError = null;
                        if (error == null) {
                            try {
                                startSession();
                                if (FileUtils.isBlank(AppState.session.licenseKey)) {
                                    if (!Flags.licenseChecked) {
                                        AppState2.showTemporaryText(AppState.getString2(R.string.e_ce_nolicense));
                                    }
                                }
                            } catch (Exception err) {
                                MessageDialog.showError(err);
                            }
                        }
                    }
                    // starting is cleared before sleeping so that startConnecting and the timeout
                    // runnable may wake the loop again.
                    starting = false;
                    if (error != null) {
                        if (ipAddress != null) {
                            stateLock.wait(10000);
                        } else {
                            if (bluetoothName != null) {
                                stateLock.wait(20000);
                            } else {
                                stateLock.wait();
                            }
                        }
                    } else {
                        if (tcpSocket != null) {
                            // keep the TCP connection alive with a ping every 10 seconds
                            int pingFailures = 0;
                            // The ping cycle ends only when the thread is stopped or wakeRequested
                            // is set; after a lost link, that flag comes from the scheduleTimeout
                            // armed by message 100. Four failed pings in a row close the streams,
                            // which makes the reader exit and start that path. Later cycles skip
                            // the ping because tcpSocket is then null.
                            do {
                                stateLock.wait(10000);
                                if (threadId != id || wakeRequested) {
                                    break;
                                }
                                if (tcpSocket != null) {
                                    try {
                                        sendAndWait((byte) 0, new byte[]{0}, 0, 1);
                                        pingFailures = 0;
                                    } catch (Exception err) {
                                        pingFailures++;
                                        if (pingFailures > 3) {
                                            closeStreams();
                                        }
                                    }
                                }
                            } while (true);
                        } else {
                            stateLock.wait();
                        }
                    }
                    // If this is still the current thread, a new attempt is marked as under way
                    // and the loop repeats; otherwise the thread ends.
                    if (threadId == id) {
                        starting = true;
                        firstAttempt = false;
                        continue;
                    }
                    break;
                }
            } catch (Exception err) {
                FileUtils.errorText(err);
                return;
            }
        } while (true);
    }

    /**
     * Text for connector port 1 to 4: the name of the device in that serial slot, a generic
     * connected text for an unnamed device, or the disconnected text.
     */
    final String statusText(int reserved) {
        return session.slotName(reserved);
    }

    /**
     * Reports whether the bundled firmware asset is newer than the connector's firmware. It needs
     * a connector that can sync with version 256 or higher, and an asset folder holding the
     * model's file. That file must be over 20000 bytes, its byte 2 must match the model code
     * (6→12, 5→13, 4→10, others 9), and it must have a higher version, or the same version with a
     * higher build. Example: connector 0x0102 rev 5 and file 0x0102 build 7 give true; file 0x0101
     * gives false. Errors are shown and give false.
     */
    final boolean hasFirmwareUpdate() {
        InputStream assetStream = null;
        try {
            if (!AppState.session.canSync()) {
                return false;
            }
            if (session.info.version < 256) {
                return false;
            }
            AssetManager assets = AppState.application.getAssets();
            String folderName = resolveAssetName(false);
            String fileName = resolveAssetName(true);
            String[] files = assets.list(folderName);

            if (files == null || files.length == 0) {
                return false;
            }
            for (String candidate : files) {
                if (candidate.equals(fileName)) {
                    assetStream = assets.open(folderName + "/" + fileName);
                    // available() is taken as the whole asset size and read once. An asset of
                    // 20000 bytes or fewer is skipped, so the loop ends with false.
                    int assetSize = assetStream.available();
                    byte[] assetData = new byte[assetSize];
                    assetStream.read(assetData);
                    assetStream.close();
                    assetStream = null;
                    if (assetSize > 20000) {
                        int heterogeneity;
                        // resolveAssetName picks the file by AppState.session.mode, while this
                        // check uses info.model; initialize sets both from the same reply byte.
                        if (session.info.model == 6) {
                            heterogeneity = 12;
                        } else if (session.info.model == 5) {
                            heterogeneity = 13;
                        } else {
                            if (session.info.model == 4) {
                                heterogeneity = 10;
                            } else {
                                heterogeneity = 9;
                            }
                        }
                        if (assetData[2] != heterogeneity) {
                            return false;
                        }
                        // Version and build are 16-bit values, low byte first, at bytes 4–5 and
                        // 6–7.
                        int fileVersion = '\uff00' & (assetData[5] << 8) | assetData[4] & 255;
                        int fileBuild = (assetData[7] << 8 & 255 << 8) | assetData[6] & 255;
                        if (fileVersion < session.info.version) {
                            return false;
                        }
                        return fileVersion != session.info.version || fileBuild > session.info.revision;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (Exception err) {
                }
            }
            MessageDialog.showMessage(FileUtils.errorText(e));
            return false;
        }
    }

    /**
     * Starts connecting only for a USB link, meaning no Bluetooth name and no network address. If
     * a connect thread already exists, it first checks that a matching accessory is attached and
     * permitted, so an existing thread is only woken when the accessory can be opened. Errors are
     * ignored.
     */
    final void autoConnect() {
        try {
            if (FileUtils.isBlank(bluetoothName) && ipAddress == null) {

                if (threadId != 0) {
                    UsbManager usbManager = (UsbManager) AppState.appContext.getSystemService(
                            "usb");
                    UsbAccessory[] accessories = usbManager.getAccessoryList();
                    if (accessories == null) {
                        return;
                    }
                    int index;
                    for (index = 0; index < accessories.length
                            && (!accessories[index].getManufacturer().equalsIgnoreCase("TFPK LLC")); index++) {
                    }
                    if (index == accessories.length) {
                        return;
                    }
                    if (!usbManager.hasPermission(accessories[index])) {
                        return;
                    }
                }
                startConnecting();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Writes a 16-bit value to a connector register through the control session; errors from the
     * exchange propagate.
     */
    final void setParam(int param, int arg) throws Exception {
        session.writeRegister(param, arg);
    }

    /**
     * Sends the network configuration to the connected connector (rebindSlots sends only for model
     * 0), then drops the link and shows the setup-done dialog. Any error is shown with the
     * configuration-error prefix.
     */
    final void runSetup() {
        try {
            if (!AppState.session.canStart()) {
                return;
            }

            ensureConnected();
            session.rebindSlots();

            disconnect();
            MessageDialog.showOkDialog(AppState.getString2(R.string.e_ce_setupok), null);
        } catch (Exception err) {
            MessageDialog.showMessage(
                    AppState.getString2(R.string.e_ce_conferror) + " " + FileUtils.errorText(err));
        }

    }

    /**
     * Checks the bundled firmware and passes it to checkUpdate, which asks the user before
     * uploading. It needs a license and a live connection, refuses Bluetooth links and needs a
     * version of 256 or higher. The asset must be at least 20000 bytes. Everything except its last
     * two bytes is the image, and the image's byte sum modulo 65536 must equal those two bytes
     * read low first. Example: image bytes 01 FF sum to 0x0100, so the trailer must be 00 01.
     */
    final void applyUpdate() {
        InputStream assetStream = null;
        try {
            ensureConnected();
            if (bluetoothName != null) {
                throw new Exception(AppState.getString2(R.string.e_ce_nobtupdate));
            }
            if (!AppState.session.canSync()) {
                return;
            }
            if (session.info.version < 256) {
                return;
            }

            String folderName = resolveAssetName(false);

            String fileName = resolveAssetName(true);
            AssetManager assets = AppState.application.getAssets();
            assetStream = assets.open(folderName + "/" + fileName);

            if (assetStream.available() < 20000) {
                assetStream.close();
                throw new Exception(AppState.getString2(R.string.e_ce_badupdate));
            }
            int payloadLength = assetStream.available() - 2;
            byte[] payload = new byte[payloadLength];
            assetStream.read(payload);
            int checksum = 0;
            for (int i = 0; i < payloadLength; i++) {
                checksum += payload[i] & 255;
            }
            int expectedLow = assetStream.read() & 255;
            int expectedHigh = (assetStream.read() << 8) & '\uff00';
            int expected = expectedLow | expectedHigh;
            assetStream.close();
            if ((checksum & 65535) != expected) {
                throw new Exception(AppState.getString2(R.string.e_ce_badupdate));
            }

            session.checkUpdate(payload);
        } catch (Exception err) {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (IOException ioErr) {

                }
            }
            MessageDialog.showMessage(
                    FileUtils.errorText(err));
        }
    }

    /**
     * Starts the connect thread, or wakes an idle one. When a license file is in use, the license
     * key is first derived from the fiscal license text. connectType 1 selects network, where an
     * empty or missing name means UDP discovery. connectType 2 with a non-blank name selects
     * Bluetooth. Anything else, including a blank Bluetooth name, selects a USB accessory.
     * Settings are read only when a new thread starts, so they take effect after stopConnecting.
     */
    final void startConnecting() {
        if (connected) {
            return;
        }

        if (Flags.useLicenseFile && AppState.session.fiscalLicense != null
                && !AppState.session.fiscalLicense.isEmpty()) {
            AppState.session.licenseKey = extractSerial(AppState.session.fiscalLicense);
        }

        // An attempt already under way will report its own result.
        if (starting) {
            return;
        }

        synchronized (stateLock) {
            if (connected) {
                return;
            }

            if (threadId == 0) {
                bluetoothName = null;
                ipAddress = null;
                if (AppState.session.connectType == 1) {
                    ipAddress = AppState.session.netName;
                    if (ipAddress == null) {
                        ipAddress = "";
                    }
                    port = AppState.session.port;
                    if (port <= 0 || port > 65535) {
                        port = 55555;
                    }
                    timeoutMs = AppState.session.netTimeout;
                    // Example: a stored timeout of 0 or 45000 becomes 1000 ms, and a port of 70000
                    // becomes 55555.
                    if (timeoutMs <= 0 || timeoutMs > 30000) {
                        timeoutMs = 1000;
                    }
                } else {
                    if (AppState.session.connectType == 2) {
                        bluetoothName = AppState.session.btName;
                        if (FileUtils.isBlank(bluetoothName)) {
                            bluetoothName = null;
                        }
                    }
                }
                hasResult = false;
                starting = true;
                suspended = false;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceConnection.this.connectLoop();
                    }
                });
                threadId = thread.getId();
                thread.start();
                return;
            } else {
                // The loop is woken only when idle. wakeRequested also ends a TCP ping cycle, so
                // the loop reconnects.
                if (!(starting || hasResult || suspended)) {
                    wakeRequested = true;
                    stateLock.notify();
                }
            }
        }
    }

    /**
     * Clearing threadId under stateLock both wakes the connect thread and makes it exit at its
     * next check. A live session first restarts and resets its channels, and then the transport is
     * torn down.
     */
    final void stopConnecting() {
        if (threadId == 0) {
            return;
        }
        synchronized (stateLock) {
            threadId = 0;
            stateLock.notify();
        }
        if (connected) {
            connected = false;
            session.pauseIfReady();
        }

        disconnect();
    }

    /**
     * Attaches a device link to the connector by opening the matching channel in the control
     * session.
     */
    final void sendCommand(Connectors tcpLink) throws Exception {
        session.openChannel(tcpLink);
    }

    /**
     * Makes sure a session is up before a channel or an update uses it, and fails at once without
     * a license key. Otherwise it marks itself suspended so that connectLoop parks its next result
     * here, wakes an idle loop and waits. The wait is up to 10 s for Bluetooth and 2 s otherwise,
     * and a network link first waits up to three times its timeout. It then takes the parked
     * result and starts the session itself, or reports a timeout or the attempt's error.
     */
    final void ensureConnected() throws Exception {
        if ((FileUtils.isBlank(AppState.session.licenseKey))) {
            throw new Exception(AppState.getString2(R.string.e_ce_nolicense));
        }
        if (connected) {
            return;
        }
        if (threadId == 0) {
            throw new Exception(AppState.getString2(R.string.e_cantconnect));
        }
        boolean done;
        String error;
        synchronized (stateLock) {
            if (!this.hasResult) {
                suspended = true;
                if (!starting) {
                    wakeRequested = true;
                    stateLock.notify();
                }
                if (ipAddress != null) {
                    stateLock.wait(timeoutMs * 3);
                }
                if (bluetoothName != null) {
                    stateLock.wait(10000);
                } else {
                    stateLock.wait(2000);
                }
                suspended = false;

            }
            if (threadId == 0) {
                throw new Exception(AppState.getString2(R.string.e_cantconnect));
            }
            done = this.hasResult;
            this.hasResult = false;
            error = this.resultError;
            this.resultError = null;
        }
        if (connected) {
            return;
        }
        if (!done) {
            throw new Exception(AppState.getString2(R.string.e_timeout));
        }
        if (error != null) {
            throw new Exception(error);
        }
        startSession();
    }

    /**
     * Creates channels for USB slots that have a matching device link but no channel yet.
     */
    final void resetController() {
        session.openAutoChannels();
    }

    /**
     * Keeps only the ASCII digits of the text and returns the last 13 of them, or null when there
     * are 12 or fewer. Example: "AB-1234567890123456" has 16 digits and gives "4567890123456".
     */
    final String extractSerial(String input) {
        String digits = "";

        if(input != null && !input.isEmpty()) {
            for (int i = 0; i < input.length(); ++i) {
                char digit = input.charAt(i);
                if (digit >= '0' && digit <= '9') {
                    digits = digits + digit;
                }
            }
            if (digits.length() <= 12) {
                return null;
            } else {
                return digits.substring(digits.length() - 13);
            }
        }
        return null;


    }

    /** Network channel; every packet carries the target address (IPv6 or IPv4-mapped) and port in its first 20 bytes. */
    private class NetworkChannel extends Channel {
        /**
         * Target fixed by onWrite. While targetSet is true, every exchange sends to it instead of
         * to the packet's own address.
         */
        private byte[] targetAddress;
        private int targetPort;
        private boolean targetSet = false;

        NetworkChannel(byte slot) {
            super(slot);
        }

        /**
         * Sets the target by sending a header-only 20-byte packet to the given address and port.
         * targetSet is cleared first so that exchange uses the arguments, and the target is
         * remembered only after the send succeeds.
         */
        @Override
        void onWrite(byte[] address, int port) throws Exception {
            Connectors.PacketBuffer packet = null;
            try {
                targetSet = false;
                packet = Connectors.PacketBuffer.obtain();
                packet.writePos = 20;
                packet.scratch = address;
                packet.scratchLen = port;
                Connectors.PacketBuffer reply = exchange(packet);
                if (reply != null) {
                    reply.recycle();
                }
                targetSet = true;
                targetAddress = address;
                targetPort = port;
            } finally {
                if (packet != null) {
                    packet.recycle();
                }
            }
        }

        /**
         * Default target: the all-ones IPv4 address as a 4-byte array.
         */
        @Override
        byte[] onRead() {
            return new byte[]{-1, -1, -1, -1};
        }

        /**
         * Parses a dotted address. A blank one gives the default from onRead, and an unparsable
         * one gives an error.
         */
        @Override
        byte[] onQuery(String address) throws Exception {
            if (FileUtils.isBlank(address)) {
                return onRead();
            }
            byte[] bytes = FileUtils.toAddressBytes(address);
            if (bytes == null) {
                throw new Exception(AppState.getString2(R.string.e_cantconvertaddr));
            }
            return bytes;
        }

        /**
         * Clears the connector handle first, so any exchange after this fails with no-device.
         */
        @Override
        final void resetLink() {
            handle = 0;
            super.resetLink();
        }

        /**
         * Handles data the connector pushes on this channel. Packets of 20 bytes or less carry no
         * payload and are dropped. The sender address is read from bytes 12 to 15, the IPv4 part
         * of the mapped address, and the int at bytes 16 to 19 is byte-swapped into scratchLen.
         * readPos 20 then hides the header from the base handler. Whatever the base returns is
         * recycled, so the connector gets an empty reply.
         */
        @Override
        final Connectors.PacketBuffer forward(Connectors.PacketBuffer packet) {
            if (packet == null) {
                return null;
            }
            if (packet.writePos <= 20) {
                packet.recycle();
                return null;
            }
            byte[] address = packet.scratch = new byte[4];
            packet.readPos = 12;
            packet.readBytes(address);
            packet.scratchLen = Integer.reverseBytes(packet.readInt());
            packet.readPos = 20;
            Connectors.PacketBuffer reply = super.forward(packet);
            if (reply != null) {
                reply.recycle();
            }
            return null;
        }

        @Override
        final void onStart() throws Exception {
            targetSet = false;
            super.onStart();
        }

        @Override
        final Connectors.PacketBuffer exchange(Connectors.PacketBuffer packet) throws Exception {
            if (handle == 0) {
                throw new Exception(AppState.getString2(R.string.e_nodevice));
            }
            if (packet.writePos < 20) {
                throw new Exception(AppState.getString2(R.string.e_unexpected));
            }
            if (targetSet) {
                packet.scratch = targetAddress;
                packet.scratchLen = targetPort;
            }
            byte[] address = packet.scratch;
            if (address == null) {
                throw new Exception(AppState.getString2(R.string.e_unexpected));
            }
            int pos;
            // A 16-byte address is an IPv6 address and is copied unchanged.
            if (address.length == 16) {
                for (pos = 0; pos < 16; pos++) {
                    packet.data[pos] = packet.scratch[pos];
                }
            } else {
                if (address.length != 4) {
                    throw new Exception(AppState.getString2(R.string.e_unexpected));
                }
                // IPv4 address written as an IPv4-mapped IPv6 address
                for (pos = 0; pos < 10; pos++) {
                    packet.data[pos] = 0;
                }
                byte[] data = packet.data;
                data[pos++] = -1;
                data[pos++] = -1;
                byte[] source = packet.scratch;
                data[pos++] = source[0];
                data[pos++] = source[1];
                data[pos++] = source[2];
                data[pos++] = source[3];
            }
            byte[] data = packet.data;
            int port = packet.scratchLen;
            data[pos++] = (byte) (port >> 24 & 0xff);
            data[pos++] = (byte) (port >> 16 & 0xff);
            data[pos] = (byte) (port >> 8 & 0xff);
            data[pos + 1] = (byte) (port & 0xff);
            Connectors.PacketBuffer reply = DeviceConnection.this.sendAndWait(handle, packet.data, 0, packet.writePos);
            if (reply != null) {
                reply.recycle();
            }
            return null;
        }
    }

    /** Serial channel; long packets are sent in chunks, each waiting for the device to take it. */
    private final class SerialChannel extends Channel {
        /**
         * lastChunk tells forward whether the acknowledgement it handles belongs to the final
         * chunk. waitingAck is set by exchange before each chunk and cleared by the
         * acknowledgement.
         */
        volatile boolean lastChunk;
        volatile boolean waitingAck = false;

        SerialChannel(byte slot) {
            super(slot);
        }

        /**
         * Clears the handle and wakes any chunk wait. waitingAck stays true, so that exchange ends
         * with a timeout error.
         */
        @Override
        final void resetLink() {
            handle = 0;
            synchronized (ackLock) {
                if (waitingAck) {
                    ackLock.notifyAll();
                }
            }
            super.resetLink();
        }

        /**
         * An empty frame from the connector on this handle acknowledges the chunk in flight: it
         * clears waitingAck and wakes exchange. For any chunk but the last it is consumed here;
         * for the last it is also passed to the base handler. Frames with data, and empty frames
         * while no chunk is pending, go straight to the base.
         */
        @Override
        final Connectors.PacketBuffer forward(Connectors.PacketBuffer packet) {
            if (packet == null) {
                synchronized (ackLock) {
                    if (waitingAck) {
                        waitingAck = false;
                        ackLock.notifyAll();
                        if (!lastChunk) {
                            return null;
                        }
                    }
                }
            }
            return super.forward(packet);
        }

        /**
         * When the device reported no chunk limit, the packet goes out in one request. Otherwise
         * it is sent in pieces of at most maxChunk bytes, each followed by a wait for the
         * connector's acknowledgement. Example: 1000 bytes with maxChunk 256 go as 256, 256, 256
         * and 232, and only the last piece sets lastChunk.
         */
        @Override
        final Connectors.PacketBuffer exchange(Connectors.PacketBuffer packet) throws Exception {
            if (handle == 0) {
                throw new Exception(AppState.getString2(R.string.e_nodevice));
            }
            if (link.maxChunk == 0) {
                Connectors.PacketBuffer reply = DeviceConnection.this.sendAndWait(handle, packet.data, 0, packet.writePos);
                if (reply != null) {
                    reply.recycle();
                }
                return null;
            }
            int offset = 0;
            try {
                while (true) {
                    int total = packet.writePos;
                    int chunk = link.maxChunk;
                    if (total - offset <= chunk) {
                        chunk = total - offset;
                    }
                    int end = offset + chunk;
                    lastChunk = end >= total;
                    // waitingAck is set before sending, so an acknowledgement that arrives before
                    // the wait below is not lost.
                    waitingAck = true;
                    Connectors.PacketBuffer reply = DeviceConnection.this.sendAndWait(handle, packet.data, offset, chunk);
                    if (reply != null) {
                        reply.recycle();
                    }
                    synchronized (ackLock) {
                        if (waitingAck && handle != 0) {
                            Connectors.LinkSettings config = link.settings;
                            // Wait = baseDelay + charTime × bytes / 1000 + 200 ms. Example:
                            // baseDelay 20 and charTime 4600 with 256 bytes give 20 + 1177 + 200 =
                            // 1397 ms.
                            ackLock.wait(config.baseDelay + config.charTime * chunk / 1000 + 200);
                        }
                    }
                    // Still waiting means no acknowledgement arrived, either because time ran out
                    // or because the link was reset; in both cases the transfer stops with a
                    // timeout.
                    if (waitingAck) {
                        throw new Exception(AppState.getString2(R.string.e_timeout));
                    }
                    if (end >= packet.writePos) {
                        return null;
                    }
                    offset = end;
                }
            } finally {
                waitingAck = false;
            }
        }
    }

    /**
     * Base of the per-slot channels. Each wraps one device link, and its lifecycle callbacks are
     * carried out through the control session on slot 0. handle is the connector's number for the
     * bound slot (0 while unbound) and is the slot byte used in frames; slot is the index into the
     * local slot table.
     */
    private abstract class Channel extends Connectors.LinkHandler {
        volatile byte handle = 0;
        Channel next = null;
        Object ackLock = new Object();
        byte slot;

        Channel(byte slot) {
            this.slot = slot;
        }

        /**
         * Closes the connector-side port with a close command; nothing is sent while the channel
         * is unbound.
         */
        @Override
        final void connect2() {
            DeviceConnection.this.session.closeChannel(this);
        }

        /**
         * Opening a channel first waits for a connector session, which may start one, and then
         * requires the device link to report itself connected.
         */
        @Override
        final void onOpen() throws Exception {
            DeviceConnection.this.ensureConnected();
            if (!link.connected) {
                throw new Exception(AppState.getString2(R.string.e_nodevice));
            }
        }

        @Override
        final void onReady() throws Exception {
            DeviceConnection.this.session.queryChannel(this);
        }

        @Override
        void onStart() throws Exception {
            DeviceConnection.this.session.configureChannel(this);
        }

        @Override
        final void onCommand(byte option) throws Exception {
            DeviceConnection.this.session.setChannelOption(this, option);
        }

        /**
         * Unlinks the channel from the list and from its slot before the base reset, so no further
         * frames are routed to it.
         */
        @Override
        final void onReset() {
            DeviceConnection.this.session.removeChannel(this);
            super.onReset();
        }
    }

    /** Control session with the connector (slot 0): device info, license, ports and firmware. */
    final class Session extends Connectors {
        final DeviceConnection connection = DeviceConnection.this;
        /**
         * Configuration counter from the last USB device listing; onTimeCheck compares new
         * counters against it.
         */
        private short configCounter;
        private DeviceInfo info = null;
        /**
         * Slot table of 13 entries: 2 and 3 hold built-in or known devices, 4 onward hold serial
         * then USB ports, 8–9 network and 10–11 extra. It is null until initialize and after
         * reset.
         */
        private Slot[] slots = null;

        private Session() {
        }

        /**
         * Maps the link's device class to a local slot: class 0 to slot 2, class 1 to slot 3,
         * class 2 to slots 4–7 by port 1–4, and class 3 to the first network slot (8 or 9) without
         * a channel. A class or port with no slot, or a slot that already has a channel, is an
         * error. The channel joins the list at once and is bound now if a session is up, otherwise
         * when initialize runs.
         */
        private final void openChannel(Connectors link) throws Exception {
            Connectors.LinkSettings config = link.settings;
            byte deviceClass = config.subMode;
            Channel channel = null;
            if (deviceClass == 0) {
                channel = new SerialChannel((byte) 2);
            } else if (deviceClass == 1) {
                channel = new SerialChannel((byte) 3);
            } else if (deviceClass == 2) {
                int portIndex = config.interval;
                if (portIndex == 1) {
                    channel = new SerialChannel((byte) 4);
                } else if (portIndex == 2) {
                    channel = new SerialChannel((byte) 5);
                } else if (portIndex == 3) {
                    channel = new SerialChannel((byte) 6);
                } else if (portIndex == 4) {
                    channel = new SerialChannel((byte) 7);
                }
            } else if (deviceClass == 3) {
                for (int slot = 8; slot <= 9; slot++) {
                    Channel existing;
                    for (existing = DeviceConnection.this.channels; existing != null && existing.slot != slot; existing = existing.next) {
                    }
                    if (existing == null) {
                        channel = new NetworkChannel((byte) slot);
                        break;
                    }
                }
            }
            if (channel == null) {
                throw new Exception(AppState.getString2(R.string.e_nodevice));
            }
            for (Channel existing = DeviceConnection.this.channels; existing != null; existing = existing.next) {
                if (existing.slot == channel.slot) {
                    throw new Exception(AppState.getString2(R.string.e_deviceopened));
                }
            }
            channel.link = link;
            link.setHandler(channel);
            synchronized (DeviceConnection.this.channelLock) {
                channel.next = DeviceConnection.this.channels;
                DeviceConnection.this.channels = channel;
            }
            if (DeviceConnection.this.connected) {
                bindSlot(channel.slot);
            }
        }

        /**
         * Pairs an existing, unbound slot with the first unbound channel for the same index,
         * copying the connector handle under channelLock. notifyReady is called outside the lock,
         * and only if the pairing still stands. Returns whether a pairing was made; a missing
         * slot, an already bound slot or no waiting channel gives false.
         */
        private final boolean bindSlot(byte index) {
            Slot[] slots = this.slots;
            if (slots[index] != null && slots[index].port == null) {
                Channel channel;
                synchronized (DeviceConnection.this.channelLock) {
                    for (channel = DeviceConnection.this.channels; channel != null && (channel.slot != index || channel.handle != 0); channel = channel.next) {
                    }
                    if (channel == null) {
                        return false;
                    }
                    Slot[] current = this.slots;
                    current[index].port = channel;
                    channel.handle = current[index].handle;
                }
                if (this.slots[index].port == channel) {
                    channel.notifyReady();
                }
                return true;
            }
            return false;
        }

        /**
         * Sends the close command (2, handle) for a bound channel; failures are ignored.
         */
        private final void closeChannel(Channel channel) {
            if (channel.link == null) {
                return;
            }
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply;
            try {
                if (channel.handle == 0) {
                    return;
                }
                request = Connectors.PacketBuffer.obtain();
                byte[] data = request.data;
                data[0] = 2;
                data[1] = channel.handle;
                request.writePos = 2;
                reply = DeviceConnection.this.sendAndWait((byte) 0, request.data, 0, 2);
            } catch (Exception e) {
                return;
            } finally {
                if (request != null) {
                    request.recycle();
                }
            }
            if (reply != null) {
                reply.recycle();
            }
        }

        /**
         * Handles message 104 on the handler thread. Only control data for handle 12 is used, as a
         * connection request for the TCP relay; anything else is ignored.
         */
        private final void dispatchData(byte slot, Object data) {
            if (data == null) {
                return;
            }
            try {
                if (!(data instanceof byte[])) {
                    return;
                }
                byte[] bytes = (byte[]) data;
                if (slot == 12) {
                    DeviceConnection.this.relay.connect(bytes);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Sends the image in 512-byte blocks. Each block is a slot-0 request with header 00 00 04
         * and a block marker, and each reply is awaited before the next block. Example: 1300 bytes
         * go as 512 (marker 0), 512 (marker 1) and 276 (marker 2). After the last block the link
         * is dropped and success is shown; any error stops the upload and is shown.
         */
        final void uploadFirmware(byte[] firmware) {
            Connectors.PacketBuffer packet = null;
            Connectors.PacketBuffer reply = null;
            try {
                packet = Connectors.PacketBuffer.obtain();
                int offset = 0;
                while (true) {
                    int chunk = 512;
                    if (firmware.length < offset + 512) {
                        chunk = firmware.length - offset;
                    }
                    packet.writePos = 0;
                    packet.writeByte(0);
                    packet.writeByte(0);
                    packet.writeByte(4);
                    // 0 = first block, 1 = next block, 2 = last block
                    if (offset == 0) {
                        packet.writeByte(0);
                    } else if (offset + chunk < firmware.length) {
                        packet.writeByte(1);
                    } else {
                        packet.writeByte(2);
                    }
                    packet.writeBytesRange(firmware, offset, chunk);
                    reply = DeviceConnection.this.sendAndWait((byte) 0, packet.data, 0, packet.writePos);
                    if (reply != null) {
                        reply.recycle();
                        reply = null;
                    }
                    offset += chunk;
                    if (offset >= firmware.length) {
                        break;
                    }
                }
                DeviceConnection.this.disconnect();
                MessageDialog.showOkDialog(AppState.getString2(R.string.e_ce_updateok), null);
            } catch (Exception e) {
                MessageDialog.showError(e);
            } finally {
                if (packet != null) {
                    packet.recycle();
                }
                if (reply != null) {
                    reply.recycle();
                }
            }
        }

        /**
         * Creates channels for USB slots whose device has a link found by vendor, product and name
         * but no channel yet, and binds each at once. All list and slot changes happen under
         * channelLock, and the notifyReady calls are collected and made after the lock is
         * released. Nothing happens while not connected.
         */
        private final void openAutoChannels() {
            class PendingOpen {
                Channel channel;
                PendingOpen next;
            }
            PendingOpen pending = null;
            synchronized (DeviceConnection.this.channelLock) {
                if (this.slots == null || !DeviceConnection.this.connected) {
                    return;
                }
                for (int index = info.usbFirst; index <= info.usbEnd; index++) {
                    Slot[] slots = this.slots;
                    if (slots[index] != null && slots[index].port == null && slots[index].device != null) {
                        UsbDeviceEntry device = slots[index].device;
                        Connectors link = Connectors.find(device.vendorId, device.productId, (byte) 2, device.productName);
                        if (link != null) {
                            SerialChannel channel = new SerialChannel((byte) index);
                            channel.link = link;
                            link.setHandler(channel);
                            channel.next = DeviceConnection.this.channels;
                            DeviceConnection.this.channels = channel;
                            Slot[] current = this.slots;
                            current[index].port = channel;
                            channel.handle = current[index].handle;
                            PendingOpen entry = new PendingOpen();
                            entry.channel = channel;
                            entry.next = pending;
                            pending = entry;
                        }
                    }
                }
            }
            for (; pending != null; pending = pending.next) {
                pending.channel.notifyReady();
            }
        }

        /**
         * Port numbers 1 to 4 map to slots 4 to 7. Example: port 2 reads slot 5.
         */
        private final String slotName(int port) {
            if (port >= 1 && port <= 4) {
                Slot[] slots = this.slots;
                if (slots != null) {
                    int index = port - 1 + 4;
                    if (slots[index] != null) {
                        if (slots[index].name == null) {
                            return AppState.getString2(R.string.ids_ce_connected);
                        }
                        return slots[index].name;
                    }
                }
            }
            return AppState.getString2(R.string.ids_ce_disconnected);
        }

        /**
         * Builds the session after the reader is running: reads the connector's description,
         * checks the license, lists USB devices and fills the slot table, binding any waiting
         * channels. Reply layout: byte 0 is the header length n (at least 5, with the reply at
         * least n+2 bytes long), followed by model, serial count, USB count (serial plus USB at
         * most 4), network count and extra count. If n is 9 or more, version and revision follow
         * as 16-bit values, low byte first. At n+1 a length byte precedes the name.
         */
        private final void initialize() throws Exception {
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply = null;
            try {
                AppState.Session config = AppState.session;
                config.errorCode = 0;
                this.info = new DeviceInfo();
                request = Connectors.PacketBuffer.obtain();
                byte[] data = request.data;
                data[0] = 0;
                data[1] = 0;
                data[2] = 0;
                data[3] = 0;
                reply = DeviceConnection.this.sendAndWait((byte) 0, data, 0, 4);
                if (reply == null) {
                    throw new Exception(AppState.getString2(R.string.e_ce_fail));
                }
                byte[] answer = reply.data;
                int length;
                if (answer[0] < 5 || (length = reply.writePos) < (answer[0] & 0xff) + 2) {
                    throw new Exception(AppState.getString2(R.string.e_ce_fail));
                }
                DeviceInfo info = this.info;
                info.model = config.mode = answer[1];
                byte serialCount = answer[2];
                config.portCount = serialCount;
                info.serialCount = serialCount;
                if (serialCount + (info.usbCount = answer[3]) > 4) {
                    throw new Exception(AppState.getString2(R.string.e_ce_fail));
                }
                info.networkCount = answer[4];
                info.extraCount = answer[5];
                if (answer[0] >= 9) {
                    info.version = config.version = answer[6] & 0xff | answer[7] << 8 & 0xff00;
                    info.revision = config.revision = answer[8] & 0xff | answer[9] << 8 & 0xff00;
                }
                // Example: with n = 9 the name length is at byte 10 and the name starts at byte
                // 11.
                int pos = answer[0] + 1;
                byte nameLength = answer[pos];
                pos++;
                if (nameLength + pos > length) {
                    throw new Exception(AppState.getString2(R.string.e_ce_fail));
                }
                config.deviceName = config.deviceTitle = new String(answer, pos, nameLength, AppState.charset);
                // Example: version 0x0105 with revision 3 gives the title suffix " ver 105 rev 3".
                if (config.version > 0) {
                    config.deviceTitle = config.deviceTitle + " ver " + Integer.toHexString(config.version) + " rev " + Integer.toString(config.revision);
                }
                DeviceInfo current = this.info;
                // USB slots follow the serial ones. Example: 2 serial and 2 USB ports give serial
                // slots 4–5, usbFirst 6 and usbEnd 8. extraBase is 8 plus the network count.
                current.usbEnd = (current.usbFirst = current.serialCount + 4) + current.usbCount;
                current.networkBase = 8;
                current.extraBase = current.networkCount + 8;
                slots = new Slot[13];
                reply.recycle();
                reply = null;

                // The session key is tried first, and a failing check counts as state 0. States
                // 65536 and 1 are accepted.
                this.info.licenseState = 0;
                if (!FileUtils.isBlank(AppState.session.licenseKey)) {
                    try {
                        this.info.licenseState = checkLicense(AppState.session.licenseKey);
                    } catch (Exception e) {
                    }
                }
                // With a license file, a rejected key is an error. With no key, the session stays
                // up with an empty slot table.
                if (Flags.useLicenseFile) {
                    int state = this.info.licenseState;
                    if (state != 65536 && state != 1) {
                        if (!FileUtils.isBlank(AppState.session.licenseKey)) {
                            throw new Exception(AppState.getString2(R.string.e_ce_badlicense));
                        }
                        return;
                    }
                } else {
                    // Otherwise a key accepted earlier for this device name is kept in
                    // preferences. If the current key fails, the stored key is tried after a 150
                    // ms pause and adopted if it passes. If the current key passes and differs
                    // from the stored one, it replaces it.
                    String stored = AppState.prefs.getString(config.deviceName, "");
                    int state = this.info.licenseState;
                    if (state != 65536 && state != 1) {
                        if (FileUtils.isBlank(stored)) {
                            if (!FileUtils.isBlank(AppState.session.licenseKey)) {
                                throw new Exception(AppState.getString2(R.string.e_ce_badlicense));
                            }
                            return;
                        }
                        if (!FileUtils.isBlank(AppState.session.licenseKey)) {
                            String licenseKey = AppState.session.licenseKey;
                            synchronized (licenseKey) {
                                AppState.session.licenseKey.wait(150L);
                            }
                        }
                        this.info.licenseState = checkLicense(stored);
                        int storedState = this.info.licenseState;
                        if (storedState != 65536 && storedState != 1) {
                            throw new Exception(AppState.getString2(R.string.e_ce_badlicense));
                        }
                        AppState.session.licenseKey = stored;
                    } else if (FileUtils.isBlank(stored) || !AppState.session.licenseKey.equals(stored)) {
                        try {
                            SharedPreferences.Editor editor = AppState.prefs.edit();
                            editor.putString(config.deviceName, AppState.session.licenseKey);
                            editor.apply();
                        } catch (Exception e) {
                        }
                    }
                }
                // USB devices are listed before the slots are set up; the listing also records the
                // configuration counter for onTimeCheck.
                UsbDeviceEntry devices = listUsbDevices((byte) 4);
                byte model = config.mode;
                // Models 1, 2, 3 and 7 have a built-in device on connector handle 2 in slot 2, and
                // the model sets the built-in device type.
                if (model == 1) {
                    Slot slot = new Slot();
                    slot.handle = 2;
                    slots[2] = slot;
                    AppState.settings.builtinType = 2;
                    bindSlot((byte) 2);
                } else if (model == 2) {
                    Slot slot = new Slot();
                    slot.handle = 2;
                    slots[2] = slot;
                    AppState.settings.builtinType = 4;
                    bindSlot((byte) 2);
                } else if (model == 3) {
                    Slot slot = new Slot();
                    slot.handle = 2;
                    slots[2] = slot;
                    AppState.settings.builtinType = 5;
                    bindSlot((byte) 2);
                } else if (model == 7) {
                    Slot slot = new Slot();
                    slot.handle = 2;
                    slots[2] = slot;
                    AppState.settings.builtinType = 5;
                    bindSlot((byte) 2);
                }
                // Serial slots use their slot index as handle. Network and extra slots take
                // handles counted from networkBase and extraBase. Example: 2 network ports give
                // slots 8 and 9 with handles 8 and 9, and extras then start at handle 10.
                for (int index = 4; index < config.portCount + 4; index++) {
                    Slot slot = new Slot();
                    slot.handle = (byte) index;
                    slots[index] = slot;
                    bindSlot((byte) index);
                }
                for (int index = 8; index <= 9 && index - 8 < this.info.networkCount; index++) {
                    Slot slot = new Slot();
                    slot.handle = (byte) (this.info.networkBase + index - 8);
                    slots[index] = slot;
                    bindSlot((byte) index);
                }
                for (int index = 10; index <= 11 && index - 10 < this.info.extraCount; index++) {
                    Slot slot = new Slot();
                    slot.handle = (byte) (this.info.extraBase + index - 10);
                    slots[index] = slot;
                    bindSlot((byte) index);
                }
                updateUsbSlots(devices);
            } finally {
                if (request != null) {
                    request.recycle();
                }
                if (reply != null) {
                    reply.recycle();
                }
            }
        }

        /**
         * Asks the connector about a bound channel with command 0 and the handle. Bytes 2–3 of the
         * reply, low byte first, give the largest chunk the device accepts; a shorter reply leaves
         * 0, which means no chunking. Example: a reply with 00 01 at bytes 2–3 sets maxChunk to
         * 256.
         */
        private final void queryChannel(Channel channel) throws Exception {
            Connectors link = channel.link;
            if (link == null) {
                return;
            }
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply = null;
            try {
                if (channel.handle == 0 || slots[channel.slot] == null) {
                    throw new Exception(AppState.getString2(R.string.e_nodevice));
                }
                request = Connectors.PacketBuffer.obtain();
                byte[] data = request.data;
                int pos = 0;
                data[0] = 0;
                data[1] = channel.handle;
                request.writePos = 2;
                reply = DeviceConnection.this.sendAndWait((byte) 0, request.data, 0, 2);
                if (reply == null) {
                    throw new Exception(AppState.getString2(R.string.e_ce_fail));
                }
                byte[] answer = reply.data;
                link.maxChunk = 0;
                int length = reply.writePos;
                // the first two bytes of the answer are skipped
                if (2 <= length) {
                    pos = 2;
                }
                if (pos + 2 <= length) {
                    int low = answer[pos] & 0xff;
                    link.maxChunk = answer[pos + 1] << 8 & 0xff00 | low;
                }
            } finally {
                if (request != null) {
                    request.recycle();
                }
                if (reply != null) {
                    reply.recycle();
                }
            }
        }

        /**
         * Requests the device list of the given kind (00 00 01 kind). The reply starts with a
         * 16-bit configuration counter, low byte first, followed by 76-byte entries; a trailing
         * partial entry is an error. Entries come out as a linked list in reverse reply order, and
         * writePos is used to count the bytes left.
         */
        private final UsbDeviceEntry listUsbDevices(byte kind) throws Exception {
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply = null;
            try {
                request = Connectors.PacketBuffer.obtain();
                byte[] data = request.data;
                data[0] = 0;
                data[1] = 0;
                data[2] = 1;
                data[3] = kind;
                reply = DeviceConnection.this.sendAndWait((byte) 0, data, 0, 4);
                int length;
                if (reply == null || (length = reply.writePos) < 2) {
                    throw new Exception(AppState.getString2(R.string.e_ce_fail));
                }
                byte[] answer = reply.data;
                short counter = (short) (answer[0] & 0xff | answer[1] << 8 & 0xff00);
                reply.writePos = length - 2;
                UsbDeviceEntry list = null;
                int pos = 2;
                // each entry takes 76 bytes
                while (reply.writePos > 0) {
                    if (reply.writePos < 76) {
                        throw new Exception(AppState.getString2(R.string.e_ce_fail));
                    }
                    UsbDeviceEntry entry = new UsbDeviceEntry();
                    entry.next = list;
                    // Entry layout: one skipped byte, the device index, two skipped bytes, four
                    // path bytes (the first always used, the rest only when non-zero, joined by
                    // backslashes), vendor and product IDs low byte first, and a 64-byte name
                    // field.
                    pos++;
                    entry.index = answer[pos++];
                    pos += 2;
                    entry.path = String.valueOf(answer[pos++] & 0xff);
                    if (answer[pos] != 0) {
                        entry.path = entry.path + "\\" + String.valueOf(answer[pos] & 0xff);
                    }
                    pos++;
                    if (answer[pos] != 0) {
                        entry.path = entry.path + "\\" + String.valueOf(answer[pos] & 0xff);
                    }
                    pos++;
                    if (answer[pos] != 0) {
                        entry.path = entry.path + "\\" + String.valueOf(answer[pos] & 0xff);
                    }
                    pos++;
                    int vendorLow = answer[pos++] & 0xff;
                    short vendorId = entry.vendorId = (short) (answer[pos++] << 8 & 0xff00 | vendorLow);
                    int productLow = answer[pos++] & 0xff;
                    entry.productId = (short) (answer[pos++] << 8 & 0xff00 | productLow);
                    entry.idText = String.format("%04X %04X", vendorId & 0xffff,
                            entry.productId & 0xffff);
                    int nameLength;
                    // The name ends at a double zero. A single zero between parts is replaced by
                    // byte 92, so the parts stay in one string. A name that uses the whole field
                    // keeps its last byte.
                    for (nameLength = 0; nameLength < 63; nameLength++) {
                        int at = pos + nameLength;
                        if (answer[at] == 0) {
                            if (answer[at + 1] == 0) {
                                break;
                            }
                            answer[at] = 92;
                        }
                    }
                    if (nameLength == 63 && answer[pos + nameLength] != 0) {
                        nameLength++;
                    }
                    if (nameLength == 0) {
                        entry.productName = "";
                    } else {
                        entry.productName = new String(answer, pos, nameLength, AppState.charset);
                    }
                    pos += 64;
                    reply.writePos -= 76;
                    list = entry;
                }
                configCounter = counter;
                return list;
            } finally {
                if (request != null) {
                    request.recycle();
                }
                if (reply != null) {
                    reply.recycle();
                }
            }
        }

        /**
         * Looks for a list item that claims the device. On a match, the slot is named and the same
         * Slot object is put into built-in slot 2 if free (setting the main built-in type) or else
         * slot 3 (setting the table built-in type), then bound there. With both taken, or with no
         * match, it returns false and the caller binds the USB slot itself.
         */
        private final boolean assignKnownDevice(Slot slot) {
            UsbDeviceEntry device = slot.device;
            AppState.ListItem known;
            for (known = AppState.headItems; known != null && !known.onCommand(device.vendorId, device.productId, device.productName); known = known.next) {
            }
            if (known != null) {
                slot.name = known.label;
                Slot[] slots = this.slots;
                int index = 2;
                if (slots[2] == null) {
                    AppState.settings.builtinType = known.id;
                    slots[2] = slot;
                } else {
                    index = 3;
                    if (slots[3] != null) {
                        return false;
                    }
                    AppState.tableSettings.builtinType = known.id;
                    slots[3] = slot;
                }
                return bindSlot((byte) index);
            }
            return false;
        }

        /**
         * Sends the port settings (command 1, handle) for a bound channel. Serial classes -1 to 2
         * send 7 bytes: protocol, then two 16-bit values, low byte first, from offset and maxSize.
         * Class 3 sends only the header, and other classes are not implemented. When both timing
         * values are 0, defaults chosen by the speed code in the protocol's low three bits are
         * stored in the link settings, where they later set SerialChannel's acknowledgement wait.
         */
        private final void configureChannel(Channel channel) throws Exception {
            Connectors link = channel.link;
            if (link == null) {
                return;
            }
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply;
            try {
                if (channel.handle == 0) {
                    throw new Exception(AppState.getString2(R.string.e_nodevice));
                }
                request = Connectors.PacketBuffer.obtain();
                byte[] data = request.data;
                data[0] = 1;
                data[1] = channel.handle;
                Connectors.LinkSettings config = link.settings;
                byte deviceClass = config.subMode;
                int length = 7;
                if (deviceClass != -1 && deviceClass != 0 && deviceClass != 1 && deviceClass != 2) {
                    if (deviceClass != 3) {
                        throw new Exception(AppState.getString2(R.string.e_notimpl));
                    }
                    length = 2;
                } else {
                    // default timing by line speed when none is set
                    if (config.baseDelay == 0 && config.charTime == 0) {
                        switch ((byte) (config.protocol & 7)) {
                            case 0:
                                config.baseDelay = 20;
                                config.charTime = 4600;
                                break;
                            case 1:
                                config.baseDelay = 20;
                                config.charTime = 2300;
                                break;
                            case 2:
                                config.baseDelay = 20;
                                config.charTime = 1150;
                                break;
                            case 3:
                                config.baseDelay = 10;
                                config.charTime = 580;
                                break;
                            case 4:
                                config.baseDelay = 10;
                                config.charTime = 290;
                                break;
                            case 5:
                                config.baseDelay = 10;
                                config.charTime = 200;
                                break;
                            case 6:
                            case 7:
                                config.baseDelay = 10;
                                config.charTime = 100;
                                break;
                            default:
                                config.baseDelay = 100;
                                break;
                        }
                    }
                    data[2] = config.protocol;
                    int lineParam = config.offset;
                    data[3] = (byte) lineParam;
                    data[4] = (byte) (lineParam >> 8);
                    int flowParam = config.maxSize;
                    data[5] = (byte) flowParam;
                    data[6] = (byte) (flowParam >> 8);
                }
                request.writePos = length;
                reply = DeviceConnection.this.sendAndWait((byte) 0, request.data, 0, length);
            } catch (Exception e) {
                if (request != null) {
                    request.recycle();
                }
                throw e;
            }
            request.recycle();
            if (reply != null) {
                reply.recycle();
            }
        }

        /**
         * Request 00 00 05, then the register byte, value low and value high; the value is cut to
         * 16 bits.
         */
        private final void writeRegister(int register, int value) throws Exception {
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply;
            try {
                request = Connectors.PacketBuffer.obtain();
                byte[] data = request.data;
                data[0] = 0;
                data[1] = 0;
                data[2] = 5;
                data[3] = (byte) register;
                data[4] = (byte) value;
                data[5] = (byte) (value >> 8);
                reply = DeviceConnection.this.sendAndWait((byte) 0, data, 0, 6);
            } catch (Exception e) {
                if (request != null) {
                    request.recycle();
                }
                throw e;
            }
            request.recycle();
            if (reply != null) {
                reply.recycle();
            }
        }

        /**
         * Sends raw bytes to a connector handle through slot 0 as command 4 (4, handle, data); the
         * TCP relay uses this for its status bytes.
         */
        private final void sendControl(byte handle, byte[] bytes, int offset, int length) throws Exception {
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply;
            try {
                if (handle == 0) {
                    throw new Exception(AppState.getString2(R.string.e_nodevice));
                }
                request = Connectors.PacketBuffer.obtain();
                byte[] data = request.data;
                data[0] = 4;
                int pos = 2;
                data[1] = handle;
                while (length > 0) {
                    data[pos] = bytes[offset];
                    pos++;
                    offset++;
                    length--;
                }
                request.writePos = pos;
                reply = DeviceConnection.this.sendAndWait((byte) 0, request.data, 0, pos);
            } catch (Exception e) {
                if (request != null) {
                    request.recycle();
                }
                throw e;
            }
            request.recycle();
            if (reply != null) {
                reply.recycle();
            }
        }

        /**
         * Builds the network configuration for a model-0 connector and sends it as command 00 00
         * 03 04. The body holds the mode and an address block (zeros when DHCP is on, otherwise
         * IP, gateway and mask), fixed-width header fields, two pairs of 64-bit values whose roles
         * swap with primaryMode, and three 31-byte zero blocks. Bytes 6–7 are then overwritten
         * with the total length minus 4.
         */
        private final void rebindSlots() throws Exception {
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply;
            try {
                AppState.Session config = AppState.session;
                DeviceInfo info = this.info;
                if (info == null || info.model != 0) {
                    return;
                }
                request = Connectors.PacketBuffer.obtain();
                request.writePos = 0;
                request.writeByte(0);
                request.writeByte(0);
                request.writeByte(3);
                request.writeByte(4);
                request.writeShort(256);
                request.writeShort(512);
                boolean primaryMode = config.primaryMode;
                long first = 0L;
                long second = -1L;
                int mode;
                if (primaryMode) {
                    mode = 268435456;
                    if (config.dhcp) {
                        mode = 268566528;
                    }
                } else {
                    mode = 536870912;
                    first = -1L;
                    second = 0L;
                }
                request.writeInt(mode);
                if (config.dhcp) {
                    request.writeInt(0);
                    request.writeInt(0);
                    request.writeInt(0);
                } else {
                    request.writeInt(config.dockIp);
                    request.writeInt(config.dockGate);
                    request.writeInt(config.dockMask);
                }
                request.writeLong(first);
                request.writeLong(first);
                request.writeFixedString(config.headerName, 64);
                request.writeFixedString(config.headerId, 32);
                request.writeFixedString(config.headerCode, 16);
                request.writeShort(config.headerFirst);
                request.writeShort(config.headerSecond);
                request.writeLong(second);
                request.writeLong(second);
                request.writeInt(0);
                request.writeInt(0);
                request.writeByte(0);
                request.writeByte(0);
                request.writeByte(0);
                request.writeByte(0);
                request.writeByte(17);
                byte[] empty = new byte[31];
                request.writeBytes(empty);
                request.writeBytes(empty);
                request.writeBytes(empty);
                // pad to a multiple of four bytes
                int length;
                // Example: a body that ends at 277 bytes gets three zero bytes to reach 280, and
                // bytes 6–7 then hold 276.
                while (true) {
                    length = request.writePos;
                    if ((length & 3) == 0) {
                        break;
                    }
                    request.writeByte(0);
                }
                byte[] data = request.data;
                data[6] = (byte) (length - 4);
                data[7] = (byte) (length - 4 >> 8);
                reply = DeviceConnection.this.sendAndWait((byte) 0, data, 0, length);
            } catch (Exception e) {
                if (request != null) {
                    request.recycle();
                }
                throw e;
            }
            request.recycle();
            if (reply != null) {
                reply.recycle();
            }
        }

        /**
         * Sends the key as command 00 00 02, then the key bytes, then byte 15 as terminator; keys
         * over 100 bytes are rejected. The reply must be exactly 4 bytes and is read as the
         * license state from its start, which dispatchFrame rewound.
         */
        private final int checkLicense(String key) throws Exception {
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply = null;
            try {
                request = Connectors.PacketBuffer.obtain();
                byte[] data = request.data;
                data[0] = 0;
                data[1] = 0;
                data[2] = 2;
                byte[] bytes = key.getBytes(AppState.charset);
                if (bytes.length > 100) {
                    throw new Exception(AppState.getString2(R.string.e_ce_fail));
                }
                System.arraycopy(bytes, 0, data, 3, bytes.length);
                int end = 3 + bytes.length;
                data[end] = 15;
                reply = DeviceConnection.this.sendAndWait((byte) 0, request.data, 0, end + 1);
                if (reply == null || reply.writePos != 4) {
                    throw new Exception(AppState.getString2(R.string.e_ce_fail));
                }
                return reply.readInt();
            } finally {
                if (request != null) {
                    request.recycle();
                }
                if (reply != null) {
                    reply.recycle();
                }
            }
        }

        /**
         * Sends command 3 with the handle and one option byte for a bound channel.
         */
        private final void setChannelOption(Channel channel, byte option) throws Exception {
            if (channel.link == null) {
                return;
            }
            Connectors.PacketBuffer request = null;
            Connectors.PacketBuffer reply;
            try {
                if (channel.handle == 0) {
                    throw new Exception(AppState.getString2(R.string.e_nodevice));
                }
                request = Connectors.PacketBuffer.obtain();
                byte[] data = request.data;
                data[0] = 3;
                data[1] = channel.handle;
                data[2] = option;
                request.writePos = 3;
                reply = DeviceConnection.this.sendAndWait((byte) 0, request.data, 0, 3);
            } catch (Exception e) {
                if (request != null) {
                    request.recycle();
                }
                throw e;
            }
            request.recycle();
            if (reply != null) {
                reply.recycle();
            }
        }

        /**
         * Unlinks the channel under channelLock and frees the first slot whose port is the
         * channel. A Slot object shared by two indexes is freed through either index.
         */
        private final void removeChannel(Channel channel) {
            synchronized (DeviceConnection.this.channelLock) {
                if (DeviceConnection.this.channels != channel) {
                    Channel next;
                    for (Channel current = DeviceConnection.this.channels; current != null; current = next) {
                        next = current.next;
                        if (next == channel) {
                            current.next = channel.next;
                            break;
                        }
                    }
                } else {
                    DeviceConnection.this.channels = channel.next;
                }
            }
            Slot[] slots = this.slots;
            if (slots != null) {
                for (Slot slot : slots) {
                    if (slot != null && slot.port == channel) {
                        slot.port = null;
                        return;
                    }
                }
            }
        }

        /**
         * Reconciles the USB slots with a fresh device list. A device counts as the same one when
         * its key (ID text, name and path) and its index both match. Slots whose device
         * disappeared are reset and cleared, along with their aliases in slots 2 and 3. A new
         * device goes to the slot remembered for its key if that slot is free and in range,
         * otherwise to the first free USB slot, which is then remembered. With no free slot the
         * device is skipped. Finally channels are created for matching links.
         */
        private final void updateUsbSlots(UsbDeviceEntry devices) {
            if (this.info.usbCount == 0) {
                return;
            }
            for (UsbDeviceEntry entry = devices; entry != null; entry = entry.next) {
                entry.key = entry.idText + "\\" + entry.productName + "\\" + entry.path;
            }
            // drop slots whose device is gone; devices still present keep their slot
            for (int index = this.info.usbFirst; index < this.info.usbEnd; index++) {
                Slot[] slots = this.slots;
                if (slots[index] != null && slots[index].device != null) {
                    UsbDeviceEntry entry;
                    for (entry = devices; entry != null; entry = entry.next) {
                        String key = entry.key;
                        if (key != null && key.equals(this.slots[index].device.key) && this.slots[index].device.index == entry.index) {
                            break;
                        }
                    }
                    if (entry != null) {
                        // Clearing the key marks the entry as already placed, so the next loop
                        // skips it.
                        entry.key = null;
                    } else {
                        Slot[] current = this.slots;
                        if (current[index].port != null) {
                            current[index].port.resetLink();
                        }
                        Slot[] remaining = this.slots;
                        if (remaining[2] == remaining[index]) {
                            remaining[2] = null;
                        }
                        if (remaining[3] == remaining[index]) {
                            remaining[3] = null;
                        }
                        remaining[index] = null;
                    }
                }
            }
            // new devices get their remembered slot or the first free one
            for (; devices != null; devices = devices.next) {
                String key = devices.key;
                if (key != null) {
                    int index = -1;
                    try {
                        index = AppState.prefs.getInt(key, -1);
                    } catch (Exception e) {
                    }
                    DeviceInfo info = this.info;
                    int first = info.usbFirst;
                    if (index < first || index >= info.usbEnd || this.slots[index] != null) {
                        index = first;
                        int end;
                        while (true) {
                            end = this.info.usbEnd;
                            if (index >= end || this.slots[index] == null) {
                                break;
                            }
                            index++;
                        }
                        if (index >= end) {
                            continue;
                        }
                        try {
                            SharedPreferences.Editor editor = AppState.prefs.edit();
                            editor.putInt(devices.key, index);
                            editor.apply();
                        } catch (Exception e) {
                        }
                    }
                    this.slots[index] = new Slot();
                    Slot[] slots = this.slots;
                    slots[index].device = devices;
                    // The connector handle is the device index plus 4. The slot name comes from
                    // LogoPrinter.getDeviceName, or from the ID text when that gives none.
                    slots[index].handle = (byte) (devices.index + 4);
                    slots[index].name = LogoPrinter.getDeviceName(devices.vendorId, devices.productId, devices.productName);
                    Slot[] current = this.slots;
                    if (current[index].name == null) {
                        current[index].name = devices.idText;
                    }
                    if (!assignKnownDevice(current[index])) {
                        bindSlot((byte) index);
                    }
                }
            }
            // Only the next links of retained entries are cut, so slots do not hold on to the rest
            // of the list.
            for (int index = this.info.usbFirst; index < this.info.usbEnd; index++) {
                Slot[] slots = this.slots;
                if (slots[index] != null && slots[index].device != null) {
                    slots[index].device.next = null;
                }
            }
            openAutoChannels();
        }

        /**
         * Rejects an image whose byte 2 does not match the model code, then compares the image's
         * version and build with the connector's. Equal or newer goes straight to confirmUpdate.
         * Older first shows a warning dialog, so a downgrade needs two confirmations. Example:
         * connector 0x0102 rev 5 and image 0x0102 build 3 count as older.
         */
        private final void checkUpdate(byte[] firmware) throws Exception {
            int expected = DeviceConnection.this.session.info.model == 6 ? 12 : DeviceConnection.this.session.info.model == 5 ? 13 : DeviceConnection.this.session.info.model == 4 ? 10 : 9;
            if (firmware[2] != expected) {
                throw new Exception(AppState.getString2(R.string.e_ce_badupdate));
            }
            int version = firmware[4] & 0xff | firmware[5] << 8 & 0xff00;
            int build = firmware[6] & 0xff | firmware[7] << 8 & 0xff00;
            DeviceInfo info = this.info;
            int currentVersion = info.version;
            if (version >= currentVersion && (version != currentVersion || build >= info.revision)) {
                confirmUpdate(firmware);
                return;
            }
            String warning = AppState.getString2(R.string.e_ce_updatebadver);
            String format = AppState.getString2(R.string.e_ce_updateinfo);
            MessageDialog.showOkDialog(warning + String.format(Locale.getDefault(), format, version, build,
                    this.info.version, this.info.revision), new MessageDialog.DialogCallback() {
                @Override
                void onConfirm() {
                    Session.this.confirmUpdate(firmware);
                }
            });
        }

        /**
         * Shows the image and connector versions, and starts uploadFirmware only when the user
         * confirms.
         */
        private final void confirmUpdate(final byte[] firmware) {
            try {
                int version = firmware[4] & 0xff | firmware[5] << 8 & 0xff00;
                int build = firmware[6] & 0xff | 0xff00 & firmware[7] << 8;
                String format = AppState.getString2(R.string.e_ce_updateinfo);
                MessageDialog.showOkDialog(String.format(Locale.getDefault(), format, version, build,
                        info.version, info.revision), new MessageDialog.DialogCallback() {
                    @Override
                    void onConfirm() {
                        Session.this.uploadFirmware(firmware);
                    }
                });
            } catch (Exception e) {
                MessageDialog.showError(e);
            }
        }

        /**
         * Handles message 103. The 16-bit difference between the new counter and the stored one
         * decides whether to rescan USB devices. Zero and small backward steps of 1 to 9 are
         * ignored; anything else, wrap-around included, rescans. Example: stored 100 and new 99
         * give -1, so nothing happens; new 105 gives 5 and a rescan; 32767 to -32768 gives 1.
         */
        private final void onTimeCheck(short counter) {
            try {
                short delta = (short) (counter - configCounter);
                if (delta != 0 && (delta >= 0 || delta <= -10)) {
                    updateUsbSlots(listUsbDevices((byte) 4));
                }
            } catch (Exception e) {
            }
        }

        /**
         * Restarts every channel and then resets them all, ignoring errors from individual
         * channels.
         */
        @Override
        void pauseIfReady() {
            for (Channel channel = DeviceConnection.this.channels; channel != null; channel = channel.next) {
                try {
                    channel.restart();
                } catch (Exception e) {
                }
            }
            reset();
        }

        /**
         * Unbinds every channel and drops the slot table. The channels stay in the list and are
         * bound again by the next initialize.
         */
        @Override
        void reset() {
            for (Channel channel = DeviceConnection.this.channels; channel != null; channel = channel.next) {
                try {
                    channel.resetLink();
                } catch (Exception e) {
                }
            }
            slots = null;
        }

        /**
         * Handles connector requests on slot 0. A 4-byte request 00 00 lo hi announces a new
         * configuration counter: pending 103 messages are removed and one is sent 500 ms later, so
         * a burst of changes causes a single rescan. Command 4 carries data for the handle in byte
         * 1, which is copied into message 104. The packet is recycled and the reply is always
         * empty.
         */
        @Override
        final Connectors.PacketBuffer enqueue(Connectors.PacketBuffer packet) {
            if (packet == null) {
                return null;
            }
            int length = packet.writePos;
            byte[] data;
            if (length == 4 && (data = packet.data)[0] == 0 && data[1] == 0) {
                // configuration counter changed: recheck the USB devices a bit later
                DeviceConnection.this.handler.removeMessages(103);
                Handler handler = DeviceConnection.this.handler;
                byte[] counter = packet.data;
                handler.sendMessageDelayed(handler.obtainMessage(103, counter[2] & 0xff | counter[3] << 8, 0), 500L);
            } else if (length >= 2) {
                byte[] message = packet.data;
                if (message[0] == 4) {
                    int size = length - 2;
                    byte[] bytes = new byte[size];
                    if (length > 2) {
                        System.arraycopy(message, 2, bytes, 0, size);
                    }
                    DeviceConnection.this.handler.sendMessage(DeviceConnection.this.handler.obtainMessage(104, packet.data[1] & 0xff, 0, bytes));
                }
            }
            packet.recycle();
            return null;
        }

        /**
         * Connector description from initialize: port counts, the USB slot range from usbFirst up
         * to but not including usbEnd, handle bases, model, license state, and firmware version
         * and revision.
         */
        private final class DeviceInfo {
            byte serialCount;
            byte usbCount;
            byte networkCount;
            byte extraCount;
            int usbFirst;
            int usbEnd;
            int networkBase;
            int extraBase;
            byte model = -1;
            int licenseState = 0;
            int version = 0;
            int revision = 0;
        }

        /**
         * One local slot: the connector handle, a display name, the bound channel and, for USB
         * slots, the device entry.
         */
        private final class Slot {
            byte handle;
            String name;
            Connectors.LinkHandler port = null;
            UsbDeviceEntry device = null;
        }

        /**
         * One device from listUsbDevices. key is filled and cleared only inside updateUsbSlots.
         */
        private final class UsbDeviceEntry {
            UsbDeviceEntry next;
            byte index;
            String path;
            String productName;
            String idText;
            short vendorId;
            short productId;
            String key;
        }
    }

    /** Relays a TCP connection requested by the connector through slot 12. */
    private final class TcpRelay extends Connectors {
        /**
         * Target host and port from the connection request, and the largest chunk the connector
         * accepts per request.
         */
        private String host;
        private int hostPort;
        private int chunkSize;
        private boolean awaitingAck;
        /**
         * Thread ids of the current reader and writer. reset zeros them, so old threads stop and
         * skip their clean-up.
         */
        private volatile long readerId = 0;
        private volatile long writerId = 0;
        private volatile Socket socket = null;
        private volatile OutputStream stream = null;
        private final Object ackLock = new Object();

        TcpRelay() {
        }

        /**
         * Sends one status byte to the connector as command 4 on handle 12: 3 after connecting, 4
         * for a too-short request and 5 when the relay closes. Send errors are ignored.
         */
        private final void sendStatus(int code) {
            try {
                byte[] status = {(byte) code};
                DeviceConnection.this.session.sendControl((byte) 12, status, 0, 1);
            } catch (Exception e) {
            }
        }

        /**
         * Relay reader thread. It opens the TCP connection, starts the writer, sends status 3 and
         * then forwards what it reads to the connector on slot 12. Each read goes out in chunks of
         * at most chunkSize bytes, each waiting up to 1200 ms for the connector's acknowledgement,
         * and the batch ends with an empty slot-12 request. Example: 5000 bytes with chunkSize
         * 2048 go as 2048, 2048 and 904, then the empty request.
         */
        private final void runReader() {
            long id = Thread.currentThread().getId();
            byte[] buffer = new byte[16384];
            Connectors.PacketBuffer reply = null;
            try {
                InetSocketAddress address = new InetSocketAddress(host, hostPort);
                socket = new Socket();
                socket.connect(address);
                InputStream inputStream = socket.getInputStream();
                stream = socket.getOutputStream();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TcpRelay.this.runWriter();
                    }
                });
                writerId = thread.getId();
                thread.start();
                connected = true;
                ready = true;
                wakeRequested = true;
                sendStatus(3);
                while (readerId == id) {
                    int read = inputStream.read(buffer);
                    if (readerId != id) {
                        break;
                    }
                    if (read == 0) {
                        continue;
                    }
                    if (read < 0) {
                        break;
                    }
                    int offset = 0;
                    while (true) {
                        int chunk = read - offset;
                        if (chunk > chunkSize) {
                            chunk = chunkSize;
                        }
                        awaitingAck = true;
                        reply = DeviceConnection.this.sendAndWait((byte) 12, buffer, offset, chunk);
                        if (reply != null) {
                            reply.recycle();
                            reply = null;
                        }
                        synchronized (ackLock) {
                            if (awaitingAck) {
                                ackLock.wait(1200L);
                            }
                        }
                        // Without an acknowledgement, or after reset, the rest of this read is not
                        // sent, but the empty request still follows.
                        if (readerId == id && !awaitingAck) {
                            offset += chunk;
                            if (offset < read) {
                                continue;
                            }
                        }
                        reply = DeviceConnection.this.sendAndWait((byte) 12, null, 0, 0);
                        if (reply != null) {
                            reply.recycle();
                            reply = null;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
            }
            if (reply != null) {
                reply.recycle();
            }
            // Only a reader that is still current cleans up; after reset its id is already 0.
            if (readerId == id) {
                closeAndReport();
                readerId = 0;
            }
        }

        /**
         * Relay writer thread. It takes queued packets from the base queue under queueLock and
         * writes them to the socket outside the lock. It waits while the queue is empty and stops
         * when reset changes its id or drops the stream; a write error closes the relay.
         */
        private final void runWriter() {
            long id = Thread.currentThread().getId();
            try {
                while (true) {
                    Connectors.PacketBuffer packet;
                    OutputStream out;
                    synchronized (queueLock) {
                        if (writerId != id || this.stream == null) {
                            break;
                        }
                        if (queueHead == null) {
                            queueLock.wait();
                        }
                        if (writerId != id || this.stream == null) {
                            break;
                        }
                        packet = queueHead;
                        if (packet == null) {
                            continue;
                        }
                        queueHead = packet.next;
                        out = this.stream;
                    }
                    if (out == null) {
                        break;
                    }
                    out.write(packet.data, 0, packet.writePos);
                }
            } catch (Exception e) {
            }
            if (writerId == id) {
                closeAndReport();
            }
        }

        /**
         * Tears the relay down and sends status 5.
         */
        private final void closeAndReport() {
            reset();
            sendStatus(5);
        }

        private final void connect(byte[] request) {
            reset();
            if (request.length <= 2) {
                sendStatus(4);
                return;
            }
            try {
                // two bytes of chunk size, then "host:port"
                chunkSize = request[0] & 0xff | request[1] << 8 & 0xff00;
                int colon = (this.host = new String(request, 2, request.length - 2)).indexOf(58);
                if (colon > 0 && colon != this.host.length() - 1) {
                    String host = this.host;
                    hostPort = Integer.parseInt(host.substring(colon + 1, host.length()));
                    this.host = this.host.substring(0, colon);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TcpRelay.this.runReader();
                        }
                    });
                    readerId = thread.getId();
                    thread.start();
                    return;
                }
            } catch (Exception e) {
            }
            closeAndReport();
        }

        /**
         * Zeros both thread ids and closes the socket under queueLock, so the writer sees the
         * change at its next check. The base reset runs next, and a waiting chunk acknowledgement
         * is woken so the reader notices.
         */
        @Override
        void reset() {
            synchronized (queueLock) {
                wakeRequested = false;
                readerId = 0;
                writerId = 0;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
                socket = null;
                stream = null;
            }
            super.reset();
            synchronized (ackLock) {
                ackLock.notify();
            }
        }

        @Override
        final Connectors.PacketBuffer enqueue(Connectors.PacketBuffer packet) {
            return super.enqueue(packet);
        }

        /**
         * Acknowledges the chunk in flight: clears awaitingAck and wakes the reader's wait.
         */
        @Override
        void notifyPending() {
            synchronized (ackLock) {
                if (awaitingAck) {
                    awaitingAck = false;
                    ackLock.notifyAll();
                }
            }
        }
    }

    /** Turns key codes from the connector's keyboard port (slot 1) into Android key events. */
    private final class KeyInjector extends Connectors {
        /**
         * State for building key events. repeatCount and pressTime follow the key held down,
         * modifiers holds Android meta-state bits, and layout selects 0 (no mapping), 1 or 2 for
         * toUnicode.
         */
        private volatile int repeatCount;
        private long pressTime;
        private int modifiers = 0;
        private int layout = 0;
        /**
         * Ring buffer of 30 entries, each holding flags << 8 | scan code. One entry is always left
         * free, so equal indexes mean empty and at most 29 keys can wait. The indexes are changed
         * under the worker's monitor.
         */
        private int[] keyQueue = new int[30];
        private volatile int writeIndex = 0;
        private volatile int readIndex = 0;
        private volatile int lastKey = 0;
        private volatile boolean paused = false;
        /**
         * The worker starts in the constructor and runs for the life of this object.
         */
        private Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                KeyInjector.this.processKeys();
            }
        });

        KeyInjector() {
            worker.start();
        }

        /** Character for the key in the Russian (layout 1) or Ukrainian (layout 2) keyboard layout, 0 if none. */
        private final int toUnicode(int keyCode, int meta) {
            char result = '\0';
            // Ctrl or Alt held (META_CTRL_ON or META_ALT_ON) gives no character, and so does
            // layout 0; such keys are injected as plain key events.
            if ((meta & 0x1002) != 0) {
                return 0;
            }
            try {
                int layout = this.layout;
                if (layout != 1) {
                    if (layout != 2) {
                        return 0;
                    }
                    // KEYCODE_SLASH types 46, or 44 with Shift.
                    if (keyCode == 76) {
                        return (meta & 1) != 0 ? 44 : 46;
                    }
                    int shift = meta & 1;
                    // Shift with KEYCODE_2 to KEYCODE_7 (9 to 14) picks from the punctuation
                    // string by keyCode - 9.
                    if (shift != 0 && keyCode >= 9 && keyCode <= 14) {
                        return "\"\u2116;%:?'".charAt(keyCode - 9);
                    }
                    // Letters are upper case when exactly one of Shift and Caps Lock
                    // (META_CAPS_LOCK_ON) is on.
                    boolean upper = (shift != 0) ^ ((meta & 0x100000) != 0);
                    // Key codes 29 to 56 (A to Z, comma, period) index a 28-character string by
                    // keyCode - 29; layout 2 gives KEYCODE_S its own letter.
                    if (keyCode >= 29 && keyCode <= 56) {
                        if (keyCode == 47) {
                            if (upper) {
                                return 1030;
                            }
                            return 1110;
                        }
                        int index = keyCode - 29;
                        if (upper) {
                            return "\u0424\u0418\u0421\u0412\u0423\u0410\u041f\u0420\u0428\u041e\u041b\u0414\u042c\u0422\u0429\u0417\u0419\u041a\u042b\u0415\u0413\u041c\u0426\u0427\u041d\u042f\u0411\u042e"
                                    .charAt(index);
                        }
                        return "\u0444\u0438\u0441\u0432\u0443\u0430\u043f\u0440\u0448\u043e\u043b\u0434\u044c\u0442\u0449\u0437\u0439\u043a\u044b\u0435\u0433\u043c\u0446\u0447\u043d\u044f\u0431\u044e"
                                .charAt(index);
                    }
                    // Keys 68 to 75 (KEYCODE_GRAVE through KEYCODE_APOSTROPHE) index an
                    // 8-character string in which a space means no character.
                    if (keyCode >= 68 && keyCode <= 75) {
                        char letter = (upper ? "\u0490  \u0425\u0407 \u0416\u0404"
                                : "\u0491  \u0445\u0457 \u0436\u0454").charAt(keyCode - 68);
                        if (letter != ' ') {
                            result = letter;
                        }
                    }
                    return result;
                }
                // Layout 1 follows the same rules without the KEYCODE_S case.
                if (keyCode == 76) {
                    return (meta & 1) != 0 ? 44 : 46;
                }
                int shift = meta & 1;
                if (shift != 0 && keyCode >= 9 && keyCode <= 14) {
                    return "\"\u2116;%:?'".charAt(keyCode - 9);
                }
                boolean upper = (shift != 0) ^ ((meta & 0x100000) != 0);
                if (keyCode >= 29 && keyCode <= 56) {
                    int index = keyCode - 29;
                    if (upper) {
                        return "\u0424\u0418\u0421\u0412\u0423\u0410\u041f\u0420\u0428\u041e\u041b\u0414\u042c\u0422\u0429\u0417\u0419\u041a\u042b\u0415\u0413\u041c\u0426\u0427\u041d\u042f\u0411\u042e"
                                .charAt(index);
                    }
                    return "\u0444\u0438\u0441\u0432\u0443\u0430\u043f\u0440\u0448\u043e\u043b\u0434\u044c\u0442\u0449\u0437\u0439\u043a\u044b\u0435\u0433\u043c\u0446\u0447\u043d\u044f\u0431\u044e"
                            .charAt(index);
                }
                if (keyCode >= 68 && keyCode <= 75) {
                    char letter = (upper ? "\u0401  \u0425\u042a \u0416\u042d" : "\u0451  \u0445\u044a \u0436\u044d")
                            .charAt(keyCode - 68);
                    if (letter != ' ') {
                        result = letter;
                    }
                }
                return result;
            } catch (Exception e) {
                AppState.logError(e);
                return 0;
            }
        }

        /** Android key code for a scan code from the connector, 0 if unknown. */
        private final int toKeyCode(int scanCode) {
            // Ranges map onto Android key-code runs: 48–57 to KEYCODE_0–9 (7–16), 128–137 to the
            // numpad digits (144–153), 161–172 to F1–F12 (131–142), and 65–90 to KEYCODE_A–Z
            // (29–54). Example: scan code 65 gives 29.
            if (scanCode >= 48 && scanCode <= 57) {
                return scanCode - 48 + 7;
            }
            if (scanCode >= 128 && scanCode <= 137) {
                return scanCode - 128 + 144;
            }
            if (scanCode >= 161 && scanCode <= 172) {
                return scanCode - 161 + 131;
            }
            if (scanCode >= 65 && scanCode <= 90) {
                return scanCode - 65 + 29;
            }
            // Single codes for the remaining keys; any other code gives 0, and the key is skipped.
            switch (scanCode) {
                case 8:
                    return 67;
                case 9:
                    return 61;
                case 13:
                    return 66;
                case 27:
                    return 111;
                case 32:
                    return 62;
                case 39:
                    return 75;
                case 59:
                    return 74;
                case 61:
                    return 70;
                case 96:
                    return 68;
                case 193:
                    return 116;
                case 194:
                    return 143;
                case 44:
                    return 55;
                case 45:
                    return 69;
                case 46:
                    return 56;
                case 47:
                    return 76;
                case 91:
                    return 71;
                case 92:
                    return 73;
                case 93:
                    return 72;
                case 138:
                    return 158;
                case 139:
                    return 160;
                case 140:
                    return 156;
                case 141:
                    return 155;
                case 142:
                    return 157;
                case 143:
                    return 154;
                case 144:
                    return 124;
                case 145:
                    return 123;
                case 146:
                    return 20;
                case 147:
                    return 93;
                case 148:
                    return 21;
                case 149:
                    return 23;
                case 150:
                    return 22;
                case 151:
                    return 122;
                case 152:
                    return 19;
                case 153:
                    return 92;
                case 154:
                    return 112;
                case 176:
                    return 57;
                case 177:
                    return 113;
                case 178:
                    return 59;
                case 180:
                    return 58;
                case 181:
                    return 114;
                case 182:
                    return 60;
                case 196:
                    return 115;
                case 197:
                    return 121;
                case 198:
                    return 120;
                case 199:
                    return 26;
                default:
                    return 0;
            }
        }

        /**
         * Worker loop. Each pass first delivers the event built in the previous pass, then takes
         * the next queued entry, waiting while the queue is empty. Injection through
         * Instrumentation.sendKeySync happens outside the lock because it blocks until the event
         * is handled. An unknown scan code restarts the inner loop with no event, so nothing is
         * sent twice.
         */
        private final void processKeys() {
            try {
                Instrumentation instrumentation = new Instrumentation();
                while (true) {
                    UnicodeKeyEvent event = null;
                    while (true) {
                        // keys without a character are injected, the others go to the activity
                        if (!paused && event != null && event.unicodeChar == 0) {
                            try {
                                instrumentation.sendKeySync(event);
                            } catch (Exception e) {
                            }
                        }
                        int entry;
                        synchronized (worker) {
                            if (!paused && event != null && event.unicodeChar != 0) {
                                try {
                                    DeviceConnection.this.handler.obtainMessage(102, event).sendToTarget();
                                } catch (Exception e) {
                                }
                            }
                            if (writeIndex == readIndex) {
                                worker.wait();
                            }
                            // Entry layout: flags in bits 8–15 and the scan code in bits 0–7.
                            // Example: bytes 41 80 give scan code 0x41 and flags 0x80, which is a
                            // release of KEYCODE_A.
                            entry = keyQueue[readIndex++];
                            if (readIndex >= 30) {
                                readIndex = 0;
                            }
                        }
                        int flags = entry >> 8;
                        int keyCode = toKeyCode(entry & 0xff);
                        if (keyCode == 0) {
                            break;
                        }
                        long now = SystemClock.uptimeMillis();
                        int action;
                        // Flag 0x80 marks a release (ACTION_UP); otherwise the entry is a press
                        // (ACTION_DOWN).
                        if ((flags & 0x80) == 0) {
                            action = 0;
                        } else {
                            action = 1;
                        }
                        if (action == 0) {
                            // Ctrl+Space with neither Shift nor Alt cycles the layout 0 → 1 → 2 →
                            // 0 and shows its short name; the key event itself is still delivered.
                            if (keyCode == 62) {
                                int current = modifiers;
                                if ((current & 0x1000) != 0 && (current & 3) == 0) {
                                    if (++this.layout > 2) {
                                        this.layout = 0;
                                    }
                                    int selected = this.layout;
                                    AppState2.showToast(selected != 1 ? selected != 2 ? "en" : "uk" : "ru");
                                }
                            }
                            // A press of the key already down counts as a repeat and keeps the
                            // first press time. A release clears lastKey, so the next press starts
                            // fresh.
                            if (keyCode == lastKey) {
                                repeatCount++;
                            } else {
                                lastKey = keyCode;
                                repeatCount = 0;
                                pressTime = now;
                            }
                            // Pressing Ctrl, Alt or Shift (left or right) sets the matching META_*
                            // bits. Flag bits 0x10, 0x20 and 0x40 then tell which of Shift, Ctrl
                            // and Alt are still held, and the bits of any modifier not held are
                            // cleared.
                            if (keyCode == 113) {
                                modifiers |= 0x3000;
                            } else if (keyCode == 114) {
                                modifiers |= 0x5000;
                            } else {
                                switch (keyCode) {
                                    case 57:
                                        modifiers |= 0x12;
                                        break;
                                    case 58:
                                        modifiers |= 0x22;
                                        break;
                                    case 59:
                                        modifiers |= 0x41;
                                        break;
                                    case 60:
                                        modifiers |= 0x81;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            lastKey = 0;
                        }
                        // Flags 1, 2 and 4 set or clear Scroll Lock, Num Lock and Caps Lock in the
                        // meta state.
                        if ((flags & 1) == 0) {
                            modifiers &= ~0x400000;
                        } else {
                            modifiers |= 0x400000;
                        }
                        if ((flags & 2) == 0) {
                            modifiers &= ~0x200000;
                        } else {
                            modifiers |= 0x200000;
                        }
                        if ((flags & 4) == 0) {
                            modifiers &= ~0x100000;
                        } else {
                            modifiers |= 0x100000;
                        }
                        if ((flags & 0x10) == 0) {
                            modifiers &= ~0xc1;
                        }
                        if ((flags & 0x20) == 0) {
                            modifiers &= ~0x7000;
                        }
                        if ((flags & 0x40) == 0) {
                            modifiers &= ~0x32;
                        }
                        event = new UnicodeKeyEvent(toUnicode(keyCode, modifiers), pressTime, now, action, keyCode, repeatCount, modifiers);
                    }
                }
            } catch (Exception e) {
                AppState.logError(e);
            }
        }

        /**
         * Runs on the handler thread for message 102 and passes the event to the application's key
         * dispatch.
         */
        private final void dispatchKey(Object event) {
            try {
                AppState.application.dispatchKeyEvent((KeyEvent) event);
            } catch (Exception e) {
                AppState.logError(e);
            }
        }

        /**
         * Appends key entries from a slot-1 request, two bytes per key, until the ring is full.
         * Keys beyond that, and an odd trailing byte, are dropped. The worker is notified only
         * when the ring was empty, since only then can it be waiting. The packet is recycled and
         * the reply is empty.
         */
        @Override
        final Connectors.PacketBuffer enqueue(Connectors.PacketBuffer packet) {
            if (packet == null) {
                return null;
            }
            synchronized (worker) {
                if (paused) {
                    packet.recycle();
                    return null;
                }
                boolean wasEmpty = writeIndex == readIndex;
                // two bytes per key: scan code and flags
                for (int i = 0; i < packet.writePos - 1; i += 2) {
                    int next = writeIndex + 1;
                    if (next >= 30) {
                        next = 0;
                    }
                    if (next == readIndex) {
                        break;
                    }
                    int[] queue = this.keyQueue;
                    int at = writeIndex;
                    byte[] data = packet.data;
                    int low = data[i] & 0xff;
                    queue[at] = data[i + 1] << 8 & 0xff00 | low;
                    writeIndex = next;
                }
                if (wasEmpty) {
                    worker.notify();
                }
            }
            packet.recycle();
            return null;
        }
    }

}
