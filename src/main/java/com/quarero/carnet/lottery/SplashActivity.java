/*
 * The launch screen shows the welcome animation, starts ProgressService and the vehicle sign-in,
 * and decides whether to open MainActivity. Two flags gate that move. The SLEEP_TIME timer sets
 * isTimeToEnter, and a successful info callback sets canEnterMain along with mState, mInfo and
 * mInfo2. Whichever of the two finishes second calls enterToMain, which opens MainActivity. Device
 * state is requested only once both permissions in NEED_PERMS are held, either at once or after
 * the permission result arrives. Each failure state shows a dialog that cannot be cancelled, and
 * its button closes the activity.
 */
package com.quarero.carnet.lottery;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.quarero.carnet.lottery.dialog.TimaDialog;
import com.quarero.carnet.lottery.presenter.ApiManager;
import com.quarero.carnet.lottery.stat.SignIn4VehicleManager;
import com.quarero.lib.litepermissions.LitePermissions;

import java.util.List;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Both permissions must be held before getDeviceState runs. If the permission result reports
     * pastDenied, the activity finishes.
     */
    private static final String[] NEED_PERMS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int RC_NEED_PERM = 100;
    /**
     * The delay is in milliseconds, so the splash stays at least 2 seconds before MainActivity can
     * open.
     */
    private static final int SLEEP_TIME = 2000;
    private ImageView ivWelcome;
    private Context mContext;
    private boolean isBack = false;
    private boolean canEnterMain = false;
    private boolean isTimeToEnter = false;
    /**
     * These three are filled only by the info callbacks. They are passed to MainActivity as the
     * "state", "info" and "info2" extras.
     */
    private State mState;
    private String mInfo;
    private String mInfo2;
    /**
     * The timer and the delayed image load both post to this one Handler, so the single
     * removeCallbacksAndMessages(null) in onDestroy cancels both.
     */
    private Handler handler = new Handler();

    /**
     * Each constant's name() is sent as the "state" extra. Only NoBindWithInfo and BindWithInfo
     * actually reach MainActivity; the other values are set just before an error dialog.
     */
    public enum State {
        //网络不可用
        NoNetwork,
        //网络访问失败
        Failed,
        //未绑定，有信息
        NoBindWithInfo,
        //未绑定，无信息
        NoBindWithFailed,
        //已绑定，有信息
        BindWithInfo,
        //已绑定，无信息
        BindWithFailed
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ivWelcome = findViewById(R.id.ivWelcome);
        mContext = this;

        // The state request may finish before or after the timer started next. enterToMain handles
        // both orders, because it waits for both flags.
        requestPermissions();
        postDelayToMain(handler);
        // The service checks the server switch itself and stops if the switch is off, so starting
        // it here unconditionally is harmless.
        startService(new Intent(mContext, ProgressService.class));
        new SignIn4VehicleManager().signIn4Vehicle(mContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The welcome drawable is loaded 500 ms after each resume. It skips the memory cache and
        // the disk cache, and decodes as RGB_565 at 2 bytes per pixel.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Glide.with(SplashActivity.this)
                        .load(R.drawable.welcome)
                        .apply(new RequestOptions()
                                .format(DecodeFormat.PREFER_RGB_565)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(new DrawableImageViewTarget(ivWelcome) {
                            @Override
                            protected void setResource(@Nullable Drawable resource) {
                                super.setResource(resource);
                                // A GIF is limited to one loop, so the animation plays once and
                                // then stays on its last frame.
                                if (resource instanceof GifDrawable) {
                                    ((GifDrawable) resource).setLoopCount(1);
                                }
                            }
                        });
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the bitmap pool on pause releases the memory used by the welcome image. It is
        // loaded again on the next resume.
        Glide.get(this).getBitmapPool().clearMemory();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still posted must not start for a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This stops the pending timer and the info callbacks from opening MainActivity after the
        // user has gone back.
        isBack = true;
    }

    private void postDelayToMain(Handler handler) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a back press the timer does nothing, and isTimeToEnter stays false, so
                // later callbacks cannot open MainActivity.
                if (!isBack) {
                    isTimeToEnter = true;
                    enterToMain();
                }
            }
        }, SLEEP_TIME);
    }

    /**
     * This is called both by the timer and by the info callbacks. It does nothing until both
     * isTimeToEnter and canEnterMain are true, and nothing once the user has gone back.
     */
    private void enterToMain() {
        if (isTimeToEnter && !isBack) {
            Intent intent = null;
            // While canEnterMain is false, no intent is built. The later info callback calls this
            // method again.
            if (canEnterMain) {
                intent = new Intent(this, MainActivity.class);
            }
            if (intent != null) {
                // Null fields add no extra. On both success paths, all three fields are set before
                // canEnterMain becomes true.
                if (mState != null) {
                    intent.putExtra("state", mState.name());
                }
                if (mInfo != null) {
                    intent.putExtra("info", mInfo);
                }
                if (mInfo2 != null) {
                    intent.putExtra("info2", mInfo2);
                }
                startActivity(intent);
                // Finishing here removes the splash from the back stack, so Back in MainActivity
                // does not return to it.
                finish();
            }
        }
    }

    private void getDeviceState() {
        ApiManager.getDeviceState(mContext, new ApiManager.DeviceStateListener() {
            @Override
            public void onState(int state) {
                // Any other code leaves canEnterMain false and shows no dialog, so the
                // splash never moves on.
                switch (state) {
                    // These constants are referenced without a qualifier, so they must be visible
                    // as members of ApiManager.DeviceStateListener.
                    case STATE_NO_NETWORK:
                        mState = State.NoNetwork;
                        showDialog("请检查网络，再尝试打开抢油应用");
                        break;
                    case STATE_FAILED:
                        mState = State.Failed;
                        showDialog("访问失败，请稍后再次尝试");
                        break;
                    case STATE_NO_BIND:
                        // Unbound device: "info" carries client_code and "info2" carries url.
                        // MainActivity has to read them according to "state".
                        ApiManager.getDeviceBindInfo(mContext, new ApiManager.BindInfoListener() {
                            @Override
                            public void onGetInfo(String url, String client_code) {
                                mState = State.NoBindWithInfo;
                                mInfo = client_code;
                                mInfo2 = url;
                                canEnterMain = true;
                                enterToMain();
                            }

                            @Override
                            public void onFailed(String error) {
                                mState = State.NoBindWithFailed;
                                showDialog("访问失败，请稍后再次尝试 -1");
                            }
                        });
                        break;
                    case STATE_HAVE_BIND:
                        // Bound device: "info" carries oil and "info2" carries carNo. This is the
                        // reverse of the type pairing in the unbound branch.
                        ApiManager.getUserInfo(mContext, new ApiManager.UserInfoListener() {
                            @Override
                            public void onGetInfo(String carNo, String oil) {
                                mState = State.BindWithInfo;
                                mInfo = oil;
                                mInfo2 = carNo;
                                canEnterMain = true;
                                enterToMain();
                            }

                            @Override
                            public void onFailed(String error) {
                                mState = State.BindWithFailed;
                                showDialog("访问失败，请稍后再次尝试 -2");
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showDialog(String msg) {
        // The dialog is skipped when the activity is already finishing, for example after Back or
        // a permission denial.
        if (!isFinishing()) {
            final TimaDialog dialog = new TimaDialog(mContext);
            dialog.buildDialog(getString(R.string.prompt), msg, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            // The dialog cannot be cancelled, so the OK button is the only way out, and it always
            // closes the splash.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void requestPermissions() {
        // When both permissions are already held, the state is fetched at once. Otherwise fetching
        // waits for an RC_NEED_PERM result, handled in onActivityResult or
        // onRequestPermissionsResult.
        boolean hasAllPerms = LitePermissions.hasPermissions(this, RC_NEED_PERM, NEED_PERMS);
        if (hasAllPerms) {
            getDeviceState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode: " + requestCode);
        switch (requestCode) {
            case RC_NEED_PERM:
                // Returning with RC_NEED_PERM runs the permission check again. Device state is
                // fetched only if both permissions are now held.
                requestPermissions();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RC_NEED_PERM:
                LitePermissions.processResult(this, null, requestCode, permissions, grantResults, new LitePermissions.PermissionCallbacks() {
                    @Override
                    public void onPermissionCallback(int requestCode, List<String> deniedList, boolean pastDenied) {
                        Log.d(TAG, "onRequestPermissionsResult denied: " + pastDenied);
                        //获取不到必要权限，则退出应用
                        if (pastDenied) {
                            SplashActivity.this.finish();
                        } else {
                            getDeviceState();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }
}
