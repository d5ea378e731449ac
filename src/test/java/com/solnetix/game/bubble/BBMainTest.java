package com.solnetix.game.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BBMainTest {

    @Test
    public void launcherIntentOpensTheBoard() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solnetix.game.bubble");
        assertEquals(BBMain.class.getName(), launch.getComponent().getClassName());
        BBMain main = Robolectric.buildActivity(BBMain.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BBView board = main.findViewById(R.id.bubblebreaker);
        assertTrue(board.getWidth() > 0 && board.getHeight() > 0);
        assertNotNull(BBMain.mTypeface);
        assertEquals(BBMain.mTypeface, ((TextView) main.findViewById(R.id.textScore)).getTypeface());
        assertEquals(BBMain.mTypeface, ((TextView) main.findViewById(R.id.textTotal)).getTypeface());
        assertEquals("Mulai", ((TextView) main.findViewById(R.id.buttonMulai)).getText().toString());
        assertEquals("Simpan", ((TextView) main.findViewById(R.id.buttonSimpan)).getText().toString());
        assertEquals("Lanjut", ((TextView) main.findViewById(R.id.buttonLanjut)).getText().toString());
        assertNotNull(main.findViewById(R.id.buttonHelp));
    }

    @Test
    public void newGameDialogChoicesFillTheBoard() {
        Play play = new Play();
        // Other values than the dialog's, so that the test sees the dialog's reach BBView.
        BBView.PLAY_THEMA = 1;
        BBView.PLAY_LEVEL = 0;
        BBView.PLAY_REPEAT = false;
        play.startGame(0, true);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, BBView.PLAY_THEMA);
        assertEquals(1, BBView.PLAY_LEVEL);
        assertTrue(BBView.PLAY_REPEAT);
        BBMatrix matrix = play.matrix();
        assertEquals(play.board.getWidth() / 48, matrix.mXBubbleCount);
        assertEquals(play.board.getHeight() / 48, matrix.mYBubbleCount);
        for (String row : play.rows()) {
            assertTrue(row, row.matches("[0-5]{" + matrix.mXBubbleCount + "}"));
        }
    }

    @Test
    public void afterTheMinuteMulaiShowsTheAdBeforeTheDialog() {
        Play play = new Play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue((Boolean) Play.field(play.main, "adsPermission"));

        assertTrue(play.openNewGame().isShowing());
        // The ad's close started the one-minute wait again.
        assertFalse((Boolean) Play.field(play.main, "adsPermission"));
    }
}
