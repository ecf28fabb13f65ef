/*
 * Runs a background worker thread that uploads users, departments, goods and protocol (transaction
 * log) files to a cloud JSON service and downloads goods, item counts and goods icons back into
 * local storage. process() prepares a device fingerprint and starts the worker. The worker thread
 * runs workerLoop(), which calls exchange() once at start and then again whenever open(), flush()
 * or pause() wakes it or the configured interval runs out. Every request is built by newRequest()
 * and sent through post(), which fails unless the reply carries status 0. The field workerId ties
 * it all together: cancel() zeroes it, and each long step checks it so that a dropped worker stops
 * at its next checkpoint.
 */
package com.DorteNex.cloud;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spooler subclass whose lifecycle overrides (open, close, flush, pause, process, cancel) only set
 * flags and wake the worker, so no network work ever runs on the caller's thread.
 */
class CloudSync extends Spooler {
    /**
     * Monitor for wait/notify between the lifecycle callbacks and the worker, and the guard for
     * workerId, wakeRequested, waiting and progressDialog inside postStatus.
     */
    private final Object lock = new Object();
    /**
     * Thread id of the current worker, or 0 when none runs; a worker whose own id no longer
     * matches treats itself as cancelled.
     */
    private long workerId = 0L;
    /**
     * Set before each notify so that a wake request made while the worker is busy is seen at its
     * next loop turn instead of being lost.
     */
    private boolean wakeRequested = false;
    /**
     * True from the moment the worker leaves its wait until it loops back, so flush() does not
     * queue a second pass while one is running.
     */
    private boolean waiting = false;
    /**
     * Seed and record count of the current protocol as last captured by sendCurrentProtocol;
     * syncCounts passes them to GoodsList.writeCounts.
     */
    private int protOffset, protRecordCount;
    /**
     * Bumped by each pause() call; runCloudSync compares it before and after a directory pass to
     * see whether protocols changed in between.
     */
    private int changeCount = 0;
    /**
     * When true, the next pass sends the in-memory protocol; close() and process() set it,
     * sendCurrentProtocol clears it.
     */
    private boolean needProtSend = true;
    /**
     * needCountsSync forces a counts download in exchange(); needUsersSync is set by
     * buildTransactions when a user-change record is sent.
     */
    private boolean needCountsSync, needUsersSync;
    /**
     * Progress dialog opened by flush(); its confirm callback clears the field so that a later
     * flush can open a new one.
     */
    private MessageDialog progressDialog = null;
    /**
     * Static, so it is read or generated once per process and then reused by every instance.
     */
    private static String fingerprint; // per device id
    private static int versionCode;
    private static String versionName;


    /* Send current protocol if not sent previously */
    private final void sendCurrentProtocol(final long workerId) throws Exception {
        int i1;
        // Takes AppState.dataHolder as the current protocol; a later call sends only records the
        // server still lacks, since sendProtocolRecords asks first.
        AppState.onNotice(4, "Send cur prot");
        TransactionLog curProt = AppState.dataHolder;
        // Skips the whole step once the protocol was sent in this session, until close() or
        // process() sets the flag again.
        if (!needProtSend)
            return;
        // Captured even when the protocol has no records, so syncCounts always writes the offset
        // of the protocol that was last checked.
        protOffset = curProt.seed;
        protRecordCount = i1 = curProt.recordCount;
        // An empty protocol makes no request, but the status is still posted and the flag still
        // cleared.
        if (i1 != 0)
            sendProtocolRecords(curProt, i1);
        postStatus(workerId, AppState.getString2(R.string.ids_curprotsent));
        needProtSend = false;
    }

    /* Build goods JSON and send to server. The goodsId is a timestamp. */
    private final void sendGoods() throws Exception {
        JSONObject l1;
        JSONArray l0;
        final int V16 = 16;
        // Uploads the full local goods list in one initCloud request, built with the same keys
        // that syncGoods later reads back.
        l1 = newRequest("initCloud");
        // Whole seconds since the epoch, so two uploads within one second get the same goodsId.
        l1.put("goodsId", System.currentTimeMillis() / 1000L); // seconds
        l0 = new JSONArray();
        AppState.onNotice(4, "Prepare goods");
        int goodsCount = AppState.profileStore.size();
        for (int gi_i = 0; gi_i < goodsCount; gi_i++) {
            GoodsList.GoodsItem item = AppState.profileStore.buildItem(gi_i);
            JSONObject jo1 = new JSONObject();
            jo1.put("lc", item.id);
            jo1.put("nm", item.name);
            jo1.put("tx", item.kind);
            jo1.put("dp", item.group);
            jo1.put("dv", item.enabled);
            // Zero values are left out of the item object; syncGoods reads missing keys with
            // default 0, so the round trip gives back the same values.
            if (0L != item.altCode)    jo1.put("cnt", item.altCode);
            if (0L != item.wideCode)   jo1.put("prc", item.wideCode);
            if (0L != item.code)       jo1.put("bar", item.code);
            if (0 != item.qty)         jo1.put("tlc", item.qty);
            if (0 != item.qtyExtra)    jo1.put("glc", item.qtyExtra);
            // Only bit 0 of status is sent, as "isg"; syncGoods sets status to exactly 1 or 0 from
            // it, so other bits are not kept.
            if (0 != (item.status & 1)) // group item
                jo1.put("isg", true);
            // Slot keys here are zero-based (ds0..ds15), matching syncGoods; buildTransactions
            // numbers the same slots from 1 (ds1..ds16).
            for (int slot = 0; slot < V16; slot++) {
                int ds = item.slotValues[slot];
                if (0 != ds)
                    jo1.put("ds" + slot, ds);
            }
            for (int slot = 0; slot < V16; slot++) {
                int bc = item.slotIds[slot];
                if (0 != bc)
                    jo1.put("bc" + slot, bc);
            }
            for (int slot = 0; slot < V16; slot++) {
                int bp = item.slotWeights[slot];
                if (0 != bp)
                    jo1.put("bp" + slot, bp);
            }
            l0.put(jo1);
        }
        l1.put("data", l0);
        AppState.onNotice(4, "Send goods");
        // post throws on any nonzero server status, so the reply logged below is always a success
        // reply.
        l1 = post(l1);
        AppState.onNotice(4, "Goods sent " + l1.toString(2));
    }

