package com.dravador.halfsudoku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the game screen as the start does and reads the shipped puzzle file. */
class GameTestSupport {

	/** "question,answer" of a level, read from hs.txt the way the game addresses it. */
	static String[] puzzle(int levelId) throws Exception {
		String file = new String(Files.readAllBytes(Paths.get("src/main/assets/hs.txt")));
		return file.split("\\|")[levelId / 2].split("\n")[levelId % 2].trim().split(",");
	}

	/** Index of cell (x, y) in a question or answer line. */
	static int index(int x, int y) {
		return y * (y + 1) / 2 + x;
	}

	static void assertShowsTheGivens(MainGameActivity game, int levelId) throws Exception {
		String question = puzzle(levelId)[0];
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x <= y; x++) {
				char given = question.charAt(index(x, y));
				assertEquals(given == '.' ? "" : String.valueOf(given), digitShown(game, x, y));
			}
		}
	}

	static ActivityController<MainGameActivity> start(int levelId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainGameActivity.class).putExtra("levelId", levelId);
		return Robolectric.buildActivity(MainGameActivity.class, intent).setup();
	}

	static MainGameActivity open(int levelId) {
		MainGameActivity game = start(levelId).get();
		// Ticks come from a real Timer thread; the tests drive them by hand.
		game.timer.cancel();
		return game;
	}

	static View view(MainGameActivity game, int tag) {
		return game.findViewById(R.id.mainLayout).findViewWithTag(tag);
	}

	static void tap(MainGameActivity game, int tag) {
		view(game, tag).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void selectCell(MainGameActivity game, int x, int y) {
		tap(game, game.kBoardSquareTag + x + y * 9);
	}

	static void pad(MainGameActivity game, int n) {
		tap(game, game.kNumberButtonTag + n - 1);
	}

	static String digitShown(MainGameActivity game, int x, int y) {
		TextView label = (TextView) view(game, game.kBoardNumbersTag + x + y * 9);
		return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
	}

	static boolean memoShown(MainGameActivity game, int x, int y, int n) {
		View label = view(game, (y * 9 + x) * 9 + game.kMemoNumberTag + n - 1);
		return label != null && label.getVisibility() == View.VISIBLE;
	}
}
