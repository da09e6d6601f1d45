/*
 * Robolectric tests for SwingCarsActivity in which the player's car, car[0], is steered only by
 * presses at (225, 400). The tests first dodge oncoming cars until one is passed, then aim at them
 * to force a crash. They check the score, the stored best, the change from CRASH to GAME_OVER
 * within 800 ms of play, and when the ad is visible.
 */
package com.bravodor.mytalkingmonkey;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwingCarsActivityTest {
    SwingCarsActivity activity;
    SwingCarsStage stage;
    StageDriver driver;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(SwingCarsActivity.class).setup().get();
        stage = activity.stage;
        driver = new StageDriver(stage, 450);
    }

    /** The oncoming car nearest above the player's. */
    SwingCarsStage.SCar nextCar() {
        SwingCarsStage.SCar next = null;
        // Index 0 is the player's car, so the search starts at 1; only cars above y 650 count, and
        // among them the largest y is the nearest.
        for (int i = 1; i < SwingCarsStage.NUMBER_CAR; i++)
            if (stage.car[i].y < 650 && (next == null || stage.car[i].y > next.y))
                next = stage.car[i];
        return next;
    }

    /** One frame of steering towards x: a press whenever the push points away from where the car would stop. */
    void steer(float x) throws Exception {
        SwingCarsStage.SCar me = stage.car[0];
        // The point where the car would stop if it slowed at YOUR_CAR_A_X: x + v·|v| / (2a). For
        // example, with x 200, v_x -40 and an acceleration of 20 this gives 200 - 1600 / 40 = 160.
        float stop = me.x + me.v_x * Math.abs(me.v_x) / (2 * SwingCarsStage.YOUR_CAR_A_X);
        // A press is sent when the stop point lies left of the target but a_x is not positive, or
        // the reverse; otherwise the frame runs with no touch.
        if ((stop < x) != (me.a_x > 0))
            driver.press(225, 400);
        // Each steering step advances the stage 20 ms.
        driver.frame(20);
    }

    @Test
    public void aRoundScoresForEachCarPassedUntilACrash() throws Exception {
        driver.tap(225, 400);
        assertEquals(SwingCarsStage.STATUS_PLAY, stage.game_status);
        assertEquals(View.GONE, SwingCarsActivity.adView.getVisibility());

        for (int i = 0; i < 1000 && stage.swing_cars_score == 0; i++)
            steer(nextCar().x < 225 ? 330 : 120);
        assertEquals(SwingCarsStage.STATUS_PLAY, stage.game_status);
        assertEquals(1, stage.swing_cars_score);
        for (int i = 0; i < 1000 && stage.game_status == SwingCarsStage.STATUS_PLAY; i++)
            steer(nextCar().x);
        assertEquals(SwingCarsStage.STATUS_CRASH, stage.game_status);
        assertEquals(stage.swing_cars_score, StageDriver.records().getInt("swing_cars_score_highest", 0));

        // 800 ms of further play turns CRASH into GAME_OVER.
        driver.play(800);
        assertEquals(SwingCarsStage.STATUS_GAME_OVER, stage.game_status);
        assertEquals(View.GONE, SwingCarsActivity.adView.getVisibility());
        StageDriver.idle(1000);
        assertEquals(View.VISIBLE, SwingCarsActivity.adView.getVisibility());
        driver.tap(224, 692);
        assertEquals(SwingCarsStage.STATUS_READY, stage.game_status);
        assertEquals(0, stage.swing_cars_score);
    }

    @Test
    public void aPressBeforeTheStartDoesNotSteerAndLeavingTheRoadEndsTheRound() throws Exception {
        driver.press(225, 400);
        // A press before play leaves a_x exactly at YOUR_CAR_A_X, checked with zero tolerance.
        assertEquals(SwingCarsStage.YOUR_CAR_A_X, stage.car[0].a_x, 0);
        driver.release(225, 400);
        assertEquals(SwingCarsStage.STATUS_PLAY, stage.game_status);
        // Frames of 20 ms run with no input until play ends; the crash is then expected at x 430
        // or beyond.
        while (stage.game_status == SwingCarsStage.STATUS_PLAY)
            driver.frame(20);
        assertEquals(SwingCarsStage.STATUS_CRASH, stage.game_status);
        assertEquals(true, stage.car[0].x >= 430);
        driver.play(800);
        assertEquals(SwingCarsStage.STATUS_GAME_OVER, stage.game_status);
    }
}
