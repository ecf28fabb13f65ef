/*
 * Holds one document of goods lines in memory and moves it between the editing screens, document
 * files in the DOC folder and the shared log in AppState.dataHolder. Lines live in items as kind
 * 70 records; adjustQuantity, editEntry and the dialog listeners change them, push (itemId, delta)
 * pairs onto undoStack and recalculate amounts. saveAs and load write and read a file of a header,
 * three text messages and definition/line pairs. save posts the same lines to dataHolder between a
 * header and a kind 65 record. The static queueSaveEntry and createItem write single-item groups
 * straight to dataHolder.
 */
package com.DorteNex.cloud;

import java.io.File;
import java.util.ArrayList;

/*
 * Editor of receipt/doc.
 */
final class DocEditor {
    /**
     * Byte codes in the order of the document type names; docTypeIndex maps a code to its position
     * here.
     */
    static final byte docTypeCodes[] = {0, 1, 2};
    String fileName;
    /**
     * In-memory lines, all of kind 70; the item field is set only when a line carries its own item
     * definition, otherwise itemId refers to the stored goods list.
     */
    ArrayList<TransactionLog.Record> items = new ArrayList<>();
    /**
     * Each entry holds only an itemId and the quantity delta applied; undo pops the newest and
     * applies the opposite delta.
     */
    ArrayList<TransactionLog.Record> undoStack = new ArrayList<>();
    boolean dirty = false;
    String memo = "", reference = "", payee = "";
    /**
     * Header record of kind 64; its flags hold the document type and its timestamp the document
     * date.
     */
    TransactionLog.Record header = new TransactionLog.Record();
    /**
     * Next temporary id for items typed in by name; load treats ids from 1000000 up as not yet in
     * the goods list and raises this past every line id it reads.
     */
    private int nextId = 1000000;
    /**
     * Set only while undo replays a change, so that the replay does not push a new undo entry.
     */
    private boolean suppressRecord = false;

    /**
     * Linear search; a code not in docTypeCodes, such as 4, falls back to position 0.
     */
    static final int docTypeIndex(byte doctype) {
        for (int i = 0; i < docTypeCodes.length; i++)
            if (docTypeCodes[i] == doctype) return i;

        return 0;
    }

    DocEditor() {
        header.kind = 64;
        header.flags = 0;
        header.timestamp = System.currentTimeMillis();
    }

    /**
     * The boolean result of File.delete is ignored, so a missing file goes unreported.
     */
    static final void deleteDoc(String fileName) {
        String fn = AppState.resolveFile(AppState.tablesPath) + "/DOC/" + fileName;
        File f = new File(fn);
        f.delete();
    }

    /**
     * Appends a line priced at the item's wideCode, records it for undo and refreshes amounts.
     * Only when add is true is the item object attached, which makes save and saveAs write its
     * definition ahead of the line.
     */
    private final void addEntry(long qty, GoodsList.GoodsItem gi, boolean add) {

        dirty = true;
        TransactionLog.Record r = new TransactionLog.Record();
        r.kind = 70;
        r.quantity = qty;
        r.itemId = gi.id;
        r.unitPrice = gi.wideCode;
        if (add) r.item = gi;
        items.add(r);
        recordChange(r.itemId, r.quantity);
        recalcTotals();
    }

