/*
 * Robolectric tests for MusicNotesActivity that drag notes from a left column onto a staff and
 * then check pitch, order, sharps, playback and pausing. addNote turns a note length of 0..3 into
 * a drag that starts at x 25 and y 265, 335, 405 or 475. Playback is followed frame by frame.
 * select_note gives the note being played, isPlayingSong tells whether the song runs, and while
 * startPlayingSong is set select_note is not counted. The last test checks that back first stops a
 * song and only a second press closes the screen.
 */
package com.bravodor.mytalkingmonkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MusicNotesActivityTest {
    ActivityController<MusicNotesActivity> controller;
    MusicNotesActivity activity;
    MusicNotesStage stage;
    StageDriver driver;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MusicNotesActivity.class).setup();
        activity = controller.get();
        stage = activity.stage;
        driver = new StageDriver(stage, 450);
    }

    /** Drags a note of the given length (0..3) from the left column to staff point (x, y). */
    void addNote(int length, float x, float y) {
        // For example, length 2 starts at y 265 + 70 * 2 = 405.
        driver.drag(25, 265 + 70 * length, x, y);
    }

    @Test
    public void aSongIsWrittenPlayedThroughAndStopped() throws Exception {
        addNote(0, 300, 160);
        addNote(1, 300, 240);
        addNote(2, 300, 320);
        assertEquals(3, stage.number_note);
        // Each note's delay equals the length it was dragged from: 0, 1 and 2.
        assertArrayEquals(new int[] {0, 1, 2}, new int[] {stage.notes[0].delay, stage.notes[1].delay, stage.notes[2].delay});
        assertEquals(MusicNotesStage.LA1, stage.notes[1].note);
        // Dragging a placed note 60 to the right at the same y turns LA1 into DO2.
        driver.drag(300, 240, 360, 240);
        assertEquals(MusicNotesStage.DO2, stage.notes[1].note);

        driver.tap(425, 360);
        assertTrue(stage.isPlayingSong);
        List<Integer> heard = new ArrayList<>();
        // Runs at most 100 frames of 50 ms and stops early once the song ends; a note is recorded
        // only the first time it is selected after startPlayingSong clears.
        for (int i = 0; i < 100 && stage.isPlayingSong; i++) {
            driver.frame(50);
            if (!stage.startPlayingSong && stage.isPlayingSong && !heard.contains(stage.select_note))
                heard.add(stage.select_note);
        }
        assertFalse(stage.isPlayingSong);
        assertEquals(List.of(0, 1, 2), heard);
        // Once the song ends, select_note rests at 1 rather than on the last note played.
        assertEquals(1, stage.select_note);

        driver.tap(425, 420);
        // 600 ms after the tap at (425, 420) the song is playing again; the tap at (425, 400) then
        // stops it.
        driver.frame(600);
        assertTrue(stage.isPlayingSong);
        driver.tap(425, 400);
        assertFalse(stage.isPlayingSong);
        assertEquals(1, stage.select_note);
    }

    @Test
    public void aNoteDroppedOutsideTheStaffIsNotInserted() {
        // The first drop ends at y 650 and the second at (200, 790); neither adds a note, so both
        // count as off the staff.
        driver.drag(25, 265, 25, 650);
        driver.drag(25, 335, 200, 790);
        assertEquals(0, stage.number_note);
    }

    @Test
    public void sharpRaisesReAndLeavesMi() {
        addNote(0, 265, 160);
        assertEquals(MusicNotesStage.RE1, stage.notes[0].note);
        // A tap at (25, 545) toggles the last placed note between RE1 and RE1t; on MI1 the same
        // tap changes nothing.
        driver.tap(25, 545);
        assertEquals(MusicNotesStage.RE1t, stage.notes[0].note);
        driver.tap(25, 545);
        assertEquals(MusicNotesStage.RE1, stage.notes[0].note);

        addNote(0, 275, 240);
        assertEquals(MusicNotesStage.MI1, stage.notes[1].note);
        driver.tap(25, 545);
        assertEquals(MusicNotesStage.MI1, stage.notes[1].note);
    }

    @Test
    public void aSongAndTheLevelClockHoldWhileTheScreenIsAway() throws Exception {
        addNote(0, 300, 160);
        addNote(0, 300, 240);
        driver.tap(425, 360);
        // 600 ms moves playback onto note 0.
        driver.frame(600);
        assertEquals(0, stage.select_note);
        int level = stage.level, percent = stage.level_percent;

        controller.pause();
        // 61 s of looper time while paused leave the song flagged as playing, the note unchanged,
        // and level and level_percent as they were.
        StageDriver.idle(61000);
        assertTrue(stage.isPlayingSong);
        assertEquals(0, stage.select_note);
        assertEquals(level, stage.level);
        assertEquals(percent, stage.level_percent);

        controller.resume();
        // After resume, 300 ms is enough for playback to move on to note 1.
        StageDriver.idle(300);
        assertEquals(1, stage.select_note);
    }

    @Test
    public void backWhilePlayingStopsAndStays() throws Exception {
        addNote(3, 300, 160);
        driver.tap(425, 360);
        driver.frame(600);
        // The first back press only stops playback and keeps the activity open; the second
        // finishes it.
        activity.onBackPressed();
        assertFalse(stage.isPlayingSong);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
