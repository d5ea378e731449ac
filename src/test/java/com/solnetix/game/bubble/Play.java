/*
 * A test driver that plays BBMain through its real views. Each step that changes state is followed
 * by a hand-drawn frame, because the board advances its drawing only when it is drawn. The order
 * is startGame first, which creates the game's matrix, then setBoard or tap, then idle for
 * animations. Private state (mBBMatrix, mBBMode, adsPermission) is read by reflection through
 * field(). Boards are written as space-separated rows of digits and dots.
 */
package com.solnetix.game.bubble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays BBMain as a player does: buttons, the new-game dialog, taps on cells of 48 pixels, and
 * a drawn frame every 200 ms, since Robolectric never draws by itself.
 */
final class Play {

    final BBMain main;
    final BBView board;

    Play() {
        // Gives every data source a 100 ms duration and no preparation delay, because
        // ShadowMediaPlayer rejects sources it has no MediaInfo for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        main = Robolectric.buildActivity(BBMain.class).setup().get();
        // Runs the work posted during creation, such as layout, so that the board has a size.
        shadowOf(Looper.getMainLooper()).idle();
        board = main.findViewById(R.id.bubblebreaker);
    }

    Dialog openNewGame() {
        main.findViewById(R.id.buttonMulai).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Starts a game of 6 colours and 48-pixel bubbles, a board of 6x5 cells. */
    void startGame(int thema, boolean repeat) {
        // For any theme other than 0, themaBubble is only left unchecked, and the dialog's other
        // choice decides the theme.
        Dialog dialog = openNewGame();
        ((RadioButton) dialog.findViewById(R.id.themaBubble)).setChecked(thema == 0);
        ((RadioButton) dialog.findViewById(R.id.levelSedang)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkContinue)).setChecked(repeat);
        ((SeekBar) dialog.findViewById(R.id.levelBar)).setProgress(6);
        // This is the dialog's own Mulai button, which shares its id with the one on the activity.
        dialog.findViewById(R.id.buttonMulai).performClick();
        frame();
    }

    BBMatrix matrix() {
        // A renamed field fails here as an AssertionError from field().
        return (BBMatrix) field(board, "mBBMatrix");
    }

    /** Sets the board from rows given from the top: a digit is a colour, a dot an empty cell. */
    void setBoard(String rows) {
        fill(matrix(), rows);
        board.refresh();
        frame();
    }

    /**
     * Rows are split on single spaces: the row index is y and the character index is x, matching
     * the grid's [x][y] order. Marks are cleared so that an earlier selection does not survive.
     * Cells that the string does not reach keep their old values, and a row longer than the matrix
     * throws ArrayIndexOutOfBoundsException.
     */
    static void fill(BBMatrix matrix, String rows) {
        String[] row = rows.split(" ");
        for (int y = 0; y < row.length; y++) {
            for (int x = 0; x < row[y].length(); x++) {
                char c = row[y].charAt(x);
                matrix.mBubbleGrid[x][y] = c == '.' ? BBConstants.NULL_BUBBLE : c - '0';
                matrix.mBubbleMark[x][y] = false;
            }
        }
    }

    /** The board in the form that setBoard takes. */
    String rows() {
        BBMatrix matrix = matrix();
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < matrix.mYBubbleCount; y++) {
            rows.append(y == 0 ? "" : " ");
            for (int x = 0; x < matrix.mXBubbleCount; x++) {
                int c = matrix.mBubbleGrid[x][y];
                rows.append(c == BBConstants.NULL_BUBBLE ? '.' : (char) ('0' + c));
            }
        }
        return rows.toString();
    }

    /**
     * Only ACTION_UP is sent, so the view must act on the release alone. The point lands 1 + 24
     * pixels into the cell: tap(2,4) hits (121, 217).
     */
    void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                1 + 48 * x + 24, 1 + 48 * y + 24, 0));
        frame();
    }

    /** Lets time pass, with a frame drawn every 200 ms. */
    void idle(int millis) {
        // Time advances in 200 ms steps, rounded up: idle(300) runs two steps, 400 ms in all.
        for (int t = 0; t < millis; t += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            frame();
        }
    }

    void frame() {
        // createBitmap throws on a zero width or height, so this needs a board that is already
        // laid out.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(),
                Bitmap.Config.ARGB_8888)));
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    int mode() {
        return (Integer) field(board, "mBBMode");
    }

    static boolean played(int sound) {
        // Only the player's latest source is compared, with the resource id as an android.resource
        // URI.
        return BBMain.mSoundPlayer != null && shadowOf(BBMain.mSoundPlayer).getDataSource().equals(
                DataSource.toDataSource("android.resource://" + BBMain.mPackage + "/" + sound));
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