    /* Send one protocol file and mark it as sent */
    private final void sendProtocolFile(final long workerId, final File protDir, final String protFileName) throws Exception {
        // Returns quietly if cancel() or a newer worker has replaced this one.
        if (this.workerId != workerId)
            return;
        // Set before the send, so the pass ends with a counts download even if this upload then
        // throws.
        needCountsSync = true;
        AppState.onNotice(4, "Send prot " + protDir.getName() + "/" + protFileName);
        File prot = new File(protDir, protFileName);
        TransactionLog tl1 = new TransactionLog();
        // readExisting returns an error text or null; the text becomes the exception and the file
        // keeps its name, so it is retried next pass.
        String s = tl1.readExisting(prot);
        if (null != s)
            throw new Exception(s);
        sendProtocolRecords(tl1, tl1.recordCount);
        postStatus(workerId, AppState.getString2(R.string.ids_protsent)
                + " - " + protDir.getName() + "/" + protFileName);
        // Adding "s" turns the 12-character .prt name into a 13-character .prts name, which
        // sendProtocolDir skips and unmarkDir turns back.
        prot.renameTo(new File(protDir, protFileName + "s"));
    }

    /* Send the protocol records the server does not have yet */
    private final void sendProtocolRecords(final TransactionLog protReader, final int recordCount) throws Exception {
        // Asks the server first so that only the missing tail is uploaded; this makes a repeated
        // or interrupted upload resume rather than duplicate.
        JSONObject l1 = newRequest("getLastProtRecord");
        // The protocol's server id is its packed seed time converted to seconds.
        long protCode = FileUtils.unpackTime(protReader.seed) / 1000L; // seconds
        l1.put("protid", protCode);
        l1 = post(l1);
        int lastId1 = l1.getInt("lastRecord");
        long protCode2 = l1.getLong("protid");
        // If the server answers about another protocol, it holds none of this one's records, so
        // the upload starts from the beginning.
        if (protCode2 != protCode)
            lastId1 = 0;
        // The server already has every record; no write request is made.
        if (lastId1 >= recordCount)
            return;
        l1 = newRequest("writeTransactions");
        l1.put("protid", protCode);
        // Server record numbers are 1-based and local indexes 0-based: with lastRecord 5 and 12
        // records, fromRecord is 6 and indexes 5 to 11 (seven records) are sent.
        lastId1++;
        l1.put("fromRecord", lastId1); // first new record
        l1.put("data", buildTransactions(protReader, lastId1 - 1, recordCount));
        AppState.onNotice(4, "prot from " + lastId1 + " up " + recordCount);
        l1 = post(l1);
        AppState.onNotice(4, "prot sent");
    }

    /* Send all unsent .prt protocol files of a directory */
    private final void sendProtocolDir(final long workerId, final File dirPath) throws Exception {
        if (this.workerId != workerId)
            return;
        // Only file names directly in the directory are examined; subdirectories are handled by
        // runCloudSync's loop over Processed.
        String[] fileNames = dirPath.list();
        for (String fn : fileNames) {
            if (this.workerId != workerId)
                return;
            // Accepts only 12-character names: eight characters, then ".prt".
            if (fn.length() == 12) { // xxxxxxxx.prt
                byte[] mapper = fn.getBytes(AppState.charset);
                // ORing 0x20 lowercases ASCII letters, so ".PRT" matches too; '.' already has that
                // bit and stays unchanged.
                for (int i = 0; i < 12; i++)
                    mapper[i] |= 0x20;
                if (mapper[8] != '.' || mapper[9] != 'p' || mapper[10] != 'r' || mapper[11] != 't')
                    continue;
                // Each file is sent and renamed at once, so a cancel in the middle leaves the sent
                // files marked and the rest for the next pass.
                sendProtocolFile(workerId, dirPath, fn);
            }
        }
    }

    /* Upload user list and department names to server */
    private final void sendUsers(final long workerId) throws Exception {
        {
            // Each user's position in profileList is sent as its id, so reordering the list
            // changes the ids the server sees.
            JSONObject l1 = newRequest("users");
            JSONArray l0 = new JSONArray();
            AppState.onNotice(4, "Prepare users");
            for (int ui = 0, userCount = AppState.profileList.size(); ui < userCount; ui++) {
                Flags.UserRecord user = AppState.profileList.get(ui);
                JSONObject jo1 = new JSONObject();
                jo1.put("id", ui);
                jo1.put("user_name", user.name);
                jo1.put("password", user.password);
                l0.put(jo1);
            }
            l1.put("data", l0);
            AppState.onNotice(4, "Send users");
            l1 = post(l1);
            AppState.onNotice(4, "Users sent " + l1.toString(2));
        }
        {
            // Always sends exactly 16 departments, ids 0 to 15, named from AppState.pendingArgs.
            JSONObject l1 = newRequest("departments");
            JSONArray l0 = new JSONArray();
            AppState.onNotice(4, "Prepare departments");
            for (int di = 0; di < 16; di++) {
                JSONObject jo1 = new JSONObject();
                jo1.put("id", di);
                jo1.put("name", AppState.pendingArgs[di]);
                l0.put(jo1);
            }
            l1.put("data", l0);
            AppState.onNotice(4, "Send departments");
            l1 = post(l1);
            AppState.onNotice(4, "Departments sent " + l1.toString(2));
        }
        // Cleared only after both uploads succeed; an exception leaves it set so exchange()
        // retries next pass.
        needUsersSync = false;
    }

