/*
 * Builds the check-entry page: one view split into three panels by SplitLayout, with custom
 * widgets created from layout tag names by WidgetFactory. CheckPageView is attached to AppState2
 * in onViewCreated and detached in onDestroyView; while attached it receives screen changes,
 * document and check lists, status text and busy signals, and applies them by looking views up
 * through getView(). Button grids are inflated once per AppState2.Screen, cached, and swapped into
 * a single holder; a goods list hides the current grid while the static selectedGoods is set. On
 * the tables screen, table buttons sit on a backdrop bitmap and can be added, dragged and removed,
 * editing AppState.tableEntries in place. Most state lives in AppState and AppState2 statics,
 * which the views read again each time they draw or lay out.
 */
package com.DorteNex.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import icons.IconIds;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Application.Page drives the life cycle: createView builds the view tree, onViewCreated wires the
 * listener and onDestroyView removes it. The static nested widget classes hold no reference to the
 * fragment, so everything they draw comes from their own fields or from AppState.
 */
final class CheckFragment extends Application.Page {

	/**
	 * Holds the table buttons over the AppState.tableBitmap backdrop. Its content size is the
	 * largest of the space SplitLayout grants (availWidth, availHeight), the backdrop and the
	 * furthest button, so a button dragged past the panel makes the content larger. refresh()
	 * keeps the buttons in step with AppState, and a long press adds a button.
	 */
	private final class TablesGrid extends FrameLayout {

		/**
		 * backdrop and entries keep the objects last taken from AppState, so refresh() can tell by
		 * reference whether AppState has switched to a new bitmap or list.
		 */
		Bitmap backdrop = null;
		ArrayList<AppState.TableEntry> entries = null;
		/**
		 * Created lazily by addButton and then reused for every button this grid inflates.
		 */
		LayoutInflater inflater = null;

		TablesGrid(Context context, AttributeSet attrs) {
			super(context, attrs);
			try {
				setWillNotDraw(false);
				// The long press itself is detected by the framework; the position comes from
				// lastTouchX and lastTouchY, which onTouchEvent records on every DOWN and MOVE.
				setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						try {
							// tableLoaded selects the behaviour: in edit mode a long press places
							// a new table; otherwise it offers admins the dialog that leads to
							// editing.
							if (AppState.tableLoaded) {
								int button = 1;
								// Moving the point back by half a cell centres the new button on
								// the finger. Example: with cellSize 75, a touch at (300, 200)
								// gives a button whose top-left corner is at (263, 163).
								lastTouchX -= cellSize / 2;
								lastTouchY -= cellSize / 2;
								// A button that would stick out of the content area is refused
								// through AppState2.resetState(), which plays the notification
								// sound and blinks the input field.
								if (lastTouchX < 0 || lastTouchY < 0 || lastTouchX + cellSize > contentWidth
										|| lastTouchY + cellSize > contentHeight) {
									AppState2.resetState();
								} else {
									AppState.TableEntry found = null;
									// Finds the lowest table number from 1 to 99 that is not in
									// use: with entries 1, 2 and 4, the scan stops at 3 with found
									// null. If all 99 numbers are taken, the loop ends with found
									// set to entry 99 and the press is refused.
									for (int i = 1; i <= 99; i++) {
										found = null;
										for (AppState.TableEntry entry : AppState.tableEntries) {
											if (entry.number == i) {
												found = entry;
												break;
											}
										}
										if (found == null) {
											button = i;
											break;
										}
									}
									if (found != null) {
										AppState2.resetState();
									} else {
										// The entry is added to the layout and to the shared list
										// together, and the dirty flag is set, so the view and
										// AppState.tableEntries keep the same set of buttons.
										AppState.TableEntry entry = new AppState.TableEntry(button, lastTouchX, lastTouchY);
										addButton(entry);
										requestLayout();
										AppState.tableDirtyFlag = true;
										AppState.tableEntries.add(entry);
									}
								}
							} else {
								// Only the profile at AppState.selectedIndex is checked. For a
								// non-admin the method returns false, so the long press is left
								// unconsumed.
								if (!AppState.profileList.get(AppState.selectedIndex).admin) {
									return false;
								}
								// Only the dialog's onAlternate answer does anything here: it
								// calls AppState.screen.onStop().
								MessageDialog.showYesNoDialog(AppState.getString2(R.string.idq_edit_tables), new MessageDialog.DialogCallback() {
									@Override
									void onAlternate() {
										AppState.screen.onStop();
									}
								});
							}
						} catch (Exception ex) {
							AppState.logError(ex);
						}
						// Returning true consumes the long press in every branch that gets here,
						// including the refused and failed ones.
						return true;
					}
				});
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		/**
		 * Inflates app_table_button through a clone of the activity inflater that carries
		 * WidgetFactory, so the TableButton tag resolves. The button and its entry are linked both
		 * ways before the view is added, because TableButton drawing and touch code read entry and
		 * grid straight away.
		 */
		private void addButton(AppState.TableEntry entry) {
			TableButton button;
			if (inflater == null) {
				inflater = getActivity().getLayoutInflater();
				inflater = inflater.cloneInContext(inflater.getContext());
				inflater.setFactory(new WidgetFactory());
			}
			// attachToRoot is false, so this grid only supplies layout params; addView below does
			// the adding.
			button = (TableButton) inflater.inflate(R.layout.app_table_button, this, false);
			button.entry = entry;
			button.grid = this;
			addView(button);
		}

