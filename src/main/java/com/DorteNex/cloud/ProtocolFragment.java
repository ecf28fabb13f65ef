/*
 * Lists the records of a transaction log, either the whole log or one selected group of it, on a
 * screen with a header for closing the screen and opening help. When the selected group is a sale
 * check, it also offers a button that replays the group's records into the live transaction to
 * build a refund. The constructor stores the log, the optional group and the header text.
 * onViewCreated wires the header, decides the list order, installs ProtocolAdapter and shows the
 * refund button when the group qualifies. The adapter reads the fields protocol, selection and
 * reversed to map list positions to records, and picks a label and a detail string for each record
 * kind.
 */
package com.DorteNex.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A screen on the Application.Screen stack; removeFromStack in the go button handler is how it
 * closes.
 */
final class ProtocolFragment extends Application.Screen {
    /**
     * The log whose records are listed. The adapter reads it directly, and onViewCreated compares
     * it by identity with AppState.dataHolder.
     */
    private TransactionLog protocol = null;
    /**
     * Set only in onViewCreated, and only for the live log. It makes getItem count from the end:
     * with recordCount 5, position 0 maps to record 4 and position 4 maps to record 0.
     */
    private boolean reversed = false;
    /**
     * When non-null, the list shows only the group's records, in the order of its indices array,
     * and the refund button may appear. When null, the whole log is listed.
     */
    private TransactionLog.Group selection = null;
    /**
     * String resource id placed in header_txt_go. The help buttons read the header_txt view
     * instead, not this value.
     */
    private int headerTextRes = 0;

    /**
     * With no group, the list covers the whole log and the refund button never appears.
     */
    ProtocolFragment(final TransactionLog prot, final int textRes) {
        headerTextRes = textRes;
        protocol = prot;
    }

    /**
     * With a group, the adapter shows only the records whose log indices are in g.indices, and
     * ignores reversed.
     */
    ProtocolFragment(final TransactionLog prot, final TransactionLog.Group g, final int textRes) {
        headerTextRes = textRes;
        protocol = prot;
        selection = g;
    }

    /**
     * Inflates prot_data with attachToRoot false. The container only supplies layout parameters,
     * and the screen framework attaches the view.
     */
    @Override
    public final View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.prot_data, container, false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Turned true only when the refund button is enabled. It decides whether the protbuttons
        // container becomes visible at the end.
        boolean showButtons = false;

