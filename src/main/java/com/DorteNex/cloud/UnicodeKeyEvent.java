/*
 * A key event that reports a Unicode character given at construction instead of one looked up from
 * the key map. A zero character falls back to normal lookup.
 */
package com.DorteNex.cloud;

import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * KeyEvent for a key with unicode char
 *
 */
final class UnicodeKeyEvent extends KeyEvent {

    int unicodeChar = 0;

    UnicodeKeyEvent(int unicodeChar, long downTime, long eventTime, int action, int keyCode,
                    int repeatCount, int metaState) {
        super(downTime, eventTime, action, keyCode, repeatCount, metaState,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 8, InputDevice.SOURCE_KEYBOARD );
        this.unicodeChar = unicodeChar;
    }

    @Override
    public int getUnicodeChar() {
        return getUnicodeChar( super.getMetaState());
    }

    @Override
    public int getUnicodeChar(int metaState) {
        // Both overloads end here, so the meta state is ignored when the character is nonzero.
        return unicodeChar != 0 ? unicodeChar : super.getUnicodeChar(metaState);
    }
}
