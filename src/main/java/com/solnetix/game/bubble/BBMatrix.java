/*
 * Holds the bubble grid as columns of colour indices and applies the game's rules to it. Cells are
 * indexed [x][y] with y = 0 at the top, NULL_BUBBLE marks an empty cell, and dropBubble pulls
 * bubbles toward the highest y. markSameBubbles marks straight runs of one colour and follows them
 * across rows and columns. removeMarkedBubbles then drops one marked row per call and, when none
 * is left, closes up an empty column, posting REFRESH_HANDLER after each step. swapBubble
 * exchanges two cells when they are adjacent or joined by empty cells found by isNeighbor, which
 * records that path in mBubbleConnect.
 */
package com.solnetix.game.bubble;

import android.os.Handler;

public class BBMatrix {

	// Matrix untuk menempatkan tiap gelembung
	public int[][] mBubbleGrid						= null;
	public boolean[][] mBubbleMark					= null;
	/**
	 * Cells on the empty path found by the last isNeighbor search, cleared at its start and read
	 * through isConnect.
	 */
	public boolean[][] mBubbleConnect				= null;
	
	// Jumlah gelembung ke samping dan ke bawah
	public int mXBubbleCount						= 0;
	public int mYBubbleCount						= 0;	
	/**
	 * New marks collected across the nested findNextSameBubble calls of one markSameBubbles pass.
	 */
	private int mSelection							= 0;
	
	public Handler mBubbleHandler					= null;
	
	public static final int REFRESH_HANDLER	 		= 0x0101;
	
	/**
	 * BBView.PLAY_DIAMETER must be 0 to 8 to index BUBBLE_DIAMETER; a view smaller than one bubble
	 * gives a zero count and empty arrays.
	 */
	public BBMatrix(int pViewWidth, int pViewHeight, Handler pHandler) {
		
		// Integer division truncates. For example, a width of 720 with 96-pixel bubbles
		// gives 7 columns, and the leftover pixels are unused.
		mXBubbleCount	= pViewWidth  / BBConstants.BUBBLE_DIAMETER[BBView.PLAY_DIAMETER];
		mYBubbleCount	= pViewHeight / BBConstants.BUBBLE_DIAMETER[BBView.PLAY_DIAMETER];
		mBubbleHandler	= pHandler;
		
		mBubbleGrid		= new int[mXBubbleCount][mYBubbleCount];
		mBubbleMark		= new boolean[mXBubbleCount][mYBubbleCount];
		mBubbleConnect	= new boolean[mXBubbleCount][mYBubbleCount];
		
		fillBubblesMatrix();
	}	
	
	private void fillBubblesMatrix() {
		
		for (int x = 0; x < mXBubbleCount; x++) {
			for (int y = 0; y < mYBubbleCount; y++) {
				// Math.random() is below 1, so the cast yields 0 up to the colour count minus 1;
				// on level 0 that is 0 to 3.
				newBubble(x, y, (int) (Math.random() * BBConstants.BUBBLE_COLOR[BBView.PLAY_LEVEL]));
			}
		}
	}

	private void newBubble(int x, int y, int pBubbleType) {
			
		mBubbleGrid[x][y] = pBubbleType;
		mBubbleMark[x][y] = false;
		mBubbleConnect[x][y] = false;
	}

	public boolean isNotAvailableBubble(int x, int y) {

		// Out-of-range cells count as unavailable here, while isNullBubble is false for them, so
		// path searches that test isNullBubble never leave the grid.
		return (x < 0 || x >= mXBubbleCount || y < 0 || y >= mYBubbleCount 
				|| (mBubbleGrid[x][y] == BBConstants.NULL_BUBBLE));
	}
	
	public boolean isNullBubble(int x, int y) {

		return (x >= 0 && x < mXBubbleCount && y >= 0 && y < mYBubbleCount 
				&& (mBubbleGrid[x][y] == BBConstants.NULL_BUBBLE));
	}
	