    /**
     * Opens the item dialog on a copy of currentItem, with altCode as quantity and wideCode as
     * price, and writes only when the dialog saves. The listener writes a group opened by kind 64
     * and closed by kind 65; between them come a kind 70 definition if any item field changed and
     * a kind 66 line if the quantity changed. Nothing is written when neither changed.
     */
    static final void queueSaveEntry(GoodsList.GoodsItem currentItem, Runnable onSuccess) {
        if (AppState.dataHolder == null) return;
        DocItemEditFragment df = new DocItemEditFragment();
        TransactionLog.Record r = new TransactionLog.Record();
        r.item = new GoodsList.GoodsItem(currentItem);
        r.quantity = currentItem.altCode;
        r.unitPrice = currentItem.wideCode;
        df.item = r;
        df.saveListener = new Runnable() {
            @Override
            public void run() {
                try {
                    // Quantity saved in the dialog minus the current altCode; 1500 against 1000
                    // gives 500.
                    long realdiff = (r.quantity - currentItem.altCode);
                    GoodsList.GoodsItem newitem = r.item;
                    // altCode is copied back before comparing so that a quantity change alone does
                    // not count as a definition change.
                    newitem.altCode = currentItem.altCode;
                    boolean diff = itemsDiffer(currentItem, newitem);
                    if (realdiff == 0 && !diff) return;
                    TransactionLog.Record entry = new TransactionLog.Record();
                    entry.kind = 64;
                    entry.text = "";
                    entry.code = (short) AppState.selectedIndex;
                    entry.timestamp = System.currentTimeMillis();
                    // flags holds the direction: 0 for a rise, 1 for a fall, 2 for no quantity
                    // change. A fall is negated, so from here realdiff is the size of the change;
                    // 800 against 1000 gives realdiff 200 with flags 1.
                    if (realdiff > 0) {
                        entry.flags = 0;
                    } else if (realdiff < 0) {
                        realdiff = -realdiff;
                        entry.flags = 1;
                    } else {
                        entry.flags = 2;
                    }
                    // The same entry object is rewritten with a new kind for each following
                    // record, so fields set for earlier records carry over.
                    AppState.dataHolder.writeEntry(entry);
                    if (diff) {
                        entry.kind = 70;
                        entry.item = newitem;
                        // The definition is stored with altCode 0; the quantity travels only in
                        // the kind 66 record.
                        entry.item.altCode = 0;
                        // The id returned by putItem replaces currentItem.id so the line below
                        // refers to the stored item.
                        currentItem.id = AppState.profileStore.putItem(entry.item);
                        AppState.dataHolder.writeEntry(entry);
                    }
                    // True for a fall as well as a rise, because a fall was negated above.
                    if (realdiff > 0) {
                        entry.kind = 66;
                        entry.itemId = currentItem.id;
                        entry.quantity = realdiff;
                        entry.unitPrice = r.unitPrice;
                        writeRecord(entry);
                    }
                    entry.kind = 65;
                    AppState.dataHolder.writeEntry(entry);
                    if (diff) AppState2.refreshTotals();
                    if (onSuccess != null) onSuccess.run();
                } catch (Exception e) {
                    AppState.logError(e);
                }
        }};

        df.show();
    }

    /**
     * Used when a code or name matches nothing: builds a temporary item with the next temporary id
     * and a price of 100, then opens the dialog on it. A name that parses as a non-negative long
     * becomes the numeric code; anything else, including "-5", becomes codeText with code 0.
     */
    private final void addNamedEntry(long delta, String name) {
        DocItemEditFragment df = new DocItemEditFragment();
        TransactionLog.Record r = new TransactionLog.Record();
        df.item = r;
        r.item = new GoodsList.GoodsItem();
        r.quantity = delta;
        r.unitPrice = 100;
        r.item.id = nextId++;
        try {
            r.item.code = Long.valueOf(name);
        } catch (NumberFormatException e) {
            r.item.code = -1;
        }
        if (r.item.code < 0) {
            r.item.code = 0;
            r.item.codeText = name;
        }
        r.item.name = name;
        df.dirty = true;
        df.saveListener = new Runnable() {
            @Override
            public void run() {
                // A positive dialog quantity is used; zero or negative falls back to the original
                // delta. The item is attached so its definition is saved with the line.
                addEntry(df.item.quantity > 0 ? df.item.quantity : delta, df.item.item, true);
                AppState2.updateDoc();
        }};
        df.show();
    }

