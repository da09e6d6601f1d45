/*
 * Runs a one-screen game of swinging from a rope and landing on bars, on an OpenGL ES 1.0 surface.
 * It works in a fixed 480x800 design space that is scaled to the real view. Each frame,
 * onDrawFrame advances the timers, the cloud and water scroll and a state machine held in
 * game_status (walk, swing, fall, fall into water, move bars, game over), then paints every layer
 * through the DrawImage helpers and per-call text and line textures. Touch and back-button
 * handlers run on the UI thread and share these fields with the render thread, so both lock on
 * this view. InitValue loads the stored maximum and creates textures before calling ResetGame, and
 * a SoundPool loads up to four sounds by key on first use.
 */
package com.bravodor.mytalkingmonkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * All game state lives in fields; positions are in design pixels with y growing downward, matching
 * the projection set in onSurfaceChanged.
 */
public class FlyingStage extends GLSurfaceView{
    String package_name = "com.bravodor.mytalkingmonkey";
    /**
     * A unit quad of four xyz vertices centred on the origin, taking 4*3*4 = 48 bytes of
     * native-order floats; DrawLine and DrawString rely on it being bound by glVertexPointer at
     * the start of each frame, and scale it to their rectangle.
     */
    private FloatBuffer vertexBuffer; // buffer holding the vertices           
    /**
     * One generator is shared by the cloud choice, bar ids and heights, and the jitter offsets.
     */
    Random rand = new Random();
 
    // Timer
    long lastTime = System.currentTimeMillis(); //ms
    
    //--------------------------------------------------------------------------------------------------------------
    //sound:
    SoundPool soundPool = new SoundPool(4,AudioManager.STREAM_MUSIC,0); //max 4 sound
    /**
     * soundPoolID and soundKey are parallel arrays: slot i holds the SoundPool sample id for key
     * soundKey[i], and only the first number_sound slots are filled, in order of first use.
     */
    int[] soundPoolID = new int[MAX_NUMBER_SOUND];
    String[] soundKey = new String[MAX_NUMBER_SOUND];
    int number_sound = 0;
    /**
     * -9999 means no stream is remembered; StopLastSound only acts when a real stream id returned
     * by play() is stored.
     */
    int last_sound_id = -9999;
   
    //--------------------------------------------------------------------------------------------------------------
    //Game states
    static final int STATUS_WALK = 0;
    static final int STATUS_SWING = 1;
    static final int STATUS_DOWN = 2;
    static final int STATUS_DOWN_WATER = 3;
    static final int STATUS_MOVE_BAR = 4;
    static final int STATUS_GAMEOVER = 5;
    //All Screen Size
    int screenWidth;
    /**
     * Real surface size in pixels and its ratio to the 480x800 design size, set in
     * onSurfaceChanged; every draw multiplies design coordinates by the scale and touch handling
     * divides by it.
     */
    int screenHeight;
    float screenScaleWidth;
    float screenScaleHeight;
    
    /**
     * The order matters because draw calls use raw indices into this array: 0-12 are the flying_
     * player frames, 13+id is the bar image for bar id 0-11, 25-27 the clouds, 28 the sky, 29-30
     * the water, and 31-33 the text and game-over images.
     */
    String[] image_name =  {
    		"flying_0",
    		"flying_1",
    		"flying_2",
    		"flying_3",
    		"flying_4",
    		"flying_5",
    		"flying_6",
    		"flying_7",
    		"flying_8",
    		"flying_9",
    		"flying_10",
    		"flying_11",
    		"flying_12",
    		
    		"flying_bar1",
    		"flying_bar2",
    		"flying_bar3",
    		"flying_bar4",
    		"flying_bar5",
    		"flying_bar6",
    		"flying_bar7",
    		"flying_bar8",
    		"flying_bar9",
    		"flying_bar10",
    		"flying_bar11",
    		"flying_bar12",
    		
    		"flying_cloud1",
    		"flying_cloud2",
    		"flying_cloud3",
    		
    		"flying_sky",
    		"flying_water1",
    		"flying_water2",
    
    		"text_diem",
    		"text_diemkyluc",
    		"swing_gameover",
    };
    
    //Texture
    Texture[] image = new Texture[image_name.length];
    /**
     * True means the texture must be loaded on its next draw; all are set at start and again
     * whenever the GL surface is created.
     */
    boolean[] image_need_load = new boolean[image_name.length];
    
    //--------------------------------------------------------------------------------------------------------------
    
    class SBar
    {
    	/**
    	 * x is the bar's horizontal centre and y its top edge, in design pixels; id selects the
    	 * width in bar_width and the image at index 13+id.
    	 */
    	public float x;
    	public float y;
    	public int id;
    };
    
    /**
     * player_y is the sprite's top and player_x its centre, so standing on a bar means player_y =
     * bar.y - PLAYER_HEIGHT.
     */
    static final int PLAYER_WIDTH = 80;
    static final int PLAYER_HEIGHT = 80;
    
    /**
     * Fixed pivot of the swing; in STATUS_SWING the grey line is drawn from here to the player.
     */
    static final int X0 = 180;
    static final int Y0 = 132;
    
    //Game Status Variable
    int flying_diem = 0;
    /**
     * Kept as the running maximum of flying_diem, clamped to 0..999 on load and saved to
     * preferences whenever it grows.
     */
    int flying_diemkyluc = 0;
    