	public int getMarkCount() {
		
		int ret = 0;
		for (int x = 0; x < mXBubbleCount; x++) {
			for (int y = 0; y < mYBubbleCount; y++) {
				if (mBubbleMark[x][y]) {
					ret ++;
				}
			}
		}
		
		return ret;
	}
	
	public int getColor(int x, int y) {

		return (isNotAvailableBubble(x, y) ? BBConstants.NULL_BUBBLE : mBubbleGrid[x][y]);
	}

	public boolean isMarked(int x, int y) {

		return (isNotAvailableBubble(x, y) ? false : mBubbleMark[x][y]);
	}
		
	public boolean isConnect(int x, int y) {

		return (x >= 0 && x < mXBubbleCount && y >= 0 && y < mYBubbleCount ? mBubbleConnect[x][y] : false);
	}
		
	public boolean isEmptyColumn(int x) {

		// Because dropBubble fills each column from the bottom, the bottom cell alone decides
		// whether a column is treated as empty; an out-of-range x also counts as empty.
		return isNotAvailableBubble(x, mYBubbleCount - 1);
	}
	
	public void clearMarks() {

		for (int x = 0; x < mXBubbleCount; x++) {
			for (int y = 0; y < mYBubbleCount; y++) {
				mBubbleMark[x][y] = false; 
			}
		}
	}
	
	public void clearConnects() {

		for (int x = 0; x < mXBubbleCount; x++) {
			for (int y = 0; y < mYBubbleCount; y++) {
				mBubbleConnect[x][y] = false; 
			}
		}
	}
	
	public void dropBubble(int x, int y) {
		
		// Overwrites (x, y) with the cell above it, shifts the rest down and empties the top; for
		// y = 3, rows 0 to 2 move to 1 to 3.
		for (int yj = y; yj > 0; yj--) {
			mBubbleGrid[x][yj] = mBubbleGrid[x][yj - 1];
			mBubbleMark[x][yj] = mBubbleMark[x][yj - 1];
		}
		mBubbleGrid[x][0] = BBConstants.NULL_BUBBLE;
		mBubbleMark[x][0] = false;
	}
		
	private boolean hasRightSibling(int x) {

		boolean result = false;		
		for (int xj = x + 1; xj < mXBubbleCount; xj++) {			
			if (!isEmptyColumn(xj)) {				
				result = true;
				break;
			}
		}
		
		return result;
	}

	public boolean shiftLeftWhenEmpty(int x) {

		boolean ret = (isEmptyColumn(x) && hasRightSibling(x));
		if (ret) {
			for (int xj = x; xj < mXBubbleCount - 1; xj++) {
				for (int yj = 0; yj < mYBubbleCount; yj++) {
					mBubbleGrid[xj][yj] = mBubbleGrid[xj + 1][yj];
					mBubbleMark[xj][yj] = mBubbleMark[xj + 1][yj];
				}
			}			
			for (int yj = 0; yj < mYBubbleCount; yj++) {
				// The freed last column is refilled with random colours when PLAY_REPEAT is set,
				// otherwise left empty.
				mBubbleGrid[mXBubbleCount - 1][yj] = (BBView.PLAY_REPEAT ? 
						(int) (Math.random() * BBConstants.BUBBLE_COLOR[BBView.PLAY_LEVEL]) : BBConstants.NULL_BUBBLE);
				mBubbleMark[mXBubbleCount - 1][yj] = false;
			}
		}
		
		return ret;
	}
		
