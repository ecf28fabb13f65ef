/*
 * Turns document edits into length-prefixed byte records in a journal file, and reads such files
 * back for documents, reports and stock counts. Mutators like addItem and addPayment change
 * mainTotals and check it with validate, which splits lines into primaryTotals and
 * secondaryTotals. Only then do they hand a Record via writeRecord and writeEntry to encodeRecord,
 * which writes the bytes and copies them into an in-memory chunk index. On start, readFile fills
 * that index, buildIndex collects each slot's open document, and reload replays it through the
 * same mutators with replaying set, so nothing is written twice. computeStats, buildGroups,
 * filterGroups and applyTo walk the index for reports and stock.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

// Append-only binary journal of receipt records; open documents are rebuilt by replaying it.
final class TransactionLog {
    /**
     * One view of the open document. records holds its lines and the longs hold the amounts that
     * updateTotals and validate recompute. mainTotals carries the whole document, while
     * primaryTotals and secondaryTotals carry the lines that partitionRecords assigns to side 0
     * and side 1.
     */
    static final class Summary {
        ArrayList<Record> records = new ArrayList<>();
        /**
         * total is the sum of item amounts net of their paidAmount, and discount is the sum of
         * those paidAmounts. balance is what is still owed after payments, and adjustment is the
         * card discount worked out across validate's two passes. paid sums all payments of kinds
         * 10 to 14, cashPaid only kind 10 and creditPaid only kind 14.
         */
        long balance, total, discount, adjustment, paid, cashPaid, creditPaid, reserved;
    }

    /**
     * One decoded or pending journal entry. kind selects which fields encodeRecord writes and
     * parseRecord fills. The same object also serves as a document line inside the Summary lists,
     * where partitionRecords overwrites amount, paidAmount, unitPrice and side.
     */
    static final class Record {
        boolean marked;
        String[] extraLines;
        byte kind, tier, side, flags, mode;
        short step, subKind, code;
        int itemId, rate, spare;
        long quantity, unitPrice, amount, paidAmount, rounding, cents, timestamp, dateKey;
        boolean pending, closed;
        /**
         * The GoodsItem a kind-1 line is priced from; kind-70 records carry a complete one decoded
         * from the file.
         */
        GoodsList.GoodsItem item;
        String text;

        Record() {
            extraLines = null;
        }

        /**
         * Copy used for queued and split records. Scalar fields are copied, item is replaced by a
         * new GoodsItem built from the source's item, and the extraLines array reference is shared
         * with the source.
         */
        Record(Record source) {
            kind = source.kind;
            tier = source.tier;
            subKind = source.subKind;
            code = source.code;
            side = source.side;
            flags = source.flags;
            mode = source.mode;
            dateKey = source.dateKey;
            itemId = source.itemId;
            rate = source.rate;
            quantity = source.quantity;
            step = source.step;
            timestamp = source.timestamp;
            unitPrice = source.unitPrice;
            amount = source.amount;
            paidAmount = source.paidAmount;
            pending = source.pending;
            rounding = source.rounding;
            cents = source.cents;
            closed = source.closed;
            text = source.text;
            if (source.item != null) item = new GoodsList.GoodsItem(source.item);
            spare = source.spare;
            extraLines = source.extraLines;
        }
    }

    /**
     * Per-slot stack of record indices used by computeStats and buildIndex. count is the live
     * depth, so kind 8 pops by decrementing and kinds 9 and 32 reset it. In computeStats,
     * sideOverride holds the rate of the last kind-127 side-4 record of the document.
     */
    static final class IndexStack {
        int[] indices = null; int count = 0; int sideOverride = 0;
    }

    /**
     * A report unit built by buildGroups: a receipt from kind 32 to kind 33, a block between kinds
     * 64 and 65, or a single kind 35 or 36 cash movement. indices lists every record index of the
     * unit. entries is a separate stack in which kinds 7 and 8 cancel earlier entries. next chains
     * groups newest first until buildGroups turns the chain into an array.
     */
    static final class Group {
        byte mode;
        int start, end;
        /**
         * For a receipt, total is the sum of its payments; for a block, the signed stock value;
         * for a movement, its signed amount. gross is the unsigned stock value of a block. mode is
         * the receipt mode from kind 32, or -1 for the other groups.
         */
        long total, gross;
        int[] indices;
        int count;
        int[] entries;
        int entryCount;
        private Group next;
        String title = null;
        /**
         * Copied from a kind-127 side-4 record inside a receipt.
         */
        int sideOverride = 0;
    }

    /**
     * Report totals. buckets are indexed by receipt mode 0 to 3, and the deposit and withdrawal
     * fields count kinds 35 and 36.
     */
    static final class Stats {
        /**
         * Payment totals of one mode: cash, card, voucher, transfer and credit take kinds 10, 11,
         * 12, 13 and 14. taxTotals and groupTotals sum kind-34 amounts by the tax (low three bits)
         * and group (next four bits) packed in the side byte. voucherTaxTotals repeats the tax
         * sums of receipts that included a kind-12 payment.
         */
        static final class Bucket {
            long count = 0, cash = 0, card = 0, transfer = 0, voucher = 0, credit = 0;
            long[] taxTotals = new long[8]; long[] voucherTaxTotals = new long[8];
            long[] groupTotals = new long[16];
            /**
             * Adds another bucket field by field, array slots included, so Stats.add can merge the
             * stats of several files.
             */
            void add(Bucket n) {
                count += n.count; cash += n.cash; card += n.card; transfer += n.transfer; voucher += n.voucher; credit += n.credit;
                for (int n2 = 0; n2 < 8; n2++) taxTotals[n2] += n.taxTotals[n2];
                for (int n2 = 0; n2 < 8; n2++) voucherTaxTotals[n2] += n.voucherTaxTotals[n2];
                for (int n2 = 0; n2 < 16; n2++) groupTotals[n2] += n.groupTotals[n2];
            }
            long total() { return cash + card + transfer + voucher + credit; }
        }
        /**
         * One bucket per receipt mode 0 to 3, all created up front so add and total never meet a
         * null.
         */
        Bucket[] buckets = new Bucket[4];
        long depositTotal = 0, depositCount = 0, withdrawalTotal = 0, withdrawalCount = 0, cashBalance = 0;
        Stats() {
            buckets[0] = new Bucket(); buckets[1] = new Bucket();
            buckets[2] = new Bucket(); buckets[3] = new Bucket();
        }
        /**
         * Merges another log's stats into this one; sumStats folds a whole list of logs this way.
         */
        void add(Stats m) {
            buckets[0].add(m.buckets[0]); buckets[1].add(m.buckets[1]);
            buckets[2].add(m.buckets[2]); buckets[3].add(m.buckets[3]);
            depositTotal += m.depositTotal; depositCount += m.depositCount;
            withdrawalTotal += m.withdrawalTotal; withdrawalCount += m.withdrawalCount;
            cashBalance += m.cashBalance;
        }
        /**
         * Net takings: modes 0 and 3 count positively and modes 1 and 2 negatively. For example,
         * bucket totals of 1000, 200, 50 and 30 give 1000 - 200 + 30 - 50 = 780.
         */
        long total() { return buckets[0].total() - buckets[1].total() + buckets[3].total() - buckets[2].total(); }
    }

    /**
     * In-memory index of the stored records. Each Chunk holds up to 1000 (array, offset) pairs,
     * and the chunks array doubles from two slots as it fills, so record n sits in chunks[n /
     * 1000] at position n % 1000.
     */
    private Chunk[] chunks;
    /**
     * Current 1000-byte buffer that appendBlock copies newly encoded or split records into;
     * bufferFill is the next free offset in it.
     */
    private byte[] buffer;
    /**
     * chunkCapacity is the length of chunks, chunkIndex the chunk being filled and chunkFill the
     * next free position inside it.
     */
    private int chunkCapacity, chunkIndex, chunkFill, bufferFill;
    private final class Chunk {
        /**
         * Each chunk pairs up to 1000 byte arrays with the offsets of records inside them; several
         * pairs may share one array.
         */
        byte[][] blocks = new byte[1000][];
        int[] offsets = new int[1000];
    }
    /**
     * truncated is set by decodeBcd when it meets a 0xF nibble. skipDate, when true, makes the
     * next kind-32 or kind-33 parse leave timestamp at zero, and then clears itself.
     */
    private boolean truncated, skipDate = false;

    /**
     * Packed times collected by readFile: minStamp from the first kind-33 record, maxStamp the
     * largest kind-33 time, and startStamp the time of the last kind-51 record. loadRange filters
     * archived files by minStamp and startStamp.
     */
    int minStamp = 0, maxStamp = 0, startStamp = 0;
    /**
     * recordCount is the number of records in the chunk index. seed is the packed creation time
     * from the file header, and SequenceComparator orders files by it.
     */
    int recordCount, seed;
    /**
     * Stock sign set as kind-64 records are encoded (+1 for type 0, -1 for type 1) and cleared by
     * kind 65. encodeRecord multiplies kind-66 quantities by it before reporting usage.
     */
    private int direction = 0;
    /**
     * mode is the mode of the current document, set by setMarker. While it is 1 or 3, encodeRecord
     * negates amounts of kinds 10 to 14 and 34, and quantities of kind 34, for writing.
     */
    short salt; byte mode;
    /**
     * Set once a kind-39 slot record has been encoded or read. writeEntry and selectSlot use it to
     * write a slot record before the first document when the file has none.
     */
    private boolean sawMarker = false;
    /**
     * Counter kept in the cprot_id file and bumped when a new main journal is created; readFile
     * recovers it from kind-127 side-6 records.
     */
    int version = 0;
    /**
     * Largest 16-bit dateKey seen in kind-33 records, kept up to date by readFile and closeCheck.
     */
    long maxTag = 0;
    /**
     * Slot whose document is current. buildIndex sets it to the last kind-39 slot read, and reload
     * looks up groups by it.
     */
    int slot;
    /**
     * True while reload replays a journal. Mutators then update the document but do not write,
     * journal or commit.
     */
    private boolean replaying = false;
    /**
     * Journal per slot, built by buildIndex from the file or started empty by reload. Each value
     * holds the records of that slot's open or last document in log order.
     */
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, ArrayList<Record>> groups = new HashMap<>();
    /**
     * Records of the current slot's document in the order they were logged. undoLast pops from it
     * and reload replays it.
     */
    private ArrayList<Record> journal = new ArrayList<>();
    /**
     * Scratch list that rebuildPending fills with one kind-34 record per item and unit price.
     */
    private ArrayList<Record> pending = new ArrayList<>();

    /**
     * All three summaries are rebuilt by validate after every change. The side lists hold either
     * the same Record objects as mainTotals or per-side copies.
     */
    Summary mainTotals = new Summary(), primaryTotals = new Summary(), secondaryTotals = new Summary();
    /**
     * inTransaction is true between setMarker and closeCheck or abortSession. busy is set by
     * appendEntry and by side-1 entries of addPercent or addDiscount. It blocks further items,
     * cards, adjustments and side-0 notes.
     */
    boolean inTransaction = false, busy = false;
    /**
     * openRecord is the last kind-16 record set by setCard, and closeRecord the last side-3 note
     * from addNote. Both are cleared whenever a document opens or closes.
     */
    Record openRecord = null, closeRecord = null;

    /**
     * The main journal opened for appending; null until writeEntry or createNewFile opens it.
     */
    private RandomAccessFile raf = null;
    private boolean writable = false;
    /**
     * Byte count of a zero-filled tail that readFile cut off. writeEntry logs it in a kind-127
     * side-5 record the next time it opens the file.
     */
    private int pendingBytes = 0;
    /**
     * isMainFile limits stock updates in reportUsage to the main journal. logging is true from the
     * kind-50 start record until stopLogging.
     */
    private boolean isMainFile = true, logging = false;
    /**
     * Copies of records passed to writeEntry while writable is false. They are written ahead of
     * the next record once the log is writable.
     */
    private final ArrayList<Record> queued = new ArrayList<>();

    /**
     * Orders logs by ascending header seed.
     */
    private static final class SequenceComparator implements Comparator<Object> {
        @Override
        public int compare(Object oa, Object ob) {
            TransactionLog n = (TransactionLog) oa, m = (TransactionLog) ob;
            int x = n.seed - m.seed;
            return x;
        }
    }

    /**
     * Loads every journal file in dir whose name has 12 or 13 characters, with .prt in any case at
     * positions 8 to 11 and an optional trailing s. Names are lowered by setting bit 5 of each
     * byte, which leaves the dot unchanged. A read error in any file aborts the whole load with
     * that message. A missing directory gives an empty list. When b is set, the list is sorted by
     * seed.
     */
    static final ArrayList<TransactionLog> loadFiles(File dir, boolean b) throws Exception {
        int i, x;
        ArrayList<TransactionLog> list = new ArrayList<>();
        if (!dir.exists()) return list;
        File[] files = dir.listFiles();
        for (i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (name.length() != 12 && name.length() != 13) continue;
            byte[] p = name.getBytes(AppState.ASCII_CHARSET);
            for (x = 0; x < p.length; x++) p[x] |= 32;
            if (p[8] != '.' || p[9] != 'p' || p[10] != 'r' || p[11] != 't') continue;
            if (p.length == 13 && p[12] != 's') continue;
            TransactionLog log = new TransactionLog();
            String err = log.readExisting(files[i]);
            if (err != null) throw new Exception(err);
            list.add(log);
        }
        if (b) {
            Object[] oa = list.toArray();
            Arrays.sort(oa, new TransactionLog.SequenceComparator());
            list.clear();
            for (x = 0; x < oa.length; x++) list.add((TransactionLog) oa[x]);
        }
        return list;
    }

    /**
     * Releases the file handle and the chunk index; errors on close are ignored.
     */
    final void closeAll() {
        RandomAccessFile file = raf;
        if (file != null) {
            try { file.close(); } catch (Exception exc) { }
            raf = null;
        }
        clearChunks();
    }
    /**
     * Starts a logging session once. writable and logging are set before the kind-50 record is
     * written, so writeEntry does not call back into this method. The selected profile index, if
     * any, is then logged via loadItem.
     */
    final void startLogging() {
        if (logging) return;
        writable = true;
        logging = true;
        Record rec = new Record();
        rec.kind = 50;
        rec.timestamp = System.currentTimeMillis();
        writeRecord(rec);
        int index = AppState.selectedIndex;
        if (index >= 0) loadItem(index);
    }
    /**
     * Ends a session. A kind-51 stop record is written only while the file is open and
     * AppState.pendingCallback is null. The file is then closed, and later records are queued by
     * writeEntry until the log is writable again.
     */
    final void stopLogging() {
        if (!logging) return;
        if (raf != null && AppState.pendingCallback == null) {
            Record rec = new Record();
            rec.kind = 51;
            rec.timestamp = System.currentTimeMillis();
            writeRecord(rec);
        }
        writable = logging = false;
        if (raf != null) {
            try { raf.close(); } catch (Exception exc) { }
            raf = null;
        }
    }
    /**
     * Forces written bytes and metadata to storage. Throws the write-protection message when the
     * log is not writable or no file is open.
     */
    final void flushChannel() throws Exception {
        if (writable) {
            RandomAccessFile file = raf;
            if (file != null) {
                file.getChannel().force(true);
                return;
            }
        }
        throw new Exception(AppState.getString2(R.string.e_writeprot));
    }
    /**
     * Serializes all writes on this log. The order matters so the file keeps call order: the file
     * is opened or created, then the truncation count is written, then records queued while
     * unwritable, then session start and slot records, and only then rec.
     */
    final void writeEntry(Record rec) throws Exception {
        synchronized (this) {
            // A copy is queued, so later changes the caller makes to rec do not alter what gets
            // written.
            if (!writable) { queued.add(new Record(rec)); return; }
            if (raf == null) {
                // An existing main journal is opened and positioned at its end, so new records are
                // appended.
                File f = new File(AppState.profileStore.getDirectory(), "c_prot.prt");
                if (f.exists()) {
                    raf = new RandomAccessFile(f, "rw");
                    raf.seek(raf.length());
                } else {
                    String err = createNewFile("c_prot.prt");
                    if (err != null) throw new Exception(err);
                    RandomAccessFile raf2 = null;
                    // A fresh journal gets a counter one above the value stored in cprot_id, or 1
                    // when that file is shorter than four bytes or cannot be opened. The new value
                    // is written back and also logged as a kind-127 side-6 record.
                    version = 1;
                    try {
                        f = new File(AppState.profileStore.getDirectory(), "cprot_id");
                        raf2 = new RandomAccessFile(f, "rw");
                        if (raf2.length() >= 4) {
                            version = raf2.readInt() + 1;
                            raf2.seek(0);
                        }
                        raf2.writeInt(version);
                        raf2.close();
                    } catch (Exception exc) {
                        if (raf2 != null) { try { raf2.close(); } catch (Exception exc2) { } }
                    }
                    Record vrec = new Record();
                    vrec.kind = 127;
                    vrec.side = 6;
                    vrec.rate = version;
                    encodeRecord(vrec);
                }
            }
            if (pendingBytes != 0) {
                Record vrec = new Record();
                vrec.kind = 127;
                vrec.side = 5;
                vrec.rate = pendingBytes;
                encodeRecord(vrec);
                pendingBytes = 0;
            }
            if (queued.size() > 0) {
                while (queued.size() > 0) encodeRecord(queued.remove(0));
            }
            // Kind-38 messages are written without starting a session; any other kind opens one
            // first.
            if (!logging && rec.kind != 38) startLogging();
            // Before the first kind-32 record in a file with no slot record yet, selectSlot(0)
            // writes a kind-39 record for slot 0 and reloads that slot.
            if (rec.kind == 32 && !sawMarker) selectSlot(0);
            encodeRecord(rec);
        }
    }
    /**
     * Creates the named journal, failing if it already exists, and writes the 16-byte
     * little-endian header: 'M', 'P', format 6, 1, a zero short, the packed current time as seed
     * and the low 16 bits of the current time as salt. The last two header bytes stay zero. It
     * then resets the document via reload and marks the log writable. Errors are returned as a
     * message, not thrown.
     */
    final String createNewFile(String name) {
        try {
            File f = new File(AppState.profileStore.getDirectory(), name);
            if (f.exists()) throw new Exception("File already exists.");
            raf = new RandomAccessFile(f, "rw");
            seed = FileUtils.packTime(System.currentTimeMillis());
            salt = (short)System.currentTimeMillis();
            ByteBuffer buf = ByteBuffer.allocate(16);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put((byte)'M'); buf.put((byte)'P');
            buf.putShort((short)6);
            buf.putShort((short)0x01);
            buf.putShort((short)0);
            buf.putInt(seed);
            buf.putShort(salt);
            raf.write(buf.array());
            reload();
            writable = true;
            isMainFile = name.equals("c_prot.prt");
            return null;
        } catch (Exception exc) {
            return AppState.getString2(R.string.e_createprot) + " " + FileUtils.errorText(exc);
        }
    }
    /**
     * Serializes rec into a record whose first byte is the kind and whose second byte is its total
     * length, at most 255, with multi-byte numbers little-endian. Unknown kinds write nothing.
     * Besides the file write, the bytes go through appendBlock so the index sees them at once.
     * Some kinds have side effects: 34 and 66 adjust stock through reportUsage, 39 sets sawMarker,
     * and 64 and 65 set direction.
     */
    private final void encodeRecord(Record rec) throws Exception {
        byte[] buffer = new byte[255];
        if (raf == null) throw new Exception(AppState.getString2(R.string.e_unexpected));
        byte kind = rec.kind;
        buffer[0] = kind;
        switch (kind) {
            // Kind 16: a 7-byte BCD number and a tier byte, 10 bytes in all.
            case 16:
                buffer[1] = 10;
                encodeBcd(rec.cents, buffer, 2, 7);
                buffer[9] = rec.tier;
                break;

            // Kind 70 stores a full item. Byte 2 (0x88) tells parseRecord there are 8 discount and
            // 8 tier entries. Byte 3 holds the name length with bit 7 set to mark the extended
            // block. The fixed part ends at offset 155, so a name cut to 100 bytes keeps the
            // record within 255 bytes.
            case 70: {
                GoodsList.GoodsItem item = rec.item;
                buffer[2] = -120;
                encodeBcd(item.id, buffer, 4, 3);
                // Only the low 24 bits of wideCode and altCode are stored.
                long price = item.wideCode;
                buffer[7] = (byte)price;
                buffer[8] = (byte)(price >> 8);
                buffer[9] = (byte)(price >> 16);
                long stock = item.altCode;
                buffer[10] = (byte)stock;
                buffer[11] = (byte)(stock >> 8);
                buffer[12] = (byte)(stock >> 16);
                encodeBcd(item.code, buffer, 13, 7);
                // Packs group in the high nibble, kind in bits 1 to 3 and enabled in bit 0.
                buffer[20] = (byte)(item.group << 4 | item.kind << 1 & 0x0E);
                if (item.enabled) buffer[20] |= 1;
                buffer[21] = item.status;
                int ax = 22, i, p1, p2, p3;
                // discount per tier: up to 20.00 % stored directly, larger values in steps of 5
                for (i = 0; i < 8; i++) {
                    // Each entry is the value shifted left four bits, with the tier number in the
                    // low nibble. 1500 becomes 0x5DC0 | i. 5000 is stored as 1000 shifted with bit
                    // 15 set (0xBE80 | i), which parseRecord turns back into (1000 & 0x07FF) * 5 =
                    // 5000. Values outside 0..10000 become 0xFD00.
                    p2 = item.slotValues[i];
                    if (p2 >= 0 && p2 <= 10000) {
                        if (p2 <= 2000) p3 = p2 << 4;
                        else p3 = (p2 / 5) << 4 | 0x8000;
                    } else p3 = 0xFD00;
                    p3 |= i;
                    buffer[ax++] = (byte)p3;
                    buffer[ax++] = (byte)(p3 >> 8);
                }
                // Tier thresholds and prices are stored as 32-bit values, with negatives written
                // as 0.
                for (i = 0; i < 8; i++) { p1 = item.slotIds[i]; if (p1 < 0) p1 = 0;
                    buffer[ax++] = (byte)p1;
                    buffer[ax++] = (byte)(p1 >> 8);
                    buffer[ax++] = (byte)(p1 >> 16);
                    buffer[ax++] = (byte)(p1 >> 24);
                    p2 = item.slotWeights[i]; if (p2 < 0) p2 = 0;
                    buffer[ax++] = (byte)p2;
                    buffer[ax++] = (byte)(p2 >> 8);
                    buffer[ax++] = (byte)(p2 >> 16);
                    buffer[ax++] = (byte)(p2 >> 24);
                }
                // One pad byte that parseRecord skips before the two 16-byte names.
                buffer[ax++] = 0;
                GoodsList.writeName(item.codeText, buffer, ax); ax += 16;
                GoodsList.writePlainName(item.nameText, buffer, ax); ax += 16;
                // Only the upper 16 bits of price and priceExtra are stored; parseRecord restores
                // them into bits 16 to 31, with the low bits zero.
                buffer[ax++] = (byte)(item.price >> 16);
                buffer[ax++] = (byte)(item.price >> 24);
                buffer[ax++] = (byte)(item.priceExtra >> 16);
                buffer[ax++] = (byte)(item.priceExtra >> 24);
                buffer[ax++] = (byte)item.qty;
                buffer[ax++] = (byte)(item.qty >> 8);
                buffer[ax++] = (byte)(item.qty >> 16);
                buffer[ax++] = (byte)(item.qty >> 24);
                buffer[ax++] = (byte)item.qtyExtra;
                buffer[ax++] = (byte)(item.qtyExtra >> 8);
                buffer[ax++] = (byte)(item.qtyExtra >> 16);
                buffer[ax++] = (byte)(item.qtyExtra >> 24);
                buffer[ax++] = (byte)item.extraS;
                buffer[ax++] = (byte)(item.extraS >> 8);
                buffer[ax++] = (byte)(item.extraS >> 16);
                buffer[ax++] = (byte)(item.extraS >> 24);
                buffer[ax++] = (byte)item.extraT;
                buffer[ax++] = (byte)(item.extraT >> 8);
                buffer[ax++] = (byte)(item.extraT >> 16);
                buffer[ax++] = (byte)(item.extraT >> 24);
                byte[] ba = item.name.getBytes(AppState.ASCII_CHARSET);
                int len = ba.length;
                if (len > 100) len = 100;
                System.arraycopy(ba, 0, buffer, ax, len);
                // The length is 155 fixed bytes plus the name, so a 20-byte name gives 175.
                buffer[1] = (byte)(ax + len);
                buffer[3] = (byte)(len | 0x80);
                break;
            }

            // Kind 127: a side byte, one unused byte and a 32-bit rate, 8 bytes in all.
            case 127:
                buffer[1] = 8;
                buffer[2] = rec.side;
                buffer[4] = (byte)rec.rate;
                buffer[5] = (byte)(rec.rate >> 8);
                buffer[6] = (byte)(rec.rate >> 16);
                buffer[7] = (byte)(rec.rate >> 24);
                break;

            // Kinds 1 and 2: a 3-byte BCD item id, a 24-bit quantity and a 32-bit unit price, 12
            // bytes.
            case 1:
            case 2:
                buffer[1] = 12;
                encodeBcd(rec.itemId, buffer, 2, 3);
                buffer[5] = (byte)rec.quantity;
                buffer[6] = (byte)(rec.quantity >> 8);
                buffer[7] = (byte)(rec.quantity >> 16);
                buffer[8] = (byte)rec.unitPrice;
                buffer[9] = (byte)(rec.unitPrice >> 8);
                buffer[10] = (byte)(rec.unitPrice >> 16);
                buffer[11] = (byte)(rec.unitPrice >> 24);
                break;

            // Kinds 3 and 5 hold only the 16-bit step.
            case 3:
            case 5:
                buffer[1] = 4;
                buffer[2] = (byte)rec.step;
                buffer[3] = (byte)(rec.step >> 8);
                break;

            // Kinds 4 and 6: a 32-bit amount and a side byte, 7 bytes.
            case 4:
            case 6: {
                buffer[1] = 7;
                int value = (int)rec.amount;
                buffer[2] = (byte)value;
                buffer[3] = (byte)(value >> 8);
                buffer[4] = (byte)(value >> 16);
                buffer[5] = (byte)(value >> 24);
                buffer[6] = rec.side;
                break;
            }

            case 7:
                buffer[1] = 2;
                break;

            case 8:
            case 9:
                buffer[1] = 2;
                break;

            // Payments, kinds 10 to 14. The record holds the amount, then rounding for kind 10 or
            // rate otherwise, the side at byte 10, zero bytes 11 to 14, the text length at byte 15
            // and up to 239 text bytes from 16. In modes 1 and 3 the amount is negated for writing
            // and negated back afterwards, so rec is unchanged on return.
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                buffer[1] = 16;
                if (mode == 1 || mode == 3) rec.amount = -rec.amount;
                buffer[2] = (byte)rec.amount;
                buffer[3] = (byte)(rec.amount >> 8);
                buffer[4] = (byte)(rec.amount >> 16);
                buffer[5] = (byte)(rec.amount >> 24);
                if (kind == 10) {
                    buffer[6] = (byte)rec.rounding;
                    buffer[7] = (byte)(rec.rounding >> 8);
                    buffer[8] = (byte)(rec.rounding >> 16);
                    buffer[9] = (byte)(rec.rounding >> 24);
                } else {
                    buffer[6] = (byte)rec.rate;
                    buffer[7] = (byte)(rec.rate >> 8);
                    buffer[8] = (byte)(rec.rate >> 16);
                    buffer[9] = (byte)(rec.rate >> 24);
                }
                buffer[10] = rec.side;
                if (rec.text != null && !rec.text.isEmpty()) {
                    byte[] s = rec.text.getBytes(AppState.ASCII_CHARSET);
                    int len = s.length;
                    if (len > 239) len = 239;
                    // With text, the record length becomes 16 plus the text length, so 5 text
                    // bytes give 21. Without text it stays 16 with a zero length byte.
                    buffer[1] = (byte)(len + 16); buffer[15] = (byte)len;
                    if (len > 0) System.arraycopy(s, 0, buffer, 16, len);
                } else {
                    buffer[15] = 0;
                }
                if (mode == 1 || mode == 3) {
                    rec.amount = -rec.amount;
                }
                break;

            // Kind 32: packed time and document mode.
            case 32: {
                buffer[1] = 7;
                int time = FileUtils.packTime(rec.timestamp);
                buffer[2] = (byte)time;
                buffer[3] = (byte)(time >> 8);
                buffer[4] = (byte)(time >> 16);
                buffer[5] = (byte)(time >> 24);
                buffer[6] = rec.mode;
                break;
            }

            // Kind 33: packed time and the low 16 bits of dateKey.
            case 33: {
                buffer[1] = 8;
                int time = FileUtils.packTime(rec.timestamp);
                buffer[2] = (byte)time;
                buffer[3] = (byte)(time >> 8);
                buffer[4] = (byte)(time >> 16);
                buffer[5] = (byte)(time >> 24);
                buffer[6] = (byte)rec.dateKey;
                buffer[7] = (byte)(rec.dateKey >> 8);
                break;
            }

            // Kind 34 is 23 bytes when Flags.firstRun is set or side is non-zero, and 22
            // otherwise; parseRecord uses that length to tell side 0 from side 1. The amount is
            // stored net of paidAmount and is negated with the quantity in modes 1 and 3. Both
            // fields are restored before returning, so amount 1000 with paid 100 is written as 900
            // and left as 1000.
            case 34: {
                if (Flags.firstRun) buffer[1] = 23;
                else buffer[1] = (byte)(rec.side != 0 ? 23 : 22);
                encodeBcd(rec.itemId, buffer, 2, 4);
                long net = rec.amount -= rec.paidAmount;
                if (mode == 1 || mode == 3) {
                    rec.quantity = -rec.quantity;
                    rec.amount = -net;
                }
                // Stock is reported with the opposite sign of the quantity, after the mode sign
                // change.
                reportUsage(rec.itemId, -((int)rec.quantity));
                long quantity = rec.quantity;
                buffer[6] = (byte)quantity;
                buffer[7] = (byte)(quantity >> 8);
                buffer[8] = (byte)(quantity >> 16);
                buffer[9] = (byte)(quantity >> 24);
                buffer[10] = (byte)rec.unitPrice;
                buffer[11] = (byte)(rec.unitPrice >> 8);
                buffer[12] = (byte)(rec.unitPrice >> 16);
                buffer[13] = (byte)(rec.unitPrice >> 24);
                long paid = rec.paidAmount;
                buffer[14] = (byte)paid;
                buffer[15] = (byte)(paid >> 8);
                buffer[16] = (byte)(paid >> 16);
                buffer[17] = (byte)(paid >> 24);
                long amount = rec.amount;
                buffer[18] = (byte)amount;
                buffer[19] = (byte)(amount >> 8);
                buffer[20] = (byte)(amount >> 16);
                buffer[21] = (byte)(amount >> 24);
                // Only under Flags.firstRun is the packed tax and group byte stored, with bit 7
                // set so parseRecord keeps it whole.
                if (Flags.firstRun) buffer[22] = (byte)(rec.side | 0x80);
                if (mode == 1 || mode == 3) {
                    rec.quantity = -quantity;
                    rec.amount = -amount;
                }
                rec.amount += paid;
                break;
            }

            // Kinds 35 and 36: packed time, a 32-bit amount and a side byte, 11 bytes.
            case 35:
            case 36: {
                buffer[1] = 11;
                int time = FileUtils.packTime(rec.timestamp);
                buffer[2] = (byte)time;
                buffer[3] = (byte)(time >> 8);
                buffer[4] = (byte)(time >> 16);
                buffer[5] = (byte)(time >> 24);
                int value = (int)rec.amount;
                buffer[6] = (byte)value;
                buffer[7] = (byte)(value >> 8);
                buffer[8] = (byte)(value >> 16);
                buffer[9] = (byte)(value >> 24);
                buffer[10] = rec.side;
                break;
            }

            // Kinds 37 and 38: packed time and side, then up to 248 text bytes, so the longest
            // record is 255 bytes. A null text gives a 7-byte record with no text.
            case 37:
            case 38: {
                int time = FileUtils.packTime(rec.timestamp);
                buffer[2] = (byte)time;
                buffer[3] = (byte)(time >> 8);
                buffer[4] = (byte)(time >> 16);
                buffer[5] = (byte)(time >> 24);
                buffer[6] = rec.side;
                if (rec.text == null) {
                    buffer[1] = 7;
                    break;
                }
                byte[] s = rec.text.getBytes(AppState.ASCII_CHARSET);
                int len = s.length;
                if (len > 248) len = 248;
                buffer[1] = (byte)(len + 7);
                if (len > 0) System.arraycopy(s, 0, buffer, 7, len);
                break;
            }

            // Kind 39 writes the slot number and notes that a slot marker now exists.
            case 39:
                this.sawMarker = true;
                buffer[1] = 3;
                buffer[2] = (byte)rec.subKind;
                break;

            // Kind 48: packed time and the low byte of code.
            case 48: {
                buffer[1] = 7;
                int time = FileUtils.packTime(rec.timestamp);
                buffer[2] = (byte)time;
                buffer[3] = (byte)(time >> 8);
                buffer[4] = (byte)(time >> 16);
                buffer[5] = (byte)(time >> 24);
                buffer[6] = (byte)rec.code;
                break;
            }

            // Kinds 49 to 51 carry only a packed time.
            case 49:
            case 50:
            case 51: {
                buffer[1] = 6;
                int time = FileUtils.packTime(rec.timestamp);
                buffer[2] = (byte)time;
                buffer[3] = (byte)(time >> 8);
                buffer[4] = (byte)(time >> 16);
                buffer[5] = (byte)(time >> 24);
                break;
            }

            // Kind 52 stores one 32-bit value whose field depends on side: rate for 12 to 14,
            // packed time for 15 and 16, and amount otherwise.
            case 52:
                buffer[1] = 8;
                switch (buffer[2] = rec.side) {
                    case 12:
                    case 13:
                    case 14:
                        buffer[4] = (byte)rec.rate;
                        buffer[5] = (byte)(rec.rate >> 8);
                        buffer[6] = (byte)(rec.rate >> 16);
                        buffer[7] = (byte)(rec.rate >> 24);
                        break;
                    case 15:
                    case 16: {
                        int time = FileUtils.packTime(rec.timestamp);
                        buffer[4] = (byte)time;
                        buffer[5] = (byte)(time >> 8);
                        buffer[6] = (byte)(time >> 16);
                        buffer[7] = (byte)(time >> 24);
                        break;
                    }
                    default: {
                        int value = (int)rec.amount;
                        buffer[4] = (byte)value;
                        buffer[5] = (byte)(value >> 8);
                        buffer[6] = (byte)(value >> 16);
                        buffer[7] = (byte)(value >> 24);
                        break;
                    }
                }
                break;

            // Kind 64 sets direction from the low three flag bits for the kind-66 records that
            // follow. It then stores flags, code, packed time and up to 245 text bytes, with each
            // '|' written as 0; parseRecord turns the zeros back into '|'.
            case 64: {
                byte flags = rec.flags;
                int type = flags & 7;
                if (type == 0) direction = 1;
                else if (type == 1) direction = -1;
                buffer[2] = flags;
                buffer[3] = (byte)rec.code;
                int time = FileUtils.packTime(rec.timestamp);
                buffer[6] = (byte)time;
                buffer[7] = (byte)(time >> 8);
                buffer[8] = (byte)(time >> 16);
                buffer[9] = (byte)(time >> 24);
                if (rec.text == null) {
                    buffer[1] = 10;
                    break;
                }
                byte[] s = rec.text.getBytes(AppState.ASCII_CHARSET);
                int len = s.length;
                if (len > 245) len = 245;
                for (int x = 0; x < len; x++) if (s[x] == '|') s[x] = 0;
                buffer[1] = (byte)(len + 10);
                if (len > 0) System.arraycopy(s, 0, buffer, 10, len);
                break;
            }

            // Kind 65 ends the stock block and sets direction back to 0.
            case 65:
                direction = 0;
                buffer[1] = 2;
                break;

            // Kind 66: usage is reported as direction times quantity, which is zero outside a
            // kind-64 block. The record then holds a 4-byte BCD id, the quantity and the unit
            // price, 14 bytes.
            case 66:
                reportUsage(rec.itemId, direction * (int)rec.quantity);
                buffer[1] = 14;
                encodeBcd(rec.itemId, buffer, 2, 4);
                buffer[6] = (byte)rec.quantity;
                buffer[7] = (byte)(rec.quantity >> 8);
                buffer[8] = (byte)(rec.quantity >> 16);
                buffer[9] = (byte)(rec.quantity >> 24);
                buffer[10] = (byte)rec.unitPrice;
                buffer[11] = (byte)(rec.unitPrice >> 8);
                buffer[12] = (byte)(rec.unitPrice >> 16);
                buffer[13] = (byte)(rec.unitPrice >> 24);
                break;

            default:
                return;
        }
        // appendBlock copies the record into the index first; then the same number of bytes, taken
        // from the length byte, goes to the file.
        if (buffer[1] != 0) {
            appendBlock(buffer);
            raf.write(buffer, 0, buffer[1] & 0xFF);
        }
    }
    /**
     * Reads len bytes of little-endian base-100 BCD, two decimal digits per byte, lowest pair
     * first. A low nibble of 0xF stops at once without adding that byte. A high nibble of 0xF adds
     * only the low digit and then stops; both cases set truncated. For example, 0x45, 0xF2 give 45
     * + 200 = 245. A high nibble above 9 counts as its tens value, so 0x67, 0x45, 0xC3 give 67 +
     * 4500 + 1230000 = 1234567.
     */
    private long decodeBcd(byte[] data, final int off, int len) {
        long value = 0, pow = 1;
        int i; byte b;
        truncated = false;
        for (i = 0; i < len; i++) { b = data[off+i];
            int l = b & 0x0F;
            if (l == 0x0F) { truncated = true; break; }
            if ((b & 0xF0) == 0xF0) { truncated = true; b = (byte)l; }
            l = (b >> 4) & 0x0F;
            int r = b & 0x0F; r += l * 10;
            value += r * pow; pow *= 100;
            if (truncated) break;
         }
        return value;
    }
    /**
     * Writes value as len base-100 BCD bytes, lowest pair first, and drops digits beyond the
     * field. The exception is a leftover of exactly 1, which is added to the last byte as 0xA0
     * when that byte compares below 0x50. For example, 1234567 in 3 bytes becomes 0x67, 0x45 and
     * 0x23 + 0xA0 = 0xC3, which decodeBcd reads back as 1234567.
     */
    private final void encodeBcd(long value, byte[] buffer, int offset, int len) {
        while (len > 0) {
            byte x = (byte)(value % 100);
            value /= 100;
            buffer[offset] = (byte)(x / 10 * 16 + x % 10);
            len--;
            offset++;
        }
        if (value == 1) {
            offset--;
            if (buffer[offset] < 0x50) buffer[offset] += 160;
        }
    }
    /**
     * Decodes the record at data[offset] into a new Record. index starts at the first byte after
     * the kind and length bytes, so data[index - 1] is the length. Fields a kind does not carry
     * keep their defaults, and unknown kinds give a Record with only kind set.
     */
    private final Record parseRecord(byte[] data, int offset) {
        Record rec = new Record();
        byte kind = data[offset];
        rec.kind = kind;
        int index = offset + 2, len;
        switch (kind) {
            case 16:
                rec.cents = decodeBcd(data, index, 7);
                rec.tier = data[index + 7];
                break;

            // The text length is the record length minus the 10 fixed bytes. Zeros in the text are
            // changed to '|' inside data itself, so the indexed bytes are altered by the first
            // parse.
            case 64:
                len = (data[index - 1] & 0xFF) - 10;
                rec.flags = data[index];
                rec.code = (short)(data[index + 1] & 0xFF);
                index += 4;
                rec.timestamp = FileUtils.unpackTime(data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24);
                index += 4;
                if (len > 0) {
                    for (int ax = 0; ax < len; ax++) {
                        if (data[index + ax] == 0) data[index + ax] = '|';
                    }
                    rec.text = new String(data, index, len, AppState.ASCII_CHARSET);
                }
                break;

            // Kind 66: a 4-byte BCD id, a signed 32-bit quantity and an unsigned 32-bit unit
            // price; the 0xFF000000L mask keeps the top byte from sign-extending.
            case 66:
                rec.itemId = (int)decodeBcd(data, index, 4);
                index += 4;
                rec.quantity = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                index += 4;
                rec.unitPrice = (data[index] & 0xFF | data[index + 1] << 8 & 0xFF00 | data[index + 2] << 16 & 0xFF0000)
                        | (data[index + 3] << 24 & 0xFF000000L);
                break;

            // Kind 70: len counts the bytes after the fixed 22. Each optional part is read only if
            // enough of len remains, so a short record leaves the rest of the item at its
            // defaults. Field order mirrors encodeRecord.
            case 70: {
                len = (data[index - 1] & 0xFF) - 22;
                int flags = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00;
                index += 2;
                GoodsList.GoodsItem item = new GoodsList.GoodsItem();
                rec.item = item;
                item.id = (int)decodeBcd(data, index, 3);
                index += 3;
                item.wideCode = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00 | data[index + 2] << 16 & 0xFF0000;
                index += 3;
                item.altCode = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00 | data[index + 2] << 16 & 0xFF0000;
                index += 3;
                item.code = decodeBcd(data, index, 7);
                index += 7;
                // The packed byte gives enabled, kind and group. status is then overwritten from
                // the next byte, the one encodeRecord wrote as status.
                byte b = data[index]; index++;
                item.status = b;
                item.enabled = (b & 1) != 0;
                item.kind = (byte)(7 & b >> 1);
                item.group = (byte)(b >> 4 & 0x0F);
                item.status = data[index]; index++;
                // Counts and name length come from the flags word in bytes 2 and 3: the low nibble
                // gives tiers, the next nibble discount entries, bits 8 to 14 the name length and
                // bit 15 the extended block.
                int tierCount = flags & 0x0F;
                int discountCount = flags >> 4 & 0x0F;
                int nameLength = flags >> 8 & 0x7F;
                if (len < tierCount * 8 + discountCount * 2) break;
                for (int ax = 0; ax < discountCount; ax++) {
                    int tier = data[index] & 0x0F;
                    int[] discounts = item.slotValues;
                    // The tier sits in the low nibble and the value in the other 12 bits. Because
                    // the high byte is signed, entries with bit 15 set come out negative and are
                    // rescaled as (value & 0x07FF) * 5.
                    discounts[tier] = data[index] >> 4 & 0x0F | data[index + 1] << 4;
                    if (discounts[tier] < 0) discounts[tier] = (discounts[tier] & 0x07FF) * 5;
                    index += 2;
                    len -= 2;
                }
                for (int ax = 0; ax < tierCount; ax++) {
                    item.slotIds[ax] = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                            | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                    index += 4;
                    item.slotWeights[ax] = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                            | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                    index += 4;
                    len -= 8;
                }
                if ((flags & 0x8000) != 0) {
                    if (len < 53) break;
                    index++;
                    item.codeText = GoodsList.readName(data, index); index += 16;
                    item.nameText = GoodsList.readPlainName(data, index); index += 16;
                    // The price fields carried only their upper 16 bits, which land in bits 16 to
                    // 31 here.
                    item.price = data[index] << 16 & 0xFF0000 | data[index + 1] << 24; index += 2;
                    item.priceExtra = data[index] << 16 & 0xFF0000 | data[index + 1] << 24; index += 2;
                    item.qty = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                            | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24; index += 4;
                    item.qtyExtra = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                            | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24; index += 4;
                    item.extraS = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                            | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24; index += 4;
                    item.extraT = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                            | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24; index += 4;
                    len -= 53;
                }
                if (len < nameLength) break;
                if (nameLength > 0) item.name = new String(data, index, nameLength, AppState.ASCII_CHARSET);
                rec.itemId = item.id;
                rec.text = item.name;
                break;
            }

            // Kind 127: a side byte, one skipped byte, then the 32-bit rate.
            case 127:
                rec.side = data[index];
                index += 2;
                rec.rate = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                break;

            // Kinds 1 and 2: only a 12-byte record carries a unit price; other lengths leave
            // unitPrice at 0. The 24-bit quantity keeps its sign through the ~0xFFFF mask, so
            // bytes FF FF FF read as -1 and 10 27 00 as 10000.
            case 1:
            case 2:
                len = data[index - 1] & 0xFF;
                rec.itemId = (int)decodeBcd(data, index, 3);
                index += 3;
                // quantity is a signed 24-bit value
                rec.quantity = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00 | data[index + 2] << 16 & ~0xFFFF;
                index += 3;
                if (len == 12) {
                    rec.unitPrice = (data[index] & 0xFF | data[index + 1] << 8 & 0xFF00 | data[index + 2] << 16 & 0xFF0000)
                            | (data[index + 3] << 24 & 0xFF000000L);
                }
                break;

            // Kinds 3 and 5: the 16-bit step, read as a signed short.
            case 3:
            case 5:
                rec.step = (short)(data[index + 1] << 8 & 0xFF00 | data[index] & 0xFF);
                break;

            // The side byte is read only when the record has at least one byte after the amount.
            case 4:
            case 6:
                len = (data[index - 1] & 0xFF) - 4;
                rec.amount = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                if (len >= 1) rec.side = data[index + 4];
                break;

            // len is the full record length. Side needs at least 11 bytes, the four zero bytes are
            // skipped from 15, and text is read from 16 on, so shorter payment records still
            // parse.
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                len = data[index - 1] & 0xFF;
                rec.amount = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                index += 4;
                if (kind == 10) {
                    rec.rounding = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                            | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                } else {
                    rec.rate = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                            | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                }
                index += 4;
                if (len >= 11) {
                    rec.side = data[index];
                    index++;
                }
                if (len >= 15) index += 4;
                if (len >= 16) {
                    int l = data[index] & 0xFF;
                    index++;
                    if (l > 0) rec.text = new String(data, index, l, AppState.ASCII_CHARSET);
                    else rec.text = "";
                }
                break;

            // With skipDate set, callers that only need the mode get timestamp 0 without unpacking
            // the time; the flag clears after one use.
            case 32: {
                int time = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                if (!skipDate) rec.timestamp = FileUtils.unpackTime(time);
                else skipDate = false;
                rec.mode = data[index + 4];
                break;
            }

            case 33: {
                int time = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                if (!skipDate) rec.timestamp = FileUtils.unpackTime(time);
                else skipDate = false;
                rec.dateKey = (short)(data[index + 5] << 8 & 0xFF00 | data[index + 4] & 0xFF);
                break;
            }

            // A 22-byte sale record is side 0. In a 23-byte one, byte 22 with bit 7 set is kept
            // whole as the packed tax and group byte; otherwise side becomes 1.
            case 34:
                if (data[index - 1] == 22) {
                    rec.side = 0;
                } else if (((rec.side = data[index + 20]) & 0x80) == 0) {
                    rec.side = 1;
                }
                rec.itemId = (int)decodeBcd(data, index, 4);
                index += 4;
                rec.quantity = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                index += 4;
                rec.unitPrice = (data[index] & 0xFF | data[index + 1] << 8 & 0xFF00 | data[index + 2] << 16 & 0xFF0000)
                        | (data[index + 3] << 24 & 0xFF000000L);
                index += 4;
                rec.paidAmount = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                index += 4;
                rec.amount = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                break;

            case 35:
            case 36:
                rec.timestamp = FileUtils.unpackTime(data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24);
                index += 4;
                rec.amount = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                index += 4;
                rec.side = data[index];
                break;

            case 37:
            case 38:
                len = (data[index - 1] & 0xFF) - 7;
                rec.timestamp = FileUtils.unpackTime(data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24);
                index += 4;
                rec.side = data[index];
                index++;
                if (len > 0) rec.text = new String(data, index, len, AppState.ASCII_CHARSET);
                else rec.text = "";
                break;

            case 39:
                rec.subKind = (short)(data[index] & 0xFF);
                break;

            case 48:
                rec.timestamp = FileUtils.unpackTime(data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24);
                rec.code = (short)(data[index + 4] & 0xFF);
                break;

            case 49:
            case 50:
            case 51:
                rec.timestamp = FileUtils.unpackTime(data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24);
                break;

            // Kind 52 reads one 32-bit value into rate, timestamp or amount according to side,
            // matching encodeRecord.
            case 52: {
                byte side = rec.side = data[index];
                index += 2;
                int value = data[index] & 0xFF | data[index + 1] << 8 & 0xFF00
                        | data[index + 2] << 16 & 0xFF0000 | data[index + 3] << 24;
                switch (side) {
                    case 12:
                    case 13:
                    case 14:
                        rec.rate = value;
                        break;
                    case 15:
                    case 16:
                        rec.timestamp = FileUtils.unpackTime(value);
                        break;
                    default:
                        rec.amount = value;
                        break;
                }
                break;
            }

            default:
                break;
        }
        return rec;
    }
    /**
     * Reads a journal without zero-tail repair and returns null on success or an error message.
     */
    final String readExisting(File file) {
        return readFile(file, false);
    }
    /**
     * Copies the record into the current 1000-byte buffer, starting a new buffer when it would not
     * fit, and indexes it. The length byte is at most 255, so a record always fits a fresh buffer.
     * Earlier buffers stay reachable through the chunk references.
     */
    private final void appendBlock(byte[] block) {
        int length = block[1] & 0xFF;
        if (buffer == null || bufferFill + length >= 1000) { buffer = new byte[1000]; bufferFill = 0; }
        System.arraycopy(block, 0, buffer, bufferFill, length);
        addToChunk(buffer, bufferFill);
        bufferFill += length;
    }
    /**
     * Adds one (array, offset) pair to the chunk index and counts the record. When the current
     * chunk holds 1000 pairs the next one starts. When all chunk slots are used the array doubles,
     * for example from 2 to 4 when the record at index 2000 arrives.
     */
    private final void addToChunk(byte[] data, int index) {
        Chunk[] old = chunks;
        if (old == null) {
            chunkCapacity = 2; chunkIndex = 0;
            chunks = new Chunk[chunkCapacity];
            chunks[chunkIndex] = new Chunk();
            chunkFill = 0;
        } else if (chunkFill == 1000) {
            if (++chunkIndex == chunkCapacity) {
                chunks = new Chunk[(chunkCapacity *= 2)];
                for (int x = 0; x < chunkIndex; x ++) chunks[x] = old[x];
            }
            chunks[chunkIndex] = new Chunk(); chunkFill = 0;
        }
        chunks[chunkIndex].blocks[chunkFill] = data;
        chunks[chunkIndex].offsets[chunkFill] = index;
        chunkFill++;
        recordCount++;
    }
    private final void observeRecord(Record rec) {
        byte kind = rec.kind;
    }
    /**
     * Loads a journal into the chunk index. It checks the 16-byte header, reads seed and salt,
     * then walks the body using each record's length byte. Kind -128 records are dropped, long
     * kind-34 and kind-66 records are split into standard-size ones, and kinds 33, 51 and 127 side
     * 6 update the file's stamps and counter. With repair set, a tail of zero bytes is cut off the
     * file. Errors clear the index and are returned as a message.
     */
    private final String readFile(File file, boolean repair) {
        FileInputStream fin = null;
        RandomAccessFile raf = null;
        int header, remaining, lineLength = 0;
        byte[] data;
        ByteBuffer buffer;
        byte[] block, group;
        clearChunks();
        try {
            // A missing file is not an error; it leaves the index empty.
            if (!file.exists()) return null;
            FileInputStream input = new FileInputStream(file);
            fin = input;
            if (input.available() >= 16) {
                buffer = ByteBuffer.allocate(16);
                input.read(buffer.array());
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Only format 6, version 1 headers are accepted. A header with no body is valid
                // and yields no records.
                if (buffer.get() == 'M' && buffer.get() == 'P' && buffer.getShort() == 6 && buffer.getShort() == 1) {
                    buffer.getShort();
                    seed = buffer.getInt();
                    salt = buffer.getShort();
                    remaining = input.available();
                    if (remaining == 0) { input.close(); return null; }
                    data = new byte[remaining]; input.read(data);
                    input.close(); fin = null;
                } else {
                    input.close(); fin = null;
                    throw new Exception(AppState.getString2(R.string.e_readprot));
                }
            } else {
                input.close(); fin = null;
                throw new Exception(AppState.getString2(R.string.e_readprot));
            }
            // Templates reused for every split piece: a 23-byte kind-34 record and a 14-byte
            // kind-66 record. appendBlock copies each piece, so the templates can be overwritten
            // for the next one.
            block = new byte[23];
            block[0] = 34;
            group = new byte[14];
            group[0] = 66;
            group[1] = 14;
            header = 0;
            // A length below 2, or one longer than the bytes left, ends the walk with remaining
            // non-zero.
            while (remaining > 0 && remaining >= 2) {
                lineLength = data[header + 1] & 0xFF;
                if (lineLength < 2 || (remaining < lineLength)) break;
                boolean store = true;
                switch (data[header]) {
                    case -128:
                        store = false;
                        break;

                    // startStamp keeps the packed time of the last kind-51 record read.
                    case 51:
                        startStamp = data[header + 2] & 0xFF | data[header + 3] << 8 & 0xFF00
                                | data[header + 4] << 16 & 0xFF0000 | data[header + 5] << 24;
                        break;

                    case 66:
                        // long stock records are split into 12-byte item blocks
                        if (lineLength > 14) {
                            // Example: a 38-byte record has 36 payload bytes and becomes three
                            // 14-byte kind-66 records; the original record is not indexed.
                            int left = lineLength - 2, index = header + 2;
                            while (left >= 12) {
                                System.arraycopy(data, index, group, 2, 12);
                                appendBlock(group);
                                left -= 12;
                                index += 12;
                            }
                            store = false;
                        }
                        break;

                    case 127:
                        // Only side-6 records carry the journal counter.
                        if (data[header + 2] == 6) {
                            version = data[header + 4] & 0xFF | data[header + 5] << 8 & 0xFF00
                                    | data[header + 6] << 16 & 0xFF0000 | data[header + 7] << 24;
                        }
                        break;

                    case 33: {
                        int stamp = data[header + 2] & 0xFF | data[header + 3] << 8 & 0xFF00
                                | data[header + 4] << 16 & 0xFF0000 | data[header + 5] << 24;
                        // minStamp comes from the first kind-33 record and maxStamp is the largest
                        // time; maxTag takes the largest 16-bit tag.
                        if (minStamp == 0) minStamp = stamp;
                        if (stamp > maxStamp) maxStamp = stamp;
                        long tag = data[header + 6] & 0xFF | data[header + 7] << 8 & 0xFF00;
                        if (maxTag < tag) maxTag = tag;
                        break;
                    }

                    case 34:
                        // long sale records are split into 20-byte item blocks sharing the trailing side byte
                        if (lineLength > 23) {
                            // Example: a 63-byte record has 61 payload bytes. Since 61 % 20 = 1,
                            // its last byte becomes byte 22 of three 23-byte records. A payload
                            // that is a multiple of 20 leaves that byte 0.
                            int left = lineLength - 2, index = header + 2;
                            block[1] = 23;
                            if (left % 20 == 0) block[22] = 0;
                            else block[22] = data[index + left - 1];
                            while (left >= 20) {
                                System.arraycopy(data, index, block, 2, 20);
                                appendBlock(block);
                                left -= 20;
                                index += 20;
                            }
                            store = false;
                        }
                        break;

                    default:
                        break;
                }
                // Unsplit records are indexed in place inside data, which stays alive through the
                // chunks.
                if (store) {
                    addToChunk(data, header);
                    byte kind = data[header];
                    if (kind == 37 || kind == 38) {
                        observeRecord(getRecord(recordCount - 1));
                    }
                }
                header = header + lineLength;
                remaining = remaining - lineLength;
            }
            // Input consumed exactly is a success.
            if (remaining == 0) return null;
            // Repair applies only when the walk stopped on a zero length byte and every byte after
            // that point is zero. The file is truncated there, with the 16 header bytes added to
            // the offset, and the removed count is kept in pendingBytes.
            if (lineLength == 0 && repair) {
                int x;
                for (x = 0; x < remaining && data[header + x] == 0; x++) { }
                if (x == remaining) {
                    // the tail is only zero padding: cut it off
                    raf = new RandomAccessFile(file, "rw");
                    raf.getChannel().truncate(header + 16);
                    raf.close();
                    pendingBytes = remaining;
                    return null;
                }
            }
            // Any other leftover, or a zero tail without repair, is reported as a read error.
            throw new Exception(AppState.getString2(R.string.e_readprot));
        } catch (Exception exc) {
            clearChunks();
            if (fin != null) { try { fin.close(); } catch (IOException ioe) { } }
            if (raf != null) { try { raf.close(); } catch (IOException ioe) { } }
            return FileUtils.errorText(exc);
        }
    }

    /**
     * Adjusts the stock count of itemId by quantity under GoodsList.countLock, but only for the
     * main journal.
     */
    private final void reportUsage(int itemId, int quantity) {
        if (!isMainFile) return;
        synchronized (GoodsList.countLock) {
            GoodsList list = AppState.profileStore;
            if (list != null) list.adjustRecord(itemId, quantity, 0L);
        }
    }
    /**
     * Replays the indexed stock effects into data. Kind-34 sales change counts and, when flag is
     * false, values. Kind-70 items are added with putItem. Kind-66 lines inside a 64..65 block
     * change counts by the block's direction. When seed equals fileSeed, kinds 34 and 66 at
     * indices up to offset are skipped.
     */
    final void applyTo(GoodsList data, boolean flag, int fileSeed, int offset) {
        Chunk chunk;
        int index = 0, chunkNo = 0, chunkPtr = 0;
        if (chunks == null) return;
        chunk = chunks[0];
        GoodsList.GoodsItem item = null;
        int dir = 0, lastId = 0;
        boolean reuse = false;
        byte kind;
        while (index < recordCount) {
            // The kind byte is read straight from the index, and a record is parsed only when its
            // fields are needed. The walk moves to the next chunk after every 1000 records.
            kind = chunk.blocks[chunkPtr][chunk.offsets[chunkPtr]]; chunkPtr++;
            if (chunkPtr == 1000 && index + 1 < recordCount) {
                chunk = chunks[++chunkNo]; chunkPtr = 0;
            }
            switch (kind) {
                case 34:
                    if (seed != fileSeed || index > offset) {
                        Record rec = getRecord(index);
                        // With flag set, only the count changes, by the sold quantity. Otherwise
                        // the count falls by the quantity and the value by the amount.
                        if (flag) data.adjustRecord(rec.itemId, (int)rec.quantity, 0L);
                        else data.adjustRecord(rec.itemId, -(int)rec.quantity, -rec.amount);
                    }
                    break;
                case 70:
                    item = getRecord(index).item;
                    // lastId is the id putItem returned; it remaps the next kind-66 line for the
                    // same item.
                    if (item != null) lastId = data.putItem(item);
                    break;
                case 64:
                    // The low three flag bits decide: 0 adds and 1 subtracts. 2 adds in reuse
                    // mode, but only while AppState.stopped or Flags.changed is set and
                    // Flags.firstRun is not.
                    switch (getRecord(index).flags & 0x07) {
                        case 0: dir = 1; break;
                        case 1: dir = -1; break;
                        case 2:
                            if ((AppState.stopped || Flags.changed) && !Flags.firstRun) {
                                dir = 1; reuse = true;
                            }
                            break;
                    }
                    break;
                case 65:
                    dir = 0; reuse = false;
                    break;
                case 66: {
                    // A line outside a block, or one already applied, is ignored.
                    if (dir == 0 || (seed == fileSeed && index <= offset)) break;
                    Record rec = getRecord(index);
                    if (item != null && lastId > 0 && item.id == rec.itemId) rec.itemId = lastId;
                    // In reuse mode, only the part of the quantity that getRecordValue does not
                    // already account for is applied. Values are quantity times unit price over
                    // 1000, rounded half up, so quantity 1500 at 2990 gives (4485000 + 500) / 1000
                    // = 4485.
                    if (reuse) {
                        long qty = rec.quantity;
                        qty -= data.getRecordValue(rec.itemId, (int)qty);
                        rec.quantity = qty;
                        if (qty != 0) data.adjustRecord(rec.itemId, (int)qty * dir, dir * ((qty * rec.unitPrice + 500) / 1000));
                    } else {
                        int itemId = rec.itemId;
                        // With flag set, the count moves opposite to the block's direction and the
                        // value is untouched.
                        if (flag) data.adjustRecord(itemId, -dir * (int)rec.quantity, 0L);
                        else {
                            long qty = rec.quantity;
                            data.adjustRecord(itemId, (int)qty * dir, dir * ((qty * rec.unitPrice + 500) / 1000));
                        }
                    }
                    // Item remapping applies to one line only.
                    item = null;
                    break;
                }
                default:
                    break;
            }
            index++;
        }
    }
    /**
     * Splits the indexed records into report groups and returns them in file order, or null when
     * there are none. Open receipts are tracked per slot in array, indexed by the last kind-39
     * slot. A 64..65 block collects all its records, and each kind 35 or 36 forms its own group.
     * Groups emptied by kind 8 or 9 get count 0 and are left out.
     */
    final Group[] buildGroups() {
        int[] a;
        Group[] array = new Group[256];
        Group head = null;
        if (chunks != null) {
            Chunk chunk = chunks[0];
            int index = 0, chunkNo = 0, chunkPtr = 0, sign = 0;
            short lastId = 0;
            Group cur = null, del = null;
            byte type;
            Record rec;
            while (index < recordCount) {
                type = chunk.blocks[chunkPtr][chunk.offsets[chunkPtr]]; chunkPtr++;
                if (chunkPtr == 1000 && index + 1 < recordCount) {
                    chunk = chunks[++chunkNo]; chunkPtr = 0;
                }
                // Inside a 64..65 block, every record belongs to the block. Kind-66 lines add
                // their value to gross and, signed by the block type, to total.
                if (del != null) {
                    if (del.count == del.indices.length) {
                        a = new int[del.indices.length * 2];
                        System.arraycopy(del.indices, 0, a, 0, del.indices.length);
                        del.indices = a;
                    }
                    del.indices[del.count++] = index;
                    if (type == 65) {
                        del = null;
                        sign = 0;
                    } else if (type == 66) {
                        rec = getRecord(index);
                        // sign is -1 for block type 0 and +1 for type 1, so quantity 2000 at 150
                        // adds -300 to total and 300 to gross in a type-0 block.
                        del.total += sign * ((rec.quantity * rec.unitPrice + 500) / 1000);
                        del.gross += (rec.quantity * rec.unitPrice + 500) / 1000;
                    }
                } else if (type == 32) {
                    cur = new Group();
                    cur.indices = new int[4];
                    cur.indices[0] = index;
                    cur.count = 1;
                    cur.entries = new int[4];
                    cur.entries[0] = index;
                    cur.entryCount = 1;
                    skipDate = true;
                    rec = getRecord(index);
                    skipDate = false;
                    cur.start = index;
                    cur.mode = rec.mode;
                    cur.total = 0;
                    cur.sideOverride = 0;
                    cur.next = head;
                    array[lastId] = cur;
                    head = cur;
                } else if (type == 39) {
                    lastId = getRecord(index).subKind;
                    cur = array[lastId];
                } else if (type == 64) {
                    del = new Group();
                    del.indices = new int[4];
                    del.indices[0] = index;
                    del.count = 1;
                    skipDate = true;
                    rec = getRecord(index);
                    skipDate = false;
                    // The title is the document type name for the flags plus the record text, if
                    // any.
                    del.title = DocEditor.docTypeName(rec.flags) + " ";
                    del.start = index;
                    if (rec.text != null) {
                        del.title = del.title + rec.text;
                    }
                    del.mode = -1;
                    del.total = 0;
                    switch (rec.flags & 0x07) {
                        case 0: sign = -1; break;
                        case 1: sign = 1; break;
                    }
                    del.next = head;
                    head = del;
                } else if (type == 35 || type == 36) {
                    Group movement = new Group();
                    movement.indices = new int[1];
                    movement.indices[0] = index;
                    movement.count = 1;
                    skipDate = true;
                    rec = getRecord(index);
                    skipDate = false;
                    movement.start = index;
                    movement.end = index;
                    movement.mode = -1;
                    long amount = rec.amount;
                    if (type != 35) amount = -amount;
                    movement.total = amount;
                    movement.next = head;
                    head = movement;
                    cur = null;
                } else if (cur != null) {
                    if (cur.count == cur.indices.length) {
                        a = new int[cur.indices.length * 2];
                        System.arraycopy(cur.indices, 0, a, 0, cur.indices.length);
                        cur.indices = a;
                    }
                    if (cur.entryCount == cur.entries.length) {
                        a = new int[cur.entries.length * 2];
                        System.arraycopy(cur.entries, 0, a, 0, cur.entries.length);
                        cur.entries = a;
                    }
                    switch (type) {
                        case 127:
                            rec = getRecord(index);
                            // A kind-127 side-4 record stores the receipt's side override.
                            if (rec.side == 4) cur.sideOverride = rec.rate;
                            break;

                        // On close, total is summed from the payment kinds 10 to 14 still on the
                        // entries stack, skipping the opening entry. The group is then detached
                        // from its slot.
                        case 33:
                            for (int t = 1; t < cur.entryCount; t++) {
                                rec = getRecord(cur.entries[t]);
                                switch (rec.kind) {
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                        cur.total += rec.amount;
                                        break;
                                    default: break;
                                }
                            }
                            cur.indices[cur.count++] = index;
                            cur.entries[cur.entryCount++] = index;
                            skipDate = true; getRecord(index); skipDate = false;
                            cur.end = index;
                            array[lastId] = null;
                            cur = null;
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 34:
                        case 37:
                            cur.indices[cur.count++] = index;
                            cur.entries[cur.entryCount++] = index;
                            break;

                        // Kind-38 messages count only when side is 0.
                        case 38:
                            if (getRecord(index).side != 0) break;
                            cur.indices[cur.count++] = index;
                            cur.entries[cur.entryCount++] = index;
                            break;

                        // A second subtotal right after another cancels it from entries, but both
                        // stay in indices.
                        case 7:
                            cur.indices[cur.count++] = index;
                            if (cur.entryCount > 0 && getRecord(cur.entries[cur.entryCount - 1]).kind == 7) {
                                cur.entryCount--;
                                break;
                            }
                            cur.entries[cur.entryCount++] = index;
                            break;

                        // Kind 8 undoes the last entry. Undoing the opening entry leaves an empty
                        // receipt, which is dropped.
                        case 8:
                            cur.indices[cur.count++] = index;
                            if (cur.entryCount > 0) cur.entryCount--;
                            if (cur.entryCount > 0) break;
                            cur.count = 0;
                            array[lastId] = null;
                            cur = null;
                            break;

                        // Kind 9 drops the whole receipt.
                        case 9:
                            cur.count = 0;
                            array[lastId] = null;
                            cur = null;
                            break;

                        default: break;
                    }
                }
                index++;
            }
        }
        // The chain runs newest first, so the array is filled from its end to restore file order.
        int t = 0;
        for (Group g = head; g != null; g = g.next) { if (g.count != 0) t++; }
        if (t == 0) return null;
        Group[] list = new Group[t];
        for (; head != null; head = head.next) {
            if (head.count != 0) {
                t--; list[t] = head;
            }
        }
        return list;
    }
    /**
     * Stats over both sides together.
     */
    final Stats summary() {
        return computeStats(true, true);
    }
    /**
     * Stats of one side: primary selects side-0 lines, otherwise side-1 lines.
     */
    final Stats statsFor(boolean primary) {
        return computeStats(false, primary);
    }
    /**
     * Walks the index with one stack per slot, as buildIndex does. When a kind-33 record closes a
     * receipt that began with a kind-32 record of mode 0 to 3, its payments and kind-34 sales are
     * added to that mode's bucket. With summary false, only lines of the chosen side count. If
     * side selection is disabled, primary falls back to the summary and the other side gets empty
     * stats.
     */
    final Stats computeStats(boolean summary, boolean primary) {
        Stats stats = new Stats();
        long[] acc = new long[8];
        if (!summary && !FiscalManager.isSelectionEnabled()) {
            if (!primary) return stats;
            summary = true;
        }
        IndexStack[] s = new IndexStack[256];
        IndexStack cur = new IndexStack(); s[0] = cur;
        if (chunks != null) {
            Chunk chunk = chunks[0];
            int index = 0, chunkNo = 0, chunkPtr = 0;
            byte type;
            Record rec;
            while (index < recordCount) {
                type = chunk.blocks[chunkPtr][chunk.offsets[chunkPtr]]; chunkPtr++;
                if (chunkPtr == 1000 && index + 1 < recordCount) {
                    chunkPtr = 0; chunk = chunks[++chunkNo];
                }
                // The current stack grows by doubling before each record, so a push below always
                // has room.
                if (cur.indices == null) { cur.indices = new int[8]; }
                else if (cur.count == cur.indices.length) {
                    int[] grown = new int[cur.indices.length * 2];
                    System.arraycopy(cur.indices, 0, grown, 0, cur.indices.length);
                    cur.indices = grown;
                }
                switch (type) {
                    case 39: {
                        // The slot number comes from a kind-39 record; each slot keeps its own
                        // stack, so documents in different slots stay apart.
                        short id = getRecord(index).subKind;
                        cur = s[id];
                        if (cur == null) { cur = new IndexStack(); s[id] = cur; }
                        break;
                    }

                    case 127:
                        rec = getRecord(index);
                        if (rec.side == 4) cur.sideOverride = rec.rate;
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 34:
                    case 37:
                        cur.indices[cur.count++] = index;
                        break;

                    // Kind 8 removes the last pushed index; kind 9 empties the stack.
                    case 8:
                        if (cur.count > 0) cur.count = cur.count - 1;
                        break;

                    case 9:
                        cur.count = 0;
                        break;

                    // A kind-32 record restarts the stack with itself at position 0 and clears the
                    // side override.
                    case 32:
                        cur.sideOverride = 0;
                        cur.count = 0;
                        cur.indices[cur.count++] = index;
                        break;

                    case 33: {
                        // An empty stack, or one not opened by kind 32, is discarded without
                        // counting.
                        if (cur.count == 0) break;
                        skipDate = true;
                        rec = getRecord(cur.indices[0]);
                        skipDate = false;
                        if (rec.kind != 32) {
                            cur.count = 0; break;
                        }
                        // Modes outside 0 to 3 are discarded without counting.
                        byte x = rec.mode;
                        if (x <= 3 && x >= 0) {
                            for (int t = 0; t < 8; t++) acc[t] = 0;
                            boolean counted = false, voucher = false;
                            Stats.Bucket bucket = stats.buckets[x];
                            for (int t = 1; t < cur.count; t++) {
                                rec = getRecord(cur.indices[t]);
                                // Amounts of modes 1 and 3 were stored negated by encodeRecord and
                                // are negated back here.
                                if (x == 1 || x == 3) rec.amount = -rec.amount;
                                byte kind = rec.kind;
                                if (kind == 34) {
                                    byte side = rec.side;
                                    int tax, group;
                                    // Sales with bit 7 of side set carry tax in bits 0 to 2 and
                                    // group in bits 3 to 6. In side-filtered stats, even groups
                                    // count for primary and odd groups for the other side. Plain
                                    // sales use side 0 or 1, with tax and group 0.
                                    if ((side & 0x80) != 0) {
                                        tax = side & 7;
                                        group = side >> 3 & 0x0F;
                                        if (!summary && (!primary || (group & 1) != 0) && (primary || (group & 1) != 1)) continue;
                                    } else {
                                        if (!summary && (!primary || side != 0) && (primary || side != 1)) continue;
                                        group = 0;
                                        tax = 0;
                                    }
                                    // A sale amount goes into the receipt's tax accumulator and
                                    // into its bucket's group slot.
                                    acc[tax] += rec.amount;
                                    bucket.groupTotals[group] += rec.amount;
                                    continue;
                                }
                                if (kind < 10 || kind > 14) continue;
                                // a payment-mode record inside the receipt forces the side
                                if (cur.sideOverride == 1) rec.side = 0;
                                else if (cur.sideOverride == 2) rec.side = 1;
                                // include is true for the summary, or when the line's side matches
                                // the requested one.
                                boolean include = summary || primary && rec.side == 0 || !primary && rec.side == 1;
                                if (kind == 12) {
                                    if (include) {
                                        bucket.voucher += rec.amount;
                                        counted = true;
                                    }
                                    // A voucher payment marks the receipt even when its side is
                                    // excluded, so the receipt's tax sums also go into
                                    // voucherTaxTotals.
                                    voucher = true;
                                    continue;
                                }
                                if (!include) continue;
                                switch (kind) {
                                    case 10: bucket.cash += rec.amount; break;
                                    case 11: bucket.card += rec.amount; break;
                                    case 13: bucket.transfer += rec.amount; break;
                                    case 14: bucket.credit += rec.amount; break;
                                }
                                counted = true;
                            }
                            // Tax sums are added once per receipt, after all its lines are seen.
                            for (int t = 0; t < 8; t++) {
                                bucket.taxTotals[t] += acc[t];
                                if (voucher) bucket.voucherTaxTotals[t] += acc[t];
                            }
                            // A receipt counts once, and only if at least one payment was
                            // included.
                            if (counted) bucket.count += 1;
                        }
                        cur.count = 0;
                        break;
                    }

                    case 35:
                        rec = getRecord(index);
                        // Deposits and withdrawals use the same side filter as payments.
                        if (!summary && (!primary || rec.side != 0) && (primary || rec.side != 1)) break;
                        stats.depositTotal += rec.amount;
                        stats.depositCount += 1;
                        break;

                    case 36:
                        rec = getRecord(index);
                        if (!summary && (!primary || rec.side != 0) && (primary || rec.side != 1)) break;
                        stats.withdrawalTotal += rec.amount;
                        stats.withdrawalCount += 1;
                        break;

                    default:
                        break;
                }
                index++;
            }
        }
        stats.cashBalance = stats.depositTotal - stats.withdrawalTotal;
        // Example: deposits 500 and withdrawals 200, with cash of 1000, 100, 50 and 30 in modes 0
        // to 3, give 300 + (1000 - 100) - (30 - 50) = 1220.
        Stats.Bucket[] buckets = stats.buckets;
        // Cash in drawer = deposits - withdrawals + cash of modes 0 and 2 - cash of modes 1
        // (return) and 3 (purchase), whose cash goes out.
        stats.cashBalance = stats.cashBalance + (buckets[0].cash - buckets[1].cash) - (buckets[3].cash - buckets[2].cash);
        return stats;
    }
    /**
     * Keeps the groups of source that touch the item whose id is offset, in their original order,
     * or returns null if none do. A kind-34 sale or kind-66 line matches on itemId. A kind-70 item
     * with an id of 1000000 or more is looked up by barcode, then by code text, and the id found
     * replaces the next kind-66 line's id before the comparison.
     */
    final Group[] filterGroups(Group[] source, int offset) {
        Group[] array = new Group[source.length];
        Group g;
        int size = 0, group, x, lastIndex = 0;
        GoodsList.GoodsItem item = null;
        for (group = 0; group < source.length; group++) {
            boolean checked = false;
            g = source[group];
            for (x = 0; x < g.count; x++) {
                int position = g.indices[x];
                if (position > recordCount) continue;
                // The kind byte is peeked at, so only records that can match are parsed.
                Chunk chunk = chunks[position / 1000];
                int index = position % 1000, p = chunk.offsets[index];
                switch (chunk.blocks[index][p]) {
                    case 34:
                        checked = getRecord(g.indices[x]).itemId == offset;
                        break;

                    case 66: {
                        Record rec = getRecord(g.indices[x]);
                        if (item != null && lastIndex > 0 && item.id == rec.itemId) rec.itemId = lastIndex;
                        checked = rec.itemId == offset;
                        item = null;
                        lastIndex = 0;
                        break;
                    }

                    case 70:
                        item = getRecord(g.indices[x]).item;
                        if (item != null && item.id >= 1000000) {
                            // find the current item for a temporary id by barcode or code
                            GoodsList.GoodsItem known = null;
                            long barcode = item.code;
                            if (barcode > 0) known = AppState.profileStore.findByCode(barcode);
                            if (known == null && item.codeText != null) {
                                known = AppState.profileStore.findByCodeText(item.codeText);
                            }
                            if (known != null) lastIndex = known.id;
                            else item = null;
                        } else {
                            item = null;
                        }
                        break;

                    default: break;
                }
                // The first matching record decides, so the rest of the group is not parsed.
                if (checked) break;
            }
            if (checked) array[size++] = g;
        }
        if (size == 0) return null;
        Group[] arr = new Group[size];
        for (group = 0; group < size; group++) arr[group] = array[group];
        return arr;
    }
    /**
     * Rebuilds the per-slot journals from the index. For each slot, a stack collects the records
     * of its latest document: kind 32 restarts it, kinds 7, 8 and 9 edit it as in buildGroups, and
     * kind-38 messages join only with side 0. Kind 33 is pushed too, so a closed document's
     * journal ends with it. An exception during the walk ends it early, keeping what was
     * collected.
     */
    final void buildIndex(boolean writeProtection) {
        int newSlot = 0, i, rate;
        boolean skipping = false;
        IndexStack cur;
        Record rec;
        IndexStack[] s = new IndexStack[256];
        IndexStack root = new IndexStack(); s[0] = root;
        Chunk chunk; int chunkNo = 0, chunkPtr;
        try {
        if (chunks != null) {
        chunk = chunks[0]; chunkPtr = 0;
        int index = 0;
        for (; index < recordCount; index++) {
            if (root.indices == null) root.indices = new int[4];
            else if (root.count == root.indices.length) {
                int[] a = new int[root.indices.length * 2];
                System.arraycopy(root.indices, 0, a, 0, root.indices.length);
                root.indices = a;
            }
            byte[] block = chunk.blocks[chunkPtr];
            int start = chunk.offsets[chunkPtr];
            byte kind = block[start];
            // Everything from a kind-64 record through the next kind 65 is skipped, those two
            // records included.
            if (kind == 64) skipping = true;
            else if (kind == 65) skipping = false;
            if (!skipping) {
                switch (kind) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 33:
                    case 37:
                        root.indices[root.count++] = index;
                        break;

                    case 32:
                        root.indices[0] = index;
                        root.count = 1;
                        break;

                    case 7:
                        // A subtotal right after a subtotal cancels both, matching the toggle in
                        // addSubtotal.
                        if (root.count > 0 && getRecord(root.indices[root.count - 1]).kind == 7) {
                            root.count--;
                            break;
                        }
                        root.indices[root.count++] = index;
                        break;

                    case 8:
                        if (root.count > 0) root.count--;
                        break;

                    case 9:
                        root.count = 0;
                        break;

                    case 38:
                        if (getRecord(index).side == 0) root.indices[root.count++] = index;
                        break;

                    // The slot number is read from the raw bytes, and the stack for that slot is
                    // created on first use.
                    case 39:
                        sawMarker = true;
                        newSlot = block[start + 2] & 0xFF;
                        root = s[newSlot];
                        if (root == null) {
                            root = new IndexStack();
                            s[newSlot] = root;
                        }
                        break;

                    default:
                        break;
                }
            }
            if (++chunkPtr == 1000 && index + 1 < recordCount) {
                chunk = chunks[++chunkNo];
                chunkPtr = 0;
            }
        }
        }
        } catch (Exception exc) { }
        // Only slots whose stack holds more than one record get a parsed journal in groups; the
        // stacks hold indices, so each record is parsed here.
        for (i = 0; i < 256; i++) {
            cur = s[i];
            if (cur != null && cur.count > 1) {
                journal = new ArrayList<>();
                groups.put(i, journal);
                for (rate = 0; rate < cur.count; rate++) {
                    rec = getRecord(cur.indices[rate]);
                    journal.add(rec);
                }
            }
        }
        slot = newSlot;
    }
    /**
     * Fires only when the balance has reached zero in the total's direction: with total 1000, a
     * balance of 0 or below qualifies; with total -500, a balance of 0 or above. It is skipped
     * during replay.
     */
    private final void commit() {
        if (replaying) return;
        long balance = mainTotals.balance;
        if ((balance <= 0 || mainTotals.total < 0) && (balance >= 0 || mainTotals.total >= 0)) {
            DocOps.resetDoc(); settle();
            DocOps.showItems();
        }
    }
    /**
     * Recomputes the three summaries from mainTotals.records and reports whether the document is
     * consistent. The first pass splits lines by side without the card discount and stores each
     * undiscounted total in adjustment. The second pass applies the card discount, leaving
     * adjustment as the discount the card gave. Payments are then added in order, and no non-cash
     * payment may push paid past total, overall or on its side.
     */
    private final boolean validate() {
        // screenCount is the rounding unit and a divisor in partitionRecords, so it is kept at
        // least 1.
        if (AppState.screenCount <= 1) AppState.screenCount = 1;
        if (!partitionRecords(true)) return false;
        updateTotals(mainTotals, true);
        updateTotals(primaryTotals, true);
        updateTotals(secondaryTotals, true);
        if (!partitionRecords(false)) return false;

        updateTotals(mainTotals, false);
        updateTotals(primaryTotals, false);
        updateTotals(secondaryTotals, false);
        // A negative adjustment means the card pass raised a total, and the document is rejected.
        if (mainTotals.adjustment < 0 || primaryTotals.adjustment < 0 || secondaryTotals.adjustment < 0) return false;
        for (Record rec : mainTotals.records) {
            switch (rec.kind) {
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    mainTotals.paid += rec.amount + rec.rounding;
                    if (rec.kind == 10) mainTotals.cashPaid += rec.amount + rec.rounding;
                    if (rec.kind == 14) mainTotals.creditPaid += rec.amount + rec.rounding;
                    // Cash alone may bring paid above total, because paid includes the rounding
                    // part that appendEntry split off.
                    if (rec.kind != 10 && mainTotals.paid > mainTotals.total) return false;
                    mainTotals.balance = mainTotals.total - mainTotals.paid;
                    Summary n = (rec.side == 0) ? primaryTotals : secondaryTotals;
                    n.paid += rec.amount + rec.rounding;
                    if (rec.kind != 10 && n.paid > n.total) return false;
                    n.balance = n.total - n.paid;
                    break;
            }
        }
        // During a document, the side balances must add up to the overall balance.
        if (inTransaction && (mainTotals.balance != primaryTotals.balance + secondaryTotals.balance)) return false;
        return true;
    }
    /**
     * Runs splitRecords on all three summaries; commit calls it once a document is paid, and
     * reload calls it after a replayed close.
     */
    private final void settle() {
        splitRecords(mainTotals);
        splitRecords(primaryTotals);
        splitRecords(secondaryTotals);
    }
    /**
     * Rebuilds primaryTotals and secondaryTotals from mainTotals and fills in per-line prices,
     * amounts and discounts. The last kind-16 card record is found first, because it can follow
     * the items it discounts. Returns false for a line that cannot be valued: an item without its
     * GoodsItem, a non-positive line amount unless AppState.hidden is set, an adjustment not
     * directly after an item or subtotal, or a discount that would take a line to zero or below.
     */
    private final boolean partitionRecords(boolean fullTax) {
        primaryTotals.records = new ArrayList<>();
        secondaryTotals.records = new ArrayList<>();
        Record pay = null;
        for (Record ax : mainTotals.records) { if (ax.kind == 16) pay = ax; }
        for (int index = 0; index < mainTotals.records.size(); index++) {
            Record rec = mainTotals.records.get(index);
            byte kind = rec.kind;
            switch (kind) {
                // Each side gets its own opening record with kind, time and mode copied.
                case 32: {
                    Record first = new Record(), second = new Record();
                    first.kind = second.kind = rec.kind;
                    first.timestamp = second.timestamp = rec.timestamp;
                    first.mode = second.mode = rec.mode;
                    primaryTotals.records.add(first);
                    secondaryTotals.records.add(second);
                    break;
                }

                // Closing records and notes are shared by both sides.
                case 33:
                case 37:
                    primaryTotals.records.add(rec);
                    secondaryTotals.records.add(rec);
                    break;

                case 1: {
                    GoodsList.GoodsItem item = rec.item;
                    if (item == null) return false;
                    rec.unitPrice = item.wideCode;
                    boolean tiered = false;
                    // quantity price tiers
                    for (int i = 0; i < item.slotIds.length && item.slotIds[i] > 0; i++) {
                        // The loop stops at the first threshold above the quantity, so the last
                        // one reached sets the price. Thresholds 10 and 50 with prices 900 and 800
                        // give 800 for quantity 60 and 900 for quantity 20. The price stays at
                        // wideCode while AppState.pendingSync is set in mode 1.
                        if (item.slotWeights[i] <= 0 || rec.quantity < item.slotIds[i]) break;
                        if (!AppState.pendingSync || mode != 1) rec.unitPrice = item.slotWeights[i];
                        tiered = true;
                    }
                    long price = rec.unitPrice;
                    // customer card discount, applied only in the second pass
                    if (!fullTax && (!tiered || AppState.loggedIn) && pay != null) {
                        // Applied only when no quantity tier set the price, or when
                        // AppState.loggedIn is set. slotValues are hundredths of a percent,
                        // rounded to the unit. For example, 1500 on price 2000 with unit 10 gives
                        // 3000000 / 10 = 300000, then (300000 + 5000) / 10000 = 30, times 10 =
                        // 300, so the price becomes 1700.
                        byte j = pay.tier;
                        if (j >= 0 && j < 16 && item.slotValues[j] != 0) {
                            long discount = item.slotValues[j] * price;
                            int unit = AppState.screenCount;
                            price -= (discount / unit + 5000L) / 10000L * unit;
                        }
                    }
                    if ((rec.amount = FileUtils.lineTotal(rec.quantity, price)) <= 0 && !AppState.hidden) return false;
                    rec.paidAmount = 0;
                    // Items of an odd group go to side 1, but only while side selection is
                    // enabled.
                    if ((item.group & 1) != 0 && FiscalManager.isSelectionEnabled()) rec.side = 1;
                    else rec.side = 0;
                    Summary tot = (rec.side != 0) ? secondaryTotals : primaryTotals;
                    tot.records.add(rec);
                    break;
                }

                // A subtotal's amount is the net sum of all earlier item lines, split by side. A
                // zero subtotal is invalid, and a side gets its own subtotal record only when its
                // part has the same sign as the whole.
                case 7: {
                    Record first = new Record(), second = new Record();
                    first.kind = second.kind = rec.kind;
                    rec.amount = 0;
                    second.amount = 0;
                    first.amount = 0;
                    for (int i = 0; i < index; i++) {
                        Record ax = mainTotals.records.get(i);
                        if (ax.kind != 1) continue;
                        long net = ax.amount - ax.paidAmount;
                        rec.amount += net;
                        if (ax.side == 0) first.amount += net;
                        else second.amount += net;
                    }
                    long total = rec.amount;
                    if (total == 0) return false;
                    if (total > 0) {
                        if (first.amount > 0) primaryTotals.records.add(first);
                        if (second.amount > 0) secondaryTotals.records.add(second);
                    } else {
                        if (first.amount < 0) primaryTotals.records.add(first);
                        if (second.amount < 0) secondaryTotals.records.add(second);
                    }
                    break;
                }

                // The card record is copied to both sides, so updateTotals can store each side's
                // discount on its own copy.
                case 16: {
                    Record first = new Record(), second = new Record();
                    first.kind = second.kind = rec.kind;
                    first.tier = second.tier = rec.tier;
                    first.amount = second.amount = rec.amount;
                    primaryTotals.records.add(first);
                    secondaryTotals.records.add(second);
                    break;
                }

                // Adjustments must follow an item or subtotal. Kinds 3 and 5 are percentages in
                // hundredths, rounded to the unit like the card discount; kinds 4 and 6 are fixed
                // amounts. The result goes to paidAmount, positive for 3 and 4 and negative for 5
                // and 6. For example, step 1000 on a line of 2500 with unit 1 gives (2500000 +
                // 5000) / 10000 = 250.
                case 3:
                case 4:
                case 5:
                case 6: {
                    if (index == 0) return false;
                    Record prev = mainTotals.records.get(index - 1);
                    byte prevKind = prev.kind;
                    if (prevKind != 7 && prevKind != 1) return false;
                    int unit;
                    switch (rec.kind) {
                        case 3:
                            unit = AppState.screenCount;
                            rec.paidAmount = (prev.amount * rec.step / unit + 5000L) / 10000L * unit;
                            break;
                        case 4:
                            rec.paidAmount = rec.amount;
                            break;
                        case 5:
                            unit = AppState.screenCount;
                            rec.paidAmount = -(prev.amount * rec.step / unit + 5000L) / 10000L * unit;
                            break;
                        case 6:
                            rec.paidAmount = -rec.amount;
                            break;
                    }
                    long paid = rec.paidAmount;
                    // A zero adjustment is accepted and adds nothing. One that would reach or
                    // exceed the whole amount it applies to is rejected.
                    if (paid == 0) break;
                    if (prev.amount - paid <= 0) return false;
                    // On a single item, the adjustment becomes that line's paidAmount and joins
                    // the item's side.
                    if (prevKind == 1) {
                        prev.paidAmount = paid;
                        rec.pending = false;
                        Summary tot = (prev.side != 0) ? secondaryTotals : primaryTotals;
                        tot.records.add(rec);
                        break;
                    }
                    // discount on a subtotal: spread it over the preceding items
                    Record first = new Record(), second = new Record();
                    first.kind = second.kind = rec.kind;
                    first.step = second.step = rec.step;
                    rec.pending = true;
                    second.pending = true;
                    first.pending = true;
                    second.paidAmount = 0;
                    first.paidAmount = 0;
                    // Example: 100 off a subtotal of 1000, over nets of 600 and 400, gives (600 *
                    // 100 * 1000 + 500) / 1000000 = 60 and then 40. Each share is at least 1 and
                    // at most what is left. A positive deduction never takes a line to zero; its
                    // share is cut to net - 1 or skipped. Rounds repeat on what is left, and a
                    // round that places nothing fails the document.
                    long r = rec.paidAmount;
                    long base = prev.amount;
                    long sign;
                    if (r < 0) { sign = -1; r = -r; } else { sign = 1; }
                    ArrayList<Record> items = new ArrayList<>();
                    for (int i = 0; i < index; i++) {
                        Record ax = mainTotals.records.get(i);
                        if (ax.kind != 1) continue;
                        if (ax.amount - ax.paidAmount <= 0) return false;
                        items.add(ax);
                    }
                    int size = items.size();
                    Record[] sorted = new Record[size];
                    items.toArray(sorted);
                    final class NetAmountComparator implements Comparator<Record> {
                        @Override
                        public int compare(Record a, Record b) {
                            long diff = a.amount - a.paidAmount - (b.amount - b.paidAmount);
                            if (diff > 0) return -1;
                            if (diff < 0) return 1;
                            return 0;
                        }
                    }
                    // Largest net first, so the biggest lines take their shares first and also
                    // receive the first of any remainder in the next round.
                    Arrays.sort(sorted, new NetAmountComparator());
                    while (true) {
                        long left = r;
                        for (int i = 0; i < size; i++) {
                            Record ax = sorted[i];
                            long amount = ax.amount, paidAmount = ax.paidAmount;
                            long y = ((amount - paidAmount) * r * 1000 + 500) / (1000 * base);
                            if (y == 0) y = 1;
                            if (y > left) y = left;
                            if (sign <= 0 || y < amount - paidAmount || (y = amount - paidAmount - 1) >= 1) {
                                long delta = sign * y;
                                ax.paidAmount = paidAmount + delta;
                                if (ax.side == 0) first.paidAmount += delta;
                                else second.paidAmount += delta;
                                left -= y;
                                if (left == 0) break;
                            }
                        }
                        if (left == 0) {
                            long firstPaid = first.paidAmount;
                            // The side shares must add up to the whole adjustment. A side that
                            // received nothing drops a subtotal left at the end of its list.
                            if (second.paidAmount + firstPaid != rec.paidAmount) return false;
                            if (firstPaid != 0) primaryTotals.records.add(first);
                            else dropTrailingSubtotal(primaryTotals.records);
                            if (second.paidAmount != 0) secondaryTotals.records.add(second);
                            else dropTrailingSubtotal(secondaryTotals.records);
                            break;
                        }
                        if (left == r) return false;
                        r = left;
                    }
                    break;
                }

                // Payments stay on the side they were written with.
                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                    Summary tot = (rec.side != 0) ? secondaryTotals : primaryTotals;
                    tot.records.add(rec);
                    break;
                }

                default:
                    break;
            }
        }
        return true;
    }
    /**
     * Splits item lines whose GoodsItem.qty names another item. When the line's unit price is
     * above that item's, and its amounts exceed the linked line's in the quantity's direction, the
     * line keeps the difference and the linked item is inserted right after it, at its own price
     * and the same quantity. For example, unit price 150 with a linked price of 25 leaves 125 on
     * the line. The line is replaced by a copy, and the loop steps over the inserted one.
     */
    private final void splitRecords(Summary n) {
        int t;
        Record rec, rec2;
        GoodsList.GoodsItem item;
        for (t = 0; t < n.records.size(); t++) {
            rec = n.records.get(t);
            if (rec.kind != 1) continue;
            int depositId = rec.item.qty;
            if (depositId == 0) continue;
            item = AppState.profileStore.findById(depositId);
            if (item == null) continue;
            rec2 = new Record();
            rec2.kind = 1;
            rec2.quantity = rec.quantity;
            rec2.itemId = item.id;
            rec2.item = item;
            rec2.text = item.name;
            rec2.unitPrice = item.wideCode;
            rec2.amount = FileUtils.lineTotal(rec2.quantity, rec2.unitPrice);
            if (rec.unitPrice <= rec2.unitPrice) continue;
            if (rec.quantity > 0 && ((rec.amount - rec.paidAmount) <= rec2.amount
                    || rec.amount <= rec2.amount)) continue;
            if (rec.quantity < 0 && ((rec.amount - rec.paidAmount) >= rec2.amount
                    || rec.amount >= rec2.amount)) continue;
            rec = new Record(rec);
            rec.amount -= rec2.amount;
            rec.unitPrice -= rec2.unitPrice;
            n.records.set(t, rec);
            t++;
            n.records.add(t, rec2);
        }
    }
    /**
     * Sums item lines into total and discount. The fullTax pass also resets payments and stores
     * the undiscounted total in adjustment. The other pass sets balance to the discounted total,
     * turns adjustment into the difference, and writes it into the paidAmount of the first kind-16
     * record in the list; 1000 before and 950 after gives 50.
     */
    private final void updateTotals(Summary n, boolean fullTax) {
        n.total = 0;
        n.discount = 0;
        for (Record ax : n.records) {
            if (ax.kind != 1) continue;
            n.total += ax.amount - ax.paidAmount;
            n.discount += ax.paidAmount;
        }
        if (!fullTax) {
            n.balance = n.total;
            n.adjustment -= n.balance;
            for (Record ax : n.records) {
                if (ax.kind == 16) {
                    ax.paidAmount = n.adjustment;
                    break;
                }
            }
        } else {
            n.adjustment = n.total;
            n.paid = 0;
            n.cashPaid = 0;
            n.creditPaid = 0;
        }
    }
    /**
     * Runs nonFiscalDo unless a check fails. For documents with no kind-32 record of mode 1 or 3,
     * and while AppState.pageIndex is not 0, each aggregated line's quantity is checked against
     * the altCode of the item found by findByCode. On a failure, page 1 lets the user choose
     * between fiscalDo and nonFiscalDo, while other pages run fiscalDo on confirm.
     */
    private final void checkAndRun(Runnable fiscalDo, Runnable nonFiscalDo) {
        boolean fiscal = false;
        try {
            for (Record rec : mainTotals.records) {
                if (rec.kind == 32) {
                    if (rec.mode != 1 && rec.mode != 3) continue;
                    fiscal = true;
                }
            }
            if (!fiscal && AppState.pageIndex != 0) {
                rebuildPending();
                while (pending.size() > 0) {
                    Record rec = pending.get(0);
                    pending.remove(0);
                    GoodsList.GoodsItem item = AppState.profileStore.findByCode(rec.itemId);
                    // A missing item, or a quantity above its altCode, fails the check.
                    if (item == null || (rec.quantity > item.altCode)) {
                            throw new Exception(AppState.getString2(R.string.e_insufficient_count) + " "
                                + rec.item.name);
                    }
                }
            }
            nonFiscalDo.run();
        } catch (Exception exc) {
            if (AppState.pageIndex == 1) {
                MessageDialog.showLongInput(FileUtils.errorText(exc), new MessageDialog.DialogCallback() {
                    @Override
                    void onConfirm() {
                        fiscalDo.run();
                    }
                    @Override
                    void onAlternate() {
                        nonFiscalDo.run();
                    }
                });
            } else {
                MessageDialog.showErrorMessage(FileUtils.errorText(exc), new MessageDialog.DialogCallback() {
                    @Override
                    void onConfirm() {
                        fiscalDo.run();
                    }
                });
            }
        }
    }
    /**
     * For documents with no mode 1 or 3 opening record, each discounted aggregated line is checked
     * against the minimum price held in the first tier whose threshold is 0. checkAndRun then does
     * the stock check and runs a callback.
     */
    private final void checkThenRun(Runnable fiscalDo, Runnable nonFiscalDo) {
        boolean fiscal = false;
        try {
            for (Record rec : mainTotals.records) {
                if (rec.kind == 32) {
                    if (rec.mode != 1 && rec.mode != 3) continue;
                    fiscal = true;
                }
            }
            if (!fiscal) {
                rebuildPending();
                while (pending.size() > 0) {
                    Record rec = pending.get(0);
                    pending.remove(0);
                    GoodsList.GoodsItem item;
                    // Only discounted lines are checked, and the tier scan stops at the first tier
                    // without a positive price.
                    if (rec.paidAmount > 0) {
                        item = AppState.profileStore.findByCode(rec.itemId);
                        if (item == null) item = rec.item;
                        if (item != null) { for (int x = 0; x < 16; x++) { if (item.slotWeights[x] <= 0) break;
                            // The per-unit price is net * 1000 / quantity, so net 900 on quantity
                            // 2000 gives 450, which fails against a minimum of 500.
                            if (item.slotIds[x] == 0) {
                                // discounted unit price must not fall below the minimum price
                                if ((((rec.amount - rec.paidAmount) * 1000) / rec.quantity) < item.slotWeights[x])
                                    throw new Exception(AppState.getString2(R.string.e_discount_overflow) + " "
                                    + rec.item.name);
                                break;
                            } }
                        }
                    }
                }
            }
            checkAndRun(fiscalDo, nonFiscalDo);
        } catch (Exception exc) {
            MessageDialog.showErrorMessage(FileUtils.errorText(exc), new MessageDialog.DialogCallback() {
                @Override
                void onConfirm() {
                    fiscalDo.run();
                }
            });
        }
    }
    /**
     * Resets the document and rebuilds it from the current slot's journal. Each record is replayed
     * through its mutator with replaying set, so nothing is written again, until a kind-33 record
     * closes the document or a step fails. A failed replay of an open document leaves it holding
     * only a kind-38 note, which is written to the file only the first time; a failed closed one
     * is simply cleared. A slot with no journal gets a new empty one.
     */
    private final void reload() {
        boolean reloaded, writeError = true;
        inTransaction = busy = false; mainTotals.records = new ArrayList<>(); mainTotals.reserved = 0;
        openRecord = closeRecord = null;
        if (groups.containsKey(slot)) {
            journal = groups.get(slot);
            replaying = true;
            try {
                reloaded = true;
                // a stored load error means the document is not replayed again
                for (Record rec : journal) {
                    // Finding such a note marks the document open, skips the replay, and keeps the
                    // note from being written a second time.
                    if (rec.kind != 38 || rec.side != 0) continue;
                    writeError = false;
                    inTransaction = true;
                    reloaded = false;
                    break;
                }
                long rounded = 0;
                // Replay stops at a kind-33 record, which validates, closes and splits the
                // document rather than being replayed like other records.
                if (reloaded) for (Record rec : journal) {
                    if (rec.kind == 33) {
                        reloaded = validate();
                        if (!reloaded) break;
                        reloaded = closeCheck(rec.timestamp, rec.dateKey);
                        if (reloaded) settle();
                        break;
                    }
                    switch (rec.kind) {
                        case 16:
                            reloaded = setCard(rec.cents, rec.tier, rec.amount);
                            break;

                        case 32:
                            reloaded = setMarker(rec.timestamp, rec.mode);
                            break;

                        case 37:
                            reloaded = addNote(rec.side, rec.text);
                            if (reloaded && rec.side == 4) DocOps.parseLine(rec);
                            break;

                        case 1:
                            if (rec.item == null) {
                                rec.item = AppState.profileStore.findById(rec.itemId);
                                if (rec.item == null) { reloaded = false; break; }
                                // When the line was logged with a unit price above 0, that price
                                // is copied into the looked-up item's wideCode before replaying.
                                if (rec.unitPrice > 0) rec.item.wideCode = rec.unitPrice;
                            }
                            reloaded = addItem(rec.item, rec.quantity);
                            break;

                        case 2:
                            reloaded = returnItem(rec.itemId, rec.quantity, rec.unitPrice);
                            break;

                        case 3:
                            reloaded = addDeduction(rec.step);
                            break;

                        case 4:
                            reloaded = addPercent(rec.amount, rec.side);
                            break;

                        case 5:
                            reloaded = addSurcharge(rec.step);
                            break;

                        case 6:
                            reloaded = addDiscount(rec.amount, rec.side);
                            break;

                        case 7:
                            reloaded = addSubtotal();
                            break;

                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            // Balances are refreshed first, so addPayment can cap the payment. The
                            // stored amount plus rounding is passed back as the original tendered
                            // sum, so amount 950 with rounding 50 replays as 1000.
                            validate();
                            reloaded = addPayment(rec.kind, rec.rounding + (int)rec.amount,
                                    rec.rate, rec.side, rec.text);
                            rounded += rec.rounding;
                            break;

                        default:
                            break;
                    }
                    if (!reloaded) break;
                }
                // An open document fails when balance plus paid falls below total; a closed one
                // fails unless balance plus the summed rounding is zero.
                if (reloaded && inTransaction) reloaded = validate();
                if (inTransaction) {
                    if ((mainTotals.balance + mainTotals.paid - mainTotals.total) < 0) reloaded = false;
                } else {
                    if (mainTotals.balance + rounded != 0) reloaded = false;
                }
            } catch (Exception exc) {
                AppState.logError(exc);
                reloaded = false;
            }
            if (!reloaded) {
                try {
                    boolean report = !inTransaction ? true : reloaded;
                    inTransaction = busy = false;
                    mainTotals.records.clear();
                    openRecord = closeRecord = null;
                    if (!report) {
                        Record rec = new Record();
                        rec.kind = 38;
                        rec.timestamp = System.currentTimeMillis();
                        rec.side = 0;
                        rec.text = AppState.getString2(R.string.pd_checkloaderror);
                        mainTotals.records.add(rec);
                        if (writeError) { writeRecord(rec); journal.add(rec); }
                    }
                    validate();
                } catch (Exception exc) { }
            }
            replaying = false;
        } else {
            journal = new ArrayList<>();
            groups.put(slot, journal);
            validate();
        }
    }
    /**
     * Removes a final kind-7 subtotal, if any. Mutators that add items, returns, payments or a
     * card call it first, so a subtotal directly before them is removed.
     */
    private final void dropTrailingSubtotal(ArrayList<Record> list) {
        if (list.size() <= 0) return;
        if (list.get(list.size() - 1).kind
            != 7) return;
        list.remove(list.size() - 1);
    }
    /**
     * Refills pending with the open document, aggregated per item and unit price.
     */
    private final void rebuildPending() {
        pending.clear();
        mergeCounts(mainTotals.records, pending);
    }
    /**
     * Static form of the same aggregation, into a new list.
     */
    static final ArrayList<Record> aggregate(ArrayList<Record> list) {
        ArrayList<Record> target = new ArrayList<>();
        mergeCounts(list, target);
        return target;
    }
    /**
     * Folds kind-1 lines into kind-34 records, one per item id and unit price, summing quantity,
     * amount and paidAmount; other kinds are ignored. Under Flags.firstRun, the side is packed
     * from the item, with group in bits 3 to 6 and kind in bits 0 to 2, the layout computeStats
     * reads as group and tax. Otherwise the line's side is kept.
     */
    private static final void mergeCounts(ArrayList<Record> list, ArrayList<Record> pending) {
        ArrayList<Record> source = list;
        ArrayList<Record> target = pending;
        for (Record rec : source) { boolean f = false;
            switch (rec.kind) {
                case 1:
                    for (Record s : target) {
                        if ((s.itemId == rec.itemId)
                            && (s.unitPrice == rec.unitPrice)) {
                            s.quantity += rec.quantity;
                            s.amount += rec.amount;
                            s.paidAmount += rec.paidAmount;
                            f = true;
                            break;
                        }
                    }
                    if (!f) {
                        Record s = new Record();
                        s.kind = 34;
                        s.itemId = rec.itemId;
                        s.unitPrice = rec.unitPrice;
                        s.item = rec.item;
                        s.quantity = rec.quantity;
                        s.side = Flags.firstRun ? (byte)((rec.item.group << 3) & 0x78
                                | (rec.item.kind & 0x07))
                                : rec.side;
                        s.amount = rec.amount;
                        s.paidAmount = rec.paidAmount;
                        target.add(s);
                    }
                    break;
            }
        }
    }
    /**
     * Logs the exception text as a kind-38 message with side 11; any failure while doing so is
     * ignored.
     */
    final void reportError(Exception exc) {
        try {
            addMessage((byte)11, FileUtils.errorText(exc));
        } catch (Exception dummy) { }
    }
    /**
     * Adds one payment to the open document. Any part of amount beyond the side's open balance
     * goes into rounding, so 1000 against a balance of 950 becomes 950 plus rounding 50. A payment
     * matching an earlier one in kind, side, rate and text is merged into it. If validate rejects
     * the result, the change is undone. Otherwise the separate entry is journaled, written and
     * flushed, and commit checks whether the document is settled.
     */
    private final boolean appendEntry(byte kind, long amount, int rate, byte side, String text) {
        Summary bucket;
        Record entry, prev = null, existing = null;
        int j;
        entry = new Record();
        bucket = (side == 0) ? primaryTotals : secondaryTotals;
        if (text == null) text = "";
        entry.kind = kind;
        entry.rate = rate;
        entry.side = side;
        entry.rounding = 0;
        entry.amount = amount;
        entry.text = text;
        busy = true;
        long z = (amount >= 0) ? 1 : -1;
        // the part above the open balance is kept as change
        if (bucket.balance * z < z * amount) {
            entry.amount = bucket.balance;
            entry.rounding = amount - bucket.balance;
        }
        // The search stops before index 0, the opening record, so j of 0 means no match.
        for (j = mainTotals.records.size() - 1; j > 0; j--) {
            prev = mainTotals.records.get(j);
            if (prev.kind != kind) continue;
            if (prev.side != side) continue;
            if (prev.rate != rate) continue;
            if (!prev.text.equals(text)) continue;
            break;
        }
        if (j <= 0) prev = null;
        if (prev != null) {
            prev.amount += entry.amount;
            prev.rounding += entry.rounding;
            existing = prev;
        } else {
            Record rec = new Record();
            rec.kind = kind;
            rec.rate = rate;
            rec.side = side;
            rec.rounding = entry.rounding;
            rec.amount = entry.amount;
            rec.text = entry.text;
            mainTotals.records.add(rec);
        }
        if (!validate()) {
            if (replaying) return false;
            if (existing == null) {
                mainTotals.records.remove(mainTotals.records.size() - 1);
            } else {
                existing.amount -= entry.amount; existing.rounding -= entry.rounding;
            }
            // When only the opening record would remain, the document is aborted instead.
            if (mainTotals.records.size() == 1) abortSession();
            else validate();
            return false;
        }
        // During replay, the journal already holds the entry, so nothing is written.
        if (replaying) return true;
        journal.add(entry); writeRecord(entry);
        try {
            flushChannel();
        } catch (Exception exc_unused) { }
        commit();
        return true;
    }
    /**
     * Undoes the newest journal entry by replaying the journal without it and logging a kind-8
     * record, which file readers treat as removing the last entry. A note can be undone only with
     * side 0 or 3, or with side 4 when DocOps.isAllowed agrees. If a subtotal is then the last
     * entry, it is toggled off as well, and a side-4 note that DocOps.isSameLine pairs with the
     * previous entry is undone along with it.
     */
    final boolean undoLast() {
        if (!inTransaction || mainTotals.records.isEmpty()) return false;
        Record last = journal.get(journal.size() - 1);
        if (last.kind == 37) {
            switch (last.side) {
                case 4: if (!DocOps.isAllowed(last)) return false; break;
                case 0:
                case 3: break;
                default: return false;
            }
        }
        journal.remove(journal.size() - 1);
        reload();
        Record rec = new Record();
        rec.kind = 8;
        writeRecord(rec);
        if (mainTotals.records.size() == 1) return abortSession();
        Record prev = journal.get(journal.size() - 1);
        if (prev.kind == 7) return addSubtotal();
        if (last.kind == 37 && last.side == 4 && DocOps.isSameLine(last, prev)) return undoLast();
        return true;
    }
    /**
     * Opens a new document of docMode in the current slot. The mode is kept for encodeRecord's
     * sign handling, and the journal restarts with this record. A stamp of 0 means the current
     * time.
     */
    final boolean setMarker(long stamp, int docMode) {
        mainTotals.records = new ArrayList<>();
        Record rec = new Record();
        rec.kind = 32;
        rec.mode = (byte)docMode;
        rec.timestamp = (stamp == 0L) ? System.currentTimeMillis() : stamp;
        if (!replaying) writeRecord(rec);
        mainTotals.records.add(rec);
        inTransaction = true;
        openRecord = null;
        closeRecord = null;
        mode = rec.mode;
        if (replaying) return true;
        journal.clear();
        journal.add(rec);
        return validate();
    }
    /**
     * Closes the open document. During replay it only reports whether the balance is settled in
     * the total's direction. Otherwise, when the last card record has tier 16, a kind-38 side-9
     * message with its dateKey is logged. Then one kind-34 record per item and unit price is
     * written ahead of the kind-33 close, and stock and statistics read those records later.
     */
    final boolean closeCheck(long stamp, long flags) {
        Record rec;
        Record x;
        if (!inTransaction) return false;
        rec = new Record();
        rec.kind = 33;
        rec.dateKey = flags;
        rec.timestamp = (stamp == 0L) ? System.currentTimeMillis() : stamp;
        mainTotals.records.add(rec);
        primaryTotals.records.add(rec);
        secondaryTotals.records.add(rec);
        x = openRecord;
        // The busy flag and the open and close records are cleared before the replay check, so
        // both paths leave the document closed.
        inTransaction = busy = false;
        openRecord = closeRecord = null;
        if (this.maxTag < flags) this.maxTag = flags;
        if (replaying) return (mainTotals.total >= 0)
                ? (mainTotals.balance <= 0) : (mainTotals.balance >= 0);
        if (x != null && x.tier == 16) {
            addMessage((byte)9, Long.toString(x.dateKey));
        }
        rebuildPending();
        for (Record item : pending) writeRecord(item);
        writeRecord(rec);
        journal.add(rec);
        return true;
    }
    /**
     * Adds a kind-37 note to all three summaries. It is rejected outside a document, and for side
     * 0 while busy. A side-3 note is also kept as closeRecord, and a side-4 note is parsed by
     * DocOps.parseLine.
     */
    final boolean addNote(byte side, String s) {
        if (busy && side == 0 || !inTransaction || mainTotals.records.isEmpty()) return false;
        Record rec = new Record();
        rec.kind = 37;
        rec.side = side;
        rec.timestamp = System.currentTimeMillis();
        rec.text = s;
        rec.rate = 0;
        switch (rec.side) {
            default: break;
            case 3: closeRecord = rec; break;
            case 4: DocOps.parseLine(rec); break;
        }
        mainTotals.records.add(rec);
        primaryTotals.records.add(rec);
        secondaryTotals.records.add(rec);
        if (replaying) return true;
        writeRecord(rec); journal.add(rec);
        observeRecord(rec);
        return true;
    }
    /**
     * Drops the open document and logs kind 9, which file readers treat as discarding it.
     */
    final boolean abortSession() {
        inTransaction = busy = false;
        openRecord = null; closeRecord = null;
        journal.clear(); mainTotals.records.clear();
        Record x = new Record();
        x.kind = 9;
        writeRecord(x);
        validate();
        return true;
    }
    final void reloadNow() {
        reload();
    }
    /**
     * Entry point for payments. Once the document is paid, it only calls commit. A zero amount
     * means paying what is owed: the whole balance without side selection or for kind 10;
     * otherwise the side-0 balance, or the side-1 balance when side 0 is settled.
     */
    final boolean addPayment(byte kind, long amount, int rate, byte side, String text) {
        long z;
        long fx;
        if (!inTransaction || mainTotals.records.isEmpty()) return false;
        // A trailing subtotal is dropped before paying.
        dropTrailingSubtotal(mainTotals.records);
        if (mainTotals.balance <= 0 && mainTotals.total > 0) { commit(); return true; }
        z = mainTotals.total;
        // For a total of zero or more, a negative amount is treated as positive.
        if (z >= 0 && amount < 0) amount = -amount;
        if (amount == 0) {
            if (z == 0) return appendEntry(kind, amount, rate, side, text);
            if (FiscalManager.isSelectionEnabled() && kind != 10) {
                amount = primaryTotals.balance;
                if (amount <= 0) amount = secondaryTotals.balance;
            } else amount = mainTotals.balance;
        }
        // Without side selection, every payment goes to side 0.
        if (!FiscalManager.isSelectionEnabled()) return appendEntry(kind, amount, rate, (byte)0, text);
        z = mainTotals.total >= 0 ? 1 : -1;
        // While side 0 still owes, it is paid first. Only kind 10 may exceed side 0's balance and
        // spill over to side 1: 500 against 300 and 200 owed gives 300 on side 0 and 200 on side
        // 1. If the second part fails, the first is undone.
        if (primaryTotals.balance * z > 0) {
            if (primaryTotals.balance * z > mainTotals.balance * z) {
                return false;
            }
            fx = primaryTotals.balance;
            if (amount * z > fx * z && secondaryTotals.balance * z > 0) {
                // only cash may be split over both parts
                if (kind != 10) return false;
            } else {
                fx = amount;
            }
            if (!appendEntry(kind, fx, rate, (byte)0, text)) {
                return false;
            }
            fx = amount - fx;
            if (fx == 0) return true;
            if (secondaryTotals.balance * z > mainTotals.balance * z) return false;
            if (!appendEntry(kind, fx, rate, (byte)1, text)) {
                if (replaying) return false;
                undoLast();
                return false;
            }
            return true;
        }
        // Side 0 is settled, so the whole amount goes to side 1.
        if (secondaryTotals.balance * z > mainTotals.balance * z) return false;
        return appendEntry(kind, amount, rate, (byte)1, text);
    }
    /**
     * Writes rec. For the log that is AppState.dataHolder, it also closes the cloud client and
     * queues the record with the current balance through FiscalManager. Errors are shown in a
     * message, not thrown.
     */
    private final void writeRecord(Record rec) {
        try {
            writeEntry(rec);
            if (AppState.dataHolder == this) {
                Spooler client = AppState.cloudClient;
                if (client != null) {
                    client.close();
                }
                FiscalManager.queuePending(rec, mainTotals.balance);
            }
        } catch (Exception exc) {
            MessageDialog.showMessage(AppState.getString2(R.string.e_writeprot)
                    + FileUtils.errorText(exc));
        }
    }
    /**
     * Forgets the index; the byte arrays are released with it.
     */
    private final void clearChunks() {
        recordCount = 0;
        chunks = null;
        buffer = null;
    }
    /**
     * Sums the per-side stats of several logs.
     */
    static final Stats sumStats(ArrayList<TransactionLog> logs, boolean primary) {
        Stats stats = new Stats();
        for (TransactionLog log : logs) {
            stats.add(log.statsFor(primary));
        }
        return stats;
    }
    /**
     * Loads the archived logs of one month from the Processed folder. The folder name holds the
     * four-digit year and the month counted from 1, while month here counts from 0.
     */
    static final ArrayList<TransactionLog> loadMonth(int year, int month, boolean sorted) throws Exception {
        new ArrayList<>();
        String folder = String.format(Locale.getDefault(), "/%04d %02d", year, month + 1);
        return loadFiles(AppState.resolveFile(AppState.tablesPath + "/Processed" + folder), sorted);
    }
    /**
     * Gathers logs overlapping from..to: first each month between the two times, then the current
     * tables folder. A log is kept when its first close is not before from and its last kind-51
     * time is not after to, and the result is sorted by seed. Months are counted as year * 12 +
     * month, so the loop passes from month 11 of one year to month 0 of the next.
     */
    static final ArrayList<TransactionLog> loadRange(long from, long to) throws Exception {
        ArrayList<TransactionLog> list = new ArrayList<>();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(from);
        int month = calendar.get(GregorianCalendar.YEAR) * 12 + calendar.get(GregorianCalendar.MONTH);
        calendar.setTimeInMillis(to);
        int last = calendar.get(GregorianCalendar.YEAR) * 12 + calendar.get(GregorianCalendar.MONTH);
        for (; month <= last; month++) {
            for (TransactionLog log : loadMonth(month / 12, month % 12, false)) {
                if (FileUtils.unpackTime(log.minStamp) >= from && FileUtils.unpackTime(log.startStamp) <= to) {
                    list.add(log);
                }
            }
        }
        for (TransactionLog log : loadFiles(AppState.resolveFile(AppState.tablesPath), false)) {
            if (FileUtils.unpackTime(log.minStamp) >= from && FileUtils.unpackTime(log.startStamp) <= to) {
                list.add(log);
            }
        }
        Object[] oa = list.toArray();
        Arrays.sort(oa, new TransactionLog.SequenceComparator());
        list.clear();
        for (int x = 0; x < oa.length; x++) list.add((TransactionLog) oa[x]);
        return list;
    }
    /**
     * Parses the record at index into a new Record on each call, so changes to it do not reach the
     * index; returns null past the end.
     */
    final Record getRecord(int index) {
        if (index >= recordCount) return null;
        Chunk chunk = chunks[index / 1000];
        int position = index % 1000;
        return parseRecord(chunk.blocks[position], chunk.offsets[position]);
    }
    /**
     * Builds a read-only goods list from this log's items and stock changes, applied from the
     * start.
     */
    final GoodsList buildGoodsList() {
        GoodsList list = new GoodsList();
        list.setReadOnly();
        applyTo(list, false, 0, 0);
        list.reloadFromBase();
        return list;
    }
    /**
     * Opens the main journal. A missing file starts an empty document. A readable one is indexed
     * with zero-tail repair and marked writable; the handle opened here is closed again, and
     * writeEntry reopens the file on the next write. An unreadable one moves to BadFiles under a
     * time-stamped name, and the error is returned.
     */
    final String openMain() {
        try {
            File file = new File(AppState.profileStore.getDirectory(), "c_prot.prt");
            if (!file.exists()) {
                writable = true;
                reload();
                return null;
            }
            // With repair, readFile may cut a zero tail and leave pendingBytes for the next write
            // to log.
            String err = readFile(file, true);
            if (err == null) {
                RandomAccessFile opened = new RandomAccessFile(file, "rw");
                raf = opened;
                opened.seek(opened.length());
                RandomAccessFile current = raf;
                if (current != null) {
                    try { current.close(); } catch (Exception exc) { }
                    raf = null;
                }
                writable = true;
                return null;
            }
            // keep the damaged journal aside and start a fresh one
            String name = new SimpleDateFormat("dd MM yyyy HH mm ", Locale.getDefault()).format(new Date()) + "c_prot.prt";
            File dir = new File(AppState.profileStore.getDirectory(), "BadFiles");
            dir.mkdirs();
            file.renameTo(new File(dir, name));
            reload();
            return AppState.getString2(R.string.e_createprot) + " " + err;
        } catch (Exception exc) {
            reload();
            return AppState.getString2(R.string.e_createprot) + " " + FileUtils.errorText(exc);
        }
    }
    /**
     * Runs the discount and stock checks of checkThenRun before one of the callbacks.
     */
    final void verifyAndRun(Runnable fiscalDo, Runnable nonFiscalDo) {
        checkThenRun(fiscalDo, nonFiscalDo);
    }
    /**
     * Takes quantity back from the latest line of itemId whose item price equals price, searching
     * from the end. A remaining quantity moves the line to the end of the list, and zero removes
     * it; asking for more than the line holds fails. After validation a kind-2 entry is logged,
     * and a document left with only its opener is aborted.
     */
    final boolean returnItem(int itemId, long quantity, long price) {
        if (!busy && inTransaction && !mainTotals.records.isEmpty()) {
            dropTrailingSubtotal(mainTotals.records);
            Record rec = null;
            int i;
            for (i = mainTotals.records.size() - 1; i >= 0; i--) {
                rec = mainTotals.records.get(i);
                byte kind = rec.kind;
                if (kind != 6 && kind != 5 && kind != 4 && kind != 3) {
                    if (kind == 1 && rec.itemId == itemId && rec.item.wideCode == price) break;
                } else {
                    // an item with an adjustment can only be found up to a subtotal
                    if (--i < 0) break;
                    rec = mainTotals.records.get(i);
                    if (rec.kind == 7) break;
                }
            }
            if (i < 0) return false;
            if (rec.quantity < quantity) return false;
            long left = rec.quantity = rec.quantity - quantity;
            if (left > 0) {
                if (i != mainTotals.records.size() - 1) {
                    mainTotals.records.remove(i);
                    mainTotals.records.add(rec);
                }
            } else {
                mainTotals.records.remove(i);
            }
            if (replaying) return true;
            if (!validate()) {
                if (rec.quantity <= 0) mainTotals.records.add(rec);
                rec.quantity += quantity;
                validate();
                return false;
            }
            Record entry = new Record();
            entry.kind = 2;
            entry.itemId = itemId;
            entry.quantity = quantity;
            entry.unitPrice = rec.unitPrice;
            writeRecord(entry);
            journal.add(entry);
            if (mainTotals.records.size() == 1) return abortSession();
            return true;
        }
        return false;
    }
    /**
     * Adds quantity of item to the open document. When the item has a stored price and the
     * pendingSync mode-1 case does not apply, the GoodsItem already on the document is reused and
     * lines match by id alone; otherwise they must also match the item's price. A matched line
     * moves to the end, and a new line is created when none matches. A validation failure undoes
     * the change. On success a kind-1 entry is logged, and a line brought to zero is removed.
     */
    final boolean addItem(GoodsList.GoodsItem item, long quantity) {
        GoodsList.GoodsItem target = item;
        if (!busy && inTransaction && !mainTotals.records.isEmpty()) {
            dropTrailingSubtotal(mainTotals.records);
            GoodsList.GoodsItem current = AppState.profileStore.findById(item.id);
            boolean byPrice = current == null || current.wideCode <= 0L || AppState.pendingSync && mode == 1;
            if (!byPrice) {
                // reuse the item instance already on the receipt
                for (Record line : mainTotals.records) {
                    if (line.kind == 1 && line.itemId == item.id) {
                        target = line.item;
                        break;
                    }
                }
            }
            Record rec = null;
            boolean found = false;
            int i;
            for (i = mainTotals.records.size() - 1; i >= 0; i--) {
                rec = mainTotals.records.get(i);
                byte kind = rec.kind;
                if (kind != 6 && kind != 5 && kind != 4 && kind != 3) {
                    if (kind == 1 && rec.itemId == target.id && (!byPrice || rec.item.wideCode == item.wideCode)) {
                        rec.quantity += quantity;
                        found = true;
                        break;
                    }
                } else {
                    if (--i < 0) break;
                    rec = mainTotals.records.get(i);
                    if (rec.kind == 7) break;
                }
            }
            if (found && i != mainTotals.records.size() - 1) {
                mainTotals.records.remove(i);
                mainTotals.records.add(rec);
            }
            if (!found) {
                rec = new Record();
                rec.kind = 1;
                rec.quantity = quantity;
                rec.itemId = target.id;
                rec.item = target;
                rec.text = target.name;
                mainTotals.records.add(rec);
            }
            if (replaying) return true;
            if (!validate()) {
                if (!found) {
                    mainTotals.records.remove(mainTotals.records.size() - 1);
                } else {
                    rec.quantity -= quantity;
                }
                if (mainTotals.records.size() == 1) abortSession();
                else validate();
                return false;
            }
            Record entry = new Record();
            entry.kind = 1;
            entry.itemId = target.id;
            entry.item = target;
            entry.quantity = quantity;
            // unitPrice was set by validate, so the log keeps the price worked out for the line,
            // tiers included.
            entry.unitPrice = rec.unitPrice;
            writeRecord(entry);
            journal.add(entry);
            if (rec.quantity == 0L) {
                mainTotals.records.remove(rec);
                if (mainTotals.records.size() == 1) return abortSession();
            }
            return true;
        }
        return false;
    }
    /**
     * Hands a cash movement to FiscalManager, passing whether side is 0. The second callback logs
     * it as kind 35 for a positive amount, or as kind 36 with the absolute value for a negative
     * one. Zero does nothing.
     */
    final void recordCashMovement(final int amount, final byte side) {
        if (amount == 0) return;
        try {
            FiscalManager.scheduleWithCallbacks(amount, side == 0, new Runnable() {
                @Override
                public void run() {
                    AppState2.flushDocument();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    try {
                        Record rec = new Record();
                        int value = amount;
                        if (value > 0) {
                            rec.kind = 35;
                        } else {
                            value = -value;
                            rec.kind = 36;
                        }
                        rec.amount = value;
                        rec.side = side;
                        rec.timestamp = System.currentTimeMillis();
                        TransactionLog.this.writeRecord(rec);
                    } catch (Exception exc) {
                        MessageDialog.showError(exc);
                    }
                }
            });
        } catch (Exception exc) {
            MessageDialog.showError(exc);
        }
    }
    /**
     * Sets the card for the open document, replacing any earlier kind-16 record, and keeps it as
     * openRecord. On a failed validation, a document holding only its opener is aborted; otherwise
     * the journal is replayed to restore the previous state.
     */
    final boolean setCard(long number, byte tier, long amount) {
        if (!busy && inTransaction && !mainTotals.records.isEmpty()) {
            dropTrailingSubtotal(mainTotals.records);
            for (Record line : mainTotals.records) {
                if (line.kind == 16) {
                    mainTotals.records.remove(line);
                    break;
                }
            }
            Record rec = new Record();
            rec.kind = 16;
            rec.cents = number;
            rec.tier = tier;
            rec.amount = amount;
            mainTotals.records.add(rec);
            openRecord = rec;
            if (replaying) return true;
            if (!validate()) {
                if (mainTotals.records.size() == 1) abortSession();
                else reload();
                return false;
            }
            writeRecord(rec);
            journal.add(rec);
            return true;
        }
        return false;
    }
    /**
     * Adds a percentage deduction in hundredths, allowed only right after an item or subtotal;
     * partitionRecords applies it to that entry.
     */
    final boolean addDeduction(short percent) {
        if (!busy && inTransaction && !mainTotals.records.isEmpty()) {
            byte last = mainTotals.records.get(mainTotals.records.size() - 1).kind;
            if (last != 1 && last != 7) return false;
            Record rec = new Record();
            rec.kind = 3;
            rec.step = percent;
            mainTotals.records.add(rec);
            if (replaying) return true;
            if (!validate()) {
                mainTotals.records.remove(mainTotals.records.size() - 1);
                validate();
                return false;
            }
            writeRecord(rec);
            journal.add(rec);
            return true;
        }
        return false;
    }
    /**
     * Adds a fixed-amount adjustment after an item or subtotal. Side 1 sets busy, which blocks
     * further edits, and a rejected entry clears busy again.
     */
    final boolean addPercent(long amount, byte side) {
        if (!busy && inTransaction && !mainTotals.records.isEmpty()) {
            byte last = mainTotals.records.get(mainTotals.records.size() - 1).kind;
            if (last != 1 && last != 7) return false;
            Record rec = new Record();
            rec.kind = 4;
            rec.amount = amount;
            rec.side = side;
            mainTotals.records.add(rec);
            if (side == 1) busy = true;
            if (replaying) return true;
            if (!validate()) {
                mainTotals.records.remove(mainTotals.records.size() - 1);
                validate();
                busy = false;
                return false;
            }
            writeRecord(rec);
            journal.add(rec);
            return true;
        }
        return false;
    }
    /**
     * Logs a kind-38 message to the file only; it never enters the document.
     */
    final void addMessage(byte side, String text) {
        Record rec = new Record();
        rec.kind = 38;
        rec.side = side;
        rec.timestamp = System.currentTimeMillis();
        rec.text = text;
        writeRecord(rec);
        observeRecord(rec);
    }
    /**
     * Logs a kind-127 value record; rotate uses side 3 for the record count.
     */
    final void writeState(byte side, int value) {
        Record rec = new Record();
        rec.kind = 127;
        rec.side = side;
        rec.rate = value;
        writeRecord(rec);
    }
    /**
     * Logs a kind-48 record with the profile index, then shows that profile's name; display errors
     * are ignored.
     */
    final void loadItem(int index) {
        Record rec = new Record();
        rec.kind = 48;
        rec.code = (short)index;
        rec.timestamp = System.currentTimeMillis();
        writeRecord(rec);
        try {
            AppState2.showTemporaryText(AppState.profileList.get(index).name);
        } catch (Exception exc) { }
    }
    /**
     * Adds a percentage surcharge after an item or subtotal; partitionRecords stores it as a
     * negative paidAmount, raising the line's net.
     */
    final boolean addSurcharge(short percent) {
        if (!busy && inTransaction && !mainTotals.records.isEmpty()) {
            byte last = mainTotals.records.get(mainTotals.records.size() - 1).kind;
            if (last != 1 && last != 7) return false;
            Record rec = new Record();
            rec.kind = 5;
            rec.step = percent;
            mainTotals.records.add(rec);
            if (replaying) return true;
            if (!validate()) {
                mainTotals.records.remove(mainTotals.records.size() - 1);
                validate();
                return false;
            }
            writeRecord(rec);
            journal.add(rec);
            return true;
        }
        return false;
    }
    /**
     * Adds a fixed amount after an item or subtotal, which partitionRecords stores as a negative
     * paidAmount. Side 1 sets busy, as in addPercent.
     */
    final boolean addDiscount(long amount, byte side) {
        if (!busy && inTransaction && !mainTotals.records.isEmpty()) {
            byte last = mainTotals.records.get(mainTotals.records.size() - 1).kind;
            if (last != 1 && last != 7) return false;
            Record rec = new Record();
            rec.kind = 6;
            rec.amount = amount;
            rec.side = side;
            mainTotals.records.add(rec);
            if (side == 1) busy = true;
            if (replaying) return true;
            if (!validate()) {
                mainTotals.records.remove(mainTotals.records.size() - 1);
                validate();
                busy = false;
                return false;
            }
            writeRecord(rec);
            journal.add(rec);
            return true;
        }
        return false;
    }
    /**
     * Closes the main journal and starts a new one. The record count is logged and logging stops.
     * Under GoodsList.saveLock, the file is renamed to a name formatted from the packed current
     * time, or deleted after saving goods in test mode. A new TransactionLog becomes
     * AppState.dataHolder. When stopped without changes, the renamed file goes to
     * Spooler.moveProcessed, and goods are saved on success.
     */
    final void rotate() {
        if (raf != null && logging) {
            writeState((byte)3, recordCount);
            stopLogging();
            synchronized (GoodsList.saveLock) {
                String name = String.format(new String(new byte[]{37, 48, 56, 88, 46, 80, 82, 84}),
                        Integer.valueOf(FileUtils.packTime(System.currentTimeMillis())));
                File file = new File(AppState.profileStore.getDirectory(), "c_prot.prt");
                if (AppState.profileStore.isTestMode()) {
                    AppState.profileStore.saveGoods();
                    file.delete();
                } else {
                    file.renameTo(new File(AppState.profileStore.getDirectory(), name));
                }
                (AppState.dataHolder = new TransactionLog()).openMain();
                if (AppState.stopped && !Flags.changed) {
                    String err = Spooler.moveProcessed(name);
                    if (err != null) {
                        MessageDialog.showMessage(err);
                    } else {
                        AppState.profileStore.saveGoods();
                    }
                }
            }
        }
    }
    /**
     * Throws when no item is found by findByCode(itemId), or when its altCode is below quantity
     * plus what the open document already holds of that item.
     */
    final void checkStock(int itemId, long quantity) throws Exception {
        if (inTransaction) {
            rebuildPending();
            for (int i = 0; i < pending.size(); i++) {
                Record rec = pending.get(i);
                if (rec.itemId == itemId) {
                    quantity += rec.quantity;
                    break;
                }
            }
        }
        GoodsList.GoodsItem item = AppState.profileStore.findByCode(itemId);
        if (item == null) {
            throw new Exception(AppState.getString2(R.string.e_insufficient_count));
        }
        if (item.altCode < quantity) {
            throw new Exception(AppState.getString2(R.string.e_insufficient_count) + " " + item.name);
        }
    }
    /**
     * Selects a slot from 0 to 99. A kind-39 record is logged when the slot changes or none has
     * been logged yet, and the slot's document is always reloaded. Other values return false.
     */
    final boolean selectSlot(int newSlot) {
        if (newSlot >= 0 && newSlot <= 99) {
            if (newSlot != slot || !sawMarker) {
                slot = newSlot;
                Record rec = new Record();
                rec.subKind = (short)newSlot;
                rec.kind = 39;
                writeRecord(rec);
            }
            reload();
            return true;
        }
        return false;
    }
    /**
     * Toggles a subtotal at the end of the document, so a second call removes it. The journal
     * toggles the same way, while the file gets a kind-7 record on each call, which readers pair
     * up as a cancel.
     */
    final boolean addSubtotal() {
        if (!busy && inTransaction && !mainTotals.records.isEmpty()) {
            Record rec = new Record();
            rec.kind = 7;
            if (mainTotals.records.get(mainTotals.records.size() - 1).kind == 7) {
                mainTotals.records.remove(mainTotals.records.size() - 1);
            } else {
                mainTotals.records.add(rec);
            }
            if (replaying) return true;
            if (!validate()) {
                if (mainTotals.records.get(mainTotals.records.size() - 1).kind == 7) {
                    mainTotals.records.remove(mainTotals.records.size() - 1);
                }
                validate();
                return false;
            }
            if (journal.get(journal.size() - 1).kind == 7) {
                journal.remove(journal.size() - 1);
            } else {
                journal.add(rec);
            }
            writeRecord(rec);
            return true;
        }
        return false;
    }
    /**
     * Rebuilds the slot journals from the index, replays the current slot and hands the document
     * to AppState2.
     */
    final void rebuild(boolean writeProtection) {
        buildIndex(writeProtection);
        reload();
        AppState2.setDocument(mainTotals);
    }
    /**
     * Returns the newest line of the open document, or null when none is open or the document ends
     * with its close.
     */
    final Record lastEntry() {
        if (inTransaction && mainTotals.records.size() != 0) {
            Record rec = mainTotals.records.get(mainTotals.records.size() - 1);
            if (rec.kind == 33) return null;
            return rec;
        }
        return null;
    }
}
