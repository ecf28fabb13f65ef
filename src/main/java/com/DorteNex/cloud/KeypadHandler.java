/*
 * Turns hardware key events and on-screen button ids into typed characters or menu actions, and
 * provides helpers for subclasses: transient status text, amount rounding and input-mask matching.
 * onKey maps Android key codes to button ids or characters, and onKeyCode either runs a menu
 * action or passes digits and the dot to typeChar. Except for the settings button, each menu
 * action calls guardAction first and passes itself as the retry, so the same action runs again
 * once the password is confirmed. matchMask leaves its digits in wholeValue and centsValue for the
 * caller to read.
 */
package com.DorteNex.cloud;

import android.view.KeyEvent;

import java.util.ArrayList;

class KeypadHandler extends KeyHandler {

    /**
     * Digits gathered by the last matchMask call; both are reset to zero when it starts, even if
     * the match then fails.
     */
    protected long wholeValue;
    protected long centsValue;
    /**
     * Text last set by setTransientText, compared by reference when its 10-second timer fires.
     */
    protected String currentText = null;
    /**
     * Status text restored after a transient text expires; while it is null, a transient text
     * stays shown.
     */
    protected String fallbackText = null;

    private final void openSentProtocol() {
        if (guardAction(0x10, new Runnable() {
            @Override
            public void run() {
                openSentProtocol();
            }
        })) return;
        new ProtListFragment(true).show();
    }

    private final void openPrinterOptions() {
        try {
            // Printer and terminal options share the rights code 0x11.
            if (guardAction(0x11, new Runnable() {
                @Override
                public void run() {
                    openPrinterOptions();
                }
            })) return;
            FiscalManager.disconnectAll();
        } catch (Exception e) {
            MessageDialog.showError(e);
        }
    }

    private final void openTerminalOptions() {
        try {
            if (guardAction(0x11, new Runnable() {
                @Override
                public void run() {
                    openTerminalOptions();
                }
            })) return;
            ActionRouter.startPending();
        } catch (Exception e) {
            MessageDialog.showError(e);
        }
    }

    private final void openToSendProtocol() {
        if (guardAction(0x10, new Runnable() {
            @Override
            public void run() {
                openToSendProtocol();
            }
        })) return;
        new ProtListFragment(false).show();
    }

    protected final void clearText() {
        setTransientText(null);
    }

    protected final void setTextResource(int resId) {
        setTransientText(AppState.getString2(resId));
    }

