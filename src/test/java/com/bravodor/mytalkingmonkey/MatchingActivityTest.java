/*
 * Robolectric tests that start MatchingActivity, wrap its stage in a StageDriver and play it with
 * taps and drags. Each test begins from a fresh activity set up in start(). drop() moves one card
 * and waits for it to settle, so each assertion reads a stage at rest. The tests check the moves
 * between STATUS_READY, STATUS_PLAY and STATUS_COMPLETE, the stored best score, the static
 * adView's visibility, the ids dealt, and that millisUntilFinishedLast stops changing once the
 * activity is destroyed.
 */
package com.bravodor.mytalkingmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MatchingActivityTest {
    ActivityController<MatchingActivity> controller;
    MatchingActivity activity;
    MatchingStage stage;
    StageDriver driver;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MatchingActivity.class).setup();
        activity = controller.get();
        stage = activity.stage;
        // 450 is the width handed to onSurfaceChanged and StageDriver fixes the height at 800, so
        // touch coordinates in these tests are game points.
        driver = new StageDriver(stage, 450);
    }

    /** After a second's thought, drags name card `card` onto picture `picture` and lets it settle. */
    void drop(int card, int picture) throws Exception {
        // The stage advances a second in 50 ms frames before the drag, and the drag starts from
        // wherever the card is after those frames.
        driver.play(1000);
        MatchingStage.SItem item = stage.item[card];
        driver.drag(item.x, item.y, MatchingStage.item_pos_x[picture], MatchingStage.item_pos_y[picture]);
        // Plays 50 ms frames until the card's fall flag clears, so the next drop and any assertion
        // see the card at rest.
        while (item.fall)
            driver.frame(50);
    }

    @Test
    public void cardsOnTheirPicturesCompleteTheRoundAndTheBadgeDealsAgain() throws Exception {
        driver.tap(225, 730);
        assertEquals(MatchingStage.STATUS_PLAY, stage.game_status);
        // The ad is hidden as soon as play starts.
        assertEquals(View.GONE, MatchingActivity.adView.getVisibility());
        for (int i = 0; i < 4; i++)
            drop(i, i);

        assertEquals(MatchingStage.STATUS_COMPLETE, stage.game_status);
        assertTrue(stage.matching_score >= 4);
        // The stored record must equal this round's score.
        assertEquals(stage.matching_score, StageDriver.records().getInt("matching_score_highest", 0));
        assertEquals(View.GONE, MatchingActivity.adView.getVisibility());
        // The ad stays GONE at completion and only shows after the main looper has been idled for
        // 1000 ms.
        StageDriver.idle(1000);
        assertEquals(View.VISIBLE, MatchingActivity.adView.getVisibility());

        driver.tap(225, 730);
        assertEquals(MatchingStage.STATUS_READY, stage.game_status);
        assertEquals(0, stage.matching_score);
        // The new deal puts card 0 at y 820 or more, below the 800-high surface.
        assertTrue(stage.item[0].y >= 820);
    }

    @Test
    public void aCardOnTheWrongPictureDoesNotComplete() throws Exception {
        driver.tap(225, 730);
        // Cards 0 and 1 are swapped, so only two of the four cards land on their own picture.
        drop(0, 1);
        drop(1, 0);
        drop(2, 2);
        drop(3, 3);
        // A card dropped on the wrong picture rests exactly at that picture's text_true_pos (zero
        // tolerance), and the round still stays in play.
        assertEquals(MatchingStage.text_true_pos_x[1], stage.item[0].x, 0);
        assertEquals(MatchingStage.text_true_pos_y[1], stage.item[0].y, 0);
        assertEquals(MatchingStage.STATUS_PLAY, stage.game_status);
    }

    @Test
    public void refreshDealsFourDifferentWords() throws Exception {
        // Twenty taps at (75, 730) each must give a READY deal; the nested loops compare every
        // pair of the four ids, six checks per deal.
        for (int deal = 0; deal < 20; deal++) {
            driver.tap(75, 730);
            assertEquals(MatchingStage.STATUS_READY, stage.game_status);
            for (int i = 0; i < 4; i++)
                for (int j = 0; j < i; j++)
                    assertTrue(stage.item[i].id != stage.item[j].id);
        }
    }

    @Test
    public void closingTheScreenStopsTheTimer() {
        controller.pause().stop().destroy();
        // The value read after destroy must be the same after a second of looper time, which holds
        // only if the timer no longer ticks.
        long left = stage.millisUntilFinishedLast;
        StageDriver.idle(1000);
        assertEquals(left, stage.millisUntilFinishedLast);
    }
}