        view.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The go button closes this screen.
                removeFromStack();
            }
        });
        // Tapping the logo opens a help dialog titled with the current header_txt text. It reads
        // that text through getView2() at tap time, and any failure is shown as an error dialog.
        view.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    new HelpDialogFragment(((TextView) getView2().findViewById(R.id.header_txt)).getText());
                } catch (final Exception e) {
                    MessageDialog.showError(e);
                }
            }
        });
        // Same as the logo handler, but it opens the PROTOCOL_DATA help page.
        view.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    new HelpDialogFragment(HelpDialogFragment.HelpPage.PROTOCOL_DATA, ((TextView) getView2().findViewById(R.id.header_txt)).getText());
                } catch (final Exception e) {
                    MessageDialog.showError(e);
                }
            }
        });

        ((TextView) view.findViewById(R.id.header_txt_go)).setText(headerTextRes);

        // the live protocol is shown newest first
        if (protocol != null && protocol == AppState.dataHolder) {
            // This is an identity check, so only the exact object held in AppState.dataHolder is
            // listed newest first. The order only matters when selection is null, because getItem
            // returns a group's records through its indices before it looks at reversed.
            reversed = true;
        }
        ((ListView) view.findViewById(R.id.protlist)).setAdapter(new ProtocolAdapter());

        // The group needs more than two records, so a group with count 2 shows no button. The
        // first record must be a begin check (kind 32) with mode 0; getView labels mode 1 as a
        // refund.
        if (selection != null && selection.count > 2) {
            TransactionLog.Record rec = protocol.getRecord(selection.indices[0]);
            // a selected sale check (begin check record, not a refund) can be turned into a refund
            if (rec.kind == 32 && rec.mode == 0) {
                // The button starts hidden and is revealed only here, together with its handler.
                View btn = view.findViewById(R.id.prot_dorefund);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            // Re-checks selection at tap time because the handler reads the field,
                            // not the value captured when the button was set up.
                            if (selection == null || selection.count <= 2)
                                return;

                            // Refuses to replay while the live holder is already in a transaction.
                            // The message comes from e_closeallchecks and is shown by the catch
                            // below.
                            if (AppState.dataHolder.inTransaction)
                                throw new Exception(AppState.getString2(R.string.e_closeallchecks));

                            // The first pass only validates: each item-added record (kind 1) must
                            // still resolve through findById. A missing item therefore aborts
                            // before any record changes AppState.dataHolder, rather than halfway
                            // through the replay.
                            for (int i = 0; i < selection.count; i++) {
                                final TransactionLog.Record rec = protocol.getRecord(selection.indices[i]);
                                if (rec.kind == 1) {
                                    GoodsList.GoodsItem item = AppState.profileStore.findById(rec.itemId);
                                    if (item == null)
                                        throw new Exception(AppState.getString2(R.string.good_not_found) + " " + rec.itemId);
                                }
                            }

                            // The second pass replays the group in stored order, one dataHolder
                            // call per record kind. Kinds without a case, such as end check (33)
                            // or sold item (34), are skipped.
                            for (int i = 0; i < selection.count; i++) {
                                final TransactionLog.Record rec = protocol.getRecord(selection.indices[i]);
                                // replay stops at the first payment record
                                if (rec.kind == 10 || rec.kind == 11 || rec.kind == 12 || rec.kind == 13 || rec.kind == 14)
                                    break;
                                switch (rec.kind) {
                                    case 8: // cancel last
                                        // undoLast acts on whatever the replay added most
                                        // recently, so it depends on the records arriving in their
                                        // logged order.
                                        AppState.dataHolder.undoLast();
                                        break;

                                    case 1: // item added
                                        // The item is looked up again even though the first pass
                                        // found it; the lookup result is what gets passed to
                                        // addItem.
                                        GoodsList.GoodsItem item = AppState.profileStore.findById(rec.itemId);
                                        if (item == null)
                                            throw new Exception(AppState.getString2(R.string.good_not_found) + " " + rec.itemId);
                                        // Before the item is added with the logged quantity, the
                                        // logged unitPrice is written into the item's wideCode
                                        // field.
                                        item.wideCode = rec.unitPrice;
                                        AppState.dataHolder.addItem(item, rec.quantity);
                                        break;

                                    case 7: // subtotal
                                        AppState.dataHolder.addSubtotal();
                                        break;

                                    case 4: // discount sum
                                        // The sum-type records (kinds 4 and 6) pass their stored
                                        // amount and side. The percent-type records (kinds 3 and
                                        // 5) pass only their step value.
                                        AppState.dataHolder.addPercent(rec.amount, rec.side);
                                        break;

                                    case 3: // discount percent
                                        AppState.dataHolder.addDeduction(rec.step);
                                        break;

                                    case 6: // markup sum
                                        AppState.dataHolder.addDiscount(rec.amount, rec.side);
                                        break;

                                    case 5: // markup percent
                                        AppState.dataHolder.addSurcharge(rec.step);
                                        break;

                                    case 2: // item removed
                                        // An item-removed record replays with its item id,
                                        // quantity and unit price, not with a goods object, so the
                                        // first pass does not check it.
                                        AppState.dataHolder.returnItem(rec.itemId, rec.quantity, rec.unitPrice);
                                        break;

                                    case 32: // begin check
                                        // The group's first record is kind 32, so this
                                        // setMarker(0L, 1) call is the first change made to the
                                        // live holder, before any item or adjustment is replayed.
                                        AppState.dataHolder.setMarker(0L, 1);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            // Reached only when both passes finish without throwing. Any exception
                            // skips it and goes to showError instead.
                            MessageDialog.showMessage(AppState.getString2(R.string.idq_refundCreated));
                        } catch (final Exception e) {
                            MessageDialog.showError(e);
                        }
                        // Runs after success and after failure alike, so whatever part of the
                        // replay already reached dataHolder is still flushed, and the status text
                        // is cleared. Exceptions here are swallowed.
                        try {
                            AppState2.flushDocument();
                            AppState2.setStatusText("");
                        } catch (final Exception ignored) {
                        }
                    }
                });
                // Marks that protbuttons has a visible child.
                showButtons = true;
            }
        }
        // The container stays hidden when no button inside it was enabled.
        if (showButtons)
            view.findViewById(R.id.protbuttons).setVisibility(View.VISIBLE);
        // The base class is called last, after every listener and the adapter are in place.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * An inner class, so it reads the fragment's current protocol, selection and reversed on every
     * call rather than copies of them.
     */
    private final class ProtocolAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            // With a group, the row count is selection.count, not the length of its indices array.
            // Without a group, it is the log's recordCount.
            return (selection != null ? selection.count : protocol.recordCount);
        }

        @Override
        public final long getItemId(final int position) {
            // The row position doubles as the row id, so ids are not stable across a change of
            // order or of the group.
            return position;
        }

        @Override
        public final TransactionLog.Record getItem(final int position) {
            if (selection != null) {
                // Position p shows the log record at selection.indices[p]. For example, indices
                // {7, 8, 12} show records 7, 8 and 12 as rows 0 to 2.
                TransactionLog.Record result = protocol.getRecord(selection.indices[position]);
                switch (result.kind) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    // Only the payment kinds 10 to 14 and the sold item kind 34 are adjusted. A
                    // sideOverride of 0 keeps each record's own side. Any other value sets side to
                    // sideOverride − 1: an override of 3 gives side 2, which getView shows as "#3"
                    // when FiscalManager.isSelectionEnabled() is true.
                    case 34:
                        // payments and sold items take the account of the selected group
                        if (selection.sideOverride != 0)
                            result.side = (byte) (selection.sideOverride - 1);
                        break;
                }
                return result;
            }
            if (reversed)
                return protocol.getRecord(protocol.recordCount - position - 1);
            return protocol.getRecord(position);
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            try {
                // A recycled row view is reused as is, and both text views are overwritten for
                // every kind.
                if (convertView == null)
                    convertView = getCurrentActivity().getLayoutInflater().inflate(R.layout.prot_data_item, parent, false);

                final TransactionLog.Record rec = getItem(position);
                // The kind picks the label in prot_item_tv1 and builds the detail in
                // prot_item_tv2. Kinds without a case show the i_unknown label and the raw kind
                // number.
                switch (rec.kind) {
                    case 32: // begin check
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_begincheck));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(((rec.mode == 1) ? getString3(R.string.i_refund) + " " : "") + FileUtils.formatDateTime(rec.timestamp));
                        break;

                    case 33: // end check
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_endcheck));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(rec.dateKey + " " + FileUtils.formatDateTime(rec.timestamp));
                        break;

                    case 8: // cancel last
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_cancel));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(getString3(R.string.i_cancel_last));
                        break;

                    case 9: // cancel all
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_cancel));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(getString3(R.string.i_cancel_all));
                        break;

                    case 52: // interchange
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_interchange));

                        // Maps the interchange side code to a label. A side without a case leaves
                        // typeName null.
                        String typeName = null;
                        switch (rec.side) {
                            case 15:
                                typeName = getString3(R.string.i_begin);
                                break;
                            case 16:
                                typeName = getString3(R.string.i_end);
                                break;
                            case 0:
                                typeName = getString3(R.string.i_sum);
                                break;
                            case 1:
                                typeName = getString3(R.string.discount);
                                break;
                            case 2:
                                typeName = getString3(R.string.i_vitorg);
                                break;
                            case 3:
                                typeName = getString3(R.string.i_refunds);
                                break;
                            case 4:
                                typeName = getString3(R.string.pd_cash);
                                break;
                            case 5:
                                typeName = getString3(R.string.pd_check);
                                break;
                            case 6:
                                typeName = getString3(R.string.pd_card);
                                break;
                            case 7:
                                typeName = getString3(R.string.pd_credit);
                                break;
                            case 8:
                                typeName = getString3(R.string.pd_other);
                                break;
                            case 9:
                                typeName = getString3(R.string.i_cashin);
                                break;
                            case 10:
                                typeName = getString3(R.string.i_cashout);
                                break;
                            case 11:
                                typeName = getString3(R.string.i_safe);
                                break;
                            case 12:
                                typeName = getString3(R.string.i_salechecks);
                                break;
                            case 13:
                                typeName = getString3(R.string.i_refundchecks);
                                break;
                            case 14:
                                typeName = getString3(R.string.i_cancelchecks);
                                break;
                        }

                        String v = null;
                        // Chooses the value shown after the label. Sides 12 to 14 append rate,
                        // sides 15 and 16 append the formatted timestamp, and every other side
                        // appends the formatted amount.
                        switch (rec.side) {
                            case 12:
                            case 13:
                            case 14:
                                v = typeName + " " + rec.rate;
                                break;

                            case 15:
                            case 16:
                                v = typeName + " " + FileUtils.formatDateTime(rec.timestamp);
                                break;

                            default:
                                v = typeName + " " + FileUtils.formatAmount(rec.amount);
                                break;
                        }
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 35: // money in
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_moneyin));
                        // Assigns the v declared in the interchange case. The whole switch shares
                        // one scope, so later cases reuse that variable and set it fresh before
                        // reading it.
                        v = FileUtils.formatAmount(rec.amount) + " " + FileUtils.formatDateTime(rec.timestamp);
                        // The one-based number side + 1 is appended only when
                        // FiscalManager.isSelectionEnabled() is true; side 0 shows as "#1".
                        if (FiscalManager.isSelectionEnabled())
                            v += " #" + (rec.side + 1);
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 36: // money out
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_moneyout));
                        v = FileUtils.formatAmount(rec.amount) + " " + FileUtils.formatDateTime(rec.timestamp);
                        if (FiscalManager.isSelectionEnabled())
                            v += " #" + (rec.side + 1);
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 4: // discount sum or rounding
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3((rec.side == 1) ? R.string.pd_discountrounding : R.string.disc_sum));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(FileUtils.formatAmount(rec.amount));
                        break;

                    case 3: // discount percent
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.disc_perc));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(FileUtils.formatPercent(rec.step) + "%");
                        break;

                    case 10: // cash payment
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_paycash));
                        v = FileUtils.formatAmount(rec.amount);
                        if (FiscalManager.isSelectionEnabled())
                            v += " #" + (rec.side + 1);
                        // Only a positive rounding value is shown, labelled as change after the
                        // amount.
                        if (rec.rounding > 0)
                            v += " " + getString3(R.string.change) + ": " + FileUtils.formatAmount(rec.rounding);
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 11: // check payment
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_paycheck));
                        v = FileUtils.formatAmount(rec.amount);
                        // A non-zero rate is shown in square brackets, and non-empty text in angle
                        // brackets, in that order.
                        if (rec.rate != 0)
                            v += " [" + rec.rate + "]";
                        if (rec.text != null && !rec.text.isEmpty())
                            v += " <" + rec.text + ">";
                        if (FiscalManager.isSelectionEnabled())
                            v += " #" + (rec.side + 1);
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 12: // card payment
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_paycard));
                        v = FileUtils.formatAmount(rec.amount);
                        if (rec.rate != 0)
                            v += " [" + rec.rate + "]";
                        if (rec.text != null && !rec.text.isEmpty())
                            v += " <" + rec.text + ">";
                        if (FiscalManager.isSelectionEnabled())
                            v += " #" + (rec.side + 1);
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 13: // credit payment
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_paycredit));
                        v = FileUtils.formatAmount(rec.amount);
                        if (rec.rate != 0)
                            v += " [" + rec.rate + "]";
                        if (rec.text != null && !rec.text.isEmpty())
                            v += " <" + rec.text + ">";
                        if (FiscalManager.isSelectionEnabled())
                            v += " #" + (rec.side + 1);
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 14: // other payment
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_payother));
                        v = FileUtils.formatAmount(rec.amount);
                        // For other payments the text comes before the rate, the reverse of the
                        // check, card and credit cases.
                        if (rec.text != null && !rec.text.isEmpty())
                            v += " <" + rec.text + ">";
                        if (rec.rate != 0)
                            v += " [" + rec.rate + "]";
                        if (FiscalManager.isSelectionEnabled())
                            v += " #" + (rec.side + 1);
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 16: // discount card payment
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_paydisc));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(rec.cents + " " + (rec.tier + 1));
                        break;

                    case 34: // sold item
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_saledart));
                        // The detail starts with the item id, followed by quantity, unit price and
                        // total as formatted by formatQuantityPriceTotal.
                        v = "" + rec.itemId + " " + FileUtils.formatQuantityPriceTotal(rec.quantity, rec.unitPrice, rec.amount);
                        // The i_discount label and paidAmount are appended only when paidAmount is
                        // positive.
                        if (rec.paidAmount > 0)
                            v += getString3(R.string.i_discount) + " " + FileUtils.formatAmount(rec.paidAmount);
                        if (FiscalManager.isSelectionEnabled())
                            v += " #" + (rec.side + 1);
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 1: // item added
                    {
                        // The braces give this case its own scope, so the item-removed case can
                        // declare goods and goodsName again. An item no longer in the profile
                        // store is named with s_artnotinlist.
                        GoodsList.GoodsItem goods = AppState.profileStore.findById(rec.itemId);
                        String goodsName = goods == null ? getString3(R.string.s_artnotinlist) : goods.name;
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_artplus));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText("[" + rec.itemId + "]\"" + goodsName + "\" " + FileUtils.formatQuantityPrice(rec.quantity, rec.unitPrice));
                        break;
                    }

                    case 2: // item removed
                    {
                        GoodsList.GoodsItem goods = AppState.profileStore.findById(rec.itemId);
                        String goodsName = goods == null ? getString3(R.string.s_artnotinlist) : goods.name;
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_artminus));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText("[" + rec.itemId + "]\"" + goodsName + "\" " + FileUtils.formatQuantityPrice(rec.quantity, rec.unitPrice));
                        break;
                    }

                    case 70: // item edited
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_editart));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText("[" + rec.itemId + "] " + rec.text);
                        break;

                    case 38: // system info
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_systeminfo));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText("[" + rec.side + "] " + FileUtils.formatDateTime(rec.timestamp) + " " + rec.text.replace('\t', ' '));
                        break;

                    case 37: // communication
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_comm));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText("[" + rec.side + "] " + FileUtils.formatDateTime(rec.timestamp) + " " + rec.text.replace('\t', ' '));
                        break;

                    case 127: // system call
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_systemcall));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText("[" + rec.side + "] " + rec.rate);
                        break;

                    case 64: // document begin
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_docbegin));
                        v = "";
                        // flags indexes the doctypes array. A value outside 0 to length − 1 is
                        // shown as the raw number, so a negative flag or one past the array end
                        // cannot throw.
                        final String[] dtNames = getAppResources().getStringArray(R.array.doctypes);
                        if (rec.flags >= 0 && rec.flags < dtNames.length)
                            v += dtNames[rec.flags];
                        else
                            v += "" + rec.flags;
                        v += " " + FileUtils.formatDateTime(rec.timestamp);
                        // The text is appended only when present.
                        if (rec.text != null)
                            v += " " + rec.text;
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(v);
                        break;

                    case 65: // document end
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_docend));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText("");
                        break;

                    case 50: // work begin
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_workbegin));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(FileUtils.formatDateTime(rec.timestamp));
                        break;

                    case 51: // work end
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_workend));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(FileUtils.formatDateTime(rec.timestamp));
                        break;

                    case 48: // cashier in
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_cashierin));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(getString3(R.string.i_cashierid) + " " + rec.code + " " + FileUtils.formatDateTime(rec.timestamp));
                        break;

                    case 49: // cashier out
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_cashierout));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(FileUtils.formatDateTime(rec.timestamp));
                        break;

                    case 66: // item movement
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_artmove));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText("[" + rec.itemId + "] " + FileUtils.formatQuantity(rec.quantity) + " " + FileUtils.formatAmount(rec.unitPrice));
                        break;

                    case 39: // check chosen
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_checkchoose));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(getString3(R.string.i_checkid) + " " + (rec.subKind + 1));
                        break;

                    case 7: // subtotal
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.p_ps));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(getString3(R.string.i_prom));
                        break;

                    case 6: // markup sum or rounding
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3((rec.side == 1) ? R.string.pd_markuprounding : R.string.markup_sum));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(FileUtils.formatAmount(rec.amount));
                        break;

                    case 5: // markup percent
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.markup_perc));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(FileUtils.formatPercent(rec.step) + "%");
                        break;

                    default:
                        ((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(getString3(R.string.i_unknown));
                        ((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText("" + rec.kind);
                        break;
                }
                return convertView;
            } catch (final Exception e) {
                AppState.logError(e);
            }
            return convertView;
        }
    }
}