    /**
     * Milliseconds left before a release may restart after game over; counted down each frame and
     * clamped at 0.
     */
    int time_out_close_popup = 0;
    
    /**
     * Holds one of the STATUS_ constants; onDrawFrame's update switch and draw switch both branch
     * on it, and the touch handlers act only in STATUS_SWING and STATUS_GAMEOVER.
     */
    int game_status;
    
    /**
     * cloud_x runs from 480 down to -104, where the cloud wraps back to 480 with a new random
     * cloud_id of 0-2.
     */
    int cloud_id;
    float cloud_x;
    /**
     * Scroll offset of the water strip, kept in (-96, 0] so its pattern wraps every 96 pixels.
     */
    float water_x = 0;
    /**
     * Index of the bar the player is falling toward or has just landed on, while bar[1 -
     * bar1_index] is the other one; swapping it in STATUS_MOVE_BAR reuses the slot of the bar that
     * left the screen.
     */
    int bar1_index;
    boolean bar_changed; //false: hien tai --> cu; true: cu --> hien tai
    /**
     * rung_x and rung_y are random offsets added to most draw positions while rung_time (ms) is
     * positive; rung_ms counts down to the next new offset.
     */
    int rung_x = 0;
    int rung_y = 0;
    int rung_time = 0;
    int rung_ms = 0;
    /**
     * Width per bar id, indexed by SBar.id; with x as the centre, a bar spans x - w/2 to x + w/2.
     */
    int[] bar_width = {60, 60, 60, 60, 90, 90, 90, 90, 120, 120, 120, 120}; //bar_id: index runs from 0 to 11
    
    /**
     * Exactly two bars exist, and they are reused rather than reallocated.
     */
    SBar bar[] = new SBar[2];
    
    /**
     * Walk frame 0-9 and the ms accumulated toward the next 75 ms step.
     */
    int player_walk_frame;
    int player_walk_frame_ms;
    float player_x;
    float player_y;
    /**
     * Velocity in pixels per ms; set by each swing step and carried into the fall when a press
     * starts it.
     */
    float player_vx;
    float player_vy;
    
    /**
     * day_length is the rope length from (X0, Y0) and day_angle is positive to the right of
     * vertical; day_a_angle keeps a fixed magnitude and flips sign each time the player passes X0.
     */
    float day_length, day_angle, day_v_angle, day_a_angle; //Sai Phan
     
    public FlyingStage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // Requests an RGBA 8888 surface with no depth or stencil buffer; layering comes purely
        // from draw order.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(new MyRenderer());

        // setup the array-of-structs vertex buffer
            ByteBuffer vbb = ByteBuffer.allocateDirect(3*4*4);
            // Buffers handed to GL must be direct and in native byte order.
            vbb.order(ByteOrder.nativeOrder());
            vertexBuffer = vbb.asFloatBuffer();
            float vertices[] = {
                    -0.5f, -0.5f, 0.0f,
                     0.5f, -0.5f, 0.0f,
                    -0.5f,  0.5f, 0.0f,
                     0.5f,  0.5f, 0.0f,
            };
            vertexBuffer.put(vertices);
            // Rewinds so GL reads from the first vertex.
            vertexBuffer.position(0);
            
