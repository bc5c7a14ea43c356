/*
 * Shows the binding screen: a QR image and a four-character code, passed in the arguments under
 * "info2" and "info", plus a countdown of how long the code lasts. When the 180-second timer ends,
 * or the user taps retry after an error, it asks ApiManager for a fresh QR URL and code. It then
 * redraws both and restarts the timer. With no network, or when the request fails, it hides the
 * countdown and shows the error panel instead. Menu entries open the play-method, about and
 * how-to-bind screens, or hand quitting to MainActivity.
 */
package com.quarero.carnet.lottery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quarero.carnet.lottery.dialog.CustomProgressDialog;
import com.quarero.carnet.lottery.presenter.ApiManager;
import com.quarero.carnet.lottery.utils.IdentifyManager;
import com.quarero.carnet.lottery.utils.NetworkUtils;

public class BindNeedFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BindNeedFragment";

    private Context mContext;
    private ImageView ivClose;
    private View llQuit;
    private RelativeLayout rlDescribe;
    private RelativeLayout rlAbout;
    private ImageView ivQr;
    private TextView tvHowBind;
    private LinearLayout llCode;
    private TextView tvCode1;
    private TextView tvCode2;
    private TextView tvCode3;
    private TextView tvCode4;
    private TextView tvCodeTime;
    private RelativeLayout rlError;
    private TextView tvErrorMsg;
    private TextView tvErrorToTry;


    private CustomProgressDialog busyDialog;
    private String mQrUrl;
    private String mCode;
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // "info" is the code and "info2" the QR URL. Without arguments both stay null, and
            // setCode then only logs and returns.
            mCode = bundle.getString("info");
            mQrUrl = bundle.getString("info2");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind_need, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initEvent();
    }

    private void initView(View view) {
        ivClose = (ImageView) view.findViewById(R.id.ivClose);
        llQuit = view.findViewById(R.id.llQuit);
        rlDescribe = (RelativeLayout) view.findViewById(R.id.rlDescribe);
        rlAbout = (RelativeLayout) view.findViewById(R.id.rlAbout);
        ivQr = (ImageView) view.findViewById(R.id.ivQr);
        tvHowBind = (TextView) view.findViewById(R.id.tvHowBind);
        llCode = (LinearLayout) view.findViewById(R.id.llCode);
        tvCode1 = (TextView) view.findViewById(R.id.tvCode1);
        tvCode2 = (TextView) view.findViewById(R.id.tvCode2);
        tvCode3 = (TextView) view.findViewById(R.id.tvCode3);
        tvCode4 = (TextView) view.findViewById(R.id.tvCode4);
        tvCodeTime = (TextView) view.findViewById(R.id.tvCodeTime);
        rlError = (RelativeLayout) view.findViewById(R.id.rlError);
        tvErrorMsg = (TextView) view.findViewById(R.id.tvErrorMsg);
        tvErrorToTry = (TextView) view.findViewById(R.id.tvErrorToTry);
    }

    private void initEvent() {
        ivClose.setOnClickListener(this);
        llQuit.setOnClickListener(this);
        rlDescribe.setOnClickListener(this);
        rlAbout.setOnClickListener(this);
        tvHowBind.setOnClickListener(this);
        tvErrorToTry.setOnClickListener(this);

        // Runs from onViewCreated after initView, so the views exist before the first image load,
        // timer tick and code write.
        loadImageView(mContext, ivQr, mQrUrl, IdentifyManager.getQrResId());
        startCountDownTimer();
        setCode(mCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
            case R.id.tvHowBind:
                startActivity(new Intent(mContext, HowBindActivity.class));
                break;
            case R.id.tvErrorToTry:
                // The busy dialog shown here is dismissed by getDeviceBindInfo on every outcome,
                // including the immediate no-network branch.
                showBusy(getString(R.string.waiting_to_get));
                getDeviceBindInfo();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks and keeps onFinish from requesting a refresh after the
        // fragment is destroyed.
        countDownTimer.cancel();
    }

    /**
     * Accepts exactly four characters and puts one in each box, so "A7K2" fills the boxes with A,
     * 7, K and 2. A null, empty or different-length code is logged and leaves the boxes as they
     * were.
     */
    private void setCode(String code) {
        if (TextUtils.isEmpty(code)) {
            Log.e(TAG, "setCode code is empty.");
            return;
        }

        if (code.length() != 4) {
            Log.e(TAG, "setCode code length is error. code:" + code);
            return;
        }

        tvCode1.setText(String.valueOf(code.charAt(0)));
        tvCode2.setText(String.valueOf(code.charAt(1)));
        tvCode3.setText(String.valueOf(code.charAt(2)));
        tvCode4.setText(String.valueOf(code.charAt(3)));
    }

    private void startCountDownTimer() {
        // Runs 180 000 ms with one tick per second. Each tick shows whole seconds left, truncated,
        // so 179 400 ms shows 179s.
        countDownTimer = new CountDownTimer(180 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvCodeTime.setText(String.valueOf(millisUntilFinished / 1000) + "s");
            }

            @Override
            public void onFinish() {
                tvCodeTime.setText("0s");
                // Expiry starts an automatic refresh with no busy dialog; hideBusy then only
                // dismisses a dialog that an earlier retry created.
                getDeviceBindInfo();
            }
        };
        countDownTimer.start();
    }

    private void getDeviceBindInfo() {
        if (!NetworkUtils.isConnected(mContext)) {
            hideBusy();
            tvCodeTime.setVisibility(View.GONE);
            rlError.setVisibility(View.VISIBLE);
            tvErrorMsg.setText(getString(R.string.code_get_no_network));
        } else {
            ApiManager.getDeviceBindInfo(mContext, new ApiManager.BindInfoListener() {
                @Override
                public void onGetInfo(String qrUrl, String code) {
                    // The reply can arrive after the user has left. These guards skip UI work when
                    // the activity is finishing or the fragment is detached, because getString and
                    // the Glide load need an attached fragment.
                    if (getActivity() != null && getActivity().isFinishing())
                        return;
                    if (!isAdded())
                        return;
                    setCode(code);
                    loadImageView(mContext, ivQr, qrUrl, IdentifyManager.getQrResId());
                    startCountDownTimer();
                    hideBusy();
                    tvCodeTime.setVisibility(View.VISIBLE);
                    rlError.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(String error) {
                    if (getActivity() != null && getActivity().isFinishing())
                        return;
                    if (!isAdded())
                        return;
                    hideBusy();
                    tvCodeTime.setVisibility(View.GONE);
                    rlError.setVisibility(View.VISIBLE);
                    tvErrorMsg.setText(getString(R.string.code_get_failed));
                }
            });
        }
    }

    private void showBusy(String msg) {
        // The dialog is created once, with the first message, and reused; later calls show it
        // without changing that text.
        if (busyDialog == null) {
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
        // Quitting is handed on only when the host is MainActivity; in any other host the tap does
        // nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showQuitDialog();
        }
    }

    public void loadImageView(Context context, ImageView imageView, String url, int defaultResourceId) {
        // Returns early when detached, because Glide.with(getActivity()) needs a live activity.
        if (!isAdded())
            return;
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. The memory cache is skipped, so
        // each refreshed QR is decoded again. The IdentifyManager resource serves as both the
        // placeholder and the error image.
        RequestOptions options = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(defaultResourceId)
                .error(defaultResourceId);
        Glide.with(getActivity())
                .load(url)
                .apply(options)
                .into(imageView);
    }
}
