/*
 * Runs a timed catch game on a GLSurfaceView, with all layout in a fixed 480x800 unit space that
 * is scaled to the real surface. Touch handlers on the UI thread change shared state such as the
 * status and the line speed. The GL thread's onDrawFrame advances every timer and position each
 * frame, then draws the whole scene, and both sides lock on the view. A tap drops the line; a
 * sprite that crosses the hook window is caught and pulled up, adding a point and two seconds. The
 * best score is saved in SharedPreferences and reloaded at construction.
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

public class FishingStage extends GLSurfaceView
{
	/**
	 * Sizes of the ca and bong_bong arrays; InitValue and the per-frame loops iterate exactly
	 * these counts.
	 */
	final static int NUMBER_CA = 5, NUMBER_BONGBONG = 14;
	
    private FloatBuffer vertexBuffer;
        
    int screenWidth, screenHeight;
    float screenScaleWidth, screenScaleHeight;
    String package_name = "com.bravodor.mytalkingmonkey";
    
	Random rand = new Random();	
        
	/**
	 * Frame clock: onDrawFrame takes the milliseconds since this value as dt and then moves it
	 * forward.
	 */
	long lastTime = System.currentTimeMillis();
    int time_conlai; // tinh theo giay
    int timer_1s = 0;
    
	/**
	 * Up to 4 streams play at once. soundKey and soundPoolID are filled in parallel by index, and
	 * MAX_NUMBER_SOUND caps how many keys AddSound registers.
	 */
	SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	final static int MAX_NUMBER_SOUND = 1;
	int soundPoolID[] = new int[MAX_NUMBER_SOUND];
	String soundKey[] = new String[MAX_NUMBER_SOUND];
	int number_sound = 0;
	/**
	 * -9999 means no stream is recorded, so StopLastSound skips the stop call.
	 */
	int last_sound_id = -9999;

	final static int STATUS_READY = 0, STATUS_PLAY = 1, STATUS_GAMEOVER = 2; // trang thai game
	final static int POPUP_GAMEOVER = 1;
	int popup = 0; // popup bat len va chan tren. popup dang bat
	/**
	 * Milliseconds left before a release may restart after game over; onDrawFrame counts it down
	 * to 0.
	 */
	int time_out_close_popup = 0; // thoi gian tu dong tat popup
	int fishing_diem = 0;
	int fishing_diemkyluc = 0;
	class SCa
	{
		public int id; // mau ca
		public float x, y;
		public float vx;
	}
	SCa ca[] = new SCa[NUMBER_CA];
	/**
	 * 290 is the rest height of the hook, and both the drop and the pull-up clamp back to it.
	 * v_luoicau is in units per ms, positive moving down the screen.
	 */
	float y_luoicau = 290.0f, v_luoicau;
	float a_luoicau; // gia toc luoi cau
	/**
	 * Index into ca of the hooked sprite, or -1 for none. While it is set the line is pulled up
	 * and taps cannot drop it again.
	 */
	int keo_ca = -1; // con ca so may dang duoc keo len mat nuoc		
	boolean tha_cau = false; // bat len dang tha cau
	int game_status = STATUS_READY;
	int back_image = -1; // anh nen
	float thuyen_dy = 0.0f; // di chuyen thuyen
	float thuyen_vy = 0.005f;
	float matnuoc_dy = 0.0f;
	class SBongBong
	{
		public float x, y;
		public float vy;
	}
	SBongBong bong_bong[] = new SBongBong[NUMBER_BONGBONG];
	String image_name[] = 
	{
		/*
		* P_0 Bong bong (x7)
		* P_7 Ca boi sang trai (x14)
		* P_21 Ca mac cau (x14)
		* P_35 Ca boi sang phai (x14)
		* P_49 Dong ho
		* P_50 Thanh dem thoi gian (x4)
		* P_54 Anh nen (x4)
		* P_58 Cho xem ket qua
		* P_59 Luoi cau
		* P_60 Mat nuoc
		* P_61 Bau troi
		* P_62 Chu diem
		* P_63 Chu diem ky luc
		* P_64 Con thuyen
		*/
		"fishing_bongbong1",
		"fishing_bongbong2",
		"fishing_bongbong3",
		"fishing_bongbong4",
		"fishing_bongbong5",
		"fishing_bongbong6",
		"fishing_bongbong7",
		"fishing_cal1",
		"fishing_cal2",
		"fishing_cal3",
		"fishing_cal4",
		"fishing_cal5",
		"fishing_cal6",
		"fishing_cal7",
		"fishing_cal8",
		"fishing_cal9",
		"fishing_cal10",
		"fishing_cal11",
		"fishing_cal12",
		"fishing_cal13",
		"fishing_cal14",
		"fishing_calup1",
		"fishing_calup2",
		"fishing_calup3",
		"fishing_calup4",
		"fishing_calup5",
		"fishing_calup6",
		"fishing_calup7",
		"fishing_calup8",
		"fishing_calup9",
		"fishing_calup10",
		"fishing_calup11",
		"fishing_calup12",
		"fishing_calup13",
		"fishing_calup14",
		"fishing_car1",
		"fishing_car2",
		"fishing_car3",
		"fishing_car4",
		"fishing_car5",
		"fishing_car6",
		"fishing_car7",
		"fishing_car8",
		"fishing_car9",
		"fishing_car10",
		"fishing_car11",
		"fishing_car12",
		"fishing_car13",
		"fishing_car14",
		"fishing_dongho",
		"fishing_dot1",
		"fishing_dot2",
		"fishing_dot3",
		"fishing_dot4",
		"fishing_duoinuoc1",
		"fishing_duoinuoc2",
		"fishing_duoinuoc3",
		"fishing_duoinuoc4",
		"fishing_gameover",
		"fishing_luoicau",
		"fishing_matnuoc",
		"fishing_sky",
		"text_diem",
		"text_diemkyluc",
		"fishing_thuyen"
	};
	/**
	 * Parallel to image_name. Each Texture is created in InitValue and loaded lazily by DrawImage2
	 * or DrawImage3 while its image_need_load flag is true. The drawing code picks entries by
	 * fixed index, so reordering image_name changes what is drawn.
	 */
	Texture image[] = new Texture[image_name.length];
	boolean image_need_load[] = new boolean[image_name.length];

	Context context;
    
    public FishingStage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        this.context = context;
        
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(new MyRenderer());    
        
        // 4 vertices × 3 floats × 4 bytes = 48 bytes, in a direct, native-order buffer as GL
        // requires.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 3 * 4);    
        byteBuffer.order(ByteOrder.nativeOrder());    
        vertexBuffer = byteBuffer.asFloatBuffer();    
        // A unit square centred on the origin, in triangle-strip order; each draw translates and
        // scales it onto the target rectangle.
        float vec[] = { -0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f, 0.5f, 0.0f }; // 4 dinh cua hinh vuong don vi
        vertexBuffer.put(vec);
        vertexBuffer.position(0);
        
        InitValue();
    }
    
    void InitValue()
    {
    	// LoadValue gives 0 when nothing is saved yet. The clamp keeps the record in 0..999, the
    	// same cap that CongDiem uses.
    	fishing_diemkyluc = LoadValue("fishing_diemkyluc");
    	if (fishing_diemkyluc < 0)
    		fishing_diemkyluc = 0;
    	if (fishing_diemkyluc > 999)
    		fishing_diemkyluc = 999;
    	
    	for (int i = 0; i < NUMBER_CA; i++)
    	{
    		ca[i] = new SCa();
    		
    		ca[i].id = rand.nextInt(14);
    		// x falls in -134..613, y in 380..779 and speed in 0.05..0.099 units per ms; a coin
    		// flip then picks the direction.
    		ca[i].x = rand.nextInt(480+134+134)-134;
    		ca[i].y = 330+50+rand.nextInt(400);
    		ca[i].vx = 0.05f+(float)rand.nextInt(50)/1000;
    		if (rand.nextInt(2) == 0)
    			ca[i].vx = -ca[i].vx;    		
    	}
    	
    	for (int i = 0; i < NUMBER_BONGBONG; i++)
    	{
    		bong_bong[i] = new SBongBong();
    		
    		// Bubbles start anywhere from the top to 38 units below the bottom, rising at
    		// 0.03..0.059 units per ms.
    		bong_bong[i].x = rand.nextInt(480-38);
    		bong_bong[i].y = rand.nextInt(800+38);
    		bong_bong[i].vy = 0.03f+(float)rand.nextInt(30)/1000;
    	}    	
    	
		for (int i = 0; i < image_name.length; i++)
		{
			// Ids are resolved by name at runtime, so every entry in image_name must match a
			// drawable in the app package.
			image[i] = new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i] = true;
		}
    	
    	ResetGame();
    }
    
    /**
     * Resets only score, clock, status and popup; sprite positions and the line state carry over
     * into the new round.
     */
    void ResetGame()
    {
    	fishing_diem = 0;
	    time_conlai = 30;
	    timer_1s = 0;
    	game_status = STATUS_READY;
    	popup = 0;
        // Nen moi
        int old_back_image = back_image;
        // Draws again until the index differs from the previous one, so each round gets a new
        // background. On the first call back_image is -1, so any of 0..3 is accepted.
        while (old_back_image == (back_image = rand.nextInt(4))) {}
    }
    
	/**
	 * Registers a key once; duplicates and keys past MAX_NUMBER_SOUND are ignored. Loading is
	 * asynchronous, so the listener plays the sample once its load ends with status 0, and that is
	 * how the first PlaySound of a key is heard.
	 */
	void AddSound(String sKey, String sValue)
	{
		// Kiem tra xem da ton tai key nay hay chua
		for (int i = 0; i < number_sound; i++)
		{
			if (sKey.compareTo(soundKey[i]) == 0)
			{
				// Da ton tai key
				return;
			}
		}
		
		if (number_sound < MAX_NUMBER_SOUND)
		{
			// Khong ton tai key		
			soundKey[number_sound] = sKey;
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
			{
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
				{
					if (status == 0)
					{
						last_sound_id = soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
					}
				}
			});
			soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(sValue, "raw", package_name), 1);
			number_sound++;
		}
	}
	
	/**
	 * A registered key plays at once. An unknown key goes through AddSound, which plays it after
	 * loading, or does nothing once the table is full.
	 */
	void PlaySound(String key)
	{
		if (key == "")
			return;
		
		boolean need_add = true;
		for (int i = 0; i < number_sound; i++)
		{
			if (key.compareTo(soundKey[i]) == 0)
			{
				// Da ton tai
				need_add = false;
			
				last_sound_id = soundPool.play(soundPoolID[i], 1.0f, 1.0f, 1, 0, 1.0f);
				break;				
			}	
		}
		
		if (need_add == true)
		{
			// Tu dong them doi voi cac file voi ten giong voi key
			// Nhung voi cac file trong thu muc khac thi phai add truoc
			AddSound(key, key);
		}
	}
	
	void StopLastSound()
	{
		if (last_sound_id != -9999)
		{
			soundPool.stop(last_sound_id);
			last_sound_id = -9999;
		}		
	}

	void SaveValue(String key, int value)
	{
		// Mode 0 keeps the preferences file private to the app; the file is named after
		// package_name.
		SharedPreferences prefs = context.getSharedPreferences(package_name, 0);
		SharedPreferences.Editor prefs_editor = prefs.edit();
		
		prefs_editor.putInt(key, value);
		// commit writes synchronously on the calling thread, which is the GL thread when reached
		// through CongDiem.
		prefs_editor.commit();
	}
	
	int LoadValue(String key)
	{
		SharedPreferences prefs = context.getSharedPreferences(package_name, 0);
		
		return prefs.getInt(key, 0);
	}
    
    /**
     * Adds one point, up to 999, and saves the record the moment the score passes it, so the best
     * score is kept even if the round never ends.
     */
    void CongDiem()
    {
    	if (fishing_diem < 999)
    	{
    		fishing_diem++;
    		if (fishing_diemkyluc < fishing_diem)
    		{
    			fishing_diemkyluc = fishing_diem;
    			
    			SaveValue("fishing_diemkyluc", fishing_diem);
    		}
    	}
    }
    
    public void Pause()
    {
    	// Pauses the GL render thread, then stops the last sound so it does not keep playing.
    	onPause();
    	StopLastSound();
    }
    
    public void Resume()
    {
    	onResume();
    }
    
    /**
     * Frees every Texture and the SoundPool; after this the view should not be drawn or play
     * sounds.
     */
    public void Destroy()
    {
   		for (int i = 0; i < image_name.length; i++)
   		{
   			image[i].destroy();
   		}

    	soundPool.release();
    }    
    
    /**
     * Draws an image at its natural size with its top-left at (x, y) in layout units, loading it
     * first if flagged. On a 720-wide surface the scale is 1.5, so x = 100 lands at pixel 150.
     */
    void DrawImage2(GL10 gl, int index, float x, float y)
    {
		if (image_need_load[index] == true)
		{
			image_need_load[index] = false;			
			image[index].load(getContext());
		}
		image[index].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
		image[index].draw(gl, x*screenScaleWidth, y*screenScaleHeight, image[index].getWidth()*screenScaleWidth, image[index].getHeight()*screenScaleHeight, 0.0f);        	
    }

    /**
     * Same as DrawImage2, but stretched to w×h units; used for the line and the time bar.
     */
    void DrawImage3(GL10 gl, int index, float x, float y, float w, float h)
    {
		if (image_need_load[index] == true)
		{
			image_need_load[index] = false;			
			image[index].load(getContext());
		}
		image[index].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
		image[index].draw(gl, x*screenScaleWidth, y*screenScaleHeight, w*screenScaleWidth, h*screenScaleHeight, 0.0f);        	
    }
    
	/**
	 * Returns false after closing an open popup and true when none was open; game_status is left
	 * unchanged.
	 */
	public synchronized boolean onBackPressed() 
	{
		if (popup != 0)
		{
			popup = 0;
			return false;
		}
		return true;		
	}	
	
	@Override
	public synchronized boolean onTouchEvent(final MotionEvent event)
	{        
		int pointer_index = event.getActionIndex();
		int pointer_id = event.getPointerId(pointer_index);
		
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Pixels are divided by the scale to get layout units, e.g. x = 360 on a 720-wide
			// surface gives 240.
			OnAllPressed(pointer_id, event.getX(pointer_index)/screenScaleWidth, event.getY(pointer_index)/screenScaleHeight);
		return true;
		
		case MotionEvent.ACTION_MOVE:
			final int pointerCount = event.getPointerCount();

			for (int i = 0; i < pointerCount; i++)
			{
				OnAllMoved(event.getPointerId(i), event.getX(i)/screenScaleWidth, event.getY(i)/screenScaleHeight);
			}			
		return true;
		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			OnAllReleased(pointer_id, event.getX(pointer_index)/screenScaleWidth, event.getY(pointer_index)/screenScaleHeight);
		return true;
		}
		
		return true;
	}
	
	void OnAllPressed(int id, float x, float y)
	{		
		switch (game_status)
		{			
		// Falls through on purpose, so the first tap both starts the round and drops the line.
		case STATUS_READY:
			game_status = STATUS_PLAY;
			
		case STATUS_PLAY:
			// Every tap while nothing is hooked resets the downward speed to 0.36, so repeated
			// taps push the hook deeper before it floats back.
			if (keo_ca == -1)
			{
				tha_cau = true;			
				v_luoicau = 0.36f;
			}
		break;
		
		case STATUS_GAMEOVER:			
		break;
		}
	}

	void OnAllMoved(int id, float x, float y)
	{
	}
	
	void OnAllReleased(int id, float x, float y)
	{
		switch (game_status)
		{
		case STATUS_PLAY:
		break;
		
		case STATUS_GAMEOVER:
		// The 1000 ms delay set at game over stops a touch held when time ran out from restarting
		// at once.
		if (time_out_close_popup == 0)
		{
			ResetGame(); // game moi
		}
		break;
		}
	}
	
    private final class MyRenderer implements GLSurfaceView.Renderer
    {
    	public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {    		
        	gl.glEnable(GL10.GL_ALPHA_TEST);    		       	
        	gl.glEnable(GL10.GL_BLEND);
        	// GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends premultiplied-alpha colours, which is how
        	// Android bitmaps store them.
        	gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        	
        	// Tat kiem tra do sau
        	gl.glDisable(GL10.GL_DEPTH_TEST);
    		
    		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    		
    		
    		// Dau game khong con image trong class Texture, moi lan vao game moi phai load lai tat ca image
    		for (int i = 0; i < image_name.length; i++)
    		{
    			image_need_load[i] = true;
    		}
        }
        
    	public void onSurfaceChanged(GL10 gl, int w, int h)
        {
        	gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);    		
        	
    		screenWidth = w;
    		screenHeight = h;
            // Scale from the layout space to pixels; a 1080x1920 surface gives 2.25 and 2.4.
            screenScaleWidth = (float)screenWidth/480;
            screenScaleHeight = (float)screenHeight/800;
    		
            gl.glViewport(0, 0, screenWidth, screenHeight);    		
    		gl.glMatrixMode(GL10.GL_PROJECTION);
    		gl.glLoadIdentity();
            // Top is 0 and bottom is screenHeight, so y grows downward, matching touch coordinates
            // and the layout constants.
            gl.glOrthof(0.0f, screenWidth, screenHeight, 0.0f, -1.0f, 1.0f);
            
    		gl.glMatrixMode(GL10.GL_MODELVIEW);
    		gl.glLoadIdentity();
        }
        
        public void onDrawFrame(GL10 gl)
        {                	
            // Holding the view's lock for the whole frame stops touch handlers from changing state
            // during an update or draw.
            synchronized (FishingStage.this) {
				long time = System.currentTimeMillis();
				int dt = (int)(time - lastTime);
				lastTime = time;
				// Caps a long stall, such as after a resume, at 100 ms so sprites and timers do
				// not jump.
				if (dt > 100)
					dt = 100;
			
				if (time_out_close_popup > 0)
				{
					time_out_close_popup -= dt;
					if (time_out_close_popup <= 0)
						time_out_close_popup = 0;
				}
			
                if (game_status == STATUS_PLAY)
                {
                    // dem nguoc thoi gian
                    timer_1s += dt;
                    if (timer_1s >= 1000) // 1 giay
                    {
                        // The leftover milliseconds are dropped rather than carried over. Game
                        // over fires on the tick after time_conlai has already reached 0, so an
                        // empty bar shows for one second first.
                        timer_1s = 0;
                        if (time_conlai > 0)
                            time_conlai--;
                        else
                        {
                            game_status = STATUS_GAMEOVER;
                            popup = POPUP_GAMEOVER;
                            time_out_close_popup = 1000;
                        }
                    }
                }
            
                // Con thuyen
                thuyen_dy += thuyen_vy*dt;
			    // The boat bobs between 0 and 5 units, flipping velocity at each end; at 0.005
			    // units per ms one sweep takes 1000 ms.
			    if (thuyen_dy > 5.0f)
			    {
			        thuyen_dy = 5.0f;
			        thuyen_vy = -thuyen_vy;
			    }
			    if (thuyen_dy < 0.0f)
			    {
			        thuyen_dy = 0.0f;
			        thuyen_vy = -thuyen_vy;
			    }
			
				// Mat nuoc
				matnuoc_dy += 0.025f*dt;
				// The water scroll wraps every 44 units: 43.9 plus a 16 ms step (0.4) gives 0.3.
				// Drawing at -matnuoc_dy scrolls the image left.
				if (matnuoc_dy >= 44)
					matnuoc_dy = matnuoc_dy%44;
			
				// Cap nhat trang thai
				if (keo_ca >= 0)
				{
					// Dang keo mot con ca
					y_luoicau -= 0.1f*dt;
					if (y_luoicau <= 290)
					{
						// Da keo len mat nuoc
						y_luoicau = 290;
						// Moving the caught sprite to x = 9999 puts it out of range, so the next
						// update respawns it at an edge.
						ca[keo_ca].x = 9999;
						keo_ca = -1;
						tha_cau = false;
					
						// A catch that lands after game over gives no score or time.
						if (game_status == STATUS_PLAY)
						{
							PlaySound("am3");

							time_conlai += 2;
							if (time_conlai > 30)
								time_conlai = 30;

							CongDiem();
						}
					}
				}
				else
				{
			        // Đang tha câu
			        if (tha_cau)
			        {
						// Speed drops by 0.001 per ms before each step. One tap from rest sinks
						// about 65 units and returns to 290 after roughly 720 ms.
						v_luoicau -= 0.001f*dt;
						y_luoicau += v_luoicau*dt*1.0f;

				        if (y_luoicau <= 290)
				        {
					        y_luoicau = 290;

					        // Ket thuc tha cau
					        tha_cau = false;
				        }
			        }
				}
						
		        // Dua tren nen ve
		        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	        
		        // Every image and text draw reuses this unit-square vertex array, so it is set
		        // before any of them.
		        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
	                
		        // Ve bau troi
		        DrawImage2(gl, 61, 0, 0);
	                
		        // Ve con thuyen
		        DrawImage2(gl, 64, 238, 190+thuyen_dy);
	        
	
		        // Ve man choi
		        DrawImage2(gl, 54+back_image, 0, 320);

		        // Mat nuoc
		        DrawImage2(gl, 60, -matnuoc_dy, 300);

				// Ve ca
		        for (int i = 0; i < NUMBER_CA; i++)
		        {	        	
					// Kiem tra moc luoi cau
					if (keo_ca == -1 && 
						ca[i].x >= 210+15 && ca[i].x < 210+45 &&
						ca[i].y > y_luoicau-15 && ca[i].y < y_luoicau+15)
					{
						// The position test above accepts x in 225..254 and y within 15 units of
						// the hook, and the speed must also lie strictly inside ±0.36. Only one
						// sprite can be caught, because keo_ca is checked first.
						if (v_luoicau >= -0.360f && v_luoicau < 0.360f)
						{
							keo_ca = i;
						}
					}

		        	// A hooked sprite stops moving and is drawn with image 21+id at the hook's
		        	// height.
		        	if (i == keo_ca)
		        	{
					    // Ca treo moc
					    DrawImage2(gl, 21+ca[i].id, 210, y_luoicau);
		        	}
		        	else
		        	{					
						ca[i].x += ca[i].vx*dt;
		        		// Leaving -134..614 respawns the sprite with a new image, depth and speed.
		        		// It enters at x = 480 when moving left and at 0 when moving right.
		        		if (ca[i].x < -134 || ca[i].x > 480+134)
		        		{
			        		ca[i].id = rand.nextInt(14);
				    		ca[i].y = 330+50+rand.nextInt(400);
				    		ca[i].vx = 0.05f+(float)rand.nextInt(50)/1000;
				    		if (rand.nextInt(2) == 0)
				    		{
				    			ca[i].vx = -ca[i].vx;
				    			ca[i].x = 480;
				    		}
				    		else
				    			ca[i].x = 0;
		        		}
	        		
		        		// Right-moving sprites are drawn 134 units left of x and left-moving ones
		        		// start at x; the same 134 units bound the respawn range.
		        		if (ca[i].vx > 0)
		        			DrawImage2(gl, 35+ca[i].id, ca[i].x-134, ca[i].y-30);
		        		else
		        			DrawImage2(gl, 7+ca[i].id, ca[i].x, ca[i].y-30);
		        	}		        
		        }	        
			
				// Keo day cau		
				DrawImage3(gl, 53, 240, 195+thuyen_dy, 1, y_luoicau-192-thuyen_dy);

		        // The hook image is hidden while a sprite hangs on it. The strip above is 1 unit
		        // wide and runs from the boat to the hook, e.g. 98 units long with the hook at 290
		        // and the boat at rest.
		        if (keo_ca == -1)
		        {
					// Ve luoi cau
			        DrawImage2(gl, 59, 237, y_luoicau-3);
		        }	        

				// Ve bong bong
		        for (int i = 0; i < NUMBER_BONGBONG; i++)
		        {
		        	bong_bong[i].y -= bong_bong[i].vy*dt;
		        	// Bubbles rise to 320, then restart 38 units below the screen at a new x and
		        	// speed.
		        	if (bong_bong[i].y < 320)
		        	{
			    		bong_bong[i].x = rand.nextInt(480-38);
			    		bong_bong[i].y = 800+38;
			    		bong_bong[i].vy = 0.03f+(float)rand.nextInt(30)/1000;
		        	}
	        	
		        	// i/2 is integer division, so the 14 bubbles share images 0..6 in pairs.
		        	DrawImage2(gl, 0+i/2, bong_bong[i].x, bong_bong[i].y);		        
		        }

				// Chu diem ky luc
				DrawImage2(gl, 63, 16, 92);			

				// Chu diem
				DrawImage2(gl, 62, 150, 92);
			
				// Ban diem
				DrawString(gl, String.format("%d", fishing_diemkyluc), Paint.Align.RIGHT, 28, Typeface.BOLD, Color.rgb(60, 60, 60), 62, 95, 64, 36, 64, 19);
				// Both scores are right-aligned at ax = 64 in a 64-wide box, so the right edge
				// stays fixed as digits are added.
				DrawString(gl, String.format("%d", fishing_diem), Paint.Align.RIGHT, 28, Typeface.BOLD, Color.rgb(60, 60, 60), 196, 95, 64, 36, 64, 19);

				// Ve thoi gian
				if (time_conlai < 10)
        			DrawImage3(gl, 52, 470-time_conlai*6, 92, time_conlai*6, 12);
		        else if (time_conlai < 20)
        			DrawImage3(gl, 51, 470-time_conlai*6, 92, time_conlai*6, 12);
		        else
        			DrawImage3(gl, 50, 470-time_conlai*6, 92, time_conlai*6, 12);
				// The bar above keeps its right edge at 470 and loses 6 units per second: 30 s
				// gives x = 290 and width 180. Its image changes below 20 s and again below 10 s.
				DrawImage2(gl, 49, 445, 105+3);
			
		        if (popup == POPUP_GAMEOVER)
		        {
					// Panel game over
					DrawImage2(gl, 58, 0, 0);

					// The final score is centred (ax = 80 in a 160-wide box) over the game-over
					// panel.
					DrawString(gl, String.format("%d", fishing_diem), Paint.Align.CENTER, 72, Typeface.BOLD, Color.rgb(60, 60, 60), 160, 356, 160, 80, 80, 40);
		        }
            }
		}
		
		// Ve dong chu
		void DrawString(GL10 pGL, String word, Paint.Align align, int size, int style, int color, int x, int y, int w, int h, int ax, int ay) // Draw a string of words with Android's Canvas class
		{
			Bitmap bitmap = null;		 

			// Texture corners follow the vertex order. Because the projection flips y, (0,0) lands
			// on the screen quad's top-left and the text shows upright.
			float texture[] = { 0, 0, 1, 0, 0, 1, 1, 1 };
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
			byteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer textureBuffer = byteBuffer.asFloatBuffer();
			textureBuffer.put(texture);
			textureBuffer.position(0);
			// A new w×h bitmap and GL texture are made on every call and freed at the end, so
			// nothing is cached between frames.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			bitmap.eraseColor(0x00000000);
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Create the paint for drawing out the words
			textPaint.setTypeface(Typeface.create("Arial", style));
			textPaint.setTextSize(size);
			textPaint.setColor(color);
			textPaint.setTextAlign(align);
			// ax and ay place the text anchor in bitmap pixels; adding size/3 lowers the baseline
			// so the glyphs sit roughly centred on ay.
			canvas.drawText(word, ax, ay+size/3, textPaint);
			int[] temp = new int[1]; // Create the texture by Android's generator of openGL texture names
			pGL.glGenTextures(1, temp, 0);
			pGL.glBindTexture(GL10.GL_TEXTURE_2D, temp[0]);
			pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			pGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);		
			pGL.glEnable(GL10.GL_TEXTURE_2D); // enable texturing
			
			pGL.glBindTexture(GLES10.GL_TEXTURE_2D, temp[0]);
			pGL.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
			pGL.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
			pGL.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
			pGL.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			
			pGL.glPushMatrix();
			// w/2 and h/2 are integer divisions. The square is moved to the box centre and scaled
			// to w×h; x = 196 and w = 64 give a centre at 228 units.
			pGL.glTranslatef((x+w/2)*screenScaleWidth, (y+h/2)*screenScaleHeight, 0);
			pGL.glRotatef(0, 0.0f, 0.0f, 1.0f);
			pGL.glScalef(w*screenScaleWidth, h*screenScaleHeight, 0);
			pGL.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			pGL.glPopMatrix();		 
			bitmap.recycle(); // Release the bitmap
			// Deleting the texture after the draw releases the name made by glGenTextures on every
			// call.
			GLES10.glDeleteTextures(1, temp, 0); // Delete the texture
		}
    }
}
