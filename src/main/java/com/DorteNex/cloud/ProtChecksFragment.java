/*
 * Screen that lists the checks (groups of entries) of one transaction log and lets the user open
 * any of them. The constructor stores the log, its groups, a title resource and an optional goods
 * item. onViewCreated fills the goods header, or hides it when there is no item, and wires the
 * back and help buttons. It then binds CheckItemAdapter, which draws each group as a row with its
 * start time, a title or end time, and a total. Tapping a row opens a ProtocolFragment for the
 * group at that position. Errors while building the screen or rows are logged, and the screen is
 * still shown.
 */
package com.DorteNex.cloud;

import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.DorteNex.cloud.Application.Screen;
import com.DorteNex.cloud.GoodsList.GoodsItem;
import com.DorteNex.cloud.HelpDialogFragment.HelpPage;

import java.util.GregorianCalendar;

final class ProtChecksFragment extends Screen {

	private int titleRes;
	private TransactionLog protocol;
	private TransactionLog.Group[] entries;
	private GoodsItem selected;

	/** Displays a fragment containing a list of checks issued in given protocol. */
	ProtChecksFragment(TransactionLog protocol, TransactionLog.Group[] entries, int titleRes, GoodsItem selected) {
		this.titleRes = titleRes;
		this.protocol = protocol;
		this.entries = entries;
		this.selected = selected;
	}

	@Override
	public final View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
		return inflater.inflate(R.layout.prot_checks, container, false);
	}

	@Override
	public final void onViewCreated(final View v, final Bundle savedState) {
		try {
			// 8 is View.GONE, so the goods block takes no space when no item was passed.
			if (selected == null)
				v.findViewById(R.id.ll_goodsinfo).setVisibility(8);
			else {
				((TextView)v.findViewById(R.id.pdvName)).setText(selected.name+"");
				((TextView)v.findViewById(R.id.pdvLocalCode)).setText(selected.id+"");
			}
			
			((TextView)v.findViewById(R.id.header_txt_go)).setText(titleRes);

			v.findViewById(R.id.header_btn_go).setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					removeFromStack();
				}
			});

			v.findViewById(R.id.header_logo).setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					try {
						new HelpDialogFragment(((TextView)getView2().findViewById(R.id.header_txt)).getText());
					} catch (Exception e) {
						MessageDialog.showError(e);
					}
				}
			});
			
			v.findViewById(R.id.header_btn).setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					try {
						new HelpDialogFragment(HelpPage.PROTOCOL_CHECKS, ((TextView)getView2().findViewById(R.id.header_txt)).getText());
					} catch (Exception e) {
						MessageDialog.showError(e);
					}
				}
			});

			ListView lv = (ListView) v.findViewById(R.id.protlist);
			lv.setAdapter(new CheckItemAdapter());

			lv.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					try {
						// The list position indexes entries directly, the same way getItem does,
						// so rows and opened groups stay matched.
						new ProtocolFragment(protocol, entries[position], R.string.btn_checks).show();
					} catch (Exception e) {
						AppState.logError(e);
					}
				}
			});
		} catch (Exception e) {
			AppState.logError(e);
		}
		super.onViewCreated(v, savedState);
	}

	/** Adapter for protocol entries. Each entry contains a timestamp, a label and a number. */
	private final class CheckItemAdapter extends BaseAdapter {

		/**
		 * Fixed sample moment used only to measure how wide a formatted date-time string is; the
		 * row's own time is never taken from it.
		 */
		long baseTime = new GregorianCalendar(2016, 12, 26, 22, 33, 44).getTimeInMillis();

		CheckItemAdapter() {}

		@Override
		public final TransactionLog.Group getItem(int position) {
			return entries[position];
		}

		@Override
		public final int getCount() {
			return entries.length;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			TransactionLog.Group entry;
			try {
				if (convertView == null) {
					convertView = getCurrentActivity().getLayoutInflater().inflate(R.layout.prot_checks_item, parent, false);
				}
				entry = getItem(position);
			} catch (Exception e) {
				AppState.logError(e);
				// When inflating or fetching the entry fails, the row is returned without data,
				// and it may be null if nothing was recycled.
				return convertView;
			}
			try {
				// Every branch sets the background, because a recycled row may still carry the
				// color of a rejected or other check.
				switch(entry.mode) {
				case 0: // ordinary check - no background color
					((LinearLayout) convertView.findViewById(R.id.check_ll)).setBackground(null);
					break;
				case 1: // rejected check
					TypedArray ta = getCurrentActivity().obtainStyledAttributes(new int[] {R.attr.color_back_checks_reject});
					// The theme attribute gives the color, with black as the fallback; the
					// TypedArray is recycled right after reading it.
					int color = ta.getColor(0, getAppResources().getColor(R.color.black)); 
					ta.recycle();
					((LinearLayout) convertView.findViewById(R.id.check_ll)).setBackgroundColor(color);
					break;
				default: // other
					ta = getCurrentActivity().obtainStyledAttributes(new int[] {R.attr.color_back_checks_other});
					color = ta.getColor(0, getAppResources().getColor(R.color.black)); 
					ta.recycle();
					((LinearLayout) convertView.findViewById(R.id.check_ll)).setBackgroundColor(color);
					break;
				}
			} catch (Exception e) {
				AppState.logError(e);
				return convertView;
			}

			// isfull means the full date-time text would not fit, so both time fields switch to
			// the short timestamp format.
			boolean isfull = false;
			try {
				TextView tmp = (TextView) convertView.findViewById(R.id.prot_item_tv1);
				Rect bounds = new Rect();
				Paint pt = tmp.getPaint();
				String str = FileUtils.formatDateTime(baseTime);
				pt.getTextBounds(str, 0, str.length(), bounds);
				// The column is taken as two fifths of the screen, minus the view's padding; the
				// division is done in integers first. Example: 1080 px gives 1080/5=216, then
				// 216*2=432, and with 16 px of padding on each side 400 remains. If the sample
				// text is wider than 360 px, isfull is set.
				double width = getCurrentActivity().getResources().getDisplayMetrics().widthPixels / 5 * 2
						- (tmp.getPaddingLeft() + tmp.getPaddingRight());
				if (bounds.right - bounds.left > (int) (width * 0.9)) isfull = true;
			} catch (Exception e) {
				// text width unknown: keep the full timestamp format
			}
			
			try {
				TransactionLog.Record cl = protocol.getRecord(entry.start);
				// A missing start record shows time 0 rather than failing the row.
				long timestamp = cl==null?0:cl.timestamp;
				
				((TextView) convertView.findViewById(R.id.prot_item_tv1)).setText(
						isfull?FileUtils.formatShortTimestamp(timestamp):FileUtils.formatDateTime(timestamp));
				
				String text = entry.title;
				// With no title, an open check (end 0) shows the check_opened text. Otherwise the
				// row shows the end record's time, or keeps the start time if that record is
				// missing.
				if (text==null) {
					if (entry.end==0) {
						text = getAppResources().getString(R.string.check_opened);
					} else {
						cl = protocol.getRecord(entry.end);
						if (cl != null) timestamp = cl.timestamp;
						text = isfull?FileUtils.formatShortTimestamp(timestamp):FileUtils.formatDateTime(timestamp);
					}
				}
				((TextView) convertView.findViewById(R.id.prot_item_tv2)).setText(text);
				
				((TextView) convertView.findViewById(R.id.prot_item_tv3)).setText(FileUtils.formatAmount(entry.total));
			} catch (Exception e) {
				AppState.logError(e);
			}
			
			return convertView;
		}
	}
}
