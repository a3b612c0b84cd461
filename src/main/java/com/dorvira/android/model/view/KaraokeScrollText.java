/*
 * Shows three stacked lyric lines and scrolls them up by one line each time a new sentence
 * arrives, with the middle line highlighted. Every line exists twice: a transition copy that holds
 * the old positions and is animated upward, and a static copy that already holds the new
 * positions. next shifts the texts and starts the animations, and each animation's end listener
 * hides its transition layout and shows the matching static one. init must run first, because it
 * looks up every view from the activity and loads the animations that next starts.
 */
package com.dorvira.android.model.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.model.DorviRaLog;

import org.jetbrains.annotations.NotNull;

public class KaraokeScrollText extends RelativeLayout
{
	public static final int kScrollAnimDuration = 300;

	private LinearLayout mTransitionLayout1;
	private LinearLayout mTransitionLayout2;
	private LinearLayout mTransitionLayout3;
	private LinearLayout mTextLayout1;
	private LinearLayout mTextLayout2;
	private LinearLayout mTextLayout3;
	private TextView mText1;
	private TextView mText2;
	private TextView mText3;
	private TextView mTransitionText1;
	private TextView mTransitionText2;
	private TextView mTransitionText3;

	/**
	 * Lock held while next shifts the texts and replaces mNextSentence, so two calls cannot
	 * interleave their shifts.
	 */
	private final Object mSyncObject = new Object();

	/**
	 * Sentence from the previous call to next; it moves into the bottom transition line only on
	 * the following call.
	 */
	private String mNextSentence = "";

	/**
	 * mAnim1, mAnim2 and mAnim3 move the transition layouts and carry the end listeners; mAnim22
	 * and mAnim32 run on the inner texts of lines two and three and have no listener.
	 */
	private Animation mAnim1;
	private Animation mAnim2;
	private Animation mAnim22;
	private Animation mAnim3;
	private Animation mAnim32;

	private final Context context;

	public KaraokeScrollText (Context context)
	{
		super (context);
		this.context = context;
	}

	public KaraokeScrollText (@NotNull Context context, AttributeSet attrs)
	{
		super (context, attrs);
		this.context = context;
	}

	public void init (Activity activity)
	{
		// Views are looked up in the activity, not inside this layout, so the activity's content
		// must already hold these ids or the fields stay null.
		mTransitionText1 = (TextView) activity.findViewById (R.id.text1_transition);
		mTransitionText2 = (TextView) activity.findViewById (R.id.text2_transition);
		mTransitionText3 = (TextView) activity.findViewById (R.id.text3_transition);

		mTransitionLayout1 = (LinearLayout) activity.findViewById (R.id.text1_transition_layout);
		mTransitionLayout2 = (LinearLayout) activity.findViewById (R.id.text2_transition_layout);
		mTransitionLayout3 = (LinearLayout) activity.findViewById (R.id.text3_transition_layout);

		Animation scaleDown = AnimationUtils.loadAnimation (context, R.anim.scale_text_down);
		// Fill-after keeps lines one and three at the scaled size once the animation ends, while
		// the middle line stays unscaled.
		scaleDown.setFillAfter (true);

		mText1 = (TextView) activity.findViewById (R.id.text1);
		mText2 = (TextView) activity.findViewById (R.id.text2);
		mText3 = (TextView) activity.findViewById (R.id.text3);

		mTextLayout1 = (LinearLayout) activity.findViewById (R.id.text1_layout);
		mTextLayout2 = (LinearLayout) activity.findViewById (R.id.text2_layout);
		mTextLayout3 = (LinearLayout) activity.findViewById (R.id.text3_layout);

		// Prepare animation for scale text
		mText1.startAnimation (scaleDown);
		mText3.startAnimation (scaleDown);

		// Start with empty text
		mText1.setText ("");
		mText2.setText ("");
		mText3.setText ("");

		mTransitionText1.setText ("");
		mTransitionText2.setText ("");
		mTransitionText3.setText ("");
		mNextSentence = "";

		mAnim1 = AnimationUtils.loadAnimation (context, R.anim.scrollup1);
		mAnim1.setAnimationListener (mShowLyric1);

		mAnim2 = AnimationUtils.loadAnimation (context, R.anim.scrollup3);
		mAnim2.setAnimationListener (mShowLyric2);

		mAnim22 = AnimationUtils.loadAnimation (context, R.anim.scrollup3_2);

		mAnim3 = AnimationUtils.loadAnimation (context, R.anim.scrollup4);
		mAnim3.setAnimationListener (mShowLyric3);

		mAnim32 = AnimationUtils.loadAnimation (context, R.anim.scrollup4_2);
	}

