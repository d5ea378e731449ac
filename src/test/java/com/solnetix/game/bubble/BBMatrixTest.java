/*
 * Checks BBMatrix on its own, without an activity: swaps between two cells, and the marking of
 * same-colour cells. Each board is built from a 6x5 string by Play.fill.
 */
package com.solnetix.game.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBMatrixTest {

    /** A matrix of 6x5 cells of 48 pixels, set as Play.setBoard sets the board. */
    private static BBMatrix matrix(String rows) {
        // The diameter is set before the constructor runs, matching the seek-bar value 6 that
        // Play.startGame uses.
        BBView.PLAY_DIAMETER = 6;
        BBMatrix matrix = new BBMatrix(6 * 48, 5 * 48, null);
        Play.fill(matrix, rows);
        return matrix;
    }

    @Test
    public void swapsNeedANeighbourOrAPathThroughEmptyCells() {
        // The 1 at (2,2) and the 0 at (0,4) are far apart, but the empty cells (0,3), (1,3) and
        // (1,2) link them; the swap succeeds and that route is marked connected.
        BBMatrix matrix = matrix("...... ...... ..1... ..2... 0.2...");
        assertTrue(matrix.swapBubble(2, 2, 0, 4));
        assertEquals(0, matrix.getColor(2, 2));
        assertEquals(1, matrix.getColor(0, 4));
        assertTrue(matrix.isConnect(0, 3) && matrix.isConnect(1, 3) && matrix.isConnect(1, 2));

        // On a full board, (1,3) is only a diagonal of (0,4), and (2,4) is two cells away with
        // (1,4) filled; both swaps fail and both colours stay.
        matrix = matrix("012345 123450 234501 345012 501234");
        assertFalse(matrix.swapBubble(1, 3, 0, 4));
        assertFalse(matrix.swapBubble(2, 4, 0, 4));
        assertEquals(5, matrix.getColor(0, 4));
        assertEquals(1, matrix.getColor(2, 4));
    }

    @Test
    public void markSameBubblesCountsBothLinesOfACross() {
        // Five 0s form a plus sign; marking from the centre and from an arm end both count all
        // five.
        String cross = "...... ...... .0.... 000... .0....";
        assertEquals(5, matrix(cross).markSameBubbles(1, 3));
        BBMatrix matrix = matrix(cross);
        assertEquals(5, matrix.markSameBubbles(0, 3));
        assertEquals(5, matrix.getMarkCount());
    }
}
