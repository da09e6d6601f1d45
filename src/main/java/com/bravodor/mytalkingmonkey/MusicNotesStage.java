package com.bravodor.mytalkingmonkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MusicNotesStage extends GLSurfaceView{
	//ngon ngu
	static final int LANG= 0;
	
	//the package name
	String package_name= "com.bravodor.mytalkingmonkey";
	Context context;
	
	int screenWidth, screenHeight;
	float screenScaleWidth, screenScaleHeight;
	Random rand= new Random();
	
	//level, luu bang shared preference
	int level, level_percent;
	
	//countDownTimer
	CountDownTimer countDownTimer= null;
	boolean timer_is_running= false;
	int timer_1s= 0;
	int timer_60s= 0;
	long millisUntilFinishedLast;
	
	//array image
	Texture[] image;
	String[] image_name;
	boolean[] image_need_load;
	
	//su dung SoundPool
	SoundPool soundPool= new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	final static int MAX_NUMBER_SOUND= 64;
	int[] soundPoolID= new int[MAX_NUMBER_SOUND];
	String[] soundKey= new String[MAX_NUMBER_SOUND];
	int number_sound= 0; //so am thanh dang co
	int loop_sound, last_sound_id= -9999;
	private FloatBuffer vertexBuffer;
	
	//touch
	class STouch{
		int id;  //id cua ngon tay
		float x, y;  //toa do hien tai
		float x_press, y_press; //toa do khi bat dau nhan
		
		boolean move;  //truong hop la di chuyen
		
		//cac bien danh cho select note
		int select_note;
		int select_delay;
		int select_color;
	};
	STouch touch= new STouch();
	
	//play
	final static int DO1= 1;
	final static int DO1t= 2;
	final static int RE1= 3;
	final static int RE1t= 4;
	final static int MI1= 5;
	final static int FA1= 6;
	final static int FA1t= 7;
	final static int SO1= 8;
	final static int SO1t= 9;
	final static int LA1= 10;
	final static int LA1t= 11;
	final static int SI1= 12;
	final static int DO2= 13;
	final static int DO2t= 14;
	final static int RE2= 15;
	final static int RE2t= 16;
	final static int MI2= 17;
	final static int FA2= 18;
	final static int FA2t= 19;
	final static int SO2= 20;
	final static int SO2t= 21;
	final static int LA2= 22;
	final static int LA2t= 23;
	//toa do y cua note
	final static int NOTES_POS_Y[]= {255, 
		255, 265, 265, 
		275, 285, 285, 295, 295, 
		305, 305, 315, 
		325, 325, 335, 335,
		345, 355, 355, 365, 365,
		375, 375, 385};
	//note theo vi tri cham trong khung note
	final static int POS_NOTES[]= {DO1, RE1, MI1, FA1, SO1, LA1, SI1, 
									DO2, DO2, DO2, DO2, DO2, DO2, DO2, DO2, DO2};
	//ten note
	final static String NOTES_NAME[]= {"do1", "do1t",
		"re1", "re1t",
		"mi1", 
		"fa1", "fa1t",
		"so1", "so1t",
		"la1", "la1t",
		"si1",
		"do2", "do2t",
		"re2", "re2t",
		"mi2",
		"fa2", "fa2t",
		"so2", "so2t",
		"la2", "la2t",
		"si2"};
	
	//note dang chon truoc khi phat nhac, tra lai khi dung nhac
	int select_note_before_playing;
	
	//mau cua 4 note o cot ban phim
	int bottom_notes_color[]= new int[4];
	
	final static int NUMBER_NOTE_MAX= 4*20;
	class SNotes{
		int note; //nodo -> soti
		int delay; //1234 nao
		int color; //mau nhu tren visual
		float pos_x; //toado x khi ve len man hinh
		float pos_x_new; //toa do x moi khi bi lui ve
	};
	SNotes[] notes= new SNotes[NUMBER_NOTE_MAX];
	//ban phim
	int number_note; //so note co
	int select_note; //dang chon note nao
	
	//danh cho viec play
	boolean isPlayingSong= false;
	boolean startPlayingSong= false;
	int note_ms;
	float scroll_pos=0, scroll_pos_new=0;
	//thoi gian (ms) cua moi loai note
	final static int NOTES_DELAY[]= {256, 512, 1024, 2048};
	
	public MusicNotesStage(Context ctx, AttributeSet attrs) {
	    super(ctx, attrs);
	    
	    //tao hinh anh de tai
	    String[] img_def= {"dot_black5", "dot_white", 
	    		"mn_adown", "mn_aup", "mn_bplay", "mn_bstop", "mn_ks", "mn_line", 
	    		"mn_n1_1", "mn_n1_2", "mn_n1_3", "mn_n1_4",
	    		"mn_n1n_1", "mn_n1n_2", "mn_n1n_3", "mn_n1n_4",
	    		
	    		"mn_n2_1", "mn_n2_2", "mn_n2_3", "mn_n2_4",
	    		"mn_n3_1", "mn_n3_2", "mn_n3_3", "mn_n3_4",
	    		"mn_n4_1", "mn_n4_2", "mn_n4_3", "mn_n4_4",
	    		"mn_nu1", "mn_nu2", "mn_nu3", "mn_nu4"};
	    image_name= img_def;
	    image= new Texture[image_name.length];
	    image_need_load= new boolean[image_name.length];
	    context= ctx;

	    // Set the Renderer for drawing on the GLSurfaceView
	    setEGLConfigChooser(8, 8, 8, 8, 0, 0);  //red green blue alpha depth stencil    
	    setRenderer(new MyRenderer());
	    
	    // Render the view only when there is a change in the drawing data
	    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Four vertices of three floats, each 4 bytes: 48 bytes of direct native-order memory that
        // OpenGL can read.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 3 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        // A unit quad centred on the origin, in triangle-strip order; DrawString scales it to the
        // text bitmap size.
        float vertices[]= {-0.5f, -0.5f, 0.0f,  0.5f, -0.5f, 0.0f,
                -0.5f,  0.5f, 0.0f,  0.5f,  0.5f, 0.0f};
        
        vertexBuffer.put(vertices);		                                
        vertexBuffer.position(0); 
	    
	    InitValue();  //khoi tao
	    
	    // One hundred million ms is roughly 27 hours, long enough that the timer acts as an
	    // endless 16 ms frame clock for a normal session.
	    millisUntilFinishedLast= 1000*100000;
	    countDownTimer= new CountDownTimer(millisUntilFinishedLast, 16) {
			@Override
			public void onTick(long millisUntilFinished) {
				timer_is_running= true;
				
				//lay delta
				int delta= (int) (millisUntilFinishedLast-millisUntilFinished);
				millisUntilFinishedLast= millisUntilFinished;

				// Capping the step at 100 ms stops a long stall (for example after a pause) from
				// making scroll and note motion jump past their targets in one tick.
				if (delta>100)
					delta= 100;  //gioi han 100ms
				// A zero or negative step means no time has passed, so nothing is advanced or
				// redrawn.
				if (delta<=0)
					return;  //ra luon cho ok
				
				int need_render= 0;  //can ve frame moi hay ko
				
				//kiem tra phat nhac, hien thi nhac
				if (isPlayingSong){
					note_ms+= delta;
					
					//neu la startPlayingSong false de chuyen note
					if (startPlayingSong){
						// The first note waits 500 ms after Play, which gives the "empty" sound
						// started on Play time to load or play before the song begins.
						if (note_ms >= 500){
							startPlayingSong= false;
							note_ms= 0;
							
							PlayNote(notes[select_note].note);
						}
					}else if (note_ms >= NOTES_DELAY[notes[select_note].delay]){
						//chuyen sang note moi
						if (select_note < number_note-1){
							select_note++; //note ke tiep
							// Each line holds 8 notes and lines are 180 units apart, so note 10
							// gives line 1 and a target scroll of 180; scroll_pos then eases
							// toward it at 0.5 units per ms.
							scroll_pos_new= (select_note/8)*180;
							note_ms= 0;
							
							PlayNote(notes[select_note].note);
						}else{
							//dang o note cuoi
							StopLastSound();
							isPlayingSong= false;
							// When the last note ends, the selection returns to the note chosen
							// before Play was pressed.
							select_note= select_note_before_playing;
						}
						need_render= 1;
					}
				}
				
				//tinh timer, moi 60s thi cong diem
				timer_1s+= delta;
				if (timer_1s >= 1000){
					timer_1s= 0;
					// timer_60s counts seconds modulo 60, so CongDiemLenCap runs once per full
					// minute of running time.
					timer_60s= (timer_60s+1)%60;
					
					if (timer_60s==0){
						//den 60
						CongDiemLenCap();
					}
				}
				
				//xu ly viec scroll_pos
				if (scroll_pos < scroll_pos_new){
					scroll_pos+= delta * 0.5f;
					if (scroll_pos >= scroll_pos_new)
						scroll_pos= scroll_pos_new;
				
					need_render= 1;
				}else if (scroll_pos > scroll_pos_new){
					scroll_pos-= delta * 0.5f;
					if (scroll_pos <= scroll_pos_new)
						scroll_pos= scroll_pos_new;

					need_render= 1;
				}
				
				//xu ly viec pos_x
				for (int i=0; i<number_note; i++){
					if (notes[i].pos_x < notes[i].pos_x_new){
						notes[i].pos_x+= delta * 0.5f;
						if (notes[i].pos_x >= notes[i].pos_x_new)
							notes[i].pos_x= notes[i].pos_x_new;
						
						need_render= 1;
					}else if (notes[i].pos_x > notes[i].pos_x_new){
						notes[i].pos_x-= delta * 0.5f;
						if (notes[i].pos_x <= notes[i].pos_x_new)
							notes[i].pos_x= notes[i].pos_x_new;
						
						need_render= 1;
					}
				}

				// The view renders only when dirty, so a frame is drawn only when playback or
				// animation changed something.
				if (need_render == 1){
					//ve moi frame
					requestRender();
				}
			}

			@Override
			public void onFinish() {
				timer_is_running= false;
			}
		}.start();
	}
	
	//load value
	void InitValue(){
		int i;
		
		//level
		level= LoadValue("level");
		if (level <1)
			level= 1;
		if (level> 99)
			level= 99;
		level_percent= LoadValue("level_percent");
		if (level_percent<0)
			level_percent=0;
		// The points needed for a level grow with its square: at level 3, level_percent stays
		// within 0..8.
		if (level_percent > level*level-1){
			level_percent= level*level-1;
		}
		
		for (i=0; i<NUMBER_NOTE_MAX; i++){
			notes[i]= new SNotes();
		}
		for (i=0; i<image_name.length; i++){
			// Textures are only described here; each is loaded on first draw, because no GL
			// context exists yet.
			image[i]= new Texture(getResources().getIdentifier(image_name[i], "drawable", context.getPackageName()));
			image_need_load[i]= true;
		}
		
		//reset game
		ResetGame();
	}

	//reset game
	void ResetGame(){
		for (int i=0; i<4; i++){
			bottom_notes_color[i]= rand.nextInt(4);
		}
		
		//reset select
		number_note=0;
		select_note=0;
	}
	
	//them am thanh
	void AddSound(String key, String file_name, int loop_this_sound){
		//tim trong key
		for (int i=0; i<number_sound; i++){
			// A key already registered is not loaded twice; the search stops at the first match.
			if (key.compareTo(soundKey[i])==0)
				return;
		}
		
		if (number_sound < MAX_NUMBER_SOUND){
			soundKey[number_sound]= key;
			// loop_sound is a field read by the shared load listener, so a later AddSound call
			// replaces the loop count any pending load will use.
			loop_sound= loop_this_sound;
			
			//load sound, load xong thi phat
		    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {      
			    @Override
			    public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
			        if (status == 0) {
			        	// The play ID is kept so that StopLastSound can stop this newly loaded
			        	// sound as well.
			        	last_sound_id= soundPool.play(sampleId, 1, 1, 1, loop_sound, 1);
			        }
			    }
		    });
			
			// The resource is looked up by name in the raw folder; the returned sample ID is kept
			// in the same slot as its key.
			soundPoolID[number_sound]= soundPool.load(getContext(), getResources().getIdentifier(file_name, "raw", package_name), 1);
			
			number_sound++;  //cong them 1 am
		}
	}
	
	//bat am thanh va luu vao soundPoolID
	//audio id trong soundPool se duoc luu lai, dung lan sau de goi
	//neu loop bang 0 la ko lap, >0 la lap lai so lan
	void PlaySound(String key, int loop){
		// This compares references, not content, so only the interned literal "" is skipped.
		if (key=="")
			return;
		
		StopLastSound();
		
		//tim so, neu ko thay thi la file sound ngoai
		for (int i=0; i<number_sound; i++){
			if (key.compareTo(soundKey[i])==0){
				//play(soundID, leftVolume, rightVolume, priority, loop, rate);
			    //neu loop == -1, back music -> loop all
				last_sound_id= soundPool.play(soundPoolID[i], 1, 1, 1, loop, 1);
			    
			    return;
			}
		}
		
		//ko thay thi them moi
		AddSound(key, key, loop);
	}

	//tat am thanh dang phat
	void StopLastSound(){
		// -9999 marks that no sound is playing.
		if (last_sound_id != -9999){
		    soundPool.stop(last_sound_id);
		    last_sound_id= -9999;
		}
	}

	//phat am thanh, ten la note
	void PlayNote(int note){
		// Only DO1..DO2t (1..14) are played; higher notes make no sound.
		if (note< DO1 || note>DO2t)
			return;
		
		StopLastSound();
		
		//phat file
		PlaySound("s_"+NOTES_NAME[note-1], 0);
	}
	
	//luu tru shared preference
	void SaveValue(String key, int value){
		SharedPreferences setting= context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so this is called only once per minute or less often.
		editor.commit();
	}
	
	//nap tu shared preference
	int LoadValue(String key){
		SharedPreferences setting= context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
		return setting.getInt(key, 0);  //default value: 0
	}
	
	//cong diem, du diem thi len cap
	void CongDiemLenCap(){
		// Once level 99 is full, further points change nothing.
		if (level_percent < level*level -1){
			level_percent++;
			
			SaveValue("level_percent", level_percent);
		}else{
			if (level<99){
				level++;
				level_percent= 0;
				
				SaveValue("level", level);
				SaveValue("level_percent", level_percent);
			}
		}		
	}
	
	//pause, resume, destroy
	public void Pause(){
		onPause();
		StopLastSound();
		// The song and the minute count for the level hold while the screen is away.
		countDownTimer.cancel();
	}
	
	public void Resume(){
		onResume();
		// The clock starts over, so the next tick's delta is counted from here.
		countDownTimer.cancel();
		millisUntilFinishedLast= 1000*100000;
		countDownTimer.start();
	}
	
	public void Destroy(){
		countDownTimer.cancel();
		for (int i=0; i<image_name.length; i++){
			// This relies on InitValue having created every Texture.
			image[i].destroy();
		}
		
		soundPool.release();
	}
	
	//draw 
	void DrawImage2(GL10 gl, String name, float x, float y){
		//tim va ve
		for (int i=0; i<image_name.length; i++){
			if (name.equals(image_name[i])){
				// Loading happens lazily on the GL thread the first time an image is drawn after a
				// surface is created.
				if (image_need_load[i]){
					image_need_load[i]= false;
					image[i].load(getContext());
				}
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				//de height, rotation o cuoi
				image[i].draw(gl, x*screenScaleWidth, y*screenScaleHeight, image[i].getWidth()*screenScaleWidth, image[i].getHeight()*screenScaleHeight, 0);
			}
		}
	}

	//draw voi xoay, toa do x,y ko phai la toa do trinh goc texture, ma la tam
	void DrawImage2CenterAngle(GL10 gl, String name, float x, float y, float angle){
		//tim va ve
		for (int i=0; i<image_name.length; i++){
			if (name.equals(image_name[i])){
				if (image_need_load[i]){
					image_need_load[i]= false;
					image[i].load(getContext());
				}

				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				//de height, rotation o cuoi
				image[i].draw(gl, 
						(x-image[i].getWidth()/2)*screenScaleWidth, (y-image[i].getHeight()/2)*screenScaleHeight, 
						image[i].getWidth()*screenScaleWidth, image[i].getHeight()*screenScaleHeight, 
						angle);
			}
		}
	}
		

	//draw voi ti le, toa do x,y ko phai la toa do trinh goc texture, ma la tam
	void DrawImage2CenterPercent(GL10 gl, String name, float x, float y, float percent){
		//tim va ve
		for (int i=0; i<image_name.length; i++){
			if (name.equals(image_name[i])){
				if (image_need_load[i]){
					image_need_load[i]= false;
					image[i].load(getContext());
				}
				
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				//de height, rotation o cuoi
				image[i].draw(gl, 
						(x-image[i].getWidth()*percent/2)*screenScaleWidth, (y-image[i].getHeight()*percent/2)*screenScaleHeight, 
						image[i].getWidth()*screenScaleWidth*percent, image[i].getHeight()*screenScaleHeight*percent, 
						0);
			}
		}
	}

	void DrawImage3(GL10 gl, String name, float x, float y, float width, float height){
		//tim va ve
		for (int i=0; i<image_name.length; i++){
			if (name.equals(image_name[i])){
				if (image_need_load[i]){
					image_need_load[i]= false;
					image[i].load(getContext());
				}
				
				image[i].prepare(gl, GL10.GL_CLAMP_TO_EDGE);
				image[i].draw(gl, x*screenScaleWidth, y*screenScaleHeight, width*screenScaleWidth, height*screenScaleHeight, 0);
			}
		}
	}
	
	//ve chu len mot texture tam
	void DrawString(GL10 gl, String text, Paint.Align textAlign, int textSize, int textStyle, int textColor, 
			int xPos, int yPos, int bitmapWidth, int bitmapHeight, int xTextPadding, int yTextPadding){
		
		//textures
		int[] allocatedTextures= {0};
		//buffer texture
		FloatBuffer textureBuffer;
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuffer.asFloatBuffer();
		float textureVertices[] = { 
				0.0f, 0.0f, 
				1.0f, 0.0f, 
				0.0f, 1.0f, 
				1.0f, 1.0f 
		};
		textureBuffer.put(textureVertices);
		textureBuffer.position(0);

		// create a new bitmap
		Bitmap mBitmap= Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		// prepare empty bitmap canvas
		Canvas mBitmapCanvas= new Canvas(mBitmap);

		// clear the canvas
		mBitmap.eraseColor(0);
		
		// draw text to the Canvas
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create("Arial", textStyle));

        paint.setTextSize(textSize);
        paint.setColor(textColor);  //co dang 0xFFFF0000
        paint.setTextAlign(textAlign);
        // The baseline goes to textSize/3 plus the padding; with a 30 px font and padding 0 it
        // sits at y=10.
        mBitmapCanvas.drawText(text, xTextPadding, textSize/3+yTextPadding, paint);

        //tao textures
        gl.glGenTextures(1, allocatedTextures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, allocatedTextures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        
        // Setup the bitmap into allocatedTextures
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, allocatedTextures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        gl.glPushMatrix();
        // The unit quad is centred, so it is moved to the bitmap's centre and then scaled to its
        // full size.
        gl.glTranslatef((xPos + bitmapWidth/2)*screenScaleWidth, (yPos + bitmapHeight/2)*screenScaleHeight, 0); //ve tu goc den toa do
        gl.glRotatef(0, 0, 0, 1f); //xoay goc voi vector he truc, 0 0 1 la z
        gl.glScalef(bitmapWidth*screenScaleWidth, bitmapHeight*screenScaleHeight, 0); //phong to den kich  thuoc
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
        gl.glPopMatrix();
        mBitmap.recycle();
        // The texture can be deleted right after drawing, since the draw call is already issued.
        GLES10.glDeleteTextures(1, allocatedTextures, 0);
	}


	//back pressed
	public boolean onBackPressed(){
		//neu dang phat nhac thi dung nhac, nguoc lai cho thoat
		if (isPlayingSong){
			//nut stop
			select_note= select_note_before_playing;
			StopLastSound();
			isPlayingSong= false;
			
			requestRender();
			
			//chua di ve man hinh khac
			return false;
		}else{
			//man hinh chinh -> cho thoat man
			return true;
		}
	}
	
	//touch
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
	    // MotionEvent reports input details from the touch screen
	    // and other input controls.

	    int index = event.getActionIndex();
	    int action = event.getActionMasked();
	    int pointerId = event.getPointerId(index);

	    switch (action) {
	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_POINTER_DOWN:
            // Touch points are converted into the 450x800 design space used by all hit tests.
            OnAllPressed(pointerId, event.getX(index)/screenScaleWidth, event.getY(index)/screenScaleHeight);
	        break;
	    case MotionEvent.ACTION_MOVE: {
	        final int pointerCount = event.getPointerCount();
	        for (int j = 0; j < pointerCount; j++) {
	            OnAllMoved(event.getPointerId(j), event.getX(j)/screenScaleWidth, event.getY(j)/screenScaleHeight);
	        }
	        } 
	            break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_POINTER_UP:
	        OnAllReleased(pointerId, event.getX(index)/screenScaleWidth, event.getY(index)/screenScaleHeight);
	        break;
	    case MotionEvent.ACTION_CANCEL:
	        OnAllReleased(pointerId, event.getX(index)/screenScaleWidth, event.getY(index)/screenScaleHeight);
	        break;
	    }
	    
	    return true;
	}

	void OnAllPressed(int id, float x, float y){
        // Only one finger is tracked; a new press takes over from the previous one.
        touch.id= id;
        touch.x= touch.x_press= x;
        touch.y= touch.y_press= y;
        touch.move= false;
        
        //reset select
        touch.select_note= -1;
        touch.select_delay= -1;
        touch.select_color= -1;
        
	    if (isPlayingSong){
	    	//ko phai di chuyen note hay tao note
	    	return;
	    }
	    
	    //nguoc lai, click de ban phim san sang
	    if (x>=0 && x<50){
	    	//cot ban phim
	    	if (y>= 230 && y< 300){
	    		touch.select_delay= 0;
	    		touch.select_color= bottom_notes_color[0];
	    		
	    		bottom_notes_color[0]= rand.nextInt(4);
	    		requestRender();
	    		return;	    		
	    	}
	    	if (y>= 300 && y< 370){
	    		touch.select_delay= 1;
	    		touch.select_color= bottom_notes_color[1];
	    		
	    		bottom_notes_color[1]= rand.nextInt(4);
	    		requestRender();
	    		return;	    		
	    	}
	    	if (y>= 370 && y< 440){
	    		touch.select_delay= 2;
	    		touch.select_color= bottom_notes_color[2];
	    		
	    		bottom_notes_color[2]= rand.nextInt(4);
	    		requestRender();
	    		return;	    		
	    	}
	    	if (y>= 440 && y< 510){
	    		touch.select_delay= 3;
	    		touch.select_color= bottom_notes_color[3];
	    		
	    		bottom_notes_color[3]= rand.nextInt(4);
	    		requestRender();
	    		return;	    		
	    	}
	    }

	    //kiem tra click vao note, xu ly di chuyen, tam thoi ko co group
	    float note_left_pos= 230;
	    float note_top_pos= 120;
	    int number_note_per_line= 8;
	    float note_height= 80;
	    float note_width= 170;
	    float scrollview_width_max= 18*10;  //khoang cach giua 2 hang
	    float scrollview_left= 56;
	    float scrollview_top= 121;
	    float scrollview_width= 338;
	    float scrollview_height= 640;

	    //so luong hang, luon co them 1 hang trong
	    int number_line= (number_note-1)/number_note_per_line + 2;
	    if (x>=scrollview_left && x< scrollview_left + scrollview_width){
	    	if (y>=scrollview_top && y< scrollview_top + scrollview_height){
	    		//no dung trong vung
	    		for (int line=0; line<number_line; line++){
	    			//chi xet hang dang hien thi
	    			if (scroll_pos - line*scrollview_width_max < 163
	    					&& scroll_pos - line*scrollview_width_max >= -343){
		    			for (int i=0; i< number_note_per_line; i++){
		    	    		// Lines stack from right to left: each later line sits 180 units
		    	    		// further left and moves right as scroll_pos grows.
		    	    		float check_note_left= note_left_pos - line*scrollview_width_max + scroll_pos;
		    	    		float check_note_top= note_top_pos + i*note_height;
		    	    		
		    	    		int index= line*number_note_per_line + i;
		    	    		if (index < number_note && x>= check_note_left && x< check_note_left+ note_width
		    					&& y>= check_note_top && y< check_note_top+ note_height){
		    					//chi cho click vao note co san
		    	    			select_note= index;
		    	    			touch.select_note= select_note;
		    	    			
		    	    			//tu dong lay delay va color
		    	    			touch.select_delay= notes[select_note].delay;
		    	    			touch.select_color= notes[select_note].color;
		    	    			
		    	    			requestRender();
		    	    			return;
		    	    		}
		    	    	}
		    		}
	    		}
	    	}
	    }
	}
	
	void OnAllMoved(int id, float x, float y){
		//chi xu ly ngon tay dang giu
		if (touch.id != id)
			return;

		//neu co di chuyen xa hon 10 ta coi la di chuyen
		if (Math.abs(touch.x_press - x) > 10 || Math.abs(touch.y_press - y) > 10){
			touch.move= true;
		}
		
	    if (isPlayingSong){
	    	//ko phai di chuyen note hay tao note
	    	return;
	    }

		//neu la di chuyen, ma dang keo mot note
	    if (touch.move){
	    	if (touch.select_delay == -1)
				return;
	    	

		    float note_left_pos= 230;
		    float note_top_pos= 120;
		    int number_note_per_line= 8;
		    float note_height= 80;
		    float note_width= 170;
		    float scrollview_width_max= 18*10;  //khoang cach giua 2 hang
		    float scrollview_left= 56;
		    float scrollview_top= 121;
		    float scrollview_width= 338;
		    float scrollview_height= 640;
		    int number_line;
		    int note;
		    
	    	if (touch.select_note != -1){
	    		//xem co di chuyen ra ngoai note ko
	    		int line_select= select_note/number_note_per_line;
	    		int note_select= select_note%number_note_per_line;
	    		float check_note_left= note_left_pos - line_select*scrollview_width_max + scroll_pos;
	    		float check_note_top= note_top_pos + note_select*note_height;

	    		
	    		if (x>= check_note_left && x< check_note_left+ note_width
						&& y>= check_note_top && y< check_note_top+ note_height){
	    			//van o trong, doi cao do note dang chon
	    			float parts= x - check_note_left;
	    			if (parts< 20)
	    				note= DO1;
	    			else
	    				note= POS_NOTES[(int) ((parts-20)/10)]; 
	        		if (notes[select_note].note != note){
	        			notes[select_note].note= note;
	        			
		    			requestRender();
	        		}
					
					return;
				}
	    		
	    		//di ra khoi note dang click
	    		touch.select_delay= notes[select_note].delay;
	    		touch.select_color= notes[select_note].color;
	    		
	    		touch.select_note= -1;
	    		
	    		//giam number_note
	    		number_note--;
	    		
    			//don cac note phia sau len
		    	for (int i=select_note; i < number_note; i++){
		    		notes[i].note= notes[i+1].note;
		    		notes[i].delay= notes[i+1].delay;
		    		notes[i].color= notes[i+1].color;
		    		notes[i].pos_x= notes[i+1].pos_x;
		    		// Each note's target position is reset to its new index times 80, so shifted
		    		// notes slide into place.
		    		notes[i].pos_x_new= i*note_height;
		    	}

	    		//check 
	    		number_line= (number_note-1)/number_note_per_line + 2;
	    		if (x>=scrollview_left && x< scrollview_left + scrollview_width){
	    	    	if (y>=scrollview_top && y< scrollview_top + scrollview_height){
	    	    		//no dung trong vung
	    	    		for (int line=0; line<number_line; line++){
		    				if (scroll_pos - line*scrollview_width_max < 163
	    					&& scroll_pos - line*scrollview_width_max >= -343){
		    	    			for (int i=0; i< number_note_per_line; i++){
		    	    	    		float check_note_left2= note_left_pos - line*scrollview_width_max + scroll_pos;
		    	    	    		float check_note_top2= note_top_pos + i*note_height;
		    	    	    		int index= line*number_note_per_line + i;
		    	    	    		// index may equal number_note, which lets a note be dropped
		    	    	    		// into the first empty cell after the last note.
		    	    	    		if (index <= number_note && index< NUMBER_NOTE_MAX && x>= check_note_left2 && x< check_note_left2+ note_width
		    	    						&& y>= check_note_top2 && y< check_note_top2+ note_height){
		    	    		    			//current: kem hon max
		    	    		    			select_note= index;
		    	    		    			touch.select_note= select_note;
		    	    		    			
		    	    		    			//neu chua full -> them note
		    	    		    			if (number_note< NUMBER_NOTE_MAX){
		    	    		    				number_note++;
		    	    		    			}
		    	    		    			
		    	    		    			//day cac note phia sau ra
		    	    		    			for (int j=number_note-1; j>select_note; j--){
		    	    		    				notes[j].note= notes[j-1].note;
		    	    		    				notes[j].delay= notes[j-1].delay;
		    	    		    				notes[j].color= notes[j-1].color;
		    	    		    				notes[j].pos_x= notes[j-1].pos_x;
		    	    		    				notes[j].pos_x_new= j*note_height;
		    	    		    			}
		    	    					
	    		    			//copy note moi
	    		    			float parts2= x - check_note_left2;
	    		    			if (parts2< 20)
	    		    				note= DO1;
	    		    			else
	    		    				note= POS_NOTES[(int) ((parts2-20)/10)]; 
	    		    			
	    		    			notes[select_note].note= note;
	    		    			notes[select_note].delay= touch.select_delay;
	    		    			notes[select_note].color= touch.select_color;
	    		    			// Both the current and the target position are set, so the dropped
	    		    			// note appears in place without sliding.
	    		    			notes[select_note].pos_x= 
	    		    					notes[select_note].pos_x_new= select_note*note_height;
			    	    			
	    		    			requestRender();
		    	    				return;
		    	    			}
		    	    		}
	    	    		}
	    	    	}
	    	    }
	    		

	    		}
	    	}else{
	    		//xem co di chuyen toi o note chua
	    		number_line= (number_note-1)/number_note_per_line + 2;
		    		
		    		if (x>=scrollview_left && x< scrollview_left + scrollview_width){
			    		if (y>=scrollview_top && y< scrollview_top + scrollview_height){
			    			//no dung trong vung
				    		for (int line=0; line< number_line; line++){
				    			if (scroll_pos - line*scrollview_width_max < 163
				    					&& scroll_pos - line*scrollview_width_max >= -343){
					    			for (int i=0; i< number_note_per_line; i++){
					    	    		float check_note_left= note_left_pos - line*scrollview_width_max + scroll_pos;
					    	    		float check_note_top= note_top_pos + i*note_height;
					    	    		int index= line*number_note_per_line + i;
					    	    		
					    	    		if (index <= number_note && number_note< NUMBER_NOTE_MAX && x>= check_note_left && x< check_note_left+ note_width
					    						&& y>= check_note_top && y< check_note_top+ note_height){
					    		    			//current: kem hon max
					    		    			select_note= index;
					    		    			touch.select_note= select_note;
					    		    			
					    		    			//neu chua full -> them note
					    		    			if (number_note< NUMBER_NOTE_MAX){
					    		    				number_note++;
					    		    			}
				    	    			
				    		    			//day cac note phia sau ra
					    		    		for (int j=number_note-1; j>select_note; j--){
					    		    			notes[j].note= notes[j-1].note;
					    		    			notes[j].delay= notes[j-1].delay;
					    		    			notes[j].color= notes[j-1].color;
					    		    			notes[j].pos_x= notes[j-1].pos_x;
					    		    			notes[j].pos_x_new= j*note_height;
					    		    		}

					    		    		//copy note moi
					    		    		float parts2= x - check_note_left;
					    		    		if (parts2< 20)
					    		    			note= DO1;
					    		    		else
					    		    			note= POS_NOTES[(int) ((parts2-20)/10)]; 
				    		    			
					    		    		notes[select_note].note= note;
					    		    		notes[select_note].delay= touch.select_delay;
					    		    		notes[select_note].color= touch.select_color;
					    		    		notes[select_note].pos_x= notes[select_note].pos_x_new= select_note*note_height;
				    	    			
					    		    		requestRender();
					    		    		return;
				    	    			}
				    	    		}
				    			}
					    			
				    		}
			    		}
		    		}
	    	}
	    	
	    	//cap nhat vi tri note dang keo
	    	touch.x= x;
	    	touch.y= y;

	    	requestRender();
	    }
	}
	
	
	void OnAllReleased(int id, float x, float y){
		if (touch.id != id)
			return;

		// -9999 marks that no finger is held, which also hides the dragged note in onDrawFrame.
		touch.id= -9999;
		
		// A drag ends with no button action; a note still carried is simply let go.
		if (touch.move){
			touch.x= x;
			touch.y= y;
			
			requestRender();
			return;
		}
		
		//nut play, stop
		if (x>=400 && x< 450){
			if (isPlayingSong){
				if (y>=362 && y< 362+76){
	    			//A stop
	    			select_note= select_note_before_playing;
	    			StopLastSound();
					isPlayingSong= false;
					
					requestRender();
					return;
	    		}
			}else{
				if (y>=332 && y< 400){
	    			//B play
					select_note_before_playing= select_note;
	    			select_note= 0;
					scroll_pos_new= (select_note/8)*180;
	    			//play sound
	    			if (select_note< number_note){
	    				note_ms= 0;
	    				startPlayingSong= true;
	    				isPlayingSong= true;
	    				PlaySound("empty", 0);
	    							    					
						requestRender();
	    			}
					return;
	    		}
	    		if (y>=400 && y< 468){
	    			//continue play, or play if not init ()
					select_note_before_playing= select_note;
					// A selection outside the current notes starts playback from the first note.
					if (select_note_before_playing<0 || select_note_before_playing>= number_note)
						select_note= 0;
	    			
					scroll_pos_new= (select_note/8)*180;
	    			
					//play sound
	    			if (select_note< number_note){
	    				note_ms= 0;
	    				startPlayingSong= true;
	    				isPlayingSong= true;
	    				PlaySound("empty", 0);
	    				
						requestRender();
	    			}
					return;
	    		}
			}
		}
		
		//neu dang choi nhac thi IGNORE toan bo
		if (isPlayingSong){
			return;
		}
		
	    //nut thang giang
	    if (x>=0 && x<50){
	    	if (y>=510 && y< 580){
	    		//bam vao up - or down
	    		//kiem tra co dung roi ko
	    		if (select_note>=0 && select_note< number_note){
	    			switch (notes[select_note].note){
	    			case DO1:
	    			case RE1:
	    			case FA1:
	    			case SO1:
	    			case LA1:
	    			case DO2:
	    			case RE2:
	    			case FA2:
	    			case SO2:
	    			case LA2:
	    				//len
	    				notes[select_note].note++;
	    				break;
	    			case DO1t:
	    			case RE1t:
	    			case FA1t:
	    			case SO1t:
	    			case LA1t:
	    			case DO2t:
	    			case RE2t:
	    			case FA2t:
	    			case SO2t:
	    			case LA2t:
	    				//xuong
	    				notes[select_note].note--;
	    				break;
	    			}
	    			requestRender();
	    			return;
	    		}
	    	}
	    }

		if (y>=670 && y< 800){
			if (x>=0 && x<50){
				//neu co the tien len duoc -> tien
				int number_line= (number_note-1)/8 + 2;
				// The down arrow moves forward one line and stops at the last non-empty line; this
				// matches the arrow drawn in onDrawFrame.
				if (scroll_pos_new < (number_line-2)*180){
					scroll_pos_new+= 180;
				}
				
				return;
			}
			if (x>=400 && x< 450){
				//neu co the lui lai duoc -> lui
				if (scroll_pos_new > 0){
					scroll_pos_new-= 180;
				}
				
				return;
			}
		}
		
		//bat dau render thoi
		requestRender();
	}
	
	
	private final class MyRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glEnable(GL10.GL_BLEND);
            // Source factor ONE means textures are expected to hold premultiplied alpha.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
	        gl.glDisable(GL10.GL_DEPTH_TEST);
	        
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        
	        //vi opengl mat memory, nen phai dat lai image need load
	        for (int i=0; i<image_name.length; i++){
	        	image_need_load[i]= true;
	        }
	    }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            screenWidth= width;
            screenHeight= height;
            //man hinh goc 450x800
            screenScaleWidth= screenWidth/450.0f;
            screenScaleHeight= screenHeight/800.0f;
            gl.glViewport(0, 0, screenWidth, screenHeight);

            // Select the projection matrix
            gl.glMatrixMode(GL10.GL_PROJECTION);
            // Reset the projection matrix
            gl.glLoadIdentity();
            //glOrthof(left, right, bottom, top, near, far)
            gl.glOrthof(0, screenWidth, screenHeight, 0, -1.0f, 1.0f);  //toa do goc 
            // Select the model-view matrix
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            // Reset the model-view matrix
            gl.glLoadIdentity();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
            
	    	float scroll_x, scroll_y;

	    	float note_left_pos= 230;
	    	float note_top_pos= 120;
	    	int number_note_per_line= 8;
	    	float note_height= 80;
	    	float note_width= 170;
	    	float scrollview_width_max= 18*10;  //khoang cach giua 2 hang
	    	float line1_width= 4;
	    	float line1_length= 800;
	    	float line1_left_pos= 273;
	    	float line1_space= 20;
	    	float line2_width= 4;
	    	float line2_length= 50;
	    	float key_left_pos= 237;
	    	float key_top_pos= 20;

	    	//so luong hang, luon co them 1 hang trong
	    	int number_line= (number_note-1)/number_note_per_line + 2;

	    	for (int line=0; line<number_line; line++){
    			//chi ve hang dang hien thi
    			if (scroll_pos - line*scrollview_width_max < 163
    					&& scroll_pos - line*scrollview_width_max >= -343){
    				
    	    		//ve 5 dong ke
    	    		for (int i=0; i< 5; i++){
    	    			scroll_x= line1_left_pos - line*scrollview_width_max + i*line1_space + scroll_pos;
    	    			scroll_y= 0;
    					DrawImage3(gl, "mn_line", scroll_x, scroll_y,
    								line1_width, line1_length);
    	    		}
    				
				    //ve khoa
				    DrawImage2(gl, "mn_ks",
							key_left_pos - line*scrollview_width_max + scroll_pos, 
							key_top_pos);
				    
				    //ve note
				    for (int i=0; i< number_note_per_line; i++){
		    			int index= line*number_note_per_line + i;
	    				if (index < number_note){
	    					scroll_x= note_left_pos - line*scrollview_width_max + scroll_pos;
	    					scroll_y= note_top_pos + i*note_height;
			    			if (index == select_note){
			    				//note dang chon
								DrawImage3(gl, "dot_black5", scroll_x, scroll_y, 
										note_width, note_height);
			    			}
			    			if (notes[index].note == DO1 
			    				|| notes[index].note == DO1t){
				    			//dong ke phu ben duoi
			    				DrawImage3(gl, "mn_line",
			    						scroll_pos + (line1_left_pos - line1_space - line*scrollview_width_max), 
			    						notes[index].pos_x + 135 - line*note_height*number_note_per_line, 
			    						line2_width, line2_length);
			    			}
			    			if (notes[index].note == LA2 
			    					|| notes[index].note == LA2t){
				    			//dong ke phu ben tren
			    				DrawImage3(gl, "mn_line",
			    						scroll_pos + (line1_left_pos + 5*line1_space - line*scrollview_width_max), 
			    						notes[index].pos_x + 135 - line*note_height*number_note_per_line, 
			    						line2_width, line2_length);
			    			}
			    		
			    			//ve dau thang
			    			if (notes[index].note == DO1t
			    				|| notes[index].note == RE1t
			    				|| notes[index].note == FA1t
			    				|| notes[index].note == SO1t
			    				|| notes[index].note == LA1t	
			    				|| notes[index].note == DO2t
			    				|| notes[index].note == RE2t
			    				|| notes[index].note == FA2t
			    				|| notes[index].note == SO2t
			    				|| notes[index].note == LA2t
			    				){
			    				DrawImage2(gl, 
			    						String.format("mn_nu%d", notes[index].color+1),
			    						NOTES_POS_Y[notes[index].note-1]-line*scrollview_width_max+scroll_pos-19,
			    						notes[index].pos_x + 181 - line*note_height*number_note_per_line);
	    		    		}
			    			
			    			//ve note
			    			float rotate= 0;
			    			// From DO2 up the note image is turned 180 degrees, except for delay
			    			// 0, which has its own unrotated image.
			    			if (notes[index].note >= DO2){
			    				rotate= 180f;
			    			}
			    			
			    			if (notes[index].note >= DO2  //do2 tro len
			    					&& notes[index].delay == 0
			    					){
			    				//hinh rieng, ko xoay
			    				DrawImage2CenterAngle(gl, 
			    						String.format("mn_n%dn_%d", notes[index].delay+1, notes[index].color+1),
			    						scroll_pos + (NOTES_POS_Y[notes[index].note-1]-line*scrollview_width_max),
			    						notes[index].pos_x + 160 - line*note_height*number_note_per_line, 
			    						0);
			    			}else{
			    				DrawImage2CenterAngle(gl, 
			    						String.format("mn_n%d_%d", notes[index].delay+1, notes[index].color+1),
			    						scroll_pos + (NOTES_POS_Y[notes[index].note-1]-line*scrollview_width_max),
			    						notes[index].pos_x + 160 - line*note_height*number_note_per_line, 
			    						rotate);
			    			}
		    			}
				    }
				    
	    				
	    		}
	    	}
		    
		    //cat trai phai
		    DrawImage3(gl, "dot_white", 0, 0, 50, 800);
		    DrawImage3(gl, "dot_white", 400, 0, 50, 800);
		    
		    if (isPlayingSong){
			    DrawImage2(gl, "mn_bstop", 407, 382);
			}else{
			    DrawImage2(gl, "mn_bplay", 405, 352);
			    if (scroll_pos_new < (number_line-2)*scrollview_width_max){
				    DrawImage2(gl, "mn_adown", 5, 690);
				}
			    if (scroll_pos_new >0){
				    DrawImage2(gl, "mn_aup", 405, 690);
				}
				
			    float scale= 0.6024f;
			    //ve 4 background note
			    DrawImage2CenterPercent(gl, 
			    		String.format("mn_n1_%d", bottom_notes_color[0]+1),
			    		7, 260, scale);
			    DrawImage2CenterPercent(gl, 
			    		String.format("mn_n2_%d", bottom_notes_color[1]+1),
			    		7, 260+70, scale);
			    DrawImage2CenterPercent(gl, 
			    		String.format("mn_n3_%d", bottom_notes_color[2]+1),
			    		7, 260+70*2, scale);
			    DrawImage2CenterPercent(gl, 
			    		String.format("mn_n4_%d", bottom_notes_color[3]+1),
			    		25, 260+70*3, scale);
			    
			    //ve nut thang giang, tru mi va si
			    if (select_note>=0 && select_note< number_note){
			    	// The current note's sharp marker is shown except on MI and SI; the grouped
			    	// case labels make one shared branch, and notes above LA2t are left out.
			    	switch (notes[select_note].note){
					case DO1:
					case RE1:
					case FA1:
					case DO1t:
					case RE1t:
							
					case SO1:
					case LA1:
					case FA1t:
					case SO1t:
					case LA1t:
					case DO2:
					case RE2:
					case FA2:
					case DO2t:
					case RE2t:
					
					case SO2:
					case LA2:
					case FA2t:
					case SO2t:
					case LA2t:
						//ve note showing
						DrawImage2CenterPercent(gl, 
								String.format("mn_nu%d", notes[select_note].color+1),
								25, 260+70*3+70, 1);
						break;
			    	}
			    }
			}
		    
		    //ve touch
		    if (touch.id != -9999){
		    	//ve note dang keo
		    	if (touch.select_delay != -1 && touch.select_note == -1){
					DrawImage2CenterAngle(gl, 
							String.format("mn_n%d_%d", touch.select_delay+1, touch.select_color+1),
							touch.x, touch.y,
							0);
		    	}
		    }
        }
	}	    
}
