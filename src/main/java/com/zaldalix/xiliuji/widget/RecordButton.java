/*
 * A push-to-talk button: a touch down starts a MediaRecorder writing AMR to a new file, and a
 * touch up or cancel stops it. The listener gets the file path when recording starts and the path
 * plus a rounded length in seconds when it finishes. mFile stays set from start to finish, so
 * repeat downs or stray ups do nothing. If starting or stopping fails, the file is deleted, and
 * the finish callback still fires with a length of at least one second.
 */
package com.zaldalix.xiliuji.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.zaltador.android.tools.Loger;
import com.zaldalix.xiliuji.processor.FileUtil;

import java.io.File;

/**
 * Hold-to-talk button: pressing starts recording the microphone into a new file of the audio
 * folder, releasing (or a cancelled touch) stops it and reports the file with its length in
 * seconds. When the recorder fails the file is removed, so callers see a missing file.
 */
public class RecordButton extends Button {

    /**
     * The callbacks come in pairs: every onStartedRecord is followed by one onFinishedRecord with
     * the same path.
     */
    public interface OnRecordStateListener {
        void onStartedRecord(String audioFile);

        void onFinishedRecord(String audioFile, int audioTime);
    }

    private static final String TEXT_IDLE = "按住 说话";
    private static final String TEXT_RECORDING = "松开 结束";

    private OnRecordStateListener mListener;
    private MediaRecorder mRecorder;
    /**
     * Non-null only between a start and its finish, which guards both methods against running
     * twice.
     */
    private String mFile;
    /**
     * Event time of the down, on the same clock as the up event time it is compared with.
     */
    private long mStartTime;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(TEXT_IDLE);
    }

    public void setOnFinishedRecordListener(OnRecordStateListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Event time, not wall time, so the length is measured on the touch events' own
                // clock.
                startRecording(event.getEventTime());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishRecording(event.getEventTime());
                break;
        }
        // Always claims the event, so this view receives the up or cancel that ends the recording.
        return true;
    }

    private void startRecording(long time) {
        if (mFile != null) {
            return;
        }
        // A unique name from the current millisecond under the temporary audio folder.
        mFile = FileUtil.getAudioTempPath() + System.currentTimeMillis() + ".amr";
        mStartTime = time;
        setText(TEXT_RECORDING);
        setPressed(true);
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mFile);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Loger.e("RecordButton.startRecording", e);
            releaseRecorder();
        }
        if (mListener != null) {
            mListener.onStartedRecord(mFile);
        }
    }

    private void finishRecording(long time) {
        if (mFile == null) {
            return;
        }
        // mFile is cleared before stopping, so a second up or cancel returns early.
        String file = mFile;
        mFile = null;
        setText(TEXT_IDLE);
        setPressed(false);
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                // stop() throws when nothing was recorded: the clip is unusable.
                Loger.e("RecordButton.finishRecording", e);
                // Deleted so the listener gets a path to a file that does not exist, not a broken
                // clip.
                new File(file).delete();
            }
            releaseRecorder();
        } else {
            new File(file).delete();
        }
        // Rounds to whole seconds with a minimum of 1. For example, 2600ms gives 3, and 300ms
        // rounds to 0 and then becomes 1.
        int seconds = (int) Math.max(1, Math.round((time - mStartTime) / 1000.0));
        if (mListener != null) {
            mListener.onFinishedRecord(file, seconds);
        }
    }

    /**
     * Releases native recorder resources and nulls the field, so finishRecording can tell whether
     * a recorder exists.
     */
    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
