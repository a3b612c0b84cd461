/*
 * Hands the wrapped entity's writeTo a stream that forwards every byte to the real output. The
 * stream reports a running byte count and the entity's length to the upload handler.
 */
package com.dorvira.android.model.data;

import com.dorvira.android.model.notification.UploadNotificationHandler;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a request entity and tells the handler, when there is one, how many of its bytes are written.
 */
public class ProgressiveEntity extends HttpEntityWrapper
{
	private final UploadNotificationHandler mHandler;

	public ProgressiveEntity(HttpEntity entity, UploadNotificationHandler handler)
	{
		super(entity);
		mHandler = handler;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException
	{
		// Read once per write. An unknown length of -1 makes the handler show 0 percent
		// throughout.
		final long total = getContentLength();
		super.writeTo(new FilterOutputStream(out)
		{
			// Starts at zero on each writeTo call, so a repeated write counts again from the
			// beginning.
			private long mSent = 0;

			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException
			{
				// Writes go straight to out rather than through super, which avoids
				// FilterOutputStream's one-byte-at-a-time default for arrays.
				out.write(bytes, offset, length);
				sent(length);
			}

			@Override
			public void write(int oneByte) throws IOException
			{
				out.write(oneByte);
				sent(1);
			}

			private void sent(int count)
			{
				// Writes of 600 and then 400 bytes for a 1000-byte entity report (600, 1000) and
				// then (1000, 1000).
				mSent += count;
				if (mHandler != null)
					mHandler.updateProgress(mSent, total);
			}
		});
	}
}
