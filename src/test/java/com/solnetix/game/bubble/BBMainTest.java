/*
 * Robolectric tests that drive BBMain through the Play helper, as a player would. They cover the
 * launch from the launcher intent and the new-game dialog that sets BBView's static PLAY_ fields.
 * They also cover the one-minute ad gate in front of Mulai, saving with Simpan into the default
 * SharedPreferences, restoring with Lanjut, and the help screen. Several checks read static fields
 * (BBMain.mTypeface, BBView.PLAY_THEMA and others) after an action, so each test sets or triggers
 * those values itself before asserting.
 */
package com.solnetix.game.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBMainTest {

    @Test
    public void launcherIntentOpensTheBoard() {
        // The launch intent comes from the manifest's launcher entry; without one it is null and
        // the next line fails with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solnetix.game.bubble");
        assertEquals(BBMain.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible; the idle then runs work posted to the
        // main looper, so layout is done before the view sizes are read.
        BBMain main = Robolectric.buildActivity(BBMain.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BBView board = main.findViewById(R.id.bubblebreaker);
        assertTrue(board.getWidth() > 0 && board.getHeight() > 0);
        // The typeface is a static that activity creation is expected to fill and then apply to
        // both score views.
        assertNotNull(BBMain.mTypeface);
        assertEquals(BBMain.mTypeface, ((TextView) main.findViewById(R.id.textScore)).getTypeface());
        assertEquals(BBMain.mTypeface, ((TextView) main.findViewById(R.id.textTotal)).getTypeface());
        // Labels are compared as literal text from the string resources, so changing those strings
        // breaks these lines.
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
        // The dialog's Sedang level is expected to give PLAY_LEVEL 1, and its checked box gives
        // PLAY_REPEAT true.
        play.startGame(0, true);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, BBView.PLAY_THEMA);
        assertEquals(1, BBView.PLAY_LEVEL);
        assertTrue(BBView.PLAY_REPEAT);
        BBMatrix matrix = play.matrix();
        // Integer division of the board's pixels by the 48-pixel cell: for example, a 500-pixel
        // width gives 10 columns, and the 20 pixels left over are dropped.
        assertEquals(play.board.getWidth() / 48, matrix.mXBubbleCount);
        assertEquals(play.board.getHeight() / 48, matrix.mYBubbleCount);
        // Only colours 0 to 5 and the row-separating spaces are allowed, so a fresh board has no
        // empty cell.
        assertTrue(play.rows(), play.rows().matches("[0-5 ]+"));
    }

    @Test
    public void afterTheMinuteMulaiShowsTheAdBeforeTheDialog() {
        Play play = new Play();
        // One minute of looper time lets the timer posted by BBMain turn adsPermission on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue((Boolean) Play.field(play.main, "adsPermission"));

        // With the stub InterstitialAd, show() calls onAdClosed at once, so the dialog is already
        // up when openNewGame returns.
        assertTrue(play.openNewGame().isShowing());
        // The ad's close started the one-minute wait again.
        assertFalse((Boolean) Play.field(play.main, "adsPermission"));
    }

    /** A game whose line of three was removed: a total of 24 and a 1 left at the bottom left. */
    private static Play scoredGame() {
        // Repeat is off here, so the cells freed by the removal stay empty, which the saved
        // CELL_VALUE(1,4) shows.
        Play play = new Play();
        play.startGame(0, false);
        play.setBoard("...... ...... ...... ...... .0001.");
        // The first tap marks the three 0s and the second removes them; the 2 s idle draws ten
        // frames so the drop finishes.
        play.tap(2, 4);
        play.tap(2, 4);
        play.idle(2000);
        return play;
    }

    /**
     * Clicks Lanjut, expects the confirmation dialog with message_continue, then presses the given
     * button. It then runs the posted work and draws one frame so the board shows the result.
     */
    private static void answerLanjut(Play play, int button) {
        play.main.findViewById(R.id.buttonLanjut).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(play.main.getString(R.string.message_continue), shadowOf(alert).getMessage());
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        play.frame();
    }

    @Test
    public void simpanStoresAScoredGame() {
        Play play = scoredGame();
        play.main.findViewById(R.id.buttonSimpan).performClick();

        // The save is expected to use flat keys: GAME holds the package name, TOTAL holds the
        // score, and there is one CELL_VALUE(x,y) per cell.
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(play.main);
        assertEquals(BBMain.mPackage, saved.getString("GAME", null));
        assertEquals(24, saved.getInt("TOTAL", 0));
        assertEquals(1, saved.getInt("CELL_VALUE(0,4)", 0));
        assertEquals(BBConstants.NULL_BUBBLE, saved.getInt("CELL_VALUE(1,4)", 0));
        assertEquals(play.main.getString(R.string.message_save), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withATotalOfZeroNothingIsSavedAndLanjutKeepsTheBoard() {
        Play play = new Play();
        play.startGame(0, false);
        String board = play.rows();
        play.main.findViewById(R.id.buttonSimpan).performClick();
        // With a total of 0, Simpan writes no GAME key and shows no toast.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(play.main).contains("GAME"));
        assertEquals(0, ShadowToast.shownToastCount());

        // Nothing was saved, so OK on Lanjut leaves the current board as it was.
        answerLanjut(play, AlertDialog.BUTTON_POSITIVE);
        assertEquals(board, play.rows());
    }

    @Test
    public void lanjutRestoresTheSavedGameOnOkOnly() {
        Play play = scoredGame();
        play.main.findViewById(R.id.buttonSimpan).performClick();
        String saved = play.rows();
        // A new game with theme 1 replaces the board, so a later restore can be told apart from
        // it.
        play.startGame(1, false);
        String changed = play.rows();
        // Cancel must keep the changed board and theme 1.
        answerLanjut(play, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(changed, play.rows());
        assertEquals(1, BBView.PLAY_THEMA);

        // Launched anew, the board waits in READY until the saved game goes on.
        Play again = new Play();
        // A new activity shares the application's default preferences, so the game saved above is
        // found here.
        answerLanjut(again, AlertDialog.BUTTON_POSITIVE);
        assertEquals(saved, again.rows());
        assertEquals("24", again.text(R.id.textTotal));
        assertEquals(0, BBView.PLAY_THEMA);
        assertEquals(BBConstants.RUNNING, again.mode());
    }

    @Test
    public void helpButtonOpensTheHelpScreen() {
        Play play = new Play();
        play.main.findViewById(R.id.buttonHelp).performClick();
        Intent help = shadowOf(play.main).getNextStartedActivity();
        assertNotNull(play.main.getPackageManager().resolveActivity(help, 0));

        // The started intent drives a real BBReadmeActivity; its content root's first child is
        // expected to be the TextView holding help_text.
        BBReadmeActivity readme = Robolectric.buildActivity(BBReadmeActivity.class, help).setup().get();
        TextView text = (TextView) ((ViewGroup) readme.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(readme.getString(R.string.help_text), text.getText().toString());
    }
}
