/*
 * Shows a bound device's credit amount, taken from the "info" argument and refreshable through
 * updateAmount. Menu entries lead to the play-method and about screens, quitting, unbinding and a
 * test stop. Unbinding asks for confirmation in a TimaDialog, then calls ApiManager with a busy
 * dialog shown. On success it asks MainActivity to quit. The stop entry sends the next of seven
 * preset coordinates through ApiManager.sendGpsInfo, cycling through the list, and shows the
 * returned score in a CreditDialog.
 */
package com.quarero.carnet.lottery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarero.carnet.lottery.dialog.CustomProgressDialog;
import com.quarero.carnet.lottery.dialog.TimaDialog;
import com.quarero.carnet.lottery.presenter.ApiManager;
import com.quarero.carnet.lottery.utils.ToastUtil;

public class BindReadyFragment extends Fragment implements View.OnClickListener{
    private Context mContext;
    private ImageView ivClose;
    private View llQuit;
    private View llUnbind;
    private RelativeLayout rlDescribe;
    private RelativeLayout rlAbout;
    private TextView tvCredit;

    private String mAmount;
    private String mUserNo;

    private CustomProgressDialog busyDialog;
    private TimaDialog unbindDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The amount arrives as text and is shown as given, with no parsing or formatting.
            mAmount = bundle.getString("info");
            mUserNo = bundle.getString("info2");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind_ready, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        ivClose = (ImageView) view.findViewById(R.id.ivClose);
        llQuit = view.findViewById(R.id.llQuit);
        llUnbind = view.findViewById(R.id.llUnbind);
        rlDescribe = (RelativeLayout) view.findViewById(R.id.rlDescribe);
        rlAbout = (RelativeLayout) view.findViewById(R.id.rlAbout);
        tvCredit = (TextView) view.findViewById(R.id.tvCredit);
        // The stop entry gets its listener directly, with no field, because nothing else in the
        // class refers to it.
        view.findViewById(R.id.llStop).setOnClickListener(this);

        ivClose.setOnClickListener(this);
        llQuit.setOnClickListener(this);
        llUnbind.setOnClickListener(this);
        rlDescribe.setOnClickListener(this);
        rlAbout.setOnClickListener(this);

        tvCredit.setText(mAmount);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivClose:
                getActivity().finish();
                break;
            case R.id.llQuit:
                showQuitDialog();
                break;
            case R.id.rlDescribe:
                startActivity(new Intent(mContext, PlayMethodActivity.class));
                break;
            case R.id.rlAbout:
                startActivity(new Intent(mContext, AboutActivity.class));
                break;
            case R.id.llUnbind:
                showUnbindDialog();
                break;
            case R.id.llStop:
                simulateStop();
                break;
        }
    }

    /**
     * Only valid after onViewCreated has bound tvCredit; before that the field is null.
     */
    public void updateAmount(String amount) {
        tvCredit.setText(amount);
    }

    /**
     * A new dialog is built on every tap. Only the OK button goes on to unbind, after dismissing
     * the prompt.
     */
    private void showUnbindDialog() {
        unbindDialog = new TimaDialog(mContext);
        unbindDialog.buildDialog(getString(R.string.prompt), getString(R.string.you_sure_to_unbind),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        unbind();
                    }
                });
        unbindDialog.show();
    }

    private void unbind() {
        showBusy(getString(R.string.unbind_loading));
        ApiManager.unbindDevice(mContext, new ApiManager.UnbindListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(mContext, getString(R.string.unbind_success), Toast.LENGTH_SHORT).show();
                hideBusy();
                // MainActivity is asked to quit only when it is the host. In any other host the
                // screen stays open with the busy dialog closed.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).quit();
                }
            }

            @Override
            public void onFailed(String error) {
                Toast.makeText(mContext, getString(R.string.unbind_failed), Toast.LENGTH_SHORT).show();
                hideBusy();
            }
        });
    }

    private void showBusy(String msg) {
        if (busyDialog == null) {
            // Created once with the first message and reused afterwards, like the busy dialog in
            // BindNeedFragment.
            busyDialog = new CustomProgressDialog(mContext, msg, false);
        }
        busyDialog.show();
    }

    private void hideBusy() {
        if (busyDialog != null) {
            busyDialog.dismiss();
        }
    }

    private void showQuitDialog() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showQuitDialog();
        }
    }

    /**
     * Seven rows, each {latitude, longitude}, sent in order by simulateStop.
     */
    private double latLong[][] = {
            {22.540505, 114.067720},
            {22.544365, 114.044108},
            {22.538502, 114.007026},
            {22.545257, 113.975177},
            {22.562459, 113.940637},
            {22.639783, 113.837601},
            {22.896430, 113.914065}
    };
    private int index = 0;
    /**
     * Sends the current row, then advances with wrap-around. After row 6 the index becomes 7 % 7 =
     * 0, so the eighth tap repeats the first point. Unlike AboutActivity, no tap sequence has to
     * unlock this path.
     */
    private void simulateStop() {
        sendGpsInfo(latLong[index][0], latLong[index][1]);
        index++;
        index = index % latLong.length;
    }

    private void sendGpsInfo(double latitude, double longitude) {
        ApiManager.sendGpsInfo(mContext, latitude, longitude,
                new ApiManager.GpsSendListener() {
                    @Override
                    public void onSuccess(String score, String logoUrl) {
                        // A non-numeric score from the server makes Integer.parseInt throw
                        // NumberFormatException in this callback.
                        showDialog(Integer.parseInt(score), logoUrl);
                    }

                    @Override
                    public void onFailed(String errCode, String msg) {
                        ToastUtil.showToast(mContext, "sendGpsInfo failed");
                    }
                });
    }

    private void showDialog(int creditNum, String url) {
        CreditDialog dialog = new CreditDialog(mContext.getApplicationContext(), creditNum, url);
        dialog.setIsSound(true);
        dialog.showBySelfClose();
    }
}
