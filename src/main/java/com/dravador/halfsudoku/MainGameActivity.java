/*
 * Runs one level of a triangular sudoku in which only cells with x <= y exist. It reads the
 * level's puzzle and answer from the hs.txt asset and builds the board, number pad and tool
 * buttons as absolutely positioned views in mainLayout. It finds those views again by integer tags
 * computed from cell coordinates. Play state lives in grids and memoGrids; each player edit goes
 * through saveBoard, which persists the board to SharedPreferences and appends an undo snapshot,
 * while undo and redo reload snapshots and redraw. A Timer ticks once a second on the UI thread
 * until checkForWinning finds every cell matching the answer and sets hasWon.
 */
package com.dravador.halfsudoku;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Activity for a single level, chosen by the "levelId" extra. hint and updateMemo treat rows,
 * columns, 3×3 boxes and both diagonal directions as groups in which a digit may appear once.
 */
public class MainGameActivity extends ActionBarActivity {
    /**
     * selectX and selectY are -1 until a cell is tapped; every action that needs a cell checks
     * them first. undoIndex points at the snapshot in undoArray that matches the board being
     * shown.
     */
    int chosenLevelId, elapsedTime, selectX, selectY, boardPosX, boardPosY, squareWidth, undoIndex;
    /**
     * All arrays are indexed [y][x]. grids and answerGrids hold 0 for an empty cell and 1–9
     * otherwise. region holds the 3×3 box index, and normalColorForGrids holds the background a
     * cell returns to when its highlight is removed.
     */
    int[][] grids, answerGrids, region, normalColorForGrids;
    /**
     * changable is true only for cells that are blank in the puzzle; addNumber and clearBoard
     * refuse every other cell.
     */
    boolean[][] changable, isWrong;
    /**
     * memoGrids[y][x][k] is the pencil mark for digit k + 1 in cell (x, y).
     */
    boolean[][][] memoGrids;
    /**
     * isMemo switches the number pad between entering digits and toggling pencil marks;
     * memoManualVisible hides or shows every pencil mark without changing memoGrids.
     */
    boolean isMemo, memoManualVisible, isShowTimer, isHighlightWrongNumber, isAutoUpdateMemo, isHighlightCurrentNumber, hasPaused, hasWon;
    /**
     * Each entry is the 81-digit board and the 729-bit memo string joined by a comma, oldest
     * first, with at most 50 kept.
     */
    Vector<String> undoArray;
    Timer timer;

