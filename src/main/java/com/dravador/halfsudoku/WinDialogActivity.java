/*
 * Shows a level-complete dialog built entirely in code. It reads the solve time text and two flags
 * from the launching intent. It lays out a background, texts and buttons in a RelativeLayout, with
 * positions and sizes computed as fractions of the display. Each button finishes with RESULT_OK
 * and a boolean "next_level" extra that tells the caller whether to advance. The optional record
 * label and next button appear only when their flags are true.
 */
package com.dravador.halfsudoku;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WinDialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView; Android rejects window features requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		// A missing "extra_msg" leaves the time text null. The two flags default to false, which
		// hides the record label and the next button.
		String timeStr = intent.getStringExtra("extra_msg");
		boolean isNewRecord = intent.getBooleanExtra("new_record", false);
		boolean hasNextLevel = intent.getBooleanExtra("has_next_level", false);
		
		
		RelativeLayout mainLayout = new RelativeLayout(this);
	
		// createFromAsset throws a RuntimeException if the font file is absent from assets.
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Arial Rounded Bold.ttf");
		

		Display display = getWindowManager().getDefaultDisplay();

		// Integer maths truncates; on a 1080x1920 display the dialog is 972x640.
		int dialogWidth = display.getWidth()*9/10;
		int dialogHeight = display.getHeight()/3;
		
		// Used only at the end to size the content root passed to setContentView.
		RelativeLayout.LayoutParams rlp =  new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
		
		/*set background image*/
		ImageView background = new ImageView(this);
		background.setImageResource(R.drawable.background);
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		background.setLayoutParams(params);
		mainLayout.addView(background);
		
		TextView tvCongrats = new TextView(this);
		tvCongrats.setText(this.getString(R.string.congratulations));
		
		RelativeLayout.LayoutParams params1 =
			    new RelativeLayout.LayoutParams(
			    		RelativeLayout.LayoutParams.WRAP_CONTENT,
			    		RelativeLayout.LayoutParams.WRAP_CONTENT);	
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// A 10% top margin; with a height of 640 this is 64px.
		params1.topMargin = dialogHeight*10/100;
		tvCongrats.setLayoutParams(params1);
		tvCongrats.setTypeface(myTypeface);
		tvCongrats.setTextColor(Color.rgb(0xff, 0x45, 0x00));
		tvCongrats.setShadowLayer(0.01f, 2f, 2f, Color.LTGRAY);
		tvCongrats.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_win_title));
		
		
		mainLayout.addView(tvCongrats);
		
		TextView tvYouSolved = new TextView(this);
		tvYouSolved.setText(this.getString(R.string.solved_in));
		
		RelativeLayout.LayoutParams params2 =
			    new RelativeLayout.LayoutParams(
			    		RelativeLayout.LayoutParams.WRAP_CONTENT,
			    		RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Label and time share the 40% row; the label starts at 10% width and the time at 70%
		// (972*7/10 = 680).
		params2.leftMargin = dialogWidth/10;
		params2.topMargin = dialogHeight*40/100;
		tvYouSolved.setLayoutParams(params2);
		
		tvYouSolved.setTextColor(Color.BLACK);
		tvYouSolved.setGravity(Gravity.END);
		tvYouSolved.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_option_item_large));
		
		mainLayout.addView(tvYouSolved);
		
		
		TextView tvTime = new TextView(this);
		tvTime.setText(timeStr);
		
		RelativeLayout.LayoutParams params3 =
			    new RelativeLayout.LayoutParams(
			    		RelativeLayout.LayoutParams.WRAP_CONTENT,
			    		RelativeLayout.LayoutParams.WRAP_CONTENT);
		 
		params3.leftMargin = dialogWidth*7/10;
		params3.topMargin = dialogHeight*40/100;
		tvTime.setLayoutParams(params3);
		tvTime.setTextColor(Color.BLACK);
		tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_option_item_large));
		
		mainLayout.addView(tvTime);
		
		if(isNewRecord){
			TextView tvRecord = new TextView(this);
			tvRecord.setText(getString(R.string.new_record));
		
			RelativeLayout.LayoutParams params4 =
				    new RelativeLayout.LayoutParams(
				    		RelativeLayout.LayoutParams.WRAP_CONTENT,
				    		RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Placed above the time row: 972*13/20 = 631 left, 640*25/100 = 160 top.
			params4.leftMargin = dialogWidth*13/20;
			params4.topMargin = dialogHeight*25/100;
			tvRecord.setLayoutParams(params4);
			tvRecord.setTextColor(Color.rgb(0xee, 0x1a, 0x1a));
			// A null family means the default typeface in bold, not the asset font.
			tvRecord.setTypeface(null, Typeface.BOLD);
			tvRecord.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_diff));
			
			mainLayout.addView(tvRecord);
		}
		
		/*button click listener*/
		View.OnClickListener btnOkOnClick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// false tells the caller not to advance to another level.
				returnIntent.putExtra("next_level",false);
				setResult(Activity.RESULT_OK,returnIntent);
				finish();
			}
			
		};
		
		/*ok button*/
		Button btnOk = new Button(this);
		// Buttons are a quarter of the width by a fifth of the height (243x128 in the example), on
		// a row at 65% height (416).
		RelativeLayout.LayoutParams params4 =
			    new RelativeLayout.LayoutParams(
			    		dialogWidth/4,
			    		dialogHeight/5);
	
		params4.topMargin = dialogHeight*65/100;
		// Left edge at 15% (145), so this button spans 145 to 388 and does not overlap the next
		// button at 583.
		params4.leftMargin = dialogWidth*15/100;
		btnOk.setLayoutParams(params4);
		// The dismiss button carries the "back" string even though its variable says OK.
		btnOk.setText(this.getString(R.string.back));
		btnOk.setOnClickListener(btnOkOnClick);
		btnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_diff));
		mainLayout.addView(btnOk);
		
		if(hasNextLevel){
			/*next level click listener*/
			View.OnClickListener btnNextOnClick = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent returnIntent = new Intent();
					// true asks the caller to load the following level.
					returnIntent.putExtra("next_level",true);
					setResult(Activity.RESULT_OK,returnIntent);
					finish();
				}
				
			};
			
			/*next level button*/
			Button btnNextLevel = new Button(this);
			RelativeLayout.LayoutParams params5 =
				    new RelativeLayout.LayoutParams(
				    		dialogWidth/4,
				    		dialogHeight/5);
			params5.topMargin = dialogHeight*65/100;
			// Left edge at 60% (583), leaving a gap after the back button.
			params5.leftMargin = dialogWidth*60/100;
			btnNextLevel.setLayoutParams(params5);
			btnNextLevel.setText(this.getString(R.string.next));
			btnNextLevel.setOnClickListener(btnNextOnClick);
			btnNextLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.font_diff));

			mainLayout.addView(btnNextLevel);
		}
		
		// The content root gets the 90%-width, third-height size computed above.
		setContentView(mainLayout, rlp);
	}
}
