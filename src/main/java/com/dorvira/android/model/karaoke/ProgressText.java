/*
 * Formats millisecond durations and positions as zero-padded clock text for display. The duration
 * is set first and decides the layout. If it reaches an hour, both texts use hh:mm:ss, otherwise
 * mm:ss, and later progress values keep that layout.
 */
package com.dorvira.android.model.karaoke;

public class ProgressText {


    public static final String kZeroProgress = "00:00";

    private final int kHour = 3600000;
    private final int kMinute = 60000;
    private final int kSecond = 1000;

    private String mProgressText = kZeroProgress;
    private String mDurationText = kZeroProgress;
    private boolean mHasHours = false;

    public ProgressText(final int duration) {
        setDurationText(duration);
    }

    public ProgressText(final int duration, final int position) {
        setDurationText(duration);
        setProgressText(position);
    }

    public String progressText() {return mProgressText;}
    public String durationText() {return mDurationText;}

    void setDurationText(int duration) {
        // Integer division splits the time: 3723000 ms gives hour 1, minute 123000 / 60000 = 2 and
        // second 3000 / 1000 = 3, shown as 01:02:03, while 125000 ms gives 02:05 with no hour
        // field.
        int durationHour = duration / kHour;
        int durationMinute = (duration % kHour) / kMinute;
        int durationSec = (duration % kMinute) / kSecond;
        if (durationHour > 0) {
            mHasHours = true;
            mDurationText = String.format("%02d:%02d:%02d",durationHour, durationMinute, durationSec);
        } else {
            mDurationText = String.format("%02d:%02d", durationMinute, durationSec);
        }
    }

    public void setProgressText(final int progress) {
        int currentHour = progress / kHour;
        int currentMinute = (progress % kHour) / kMinute;
        int currentSec = (progress % kMinute) / kSecond;


        // The layout follows the duration, not this value, so with an mm:ss duration any hours in
        // the position are not shown: 3700000 ms appears as 01:40.
        if (mHasHours) {
            mProgressText = String.format("%02d:%02d:%02d",currentHour, currentMinute, currentSec);
        } else {
            mProgressText = String.format("%02d:%02d", currentMinute, currentSec);
        }
    }

}