    /**
     * View tags: number buttons 10–18, cell labels 200 + x + 9y, cell squares 300 + x + 9y, memo
     * labels 500 + (9y + x) * 9 + k (largest 1228), circles 2000 + x + 9y. These ranges do not
     * overlap, so findViewWithTag resolves each tag to one view.
     */
    final int kNumberButtonTag = 10, kBoardNumbersTag = 200, kBoardSquareTag = 300, kMemoNumberTag = 500, kBoardCircleTag = 2000, kButtonUndoTag = 20001, kButtonRedoTag = 20002, kButtonHintTag = 20003, kButtonClearAllMemoTag = 20004, kButtonMemoTag = 20005, kLabelTimerTag = 10007;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_game);

        elapsedTime = 0;
        selectX = selectY = -1;
        hasPaused = false;

        undoArray = new Vector<String>();
        undoIndex = -1;

        // The levelId extra is read with no fallback, so the launching intent must carry it.
        Bundle extras = getIntent().getExtras();
        chosenLevelId = extras.getInt("levelId");
        grids = new int[9][9];
        memoGrids = new boolean[9][9][9];
        answerGrids = new int[9][9];
        changable = new boolean[9][9];
        region = new int[9][9];
        isWrong = new boolean[9][9];
        normalColorForGrids = new int[9][9];

        memoManualVisible = true;
        isShowTimer = true;
        isHighlightWrongNumber = false;
        isAutoUpdateMemo = true;
        isHighlightCurrentNumber = true;

        // Positions below are fractions of the screen size, for example a left margin of 106/320
        // of the width.
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Arial Rounded Bold.ttf");
        TextView lbTitle = new TextView(this);
        lbTitle.setText("Level " + (chosenLevelId + 1));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth  * 184 / 320, screenHeight * 25 / 480);
        params.leftMargin = screenWidth * 106 / 320;
        params.topMargin = screenHeight * 5 / 480;
        lbTitle.setLayoutParams(params);
        lbTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
        lbTitle.setTypeface(myTypeface);
        lbTitle.setTextColor(Color.BLACK);
        lbTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_help_text));
        mainLayout.addView(lbTitle);

        TextView lbTimer = new TextView(this);
        lbTimer.setTag(kLabelTimerTag);
        params = new RelativeLayout.LayoutParams(screenWidth * 80 / 320, screenHeight * 25 / 480);
        params.leftMargin = screenWidth * 70 / 320;
        params.topMargin = screenHeight * 30 / 480;
        lbTimer.setLayoutParams(params);
        lbTimer.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
        lbTimer.setTextColor(Color.BLACK);
        lbTimer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_option_item_small));
        mainLayout.addView(lbTimer);
        // Time is shown as minutes and seconds, e.g. 125 seconds gives "Time: 02:05".
        lbTimer.setText(String.format("Time: %02d:%02d", elapsedTime / 60, elapsedTime % 60));
        timer = new Timer();
        // First tick after one second and every second after; the task runs on the Timer's own
        // thread and hands its work to the UI thread.
        timer.schedule(new timerClickTask(), 1000, 1000);

        Button btnBack = new Button(this);
        params = new RelativeLayout.LayoutParams(screenWidth  * 37 / 320, screenHeight * 37 / 480);
        params.leftMargin = screenWidth * 7 / 320;
        params.topMargin = screenHeight * 8 / 480;
        btnBack.setLayoutParams(params);
        btnBack.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_back)}));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.back();
            }
        });
        mainLayout.addView(btnBack);

        // Square button side is the smaller of the width-based and height-based sizes, so buttons
        // stay square on any aspect ratio; a 720×1280 screen gives min(78, 93) = 78.
        int btnSize = Math.min(screenWidth * 35 / 320, screenHeight * 35 / 480);

        Button btnRestart = new Button(this);
        params = new RelativeLayout.LayoutParams(btnSize, btnSize);
        params.leftMargin = screenWidth * 419 / 768;
        params.topMargin = screenHeight * 830 / 1024;
        btnRestart.setLayoutParams(params);
        btnRestart.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_restart)}));
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.restartOnClick(view);
            }
        });
        mainLayout.addView(btnRestart);

        Button btnUndo = new Button(this);
        params = new RelativeLayout.LayoutParams(btnSize, btnSize);
        params.leftMargin = screenWidth * 325 / 768;
        params.topMargin = screenHeight * 923 / 1024;
        btnUndo.setLayoutParams(params);
        btnUndo.setTag(kButtonUndoTag);
        btnUndo.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_undo)}));
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.undo();
            }
        });
        mainLayout.addView(btnUndo);

        Button btnRedo = new Button(this);
        params = new RelativeLayout.LayoutParams(btnSize, btnSize);
        params.leftMargin = screenWidth * 419 / 768;
        params.topMargin = screenHeight * 923 / 1024;
        btnRedo.setLayoutParams(params);
        btnRedo.setTag(kButtonRedoTag);
        btnRedo.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_redo)}));
        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.redo();
            }
        });
        mainLayout.addView(btnRedo);

        Button btnMemo = new Button(this);
        params = new RelativeLayout.LayoutParams(btnSize, btnSize);
        params.leftMargin = screenWidth * 325 / 768;
        params.topMargin = screenHeight * 733 / 1024;
        btnMemo.setLayoutParams(params);
        btnMemo.setTag(kButtonMemoTag);
        btnMemo.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_memo)}));
        btnMemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.memoOnClick(view);
            }
        });
        mainLayout.addView(btnMemo);

        Button btnClear = new Button(this);
        params = new RelativeLayout.LayoutParams(btnSize, btnSize);
        params.leftMargin = screenWidth * 325 / 768;
        params.topMargin = screenHeight * 830 / 1024;
        btnClear.setLayoutParams(params);
        btnClear.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_clear)}));
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.clearBoard(MainGameActivity.this.selectX, MainGameActivity.this.selectY);
            }
        });
        mainLayout.addView(btnClear);

        Button btnClearAll = new Button(this);
        params = new RelativeLayout.LayoutParams(btnSize, btnSize);
        params.leftMargin = screenWidth * 525 / 768;
        params.topMargin = screenHeight * 830 / 1024;
        btnClearAll.setLayoutParams(params);
        btnClearAll.setTag(kButtonClearAllMemoTag);
        btnClearAll.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_clear_all_memo)}));
        btnClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.clearAllMemo();
            }
        });
        mainLayout.addView(btnClearAll);

        Button btnHideMemo = new Button(this);
        params = new RelativeLayout.LayoutParams(btnSize, btnSize);
        params.leftMargin = screenWidth * 525 / 768;
        params.topMargin = screenHeight * 920 / 1024;
        btnHideMemo.setLayoutParams(params);
        btnHideMemo.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_disable_memo_off)}));
        btnHideMemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.switchMemoVisibleOnClick(view);
            }
        });
        mainLayout.addView(btnHideMemo);

        Button btnHint = new Button(this);
        params = new RelativeLayout.LayoutParams(btnSize, btnSize);
        params.leftMargin = screenWidth * 634 / 768;
        params.topMargin = screenHeight * 829 / 1024;
        btnHint.setLayoutParams(params);
        btnHint.setTag(kButtonHintTag);
        btnHint.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_hint)}));
        btnHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.hint();
            }
        });
        mainLayout.addView(btnHint);

        Button btnHelp = new Button(this);
        int helpSize = Math.min(screenWidth * 30 / 320, screenHeight * 30 / 480);
        params = new RelativeLayout.LayoutParams(helpSize, helpSize);
        params.leftMargin = screenWidth * 250 / 320;
        params.topMargin = screenHeight * 7 / 480;
        btnHelp.setLayoutParams(params);
        btnHelp.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_question)}));
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.help();
            }
        });
        mainLayout.addView(btnHelp);

        // Digits 1–9 form a 3×3 pad with a 6-pixel gap between buttons.
        int numStartX = screenWidth * 41 / 768, numStartY = screenHeight * 733 / 1024;
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                Button btnNum = new Button(this);
                params = new RelativeLayout.LayoutParams(btnSize, btnSize);
                params.leftMargin = numStartX + x * (btnSize + 6);
                params.topMargin = numStartY + y * (btnSize + 6);
                btnNum.setLayoutParams(params);
                // The tag encodes the digit: row 1, column 2 gets tag 15, which the click handler
                // below turns into 15 - 10 + 1 = 6.
                btnNum.setTag(kNumberButtonTag + y * 3 + x);
                int numResId;
                switch(1 + y * 3 + x) {
                    case 1:
                        numResId = R.drawable.btn_number_1;
                        break;
                    case 2:
                        numResId = R.drawable.btn_number_2;
                        break;
                    case 3:
                        numResId = R.drawable.btn_number_3;
                        break;
                    case 4:
                        numResId = R.drawable.btn_number_4;
                        break;
                    case 5:
                        numResId = R.drawable.btn_number_5;
                        break;
                    case 6:
                        numResId = R.drawable.btn_number_6;
                        break;
                    case 7:
                        numResId = R.drawable.btn_number_7;
                        break;
                    case 8:
                        numResId = R.drawable.btn_number_8;
                        break;
                    case 9:
                        numResId = R.drawable.btn_number_9;
                        break;
                    default:
                        numResId = R.drawable.btn_number_9;

                }
                btnNum.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(numResId)}));
                btnNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the current selection, so pressing a digit with no cell selected
                        // does nothing, because addNumber rejects negative coordinates.
                        int n = (int) view.getTag() - kNumberButtonTag + 1;
                        MainGameActivity.this.addNumber(selectX, selectY, n);
                    }
                });
                mainLayout.addView(btnNum);
            }
        }

        // hs.txt holds sections separated by '|'; each section holds puzzle lines separated by
        // newlines.
        String puzzleFile = getFileContent("hs.txt"), arDiff[] = puzzleFile.split("\\|");
        int diff = chosenLevelId / 2, mLevelId = chosenLevelId % 2;
        // Each line is "question,answer"; both halves list the 45 triangle cells row by row, with
        // '.' marking a blank in the question.
        String puzzleStr = arDiff[diff].split("\n")[mLevelId].trim(), arSplit[] = puzzleStr.split(","), qnLine = arSplit[0], anLine = arSplit[1];

        Log.d("DEBUG", "puzzle str " + puzzleStr);

        // A saved game replaces the starting digits and memos, but answers, clue flags and regions
        // are still taken from the puzzle file below.
        boolean hasPlayedBefore = loadBoard();
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (isOutOfBoard(x, y))
                    continue;

                // Rows are stored as a triangle: row y starts after y * (y + 1) / 2 cells
                int prevCharLength = (y + 1) * y / 2;
                // Example: cell (2, 3) sits at offset 3 * 4 / 2 + 2 = 8 in both strings.
                char qn = qnLine.charAt(x + prevCharLength);
                if (!hasPlayedBefore) {
                    for (int k = 0; k < 9; k++) {
                        memoGrids[y][x][k] = false;
                    }
                    // Subtracting 48 turns the character '0'–'9' into its digit value.
                    grids[y][x] = qn == '.' ? 0 : qn - 48;
                }
                answerGrids[y][x] = anLine.charAt(x + prevCharLength) - 48;
                changable[y][x] = qn == '.';
                isWrong[y][x] = true;

                // Box index runs 0–8 left to right, top to bottom: cell (4, 7) is in box 1 + 2 * 3
                // = 7.
                region[y][x] = x / 3 + (y / 3) * 3;
            }
        }
        // Puts the starting position into the undo history as entry 0 without writing preferences,
        // so undo cannot step back past the state the level opened with.
        saveBoard(true);

        // Cell side is limited by both width and height: on 480×800 the width allows 52 and the
        // height 460 / 9 = 51, so 51 is used.
        squareWidth = (int) (0.98 * screenWidth / 9);
        squareWidth = Math.min(squareWidth, screenHeight * 590 / 1024 / 9);
        // Each cell occupies squareWidth + 2 pixels, the extra two showing as grid lines;
        // boardActWidth is nine cells plus the outer border.
        int boardThickLineWidth = 1, boardActWidth = (squareWidth + 2) * 9 + 4 + 2;
        // Centers the board and moves 3 pixels in from the black backing's left edge, which zeroX
        // recovers below.
        boardPosX = (int) ((screenWidth - boardActWidth) / 2. + 2 + 1.);
        boardPosY = (int) (0.12 * screenHeight + 2 + 1.);
        int zeroX = boardPosX - 2 - 1;
        int zeroY = boardPosY - 2 - 1;
        for (int k = 0; k < 9; k++) {
            View newBoard = new View(this);
            // One black strip per row, covering k + 1 cells, builds the triangular backing whose
            // gaps between cells show as lines. At box borders (after rows 2 and 5) a strip is one
            // pixel shorter and the next one starts one pixel lower, which thickens the line.
            int bWidth = (squareWidth + 2) * (k + 1) + 4 - ((k == 2 || k == 5) ? boardThickLineWidth : 0), bHeight = (squareWidth + 2 + 4);
            params = new RelativeLayout.LayoutParams(bWidth, bHeight);
            params.leftMargin = zeroX;
            params.topMargin = zeroY + (squareWidth + 2 ) * k + ((k == 3 || k == 6) ? boardThickLineWidth : 0);
            newBoard.setLayoutParams(params);
            newBoard.setBackgroundColor(Color.BLACK);
            mainLayout.addView(newBoard);
        }

        View.OnClickListener gridOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainGameActivity.this.selectGrid(view);
            }
        };

        Resources resource = getResources();
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (isOutOfBoard(x, y)) {
                    normalColorForGrids[y][x] = resource.getColor(R.color.white);
                    continue;
                }
                // Each flag compares the cell with a neighbor's box; isBoldDown compares with the
                // row above (y - 1) and isBoldUp with the row below (y + 1).
                boolean isBoldLeft = x != 0 && region[y][x] != region[y][x - 1], isBoldRight = x != 8 && region[y][x] != region[y][x + 1], isBoldUp = y != 8 && region[y][x] != region[y + 1][x], isBoldDown = y != 0 && region[y][x] != region[y - 1][x];
                // Where a neighbor is in another box the cell is shrunk by one pixel on that side,
                // widening the black line there.
                int trimmedWidth = squareWidth - (isBoldLeft ? boardThickLineWidth : 0) - (isBoldRight ? boardThickLineWidth : 0), trimmedHeight = squareWidth - (isBoldUp ? boardThickLineWidth : 0) - (isBoldDown ? boardThickLineWidth : 0);
                params = new RelativeLayout.LayoutParams(trimmedWidth, trimmedHeight);
                // Shifted right or down one pixel when the left or upper neighbor is in another
                // box, so the shrink comes off that side.
                params.leftMargin = boardPosX + (isBoldLeft ? boardThickLineWidth : 0) + (squareWidth + 2) * x;
                params.topMargin = boardPosY + (isBoldDown ? boardThickLineWidth : 0) + (squareWidth + 2) * y;
                Button numBtn = new Button(this);
                numBtn.setTag(kBoardSquareTag + x + y * 9);
                numBtn.setLayoutParams(params);
                // Every board cell starts with the same region4 color, which highlightForCell
                // restores through normalColorForGrids.
                int thisColor = resource.getColor(R.color.region4);
                normalColorForGrids[y][x] = thisColor;
                numBtn.setBackgroundColor(thisColor);
                numBtn.setOnClickListener(gridOnClick);
                mainLayout.addView(numBtn);
                // On Lollipop and later, elevation sets the drawing order: squares 9, digits 10,
                // circles 12, memo labels 14, so marks stay above the squares.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    numBtn.setElevation(9);
                }
            }
        }

        float numDim = getResources().getDimension(R.dimen.font_board_9);
        Typeface tfNumber = Typeface.createFromAsset(getAssets(), "fonts/proN-w4-new.ttf");
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (isOutOfBoard(x, y)) {
                    continue;
                }
                TextView numLabel = new TextView(this);
                numLabel.setTag(kBoardNumbersTag + x + y * 9);
                params = new RelativeLayout.LayoutParams(squareWidth, squareWidth);
                params.leftMargin = boardPosX + (squareWidth + 2) * x;
                params.topMargin = boardPosY + (squareWidth + 2) * y;
                numLabel.setLayoutParams(params);
                numLabel.setTypeface(tfNumber, Typeface.BOLD);
                numLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // Clues are black and player digits use normal_number; setToNormalColor applies
                // the same rule.
                int numLabelColor = changable[y][x] ? getResources().getColor(R.color.normal_number) : Color.BLACK;
                numLabel.setTextColor(numLabelColor);
                numLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numDim);
                numLabel.setText(grids[y][x] == 0 ? "" : Integer.toString(grids[y][x]));
                mainLayout.addView(numLabel);

                // Hidden marker that highlightNewNumber shows on every cell holding the selected
                // digit.
                ImageView circleIV = new ImageView(this);
                circleIV.setImageResource(R.drawable.circle);
                circleIV.setVisibility(View.INVISIBLE);
                circleIV.setTag(kBoardCircleTag + x + y * 9);
                params = new RelativeLayout.LayoutParams(squareWidth, squareWidth);
                params.leftMargin = boardPosX + (squareWidth + 2) * x;
                params.topMargin = boardPosY + (squareWidth + 2) * y;
                circleIV.setLayoutParams(params);
                mainLayout.addView(circleIV);

                // Memo labels are created lazily; only marks restored from a saved game are built
                // here.
                for (int k = 0; k < 9; k++) {
                    if (memoGrids[y][x][k]) {
                        TextView memoLabel = getMemoLabel(k, x, y, true);
                        memoLabel.setVisibility(View.VISIBLE);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    numLabel.setElevation(10);
                    circleIV.setElevation(12);
                }
            }
        }
    }

    /**
     * Opens the help screen with no transition animation.
     */
    public void help() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Steps back one snapshot and redraws. It only changes memory; preferences keep the last saved
     * move until the next saveBoard.
     */
    public void undo() {
        // Needs an earlier snapshot: with history [A, B, C] and undoIndex 2, undo loads B and
        // leaves undoIndex at 1.
        if (undoArray.size() < 2 || undoIndex <= 0 || undoIndex > undoArray.size() - 1) {
            return;
        }
        // The selected cell's digit is read before and after the load so its circles and memo
        // colors can follow the change.
        int oldNum = 0;
        if (selectX >= 0 && selectY >= 0) {
            oldNum = grids[selectY][selectX];
        }
        undoIndex--;
        // Board digits and memo bits contain no commas, so a valid snapshot splits into exactly
        // two parts.
        String[] splitted = undoArray.elementAt(undoIndex).split("\\,");
        if (splitted.length == 2) {
            String boardNumbers = splitted[0];
            String memoNumbers = splitted[1];
            loadBoardFromBoardNumberString(boardNumbers, memoNumbers);
            resetBoardGridsAndMemos();
            if (selectX >= 0 && selectY >= 0) {
                int newNum = grids[selectY][selectX];
                highlightNewNumber(newNum, oldNum);
            }
        }
    }

    /**
     * Moves forward only while saveBoard has not cut off the later snapshots; a new move after an
     * undo removes them.
     */
    public void redo() {
        if (undoIndex + 1 < undoArray.size()) {
            int oldNum = 0;
            if (selectX >= 0 && selectY >= 0) {
                oldNum = grids[selectY][selectX];
            }
            undoIndex++;
            String[] splitted = undoArray.elementAt(undoIndex).split("\\,");
            if (splitted.length == 2) {
                String boardNumbers = splitted[0];
                String memoNumbers = splitted[1];
                loadBoardFromBoardNumberString(boardNumbers, memoNumbers);
                resetBoardGridsAndMemos();
                if (selectX >= 0 && selectY >= 0) {
                    int newNum = grids[selectY][selectX];
                    highlightNewNumber(newNum, oldNum);
                }
            }
        }
    }

    /**
     * Asks for confirmation before restartBoard; Cancel does nothing.
     */
    public void restartOnClick(View view) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(getString(R.string.Restart_qn));
        alert.setMessage(this.getString(R.string.Restart_msg));
        alert.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainGameActivity.this.restartBoard();
            }
        });
        alert.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.show();
    }

    /**
     * Clears player digits and all pencil marks, keeps the clues, and starts undo history again.
     */
    public void restartBoard() {
        // Passing 0 as the new digit hides every circle and resets memo colors for the digit that
        // was highlighted.
        if (selectX >= 0 && selectY >= 0) {
            highlightNewNumber(0, grids[selectY][selectX]);
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if(isOutOfBoard(i, j))
                    continue;
                // Cleared player cells have their labels hidden rather than their text erased;
                // addNumber and resetBoardGridsAndMemos make them visible again.
                if (changable[j][i] && grids[j][i] != 0) {
                    grids[j][i] = 0;
                    isWrong[j][i] = true;
                    setToNormalColor(i, j, false);
                } else if (!changable[j][i]) {
                    setToNormalColor(i, j, true);
                }
                // setMemo creates missing labels, but only marks that are set reach it.
                for (int k = 0; k < 9; k++) {
                    if (memoGrids[j][i][k]) {
                        setMemo(i, j, k + 1, false);
                    }
                }
            }
        }
        // Undo history starts again from the emptied board, which is also saved as the level's game.
        undoIndex = -1;
        undoArray.removeAllElements();
        saveBoard(false);
    }

    /**
     * Resets the label's color and shows or hides it in one call.
     */
    public void setToNormalColor(int x, int y, boolean isVisible) {
        setToNormalColor(x, y);
        RelativeLayout board = (RelativeLayout) findViewById(R.id.mainLayout);
        TextView gridLabel = (TextView) board.findViewWithTag(kBoardNumbersTag + x + y * 9);
        gridLabel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Clues return to black, player digits to normal_number, undoing any other color set with
     * setToColor.
     */
    public void setToNormalColor(int x, int y) {
        setToColor(changable[y][x] ? getResources().getColor(R.color.normal_number) : Color.BLACK, x, y);
    }

    public void setToColor(int color, int x, int y) {
        RelativeLayout board = (RelativeLayout) findViewById(R.id.mainLayout);
        TextView gridLabel = (TextView) board.findViewWithTag(kBoardNumbersTag + x + y * 9);
        gridLabel.setTextColor(color);
    }


    /**
     * Toggles memo entry mode and swaps the button image to match.
     */
    public void memoOnClick(View view) {
        Button memoBtn = (Button) view;
        isMemo = !isMemo;
        if (isMemo) {
            memoBtn.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_memo_on)}));
        } else {
            memoBtn.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_memo)}));
        }
    }

    /**
     * Closes the level without a transition animation.
     */
    public void back() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    // Only the lower-left triangle (x <= y) belongs to the board
    public boolean isOutOfBoard(int x, int y) {
        return x < 0 || y < 0 || x > 8 || y > 8 || x > y;
    }

    /**
     * Handles a tap on a board square. A second tap on the selected cell enters its pencil mark
     * when exactly one is set.
     */
    public void selectGrid(View view) {
        Button sGrid = (Button) view;
        // The square's tag is decoded back into coordinates: tag 331 gives 31, so x = 4 and y = 3.
        int tag = (int) sGrid.getTag(), x = (tag - kBoardSquareTag) % 9, y = (tag - kBoardSquareTag) / 9;
        sGrid.setBackgroundColor(Color.YELLOW);
        // The second-tap shortcut needs visible memos; with memos hidden a repeat tap falls
        // through to plain selection.
        if (x == selectX && y == selectY && memoManualVisible) {
            int onCounter = 0, lastNumber = 0;
            for (int n = 1; n <= 9; n++) {
                onCounter += memoGrids[y][x][n - 1] ? 1 : 0;
                if (memoGrids[y][x][n - 1]) {
                    lastNumber = n;
                }
            }
            if (onCounter == 1) {
                addNumber(x, y, lastNumber);
            }
        } else {
            // Highlights move before selectX and selectY change, because the old values name the
            // cell whose colors must be restored.
            highlightForCell(x, y, selectX, selectY);
            int oldNumber = 0;
            if (selectX >= 0 && selectY >= 0) {
                oldNumber = grids[selectY][selectX];
            }
            highlightNewNumber(grids[y][x], oldNumber);
            selectX = x;
            selectY = y;
        }
    }

    /**
     * Shows circles on each cell holding newNo and recolors the pencil marks of both digits. It
     * does nothing when isHighlightCurrentNumber is false, and 0 for either digit skips that part.
     */
    public void highlightNewNumber(int newNo, int oldNo) {
        if (isHighlightCurrentNumber) {
            RelativeLayout board = (RelativeLayout) findViewById(R.id.mainLayout);
            for (int y = 0; y < 9; y++) {
                for (int x = 0; x < 9; x++) {
                    if (isOutOfBoard(x, y)) {
                        continue;
                    }
                    // Circles are hidden for empty cells even when newNo is 0.
                    ImageView circleIV = (ImageView) board.findViewWithTag(x + kBoardCircleTag + y * 9);
                    circleIV.setVisibility((grids[y][x] == newNo && grids[y][x] != 0) ? View.VISIBLE : View.INVISIBLE);
                    // Only existing labels are recolored; a digit never marked has no label to
                    // touch.
                    if (oldNo > 0) {
                        TextView memoLabel = getMemoLabel(oldNo - 1, x, y, false);
                        if (memoLabel != null) {
                            memoLabel.setTextColor(Color.BLACK);
                        }
                    }
                    if (newNo > 0) {
                        TextView memoLabel = getMemoLabel(newNo - 1, x, y, false);
                        if (memoLabel != null) {
                            memoLabel.setTextColor(getResources().getColor(R.color.same_number));
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the previous cell and its two diagonals to their normal colors, then paints both
     * diagonals through (x, y) with special_grid and the cell itself yellow.
     */
    public void highlightForCell(int x, int y, int oldX, int oldY) {
        if (oldX == x && oldY == y) {
            return;
        }
        RelativeLayout board = (RelativeLayout) findViewById(R.id.mainLayout);
        // With no earlier selection (-1) there is nothing to restore.
        if (oldX >=  0 && oldY >= 0) {
            Button oldSquare = (Button) board.findViewWithTag(oldY * 9 + kBoardSquareTag + oldX);
            oldSquare.setBackgroundColor(normalColorForGrids[oldY][oldX]);
            // Offsets -8 to 8 cover every cell on the line where x + y is constant and the line
            // where y - x is constant; isOutOfBoard drops those off the triangle.
            for (int k = -8; k <= 8; k++) {
                int new_x = oldX + k, new_y = oldY - k;
                if (!isOutOfBoard(new_x, new_y)) {
                    Button gridFsSlash = (Button) board.findViewWithTag(new_x + kBoardSquareTag + new_y * 9);
                    gridFsSlash.setBackgroundColor(normalColorForGrids[new_y][new_x]);
                }
                new_y = oldY + k;
                if (!isOutOfBoard(new_x, new_y)) {
                    Button gridBsSlash = (Button) board.findViewWithTag(new_x + kBoardSquareTag + new_y * 9);
                    gridBsSlash.setBackgroundColor(normalColorForGrids[new_y][new_x]);
                }
            }
        }
        // The same two lines, the groups hint checks besides rows, columns and boxes, are shown
        // for the newly selected cell.
        for (int k = -8; k <= 8; k++) {
            int new_x = x + k, new_y = y - k;
            if (!isOutOfBoard(new_x, new_y)) {
                Button gridFsSlash = (Button) board.findViewWithTag(new_x + kBoardSquareTag + new_y * 9);
                gridFsSlash.setBackgroundColor(getResources().getColor(R.color.special_grid));
            }
            new_y = y + k;
            if (!isOutOfBoard(new_x, new_y)) {
                Button gridBsSlash = (Button) board.findViewWithTag(new_x + kBoardSquareTag + new_y * 9);
                gridBsSlash.setBackgroundColor(getResources().getColor(R.color.special_grid));
            }
        }
        Button newSquare = (Button) board.findViewWithTag(y * 9 + kBoardSquareTag + x);
        newSquare.setBackgroundColor(Color.YELLOW);
    }

    /**
     * After confirmation, clears every pencil mark flag and hides existing labels; labels that
     * were never created are left alone.
     */
    public void clearAllMemo() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(getString(R.string.Clear_all_memo_qn));
        alert.setMessage(this.getString(R.string.Restart_msg));
        alert.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int x = 0; x < 9; x++) {
                    for (int y = 0; y < 9; y++) {
                        if (isOutOfBoard(x, y)) {
                            continue;
                        }
                        for (int k = 0; k < 9; k++) {
                            TextView memoLabel = getMemoLabel(k, x, y, false);
                            memoGrids[y][x][k] = false;
                            if (memoLabel != null) {
                                memoLabel.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        });
        alert.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.show();
    }

    /**
     * Toggles whether pencil marks are shown. memoGrids is left as it is, so hiding loses nothing.
     */
    public void switchMemoVisibleOnClick(View view) {
        memoManualVisible = !memoManualVisible;
        RelativeLayout board = (RelativeLayout) findViewById(R.id.mainLayout);
        Button memoBtn = (Button) board.findViewWithTag(kButtonMemoTag);
        // Memo entry mode is forced off on each toggle, and the memo, hint and clear-memo buttons
        // are usable only while marks are visible.
        isMemo = false;
        memoBtn.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_memo)}));
        memoBtn.setEnabled(memoManualVisible);
        Button hintBtn = (Button) board.findViewWithTag(kButtonHintTag);
        hintBtn.setEnabled(memoManualVisible);
        Button clearAllMemoBtn = (Button) board.findViewWithTag(kButtonClearAllMemoTag);
        clearAllMemoBtn.setEnabled(memoManualVisible);

        Button switchButton = (Button) view;
        if (memoManualVisible) {
            switchButton.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_disable_memo_off)}));
        } else {
            switchButton.setBackgroundDrawable(new StateDrawable(new Drawable[]{getResources().getDrawable(R.drawable.btn_disable_memo_on)}));
        }

        // Reapplies visibility from the flags; a mark shows only if it is set and marks are
        // visible.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                for (int k = 0; k < 9; k++) {
                    TextView memoLabel = getMemoLabel(k, x, y, false);
                    if (memoLabel != null) {
                        memoLabel.setVisibility((memoGrids[y][x][k] && memoManualVisible) ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Places digit n in cell (x, y), or in memo mode toggles its pencil mark. A placed digit
     * clears the cell's marks, can prune marks elsewhere, is saved, updates highlights and
     * triggers the win check.
     */
    public void addNumber(int x, int y, int n) {
        // Rejects "no selection" (-1) and clue cells; callers only pass digits 1–9.
        if (x < 0 || y < 0 || n < 0 || !changable[y][x]) {
            return;
        }

        RelativeLayout board = (RelativeLayout) findViewById(R.id.mainLayout);
        // Pencil marks can be toggled only in empty cells; placing a digit over an existing one is
        // allowed.
        if (isMemo) {
            if (grids[y][x] == 0) {
                TextView memoLabel = getMemoLabel(n - 1, x, y, true);
                int newVis = memoLabel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
                memoLabel.setVisibility(newVis);
                memoGrids[y][x][n - 1] = newVis == View.VISIBLE;
                saveBoard(false);
            }

        } else {
            TextView numberLabel = (TextView) board.findViewWithTag(y * 9 + kBoardNumbersTag + x);
            numberLabel.setText(Integer.toString(n));
            numberLabel.setVisibility(View.VISIBLE);
            int oldGridNumber = grids[y][x];
            grids[y][x] = n;
            // A placed digit makes the cell's own marks meaningless, so all nine are cleared.
            for (int k = 0; k < 9; k++) {
                TextView memoLabel = getMemoLabel(k, x, y, false);
                memoGrids[y][x][k] = false;
                if (memoLabel != null) {
                    memoLabel.setVisibility(View.INVISIBLE);
                }
            }
            // Removes the new digit from the marks of empty cells that share a group with it.
            if (isAutoUpdateMemo) {
                updateMemo(x, y);
            }

            // The save comes before the win check, so the finished board is already stored when
            // the win dialog opens.
            saveBoard(false);
            highlightNewNumber(grids[y][x], oldGridNumber);
            checkForWinning();
        }
    }

    /**
     * Empties a player cell and its marks and saves; clue cells and "no selection" are ignored.
     */
    public void clearBoard(int x, int y) {
        if (x < 0 || y < 0 || !changable[y][x]) {
            return;
        }
        RelativeLayout board = (RelativeLayout) findViewById(R.id.mainLayout);
        ((TextView) board.findViewWithTag(y * 9 + kBoardNumbersTag + x)).setText("");
        int oldGridNumber = grids[y][x];
        grids[y][x] = 0;
        isWrong[y][x] = true;
        for (int k = 0; k < 9; k++) {
            TextView memoLabel = getMemoLabel(k, x, y, false);
            memoGrids[y][x][k] = false;
            if (memoLabel != null) {
                memoLabel.setVisibility(View.INVISIBLE);
            }
        }
        saveBoard(false);
        // Circles change only when a digit was removed; the old digit's circles go and its memo
        // colors reset.
        if (oldGridNumber != 0) {
            highlightNewNumber(0, oldGridNumber);
        }
    }

    /**
     * Clears the mark for grids[y][x] from empty cells in the same row, column, box, x + y line
     * and y - x line.
     */
    public void updateMemo(int x, int y) {
        int gridNumber = grids[y][x], thisRegion = region[y][x];
        // Scans the full 9×9 range; out-of-board cells are always 0 in grids, so they pass this
        // test.
        for (int i = 0; i < 9; i++) {
            if (i != x && grids[y][i] == 0) {
                setMemo(i, y, gridNumber, false);
            }
        }
        for (int j = 0; j < 9; j++) {
            if (j != y && grids[j][x] == 0) {
                setMemo(x, j, gridNumber, false);
            }
        }
        // Both diagonal tests match (x, y) itself, but the cell was just filled, so the grids
        // check excludes it.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                boolean isSameRegion = false;
                if (region[j][i] == thisRegion && (i != x || j != y) && grids[j][i] == 0) {
                    isSameRegion = true;
                }
                if (i + j == x + y && grids[j][i] == 0) {
                    isSameRegion = true;
                }
                if (j - i == y - x && grids[j][i] == 0) {
                    isSameRegion = true;
                }
                if (isSameRegion) {
                    setMemo(i, j, gridNumber, false);
                }
            }
        }
    }

    /**
     * Rebuilds every empty cell's pencil marks as exactly the digits not yet used in its row,
     * column, box, x + y line or y - x line, then saves.
     */
    public void hint() {
        boolean[][] regionNumber = new boolean[9][9], rowNumber = new boolean[9][9], colNumber = new boolean[9][9];
        // forwardSlash is indexed by x + y - 2 and backwardSlash by y - x; lines outside those
        // ranges (x + y of 0, 1, 15, 16 and y - x of 8) hold a single cell each, so they exclude
        // nothing.
        boolean[][] forwardSlash = new boolean[13][9], backwardSlash = new boolean[8][9];

        for (int r = 0; r < 13; r++) {
            for (int n = 0; n < 9; n++) {
                forwardSlash[r][n] = true;
                if (r < 8) {
                    backwardSlash[r][n] = true;
                }
                if (r < 9) {
                    regionNumber[r][n] = true;
                    rowNumber[r][n] = true;
                    colNumber[r][n] = true;
                }
            }
        }

        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (isOutOfBoard(x, y)) {
                    continue;
                }
                if (grids[y][x] != 0) {
                    int gRegion = region[y][x], number = grids[y][x];
                    regionNumber[gRegion][number - 1] = false;
                    rowNumber[y][number - 1] = false;
                    colNumber[x][number - 1] = false;
                    int fsRegion = x + y - 2, bsRegion = y - x;
                    if (fsRegion >= 0 && fsRegion < 13) {
                        forwardSlash[fsRegion][number - 1] = false;
                    }
                    if (bsRegion >= 0 && bsRegion < 8) {
                        backwardSlash[bsRegion][number - 1] = false;
                    }
                }
            }
        }

        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (isOutOfBoard(x, y)) {
                    continue;
                }
                int number = grids[y][x];
                if (number == 0) {
                    int fsRegion = x + y - 2, bsRegion = y - x, gRegion = region[y][x];
                    for (int k = 1; k <= 9; k++) {
                        // A digit is a candidate only if every group the cell belongs to still
                        // lacks it.
                        boolean isGridCorrect = regionNumber[gRegion][k - 1] && rowNumber[y][k - 1] && colNumber[x][k - 1];
                        if (fsRegion >= 0 && fsRegion < 13) {
                            isGridCorrect = isGridCorrect && forwardSlash[fsRegion][k - 1];
                        }
                        if (bsRegion >= 0 && bsRegion < 8) {
                            isGridCorrect = isGridCorrect && backwardSlash[bsRegion][k - 1];
                        }
                        // Every one of the nine marks is written, so old marks that are no longer
                        // candidates are removed.
                        setMemo(x, y, k, isGridCorrect);
                    }
                }
            }
        }
        saveBoard(false);
    }

    /**
     * Sets or clears one pencil mark and its label, creating the label if needed; digits outside
     * 1–9 are ignored.
     */
    public void setMemo(int x, int y, int n, boolean isVisible) {
        if (n > 9 || n < 1)
            return;
        TextView memoLabel = getMemoLabel(n - 1, x, y, true);
        memoLabel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        memoGrids[y][x][n - 1] = isVisible;
    }

    /**
     * Any return from the win dialog, whatever its result, closes the level.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // The timer thread would otherwise tick on, and hold this screen, after it is gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Does nothing unless every board cell equals the answer. Otherwise it records the level as
     * finished, updates counters, stops the timer through hasWon and opens the win dialog.
     */
    public void checkForWinning() {
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                if (isOutOfBoard(x, y))
                    continue;
                // Any empty or differing cell ends the check at once; grids holds 0 for empty
                // cells, which never matches an answer digit.
                if (grids[y][x] != answerGrids[y][x])
                    return;
            }
        }
        // Per-level keys are the level id followed by a suffix, e.g. "3KEY_GAME_FINISHED_SUFFIX".
        SharedPreferences sharedPref = getSharedPreferences("PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("KEY_HAS_UNFINISHED_GAME", 0);
        String standPuzzleStr = "";
        editor.putInt(standPuzzleStr + chosenLevelId + "KEY_GAME_FINISHED_SUFFIX", 1);
        editor.putInt(standPuzzleStr + chosenLevelId + "KEY_GAME_PLAYING_SUFFIX", 0);
        int ad_counter = sharedPref.getInt("KEY_KEY_AD_COUNTER", 0);
        ad_counter++;
        editor.putInt("KEY_KEY_AD_COUNTER", ad_counter);
        editor.apply();
        // The timer task sees hasWon on its next tick and cancels itself, freezing elapsedTime.
        hasWon = true;
        boolean hasRated = sharedPref.getInt("KEY_HAS_RATED_OR_REJECTED_RATING", 0) == 1;
        if (!hasRated) {
            int rateCounter = sharedPref.getInt("KEY_RATING_COUNTER", 0);
            rateCounter++;
            editor.putInt("KEY_RATING_COUNTER", rateCounter);
            editor.apply();
        }
        boolean newRecord = true;
        // Request code 1 leads to onActivityResult, which closes this screen.
        Intent intent = new Intent(this, WinDialogActivity.class);
        String timeStr = String.format(Locale.ENGLISH, "%02d:%02d", elapsedTime / 60, elapsedTime % 60);

        intent.putExtra("extra_msg", timeStr);
        intent.putExtra("new_record", newRecord);

        intent.putExtra("has_next_level", false);
        startActivityForResult(intent, 1);
    }

    /**
     * Snapshots the board for undo and, unless justForUndo is true, also stores it as the level's
     * saved game.
     */
    public void saveBoard(boolean justForUndo) {
        String boardString = "", boardMemoString = "";
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // All 81 cells are written row-major, out-of-board cells as '0', so
                // loadBoardFromBoardNumberString can index by y * 9 + x.
                boardString += Integer.toString(grids[y][x]);
                for (int k = 0; k < 9; k++) {
                    boardMemoString += Integer.toString(memoGrids[y][x][k] ? 1 : 0);
                }
            }
        }

        // The playing flag and the global unfinished-game flag are set here and cleared only in
        // checkForWinning.
        if (!justForUndo) {
            String standPuzzleStr = "";
            SharedPreferences sharedPref = getSharedPreferences("PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(standPuzzleStr + chosenLevelId + "KEY_GAME_PLAYING_SUFFIX", 1);
            editor.putString(standPuzzleStr + chosenLevelId + "KEY_BOARD_NORMAL_NUMBERS_SUFFIX", boardString);
            editor.putString(standPuzzleStr + chosenLevelId + "KEY_BOARD_MEMO_NUMBERS_SUFFIX", boardMemoString);
            editor.putString("KEY_LAST_PLAYED_GAME", standPuzzleStr + ";" + chosenLevelId);
            editor.putInt("KEY_HAS_UNFINISHED_GAME", 1);
            editor.apply();
        }

        // A new move after undo removes the snapshots past undoIndex, so redo cannot reach them.
        while (undoIndex + 1 < undoArray.size()) {
            int size = undoArray.size();
            undoArray.removeElementAt(size - 1);
        }
        undoArray.add(boardString + "," + boardMemoString);
        undoIndex++;

        // Keeps at most 50 snapshots by dropping the oldest and moving undoIndex back: 51 entries
        // at index 50 become 50 entries at index 49.
        while (undoArray.size() > 50) {
            undoIndex--;
            undoArray.removeElementAt(0);
        }
    }

    /**
     * Restores the level's saved board into grids and memoGrids and returns true, or returns false
     * so onCreate starts from the puzzle.
     */
    public boolean loadBoard() {
        boolean loaded = false;
        SharedPreferences sharedPref = getSharedPreferences("PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        int isPlaying = sharedPref.getInt(chosenLevelId + "KEY_GAME_PLAYING_SUFFIX", 0);
        if (isPlaying != 0) {
            String boardString = sharedPref.getString(chosenLevelId + "KEY_BOARD_NORMAL_NUMBERS_SUFFIX", "");
            String boardMemoString = sharedPref.getString(chosenLevelId + "KEY_BOARD_MEMO_NUMBERS_SUFFIX", "");
            // The length check ensures the string reads below stay in range; a missing or short
            // save counts as no save.
            if (boardString.length() == 81 && boardMemoString.length() == 9 * 9 * 9) {
                loadBoardFromBoardNumberString(boardString, boardMemoString);
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * Overwrites grids and memoGrids from the two strings without touching any view; callers
     * redraw afterwards.
     */
    public void loadBoardFromBoardNumberString(String boardNumStr, String memoStr) {
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // Subtracting 48 turns each stored digit character into its value.
                int gridNumber = boardNumStr.charAt(y * 9 + x) - 48;
                grids[y][x] = gridNumber;
                for (int k = 0; k < 9; k++) {
                    memoGrids[y][x][k] = memoStr.charAt(y * 9 * 9 + x * 9 + k) == '1';
                }
            }
        }
    }

    /**
     * Redraws player cells from grids and memoGrids after a snapshot load. Clue cells are skipped
     * because addNumber and clearBoard never change them.
     */
    public void resetBoardGridsAndMemos() {
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // Called by undo and redo after loadBoardFromBoardNumberString; without it the
                // views would still show the old board.
                if (isOutOfBoard(x, y) || !changable[y][x])
                    continue;
                int gridNumber = grids[y][x];
                RelativeLayout board = (RelativeLayout) findViewById(R.id.mainLayout);
                TextView numberLabel = (TextView) board.findViewWithTag(x + kBoardNumbersTag + y * 9);
                numberLabel.setVisibility(gridNumber == 0 ? View.INVISIBLE : View.VISIBLE);
                // An empty cell gets the text "0", but its label is hidden by the line above.
                numberLabel.setText(gridNumber + "");

                for (int k = 0; k < 9; k++) {
                    TextView memoLabel = getMemoLabel(k, x, y, false);
                    if (memoLabel != null) {
                        memoLabel.setVisibility((memoGrids[y][x][k] && memoManualVisible) ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Finds the label for digit number + 1 in cell (x, y). If it is missing, returns null or
     * builds a hidden one, depending on createIfNull.
     */
    public TextView getMemoLabel(int number, int x, int y, boolean createIfNull) {
        RelativeLayout board = (RelativeLayout) findViewById(R.id.mainLayout);
        TextView newLabel = (TextView) board.findViewWithTag((y * 9 + x) * 9 + kMemoNumberTag + number);
        if (newLabel == null) {
            if (!createIfNull)
                return null;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(squareWidth / 3, squareWidth / 3 + 2);
            // Marks sit in a 3×3 grid inside the cell: digit 5 (number 4) lands in column 4 % 3 =
            // 1 and row 4 / 3 = 1, the center.
            params.leftMargin = boardPosX + (squareWidth + 2) * x + (number % 3) * squareWidth / 3;
            params.topMargin = boardPosY + (squareWidth + 2) * y + (number / 3) * squareWidth / 3;
            newLabel = new TextView(this);
            newLabel.setTag((y * 9 + x) * 9 + kMemoNumberTag + number);
            newLabel.setText(Integer.toString(number + 1));
            newLabel.setTextColor(0xFF323232);
            newLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            newLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_option_item_small));
            newLabel.setLayoutParams(params);
            newLabel.setVisibility(View.INVISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newLabel.setElevation(14);
            }
            board.addView(newLabel);
        }
        return newLabel;
    }

    /**
     * Reads a whole asset into a string and returns "" if opening or reading fails.
     */
    public String getFileContent(String fileName) {
        AssetManager am = getAssets();
        String puzzleFile = "";
        try {
            InputStream input = am.open(fileName);
            // Sizes the buffer from available() and reads once, decoding with the platform's
            // default charset.
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            puzzleFile = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return puzzleFile;
    }


    /**
     * Called once a second from the Timer thread; the work runs on the UI thread because it
     * changes elapsedTime and a view.
     */
    class timerClickTask extends TimerTask {
        @Override
        public void run() {
            MainGameActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While hasPaused is true, ticks are skipped without counting.
                    if (hasPaused) {
                        return;
                    }
                    // After a win the timer stops itself; cancel here also ends the Timer's
                    // thread.
                    if (hasWon) {
                        timer.cancel();
                        timer.purge();
                        return;
                    }
                    // elapsedTime stops at 5999 seconds, so the display never goes past "99:59".
                    if (elapsedTime < 99 * 60 + 59) {
                        elapsedTime++;
                    }
                    RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
                    TextView tvTimer = (TextView) mainLayout.findViewWithTag(kLabelTimerTag);
                    tvTimer.setText(String.format("Time: %02d:%02d", elapsedTime / 60, elapsedTime % 60));
                }
            });
        }
    }
}
