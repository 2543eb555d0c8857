/*
 * Opens the engine's text dialog three times through showKeyboard and checks what reaches the
 * engine. Each edit goes out through originUpdateInputText with the call's handle. Closing sends
 * originReceiveInputText once and resets currentInputTextHandle to 0. The dialog and field are
 * taken before the first showKeyboard, so every call reuses the same two.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.ShadowOriginJNIFunctions;

// the text input dialog the engine opens with showKeyboard: typing, OK, Cancel, the keyboard's Done
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    @Test
    public void keyboardDialogSendsTypedTextToTheEngine() throws Exception {
        Game.bootToStart();
        EditText field = OriginNativeActivity.mTextInputWidget;
        AlertDialog dialog = OriginNativeActivity.mTextInputDialog;

        // The arguments are the title, message, hint, starting text, the length limit 5 and the
        // handle 7 that comes back with each answer.
        OriginNativeActivity.showKeyboard("Name", "Name your hero", "hero name", "Ar", 5, 7);
        Game.idle();
        assertTrue(dialog.isShowing());
        assertEquals("Name", shadowOf(dialog).getTitle());
        assertEquals("Name your hero", Game.message(dialog));
        assertEquals("hero name", field.getHint());
        assertEquals("Ar", field.getText().toString());

        ShadowOriginJNIFunctions.calls.clear();
        field.append("thurious"); // longer than the limit of 5
        // "Ar" plus "thurious" would be 10 characters; the limit keeps the first 5, and that cut
        // text is what the update carries.
        assertEquals("Arthu", field.getText().toString());
        assertArrayEquals(new Object[] { "Arthu", 7 }, Game.calls("originUpdateInputText").get(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertArrayEquals(new Object[] { "Arthu", 7 }, Game.calls("originReceiveInputText").get(0));
        // Sending the text frees the handle: 0 means no keyboard is waiting.
        assertEquals(0, OriginNativeActivity.currentInputTextHandle);
        assertFalse(dialog.isShowing());

        // Cancel sends no text
        OriginNativeActivity.showKeyboard("Name", "", "", "Merlin", 20, 8);
        Game.idle();
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Game.idle();
        // Cancel still answers handle 8, but without the starting text "Merlin".
        assertArrayEquals(new Object[] { "", 8 }, Game.calls("originReceiveInputText").get(1));
        assertEquals(0, OriginNativeActivity.currentInputTextHandle);

        // a second keyboard while one is open takes the text; the keyboard's Done acts as OK
        OriginNativeActivity.showKeyboard("Name", "", "", "Gawain", 20, 9);
        Game.idle();
        OriginNativeActivity.showKeyboard("Guild", "", "", "Round", 20, 10);
        Game.idle();
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Game.idle();
        List<Object[]> received = Game.calls("originReceiveInputText");
        // Three answers in all: opening the Guild keyboard over the Name one sends nothing for
        // handle 9, and only handle 10 is answered.
        assertEquals(3, received.size());
        assertArrayEquals(new Object[] { "Round", 10 }, received.get(2));
        assertEquals(0, OriginNativeActivity.currentInputTextHandle);
        assertFalse(dialog.isShowing());
    }
}
