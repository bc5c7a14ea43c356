/*
 * Shows a digit string as a row of equal-width boxed TextViews, one per character, placed by hand
 * inside this ViewGroup. Each layout pass records the view's size, and the first pass triggers the
 * first build; after that, setNumString triggers rebuilds. A build is posted to the view's message
 * queue, so it runs after the current call returns, and it removes and recreates every child. A
 * null or empty string hides the view.
 */
package com.quarero.carnet.lottery.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarero.carnet.lottery.R;

import java.util.TimerTask;

/**
 * @ClassName NumberView
 * @Description 视频播放页面数字显示view
 */
public class NumberView extends ViewGroup {

    private static final float DEFAULT_SPACE = 3.0f;

    /** 字间距 */
    private float mSpace = DEFAULT_SPACE;

    /* 单个数字view的宽  */
    private int mSingleWidth;

    private int mTotalWidth;

    private int mTotalHeight;

    protected Context mContext;

    /** 数字字符串 */
    private String mText;

    private int mTextSize;

    private int mTextColor;

    private float mTextPaddingTop;

    /**
     * Stays true until the first onLayout. Before then the size is unknown, so setNumString only
     * stores the text and leaves the build to that layout pass.
     */
    private boolean mIsFirst = true;

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberView);
        mSpace = a.getDimension(R.styleable.NumberView_numberSpace, DEFAULT_SPACE);
        // The default of 18 is in raw pixels, matching createSingleNumView, which applies this
        // size with COMPLEX_UNIT_PX.
        mTextSize = a.getDimensionPixelSize(R.styleable.NumberView_numberTextSize, 18);
        mTextColor = a.getColor(R.styleable.NumberView_numberTextColor, Color.BLACK); // 默认黑色
        mText = a.getString(R.styleable.NumberView_numberText);
        mTextPaddingTop = a.getDimension(R.styleable.NumberView_numberTextPaddingTop, 0);
        a.recycle();
        init(context);
    }

    public NumberView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;
        // In the one-argument constructor mText is still null here, so that view starts hidden
        // until setNumString gives it text.
        if (getStringSize(mText) == 0)
        {
            this.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the size is recorded here; the children are positioned in refresh.
        mTotalWidth = r - l;
        mTotalHeight = b - t;
        if (mIsFirst) {
            notifyDataSetChanged();
            mIsFirst = false;
        }
    }

    /**
     * 设置数字字符串
     * @param numString 数字字符串
     */
    public void setNumString(String numString) {
        if (getStringSize(numString) == 0) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            mText = numString;
            if (!mIsFirst) {
                notifyDataSetChanged();
            }
        }
    }

    public void notifyDataSetChanged() {
        // The TimerTask serves only as a Runnable for post and is not scheduled on a Timer here.
        post(new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        });


    }

    private void refresh() {
        removeAllViews();
        int size = getStringSize(mText);
        if (size > 0) {
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.GONE);
        }
        // Each box gets the width left after size-1 gaps, split evenly. For a width of 300, a
        // space of 3 and the text "1234", this gives (300 - 9) / 4 = 72.75, truncated to 72.
        mSingleWidth = (int) ((mTotalWidth - mSpace *(size - 1))/size);
        for (int i = 0; i < size; i++) {
            char num = mText.charAt(i);
            TextView textView = createSingleNumView(String.valueOf(num));
            layoutImageView(textView, i);
        }
    }

    private TextView createSingleNumView(String num)
    {
        TextView textView = new TextView(mContext);

        textView.setWidth(mSingleWidth);
        textView.setHeight(mTotalHeight);

        textView.setBackgroundResource(R.drawable.shape_round_rectangle);
        textView.setText(num);
        textView.setTextColor(mTextColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, (int)mTextPaddingTop,0, 0);
        return textView;
    }

    private void layoutImageView(TextView textView, int position) {
        int width = mSingleWidth;
        int height = mTotalHeight;
        // Box i starts after i boxes and i gaps. With a width of 72 and a space of 3, box 2 starts
        // at (72 + 3) * 2 = 150 and ends at 222.
        int l = (int) ((width + mSpace) * position);
        int t = 0;
        int r = l + width;
        int b = t + height;
        textView.layout(l, t, r, b);
        addView(textView);
    }


    /**
     * Returns 0 for both null and empty text, so callers treat the two the same way.
     */
    private int getStringSize(String text) {
        int size = 0;
        if (text != null && text.length() != 0) {
            size = text.length();
        }
        return size;
    }


}
