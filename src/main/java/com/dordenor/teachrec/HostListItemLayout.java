/*
 * A list row layout that fades its name and ip text when the WearableListView reports the row is
 * away from the centre, and restores full opacity once it is centred. Child views are looked up a
 * single time after inflation, and the faded alpha comes from an integer resource read as a
 * percentage.
 */
package com.dordenor.teachrec;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HostListItemLayout extends RelativeLayout implements WearableListView.OnCenterProximityListener {

    private ImageView mCircle;
    private TextView mName, mIp;

    /**
     * The integer resource is a percentage: a value of 40 gives an alpha of 0.4.
     */
    private final float mFadedTextAlpha = getResources().getInteger(
            R.integer.action_text_faded_alpha) / 100f;
    private final int mFadedCircleColor = getResources().getColor(R.color.grey);
    private final int mChosenCircleColor = getResources().getColor(R.color.blue);

    public HostListItemLayout(Context context) {
        this(context, null);
    }

    public HostListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HostListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are looked up here, after inflation, so the centre callbacks depend on
        // inflation having finished first.
        mCircle = ((ImageView) findViewById(R.id.icon));
        mName = (TextView) findViewById(R.id.name);
        mIp = (TextView) findViewById(R.id.ip);
    }


    @Override
    public void onCenterPosition(boolean animate) {
        mName.setAlpha(1f);
        mIp.setAlpha(1f);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        mName.setAlpha(mFadedTextAlpha);
        mIp.setAlpha(mFadedTextAlpha);

    }
}
