package com.dravador.halfsudoku;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Help screen built in code: the rule of the game and what each button does. The back key returns
 * to the game.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The margin is a fraction of the screen width, like every size on the game screen.
		int margin = getWindowManager().getDefaultDisplay().getWidth() / 20;

		TextView tvHelp = new TextView(this);
		tvHelp.setText(getString(R.string.help_text));
		tvHelp.setTextColor(Color.BLACK);
		tvHelp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_option_item_large));
		tvHelp.setPadding(margin, margin, margin, margin);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(tvHelp);
		setContentView(scrollView);
	}
}
