/*
 * Plays a video named by the "uripath" extra, with play/pause, reset, stop and a seek bar, and
 * records playback events through LogUtil. onCreate wires up the views, gives LogUtil the file
 * name, then runs initVideo, which calls setStartTime and starts playback; network URLs are first
 * copied to a temp file by getDataSource. The onEverySecond runnable moves the seek bar while the
 * video plays, and user drags seek the video. The Stop button and natural completion both write
 * stop and end entries, close the root element, shut LogUtil down and finish, so LogUtil goes
 * through setFileName, setStartTime, writeLog and finally shutdown.
 */
package ibase.android.BaseE12;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.renvovia.plugins.fileReader.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class VideoPlayerActivity extends Activity implements
MediaPlayer.OnCompletionListener,SeekBar.OnSeekBarChangeListener,View.OnTouchListener {

	private static final String TAG = "VideoPlayerApp";
	private ImageButton mPlay;
    private ImageButton mStop;

    private ImageButton mReset;
    private EditText mPath;
    private VideoView mVideo;
    private String current;
    private SeekBar seekBar;
    private LinearLayout mLinearLayout;
    /**
     * Bound to the main looper, so onEverySecond runs on the UI thread.
     */
    private final Handler handler = new Handler();
    Date startDate=new Date();
    /**
     * Formatted with a 12-hour clock and a trailing space that is trimmed when logged; 14:05:09
     * becomes "02:05:09 ". It is refreshed on play/pause, stop and completion.
     */
    CharSequence timeStamp  = DateFormat.format("hh:mm:ss ",startDate.getTime());


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.videoplayer);
        mVideo = (VideoView) findViewById(R.id.videoView);
        mPath = (EditText) findViewById(R.id.path);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        mPlay = (ImageButton) findViewById(R.id.play);
        mReset = (ImageButton) findViewById(R.id.reset);
        mStop =  (ImageButton) findViewById(R.id.stop);
        mLinearLayout = (LinearLayout)findViewById(R.id.linearLayout1);
        mLinearLayout.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setOnSeekBarChangeListener(this);
        // strName stays null when there are no extras or no "uripath" key. In that case initVideo
        // sees an empty path.
        Bundle extras = getIntent().getExtras();
        String strName = null;
        if (extras == null) {
        	strName= null;
        } else {
        	strName= extras.getString("uripath");
        }
        Log.d("VideoPlayerActivity", "file is : "+strName);
        mPath.setText(strName);
        LogUtil.setFileName(strName);

        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
           @Override
           public void onPrepared(MediaPlayer mp) {
               // The duration in ms is used as the seek bar's max, so progress equals the playback
               // position in ms.
               seekBar.setMax(mVideo.getDuration());
               // The first tick comes one second after preparation; onEverySecond schedules the
               // later ones.
               seekBar.postDelayed(onEverySecond, 1000);
           }
       });

        mVideo.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
               if (event.getAction() == MotionEvent.ACTION_DOWN){
            	   
            	   mLinearLayout.setFocusable(true);
            	   seekBar.setFocusable(true);
               }
               return true;
           }
        });

        mPlay.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
        	   // The time is taken before the branch, so pause and resume both log the moment of
        	   // the click.
        	   timeStamp = DateFormat.format("hh:mm:ss ", new Date().getTime());
        	   if(mVideo.isPlaying()){
	        	   mPlay.setImageResource(R.drawable.playicon);
	               if (mVideo != null) {
	            	   mVideo.pause();
                       // Writes the position in ms and the time; a pause at 12.5 s logs
                       // "12500,02:05:09</pauseTime>" under "<pauseTime>".
                       LogUtil.writeLog("<pauseTime>",mVideo.getCurrentPosition()+","+timeStamp.toString().trim()+"</pauseTime>");
	               }
               }
        	   else{
        		   if (mVideo != null) {
	                      mPlay.setImageResource(R.drawable.pauseicon);
	                      mVideo.start();
	                      // Needed because onEverySecond stops rescheduling itself once playback
	                      // has paused.
	                      updateSeekBar();
                          LogUtil.writeLog("<resume>",mVideo.getCurrentPosition()+","+timeStamp.toString().trim()+"</resume>");
	
	                  }
        	   	}
           }
       });

        mReset.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               if (mVideo != null) {            	  
                   // Reset only seeks to the start; it does not change whether the video is
                   // playing.
                   mVideo.seekTo(0);
                   seekBar.setProgress(0);
               }
           }
       });

        mStop.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               if (mVideo != null) {
                   current = null;
                   timeStamp = DateFormat.format("hh:mm:ss ", new Date().getTime());
                   // stop and end carry the same position and time. </root> has to be written
                   // before shutdown so the log is closed properly.
                   LogUtil.writeLog("<stop>",mVideo.getCurrentPosition()+","+timeStamp.toString().trim()+"</stop>");
                   LogUtil.writeLog("<end>",mVideo.getCurrentPosition()+","+timeStamp.toString().trim()+"</end>");
                   mVideo.stopPlayback();
                   LogUtil.writeLog("</root>","");
                   LogUtil.shutdown();
                   finish();
               }
           }
       });
        // onCreate runs on the UI thread, so runOnUiThread executes initVideo straight away.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initVideo();
			}
        });

        mVideo.setOnCompletionListener(VideoPlayerActivity.this);
    }

    private final Runnable onEverySecond= new Runnable() {
        @Override
        public void run() {
        // The runnable reschedules itself only while playing, so the chain ends on pause or end.
        // updateSeekBar or onPrepared starts it again.
        if(mVideo.isPlaying()){
	        	int now = mVideo.getCurrentPosition();
	    		seekBar.setProgress(now);
	    		seekBar.postDelayed(onEverySecond, 1000);
        	}
        }
    };

    public void updateSeekBar(){

    	// The next tick comes after 100 ms; the progress is also set immediately so the bar jumps
    	// without waiting for it.
    	handler.postDelayed(onEverySecond, 100);

    	seekBar.setProgress(mVideo.getCurrentPosition());


	}

	private void initVideo() {
    	
        try {
	        String path = mPath.getText().toString();
	        if (path.length() > 0 && !URLUtil.isNetworkUrl(path)) {
	            path = "file://" + path;
	        }
	        Log.v(TAG, "path: " + path);
	        if (path == null || path.length() == 0) {
	            // An empty path only shows this toast; nothing is loaded and the activity stays
	            // open.
	            Toast.makeText(VideoPlayerActivity.this, "File URL/path is" +
	            		" empty", Toast.LENGTH_LONG).show();
	        } else { 
	            // If the path has not changed, just start the media player
	            if (path.equals(current) && mVideo != null) {
	                mVideo.start();
	                mVideo.requestFocus();
	             
	            } else {
	                // Storing the path lets a later call with the same path just resume instead of
	                // reloading.
	                current = path;
	                mPlay.setImageResource(R.drawable.pauseicon);
	                mVideo.setVideoPath(getDataSource(path));
	                mVideo.start();
	                seekBar.setProgress(0);
                    // The start point given to LogUtil is the position read immediately after
                    // start.
                    LogUtil.setStartTime(mVideo.getCurrentPosition());
	                mVideo.requestFocus();
	            }
	      }
        } catch (Exception e) {
            // Any failure while loading stops playback and closes the activity.
            Log.e(TAG, "error: " + e.getMessage(), e);
            if (mVideo != null) {
                mVideo.stopPlayback();
                finish();
            }
        }
    } 

	/**
	 * Non-network paths are returned as they are. For an http or https URL, the whole stream is
	 * copied in 128-byte reads into a temp file and that file's path is returned. The copy
	 * finishes before the caller goes on, and here the caller is the UI thread.
	 */
	private String getDataSource(String path) throws IOException {
        if (!URLUtil.isNetworkUrl(path)) {
            return path;
        } else {
            URL url = new URL(path);
            URLConnection cn = url.openConnection();
            cn.connect();
            InputStream stream = cn.getInputStream();
            if (stream == null) {
                throw new RuntimeException("stream is null");
            }
            File temp = File.createTempFile("mediaplayertmp", "dat");
            // The temp file is removed when the VM exits, not when playback ends.
            temp.deleteOnExit();
            String tempPath = temp.getAbsolutePath();
            FileOutputStream out = new FileOutputStream(temp);
            byte buf[] = new byte[128];
            do {
                int numread = stream.read(buf);
                // read returns -1 at end of stream; any count of 0 or less ends the copy.
                if (numread <= 0) {
                    break;
                }
                out.write(buf, 0, numread);
            } while (true);
            try {
                stream.close();
            } catch (IOException ex) {
                Log.e(TAG, "error: " + ex.getMessage(), ex);
            }
            return tempPath;
        }
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		 // Only user drags seek the video. setProgress calls from onEverySecond report fromUser
		 // false, so they do not seek in a loop.
		 if(fromUser)
         {
             mVideo.seekTo(progress);

         }

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
	        synchronized (VideoPlayerActivity.this) {
	            timeStamp = DateFormat.format("hh:mm:ss ", new Date().getTime());
	            // On completion the log uses the full duration instead of the current position,
	            // then follows the same closing order as the Stop button.
	            LogUtil.writeLog("<stop>",mVideo.getDuration()+","+timeStamp.toString().trim()+"</stop>");
	            LogUtil.writeLog("<end>",mVideo.getDuration()+","+timeStamp.toString().trim()+"</end>");
	            mVideo.stopPlayback();
	            LogUtil.writeLog("</root>","");
	            LogUtil.shutdown();
	            finish();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			// If closing the log fails, the activity is still finished.
			finish();
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed for other handlers.
		return false;
	}
}
