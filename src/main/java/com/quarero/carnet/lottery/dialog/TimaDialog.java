/*
 * Builds a dialog from a generic layout with an optional title, a message area and up to three
 * buttons, and back key or outside taps do not close it. The Context-only constructor inflates
 * that layout, looks up its views and routes all three button clicks to onClick. The buildDialog
 * overloads all funnel into build, which shows or hides the top section, title and message, then
 * calls setButtons to choose which buttons appear and whether each gets the single, left, middle
 * or right background. onClick then forwards a tap to the listener stored for that slot, and the
 * setButtonN and styling setters can adjust the dialog afterwards.
 */
package com.quarero.carnet.lottery.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarero.carnet.lottery.R;

public class TimaDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private LinearLayout mLayoutRoot;

    private LinearLayout mLayoutTop;
    private LinearLayout mLayoutTitle;
    private TextView mHtvTitle;
    private View mViewTitleLine;
    private LinearLayout mLayoutContent;
    private TextView mHtvMessage;
    private View mBottomLine;
    private LinearLayout mLayoutBottom;
    private Button mBtnButton1, mBtnButton2, mBtnButton3;


    /**
     * These are the listeners for the three slots, written by setButtons or setButtonN and read by
     * onClick. A slot keeps its last listener until one of those writes it again.
     */
    private DialogInterface.OnClickListener mOnClickListener1;
    private DialogInterface.OnClickListener mOnClickListener2;
    private DialogInterface.OnClickListener mOnClickListener3;

    /**
     * Only this constructor calls initViews and initEvents. Because setCancelable(false) blocks
     * the back key and outside taps, a button listener has to dismiss the dialog through the
     * DialogInterface it receives.
     */
    public TimaDialog(Context context) {
        super(context, R.style.DialogTheme);
        mContext = context;
        setContentView(R.layout.tima_dialog_generic);
        setCancelable(false);
        initViews();
        initEvents();
    }

    /**
     * This constructor attaches the caller's layout but looks up no views and wires no clicks.
     * Every view field stays null, so the title, message, button and content methods here cannot
     * be used with it.
     */
    public TimaDialog(Context context, int layoutId) {
        super(context, R.style.DialogTheme);
        mContext = context;
        setContentView(layoutId);
        setCancelable(false);
    }

    private void initViews() {
        mLayoutRoot = (LinearLayout) findViewById(R.id.dialog_generic_layout_root);
        mLayoutTop = (LinearLayout) findViewById(R.id.dialog_generic_layout_top);
        mLayoutTitle = (LinearLayout) findViewById(R.id.dialog_generic_layout_title);
        mHtvTitle = (TextView) findViewById(R.id.dialog_generic_htv_title);
        mViewTitleLine = findViewById(R.id.dialog_generic_view_titleline);
        mLayoutContent = (LinearLayout) findViewById(R.id.dialog_generic_layout_content);
        mHtvMessage = (TextView) findViewById(R.id.dialog_generic_htv_message);
        mBottomLine = findViewById(R.id.bottom_line);
        mLayoutBottom = (LinearLayout) findViewById(R.id.dialog_generic_layout_bottom);
        mBtnButton1 = (Button) findViewById(R.id.dialog_generic_btn_button1);
        mBtnButton2 = (Button) findViewById(R.id.dialog_generic_btn_button2);
        mBtnButton3 = (Button) findViewById(R.id.dialog_generic_btn_button3);

        // Only the root is null-checked. The title line is used directly below, so the layout must
        // contain it.
        if (mLayoutRoot != null) {
            mLayoutRoot.setVisibility(View.VISIBLE);
        }
        setTitleLineVisibility(View.VISIBLE);
    }

    public void setContentGravity(int gravity) {
        mHtvMessage.setGravity(gravity);
    }

    public void setContentTextSize(float size) {
        mHtvMessage.setTextSize(size);
    }

    private void initEvents() {
        mBtnButton1.setOnClickListener(this);
        mBtnButton2.setOnClickListener(this);
        mBtnButton3.setOnClickListener(this);
    }


    /**
     * 设置对话框内容
     */
    public void setDialogContentView(int resource) {
        // The view is inflated without a parent, so its root layout_ attributes are not applied;
        // the second overload passes params for that. Existing children are removed first so the
        // content area holds only the new view.
        View view = LayoutInflater.from(mContext).inflate(resource, null);
        if (mLayoutContent.getChildCount() > 0) {
            mLayoutContent.removeAllViews();
        }
        mLayoutContent.addView(view);
    }

    /**
     * 设置对话框内容
     */
    public void setDialogContentView(int resource, LinearLayout.LayoutParams params) {
        View view = LayoutInflater.from(mContext).inflate(resource, null);
        if (mLayoutContent.getChildCount() > 0) {
            mLayoutContent.removeAllViews();
        }
        mLayoutContent.addView(view, params);
    }


    public TimaDialog buildDialog(String title, String message) {
        // Passing only a title and message leaves every button argument null, so setButtons counts
        // zero and hides the bottom bar and its line.
        return build(title, message, null, null, null, null, null, null);
    }

    public TimaDialog buildDialog(String title, String message, CharSequence button1,
                                  DialogInterface.OnClickListener onClickListener1) {
        return build(title, message, button1, onClickListener1, null, null, null, null);
    }

    public TimaDialog buildDialog(String title, String message, CharSequence button1,
                                  DialogInterface.OnClickListener onClickListener1,
                                  CharSequence button2,
                                  DialogInterface.OnClickListener onClickListener2) {
        return build(title, message, button1, onClickListener1, button2, onClickListener2, null, null);
    }

    public TimaDialog buildDialog(String title, String message, CharSequence button1,
                                  DialogInterface.OnClickListener onClickListener1,
                                  CharSequence button2,
                                  DialogInterface.OnClickListener onClickListener2,
                                  CharSequence button3,
                                  DialogInterface.OnClickListener onClickListener3) {
        return build(title, message, button1, onClickListener1, button2, onClickListener2, button3, onClickListener3);
    }

    private TimaDialog build(CharSequence titleString, CharSequence message, CharSequence button1,
                             DialogInterface.OnClickListener onClickListener1,
                             CharSequence button2,
                             DialogInterface.OnClickListener onClickListener2,
                             CharSequence button3,
                             DialogInterface.OnClickListener onClickListener3) {
        // When title and message are both null, the top section is hidden and the title and
        // message views keep their earlier text. Otherwise each is shown or hidden on its own: a
        // null title with message "Saved" hides the title row but shows the message.
        if (titleAndMessageIsExist(titleString, message)) {
            setTitle(titleString);
            setMessage(message);
        }
        setButtons(button1, onClickListener1, button2, onClickListener2, button3, onClickListener3);

        return this;
    }

    /**
     * This check also changes the layout: it hides the top section and returns false when both are
     * null, and otherwise shows the section and returns true.
     */
    public boolean titleAndMessageIsExist(CharSequence titleString, CharSequence message) {
        boolean flag = false;
        if (titleString == null && message == null) {
            mLayoutTop.setVisibility(View.GONE);
        } else {
            mLayoutTop.setVisibility(View.VISIBLE);
            flag = true;
        }
        return flag;
    }

    /**
     * This fills the layout's own title view rather than the window title, and a null title hides
     * the title row.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (title != null) {
            mLayoutTitle.setVisibility(View.VISIBLE);
            mHtvTitle.setText(title);
        } else {
            mLayoutTitle.setVisibility(View.GONE);
        }
    }

    public void setMessage(CharSequence message) {
        if (message != null) {
            mLayoutContent.setVisibility(View.VISIBLE);
            mHtvMessage.setText(message);
        } else {
            mLayoutContent.setVisibility(View.GONE);
        }
    }

    /**
     * A slot counts here only when both its label and its listener are non-null, which is stricter
     * than setButtons, where either one is enough. Only the bottom bar's visibility changes, and
     * build does not call this.
     */
    public boolean buttonIsExist(CharSequence button1, DialogInterface.OnClickListener onClickListener1,
                                 CharSequence button2, DialogInterface.OnClickListener onClickListener2,
                                 CharSequence button3, DialogInterface.OnClickListener onClickListener3) {
        boolean flag = false;
        if ((button1 == null || onClickListener1 == null)
                && (button2 == null || onClickListener2 == null)
                && (button3 == null || onClickListener3 == null)) {
            mLayoutBottom.setVisibility(View.GONE);
        } else {
            mLayoutBottom.setVisibility(View.VISIBLE);
            flag = true;
        }
        return flag;
    }

    public void setButton1(CharSequence button, DialogInterface.OnClickListener onClickListener) {
        // Both label and listener are required; otherwise only this button is hidden. Neither its
        // background nor the bottom line is changed, so the look chosen by setButtons stays.
        if (button == null || onClickListener == null) {
            mBtnButton1.setVisibility(View.GONE);
        } else {
            mLayoutBottom.setVisibility(View.VISIBLE);
            mBtnButton1.setVisibility(View.VISIBLE);
            mBtnButton1.setText(button);
            mOnClickListener1 = onClickListener;
        }
    }

    public void setButton2(CharSequence button, DialogInterface.OnClickListener onClickListener) {
        if (button == null || onClickListener == null) {
            mBtnButton2.setVisibility(View.GONE);
        } else {
            mLayoutBottom.setVisibility(View.VISIBLE);
            mBtnButton2.setVisibility(View.VISIBLE);
            mBtnButton2.setText(button);
            mOnClickListener2 = onClickListener;
        }
    }

    public void setButton3(CharSequence button, DialogInterface.OnClickListener onClickListener) {
        if (button == null || onClickListener == null) {
            mBtnButton3.setVisibility(View.GONE);
        } else {
            mLayoutBottom.setVisibility(View.VISIBLE);
            mBtnButton3.setVisibility(View.VISIBLE);
            mBtnButton3.setText(button);
            mOnClickListener3 = onClickListener;
        }
    }

    public void setButton1Background(int resId) {
        mBtnButton1.setBackgroundResource(resId);
    }

    public void setButton2Background(int resId) {
        mBtnButton2.setBackgroundResource(resId);
    }

    public void setButton3Background(int resId) {
        mBtnButton3.setBackgroundResource(resId);
    }

    public void setTitleLineVisibility(int visibility) {
        mViewTitleLine.setVisibility(visibility);
    }

    /**
     * This stops taps from reaching onClick without hiding the button or dropping its listener.
     */
    public void setButton1Clickable(boolean isClickabled) {
        mBtnButton1.setClickable(isClickabled);
    }

    public void setButton2Clickable(boolean isClickabled) {
        mBtnButton2.setClickable(isClickabled);
    }

    public void setButton3Clickable(boolean isClickabled) {
        mBtnButton3.setClickable(isClickabled);
    }

    public void setButton1Text(CharSequence charSequence) {
        mBtnButton1.setText(charSequence);
    }

    public void setButton2Text(CharSequence charSequence) {
        mBtnButton2.setText(charSequence);
    }
    public void setButton3Text(CharSequence charSequence) {
        mBtnButton3.setText(charSequence);
    }

    public void setButton1BackgroundResource(int resId) {
        mBtnButton1.setBackgroundResource(resId);
    }

    /**
     * The tapped view's id picks the slot, whose listener gets this dialog and a which value of 0,
     * 1 or 2. Nothing is dismissed here, and a slot with no stored listener ignores the tap.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dialog_generic_btn_button1) {
            if (mOnClickListener1 != null) {
                mOnClickListener1.onClick(this, 0);
            }
        } else if (id == R.id.dialog_generic_btn_button2) {
            if (mOnClickListener2 != null) {
                mOnClickListener2.onClick(this, 1);
            }
        } else if (id == R.id.dialog_generic_btn_button3) {
            if (mOnClickListener3 != null) {
                mOnClickListener3.onClick(this, 2);
            }
        }
    }

    // 按按钮个数决定显示哪些按钮及其背景
    private void setButtons(CharSequence button1, DialogInterface.OnClickListener onClickListener1,
                            CharSequence button2, DialogInterface.OnClickListener onClickListener2,
                            CharSequence button3, DialogInterface.OnClickListener onClickListener3) {

        // A slot counts when either its label or its listener is non-null. A label with a null
        // listener therefore still shows a button, but onClick skips its null listener, so tapping
        // it does nothing.
        int btnNumber = 0;
        if (button1 != null || onClickListener1 != null) {
            btnNumber++;
        }
        if (button2 != null || onClickListener2 != null) {
            btnNumber++;
        }
        if (button3 != null || onClickListener3 != null) {
            btnNumber++;
        }

        // The bottom line follows the bar. With zero buttons, each button keeps its previous
        // visibility but sits inside the hidden bar.
        if (btnNumber > 0) {
            mLayoutBottom.setVisibility(View.VISIBLE);
            mBottomLine.setVisibility(View.VISIBLE);
        } else {
            mLayoutBottom.setVisibility(View.GONE);
            mBottomLine.setVisibility(View.GONE);
        }

        if (btnNumber == 1) {
            // All three buttons are hidden first so none left visible by an earlier build stays on
            // screen. Then the one present slot gets the single-button background.
            mBtnButton1.setVisibility(View.GONE);
            mBtnButton2.setVisibility(View.GONE);
            mBtnButton3.setVisibility(View.GONE);
            if (button1 != null || onClickListener1 != null) {
                mBtnButton1.setBackgroundResource(R.drawable.btn_sure_normal_new);
                mBtnButton1.setVisibility(View.VISIBLE);
                mBtnButton1.setText(button1);
                mOnClickListener1 = onClickListener1;
            } else if (button2 != null || onClickListener2 != null) {
                mBtnButton2.setBackgroundResource(R.drawable.btn_sure_normal_new);
                mBtnButton2.setVisibility(View.VISIBLE);
                mBtnButton2.setText(button2);
                mOnClickListener2 = onClickListener2;
            } else if (button3 != null || onClickListener3 != null) {
                mBtnButton3.setBackgroundResource(R.drawable.btn_sure_normal_new);
                mBtnButton3.setVisibility(View.VISIBLE);
                mBtnButton3.setText(button3);
                mOnClickListener3 = onClickListener3;
            }
        } else if (btnNumber == 2) {
            mBtnButton1.setVisibility(View.GONE);
            mBtnButton2.setVisibility(View.GONE);
            mBtnButton3.setVisibility(View.GONE);
            // index records whether button1 took the left place: button2 goes left when it is the
            // first present slot and right otherwise. Button3 can only be second, so it always
            // goes right. For example, slots 2 and 3 leave index at 0, so button2 is left and
            // button3 right. Slots 1 and 3 give button1 left and button3 right.
            int index = 0;
            if (button1 != null || onClickListener1 != null) {
                mBtnButton1.setBackgroundResource(R.drawable.btn_left_normal_new);
                mBtnButton1.setVisibility(View.VISIBLE);
                mBtnButton1.setText(button1);
                mOnClickListener1 = onClickListener1;
                index++;
            }
            if (button2 != null || onClickListener2 != null) {
                if (index == 0) {
                    mBtnButton2.setBackgroundResource(R.drawable.btn_left_normal_new);
                    mBtnButton2.setVisibility(View.VISIBLE);
                    mBtnButton2.setText(button2);
                    mOnClickListener2 = onClickListener2;
                } else {
                    mBtnButton2.setBackgroundResource(R.drawable.btn_right_normal_new);
                    mBtnButton2.setVisibility(View.VISIBLE);
                    mBtnButton2.setText(button2);
                    mOnClickListener2 = onClickListener2;
                }
            }
            if (button3 != null || onClickListener3 != null) {
                mBtnButton3.setBackgroundResource(R.drawable.btn_right_normal_new);
                mBtnButton3.setVisibility(View.VISIBLE);
                mBtnButton3.setText(button3);
                mOnClickListener3 = onClickListener3;
            }
        } else if (btnNumber == 3) {
            // All three slots are present, so nothing needs hiding, and the backgrounds go left,
            // middle and right in slot order.
            mBtnButton1.setBackgroundResource(R.drawable.btn_left_normal_new);
            mBtnButton1.setVisibility(View.VISIBLE);
            mBtnButton1.setText(button1);
            mOnClickListener1 = onClickListener1;

            mBtnButton2.setBackgroundResource(R.drawable.btn_middle_normal_new);
            mBtnButton2.setVisibility(View.VISIBLE);
            mBtnButton2.setText(button2);
            mOnClickListener2 = onClickListener2;

            mBtnButton3.setBackgroundResource(R.drawable.btn_right_normal_new);
            mBtnButton3.setVisibility(View.VISIBLE);
            mBtnButton3.setText(button3);
            mOnClickListener3 = onClickListener3;
        }
    }
}
