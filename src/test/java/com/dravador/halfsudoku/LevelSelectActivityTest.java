/*
 * Checks the launch screen and the puzzle holder under Robolectric with native graphics, so
 * buttons really draw into bitmaps. `launch` first proves that the manifest's launcher intent
 * resolves to `LevelSelectActivity` and only then builds it. `levelButtons` digs the buttons out
 * of the view tree built in code. The tests cover the count and titles of the buttons, the intent
 * and holder state a click leaves, lookup of puzzle lines by position and group, and the dimming
 * of a touched button.
 */
package com.dravador.halfsudoku;

import static com.dravador.halfsudoku.GameTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelSelectActivityTest {

	static Button[] levelButtons(LevelSelectActivity start) {
		// Walks content frame, then ScrollView, then the vertical LinearLayout, the nesting
		// `LevelSelectActivity` builds; any change to that nesting breaks this path.
		ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		Button[] buttons = new Button[list.getChildCount()];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = (Button) list.getChildAt(i);
		}
		return buttons;
	}

	static int pixelBesideTheText(Button button) {
		// Draws the laid-out button into an off-screen bitmap.
		Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));
		// Samples an eighth of the width in at mid-height, away from the centred label, so the
		// background colour is read rather than the text.
		return bitmap.getPixel(button.getWidth() / 8, button.getHeight() / 2);
	}

	static LevelSelectActivity launch() {
		// `setPackage` limits resolution to this app's own launcher entry.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		assertEquals(LevelSelectActivity.class.getName(), resolved.activityInfo.name);
		return Robolectric.buildActivity(LevelSelectActivity.class, launcher).setup().get();
	}

	@Test
	public void theLauncherListsEveryLevelAndOpensTheChosenOne() throws Exception {
		Button[] buttons = levelButtons(launch());
		// Six buttons means three difficulty groups of two puzzles each.
		assertEquals(6, buttons.length);
		assertEquals("Level 3", buttons[2].getText().toString());

		// The third button must open level id 2, both through the extra and through the holder.
		buttons[2].performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainGameActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, opened.getIntExtra("levelId", -1));
		assertEquals(2, PuzzleHolder.getPuzzleHolder().getChosenLevelId());
		// Built straight from the captured intent instead of by `open`, so the game sees exactly
		// what the click produced; the timer is then cancelled just as `open` does.
		MainGameActivity game = Robolectric.buildActivity(MainGameActivity.class, opened).setup().get();
		game.timer.cancel();
		assertShowsTheGivens(game, 2);
	}

	@Test
	public void puzzleHolderHandsOutTheLinesOfHsTxtByLevelAndDifficulty() throws Exception {
		PuzzleHolder holder = PuzzleHolder.getPuzzleHolder();
		holder.importPuzzleData(RuntimeEnvironment.getApplication());
		assertTrue(holder.isHasImportedPuzzle());
		assertEquals(String.join(",", puzzle(0)), holder.getPuzzle(0, 0, "hs"));
		// `getPuzzle` takes the position within the group first, then the group: level 5 is puzzle
		// 1 of group 2.
		assertEquals(String.join(",", puzzle(5)), holder.getPuzzle(5 % 2, 5 / 2, "hs"));
		assertEquals(1, holder.totalPuzzleNumber());
	}

	@Test
	public void aLevelButtonDimsWhileTouched() {
		Button level = levelButtons(launch())[0];
		long now = SystemClock.uptimeMillis();
		// A down event inside the button at (1, 1) puts it into the pressed state until the
		// matching up event.
		level.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		int dimmed = pixelBesideTheText(level);
		level.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		int normal = pixelBesideTheText(level);
		// Dimmed means lower red and blue at the sampled pixel than after release.
		assertTrue(Color.red(dimmed) < Color.red(normal) && Color.blue(dimmed) < Color.blue(normal));
	}
}
