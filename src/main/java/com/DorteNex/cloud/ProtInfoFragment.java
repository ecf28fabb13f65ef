/*
 * Builds a screen that summarizes one transaction log. It wires header buttons for going back and
 * for help, plus three buttons that open the protocol, the grouped receipts and the sales list for
 * the same log. The table is filled from logData.summary(). When selection is enabled, each side
 * of statsFor that has any receipt adds a shaded heading row and its own block. addStatsRows turns
 * one Stats into label and value rows through addRow, and the screen only reads the log given to
 * its constructor.
 */
package com.DorteNex.cloud;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

final
class ProtInfoFragment extends Application.Screen {

	/**
	 * An exception stops building at that point and is shown as an error. The view inflated so far
	 * is still returned, so a partly filled screen can appear, and the result is null only when
	 * inflation itself fails.
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = null;
        try {
            v = inflater.inflate(R.layout.prot_info, container, false);

			v.findViewById(R.id.header_btn_go).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					// Pops this screen, returning to whatever was shown before it.
					removeFromStack();
				}
			});

			v.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					try {
						// Reads the header text from getView2() at click time, so this works only
						// while the view is attached.
						new HelpDialogFragment(((TextView) getView2().findViewById(R.id.header_txt)).getText());
					} catch (Exception e) {
						MessageDialog.showError(e);
					}
				}
			});

			v.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					try {
                        // Opens the protocol-info help page titled with the header text as it is
                        // at click time.
                        new HelpDialogFragment(HelpDialogFragment.HelpPage.PROTOCOL_INFO, ((TextView) getView2().findViewById(R.id.header_txt)).getText());
					} catch (Exception e) {
						MessageDialog.showError(e);
					}
				}
			});

            ((TextView) v.findViewById(R.id.header_txt_go)).setText(headerResId);

            Button btn = (Button) v.findViewById(R.id.prot_openprot);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    try {
                        // Errors from these three buttons are only logged, unlike the header
                        // buttons, which show them to the user.
                        new ProtocolFragment(logData, R.string.to_prot).show();
                    } catch (Exception e) {
                        AppState.logError(e);
                    }
                }
            });

            btn = (Button) v.findViewById(R.id.prot_checks);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    try {

                        // The groups are built at click time from the current log. A null result
                        // shows the no-checks message instead of opening ProtChecksFragment.
                        TransactionLog.Group[] data = logData.buildGroups();
                        if(data == null) {
                            MessageDialog.showMessage(AppState.getString2(R.string.e_nochecks));
                        } else {
                            new ProtChecksFragment(logData, data, R.string.to_prot, null).show();
                        }

                    } catch (Exception e) {
                        AppState.logError(e);
                    }
                }
            });

            btn = (Button) v.findViewById(R.id.prot_sales);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    try {
                        // The goods list is also built at each click, so it reflects the log as it
                        // is then.
                        new SalesFragment(logData, logData.buildGoodsList()).show();
                    } catch (Exception e) {
                        AppState.logError(e);
                    }
                }
            });

            TableLayout tl = (TableLayout) v.findViewById(R.id.prot_info_table);
            addStatsRows(logData.summary(), tl);

            if(FiscalManager.isSelectionEnabled()) {

                // The heading colour comes from a theme attribute and falls back to black when the
                // theme lacks it; the TypedArray is recycled right after reading.
                TypedArray a = getCurrentActivity().obtainStyledAttributes(new int[]{R.attr.color_back_checks_other});
                int color = a.getColor(0, getAppResources().getColor(R.color.black));
                a.recycle();

                // Each side is shown only if one of its four buckets has a count above zero, so an
                // empty side adds neither a heading nor rows.
                TransactionLog.Stats stats = logData.statsFor(true);

                if (stats.buckets[0].count > 0 || stats.buckets[1].count > 0 || stats.buckets[3].count > 0 || stats.buckets[2].count > 0) {

                    TableRow tr  = (TableRow) getCurrentActivity().getLayoutInflater().inflate(R.layout.prot_info_item, tl, false);

                    ((TextView) tr.findViewById(R.id.tv2)).setText(AppState.getString2(R.string.printsel_printer1));

                    // Every cell of the heading row is coloured, not just the row, so the whole
                    // row stands out from the data rows.
                    for(int ii = 0 ; ii < tr.getChildCount() ; ++ ii) {
                        tr.getChildAt(ii).setBackgroundColor(color);
                    }

                    tl.addView(tr);

                    // Each block calls addStatsRows, so the start date row is repeated under every
                    // heading.
                    addStatsRows(stats, tl);

                }

                stats = logData.statsFor(false);

                if (stats.buckets[0].count > 0 || stats.buckets[1].count > 0 || stats.buckets[3].count > 0 || stats.buckets[2].count > 0) {

                    TableRow tr  = (TableRow) getCurrentActivity().getLayoutInflater().inflate(R.layout.prot_info_item, tl, false);

                    ((TextView) tr.findViewById(R.id.tv2)).setText(AppState.getString2(R.string.printsel_printer2));

                    for(int ii = 0 ; ii < tr.getChildCount() ; ++ ii) {
                        tr.getChildAt(ii).setBackgroundColor(color);
                    }

                    tl.addView(tr);

                    addStatsRows(stats, tl);

                }

            }

		} catch (Exception e) {
			MessageDialog.showError(e);
		}

		return	v;
	}

	/**
	 * Rows follow a fixed order: start date, cash balance, then deposits and withdrawals, each
	 * amount followed by its count, then one section per bucket. Bucket 0 is always shown. Buckets
	 * 1, 3 and 2 follow in that order, each only when its count is above zero.
	 */
	private final
	void addStatsRows(TransactionLog.Stats stats, TableLayout tl) {

        String date = null;
        // When seed is 0 the date stays null, and the row is still added with its value text
        // cleared.
        if(logData.seed != 0) {
            date = FileUtils.formatDate(FileUtils.unpackTime(logData.seed));
        }

        addRow(getAppResources().getString(R.string.begin_date), date, tl);

		addRow(getAppResources().getString(R.string.safe_money), FileUtils.formatAmount(stats.cashBalance), tl);
		addRow(getAppResources().getString(R.string.money_put), FileUtils.formatAmount(stats.depositTotal), tl);
		addRow(getAppResources().getString(R.string.money_puts), "" + stats.depositCount, tl);
		addRow(getAppResources().getString(R.string.money_took), FileUtils.formatAmount(stats.withdrawalTotal), tl);
		addRow(getAppResources().getString(R.string.money_tooks), "" + stats.withdrawalCount, tl);
		// The receipt count first, then the amount of each payment kind.
		addRow(getAppResources().getString(R.string.saled_checks), "" + stats.buckets[0].count, tl);
		addRow(getAppResources().getString(R.string.cash), FileUtils.formatAmount(stats.buckets[0].cash), tl);
		// Within a section the cash and voucher rows always appear, even at zero, while card,
		// transfer and credit rows are added only when their amount is positive.
		if(stats.buckets[0].card > 0) addRow(getAppResources().getString(R.string.check), FileUtils.formatAmount(stats.buckets[0].card), tl);
		addRow(getAppResources().getString(R.string.card), FileUtils.formatAmount(stats.buckets[0].voucher), tl);
		if(stats.buckets[0].transfer > 0) addRow(getAppResources().getString(R.string.credit), FileUtils.formatAmount(stats.buckets[0].transfer), tl);
		if(stats.buckets[0].credit > 0) addRow(getAppResources().getString(R.string.other), FileUtils.formatAmount(stats.buckets[0].credit), tl);

		if(stats.buckets[1].count > 0)
		{
			addRow(getAppResources().getString(R.string.saled_refundchecks), "" + stats.buckets[1].count, tl);
			addRow(getAppResources().getString(R.string.cash), FileUtils.formatAmount(stats.buckets[1].cash), tl);
			if(stats.buckets[1].card > 0) addRow(getAppResources().getString(R.string.check), FileUtils.formatAmount(stats.buckets[1].card), tl);
			addRow(getAppResources().getString(R.string.card), FileUtils.formatAmount(stats.buckets[1].voucher), tl);
			if(stats.buckets[1].transfer > 0) addRow(getAppResources().getString(R.string.credit), FileUtils.formatAmount(stats.buckets[1].transfer), tl);
			if(stats.buckets[1].credit > 0) addRow(getAppResources().getString(R.string.other), FileUtils.formatAmount(stats.buckets[1].credit), tl);
		}

		if(stats.buckets[3].count > 0)
		{
			addRow(getAppResources().getString(R.string.buyed_checks), "" + stats.buckets[3].count, tl);
			addRow(getAppResources().getString(R.string.cash), FileUtils.formatAmount(stats.buckets[3].cash), tl);
			if(stats.buckets[3].card > 0) addRow(getAppResources().getString(R.string.check), FileUtils.formatAmount(stats.buckets[3].card), tl);
			addRow(getAppResources().getString(R.string.card), FileUtils.formatAmount(stats.buckets[3].voucher), tl);
			if(stats.buckets[3].transfer > 0) addRow(getAppResources().getString(R.string.credit), FileUtils.formatAmount(stats.buckets[3].transfer), tl);
			if(stats.buckets[3].credit > 0) addRow(getAppResources().getString(R.string.other), FileUtils.formatAmount(stats.buckets[3].credit), tl);
		}

		if(stats.buckets[2].count > 0)
		{
			addRow(getAppResources().getString(R.string.buyed_refundchecks), "" + stats.buckets[2].count, tl);
			addRow(getAppResources().getString(R.string.cash), FileUtils.formatAmount(stats.buckets[2].cash), tl);
			if(stats.buckets[2].card > 0) addRow(getAppResources().getString(R.string.check), FileUtils.formatAmount(stats.buckets[2].card), tl);
			addRow(getAppResources().getString(R.string.card), FileUtils.formatAmount(stats.buckets[2].voucher), tl);
			if(stats.buckets[2].transfer > 0) addRow(getAppResources().getString(R.string.credit), FileUtils.formatAmount(stats.buckets[2].transfer), tl);
			if(stats.buckets[2].credit > 0) addRow(getAppResources().getString(R.string.other), FileUtils.formatAmount(stats.buckets[2].credit), tl);
		}

    }

	/**
	 * Inflates with the table as layout parent but without attaching, so the row gets TableLayout
	 * parameters, then adds it once explicitly; name goes to tv1 and value to tv2.
	 */
	private final
	void addRow(String name, String value, TableLayout t) {
		
		TableRow tr  = (TableRow) getCurrentActivity().getLayoutInflater().inflate(R.layout.prot_info_item, t, false);
	
		((TextView) tr.findViewById(R.id.tv1)).setText(name); 
		((TextView) tr.findViewById(R.id.tv2)).setText(value); 

		t.addView(tr);
		
	}

	/**
	 * String resource for the header text, taken from the constructor's second argument.
	 */
	private	int headerResId;
	private TransactionLog logData;

	ProtInfoFragment(TransactionLog data, int dateResid) {
		super();
		headerResId = dateResid;
		logData = data;
	}

}
