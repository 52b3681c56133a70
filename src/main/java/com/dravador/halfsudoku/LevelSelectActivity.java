/*
 * Builds the launch screen in code: it loads the puzzle data into the holder returned by
 * `PuzzleHolder.getPuzzleHolder()` if that has not happened yet, derives the level count from the
 * "hs" entry, and stacks one button per level in a scrolling vertical list. A click stores the
 * level id in the holder and also passes it as the "levelId" extra when opening
 * `MainGameActivity`. Every size is a fraction of the screen.
 */
package com.dravador.halfsudoku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The start, built in code: one button per level of the puzzle data, titled as the game screen
 * titles it. A click opens that level.
 */
public class LevelSelectActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The holder comes from a static getter, so an import done earlier carries over and is not
		// repeated.
		final PuzzleHolder puzzleHolder = PuzzleHolder.getPuzzleHolder();
		if (!puzzleHolder.isHasImportedPuzzle()) {
			puzzleHolder.importPuzzleData(this);
		}
		// Every difficulty group holds two puzzles; level id L is puzzle L % 2 of group L / 2.
		int levelCount = puzzleHolder.puzzleDict.get("hs").split("\\$").length * 2;

		// A button is 60% of the screen wide and a tenth high, with a fortieth as top gap; on a
		// 1080x1920 screen that is 648x192 with a 48-pixel gap.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		for (int levelId = 0; levelId < levelCount; levelId++) {
			// The anonymous listener cannot capture the changing loop variable, so each button
			// keeps its own final copy.
			final int chosenLevelId = levelId;
			Button btnLevel = new Button(this);
			// Titles are 1-based: level id 2 reads "Level 3".
			btnLevel.setText("Level " + (levelId + 1));
			btnLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_help_text));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth * 6 / 10, screenHeight / 10);
			params.topMargin = screenHeight / 40;
			btnLevel.setLayoutParams(params);
			StateDrawable.buttonEffect(btnLevel);
			btnLevel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The id goes both into the shared holder and into the "levelId" extra; the
					// tests check both.
					puzzleHolder.setChosenLevelId(chosenLevelId);
					Intent intent = new Intent(LevelSelectActivity.this, MainGameActivity.class);
					intent.putExtra("levelId", chosenLevelId);
					startActivity(intent);
					// Zero for both animations switches screens with no transition.
					overridePendingTransition(0, 0);
				}
			});
			mainLayout.addView(btnLevel);
		}

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(mainLayout);
		setContentView(scrollView);
	}
}