	public boolean swapBubble(int x1, int y1, int x2, int y2) {

		// Tukar langsung jika bersebelahan, selain itu harus ada jalur kosong
		boolean result = false;
		// Orthogonally adjacent cells swap directly; for other pairs the swap depends on
		// isNeighbor, which the short-circuit skips for adjacent ones.
		if ((x1 != x2 && y1 == y2) || (x1 == x2 && y1 != y2)) {
	
			if (Math.abs(x2 - x1) <= 1 && Math.abs(y2 - y1) <= 1) {
				result = true;
			}
		}
		
		if (result || isNeighbor(x1, y1, x2, y2)) {
			int bubble = mBubbleGrid[x2][y2];
			mBubbleGrid[x2][y2] = mBubbleGrid[x1][y1];
			mBubbleGrid[x1][y1] = bubble;

			boolean mark = mBubbleMark[x2][y2];
			mBubbleMark[x2][y2] = mBubbleMark[x1][y1];
			mBubbleMark[x1][y1] = mark;

			result = true;
		} else {
			result = false;
		}

		return result;
	}
	
	public int replaceMarkSameBubbles(int x, int y) {
		
		clearMarks();
		return markSameBubbles(x, y);
	}
				
	/**
	 * Returns how many cells end up newly marked, the tapped one included, or 0 when no horizontal
	 * or vertical run of at least three same-coloured cells passes through (x, y). The start is
	 * marked before scanning so runs count only its neighbours; each direction is tested with
	 * marked false, then marked for real while mSelection collects the chain's new marks. Example:
	 * A A A in a row, tapping the middle finds 2 unmarked neighbours, giving 2 + 1 = 3. With no
	 * match the start's old mark is restored.
	 */
	public synchronized int markSameBubbles(int x, int y) {

		int i = 0;
		int color = getColor(x, y);
		if (color != BBConstants.NULL_BUBBLE) {

			boolean mark = mBubbleMark[x][y];
			mBubbleMark[x][y] = true;
			if (findNextSameBubbleX(x, y, color, false)) {
				mSelection = 0;
				findNextSameBubbleX(x, y, color, true);
				i += mSelection;
			}
			if (findNextSameBubbleY(x, y, color, false)) {
				mSelection = 0;
				findNextSameBubbleY(x, y, color, true);
				i += mSelection;
			}

			if (i == 0) {
				mBubbleMark[x][y] = mark;
			} 
			else {
				i++;
			}
		}

		return i;
	}
		
