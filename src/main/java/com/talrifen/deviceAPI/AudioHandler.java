/*
 * Plays and records audio on behalf of a plugin host, driven by JSON commands whose "method" field
 * executeAudioHandler dispatches on, after execute has confirmed permissions. For playback, a load
 * resolves a local file name against a storage base or probes an http URL, storing readFile and
 * its length; play or repeatplay then rebuilds the shared mPlayer from readFile, and timers poll
 * the position to send progress events and enforce repeat sections, while onCompletion counts
 * whole passes. For recording, RecorderSetting configures mRecorder and resolves the output file,
 * a timer sums elapsed time, and stopRecording reads the finished file's length back through
 * mPlayer. Every result goes back as a device event through SendMsg or errorSend, whose url field
 * depends on m_strEnvironmentPath and on whether a recording is in progress. init must run first
 * because it creates both media objects.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MediaPlayer listener interfaces are implemented on this instance, so player callbacks and
 * the java.util.Timer threads all read and write the same fields below.
 */
public class AudioHandler extends TalrifenPlugin implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, TalrifenPermissionListener {

	private static final String LOG_TAG = "AudioHandler";

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	/**
	 * isRecording is true only between a successful MediaRecorder.start and stopRecording.
	 * isPlaying is set by startPlay and resume and cleared by pause, stopPlaying and onCompletion,
	 * and the position timers check it.
	 */
	private boolean isRecording = false;
	private boolean isPlaying = false;
	private boolean isRepeat = false;
	/**
	 * m_bTimeState is true when the caller passed intervaltimestate "0", and only then are the
	 * periodic _onplaying and _onrecording events sent. m_bRecordState chooses which name events
	 * report: the save name while true, the read name otherwise.
	 */
	private boolean m_bTimeState = false;
	private boolean m_bRecordState = false;

	/**
	 * While true, loadFilename answers 1008 and startPlay does nothing, so only resume or a stop
	 * leaves the paused state.
	 */
	private boolean m_pauseState = false;

	/**
	 * Storage code: "2" requires mounted external storage and adds the %SD_CARD% url prefix, "1"
	 * adds %USERAPP%, and "3" is set for http sources, which adds no prefix.
	 */
	private String m_strEnvironmentPath = "";
	/**
	 * saveFile and readFile hold resolved full paths (readFile may also hold a URL); the two temp
	 * fields keep the names as the caller passed them, for the url field of events.
	 */
	private String saveFile = "";
	private String readFile = "";

	private String m_strtempSaveFile = "";
	private String m_strtempReadFile = "";

	/**
	 * Either -1 or a value from 0.0 to 1.0; it is kept across playbacks and reapplied by
	 * startPlay.
	 */
	private float m_nPan = 0.5f;
	private  int m_nVolume = 10; // 0~15
	/**
	 * Section bounds in milliseconds plus the requested play count; m_nReplay_Count counts
	 * finished passes and is shared by getTimeEndCheck and onCompletion.
	 */
	private int m_nRepeat_Start = 0;
	private int m_nRepeat_End = 0;
	private int m_nPlay_Count = 0;
	private int m_nReplay_Count = 0;
	/**
	 * A seek position in ms requested while not playing, applied by the next startPlay; zero means
	 * none is pending.
	 */
	private int m_strMove = 0;

	/**
	 * m_lTotalTime goes out as playtime in every SendMsg event; m_lCurTime is the last polled
	 * position, or the summed recording time.
	 */
	private long m_lTotalTime = 0;
	private long m_lCurTime = 0;

	/**
	 * Playback and recording reasons reuse the values 1, 3, 4 and 5; the event name (_onplay,
	 * _onrecording, _onstop) tells them apart.
	 */
	private static int REASON_PLAY_START = 1;
	private static int REASON_RESUME = 2;
	private static int REASON_PLAYING = 3;
	private static int REASON_PLAY_END = 4;
	private static int REASON_STOP = 5;
	private static int REASON_PAUSE = 6;
	private static int REASON_MOVEPOS = 7;

	private static int REASON_RECORDING_START = 1;
	private static int REASON_RECORDING = 3;
	private static int REASON_RECORDING_END = 4;
	private static int REASON_RECORD_STOP = 5;

	private static int REASON_LOAD = 0;

	/**
	 * playtimer polls every 100 ms for repeat sections. timer is shared by playback position
	 * events and the recording clock, so both stop paths cancel it. networkTimer polls
	 * connectivity for http sources.
	 */
	private Timer playtimer = null;
	private Timer timer = null;
	private Timer networkTimer = null;

	public AudioHandler(String name) {
		super(name);
	}
	
	/**
	 * Must run before execute, since playback and recording use the mPlayer and mRecorder created
	 * here; both are reset to their idle state.
	 */
	@Override
    public void init(JSONObject paramObject)
	{
		mPlayer = new MediaPlayer();
		mRecorder = new MediaRecorder();
		mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.reset();
        mRecorder.reset();
    }
	
	/**
	 * stopPlaying(false) sends a REASON_STOP _onstop event even at teardown, and each object is
	 * stopped before it is released.
	 */
	@Override
	public void release(JSONObject obj) {
        if(mPlayer != null)
        {
        //Mediaplayer release 우선 건 후 recorder 해제......
            stopPlaying(false);
        	mPlayer.release();
        }
        if(mRecorder != null)
        {
            stopRecording();
          	mRecorder.release();
        }
        
	}

	/**
	 * When permissions are missing, only the request is started and paramObject is not run here;
	 * onPermissionGranted runs executeAudioHandler with the object it receives.
	 */
	@Override
	public void execute(String methodName, JSONObject paramObject) {

		Log.w(LOG_TAG, "execute paramObject:" + paramObject.toString());
		TalrifenPermissionManager pm = TalrifenPermissionManager.getInstance();
		pm.setClazz(this.getClass());

		if(!pm.hasPermissions())
		{
			pm.permissionrunUiThread();
		}else{
			executeAudioHandler(paramObject);
		}

	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeAudioHandler(paramObject);

	}

