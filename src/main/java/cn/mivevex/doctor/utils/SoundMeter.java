package cn.mivevex.doctor.utils;

import android.media.MediaRecorder;

import cn.mivevex.doctor.app.Constants;

import java.io.File;
import java.io.IOException;

/**
 * Records AMR voice into Constants.VOICE_PATH/fileName.
 */
public class SoundMeter {

	private MediaRecorder mRecorder;

	public void start(String fileName) {
		new File(Constants.VOICE_PATH).mkdirs();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(Constants.VOICE_PATH + "/" + fileName);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Stops and releases the recorder; does nothing when not recording.
	 */
	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stopped right after start: nothing was recorded
			}
			mRecorder.release();
			mRecorder = null;
		}
	}
}