	public void next (String nextSentence)
	{
		// Hide labels
		mTextLayout1.setVisibility (View.GONE);
		mTextLayout2.setVisibility (View.GONE);
		mTextLayout3.setVisibility (View.GONE);

		synchronized (mSyncObject)
		{
			// FYI Text1 contains the oldest
			mTransitionText1.setText (mTransitionText2.getText ());
			mTransitionText2.setText (mTransitionText3.getText ());
			// Each transition line takes the text of the line below it, and the bottom line takes
			// the sentence held back from the previous call. Example: after next("A") and
			// next("B"), a call to next("C") leaves the transition lines as "", "A", "B".
			mTransitionText3.setText (mNextSentence);

			DorviRaLog.log (100, 8, "DorviRa SDK", "Set transition : " + mNextSentence);

			// Wait for next turn to set the lyrics
			mNextSentence = nextSentence;

			// The middle static line is the highlighted one; its colour and glow are applied again
			// on every call.
			mText2.setTextColor (Color.parseColor ("#FFBB00"));
			mText2.setShadowLayer (10f, 0, 0, Color.WHITE);

			// The static lines already hold the positions after the scroll: one line above the
			// transition lines, with the new sentence at the bottom. In the example they become
			// "A", "B", "C".
			mText1.setText (mTransitionText2.getText ());
			mText2.setText (mTransitionText3.getText ());
			mText3.setText (mNextSentence);

			DorviRaLog.log (100, 8, "DorviRa SDK", "Set lyric : " + mNextSentence);
		}

		// The transition layouts become visible here, and the listeners hide them again when their
		// scroll ends, which is also when the static layouts hidden above return.
		mTransitionLayout1.setVisibility (View.VISIBLE);
		mTransitionLayout1.startAnimation (mAnim1);
		mTransitionLayout2.setVisibility (View.VISIBLE);
		mTransitionText2.startAnimation (mAnim22);
		mTransitionLayout2.startAnimation (mAnim2);
		mTransitionLayout3.setVisibility (View.VISIBLE);
		mTransitionText3.startAnimation (mAnim32);
		mTransitionLayout3.startAnimation (mAnim3);
	}

	/**
	 * When line one's scroll ends, this listener replaces the transition layout with the static
	 * layout that holds the new text; the next two listeners do the same for lines two and three.
	 */
	private final Animation.AnimationListener mShowLyric1 = new Animation.AnimationListener ()
	{

		public void onAnimationEnd (Animation animation)
		{
			DorviRaLog.log (296, 8, "DorviRa SDK", "Show lyric 1");
			mTransitionLayout1.setVisibility (View.GONE);
			mTextLayout1.setVisibility (View.VISIBLE);
		}

		public void onAnimationRepeat (Animation animation)
		{
		}

		public void onAnimationStart (Animation animation)
		{
		}
	};

	private final Animation.AnimationListener mShowLyric2 = new Animation.AnimationListener ()
	{

		public void onAnimationEnd (Animation animation)
		{
			DorviRaLog.log (296, 8, "DorviRa SDK", "Show lyric 2");
			mTransitionLayout2.setVisibility (View.GONE);
			mTextLayout2.setVisibility (View.VISIBLE);
		}

		public void onAnimationRepeat (Animation animation)
		{
		}

		public void onAnimationStart (Animation animation)
		{
		}
	};

	private final Animation.AnimationListener mShowLyric3 = new Animation.AnimationListener ()
	{

		public void onAnimationEnd (Animation animation)
		{
			DorviRaLog.log (296, 8, "DorviRa SDK", "Show lyric 3");
			mTransitionLayout3.setVisibility (View.GONE);
			mTextLayout3.setVisibility (View.VISIBLE);
		}

		public void onAnimationRepeat (Animation animation)
		{
		}

		public void onAnimationStart (Animation animation)
		{
		}
	};
}