    /* Full cloud synchronization */
    private final void runCloudSync(final long workerId) throws Exception {
        // Full sync, used while the inherited running flag is set: users, goods, every protocol
        // file, current protocol, then goods and counts downloads.
        if (this.workerId != workerId)
            return;
        AppState.onNotice(4, "Start Cloud");
        // Each stage is followed by a workerId check so that cancel() takes effect between stages
        // rather than only at the end.
        sendUsers(workerId);
        if (this.workerId != workerId)
            return;
        sendGoods();
        if (this.workerId != workerId)
            return;
        // Processed protocol directories
        File toSend = AppState.resolveFile(AppState.tablesPath + "/Processed");
        for (File dir : toSend.listFiles()) {
            if (this.workerId != workerId)
                return;
            if (dir.isDirectory())
                sendProtocolDir(workerId, dir);
        }
        if (this.workerId != workerId)
            return;
        // If pause() ran during the directory pass, new files may have appeared, so the directory
        // is scanned once more.
        int cnt = changeCount;
        sendProtocolDir(workerId, AppState.resolveFile(AppState.tablesPath));
        // Repeat if protocols have changed meanwhile
        if (cnt != changeCount)
            sendProtocolDir(workerId, AppState.resolveFile(AppState.tablesPath));
        if (this.workerId != workerId)
            return;
        // The current protocol goes last, after all closed files, so its records follow the older
        // ones on the server.
        sendCurrentProtocol(workerId);
        if (this.workerId != workerId)
            return;
        // Goods are downloaded before counts; syncGoods sets needCountsSync after saving, and
        // syncCounts reloads the goods list itself.
        syncGoods(workerId);
        if (this.workerId != workerId)
            return;
        syncCounts(workerId);
        // Clearing running makes later exchange() calls take the incremental path; an exception
        // before this line keeps it set, so the next pass repeats the full sync.
        running = false;
    }

