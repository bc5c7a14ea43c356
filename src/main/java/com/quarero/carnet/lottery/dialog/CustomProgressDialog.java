/*
 * Shows an indeterminate progress dialog with its own theme and layout, whose one text view shows
 * either a caller message or a default wait string. The constructors only store the message and
 * set whether it can be cancelled. The layout is attached in onCreate, which the first show()
 * triggers, and show() then writes the text.
 */
package com.quarero.carnet.lottery.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.quarero.carnet.lottery.R;

public class CustomProgressDialog extends ProgressDialog {

    private TextView textView;
    private String msg;
    private Context context;

    /**
     * 默认对话框可取消
     *
     * @param context 上下文对象
     */
    public CustomProgressDialog(Context context) {
        // This constructor leaves msg null, so show() uses the progress_wait string.
        super(context, R.style.DialogTheme);
        this.setIndeterminate(true);
        this.setCancelable(true);
    }

    public CustomProgressDialog(Context context, String msg) {
        super(context, R.style.DialogTheme);
        this.msg = msg;
        this.setIndeterminate(true);
        this.setCancelable(true);
    }

    public CustomProgressDialog(Context context, String msg, DialogInterface.OnCancelListener listener) {
        super(context, R.style.DialogTheme);
        this.msg = msg;
        this.setIndeterminate(true);
        this.setCancelable(true);
        this.setOnCancelListener(listener);
    }

    /**
     * 设置对话框是否可取消，点击边缘外和返回键会取消对话框
     *
     * @param context    上下文对象
     * @param isCancelabe true 代表对话框点击边缘区域可以取消
     */
    public CustomProgressDialog(Context context, String msg, boolean isCancelabe) {
        super(context, R.style.DialogTheme);
        this.msg = msg;
        this.setIndeterminate(true);
        this.setCancelable(isCancelabe);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.progress_dialog);
    }

    @Override
    public void show() {
        // super.show() must run first because it triggers onCreate, which sets the layout that
        // setText searches. A null or empty msg is replaced, and the replacement is kept for later
        // shows.
        super.show();
        if (TextUtils.isEmpty(msg)) {
            msg = getContext().getString(R.string.progress_wait);
        }
        setText(msg);
    }

    public void setText(String message) {
        // The view is looked up once and cached. Before the first show() no layout exists and the
        // view cannot be found, so call this only after showing.
        if (textView == null) {
            textView = (TextView) findViewById(R.id.message);
        }
        textView.setText(message);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
