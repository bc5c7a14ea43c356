/*
 * Shows the static play-method layout, whose back image finishes the activity.
 */
package com.quarero.carnet.lottery;

import android.os.Bundle;
import android.view.View;

public class PlayMethodActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_method);

        // The back image is the only view that gets a listener here, and clicking it returns to
        // the previous screen.
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
