/*
 * Draws a bubble grid held by a BBMatrix into an offscreen bitmap and turns taps on it into grid
 * moves. A touch becomes a cell. The first tap marks a group through processGroup, and a second
 * tap on a marked group of three or more removes it in timed steps. While a single cell is
 * remembered in mMarkBubbleX/Y, the next tap goes to processSwap instead, which keeps the swap
 * only if it forms a group of three. refreshView paints a new frame only after onDraw has shown
 * the previous one, and refresh retries every 200 ms until it can. prepareGame creates the matrix
 * and bitmaps, so startGame or loadGame must run before a refresh can paint.
 */
package com.solnetix.game.bubble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;

public class BBView extends View {

    /**
     * REFRESH_READY lets refreshView paint a new frame. REFRESH_CANVAS means a frame is painted
     * but onDraw has not shown it yet.
     */
    enum RefreshState {
        REFRESH_READY, REFRESH_CANVAS
    }
    // --------------------------
    // Defaultwerte für das Spiel
    // --------------------------
    public static int PLAY_THEMA = 0;
    /**
     * PLAY_LEVEL indexes BUBBLE_COLOR, PLAY_DIAMETER indexes BUBBLE_DIAMETER, and PLAY_THEMA picks
     * a row of resBubbles in prepareGame, so it must be 0 or 1.
     */
    public static int PLAY_LEVEL = 1;
    public static int PLAY_DIAMETER = 3;
    /**
     * Only written by loadGame and stored by saveGame in this class.
     */
    public static boolean PLAY_REPEAT = false;
    /**
     * mScore holds the points of the last scoring move. mTotal is their running sum, capped at
     * Integer.MAX_VALUE.
     */
    public static int mScore = 0;
    public static int mTotal = 0;
    /**
     * -1 in both means no swap source is held. Any other pair sends the next tap to processSwap.
     */
    public static int mMarkBubbleX = -1;
    public static int mMarkBubbleY = -1;
    /**
     * Set by onSizeChanged. The constructors read getWidth and getHeight, which are still 0 before
     * layout.
     */
    public static int mViewWidth;
    public static int mViewHeight;
    /**
     * Pixel offset of the grid from the view's top-left corner, set to 1 by prepareGame.
     */
    public static int mOffsetX;
    public static int mOffsetY;
    /**
     * Keeps the slide-in animation to one run after each prepareGame.
     */
    private boolean mAnimate;
    /**
     * Indexed by a cell value of mBubbleGrid, so each value must lie below
     * BUBBLE_COLOR[PLAY_LEVEL].
     */
    private Bitmap[] mBubbleArray;
    @SuppressLint("HandlerLeak")
    private final Handler mBBHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BBMatrix.REFRESH_HANDLER:
                    refresh();
                    break;
            }
        }
    };
    private TextView mScoreText = null;
    private TextView mTotalText = null;
    /**
     * Touches are handled only while this is RUNNING. Before startGame or resumeGame it stays
     * READY, so taps are ignored.
     */
    private int mBBMode = BBConstants.READY;
    private RefreshState mBBRefreshState = RefreshState.REFRESH_READY;
    private BBMatrix mBBMatrix = null;
    /**
     * Offscreen frame that onDraw copies to the screen, replaced on each refreshView.
     */
    private Bitmap mBitmap = null;
    private Bitmap mBubbleSelection = null;
    /**
     * Image of the swap source's colour, drawn faintly on cells the matrix reports as connected.
     */
    private Bitmap mBubbleConnect = null;
    public Resources mResources;

    public BBView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mResources = context.getResources();
        mViewWidth = getWidth();
        mViewHeight = getHeight();
    }

    public BBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mResources = context.getResources();
        mViewWidth = getWidth();
        mViewHeight = getHeight();
    }

    /**
     * PAUSE blocks taps while a removal or swap runs, and BUBBLE_COMPLETE blocks them after the
     * grid is solved.
     */
    public void setMode(int newMode) {
        this.mBBMode = newMode;
    }

    /**
     * Each theme row holds 8 images, so BUBBLE_COLOR[PLAY_LEVEL] must not exceed 8. The matrix is
     * built from the current view size, so the view should already be measured.
     */
    private void prepareGame() {
        int[][] resBubbles = {{R.drawable.bubble1, R.drawable.bubble2, R.drawable.bubble3,
                R.drawable.bubble4, R.drawable.bubble5, R.drawable.bubble6,
                R.drawable.bubble7, R.drawable.bubble8}, {R.drawable.bb1, R.drawable.bb2,
                R.drawable.bb3, R.drawable.bb4, R.drawable.bb5, R.drawable.bb6, R.drawable.bb7,
                R.drawable.bb8}};
        mBubbleArray = new Bitmap[BBConstants.BUBBLE_COLOR[PLAY_LEVEL]];
        mBubbleSelection = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mResources,
                        R.drawable.selection), BBConstants.BUBBLE_DIAMETER[PLAY_DIAMETER],
                BBConstants.BUBBLE_DIAMETER[PLAY_DIAMETER], false);
        for (int i = 0; i < mBubbleArray.length; i++) {
            mBubbleArray[i] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mResources,
                    resBubbles[PLAY_THEMA][i]), BBConstants.BUBBLE_DIAMETER[PLAY_DIAMETER],
                    BBConstants.BUBBLE_DIAMETER[PLAY_DIAMETER], false);
        }
        // BBMatrix receives this handler, and REFRESH_HANDLER sent to it triggers refresh().
        mBBMatrix = new BBMatrix(mViewWidth, mViewHeight, mBBHandler);
        mAnimate = false;
        mOffsetX = 1;
        mOffsetY = 1;
        mMarkBubbleX = -1;
        mMarkBubbleY = -1;
        // Resetting this lets the first refresh paint at once, even if an earlier frame was never
        // drawn.
        mBBRefreshState = RefreshState.REFRESH_READY;
    }

    /**
     * Clears both scores and blanks their text fields, unlike resumeGame.
     */
    public void startGame() {
        this.prepareGame();
        mScore = 0;
        mTotal = 0;
        this.setScore("");
        this.setTotal("");
        this.setMode(BBConstants.RUNNING);
        this.refresh();
    }

    /**
     * Keeps the matrix and scores, for example after loadGame, and shows the last move's score
     * with a leading plus.
     */
    public void resumeGame() {
        this.setScore("+" + String.valueOf(mScore));
        this.setTotal(String.valueOf(mTotal));
        this.setMode(BBConstants.RUNNING);
        this.refresh();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only stores the size. The existing matrix keeps its cell counts until prepareGame runs
        // again.
        mViewWidth = w;
        mViewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mBBMode == BBConstants.RUNNING) {
            int curX = (int) Math.floor(event.getX());
            int curY = (int) Math.floor(event.getY());
            // Pixel to cell, for example with a diameter of 40 and an offset of 1, x = 85 gives
            // (85 - 1) / 40 = 2. Only ACTION_UP in RUNNING is handled, and every event is consumed.
            int bubbleX = (curX - mOffsetX) / BBConstants.BUBBLE_DIAMETER[PLAY_DIAMETER];
            int bubbleY = (curY - mOffsetY) / BBConstants.BUBBLE_DIAMETER[PLAY_DIAMETER];
            // A remembered swap source takes precedence over marking a group.
            if (mMarkBubbleX != -1 && mMarkBubbleY != -1) {
                this.processSwap(bubbleX, bubbleY, mMarkBubbleX, mMarkBubbleY);
            } else {
                this.processGroup(bubbleX, bubbleY);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first refresh there is nothing to draw, and the refresh state stays
        // unchanged.
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0.0f, 0.0f, null);
            this.anim(this);
            // Releases the next refreshView once the frame is on screen.
            mBBRefreshState = RefreshState.REFRESH_READY;
        }
    }

    /**
     * Taps on cells the matrix reports as not available do nothing. A tap on a marked group of at
     * least three removes it, and any other tap asks the matrix to mark the tapped cell's group.
     */
    public void processGroup(int bubbleX1, int bubbleY1) {
        if (!mBBMatrix.isNotAvailableBubble(bubbleX1, bubbleY1)) {
            int tmpScore = mBBMatrix.getMarkCount();
            if (mBBMatrix.isMarked(bubbleX1, bubbleY1) && tmpScore >= 3) {
                this.setMode(BBConstants.PAUSE);
                mScore = this.calculateScore(tmpScore);
                // The sum is taken in long and capped. For example, 2,147,483,600 + 100 stays at
                // 2,147,483,647 instead of wrapping negative.
                mTotal = (int) Math.min((long) mTotal + mScore, Integer.MAX_VALUE);
                (new CountDownTimer(200, 100) {

                    public void onTick(long millisUntilFinished) {
                    }

                    // Restarts itself while removeMarkedBubbles returns true, so removal runs in
                    // 200 ms steps. Touches stay off (PAUSE) until the last step, which then sets
                    // BUBBLE_COMPLETE if the matrix is solved and RUNNING otherwise.
                    public void onFinish() {
                        if (mBBMatrix.removeMarkedBubbles()) {
                            start();
                        } else {
                            mMarkBubbleX = -1;
                            mMarkBubbleY = -1;
                            setScore("+" + String.valueOf(mScore));
                            setTotal(String.valueOf(mTotal));
                            setMode((mBBMatrix.isBBMatrixSolves() ? BBConstants.BUBBLE_COMPLETE
                                    : BBConstants.RUNNING));
                            BBMain.playSound(R.raw.snd_drop);
                            refresh();
                        }
                    }

                }).start();
            } else {
                // A result of 0 stores the tapped cell as the swap source, so the next touch goes
                // to processSwap.
                if (mBBMatrix.replaceMarkSameBubbles(bubbleX1, bubbleY1) == 0) {
                    mMarkBubbleX = bubbleX1;
                    mMarkBubbleY = bubbleY1;
                }
                this.refresh();
            }
        }
    }

    /**
     * bubbleX1/Y1 is the newly tapped cell and bubbleX2/Y2 is the remembered source. A swap counts
     * only if one of the two cells ends up in a group of three or more; otherwise it is swapped
     * back.
     */
    public void processSwap(final int bubbleX1, final int bubbleY1, final int bubbleX2,
            final int bubbleY2) {
        if (!mBBMatrix.isNotAvailableBubble(bubbleX1, bubbleY1)) {
            // Taken before swapping, so the connect image shows the source's colour.
            mBubbleConnect = mBubbleArray[mBBMatrix.mBubbleGrid[bubbleX2][bubbleY2]];
            this.setMode(BBConstants.PAUSE);
            int tmpScore1 = 0;
            int tmpScore2 = 0;
            if (mBBMatrix.swapBubble(bubbleX1, bubbleY1, bubbleX2, bubbleY2)) {
                tmpScore1 = mBBMatrix.markSameBubbles(bubbleX1, bubbleY1);
                tmpScore2 = mBBMatrix.markSameBubbles(bubbleX2, bubbleY2);
                BBMain.playSound(R.raw.snd_step);
            }
            // Shows the swapped state, with any marks, before the outcome is decided.
            this.refresh();
            // Both counts stay 0 when swapBubble returns false, so this branch also handles a
            // refused swap.
            if (tmpScore1 < 3 && tmpScore2 < 3) {
                mMarkBubbleX = -1;
                mMarkBubbleY = -1;
                mBBMatrix.swapBubble(bubbleX1, bubbleY1, bubbleX2, bubbleY2);
                this.setMode(BBConstants.RUNNING);
                // Tapping the source itself cancels the selection without the bounce sound.
                if (bubbleX1 != bubbleX2 || bubbleY1 != bubbleY2) {
                    BBMain.playSound(R.raw.snd_bounch);
                }
                mBBMatrix.clearConnects();
                this.refresh();
            } else {
                // If the source cell is now empty after the swap, its column drops and empty
                // columns shift left before scoring.
                if (mBBMatrix.isNotAvailableBubble(bubbleX2, bubbleY2)) {
                    mBBMatrix.dropBubble(bubbleX2, bubbleY2);
                    mBBMatrix.shiftLeftWhenEmpty(bubbleX2);
                    this.refresh();
                }
                // Each side counts only at three or more. For example, counts 3 and 4 give 24 +
                // 256 = 280, and counts 2 and 5 give 0 + 160.
                mScore = (int) Math.min((tmpScore1 >= 3 ? (long) this.calculateScore(tmpScore1) : 0) + (tmpScore2 >= 3 ? this.calculateScore(tmpScore2) : 0), Integer.MAX_VALUE);
                mTotal = (int) Math.min((long) mTotal + mScore, Integer.MAX_VALUE);
                (new CountDownTimer(200, 100) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (mBBMatrix.removeMarkedBubbles()) {
                            start();
                        } else {
                            mMarkBubbleX = -1;
                            mMarkBubbleY = -1;
                            setMode((mBBMatrix.isBBMatrixSolves() ? BBConstants.BUBBLE_COMPLETE
                                    : BBConstants.RUNNING));
                            setScore("+" + String.valueOf(mScore));
                            setTotal(String.valueOf(mTotal));
                            BBMain.playSound(R.raw.snd_drop);
                            mBBMatrix.clearConnects();
                            refresh();
                        }
                    }

                }).start();
            }
        }
    }

    /**
     * A count of 0 gives 0. Both callers only pass counts of three or more.
     */
    public int calculateScore(int pSameBubbleCount) {
        // Gives 2^n * n; for example 3 bubbles score 8 * 3 = 24 and 5 score 32 * 5 = 160. From
        // 27 bubbles on the result stops at Integer.MAX_VALUE, the largest that an int holds.
        return (int) Math.min(Math.pow(2.0, pSameBubbleCount) * pSameBubbleCount, Integer.MAX_VALUE);
    }

    public void setScoreText(TextView newView) {
        this.mScoreText = newView;
    }

    /**
     * Null-safe, so the view works without a score field attached.
     */
    public void setScore(String msg) {
        if (this.mScoreText != null) {
            this.mScoreText.setText(msg);
        }
    }

    public void setTotalText(TextView newView) {
        this.mTotalText = newView;
    }

    public void setTotal(String msg) {
        if (this.mTotalText != null) {
            this.mTotalText.setText(msg);
        }
    }

    /**
     * If refreshView refuses because the last frame is not yet drawn, a timer retries every 200 ms
     * until a frame is painted. Each refused call starts its own timer.
     */
    public void refresh() {
        if (!this.refreshView()) {
            (new CountDownTimer(200, 100) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (!refreshView()) {
                        this.start();
                    }
                }

            }).start();
        }
    }

    @SuppressLint("NewApi")
    private boolean refreshView() {
        // Refuses while a painted frame still waits for onDraw.
        if (mBBRefreshState != RefreshState.REFRESH_READY) {
            return false;
        } else {
            // Set before painting, so no second frame starts until onDraw sets REFRESH_READY
            // again.
            mBBRefreshState = RefreshState.REFRESH_CANVAS;
            try {
                Paint p = new Paint();
                // Alpha 50 of 255 keeps the connect image faint under the bubbles.
                p.setAlpha(50);
                // Frees the previous frame's pixels before allocating a new full-size frame.
                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                // Bitmap.createBitmap throws for a width or height of 0, so refreshView must not
                // run before the view has a size.
                mBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(mBitmap);
                canvas.drawBitmap(mBitmap, 0.0f, 0.0f, null);
                for (int i = 0; i < mBBMatrix.mXBubbleCount; i++) {
                    for (int j = 0; j < mBBMatrix.mYBubbleCount; j++) {
                        // Cell (i, j) sits at offset + diameter * index. For example, with a
                        // diameter of 40 and an offset of 1, cell (2, 3) starts at (81, 121).
                        int x = mOffsetX + (BBConstants.BUBBLE_DIAMETER[PLAY_DIAMETER] * i);
                        int y = mOffsetY + (BBConstants.BUBBLE_DIAMETER[PLAY_DIAMETER] * j);
                        // Drawn first, so a bubble in the same cell covers it.
                        if (mBubbleConnect != null && mBBMatrix.isConnect(i, j)) {
                            canvas.drawBitmap(mBubbleConnect, x, y, p);
                        }
                        if (mBBMatrix.mBubbleGrid[i][j] != BBConstants.NULL_BUBBLE) {
                            // The selection ring marks both matrix-marked cells and the remembered
                            // swap source, and it is drawn beneath the bubble image.
                            if (mBBMatrix.isMarked(i, j) || (i == mMarkBubbleX && j == mMarkBubbleY)) {
                                canvas.drawBitmap(mBubbleSelection, x, y, null);
                            }
                            canvas.drawBitmap(mBubbleArray[mBBMatrix.mBubbleGrid[i][j]], x, y,
                                    null);
                        }
                    }
                }
            } finally {
                // Runs even if painting throws, so onDraw is requested and can reset the state to
                // REFRESH_READY.
                this.invalidate();
            }
            return true;
        }
    }

    /**
     * Saves only once some points were scored. Every cell is stored under its own key, such as
     * CELL_VALUE(2,3) and CELL_MARK(2,3), and commit writes synchronously.
     */
    public void saveGame() {
        if (mTotal > 0) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(BBMain.mContext);
            SharedPreferences.Editor edit = preferences.edit();
            // The package name tags the save, and loadGame checks it before reading anything.
            edit.putString("GAME", BBMain.mPackage);
            edit.putInt("SCORE", mScore);
            edit.putInt("TOTAL", mTotal);
            edit.putInt("THEMA", PLAY_THEMA);
            edit.putInt("LEVEL", PLAY_LEVEL);
            edit.putInt("DIAMETER", PLAY_DIAMETER);
            edit.putBoolean("REPEAT", PLAY_REPEAT);
            edit.putInt("COUNTX", mBBMatrix.mXBubbleCount);
            edit.putInt("COUNTY", mBBMatrix.mYBubbleCount);
            for (int i = 0; i < mBBMatrix.mXBubbleCount; i++) {
                for (int j = 0; j < mBBMatrix.mYBubbleCount; j++) {
                    edit.putInt(
                            "CELL_VALUE(" + String.valueOf(i) + "," + String.valueOf(j) + ")",
                            mBBMatrix.mBubbleGrid[i][j]);
                    edit.putBoolean("CELL_MARK(" + String.valueOf(i) + "," + String.valueOf(j) + ")",
                            mBBMatrix.mBubbleMark[i][j]);
                }
            }
            edit.commit();
            this.showMessage(BBMain.mContext.getString(R.string.message_save));
        }
    }

    /**
     * Returns the saved theme, or -1 when no save tagged with this package exists. Settings are
     * restored first so that prepareGame builds bitmaps and a matrix for them, and then the saved
     * grid overwrites the fresh one.
     */
    public int loadGame() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(BBMain.mContext);
        if (preferences.getString("GAME", "").equals(BBMain.mPackage)) {
            mScore = preferences.getInt("SCORE", mScore);
            mTotal = preferences.getInt("TOTAL", mTotal);
            PLAY_THEMA = preferences.getInt("THEMA", PLAY_THEMA);
            PLAY_LEVEL = preferences.getInt("LEVEL", PLAY_LEVEL);
            PLAY_DIAMETER = preferences.getInt("DIAMETER", PLAY_DIAMETER);
            PLAY_REPEAT = preferences.getBoolean("REPEAT", PLAY_REPEAT);
            this.prepareGame();
            // The saved counts replace the matrix's own counts, so they must fit the arrays that
            // prepareGame allocated for the current view size.
            mBBMatrix.mXBubbleCount = preferences.getInt("COUNTX", mBBMatrix.mXBubbleCount);
            mBBMatrix.mYBubbleCount = preferences.getInt("COUNTY", mBBMatrix.mYBubbleCount);
            for (int i = 0; i < mBBMatrix.mXBubbleCount; i++) {
                for (int j = 0; j < mBBMatrix.mYBubbleCount; j++) {
                    // A missing key keeps the value that the fresh matrix generated.
                    mBBMatrix.mBubbleGrid[i][j] = preferences.getInt("CELL_VALUE("
                            + String.valueOf(i) + "," + String.valueOf(j) + ")",
                            mBBMatrix.mBubbleGrid[i][j]);
                    mBBMatrix.mBubbleMark[i][j] = preferences.getBoolean("CELL_MARK("
                            + String.valueOf(i) + "," + String.valueOf(j) + ")",
                            mBBMatrix.mBubbleMark[i][j]);
                }
            }
            return PLAY_THEMA;
        } else {
            return -1;
        }
    }

    /**
     * Uses BBMain.mContext rather than the view's own context.
     */
    private void showMessage(String text) {
        Toast.makeText(BBMain.mContext, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Slides the view from one view height above its current top down to its current position over
     * 500 ms. It runs on the first drawn frame after prepareGame, because mAnimate stays true
     * afterwards.
     */
    @SuppressLint("NewApi")
    private void anim(View view) {
        if (!mAnimate) {
            mAnimate = true;
            ObjectAnimator animation = ObjectAnimator.ofFloat(view, "y", -view.getHeight(),
                    view.getY());
            animation.setDuration(500);
            animation.start();
        }
    }
}