    /**
     * Fills defaults into newItem (quantity 1000 when altCode is 0, id 1000000, enabled, a
     * localized placeholder name, group 14 on first run) and opens the dialog on a copy. On save
     * it writes the same 64/70/66/65 group as queueSaveEntry, except that the definition is always
     * written and totals are always refreshed.
     */
    static final void createItem(GoodsList.GoodsItem newItem, Runnable onSuccess) {
        if (AppState.dataHolder == null) return;
        DocItemEditFragment df = new DocItemEditFragment();
        TransactionLog.Record r = new TransactionLog.Record();
        if (newItem.altCode == 0) newItem.altCode = 1000;
        newItem.id = 1000000;
        newItem.enabled = true;
        newItem.name = AppState.getString2(R.string.empty_gl_new_name);
        if (Flags.firstRun) newItem.group = 14;
        r.item = new GoodsList.GoodsItem(newItem);
        r.quantity = newItem.altCode;
        r.unitPrice = newItem.wideCode;
        df.item = r;
        df.saveListener = new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole dialog quantity counts as the change because the item is new; a
                    // negative one is stored as its size with flags 1.
                    long realdiff = r.quantity;
                    TransactionLog.Record entry = new TransactionLog.Record();
                    entry.kind = 64;
                    entry.text = "";
                    entry.code = (short) AppState.selectedIndex;
                    entry.timestamp = System.currentTimeMillis();
                    if (realdiff > 0) {
                        entry.flags = 0;
                    } else if (realdiff < 0) {
                        realdiff = -realdiff;
                        entry.flags = 1;
                    } else {
                        entry.flags = 2;
                    }
                    AppState.dataHolder.writeEntry(entry);
                    entry.kind = 70;
                    entry.item = r.item;
                    entry.item.altCode = 0;
                    // The store's id is written back into newItem, so both the line below and the
                    // caller see it.
                    newItem.id = AppState.profileStore.putItem(r.item);
                    AppState.dataHolder.writeEntry(entry);
                    if (realdiff > 0) {
                        entry.kind = 66;
                        entry.itemId = newItem.id;
                        entry.quantity = realdiff;
                        entry.unitPrice = r.unitPrice;
                        writeRecord(entry);
                    }
                    AppState2.refreshTotals();
                    entry.kind = 65;
                    AppState.dataHolder.writeEntry(entry);
                    onSuccess.run();
                } catch (Exception e) {
                    AppState.logError(e);
                }
        }};
        df.show();
    }

    /**
     * Writes a kind 66 line, possibly split in two. A nonzero qty on the line's item is taken as
     * the id of a linked item; if that item's wideCode is below the line price, the line is
     * written at the price less that wideCode, followed by a line for the linked item at its
     * wideCode with the same quantity. Price 1500 with linked wideCode 200 gives lines at 1300 and
     * 200.
     */
    private static final void writeRecord(TransactionLog.Record r) throws Exception {
        r = new TransactionLog.Record(r);
        TransactionLog.Record surcharge = null;
        GoodsList.GoodsItem i = AppState.profileStore.findById(r.itemId);
        if (i != null && i.qty != 0) {
            i = AppState.profileStore.findById(i.qty);
            if (i != null && i.wideCode < r.unitPrice) {
                surcharge = new TransactionLog.Record();
                surcharge.kind = 66;
                surcharge.itemId = i.id;
                surcharge.quantity = r.quantity;
                surcharge.unitPrice = i.wideCode;
                r.unitPrice -= i.wideCode;
            }
        }
        AppState.dataHolder.writeEntry(r);
        if (surcharge != null) AppState.dataHolder.writeEntry(surcharge);
    }

    /**
     * Any failure, such as a position past the end of the doctypes array, yields "Unknown".
     */
    static final String docTypeName(byte docTypeIndex) {
        try {
            return AppState.appContext.getResources().getStringArray(R.array.doctypes)[docTypeIndex(docTypeIndex)];
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Returns null when DOC is missing or not a folder. Otherwise position 0 holds the localized
     * new-document label and the plain file names follow in listFiles order, so files a and b give
     * [label, a, b].
     */
    static final String[] listDocFiles() {
        ArrayList<String> list = new ArrayList<String>();
        File f = AppState.resolveFile(AppState.tablesPath + "/DOC/");
        if (!f.isDirectory() || !f.exists()) return null;
        File[] fl = f.listFiles();
        for (int i = 0; i < fl.length; i++) {
            if (!fl[i].isDirectory()) list.add(fl[i].getName());
        }
        String result[] = new String[list.size() + 1];
        result[0] = AppState.getString2(R.string.doc_new);
        if (list.size() > 0) {
            // ++j runs before the right side is read, so the first pass stores list.get(0) at
            // result[1], and the loop ends once j reaches list.size().
            for (int j = 0; j < list.size(); )
                result[++j] = list.get(j - 1);
        }
        return result;
    }

    /**
     * A null item, as on lines without their own definition, never matches.
     */
    private final boolean matchesItem(String codeOrName, GoodsList.GoodsItem i) {
        if (i == null) return false;
        if (codeOrName.equals(String.valueOf(i.id))) return true; //item ID compared
        if (codeOrName.equals(String.valueOf(i.code))) return true; //item code compared
        if (codeOrName.equals(i.codeText)) return true; //string code compared
        return false;
    }

    /**
     * An item absent from the store counts as different.
     */
    private final boolean differsFromStored(GoodsList.GoodsItem item) {
        GoodsList.GoodsItem stored = AppState.profileStore.findById(item.id);
        if (stored == null) return true;
        return itemsDiffer(item, stored);
    }

    /**
     * Compares the listed scalar fields, then the three strings with null equal to empty, then the
     * first eight entries of each slot array; both items need at least eight entries in each
     * array.
     */
    static final boolean itemsDiffer(GoodsList.GoodsItem item1, GoodsList.GoodsItem item2) {
        if ( item2.wideCode != item1.wideCode
          || item2.enabled != item1.enabled
          || item2.status != item1.status
          || item2.code != item1.code
          || item2.group != item1.group
          || item2.kind != item1.kind

          || !equalsNullSafe(item2.name, item1.name)
          || !equalsNullSafe(item2.codeText, item1.codeText)
          || !equalsNullSafe(item2.nameText, item1.nameText)

          || item2.price != item1.price
          || item2.priceExtra != item1.priceExtra
          || item2.qty != item1.qty
          || item2.qtyExtra != item1.qtyExtra
          || item2.extraS != item1.extraS
          || item2.extraT != item1.extraT) {

           return true;
        }

        for (int i = 0; i < 8; i++) {
            if (item2.slotValues[i] != item1.slotValues[i])
                return true;
            if (item2.slotIds[i] != item1.slotIds[i])
                return true;
            if (item2.slotWeights[i] != item1.slotWeights[i])
                return true;
        }
        return false;
    }

    /**
     * null and "" compare equal.
     */
    static final boolean equalsNullSafe(String str1, String str2) {
        if (str1 == null) str1 = "";
        if (str2 == null) str2 = "";
        return str1.equals(str2);
    }

    private final void recordChange(int id, long delta) {
        if (suppressRecord) return;
        TransactionLog.Record r = new TransactionLog.Record();
        r.itemId = id;
        r.quantity = delta;
        undoStack.add(r);
    }

    /**
     * Posts the document to dataHolder, not to a file: the header with payee, reference and memo
     * joined by '|'; for each line its definition, if any, and then its kind 66 record through
     * writeRecord; and finally a closing kind 65 record. Returns null on success, otherwise the
     * error text.
     */
    final String save() {
        TransactionLog.Record tempRec = new TransactionLog.Record();
        String errorMsg;
        try {
            header.text = payee + '|' + reference + '|' + memo;
            header.code = (short) AppState.selectedIndex;
            AppState.dataHolder.writeEntry(header);
            boolean changesMade = false;
            for (TransactionLog.Record r : items) {
                if (r.kind == 70) {
                    if (r.item != null) {
                        AppState.dataHolder.writeEntry(r);
                        // A nonzero id from the store replaces the line's temporary id so the kind
                        // 66 record refers to the stored item; zero keeps the old id.
                        int resolvedId = AppState.profileStore.putItem(r.item);
                        if (resolvedId != 0)
                            r.itemId = resolvedId;
                        changesMade = true;
                    }
                    // kind is switched only for the write and then restored, so the in-memory line
                    // stays kind 70 for recalcTotals and total.
                    r.kind = 66;
                    writeRecord(r);
                    r.kind = 70;
                }
            }
            tempRec.kind = 65;
            AppState.dataHolder.writeEntry(tempRec);
            if (changesMade) AppState2.refreshTotals();
            Spooler cloudClient = AppState.cloudClient;
            if (cloudClient != null) cloudClient.close();
            return null;
        } catch (Exception e) {
            errorMsg = FileUtils.errorText(e);
        }
        return errorMsg;
    }

    /**
     * Stops at the first negative price and logs that line's item id.
     */
    final boolean checkPrices() {
        for (TransactionLog.Record r : items) {
            if (r.unitPrice < 0) {
                AppState.logError(new Exception("Input price for " + r.itemId));
                return false;
            }
        }
        return true;
    }

    /**
     * Rounds price times quantity over 1000 to the nearest whole: price 250 and quantity 1500 give
     * 375000, plus 500 is 375500, and dividing by 1000 gives 375.
     */
    final void recalcTotals() {
        for (int i = 0; i < items.size(); i++) {
            TransactionLog.Record r = items.get(i);
            if (r.kind == 70) {
                long sum = r.unitPrice * r.quantity;
                sum += 500;
                sum /= 1000;
                r.amount = sum;
            }
        }
    }

    /**
     * Replays the newest undo entry in reverse, with recording suppressed inside a finally block
     * so an exception cannot leave it off. Returns true when the replay was applied or opened a
     * dialog (-1), false when refused. With no undo entries it drops the last line instead and
     * returns true even if there was none.
     */
    final boolean undo() {
        if (undoStack.size() > 0) {
            int retval;
            TransactionLog.Record r = undoStack.remove(undoStack.size() - 1);
            try {
                suppressRecord = true;
                retval = adjustQuantity(-r.quantity, String.valueOf(r.itemId));
            } finally {
                suppressRecord = false;
            }
            return retval != 0;
        }
        if (items.size() > 0) {
            dirty = true;
            items.remove(items.size() - 1);
        }
        return true;
    }

    /**
     * The second parameter is the code or name to look up. Returns 1 when
     * applied, 0 when refused, and -1 when a dialog was opened to create a new item.
     */
    final int adjustQuantity(long delta, String codeOrName) {
        // Runs for a nonzero delta, or for a zero delta when the document type flag is 2;
        // otherwise returns 0. Lookup tries the store first, then this document's attached items.
        if (delta != 0 || header.flags == 2) {
            GoodsList.GoodsItem goodsItem = AppState.profileStore.findByCodeText(codeOrName);
            //code or name not found, search among this doc items
            for (int i = 0; goodsItem == null && i < items.size(); i++)
                if (matchesItem(codeOrName, items.get(i).item))
                    goodsItem = items.get(i).item;
            //code or name still not found
            if (goodsItem == null) {
                // An unknown item cannot be reduced; otherwise the new-item dialog opens and the
                // line is added later by its listener.
                if (delta < 0) return 0;

                addNamedEntry(delta, codeOrName);
                return -1;
            } else {
                for (int i = 0; i < items.size(); i++) {
                    TransactionLog.Record r = items.get(i);
                    if (r.itemId == goodsItem.id) { //adding duplicated items?
                        // A change that would take the line below zero is refused; reaching
                        // exactly zero is allowed and drops the line.
                        if (r.quantity + delta < 0) return 0;

                        recordChange(r.itemId, delta);
                        r.quantity += delta;
                        dirty = true;
                        // The line moves to the end while still positive, so lastEntry returns the
                        // last changed line; at zero it stays removed.
                        items.remove(i);
                        if (r.quantity > 0) items.add(r);
                        recalcTotals();
                        return 1;
                    }
                }
                //goods item found in index
                if (delta < 0) return 0;

                addEntry(delta, goodsItem, false);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Sums stored amounts without recomputing them; each mutator calls recalcTotals to keep them
     * current.
     */
    final long total() {
        long sum = 0;
        for (TransactionLog.Record r : items)
            if (r.kind == 70)
                sum += r.amount;

        return sum;
    }

    /**
     * Opens the dialog on a separate record copied from the line; an out-of-range index, or a line
     * whose item is neither attached nor in the store, opens nothing. On save, the line at the
     * captured index takes the dialog's quantity and price, and the quantity change goes onto the
     * undo stack. The edited definition is attached only when the line had none and it differs
     * from the stored item.
     */
    final void editEntry(final int index) {
        if (index < 0 || index >= items.size()) return;
        final DocItemEditFragment df = new DocItemEditFragment();
        df.item = new TransactionLog.Record();
        TransactionLog.Record r = items.get(index);
        df.item.itemId = r.itemId;
        df.item.unitPrice = r.unitPrice;
        df.item.quantity = r.quantity;
        df.item.item = r.item;
        if (df.item.item == null) df.item.item = AppState.profileStore.findById(r.itemId);
        if (df.item.item == null) return;
        df.saveListener = new Runnable() {
            @Override
            public void run() {
                TransactionLog.Record i = items.get(index);
                recordChange(i.itemId, df.item.quantity - i.quantity);
                i.quantity = df.item.quantity;
                i.unitPrice = df.item.unitPrice;
                if (i.item == null && differsFromStored(df.item.item)) {
                    i.item = df.item.item;
                }
                dirty = true;
                recalcTotals();
                AppState2.updateDoc();
            }
        };
        df.show();
    } //editEntry()

    /**
     * null for an empty document.
     */
    final TransactionLog.Record lastEntry() {
        return items.size() == 0 ? null : items.get(items.size() - 1);
    }

    /**
     * Loads document, replacing current one.
     */
    final String load(String fileName) {
        String filePath;

        TransactionLog docTx = null;
        try {
            filePath = AppState.resolveFile(AppState.tablesPath) + "/DOC/" + fileName;
            // Only items and nextId are reset; header, payee, memo and reference change only when
            // the file has records for them.
            items.clear();
            nextId = 1000000;
            docTx = new TransactionLog();
            String errorMsg = docTx.readExisting(new File(filePath));
            if (errorMsg != null) return errorMsg;
            TransactionLog.Record previousRecord = null;
            GoodsList.GoodsItem previousTmpItem = null;
            // A kind 70 record is held as the definition for the next kind 66 record, and each
            // kind 66 record becomes an in-memory kind 70 line. Kind 64 replaces the header; kind
            // 38 fills payee (side 1), memo (side 0) or reference (side 2), the sides saveAs
            // writes them under.
            for (int i = 0; i < docTx.recordCount; i++) {
                TransactionLog.Record record = docTx.getRecord(i);
                byte type = record.kind;
                if (type == 66) {
                    record.kind = 70;
                    items.add(record);
                    // Keeps temporary ids for new typed items above every id already in the file.
                    if (record.itemId >= nextId) nextId = record.itemId + 1;
                    // A definition applies only to the next kind 66 record, and only when the ids
                    // match.
                    if (previousRecord != null && previousRecord.item != null
                            && record.itemId == previousRecord.item.id) {
                        // A temporary id marks a typed-in item: if the store now has one with the
                        // same positive code, or else the same codeText, the line points at it;
                        // otherwise it keeps the definition.
                        if (previousRecord.item.id >= 1000000) {
                            previousTmpItem = null;
                            //match new item from previous record_item
                            if (previousRecord.item.code > 0)
                                previousTmpItem = AppState.profileStore.findByCode(previousRecord.item.code);
                            if (previousTmpItem == null && previousRecord.item.codeText != null)
                                previousTmpItem = AppState.profileStore.findByCodeText(previousRecord.item.codeText);
                            if (previousTmpItem != null)
                                record.itemId = previousTmpItem.id;
                            else
                                record.item = previousRecord.item;
                        } else if (differsFromStored(previousRecord.item)) {
                            record.item = previousRecord.item;
                        }
                        previousRecord = null;
                        continue;
                    }
                    previousRecord = null;
                } else if (type == 70) {
                    previousRecord = record;
                } else {
                    if (type == 64)
                        header = record;
                    else if (type == 38) {
                        switch (record.side) {
                            case 1:
                                payee = record.text;
                                break;
                            case 0:
                                memo = record.text;
                                break;
                            case 2:
                                reference = record.text;
                        } //switch
                    } //else header
                } //if not record item
            } //for all records in Log
            // Amounts are recomputed and the document marked clean only after every record is
            // read; null messages become empty strings.
            docTx.closeAll();
            recalcTotals();
            this.fileName = fileName;
            dirty = false;
            if (payee == null) payee = "";
            if (reference == null) reference = "";
            if (memo == null) memo = "";
            return null;
        } catch (Exception e) {
            if (docTx != null) docTx.closeAll();
            MessageDialog.showError(e);
            return FileUtils.errorText(e);
        }
    }

    /**
     * Saves document to file, relative to tables root.
     */
    final String saveAs(String fileName) {
        TransactionLog docTx = null;
        try {
            // An empty name returns the localized error text before any file is touched.
            if (fileName.length() < 1) return AppState.getString2(R.string.e_input_name);
            File docsFile = new File(AppState.resolveFile(AppState.tablesPath) + "/DOC/");
            if (!docsFile.exists() || !docsFile.isDirectory())
                docsFile.mkdir();
            docTx = new TransactionLog();
            String errorMsg = docTx.createNewFile("/DOC/" + fileName);
            if (errorMsg != null) throw new Exception(errorMsg);
            // header.text is cleared because payee, memo and reference are written below as
            // separate kind 38 messages, which load reads back by side.
            header.text = "";
            docTx.writeEntry(header);
            docTx.addMessage((byte) 0, memo);
            docTx.addMessage((byte) 1, payee);
            docTx.addMessage((byte) 2, reference);
            // A line with a definition is written as kind 70 followed directly by its kind 66
            // record, the adjacency load needs to reattach it. Unlike save, lines are written
            // without the linked-item split of writeRecord.
            for (TransactionLog.Record r : items) {
                if (r.kind == 70) {
                    if (r.item != null) docTx.writeEntry(r);
                    r.kind = 66;
                    docTx.writeEntry(r);
                    r.kind = 70;
                }
            }
            TransactionLog.Record tempRec = new TransactionLog.Record();
            tempRec.kind = 65;
            docTx.writeEntry(tempRec);
            docTx.closeAll();
            return null;
        } catch (Exception e) {
            if (docTx != null) docTx.closeAll();
            return FileUtils.errorText(e);
        }
    }

}
