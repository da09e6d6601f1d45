package com.bravodor.mytalkingmonkey;

import android.app.Activity;
import android.os.Bundle;

/**
 * The program's start for Flying: shows its stage and hands the Activity's life cycle and Back
 * on to it.
 */
public class FlyingActivity extends Activity {
    FlyingStage stage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flying);
        // The stage comes from the layout just set, so every life-cycle call below needs
        // setContentView to have run first.
        stage = findViewById(R.id.stage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stage.Pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stage.Resume();
    }

    @Override
    protected void onDestroy() {
        // The stage is destroyed before the Activity's own teardown runs.
        stage.Destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The stage returns false when it used the press itself.
        if (stage.onBackPressed())
            super.onBackPressed();
    }
}