		/**
		 * Called through CheckPageView.updateTables. Replacing the bitmap or list in AppState
		 * triggers a relayout or a rebuild; editing the same list only leads to the repaint in the
		 * else branch.
		 */
		private void refresh() {
			// The bitmap and the list are compared by reference; a new object from AppState causes
			// a rebuild, while changes made inside the same list only repaint the buttons.
			if (AppState.tableBitmap != backdrop) {
				backdrop = AppState.tableBitmap;
				// A relayout is needed because onMeasure extends the content size to cover the
				// backdrop.
				requestLayout();
			}
			if (AppState.tableEntries != entries) {
				entries = AppState.tableEntries;
				if (entries != null) {
					// All buttons are dropped and recreated from the new list, so each child's
					// entry always matches one item of AppState.tableEntries.
					while (getChildCount() > 0) {
						removeViewAt(0);
					}
					for (AppState.TableEntry entry : AppState.tableEntries) {
						addButton(entry);
					}
					requestLayout();
				}
			} else {
				// Each TableButton works out its tint in draw(), so invalidating the children
				// makes them pick up changes in the current slot or in a table's group.
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).invalidate();
				}
			}
		}

		/**
		 * Clears the translation left by a drag animation, so after layout the button sits exactly
		 * at its entry's x and y. OR-ing the size with EXACTLY builds an exact measure spec of r -
		 * l by b - t.
		 */
		private final void placeChild(View c, int l, int t, int r, int b) {
			c.setTranslationX(0);
			c.setTranslationY(0);
			c.measure(MeasureSpec.EXACTLY | (r - l), MeasureSpec.EXACTLY | (b - t));
			c.layout(l, t, r, b);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The backdrop is drawn at the scroll offset, which keeps it fixed to the visible
			// corner while the buttons scroll with the content.
			int x = getScrollX();
			int y = getScrollY();
			if (backdrop != null) {
				canvas.drawBitmap(backdrop, x, y, null);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The bounds passed in are not used; every child becomes a cellSize square at its
			// entry's stored coordinates.
			for (int i = 0; i < getChildCount(); i++) {
				TableButton c = (TableButton) getChildAt(i);
				AppState.TableEntry entry = c.entry;
				placeChild(c, entry.x, entry.y, entry.x + cellSize, entry.y + cellSize);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// cellSize is an eighth of the smaller available side, at least 10 pixels. Example:
			// availWidth 800 and availHeight 600 give 600 / 8 = 75, and gap 75 / 5 = 15.
			// SplitLayout must set availWidth and availHeight first, or both stay 0 and cellSize
			// falls to 10.
			int mySize = 0;
			mySize = availHeight;
			cellSize = mySize;
			mySize = availWidth;
			if (cellSize > mySize) {
				cellSize = mySize;
			}
			cellSize /= 8;
			if (cellSize < 10) {
				cellSize = 10;
			}
			gap = cellSize / 5;
			if (gap == 0) {
				gap = 1;
			}
			// The content starts at the available area and grows to cover the backdrop and every
			// button. Example: a button at x 760 with cellSize 75 widens contentWidth from 800 to
			// 835.
			contentWidth = availWidth;
			contentHeight = availHeight;
			if (backdrop != null) {
				if (contentWidth < backdrop.getWidth()) {
					contentWidth = backdrop.getWidth();
				}
				if (contentHeight < backdrop.getHeight()) {
					contentHeight = backdrop.getHeight();
				}
			}
			// entries is only non-null once refresh() has run; the loop itself reads
			// AppState.tableEntries directly.
			if (entries != null) {
				for (AppState.TableEntry entry : AppState.tableEntries) {
					if (entry.x + cellSize > contentWidth) {
						contentWidth = entry.x + cellSize;
					}
					if (entry.y + cellSize > contentHeight) {
						contentHeight = entry.y + cellSize;
					}
				}
			}
			// getDefaultSize returns the spec size for AT_MOST and EXACTLY specs and the computed
			// content size only for UNSPECIFIED, so the content size wins only when the parent
			// measures without limits.
			setMeasuredDimension(FrameLayout.getDefaultSize(contentWidth, widthMeasureSpec),
					FrameLayout.getDefaultSize(contentHeight, heightMeasureSpec));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The touch point is recorded here for onLongClick, and the event is still passed to
			// super so the long-press detection runs.
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				lastTouchX = (int) event.getX();
				lastTouchY = (int) event.getY();
			}
			return super.onTouchEvent(event);
		}

		@Override
		public boolean shouldDelayChildPressedState() {
			return false;
		}

		/**
		 * availWidth and availHeight are written by SplitLayout. contentWidth, contentHeight and
		 * cellSize are computed in onMeasure and read by the long-press check and by TableButton's
		 * drag limits.
		 */
		int availWidth;
		int availHeight;
		int contentWidth;
		int contentHeight;
		int cellSize;
		int gap;
		int lastTouchX;
		int lastTouchY;

	}

	/**
	 * A numbered table tile. A tap selects the table through AppState.screen.onSelect. In edit
	 * mode touches drag it, and dragging it half a cell past the grid edge removes it, unless it
	 * is the current table or its group still fails the open-check test in draw().
	 */
	private final class TableButton extends Button {

		public TableButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Only textColor is read from the layout attributes; when it is absent, the field
			// keeps its opaque white default.
			TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
			if (a.getIndexCount() != 0) {
				textColor = a.getColor(a.getIndex(0), 0xFFFFFFFF);
			}
			a.recycle();
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A tap opens the table by its number, which is one more than its slot in
						// AppState.dataHolder.groups.
						AppState.screen.onSelect(entry.number);
					} catch (Exception ex) {
						AppState.logError(ex);
					}
				}
			});
		}

		@Override
		public void draw(Canvas canvas) {
			try {
				// The state counts two for the table of the current slot (slots start at 0, table
				// numbers at 1) and one more when its group has over one record and the last
				// record's kind is not 0x21, giving values 0 to 3. Example: table 5 with slot 4
				// and such a group gives 3.
				int state = ((entry.number == (AppState.dataHolder.slot + 1)) ? 2 : 0);
				if (AppState.dataHolder.groups.containsKey(entry.number - 1)) {
					ArrayList<TransactionLog.Record> check = AppState.dataHolder.groups.get(entry.number - 1);
					if (check.size() > 1) {
						if (check.get(check.size() - 1).kind != 0x21/* 33 */)
							++state;
					}
				}
				// A new filter is built only when the state changes, so ordinary redraws allocate
				// nothing. lastState starts at -1, which forces the first draw to apply a tint.
				if (state != lastState) {
					lastState = state;
					Drawable d = getBackground();
					float[] tint;
					// Two tint tables are used depending on AppState.toggleState; in the first one
					// state 0 gets NO_TINT, in the second it gets DIM_ALT_TINT.
					tint = AppState.toggleState == 0 ? (state == 1 ? DIM_TINT : (state == 2 ? SOFT_TINT : (state == 3 ? HIGHLIGHT_TINT : NO_TINT)))
							: (state == 0 ? DIM_ALT_TINT : (state == 1 ? BRIGHT_DIM_TINT : (state == 2 ? BRIGHT_SOFT_TINT : (state == 3 ? BRIGHT_TINT : NO_TINT))));
					// mutate() gives this button its own drawable state, so the filter does not
					// spread to other views that use the same background resource.
					d.mutate();
					d.setColorFilter(new ColorMatrixColorFilter(tint));
				}
			} catch (Exception ex) {
			}
			// background and image
			super.draw(canvas);
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				// The size is taken from the view's own bounds, and the text is placed inside a
				// margin of a tenth of the width and of the height on each side.
				int l = getLeft();
				int r = getRight();
				int t = getTop();
				int b = getBottom();
				int width = r - l;
				int height = b - t;
				int inset = width / 10;
				int innerWidth = width - (inset + inset);
				int innerHeight = height - (height / 10) - (height / 10);

				TextPaint tp = new TextPaint();
				tp.set(getPaint());
				tp.setColor(textColor);
				float desiredTextSize;
				float textSize = tp.getTextSize();
				// shrink the text until it fits the inner height
				while ((tp.descent() - tp.ascent()) > innerHeight) {
					// Each pass shrinks the size by a third, for example 30, then 20, then about
					// 13.3, until the ascent-to-descent height fits innerHeight.
					desiredTextSize = textSize * 2 / 3;
					tp.setTextSize(textSize = desiredTextSize);
				}

				// y is the top of the centred text box; since ascent is negative, drawing at y -
				// ascent puts the baseline below that top edge.
				float y = height / 10 + (innerHeight - (tp.descent() - tp.ascent())) / 2;
				float x = inset + ((innerWidth) / 2);

				String number = "" + entry.number;
				canvas.drawText(number, x - (tp.measureText(number) / 2), y - tp.ascent(), tp);
			} catch (Exception ex) {
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			try {
				// Dragging only happens in edit mode; in any other mode the event goes to super,
				// which produces the tap handled by the click listener.
				if (AppState.tableLoaded) {
					switch (event.getActionMasked()) {
						case MotionEvent.ACTION_MOVE: {
							// dragging or deleting
							AppState.TableEntry newEntry;
							// Raw screen coordinates are used because the button moves under the
							// finger; view-relative coordinates would shift with every step.
							// Adding the offset saved on ACTION_DOWN keeps the grab point under
							// the finger.
							int nx = (int) (event.getRawX() + dx);
							int ny = (int) (event.getRawY() + dy);
							// adjust dirty flag
							AppState.tableDirtyFlag = true;
							// The removal zone starts half a cell beyond an edge. Example: with
							// cellSize 60 and contentWidth 600, a drag to x below -30, or above
							// 510 (since 510 + 90 = 600), removes the button.
							if (nx < -grid.cellSize / 2 || ny < -grid.cellSize / 2 || nx + grid.cellSize * 3 / 2 > grid.contentWidth
									|| ny + grid.cellSize * 3 / 2 > grid.contentHeight) {

								// The current table is never removed; the move is consumed and the
								// button stays where it was.
								if (entry.number == (AppState.dataHolder.slot + 1))
									return true;
								// Uses the same open-check test as draw(): a group with more than
								// one record whose last kind is not 0x21 keeps its table on the
								// grid.
								if (AppState.dataHolder.groups.containsKey(entry.number - 1)) {
									ArrayList<TransactionLog.Record> check = AppState.dataHolder.groups.get(entry.number - 1);
									if (check.size() > 1) {
										if (check.get(check.size() - 1).kind != 0x21/* 33 */)
											return true;
									}
								}

								// if out of bounds, remove from page
								grid.requestDisallowInterceptTouchEvent(false);
								// Both the view and its entry are removed, so a later refresh() or
								// onMeasure no longer counts this table.
								grid.removeView(this);
								AppState.tableEntries.remove(entry);
							} else { // move, keep control
								// The entry is changed in place, so AppState.tableEntries holds
								// the new position at once, and the next onMeasure and onLayout
								// use it.
								newEntry = entry;

								newEntry.x = nx;
								newEntry.y = ny;
								// A zero-duration animation moves the view right away by setting
								// its translation; placeChild clears that translation at the next
								// layout.
								animate().x(newEntry.x).y(newEntry.y).setDuration(0).start();
							}
							return true;
						}
						case MotionEvent.ACTION_DOWN:
							// drag start
							dx = getX() - event.getRawX();
							dy = getY() - event.getRawY();
							grid.requestDisallowInterceptTouchEvent(true);// keep control
							return true;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// drag finish
							grid.requestDisallowInterceptTouchEvent(false);
							return true;
						default:
							break;
					}
				}
			} catch (Exception ex) {
				AppState.logError(ex);
			}
			return super.onTouchEvent(event);
		}

		/**
		 * entry and grid are assigned by TablesGrid.addButton right after inflation. dx and dy
		 * hold the drag offset, and lastState starts at -1 so the first draw always sets a tint.
		 */
		AppState.TableEntry entry;
		TablesGrid grid;
		float dx;
		float dy;
		int textColor = 0xFFFFFFFF;
		int lastState = -1;
	}


	/**
	 * Creates the custom widgets named in the page layouts.
	 */
	private final class WidgetFactory implements LayoutInflater.Factory {
		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			if (name.equals("GridButton"))
				return new GridButton(context, attrs);
			else if (name.equals("AppGoodsItemsButtonsGrid"))
				return new GoodsRowGrid(context, attrs);
			else if (name.equals("AppHotButtonsGrid"))
				return new ButtonGrid5x2(context, attrs);
			else if (name.equals("AppButtonsGrid"))
				return new ButtonGrid5x5(context, attrs);
			else if (name.equals("AppTablesGrid"))
				return new TablesGrid(context, attrs);
			else if (name.equals("TableButton"))
				return new TableButton(context, attrs);
			// MyLinearLayout tags become SplitLayout, the three-panel container whose tablesShown
			// flag onScreenChanged switches.
			if (name.equals("MyLinearLayout"))
				return new SplitLayout(context, attrs);
			else
				// no more widgets, return null to continue inflation
				return null;
		}
	}

	/**
	 * Receives page updates from AppState2 and applies them to the views.
	 */
	private final class CheckPageView extends AppState2.Listener {

		/**
		 * The goods list is stored in the static selectedGoods, which is shared by every instance
		 * of this fragment; refreshGoodsPanel then shows either the list or the button grid.
		 */
		@Override
		void forwardMessage(GoodsList items) {
			try {
				if (items == null) {
					selectedGoods = null;
				} else {
					selectedGoods = items;
				}
				refreshGoodsPanel();
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void setPageIndex(int page) {
			try {
				// Handlers that check getView() for null skip updates that arrive while the
				// fragment has no view.
				View v = getView();
				if (v == null)
					return;
				ProgressBar p = (ProgressBar) v.findViewById(R.id.progressBar1);
				// The position is measured against the maximum set by the last setHeader call.
				p.setProgress(page);
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void setTitle(String title) {
			// The title goes to the application's wait message, not to a view on this page.
			Application.setWaitMessage(title, getActivity());
		}

		@Override
		void setText2(String message) {
			try {
				View v = getView();
				if (v == null)
					return;
				TextView tv = (TextView) v.findViewById(R.id.status);
				// A width of 0 with weight 1 lets the status text fill the row that the hidden
				// progress bar leaves free; setHeader undoes both changes.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
				lp.width = 0;
				lp.weight = 1;
				tv.setText(message);
				((ProgressBar) v.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void setHeader(String message, int max) {
			try {
				View v = getView();
				if (v == null)
					return;
				TextView tv = (TextView) v.findViewById(R.id.status);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
				// Together with setPageIndex and setText2 this forms a progress sequence:
				// setHeader shows the bar at 0 of max, setPageIndex advances it, and setText2
				// hides it again.
				lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				lp.weight = 0;
				tv.setText(message);
				ProgressBar p = (ProgressBar) v.findViewById(R.id.progressBar1);
				p.setMax(max);
				p.setProgress(0);
				p.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void beginBusy() {
			// beginBusy and endBusy show and hide the application's wait overlay for this
			// activity.
			Application.showWaitOverlay(getActivity());
		}

		@Override
		void endBusy() {
			Application.hideWaitOverlay(getActivity());
		}

		@Override
		void clearView() {
			// Plays the default notification sound once on the alarm stream. mp is declared
			// outside the try so the catch can release a player that failed part-way through
			// setup.
			MediaPlayer mp = null;
			try {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mp = new MediaPlayer();
				mp.setDataSource(getActivity(), notification);
				AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				// With the alarm volume at 0 the player is released at once and nothing plays.
				if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
					mp.setAudioStreamType(AudioManager.STREAM_ALARM);
					mp.setLooping(false);
					mp.prepare();
					// The player releases itself when playback ends, so nothing else keeps a
					// reference to it.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
					mp.start();
				} else {
					mp.release();
				}
			} catch (Exception ex) {
				if (mp != null) {
					mp.release();
				}
			}
		}

		@Override
		void resetState() {
			try {
				// signal wrong input: play a sound and blink the input field
				clearView();

				// If the fragment has no view, this lookup throws, and the catch below logs the
				// exception.
				final View v = getView().findViewById(R.id.input);
				// A non-null savedBackground means a blink is already running, so a second call
				// only plays the sound; clearView runs before this check.
				if (savedBackground != null)
					return;
				savedBackground = v.getBackground();
				final Runnable onDraw = new Runnable() {
					@Override
					public void run() {
						try {
							v.setBackgroundColor(getResources().getColor(R.color.red));
						} catch (Exception ex) {
						}
					}
				};
				final Runnable offDraw = new Runnable() {
					@Override
					public void run() {
						try {
							v.setBackground(savedBackground);
						} catch (Exception ex) {
						}
					}
				};
				final Runnable clearDraw = new Runnable() {
					@Override
					public void run() {
						v.setBackground(savedBackground);
						savedBackground = null;
					}
				};
				// All steps are posted to the view's queue and run on the UI thread: red at 0, 200
				// and 400 ms, restored at 100 and 300 ms, and at 500 ms clearDraw restores the
				// background and clears savedBackground so the next call can blink again.
				v.post(onDraw);
				v.postDelayed(offDraw, 100);
				v.postDelayed(onDraw, 200);
				v.postDelayed(offDraw, 300);
				v.postDelayed(onDraw, 400);
				v.postDelayed(clearDraw, 500);
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void onScreenChanged(AppState2.Screen s) {
			try {
				View v = getView();
				TextView title = (TextView) v.findViewById(R.id.header_txt);
				// grids is indexed by the screen ordinal; each grid is inflated on first use and
				// then kept, so its buttons keep their bound goods across screen changes.
				int nextPage = s.ordinal();
				if (grids[nextPage] == null) {
					// inflate the grid for this screen on first use
					switch (s) {
						case CHECKS:
							grids[nextPage] = inflateGrid(R.layout.app_buttons_check);
							break;
						case MAIN:
							grids[nextPage] = inflateGrid(R.layout.app_buttons_main);
							break;
						case DOC:
							grids[nextPage] = inflateGrid(R.layout.app_buttons_doc);
							break;
						case TABLES:
							grids[nextPage] = inflateGrid(R.layout.app_buttons_tables);
							break;
						default:
							break;
					}
				}
				FrameLayout holder = (FrameLayout) getView().findViewById(R.id.buttongridholder);
				// The current grid is found by the id buttongrid, so a grid inflated without that
				// id would not be found here and would not be removed.
				View oldGrid = holder.findViewById(R.id.buttongrid);
				if (oldGrid == null || oldGrid != grids[nextPage]) {
					// replacing buttons grid on page
					if (oldGrid != null) {
						holder.removeView(oldGrid);
					}
					// insert the grid at its place in the holder
					holder.addView(grids[nextPage], 1);
					// hide when goods list is shown
					if (selectedGoods != null) {
						// While a goods list is shown the new grid stays hidden; refreshGoodsPanel
						// shows it again when selectedGoods is cleared.
						grids[nextPage].setVisibility(View.INVISIBLE);
					}
				}
				// show the tables panel only on the tables screen
				SplitLayout mll = (SplitLayout) v.findViewById(R.id.anchorID);
				switch (s) {
					case TABLES:
						// SplitLayout reads tablesShown during layout to give the first panel most
						// of the free space, and the visibility changes here trigger that new
						// layout.
						if (!mll.tablesShown) {
							mll.findViewById(R.id.window_ll).setVisibility(View.GONE); // hide checks
							mll.findViewById(R.id.window_tables).setVisibility(View.VISIBLE); // show tables
							mll.tablesShown = true;
						}
						break;
					default:
						if (mll.tablesShown) {
							mll.findViewById(R.id.window_ll).setVisibility(View.VISIBLE); // show checks
							mll.findViewById(R.id.window_tables).setVisibility(View.GONE); // hide tables
							mll.tablesShown = false;
						}
						break;
				}
				switch (s) {
					case CHECKS:
						title.setText(AppState.getString2(R.string.to_checks_input));
						v.findViewById(R.id.curchecksum_tv).setVisibility(View.GONE);
						v.findViewById(R.id.curchecksumname_tv).setVisibility(View.GONE);
						v.findViewById(R.id.curcheckid_tv).setVisibility(View.GONE);
						// The header row of tabletext is rebuilt on each of these screens, so the
						// column headings match the list shown for that screen.
						TableLayout tl = (TableLayout) v.findViewById(R.id.tabletext);
						tl.removeAllViews();
						tl.addView(getActivity().getLayoutInflater().inflate(R.layout.app_header_checks, tl, false));
						break;
					case MAIN:
						title.setText(AppState.getString2(R.string.to_checks_input));
						v.findViewById(R.id.curchecksum_tv).setVisibility(View.VISIBLE);
						v.findViewById(R.id.curchecksumname_tv).setVisibility(View.VISIBLE);
						v.findViewById(R.id.curcheckid_tv).setVisibility(View.VISIBLE);
						tl = (TableLayout) v.findViewById(R.id.tabletext);
						tl.removeAllViews();
						tl.addView(getActivity().getLayoutInflater().inflate(R.layout.app_header_curcheck, tl, false));
						break;
					case DOC:
						title.setText(AppState.getString2(R.string.to_doc_input));
						title.getBackground();
						v.findViewById(R.id.curchecksum_tv).setVisibility(View.GONE);
						v.findViewById(R.id.curchecksumname_tv).setVisibility(View.GONE);
						v.findViewById(R.id.curcheckid_tv).setVisibility(View.GONE);
						tl = (TableLayout) v.findViewById(R.id.tabletext);
						tl.removeAllViews();
						// The DOC header reuses the current-check layout with every cell
						// background greyed; mutate() stops the grey from spreading to other views
						// that share those drawables.
						LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater()
								.inflate(R.layout.app_header_curcheck, tl, false);
						for (int i = 0; i < ll.getChildCount(); i++) {
							View w = ll.getChildAt(i);
							Drawable d = w.getBackground();
							d.mutate();
							d.setColorFilter(new ColorMatrixColorFilter(GREY_TINT));
						}
						tl.addView(ll);
						break;
					default:
						break;
				}
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		/**
		 * Reloads the goods bound to the buttons of the grid and of the hot buttons.
		 */
		@Override
		void refreshTotals() {
			try {
				// Grid goods buttons reload only when AppState.resumePending is set, and hot
				// buttons only when AppState.retryEnabled is set.
				if (AppState.resumePending) {
					ViewGroup g = (ViewGroup) getView().findViewById(R.id.buttongrid);
					int children = (g == null) ? 0 : g.getChildCount();
					for (int i = 0; i < children; i++) {
						View v = g.getChildAt(i);
						if (v instanceof GridButton) {
							((GridButton) v).reloadGoods();
						}
					}
				}

				if (AppState.retryEnabled) {
					ViewGroup g = (ViewGroup) getView().findViewById(R.id.apphotbuttons);
					int children = (g == null) ? 0 : g.getChildCount();
					for (int i = 0; i < children; i++) {
						View v = g.getChildAt(i);
						if (v instanceof GridButton) {
							((GridButton) v).reloadGoods();
						}
					}
				}
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void setScreenData(byte[] data) {
			try {
				// If no grid with the id buttongrid is present, the call does nothing.
				ButtonGridBase g = (ButtonGridBase) getView().findViewById(R.id.buttongrid);
				if (g == null)
					return;
				if (data == null) { // restore all child views
					for (int i = 0; i < g.getChildCount(); i++) {
						View v = g.getChildAt(i);
						if (v.getVisibility() == View.INVISIBLE)
							v.setVisibility(View.VISIBLE);
					}
					return;
				}
				int children = g.getChildCount();
				// Each byte sets one button: 0 hides it, 1 shows it, other values leave it as it
				// is; bytes beyond the child count are ignored. Vertical grids count from the end:
				// with 10 children, data[0] applies to child 9.
				for (int i = 0; i < data.length && i < children; i++) {
					switch (data[i]) {
						case 0:
							g.getChildAt(g.vertical ? children - i - 1 : i).setVisibility(View.INVISIBLE);
							break;
						case 1:
							g.getChildAt(g.vertical ? children - i - 1 : i).setVisibility(View.VISIBLE);
							break;
						default:
							// button left as it is
							break;
					}
				}
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void updateChecks() {
			try {
				View w = getView();
				ArrayList<ArrayList<TransactionLog.Record>> checks = new ArrayList<ArrayList<TransactionLog.Record>>();
				ArrayList<Integer> slots = new ArrayList<Integer>();
				// Scans group keys 0 to 99 in order, so the list is sorted by slot. Groups with no
				// records are skipped, which lets CheckListAdapter read a check's first and last
				// record without checking the size.
				for (int i = 0; i < 100; i++) {
					if (AppState.dataHolder.groups.containsKey(i)) {
						if (AppState.dataHolder.groups.get(i).size() >= 1) {
							checks.add(AppState.dataHolder.groups.get(i));
							slots.add(Integer.valueOf(i));
						}
					}
				}
				ListView sv = (ListView) w.findViewById(R.id.scrollView2);
				sv.setAdapter(new CheckListAdapter(checks, slots));
				sv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int lineIndex, long id) {
						try {
							// A row click is passed to the row's own click listener, which
							// CheckListAdapter sets to select that check.
							view.performClick();
						} catch (Exception ex) {
						}
					}
				});
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void updateDoc() {
			try {
				View w = getView();
				ListView sv = (ListView) w.findViewById(R.id.scrollView2);
				// The adapter shows session items newest first, so the click handler below maps
				// the row back to its item.
				sv.setAdapter(new CurrentCheckAdapter(AppState.sessionState.items));
				sv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int lineIndex, long id) {
						try {
							// Example: with 5 items, row 0 maps to item 4, the last one added.
							int mapped = AppState.sessionState.items.size() - lineIndex - 1;
							AppState.sessionState.editEntry(mapped);
						} catch (Exception ex) {
							AppState.logError(ex);
						}
					}
				});
			} catch (Exception ex) {
				AppState.logError(ex);
				return;
			}
			try {
				// show the type of the current document
				byte t = AppState.sessionState.header.flags;
				String types[] = getResources().getStringArray(R.array.doctypes);
				AppState2.applyText(AppState.getString2(R.string.doc_typeshow) + " " + types[t]);
			} catch (Exception ex) {
			}
		}

		@Override
		void updateTables() {
			try {
				((TablesGrid) getView().findViewById(R.id.window_tables_grid)).refresh();
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void setDocument(TransactionLog.Summary doc) {
			try {
				View w = getView();
				if (w == null)
					return;
				ListView sv = (ListView) w.findViewById(R.id.scrollView2);
				ArrayList<TransactionLog.Record> lines = new ArrayList<TransactionLog.Record>();
				// The filtered list is both the adapter's data and the click handler's lookup
				// table, so rows and records stay aligned.
				for (TransactionLog.Record line : doc.records) {
					// skip kind 37 lines with the high bit set in side
					if (line.kind != 0x25)
						lines.add(line);
					else {
						// Masking with 255 reads side as an unsigned byte, so values whose low
						// byte is 128 to 255 are dropped; for example, a side of -1 becomes 255
						// and is skipped.
						if ((line.side & 255) > 127)
							continue;
						lines.add(line);
					}
				}
				sv.setAdapter(new CheckLineAdapter(lines));
				sv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int lineIndex, long id) {
						try {
							// The row index is mapped back through the filtered list, in the same
							// order the adapter shows it.
							TransactionLog.Record line = lines.get(lines.size() - lineIndex - 1);
							// Only kind 1 lines react to a click, and only when the screen's
							// canHandle() allows it, in which case a CountDialogFragment for that
							// line is shown or queued.
							switch (line.kind) {
								case 1:
									if (AppState.screen.canHandle()) {
										Application.showOrQueueDialog(new CountDialogFragment(line));
									}
									break;
							}
						} catch (Exception ex) {
							AppState.logError(ex);
						}
					}
				});

				// check number, followed by the current profile if there is one
				if (AppState.currentProfile != null && !AppState.currentProfile.isEmpty()) {
					((TextView) w.findViewById(R.id.curcheckid_tv))
							.setText("#" + (AppState.dataHolder.slot + 1) + " " + AppState.currentProfile);
				} else {
					((TextView) w.findViewById(R.id.curcheckid_tv)).setText("#" + (AppState.dataHolder.slot + 1));
				}

				// hide the sum when nothing is left to pay or refund
				long diff = doc.balance - doc.reserved;

				// diff == 0 hides both sum views. Otherwise the absolute value set first is
				// replaced in every branch below: diff ≤ 0 shows -diff, and diff > 0 shows
				// KeypadHandler.roundAmount(diff).
				if (diff == 0) {
					((TextView) w.findViewById(R.id.curchecksum_tv)).setVisibility(View.GONE);
					((TextView) w.findViewById(R.id.curchecksumname_tv)).setVisibility(View.GONE);
				} else {
					((TextView) w.findViewById(R.id.curchecksum_tv)).setVisibility(View.VISIBLE);
					((TextView) w.findViewById(R.id.curchecksumname_tv)).setVisibility(View.VISIBLE);
					((TextView) w.findViewById(R.id.curchecksum_tv)).setText(FileUtils.formatAmount(Math.abs(diff)));
					// label depends on the sign of the balance
					if (doc.balance >= 0) {
						// Example: balance 1000 and reserved 1500 give diff -500, shown as 500
						// with the change label; balance -300 and reserved 0 give 300 with the
						// refund label. A positive diff is labelled to pay whatever the sign of
						// the balance.
						if (diff <= 0) {
							((TextView) w.findViewById(R.id.curchecksum_tv)).setText(FileUtils.formatAmount(-(diff)));
							((TextView) w.findViewById(R.id.curchecksumname_tv))
									.setText((getResources().getString(R.string.change)) + ": ");
						} else {
							((TextView) w.findViewById(R.id.curchecksum_tv))
									.setText(FileUtils.formatAmount(KeypadHandler.roundAmount(diff)));
							((TextView) w.findViewById(R.id.curchecksumname_tv))
									.setText((getResources().getString(R.string.to_pay)) + ": ");
						}
					} else {
						if (diff <= 0) {
							((TextView) w.findViewById(R.id.curchecksum_tv)).setText(FileUtils.formatAmount(-(diff)));
							((TextView) w.findViewById(R.id.curchecksumname_tv))
									.setText((getResources().getString(R.string.to_refund)) + ": ");
						} else {
							((TextView) w.findViewById(R.id.curchecksum_tv))
									.setText(FileUtils.formatAmount(KeypadHandler.roundAmount(diff)));
							((TextView) w.findViewById(R.id.curchecksumname_tv))
									.setText((getResources().getString(R.string.to_pay)) + ": ");
						}
					}
				}

				// also make sure status has been cleared up
				((TextView) w.findViewById(R.id.status_warning)).setText("");

			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void setStatusText(String message) {
			try {
				ViewGroup w = (ViewGroup) getView();
				if (w == null)
					return;
				// The text goes to the input field; when it is wider than the field, its start is
				// replaced by a "<< " prompt so the end of the text stays visible.
				TextView tv = (TextView) w.findViewById(R.id.input);
				// check that text is shown completely
				if (message != null && !message.isEmpty()) {
					int length = message.length();
					TextPaint p = tv.getPaint();
					if (p != null) {
						float[] widths = new float[length];
						int count = p.getTextWidths(message, widths);
						float allWidth = 0;
						for (int i = 0; i < count; i++) {
							allWidth += widths[i];
						}
						float inputWidth = tv.getWidth();
						// The inputWidth > 0 test leaves the text unchanged before the field has
						// been laid out, while its width is still 0.
						if (allWidth > inputWidth && inputWidth > 0) {
							// reserve room for the prompt
							float[] prompt = new float[3];
							// The array holds three widths because the prompt "<< " has three
							// characters.
							int promptCount = p.getTextWidths("<< ", prompt);
							for (int i = 0; i < promptCount; i++) {
								inputWidth -= prompt[i];
							}
							// drop leading chars until the rest fits
							if (inputWidth > 0) {
								// Example: eight characters 10 px wide (80 px in all), a 60 px
								// field and a 15 px prompt leave 45 px. Dropping characters gives
								// 70, 60, 50, 40; the loop stops at index 3, and the shown text is
								// "<< " plus the last four characters, 55 px in all.
								int index = 0;
								while (index < count) {
									allWidth -= widths[index];
									if (allWidth <= inputWidth)
										break;
									index++;
								}
								// ++index moves past the last character dropped; if even dropping
								// all of them never fit, index runs past count and the message
								// stays as it was.
								if (++index < count) {
									message = "<< " + message.substring(index);
								}
							}
						}
					}
				}
				tv.setText(message);
				// keep focus on the input
				View focused = ((ViewGroup) w.findViewById(R.id.window_rl)).getFocusedChild();
				// getFocusedChild returns a direct child of window_rl, and focus is requested
				// whenever that child is not the input field.
				if (focused == null || focused != tv)
					tv.requestFocus();
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void dismissView() {
			try {
				// Invalidating the grid and its buttons makes GridButton.draw run applyTint again
				// and makes onDraw read the current AppState flags.
				ViewGroup v = (ButtonGridBase) getView().findViewById(R.id.buttongrid);
				if (v == null)
					return;
				v.invalidate();
				for (int i = 0; i < v.getChildCount(); i++) {
					View c = v.getChildAt(i);
					c.invalidate();
				}
			} catch (Exception ex) {
				AppState.logError(ex);
			}
		}

		@Override
		void updateView() {
			View v = getView();
			if (v == null)
				return;
			// Before AppState.started the icon reflects first run or connectivity; once started it
			// is always the green one.
			if (!AppState.started) {
				if (Flags.firstRun) {
					((ImageView) v.findViewById(R.id.statusbar_icon))
							.setImageDrawable(getResources().getDrawable(R.drawable.icon_statusbar));
				} else if (!Connectivity.online) {
					((ImageView) v.findViewById(R.id.statusbar_icon))
							.setImageDrawable(getResources().getDrawable(R.drawable.icon_statusbar_red));
				} else {
					((ImageView) v.findViewById(R.id.statusbar_icon))
							.setImageDrawable(getResources().getDrawable(R.drawable.icon_statusbar_green));
				}
			} else {
				((ImageView) v.findViewById(R.id.statusbar_icon))
						.setImageDrawable(getResources().getDrawable(R.drawable.icon_statusbar_green));
			}
		}

		/**
		 * Inflates a buttons grid with the custom widgets and binds its goods buttons.
		 */
		private final ButtonGridBase inflateGrid(int resId) {
			ButtonGridBase grid;
			LayoutInflater factory;
			factory = getActivity().getLayoutInflater();
			factory = factory.cloneInContext(factory.getContext());
			factory.setFactory(new WidgetFactory());
			// Inflating with a null root ignores the root's layout_ attributes; the holder
			// supplies layout params when onScreenChanged adds the grid.
			grid = (ButtonGridBase) factory.inflate(resId, null);
			// Goods are bound right after inflation, so the buttons show goods names, icons and
			// states the first time they are drawn.
			for (int i = 0; i < grid.getChildCount(); i++) {
				View v = grid.getChildAt(i);
				if (v instanceof GridButton) {
					((GridButton) v).reloadGoods();
				}
			}
			return grid;
		}

		@Override
		boolean handleCallback(AppState2.Callback cb) {
			Activity act = getActivity();
			// Scanning is started only when the host activity is the Application class; otherwise
			// the callback is declined by returning false.
			if (act instanceof Application) {
				return ((Application) act).startScan(AppState.getString2(R.string.to_checks_input), cb);
			} else {
				return false;
			}
		}

		/**
		 * savedBackground also serves as the running flag for the resetState blink; grids has one
		 * slot for each AppState2.Screen value.
		 */
		private Drawable savedBackground = null;
		private final ButtonGridBase[] grids = new ButtonGridBase[AppState2.Screen
				.values().length];

		class CurrentCheckAdapter extends BaseAdapter {

			CurrentCheckAdapter(ArrayList<TransactionLog.Record> checkdata) {
				lines = checkdata;
			}

			@Override
			public TransactionLog.Record getItem(int lineIndex) {
				return lines.get(getCount() - lineIndex - 1);
			}

			@Override
			public int getCount() {
				return lines.size();
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int lineIndex, View view, ViewGroup parent) {
				TypedArray a;
				int textNormal;
				int textShifted;
				// Rows are recycled, so every field changed below for one kind is reset first;
				// otherwise colours or visibility from a previous row would remain.
				if (view == null) {
					view = getActivity().getLayoutInflater().inflate(R.layout.app_check_item, parent, false);
				}
				TransactionLog.Record line = getItem(lineIndex);

				// Both colours are read from the activity theme on every call, with black as the
				// fallback.
				a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text});
				textNormal = a.getColor(0, getResources().getColor(R.color.black));
				a.recycle();
				a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_shifted});
				textShifted = a.getColor(0, getResources().getColor(R.color.black));
				a.recycle();

				((TextView) view.findViewById(R.id.check_0)).setGravity(Gravity.LEFT);
				((TextView) view.findViewById(R.id.check_0)).setTextColor(textNormal);
				((TextView) view.findViewById(R.id.check_1)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.check_1)).setTextColor(textNormal);
				((TextView) view.findViewById(R.id.check_2)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.check_2)).setTextColor(textNormal);

				TextView tv = (TextView) view.findViewById(R.id.check_0);
				TextView tv2;
				switch (line.kind) {
					case 70:
						String text;
						GoodsList.GoodsItem item = line.item;
						// An item missing from the record is looked up by id in
						// AppState.profileStore; if that yields no name, the raw id is shown.
						if (item == null)
							item = AppState.profileStore.findById(line.itemId);
						if (item != null && item.name != null && !item.name.isEmpty())
							text = item.name;
						else
							text = "" + line.itemId;
						tv.setText(text);
						// Stripes follow the stored position, not the row: getCount - lineIndex is
						// odd for items 0, 2, 4 and so on, so adding a line does not recolour the
						// older ones.
						if ((getCount() - lineIndex) % 2 == 1)
							tv.setTextColor(textShifted);

						tv2 = (TextView) view.findViewById(R.id.check_1);
						tv2.setText(FileUtils.formatQuantity(line.quantity));
						if ((getCount() - lineIndex) % 2 == 1)
							tv2.setTextColor(textShifted);
						tv2 = (TextView) view.findViewById(R.id.check_2);
						tv2.setText(FileUtils.formatAmount(line.amount));
						if ((getCount() - lineIndex) % 2 == 1)
							tv2.setTextColor(textShifted);
						break;
					case 7:
						tv = (TextView) view.findViewById(R.id.check_0);
						tv.setText(getResources().getString(R.string.ps));
						if ((getCount() - lineIndex) % 2 == 1)
							tv.setTextColor(textShifted);
						tv2 = (TextView) view.findViewById(R.id.check_2);
						tv2.setText(FileUtils.formatAmount(line.amount));
						if ((getCount() - lineIndex) % 2 == 1)
							tv2.setTextColor(textShifted);
						break;
					default:
						break;
				}
				return view;
			}

			protected ArrayList<TransactionLog.Record> lines;
		}

		class CheckLineAdapter extends BaseAdapter {

			CheckLineAdapter(ArrayList<TransactionLog.Record> checkdata) {
				lines = checkdata;
			}

			@Override
			public TransactionLog.Record getItem(int lineIndex) {
				return lines.get(getCount() - lineIndex - 1);
			}

			@Override
			public int getCount() {
				return lines.size();
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int lineIndex, View view, ViewGroup parent) {
				int textNormal;
				int textShifted;
				// Serves the lines of one document newest first, matching the reversed lookup in
				// setDocument's click handler.
				TransactionLog.Record line = getItem(lineIndex);

				if (view == null) {
					view = getActivity().getLayoutInflater().inflate(R.layout.app_check_item, parent, false);
				}
				TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text});
				textNormal = a.getColor(0, getResources().getColor(R.color.black));
				a.recycle();
				a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_shifted});
				textShifted = a.getColor(0, getResources().getColor(R.color.black));
				a.recycle();

				TextView tv1 = (TextView) view.findViewById(R.id.check_0);
				TextView tv2 = (TextView) view.findViewById(R.id.check_1);
				TextView tv3 = (TextView) view.findViewById(R.id.check_2);

				tv1.setGravity(Gravity.LEFT);
				tv1.setTextColor(textNormal);
				// Some kinds below give tv1 a reject background; copying tv2's background, which
				// this adapter never changes, undoes that on recycled rows.
				tv1.setBackground(tv2.getBackground());
				tv2.setVisibility(View.VISIBLE);
				tv2.setTextColor(textNormal);
				// Kinds that do not set a quantity would otherwise show one left over from a
				// recycled row.
				tv2.setText(null);
				tv3.setVisibility(View.VISIBLE);
				tv3.setTextColor(textNormal);
				switch (line.kind) {
					case 1:
						String res = line.text;
						// Only the part after the first tab is shown; text without a tab is shown
						// whole.
						int tab = res.indexOf('\t');
						if (tab >= 0) {
							res = res.substring(tab + 1);
						}
						tv1.setText(res);
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						// The top row, the newest line, is marked selected.
						if (lineIndex == 0) {
							tv1.setSelected(true);
						}
						tv2.setText(FileUtils.formatQuantity(line.quantity));
						if ((getCount() - lineIndex) % 2 == 1)
							tv2.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(FileUtils.lineTotal(line.quantity, line.unitPrice)));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 7:
						tv1.setText(getResources().getString(R.string.ps));
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(line.amount));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 3:
						// step is formatted as a percentage for the label, while the amount column
						// shows the absolute paidAmount.
						tv1.setText(getResources().getString(R.string.discount) + " " + FileUtils.formatPercent(line.step) + "%");
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(Math.abs(line.paidAmount)));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 4:
						// side 1 picks the rounding variant of the label; any other value gives
						// the plain one.
						if (line.side == 1) {
							tv1.setText(getResources().getString(R.string.pd_discountrounding));
						} else {
							tv1.setText(getResources().getString(R.string.pd_discount));
						}
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(Math.abs(line.paidAmount)));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 5:
						tv1.setText(getResources().getString(R.string.markup) + " " + FileUtils.formatPercent(line.step) + "%");
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(Math.abs(line.paidAmount)));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 6:
						if (line.side == 1) {
							tv1.setText(getResources().getString(R.string.pd_markuprounding));
						} else {
							tv1.setText(getResources().getString(R.string.pd_markup));
						}
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(Math.abs(line.paidAmount)));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 10:
						res = getResources().getString(R.string.cash);
						// When FiscalManager.isSelectionEnabled() is true, payment labels get " #"
						// plus side + 1; for example, side 0 shows "#1".
						tv1.setText((FiscalManager.isSelectionEnabled())
								? res + " #" + (line.side + 1)
								: res);
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(line.amount));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 11:
						res = getResources().getString(R.string.check);
						if ((line.text != null) && (!line.text.isEmpty())) {
							res += " <" + line.text + ">";
						}
						tv1.setText((FiscalManager.isSelectionEnabled())
								? res + " #" + (line.side + 1)
								: res);
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(line.amount));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 12:
						res = getResources().getString(R.string.card);
						if ((line.text != null) && (!line.text.isEmpty())) {
							// For card payments only the first field of the stored text is shown,
							// taken by ActionRouter for payment kind 12.
							res += " <" + ActionRouter.extractFirstField((byte) 12, line.side, line.text) + ">";
						}
						tv1.setText((FiscalManager.isSelectionEnabled())
								? res + " #" + (line.side + 1)
								: res);
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(line.amount));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 13:
						res = getResources().getString(R.string.credit);
						if (line.text != null && !line.text.isEmpty()) {
							res += " <" + line.text + ">";
						}
						tv1.setText((FiscalManager.isSelectionEnabled())
								? res + " #" + (line.side + 1)
								: res);
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(line.amount));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 14:
						res = getResources().getString(R.string.other);
						if (line.text != null && !line.text.isEmpty()) {
							res += " <" + line.text + ">";
						}
						tv1.setText((FiscalManager.isSelectionEnabled())
								? res + " #" + (line.side + 1)
								: res);
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(line.amount));
						if ((getCount() - lineIndex) % 2 == 1)
							tv3.setTextColor(textShifted);
						break;
					case 16:
						// Tiers below 16 show the disc label with tier + 1. From tier 16 up, the
						// bonus label is used, a positive amount is added to the label text, and
						// the amount column is hidden.
						String text = line.tier < 16 ? getResources().getString(R.string.i_paydisc) + " <" + (line.tier + 1) + ">" : getResources().getString(R.string.i_paybonus);
						if (line.tier >= 16) {
							if (line.amount > 0) {
								text += " " + FileUtils.formatAmount(line.amount);
							}
							tv3.setVisibility(View.GONE);
						}
						tv1.setText(text);
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv3.setText(FileUtils.formatAmount(-line.paidAmount));
						tv2.setVisibility(View.GONE);
						break;
					case 32:
						tv1.setGravity(Gravity.CENTER);
						// mode 3 and 0 get normal colours, while mode 2 and every other value get
						// the theme's reject colours with yellow and red fallbacks.
						if (line.mode == 3) {
							tv1.setText(getResources().getString(R.string.buy_check) + " " + FileUtils.formatDateTime(line.timestamp));
						} else if (line.mode == 2) {
							TypedArray a2 = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_reject});
							tv1.setTextColor(a2.getColor(0, getResources().getColor(R.color.red)));
							a2.recycle();
							a2 = getActivity().obtainStyledAttributes(new int[]{R.attr.color_back_reject});
							tv1.setBackgroundColor(a2.getColor(0, getResources().getColor(R.color.yellow)));
							a2.recycle();
							tv1.setText(getResources().getString(R.string.buy_refund_check) + " " + FileUtils.formatDateTime(line.timestamp));
						} else if (line.mode == 0) {
							tv1.setText(getResources().getString(R.string.check_opened) + " " + FileUtils.formatDateTime(line.timestamp));
							tv1.setTextColor(textShifted);
						} else {
							tv1.setText(getResources().getString(R.string.refund_check) + " " + FileUtils.formatDateTime(line.timestamp));

							TypedArray a2 = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_reject});
							tv1.setTextColor(a2.getColor(0, getResources().getColor(R.color.red)));
							a2.recycle();
							a2 = getActivity().obtainStyledAttributes(new int[]{R.attr.color_back_reject});
							tv1.setBackgroundColor(a2.getColor(0, getResources().getColor(R.color.yellow)));
							a2.recycle();
						}
						tv2.setVisibility(View.GONE);
						tv3.setVisibility(View.GONE);
						break;
					case 33:
						tv1.setGravity(Gravity.CENTER);
						tv1.setText(getResources().getString(R.string.check_closed) + " " + FileUtils.formatDateTime(line.timestamp));
						if ((getCount() - lineIndex) % 2 == 1)
							tv1.setTextColor(textShifted);
						tv2.setVisibility(View.GONE);
						tv3.setVisibility(View.GONE);
						break;
					case 37:
						tv1.setGravity(Gravity.CENTER);
						tv1.setTextColor(textShifted);
						// side 3 prefixes the text with the check-number prompt, side 4 takes its
						// text from DocOps.getLineText, and other values show the stored text.
						if (line.side == 3) {
							tv1.setText(AppState.getString2(R.string.idq_enter_checknumber) + " " + line.text);
						} else if (line.side == 4) {
							tv1.setText(DocOps.getLineText(line));
						} else {
							tv1.setText(line.text);
						}
						tv2.setVisibility(View.GONE);
						tv3.setVisibility(View.GONE);
						break;
					case 38:
						tv1.setGravity(Gravity.CENTER);
						// side 0x0B and 0 are drawn in reject colours; other values use the
						// shifted text colour.
						if (line.side == 0x0B || line.side == 0) {
							TypedArray a2 = getActivity().obtainStyledAttributes(new int[]{R.attr.color_text_reject});
							tv1.setTextColor(a2.getColor(0, getResources().getColor(R.color.red)));
							a2.recycle();
							a2 = getActivity().obtainStyledAttributes(new int[]{R.attr.color_back_reject});
							tv1.setBackgroundColor(a2.getColor(0, getResources().getColor(R.color.yellow)));
							a2.recycle();
						} else {
							tv1.setTextColor(textShifted);
						}
						tv1.setText(line.text);
						tv2.setVisibility(View.GONE);
						tv3.setVisibility(View.GONE);
						break;
					default:
						break;
				}

				return view;
			}

			protected ArrayList<TransactionLog.Record> lines;
		}

		/**
		 * Lists the checks gathered by updateChecks, pairing each record group with its zero-based
		 * slot in numbers.
		 */
		class CheckListAdapter extends BaseAdapter {

			CheckListAdapter(ArrayList<ArrayList<TransactionLog.Record>> checkdata,
									ArrayList<Integer> slotdata) {
				checks = checkdata;
				numbers = slotdata;
			}

			@Override
			public ArrayList<TransactionLog.Record> getItem(int lineIndex) {
				return checks.get(lineIndex);
			}

			@Override
			public int getCount() {
				return checks.size();
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int lineIndex, View view, ViewGroup parent) {
				if (view == null) {
					view = getActivity().getLayoutInflater()
							.inflate(R.layout.app_check_item_2fields, parent, false);
				}
				// Slots start at 0 and table numbers at 1. The row of the current slot gets the
				// theme colour, and other rows have any background from a recycled row removed.
				final int number = numbers.get(lineIndex) + 1;
				if (number == (AppState.dataHolder.slot + 1)) {
					TypedArray a = getActivity().obtainStyledAttributes(new int[]{R.attr.color_back_checks_other});
					int color = a.getColor(0, getResources().getColor(R.color.black));
					a.recycle();
					view.setBackgroundColor(color);
				} else
					view.setBackground(null);
				ArrayList<TransactionLog.Record> check = getItem(lineIndex);

				((TextView) view.findViewById(R.id.check_0)).setText("" + (numbers.get(lineIndex) + 1)); // list is based from 0

				TextView end = (TextView) view.findViewById(R.id.check_1);
				// The row shows the first record's time and reads opened or closed from the last
				// record's kind, using the same 0x21 test as TableButton.
				String str = (check.get(check.size() - 1).kind != 0x21/* 33 */)
						? FileUtils.formatDateTime(check.get(0).timestamp) + ", " + getResources().getString(R.string.opened)
						: FileUtils.formatDateTime(check.get(0).timestamp) + ", " + getResources().getString(R.string.closed);

				end.setText(str);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Selecting a check goes through AppState.screen.onSelect with the
							// table number, the same call a TableButton tap makes.
							AppState.screen.onSelect(number);
						} catch (Exception ex) {
							MessageDialog.showError(ex);
						}
					}
				});

				return view;
			}

			protected ArrayList<ArrayList<TransactionLog.Record>> checks;
			protected ArrayList<Integer> numbers;
		}

		@Override
		void refreshFooter() {
			// Refreshes the fragment's adapter and shows the hot buttons only when
			// AppState.retryEnabled is set, then reloads the goods on both grids.
			CheckFragment.this.adapter.refreshAll();
			getView().findViewById(R.id.apphotbuttons).setVisibility((AppState.retryEnabled) ? View.VISIBLE : View.GONE);
			refreshTotals();
		}
	}

	/**
	 * Shows the goods of selectedGoods in list rows of four GridButtons each.
	 */
	private class GoodsPagerAdapter extends BaseAdapter {

		GoodsList.ItemAdapter items;
		LayoutInflater factory;

		GoodsPagerAdapter() {
			// Reads selectedGoods at construction, so it must be non-null; refreshGoodsPanel only
			// creates this adapter in that case.
			items = selectedGoods.createAdapter();
			factory = getActivity().getLayoutInflater();
			factory = factory.cloneInContext(factory.getContext());
			factory.setFactory(new WidgetFactory());
		}

		@Override
		public int getCount() {
			// Rounds up to whole rows: 10 goods give (10 + 3) / 4 = 3 rows.
			return (items.getCount() + 3) / 4;
		}

		@Override
		public Object getItem(int pageIndex) {
			return items.getItem(pageIndex);
		}

		@Override
		public long getItemId(int pageIndex) {
			return items.getItemId(pageIndex);
		}

		@Override
		public View getView(int pageIndex, View view, ViewGroup parent) {
			GoodsRowGrid page = null;
			// A recycled view is reused only if it is a GoodsRowGrid; otherwise a new row is
			// inflated through the factory.
			if (view instanceof GoodsRowGrid) {
				page = (GoodsRowGrid) view;
			}
			if (page == null) {
				page = (GoodsRowGrid) factory.inflate(R.layout.app_buttons_goods_item, parent, false);
			}
			// each row shows four goods
			int click = pageIndex + 1;
			// The last row is marked so GoodsRowGrid.onDraw leaves out its bottom divider.
			if (click >= getCount()) {
				page.lastPage = true;
			} else {
				page.lastPage = false;
			}
			int index;
			int children;
			index = pageIndex * 4;
			children = items.getCount();
			// Buttons 1 to 3 are hidden first, and the loop below shows only those that have
			// goods; button 0 is not hidden, since every row before getCount holds at least one
			// item.
			for (int x = 1; x < 4; x++) {
				View child = page.getChildAt(x);
				child.setVisibility(View.INVISIBLE);
			}
			// Example: with 10 goods, row 2 starts at index 8 and shows goods 8 and 9 on buttons 0
			// and 1, while buttons 2 and 3 stay hidden.
			for (int i = 0; i < 4; i++) {
				if (i + index < children) {
					GridButton child = (GridButton) page.getChildAt(i);
					child.setVisibility(View.VISIBLE);
					GoodsList.GoodsItem goods = (GoodsList.GoodsItem) getItem(i + index);
					child.bindGoods(goods);
					// Setting itemId to the goods id makes a click call AppState.screen.onKeyUp
					// with that id.
					child.itemId = goods.id;
				}
				else
					break;
			}
			return page;
		}

	}

	/**
	 * A grid key that draws, in order of preference, a two-line number and goods label, a plain
	 * icon, a rounded goods picture, or ordinary button text. Clicks and long clicks are routed to
	 * AppState.screen by view id or by itemId.
	 */
	private static class GridButton extends Button {

		int itemId;
		int textColor;
		Drawable icon;
		boolean drawIcon;
		boolean tintIcon;
		int state;
		int lastState;
		int padding;
		CharSequence defaultText;
		int defaultState;
		GoodsList.GoodsItem goods;
		BitmapShader iconShader;
		File iconFile;

		public GridButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			icon = null;
			drawIcon = tintIcon = false;
			textColor = 0xFFFFFFFF;
			itemId = 0;
			lastState = -1;
			state = 0;
			goods = null;
			padding = 1;
			iconShader = null;
			iconFile = null;
			// Indices 0 to 4 of the IconIds.icons5 attribute set give itemId, the starting state
			// (also kept as defaultState), the icon and the tintIcon and drawIcon flags.
			TypedArray a = context.obtainStyledAttributes(attrs, IconIds.icons5);
			for (int i = 0; i < a.getIndexCount(); ++i) {
				int attr = a.getIndex(i);
				switch (attr) {
					case 0:
						itemId = a.getInt(attr, 0);
						break;
					case 1:
						state = a.getInt(attr, 0);
						defaultState = state;
						break;
					case 2:
						icon = a.getDrawable(attr);
						break;
					case 3:
						tintIcon = a.getBoolean(attr, false);
						break;
					case 4:
						drawIcon = a.getBoolean(attr, false);
						break;
				}
			}
			a.recycle();
			a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
			if (a.getIndexCount() != 0) {
				textColor = a.getColor(a.getIndex(0), 0xFFFFFFFF);
			}
			a.recycle();
			// padding is then replaced by the app_buttons_padding dimension, so the starting value
			// of 1 only matters if that lookup fails.
			padding = getResources().getDimensionPixelSize(R.dimen.app_buttons_padding);
			if (icon != null) {
				// SRC_IN keeps the icon's shape and fills it with the text colour; mutate() keeps
				// that colour out of other users of the same drawable.
				if (tintIcon) {
					icon.mutate();
					icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
				}
			} else {
				drawIcon = false;// no icon at all - nothing to draw
			}
			// The text from the layout is kept so bindGoods can restore it when goods are unbound.
			defaultText = getText();
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Keys without an itemId, and the digit keys, report their view id through
						// onKeyCode; other keys report their itemId through onKeyUp.
						if (itemId == 0 || isDigitKey()) {
							AppState.screen.onKeyCode(v.getId());
						} else {
							AppState.screen.onKeyUp(itemId);
						}
					} catch (Exception ex) {
						AppState.logError(ex);
					}
				}
			});
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					try {
						// A long press maps differently: id-only keys call isKeyAllowed, digit
						// keys call onKeyUp with their itemId, and other keys call onKeyRelease.
						if (itemId == 0) {
							AppState.screen.isKeyAllowed(v.getId());
						} else if (isDigitKey()) {
							AppState.screen.onKeyUp(itemId);
						} else {
							AppState.screen.onKeyRelease(itemId);
						}
					} catch (Exception ex) {
						AppState.logError(ex);
					}
					return true;
				}
			});
		}

		/**
		 * Draws the goods picture from iconFile clipped to a rounded rectangle inset by padding.
		 * It returns false when the button is too small or the file cannot be read or decoded, and
		 * onDraw then falls back to the button text.
		 */
		private final boolean drawRoundedIcon(Canvas canvas) {
			try {
				int l = getLeft();
				int r = getRight();
				int t = getTop();
				int b = getBottom();
				int width = r - l;
				int height = b - t;
				// check bounds
				if (padding < 0)
					padding = 1;
				// The button must be at least four paddings in each direction; with padding 5,
				// anything under 20 by 20 pixels is refused.
				if (width < padding * 4 || height < padding * 4) {
					return false;
				}
				RectF r2 = new RectF(padding, padding, width - padding, height - padding);
				// The shader is built once and reused until onLayout or bindGoods clears it, so
				// the file is read only after a size or goods change.
				if (iconShader == null) {
					// read input stream
					FileInputStream in = new FileInputStream(iconFile);
					Bitmap icon;
					try {
						icon = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					// decodeStream returns null for data it cannot decode, in which case this copy
					// throws and the catch returns false.
					icon = icon.copy(Bitmap.Config.ARGB_8888, true);
					// scale icon
					Matrix m = new Matrix();
					// FILL stretches the picture to the inset rectangle without keeping its aspect
					// ratio.
					m.setRectToRect(new RectF(0, 0, icon.getWidth(), icon.getHeight()), r2, Matrix.ScaleToFit.FILL);
					// shader
					iconShader = new BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					iconShader.setLocalMatrix(m);
				}
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setShader(iconShader);
				// The corner radius equals the padding.
				canvas.drawRoundRect(r2, padding, padding, p);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}

		/**
		 * Used for digit keys that have goods bound: the key's own text is drawn large, with the
		 * goods name at half size below it. It returns false when nothing is drawn, so onDraw
		 * continues to its other options.
		 */
		private final boolean drawTwoLineText(Canvas canvas) {
			if (AppState.resumePending && goods != null) {
				try {
					// Goods in group 15 get the two-line form only while AppState.stopped is set.
					if (AppState.stopped || goods.group != 15) {
						int l = getLeft();
						int r = getRight();
						int t = getTop();
						int b = getBottom();
						int width = r - l;
						int height = b - t;
						int inset = width / 10;
						int innerWidth = width - (inset + inset);

						TextPaint tp = new TextPaint();
						tp.set(getPaint());
						tp.setColor(textColor);
						TextPaint stp = new TextPaint();
						stp.set(getPaint());
						stp.setColor(textColor);
						stp.setTextSize(tp.getTextSize() / 2);
						float textHeight = (tp.descent() - tp.ascent()) + (stp.descent() - stp.ascent());
						float innerHeight = height - (height / 10) - (height / 10);
						// When both lines together are taller than the inner height, the sizes
						// drop to two thirds and one third of the original. Example: 30 and 15
						// become 20 and 10.
						if (textHeight > innerHeight) {
							// try to fit smaller fonts
							stp.setTextSize(tp.getTextSize() / 3);
							tp.setTextSize(tp.getTextSize() * 2 / 3);
						}
						textHeight = tp.descent() - tp.ascent();
						float y = height / 10 + (innerHeight - textHeight - (stp.descent() - stp.ascent())) / 2;
						float x = inset + ((innerWidth) / 2);
						String number = getText().toString();
						String label = goods.name;
						// trim extra symbols
						int index = stp.breakText(label, true, innerWidth, null);
						if (index <= 0)
							index = 1;
						label = label.substring(0, index).trim();
						canvas.drawText(number, x - (tp.measureText(number) / 2), y - tp.ascent(), tp);
						// The second line starts one large line lower, pulled up by two thirds of
						// the small font's descent.
						y += textHeight - ((stp.descent()) * 2 / 3);
						canvas.drawText(label, x - (stp.measureText(label) / 2), y - stp.ascent(), stp);
						return true;
					}
				} catch (Exception ex) { /* ignore */
				}
			}
			return false;
		}

		/**
		 * Centres the icon at its own size, or at half the button size if it is too big. Example:
		 * a 100 by 80 button and a 40 by 40 icon give bounds (30, 20, 70, 60); a 120 by 120 icon
		 * gives (25, 20, 75, 60). It returns true when the icon has no size, which also skips the
		 * fallbacks.
		 */
		private final boolean paintIcon(Canvas canvas) {
			try {
				Drawable d = icon;
				int l = getLeft();
				int r = getRight();
				int t = getTop();
				int b = getBottom();
				int width = r - l;
				int height = b - t;
				int w = d.getIntrinsicWidth();
				int h = d.getIntrinsicHeight();
				if (w <= 0 || h <= 0)
					// icon has no size, nothing to draw
					return true;
				if (w > width || h > height) {// too big, shrink it to half the button
					w = width / 2;
					h = height / 2;
				}
				int x = (width - w) / 2;
				int y = (height - h) / 2;
				if (x < 2)
					x = 2;
				if (y < 2)
					y = 2;
				d.setBounds(x, y, width - x, height - y);
				d.draw(canvas);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}

		/**
		 * Only the ids key_1 to key_9 count as digit keys.
		 */
		private final boolean isDigitKey() {
			switch (getId()) {
				case R.id.key_1:
				case R.id.key_2:
				case R.id.key_3:
				case R.id.key_4:
				case R.id.key_5:
				case R.id.key_6:
				case R.id.key_7:
				case R.id.key_8:
				case R.id.key_9:
					return true;
				default:
					return false;
			}
		}

		/**
		 * The mapping differs from TableButton: here state 1 uses SOFT_TINT and state 2 DIM_TINT.
		 * When AppState.toggleState is non-zero, states 0 and 3 both get NO_TINT. The new filter
		 * is set only when the state changes.
		 */
		private final void applyTint() {
			int newState;
			try {
				// Buttons show their state tint only once AppState.moveDone is set; before that
				// all are untinted.
				if (AppState.moveDone) {
					newState = state;
				} else {
					newState = 0;
				}
				if (newState != lastState) {
					lastState = newState;
					Drawable d;
					d = getBackground();
					float[] tint = NO_TINT;
					if (AppState.toggleState == 0) {
						switch (lastState) {
							case 0:
								break;
							case 1:
								tint = SOFT_TINT;
								break;
							case 2:
								tint = DIM_TINT;
								break;
							case 3:
								tint = HIGHLIGHT_TINT;
								break;
						}
					} else {
						switch (lastState) {
							case 0:
								break;
							case 1:
								tint = BRIGHT_SOFT_TINT;
								break;
							case 2:
								tint = BRIGHT_TINT;
								break;
						}
					}
					d.mutate();
					d.setColorFilter(new ColorMatrixColorFilter(tint));
				}
			} catch (Exception ex) {
			}
		}

		@Override
		public void draw(Canvas canvas) {
			// The tint is applied before super.draw paints the background, so the background is
			// drawn with the current filter.
			applyTint();
			super.draw(canvas);
		}

		/**
		 * Keys without an itemId, or a run without a profileStore, keep whatever they are bound
		 * to.
		 */
		final void reloadGoods() {
			if (itemId != 0 && AppState.profileStore != null) {
				GoodsList.GoodsItem goods = AppState.profileStore.findByCode(itemId);
				bindGoods(goods);
			}
		}

		/**
		 * Binds goods, or with null or a nameless item restores the layout text and default state
		 * and drops the picture. Any exception is swallowed, which leaves the button partly
		 * updated.
		 */
		final void bindGoods(GoodsList.GoodsItem newGoods) {
			try {
				goods = newGoods;
				if (goods == null || goods.name == null || goods.name.isEmpty()) {
					goods = null;
					iconShader = null;
					iconFile = null;
					state = defaultState;
					setText(defaultText);
				} else {
					// Digit keys keep their own text, state and picture, but still store the
					// goods, which drawTwoLineText reads.
					if (!isDigitKey()) {
						setText(goods.name);
						iconShader = null;
						// The picture is the file named by the goods id in the GoodsIcons folder
						// under AppState.tablesPath; it is only opened at draw time.
						iconFile = FileUtils.childOf(AppState.resolveFile(AppState.tablesPath + "/GoodsIcons"), "" + goods.id);
						// Bit 0 of the goods status sets state 1; otherwise the state is 0.
						if ((goods.status & 1) != 0)
							state = 1;
						else
							state = 0;
					}
				}
				invalidate();
			} catch (Exception ex) {
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Each drawing option returns early when it succeeds; if none does, super.onDraw draws
			// the text.
			if (isDigitKey()) {
				// draw two lines
				if (drawTwoLineText(canvas)) {
					return;
				}
			}
			if (AppState.debugEnabled && drawIcon && icon != null) {
				// draw icon only
				if (paintIcon(canvas)) {
					return;
				}
			}
			if (iconFile != null) {
				// draw rounded icon
				if (drawRoundedIcon(canvas)) {
					return;
				}
			}
			super.onDraw(canvas);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The shader holds a matrix scaled to the old size, so it is dropped and rebuilt for
			// the new bounds.
			iconShader = null;
			super.onLayout(changed, l, t, r, b);
		}
	}

	/**
	 * One row of four goods buttons in the goods list; its height is set so that five rows fill
	 * the list.
	 */
	private static class GoodsRowGrid extends ButtonGridBase {
		public GoodsRowGrid(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected int getSuggestedMinimumHeight() {
			// Example: a grandparent 500 pixels high with spacing 5 gives (500 - 40 + 4) / 5 = 92,
			// plus 10 + 1, so 103. If there is no grandparent, the exception falls through to 100.
			try {
				ViewGroup w = (ViewGroup) getParent().getParent();
				int h = (w.getBottom() - w.getTop()) - (spacing * 8);
				h += 4;// deal with integer deviations
				h /= 5;
				return h + (spacing * 2) + 1;
			} catch (Exception ex) { /* ignore */
			}
			return 100;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Draws a bottom divider except on the last row and three vertical dividers at the
			// right edges of the first three cells.
			if (divider != null && showDivider && laidOut) {
				int x, y;
				x = widths[0];
				y = height - spacing;
				if (!lastPage) {
					divider.setBounds(0 + spacing, y - 1, width, y);
					divider.draw(canvas);
				}
				for (int i = 0; i < 3; i++) {
					divider.setBounds(x - 1, 0, x, height - ((lastPage) ? spacing : 0));
					divider.draw(canvas);
					x += widths[i + 1];
				}
			}
		}

		/**
		 * Lays out the four buttons of one goods row side by side.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int[] left;
			int[] right;
			left = new int[5];
			right = new int[5];
			int width;
			int height;
			int sourceHeight;

			// Layout only runs when the size or position changed; otherwise the children keep
			// their earlier places.
			if (changed == false)
				return;

			width = this.width = (r - l);
			height = this.height = (b - t);
			sourceHeight = height;

			// total useful width have spent on margin
			width -= (4 - 1) * spacing;
			// Example: width 400 and spacing 4 leave 400 - 12 - 12 = 376, so each button gets 94.
			// Adding margins gives cells of 98, 102, 102 and 98, which sum to 400 again.
			width -= (3 * spacing);

			// how to distribute the rest between four buttons
			int widthTo = width / 4;
			for (int i = 0; i < 4; i++) {
				widths[i] = widthTo;
			}
			width -= (widthTo * 4);
			for (int i = 0; i < 4; i++) {
				if (width > 0) {
					widths[i] += 1;
					width -= 1;
				} else
					break;
			}

			heights[0] = sourceHeight - (spacing * 2);

			/*
			 * now calculate left and right offsets so that LayOut could use known
			 * dimensions to lay out our children
			 * Dividers are drawn at half width on each side
			 */
			for (int i = 0; i < 4; i++) {
				if (i > 0) {
					left[i] = spacing;
				} else
					left[i] = 0;

				if (i < 3) {
					right[i] = spacing;
				} else
					right[i] = 0;

				// widths now holds full cell widths including the margins, which onDraw uses to
				// place the dividers.
				widths[i] += left[i] + right[i];
			}

			int x = 0;// current cell left edge
			for (int i = 0; i < 4; i++) {
				TextView child = (TextView) getChildAt(i);
				int adj = (showDivider && (i < 3)) ? 1 : 0;
				// A 1-pixel gap is left at the right of the first three buttons for the divider
				// line.
				layoutChild(child, x + left[i], 0, widths[i] - (adj + left[i] + right[i]), heights[0]);

				x += widths[i];
			}
			laidOut = true;
		}

		int width;
		int height;
		boolean laidOut = false;
		boolean lastPage = false;
		int[] widths = new int[5];
		int[] heights = new int[5];
	}

	/**
	 * Five buttons in one row, or in vertical mode one or two columns of five; rows holds the
	 * number of columns.
	 */
	private static class ButtonGrid5x2 extends ButtonGridBase {
		public ButtonGrid5x2(Context context, AttributeSet attrs) {
			super(context, attrs);
			rows = 1;
		}

		/**
		 * Draws a vertical divider at the left of each column and four horizontal dividers between
		 * the five rows.
		 */
		protected void drawVerticalLines(Canvas canvas) {
			int x, y;
			x = spacing;
			y = spacing;
			for (int i = 0; i < rows; i++) {
				divider.setBounds(x - 1, y, x, height - spacing);
				divider.draw(canvas);
				x += widths[i];
			}
			x = 0;
			y = heights[0];
			for (int i = 0; i < 4; i++) {
				divider.setBounds(x + spacing, y - 1, width, y);
				divider.draw(canvas);
				y += heights[i + 1];
			}
		}

		protected void layoutVertical(boolean changed, int l, int t, int r, int b) {
			int[] top;
			int[] bottom;
			top = new int[5];
			bottom = new int[5];
			int width;
			int height;

			if (changed == false)
				return;

			// a second column is used when its first button is shown
			if (getChildCount() > 5) {
				// Child 5 is the first button of the second column; hiding it with GONE collapses
				// the grid to one column.
				View v = (View) getChildAt(5);
				if (v.getVisibility() == View.GONE) {
					rows = 1;
				} else
					rows = 2;
			} else
				rows = 1;

			width = this.width = (r - l);
			height = this.height = (b - t);

			// total useful width have spent on margin
			width -= rows * spacing * 2;

			// how to distribute the rest between the columns
			int widthTo = width / rows;
			// Example: width 300, spacing 4 and two columns leave 300 - 16 = 284, or 142 per
			// column; each column then grows to 150 in the loop below.
			for (int i = 0; i < rows; i++) {
				widths[i] = widthTo;
			}
			width -= (widthTo * rows);
			for (int i = 0; i < rows; i++) {
				if (width > 0) {
					widths[i] += 1;
					--width;
				} else
					break;
			}

			// total useful height have spent on margins
			height -= (5 - 1) * spacing;
			// Height takes eight spacings in all: four between rows and four for the outer
			// margins.
			height -= (2 * spacing) * 2;

			// how to distribute the rest between five buttons
			int heightTo = height / 5;
			for (int i = 0; i < 5; i++) {
				heights[i] = heightTo;
			}
			height -= (heightTo * 5);
			for (int i = 0; i < 5; i++) {
				if (height > 0) {
					heights[i] += 1;
					--height;
				} else
					break;
			}
			for (int i = 0; i < 5; i++) {
				if (i > 0) {
					top[i] = spacing;
				} else
					top[i] = 0;
				if (i < 4) {
					bottom[i] = spacing;
				} else
					bottom[i] = 0;
				// All five widths grow by two spacings, though only the first rows entries
				// describe real columns.
				widths[i] += spacing * 2;
				heights[i] += top[i] + bottom[i];
			}

			// now calculate top and bottom offsets so that LayOut could use known
			// dimensions to lay out our children
			// Dividers are drawn at half height on top and bottom of each cell

			int x = 0;// current cell upper-left corner x and y
			int y = 0;
			for (int j = 0; j < rows; j++) {
				y = 0;
				for (int i = 0; i < 5; i++) {
					// adjust for horizontal dividers
					TextView child1 = (TextView) getChildAt(j * 5 + i);
					// Every column but the last loses one more pixel for the divider, and the
					// first four rows lose one pixel each for theirs.
					int adj = (showDivider && j < rows - 1) ? 1 : 0;
					int heightAdj = spacing * 2 + adj;
					adj = (showDivider && (i < 4)) ? 1 : 0;
					layoutChild(child1, x + spacing * 2, y + top[i], widths[j]
							- heightAdj, heights[i]
							- (top[i] + bottom[i] + adj));
					y += heights[i];
				}
				x += widths[j];
			}
			laidOut = true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (divider != null && showDivider && laidOut) {
				int x;
				// A horizontal grid draws a top divider and four vertical ones between the
				// buttons.
				if (vertical) {
					drawVerticalLines(canvas);
				} else {
					x = widths[0];
					divider.setBounds(spacing, spacing - 1, width - spacing, spacing);
					divider.draw(canvas);
					for (int i = 0; i < 4; i++) {
						divider.setBounds(x - 1, spacing, x, height);
						divider.draw(canvas);
						x += widths[i + 1];
					}
				}
			}
		}

		/*
		 * Lays out five buttons in a row, or in up to two columns when vertical.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int[] left;
			int[] right;
			left = new int[5];
			right = new int[5];
			int width;
			int height;
			int sourceHeight;

			if (changed == false)
				return; // if size hasn't changed - don't do

			// Example: width 500 and spacing 5 leave 500 - 20 - 20 = 460, or 92 per button. With
			// margins, the cells are 97, 102, 102, 102 and 97, which sum to 500.
			if (vertical) {
				layoutVertical(changed, l, t, r, b);
			} else {
				width = this.width = (r - l);
				height = this.height = (b - t);
				sourceHeight = height;

				// total useful width have spent on margin
				width -= (5 - 1) * spacing;
				width -= (2 * spacing) * 2;

				// how to distribute the rest between five buttons
				int widthTo = width / 5;
				for (int i = 0; i < 5; i++) {
					widths[i] = widthTo;
				}
				width -= (widthTo * 5);
				for (int i = 0; i < 5; i++) {
					if (width > 0) {
						widths[i] += 1;
						--width;
					} else
						break;
				}

				// Buttons start two spacings from the top and end at the bottom edge.
				heights[0] = sourceHeight - (spacing * 2);

				// now calculate left and right offsets so that LayOut could use known
				// dimensions to lay out our children
				// Dividers are drawn at half width on each side
				for (int i = 0; i < 5; i++) {
					if (i > 0) {
						left[i] = spacing;
					} else
						left[i] = 0;
					if (i < 4) {
						right[i] = spacing;
					} else
						right[i] = 0;
					widths[i] += left[i] + right[i];
				}

				int x = 0;// current cell left edge
				for (int i = 0; i < 5; i++) {
					// adjust for vertical dividers
					TextView child = (TextView) getChildAt(i);
					int adj = (showDivider && (i < 4)) ? 1 : 0;
					layoutChild(child, x + left[i], spacing * 2, widths[i]
							- (left[i] + right[i] + adj), heights[0]);

					x += widths[i];
				}
				laidOut = true;
			}
		}

		int rows;
		int width;
		int height;
		boolean laidOut = false;
		int[] widths = new int[5];
		int[] heights = new int[5];
	}

	/**
	 * A 5 by 5 key grid in which the button at column 4, row 3 also covers row 4.
	 */
	private static class ButtonGrid5x5 extends ButtonGridBase {
		public ButtonGrid5x5(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
			return super.drawChild(canvas, child, drawingTime);

		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (divider != null && showDivider && laidOut) {
				int x, y;
				x = widths[0];
				y = heights[0];
				// Four vertical and four horizontal dividers; the last horizontal one stops short
				// of the last column, where a single button covers both rows.
				for (int i = 0; i < 4; i++) {
					divider.setBounds(x - 1, 0, x, height);
					divider.draw(canvas);
					if (i < 3) {
						divider.setBounds(0, y - 1, width, y);
					} else {
						divider.setBounds(0, y - 1, width - widths[4] - 1, y);
					}
					divider.draw(canvas);
					x += widths[i + 1];
					y += heights[i + 1];
				}
			}
		}

		/*
		 * Lays out a 5x5 grid of buttons; the button in the last column and fourth
		 * row spans two rows.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int[] left;
			int[] right;
			left = new int[5];
			right = new int[5];
			int width;
			int height;

			if (changed == false)
				return; // if size hasn't changed - don't do

			width = this.width = (r - l);
			height = this.height = (b - t);

			// total useful width have spent on margin
			width -= (5 - 1) * spacing;
			width -= (2 * spacing) * 2;

			// how to distribute the rest between five buttons
			int widthTo = width / 5;
			for (int i = 0; i < 5; i++) {
				widths[i] = widthTo;
			}
			width -= (widthTo * 5);
			for (int i = 0; i < 5; i++) {
				if (width > 0) {
					widths[i] += 1;
					--width;
				} else
					break;
			}

			// total useful height have spent on margins
			height -= (5 - 1) * spacing;
			height -= (2 * spacing) * 2;

			// how to distribute the rest between five buttons
			int heightTo = height / 5;
			for (int i = 0; i < 5; i++) {
				heights[i] = heightTo;
			}
			height -= (heightTo * 5);
			for (int i = 0; i < 5; i++) {
				if (height > 0) {
					heights[i] += 1;
					--height;
				} else
					break;
			}
			/*
			 * now calculate the offsets on both sides of each cell so that the
			 * children can be laid out with known dimensions
			 */
			for (int i = 0; i < 5; i++) {
				if (i > 0) {
					left[i] = spacing;
				} else {
					left[i] = 0;
				}
				if (i < 4) {
					right[i] = spacing;
				} else {
					right[i] = 0;
				}
				widths[i] += left[i] + right[i];
				heights[i] += left[i] + right[i];
			}

			int x = 0;// current cell upper-left corner x and y
			int y = 0;
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					// Children are taken column by column: child i * 5 + j sits in column i and
					// row j.
					TextView child = (TextView) getChildAt(i * 5 + j);
					// For column 4, row 3 the button covers both remaining rows, and the break
					// means child 24 is not laid out by this loop.
					if ((i == 4) && (j == 3)) {
						// this button spans two rows
						layoutChild(child, x + spacing, y + spacing, widths[i]
								- spacing, heights[j] + heights[j + 1] - spacing);
						break;// this can only be last column
					} else {
						// The cell margins are reused for the vertical offsets, since rows and
						// columns share the same left and right spacing values.
						int widthAdj = (showDivider && (i < 4)) ? 1 : 0;
						int heightAdj = (showDivider && j < 4) ? 1 : 0;
						widthAdj = left[i] + right[i] + widthAdj;
						heightAdj = left[j] + right[j] + heightAdj;

						layoutChild(child, x + left[i], y + left[j], widths[i]
								- widthAdj, heights[j] - heightAdj);

						y += heights[j];
					}
				}
				x += widths[i];
				y = 0;
			}
			laidOut = true;
		}

		boolean laidOut = false;
		int width;
		int height;
		int[] widths = new int[5];
		int[] heights = new int[5];
	}

	/**
	 * Common base of the button grids: it reads the spacing, divider and orientation attributes
	 * and places children at exact sizes.
	 */
	private static abstract class ButtonGridBase extends ViewGroup {
		int spacing;
		boolean showDivider;
		boolean vertical;
		Drawable divider;

		ButtonGridBase(Context context, AttributeSet attrs) {
			super(context, attrs);
			spacing = 0;
			showDivider = false;
			vertical = false;
			divider = null;
			// Indices 0 to 2 of the IconIds.icons3 attribute set give the divider drawable, the
			// spacing and the showDivider flag.
			TypedArray a = context.obtainStyledAttributes(attrs, IconIds.icons3);
			for (int i = 0; i < a.getIndexCount(); ++i) {
				int attr = a.getIndex(i);
				switch (attr) {
					case 0:
						divider = a.getDrawable(attr);
						break;
					case 1:
						spacing = a.getDimensionPixelOffset(attr, 0);
						// Spacing above 1 is halved, because it is applied on both sides of a
						// boundary; for example, 10 becomes 5 on each side, while 1 stays 1.
						if (spacing > 1) { // minimum
							spacing = spacing / 2;
						}
						break;
					case 2:
						showDivider = a.getBoolean(attr, false);
						break;
				}
			}
			a.recycle();
			// orientation
			a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
			if (a.getIndexCount() != 0) {
				// The standard orientation attribute uses 1 for vertical.
				vertical = a.getInt(a.getIndex(0), 0) == 1;
			}
			a.recycle();
			if (showDivider) {
				if (divider == null) {
					TypedValue v = new TypedValue();
					// Without a divider in the attributes, the theme's divider attribute is used,
					// if the theme defines one.
					if (context.getTheme().resolveAttribute(R.attr.divider, v, true)) {
						divider = getResources().getDrawable(v.resourceId);
					}
				}

				if (divider != null) {
					// Drawing is turned on only when there is a divider to draw, so grids without
					// dividers skip onDraw.
					setWillNotDraw(false);
				}
			}
		}

		/**
		 * Measures the child at exactly width by height before placing it at (l, t), so every
		 * button gets the cell size whatever its own layout params say.
		 */
		final void layoutChild(View c, int l, int t, int width, int height) {
			c.measure(MeasureSpec.EXACTLY | width, MeasureSpec.EXACTLY | height);
			c.layout(l, t, (l + width), (t + height));
		}

		@Override
		public boolean shouldDelayChildPressedState() {
			return false;
		}
	}

	/**
	 * Lays out three children in a row, or in a column when orientation is 1: a first panel, a
	 * middle panel of fixed size, and a buttons panel. The middle panel's layout width or height
	 * is used as a pixel count in this arithmetic.
	 */
	private static final class SplitLayout extends ViewGroup {
		int orientation;
		boolean tablesShown;

		public SplitLayout(Context context, AttributeSet aset) {
			super(context, aset);
			this.orientation = 0;
			this.tablesShown = false;
			TypedArray a = context.obtainStyledAttributes(aset, new int[]{android.R.attr.orientation});
			if (a.getIndexCount() != 0) {
				int i = a.getInt(a.getIndex(0), 0);
				this.orientation = i;
			}
			a.recycle();
		}

		@Override
		public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
			// LinearLayout params let the children's XML size attributes be read, which the layout
			// methods then take from the middle child.
			return new LinearLayout.LayoutParams(getContext(), attrs);
		}

		private final void layoutHorizontal(boolean changed, int l2, int t2, int r2,
																				int b2) {

			// Example: with 1000 pixels left after padding and a 200-pixel middle panel, the
			// tables screen with spacing 3 gives the first panel (800 / 10) * 9 + 6 = 726 and the
			// buttons panel 74; other screens give 400 each.
			int width = r2 - (l2 +  this.getPaddingRight());
			int height = b2 - (t2 + this.getPaddingBottom());

			int left = this.getPaddingLeft();
			int top = this.getPaddingTop();

			View c1 = this.getChildAt(0);// checks / tables panel
			View c2 = this.getChildAt(1);// middle panel
			LayoutParams lp = c2.getLayoutParams();

			View c3 = this.getChildAt(2);// buttons panel
			int splitInset;
			int gap;
			ButtonGridBase bgb;
			if (this.tablesShown) {
				bgb = (ButtonGridBase) c3.findViewById(R.id.buttongrid);
				if (bgb != null) {
					splitInset = bgb.spacing * 2;
				} else
					splitInset = 0;
				width = width - left;
				gap = ((width - lp.width) / 10) * 9 + splitInset;
			} else {
				width = width - left;
				gap = ((width - lp.width) / 2);
			}
			this.thirdWidth = width - gap - lp.width;

			// When the buttons panel is GONE, its share goes to the first panel and it is not laid
			// out.
			if (c3.getVisibility() == View.GONE) {
				gap += this.thirdWidth;
				this.thirdWidth = 0;
			}
			// The available size is handed to the TablesGrid before its parent panel is measured,
			// because TablesGrid.onMeasure bases cellSize and its content size on it.
			TablesGrid tg = (TablesGrid) c1.findViewById(R.id.window_tables_grid);
			if (tg != null) {
				tg.availWidth = gap;
				tg.availHeight = height - top;
			}
			measureAndLayout(c1, left, top, left + gap, height);
			measureAndLayout(c2, left + gap, top, left + gap + lp.width, height);
			if (this.thirdWidth != 0) {
				measureAndLayout(c3, left + gap + lp.width, top, left + gap + lp.width
						+ this.thirdWidth, height);
			}
		}

		/**
		 * The same split as layoutHorizontal, applied to height; thirdWidth then holds the height
		 * of the buttons panel.
		 */
		private final void layoutVertical(boolean changed, int l2, int t2, int r2,
																			int b2) {

			int width = r2 - (l2 + this.getPaddingRight());
			int height = b2 - (t2 + this.getPaddingBottom());

			int left = this.getPaddingLeft();
			int top = this.getPaddingTop();

			View c1 = this.getChildAt(0);// checks / tables panel
			View c2 = this.getChildAt(1);// middle panel
			LayoutParams lp = c2.getLayoutParams();

			View c3 = this.getChildAt(2);// buttons panel
			int splitInset;
			int gap;
			ButtonGridBase bgb;
			if (this.tablesShown) {
				bgb = (ButtonGridBase) c3.findViewById(R.id.buttongrid);
				if (bgb != null) {
					splitInset = bgb.spacing * 2;
				} else
					splitInset = 0;
				height = height - top;
				gap = ((height - lp.height) / 10) * 9 + splitInset;
			} else {
				height = height - top;
				gap = ((height - lp.height) / 2);
			}
			this.thirdWidth = height - gap - lp.height;

			if (c3.getVisibility() == View.GONE) {
				gap += this.thirdWidth;
				this.thirdWidth = 0;
			}
			TablesGrid tg = (TablesGrid) c1.findViewById(R.id.window_tables_grid);
			if (tg != null) {
				tg.availWidth = width - left;
				tg.availHeight = gap;
			}
			measureAndLayout(c1, left, top, width, top + gap);
			measureAndLayout(c2, left, top + gap, width, top + gap + lp.height);

			if (this.thirdWidth != 0) {
				measureAndLayout(c3, left, top + gap + lp.height, width, top + gap + lp.height
						+ this.thirdWidth);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l2, int t2, int r2,
														int b2) {
			// orientation 0 is horizontal, matching the standard attribute; any other value lays
			// the panels out top to bottom.
			if (this.orientation == 0)
				this.layoutHorizontal(changed, l2, t2, r2, b2);
			else
				this.layoutVertical(changed, l2, t2, r2, b2);
		}

		@Override
		public boolean shouldDelayChildPressedState() {
			return false;
		}

		private final void measureAndLayout(View child, int l2, int t2, int r2,
																				int b2) {
			child.measure(MeasureSpec.EXACTLY | (r2 - l2), MeasureSpec.EXACTLY
					| (b2 - t2));
			child.layout(l2, t2, r2, b2);
		}

		int thirdWidth;
	}

	/**
	 * Being static, the selected goods outlive the view and are shared by every instance of this
	 * fragment.
	 */
	private static GoodsList selectedGoods;

	// color matrices used to tint button backgrounds by state
	static final float[] HIGHLIGHT_TINT = {0.33F, 0.543F, 0.543F, 0.0F, 40.0F, 0.33F, 0.37F, 0.37F, 0.0F, 0.0F, 0.33F, 0.155F,
			0.155F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
	static final float[] DIM_TINT = {0.6F, 0.6F, 0.6F, 0.0F, 0.0F, 0.2F, 0.2F, 0.2F, 0.0F, 0.0F, 0.2F, 0.2F, 0.2F, 0.0F, 0.0F,
			0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
	static final float[] SOFT_TINT = {0.33F, 0.37F, 0.37F, 0.0F, 0.0F, 0.33F, 0.543F, 0.543F, 0.0F, 0.0F, 0.33F, 0.155F,
			0.155F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
	static final float[] GREY_TINT = {0.5F, 0.5F, 0.5F, 0.0F, 0.0F, 0.33F, 0.33F, 0.33F, 0.0F, 0.0F, 0.5F, 0.5F, 0.5F, 0.0F,
			0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
	static final float[] BRIGHT_TINT = {0.33F, 0.543F, 0.543F, 0.0F, 128.0F, 0.33F, 0.37F, 0.37F, 0.0F, 64.0F, 0.33F, 0.155F,
			0.155F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F, 128.0F};
	static final float[] BRIGHT_DIM_TINT = {0.6F, 0.6F, 0.6F, 0.0F, 128.0F, 0.2F, 0.2F, 0.2F, 0.0F, 0.0F, 0.2F, 0.2F, 0.2F, 0.0F,
			0.0F, 0.0F, 0.0F, 0.0F, 0.7F, 80.0F};
	static final float[] DIM_ALT_TINT = {0.6F, 0.6F, 0.6F, 0.0F, 0.0F, 0.2F, 0.2F, 0.2F, 0.0F, 0.0F, 0.2F, 0.2F, 0.2F, 0.0F,
			128.0F, 0.0F, 0.0F, 0.0F, 0.7F, 80.0F};
	static final float[] BRIGHT_SOFT_TINT = {0.33F, 0.37F, 0.37F, 0.0F, 0.0F, 0.33F, 0.543F, 0.543F, 0.0F, 80.0F, 0.33F, 0.155F,
			0.155F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7F, 80.0F};
	/**
	 * NO_TINT is the identity colour matrix, which leaves colours unchanged.
	 */
	static final float[] NO_TINT = {1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F,
			0.0F, 0.0F, 0.0F, 1.0F, 0.0F};

	/**
	 * Created in onViewCreated and detached in onDestroyView.
	 */
	CheckPageView pageView;
	private GoodsList lastGoods = null;

	/**
	 * Switches the holder between the button grid and the goods list, rebuilding the list adapter
	 * only when a different GoodsList object is selected. The grid may not exist yet, which is why
	 * it is checked for null.
	 */
	private void refreshGoodsPanel() {
		try {
			FrameLayout framePanel = (FrameLayout) getView().findViewById(R.id.buttongridholder);
			View checksPanel = framePanel.findViewById(R.id.buttongrid);
			View goodsPanel = framePanel.findViewById(R.id.goods_ll);

			if (selectedGoods == null) {
				// Show the buttons grid, hide the goods panel
				if (checksPanel != null) {
					checksPanel.setVisibility(View.VISIBLE);
				}
				goodsPanel.setVisibility(View.INVISIBLE);

			} else {
				// Hide the buttons grid, show the goods panel
				if (checksPanel != null) {
					checksPanel.setVisibility(View.INVISIBLE);
				}
				goodsPanel.setVisibility(View.VISIBLE);
				// The list adapter is replaced only when a different GoodsList object is
				// selected; onViewCreated clears lastGoods to force a rebuild.
				if (lastGoods != selectedGoods) {
					// needed update adapter in view
					lastGoods = selectedGoods;
					ListView listView = (ListView) getView().findViewById(R.id.goods_lv);
					listView.setAdapter(new GoodsPagerAdapter());
				}
			}
		} catch (Exception ex) {
			AppState.logError(ex);
		}
	}

	@Override
	View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		try {
			// The cloned inflater carries WidgetFactory, so custom tags in app_page1 and anything
			// it includes become the widgets declared here.
			LayoutInflater widgetInflater = inflater.cloneInContext(inflater.getContext());
			widgetInflater.setFactory(new WidgetFactory());

			v = widgetInflater.inflate(R.layout.app_page1, container, false);

			// let the input field take focus on touch
			(v.findViewById(R.id.input)).setFocusableInTouchMode(true);

			// default header, replaced when the screen changes
			TableLayout tl = (TableLayout) v.findViewById(R.id.tabletext);
			// Starts with the current-check header; onScreenChanged replaces it for each screen.
			tl.addView(inflater.inflate(R.layout.app_header_curcheck, container, false));

			v.findViewById(R.id.header_btn_go)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The page's parent is expected to be a PagerHost; the button moves it
							// to page 1.
							PagerHost pager = (PagerHost)
									getView().getParent();
							if (pager != null) {
								pager.setCurrentItem(1);
							}
						}
					});

			v.findViewById(R.id.header_logo).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Returning false leaves the press unconsumed, so lifting the finger after a
					// long press also fires the click listener below.
					AppState.toggleMode();
					return false;
				}
			});
			v.findViewById(R.id.header_logo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						new HelpDialogFragment(
								((TextView) getView().findViewById(R.id.header_txt)).getText());
					} catch (Exception ex) {
						MessageDialog.showError(ex);
					}
				}
			});
			v.findViewById(R.id.header_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						HelpDialogFragment.HelpPage helpPage =
								AppState.screen.createMenu();
						if (helpPage != null) {
							new HelpDialogFragment(helpPage, ((TextView) getView().findViewById(R.id.header_txt)).getText());
						}
					} catch (Exception ex) {
						MessageDialog.showError(ex);
					}
				}
			});
			// The hot buttons start hidden unless AppState.retryEnabled is set; refreshFooter
			// switches them later.
			if (!AppState.retryEnabled) {
				v.findViewById(R.id.apphotbuttons).setVisibility(View.GONE);
			}

		} catch (Exception ex) {
			AppState.logError(ex);
		}
		return v;
	}

	@Override
	void onDestroyView() {
		// Detaching stops AppState2 from calling handlers that would look up views of a destroyed
		// view.
		AppState2.detachListener(pageView);
	}

	@Override
	void onViewCreated(final View view, Bundle savedInstanceState) {
		try {
			// Clearing lastGoods makes refreshGoodsPanel build a new adapter for the new ListView,
			// even when the same goods are still selected.
			lastGoods = null;// force the goods list to be rebuilt
			refreshGoodsPanel();
			super.onViewCreated(view, savedInstanceState);
			// The listener is attached after the view exists, since its handlers look up views
			// through getView().
			pageView = new CheckPageView();
			AppState2.attachListener(pageView);
			// The first refresh binds goods to any grid buttons already present, without waiting
			// for an update from AppState2.
			pageView.refreshTotals();
		} catch (Exception ex) {
			AppState.logError(ex);
		}
	}

}