	/**
	 * Each branch reads its params with getString, so a missing key throws JSONException, which is
	 * logged and nothing else happens. Unknown methods are ignored, and recpause and recresume
	 * only log.
	 */
	private void executeAudioHandler(JSONObject paramObject){
		try {
			String method = paramObject.getString("method");

			if (method.equals("shotplay")) {
				JSONObject ObjParam = paramObject.getJSONObject("params");
				String path = ObjParam.getString("filePath");
				String EnvironmentPath = ObjParam.getString("EnvironmentPath");

				// shotplay plays once from the start with no position events: count "1", the end
				// at the total length, and event time "0". For http it plays only if
				// serverPlayAudio returned true; the local branch calls startPlay whatever
				// loadFilename did.
				if (path.startsWith("http://")) {
					if (serverPlayAudio(path)) {
						Log.d(LOG_TAG, "http");
						startPlay("-1", "-1", "1", "0", "1");
					}
				} else {
					Log.d(LOG_TAG, "loadFilename start uri : " + path + " environmentPath : " + EnvironmentPath);
					loadFilename(path, EnvironmentPath);
					startPlay("-1", "-1", "1", "0", "1");
				}
			} else if (method.equals("shotstop")) {
				stopPlaying(false);
			} else if (method.equals("recordingStart")) {
				JSONObject ObjParam = paramObject.getJSONObject("params");
				String strFileName = ObjParam.getString("audiofile");
				String strSamplerate = ObjParam.getString("samplerate");
				String strChannelconfig = ObjParam.getString("channelconfig");
				String strAudioformat = ObjParam.getString("audioFormat");
				String strEnvironmentPath = ObjParam.getString("EnvironmentPath");
				String strintervaltimestate = ObjParam.getString("intervaltimestate");
				String strplayingeventtime = ObjParam.getString("playingeventtime");

				startRecording(strFileName, strSamplerate, strChannelconfig, strAudioformat, strEnvironmentPath, strintervaltimestate, strplayingeventtime);

			} else if (method.equals("recpause")) {
				Log.e(LOG_TAG,"Sound Record Pause!!!");

			} else if (method.equals("recresume")) {
				Log.e(LOG_TAG,"Sound Record Pause!!!");
			} else if (method.equals("recordingStop")) {
				Log.e(LOG_TAG,"Sound Record Stop!!!");
				stopRecording();

			} else if (method.equals("load")) { // load audio file
				Log.w(LOG_TAG, "load call");
				JSONObject ObjParam = paramObject.getJSONObject("params");
				String target = ObjParam.getString("target");
				String EnvironmentPath = ObjParam.getString("EnvironmentPath");
				boolean ishttp = false;
				if (target.startsWith("http://")) {
					ishttp = true;
				}
					
				if (ishttp) {	
					serverPlayAudio(target);
				} else {
					Log.w(LOG_TAG, "http not");
					loadFilename(target, EnvironmentPath);
				}
			} else if (method.equals("play")) { //request play
				Log.w(LOG_TAG, "play call ");

				JSONObject ObjParam = paramObject.getJSONObject("params");
				String repeatcount = ObjParam.getString("repeatcount");
				String repeatstartpos = ObjParam.getString("repeatstartpos");
				String repeatstoppos = ObjParam.getString("repeatstoppos");
				String playingeventtime = ObjParam.getString("playingeventtime");
				String intervaltimestate = ObjParam.getString("intervaltimestate");

				Log.w(LOG_TAG, "count : " + repeatcount + " start : "
						+ repeatstartpos + " end : " + repeatstoppos + " time : " + playingeventtime
						+ " timestate : " + intervaltimestate);

				startPlay(repeatstartpos, repeatstoppos, repeatcount, playingeventtime, intervaltimestate);
			} else if (method.equals("pause")) { //request pause
				pause();
			} else if (method.equals("resume")) { //request resume
				Log.w(LOG_TAG, "(method.equals : resume");
				resume();
			} else if (method.equals("stop")) { //request stop
				stopPlaying(false);
			} else if (method.equals("movePos")) { // seek to ms
				JSONObject ObjParam = paramObject.getJSONObject("params");
				String desttime = ObjParam.getString("desttime");
				// desttime must be an integer string in milliseconds, since Integer.valueOf
				// rejects decimals such as "1.5".
				int newSeekPosition = Integer.valueOf(desttime);
				seekTo(newSeekPosition);
			} else if (method.equals("repeatplay")) { //request repeatplay
				JSONObject ObjParam = paramObject.getJSONObject("params");
				String repeatcount = ObjParam.getString("repeatcount");
				String repeatstartpos = ObjParam.getString("repeatstartpos");
				String repeatstoppos = ObjParam.getString("repeatstoppos");
				String playingeventtime = ObjParam.getString("playingeventtime");
				String intervaltimestate = ObjParam.getString("intervaltimestate");
				Repeat(repeatstartpos, repeatstoppos, repeatcount, playingeventtime, intervaltimestate);
			} else if (method.equals("setvolum")) { //request setvolume
				JSONObject ObjParam = paramObject.getJSONObject("params");
				String volume = ObjParam.getString("volume");
				setVolume(volume);
			} else if (method.equals("setpan")) { //request setpan
				JSONObject ObjParam = paramObject.getJSONObject("params");
				String pan = ObjParam.getString("pan");
				// Float.parseFloat accepts decimals such as "0.25"; setPan clamps the result.
				setPan(Float.parseFloat(pan));
			}
		} catch (JSONException e) {
			Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
		}
		
	}
	
	/**
	 * Sends an _onplay event with an empty JSON object and touches no player state.
	 */
	private void play(){ 
		this.play_native();
	}
	
	private void play_native(){ 
		this.getApplication().sendDeviceEvent(this.getObjectId(), "_onplay", "{}");
	}
	// 녹음 관련 부분
	private boolean loadRecord(String filename) {
		// Resolves filename against the storage base and sets saveFile to the full path. It sends
		// an error and returns false when storage is unmounted, when the name resolves outside the
		// base folder, or when a regular file already exists at that path, so an existing file is
		// not recorded over.
		m_strtempSaveFile = filename;

		// Only code "2" needs mounted storage; the same test is repeated below to choose the
		// directory.
		if (m_strEnvironmentPath.equals("2")) {
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				errorSend("1002", "IO Exception sdcard is not mounted");
				return false;
			}
		}

