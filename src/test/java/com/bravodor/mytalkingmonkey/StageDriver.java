package com.bravodor.mytalkingmonkey;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays a stage as the device would: its own renderer draws frames on a GL that does nothing but
 * hand out texture ids, and touches go through dispatchTouchEvent. The surface is the game's own
 * size, so a game point is a screen pixel.
 */
class StageDriver {
    /**
     * The stage is also the touch target, and the renderer is driven directly rather than by a GL
     * thread.
     */
    final GLSurfaceView stage;
    final GLSurfaceView.Renderer renderer;
    /** The stage's frame clock; null for the stages timed by a CountDownTimer. */
    Field lastTime;
    int nextTexture = 1;
    /** Runs once at the frame's glClear, while the stage is in the middle of drawing that frame. */
    Runnable midFrame;
    /**
     * A GL whose every call returns null. Only void GL methods may be called by the stage, since a
     * null for a primitive return type throws.
     */
    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glClear") && midFrame != null) {
                    // Cleared before running, so the runnable fires once, and one it sets itself
                    // waits for the next glClear.
                    Runnable run = midFrame;
                    midFrame = null;
                    run.run();
                }
                if (method.getName().equals("glGenTextures"))
                    for (int i = 0; i < (int) args[0]; i++)
                        ((int[]) args[1])[(int) args[2] + i] = nextTexture++;
                return null;
            });

    StageDriver(GLSurfaceView stage, int gameWidth) throws Exception {
        this.stage = stage;
        // GLSurfaceView keeps its renderer in this private field. Calling it directly draws each
        // frame on the test thread.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) field.get(stage);
        try {
            // A stage without a lastTime field is timed by a CountDownTimer on the main Looper, so
            // frame() advances the Looper instead.
            lastTime = stage.getClass().getDeclaredField("lastTime");
            lastTime.setAccessible(true);
        } catch (NoSuchFieldException timerStage) {
            lastTime = null;
        }
        renderer.onSurfaceCreated(gl, null);
        // 800 high. With a gameWidth of 450 every test point is a game point.
        renderer.onSurfaceChanged(gl, gameWidth, 800);
    }

    /** Plays one frame of step ms: by the stage's own clock, or by the main Looper's timer. */
    void frame(long step) throws Exception {
        if (lastTime != null)
            lastTime.setLong(stage, System.currentTimeMillis() - step);
        else
            idle(step);
        renderer.onDrawFrame(gl);
    }

    void play(long ms) throws Exception {
        // Rounds up to whole 50 ms frames: play(1000) is 20 frames, play(30) is one.
        for (long t = 0; t < ms; t += 50)
            frame(50);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        stage.dispatchTouchEvent(event);
        // The event goes back to the pool, so the stage must not hold on to it after dispatch.
        event.recycle();
    }

    void press(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    void release(float x, float y) {
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void tap(float x, float y) {
        press(x, y);
        release(x, y);
    }

    /** A drag in steps of at most 5 units, as a finger reports it. */
    void drag(float x1, float y1, float x2, float y2) {
        press(x1, y1);
        // Always at least one move, even for zero distance. drag(300, 240, 360, 240) spans 60,
        // giving 12 + 1 = 13 moves, and the last lands exactly on (x2, y2).
        int steps = (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 5) + 1;
        for (int i = 1; i <= steps; i++)
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        release(x2, y2);
    }

    static SharedPreferences records() {
        // Mode 0 is MODE_PRIVATE. This is the file the stages write their highest scores to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.bravodor.mytalkingmonkey", 0);
    }
}
