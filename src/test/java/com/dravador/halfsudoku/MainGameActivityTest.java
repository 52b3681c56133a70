/*
 * Drives `MainGameActivity` by tapping tagged views under Robolectric and then checks the board,
 * memos, saved preferences, dialogs and timer. The board is a triangle: row y holds cells x =
 * 0..y, `grids[y][x]` holds a digit or 0 for empty, and memo n of a cell is flag n - 1 in
 * `memoGrids`. `tap`, `tapImage`, `answerDialog` and `tick` idle the main looper after acting, so
 * posted UI work is done before any assertion. Progress is read back from the
 * "PREFERENCE_FILE_KEY" preferences under keys that begin with the level id. Within one test,
 * opening the same level twice resumes what the first game saved.
 */
package com.dravador.halfsudoku;

import static com.dravador.halfsudoku.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainGameActivityTest {

	/** The rule, written out: n may stand at (x, y) when no other cell of its row, column, box or diagonals holds it. */
	static boolean isCandidate(int[][] grids, int x, int y, int n) {
		// Scans every cell of the triangle: rows j = 0..8, columns i = 0..j.
		for (int j = 0; j < 9; j++) {
			for (int i = 0; i <= j; i++) {
				// Peers share the row, the column, the 3x3 box by integer division, the line i + j
				// = x + y, or the line j - i = y - x; for (1, 2) that takes in (0, 3) on the first
				// diagonal and (4, 5) on the second.
				boolean peer = j == y || i == x || (i / 3 == x / 3 && j / 3 == y / 3) || i + j == x + y || j - i == y - x;
				// The cell itself is skipped so its own digit does not rule it out; an empty 0
				// never matches, since n runs 1..9.
				if (peer && (i != x || j != y) && grids[j][i] == n) {
					return false;
				}
			}
		}
		return true;
	}

	static void assertMemosAreCandidates(MainGameActivity game) {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x <= y; x++) {
				for (int n = 1; n <= 9; n++) {
					// A filled cell must show no memos at all and an empty one exactly its
					// candidates, so stale memos left on filled cells also fail.
					boolean expected = game.grids[y][x] == 0 && isCandidate(game.grids, x, y, n);
					assertEquals("memo " + n + " at " + x + "," + y, expected, memoShown(game, x, y, n));
				}
			}
		}
	}

	/** Pencils memo n into (x, y) in memo mode, then leaves memo mode. */
	static void pencil(MainGameActivity game, int x, int y, int n) {
		// The memo button toggles, so the second tap returns to digit entry; this expects memo
		// mode to be off on entry.
		tap(game, game.kButtonMemoTag);
		selectCell(game, x, y);
		pad(game, n);
		tap(game, game.kButtonMemoTag);
	}

	static Button buttonWithImage(MainGameActivity game, int drawableId) {
		ViewGroup board = (ViewGroup) game.findViewById(R.id.mainLayout);
		for (int i = 0; i < board.getChildCount(); i++) {
			View child = board.getChildAt(i);
			// Only buttons whose background is a `StateDrawable` qualify; layer 0 holds the image,
			// and the resource id Robolectric records for it identifies the button.
			if (child.getBackground() instanceof StateDrawable
					&& shadowOf(((LayerDrawable) child.getBackground()).getDrawable(0)).getCreatedFromResId() == drawableId) {
				return (Button) child;
			}
		}
		// No matching button fails the test.
		throw new AssertionError("no button shows drawable " + drawableId);
	}

	static void tapImage(MainGameActivity game, int drawableId) {
		buttonWithImage(game, drawableId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void answerDialog(int which) {
		// Acts on the most recently shown dialog; which is `AlertDialog.BUTTON_POSITIVE` or
		// `AlertDialog.BUTTON_NEGATIVE`.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int color(MainGameActivity game, int x, int y) {
		// Cell backgrounds are read as plain `ColorDrawable`s; any other background fails the
		// cast.
		return ((ColorDrawable) view(game, game.kBoardSquareTag + x + y * 9).getBackground()).getColor();
	}

	static String savedBoard(MainGameActivity game, int levelId) {
		// One character per cell at y * 9 + x, a square layout unlike the packed triangle index of
		// the puzzle file; null means nothing was saved for the level.
		return game.getSharedPreferences("PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getString(levelId + "KEY_BOARD_NORMAL_NUMBERS_SUFFIX", null);
	}

	static void tick(MainGameActivity game) {
		// Runs one tick on the test thread through a new inner task instead of waiting on the
		// cancelled Timer.
		game.new timerClickTask().run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String timeShown(MainGameActivity game) {
		return ((TextView) view(game, game.kLabelTimerTag)).getText().toString();
	}

	@Test
	public void levelOpensWithTitleTimerAndTheGivensOfHsTxt() throws Exception {
		// Levels 0 and 3 cover the first puzzle of group 0 and the second of group 1.
		for (int levelId : new int[]{0, 3}) {
			MainGameActivity game = open(levelId);
			ViewGroup board = (ViewGroup) game.findViewById(R.id.mainLayout);
			boolean hasTitle = false;
			for (int i = 0; i < board.getChildCount(); i++) {
				View child = board.getChildAt(i);
				// The title is looked for among the direct children of the main layout.
				hasTitle |= child instanceof TextView && ("Level " + (levelId + 1)).equals(((TextView) child).getText().toString());
			}
			assertTrue(hasTitle);
			assertEquals("Time: 00:00", timeShown(game));
			assertShowsTheGivens(game, levelId);
		}
	}

	@Test
	public void selectingACellMarksItsDiagonalsAndCirclesItsDigit() {
		MainGameActivity game = open(0);
		// A memo 6 at (0, 3) lets the test see how memos of the selected digit are coloured.
		pencil(game, 0, 3, 6);

		// (1, 2) holds a given 6; its diagonals are x + y = 3 and y - x = 1.
		selectCell(game, 1, 2);
		int special = game.getResources().getColor(R.color.special_grid), normal = game.getResources().getColor(R.color.region4);
		// The selected cell turns yellow; (0, 3) is on x + y = 3 and (4, 5), (7, 8) on y - x = 1.
		assertEquals(Color.YELLOW, color(game, 1, 2));
		assertEquals(special, color(game, 0, 3));
		assertEquals(special, color(game, 4, 5));
		assertEquals(special, color(game, 7, 8));
		// (0, 0) shares the box of (1, 2) but neither diagonal, so box peers are not highlighted.
		assertEquals(normal, color(game, 0, 0));
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x <= y; x++) {
				boolean circled = view(game, game.kBoardCircleTag + x + y * 9).getVisibility() == View.VISIBLE;
				// Every cell holding 6, given or entered, is circled, and no other.
				assertEquals(game.grids[y][x] == 6, circled);
			}
		}
		// Memo tags run (y * 9 + x) * 9 + base + n - 1: for (0, 3) and n = 6 that is 27 * 9 + base
		// + 5.
		TextView memoSix = (TextView) view(game, (3 * 9) * 9 + game.kMemoNumberTag + 5);
		assertEquals(game.getResources().getColor(R.color.same_number), memoSix.getCurrentTextColor());

		// Moving to an empty cell off those lines restores them and drops the circles.
		selectCell(game, 0, 0);
		assertEquals(normal, color(game, 1, 2));
		assertEquals(normal, color(game, 4, 5));
		assertEquals(View.INVISIBLE, view(game, game.kBoardCircleTag + 1 + 2 * 9).getVisibility());
		assertEquals(Color.BLACK, memoSix.getCurrentTextColor());
	}

	@Test
	public void enteringADigitClearsItsMemosAndItsPeersMemosAndSaves() {
		// Level 3: 5 at (4, 5) is still a candidate at (3, 6) and (7, 8), which see it only along a diagonal.
		MainGameActivity game = open(2);
		// Hint fills every memo first, so the check after the entry sees what the entry removed.
		tap(game, game.kButtonHintTag);
		selectCell(game, 4, 5);
		pad(game, 5);
		assertEquals("5", digitShown(game, 4, 5));
		// The cell's own memos went, and 5 left the memos of the cells it sees, and only those.
		assertMemosAreCandidates(game);
		String saved = savedBoard(game, 2);
		// Cell (4, 5) sits at 5 * 9 + 4 = 49 in the saved string.
		assertEquals('5', saved.charAt(5 * 9 + 4));

		// A given ignores the pad.
		selectCell(game, 1, 1);
		pad(game, 3);
		assertEquals("6", digitShown(game, 1, 1));
		// An identical saved string shows the press on the given changed nothing.
		assertEquals(saved, savedBoard(game, 2));

		// With no cell selected the pad does nothing.
		MainGameActivity other = open(1);
		String before = Arrays.deepToString(other.grids);
		pad(other, 3);
		assertEquals(before, Arrays.deepToString(other.grids));
		assertNull(savedBoard(other, 1));
	}

	@Test
	public void memoModeTogglesPencilMarksInEmptyCellsOnly() {
		MainGameActivity game = open(0);
		Button memoButton = (Button) view(game, game.kButtonMemoTag);
		memoButton.performClick();
		// Memo mode swaps the button image to the "on" drawable.
		assertEquals(R.drawable.btn_memo_on, shadowOf(((LayerDrawable) memoButton.getBackground()).getDrawable(0)).getCreatedFromResId());
		selectCell(game, 0, 0);
		pad(game, 2);
		pad(game, 3);
		// Each press toggles: 2 on, 3 on, 2 off again.
		pad(game, 2);
		assertFalse(memoShown(game, 0, 0, 2));
		assertTrue(memoShown(game, 0, 0, 3));
		assertEquals("", digitShown(game, 0, 0));
		selectCell(game, 1, 1);
		// (1, 1) holds a given, so no memo appears.
		pad(game, 4);
		assertFalse(memoShown(game, 1, 1, 4));

		memoButton.performClick();
		assertEquals(R.drawable.btn_memo, shadowOf(((LayerDrawable) memoButton.getBackground()).getDrawable(0)).getCreatedFromResId());
		selectCell(game, 0, 0);
		pad(game, 2);
		assertEquals("2", digitShown(game, 0, 0));
		// A digit entered in normal mode wipes that cell's memos.
		assertFalse(memoShown(game, 0, 0, 3));
	}

	@Test
	public void tappingTheSelectedCellAgainFillsItOnlyFromASingleMemo() {
		MainGameActivity game = open(0);
		pencil(game, 0, 0, 2);
		tap(game, game.kButtonMemoTag);
		// (0, 2) gets two memos, 3 and 4, while (0, 0) has the single memo 2.
		selectCell(game, 0, 2);
		pad(game, 3);
		pad(game, 4);
		tap(game, game.kButtonMemoTag);

		// (0, 2) is already selected, so this is a second tap, and with two memos it stays empty.
		selectCell(game, 0, 2);
		assertEquals("", digitShown(game, 0, 2));
		selectCell(game, 0, 0);
		// The second tap on (0, 0), which has a single memo, fills in that memo.
		selectCell(game, 0, 0);
		assertEquals("2", digitShown(game, 0, 0));
	}

	@Test
	public void clearEmptiesTheSelectedCellButNotAGiven() {
		MainGameActivity game = open(0);
		selectCell(game, 0, 0);
		pad(game, 2);
		tapImage(game, R.drawable.btn_clear);
		assertEquals("", digitShown(game, 0, 0));
		assertEquals(0, game.grids[0][0]);
		// The cleared cell is saved as '0'.
		assertEquals('0', savedBoard(game, 0).charAt(0));

		selectCell(game, 1, 1);
		tapImage(game, R.drawable.btn_clear);
		assertEquals("4", digitShown(game, 1, 1));
	}

	@Test
	public void clearAllMemosAsksFirst() {
		MainGameActivity game = open(0);
		pencil(game, 0, 0, 2);

		tap(game, game.kButtonClearAllMemoTag);
		// Declining keeps the memos.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(memoShown(game, 0, 0, 2));

		tap(game, game.kButtonClearAllMemoTag);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertFalse(memoShown(game, 0, 0, 2));
		// Index 1 is memo 2 of cell (0, 0).
		assertFalse(game.memoGrids[0][0][1]);
	}

	@Test
	public void hidingMemosDisablesMemoHintAndClearAllUntilShownAgain() {
		MainGameActivity game = open(0);
		pencil(game, 0, 0, 2);

		// Hiding memos also leaves memo mode and disables the memo, hint and clear-all buttons.
		tapImage(game, R.drawable.btn_disable_memo_off);
		assertFalse(memoShown(game, 0, 0, 2));
		assertFalse(game.isMemo);
		for (int tag : new int[]{game.kButtonMemoTag, game.kButtonHintTag, game.kButtonClearAllMemoTag}) {
			assertFalse(view(game, tag).isEnabled());
		}

		// The same button now shows the other image; memo data survived hiding and shows again.
		tapImage(game, R.drawable.btn_disable_memo_on);
		assertTrue(memoShown(game, 0, 0, 2));
		for (int tag : new int[]{game.kButtonMemoTag, game.kButtonHintTag, game.kButtonClearAllMemoTag}) {
			assertTrue(view(game, tag).isEnabled());
		}
	}

	@Test
	public void hintGivesEveryEmptyCellExactlyItsCandidates() {
		// Level id 4 tests hint on a different puzzle from the other tests.
		MainGameActivity game = open(4);
		tap(game, game.kButtonHintTag);
		assertMemosAreCandidates(game);
	}

	@Test
	public void undoAndRedoWalkTheHistoryWithinItsEnds() {
		MainGameActivity game = open(0);
		selectCell(game, 0, 0);
		pad(game, 2);
		selectCell(game, 0, 2);
		pad(game, 3);

		tap(game, game.kButtonUndoTag);
		assertEquals("", digitShown(game, 0, 2));
		assertEquals("2", digitShown(game, 0, 0));
		tap(game, game.kButtonUndoTag);
		// With both moves undone, the third undo changes nothing; likewise the third redo below.
		tap(game, game.kButtonUndoTag);
		assertEquals("", digitShown(game, 0, 0));
		tap(game, game.kButtonRedoTag);
		tap(game, game.kButtonRedoTag);
		tap(game, game.kButtonRedoTag);
		assertEquals("2", digitShown(game, 0, 0));
		assertEquals("3", digitShown(game, 0, 2));

		// A new move drops what could have been redone.
		tap(game, game.kButtonUndoTag);
		selectCell(game, 0, 3);
		// (0, 3) receives 4 while a redo of 3 at (0, 2) is pending.
		pad(game, 4);
		tap(game, game.kButtonRedoTag);
		assertEquals("", digitShown(game, 0, 2));

		for (int i = 0; i < 60; i++) {
			// Sixty more entries at (0, 3), cycling 1..9; the history keeps 50 entries with the
			// index on the last, 49.
			pad(game, 1 + i % 9);
		}
		assertEquals(50, game.undoArray.size());
		assertEquals(49, game.undoIndex);
	}

	@Test
	public void restartEmptiesTheBoardAfterConfirming() {
		MainGameActivity first = open(0);
		selectCell(first, 0, 0);
		pad(first, 2);
		// The second open of level 0 resumes the 2 saved by the first game.
		MainGameActivity game = open(0);
		pencil(game, 0, 2, 3);

		tapImage(game, R.drawable.btn_restart);
		// Cancelling leaves the board untouched.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("2", digitShown(game, 0, 0));

		tapImage(game, R.drawable.btn_restart);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", digitShown(game, 0, 0));
		assertFalse(memoShown(game, 0, 2, 3));
		// Restart keeps the givens.
		assertEquals("4", digitShown(game, 1, 1));
		// The restart is saved, and undo on the resumed game goes back no further than the empty board.
		assertEquals("", digitShown(open(0), 0, 0));
		pad(game, 3);
		tap(game, game.kButtonUndoTag);
		// If history from before the restart survived, the second undo would bring back the 2 at
		// (0, 0).
		tap(game, game.kButtonUndoTag);
		assertEquals("", digitShown(game, 0, 0));
	}

	@Test
	public void timerTicksEachSecondAndStopsAt9959() {
		MainGameActivity game = open(0);
		tick(game);
		assertEquals("Time: 00:01", timeShown(game));
		// 99 * 60 + 58 s is 99:58; a second tick would pass 99:59, where the display stops.
		game.elapsedTime = 99 * 60 + 58;
		tick(game);
		tick(game);
		assertEquals("Time: 99:59", timeShown(game));
	}

	@Test
	public void leavingAndComingBackRestoresDigitsAndMemosButNotBadData() {
		MainGameActivity game = open(0);
		pencil(game, 0, 2, 3);
		selectCell(game, 0, 0);
		pad(game, 2);
		tapImage(game, R.drawable.btn_back);

		// Reopening level 0 brings back both the digit and the memo.
		MainGameActivity again = open(0);
		assertEquals("2", digitShown(again, 0, 0));
		assertTrue(memoShown(again, 0, 2, 3));

		again.getSharedPreferences("PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit()
				.putString("0KEY_BOARD_NORMAL_NUMBERS_SUFFIX", "2000").commit();
		MainGameActivity fresh = open(0);
		assertEquals("", digitShown(fresh, 0, 0));
		assertFalse(memoShown(fresh, 0, 2, 3));
	}

	@Test
	public void solvingTheLevelMarksItFinishedStopsTheTimerAndShowsTheWinDialog() throws Exception {
		MainGameActivity game = open(0);
		String[] puzzle = puzzle(0);
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x <= y; x++) {
				// Each '.' of the question line is filled with the digit at the same place in the
				// answer line.
				if (puzzle[0].charAt(index(x, y)) == '.') {
					selectCell(game, x, y);
					pad(game, puzzle[1].charAt(index(x, y)) - '0');
				}
			}
		}
		SharedPreferences prefs = game.getSharedPreferences("PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		// The finished flag is stored as 1 under a key prefixed with the level id.
		assertEquals(1, prefs.getInt("0KEY_GAME_FINISHED_SUFFIX", 0));
		tick(game);
		// No tick ran before the win; a tick after it still shows 00:00 because the timer has
		// stopped.
		assertEquals("Time: 00:00", timeShown(game));

		// The win screen is started for a result and receives the bare time text, without "Time:
		// ".
		Intent shown = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(WinDialogActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("00:00", shown.getStringExtra("extra_msg"));
		WinDialogActivity win = Robolectric.buildActivity(WinDialogActivity.class, shown).setup().get();
		ViewGroup winLayout = (ViewGroup) ((ViewGroup) win.findViewById(android.R.id.content)).getChildAt(0);
		Button back = null;
		for (int i = 0; i < winLayout.getChildCount(); i++) {
			// The back button is the last `Button` child of the win layout.
			if (winLayout.getChildAt(i) instanceof Button) {
				back = (Button) winLayout.getChildAt(i);
			}
		}
		assertEquals(win.getString(R.string.back), back.getText().toString());
		back.performClick();
		assertTrue(win.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(win).getResultCode());
		Intent result = shadowOf(win).getResultIntent();
		// A default of true makes sure "next_level" is actually present and false.
		assertFalse(result.getBooleanExtra("next_level", true));

		// Delivering that result back to the game finishes it.
		shadowOf(game).receiveResult(shown, Activity.RESULT_OK, result);
		assertTrue(game.isFinishing());
	}

	@Test
	public void helpOpensTheHelpScreenAndBackLeavesTheGame() {
		// Started through the controller so the test can destroy the activity later; the timer is
		// left running here.
		ActivityController<MainGameActivity> controller = start(0);
		MainGameActivity game = controller.get();
		tapImage(game, R.drawable.btn_question);
		Intent help = shadowOf(game).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The help screen nests content frame, ScrollView, TextView.
		TextView text = (TextView) ((ViewGroup) ((ViewGroup) helpScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(helpScreen.getString(R.string.help_text), text.getText().toString());

		assertFalse(game.isFinishing());
		tapImage(game, R.drawable.btn_back);
		assertTrue(game.isFinishing());
		// The timer ends with the screen.
		controller.destroy();
		// `java.util.Timer.schedule` throws `IllegalStateException` once the timer is cancelled,
		// so this proves destroying the screen cancelled it.
		assertThrows(IllegalStateException.class, () -> game.timer.schedule(game.new timerClickTask(), 1000));
	}

	@Test
	public void buttonsTintWhenPressedAndWhenDisabled() {
		MainGameActivity game = open(0);
		Button hint = (Button) view(game, game.kButtonHintTag);
		LayerDrawable background = (LayerDrawable) hint.getBackground();
		// At rest the image has no filter; pressed multiplies by grey 180, disabled by the lighter
		// grey 220.
		assertNull(background.getDrawable(0).getColorFilter());
		hint.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.argb(255, 180, 180, 180), PorterDuff.Mode.MULTIPLY), background.getDrawable(0).getColorFilter());
		hint.setPressed(false);
		tapImage(game, R.drawable.btn_disable_memo_off);
		assertEquals(new PorterDuffColorFilter(Color.argb(255, 220, 220, 220), PorterDuff.Mode.MULTIPLY), background.getDrawable(0).getColorFilter());
	}
}
