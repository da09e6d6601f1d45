package com.bravodor.mytalkingmonkey;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The program's start for Matching: shows its stage and hands the Activity's life cycle and Back
 * on to it.
 */
public class MatchingActivity extends Activity {
    /** Placeholder for the ad banner; the stage hides it in play and shows it after a round. */
    static View adView;
    MatchingStage stage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matching);
        // The stage comes from the layout just set; every life-cycle call below expects it to be
        // there.
        stage = findViewById(R.id.stage);
        // Static, so the stage reaches the banner without holding the Activity; each onCreate
        // replaces the earlier one.
        adView = findViewById(R.id.adView);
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