    	//Read Value
    	InitValue();
	}

    /**
     * Runs once from the constructor: restores the stored maximum, allocates both bars, picks the
     * first cloud and registers all textures, then resets the game.
     */
    void InitValue()
    {
    	//Load Player Scores
		flying_diemkyluc = LoadValue("flying_diemkyluc");
		// Clamps to the 0..999 range the counter itself can reach; a key that was never saved
		// reads as 0.
		if (flying_diemkyluc < 0 ) flying_diemkyluc = 0;
		if (flying_diemkyluc > 999 ) flying_diemkyluc = 999;
    	
		//
    	bar[0] = new SBar();
    	bar[1] = new SBar();
    	
    	//Load cloud and texture resources
    	cloud_id = rand.nextInt(3);
    	// nextInt(584) - 104 gives -104..479, the same range the cloud scrolls through.
    	cloud_x = rand.nextInt(584)-104;
    	
    	for (int i = 0; i<image_name.length; ++i){
			// Resolves each name to a drawable resource id only; the bitmap is loaded lazily by
			// the draw helpers on the GL thread.
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}
    	
    	//ResetGame
        ResetGame();
    }
    
	/**
	 * Puts the player on bar[1] at (400, 300) and a random target bar[0] at x 80; bar1_index 0
	 * marks bar[0] as the bar to land on.
	 */
	void ResetGame()
	{
		flying_diem = 0;
		
		//Setup bar
		bar[0].id = rand.nextInt(12);
		bar[0].x = 80;
		// The target's top lies between 450 and 599, always below the standing bar's 300.
		bar[0].y = rand.nextInt(150)+450;
		
		bar[1].id = rand.nextInt(12);
		bar[1].x = 400;
		bar[1].y = 300;
		
		bar1_index = 0;
		
		//Setup player
		player_x = 400;
		// 220 = 300 - PLAYER_HEIGHT, so the player stands on top of bar[1].
		player_y = 220;
		player_walk_frame = 0;
		player_walk_frame_ms = 0;
		
		game_status = STATUS_WALK;
	}
    
    /**
     * Registers a key once; repeated keys, and any key after MAX_NUMBER_SOUND have been added, are
     * ignored.
     */
    void AddSound(String soundKey_in, String soundFile)
    {
		for (int i=0;i<number_sound;++i)
		{
			if (soundKey_in.compareTo(soundKey[i])==0) return;
		}
		if (number_sound<MAX_NUMBER_SOUND)
		{
			soundKey[number_sound] = soundKey_in;
			// The listener is set on the whole pool and plays each sample that loads with status
			// 0, so the first PlaySound of a new key is heard once loading finishes.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					if (status == 0) {
						last_sound_id = soundPool.play(sampleId, 1, 1, 1, 0, 1f);
					}
				}
			});
			// soundFile is looked up as a raw resource under package_name, and the returned sample
			// id goes into the same slot as its key.
			soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(soundFile, "raw", package_name), 1);
			++number_sound;
		}
    }
    
    /**
     * A key that is already loaded plays at once; otherwise AddSound loads it, using the key as
     * the resource name, and the load listener plays it.
     */
    void PlaySound(String soundKey_in)
    {
    	if (soundKey_in=="") return;
    	for (int i=0;i<number_sound;++i)
		{
			if (soundKey_in.compareTo(soundKey[i])==0)
			{
				last_sound_id = soundPool.play(soundPoolID[i], 1, 1, 1, 0, 1f);
				return;
			}
		}
		
		//Nếu chưa thấy thì load sound vào bank
		AddSound(soundKey_in, soundKey_in);
    }
    
    /**
     * Only the most recent stream is stopped; earlier overlapping streams keep playing.
     */
    void StopLastSound()
    {
    	if (last_sound_id!=-9999)
    	{
	        soundPool.stop(last_sound_id); //Stop the last game sound
	        last_sound_id = -9999;
    	}
    }
        
    
	
    /**
     * Writes synchronously with commit into the preferences file named after package_name.
     */
    void SaveValue(String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(package_name, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    
    /**
     * Returns 0 when the key was never saved.
     */
    int LoadValue(String key) {
		//Restore preferences
    	SharedPreferences settings = context.getSharedPreferences(package_name, 0);
    	return settings.getInt(key,0);
    }
    
    /**
     * Raises flying_diem by one up to 999, keeps flying_diemkyluc as its maximum and saves it
     * immediately, then plays am3; at 999 nothing changes and no sound plays.
     */
    void CongDiem() {
    	if (flying_diem<999)
    	{
    		flying_diem++;
    		if (flying_diemkyluc <flying_diem) {
    			flying_diemkyluc=flying_diem;
    			SaveValue("flying_diemkyluc",flying_diemkyluc);
    		}
    		PlaySound("am3");
    	}
    }
    
    /**
     * Pauses the GL render thread and silences the last sound; if the surface is recreated on
     * resume, onSurfaceCreated marks every texture for reload.
     */
    public void Pause() {
        onPause();
        StopLastSound();
    }

    public void Resume() {
        onResume();
    }
    
    /**
     * Frees every texture and the SoundPool; a released pool cannot be used again, so this has to
     * be the last call.
     */
    public void Destroy() {
    	for (int i = 0; i<image_name.length; ++i){
    		image[i].destroy();
		}
    	soundPool.release();
    }
	
	/**
	 * Draws texture texID at its own size with its top-left at design (x, y), scaled to the
	 * screen; the first draw after its flag is set loads the bitmap, so loading happens on the GL
	 * thread.
	 */
	void DrawImage2(GL10 gl,int texID, float x, float y){
    	//Load bitmap
	    if (image_need_load[texID]) {image_need_load[texID] = false; image[texID].load(getContext());}
	    
	    // Draw background
	    image[texID].prepare(gl,GL10.GL_CLAMP_TO_EDGE);
	    image[texID].draw(gl, x*screenScaleWidth,y*screenScaleHeight,image[texID].getWidth()*screenScaleWidth,image[texID].getHeight()*screenScaleHeight,0);
    }
	
	/**
	 * Same as DrawImage2, except rotate_angle is passed through to Texture.draw.
	 */
	void DrawImage2_rotate(GL10 gl,int texID, float x, float y, float rotate_angle){
    	//Load bitmap
	    if (image_need_load[texID]) {image_need_load[texID] = false; image[texID].load(getContext());}
	    
	    // Draw background
	    image[texID].prepare(gl,GL10.GL_CLAMP_TO_EDGE);
	    image[texID].draw(gl, x*screenScaleWidth,y*screenScaleHeight,image[texID].getWidth()*screenScaleWidth,image[texID].getHeight()*screenScaleHeight,rotate_angle);
    }
	
	/**
	 * Stretches the texture to width by height design pixels instead of its own size.
	 */
	void DrawImage3(GL10 gl,int texID, float x, float y, float width, float height){
    	//Load bitmap
	    if (image_need_load[texID]) {image_need_load[texID] = false; image[texID].load(getContext());}
        
	    // Draw background
	    image[texID].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
	    image[texID].draw(gl, x*screenScaleWidth,y*screenScaleHeight,width*screenScaleWidth,height*screenScaleHeight,0);
    }
    
    /**
     * Runs on the GL thread; onDrawFrame both advances the game and draws it.
     */
    private final class MyRenderer implements GLSurfaceView.Renderer {
    	
        // Called when the surface is created or recreated.
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glEnable(GL10.GL_ALPHA_TEST);            //Enable Alpha Testing
            gl.glEnable(GL10.GL_BLEND);                    //Enable Blending
            // A source factor of GL_ONE treats colours as already multiplied by alpha, which
            // matches bitmaps uploaded from Android.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);//Set The Blending Function
        	gl.glDisable(GL10.GL_DEPTH_TEST);
            
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            // Both client arrays stay enabled for the whole context; every quad uses a vertex and
            // a texture coordinate array.
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        	
            // A new surface brings a new GL context in which earlier textures no longer exist, so
            // all are marked for reload.
            for (int i = 0; i<image_name.length; ++i){
				image_need_load[i] = true;
			}
        }

        // Called when the size of the surface changed.
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            // Sets the current clear color to white.
            gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            
            screenWidth = w;
            screenHeight = h;
            // Example: a 1080x1920 surface gives scales 2.25 and 2.4, so the design point (480,
            // 800) maps to the bottom-right corner.
            screenScaleWidth = (float)screenWidth/screenWidth_init;
            screenScaleHeight = (float)screenHeight/screenHeight_init;
            
            
            // Set the viewport (display area) to cover the entire window
            gl.glViewport(0, 0, screenWidth, screenHeight);        
         
            // setup projection matrix
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Top 0 and bottom screenHeight make y grow downward in pixel units, matching Android
            // and the design coordinates.
            gl.glOrthof(0, screenWidth, screenHeight, 0, -1, 1);
            // setup model-view matrix
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
        }

        @Override
        // Called to draw the current frame.
        public void onDrawFrame(GL10 gl) {
        	// Touch and back handlers are synchronized on this same view, so they never change
        	// game state in the middle of a frame.
        	synchronized (FlyingStage.this) {
        		/////////////////////// Timer
        	    long now = System.currentTimeMillis();
        	    // Frame time in ms, capped at 100 so a long stall (pause, GC) advances physics
        	    // by at most 100 ms and cannot throw the player through a bar.
        	    int elapsed = (int)(now - lastTime);
        	    lastTime = now;
        	    if (elapsed > 100) elapsed = 100;
        	    if (time_out_close_popup>0){
        	    	time_out_close_popup -= elapsed;
        	    	if (time_out_close_popup<=0) time_out_close_popup = 0;
        	    }
        	    //Di chuyen may
        	    cloud_x -= 0.01f*elapsed;
        	    // At 0.01 px/ms a 16 ms frame shifts the cloud 0.16 px; past -104 it restarts at
        	    // 480, at the right edge of the design width.
        	    if (cloud_x<=-104) 
        	    {
        	    	cloud_x = 480; 
        	    	cloud_id = rand.nextInt(3);
        	    }
            
        	    //Di chuyen Sông
        	    water_x -= 0.03f*elapsed; 
        	    // Wraps in whole 96-pixel steps; for example, -100.5 becomes -4.5.
        	    while (water_x<=-96)
        	    	water_x+=96;///Loop
            
        	    switch (game_status)
        	    {
        	    case STATUS_WALK: //Da dung tren bar
        	    	// Walks left at 0.05 px/ms on bar[1 - bar1_index] until 16 px inside its left
        	    	// edge; a bar at x 400 with id 0 (width 60) stops the player at 400 - 30 + 16
        	    	// = 386.
        	    	player_x -= 0.05f*elapsed;
        	    	if (player_x<bar[1-bar1_index].x-bar_width[bar[1-bar1_index].id]/2+16)
        	    	{
        	    		player_x = bar[1-bar1_index].x-bar_width[bar[1-bar1_index].id]/2+16;
        	    		//Init swinging values:
        	    		day_length = (float) Math.sqrt((player_x-X0)*(player_x-X0)+(player_y-Y0)*(player_y-Y0));
        	    		// From the pivot (180, 132) to the player at (386, 220), dx 206 and dy 88
        	    		// give a length of about 224 and asin(206/224) of about 1.17 rad.
        	    		day_angle = (float) Math.asin((player_x-X0)/day_length); //angle from the vertical
        	    		day_v_angle = 0; //vận tốc (theo radian / ms)
        	    		// Starting negative pulls the angle back toward the vertical.
        	    		day_a_angle = -0.000002f; //acceleration (radian / ms^2)
            		
        	    		player_vx = 0;
        	            player_vy = 0;
        	            game_status = STATUS_SWING;
        	    	}else		
        	    	{
        	    		//Update Animation Frame
        	            player_walk_frame_ms += elapsed;
        	            // Steps through frames 0-9, one every 75 ms; any leftover beyond 75 ms is
        	            // dropped.
        	            if (player_walk_frame_ms >= 75) {
        	            	player_walk_frame_ms = 0;
        	            	player_walk_frame = (player_walk_frame+1)%10;
        	            }
        	    	}
        	    	break;
        	    case STATUS_SWING: //Dang swing
        	    	// The velocity is updated first and the angle then uses the new velocity.
        	    	day_v_angle += day_a_angle*elapsed;
        	    	day_angle += day_v_angle*elapsed;
            	
        	    	// The position lies on a circle about (X0, Y0); since y grows downward, cos
        	    	// gives the drop below the pivot.
        	    	float new_player_x = X0 + day_length * (float) Math.sin(day_angle);
        	    	float new_player_y = Y0 + day_length * (float) Math.cos(day_angle);
            	
        	    	//Velocity
        	    	player_vx = (new_player_x-player_x)/elapsed;
        	    	player_vy = (new_player_y-player_y)/elapsed;
            	
        	    	//Player position:
        	    	player_x = new_player_x;
        	    	player_y = new_player_y;
            	
        	    	//Check at the end of mid position:
        	    	if (day_a_angle>0){
        	    		// Flips the acceleration at each crossing of X0 so that it always points
        	    		// back toward the vertical; with a fixed magnitude the player swings out
        	    		// to about the starting angle on each side, and canh plays at every
        	    		// crossing.
        	    		if (player_x>=X0){
        	    			day_a_angle = -day_a_angle;
        	    			PlaySound("canh");
        	    		}
        	    	}
        	    	else{
        	    		if (player_x<X0){
        	    			day_a_angle = -day_a_angle;
        	    			PlaySound("canh");
        	    		}
        	    	}
        	    	break;
        	    case STATUS_DOWN: //Dang roi
        	    	//Update Player
        	    	player_x += player_vx*elapsed;
        	    	player_vy += 0.001f*elapsed;
        	    	player_y += player_vy*elapsed;
            	
        	    	//Check collision
        	    	if (player_y >= bar[bar1_index].y-PLAYER_HEIGHT)
        	    	{
        	    		// The centre must lie in [x - w/2, x + w/2); a bar at x 80 with width 90
        	    		// catches player_x from 35 up to, but not including, 125.
        	    		if ((player_x >= bar[bar1_index].x - bar_width[bar[bar1_index].id]/2)
        	    				&&(player_x < bar[bar1_index].x + bar_width[bar[bar1_index].id]/2))
        	    		{
        	    			//Chan duoc bar, update
        	    			player_y = bar[bar1_index].y-PLAYER_HEIGHT;
        	    			game_status = STATUS_MOVE_BAR;
        	    			bar_changed = false;
        	    			CongDiem();
        	    		}
        	    		else
        	    		{
        	    			//Roi xuong nuoc
        	    			game_status = STATUS_DOWN_WATER;
        	    		}
        	    	}
        	    	break; 
        	    case STATUS_DOWN_WATER: //Dang roi xuong nuoc
        	    	//Update Player
        	    	player_x += player_vx*elapsed;
        	    	player_vy += 0.001f*elapsed;
        	    	player_y += player_vy*elapsed;
            	
        	    	//Check collision
        	    	if (player_y >= 680){
        	    		player_y = 680;
        	    		// Setting time_out_close_popup to 1000 blocks the release-to-restart for one
        	    		// second.
        	    		game_status = STATUS_GAMEOVER;
        	    		time_out_close_popup = 1000;
            		
        	    		// Starts the 500 ms jitter that is handled after the switch.
        	    		rung_time = 500;
            		
        	    		PlaySound("hit");
        	    		PlaySound("gameover");
        	    	}
            	
        	    	break;
        	    case STATUS_MOVE_BAR: //Dang di chuyen bar tu mid-bar vi tri giua man hinh
        	    	// Moves the landed bar right at 0.2 px/ms and lifts it to y 300, with the
        	    	// player riding on it and the other bar held 320 px to its right. In phase one
        	    	// (bar_changed false), that other bar leaves the screen and its slot is reused
        	    	// as a new target. In phase two, the target scrolls in until it reaches x 80.
        	    	if (bar_changed)
        	    	{
        	    		//Dịch bar cũ lên giữa:
        	    		if (bar[1-bar1_index].y > 300){
		            		bar[1-bar1_index].y -= 0.2f*elapsed;
		            		if (bar[1-bar1_index].y<=300) bar[1-bar1_index].y=300;
		            		// The player is kept on top of the rising bar.
		            		player_y = bar[1-bar1_index].y-PLAYER_HEIGHT;
        	    		}
        	    	} 
        	    	else
        	    	{
        	    		//Dịch bar hiện tại lên giữa:
        	    		if (bar[bar1_index].y > 300){
		            		bar[bar1_index].y -= 0.2f*elapsed;
		            		if (bar[bar1_index].y<=300) bar[bar1_index].y=300;
		            		player_y = bar[bar1_index].y-PLAYER_HEIGHT;
        	    		}
        	    	}
            	
        	    	//Dich chuyển bar:
        	    	bar[bar1_index].x += 0.2f*elapsed;
        	    	player_x += 0.2f*elapsed;
            	
        	    	//cập nhật bar mới
        	    	bar[1-bar1_index].x = bar[bar1_index].x+320;
        	    	if (bar_changed == false)
        	    	{
        	    		// x 540 is reached when the moving bar is at x 220, after 140 px of travel
        	    		// from 80, or about 700 ms at 0.2 px/ms.
        	    		if (bar[1-bar1_index].x>=540)
        	    		{
        	    			bar1_index = 1-bar1_index;
        	    			bar[bar1_index].id = rand.nextInt(12);
        	    			// The new target starts 320 px left of the landed bar (220 - 320 =
        	    			// -100), off the left edge, with a random id and a top between 450 and
        	    			// 599.
        	    			bar[bar1_index].x = bar[1-bar1_index].x - 320;
        	    			bar[bar1_index].y = rand.nextInt(150)+450;
        	    			bar_changed = true;
        	    		}
        	    	}
            	
        	    	//Khi một bar đã di chuyển về vị trí đc chỉnh định
        	    	if (bar_changed==true)
        	    	{
        	    		// Any overshoot past 80 is taken off the player as well, so the landed bar
        	    		// ends at exactly 400 and the player keeps its place on it; a target at
        	    		// 81.5 moves player_x back by 1.5.
        	    		if (bar[bar1_index].x>=80)
        	    		{
        	    			player_x -= bar[bar1_index].x-80;
        	    			bar[bar1_index].x = 80;
        	    			bar[1-bar1_index].x = bar[bar1_index].x+320;
            			
        	    			//Setup animation:
        	    			//repeat from walking animation:
        	    			game_status = STATUS_WALK;	
        	    		}
        	    	}
        	    	break;
        	    // Nothing moves here; only OnAllReleased or onBackPressed leave this state.
        	    case STATUS_GAMEOVER:
        	    	break;
        	    };
            
        	    //Rung man hinh
        	    if (rung_time>0)
	    		{
        	    	rung_time-=elapsed;
        	    	if (rung_time<=0)
        	    	{
        	    	   rung_time = 0;
        	    	   // Clears both offsets so that nothing stays displaced after the jitter
        	    	   // ends.
        	    	   rung_x = rung_y = 0;
        	    	}
        	    	else
        	    	{
        	    		rung_ms -= elapsed;
        	    		if (rung_ms<=0)
        				{
        	    			rung_ms = 50;
        	    			// A new offset every 50 ms, shrinking with the time left: at rung_time
        	    			// 500, nextInt(21) - 10 gives -10..10; at 100, nextInt(5) - 2 gives
        	    			// -2..2.
        	    			rung_x = rand.nextInt(rung_time/25+1)-rung_time/50;
        	    			rung_y = rand.nextInt(rung_time/25+1)-rung_time/50;
        				}
        	    	}
	    		}
            
        	    //--------------------------------------------------------------------------------
            
        	    // clear Screen
        	    gl.glClear(GLES10.GL_COLOR_BUFFER_BIT);

        	    // Binds the shared quad as the vertex source for every draw this frame, including
        	    // text and the rope.
        	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

        	    // With depth testing off, layers stack in call order: sky, cloud, bars, player,
        	    // water, labels, dialog.
        	    DrawImage2(gl,28, 0,0); //sky
        	    DrawImage2(gl,25+cloud_id, cloud_x + rung_x, rung_y + 170); //cloud
            
        		// Each bar is drawn from its left edge, centre minus half its width, plus the
        		// jitter.
        		DrawImage2(gl,13+bar[bar1_index].id, bar[bar1_index].x - bar_width[bar[bar1_index].id]/2 + rung_x, bar[bar1_index].y + rung_y); //bar
        		DrawImage2(gl,13+bar[1-bar1_index].id, bar[1-bar1_index].x - bar_width[bar[1-bar1_index].id]/2 + rung_x, bar[1-bar1_index].y + rung_y); //bar

        	    //Draw Player
        		switch (game_status){
        	    case STATUS_WALK: 
        	    	// Sprites are drawn from x - PLAYER_WIDTH/2, so player_x is the centre.
        	    	DrawImage2(gl,player_walk_frame, player_x-PLAYER_WIDTH/2, player_y); 
        	    	break;
        		case STATUS_MOVE_BAR: 
        		case STATUS_DOWN: 
        		case STATUS_DOWN_WATER: 
        	    	// A single image (index 11) serves riding, falling and falling into water.
        	    	DrawImage2(gl,11, player_x-PLAYER_WIDTH/2, player_y); 
        	    	break;
        	    // While swinging, the sprite is placed above its hanging point and rotated by
        	    // -day_angle*50/PI; day_angle 1.17 passes about -18.6.
        	    case STATUS_SWING:
        	    	//Angle: day_angle
        	    	DrawImage2_rotate(gl,10, player_x-PLAYER_WIDTH/2, player_y-PLAYER_HEIGHT, -day_angle*50/(float) Math.PI); 
            	
        	    	// The rope is rebuilt as a fresh texture from the pivot to the player every
        	    	// frame.
        	    	DrawLine(gl, Color.rgb(128, 128, 128), X0, Y0, player_x, player_y);
        	    	break;
        	    case STATUS_GAMEOVER: 
        	    	DrawImage2(gl,12, player_x-PLAYER_WIDTH/2, player_y); 
        	    	break;
        		}
        	    DrawImage2(gl,29, water_x + rung_x, rung_y + 710); //water
        	    DrawImage2(gl,30, rung_x, rung_y + 719); //water
            
        	    DrawImage2(gl, 32, 16,92);
        	    DrawImage2(gl, 31, 150,92);
        	    // Each number is drawn right-aligned at x 64 in a 64x36 box, so its digits grow
        	    // leftward from the box's right edge.
        	    DrawString(gl, String.format("%d",flying_diemkyluc), Paint.Align.RIGHT, 28, Typeface.BOLD, Color.rgb(60, 60, 60), 62, 95, 64, 36, 64, 19);
        	    DrawString(gl, String.format("%d",flying_diem), Paint.Align.RIGHT, 28, Typeface.BOLD, Color.rgb(60, 60, 60), 196, 95, 64, 36, 64, 19);
            
        	    //Draw Dialog
        	    if (game_status == STATUS_GAMEOVER){
        	    	DrawImage2(gl,33, 92,228); //Bang diem
        	    	// Centred at text x 100, the middle of a 200x100 box.
        	    	DrawString(gl, String.format("%d",flying_diem), Paint.Align.CENTER, 72, Typeface.BOLD, Color.rgb(60, 60, 60), 140, 284, 200, 100, 100, 55);
        	    }
        	}
        }

        /**
         * Rasterises the segment into a bitmap the size of its bounding box, uploads it as a
         * one-off texture, draws it stretched over that box and then deletes both; the sizes are
         * truncated to int with a minimum of 1, so a vertical line gets a bitmap 1 pixel wide.
         */
        void DrawLine(GL10 gl, int color, float x1, float y1, float x2, float y2) {
        	// setup texture-coordinates buffer
            ByteBuffer tbb = ByteBuffer.allocateDirect(4*2*4);
            tbb.order(ByteOrder.nativeOrder());
            FloatBuffer textureBuffer = tbb.asFloatBuffer();
            // The order of vertexes are for a TRIANGLE_STRIP as follows:
            // 0 -- 1
            // | \  |
            // |  \ |
            // 2 -- 3
            //(x,y)
            float texCoords[] = {
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 1.0f,
            };
            textureBuffer.put(texCoords);
            textureBuffer.position(0);	   
            
            int w = (int)Math.abs(x2-x1); if (w== 0) w=1;
            int h = (int)Math.abs(y2-y1); if (h== 0) h=1;
            
            Bitmap textureBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas textureCanvas = new Canvas(textureBitmap); 
            // Clear Transparent
            textureBitmap.eraseColor(0);
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
            textPaint.setColor (color);
            textPaint.setStrokeWidth(1);
            float min_x = (x1<x2) ? x1:x2;
            float min_y = (y1<y2) ? y1:y2;
            // Endpoints are shifted so the box's top-left is the bitmap origin; (180, 132)-(386,
            // 220) draws from (0, 0) to (206, 88) in a 206x88 bitmap.
            textureCanvas.drawLine(x1-min_x, y1-min_y, x2-min_x, y2-min_y, textPaint);
            
            // Generate a new OpenGL texture ID.
            int tex_id[] = new int[1];
            gl.glGenTextures(1, tex_id, 0);

            // Bind the texture.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tex_id[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);       
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
            
            // Create the texture.            
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
            
            //Enable texturing e bind new texture ID:    
            gl.glEnable( GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tex_id[0]);
            
            // GL_CLAMP_TO_EDGE for no wrapping
            gl.glTexParameterf( GL10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
            // Clamping keeps filtering at each edge from sampling the opposite edge.
            gl.glTexParameterf( GL10.GL_TEXTURE_2D,GLES10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);              
            
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
            
            // reset the matrix
            gl.glPushMatrix();
            // The quad spans -0.5..0.5, so translating to the box centre and scaling by the box
            // size covers exactly min..min+w.
            gl.glTranslatef((min_x+w/2)*screenScaleWidth, (min_y+h/2)*screenScaleHeight, 0.0f);
            gl.glRotatef(0.0f, 0.0f, 0.0f, 1.0f); // rotate
            gl.glScalef(w*screenScaleWidth, h*screenScaleHeight, 0); // scale
                        
            // Four vertices as a strip form the quad's two triangles, in the same corner order as
            // the texture coordinates.
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            // Push and pop leave the model-view matrix unchanged for the next draw.
            gl.glPopMatrix();
            
			//Clear the bitmap
			textureBitmap.recycle();
			
			//Clear texture
            GLES10.glDeleteTextures(1, tex_id, 0);
        }
        
		/**
		 * Renders my_text into a text_w by text_h bitmap and draws it as a texture whose top-left
		 * is design (x, y); a texture is created and deleted on every call.
		 */
		void DrawString(GL10 gl, String my_text, Paint.Align align, int font_size, int font_style, int font_color, int x, int y, int text_w, int text_h, int text_x, int text_y){
			//Generate TextureBuffer 
	        ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
	        tbb.order(ByteOrder.nativeOrder());
	        FloatBuffer textureBuffer = tbb.asFloatBuffer();
	        float texCoords[] = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f }; //(x,y)
	        textureBuffer.put(texCoords);
	        textureBuffer.position(0);               
      
	        // Create a new Bitmap to be the OpenGLES texture.
	        Bitmap textureBitmap = Bitmap.createBitmap(text_w, text_h, Bitmap.Config.ARGB_8888);                
	        //Create a Canvas object for drawing onto our bitmap
	        Canvas textureCanvas = new Canvas(textureBitmap);        
	        // Clear the text_bmp
	        textureBitmap.eraseColor(0);           
	        //Draw text on the bitmap        
	        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        Typeface font;
	        // Typeface.create falls back to a default family if the name is not installed.
	        font = Typeface.create("Arial", font_style);
	        textPaint.setTypeface(font);            
	        textPaint.setTextSize(font_size);
	        textPaint.setColor (font_color);
	        textPaint.setTextAlign(align);
	        // drawText puts the baseline at y, so adding a third of the size lowers the glyphs to
	        // sit roughly centred on text_y; at size 28 and text_y 19, the baseline is at 28.
	        textureCanvas.drawText(my_text, text_x,text_y+font_size/3, textPaint);          
	        // Generate a new OpenGL texture ID.
	        int tex_id[] = new int[1];
	        gl.glGenTextures(1, tex_id, 0);            
	              
	        //Create a new OpenGL Texture texture referencing a standard Android bitmap
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex_id[0]);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);       
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
	        
	        // Create the texture.            
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmap, 0);
	        //    
	        // Enable texturing e bind new texture ID:    
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex_id[0]);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);  
	        
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
	        
	        // reset the matrix
	        gl.glPushMatrix();    
	        // text_w/2 uses integer division; x 62 with text_w 64 centres the quad at design x 94.
	        gl.glTranslatef((x+text_w/2)*screenScaleWidth, (y+text_h/2)*screenScaleHeight, 0.0f); // translate into the screen
	        gl.glRotatef(0.0f, 0.0f, 0.0f, 1.0f); // rotate
	        gl.glScalef(text_w*screenScaleWidth, text_h*screenScaleHeight, 0.0f); // scale
	        
	        // draw the image
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	        gl.glPopMatrix();        
	        
			// GLUtils has already copied the pixels into GL, so the bitmap can be recycled before
			// the texture is deleted.
			textureBitmap.recycle();
			
            GLES10.glDeleteTextures(1, tex_id, 0);
		}
    }

    /**
     * Caps how many distinct keys AddSound will load.
     */
    static final int MAX_NUMBER_SOUND = 4;
    /**
     * Design resolution behind screenScaleWidth and screenScaleHeight; every game coordinate
     * assumes this 480x800 screen.
     */
    static final int screenWidth_init = 480;
    static final int screenHeight_init = 800;
    
    /**
     * Set by the constructor before InitValue, which needs it for resources and preferences.
     */
    Context context;
	//Touch Input
	public synchronized boolean onTouchEvent(MotionEvent e) {
		
		// Dividing by the scale turns touch pixels into design coordinates.
		float scale_x = screenScaleWidth;
        float scale_y = screenScaleHeight;
		
        //MULTITOUCH
        float pos_x;
        float pos_y;
        int actionInputMask  = e.getAction() & MotionEvent.ACTION_MASK;
        // For POINTER_DOWN and POINTER_UP, the acting pointer's index is packed into the action
        // bits; for plain DOWN and UP it is 0.
        int actionPointerIdx = ( e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK )
         		                       >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
         		        // Handle touch events.
         		        switch( actionInputMask ){
         		        case MotionEvent.ACTION_DOWN:
            			case MotionEvent.ACTION_POINTER_DOWN:
            				pos_x = e.getX(actionPointerIdx)/scale_x;
            				pos_y = e.getY(actionPointerIdx)/scale_y;
            				int pID = e.getPointerId(actionPointerIdx);
            				OnAllPressed(pID,pos_x,pos_y);
            		        
                            break;         		        	
         		        // Every pointer is reported on each move, so all of them are forwarded.
         		        case MotionEvent.ACTION_MOVE:
         		        	//Di chuyen tung ID toi vi tri cu~
                            final int pointerCount = e.getPointerCount();
         		        	// Generate pointer index and track each pointer
                            for( int i=0; i<pointerCount; ++i ){
                                    // Pointer Index
                                    actionPointerIdx = i;
                                    int id = e.getPointerId(actionPointerIdx);              
                                    float x = e.getX(actionPointerIdx)/scale_x;
                                    float y = e.getY(actionPointerIdx)/scale_y;
                    				OnAllMoved(id,x,y);
                            }
                            
                           
                            break;
         		      	case MotionEvent.ACTION_UP:
         		      	// A cancelled gesture is treated as a release, so it too can restart after
         		      	// game over.
         		      	case MotionEvent.ACTION_CANCEL:
            			case MotionEvent.ACTION_POINTER_UP:
            				pos_x = e.getX(actionPointerIdx)/scale_x;
            				pos_y = e.getY(actionPointerIdx)/scale_y;
            				pID = e.getPointerId(actionPointerIdx);
            				OnAllReleased(pID,pos_x,pos_y);
                            break;
         		}		
        //MULTITOUCH
    	return true;
	}//Touch Input
	
	/**
	 * Any new touch during a swing starts the fall with the last swing velocity; presses in every
	 * other state are ignored.
	 */
	void OnAllPressed(int pID, float x, float y)
	{
		switch (game_status)
        {
        case STATUS_SWING:
        	game_status = STATUS_DOWN;
        	break;
        }
	}
    
	/**
	 * Restarts after game over only once the one-second block has run out.
	 */
	void OnAllReleased(int pID, float x, float y)
	{
		if (game_status == STATUS_GAMEOVER)
		{
			if (time_out_close_popup == 0) 
			{
				ResetGame();
			}
		}
	}
	
	/**
	 * Moves have no effect in this game.
	 */
	void OnAllMoved(int pID, float x, float y)
	{
		
	}
    
 	/**
 	 * During game over, restarts at once without waiting for the block and returns false; in any
 	 * other state it leaves the game alone and returns true.
 	 */
 	public synchronized boolean onBackPressed() {
 		if (game_status == STATUS_GAMEOVER) {
 			ResetGame();
 			return false;
 		}
 		
 		return true;
 	}
}
