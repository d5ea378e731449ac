/*
 * Drives BBView with Play taps on fixed boards. A first tap marks a line or selects a bubble, and
 * a second tap removes the line, swaps the bubble or deselects it. The checks read the board rows,
 * the score texts, the mode, the static selection mMarkBubbleX and the last sound played.
 */
package com.solnetix.game.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBViewTest {

    @Test
    public void secondTapRemovesAMarkedLine() {
        Play play = new Play();
        play.startGame(0, true);
        // The bottom row holds three 0s with a 2 two cells to their right, and the 1 sits above
        // the first 0.
        play.setBoard("...... ...... ...... 1..... 000.2.");

        play.tap(1, 4);
        BBMatrix matrix = play.matrix();
        assertEquals(3, matrix.getMarkCount());
        assertTrue(matrix.isMarked(0, 4) && matrix.isMarked(1, 4) && matrix.isMarked(2, 4));

        play.tap(1, 4);
        // Three seconds are used here because the removal is followed by drops, a shift and the
        // refill of repeat mode.
        play.idle(3000);
        // The 1 dropped, the 2 shifted left beside it, and the freed columns were refilled.
        assertTrue(play.rows(), play.rows().matches("(..[0-5]{4} ){3}..[0-5]{4} 12[0-5]{4}"));
        // Removing three bubbles is expected to score 24.
        assertEquals("+24", play.text(R.id.textScore));
        assertEquals("24", play.text(R.id.textTotal));
        assertTrue(Play.played(R.raw.snd_drop));
        assertEquals(BBConstants.RUNNING, play.mode());
    }

    @Test
    public void clearingTheLastBubblesEndsTheGame() {
        Play play = new Play();
        play.startGame(0, false);
        play.setBoard("...... ...... ...... ...... .333..");

        // Removing the only three bubbles leaves an empty board, which is expected to switch the
        // mode to BUBBLE_COMPLETE.
        play.tap(3, 4);
        play.tap(3, 4);
        play.idle(2000);
        assertEquals("...... ...... ...... ...... ......", play.rows());
        assertEquals(BBConstants.BUBBLE_COMPLETE, play.mode());
    }

    @Test
    public void swapThatMakesALineIsScored() {
        Play play = new Play();
        play.startGame(0, false);
        play.setBoard("...... ...... ...... ...... 0010..");

        // The lone 0 at (3,4) only gets selected; swapping it with the 1 at (2,4) then makes 000,
        // which is removed. The 1 ends at the bottom left.
        play.tap(3, 4);
        assertEquals(3, BBView.mMarkBubbleX);
        play.tap(2, 4);
        assertTrue(Play.played(R.raw.snd_step));
        play.idle(2000);
        assertEquals("...... ...... ...... ...... 1.....", play.rows());
        assertEquals("+24", play.text(R.id.textScore));
        assertEquals("24", play.text(R.id.textTotal));
        assertEquals(BBConstants.RUNNING, play.mode());
    }

    @Test
    public void swapWithoutALineGoesBackAndSecondTapDeselects() {
        Play play = new Play();
        play.startGame(0, false);
        String board = "...... ...... ...... ...... 012...";
        play.setBoard(board);

        play.tap(0, 4);
        // Swapping the 0 and the 1 gives 102, which is not a line, so the board returns to 012
        // with the bounce sound and no selection.
        play.tap(1, 4);
        assertEquals(board, play.rows());
        assertTrue(Play.played(R.raw.snd_bounch));
        assertEquals(-1, BBView.mMarkBubbleX);
        assertEquals(BBConstants.RUNNING, play.mode());

        // Released here so that the assertFalse below looks only at sound from the taps after this
        // point.
        BBMain.releaseSound();
        play.tap(2, 4);
        assertEquals(2, BBView.mMarkBubbleX);
        play.tap(2, 4);
        assertEquals(-1, BBView.mMarkBubbleX);
        assertFalse(Play.played(R.raw.snd_bounch));
        assertEquals(board, play.rows());
    }
}
