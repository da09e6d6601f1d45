/*
 * Robolectric tests for Jigsaw Puzzle that solve a picture by dragging each of its 16 pieces home,
 * then check the saved best time, the unlock and level records, the banner timing and moving
 * between pictures. Positions are compared as integer grid keys. Pieces already sitting on any
 * home point are first parked on a free spare grid, so the second pass can drop each piece home
 * onto an empty point. The last test calls CheckUnlockAndScoreHighest directly to show that a
 * lower time is the better one.
 */
package com.bravodor.mytalkingmonkey;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JigsawPuzzleActivityTest {
    JigsawPuzzleActivity activity;
    JigsawPuzzleStage stage;
    StageDriver driver;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(JigsawPuzzleActivity.class).setup().get();
        stage = activity.stage;
        driver = new StageDriver(stage, 450);
    }

    /**
     * At most 100 frames of 50 ms, 5 seconds.
     */
    void playUntilNot(int status) throws Exception {
        for (int i = 0; i < 100 && stage.game_status == status; i++)
            driver.frame(50);
    }

    JigsawPuzzleStage.SPiece piece(int id) {
        for (JigsawPuzzleStage.SPiece p : stage.piece)
            if (p.id == id) return p;
        return null;
    }

    /**
     * Keys by integer parts, so float positions compare as grid points: (50.7, 225.2) gives
     * "50,225".
     */
    String cell(float x, float y) {
        return (int) x + "," + (int) y;
    }

    /** Drags a piece from its centre to a grid point, a second of play per piece. */
    void move(JigsawPuzzleStage.SPiece p, float x, float y) throws Exception {
        // Drags from the piece's centre and then plays a second so the drop settles.
        driver.drag(p.x, p.y, x, y);
        driver.play(1000);
    }

    @Test
    public void aPuzzleIsSolvedSavedAndUnlocksTheNextPicture() throws Exception {
        // Start at (225, 700); the banner is hidden once play begins.
        driver.tap(225, 700);
        assertEquals(View.GONE, JigsawPuzzleActivity.adView.getVisibility());
        playUntilNot(JigsawPuzzleStage.STATUS_STARTING);
        assertEquals(JigsawPuzzleStage.STATUS_PLAY, stage.game_status);

        // The picture goes back where it started: piece id at column 1 + 3 * (id % 4), row 5 + 3 * (id / 4).
        Set<String> targets = new HashSet<>(), taken = new HashSet<>();
        // Home of a piece: id 5 is at x 50 + 117 = 167, y 225 + 117 = 342.
        for (int id = 0; id < 16; id++)
            targets.add(cell(50 + 117 * (id % 4), 225 + 117 * (id / 4)));
        for (JigsawPuzzleStage.SPiece p : stage.piece)
            taken.add(cell(p.x, p.y));
        int free = 0;
        // Goes over a copy of the pieces taken before any move.
        for (JigsawPuzzleStage.SPiece p : stage.piece.clone())
            if (targets.contains(cell(p.x, p.y))) {
                float x, y;
                do {
                    // Spare points lie on a 12-column grid 39 apart from (11, 30): free 13 is at
                    // (50, 69). free only grows, so each spare point is used once, and homes and
                    // first positions are skipped.
                    x = 11 + 39 * (free % 12);
                    y = 30 + 39 * (free / 12);
                    free++;
                } while (targets.contains(cell(x, y)) || taken.contains(cell(x, y)));
                move(p, x, y);
            }
        for (int id = 0; id < 16; id++)
            move(piece(id), 50 + 117 * (id % 4), 225 + 117 * (id / 4));
        playUntilNot(JigsawPuzzleStage.STATUS_MOVE_COMPLETE);

        assertEquals(JigsawPuzzleStage.STATUS_COMPLETE, stage.game_status);
        // The best time saved equals this round's score; picture 1 is unlocked and level becomes
        // 2.
        int seconds = stage.jigsaw_puzzle_score;
        assertEquals(seconds, StageDriver.records().getInt("jigsaw_puzzle_score_highest", 0));
        assertEquals(1, StageDriver.records().getInt("jigsaw_puzzle_unlock", 0));
        assertEquals(2, StageDriver.records().getInt("level", 0));
        assertEquals(View.GONE, JigsawPuzzleActivity.adView.getVisibility());
        StageDriver.idle(1000);
        assertEquals(View.VISIBLE, JigsawPuzzleActivity.adView.getVisibility());

        // Start does nothing at COMPLETE; Next at (380, 700) slides to picture 1, which Start then
        // opens.
        driver.tap(225, 700);
        assertEquals(JigsawPuzzleStage.STATUS_COMPLETE, stage.game_status);
        driver.tap(380, 700);
        playUntilNot(JigsawPuzzleStage.STATUS_MOVE_RIGHT);
        assertEquals(JigsawPuzzleStage.STATUS_READY, stage.game_status);
        assertEquals(1, stage.select_image);
        driver.tap(225, 700);
        assertEquals(JigsawPuzzleStage.STATUS_STARTING, stage.game_status);
    }

    @Test
    public void previousAndNextWrapAndStartSkipsALockedPicture() throws Exception {
        // Previous from picture 0 wraps to 9; Start there stays in READY with the banner showing,
        // as that picture is locked.
        driver.tap(60, 700);
        playUntilNot(JigsawPuzzleStage.STATUS_MOVE_LEFT);
        assertEquals(9, stage.select_image);
        driver.tap(225, 700);
        assertEquals(JigsawPuzzleStage.STATUS_READY, stage.game_status);
        assertEquals(View.VISIBLE, JigsawPuzzleActivity.adView.getVisibility());

        // Next from 9 wraps back to 0.
        driver.tap(380, 700);
        playUntilNot(JigsawPuzzleStage.STATUS_MOVE_RIGHT);
        assertEquals(0, stage.select_image);
    }

    @Test
    public void aWorseTimeDoesNotReplaceTheBest() {
        // The lower time is better: 55 against 40 saves nothing, while 30 is saved.
        stage.jigsaw_puzzle_score_highest = 40;
        stage.jigsaw_puzzle_score = 55;
        stage.CheckUnlockAndScoreHighest();
        assertEquals(40, stage.jigsaw_puzzle_score_highest);
        assertEquals(0, StageDriver.records().getInt("jigsaw_puzzle_score_highest", 0));
        stage.jigsaw_puzzle_score = 30;
        stage.CheckUnlockAndScoreHighest();
        assertEquals(30, StageDriver.records().getInt("jigsaw_puzzle_score_highest", 0));
    }
}