	/**
	 * Scans right, then left, while the colour matches; i counts the run beside (x, y) and l its
	 * unmarked cells. Success needs i >= 2, a line of three with the centre, and l > 0, so a fully
	 * marked run is not counted again; that also ends the mutual recursion, since each marking
	 * call marks at least one new cell. With marked true it marks the run, adds l to mSelection
	 * and follows each marked cell vertically.
	 */
	private boolean findNextSameBubbleX(int x, int y, int color, boolean marked) {

		boolean result = true;
		int xi = 1;
		int i = 0;
		int j = 0;
		int l = 0;
		int marksX[] = new int[mXBubbleCount * mYBubbleCount];
		int marksY[] = new int[marksX.length];

		while (getColor(x + xi, y) == color) {
			if (!mBubbleMark[x + xi][y]) {
				l++;
			}
			if (marked) {
				mBubbleMark[x + xi][y] = true;
				marksX[j] = x + xi;
				marksY[j] = y;
				j++;
			}
			xi++;
			i++;
		}
		
		xi = 1;
		while (getColor(x - xi, y) == color) {
			if (!mBubbleMark[x - xi][y]) {
				l++;
			}
			if (marked) {
				mBubbleMark[x - xi][y] = true;
				marksX[j] = x - xi;
				marksY[j] = y;
				j++;
			}
			xi++;
			i++;
		}
		
		if (l != 0 && i >= 2) {
			if (marked) {
				mSelection += l;
				for (int xj = 0; xj < j; xj++) {
					if (findNextSameBubbleY(marksX[xj], marksY[xj], color, false)) {
						findNextSameBubbleY(marksX[xj], marksY[xj], color, true);
					}
				}
			}
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * Same as findNextSameBubbleX with down and up in place of right and left, following each
	 * marked cell horizontally.
	 */
	private boolean findNextSameBubbleY(int x, int y, int color, boolean marked) {
		
		boolean result = true;
		int yi = 1;
		int i = 0;
		int j = 0;
		int l = 0;
		int marksX[] = new int[mXBubbleCount * mYBubbleCount];
		int marksY[] = new int[marksX.length];

		while (getColor(x, y + yi) == color) {
			if (!mBubbleMark[x][y + yi]) {
				l++;
			}
			if (marked) {
				mBubbleMark[x][y + yi] = true;
				marksX[j] = x;
				marksY[j] = y + yi;
				j++;
			}
			yi++;
			i++;
		}
		
		yi = 1;
		while (getColor(x, y - yi) == color) {
			if (!mBubbleMark[x][y - yi]) {
				l++;
			}
			if (marked) {
				mBubbleMark[x][y - yi] = true;
				marksX[j] = x;
				marksY[j] = y - yi;
				j++;
			}
			yi++;
			i++;
		}
		
		if (l != 0 && i >= 2) {			
			if (marked) {
				mSelection += l;
				for (int xj = 0; xj < j; xj++) {
					if (findNextSameBubbleX(marksX[xj], marksY[xj], color, false)) {
						findNextSameBubbleX(marksX[xj], marksY[xj], color, true);
					}
				}
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	public boolean removeMarkedBubbles() {

		// Works from the bottom row up and handles only the first row holding marks before
		// returning; dropBubble moves marks down too, so marks at rows 5 and 4 of one column take
		// two calls, both on row 5.
		for (int yj = mYBubbleCount - 1; yj >= 0; yj--) {
			
			boolean removed = false;
			for (int xj = 0; xj < mXBubbleCount; xj++) {
				if (isMarked(xj, yj)) {
					dropBubble(xj, yj);
					removed = true;
				}
			}
			
			if (removed) {				
				if (mBubbleHandler != null) {
					mBubbleHandler.obtainMessage(REFRESH_HANDLER).sendToTarget();
				}				
				return true;
			}			
		}

		// Only when no row was removed and some bubble remains is the first empty column closed
		// up; false means nothing changed.
		if (!isBBMatrixSolves()) {
			for (int xj = 0; xj < mXBubbleCount - 1; xj++) {
				if (shiftLeftWhenEmpty(xj)) {					
					if (mBubbleHandler != null) {
						mBubbleHandler.obtainMessage(REFRESH_HANDLER).sendToTarget();
					}					
					return true;
				}
			}
		}

		return (false);
	}
	
	public boolean isBBMatrixSolves() {

		for (int j = mYBubbleCount - 1; j >= 0; j--) {
			for (int i = 0; i < mXBubbleCount; i++) {
				if (!isNotAvailableBubble(i, j)) {
					return false;
				}
			}
		}

		return true;
	}
	
	public boolean isNeighbor(int x1, int y1, int x2, int y2) {
		
		boolean result = false;
		boolean continueSearch = false;

		clearConnects();
		if (x1 != x2 || y1 != y2) {
			
			// The target becomes an empty cell beside (x2, y2): the one above first, else a side
			// one, trying first the side facing (x1, y1). If none is empty, no path is sought.
			if (isNullBubble(x2, y2 - 1)) {				
				y2 = y2 - 1;
				continueSearch = true;
			}
			else if (x1 < x2) {
				
				if (isNullBubble(x2 - 1, y2)) {
					x2 = x2 - 1;
					continueSearch = true;
				}
				else if (isNullBubble(x2 + 1, y2)) {
					x2 = x2 + 1;
					continueSearch = true;
				}
			}
			else {
				if (isNullBubble(x2 + 1, y2)) {
					x2 = x2 + 1;
					continueSearch = true;
				}
				else if (isNullBubble(x2 - 1, y2)) {
					x2 = x2 - 1;
					continueSearch = true;
				}
			}
				
			if (continueSearch) {
				if (findPathNeighbor(x1, y1, x2, y2)) {
					result = true;
				}
				else if (findPathLeft(x1, y1, x2, y2)) {
					result = true;
				}
				else if (findPathRight(x1, y1, x2, y2)) {
					result = true;
				}
			}
		}

		return(result);
	}
	
	private boolean findPathNeighbor(int x1, int y1, int x2, int y2) {

		return (validNeighbor(x1 - 1, y1, x2, y2)
				|| validNeighbor(x1 + 1, y1, x2, y2)
				|| validNeighbor(x1, y1 - 1, x2, y2) || validNeighbor(x1, y1 + 1, x2, y2));
	}
	
	/**
	 * Climbs through empty cells above the start, marking each and testing a direct path from it;
	 * on failure every connect mark, including those of an earlier sideways walk, is cleared.
	 */
	private boolean moveToTop(int x1, int y1, int x2, int y2) {
		
		if (isNullBubble(x1, y1 - 1)) {
			while (isNullBubble(x1, y1 - 1)) {
				y1 = y1 - 1;
				mBubbleConnect[x1][y1] = true;
				if (findPathNeighbor(x1, y1, x2, y2)) {
					return true;
				}
			}
		}

		clearConnects();
		return false;
	}
	
	private boolean findPathLeft(int x1, int y1, int x2, int y2) {
		
		boolean result = true;
		// The sideways walk starts only when the cell above is filled and the left one is empty;
		// wherever it stops, moveToTop is tried from there.
		if (!isNullBubble(x1, y1 - 1) && isNullBubble(x1 - 1, y1)) {
			
			while (isNullBubble(x1 - 1, y1)) {
				
				x1 = x1 - 1;
				mBubbleConnect[x1][y1] = true;
				if (findPathNeighbor(x1, y1, x2, y2)) {
					return result;
				}
			}
		}
		
		if (!moveToTop(x1, y1, x2, y2)) {
			result = false;
		}
		
		return result;
	}

	private boolean findPathRight(int x1, int y1, int x2, int y2) {

		boolean result = true;
		if (!isNullBubble(x1, y1 - 1) && isNullBubble(x1 + 1, y1)) {
			
			while (isNullBubble(x1 + 1, y1)) {			
				x1 = x1 + 1;
				mBubbleConnect[x1][y1] = true;
				if (findPathNeighbor(x1, y1, x2, y2)) return result;
			}
		}

		if (!moveToTop(x1, y1, x2, y2)) {
			result = false;
		}
		
		return(result);
	}
	
	private boolean validNeighbor(int x1, int y1, int x2, int y2) {

		// Follows empty cells from (x1, y1) to the target, stepping only closer, vertically first
		// and then horizontally, which keeps the recursion finite; cells on a found path are
		// marked as it unwinds. Example: from (2, 5) to (3, 3) it tries (2, 4), (2, 3), then (3,
		// 3).
		boolean result = false;		
		if (isNullBubble(x1, y1)) {
			
			if (x1 == x2 && y1 == y2) {
				
				mBubbleConnect[x1][y1] = true;
				result = true;
			}
			else {
				
				if (y1 != y2) {
					
					if (y1 > y2) {
						if (validNeighbor(x1, y1 - 1, x2, y2)) {							
							mBubbleConnect[x1][y1] = true;
							return true;
						}	
					}
					else {
						if (validNeighbor(x1, y1 + 1, x2, y2)) {							
							mBubbleConnect[x1][y1] = true;
							return true;
						}	
					}
				}
				
				if (x1 != x2) {
					
					if (x1 > x2) {
						if (validNeighbor(x1 - 1, y1, x2, y2)) {
							mBubbleConnect[x1][y1] = true;
							result = true;
						}	
					}
					else {
						if (validNeighbor(x1 + 1, y1, x2, y2)) {
							mBubbleConnect[x1][y1] = true;
							result = true;
						}	
					}
				}
			}			
		}
		
		return result;
	}	
}
