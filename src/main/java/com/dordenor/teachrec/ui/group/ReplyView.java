/*
 * A vertical LinearLayout that builds its reply rows in code, with a divider before each row.
 * setReplies clears the layout and rebuilds it from a list. genReplyItem makes each row as a
 * RelativeLayout holding an avatar, the sender name, the post time and the content. Tapping a row
 * calls the OnReplyListener with the sender's id and name, so setOnReplyListener must be called
 * before any row can be clicked. When a reply has a target user, the content starts with a
 * clickable "@name"; tapping it fetches that user and toasts their email.
 */
package com.dordenor.teachrec.ui.group;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.http.entity.req.ReqGetUserEntity;
import com.dordenor.teachrec.net.http.entity.res.ReplyEntity;
import com.dordenor.teachrec.net.http.entity.res.ResGetUserEntity;
import com.dordenor.teachrec.net.http.request.GetUserRequest;
import com.bumptech.glide.Glide;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ReplyView extends LinearLayout {

    private final String TAG = getClass().getName();

    private Context mContext;
    /**
     * Pixel sizes read once in init from dimension resources, then reused for the padding and
     * margins of every row.
     */
    private int dp16, dp12, dp8, dp3;
    private int headImgSize;
    /**
     * Null until setOnReplyListener is called. The row click handler calls it without checking for
     * null.
     */
    private OnReplyListener mOnReplyListener;

    public ReplyView(Context context) {
        super(context);
        init(context);
    }

    public ReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReplyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors route here, so a view made in code or inflated from XML gets the same
     * vertical orientation and sizes.
     */
    private void init(Context context) {
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);

        dp16 = getResources().getDimensionPixelSize(R.dimen.activity_margin);
        dp12 = getResources().getDimensionPixelSize(R.dimen.view_margin_12);
        dp8 = getResources().getDimensionPixelSize(R.dimen.view_margin);
        dp3 = getResources().getDimensionPixelSize(R.dimen.dimen_3dp);

        headImgSize = getResources().getDimensionPixelSize(R.dimen.head_img_small);
    }

    /**
     * Removes every child first, so calling this again replaces the rows instead of adding to
     * them. Each reply adds a divider and then its row. For three replies, the order is: a
     * full-width divider, row, an inset divider, row, an inset divider, row. An empty list leaves
     * the view empty.
     */
    public void setReplies(List<ReplyEntity> list) {
        removeAllViews();

        LinearLayout.LayoutParams layoutParams;

        for (int i = 0; i < list.size(); i++) {
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_height));
            // Only the first divider spans the full width. Every later one is inset by dp16 on the
            // left and right.
            layoutParams.setMargins(i == 0 ? 0 : dp16, 0, i == 0 ? 0 : dp16, 0);
            View divider = new View(mContext);
            divider.setBackgroundColor(getResources().getColor(R.color.primary_divider_dark));
            addView(divider, layoutParams);

            final ReplyEntity replyEntity = list.get(i);

            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(genReplyItem(replyEntity), layoutParams);
        }
    }

    private View genReplyItem(final ReplyEntity replyEntity) {
        // use RelativeLayout as the parent
        RelativeLayout item = new RelativeLayout(mContext);
        item.setPadding(dp16, dp12, dp16, dp12);
        // The selectable background together with setClickable gives the row visible press
        // feedback when it is tapped.
        item.setBackground(Utils.getSelectedItemDrawable(mContext));
        item.setClickable(true);

        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the tapped row view and the reply's sender to the listener, so the
                // listener can start a reply addressed to that user.
                mOnReplyListener.onReplyToUser(view, replyEntity.getFromUserId(), replyEntity.getFromUserName());
            }
        });

        // the first child's ID, and the second's rule relative to the first

        ImageView userImg = new ImageView(mContext);
        userImg.setId(R.id.user_img);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(headImgSize, headImgSize);
        layoutParams.setMargins(0, 0, dp12, 0);
        item.addView(userImg, layoutParams);

        // Loads the sender's avatar into a circular crop, showing the default user image until it
        // arrives.
        Glide.with(mContext)
                .load(replyEntity.getFromUserImg())
                .centerCrop()
                .placeholder(R.drawable.ic_default_user)
                .bitmapTransform(new CropCircleTransformation(mContext))
                .into(userImg);

        TextView userName = new TextView(mContext);
        userName.setSingleLine();
        userName.setId(R.id.user_name);
        userName.setText(replyEntity.getFromUserName());
        userName.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
        userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // must set the "align" rules
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, userImg.getId());
        item.addView(userName, layoutParams);

        TextView postTime = new TextView(mContext);
        postTime.setId(R.id.post_time);
        postTime.setSingleLine();
        // Shows the reply's age, as formatted by Utils.dayToNow from its create time.
        postTime.setText(Utils.dayToNow(replyEntity.getCreateTime()));
        postTime.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color_second));
        postTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, userName.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, userName.getId());
        layoutParams.setMargins(dp8, 0, 0, 0);
        item.addView(postTime, layoutParams);

        TextView content = new TextView(mContext);
        content.setId(R.id.content);
        content.setLineSpacing(0, 1.2f);
        content.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text_color));
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // With no target user name, the content is shown as plain text. Otherwise it becomes "@" +
        // name + " " + content, with the first part made clickable.
        if (replyEntity.getToUserName() == null) {
            content.setText(replyEntity.getContent());
        } else {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("@").append(replyEntity.getToUserName()).append(" ").append(replyEntity.getContent());
            // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
            content.setMovementMethod(LinkMovementMethod.getInstance());

            SpannableString spannableString = new SpannableString(sBuilder);
            // The span runs from 0 to name length + 1, which covers the "@" and the name but not
            // the space. For example, with the name "Ann" and the text "@Ann hi", the range 0 to 4
            // covers "@Ann".
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Looks the target user up by getToUserId. A non-null response shows their
                    // email in a long toast, and a null response does nothing.
                    ReqGetUserEntity reqGetUserEntity = new ReqGetUserEntity();
                    reqGetUserEntity.setUserId(replyEntity.getToUserId());
                    GetUserRequest getUserRequest = new GetUserRequest(new GetUserRequest.GetUserCallback() {
                        @Override
                        public void onGetUserResponse(@Nullable ResGetUserEntity res) {
                            if (res != null) {
                                Toast.makeText(getContext(), res.getEmail(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, TAG);
                    getUserRequest.httpPost(reqGetUserEntity);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.primary_color_accent));
                    ds.setUnderlineText(false);
                }
            }, 0, replyEntity.getToUserName().length() + 1, 0);
            content.setText(spannableString, TextView.BufferType.SPANNABLE);
        }

        // Places the content to the right of the avatar and below the name, with a dp3 gap above
        // it.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, dp3, 0, 0);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, userImg.getId());
        layoutParams.addRule(RelativeLayout.BELOW, userName.getId());
        item.addView(content, layoutParams);

        return item;
    }

    public void setOnReplyListener(OnReplyListener onReplyListener) {
        mOnReplyListener = onReplyListener;
    }

    /**
     * Package-private, so only classes in this package can implement it and receive reply taps.
     */
    interface OnReplyListener {
        void onReplyToUser(View itemView, long userId, String userName);
    }
}
