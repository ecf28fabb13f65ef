/*
 * Runs the main sale screen of the register. Typed characters collect in input, operator keys move
 * a value into prefix and set operation, and handleEnter acts on that triple. It adds goods by
 * code, id or scale weight, applies discounts and markups, records cash in or out, or pays. A
 * non-null payType switches the screen into payment mode, where plus and minus cycle the payment
 * type, digits form the tendered amount and refreshDisplay reserves that amount on the main
 * totals. processPayment and addGood both work in stages: each dialog, verification, bonus or
 * guardAction callback calls back with a later PayStep or a higher flags value, so stages already
 * passed are skipped. Goods groups are browsed through loadCheck, which keeps the path of parent
 * ids in checkStack.
 */
package com.DorteNex.cloud;

import com.DorteNex.cloud.TransactionLog.Record;
import com.DorteNex.cloud.TransactionLog.Summary;
import com.DorteNex.cloud.GoodsList.GoodsItem;
import com.DorteNex.cloud.MessageDialog.DialogCallback;

import java.util.ArrayList;

final class SaleInput extends KeypadHandler {
	/**
	 * Typed text, null rather than empty when nothing is typed. Backspace on the last character
	 * and every reset set it back to null, and refreshDisplay shows it after prefix and the
	 * operation label.
	 */
	private String input = null; // Vstupní text
	/**
	 * Pending operator. Null means plain entry, where Enter adds goods by code or starts payment.
	 * resetInput, cancelCheck and onResume clear it together with input and prefix.
	 */
	private InputOp operation = null; // Operace vstupu
	/**
	 * Value captured when the operator was chosen: the formatted count for MUL (with a leading "-
	 * " after a minus), the formatted amount for CASH_IN and CASH_OUT, the percent for PERCENT, or
	 * "- " alone for negative weighing. cancelInput turns it back into input.
	 */
	private String prefix = null; // Prefix vstupu
	/**
	 * Set by plus on a closed check when purchaseEnabled. When the next line opens a check it
	 * selects markers 2 or 3 instead of 0 or 1, and it is reset right after.
	 */
	private boolean buying = false; // Režim příjmu
	/**
	 * Non-null while in payment mode; handleEnter, typeChar, plus and minus then act on the amount
	 * and payment type instead of goods. resetBonus sets it back to null.
	 */
	private PayType payType = null; // Typ platby
	/**
	 * True after a good was written to the scale, until Enter reads a positive weight or
	 * cancelInput clears it; most keys are refused meanwhile.
	 */
	private boolean waitingScan = false; // Čekání na váhu
	/**
	 * Set by onStart and cleared by onPause and onResume. While set, key handlers only clear text,
	 * and refreshDisplay leaves the payment label and reserved amount alone.
	 */
	private boolean suspended = false;
	/**
	 * Set while the payment comment or confirmation dialog is shown, so a second Enter or pay key
	 * cannot start processPayment again underneath it.
	 */
	private boolean dialogOpen = false; // Otevřený dialog platby
	private int pendingMode = 0; // Zobrazený součet (0 - celý, 1 a 2 - části)
	/**
	 * Read by processPayment at ppStart: while false it calls requestBonus(true) and stops there,
	 * and requestBonus decides how the payment resumes.
	 */
	private boolean bonusChecked = false;
	/**
	 * Loyalty credit for OTHER payments. The usable rest is bonusSum minus mainTotals.creditPaid,
	 * which also decides whether OTHER can be selected at all.
	 */
	private long bonusSum = 0;
	/**
	 * Last goods group list passed to setCheck; loadCheck tests against it whether a new parent
	 * belongs to the shown level.
	 */
	private GoodsList currentCheck = null;
	/**
	 * Parent ids from the root down to the shown group, at most 20 entries; goBack pops it and
	 * loadCheck(0) empties it.
	 */
	private ArrayList<Integer> checkStack = new ArrayList<>();
	/**
	 * True for 2000 ms after a back press that had nothing to cancel; a second press in that
	 * window exits.
	 */
	private boolean backPressed = false;
	/**
	 * Entry state saved before a price prompt; handleEnter and cancelInput restore input, prefix
	 * and operation from this field and the next two.
	 */
	private String savedEntry;
	private String savedPrefix;
	private InputOp savedOperator;
	/**
	 * Good waiting for a price or a return check number, with its count stored in its pendingCount
	 * field; addGood receives both again when the prompt is answered.
	 */
	private GoodsItem pendingGood;
	/**
	 * Set only by addPayment, which clears pendingGood, while addGood clears this one, so
	 * handleEnter can tell which of the two to finish.
	 */
	private Record pendingLine; // Položka čekající na zadání čísla dokladu
	/**
	 * Payment comment from the dialog in processPayment. It is reset on each pass before
	 * ppCommented, shown in the confirmation text and passed to startPayment.
	 */
	private String comment;

	/**
	 * Replaces the global screen with a fresh instance and calls showNext, which resumes a payment
	 * already recorded or just redraws the entry line.
	 */
	static final void startNew() {
		AppState.screen = new SaleInput(); // Hlavní obrazovka
		AppState.screen.showNext();
	}

	/**
	 * Handles the goods key through AppState2.tryHandle. When that yields a String, the text
	 * becomes input and is processed like a code typed and confirmed with Enter. Returns false
	 * only when tryHandle declines, so isKeyAllowed reports the key as not consumed; every refusal
	 * above still returns true.
	 */
	final boolean handleGoodsKey() {
		if ((suspended) || (AppState2.isBusy())) {
			clearText();
			return true;
		}

		if (waitingScan) {
			clearText();
			return true;
		}

		// Payment in progress
		if (payType != null) {
			clearText();
			return true;
		}

		// A pending price prompt is undone first, restoring the saved entry, so the operator test
		// below sees the state from before the prompt.
		if (operation == InputOp.ENTER_PRICE) {
			cancelInput();
		}

		// Invalid operation
		if (!((operation == null) || (operation == InputOp.MUL) || (operation == InputOp.WEIGHT) ||
				((operation == InputOp.MINUS) && (prefix == null)))) {
			// Reached for any operation other than none, MUL, WEIGHT or a bare MINUS with no
			// prefix, since a goods code cannot complete a percent, cash or count entry.
			clearText();
			return true;
		}

		if (AppState2.tryHandle(new AppState2.Callback() {
			@Override
			public void onResult(Object result) {
				if (result instanceof String) {
					input = (String)result;
					refreshDisplay();
					handleEnter();
				}
			}
		})) {
			return true;
		}

		return false;
	}

	/**
	 * Lets the host act only while a check is open, the data holder has no payment running and
	 * this screen is not in payment mode.
	 */
	@Override
	boolean canHandle() {
		return (AppState.dataHolder.inTransaction) && (!AppState.dataHolder.busy)
				&& (payType == null);
	}

	/**
	 * Dispatches the function keys, and unknown ids go to the superclass. Any exception is logged
	 * and the key is still reported as handled.
	 */
	@Override
	boolean onKeyCode(int e) {
		try {
			// Key disabled for input
			if ((suspended) || (AppState2.isBusy())) {
				clearText();
				return true;
			}

			// While a transient message (currentText) is shown, the first press of any listed key
			// only dismisses it and restores the fallback text; the key's own action needs a
			// second press.
			if (currentText != null) {
				switch (e) {
					case R.id.key_keys:
					case R.id.key_checks:
					case R.id.key_goods:
					case R.id.key_plus:
					case R.id.key_minus:
					case R.id.key_reject:
					case R.id.key_mul:
					case R.id.key_perc:
					case R.id.key_subtotal:
					case R.id.key_root:
					case R.id.key_card:
					case R.id.key_cash:
					case R.id.key_esc:
					case R.id.key_enter:
					case R.id.key_bs:
					case R.id.key_back:
						currentText = null;
						setFallbackText(fallbackText);
						return true;
				}
			}

			// Back to the whole total
			if (pendingMode != 0) {
				setMode(0);
			}

			switch (e) {
				case R.id.key_keys:
					clearAll();
					break;

				case R.id.key_checks:
					showChecks();
					break;

				case R.id.key_goods:
					showGoodsSearch();
					break;

				case R.id.key_plus:
					handlePlus();
					break;

				case R.id.key_minus:
					handleMinus();
					break;

				case R.id.key_reject:
					handleReject();
					break;

				case R.id.key_mul:
					handleMul();
					break;

				case R.id.key_perc:
					handlePercent();
					break;

				case R.id.key_subtotal:
					handleSubtotal();
					break;

				case R.id.key_root:
					goBack();
					break;

				case R.id.key_card:
					payByCard();
					break;

				case R.id.key_cash:
					payByCash();
					break;

				case R.id.key_esc:
					cancelInput();
					break;

				case R.id.key_enter:
					handleEnter();
					break;

				case R.id.key_bs:
					backspace();
					break;

				case R.id.key_back:
					armDoubleTap();
					break;

				default:
					return super.onKeyCode(e);
			}
		} catch (Exception e1) {
			AppState.logError(e1);
		}
		return true;
	}

	/**
	 * Leaves suspended mode, reloads the data holder and shows its main totals before the kind-10
	 * test below; that cancellation goes through cancelCheck, so guard code 3 is still asked.
	 */
	@Override
	void onPause() {
		suspended = false;
		refreshDisplay();
		AppState.dataHolder.reloadNow();
		AppState2.setDocument(AppState.dataHolder.mainTotals);

		// Last line of type 10 is cancelled
		if ((AppState.dataHolder.lastEntry() != null) && (AppState.dataHolder.lastEntry().kind == 10)) {
			cancelCheck(false, null);
		}
	}