		// Android 11
		String getsrcPath = "";
		// On API 30 and later, code "2" resolves to the app-specific directory from
		// getExternalFilesDir(null); other codes and older versions use getEnvironmentPath.
		if (Build.VERSION.SDK_INT >= 30) {
			if (m_strEnvironmentPath.equals("2") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// app-specific external files directory
				getsrcPath = getManager().getContext().getExternalFilesDir(null) + "/";
			} else {
				getsrcPath = getEnvironmentPath(m_strEnvironmentPath) + "/";
			}
		} else {
			getsrcPath = getEnvironmentPath(m_strEnvironmentPath) + "/";
		}

		String path = "";	
		if (!getsrcPath.equals("")) {
			path = getsrcPath + filename;
			// isInsideFolder compares canonical paths, so a name like "../x.mp3" that resolves
			// outside the base is refused with 00001.
			if (!isInsideFolder(getsrcPath, path)) {
				errorSend("00001", "parameter error");
				return false;
			}
			saveFile = path;
			Log.e(LOG_TAG, "path + filepath -> " + path);
		}	
		File file = new File(path);

		if (file.exists() && file.isFile())
		{
			errorSend("1306", "Exist file");  
			return false;
		}
		else
		{
			file.setReadable(true,false);
			file.setWritable(true,false);
			file.setExecutable(true,false);
			
			return true;
		}
	}
	
	/**
	 * Set-up order matters here. m_bRecordState is set first so that errors report the save name.
	 * m_strEnvironmentPath must be set before RecorderSetting because loadRecord reads it.
	 * MediaRecorder needs its audio source before the format and encoder that RecorderSetting
	 * chooses.
	 */
	private void startRecording(String strFileName, String strSamplerate, String strChannelconfig, String strAudioformat, String strEnvironmentPath, String strintervaltimestate, String strplayingeventtime) {
		if(strintervaltimestate.equals("0"))
		{
			m_bTimeState = true;
		}
		else
		{
			m_bTimeState = false;
		}
		
		m_strtempSaveFile = strFileName;
		m_bRecordState = true;
		
		
			// A second recordingStart while recording still changes the time flag and save name
			// above but starts nothing.
			if (!isRecording)
			{
				try
				{
					saveFile = strFileName;
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					m_strEnvironmentPath = strEnvironmentPath;

					// RecorderSetting replaces saveFile with the resolved full path that is then
					// given to setOutputFile.
					if(RecorderSetting(strSamplerate, strChannelconfig, strAudioformat, saveFile) == false)
					{
						mRecorder.reset();
						return;
					}

					mRecorder.setOutputFile(saveFile);
					mRecorder.prepare();
					mRecorder.start();
					isRecording = true;
					
				}catch (IllegalStateException e) {
					e.printStackTrace();
					mRecorder.reset();
					errorSend("1003", "Not Supported Audio Format");
					return;
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
					mRecorder.reset();
					errorSend("1003", "Not Supported Audio Format");
					return;
				}
				SendMsg("_onrecording", REASON_RECORDING_START, 0);
				
				// Example: playingeventtime "499.6" rounds to 500; ticks then come every 500 ms
				// and each adds 500, so the third tick reports 1500.
				int _time = Math.round(Float.valueOf(strplayingeventtime));
				int period = _time;
				
				// The repeat period, the first delay and the amount RecordgetTime adds per tick are
				// all raised to 200 ms, so 100 ticks every 200 ms and adds 200 each time.
				if(_time < 200)	// 200ms 미만은 200ms로 보정
					period = 200;

				// The previous timer is cancelled before it is replaced, so only one clock adds to
				// m_lCurTime.
				if(timer != null)
				{
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						RecordgetTime(Math.max(_time, 200));
					}
				}, period, period );
			}
	}

	/**
	 * m_lCurTime is not cleared when recording starts; stopRecording zeroes it. The value is ticks
	 * times period, not a time read from the recorder.
	 */
	private void RecordgetTime(int _time) {
		// 경과 시간 누적
		m_lCurTime = m_lCurTime + _time;
		if(m_bTimeState == true)	// TIMESTATE
		{
			SendMsg("_onrecording", REASON_RECORDING, m_lCurTime);
		}
	}
	/**
	 * Validates and applies channels, sampling rate, bit rate, output format and encoder, then
	 * puts the extension on the name and resolves it through loadRecord. Accepted: OGG at the
	 * listed rates up to 44100 as MPEG_4/AAC at 50000 bps; AMR_NB at 8000 and AMR_WB at 16000 as
	 * THREE_GPP; MP3 at the listed rates up to 22050 as MPEG_4/AAC at 32000 bps. Each rejection
	 * sends an error and returns false.
	 */
	private boolean RecorderSetting(String strSamplerate, String strChannelconfig, String strAudioformat, String filename) {
		int int_Samplerate = Integer.valueOf(strSamplerate);

		int int_Channelconfig = Integer.valueOf(strChannelconfig);
		String saveFileName = "";

		if(filename.equals(""))
		{
			errorSend("00001", "parameter error");
			return false;
		}
		// The name is cut at its first dot, so "my.voice.wav" becomes "my" before an extension is
		// added. A name made only of dots has no token, and the NoSuchElementException from
		// nextToken is caught by startRecording.
		StringTokenizer stToken = new StringTokenizer(filename, ".");
		saveFileName = stToken.nextToken();

		// Only 1 (mono) and 2 (stereo) reach setAudioChannels; 0 and values above 2 send 1304.
		if(int_Channelconfig == 0 || int_Channelconfig > 2)	// Stereo(2) Mono(1) 채널 설정
		{
			errorSend("1304", "Recording Setting Error");
			return false;
		}

		mRecorder.setAudioChannels(int_Channelconfig);	// Channel 설정

		// Format names match only in all upper or all lower case, so "Ogg" falls to the final else
		// and gets 1003. A RuntimeException from any setter, such as a rate the device rejects,
		// also maps to 1003.
		try{
			if(strAudioformat.equals("OGG") || strAudioformat.equals("ogg"))
			{
				if(int_Samplerate == 8000 || int_Samplerate == 11025 || int_Samplerate == 16000 || int_Samplerate == 22050 || int_Samplerate == 32000 || int_Samplerate == 44100)
				{
					//Samplerate set
					mRecorder.setAudioSamplingRate(int_Samplerate);
					//Bitrate set
					mRecorder.setAudioEncodingBitRate(50000);
					//Format set
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

					//encounding set
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					saveFileName += ".ogg";	//.ogg확장자 추가
					saveFile = saveFileName;
				}else{
					errorSend("1304", "Recording Setting Error");
					return false;
				}
			}else if(strAudioformat.equals("AMR_NB") || strAudioformat.equals("amr_nb")){
				if(int_Samplerate == 8000)
				{
					//Samplerate set
					mRecorder.setAudioSamplingRate(int_Samplerate);
					//Format set
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					//Encoder set
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

					saveFileName += ".mp3";
					saveFile = saveFileName;
				}else{
					errorSend("1304", "Recording Setting Error");
					return false;
				}

			}else if(strAudioformat.equals("AMR_WB") || strAudioformat.equals("amr_wb")){
				if(int_Samplerate == 16000)
				{
					//Samplerate set
					mRecorder.setAudioSamplingRate(int_Samplerate);
					//Format set
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					//Encoder set
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
					saveFileName += ".mp3";
					saveFile = saveFileName;
				}else{
					errorSend("1304", "Recording Setting Error");
					return false;
				}

			}else if(strAudioformat.equals("MP3") || strAudioformat.equals("mp3")){
				if(int_Samplerate == 8000 || int_Samplerate == 11025 || int_Samplerate == 16000 || int_Samplerate == 22050)
				{
					//Samplerate set
					mRecorder.setAudioSamplingRate(int_Samplerate);
					//BitRate set
					mRecorder.setAudioEncodingBitRate(32000);
					//Format set - MP3 지원은 안되나 임의로 MPEG4 Set
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

					//Audio Encoder set
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					saveFileName += ".mp3";
					saveFile = saveFileName;
				}else{
					errorSend("1304", "Recording Setting Error");
					return false;
				}

			}else{
				errorSend("1003", "Not Supported Audio Format");
				return false;
			}
		}catch (RuntimeException e)
		{
			errorSend("1003", "Not Supported Audio Format");
			return false;
		}

		// loadRecord turns the bare name into the full path in saveFile and refuses an existing
		// file.
		if(loadRecord(saveFile) == false)	// loadrecord에서 false가 나면
			return false;	//return false

		return true;
	}

	/**
	 * Example: base "/a/b/" and path "/a/b/../c.txt" canonicalize to "/a/b" and "/a/c.txt"; they
	 * do not match the prefix "/a/b/", so the result is false. Appending the separator keeps
	 * "/a/bc" from passing as inside "/a/b". An IOException during canonicalization also returns
	 * false.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void moveFile(String name) {
		File currentFile = new File(saveFile);
		File movedFile = new File(name);

		currentFile.renameTo(movedFile);
	}

	/**
	 * Timers are cancelled first so no tick fires after the recorder stops. The saved file is then
	 * prepared in mPlayer to read its length, which replaces any playback source. Any exception,
	 * such as no file having been recorded, skips both events and resets the recorder; while a
	 * recording is set, it also sends an error and the counters reset.
	 */
	private void stopRecording() {
		try
		{	
			//clear playing timer
			if(playtimer != null)
			{
				playtimer.cancel();
				playtimer = null;
			}
			
			//clear record timer
			if(timer != null)
			{
				timer.cancel();
				timer = null;		
			}

			// The recorder is stopped only while isRecording, so a second call skips this step but
			// still reads the saved file and sends both events again.
			if (mRecorder != null && isRecording) {
				isRecording = false;
				mRecorder.stop();
				mRecorder.reset();
				// The timer estimate serves as playtime for the two events below and is cleared
				// after them; their curtime is the duration read from the file.
				m_lTotalTime = m_lCurTime;
			}
			
			Log.d(LOG_TAG,"saveFile : "+saveFile);	
			FileInputStream fileis = new FileInputStream(new File(saveFile));
			FileDescriptor fd = fileis.getFD();
					
			mPlayer.reset();
			mPlayer.setDataSource(fd);
			fileis.close();
			mPlayer.prepare();
			
			long duration = mPlayer.getDuration();
		
			SendMsg("_onrecording", REASON_RECORDING_END, duration);
			SendMsg("_onstop", REASON_RECORD_STOP, duration);
			m_bRecordState = false;
			moveFile(saveFile);
			m_lTotalTime = 0;
			m_lCurTime = 0;
		} catch (Exception ie) {
			ie.printStackTrace();
			if (mRecorder != null)
				mRecorder.reset();
			if (m_bRecordState) {
				errorSend("1003", "Not Supported Audio Format");
				m_bRecordState = false;
				m_lTotalTime = 0;
				m_lCurTime = 0;
			}
		}
	}
	
	/**
	 * While playing or paused, it refuses with a 1008 _onerror built here, which unlike errorSend
	 * carries no url or curtime. Otherwise it resolves file the same way loadRecord does, and on
	 * success stores readFile and m_lTotalTime and sends _onload.
	 */
	private void loadFilename(String file, String EnvironmentPath) {
		Log.w(LOG_TAG, "loadFilename call");
		this.m_strEnvironmentPath = EnvironmentPath;

		if (mPlayer != null && mPlayer.isPlaying() || m_pauseState) {
			JSONObject obj1 = new JSONObject();
			try {
				obj1.put("errorcode", "1008");
				obj1.put("errormsg", "Already playing");
				this.getApplication().sendDeviceEvent(this.getObjectId(), "_onerror", obj1.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			String path = "";
			// readFile is cleared before any check, so a failed load leaves no earlier source for
			// startPlay.
			this.readFile = path;
			Log.w(LOG_TAG, "file :" + file);
			m_strtempReadFile = file;

			if (m_strEnvironmentPath.equals("2")) {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Log.w(LOG_TAG, "m_strEnvironmentPath.equals(2)  :");
					errorSend("1002", "IO Exception sdcard is not mounted");
					return;
				}
			}
			// Android 11
			String getsrcPath = "";
			if (Build.VERSION.SDK_INT >= 30) {
				if (m_strEnvironmentPath.equals("2") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// app-specific external files directory
					getsrcPath = getManager().getContext().getExternalFilesDir(null) + "/";
				} else {
					getsrcPath = getEnvironmentPath(m_strEnvironmentPath) + "/";
				}
			} else {
				getsrcPath = getEnvironmentPath(m_strEnvironmentPath) + "/";
			}

			if (!getsrcPath.equals("")) {
				Log.w(LOG_TAG, "getPath ok!!!");
				path = getsrcPath + file;
				Log.w(LOG_TAG, "path + file :" + path);
				if (!isInsideFolder(getsrcPath, path)) {
					errorSend("00001", "parameter error");
					return;
				}

				File audioFile = new File(path);
				Log.w(LOG_TAG, "getAbsolutePath() :" + audioFile.getAbsolutePath());
				FileUtils.chmod(audioFile.getAbsolutePath());
			}
			File audio = new File(path);
			if (audio.exists() && audio.isFile()) {
				Log.w(LOG_TAG, "파일 있음");
				readFile = path;
				// Playback is idle here, so getDuration prepares a temporary player; it returns -3
				// when the file can't be prepared, and that value then goes out as playtime.
				m_lTotalTime = getDuration(readFile);
				SendMsg("_onload", REASON_LOAD, 0);
			} else {
				errorSend("1001", "IO Exception File does not exist");
			}
		}
	}
	
	 /**
	  * Checks Wi-Fi and mobile connectivity, tests the URL with a 5 s connect timeout, opens a
	  * stream, then prepares mPlayer synchronously only to read the duration. Returns true and
	  * sends _onload only when every step succeeds; each failure sends its own error (1004, 1005
	  * or 1003).
	  */
	 private boolean serverPlayAudio(String path)
	 {
		boolean istcp = false;
		ConnectivityManager cm;
		NetworkInfo wifiCheck;
	    cm = (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean isWifiConn = false;
		boolean isMobileConn = false;
		
	    wifiCheck = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiCheck != null) {
			isWifiConn = wifiCheck.isConnected();
		}
		wifiCheck = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifiCheck != null) {
			isMobileConn = wifiCheck.isConnected();
		}


		// The watch starts even when the check above failed, and it keeps running after a
		// successful load. Each second, losing both networks sends 1004, clears readFile and
		// cancels the timer; startPlay and stopPlaying also cancel it.
		if (networkTimer != null) {
			networkTimer.cancel();
		}
		networkTimer = new Timer();
		networkTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				ConnectivityManager cm = (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

				boolean	isWifiConn = false;
				boolean isMobileConn = false;
				NetworkInfo wifiCheck = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
				if (wifiCheck != null) {
					isWifiConn = wifiCheck.isConnected();
				}
				wifiCheck = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (wifiCheck != null) {
					isMobileConn = wifiCheck.isConnected();
				}

				if (!isWifiConn && !isMobileConn)
				{
					errorSend("1004", "Network is not available");
					readFile = "";
					networkTimer.cancel();
				}
			}
		}, 0, 1000); 
		
	    // Code "3" matches neither prefix, so events for this source carry the URL as given.
	    this.m_strEnvironmentPath = "3";
	    if (!isWifiConn && !isMobileConn)
  	  	{
  	  	  errorSend("1004", "Network is not available");
  	  	  istcp = false;
  	  	}
	    else
	  	{
	  	  istcp = true;  	
	  	  m_strtempReadFile = path;
	  	  readFile = path;
	    }    
	    HttpURLConnection urlConnection = null;
	    if (istcp)
	    {
		    try
		    {
		     	// The connection is opened only to test reachability; finally disconnects it on
		     	// both paths.
		     	urlConnection = (HttpURLConnection) (new URL(readFile).openConnection());
		     	urlConnection.setConnectTimeout(5000);
		       	urlConnection.connect();
		    } catch (IOException e) {
				errorSend("1005", "Not reachable");
				istcp = false;
		    } finally {
			    if (urlConnection != null) urlConnection.disconnect();
			}
		   
	    }
	    
	    if (istcp)
	    {	
	    	try
			{
				InputStream inputStream = (new URL(path)).openStream();
				inputStream.close();
	    		Log.d(LOG_TAG, "getduration start for =>" + path);
				// The reset, prepare, stop and reset sequence leaves mPlayer idle again, so
				// startPlay's own reset and prepare begin from a known state.
				mPlayer.reset();
				mPlayer.setDataSource(path);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.prepare();
				m_lTotalTime = mPlayer.getDuration(); 
				mPlayer.stop();
				mPlayer.reset();
				Log.d(LOG_TAG, "getduration end=>" + m_lTotalTime);
				SendMsg("_onload", REASON_LOAD, 0);    
			}catch(IOException e)
			{
				istcp = false;
				errorSend("1003", "Not Supported Audio Format");
			}	
	    }	
	    return istcp;
	} 
	 
	 /**
	  * Example: code "2", read name "a.mp3" and total 90000 give url "%SD_CARD%a.mp3", playtime
	  * 90000 and curtime set to duration. A JSONException is only printed, and the partly built
	  * object is still sent.
	  */
	 private void SendMsg(String status, int Reason, final long duration) {
		 JSONObject obj = new JSONObject();
		 try {
			 String front = "";

			 if(m_strEnvironmentPath.equals("1"))
			 {
				 front = "%USERAPP%";
			 }else if(m_strEnvironmentPath.equals("2")){
				 front = "%SD_CARD%";
			 }

			 if(m_bRecordState == true)
				 obj.putOpt("url", front + m_strtempSaveFile);
			 else
				 obj.putOpt("url", front + m_strtempReadFile);

			 obj.put("reason", Reason);
			 obj.put("playtime", m_lTotalTime);
			 obj.put("curtime", duration);
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		 this.getApplication().sendDeviceEvent(this.getObjectId(), status, obj.toString());
	 }

	 /**
	  * Uses the same url rule as SendMsg, but curtime always comes from m_lCurTime and the event
	  * is always _onerror.
	  */
	 private void errorSend(String errorcode, String errormsg) {
		 JSONObject obj = new JSONObject();
		 try {

			 String front = "";

			 if(m_strEnvironmentPath.equals("1"))
			 {
				 front = "%USERAPP%";
			 }else if(m_strEnvironmentPath.equals("2")){
				 front = "%SD_CARD%";
			 }

			 if(m_bRecordState == true)
				 obj.putOpt("url", front + m_strtempSaveFile);
			 else
				 obj.putOpt("url", front + m_strtempReadFile);

			 obj.putOpt("curtime", m_lCurTime);
			 obj.putOpt("errorcode", errorcode);
			 obj.putOpt("errormsg", errormsg);
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		 this.getApplication().sendDeviceEvent(this.getObjectId(), "_onerror", obj.toString());
	 }	
	 
	/**
	 * While paused nothing happens, not even an error. Otherwise readFile is checked by
	 * playAudioCk, the "-1" arguments keep or derive values, the section is validated, and if not
	 * already playing mPlayer is rebuilt from readFile and the timers are started.
	 */
	private void startPlay(String repeatstartpos, String repeatstoppos, String repeatcount, String playingeventtime, String intervaltimestate) {
		m_nReplay_Count = 0;
		Log.d(LOG_TAG, "start=>" + repeatstartpos + " end=>" + repeatstoppos + " count=>" + repeatcount + " time=>" + playingeventtime + " timestate=>" + intervaltimestate);

		if(!m_pauseState)  //pause에서 Resume 시도하는 경우를 제외
		{
			boolean formatCk = playAudioCk(readFile);
			if(formatCk)
			{
				Log.w(LOG_TAG, "formatCk : " + formatCk);
				if(intervaltimestate.equals("0"))
				{
					m_bTimeState = true;
				}
				else
				{
					m_bTimeState = false;
				}

				// A "-1" count or start keeps the value from an earlier call or from Repeat; a
				// "-1" stop means the whole length, raised to 1 when that length is 0.
				if(!repeatcount.equals("-1"))
				{
					Log.d(LOG_TAG, "count : " + repeatcount);
					m_nPlay_Count = Math.round(Float.valueOf(repeatcount));
				}
				if(!repeatstartpos.equals("-1"))
				{
					Log.d(LOG_TAG, "start : " + repeatstartpos);
					m_nRepeat_Start = Math.round(Float.valueOf(repeatstartpos));
				}
				if(repeatstoppos.equals("-1"))
				{
					m_nRepeat_End = (int) m_lTotalTime;
					if(m_nRepeat_End == 0)
						m_nRepeat_End = 1; 
				}
				else
				{
					m_nRepeat_End = Math.round(Float.valueOf(repeatstoppos));
				}

				// The section is checked only when both count and stop are given: start "5000",
				// stop "3000" and count "2" send 1006 and play nothing.
				if(!repeatcount.equals("-1") && !repeatstoppos.equals("-1"))
				{
					if(m_nRepeat_Start >= m_nRepeat_End)
					{
						errorSend("1006", "Play Section Error!");
						return;
					}
				}
				
				// When already playing, the fields above are updated but the player and timers are
				// left as they are.
				if (!isPlaying) {    // not playing

					try {
						mPlayer.reset();
						mPlayer.setVolume(1, 1);
						// isPlaying is set before prepare; on any exception below, stopPlaying
						// clears it again and sends _onstop.
						isPlaying = true;

						if (isStreaming(readFile)) {
							 if(networkTimer != null)	// networktimer가 구동 중이면 정지
								{
									networkTimer.cancel();
								}
							mPlayer.setDataSource(readFile);
							mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mPlayer.prepare();
						} else {
							mPlayer.setDataSource(readFile);
							mPlayer.prepare();
						}
						mPlayer.start();
						// The stored pan is applied now that isPlaying is true, since setPan
						// changes the player only while playing.
						setPan(m_nPan);

						if (isRepeat) {
							mPlayer.seekTo(m_nRepeat_Start);
							SendMsg("_onplay", REASON_PLAY_START, m_nRepeat_Start);
						} else {
							SendMsg("_onplay", REASON_PLAY_START, 0);
						}

						// A seek made while stopped is applied after start and then cleared;
						// m_lCurTime takes it so the first events report it.
						if (m_strMove != 0) {
							mPlayer.seekTo(m_strMove);
							m_lCurTime = m_strMove;
							m_strMove = 0;
						}

						Log.d(LOG_TAG, "m_pauseState=>" + m_pauseState + ":" + "isPlaying=>" + isPlaying + ":" + "isRepeat=>" +
								":" + "m_nRepeat_Start=>" + m_nRepeat_Start + ":" + "m_nRepeat_End=>" + m_nRepeat_End);
						Log.d(LOG_TAG, ":" + "m_nReplay_Count11=>" + m_nReplay_Count + ":" + "m_strMove=>" + m_strMove);
		 
						// Ticks every 100 ms, so playback can pass a repeat end by up to about 100
						// ms before getTimeEndCheck seeks back.
						playtimer = new Timer();
						playtimer.schedule(new TimerTask() {
							@Override
							public void run() {
								getTimeEndCheck();
							}
						}, 100, 100);		// 100ms

						// playingeventtime must be an integer string. "0" or less starts no
						// position timer, and text Integer.valueOf rejects, such as "500.0",
						// throws into the catch below and stops playback.
						if(Integer.valueOf(playingeventtime) > 0)
						{
							timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									getTime();
								}
							}, Integer.valueOf(playingeventtime), Integer.valueOf(playingeventtime));
						}

					} catch (IOException e) {
						stopPlaying(false);
					} catch (Exception e) {
						stopPlaying(false);
						Log.d(LOG_TAG, "Exception!! : " + e.toString());
					}
				}
			}
			else
			{
				Log.d(LOG_TAG, "Not Supported Audio Format");
				errorSend("1003", "Not Supported Audio Format");
			}
		}
	}

	/**
	 * Does the same reset as stopPlaying but sends no _onstop event and always calls
	 * mPlayer.stop().
	 */
	private boolean stopPlayingWillDestroy() {	// plugin 소멸
		Log.d(LOG_TAG, "stopPlayingWillDestroy::m_nReplay_Count=>" + m_nReplay_Count);
		{
		m_lCurTime = 0;
		m_pauseState = false;
		isPlaying = false;
		isRepeat = false;
		m_nRepeat_Start = 0;
		m_nRepeat_End = 0;
		m_nReplay_Count = 0;
		m_strMove = 0;
 


	     if(networkTimer != null)	// networktimer가 구동 중이면 정지
	 	{
	 		networkTimer.cancel();
	 		networkTimer = null;		
	 	}
	 	
	 	
			if(playtimer != null)
		{
			playtimer.cancel();
			playtimer = null;		
		}
				//clear record timer
		if(timer != null)
		{
			timer.cancel();
			timer = null;		
		}

		
		if (mPlayer != null) {
			mPlayer.stop();
		}
		return true;
		}
	}
	
	private boolean getIsPlaying() {
		return isPlaying;
	}

	/**
	 * The event is sent first so it carries the position before m_lCurTime is zeroed. playEnd is
	 * true only from onCompletion, where the player has already finished, so stop() is called only
	 * for requested stops. A stop in a state MediaPlayer rejects throws IllegalStateException,
	 * which is printed and ignored.
	 */
	private boolean stopPlaying(boolean playEnd) {	// plugin stop
		Log.d(LOG_TAG, "stopPlaying::m_nReplay_Count=>" + m_nReplay_Count);
		
		if(playEnd == true)
		{
			SendMsg("_onstop", REASON_PLAY_END, m_lCurTime);
		}
		else
		{
			SendMsg("_onstop", REASON_STOP, m_lCurTime);
		}

		m_lCurTime = 0;
		m_pauseState = false;
		isPlaying = false;
		isRepeat = false;
		m_nRepeat_Start = 0;
		m_nRepeat_End = 0;
		m_nReplay_Count = 0;
		m_strMove = 0;
	
	 
	 // Cancelling all three timers ends position polling, repeat checks and the connectivity
	 // watch, and also a running recording clock.
	 if(networkTimer != null)	// networktimer가 구동 중이면 정지
	 {
		networkTimer.cancel();
		networkTimer = null;		
	 }
		
		if(playtimer != null)
		{
			playtimer.cancel();
			playtimer = null;		
		}
		
		//clear record timer
		if(timer != null)
		{
			timer.cancel();
			timer = null;		
		}
		
		if(playEnd == false)
		{
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Runs on playtimer's thread. With a repeat section, each time the position passes
	 * m_nRepeat_End it either seeks back to m_nRepeat_Start or stops. Example: count 3 seeks back
	 * at replay counts 0 and 1 and stops at 2, so the section plays three times; with count 0 it
	 * never stops.
	 */
	private void getTimeEndCheck()// 현재 시간 가져오기
	{
		
		if(isPlaying)
		{
			m_lCurTime = getCurrentPosition();
				if(isRepeat)
				{
					if(m_lCurTime > m_nRepeat_End)
					{
						if(m_nPlay_Count != 0 && m_nReplay_Count >= (m_nPlay_Count -1))
						{
							stopPlaying(false);
						}
						else
						{
							mPlayer.seekTo(m_nRepeat_Start);
						}	
						m_nReplay_Count++;
					}				
				}		
		}
	} 	
	
	/**
	 * Runs on timer's thread at the playingeventtime period; while paused isPlaying is false, so
	 * no events are sent.
	 */
	private void getTime() {
		// 현재 시간 가져오기
	
		if(isPlaying)
		{
			m_lCurTime = getCurrentPosition();
			if(m_bTimeState == true)	// TIMESTATE면 output 전송
			{
				SendMsg("_onplaying", REASON_PLAYING, m_lCurTime);
			}
		}
	}

	/**
	 * Counts whole-file passes with the same m_nReplay_Count used for repeat sections. Example:
	 * count 1 stops on the first completion (replay 0 equals 1 - 1); count 3 restarts twice and
	 * stops on the third; count 0 never equals replay + 1, so it restarts every time.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {

		if(m_nPlay_Count >= 0 && m_nReplay_Count == (m_nPlay_Count -1))
		{			
			isPlaying = false;
			Log.d(LOG_TAG, "stopPlaying();");
			stopPlaying(true);
			return;
		}
		else
		{
			if(m_nPlay_Count == 0)
			{
				mPlayer.start();
			}
			else if((m_nPlay_Count -1) != m_nReplay_Count)	// 0 인 경우도 걸린다. 그래서 앞단에서 0인경우 Start
			{
				mPlayer.start();
			}
		}
		m_nReplay_Count++;

	}

	/**
	 * Returns -1 when not playing, including while paused, rather than the paused position.
	 */
	protected long getCurrentPosition() {
		if (isPlaying) {
			return mPlayer.getCurrentPosition();
		} else {
			return (long) -1;
		}
	}

	private boolean isStreaming(String file) {
		if (file.contains("http://")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the length in ms. While idle, a local file is prepared in a temporary player that
	 * finally always releases, returning -3 when it can't be opened or prepared. While playing,
	 * mPlayer's duration is used, with -4 if that call throws for a stream.
	 */
	protected long getDuration(String file) {


		if(!isPlaying)// 재생 중 아닐 경우
		{
			MediaPlayer tempPlayer= new MediaPlayer();
			try {
				if (isStreaming(file))
				{
					if (isStreaming(file)) {// streaming
						long temp = tempPlayer.getDuration();
						tempPlayer.reset();
						return temp;
					} else {// file
						return -2;
					}
				}
				else
				{
					try{
	
							FileInputStream fileis = new FileInputStream(new File(file));
							FileDescriptor fd = fileis.getFD();
	
							tempPlayer.reset();
	
							tempPlayer.setDataSource(fd);
							fileis.close();
							tempPlayer.prepare();
							long temp = tempPlayer.getDuration();
							tempPlayer.reset();
							return temp;					
				
					}catch (Exception e)
					{
						e.printStackTrace();
						return -3;
					}
				}
			}
			finally
			{
				tempPlayer.release();
				tempPlayer=null;
			}
		}
		else // 재생 중 일때
		{
			if(isPlaying)
			{
				if (!isStreaming(file)) {
					return mPlayer.getDuration();
				} else {
					if (isStreaming(file)) {// streaming
						try
						{
							return mPlayer.getDuration();
						}
						catch(Exception e)
						{
							e.printStackTrace();
							return -4;
						}
					} else {// file
						return -2;
					}
				}
			}
			else
			{
				return -2;
			}
		}
	}
	
	/**
	 * Reports the MediaPlayer what code as errorcode and the extra code as errormsg. Returning
	 * false makes MediaPlayer go on to call onCompletion, so the play counters advance after an
	 * error.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int errorCode, int param) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("errorcode",errorCode);
            obj.put("errormsg",param);
            this.getApplication().sendDeviceEvent(this.getObjectId(),"_onerror", obj.toString());

        }

        catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
	}


	/**
	 * Acts only while playing, and reports a pause as _onstop with REASON_PAUSE. The timers keep
	 * running but do nothing while isPlaying is false. Returns the new isPlaying, which is false
	 * after a pause.
	 */
	private boolean pause() {
		if (isPlaying) {
			mPlayer.pause();
			isPlaying = false;
			m_pauseState = true;
			SendMsg("_onstop", REASON_PAUSE, m_lCurTime);
		}
		return isPlaying;
	}

	/**
	 * Needs the paused flag and a player that isn't already playing; returns true after a resume
	 * and false when nothing was paused.
	 */
	private boolean resume() {
		if (m_pauseState && !mPlayer.isPlaying()) {
			mPlayer.start();
			isPlaying = true;
			m_pauseState = false;
			SendMsg("_onplay", REASON_RESUME, m_lCurTime);
		}
		return isPlaying;
	}

	/**
	 * While playing it seeks at once; otherwise the position waits in m_strMove for the next
	 * startPlay, and stopPlaying clears it. The event is sent in both cases.
	 */
	private void seekTo(int pos) {
		if (isPlaying && mPlayer != null) {
			mPlayer.seekTo(pos); // 재생 중일때 move
		} else {
			m_strMove = pos;
			m_lCurTime = pos;
		}

		SendMsg("_onmovepos", REASON_MOVEPOS, pos);
	}

	/**
	 * Sets the section, the count and isRepeat before startPlay parses the same strings again;
	 * isRepeat stays on until stopPlaying.
	 */
	private void Repeat(String repeatstartpos, String repeatstoppos, String repeatcount, String playingeventtime, String intervaltimestate) {
		 m_nRepeat_Start = Math.round(Float.valueOf(repeatstartpos));
		 m_nRepeat_End = Math.round(Float.valueOf(repeatstoppos));
		 m_nPlay_Count = Math.round(Float.valueOf(repeatcount));
		 isRepeat = true;
		 startPlay(repeatstartpos, repeatstoppos, repeatcount, playingeventtime, intervaltimestate);
	}

	/**
	 * "-1" leaves the volume alone. Otherwise it sets the device's music stream volume, not only
	 * this player's, and shows the system volume UI.
	 */
	private void setVolume(String volume) {
		if(!volume.equals("-1"))
		{
			AudioManager audioManager = (AudioManager) getManager().getActivity().getSystemService(Context.AUDIO_SERVICE);
			m_nVolume = setVolumeChange(volume);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_nVolume, AudioManager.FLAG_SHOW_UI);
		}
	}
	
	/**
	 * Example: "0.5" gives round(7.5) = 8 and "1" gives 15; values outside 0.0 to 1.0 are not
	 * clamped.
	 */
	public int setVolumeChange(String volume)    //0.0~1.0 TO 0~15(volume=>floatvalue)
	{  
		int changevolume = 0;
	   
		changevolume = Math.round(Float.valueOf(volume)*15);
	    
		return changevolume;
	}

	/**
	 * Values below 0 other than -1 become 0, and values above 1 become 1. The value is stored even
	 * when idle but reaches the player only while playing. Centre (-1 or 0.5) plays both sides at
	 * full gain; any other value sets left to 1 - pan and right to pan, so 0.25 gives 0.75 and
	 * 0.25.
	 */
	private void setPan(float valuePan) { // pan value range is 0.0 to 1.0, -1 or 0.5 is center
		Log.e(LOG_TAG, "pan -> " + valuePan);
		if(valuePan != -1 &&  valuePan < 0 )
			valuePan = 0;

		if(valuePan > 1)
			valuePan = 1;

		m_nPan = valuePan;

		if (isPlaying) {
			mPlayer.setVolume(1, 1);	
			if(m_nPan == -1 || m_nPan == 0.5){
				mPlayer.setVolume(1, 1);	
			}else{
				mPlayer.setVolume(1-valuePan, valuePan);	
			}
		}
	}

	/**
	 * Nothing waits on this callback; the playback paths use the blocking prepare().
	 */
	@Override
	public void onPrepared(MediaPlayer arg0) {
	
	}
	
	/**
	 * The result shows only whether setDataSource or prepareAsync throws; the temporary player is
	 * reset and released right after, without waiting for preparation.
	 */
	private boolean playAudioCk(String file) {
		boolean formatCk = true;
		MediaPlayer tempPlayer= new MediaPlayer();

		tempPlayer.reset();
		try {
			tempPlayer.setDataSource(file);
			tempPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			tempPlayer.prepareAsync();
		}
		catch(Exception e) {
			formatCk = false;
		}
		finally{
			tempPlayer.reset();
			tempPlayer.release();
		}

		return formatCk;
	}

}
