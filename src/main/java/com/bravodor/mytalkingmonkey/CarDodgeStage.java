/*
 * Runs a two-car lane-dodging game on an OpenGL ES 1.0 surface. Both cars loop an 8-tile road
 * picked from a table of 3×3 grid cells: the player's taps flip one car's lane, and the other car
 * drives the opposite way and changes lanes at random. Touch handlers on the UI thread and
 * onDrawFrame on the render thread share all game fields and both lock this view, so a tap never
 * interleaves with a frame update. Each frame advances timers, moves cars by elapsed milliseconds,
 * tests for a collision, then draws tiles, trees, cars and the score panel in a fixed 450×800
 * virtual space scaled to the surface. State runs READY, PLAY, CRASH, GAME_OVER and back to READY
 * through ResetGame, while the best score and level progress persist in SharedPreferences.
 */
package com.bravodor.mytalkingmonkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CarDodgeStage extends GLSurfaceView {
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		int pointerIndex = event.getActionIndex();
		int pointerId=event.getPointerId(pointerIndex);
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			OnAllPressed(pointerId,event.getX(pointerIndex)/screenScaleWidth,event.getY(pointerIndex)/screenScaleHeight);
		}
		break;
		case MotionEvent.ACTION_MOVE:{
			int count=event.getPointerCount();
			for(int i=0;i<count;i++)
			{
				// Move events carry every active pointer, so each one is reported, not just the
				// action index.
				pointerId=event.getPointerId(i);
				pointerIndex=i;
				OnAllMoved(pointerId,event.getX(pointerIndex)/screenScaleWidth,event.getY(pointerIndex)/screenScaleHeight);
			}
		break;
			}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:{
			// For up, cancel and pointer-up, the index and id come from getActionIndex, so the
			// release reported is the pointer that left.
			OnAllReleased(pointerId,event.getX(pointerIndex)/screenScaleWidth,event.getY(pointerIndex)/screenScaleHeight);
		break;
		}
		}
		return true;
		
	}
	
	/**
	 * Any new pointer during play flips car 0's target lane. The radius itself glides toward 69 or
	 * 111 in onDrawFrame, so a second quick tap just reverses the glide.
	 */
	void OnAllPressed(int pointerId,float x,float y)
	{
		if(game_status==STATUS_PLAY)
		{
			car[0].lanes69=!car[0].lanes69;
			PlaySound("cd_change_lanes");
		}
	}
	
	void OnAllReleased(int pointerId,float x,float y)
	{
		switch(game_status)
		{
		case STATUS_READY:
		{
			// Start button hit box in virtual units, x 140..310 and y 672..752, around jp_start
			// drawn at (150, 682). Starting play also hides the ad view.
			if(y>=672&&y<752)
				if(x>=140&&x<310)
				{
					PlaySound("cd_car");
					PlaySound("cd_click");
					game_status=STATUS_PLAY;
					CarDodgeActivity.adView.setVisibility(View.GONE);
				}
		}
		break;
		case STATUS_PLAY:break;
		case STATUS_GAME_OVER:
		{
			// OK button hit box, x 164..284 and y 652..772, around cd_ok drawn at (165, 652). A
			// release inside it returns the game to READY.
			if(y>=652&&y<772)
				if(x>=164&&x<284)
				{
					PlaySound("cd_click");
					ResetGame();
				}
		}
		break;
		}
	}
		
	
	void OnAllMoved(int pointerId,float x,float y)
	{
		
	}
	
	/**
	 * Serves both as the SharedPreferences file name and as the package used to resolve raw sound
	 * resources in AddSound.
	 */
	String package_name="com.bravodor.mytalkingmonkey";
	/**
	 * Pixels per virtual unit on each axis, set in onSurfaceChanged.
	 */
	float screenScaleWidth;
	float screenScaleHeight;
	
	int screenWidth;
	int screenHeight;
    /**
     * Unit square centred on the origin: four xyz vertices in triangle-strip order, in a direct,
     * native-ordered buffer as GL pointer calls require.
     */
    private FloatBuffer vertexBuffer;

	public CarDodgeStage(Context context,AttributeSet attrs) {
		super(context,attrs);
		
		this.context=context;
		// RGBA at 8 bits per channel with no depth or stencil buffer; depth testing is also turned
		// off in onSurfaceCreated.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		setRenderer(new MyRenderer());
		// 12 floats of 4 bytes each.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4*12);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(new float[]{-0.5f,-0.5f,0.f, 0.5f,-0.5f,0.f, -0.5f,0.5f,0.f, 0.5f,0.5f,0.f});
        vertexBuffer.position(0);
        // Loads saved progress and builds trees, cars and textures, then calls ResetGame, so every
        // field the renderer reads is set up here.
        InitValue();
        
	}
	
	Random rand=new Random();
	static final int STATUS_READY=0,STATUS_PLAY=1,STATUS_CRASH=2,STATUS_GAME_OVER=3;
	int game_status;
	Context context;
	
	static final int NUMBER_TREE_ID=3,NUMBER_CAR_ID=8,NUMBER_BACK_COLOR=3,NUMBER_ROAD=12;
	/**
	 * Background RGB triples, read at back_color*3.
	 */
	static final float color[]={
		0.67f,0.89f,0.51f,
		0.86f,0.86f,0.86f,
		0.85f,0.77f,0.60f
	};
	/**
	 * Twelve road loops of eight entries. An entry is a cell of a 3×3 grid with column v%3 and row
	 * v/3, and neighbouring entries, wrapping from 7 back to 0, are adjacent cells. The tile of
	 * cell v starts at x = 180*col-45, y = 130+180*row and is 180 units square; for example 7 is
	 * column 1, row 2, the tile at (135, 490). In every table, entry 0's two neighbours share a
	 * row or a column, so tile 0 is always straight.
	 */
	static final int road[]={
		7,8,5,2,1,0,3,6,
		3,6,7,8,5,2,1,0,
		5,2,1,0,3,6,7,8,
		1,0,3,6,7,8,5,2,
		7,8,5,4,1,0,3,6,
		3,6,7,8,5,4,1,0,
		
		7,8,5,2,1,4,3,6,
		5,2,1,4,3,6,7,8,
		1,0,3,6,7,4,5,2,
		3,6,7,4,5,2,1,0,
		1,0,3,4,7,8,5,2,
		5,2,1,0,3,4,7,8,
	};
	
	/**
	 * Texture names matched by exact string in the Draw* methods; index i pairs with image[i] and
	 * image_need_load[i]. Tree and car sprites are picked by formatting their ids into
	 * cd_t1..cd_t3 and cd_c1..cd_c8.
	 */
	String image_name[]={
		"cd_1","cd_2","cd_3","cd_4","cd_5","cd_6",
		"cd_c1","cd_c2","cd_c3","cd_c4","cd_c5","cd_c6","cd_c7","cd_c8",
		"cd_game_over",
		"cd_l1","cd_l2",
		"cd_ok",
		"cd_score",
		"cd_t1","cd_t2","cd_t3",
		"cd_tt","cd_y",
		
		"jp_score_highest","jp_start"
	};
	Texture[]image=new Texture[image_name.length];
	/**
	 * True when the texture must be loaded on its next draw: at construction and after every new
	 * GL surface.
	 */
	boolean[]image_need_load=new boolean[image_name.length];
	
	/**
	 * Sounds are cached by key in parallel arrays. Once eight keys exist, a new key is neither
	 * loaded nor played.
	 */
	static final int MAX_NUMBER_SOUND=8;
	int[]soundPoolID=new int[MAX_NUMBER_SOUND];
	String[]soundKey=new String[MAX_NUMBER_SOUND];
	int number_sound=0;
	/**
	 * -9999 means there is no stream to stop.
	 */
	int last_sound_id=-9999;
	
	/**
	 * level stays within 1..99; level_percent counts minute ticks toward the next level,
	 * 0..level*level-1.
	 */
	int level,level_percent;
	int car_dodge_score,car_dodge_score_highest;
	/**
	 * Skips the first lap point, because car 0 starts three quarters of the way along tile 0 and
	 * leaves it almost at once.
	 */
	boolean first_score;
	int back_color;
	boolean reset_back_color=false;
	/**
	 * pos 0..7 is a tile corner: pos%2 picks x 135 or 315 and pos/2 picks y 130, 310, 490 or 670.
	 * id picks cd_t1..cd_t3.
	 */
	class STree
	{
		int id;
		int pos;
	}
	int road_id=-1;
	STree[]tree=new STree[5];
	/**
	 * road_index is the car's tile in the road table. pos is the distance along a straight
	 * (0..180) or the degrees turned in a curve (0..90). r is the lane offset across the tile, 69
	 * or 111 once settled, and x, y and angle are the derived centre and heading. During a crash r
	 * is reused as the distance flown from crash_x, crash_y.
	 */
	class SCar
	{
		int road_index;
		float pos;
		float r,x,y;
		int id;
		float crash_x,crash_y,crash_angle,crash_vr,crash_vangle;
		/**
		 * dir_up means the car walks the table in increasing index order; lanes69 is the lane that
		 * r eases toward.
		 */
		boolean dir_up,lanes69;
		float angle;
	};
	
	SCar car[]=new SCar[2];
	/**
	 * Milliseconds into the blink cycle of the READY prompt and the game-over banner.
	 */
	int time_nhap_nhay;
	/**
	 * Multiplier on all car motion: 1 at reset, growing to 3 during play.
	 */
	float speed;
	
	long lastTime=System.currentTimeMillis();
	/**
	 * timer_1s gathers milliseconds toward a one-second tick; timer_60s counts those ticks modulo
	 * 60.
	 */
	int timer_1s=0;
	int timer_60s=0;
	
	/**
	 * Renders text into a fresh width×height bitmap, uploads it as a throwaway texture, draws it
	 * with its top-left at virtual (x, y), then deletes the texture, so each call allocates a
	 * bitmap and a GL texture. pos_text_x and pos_text_y place the text inside the bitmap, and the
	 * baseline sits text_size/3 below pos_text_y so the glyphs centre roughly on that line.
	 */
	void DrawString(GL10 gl,String s,Align align,int text_size,int style,int color,int x,int y,int width,int height,int pos_text_x,int pos_text_y)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer texBuffer = byteBuffer.asFloatBuffer();
        {
            // Corners follow the vertex order in vertexBuffer. With y pointing down, texture row
            // 0, the top of the bitmap, lands at the top of the quad.
            float[] texCoords = {
            		0, 0, //special order
            		1, 0,
            		0, 1,
            		1, 1
            };
            texBuffer.put( texCoords );
        }
        texBuffer.position( 0 );
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(0);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create("Arial", style));
		paint.setTextSize(text_size);
		paint.setColor(color);
		paint.setTextAlign(align);
		canvas.drawText(s, pos_text_x, pos_text_y+text_size/3, paint);
		int tex[]=new int[1];
		gl.glGenTextures(1, tex, 0);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT );
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		
		// Wrap mode is switched to clamp before drawing, replacing the repeat set above, so
		// filtering at the edges doesn't sample the opposite side.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		gl.glPushMatrix();
		{
            // Scales the unit square to the box size in pixels and centres it on the box. The draw
            // uses the current vertex pointer, which onDrawFrame sets to vertexBuffer.
            gl.glTranslatef((x+width/2)*screenScaleWidth,(y+height/2)*screenScaleHeight,0);
            gl.glRotatef(0, 0, 0, 1);
            gl.glScalef(width*screenScaleWidth, height*screenScaleHeight, 0);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
		gl.glPopMatrix();
		bitmap.recycle();
		GLES10.glDeleteTextures(1, tex,0);
	}
	
	
	
	/**
	 * Up to four streams play at once on the music stream.
	 */
	SoundPool soundPool=new SoundPool(4,AudioManager.STREAM_MUSIC,0);
	
	/**
	 * Ignores a key already cached. Otherwise it starts an asynchronous load of the raw resource
	 * named resource_name and registers a listener that plays each sample as soon as it finishes
	 * loading, so a sound's first request is heard after loading instead of at once. Each call
	 * sets the listener again, replacing the one before.
	 */
	void AddSound(String key,String resource_name)
	{
		for(int i=0;i<number_sound;i++)
			if(key.compareTo(soundKey[i])==0)
				return;
		if(number_sound<MAX_NUMBER_SOUND)
		{
			soundKey[number_sound]=key;
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
				@Override
				public void onLoadComplete(SoundPool pool, int sampleId,
						int status) {
					if(status==0)
					{
						last_sound_id=pool.play(sampleId, 1,1, 1, 0, 1f);
					}
				}}
			);
			
			soundPoolID[number_sound]=soundPool.load(this.getContext(), this.getResources().getIdentifier(resource_name, "raw", package_name),1);
			number_sound++;
		}
	}
	
	/**
	 * Plays a cached sound at full volume and keeps its stream id for StopLastSound. An unknown
	 * key is loaded with itself as the resource name and is then played by AddSound's load
	 * listener.
	 */
	void PlaySound(String s)
	{
		if(s=="")
			return;
		for(int i=0;i<number_sound;i++)
			if(s.compareTo(soundKey[i])==0)
			{
				 last_sound_id=soundPool.play(soundPoolID[i],1,1,1,0,1f);
				 return;
			}
		AddSound(s,s);		
	}
	
	/**
	 * Stops only the most recent stream; earlier ones play on.
	 */
	void StopLastSound()
	{
		if(last_sound_id!=-9999)
		{
			soundPool.stop(last_sound_id);
			last_sound_id=-9999;
		}
	}
	
	/**
	 * commit writes synchronously. It runs on the render thread whenever the best score or level
	 * progress changes.
	 */
	void SaveValue(String Key,int Value){
		SharedPreferences preferences = context.getSharedPreferences(package_name, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(Key, Value);
		editor.commit();
	}
	/**
	 * A missing key reads as 0; InitValue clamps the result.
	 */
	int LoadValue(String Key){

		SharedPreferences preferences = context.getSharedPreferences(package_name, 0);
		return preferences.getInt(Key, 0);
	}
	

	
	/**
	 * Called once every 60 one-second ticks. level_percent climbs to level*level-1 and the next
	 * call raises the level, so level n lasts n*n calls: level 2 counts 0, 1, 2, 3 and moves up on
	 * the fourth. At level 99 progress stops at its cap.
	 */
	void CongDiemLenCap()
	{
		if(level_percent<level*level-1)
		{
			level_percent++;
			SaveValue("level_percent",level_percent);
		}
		else
		if(level<99)
		{
			level++;
			level_percent=0;
			SaveValue("level",level);
			SaveValue("level_percent",level_percent);
		}
	}
	
	/**
	 * Loads persisted values clamped to their ranges, allocates the five trees and two cars that
	 * ResetGame writes into, and creates one Texture per name with its drawable id resolved at run
	 * time. Textures are only flagged here; they load lazily on the render thread, where the GL
	 * context is current.
	 */
	void InitValue()
	{
		level=LoadValue("level");
		if(level<1)
			level=1;
		if(level>99)
			level=99;
		level_percent=LoadValue("level_percent");
		if(level_percent<0)
			level_percent=0;
		if(level_percent>level*level-1)
			level_percent=level*level-1;
		
		car_dodge_score_highest=LoadValue("car_dodge_score_highest");
		if(car_dodge_score_highest<0)
			car_dodge_score_highest=0;
		if(car_dodge_score_highest>999)
			car_dodge_score_highest=999;
		
		for(int i=0;i<5;i++)
			tree[i]=new STree();
		
		for(int i=0;i<2;i++)
			car[i]=new SCar();

		for(int i=0;i<image_name.length;i++)
		{
			image[i]=new Texture(this.getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i]=true;
		}
		ResetGame();
	}
	
	/**
	 * Builds a new round: trees on distinct corners, a random road, car 0 with a random sprite,
	 * direction and lane, and car 1 with another sprite heading the other way in the mirrored
	 * lane. Both cars start on tile 0 at pos 135, with speed 1, score 0 and a new background
	 * colour applied on a later frame.
	 */
	void ResetGame()
	{
		for(int i=0;i<5;i++)
		{
			// Redraws a corner until it differs from every earlier tree; with 5 trees and 8
			// corners a free corner always remains.
			for(;;)
			{
				tree[i].pos=rand.nextInt(8);
				boolean ok=true;
				for(int j=0;j<i;j++)
					if(tree[i].pos==tree[j].pos)
					{
						ok=false;
						break;
					}
				if(ok)
				{
					tree[i].id=rand.nextInt(NUMBER_TREE_ID);
					break;
				}
			}
		}
		road_id=rand.nextInt(NUMBER_ROAD);
		car[0].id=rand.nextInt(NUMBER_CAR_ID);
		car[0].dir_up=rand.nextBoolean();
		car[0].lanes69=rand.nextBoolean();
		if(car[0].lanes69)
			car[0].r=69;
		else
			car[0].r=111;
		
		car[0].road_index=0;
		car[0].pos=135;
		
		for(;;)
		{
			car[1].id=rand.nextInt(NUMBER_CAR_ID);
			if(car[0].id!=car[1].id)
				break;
		}
		// Mirrored offset: car 0 at 69 puts car 1 at 111. The sum is 180, which the collision test
		// treats as separate lanes.
		car[1].dir_up=!car[0].dir_up;
		car[1].lanes69=!car[0].lanes69;
		car[1].r=180-car[0].r;
		car[1].road_index=0;
		car[1].pos=135;
		speed=1;
		time_nhap_nhay=0;
		car_dodge_score=0;
		first_score=true;
		back_color=rand.nextInt(NUMBER_BACK_COLOR);
		reset_back_color=true;
		game_status=STATUS_READY;
	}
	
	/**
	 * Pauses the GL render thread and silences the latest stream.
	 */
	public void Pause()
	{
		onPause();
		StopLastSound();
	}
	
	public void Resume()
	{
		onResume();
	}
	
	/**
	 * Frees every texture and the sound pool; no sound can play afterward.
	 */
	public void Destroy()
	{
		for(int i=0;i<image_name.length;i++)
			image[i].destroy();
		soundPool.release();
	}
	
	/**
	 * Adds one point, up to 999, the same cap InitValue puts on the best score. A new best is
	 * saved at once and the score sound plays; at 999 nothing happens, sound included.
	 */
	void CongDiem()
	{
		if(car_dodge_score<999)
		{
			car_dodge_score++;
			if(car_dodge_score_highest<car_dodge_score)
			{
				car_dodge_score_highest=car_dodge_score;
				SaveValue("car_dodge_score_highest",car_dodge_score);
			}
		PlaySound("cd_score");
		}
	}
	
	/**
	 * Runs whenever either car enters a new tile. If (car 0 index - car 1 index) mod 8 is 2 while
	 * car 0 moves up, or 6 while it moves down, car 1 flips its target lane half the time, but
	 * only once its r has reached the current target. For example, car 0 moving up at 3 with car 1
	 * at 1 gives (3+8-1)%8 = 2. The +8 keeps the operand non-negative.
	 */
	void AutoCarChangeLanes()
	{
		if(car[0].dir_up)
		{
			if((car[0].road_index+8-car[1].road_index)%8==2)
			{
				if(rand.nextBoolean())
					if(((car[1].lanes69&&car[1].r==69)||(!car[1].lanes69&&car[1].r==111)))
						car[1].lanes69=!car[1].lanes69;
			}
		}
		else
		{
			if((car[0].road_index+8-car[1].road_index)%8==6)
			{
				if(rand.nextBoolean())
					if(((car[1].lanes69&&car[1].r==69)||(!car[1].lanes69&&car[1].r==111)))
						car[1].lanes69=!car[1].lanes69;
			}
		}
	}
	
	// <= 180
	void IncPosLine(int id,int deltaTime)
	{
		if (game_status!=STATUS_PLAY)
			return;
		// Moves 0.2*speed units per ms, 3.2 units in a 16 ms frame at speed 1. The clamp discards
		// any overshoot, and CheckPosLine then moves the car on to the next tile.
		car[id].pos+=speed*deltaTime*0.2f;
		if(car[id].pos>=180)
		{
			car[id].pos=180;
		}
	}
	
	/**
	 * At the end of a straight, resets pos and steps road_index forward when dir_up, otherwise
	 * back with 0 wrapping to 7. Car 0 leaving tile 0 scores one lap, except for the first exit
	 * flagged by first_score.
	 */
	void CheckPosLine(int id)
	{
		if(car[id].pos>=180)
		{
			if(id==0&&car[id].road_index==0)
				if(first_score)
					first_score=false;
				else
				CongDiem();
			car[id].pos=0;
			if(car[id].dir_up)
			{
				car[id].road_index=(car[id].road_index+1)%8;
			}
			else
			{
				if(car[id].road_index>0)
					car[id].road_index--;
				else
					car[id].road_index=7;
			}
			AutoCarChangeLanes();
		}
	}
	
	// 0..90
	void IncPosRound(int id,int deltaTime,float R)
	{
		if (game_status!=STATUS_PLAY)
			return;
		// pos is in degrees here, and the 69/R factor keeps arc speed equal in both lanes. At
		// speed 1 and 16 ms that is 3.2° at R = 69 or about 1.99° at R = 111, both about 3.85
		// units of arc.
		car[id].pos+=(speed*deltaTime*0.2f*69)/R;
		if(car[id].pos>=90)
		{
			car[id].pos=90;
		}
	}
	
	/**
	 * Same tile step as CheckPosLine but without scoring, so only straight tiles score.
	 */
	void CheckPosRound(int id)
	{
		if(car[id].pos>=90)
		{
			car[id].pos=0;
			if(car[id].dir_up)
			{
				car[id].road_index=(car[id].road_index+1)%8;
			}
			else
			{
				if(car[id].road_index>0)
					car[id].road_index--;
				else
					car[id].road_index=7;
			}
			AutoCarChangeLanes();
		}
	}
	 
	/**
	 * Render-thread callbacks; onDrawFrame both advances the game and draws it.
	 */
	final private class MyRenderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glEnable(GL10.GL_ALPHA_TEST);
	        gl.glEnable(GL10.GL_BLEND);
			// Source weight ONE with ONE_MINUS_SRC_ALPHA for the destination treats source colours
			// as already multiplied by alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	        gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        // A new surface comes with a new GL context that lacks the old textures, so every
	        // image reloads on its next draw.
	        for(int i=0;i<image_name.length;i++)
	        	image_need_load[i]=true;
		}

		/**
		 * Maps the 450×800 virtual space onto the surface: 1080×1920 pixels give 2.4 pixels per
		 * unit on both axes, and other aspect ratios stretch unevenly. The projection puts y = 0
		 * at the top, matching touch coordinates and bitmap rows.
		 */
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			gl.glClearColor(color[back_color*3], color[back_color*3+1], color[back_color*3+2], 1);

			screenWidth=w;
	        screenHeight=h;
	        screenScaleWidth=(float)screenWidth/450;
	        screenScaleHeight=(float)screenHeight/800;
            gl.glViewport(0, 0, screenWidth, screenHeight);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glOrthof(0, screenWidth, screenHeight, 0, -1,1);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
		}
		
		public void onDrawFrame(GL10 gl) {
			// Holds the view lock for the whole update and draw, so touch input and onBackPressed
			// see a consistent state.
			synchronized (CarDodgeStage.this) {
				long nowTime=System.currentTimeMillis();
				int deltaTime=(int)(nowTime-lastTime);
				// Capping at 100 ms bounds the jump after a pause or stall.
				lastTime=nowTime;
				if(deltaTime>100)
					deltaTime=100;
				// Once per second, dropping whatever passed 1000 ms, the engine sound may play
				// during play, and every 60th tick adds level progress whatever the state.
				timer_1s+=deltaTime;
				if(timer_1s>=1000)
				{
					timer_1s=0;
					if(rand.nextBoolean())
						if (game_status==STATUS_PLAY)
							PlaySound("cd_car");
					timer_60s=(timer_60s+1)%60;
					if(timer_60s==0)
					{
						CongDiemLenCap();
					}
				
				}
				switch(game_status)
				{
				case STATUS_CRASH:
				{
					boolean ok=true;
					for(int i=0;i<2;i++)
					{
						if(car[i].crash_vr>0)
						{
							// Flight speed and spin each fall by 0.001 per ms until they reach
							// zero, while r gathers distance along crash_angle from the crash
							// point. A car starting at crash_vr 0.2 stops after 200 ms, about 20
							// units away.
							car[i].crash_vr-=0.001f*deltaTime;
							if(car[i].crash_vr<0)
								car[i].crash_vr=0;
							car[i].r+=deltaTime*car[i].crash_vr;
							car[i].x=car[i].crash_x+car[i].r*(float)Math.cos(car[i].crash_angle*Math.PI/180);
							car[i].y=car[i].crash_y+car[i].r*(float)Math.sin(car[i].crash_angle*Math.PI/180);
							ok=false;
						}
						if(car[i].crash_vangle>0)
						{
							car[i].crash_vangle-=0.001f*deltaTime;
							if(car[i].crash_vangle<0)
								car[i].crash_vangle=0;
							car[i].angle+=deltaTime*car[i].crash_vangle;
							ok=false;
						}
						// Reflects positions off the 450×800 borders; for example x = 470 becomes
						// 430.
						if(car[i].x<0)
							car[i].x=-car[i].x;
						while (car[i].x>=450)
							car[i].x=450*2-car[i].x;
						if(car[i].y<0)
							car[i].y=-car[i].y;
						while (car[i].y>=800)
							car[i].y=800*2-car[i].y;
					}
					// When both cars are at rest the crash ends, and the ad view becomes visible
					// again a second later through a runnable posted to it.
					if(ok)
					{
						time_nhap_nhay=0;
						game_status=STATUS_GAME_OVER;
						CarDodgeActivity.adView.postDelayed(new Runnable() {
							@Override
							public void run() {
								CarDodgeActivity.adView.setVisibility(View.VISIBLE);
							}
						}, 1000);
					}
				}
				break;
				case STATUS_PLAY:
				{
					if (game_status==STATUS_PLAY)
					{
						if(speed<3)
						{
							// Speed rises by 0.00005 per ms, so going from 1 to the cap of 3 takes
							// 40 seconds of play.
							speed+=0.00005f*deltaTime;
							if(speed>3)
								speed=3;
						}
					
					}
				}
				// PLAY falls through into READY, so both states share lane easing, placement and
				// the collision test. In READY the IncPos methods return early, so the cars stay
				// at pos 135 but are still placed and drawn.
				case STATUS_READY:
				{
					for(int i=0;i<2;i++)
					{
						// r eases toward the target lane at 0.1*speed units per ms, clamped at 69
						// or 111; at speed 1 the 42-unit change takes 420 ms.
						if(car[i].lanes69)
						{
							if(car[i].r>69)
							{
								car[i].r-=speed*deltaTime*0.1f;
								if(car[i].r<69)
									car[i].r=69;
							}
						}
						else
						{
							if(car[i].r<111)
							{
								car[i].r+=speed*deltaTime*0.1f;
								if(car[i].r>111)
									car[i].r=111;
							}
						}
					
						// set nextIndex
						int nextIndex,nextIndex_2;
						if(car[i].road_index==0)
							nextIndex=7;
						else
							nextIndex=car[i].road_index-1;
					
						// set nextIndex_2
						nextIndex_2=(car[i].road_index+1)%8;
						// Classifies the current tile by its neighbours: nextIndex is the entry
						// before it and nextIndex_2 the entry after. A row difference of 0 means
						// they lie left and right (horizontal straight), ±2 means above and below
						// (vertical straight), and ±1 means a curve, where the column difference
						// and whether the current cell shares the earlier entry's column select
						// the corner. The draw loop uses the same rule to pick road sprites.
						switch(road[road_id*8+nextIndex_2]/3-road[road_id*8+nextIndex]/3)
						{
						case 0: // straight horizontal segment
							IncPosLine(i,deltaTime);
							// The entry after lies to the right, so moving up means moving right.
							// Here r is measured down from the tile's top edge, and in the else
							// branch up from its bottom edge. Example: cell 7, dir_up, pos 90, r
							// 69 gives x = -45+180+90 = 225 and y = 130+360+69 = 559.
							if(road[road_id*8+nextIndex_2]%3>road[road_id*8+nextIndex]%3)
							{
								if(car[i].dir_up)
								{
									car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+car[i].pos;
									car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+car[i].r;
									car[i].angle=0;
								}
								else
								{
									car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-car[i].pos;
									car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+car[i].r;
									car[i].angle=180;
								}
							}
							else
							{
								if(car[i].dir_up)
								{
									car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-car[i].pos;
									car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-car[i].r;
									car[i].angle=180;
								}
								else
								{
									car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+car[i].pos;
									car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-car[i].r;
									car[i].angle=0;
								}
							}
						
							CheckPosLine(i);
							break;
						// Both directions share x, so r is measured from the tile's right edge
						// here and from its left edge in case -2.
						case 2: // straight vertical segment
							IncPosLine(i,deltaTime);
							if(car[i].dir_up)
							{
								car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-car[i].r;
								car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+car[i].pos;
								car[i].angle=90;
							}
							else
							{
								car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-car[i].r;
								car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-car[i].pos;
								car[i].angle=-90;
							}
						
							CheckPosLine(i);
							break;
						case -2: // straight vertical segment
							IncPosLine(i, deltaTime);
						
							if(car[i].dir_up)
							{
								car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+car[i].r;
								car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-car[i].pos;
								car[i].angle=-90;
							}
							else
							{
								car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+car[i].r;
								car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+car[i].pos;
								car[i].angle=90;
							}
						
							CheckPosLine(i);
							break;
						// Each curve branch circles one tile corner, with pos as the angle turned
						// from 0 to 90, at radius r or 180-r depending on the corner. IncPosRound
						// gets that same radius so arc speed stays equal.
						case 1: // curve
							if(road[road_id*8+nextIndex_2]%3-road[road_id*8+nextIndex]%3==1)
							{
								if(road[road_id*8+car[i].road_index]%3==road[road_id*8+nextIndex]%3)
								{
									// Circles the top-right corner at radius r. For column 1, row
									// 0 the corner is (315, 130): dir_up with r 69 runs from (246,
									// 130) at pos 0 to (315, 199) at pos 90.
									IncPosRound(i, deltaTime,car[i].r);
								
									if(car[i].dir_up)
									{
										car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-(float)Math.cos(car[i].pos*Math.PI/180)*car[i].r;
										car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+(float)Math.sin(car[i].pos*Math.PI/180)*car[i].r;
										car[i].angle=90-car[i].pos;
									}
									else
									{
										car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-(float)Math.sin(car[i].pos*Math.PI/180)*car[i].r;
										car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+(float)Math.cos(car[i].pos*Math.PI/180)*car[i].r;
										car[i].angle=car[i].pos+180;
									}
								
									CheckPosRound(i);
								}
								else
								{
									IncPosRound(i, deltaTime,180-car[i].r);
								
									if(car[i].dir_up)
									{
										car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+(float)Math.cos((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-(float)Math.sin((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].angle=car[i].pos;
									}
									else
									{
										car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+(float)Math.sin((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-(float)Math.cos((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].angle=-car[i].pos-90;
									}
								
									CheckPosRound(i);
								}
							}
							else
							{
								if(road[road_id*8+car[i].road_index]%3==road[road_id*8+nextIndex]%3)
								{
									IncPosRound(i, deltaTime,180-car[i].r);
								
									if(car[i].dir_up)
									{
										car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+(float)Math.sin((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+(float)Math.cos((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].angle=car[i].pos+90;
									}
									else
									{
										car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+(float)Math.cos((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+(float)Math.sin((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].angle=-car[i].pos;
									}
								
									CheckPosRound(i);
								}
								else
								{
									IncPosRound(i, deltaTime,car[i].r);
								
									if(car[i].dir_up)
									{
										car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-(float)Math.sin(car[i].pos*Math.PI/180)*car[i].r;
										car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-(float)Math.cos(car[i].pos*Math.PI/180)*car[i].r;
										car[i].angle=-car[i].pos-180;
									}
									else
									{
										car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-(float)Math.cos(car[i].pos*Math.PI/180)*car[i].r;
										car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-(float)Math.sin(car[i].pos*Math.PI/180)*car[i].r;
										car[i].angle=car[i].pos-90;
									}
								
									CheckPosRound(i);
								}
							}
							break;
						
						// Same corner-and-radius scheme as case 1, for a row difference of -1.
						case -1: // curve
							if(road[road_id*8+nextIndex_2]%3-road[road_id*8+nextIndex]%3==1)
							{
								if(road[road_id*8+car[i].road_index]%3==road[road_id*8+nextIndex]%3)
								{
									IncPosRound(i, deltaTime,180-car[i].r);
								
									if(car[i].dir_up)
									{
										car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-(float)Math.sin((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-(float)Math.cos((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].angle=car[i].pos-90;
									}
									else
									{
										car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-(float)Math.cos((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-(float)Math.sin((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].angle=180-car[i].pos;
									}
								
									CheckPosRound(i);
								}
								else
								{
									IncPosRound(i,deltaTime,car[i].r);
									if(car[i].dir_up)
									{
										car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+(float)Math.sin(car[i].pos*Math.PI/180)*car[i].r;
										car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+(float)Math.cos(car[i].pos*Math.PI/180)*car[i].r;
										car[i].angle=-car[i].pos;
									}
									else
									{
										car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+(float)Math.cos(car[i].pos*Math.PI/180)*car[i].r;
										car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+(float)Math.sin(car[i].pos*Math.PI/180)*car[i].r;
										car[i].angle=car[i].pos+90;
									}
								
									CheckPosRound(i);
								}
							}
							else
							{
								if(road[road_id*8+car[i].road_index]%3==road[road_id*8+nextIndex]%3)
								{
									IncPosRound(i, deltaTime,car[i].r);
								
									if(car[i].dir_up)
									{
										car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+(float)Math.cos(car[i].pos*Math.PI/180)*car[i].r;
										car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-(float)Math.sin(car[i].pos*Math.PI/180)*car[i].r;
										car[i].angle=-car[i].pos-90;
									}
									else
									{
										car[i].x=-45+180*(road[road_id*8+car[i].road_index]%3)+(float)Math.sin(car[i].pos*Math.PI/180)*car[i].r;
										car[i].y=310+180*(road[road_id*8+car[i].road_index]/3)-(float)Math.cos(car[i].pos*Math.PI/180)*car[i].r;
										car[i].angle=car[i].pos;
									}
								
									CheckPosRound(i);
								}
								else
								{
									IncPosRound(i,deltaTime,180-car[i].r);
								
									if(car[i].dir_up)
									{
										car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-(float)Math.cos((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+(float)Math.sin((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].angle=car[i].pos-180;
									}
									else
									{
										car[i].x=135+180*(road[road_id*8+car[i].road_index]%3)-(float)Math.sin((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].y=130+180*(road[road_id*8+car[i].road_index]/3)+(float)Math.cos((90-car[i].pos)*Math.PI/180)*(180-car[i].r);
										car[i].angle=-car[i].pos+90;
									}
								
									CheckPosRound(i);
								}
							}
							break;
						}
					}
					// Collision test in virtual units. It is skipped while the two lane offsets
					// mirror exactly (r values summing to 180, as ResetGame sets them); otherwise
					// centres closer than 70 units crash. Each car then flies off at its heading
					// minus 135 to 224 degrees, with flight speed 0.1..0.298 and spin 0.1..1.09
					// degrees per ms, both times speed.
					if(car[0].r+car[1].r!=180)
						if(Math.sqrt((car[1].x-car[0].x)*(car[1].x-car[0].x)+(car[1].y-car[0].y)*(car[1].y-car[0].y))<70)
						{
							for(int i=0;i<2;i++)
							{
								car[i].crash_x=car[i].x;
								car[i].crash_y=car[i].y;
								car[i].crash_angle=car[i].angle-180+45-rand.nextInt(90);
								car[i].r=0;
								car[i].crash_vr=speed*(rand.nextInt(100)*0.002f+0.1f);
								car[i].crash_vangle=speed*(rand.nextInt(100)*0.01f+0.1f);
							}
							PlaySound("cd_crash");
							game_status=STATUS_CRASH;
						}
				}
				}
			
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
				// glClear has already run above, so a background colour chosen by ResetGame first
				// shows on the next frame.
				if(reset_back_color)
				{
					gl.glClearColor(color[back_color*3], color[back_color*3+1], color[back_color*3+2], 1);
					reset_back_color=false;
				}
				// Road tiles use the same neighbour rule as car movement: cd_1 for horizontal
				// straights, cd_2 for vertical, and cd_3..cd_6 for the four curve corners, each
				// drawn with its top-left at the tile origin.
				for(int i=0;i<8;i++)
				{
					int prevIndex;
					if(i==0)
						prevIndex=7;
					else
						prevIndex=i-1;
					int nextIndex=(i+1)%8;
					switch(road[road_id*8+nextIndex]/3-road[road_id*8+prevIndex]/3)
					{
					case 0:
						DrawImage2(gl,"cd_1",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
						break;
					case 2:
					case -2:
						DrawImage2(gl,"cd_2",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
						break;
					case -1:
						if(road[road_id*8+nextIndex]%3-road[road_id*8+prevIndex]%3==1)
						{
							if(road[road_id*8+i]%3==road[road_id*8+prevIndex]%3)
							{
								DrawImage2(gl,"cd_6",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
							}
							else
							{
								DrawImage2(gl,"cd_4",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
							}
						}
						else
						{
							if(road[road_id*8+i]%3==road[road_id*8+prevIndex]%3)
							{
								DrawImage2(gl,"cd_3",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
							}
							else
							{
								DrawImage2(gl,"cd_5",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
							}
						}
						break;
					case 1:
						if(road[road_id*8+nextIndex]%3-road[road_id*8+prevIndex]%3==1)
						{
							if(road[road_id*8+i]%3==road[road_id*8+prevIndex]%3)
							{
								DrawImage2(gl,"cd_5",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
							}
							else
							{
								DrawImage2(gl,"cd_3",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
							}
						}
						else
						{
							if(road[road_id*8+i]%3==road[road_id*8+prevIndex]%3)
							{
								DrawImage2(gl,"cd_4",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
							}
							else
							{
								DrawImage2(gl,"cd_6",180*(road[road_id*8+i]%3)-45,130+180*(road[road_id*8+i]/3));
							}
						}
						break;
					}
				}
	
				// Start-line marker at the centre of tile 0: cd_l1 when the next entry sits in
				// another column (a horizontal straight), cd_l2 when it is in the same column.
				if(road[road_id*8]%3!=road[road_id*8+1]%3)
					DrawImageCenter(gl,"cd_l1",180*(road[road_id*8]%3)+45,220+180*(road[road_id*8]/3));
				else
					DrawImageCenter(gl,"cd_l2",180*(road[road_id*8]%3)+45,220+180*(road[road_id*8]/3));
	
				// Trees sit on tile corners; cars are drawn at their computed centres and headings
				// over the road.
				for(int i=0;i<5;i++)
					DrawImageCenter(gl,String.format("cd_t%d", 1+tree[i].id), 135+180*(tree[i].pos%2), 130+180*(tree[i].pos/2));
				for(int i=0;i<2;i++)
					DrawImageCenterAngle(gl,String.format("cd_c%d", 1+car[i].id), car[i].x, car[i].y,car[i].angle);
	
				DrawImage2(gl, "jp_score_highest", 10, 90);
				// Each number is right-aligned at x 60 in a 60×30 box just after its label, with
				// baseline 16+28/3 = 25.
				DrawString(gl,String.format("%d",car_dodge_score_highest),Align.RIGHT,28,0,Color.rgb(128, 128, 128),45+10,90+5,60,30,60,16);
				DrawImage2(gl, "cd_score", 140, 90);
				DrawString(gl,String.format("%d",car_dodge_score),Align.RIGHT,28,0,Color.rgb(128, 128, 128),45+140,90+5,60,30,60,16);
				switch(game_status)
				{
				case STATUS_READY:
					// The prompt and arrow show during the first 500 ms of each cycle; the timer
					// restarts once it passes 1000 ms.
					time_nhap_nhay+=deltaTime;
					if(time_nhap_nhay<500)
					{
						DrawImage2(gl,"cd_tt",102,638);
						// The arrow sits above car 0 when its heading is exactly horizontal,
						// otherwise 42 units to the side facing the screen centre, rotated to
						// match.
						if(car[0].angle==0||car[0].angle==180)
							DrawImageCenter(gl,"cd_y",car[0].x,car[0].y-42);
						else
						{
							if(car[0].x>450/2)
								DrawImageCenterAngle(gl,"cd_y",car[0].x-42,car[0].y,-90);
							else
								DrawImageCenterAngle(gl,"cd_y",car[0].x+42,car[0].y,90);
						}
					}
					else
						if(time_nhap_nhay>1000)
							time_nhap_nhay=0;
					DrawImage2(gl,"jp_start",150,672+10);
					break;
				case STATUS_GAME_OVER:
					time_nhap_nhay+=deltaTime;
					if(time_nhap_nhay<500)
					{
						DrawImage2(gl,"cd_game_over",96,372);
						if(time_nhap_nhay>1000)
							time_nhap_nhay=0;
					}
					else
						if(time_nhap_nhay>1000)
							time_nhap_nhay=0;
					DrawImage2(gl,"cd_ok",165,652);
				}
			}
		}
	}
	
	/**
	 * Draws the named image at its natural size, scaled to the surface, with its top-left at
	 * virtual (x, y), loading the texture on first use in the current context. The search is
	 * linear, and an unknown name draws nothing.
	 */
	void DrawImage2(GL10 gl,String id,float x,float y)
	{
		for(int i=0;i<image_name.length;i++)
			if(id.equals(image_name[i]))
			{
				if(image_need_load[i])
				{
					image_need_load[i]=false;
					image[i].load(getContext());
				}
				image[i].prepare(gl,GL10.GL_CLAMP_TO_EDGE);
				image[i].draw(gl,x*screenScaleWidth,y*screenScaleHeight,image[i].getWidth()*screenScaleWidth,image[i].getHeight()*screenScaleHeight,0);
			}
	}
	
	/**
	 * As DrawImage2, but (x, y) is the centre of the image.
	 */
	void DrawImageCenter(GL10 gl,String id,float x,float y)
	{
		for(int i=0;i<image_name.length;i++)
			if(id.equals(image_name[i]))
			{
				if(image_need_load[i])
				{
					image_need_load[i]=false;
					image[i].load(getContext());
				}
				image[i].prepare(gl,GL10.GL_CLAMP_TO_EDGE);
				image[i].draw(gl,(x-image[i].getWidth()/2)*screenScaleWidth,(y-image[i].getHeight()/2)*screenScaleHeight,image[i].getWidth()*screenScaleWidth,image[i].getHeight()*screenScaleHeight,0);
			}
	}
	
	/**
	 * As DrawImageCenter, with angle in degrees passed to the texture's draw.
	 */
	void DrawImageCenterAngle(GL10 gl,String id,float x,float y,float angle)
	{
		for(int i=0;i<image_name.length;i++)
			if(id.equals(image_name[i]))
			{
				if(image_need_load[i])
				{
					image_need_load[i]=false;
					image[i].load(getContext());
				}
				image[i].prepare(gl,GL10.GL_CLAMP_TO_EDGE);
				image[i].draw(gl,(x-image[i].getWidth()/2)*screenScaleWidth,(y-image[i].getHeight()/2)*screenScaleHeight,image[i].getWidth()*screenScaleWidth,image[i].getHeight()*screenScaleHeight,angle);
			}
	}
	
	/**
	 * At game over this resets to READY and returns false; in every other state it returns true
	 * and changes nothing. Synchronized like touch input because it writes state the render thread
	 * reads.
	 */
	public synchronized boolean onBackPressed()
	{
		if(game_status==STATUS_GAME_OVER)
		{
			ResetGame();
			return false;
		}
		return true;
	}
}