    /**
     * A null text shows nothing new but still calls resetState. The timer restores fallbackText
     * only if no newer transient text has replaced this one and a fallback exists.
     */
    protected final void setTransientText(String text) {
        if (text != null) {
            // A fresh instance, so the identity check below only matches this call
            final String captured = new String(text);
            currentText = captured;
            AppState2.setStatusText(captured);
            AppState2.runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentText == captured && fallbackText != null) {
                        currentText = null;
                        AppState2.setStatusText(fallbackText);
                    }
                }
            }, 10000);
        }
        AppState2.resetState();
    }

    protected void setFallbackText(String text) {
        fallbackText = text;
        AppState2.setStatusText(text);
    }

    /**
     * Rotates the data holder, pauses the cloud client if there is one, shows the new main totals,
     * and makes the end message the fallback status before confirming; confirming resets the
     * selection.
     */
    private final void performProtocolEnd() {
        try {
            AppState.dataHolder.rotate();
            Spooler client = AppState.cloudClient;
            if (client != null) {
                client.pause();
            }
            AppState2.setDocument(AppState.dataHolder.mainTotals);
            setFallbackText(AppState.getString2(R.string.ids_proend));
            MessageDialog.showOkWithCallback(AppState.getString2(R.string.ids_proend), new MessageDialog.DialogCallback() {
                @Override
                void onConfirm() {
                    AppState.resetSelection();
                }
            });
        } catch (Exception e) {
            MessageDialog.showError(e);
        }
    }

    // Negative unit rounds up to a multiple, positive rounds to the nearest one
    protected static final long roundAmount(long amount) {
        int divisor = AppState.maxOutput;
        long unit = divisor;
        if (unit < 0L) {
            unit = -unit;
        }
        // A unit of 0, 1 or -1 leaves the amount unchanged.
        if (unit <= 1L) {
            return amount;
        }
        long sign = amount < 0L ? -1L : 1L;
        if (amount < 0L) {
            amount = -amount;
        }
        long result;
        // Example, maxOutput -50 and amount 101: 101 / 50 * 50 = 100, which is below 101, so the
        // result becomes 150.
        if (divisor < 0) {
            result = amount / unit * unit;
            result += result < amount ? unit : 0L;
        } else {
            // Example, maxOutput 50 and amount 125: 1250 / 50 = 25, plus 5 gives 30, divided by 10
            // gives 3, times 50 gives 150; amount 123 gives 24 + 5 = 29, then 2, so 100.
            result = (amount * 10L / unit + 5L) / 10L * unit;
        }
        // Results below one unit, including those for zero, become one unit: amount 10 with unit
        // 50 rounds to 0 and returns 50. The sign is then put back.
        if (result < unit) {
            result = unit;
        }
        return result * sign;
    }

    private final void openInterchangeMenu() {
        if (guardAction(0xf, new Runnable() {
            @Override
            public void run() {
                openInterchangeMenu();
            }
        })) return;
        new ProtInfoFragment(AppState.dataHolder, R.string.to_interchange_menu).show();
    }

    /**
     * Android key codes: 56 period, 66 and 160 enter, 67 and 112 delete keys, 111 escape, 139 and
     * 140 F9 and F10, 154 to 157 the numpad operators, and 158 the numpad dot, which types a dot
     * only with NumLock on.
     */
    @Override
    boolean onKey(int keyCode, KeyEvent event) {
        if (keyCode <= 0) {
            return false;
        }
        char c;
        if (keyCode == 56) {
            c = '.';
        } else if (keyCode == 160 || keyCode == 66) {
            return onKeyCode(R.id.key_enter);
        } else if (keyCode == 67) {
            return onKeyCode(R.id.key_bs);
        } else if (keyCode == 111) {
            return onKeyCode(R.id.key_esc);
        } else if (keyCode == 112) {
            return onKeyCode(R.id.key_bs);
        } else if (keyCode == 139) {
            return onKeyCode(R.id.key_cash);
        } else if (keyCode == 140) {
            return onKeyCode(R.id.key_card);
        } else if (keyCode == 154) {
            return onKeyCode(R.id.key_perc);
        } else if (keyCode == 155) {
            return onKeyCode(R.id.key_mul);
        } else if (keyCode == 156) {
            return onKeyCode(R.id.key_minus);
        } else if (keyCode == 157) {
            return onKeyCode(R.id.key_plus);
        } else if (keyCode == 158) {
            if (event.isNumLockOn()) {
                c = '.';
            } else {
                return onKeyCode(R.id.key_bs);
            }
        } else if (keyCode == 0) {
            return false;
        } else {
            // Other keys use the event's Unicode character; keys with none, or with one needing a
            // surrogate pair, are not handled.
            int codePoint = event.getUnicodeChar();
            if (codePoint == 0) {
                return false;
            }
            char[] chars = Character.toChars(codePoint);
            if (chars == null || chars.length != 1) {
                return false;
            }
            c = chars[0];
        }
        typeChar(c);
        return true;
    }

    /**
     * Menu ids run their action and return true, digit and dot ids fall through to typeChar, and
     * any other id returns false.
     */
    @Override
    boolean onKeyCode(int id) {
        char c;
        switch (id) {
            case R.id.tosend_prot:
                openToSendProtocol();
                return true;
            case R.id.sent_prot:
                openSentProtocol();
                return true;
            case R.id.printer_options:
                openPrinterOptions();
                return true;
            case R.id.terminal_options:
                openTerminalOptions();
                return true;
            case R.id.cur_prot:
                openInterchangeMenu();
                return true;
            case R.id.day_close:
                closeDay();
                return true;
            case R.id.settingsbut:
                AppState.openTable(AppState.selectedIndex);
                return true;
            case R.id.key_0:
                c = '0';
                break;
            case R.id.key_1:
                c = '1';
                break;
            case R.id.key_2:
                c = '2';
                break;
            case R.id.key_3:
                c = '3';
                break;
            case R.id.key_4:
                c = '4';
                break;
            case R.id.key_5:
                c = '5';
                break;
            case R.id.key_6:
                c = '6';
                break;
            case R.id.key_7:
                c = '7';
                break;
            case R.id.key_8:
                c = '8';
                break;
            case R.id.key_9:
                c = '9';
                break;
            case R.id.key_dot:
                c = '.';
                break;
            default:
                return false;
        }
        typeChar(c);
        return true;
    }

    // Mask letters: W/w whole-part digit, C/c cents digit, P/p any character; others must match exactly
    protected final boolean matchMask(String input, String mask) {
        // Lengths must match exactly, so the mask sets the input length. Example: mask "WW.CC"
        // with input "12.50" gives wholeValue 12, centsValue 50 and true; "12,50" fails at the
        // dot.
        if (input == null || mask == null || input.length() == 0 || input.length() != mask.length()) {
            return false;
        }
        byte[] inputBytes = input.getBytes();
        byte[] maskBytes = mask.getBytes();
        wholeValue = 0L;
        centsValue = 0L;
        for (int i = 0; i < maskBytes.length; i++) {
            if (maskBytes[i] == 87 || maskBytes[i] == 119) {
                if (inputBytes[i] < 48 || inputBytes[i] > 57) return false;
                wholeValue = wholeValue * 10L + (inputBytes[i] - 48);
            } else if (maskBytes[i] == 67 || maskBytes[i] == 99) {
                if (inputBytes[i] < 48 || inputBytes[i] > 57) return false;
                centsValue = centsValue * 10L + (inputBytes[i] - 48);
            } else if (maskBytes[i] != 80 && maskBytes[i] != 112 && maskBytes[i] != inputBytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Refuses while any group numbered 0 to 99 has a last record whose kind is not 0x21; otherwise
     * asks yes or no, and onAlternate runs FiscalManager.callPrimaryThenSecondary with
     * performProtocolEnd as the follow-up.
     */
    protected final void closeDay() {
        try {
            if (guardAction(0x12, new Runnable() {
                @Override
                public void run() {
                    closeDay();
                }
            })) return;
            for (int i = 0; i < 100; i++) {
                if (AppState.dataHolder.groups.containsKey(i)) {
                    ArrayList<TransactionLog.Record> records = AppState.dataHolder.groups.get(i);
                    if (records.size() >= 1 && records.get(records.size() - 1).kind != 0x21) {
                        MessageDialog.showMessage(AppState.getString2(R.string.e_closeallchecks));
                        return;
                    }
                }
            }
            MessageDialog.showYesNoDialog(AppState.getString2(R.string.idq_proend), new MessageDialog.DialogCallback() {
                @Override
                void onAlternate() {
                    FiscalManager.callPrimaryThenSecondary(null, new Runnable() {
                        @Override
                        public void run() {
                            performProtocolEnd();
                        }
                    }, true);
                }
            });
        } catch (Exception e) {
            MessageDialog.showError(e);
        }
    }
}
