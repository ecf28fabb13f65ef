/*
 * Screen listing protocol files in one of two modes chosen by the sent flag. When sent is true, an
 * expandable list shows subdirectories of Processed as groups, each holding its files. When sent
 * is false, a flat list shows the .PRT and .PRTs files in the tables directory, each with a date
 * decoded from its name. Picking a file in either mode calls sendProtocol, which loads it into a
 * TransactionLog and opens ProtInfoFragment, or shows the error text the loader returns. Any
 * failure while building the lists is logged, and the screen still opens.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.DorteNex.cloud.Application.Screen;
import com.DorteNex.cloud.HelpDialogFragment.HelpPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("InflateParams")
public class ProtListFragment extends Screen {

	/**
	 * Selects the list, the help page, and the title passed on to ProtInfoFragment.
	 */
	boolean sent;

	public ProtListFragment(boolean sent) {
		this.sent = sent;
	}

	@Override
	public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.prot_processed, container, false);
	}

	@Override
	public void onViewCreated(View v, final Bundle savedInstanceState) {
		
		try {
			v.findViewById(R.id.header_btn_go).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					removeFromStack();
				}
			});

			v.findViewById(R.id.header_logo).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						new HelpDialogFragment(((TextView)getView2().findViewById(R.id.header_txt)).getText());
					} catch (Exception e) {
						MessageDialog.showError(e);
					}
				}
			});
			
			if (sent) {
				v.findViewById(R.id.header_btn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							new HelpDialogFragment(HelpPage.MAIN_SERVICE_PROC, ((TextView)getView2().findViewById(R.id.header_txt)).getText());
						} catch (Exception e) {
							MessageDialog.showError(e);
						}
					}
				});
			
				ExpandableListView elv = (ExpandableListView) v.findViewById(R.id.prot_explist);
				elv.setVisibility(View.VISIBLE);
				
				ProcessedProtAdapter adapter = new ProcessedProtAdapter(getCurrentActivity().getApplicationContext());
				Display display = getCurrentActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int screenWidth = size.x;
				// Puts the expand indicator in the rightmost 100 pixels of the screen width.
				elv.setIndicatorBounds(screenWidth - 100, screenWidth);
				elv.setAdapter(adapter);
			
				elv.setOnChildClickListener(new OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
						try {
							// The group is a File, and its toString is the directory path that
							// sendProtocol uses as the parent of the child name.
							String subdir = parent.getExpandableListAdapter().getGroup(groupPosition).toString();
							String name = parent.getExpandableListAdapter().getChild(groupPosition, childPosition).toString();
							sendProtocol(subdir, name);
						} catch (Exception e) {
							AppState.logError(e);
						}
						return false;
					}
				});
			} else {
				v.findViewById(R.id.header_btn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							new HelpDialogFragment(HelpPage.MAIN_SERVICE_UNPROC, ((TextView)getView2().findViewById(R.id.header_txt)).getText());
						} catch (Exception e) {
							MessageDialog.showError(e);
						}
					}
				});
				
				((TextView)v.findViewById(R.id.header_txt)).setText(
						getCurrentActivity().getApplicationContext().getResources().getText(R.string.to_unsent_prot));
					
				ListView lv = (ListView) v.findViewById(R.id.prot_list);
				lv.setVisibility(View.VISIBLE);
				
				File root = AppState.resolveFile(AppState.tablesPath);
				// If the tables directory cannot be listed, listFiles returns null and the loop
				// throws; the outer catch logs it and the list stays without an adapter.
				File[] files = root.listFiles();
				
				ArrayList<String> unsent = new ArrayList<String>();
				for (File file : files) {
					String fileName = file.getName();
					if (fileName.endsWith(".PRT") || fileName.endsWith(".PRTs")) {
						// The first 8 characters of the name are read as a hexadecimal packed DOS
						// date and time; a shorter name or non-hex prefix throws and aborts the whole
						// list setup through the outer catch.
						int timestamp_sec = Integer.valueOf(fileName.substring(0, 8), 16);
						String timestamp = FileUtils.formatDateTime(FileUtils.unpackTime(timestamp_sec));
						// Row text is the file name, a space and the date; the click handler cuts
						// at the first space to get the name back.
						unsent.add(fileName+" "+timestamp);
					}
				}
				
				// Plain string order, which is file-name order because each row starts with the
				// name.
				Collections.sort(unsent);
		
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getCurrentActivity(), R.layout.prot_unprocessed_item, unsent);
				lv.setAdapter(adapter);
				
				lv.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						try {
							String name = ((TextView) view).getText().toString();
							// A null subdir tells sendProtocol to look in the tables directory.
							sendProtocol(null, name.substring(0,name.indexOf(" ")));
						} catch (Exception e) {
							AppState.logError(e);
						}
					}
				});
			}
		} catch (Exception e) {
			AppState.logError(e);
		}
		
		super.onViewCreated(v, savedInstanceState);
	}

	/**
	 * Loads the named protocol file and displays it; subdir is null for unsent files and a
	 * Processed subdirectory path for sent ones.
	 */
	void sendProtocol(String subdir, String name) {
		try {
			File prot;
			if (subdir==null)
				prot = new File(AppState.resolveFile(AppState.tablesPath), name);
			else
				prot = new File(subdir, name);

			TransactionLog protocol = new TransactionLog();
			String ret = protocol.readExisting(prot);
			// A non-null result is an error message for the user, and no info screen is opened.
			if (ret != null) {
				MessageDialog.showMessage(ret);
				return;
			}

			int titleRes = sent?R.string.to_sent_prot:R.string.to_unsent_prot;

			new ProtInfoFragment(protocol, titleRes).show();
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	/** Class for showing a list of sent protocol files from the Processed subdirectory. */
	public class ProcessedProtAdapter extends BaseExpandableListAdapter {

		/**
		 * Context used only to get the layout inflater for group and child rows.
		 */
		private Context context;

		/**
		 * groupFiles and childNames are parallel: childNames at index i holds the sorted file
		 * names of groupFiles at index i. Both are built once in the constructor.
		 */
		private ArrayList<File> groupFiles = new ArrayList<File>();
		private ArrayList<ArrayList<String>> childNames = new ArrayList<ArrayList<String>>();

		
		public ProcessedProtAdapter(Context context) {
			try {
				this.context = context;

				// Make a list of groups (subdirectories) inside directory Processed.
				File root = AppState.resolveFile(AppState.tablesPath+"/Processed");
				// If Processed cannot be listed, dirs is null and the loop throws; the catch logs
				// it and both lists stay empty, so no groups are shown.
				File[] dirs = root.listFiles();
				for (File file : dirs) 
					if (file.isDirectory()) groupFiles.add(file);

				// File ordering compares path names, so groups appear in name order.
				Collections.sort(groupFiles);  // subdirectories in ascending order

				// Make lists of names for each group.
				for (int i=0; i<groupFiles.size(); i++) {
					File[] files = (groupFiles.get(i)).listFiles();
					ArrayList<String> names = new ArrayList<String>();
					for (File file : files) if (file.isFile()) names.add(file.getName());
					
					Collections.sort(names);
					childNames.add(names);
				}
				
			} catch (Exception e) {
				AppState.logError(e);
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childNames.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			try {
				if (convertView == null) {
					LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = infalInflater.inflate(R.layout.prot_processed_child_item, null);
				}
	
				TextView textChild = (TextView) convertView.findViewById(R.id.prot_textChild);
				String name = childNames.get(groupPosition).get(childPosition);
				String timestamp="";
				try {
					// Same hex-prefix date decoding as the unsent list; if it fails, timestamp
					// stays empty and only the name is shown.
					int timestamp_sec = Integer.valueOf(name.substring(0, 8),16);
					timestamp = FileUtils.formatDateTime(FileUtils.unpackTime(timestamp_sec));
				} catch (Exception e) {
					// do nothing
				}
				textChild.setText(name+"  "+timestamp);
				
				TypedArray ta = getCurrentActivity().obtainStyledAttributes(new int[] {R.attr.color_text});
				int color = ta.getColor(0, getAppResources().getColor(R.color.black)); 
				ta.recycle();
				textChild.setTextColor(color);
			} catch (Exception e) {
				AppState.logError(e);
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childNames.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupFiles.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// Counts childNames, not groupFiles, so a group added before a failed listing later in
			// the constructor is not shown.
			return childNames.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			try {
				if (convertView == null) {
					LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = infalInflater.inflate(R.layout.prot_processed_group_item, null);
				}
				
				TextView textGroup = (TextView) convertView.findViewById(R.id.prot_textGroup);
				// Label is the prots_from string followed by the subdirectory name.
				textGroup.setText(getAppResources().getString(R.string.prots_from)+" "+ groupFiles.get(groupPosition).getName());
				
				TypedArray ta = getCurrentActivity().obtainStyledAttributes(new int[] {R.attr.color_text_shifted});
				int color = ta.getColor(0, getAppResources().getColor(R.color.black)); 
				ta.recycle();
				
				textGroup.setTextColor(color);
				
				ExpandableListView mExpandableListView = (ExpandableListView) parent;
				// Clears the group indicator on the parent list each time a group row is drawn.
				mExpandableListView.setGroupIndicator(null);
			} catch (Exception e) {
				AppState.logError(e);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, and they stay stable because both lists are fixed once the
			// constructor has run.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