	/**
	 * Resets entry, bonus and payment state, shows the check-closed text, closes the check and
	 * opens the cloud client; failures are only logged.
	 */
	@Override
	void onResume() {
		try {
			suspended = false;
			input = null;
			operation = null;
			prefix = null;
			resetBonus();
			setFallbackText(AppState.getString2(R.string.check_closed));

			// Next check number
			AppState.dataHolder.closeCheck(0, AppState.dataHolder.maxTag += 1);
			AppState2.setDocument(AppState.dataHolder.mainTotals);
			AppState.cloudClient.open();
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	/**
	 * Takes a released key code as a goods code: it becomes input and handleEnter runs. The gates
	 * match handleGoodsKey, except that a pending scan is cancelled instead of refusing the key.
	 */
	@Override
	final void onKeyUp(int keycode) {
		if ((suspended) || (AppState2.isBusy())) {
			clearText();
			return;
		}

		if (waitingScan) { // Cancel scanning
			cancelInput();
		}

		// Payment in progress
		if (payType != null) {
			clearText();
			return;
		}

		if (operation == InputOp.ENTER_PRICE) {
			cancelInput();
		}

		// Invalid operation
		if (!((operation == null) || (operation == InputOp.MUL) || (operation == InputOp.WEIGHT) ||
				((operation == InputOp.MINUS) && (prefix == null)))) {
			clearText();
			return;
		}

		input = Integer.toString(keycode);
		refreshDisplay();
		handleEnter();
	}

	// Uvolnění klávesy
	@Override
	final void onKeyRelease(int keycode) {
		// Outside stopped mode, a good whose id equals the key code is queued for saving with no
		// follow-up action; unknown ids only clear text.
		if (AppState.stopped) {
			clearText();
			return;
		}

		GoodsItem saved = AppState.profileStore.findById(keycode);
		if (saved == null) {
			clearText();
			return;
		}

		DocEditor.queueSaveEntry(saved, null);
	}

	// Přidání zboží podle čísla
	private void addGoodById(int id, long count, long price) {
		// Adds by numeric id, used by the scale path and onRange. The supplied price is written
		// onto the item returned by findById only when that item has no price of its own; then
		// addGood runs with flags 0.
		if (payType != null) {
			clearText();
			return;
		}

		// Validate
		GoodsItem data = AppState.profileStore.findById(id);
		if (data == null) {
			setTextResource(R.string.good_not_found);
			return;
		}

		// Use the supplied price when the good has none
		if ((data.wideCode <= 0) && (price > 0)) {
			data.wideCode = price;
		}

		addGood(count, data, 0, null);
	}

	// Přidání zboží
	private void addGood(final long count, final GoodsItem good, int flags, String comment) {
		// Adds count of good to the check, opening a check when none is open. flags says how far
		// the caller already got, and each check runs only up to a level: status bit 2 and the
		// forced price prompt need 0, the stock check at most 1, guardAction at most 2 and the
		// return check number at most 3. So a price answer resumes with 1, a stock override or
		// guard retry with 2, and a check number answer with 4, which skips them all.
		try {
			if (payType != null) {
				clearText();
				return;
			}

			// A zero count would add nothing, and a null good can come from a failed lookup in a
			// caller.
			if ((count == 0) || (good == null)) {
				clearText();
				return;
			}

			// Goods with flag 2 are handled separately
			if ((flags <= 0) && ((good.status & 2) != 0)) {
				if (DocOps.isBlocked(good)) {
					input = null;
					operation = null;
					prefix = null;
					refreshDisplay(); // Clear input
				} else {
					clearText();
				}

				return;
			}

			// Integer count for goods sold by one item
			if ((!good.enabled) && (count % FileUtils.parseCount("1") != 0)) {
				clearText();
				return;
			}

			// Price is asked for goods without price and optionally for returns
			boolean askPrice = (good.wideCode <= 0);
			if ((!askPrice) && (flags <= 0) && (AppState.pendingSync)) {
				askPrice = ((!AppState.dataHolder.inTransaction) && (count < 0)) ||
						((AppState.dataHolder.inTransaction) && (AppState.dataHolder.mode == 1));
			}

			if (!askPrice) {
				// Check stock
				if ((flags <= 1) && (AppState.pageIndex != 0)) {
					boolean skipCheck = false;

					if (!AppState.dataHolder.inTransaction) {
						skipCheck = (buying) ? (count > 0) : (count < 0);
					} else {
						if (count <= 0) {
							skipCheck = true;
						} else {
							skipCheck = ((AppState.dataHolder.mode != 0)
									&& (AppState.dataHolder.mode != 2));
						}
					}

					if (!skipCheck) {
						try {
							AppState.dataHolder.checkStock(good.id, Math.abs(count));
						} catch (Exception e) {
							// Only pageIndex 1 offers an override: onAlternate repeats the call
							// with flags 2, past the stock check, while onConfirm just drops the
							// input. Other pages show the error alone.
							if (AppState.pageIndex == 1) { // Allow to continue anyway
								MessageDialog.showLongInput(FileUtils.errorText(e), new DialogCallback() {
									@Override
									void onConfirm() {
										input = null;
										refreshDisplay();
									}

									@Override
									void onAlternate() {
										addGood(count, good, 2, null);
									}
								});
							} else {
								MessageDialog.showErrorMessage(FileUtils.errorText(e), new DialogCallback() {
									@Override
									void onConfirm() {
										input = null;
										refreshDisplay();
									}
								});
							}
							return;
						}
					}
				}

				// Access rights
				if (flags <= 2) {
					if (count > 0) {
						if (guardAction(0, new Runnable() {
							@Override
							public void run() {
								addGood(count, good, 2, null);
							}
						})) {
							return;
						}
					} else {
						if (AppState.dataHolder.inTransaction) {
							if (guardAction(4, new Runnable() {
								@Override
								public void run() {
									addGood(count, good, 2, null);
								}
							})) {
								return;
							}
						} else {
							if (guardAction(7, new Runnable() {
								@Override
								public void run() {
									addGood(count, good, 2, null);
								}
							})) {
								return;
							}
						}
					}
				}

				// Ask for the number of the returned check
				if ((flags <= 3) && (count < 0) && (AppState.askReturnCheckNumber) &&
						(!AppState.dataHolder.inTransaction)) {
					// Only on a closed check, with a negative count and askReturnCheckNumber set.
					// The good and count are parked, and handleEnter later calls addGood with
					// flags 4 and the typed number as comment, which becomes a note of type 3 on
					// the new check.
					input = null;
					prefix = null;
					operation = InputOp.ENTER_CHECKNUMBER;
					pendingGood = good;
					pendingGood.pendingCount = count;
					pendingLine = null;
					refreshDisplay();
					return;
				}

				// Open a new check
				long amount;
				// Opening a check sets its marker: 3 or 2 in buying mode for non-negative or
				// negative counts, 0 in hidden mode, otherwise 0 or 1. The direction then lives in
				// the marker, so a negative count becomes a positive amount; e.g. count -2 outside
				// hidden mode gives marker 1 and amount 2, which goes to addItem.
				if (!AppState.dataHolder.inTransaction) {
					if (buying) {
						AppState.dataHolder.setMarker(0, (count >= 0) ? 3 : 2);
					} else {
						if (AppState.hidden) {
							AppState.dataHolder.setMarker(0, 0);
						} else {
							AppState.dataHolder.setMarker(0, (count >= 0) ? 0 : 1);
						}
					}

					buying = false;
					amount = (((count < 0) && (!AppState.hidden))) ? -count : count;
					if ((comment != null) && (!comment.isEmpty())) {
						AppState.dataHolder.addNote((byte) 3, comment);
					}
				} else {
					amount = count;
				}

				// Add to receipt
				boolean done = ((amount <= 0) && (!AppState.hidden)) ?
						AppState.dataHolder.returnItem(good.id, -amount, good.wideCode) :
						AppState.dataHolder.addItem(good, amount);

				// A non-positive amount on an open check outside hidden mode is a return and goes
				// to returnItem with a positive quantity; everything else goes to addItem. A false
				// result from either leaves the entry as it was.
				if (!done) {
					clearText();
					return;
				}

				// Show the price of the added line
				long linePrice = good.wideCode;
				GoodsItem master = AppState.profileStore.findById(good.id);
				if ((master == null) || (master.wideCode > 0)) {
					Record checkLine = AppState.dataHolder.lastEntry();
					if ((checkLine != null) && (checkLine.itemId == good.id)) {
						linePrice = checkLine.unitPrice;
					}
				}

				// If no check is open after the line was added, the check was closed at once, and
				// the closed message is shown instead of count times price.
				if (AppState.dataHolder.inTransaction) {
					resetInput(FileUtils.formatTotal(count, linePrice));
				} else {
					showMessage(R.string.cancelled_all);
				}
				return;
			}

			// Ask for the price
			savedEntry = input;
			savedPrefix = prefix;
			savedOperator = operation;
			input = null;
			prefix = null;
			operation = InputOp.ENTER_PRICE;
			pendingGood = good;
			pendingGood.pendingCount = count;
			refreshDisplay();
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Přidání zboží podle kódu
	private void addGoodByCode(String countText, String barcode) {
		// Resolves a typed or scanned code, with a count text of "1", "-1" or the MUL prefix. For
		// a count of plus or minus one the code is first matched against three masks, reading
		// wholeValue and centsValue after a match; otherwise the goods table is searched.
		try {
			if (barcode == null) {
				clearText();
				return;
			}

			final long count = FileUtils.parseCount(countText); // Validate
			if (FileUtils.parseFailed) {
				clearText();
				return;
			}

			if ((count == FileUtils.parseCount("1")) || (count == FileUtils.parseCount("-1"))) {
				// First mask: centsValue is the item id and wholeValue the count, negated when the
				// entry count was -1; ids beyond int range are rejected.
				if (matchMask(barcode, AppState.prefsName)) {
					if (count < 0) {
						wholeValue = -wholeValue;
					}

					if (centsValue > Integer.MAX_VALUE) { // Invalid
						clearText();
						return;
					}

					int wiid = (int) centsValue;
					GoodsItem data = AppState.profileStore.findById(wiid);
					if (data == null) {
						setTextResource(R.string.good_not_found);
						return;
					}

					addGood(wholeValue, data, 0, null);
					return;
				}

				// Second mask: a payment line whose key id is wholeValue, lowered by one while
				// Flags.firstRun is set, with centsValue passed as its count.
				if (matchMask(barcode, AppState.storageRoot)) {
					addPayment(count, barcode, centsValue, (byte) ((Flags.firstRun) ?
							(wholeValue - 1) : wholeValue), -1);
					return;
				}

				// Third mask: wholeValue 0 takes the key id from CardDatabase.cellAt(centsValue),
				// wholeValue 1 gives key id 16, and any other value is rejected.
				if (matchMask(barcode, AppState.backupPath)) {
					if (wholeValue == 0) {
						if (centsValue > Integer.MAX_VALUE) { // Invalid
							clearText();
							return;
						}

						wholeValue = CardDatabase.cellAt((int) centsValue);
					} else {
						if (wholeValue == 1) {
							wholeValue = 16;
						} else {
							clearText();
							return;
						}
					}

					addPayment(count, barcode, centsValue, (byte) wholeValue, -1);
					return;
				}
			}

			// Find and validate
			GoodsItem data = AppState.profileStore.findByCodeText(barcode);
			// findByCodeText can return several goods chained through next when they share a code.
			if ((data != null) && (data.next != null)) {
				// Outside stopped mode, leading group-15 entries are skipped and later ones
				// unlinked from the chain; e.g. A(15), B, C(15), D leaves B and D.
				if (!AppState.stopped) {
					// Skip compound goods
					while ((data.next != null) && (data.group == 15)) {
						data = data.next;
					}

					GoodsItem se = data;
					while (se.next != null) {
						if (se.next.group == 15) { // Remove
							se.next = se.next.next;
						} else {
							se = se.next;
						}
					}
				}

				// Two or more goods remain, so a list dialog shows "id - price" for each one, and
				// the chosen index picks the good, which is added with flags 0.
				if (data.next != null) { // List goods with the same code
					int cnt = 0;
					final GoodsItem products[];
					final String names[];

					// Count ones
					GoodsItem bc = data;
					while (bc != null) {
						bc = bc.next;
						cnt += 1;
					}

					// Create array
					products = new GoodsItem[cnt];
					names = new String[cnt];
					GoodsItem e = data;
					int k = 0;
					while (e != null) {
						products[k] = e;

						// Generate text
						names[k] = String.format("%d - %s", e.id, FileUtils.formatAmount(e.wideCode));
						e = e.next;
						k += 1;
					}

					// Get item
					MessageDialog.showListDialog(data.name, names, new DialogCallback() {
								@Override
								void onAlternate() { // item Selected
									try {
										// value holds the chosen index as a boxed Long; a value of
										// another type only gets logged.
										int i = (int) (long) (Long) value;
										addGood(count, products[i], 0, null);
									} catch (Exception e) {
										AppState.logError(e);
									}
								}
							}
					);
					return;
				}
			}

			final GoodsItem found = data;
			// Status bit 1 marks a group rather than a good: the entry is cleared and the group
			// opened in the goods list.
			if ((found != null) && ((found.status & 1) != 0)) {
				input = null;
				refreshDisplay();
				loadCheck(found.id); // Descend
				return;
			}

			// Not found, or a group-15 item outside stopped mode. With canWrite, an existing item
			// goes to the editor or a new one is created; either callback re-reads the item by id
			// and adds it with flags 1.
			if ((found == null) || ((!AppState.stopped) && (found.group == 15))) {
				if ((!AppState.stopped) && (AppState.canWrite)) {
					if (found != null) { // Edit
						DocEditor.queueSaveEntry(found, new Runnable() {
							@Override
							public void run() {
								GoodsItem e = AppState.profileStore.findById(found.id);
								if (e == null) {
									setTextResource(R.string.good_not_found);
								} else {
									addGood(count, e, 1, null);
								}
							}
						});
						return;
					}

					// Create new
					final GoodsItem created = new GoodsItem();

					long id = FileUtils.parseLong(barcode);
					created.code = id;
					// A new item is created only for a numeric code from 1 to 999 or from 1000000
					// up; e.g. 1234 falls in the gap and gives good_not_found.
					if ((!FileUtils.parseFailed) && (id >= 1) && ((id <= 999) || (id >= 1000000))) {
						DocEditor.createItem(created, new Runnable() {
							@Override
							public void run() {
								GoodsItem e = AppState.profileStore.findById(created.id);
								if (e == null) {
									setTextResource(R.string.good_not_found);
								} else {
									addGood(count, e, 1, null);
								}
							}
						});
						return;
					}
				}

				setTextResource(R.string.good_not_found);
				return;
			}

			// Add directly
			addGood(count, found, 0, null);
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	/**
	 * Moves one level up the group path. The shown parent is popped, then the previous one is
	 * popped too, because loadCheck pushes it again; e.g. [5, 9, 12] becomes [5], and loadCheck(9)
	 * restores [5, 9]. With an empty stack it loads the root only when no list is shown.
	 */
	private void goBack() {
		if (checkStack.isEmpty()) {
			if (currentCheck == null) { // Load top
				loadCheck(0);
			}

			return;
		}

		checkStack.remove(checkStack.size() - 1);

		if (checkStack.isEmpty()) { // Root
			loadCheck(0);
			return;
		}

		int prev = checkStack.get(checkStack.size() - 1);
		checkStack.remove(checkStack.size() - 1);

		currentCheck = null; // Prevent double push
		loadCheck(prev);
	}

	/**
	 * Shows the goods under parent, or the whole table for 0. The root is forwarded directly and
	 * leaves currentCheck as it was, while child levels go through setCheck; an empty group falls
	 * back to the root.
	 */
	private void loadCheck(int parent) {
		GoodsList e;
		if (parent == 0) {
			checkStack.clear();
			e = AppState.profileStore.copy();

			// Load everything
			e.applyFilter(null, 0, true, 0, 0, false);
			e.loadTablesOnly();
			e.sortRecords(2);
			AppState2.forwardMessage(e);
			return;
		}

		// Start a new path when the parent is not in the current list
		if ((currentCheck != null) && (!checkStack.isEmpty())) {
			// A parent not visible in the current list starts a new path instead of extending the
			// old one, so goBack does not climb through unrelated groups.
			if (!currentCheck.containsVisible(parent)) {
				checkStack.clear();
			}
		}

		checkStack.add(parent);

		// Limit stack size
		if (checkStack.size() > 20) {
			// The oldest parent is dropped, so the path never holds more than 20 entries.
			checkStack.remove(0);
		}

		e = AppState.profileStore.copy();
		e.applyFilter(null, 0, true, 0, parent, false);
		e.loadTablesOnly();

		// Empty group
		if (e.getActiveCount() == 0) {
			loadCheck(0);
			return;
		}

		e.sortRecords(2);
		setCheck(e);
	}

	/**
	 * Null re-shows currentCheck, or the root when none is stored; any other list becomes
	 * currentCheck before it is forwarded.
	 */
	private void setCheck(GoodsList list) {
		if (list == null) { // Show the current list again
			list = currentCheck;

			if (currentCheck == null) {
				loadCheck(0);
				return;
			}
		} else {
			currentCheck = list;
		}

		AppState2.forwardMessage(list);
	}

	// Mezisoučet
	private void showTotal() {
		// Guard code 1 comes first, and its Runnable repeats the whole method. On an open check a
		// subtotal line is added, and when it is the last line (kind 7) its amount is shown after
		// the sum label.
		if (payType != null) {
			clearText();
			return;
		}

		if (guardAction(1, new Runnable() {
			@Override
			public void run() {
				showTotal();
			}
		})) {
			return;
		}

		if (AppState.dataHolder.inTransaction) {
			AppState.dataHolder.addSubtotal();
			Record n = AppState.dataHolder.lastEntry();
			String text = (n != null) && (n.kind == 7) ?
					(AppState.getString2(R.string.summ) + " " + FileUtils.formatAmount(n.amount)) : null;
			resetInput(text);
		} else {
			clearText();
		}
	}

	// Zobrazit seznam zboží
	private void showGoodsSearch() {
		// Opens the goods browser under the same gates as handleGoodsKey; a pending price prompt
		// is undone first.
		if (waitingScan) {
			clearText();
			return;
		}

		if (payType != null) {
			clearText();
			return;
		}

		if (operation == InputOp.ENTER_PRICE) {
			cancelInput();
		}

		try {

			if (!((operation == null) || (operation == InputOp.MUL) || (operation == InputOp.WEIGHT) ||
					((operation == InputOp.MINUS) && (prefix == null)))) {
				clearText();
				return;
			}

			(new GoodsInfoFragment(AppState.profileStore, AppState.getString2(
					R.string.to_checks_input), true, 0)).show();
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Klávesa minus
	private void handleMinus() {
		// In payment mode this steps the payment type back. Otherwise it removes units, starts a
		// discount or a cash withdrawal, or arms the MINUS operator, tested in that order.
		if (waitingScan) {
			clearText();
			return;
		}

		// Select
		if (payType != null) {
			// With nothing left to pay, cycling the type is refused.
			if (AppState.dataHolder.mainTotals.balance == 0) {
				clearText();
				return;
			}

			payType = payType.previous();

			// Skip unsupported types
			if (payType == PayType.OTHER) {
				// OTHER is offered only with a loyalty record (tier 16) and unused bonus; e.g.
				// stepping back from CASH wraps to OTHER and, without such a card, lands on
				// CREDIT.
				if ((AppState.dataHolder.openRecord == null) ||
						(AppState.dataHolder.openRecord.tier != 16) ||
						(bonusSum - AppState.dataHolder.mainTotals.creditPaid <= 0)) {
					payType = payType.previous();
				}
			}

			refreshDisplay();
			return;
		}

		Record n = AppState.dataHolder.lastEntry(); // Get current last line

		if ((operation == InputOp.CHNG_COUNT) &&
				(n != null) && (n.kind == 1) && (n.item != null)) {
			// After *, the typed number of units is removed from the last line and must lie
			// between 1 and its quantity; e.g. quantity 5 and input 2 call addGood(-2) with flags
			// 1.
			long newcount = FileUtils.parseCount(input);

			if (FileUtils.parseFailed) {
				clearText();
				return;
			}

			if ((newcount <= 0) || (newcount > n.quantity)) {
				clearText();
				return;
			}

			addGood(-newcount, n.item, 1, null);
			return;
		}

		// Discounts
		if (AppState.dataHolder.inTransaction) {
			// Discount
			if (operation == InputOp.PERCENT) {
				// PERCENT is valid only when prefix holds a percent, which handlePercent stores
				// there.
				if (!FileUtils.isPercent(prefix)) {
					clearText();
					return;
				}

				applyDiscountPercent();
				return;
			}

			// Absolute discount
			if ((operation == null) &&
					(FileUtils.isMoney(input))) {
				// A bare money amount with no operator is an absolute discount, and
				// applyDiscountAmount checks that the last line is an item or subtotal.
				applyDiscountAmount();
				return;
			}
		}

		// Cash withdrawal
		if ((!AppState.dataHolder.inTransaction) && (operation == null) && (input != null) && (FileUtils.isMoney(input))) {
			// On a closed check an amount followed by minus starts a withdrawal: the amount moves
			// to prefix, and Enter with empty input then calls cashOut.
			long amount = FileUtils.parseMoney(input);

			if (FileUtils.parseFailed) {
				clearText();
				return;
			}

			prefix = FileUtils.formatAmount(amount); // Remember value

			// Switch mode
			input = null;
			operation = InputOp.CASH_OUT;
			refreshDisplay();
			return;
		}

		// A bare minus becomes the MINUS operator, which makes the next goods count negative,
		// voids the last line on Enter, or prints a receipt copy with plus.
		if (operation == null && input == null) {
			operation = InputOp.MINUS;
			refreshDisplay();
		} else {
			clearText();
		}
	}

	// Klávesa plus
	private void handlePlus() {
		// Mirrors handleMinus. In payment mode it steps the type forward; otherwise it adds units,
		// shows a subtotal, applies a markup, starts a deposit, toggles buying mode or prints a
		// receipt copy, tested in that order.
		if (waitingScan) {
			clearText();
			return;
		}

		// Select
		if (payType != null) {
			if (AppState.dataHolder.mainTotals.balance == 0) {
				clearText();
				return;
			}

			// Forward cycling skips OTHER the same way; e.g. from CREDIT without a loyalty card it
			// moves on to CASH.
			payType = (payType.next());

			// Skip unsupported types
			if (payType == PayType.OTHER) {
				if ((AppState.dataHolder.openRecord == null) ||
						(AppState.dataHolder.openRecord.tier != 16) ||
						(bonusSum - AppState.dataHolder.mainTotals.creditPaid <= 0)) {
					payType = payType.next();
				}
			}

			refreshDisplay();
			return;
		}

		Record n = AppState.dataHolder.lastEntry(); // Get current last line

		if ((operation == InputOp.CHNG_COUNT) &&
				(n != null) && (n.kind == 1) && (n.item != null)) {
			// After *, the typed count is added to the last line with flags 1; any positive count
			// is accepted.
			long newcount = FileUtils.parseCount(input);

			if ((FileUtils.parseFailed) || (newcount <= 0)) {
				clearText();
				return;
			}

			addGood(newcount, n.item, 1, null);
			return;
		}

		// Subtotal
		if ((operation == null) && (input == null) &&
				(AppState.dataHolder.inTransaction)) {
			// A bare plus on an open check does what the subtotal key does.
			showTotal();
			return;
		}

		// Markups
		if (AppState.dataHolder.inTransaction) {
			// Surcharge
			if (operation == InputOp.PERCENT) {
				if (!FileUtils.isPercent(prefix)) {
					clearText();
					return;
				}

				applyMarkupPercent();
				return;
			}

			// Absolute markup
			if ((operation == null) &&
					(FileUtils.isMoney(input))) {
				applyMarkupAmount();
				return;
			}
		}

		// Cash deposit
		if (!AppState.dataHolder.inTransaction) {
			if (operation == null) {
				if ((input != null) && (FileUtils.isMoney(input))) {
					// On a closed check an amount followed by plus starts a deposit, and Enter
					// with empty input then calls cashIn.
					long amount = FileUtils.parseMoney(input);

					if (FileUtils.parseFailed) {
						clearText();
						return;
					}

					prefix = FileUtils.formatAmount(amount); // Uložit

					// Switch mode
					input = null;
					operation = InputOp.CASH_IN;
					refreshDisplay();
					return;
				}
			}
		}

		// Toggle purchase mode
		if (!AppState.dataHolder.inTransaction) {
			if ((operation == null) && (input == null)) {
				// Buying mode flips only on a closed check with an empty entry, and only when
				// purchases are enabled.
				if (AppState.purchaseEnabled) {
					buying = !buying;
					refreshDisplay();
					return;
				}
			}
		}

		// Print receipt copy
		if (operation == InputOp.MINUS) {
			if (!AppState.dataHolder.inTransaction) {
				clearText();
				return;
			}

			if (payType == null) {
				resetInput(null);

				// chooseOnePrinter receives one Runnable per variant, printReceiptCopy(true) and
				// printReceiptCopy(false); the entry is reset before it is called.
				FiscalManager.chooseOnePrinter(new Runnable() {
					@Override
					public void run() {
						FiscalManager.printReceiptCopy(true);
					}
				}, new Runnable() {
					@Override
					public void run() {
						FiscalManager.printReceiptCopy(false);
					}
				});
			}
			return;
		}

		clearText();
	}

	// Storno položky
	private void handleReject() {
		// Voids the last line through cancelCheck, which asks guard code 3 first; a subtotal line
		// takes the whole-check path instead.
		if (waitingScan) {
			clearText();
			return;
		}

		Record n = AppState.dataHolder.lastEntry(); // Get current last line
		if (n == null) {
			clearText();
			return;
		}

		// After a subtotal the whole check is voided
		if (n.kind == 7) {
			cancelAll(); // Delete everything
			return;
		}

		cancelCheck(false, null);
	}

	// Mezisoučet
	private void handleSubtotal() {
		// A subtotal is accepted only on an open check and outside payment mode.
		if (waitingScan) {
			clearText();
			return;
		}

		if (payType != null) {
			clearText();
			return;
		}

		if (AppState.dataHolder.inTransaction) {
			showTotal();
			return;
		}

		clearText();
	}

	// Klávesa násobení
	private void handleMul() {
		// In payment mode this leaves payment. A bare * after an item line starts CHNG_COUNT.
		// Otherwise the typed count, optionally after a minus, moves to prefix: zero starts
		// weighing when a scale is active, and any other count arms MUL. E.g. minus, 3, * gives
		// prefix "- 3" with MUL, and a code plus Enter then calls addGoodByCode("- 3", code).
		if (waitingScan) {
			clearText();
			return;
		}

		if (payType != null) {
			cancelPayType(false);
			return;
		}

		// Change count of the last line
		if ((operation == null) && (input == null)) {
			Record n = AppState.dataHolder.lastEntry();
			if ((n != null) && (n.kind == 1)) {
				operation = InputOp.CHNG_COUNT;
				refreshDisplay();
				return;
			}
		}

		if (((operation != InputOp.MINUS) && (operation != null)) || (prefix != null) ||
				(!FileUtils.isCount(input))) {
			clearText();
			return;
		}

		long count = FileUtils.parseCount(input);
		if (FileUtils.parseFailed) {
			clearText();
			return;
		}

		if (count == 0) {
			// Weighing needs a scale
			if ((AppState.syncTask == null) || (AppState.modeIndex == 0)) {
				input = null;
				refreshDisplay();
				clearText();
				return;
			}

			// Only "- " is kept as prefix, so handleEnter can negate the weight later.
			prefix = (operation != null) ? "- " : null;
			input = null;
			operation = InputOp.WEIGHT;
		} else {
			input = FileUtils.formatQuantity(count);
			prefix = (operation != null) ? "- " + input : input;
			operation = InputOp.MUL;
			input = null;
		}

		refreshDisplay();
	}

	// Klávesa procenta
	private void handlePercent() {
		// In payment mode this cancels the last line. With input it runs a numbered function on a
		// closed check, or turns a percent into the PERCENT operator on an open one. With an empty
		// entry it starts weighing when a scale is active.
		if (waitingScan) {
			clearText();
			return;
		}

		if (payType != null) {
			cancelCheck(false, null);
			return;
		}

		// Any pending operator other than a bare MINUS, or any prefix or input, takes the function
		// or percent path.
		if (((operation != InputOp.MINUS) && (operation != null)) || (prefix != null) || (input != null)) {
			// Function number
			if ((!AppState.dataHolder.inTransaction) && (operation == null) && (FileUtils.isNumber(input))) {
				long number = FileUtils.parseLong(input);
				if (FileUtils.parseFailed) {
					clearText();
					return;
				}

				runFunction(number);
				return;
			}

			// Percentage for discount or markup
			if ((AppState.dataHolder.inTransaction) && (operation == null) && (FileUtils.isPercent(input))) {
				int percent = FileUtils.parsePercent(input);
				if (FileUtils.parseFailed) {
					clearText();
					return;
				}

				// The percent waits in prefix; plus or minus then decides between markup and
				// discount.
				prefix = FileUtils.formatPercent(percent);
				input = null;
				operation = InputOp.PERCENT;
				refreshDisplay();
				return;
			}

			clearText();
			return;
		}

		// Weighing
		if ((AppState.syncTask != null) && (AppState.modeIndex != 0)) {
			prefix = (operation != null) ? "- " : null;
			operation = InputOp.WEIGHT;
			refreshDisplay();
			return;
		}

		clearText();
	}

	// Funkce podle čísla
	private void runFunction(final long number) {
		// Numbers 1 to 7 run service functions. Numbers 1 to 3 and 6 are guarded (codes 17 and
		// 14), and their Runnable repeats the same number. Every handled number ends with
		// resetInput; unknown numbers only clear text.
		switch ((int) number) {
			case 1:
				if (guardAction(17, new Runnable() {
					@Override
					public void run() {
						runFunction(number);
					}
				})) {
					return;
				}

				FiscalManager.callOnBoth(FiscalPrinterController.PrinterAction.xReport, null, null);
				break;

			case 2:
				if (guardAction(17, new Runnable() {
					@Override
					public void run() {
						runFunction(number);
					}
				})) {
					return;
				}

				FiscalManager.callOnBoth(FiscalPrinterController.PrinterAction.getSafeSum, null, null);
				break;

			case 3:
				if (guardAction(17, new Runnable() {
					@Override
					public void run() {
						runFunction(number);
					}
				})) {
					return;
				}

				FiscalManager.callOnBoth(FiscalPrinterController.PrinterAction.printLast, null, null);
				break;

			case 4:
				showInfo();
				break;

			case 5:
				AppState.cloudClient.flush();
				break;

			case 6:
				if (guardAction(14, new Runnable() {
					@Override
					public void run() {
						runFunction(number);
					}
				})) {
					return;
				}

				FiscalManager.disconnectAll();
				break;

			case 7:
				// A message line of type 10 is written before the primary printer is disconnected.
				AppState.dataHolder.addMessage((byte) 10, "Safe opened");
				FiscalManager.disconnectPrimary();
				break;

			default:
				clearText();
				return;
		}

		resetInput(null);
	}

	// Informace o verzi aplikace
	private void showInfo() {
		// Shows versionName from the package manager; a lookup failure is only logged.
		try {
			MessageDialog.showInfo(AppState.appContext.getPackageManager()
				.getPackageInfo(AppState.appContext.getPackageName(), 0).versionName);
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Sleva v procentech
	private void applyDiscountPercent() {
		// Applies prefix as a percent discount to the last item or subtotal line (kind 1 or 7).
		// Values outside 1 to 9999 in parsePercent's scale are refused, and hidden mode refuses
		// all. Guard code 9 runs last, and its Runnable repeats the method.
		try {
			// Not allowed in this mode
			if (AppState.hidden) {
				clearText();
				return;
			}

			int discount = FileUtils.parsePercent(prefix);
			if ((FileUtils.parseFailed) || (discount <= 0) || (discount > 9999)) {
				clearText();
				return;
			}

			Record n = AppState.dataHolder.lastEntry();
			if ((n == null) || ((n.kind != 1) && (n.kind != 7))) { // No active line
				setTextResource(R.string.need_ps);
				return;
			}

			if (guardAction(9, new Runnable() {
				@Override
				public void run() {
					applyDiscountPercent();
				}
			})) {
				return;
			}

			// addDeduction takes a short, which the 9999 cap fits; a false result leaves the entry
			// in place.
			if (!AppState.dataHolder.addDeduction((short) discount)) {
				clearText();
				return;
			}

			resetInput(AppState.getString2(R.string.discount) + " " +
					FileUtils.formatPercent(discount) + "%");
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Sleva v částce
	private void applyDiscountAmount() {
		// Discount by the amount in input, with the same checks as the percent form and guard code
		// 8. It is recorded through addPercent with flag 0, while prepareBonus passes flag 1 for
		// rounding.
		try {
			// Not allowed in this mode
			if (AppState.hidden) {
				clearText();
				return;
			}

			// Parse
			long amount = FileUtils.parseMoney(input);
			if ((FileUtils.parseFailed) || (amount <= 0)) {
				clearText();
				return;
			}

			Record n = AppState.dataHolder.lastEntry();
			if ((n == null) || ((n.kind != 1) && (n.kind != 7))) { // No active line
				setTextResource(R.string.need_ps);
				return;
			}

			if (guardAction(8, new Runnable() {
				@Override
				public void run() {
					applyDiscountAmount();
				}
			})) {
				return;
			}

			if (!AppState.dataHolder.addPercent(amount, (byte) 0)) {
				clearText();
				return;
			}

			resetInput(AppState.getString2(R.string.discount) + " " + FileUtils.formatAmount(amount));
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Přirážka v procentech
	private void applyMarkupPercent() {
		// Percent markup from prefix, recorded through addSurcharge after guard code 11, for the
		// last item or subtotal line.
		try {
			// Not allowed in this mode
			if (AppState.hidden) {
				clearText();
				return;
			}

			int count = FileUtils.parsePercent(prefix); // Parse

			if ((FileUtils.parseFailed) || (count <= 0)) {
				clearText();
				return;
			}

			Record n = AppState.dataHolder.lastEntry();
			if ((n == null) || ((n.kind != 1) && (n.kind != 7))) { // No active line
				setTextResource(R.string.need_ps);
				return;
			}

			if (guardAction(11, new Runnable() {
				@Override
				public void run() {
					applyMarkupPercent();
				}
			})) {
				return;
			}

			if (!AppState.dataHolder.addSurcharge((short) count)) {
				clearText();
				return;
			}

			resetInput(AppState.getString2(R.string.markup) + " " + FileUtils.formatPercent(count) + "%");
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Přirážka v částce
	private void applyMarkupAmount() {
		// Amount markup recorded through addDiscount with flag 0 after guard code 10; prepareBonus
		// makes the same call with flag 1 when rounding up.
		try {
			// Not allowed in this mode
			if (AppState.hidden) {
				clearText();
				return;
			}

			long amount = FileUtils.parseMoney(input);

			if ((FileUtils.parseFailed) || (amount <= 0)) {
				clearText();
				return;
			}

			Record n = AppState.dataHolder.lastEntry();
			if ((n == null) || ((n.kind != 1) && (n.kind != 7))) { // No active line
				setTextResource(R.string.need_ps);
				return;
			}

			if (guardAction(10, new Runnable() {
				@Override
				public void run() {
					applyMarkupAmount();
				}
			})) {
				return;
			}

			if (!AppState.dataHolder.addDiscount(amount, (byte) 0)) {
				clearText();
				return;
			}

			resetInput(AppState.getString2(R.string.markup) + " " + FileUtils.formatAmount(amount));
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Platba kartou
	private void payByCard() {
		// Enters card payment and starts processPayment at once. Allowed only on an open check
		// with no operator and either no input or a money amount, which becomes the tendered
		// amount.
		if ((AppState.dataHolder.inTransaction) && (operation == null) &&
				((input == null) || (FileUtils.isMoney(input)))) {
			payType = PayType.CARD;
			refreshDisplay();
			processPayment(PayStep.ppStart);
			return;
		}

		clearText();
	}

	// Platba hotově
	private void payByCash() {
		// Cash counterpart of payByCard, with the same preconditions.
		if ((AppState.dataHolder.inTransaction) && (operation == null) &&
				((input == null) || (FileUtils.isMoney(input)))) {
			payType = PayType.CASH;
			refreshDisplay();
			processPayment(PayStep.ppStart);
			return;
		}

		clearText();
	}

	// Seznam dokladů
	private void showChecks() {
		// Switches the global screen to the check list unless a scale reading is pending.
		if (waitingScan) {
			clearText();
			return;
		}

		AppState.screen = new CheckEntryScreen();
		AppState.screen.showNext();
	}

	// Přepnout zobrazený součet
	private void toggleChange() {
		// Cycles the shown totals 0, 1, 2, 0; does nothing while Flags.firstRun is set.
		if (!Flags.firstRun) {
			if (pendingMode == 0) {
				setMode(1);
			} else {
				setMode((pendingMode == 1) ? 2 : 0);
			}
		}
	}

	// Vymazání seznamu zboží
	private void clearAll() {
		// Forgets the shown goods list and group path, and forwards null in place of a list.
		currentCheck = null;
		checkStack.clear();
		AppState2.forwardMessage(null);
	}

	// Ukončení dvojím stiskem zpět
	private void armDoubleTap() {
		// Back first unwinds one entry layer. Only when cancelInput has nothing left and canExit
		// allows it does a second press within 2000 ms exit.
		if (cancelInput()) {
			return;
		}

		if (!AppState.canExit()) {
			return;
		}

		if (backPressed) {
			backPressed = false;
			AppState.exit();
			return;
		}

		backPressed = true;
		AppState2.runDelayed(new Runnable() {
			@Override
			public void run() {
				backPressed = false;
			}
		}, 2000);
	}

	// Smazání posledního znaku
	private void backspace() {
		// During a scan this cancels the scan. Otherwise it removes the last typed character,
		// where a single remaining character leaves null; with nothing typed it cancels the next
		// layer through cancelInput.
		if (waitingScan) {
			cancelInput();
			return;
		}

		if (input != null) {
			input = (input.length() > 1) ? input.substring(0, input.length() - 1) : null;
			refreshDisplay();
			return;
		}

		cancelInput();
	}

	// Klávesa Enter
	private void handleEnter() {
		// Dispatches Enter on the entry state. Order matters because one state can match several
		// later tests: payment, pending scale reading, sending to the scale, cash in or out, count
		// change, void, starting payment, adding goods, price prompt, check number.
		Record n = AppState.dataHolder.lastEntry(); // Získat aktuální poslední řádek

		// Empty check
		if ((n == null) && (payType != null)) {
			// Payment mode with no check lines is simply left.
			resetBonus();
			refreshDisplay();
			return;
		}

		// Platba
		if (payType != null) {
			// In payment mode Enter starts processPayment with the typed amount; a pending
			// operator makes it invalid.
			if (operation != null) {
				clearText();
				return;
			}

			processPayment(PayStep.ppStart);
			return;
		}

		// Weight from the scale
		if (waitingScan) {
			// input holds the good id stored when the good was sent to the scale. A non-positive
			// weight keeps waiting without clearing, so Enter can be pressed again; a "- " prefix
			// makes the weight negative.
			if ((AppState.syncTask != null) && (AppState.modeIndex != 0)) {
				int id;
				try { // Parse code
					id = Integer.valueOf(input);
				} catch (Exception ex) {
					id = 0;
				}

				if (id == 0) {
					clearText();
					return;
				}

				long weight = AppState.syncTask.readWeight();
				if (weight <= 0) { // Invalid
					return;
				}

				if ((prefix != null) && (prefix.startsWith("-"))) {
					weight = -weight;
				}

				waitingScan = false;
				AppState2.setScreenData(null);
				addGoodById(id, weight, 0);
				return;
			}

			clearText();
			return;
		}

		// Send the good to the scale
		if ((operation == InputOp.WEIGHT) && (input != null) && (AppState.syncTask != null)
				&& (AppState.modeIndex != 0)) {
			// Input "0" opens the goods browser instead of a lookup, as in the plain entry path.
			if (input.equals("0")) {
				input = null;
				refreshDisplay();

				showGoodsSearch();
				return;
			}

			// Validate
			GoodsItem data = AppState.profileStore.findByCodeText(input);
			if (data == null) {
				setTextResource(R.string.good_not_found);
				return;
			}

			// Transfer data
			if (!AppState.syncTask.writeValue(data)) {
				// If the scale does not take the good, the entry stays as typed so the operator
				// can retry.
				return;
			}

			// Wait for the weight
			input = "" + data.id;
			// The good id replaces the typed code, because the weight path parses input as an id.
			// The screen data set here is cleared again by cancelInput or by a completed reading.
			refreshDisplay();
			waitingScan = true;
			AppState2.setScreenData(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
			return;
		}

		// Cash deposit and withdrawal
		if ((operation == InputOp.CASH_IN) && (input == null)) {
			cashIn();
			return;
		}

		if ((operation == InputOp.CASH_OUT) && (input == null)) {
			cashOut();
			return;
		}

		// Change count
		if ((operation == InputOp.CHNG_COUNT) &&
				(n != null) && (n.kind == 1) && (n.item != null)) {
			// Enter sets the absolute count by adding the difference; e.g. quantity 5 and input 3
			// call addGood(-2) with flags 1. Zero removes all units, and an unchanged count is
			// refused.
			long newcount = FileUtils.parseCount(input);

			if ((FileUtils.parseFailed) || (newcount < 0) || (newcount == n.quantity)) {
				clearText();
				return;
			}

			addGood(newcount - n.quantity, n.item, 1, null);
			return;
		}

		// Storno
		if ((operation == InputOp.MINUS) && (prefix == null) && (input == null)
				&& (n != null)) {
			// A bare minus confirmed with Enter voids the last line, like the reject key.
			handleReject();
			return;
		}

		// Start payment
		if ((operation == null) && (input == null)) {
			// A bare Enter on an open check only enters cash payment mode. With a balance due,
			// prepareBonus rounds it first and the bonus is requested without starting the
			// payment.
			if (AppState.dataHolder.inTransaction) {
				if (AppState.dataHolder.mainTotals.balance == 0) { // Nothing to pay
					clearToCash();
				} else {
					if (!prepareBonus()) {
						return;
					}

					clearToCash();
					requestBonus(false);
				}

				return;
			}
		}

		if ((operation == null) || (operation == InputOp.MUL) || ((operation == InputOp.MINUS) && (prefix == null))) {
			// Require parameters
			if (input == null) {
				clearText();
				return;
			}

			if (input.equals("0")) {
				input = null;
				refreshDisplay();

				showGoodsSearch();
				return;
			}

			// Jinak přímé přidání
			String cfg = "1";
			// The count text is "1", "-1" after a bare minus, or the prefix stored by handleMul.
			if (operation == InputOp.MUL) {
				cfg = prefix;
			} else if (operation == InputOp.MINUS) {
				cfg = "-1";
			}

			addGoodByCode(cfg, input);
			return;
		}

		if ((operation == InputOp.ENTER_PRICE) &&
				((FileUtils.isMoney(input)) || ((input == null) && (pendingGood.wideCode > 0)))) {
			// Save price
			if (input != null) {
				// An empty input accepts the price the good already has; a typed amount replaces
				// it.
				pendingGood.wideCode = FileUtils.parseMoney(input);
				if (FileUtils.parseFailed) {
					clearText();
					return;
				}
			}

			// Restore and try again
			input = savedEntry;
			// Restores the saved entry and repeats addGood with flags 1, past the status-bit and
			// forced-price checks.
			prefix = savedPrefix;
			operation = savedOperator;
			refreshDisplay();

			addGood(pendingGood.pendingCount, pendingGood, 1, null);
			return;
		}

		// Check number entered
		if (operation == InputOp.ENTER_CHECKNUMBER) {
			String num = input;

			// Required for kind 16
			if ((pendingLine != null) && (pendingLine.tier == 16)) {
				// Lines with tier 16 need a number; goods may go on with an empty one.
				if ((num == null) || (num.isEmpty())) {
					clearText();
					return;
				}
			}

			input = null;
			operation = null;

			// Payment lines get the number as text before saveCheckLine; goods get it as comment
			// with flags 4.
			if (pendingLine != null) {
				pendingLine.text = num;
				saveCheckLine(pendingLine);
			} else {
				addGood(pendingGood.pendingCount, pendingGood, 4, num);
			}
			return;
		}

		clearText();
	}

	// Zrušení vstupu
	private boolean cancelInput() {
		// Cancel scan
		if (waitingScan) {
			// Each call to cancelInput undoes one layer and returns true, in the order scan, typed
			// input, price prompt, operator, payment mode, buying mode. It returns false only when
			// nothing was pending, which armDoubleTap relies on. A pending scan is undone first.
			waitingScan = false;
			AppState2.setScreenData(null);
			return true;
		}

		if (input != null) { // Cancel active input
			input = null;
			refreshDisplay();
			return true;
		}

		if (operation == InputOp.ENTER_PRICE) { // Cancel pricing
			input = savedEntry;
			prefix = savedPrefix;
			operation = savedOperator;
			refreshDisplay();
			return true;
		}

		if (operation != null) { // Operace
			// The prefix becomes editable input again; e.g. prefix "- 3" with MUL gives input "3"
			// and operation MINUS, and prefix "- " alone gives MINUS with no input.
			input = prefix; // Vrátit
			operation = null;
			prefix = null;

			if ((input != null) && (input.startsWith("- "))) { // Stripped "- "
				input = input.substring(2);
				if (input.isEmpty()) {
					input = null;
				}
				operation = InputOp.MINUS;
			}

			refreshDisplay();
			return true;
		}

		// Reset payment
		if (payType != null) {
			cancelPayType(false);
			return true;
		}

		// Reset mode
		if (buying) {
			buying = false;
			refreshDisplay();
			return true;
		}

		// At the bottom layer an existing fallback text is replaced by the default prompt.
		if (fallbackText != null) {
			setFallbackText(null);
		}
		return false;
	}

	@Override
	protected void setFallbackText(String text) {
		super.setFallbackText((text == null) ? AppState.getString2(R.string.idq_enter_codeorcount) : text);
	}

	// Zobrazení součtu
	private void setMode(int tid) {
		// Modes 1 and 2 show the primary and secondary totals with the part number as status text;
		// 0 shows the main totals and redraws the entry line.
		pendingMode = tid;

		if (tid == 1) {
			AppState2.setDocument(AppState.dataHolder.primaryTotals);
			AppState2.setStatusText(AppState.getString2(R.string.p_checnnum) + "1");
		} else {
			if (tid == 2) {
				AppState2.setDocument(AppState.dataHolder.secondaryTotals);
				AppState2.setStatusText(AppState.getString2(R.string.p_checnnum) + "2");
			} else {
				AppState2.setDocument(AppState.dataHolder.mainTotals);
				refreshDisplay();
			}
		}
	}

	/**
	 * Builds the entry line. Outside payment it joins buying text, prefix, operation label and
	 * input with spaces; e.g. prefix "3", MUL and input "1234" give "3 * 1234". In payment mode it
	 * stores the typed amount as mainTotals.reserved and shows the payment type with that amount
	 * or the amount due.
	 */
	private void refreshDisplay() {
		try {
			String label = input;

			if (payType != null) {
				if (AppState.dataHolder.mainTotals.balance != 0) {
					if (!suspended) {
						// Převzít hodnotu
						AppState.dataHolder.mainTotals.reserved = FileUtils.parseMoney(label);
						// The reserved amount takes the sign of the total, so a refund reserves a
						// negative value.
						AppState.dataHolder.mainTotals.reserved = (AppState.dataHolder.mainTotals.total < 0) ?
								-AppState.dataHolder.mainTotals.reserved : AppState.dataHolder.mainTotals.reserved;

						AppState2.setDocument(AppState.dataHolder.mainTotals);

						// Split payment
						if ((FiscalManager.isSelectionEnabled()) && ((payType != PayType.CASH) && (payType != PayType.OTHER))) {
							// Split payment for types other than cash and OTHER: the label names
							// part 1 while it has a balance, then part 2, and an empty input shows
							// that part's balance.
							if (AppState.dataHolder.primaryTotals.balance > 0) {
								if (label == null) {
									label = FileUtils.formatAmount(AppState.dataHolder.primaryTotals.balance);
								} else if (AppState.dataHolder.mainTotals.total < 0) {
									label = "-" + label;
								}

								label = AppState.getString2(R.string.p_checnnum) + "1 " + payType.label() + " " + label;
							} else {
								if (label == null) {
									label = FileUtils.formatAmount(AppState.dataHolder.secondaryTotals.balance);
								} else if (AppState.dataHolder.mainTotals.total < 0) {
									label = "-" + label;
								}

								label = AppState.getString2(R.string.p_checnnum) + "2 " + payType.label() + " " + label;
							}
						} else {
							if (label == null) {
								if (payType == PayType.OTHER) {
									Record la = AppState.dataHolder.openRecord;
									if ((la != null) && (la.tier == 16)) { // Loyalty card
										// OTHER with a loyalty card shows the usable bonus capped
										// at the balance; e.g. bonus 800, credit paid 300 and
										// balance 250 give 250. With no usable bonus the type
										// switches to cash.
										long count = bonusSum - AppState.dataHolder.mainTotals.creditPaid;
										count = (count > AppState.dataHolder.mainTotals.balance) ?
												AppState.dataHolder.mainTotals.balance : count;
										if (count > 0) {
											label = FileUtils.formatAmount(count);
										} else { // Cash
											payType = PayType.CASH;
											label = FileUtils.formatAmount(AppState.dataHolder.mainTotals.balance);
										}
									} else {
										label = FileUtils.formatAmount(AppState.dataHolder.mainTotals.balance);
									}
								} else {
									label = FileUtils.formatAmount(AppState.dataHolder.mainTotals.balance);
								}
							} else if (AppState.dataHolder.mainTotals.total < 0) {
								label = "-" + label;
							}

							label = payType.label() + " " + label;
						}
					} else {
						label = null;
					}
				} else {
					// With nothing to pay, cash with a zero amount is forced.
					if (!suspended) {
						payType = PayType.CASH;
						label = payType.label() + " " + FileUtils.formatAmount(0);
					} else {
						label = null;
					}
				}

				// In payment mode a suspended screen leaves the display untouched.
				if (label == null) {
					return;
				}
			} else {
				if (label == null) {
					if (operation == InputOp.ENTER_PRICE) {
						label = ((pendingGood != null) && (pendingGood.wideCode > 0)) ?
								FileUtils.formatAmount(pendingGood.wideCode) : "";
					} else {
						label = "";
					}
				}

				if (operation != null) {
					label = operation.label() + " " + label;
				}

				if (prefix != null) {
					label = prefix + " " + label;
				}

				if (buying) {
					label = AppState.getString2(R.string.ids_buying) + " " + label;
				}
			}

			// An empty label falls back to the prompt through setFallbackText.
			setFallbackText((label != null) && (label.length() == 0) ? null : label);
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Zrušení platby
	private void cancelPayType(boolean retry) {
		// Leaves payment mode. Before any payment is recorded (not busy) it only resets. Otherwise
		// guard code 3 is asked once, then cancelCheck cancels the last line and calls back with
		// retry true, so lines keep being cancelled until the data holder is no longer busy.
		try {
			if (!AppState.dataHolder.busy) {
				resetBonus();
				refreshDisplay();
				return;
			}

			if ((AppState.dataHolder.busy) && (!retry)) {
				if (guardAction(3, new Runnable() {
					@Override
					public void run() {
						cancelPayType(true);
					}
				})) {
					return;
				}
			}

			cancelCheck(true, new Runnable() {
				@Override
				public void run() {
					cancelPayType(true);
				}
			});
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Vklad hotovosti
	private void cashIn() {
		// Records the deposit amount held in prefix after guard code 12. The amount goes to
		// recordCashMovement as an int, with flag 0 or 1 depending on which Runnable
		// chooseOnePrinter runs.
		try {
			final long amount = FileUtils.parseMoney(prefix); // Parse

			if (FileUtils.parseFailed) {
				clearText();
				return;
			}

			if (guardAction(12, new Runnable() {
				@Override
				public void run() {
					cashIn();
				}
			})) {
				return;
			}

			FiscalManager.chooseOnePrinter(new Runnable() {
				@Override
				public void run() {
					AppState.dataHolder.recordCashMovement((int)amount, (byte) 0);
				}
			}, new Runnable() {
				@Override
				public void run() {
					AppState.dataHolder.recordCashMovement((int)amount, (byte) 1);
				}
			});

			resetInput(null);
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Výběr hotovosti
	private void cashOut() {
		// Same as cashIn, but with guard code 13 and the amount negated.
		try {
			final long amount = FileUtils.parseMoney(prefix); // Parse

			if (FileUtils.parseFailed) {
				clearText();
				return;
			}

			if (guardAction(13, new Runnable() {
				@Override
				public void run() {
					cashOut();
				}
			})) {
				return;
			}

			FiscalManager.chooseOnePrinter(new Runnable() {
				@Override
				public void run() {
					AppState.dataHolder.recordCashMovement(-(int)amount, (byte) 0);
				}
			}, new Runnable() {
				@Override
				public void run() {
					AppState.dataHolder.recordCashMovement(-(int)amount, (byte) 1);
				}
			});

			resetInput(null);
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Ukončení režimu platby
	private void resetBonus() {
		// Leaves payment mode and forgets the bonus; the reserved amount is cleared and the main
		// totals are shown again.
		bonusChecked = false;
		bonusSum = 0;

		payType = null;

		AppState.dataHolder.mainTotals.reserved = 0;
		AppState2.setDocument(AppState.dataHolder.mainTotals);
	}

	// Zobrazit zprávu
	private void showMessage(int resId) {
		resetInput(AppState.getString2(resId));
	}

	// Zobrazení zprávy a vymazání vstupu
	private void resetInput(String message) {
		// Shows message, or the prompt for null, and empties the entry triple without calling
		// refreshDisplay.
		setFallbackText(message);

		AppState2.setDocument(AppState.dataHolder.mainTotals);
		input = null;
		operation = null;
		prefix = null;
	}

	// Přechod do platby hotově
	private void clearToCash() {
		// Puts an open check into cash payment mode without paying; the goods list and entry are
		// cleared so digits become the tendered amount.
		if (!AppState.dataHolder.inTransaction) {
			return;
		}

		clearAll();
		input = null;
		operation = null;
		prefix = null;
		payType = PayType.CASH;
		refreshDisplay();
	}

	// Platba
	private void processPayment(final PayStep step) {
		// Pays with payType in stages. A stage that starts a dialog, verification, bonus request
		// or guard returns, and its callback calls again with a later PayStep; the ordinal tests
		// below skip what is done. dialogOpen blocks re-entry while a dialog is shown.
		try {
			if (dialogOpen) {
				clearText();
				return;
			}

			// Nothing to pay
			if (AppState.dataHolder.mainTotals.balance == 0) {
				// With nothing to pay, any typed amount is dropped and a zero cash payment follows
				// after verification.
				payType = PayType.CASH;
				input = null;
			}

			if (payType == null) {
				clearText();
				return;
			}

			if ((input != null) && (!FileUtils.isMoney(input))) {
				clearText();
				return;
			}

			// Rounding and bonus before the first payment
			if ((AppState.dataHolder.mainTotals.balance != 0) && (!AppState.dataHolder.busy) &&
					(step == PayStep.ppStart)) {
				// Only on the first pass and before any payment is recorded. Rounding through
				// prepareBonus runs for non-card types, for a typed amount, or when pendingFlush
				// is set, and the bonus is requested; requestBonus then resumes at
				// ppBonusRequested.
				if (((AppState.pendingFlush) || (payType != PayType.CARD) || (input != null))) {
					if (!prepareBonus()) {
						clearText();
						return;
					}
				}

				refreshDisplay(); // Payment control may have changed

				// Get bonus, continue payment
				if (!bonusChecked) {
					requestBonus(true);
					return;
				}
			}

			// side 1 targets the secondary part once the primary part of a split payment is
			// settled; otherwise 0.
			int side = (FiscalManager.isSelectionEnabled()) && (AppState.dataHolder.primaryTotals.balance <= 0) ? 1 : 0;

			// Validate
			long amount = 0;
			if (input != null) {
				// The typed amount must already be rounded when there is no split payment.
				// Non-cash types may not exceed the part or total due; e.g. a balance of 1000
				// refuses 1200 by card, while cash accepts it.
				amount = FileUtils.parseMoney(input);

				if ((FileUtils.parseFailed) || (amount < 0)) {
					clearText();
					return;
				}

				// Amount must be rounded
				if ((!FiscalManager.isSelectionEnabled()) &&
						(amount > 0) && (amount != roundAmount(amount))) {
					clearText();
					return;
				}

				if ((amount > 0) && (payType != PayType.CASH)) {
					if (AppState.dataHolder.mainTotals.total > 0) {
						if (FiscalManager.isSelectionEnabled()) {
							if ((side == 0) && (amount > AppState.dataHolder.primaryTotals.balance)) {
								clearText();
								return;
							}

							if ((side == 1) && (amount > AppState.dataHolder.secondaryTotals.balance)) {
								clearText();
								return;
							}
						} else {
							// No overpayment except in cash
							if (amount > AppState.dataHolder.mainTotals.balance) {
								clearText();
								return;
							}
						}
					} else {
						if (FiscalManager.isSelectionEnabled()) {
							if ((side == 0) && (-amount < AppState.dataHolder.primaryTotals.balance)) {
								clearText();
								return;
							}

							if ((side == 1) && (-amount < AppState.dataHolder.secondaryTotals.balance)) {
								clearText();
								return;
							}
						} else {
							// Refund
							if (-amount < AppState.dataHolder.mainTotals.balance) {
								// For a refund the balance is negative, so the amount may not go
								// past it; e.g. a balance of -500 refuses 600.
								clearText();
								return;
							}
						}
					}
				}
			}

			// Limit for loyalty card
			if (payType == PayType.OTHER) {
				if ((AppState.dataHolder.openRecord != null) &&
						(AppState.dataHolder.openRecord.tier == 16)) {
					// OTHER with a loyalty card is limited: in mode 1 by total minus credit paid
					// minus 100, otherwise by bonusSum minus credit paid. E.g. bonus 800 and
					// credit paid 300 give 500, so 600 is refused and an empty amount pays 500.
					long limit = (AppState.dataHolder.mode == 1) ?
							(AppState.dataHolder.mainTotals.total - AppState.dataHolder.mainTotals.creditPaid - 100) :
							bonusSum - AppState.dataHolder.mainTotals.creditPaid;
					if ((limit <= 0) || (amount > limit)) {
						clearText();
						return;
					}

					amount = (amount == 0) ? limit : amount;
				}
			}

			// No amount entered - pay the rest
			if ((amount == 0) && (AppState.dataHolder.mainTotals.balance > 0)) {
				// No amount pays the rest: the balance of the current part for non-cash split
				// payments, otherwise of the whole check. For a refund the negated balance keeps
				// amount positive.
				Summary pay = (((FiscalManager.isSelectionEnabled()) && (payType != PayType.CASH) ?
						((side == 0) ? AppState.dataHolder.primaryTotals : AppState.dataHolder.secondaryTotals) : AppState.dataHolder.mainTotals));
				amount = pay.balance;
			} else if ((amount == 0) && (AppState.dataHolder.mainTotals.total < 0) && (AppState.dataHolder.mainTotals.balance < 0)) {
				Summary pay = (((FiscalManager.isSelectionEnabled()) && (payType != PayType.CASH) ?
						((side == 0) ? AppState.dataHolder.primaryTotals : AppState.dataHolder.secondaryTotals) : AppState.dataHolder.mainTotals));
				amount = -pay.balance;
			}

			if (step.ordinal() < PayStep.ppChecked.ordinal()) {
				// Before ppChecked the data holder verifies the check when no payment is recorded
				// yet or the last line is kind 6 or 4; only the second Runnable resumes, at
				// ppChecked.
				if ((!AppState.dataHolder.busy) || (AppState.dataHolder.lastEntry().kind == 6) ||
						(AppState.dataHolder.lastEntry().kind == 4)) {
					AppState.dataHolder.verifyAndRun(new Runnable() {
						@Override
						public void run() {
						}
					}, new Runnable() {
						@Override
						public void run() {
							processPayment(PayStep.ppChecked);
						}
					});

					// Wait
					return;
				}
			}

			int type;
			String label;

			// Type codes passed to isUnavailable and startPayment; any other value falls to card.
			switch (payType) {
				case CASH:
					label = AppState.getString2(R.string.cash);
					type = 10;
					break;
				case CHECK:
					type = 11;
					label = AppState.getString2(R.string.check);
					break;
				case CREDIT:
					type = 13;
					label = AppState.getString2(R.string.credit);
					break;
				case OTHER:
					type = 14;
					label = AppState.getString2(R.string.other);
					break;
				case CARD:
				default:
					type = 12;
					label = AppState.getString2(R.string.card);
					break;
			}

			// Payment comment
			if ((type != 10) && (AppState.dataReady) && (amount != 0)) {
				if (step.ordinal() < PayStep.ppCommented.ordinal()) { // Clear first
					comment = null;

					// A comment is asked for non-cash, nonzero payments when isUnavailable says so
					// for this type and side.
					if (ActionRouter.isUnavailable((byte) type, (byte) side)) {
						dialogOpen = true;
						MessageDialog.showTextInput(
								AppState.getString2(R.string.idq_enter_comment),
								new DialogCallback() {
									@Override
									void onConfirm() {
										// onConfirm only closes the dialog; the payment continues
										// only through onAlternate with a String value.
										dialogOpen = false;
									}

									@Override
									void onAlternate() {
										try {
											if ((value != null) && (value instanceof String)) {
												dialogOpen = false;
												comment = (String) value;
												processPayment(PayStep.ppCommented); // Proceed with payment
											} else {
												clearText();
											}
										} catch (Exception e) {
											AppState.logError(e);
										}
									}
								}
						);

						return;
					}
				}
			}

			// Confirm payment
			if ((amount != 0) && (step.ordinal()
					< PayStep.ppConfirmed.ordinal()) && (AppState.canShowMenu)) {

				if (amount == 0) {
					Summary pay = (((FiscalManager.isSelectionEnabled()) && (payType != PayType.CASH) ?
							((AppState.dataHolder.primaryTotals.balance > 0) ?
									AppState.dataHolder.primaryTotals : AppState.dataHolder.secondaryTotals) :
							AppState.dataHolder.mainTotals));
					amount = (pay.balance < 0) ? -pay.balance : pay.balance;
				}

				label = label + " " + FileUtils.formatAmount(amount);

				// Comment
				if ((comment != null) && (!comment.isEmpty())) {
					label += " <" + comment + ">";
				}

				// Only when canShowMenu is set: the confirmation shows type, amount and comment
				// followed by a question mark. onConfirm drops the payment and onAlternate resumes
				// at ppConfirmed.
				dialogOpen = true;
				MessageDialog.showYesNoDialog(label + "?", new DialogCallback() {
					@Override
					void onConfirm() {
						dialogOpen = false;
					}

					@Override
					void onAlternate() {
						dialogOpen = false;
						processPayment(PayStep.ppConfirmed);
					}
				});
				return;
			}

			// Guard code 2 is the last check, and its Runnable resumes at ppLast, past all earlier
			// stages.
			if ((amount != 0) && (guardAction(2, new Runnable() {
				@Override
				public void run() {
					processPayment(PayStep.ppLast);
				}
			}))) {
				return;
			}

			// Start the actual payment
			ActionRouter.startPayment((byte) type, (AppState.dataHolder.mainTotals.total
					>= 0) ? amount : -amount, (byte) side, comment, new Runnable() {
				@Override
				public void run() {
					// The amount sent to startPayment is negated for a refund total. On completion
					// the reservation is dropped, and if a payment is still open and the screen is
					// active, the input is cleared for the next partial payment.
					AppState.dataHolder.mainTotals.reserved = 0;
					AppState2.setDocument(AppState.dataHolder.mainTotals);

					if (!suspended) {
						if (AppState.dataHolder.busy) {
							input = null;
							refreshDisplay();
						}
					}
				}
			});
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Zaokrouhlení součtu před platbou
	private boolean prepareBonus() {
		// Rounds the balance before paying, returning false only when no check is open or adding a
		// line fails. No rounding happens for maxOutput between -1 and 1, for an already rounded
		// balance, for refunds, or once a payment has started.
		if (!AppState.dataHolder.inTransaction) {
			return false;
		}

		// Payment already started
		if (AppState.dataHolder.busy) {
			return true;
		}

		// No rounding
		if ((AppState.maxOutput >= -1) && (AppState.maxOutput <= 1)) {
			return true;
		}

		// Already rounded
		long rounded = roundAmount(AppState.dataHolder.mainTotals.balance);
		if (rounded == AppState.dataHolder.mainTotals.balance) {
			return true;
		}

		if (AppState.dataHolder.mainTotals.total < 0) {
			return true;
		}

		// Subtotal first
		Record n = AppState.dataHolder.lastEntry();
		// A subtotal line is added first unless the last line already is one, so the rounding
		// applies to the whole check.
		if ((n != null) && (n.kind != 7)) {
			if (!AppState.dataHolder.addSubtotal()) {
				clearText();
				return false;
			}

			AppState2.setDocument(AppState.dataHolder.mainTotals);
		}

		// Rounding as markup or discount
		long due = AppState.dataHolder.mainTotals.balance;
		// The difference goes in as an absolute line with flag 1: addDiscount when rounding up,
		// addPercent when rounding down. E.g. if roundAmount turns 1234 into 1250, addDiscount(16,
		// 1) is called.
		if (AppState.dataHolder.mainTotals.total >= 0) {
			if (rounded > due) {
				if (!AppState.dataHolder.addDiscount(rounded - due, (byte) 1)) {
					clearText();
					return false;
				}
			} else {
				if (!AppState.dataHolder.addPercent(due - rounded, (byte) 1)) {
					clearText();
					return false;
				}
			}
		} else {
			if (rounded < due) {
				if (!AppState.dataHolder.addPercent(due - rounded, (byte) 1)) {
					clearText();
					return false;
				}
			} else {
				if (!AppState.dataHolder.addDiscount(rounded - due, (byte) 1)) {
					clearText();
					return false;
				}
			}
		}

		AppState2.setDocument(AppState.dataHolder.mainTotals);
		return true;
	}

	// Storno poslední položky
	private void cancelCheck(boolean forceNext, final Runnable next) {
		// Cancels the last line. forceNext skips guard code 3, and the guard's Runnable repeats
		// the call with forceNext true and the same next. The busy flag is read before cancelling,
		// so the callback can see that a payment running before has ended and leave payment mode.
		// It then shows whether the check stays open and runs next.
		try {
			if ((!forceNext) && (guardAction(3, new Runnable() {
				@Override
				public void run() {
					cancelCheck(true, next);
				}
			}))) {
				return;
			}

			input = null;
			operation = null;
			prefix = null;
			refreshDisplay();

			final boolean busy = AppState.dataHolder.busy;
			final Record n = AppState.dataHolder.lastEntry();
			if (n == null) {
				clearText();
				return;
			}

			ActionRouter.cancelPayment(n, new Runnable() {
				@Override
				public void run() {
					try {
						if ((busy || (payType != null)) && (!AppState.dataHolder.busy)) {
							resetBonus();
							refreshDisplay();
						}

						if (AppState.dataHolder.inTransaction) {
							showMessage(R.string.cancelled);

							// Update the payment line
							if (payType != null) {
								refreshDisplay();
							}
						} else {
							showMessage(R.string.cancelled_all);
						}

						if (next != null) {
							next.run();
						}
					} catch (Exception ee) {
						// Errors inside the callback are shown in a dialog, not only logged.
						MessageDialog.showError(ee);
					}
				}
			});
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Zrušit vše
	private void cancelAll() {
		// Aborts the whole check after guard code 5; a refused abort leaves everything in place.
		try {
			if (guardAction(5, new Runnable() {
				@Override
				public void run() {
					cancelAll();
				}
			})) {
				return;
			}

			if (!AppState.dataHolder.abortSession()) {
				clearText();
				return;
			}

			if (payType != null) {
				resetBonus();
			}

			showMessage(R.string.cancelled_all);
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Načtení bonusu z karty
	private void requestBonus(boolean resumePayment) {
		// Before the bonus is checked it is zeroed. With a loyalty record (tier 16) outside
		// Flags.firstRun, control passes to DocOps.setFlag(resumePayment) and nothing more happens
		// here. Otherwise a true resumePayment continues the payment at ppBonusRequested.
		if (!bonusChecked) {
			bonusSum = 0;

			// Jen když je načtena karta
			if ((!Flags.firstRun) && (AppState.dataHolder.openRecord != null) &&
					(AppState.dataHolder.openRecord.tier == 16)) {
				DocOps.setFlag(resumePayment);
				return;
			}
		}

		// Proceed
		if (resumePayment) {
			processPayment(PayStep.ppBonusRequested);
		}
	}

	@Override
	void onRange(int id, long count, long weight) {
		addGoodById(id, count, weight);
	}

	@Override
	void onStart() {
		suspended = true;
	}

	// Přidání platební položky
	final void addPayment(long money, String token, long count, byte keyid, long basket) {
		// Adds a payment or card line. keyid 16 is a loyalty card outside Flags.firstRun, and
		// other ids must be 0 to 14, so with firstRun set, 16 is refused too. Positive money needs
		// guard code 6; non-positive money is refused on an open check and otherwise needs guard
		// code 7. Retries and mask scans pass basket -1, which sends a loyalty card to
		// DocOps.ignoreEvent.
		try {
			// Loyalty card
			if (!Flags.firstRun && keyid == 16) {
				// For a loyalty card, basket -2 only resets the entry.
				if (basket == -2) {
					resetInput(null);
					return;
				}

				// A loyalty card cannot join an open check of mode 1 that has no closeRecord.
				if ((AppState.dataHolder.inTransaction) && (AppState.dataHolder.mode == 1) &&
						(AppState.dataHolder.closeRecord == null)) {
					clearText();
					return;
				}
			}
			// Invalid payment kind
			else if ((keyid < 0) || (keyid > 14)) {
				clearText();
				return;
			}

			// Income guard
			if (money > 0) {
				if (guardAction(6, new Runnable() {
					@Override
					public void run() {
						addPayment(money, token, count, keyid, -1);
					}
				})) {
					return;
				}
			}
			// Refund
			else {
				// Not in an open check
				if (AppState.dataHolder.inTransaction) {
					clearText();
					return;
				}

				if (guardAction(7, new Runnable() {
					@Override
					public void run() {
						addPayment(money, token, count, keyid, -1);
					}
				})) {
					return;
				}
			}

			if (!Flags.firstRun && keyid == 16 && basket == -1) {
				DocOps.ignoreEvent(money, token, count, keyid);
				return;
			}

			// Create a new line
			final Record n = new Record();
			// The token is parsed as the line's number, with count used when parsing fails.
			n.cents = FileUtils.parseLong(token);
			if (FileUtils.parseFailed) {
				n.cents = count;
			}

			// Initialize
			n.tier = keyid;
			n.amount = basket;
			// basket -1 is stored as 0.
			n.amount = (n.amount < 0) ? 0 : n.amount; // Zbavit se -1
			n.quantity = money;
			n.text = null;

			// A negative amount on a closed check asks for the return check number. The line waits
			// in pendingLine, and handleEnter finishes it through saveCheckLine.
			if ((!AppState.dataHolder.inTransaction) && (money < 0)) {
				// Ask for the check number
				input = null;
				prefix = null;
				operation = InputOp.ENTER_CHECKNUMBER;
				pendingGood = null;
				pendingLine = n;
				refreshDisplay();
				return;
			}

			if (money < 0) {
				clearText();
				return;
			}

			saveCheckLine(n);
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	/**
	 * Opens a check if none is open, with the marker from buying mode and the sign of quantity as
	 * in addGood and the line's text as a note of type 3. It then stores the line through setCard,
	 * and a refusal leaves the entry.
	 */
	private void saveCheckLine(final Record n) {
		// Open a new check
		if (!AppState.dataHolder.inTransaction) {
			AppState.dataHolder.setMarker(0, (buying) ? ((n.quantity < 0) ? 2 : 3) : ((n.quantity < 0) ? 1 : 0));
			buying = false;
			if ((n.text != null) && (!n.text.isEmpty())) {
				AppState.dataHolder.addNote((byte) 3, n.text);
			}
		}

		if (!AppState.dataHolder.setCard(n.cents, n.tier, n.amount)) {
			clearText();
			return;
		}

		if (AppState.dataHolder.inTransaction) {
			resetInput(null);
		} else {
			showMessage(R.string.cancelled_all);
		}
	}

	// Příprava displeje pro zobrazení
	@Override
	final void showNext() {
		// Shows the main screen. When a payment is already recorded but this instance has no
		// payType, as after startNew, it enters cash mode and requests the bonus without paying.
		try {
			AppState2.setScreen(AppState2.Screen.MAIN);

			// Payment already started
			if ((AppState.dataHolder.busy) && (payType == null)) {
				clearToCash();
				requestBonus(false);
				return;
			}

			refreshDisplay();
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	/**
	 * Picks the help page by check state: closed, open, or in payment.
	 */
	@Override
	HelpDialogFragment.HelpPage createMenu() {
		if (!AppState.dataHolder.inTransaction) {
			return HelpDialogFragment.HelpPage.MAIN_CHECK_CLOSED;
		} else {
			if (payType == null) {
				return HelpDialogFragment.HelpPage.MAIN_CHECK_OPENED;
			}

			return HelpDialogFragment.HelpPage.MAIN_CHECK_INPAY;
		}
	}

	/**
	 * Appends a character to input after the gates. In payment mode the whole candidate amount is
	 * validated against the same limits as processPayment and leading zeros are trimmed; count and
	 * price prompts refuse characters that break their format.
	 */
	@Override
	final void typeChar(char ch) {
		try {
			if (suspended || AppState2.isBusy()) {
				clearText();
				return;
			}

			// Back to the whole total
			if (pendingMode != 0) {
				setMode(0);
			}

			if (waitingScan) {
				clearText();
				return;
			}

			// Unlike onKeyCode, dismissing a message here also drops the typed input, and the
			// character is still taken.
			if (currentText != null) {
				currentText = null;
				setFallbackText(fallbackText);

				input = null;
				refreshDisplay();
			}

			// No digits in these modes
			if (operation != null) {
				// These operators keep their value in prefix and expect only Enter, so digits are
				// refused.
				switch (operation) {
					case PERCENT:
					case CASH_IN:
					case CASH_OUT:
						clearText();
						return;
				}
			}

			// Input is capped at 20 characters.
			if ((input != null) && (input.length() >= 20)) {
				clearText(); // > max long
				return;
			}

			// Add letter
			String next = new String(new char[]{ch});
			if (input != null) {
				next = input + next;
			}

			// Payment
			if (payType != null) {
				if (AppState.dataHolder.mainTotals.balance == 0) {
					clearText();
					return;
				}

				// Validate amount
				long money = FileUtils.parseMoney(next);
				if ((FileUtils.parseFailed) || (money < 0)) {
					clearText();
					return;
				}

				if (payType != PayType.CASH) {
					if (AppState.dataHolder.mainTotals.total > 0) { // Positive
						if (FiscalManager.isSelectionEnabled()) {
							long pay = AppState.dataHolder.primaryTotals.balance;
							if ((pay > 0) && (money > pay)) {
								clearText();
								return;
							}

							if ((pay <= 0) && (money > AppState.dataHolder.secondaryTotals.balance)) {
								clearText();
								return;
							}
						} else {
							if (money > AppState.dataHolder.mainTotals.balance) {
								clearText();
								return;
							}
						}
					} else { // Refund
						// For a refund the typed amount is compared as a negative value; e.g. a
						// balance of -500 refuses 600.
						money = -money;

						if (FiscalManager.isSelectionEnabled()) {
							long pay = AppState.dataHolder.primaryTotals.balance;
							if ((pay < 0) && (money < pay)) {
								clearText();
								return;
							}

							if ((pay >= 0) && (money < AppState.dataHolder.secondaryTotals.balance)) {
								clearText();
								return;
							}
						} else {
							if (money < AppState.dataHolder.mainTotals.balance) {
								clearText();
								return;
							}
						}
					}
				}

				// Clean
				while (next.startsWith("00")) { // Remove zeros from input
					// Leading zeros are trimmed: "005" becomes "05" here and "5" below, while
					// "00.5" becomes "0.5" and is kept because it starts with "0.".
					next = next.substring(1);
				}

				// Cut zero
				if ((next.length() > 1) && (next.startsWith("0"))
						&& (!next.startsWith("0."))) {
					next = next.substring(1);
				}
			}

			// Operations
			if (operation != null) {
				switch (operation) {
					case CHNG_COUNT:
						// CHNG_COUNT and ENTER_PRICE check each character, so text in the wrong
						// format never reaches Enter.
						if (!FileUtils.isCount(next)) {
							clearText();
							return;
						}
						break;
					case ENTER_PRICE:
						if (!FileUtils.isMoney(next)) {
							clearText();
							return;
						}
						break;
					default:
						break;
				}
			}

			input = next; // Accept
			refreshDisplay();
		} catch (Exception e) {
			AppState.logError(e);
		}
	}

	// Zpracování klávesy
	@Override
	boolean isKeyAllowed(int id) {
		// Pre-filters keys. It dismisses a message, toggles the shown totals on key_checks and
		// resets the totals view, and passes only key_goods on to handleGoodsKey; other keys
		// return false.
		if ((suspended) || (AppState2.isBusy())) {
			clearText();
			return true;
		}

		if (currentText != null) {
			currentText = null;
			setFallbackText(fallbackText);
			return true;
		}

		if (id == R.id.key_checks) { // Change
			toggleChange();
			return true;
		}

		// Back to the whole total
		if (pendingMode != 0) {
			setMode(0);
		}

		if (id != R.id.key_goods) {
			return false;
		}

		return handleGoodsKey();
	}

	enum InputOp { // Typ operace
		MUL,
		MINUS,
		PERCENT,
		CHNG_COUNT,
		CASH_IN,
		CASH_OUT,
		ENTER_PRICE,
		ENTER_CHECKNUMBER,
		WEIGHT;

		/**
		 * Text that refreshDisplay puts between the prefix and the typed input.
		 */
		final String label() {
			switch (this) {
				case MUL:
					return "*";
				case MINUS:
					return "-";
				case PERCENT:
					return "%";
				case CASH_IN:
					return AppState.getString2(R.string.money_in);
				case CASH_OUT:
					return AppState.getString2(R.string.money_out);
				case CHNG_COUNT:
					return AppState.getString2(R.string.count_short);
				case ENTER_PRICE:
					return AppState.getString2(R.string.idq_enter_price);
				case ENTER_CHECKNUMBER:
					return AppState.getString2(R.string.idq_enter_checknumber);
				case WEIGHT:
					return AppState.getString2(R.string.in_weighting) + ":";
			}

			// Every constant has a case above, so this return only satisfies the compiler.
			return "#";
		}
	}

	/**
	 * The constant order is the cycle used by plus and minus. next and previous wrap, e.g.
	 * OTHER.next() is CASH and CASH.previous() is OTHER.
	 */
	enum PayType {
		CASH(R.string.cash),
		CARD(R.string.card),
		CHECK(R.string.check),
		CREDIT(R.string.credit),
		OTHER(R.string.other);

		int labelRes;

		PayType(int labelResId) {
			this.labelRes = labelResId;
		}

		final String label() {
			return AppState.getString2(labelRes);
		}

		final PayType next() {
			PayType values[] = PayType.values();
			return (ordinal() + 1 >= values.length) ? values[0] : values[ordinal() + 1];
		}

		final PayType previous() {
			PayType values[] = PayType.values();
			return (ordinal() == 0) ? values[values.length - 1] : values[ordinal() - 1];
		}
	}

	// Kroky platby
	private enum PayStep {
		ppStart,
		ppBonusRequested,
		ppChecked,
		ppCommented,
		ppConfirmed,
		ppLast
	}
}
