/*
 * Holds one lyric line and its start time in seconds. It starts as an empty sentence at time 0.
 */
package com.dorvira.android.model.karaoke.record;

/**
 * One line of a song's lyrics and the time it starts, in seconds.
 */
class Lyrics
{
	private String mSentence = "";
	private double mStartTime = 0;

	public String getSentence()
	{
		return mSentence;
	}

	public void setSentence(String sentence)
	{
		mSentence = sentence;
	}

	public double getStartTime()
	{
		return mStartTime;
	}

	public void setStartTime(double startTime)
	{
		mStartTime = startTime;
	}
}
