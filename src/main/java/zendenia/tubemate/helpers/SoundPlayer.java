/*
 * Loads one beep sound into a SoundPool through the application context, plays it on demand and
 * frees it with release(). On API 21 and above the builder allows five streams; older versions use
 * the single-stream constructor.
 */
package zendenia.tubemate.helpers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import zendenia.tubemate.v4.R;

public class SoundPlayer {
    private SoundPool pool;
    private int beepId;

    public SoundPlayer(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(5);
            pool = builder.build();
        } else {
            pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        beepId = pool.load(context.getApplicationContext(), R.raw.beep, 1);
    }

    public void playBeep(int repeat){
        // Plays at 0.2 volume on both channels and half speed; repeat is the SoundPool loop count,
        // where 0 plays once and -1 loops until stopped.
        pool.play(beepId, 0.2f, 0.2f, 100000000, repeat, 0.5f);
    }

    public void release(){
        pool.release();
    }
}