    /* Post data to server, read response, parse to JSON */
    private static final JSONObject post(JSONObject out1) throws Exception {
        // Sends one JSON request as a multipart form field named "json" over HTTPS and returns the
        // parsed reply, throwing unless its "status" is 0 or missing.
        byte[] data = null;
        byte[] bytBuffer = new byte[2 * 8];
        int bufferSize = bytBuffer.length;
        HttpsURLConnection conn = null;
        int resSize = 0;
        int total = 0;
        boolean first = true;
        boolean completed = false;
        try {
            String out1str = out1.toString();
            URL url;
            // Picks one of three fixed endpoints from the AppState.cloud2, closing and debugCloud
            // flags; cloud2 or closing take priority over debugCloud.
            if (AppState.cloud2 || AppState.closing)
                url = new URL("https://api2.cloud.example");
            else if (AppState.debugCloud)
                url = new URL("https://devapi.cloud.example");
            else
                url = new URL("https://api.cloud.example:5001/api/json");
            conn = (HttpsURLConnection) url.openConnection();
            // Install Conscrypt provider on API 28 and older
            if (Build.VERSION.SDK_INT <= 28)
                Security.insertProviderAt(Conscrypt.newProvider(), 1);
            SSLContext sc = SSLContext.getInstance("TLSv1.3");
            // Null managers and random source make init use the platform defaults.
            sc.init(null, null, null);
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setConnectTimeout(10 * 1000); // ms
            conn.setReadTimeout(10 * 1000); // ms
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Ten random bytes, Base64-encoded, make the boundary unlikely to appear inside the
            // JSON text.
            byte[] bmp1 = new byte[10];
            new Random().nextBytes(bmp1);
            String vb; // boundary
            vb = "+-+-+" + Base64.encodeToString(bmp1, 3);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + vb);
            // The body holds one part and ends with the closing boundary, which is the boundary
            // followed by "--".
            String bb = "--" + vb,
                    s1 = bb + "\r\n"
                            + "Content-Disposition: form-data; name=\"json\"\r\n\r\n"
                            + out1str +
                            "\r\n" + bb + "--";
            conn.connect();
            data = s1.getBytes(Charset.forName("UTF-8"));
            OutputStream os = conn.getOutputStream();
            if (data != null)
                os.write(data);
            InputStream is;
            try {
                is = conn.getInputStream();
            } catch (FileNotFoundException fe) {
                throw new Exception(AppState.getString2(R.string.e_server_noanswer));
            }
            first = true;
            // The buffer starts at 16 bytes and doubles each time it fills: a 40-byte reply fills
            // 16, grows to 32, fills it, grows to 64 and takes the last 8 bytes before read
            // returns -1.
            int srSize, bufferCapacity = bufferSize;
            for ( ; ; ) {
                srSize = is.read(bytBuffer, total, bufferCapacity - total);
                if (srSize > 0) {
                    first = false;
                    total += srSize;
                    if (total == bufferCapacity) {
                        bufferCapacity *= 2;
                        byte[] newBuffer = new byte[bufferCapacity];
                        System.arraycopy(bytBuffer, 0, newBuffer, 0, bufferSize);
                        bufferSize = bufferCapacity;
                        bytBuffer = newBuffer;
                    }
                } else
                    break;
            }
            while (null != conn.getHeaderFieldKey(resSize))
                resSize++;
            conn.disconnect();
            completed = true;
        } catch (Exception ex) {
            AppState.onNotice(4, FileUtils.stackTrace(ex));
            throw ex;
        } finally {
            if (!completed && null != conn) {
                int key = 0;
                try {
                    while (null != conn.getHeaderFieldKey(key))
                        key++;
                } catch (Exception x) {
                }
            }
        }
        // No bytes at all counts as a bad server answer, separate from an empty JSON reply.
        if (first)
            throw new Exception(AppState.getString2(R.string.eet_err_server_answer));
        String status = new String(bytBuffer, 0, total, Charset.forName("UTF-8"));
        JSONObject l2 = new JSONObject(status);
        // A reply without "status" counts as 0, that is, success.
        int l2v = l2.optInt("status", 0);
        if (0 == l2v)
            return l2;
        String sts1 = l2.optString("statusDescription", "");
        // The message is the description with the code in brackets, for example "Denied (3)", or
        // just "3" if the description is empty.
        status = (sts1.isEmpty()) ? "" + l2v : sts1 + " (" + l2v + ")";
        throw new Exception(status);
    }

    /* Worker thread body: synchronize, then wait for a request or a timeout */
    private final void workerLoop() {
        // This thread's id is compared with workerId throughout; process() stores it before
        // start(), so the first loop check already sees a match.
        long threadId = Thread.currentThread().getId();
        try {
            // Without both AppState.prefix and AppState.suffix (sent as "ln" and "pin") no request
            // can be made, so the worker cancels itself.
            if (AppState.prefix.isEmpty() || AppState.suffix.isEmpty()) {
                cancel();
                return;
            }
            // re-send all protocols
            if (running)
                unmarkAll();
            // One pass right away when autoSelect is on or a full sync is pending; otherwise the
            // loop waits for the first wake.
            if (AppState.autoSelect || running)
                exchange(threadId);
            long timeReference = System.currentTimeMillis();
            while (threadId == workerId) {
                synchronized (lock) {
                    waiting = false;
                    // A pending wakeRequested skips the wait, which covers a notify sent while no
                    // thread was waiting.
                    if (!wakeRequested) {
                        if (AppState.tablesDirty) {
                            int minutes = AppState.columnCount;
                            if (minutes > 0) {
                                // synchronize after timeout even if no data have been changed
                                long delay = minutes * 60000 + timeReference - System.currentTimeMillis();
                                if (delay > 0L)
                                    lock.wait(delay);
                            } else
                                lock.wait();
                        } else
                            lock.wait();
                    }
                    // Checked after the wait because cancel() notifies the lock; a dropped worker
                    // leaves without one more pass.
                    if (threadId != workerId)
                        break; // dispose - no sync
                    wakeRequested = false;
                    // Set inside the lock before leaving it, so flush() sees a pass in progress
                    // and does not ask for another.
                    waiting = true;
                }
                //Perform synchronization
                timeReference = System.currentTimeMillis();
                exchange(threadId);
            }
        } catch (Exception workerError) {
            AppState.onNotice(4, "Worker error - " + FileUtils.stackTrace(workerError));
            postStatus(threadId, AppState.getString2(R.string.ids_server_error)
                    + " " + FileUtils.stackTrace(workerError));
        }
        // Clears the shared state only if no newer worker has taken over meanwhile.
        synchronized (lock) {
            if (workerId == threadId) {
                waiting = false;
                workerId = 0L;
            }
        }
    }

    /* Create array of JSONObjects representing protocol records fromIndex to toIndex - 1.
       Records of unknown kind are skipped. */
    private final JSONArray buildTransactions(final TransactionLog protReader, int fromIndex, final int toIndex) throws JSONException {
        String text;
        JSONObject jo;
        // Converts records fromIndex to toIndex - 1 into JSON objects, each with "op" and the
        // fields of its kind; unknown kinds are left out.
        final JSONArray jsa = new JSONArray();
        GoodsList.GoodsItem item;
        TransactionLog.Record rc; // protocol record
        for ( ; fromIndex < toIndex; fromIndex++) {
            rc = protReader.getRecord(fromIndex);
            jo = new JSONObject();
            // Masked to 0..255, so a negative kind byte is sent as an unsigned number.
            jo.put("op", rc.kind & 0xff);
            switch (rc.kind) {
                // Each case lists the record fields of that kind; key names such as "cn", "pr" and
                // "bc" differ from those used by sendGoods for the same item data.
                case 16:
                    jo.put("cardId", rc.cents);
                    jo.put("cardGroup", rc.tier);
                    break;
                case 70:
                    item = rc.item;
                    jo.put("lc", item.id);
                    jo.put("nm", item.name);
                    jo.put("tx", item.kind);
                    jo.put("dp", item.group);
                    jo.put("dv", item.enabled);
                    if (0L != item.altCode)    jo.put("cn", item.altCode);
                    if (0L != item.wideCode)   jo.put("pr", item.wideCode);
                    if (0L != item.code)       jo.put("bc", item.code);
                    for (int dsSlot = 0; dsSlot < 16; dsSlot++) {
                        int ds = item.slotValues[dsSlot];
                        if (0 != ds)
                            jo.put("ds" + (dsSlot + 1), ds);
                    }
                    for (int dsSlot = 0; dsSlot < 16; dsSlot++) {
                        int bc2 = item.slotIds[dsSlot];
                        if (0 != bc2)
                            jo.put("bc" + (dsSlot + 1), bc2);
                    }
                    for (int dsSlot = 0; dsSlot < 16; dsSlot++) {
                        int bp = item.slotWeights[dsSlot];
                        if (0 != bp)
                            jo.put("bp" + (dsSlot + 1), bp);
                    }
                    break;
                case 127:
                    if (0 == rc.side && 1 == rc.rate)
                        needUsersSync = true; // sync users after they change
                    jo.put("it", rc.side);
                    jo.put("info", rc.rate);
                    break;
                case 1:
                case 2:
                case 66:
                    jo.put("lc", rc.itemId);
                    jo.put("cn", rc.quantity);
                    jo.put("pr", rc.unitPrice);
                    break;
                case 3:
                case 5:
                    jo.put("percent", rc.step);
                    break;
                case 4:
                case 6:
                    jo.put("sm", rc.amount);
                    jo.put("it", rc.side);
                    break;
                case 7:
                case 8:
                case 9:
                case 65:
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    jo.put("sm", rc.amount);
                    // Only kind 10 adds the rounding field; kinds 11 to 14 send amount and
                    // optional text.
                    if (rc.kind == 10)
                        jo.put("om", rc.rounding);
                    if (null != (text = rc.text) && !text.isEmpty())
                        jo.put("text", text);
                    break;
                case 32:
                    // Record timestamps are milliseconds and are sent as whole seconds.
                    jo.put("dt", rc.timestamp / 1000L);
                    jo.put("checkType", rc.mode);
                    break;
                case 33:
                    jo.put("dt", rc.timestamp / 1000L);
                    jo.put("checkNumber", rc.dateKey);
                    break;
                case 34:
                    jo.put("lc", rc.itemId);
                    jo.put("cn", rc.quantity);
                    jo.put("pr", rc.unitPrice);
                    jo.put("ds", rc.paidAmount);
                    jo.put("sm", rc.amount);
                    // side packs two values: low 3 bits give tx and the next 4 bits give dp, each
                    // sent 1-based; side 26 gives tx 3 and dp 4.
                    jo.put("tx", (rc.side & 7) + 1);
                    jo.put("dp", (rc.side >> 3 & 0xf) + 1);
                    break;
                case 35:
                case 36:
                    jo.put("dt", rc.timestamp / 1000L);
                    jo.put("sm", rc.amount);
                    break;
                case 37:
                case 38:
                    jo.put("dt", rc.timestamp / 1000L);
                    jo.put("it", rc.side);
                    if (null != (text = rc.text) && !text.isEmpty())
                        jo.put("text", text);
                    break;
                case 39:
                    // Only the low 16 bits of subKind are sent, as a non-negative number.
                    jo.put("currentCheck", rc.subKind & 0xffff);
                    break;
                case 48:
                    jo.put("dt", rc.timestamp / 1000L);
                    jo.put("loginId", rc.code & 0xff);
                    break;
                case 49:
                case 50:
                case 51:
                    jo.put("dt", rc.timestamp / 1000L);
                    break;
                case 64:
                    jo.put("docType", rc.flags);
                    jo.put("dt", rc.timestamp / 1000L);
                    if (null != (text = rc.text) && !text.isEmpty())
                        jo.put("text", text);
                    break;
                default:
                    // A null object marks the record as skipped, so the array may hold fewer
                    // entries than toIndex - fromIndex.
                    jo = null;
            }
            if (null != jo)
                jsa.put(jo);
        }
        return jsa;
    }

    /* Create new cloud request */
    private final JSONObject newRequest(final String procedureName) throws JSONException {
        // Every request except registration carries these identity, login and app version fields;
        // fingerprint and version must be loaded by process() first.
        JSONObject jo = new JSONObject();
        jo.put("operation", procedureName);
        jo.put("dic", AppState.settings.taxpayerId);
        jo.put("locationId", AppState.settings.locationId);
        jo.put("cashId", AppState.settings.cashId);
        jo.put("fingerprint", fingerprint);
        jo.put("ln", AppState.prefix);
        jo.put("pin", AppState.suffix);
        jo.put("versionCode", versionCode);
        jo.put("versionName", versionName);
        return jo;
    }

    /* One synchronization pass */
    private final void exchange(final long workerId) {
        // One sync pass; all errors end as a status message, so the worker loop keeps running
        // after a failed pass.
        try {
            postStatus(workerId, AppState.getString2(R.string.ids_workerstart));
            // While running is set, the full sync replaces the incremental steps below.
            if (running) {
                runCloudSync(workerId);
            } else {
                // Incremental path: unsent .prt files in the tables directory first, then the
                // current protocol, so records reach the server in order.
                sendProtocolDir(workerId, AppState.resolveFile(AppState.tablesPath));
                if (this.workerId != workerId)
                    return; // asynchronously suspended
                sendCurrentProtocol(workerId);
                if (this.workerId != workerId)
                    return;
                if (needUsersSync) {
                    sendUsers(workerId);
                    if (this.workerId != workerId)
                        return; //suspended
                }
                // The server's goods timestamp in seconds is compared with the local stamp, kept
                // in milliseconds, after dividing by 1000.
                JSONObject results = post(newRequest("getGoodsLastUpdateTime"));
                if (this.workerId != workerId)
                    return; //suspended
                // fetch remote goods list if there is any change (before next counts transfer)
                if (results.getLong("lastUpdated") != AppState.profileStore.stamp / 1000L) {
                    syncGoods(workerId);
                    if (this.workerId != workerId)
                        return; //suspended
                }
                // The counts timestamp is only asked for when no counts download is already due.
                if (!needCountsSync) {
                    results = post(newRequest("getCountsLastUpdateTime"));
                    if (this.workerId != workerId)
                        return; //suspended
                    if (results.getLong("lastUpdated") != AppState.profileStore.countTimestamp / 1000L)
                        needCountsSync = true;
                }
                // transfer counts if needed
                if (needCountsSync)
                    syncCounts(workerId);
            }
            // Reached only when no step threw and no cancel cut the pass short.
            postStatus(workerId, AppState.getString2(R.string.ids_connectcomplete));
        } catch (Exception ex) {
            AppState.onNotice(4, "Exchange error - " + FileUtils.stackTrace(ex));
            postStatus(workerId, AppState.getString2(R.string.ids_server_error)
                    + " " + FileUtils.stackTrace(ex));
        }
    }

    /* Update UI thread */
    private final void postStatus(final long workerId, final String text) {
        // Status text is always applied on the main thread; a message from a replaced worker is
        // dropped there by the workerId check.
        AppState2.runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        if (CloudSync.this.workerId == workerId) {
                            // Without an open progress dialog the text still goes to
                            // AppState2.applyText.
                            if (null != progressDialog)
                                progressDialog.showProgressMessage(text);
                            AppState2.applyText(text);
                        }
                    }
                } catch (Exception x) {
                }
                ;
            }
        });
    }

    /* Get file as is, synchronously */
    private final static byte[] downloadBytes(String addr) throws Exception {
        // Downloads a URL with GET and returns exactly the bytes received; syncGoods uses it for
        // goods icons.
        byte[] resbuffer = null;
        byte[] bytBuffer = new byte[2 * 8];
        int bufferSize = bytBuffer.length;
        HttpURLConnection httpURLConnection = null;
        HttpsURLConnection httpsURLConnection;
        boolean first = true;
        boolean completed = false;
        InputStream is = null;
        int resSize = 0;
        int n = 0;

        try {
            URL url = new URL(addr);
            resSize = 0;
            // The scheme picks the connection type; TLS setup is applied only to https addresses.
            if (addr.toLowerCase().startsWith("https")) {
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpURLConnection = httpsURLConnection;
            } else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpsURLConnection = null;
            }
            if (null != httpsURLConnection) {
                // Install Conscrypt provider on API 28 and older
                if (Build.VERSION.SDK_INT <= 28)
                    Security.insertProviderAt(Conscrypt.newProvider(), 1);
                SSLContext sc = SSLContext.getInstance("TLSv1.3");
                sc.init(null, null, null);
                httpsURLConnection.setSSLSocketFactory(sc.getSocketFactory());
            }
            httpURLConnection.setConnectTimeout(10 * 1000); // ms
            httpURLConnection.setReadTimeout(10 * 1000); // ms
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setAllowUserInteraction(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();
            try {
                is = httpURLConnection.getInputStream();
            } catch (FileNotFoundException fe) {
                throw new Exception(AppState.getString2(R.string.e_server_noanswer));
            }
            first = true;
            n = 0;
            // Same doubling read as in post: b is the capacity and n the bytes read so far.
            for (int b = bufferSize; ; ) {
                int read = is.read(bytBuffer, n, b - n);
                if (read > 0) {
                    first = false;
                    n += read;
                    if (n == b) {
                        b *= 2;
                        byte[] newBuffer = new byte[b];
                        System.arraycopy(bytBuffer, 0, newBuffer, 0, bufferSize);
                        bufferSize = b;
                        bytBuffer = newBuffer;
                    }
                } else
                    break;
            }
            while (null != httpURLConnection.getHeaderFieldKey(resSize))
                resSize++;
            httpURLConnection.disconnect();
            completed = true;
        } catch (Exception ex) {
            AppState.onNotice(4, FileUtils.stackTrace(ex));
            throw ex;
        } finally {
            if (!completed && null != httpURLConnection) {
                int key = 0;
                try {
                    while (null != httpURLConnection.getHeaderFieldKey(key))
                        key++;
                } catch (Exception x) {
                }
            }
        }
        if (first)
            throw new Exception(AppState.getString2(R.string.eet_err_server_answer));
        // Trimmed copy, so the result length equals the byte count actually received.
        resbuffer = new byte[n];
        System.arraycopy(bytBuffer, 0, resbuffer, 0, n);
        return resbuffer;
    }

    /* Check if enough information has been entered for data sharing */
    static final boolean hasCredentials() {
        // True only when the seller name and all three id settings are non-null and non-empty.
        return null == AppState.settings.header || AppState.settings.header.isEmpty()
                || null == AppState.settings.taxpayerId || AppState.settings.taxpayerId.isEmpty()
                || null == AppState.settings.locationId || AppState.settings.locationId.isEmpty()
                || null == AppState.settings.cashId || AppState.settings.cashId.isEmpty() ? false : true;
    }

    /* Get quantity counts from server and write locally */
    private final void syncCounts(final long workerId) throws Exception {
        JSONObject l1, l2;
        // Downloads item counts, writes them locally with the current protocol position, then
        // reloads local goods data.
        l1 = newRequest("getCounts");
        l2 = post(l1);
        AppState.onNotice(4, "get goods " + l2.toString(2));
        long stamp = l2.getLong("lastUpdated"); // seconds
        JSONArray countArray = l2.getJSONArray("data");
        int goodsCount = countArray.length();
        int[] itemIds = new int[goodsCount];
        int[] itemCounts = new int[goodsCount];
        for (int ci = 0; ci < goodsCount; ci++) {
            JSONObject rec = countArray.getJSONObject(ci);
            itemIds[ci] = rec.getInt("lc");
            itemCounts[ci] = rec.getInt("cn");
        }
        // The server stamp in seconds is stored as milliseconds, matching countTimestamp / 1000 in
        // exchange().
        GoodsList.writeCounts(
                stamp * 1000L,
                protOffset, protRecordCount,
                itemIds, itemCounts
        );
        // Cleared right after the write, so a failure in the reload below does not repeat the
        // download.
        needCountsSync = false;
        GoodsList goodsList = new GoodsList();
        // Each of the three steps returns an error text or null; the first error stops the rest.
        String err = Spooler.processNextFile();
        if (null != err)
            throw new Exception(err);
        err = goodsList.loadGoods();
        if (null != err)
            throw new Exception(err);
        err = goodsList.refreshSynchronized();
        if (null != err)
            throw new Exception(err);
    }

    /* Get goods list from server and write locally */
    private final void syncGoods(final long workerId) throws Exception {
        if (this.workerId != workerId)
            return;
        // Rebuilds the goods list from the server and downloads or deletes goods icons, then saves
        // the list.
        JSONObject l1 = newRequest("getGoods");
        l1 = post(l1);
        AppState.onNotice(4, "get goods " + l1.toString(2));
        long stamp = l1.getLong("lastUpdated"); // seconds
        GoodsList gl = new GoodsList();
        // The list is created in memory with the server stamp and written only by saveGoods at the
        // end.
        gl.prepareMemoryOnly(stamp * 1000L);
        JSONArray ja = l1.getJSONArray("data");
        int goodsCount = ja.length();
        // An empty server list leaves local goods untouched and does not set needCountsSync.
        if (0 == goodsCount)
            return; // keep local goods if server has nothing
        // One item object is filled for each record in turn and handed to putItem.
        GoodsList.GoodsItem gi = new GoodsList.GoodsItem();
        final int V16 = 16;
        for (int iti = 0; iti < goodsCount; iti++) {
            JSONObject it = ja.getJSONObject(iti);
            gi.id = it.getInt("lc");
            gi.name = it.getString("nm");
            gi.kind = (byte) it.getInt("tx");
            gi.group = (byte) it.getInt("dp");
            gi.enabled = it.getBoolean("dv");
            gi.altCode = it.optLong("cnt", 0L);
            gi.wideCode = it.optLong("prc", 0L);
            gi.code = it.optLong("bar", 0L);
            gi.qty = it.optInt("tlc", 0);
            gi.qtyExtra = it.optInt("glc", 0);
            // Sets status to exactly 1 or 0, the reverse of sendGoods sending bit 0.
            if (it.optBoolean("isg", false))
                gi.status = 1; // group item
            else
                gi.status = 0;
            for (int slot = 0; slot < V16; slot++)
                gi.slotValues[slot] = it.optInt("ds" + slot, 0);
            for (int slot = 0; slot < V16; slot++)
                gi.slotIds[slot] = it.optInt("bc" + slot, 0);
            for (int slot = 0; slot < V16; slot++)
                gi.slotWeights[slot] = it.optInt("bp" + slot, 0);
            gl.putItem(gi);
            String imgURL = it.optString("img", null);
            long imgLastChange = it.optLong("imglastchange", 0L);
            // Missing, empty or the text "null" mean no icon change for this item.
            if (null == imgURL || imgURL.isEmpty() ||
                    imgURL.equalsIgnoreCase("null"))
                continue; // no info
            // The delete marker removes the item's icon under every known extension; failures are
            // ignored.
            if (imgURL.equalsIgnoreCase("#delete#")) {
                for (String ext : FileUtils.extensions) {
                    try {
                        File iconFile = AppState.resolveFile(AppState.tablesPath + "/GoodsIcons");
                        iconFile = new File(iconFile, gi.id + "." + ext); // existing
                        iconFile.delete();
                    } catch (Exception x) {
                    }
                    ;
                }
            } else {
                // Checked before each download, since icon downloads are the slowest part of the
                // loop.
                if (workerId != this.workerId)
                    return;
                // The extension is taken from the URL's end; a URL without a supported extension
                // is skipped.
                String ext = imgURL.toLowerCase(), ext1 = null;
                for (String e : FileUtils.extensions)
                    if (ext.matches(".+\\." + e)) {
                        ext1 = e;
                        break;
                    }
                if (null == ext1)
                    continue; // unsupported extension
                File iconFile = FileUtils.childOf(AppState.resolveFile(AppState.tablesPath + "/GoodsIcons"), "" + gi.id);
                // An icon whose modification time is not older than the server's change time is
                // taken as current.
                if (null != iconFile && iconFile.lastModified() >= imgLastChange * 1000L)
                    continue; // file seems to be downloaded
                // A failed download throws and ends syncGoods before saveGoods, so the goods list
                // is left as it was.
                byte[] data = downloadBytes(imgURL);
                // Files with other extensions are removed first, so only one icon exists per item
                // id.
                for (String e : FileUtils.extensions) {
                    try {
                        File iconsDir = AppState.resolveFile(AppState.tablesPath + "/GoodsIcons");
                        iconFile = new File(iconsDir, gi.id + "." + e); // delete same-named previous files
                        iconFile.delete();
                    } catch (Exception x) {
                    }
                    ;
                }
                File iconsDir = AppState.resolveFile(AppState.tablesPath + "/GoodsIcons");
                iconFile = new File(iconsDir, gi.id + "." + ext1);
                FileOutputStream fos = new FileOutputStream(iconFile);
                fos.write(data);
                fos.close();
                // The file time is set to the server's change time, so the check above skips this
                // icon next pass.
                if (0L != imgLastChange)
                    try {
                        iconFile.setLastModified(imgLastChange * 1000L);
                    } catch (Exception z) {
                    }
            }
        }
        // A worker cancelled during the loop leaves the stored goods list unchanged.
        if (workerId != this.workerId)
            return;
        gl.saveGoods();
        // New goods data makes the next step download counts too.
        needCountsSync = true;
    }

    /* Ask for an e-mail address and register this cash register in the cloud */
    static final void startRegistration() {
        try {
            // Refuses to register unless all seller and id settings are filled in.
            if (!hasCredentials())
                throw new Exception(AppState.getString2(R.string.ids_cloud_not_all_params_entered));
            String msg = AppState.getString2(R.string.ids_cloud_enter_email);
            msg += "\n" + AppState.getString2(R.string.fserver_eetTaxpayerName) + ": " + AppState.settings.header;
            msg += "\n" + AppState.getString2(R.string.fserver_eetTaxpayerId) + ": " + AppState.settings.taxpayerId;
            msg += "\n" + AppState.getString2(R.string.fserver_eetLocationId) + ": " + AppState.settings.locationId;
            msg += "\n" + AppState.getString2(R.string.fserver_eetCashId) + ": " + AppState.settings.cashId;
            MessageDialog.showEmailInput(
                    msg,
                    new MessageDialog.DialogCallback() {
                        @Override
                        void onAlternate() {
                            try {
                                // Only a String value from the email dialog starts registration,
                                // on a new thread so the network call is off the UI thread.
                                if (null != value && (value instanceof String)) {
                                    final String email = (String) value;
                                    // Busy state begins here and is ended by registerWithEmail.
                                    AppState2.beginBusy();
                                    (new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            registerWithEmail(email);
                                        }
                                    })).start();
                                }
                            } catch (Exception x) {
                                AppState.logError(x);
                            }
                            ;
                        }
                    }
            );
        } catch (Exception x) {
            MessageDialog.showError(x);
        }
    }

    /**
     * Sends the registration request with seller name and email, shows the outcome, and offers to
     * retry on error.
     */
    private final static void registerWithEmail(final String email) {
        try {
            // Built by hand: it has fingerprint but not the login and version fields that
            // newRequest adds.
            JSONObject jo = new JSONObject();
            jo.put("operation", "registration");
            jo.put("dic", AppState.settings.taxpayerId);
            jo.put("locationId", AppState.settings.locationId);
            jo.put("cashId", AppState.settings.cashId);
            jo.put("fingerprint", fingerprint);
            JSONObject jo1 = new JSONObject();
            jo1.put("nameOfSeller", AppState.settings.header);
            jo1.put("email", email);
            jo.put("data", jo1);
            AppState.onNotice(4, jo.toString(1));
            jo = post(jo);
            AppState.onNotice(4, jo.toString(1));
            MessageDialog.showMessage(AppState.getString2(R.string.ids_cloud_registered));
        } catch (Exception ex) {
            // Retry starts a fresh thread with the same email and calls beginBusy again, pairing
            // with that thread's own endBusy.
            MessageDialog.showLongPrompt(FileUtils.stackTrace(ex), new MessageDialog.DialogCallback() {
                @Override
                void onAlternate() { // Repeat
                    AppState2.beginBusy();
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            registerWithEmail(email);
                        }
                    })).start();
                }
            });
        }
        // Runs after both success and error, closing the busy state opened before this thread
        // started.
        AppState2.endBusy();
    }

    /* Unmark all sent protocols so that they are sent again */
    private final void unmarkAll() {
        // Restores every sent .prts file, in each Processed subdirectory and in the tables
        // directory, to its .prt name.
        File toSend = AppState.resolveFile(AppState.tablesPath + "/Processed");
        File[] dirs = toSend.listFiles();
        for (File dir : dirs)
            if (dir.isDirectory())
                unmarkDir(dir);
        unmarkDir(AppState.resolveFile(AppState.tablesPath));
    }

    /* Remove sent marks in one directory */
    private final void unmarkDir(File dirPath) {
        String[] files = dirPath.list();
        for (String fn : files) {
            // Only 13-character names of the form eight characters plus ".prts" qualify; the match
            // ignores letter case.
            if (fn.length() == 13) { // xxxxxxxx.prts
                byte[] mapper = fn.getBytes(AppState.charset);
                for (int i = 0; i < 13; i++)
                    mapper[i] |= 0x20;
                if (mapper[8] != '.' || mapper[9] != 'p' || mapper[10] != 'r' || mapper[11] != 't' || mapper[12] != 's')
                    continue;
                File f = new File(dirPath, fn);
                // Dropping the last character gives back the 12-character .prt name that
                // sendProtocolDir picks up.
                f.renameTo(new File(dirPath, fn.substring(0, 12)));
            }
        }
    }

    /**
     * Wakes the worker only when AppState.stopped and AppState.ready are both set.
     */
    @Override
    void open() {
        if (!AppState.stopped)
            return;
        if (AppState.ready) {
            synchronized (lock) {
                wakeRequested = true;
                lock.notify();
            }
        }
    }

    /**
     * Makes the next pass send the current protocol again.
     */
    @Override
    void close() {
        needProtSend = true;
        boolean s = AppState.stopped;
    }

    /**
     * Opens one progress dialog and asks for a pass unless one is already running.
     */
    @Override
    void flush() {
        if (AppState.stopped && null == progressDialog) {
            progressDialog = MessageDialog.showProgressIndeterminate(AppState.getString2(R.string.ids_workerstart),
                    new MessageDialog.DialogCallback() {
                        @Override
                        void onConfirm() {
                            // Clearing the field lets a later flush() open a new dialog and stops
                            // postStatus from updating a closed one.
                            progressDialog = null;
                        }
                    }
            );
            synchronized (lock) {
                // During a running pass no new request is queued; the dialog still shows that
                // pass's messages.
                if (!waiting) {
                    wakeRequested = true;
                    lock.notify();
                }
            }
        }
    }

    /**
     * Counts the call even when no wake follows, so runCloudSync can see changes made during its
     * directory pass.
     */
    @Override
    void pause() {
        changeCount++;
        if (!AppState.stopped)
            return;
        // Wakes the worker only when AppState.busy is set as well.
        if (AppState.busy) {
            synchronized (lock) {
                wakeRequested = true;
                lock.notify();
            }
        }
    }

    @Override
    void process() throws PackageManager.NameNotFoundException, IOException {
        if (null == fingerprint) {
            PackageInfo pInfo = AppState.application.getPackageManager().getPackageInfo(AppState.application.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
            // Get fingerprint
            byte[] fp = null;
            // The fingerprint is kept in the "cloudId" file of the profile directory so it stays
            // the same across restarts.
            File fileName = new File(AppState.getProfileDir(), "cloudId");
            if (fileName.exists() && fileName.canRead()) {
                FileInputStream fin = new FileInputStream(fileName);
                // A file shorter than 4 bytes is treated as missing and replaced with new random
                // bytes.
                if (fin.available() >= 4) {
                    fp = new byte[4];
                    fin.read(fp);
                }
                fin.close();
            }
            if (null == fp) {
                if (fileName.exists())
                    fileName.delete();
                FileOutputStream fos = new FileOutputStream(fileName);
                fp = new byte[4];
                new Random().nextBytes(fp);
                fos.write(fp);
                fos.close();
            }
            fingerprint = Base64.encodeToString(fp, 3);
        }
        // Check requirements
        if (!hasCredentials())
            return;
        // Each start resets the send flags, so the first pass sends the current protocol and
        // downloads counts.
        if (AppState.stopped && !AppState.prefix.isEmpty() && !AppState.suffix.isEmpty()) {
            changeCount = 0;
            needProtSend = true;
            needCountsSync = true;
            needUsersSync = false;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    workerLoop();
                }
            });
            // The id is stored before start(), so the new thread's loop sees itself as the current
            // worker; any older worker then stops at its next check.
            workerId = thread.getId();
            thread.start();
        }
    }

    @Override
    void cancel() {
        // Zeroing workerId drops the current worker; notify wakes it if it waits, and a running
        // pass stops at its next workerId check.
        synchronized (lock) {
            workerId = 0L;
            lock.notify();
        }
    }
}
