/*
 * A small stand-in for the Wearable Support Library's WatchViewStub
 * (com.google.android.support:wearable), written for this project because the registry here does
 * not serve that library. It plays a rectangular watch: it inflates the layout named by its
 * app:rectLayout attribute (declared in stubs/res/values/attrs.xml) into itself and then tells its
 * OnLayoutInflatedListener.
 */
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dordenor.teachrec.R;

public class WatchViewStub extends FrameLayout {

    private OnLayoutInflatedListener mListener;
    private boolean mInflated;

    public WatchViewStub(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{R.attr.rectLayout}, defStyle, 0);
        int layout = a.getResourceId(0, 0);
        a.recycle();
        if (layout != 0) {
            LayoutInflater.from(context).inflate(layout, this, true);
            mInflated = true;
        }
    }

    /**
     * The layout is inflated when the stub is made, so a listener set afterwards is called at once.
     */
    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }
}
