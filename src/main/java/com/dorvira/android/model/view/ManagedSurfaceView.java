/*
 * Wraps a SurfaceView so that one listener is told when its drawing surface is created and
 * destroyed, and callers can ask whether the surface currently exists. Both constructors register
 * the view as a callback on its own holder. The holder's events then update mCreated and pass on
 * to the listener, if one is set.
 */
package com.dorvira.android.model.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvira.android.model.DorviRaLog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManagedSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    public interface Listener
    {
        void onSurfaceCreated(ManagedSurfaceView view);
        void onSurfaceDestroyed(ManagedSurfaceView view);
    }
    private Listener mListener;

    /**
     * True between surfaceCreated and surfaceDestroyed, and false before the first creation.
     */
    private boolean mCreated = false;

    @Nullable
    private final SurfaceHolder mHolder;

    public ManagedSurfaceView(Context context)
    {
        super(context);
        mHolder = getHolder();
        if (mHolder != null)
        {
            mHolder.addCallback(this);
            // The push-buffer type is a legacy setting; newer platform versions set it
            // automatically and ignore this call.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    public ManagedSurfaceView(@NotNull Context context, AttributeSet attr)
    {
        super(context, attr);
        mHolder = getHolder();

        DorviRaLog.log(1, 4, "DorviRa SDK", "ManagedSurfaceView constructor " + this);

        if (mHolder != null)
        {
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    public void setListener(Listener listener)
    {
        // Only one listener is kept: a new call replaces the previous one, and passing null stops
        // the notifications.
        mListener = listener;
    }

    public boolean isCreated()
    {
        return mCreated;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        // The flag is set before the listener runs, so isCreated already returns true inside
        // onSurfaceCreated.
        mCreated = true;
        DorviRaLog.log(1, 4, "DorviRa SDK", "ManagedSurfaceView::surface holder callback " + this);

        if (mListener != null)
        {
            mListener.onSurfaceCreated(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
        DorviRaLog.log(1, 4, "DorviRa SDK", "ManagedSurfaceView::Surface changed " + this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        mCreated = false;
        DorviRaLog.log(1, 4, "DorviRa SDK", "ManagedSurfaceView::surface destroyed " + this);

        if (mListener != null)
        {
            mListener.onSurfaceDestroyed(this);
        }
    }
}
