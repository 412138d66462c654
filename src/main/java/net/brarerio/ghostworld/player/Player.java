/*
 * Plays one Audio item by pulling compressed samples with MediaExtractor, decoding them with
 * MediaCodec and writing 16-bit PCM to a streaming AudioTrack. prepareImpl picks the source once.
 * It uses a fully downloaded local file when there is one, a CachedDataSource on API 23 and up,
 * and otherwise the HTTP URL with an Api-Token header. prepare() and play() each start a worker
 * thread, and its run() picks the step from mState, so play() does nothing until preparation has
 * reached STATE_STOPPED. stop(), seekTo() and release() steer the running loop through the shared
 * mState and mSeekingPosition fields. Progress and listened time are written back to the Audio,
 * and events reach callbacks posted on the App handler.
 */
package net.brarerio.ghostworld.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.norroro.network.volley.Network;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.player.data.CachedDataSource;
import net.brarerio.ghostworld.player.data.DataSource;
import net.brarerio.ghostworld.utils.download.FilePool;

public class Player implements Runnable {

    private static final String TAG = "Player";
    private MediaExtractor mExtractor;
    public static final int STATE_INIT = 0; //初始化状态
    public static final int STATE_PREPARING = 1; //准备中
    public static final int STATE_STOPPED = 2; //暂停状态
    public static final int STATE_PLAYING = 3;//正在播放
    public static final int STATE_BUFFERING = 4;//正在加载数据
    private int mState = STATE_INIT; // 播放状态
    private String mMime; // 媒体格式
    private MediaCodec mCodec; //解码器
    private long mDurationUs; // 时长/（μs）
    private long mPositionTimeUs; // 播放时间，/(μs)
    private AudioTrack mTrack; //音频播放，用AudioTrack播放
    private Audio mAudio; //音频信息
    private Handler mHandler;
    private AudioManager mManager; //音频管理器
    /**
     * Guarded by its own monitor for add and remove. Notifications copy it under that lock and
     * iterate the copy, so a callback may register or unregister from inside its handler.
     */
    private final HashSet<PlayerCallback> mCallbacks = new HashSet<>(); // 播放器回调，更新layer状态
    private CachedDataSource mCacheSource; //网络缓存媒体源
    /**
     * Media time of the last progress save. It is seeded with the restored position so the next
     * save comes 10 s of media after the resume point.
     */
    private long mLastSavePosition;
    /**
     * Cleared at the start of each playImpl run and set only when the decoder emits its
     * end-of-stream buffer.
     */
    private boolean isEnded;
    /**
     * -1 means no seek is pending. Any other value is a target in μs that the playback loop
     * applies to the extractor at the top of its next pass.
     */
    private long mSeekingPosition = -1l; //seek的时间进度
    private SeekTimeout mSeekTimeout; // 10秒超时检查
    /**
     * Posted on the handler for 10 s around the extractor seek in the play loop. If that seek has
     * not returned by then, the player is torn down and the error is reported.
     */
    class SeekTimeout implements Runnable{
        @Override
        public void run() {
            release();
            notifyError("读取音频失败");
        }
    }
    // 构造方法
    public Player(Audio audio) {
        mAudio = audio;
        // Every callback and the seek timeout run on this shared App handler, not on the worker
        // thread.
        mHandler = App.sHandler;
        mManager = (AudioManager) App.sApp.getSystemService(Context.AUDIO_SERVICE);
    }
    //获取音频信息
    public Audio getAudio(){
        return mAudio;
    }
    // 增加播放器回调方法
    public void registerCallback(PlayerCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(PlayerCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }
    //准备播放
    public void prepare(){
        // Only from STATE_INIT, so a second call while preparing or after preparation starts no
        // extra thread.
        if(mState == STATE_INIT){
            new Thread(this).start();
        }
    }

    public String getMimeType() {
        return mMime;
    }
    //总的播放时长
    public long getDurationUs() {
        return mDurationUs;
    }
    //当前的播放进度
    public long getPositionTimeUs() {
        // While a seek is pending this reports the target, so a progress display jumps at once
        // instead of waiting for the loop to apply it.
        return mSeekingPosition != -1?mSeekingPosition:mPositionTimeUs;
    }
    //是否是缓存数据源
    public boolean isCacheSource(){
        return mCacheSource !=null;
    }
    //缓存进度
    public double getCacheProgress(){
        // Gives 0 below API 23 or when playing a local file or direct URL, since no cache source
        // exists then.
        return mCacheSource!=null && Build.VERSION.SDK_INT>= Build.VERSION_CODES.M ?mCacheSource.getCacheProgress():0;
    }

    public boolean isEnded() {
        return isEnded;
    }
    public void seekTo(long time){
        switch (mState){
            case STATE_INIT:
            case STATE_PREPARING:
                //这两个播放器内部状态的情况直接忽略啊，因为播放器没有准备好
                return;
            // STATE_STOPPED and STATE_PLAYING only record the target: the playback loop moves the
            // extractor, which is read on its thread. STATE_BUFFERING goes straight to default.
            case STATE_STOPPED:
            //暂停状态，这里就当STATE_PLAYING处理
            case STATE_PLAYING:
                //设置为再当前状态
                mSeekingPosition = time;
                break;
            default:
                // The extractor is moved right away on the calling thread, and mSeekingPosition is
                // still set so the next loop pass applies the target again.
                if(mExtractor!=null){
                    if(mCacheSource !=null) {
                        mCacheSource.log = true;
                    }
                    Log.e(TAG, "Seek1 " + time);
                    mExtractor.seekTo(time, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    if(mCacheSource !=null){
                        mCacheSource.log = false;
                    }
                    mSeekingPosition = time;
                }
                break;
        }
    }
    //开始播放
    public void play(){
        // play only works after preparation has finished, or after stop(), when the state is
        // STOPPED.
        if(mState == STATE_STOPPED){
            new Thread(this).start();
        }
    }
    //停止播放
    public void stop(){
        // Moving to STOPPED is what ends the playImpl loop: it checks for STATE_PLAYING on every
        // pass and then cleans up on its own thread.
        if(mState == STATE_PLAYING){
            setState(STATE_STOPPED);
            //保存进度
            // 播放到什么时候停掉了
            if(mDurationUs != 0){
                // Worked case with a duration of 200 s: a position of 197 s leaves 3 s, which is
                // under 5 s, so progress is cleared. A position of 50 s saves 50/200 = 0.25. The
                // zero-duration check above prevents a division by zero.
                if(mDurationUs - mPositionTimeUs < 5*1000000){
                    // 已经播放结束了，清除记录
                    mAudio.setPlayed(0);
                } else {
                    // 还没播完，保存进度记录
                    mAudio.setPlayed(1d * mPositionTimeUs / mDurationUs);
                }
            }
        }
    }
    /**
     * Synchronized with the cleanup block at the end of playImpl, so that block does not touch
     * mCodec or mTrack once they have been nulled here. Setting STATE_INIT first also ends the
     * play loop and the prepare wait loop.
     */
    public synchronized void release(){
        setState(STATE_INIT);
        if(mTrack != null){
            mTrack.stop();
            mTrack.release();
            mTrack = null;
        }
        if(mCodec != null){
            mCodec.release();
            mCodec = null;
        }
        if(mExtractor != null){
            mExtractor.release();
            mExtractor = null;
        }
    }

    @Override
    public void run() {
        // Runs on the thread that prepare() or play() started. The audio priority lowers the risk
        // of underruns while this thread decodes and feeds the AudioTrack.
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_AUDIO);
        // The state picks the step: INIT prepares and STOPPED plays. Any other state means another
        // thread is already busy, so nothing happens.
        if(mState == STATE_INIT){
            prepareImpl();
        }else if (mState == STATE_STOPPED) {
            try {
                playImpl();
            }catch (Exception e){
                Log.e(TAG, "PlayImpl exception",e);
            }
        }
    }
    // 准备播放
    private void prepareImpl(){
        setState(STATE_PREPARING);
        mExtractor =new MediaExtractor();
        //设置访问链接
        try {
            File file = null;
            // The local file is used only if the recorded download count equals the size and the
            // file on disk has that exact length. With a size of 1,000,000, a download count of
            // 1,000,000 and a file length of 999,000, playback falls back to the network.
            if(mAudio.download>0 && mAudio.download == mAudio.size){
                //当前文件下载完成
                file = FilePool.getFileById(mAudio.albumId,mAudio.id);
                //如果文件不存在 或大小不一致 那么继续使用网络流播放
                if(!file.exists() || file.length()!= mAudio.size){
                    file = null;
                }
            }
            if(file !=null){
                //直接播放本地文件
                mExtractor.setDataSource(file.getPath());

                //将 下载状态更新为 播放状态
                if(mAudio.state!=Audio.STATE_DOWNLOAD)
                    mAudio.setState(Audio.STATE_DOWNLOAD);
            }else if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
                //使用缓存数据源 读取网络流
                mCacheSource = new CachedDataSource(mAudio);
                // Below 512 cached bytes, the first 512 bytes are requested and the loop polls
                // every 300 ms. STATE_BUFFERING keeps waiting, STATE_READY proceeds and STATE_ERROR
                // fails. The wait also stops if the state leaves STATE_PREPARING.
                if(mCacheSource.getCache0Size()<512){
                    //缓存数据小于512字节，先读取开头的数据
                    mCacheSource.readAt(0, new byte[512],0,512);
                    for(;;){
                        if(mState==STATE_PREPARING){
                            //播放器正在准备的状态下才会往下走
                            //读取并等待内存cache0数据读取结束
                            switch (mCacheSource.getState()){
                                case DataSource.STATE_BUFFERING:
                                    try {
                                        //等待300毫秒
                                        Thread.sleep(300);
                                    }catch (InterruptedException e){}
                                    continue;
                                case DataSource.STATE_READY:
                                    //读取数据结束，退出等待
                                    break;
                                case DataSource.STATE_ERROR:
                                    //读取数据出错
                                    throw new IOException();
                                default:
                                    continue;
                            }
                            break;
                        }else {
                            break;
                        }
                    }
                }
                // Also reached when release() ran while the cache loop was waiting.
                if(mState != STATE_PREPARING){
                    return; // released while waiting for the first bytes: mExtractor is gone
                }
                mExtractor.setDataSource(mCacheSource);
            }else {
                // Before API 23 MediaExtractor cannot take a custom data source, so the stream is
                // opened straight from the URL and no caching or buffering state is available.
                HashMap<String,String> map = new HashMap<>();
                // 设置授权信息
                map.put("Api-Token", Network.getToken());
                mExtractor.setDataSource(mAudio.url,map);
            }
        } catch (IOException e) {
            // release() already resets the state to INIT and frees the extractor created above, so
            // a later prepare() can start again from scratch.
            release();
            setState(STATE_INIT);
            notifyError("读取音频失败");
            Log.e(TAG, e.getMessage(),e);
            return; // 失败
        }
        int sampleRate;
        int channel;
        try {
            // Track 0 is assumed to be the audio track. An exception from reading any of these
            // keys, including the bit rate that is only logged, ends preparation with an init
            // error.
            MediaFormat format = mExtractor.getTrackFormat(0);//音频轨道
            mMime = format.getString(MediaFormat.KEY_MIME);//获得音频格式
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);//获得采样率
            channel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);//获得声道数
            mDurationUs = format.getLong(MediaFormat.KEY_DURATION);//获得总时长
            int bit_rate = format.getInteger(MediaFormat.KEY_BIT_RATE); // 获得比特率
            mExtractor.selectTrack(0);
            Log.d(TAG, String.format("Format: %s SampleRate:%d channel:%d duration:%d, BitRate:%d"
                    ,mMime,sampleRate,channel,mDurationUs,bit_rate));
        } catch (Exception e) {
            release();
            setState(STATE_INIT);
            notifyError("初始化失败");
            Log.e(TAG, e.getMessage(),e);
            return;
        }
        //如果MIME音频格式错误
        if(!mMime.startsWith("audio/")) {
            release();
            setState(STATE_INIT);
            notifyError("音频格式错误");
            return;
        }
        //创建解码器
        int channelConfig;//声道配置
        try {
            mCodec = MediaCodec.createDecoderByType(mMime);
            // Mono stays mono. Every other count, including more than two channels, is sent to the
            // AudioTrack as stereo.
            if(channel == 1){
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }else {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            }
        } catch (Exception e) {
            release();
            setState(STATE_INIT);
            notifyError("音频格式错误");
            return;
        }
        //缓存大小
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,channelConfig,AudioFormat.ENCODING_PCM_16BIT);
        //流类型，采样率，通道，采样精度，缓冲区大小，播放模式
        //AudioTrack.MODE_STREAM：Java首先会拷贝数据到Native层，之后数据的传递便与Java无关了，而播放相关的操作也都是在Native层进行的。
        //AudioTrack.MODE_STATIC：它的作用是实现音频播放的另外一种方式，在这种播放方式下，音频数据一次性的传输到接收端，可以说是一气呵成。
        //但是由此也会带来一定的限制，音频数据不能!过大，因为数据量过大的话会消耗很多的系统资源，并且容易导致应用程序的低效。
        mTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,channelConfig,AudioFormat.ENCODING_PCM_16BIT,minBufferSize,
                AudioTrack.MODE_STREAM);
        // Preparation is complete here. play() checks for STOPPED before it does anything.
        setState(STATE_STOPPED);

        //准备完毕，通知之歌回调
        // 已保存的进度不少于5秒时，跳转到该进度再播
        long played = (long) (mAudio.played*mDurationUs);
        // Worked case: a saved fraction of 0.25 on a 200 s track gives 50,000,000 μs, which is at
        // least 5,000,000, so playback resumes there. Because the state is STOPPED, seekTo only
        // records the target, and the play loop seeks the extractor later.
        if( played >=5*1000000 ){
            seekTo(played);
            mLastSavePosition = played;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mCallbacks.size()>0){
                    HashSet<PlayerCallback> callbacks;
                    synchronized (mCallbacks){
                        callbacks = new HashSet<>(mCallbacks);
                    }
                    for(PlayerCallback c :callbacks){
                        c.onPrepared(mMime,mPositionTimeUs,mDurationUs);
                    }
                }
            }
        });
    }
    /**
     * Runs on the worker thread until the stream ends, the state leaves PLAYING, or 1000 passes in
     * a row yield no decoded bytes.
     */
    private void playImpl(){
        setState(STATE_PLAYING);
        long startUpTime = SystemClock.uptimeMillis();

        //通知回调播放
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mCallbacks.size()>0){
                    HashSet<PlayerCallback> callbacks;
                    synchronized (mCallbacks){
                        callbacks = new HashSet<>(mCallbacks);
                    }
                    for(PlayerCallback c :callbacks){
                        c.onPlayChange(true);
                    }
                }
            }
        });
        // The codec is configured and started on every play. The MediaCodec.stop() at the end
        // returns it to the unconfigured state, so after stop() the next play() can configure it
        // again.
        mCodec.configure(mExtractor.getTrackFormat(0),null, null,0);
        mCodec.start();

        ByteBuffer[] codecInputBuffers = mCodec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mCodec.getOutputBuffers();

        // The track must be playing before writes. In MODE_STREAM a write blocks until the data is
        // queued, which paces this loop to real-time playback.
        mTrack.play(); // 开始播放

        // 开始读取数据
        final long kTimeOutUs = 1000;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        isEnded = false;
        // Counts passes since the last pass that wrote PCM. It goes up even on buffering passes
        // that skip the output step, so about 1000 buffering waits of 200 ms, roughly 200 s, end
        // the loop.
        int noOutputCounter = 0;
        int noOutputCounterLimit = 1000;
        byte[] buffer = new byte[1024];
        // The state is read on every pass, so stop() and release() from other threads end the loop
        // here.
        while (!sawOutputEOS && noOutputCounter<noOutputCounterLimit&& mState == STATE_PLAYING){
            if(mSeekingPosition != -1){
                if(mSeekTimeout == null){
                    mSeekTimeout = new SeekTimeout();
                }
                // 10秒钟后检查是否有输入，发送超时
                mHandler.postDelayed(mSeekTimeout,10000);
                // This can block, so it is wrapped by the timeout posted just above and removed
                // just below. The target is cleared only after the seek returns.
                mExtractor.seekTo(mSeekingPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                mSeekingPosition = -1;
                // 输入，清掉超时
                mHandler.removeCallbacks(mSeekTimeout);
            }
            noOutputCounter++;
            if(!sawInputEOS){
                int inputBufIndex = mCodec.dequeueInputBuffer(kTimeOutUs);
                if(inputBufIndex >= 0){
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    //读取数据
                    int sampleSize = mExtractor.readSampleData(dstBuf,0);
                    // A negative size means the extractor had no sample to give. The cache-source
                    // case below decides whether that is really the end.
                    if(sampleSize<0){
                        if (mCacheSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A negative sample size with a cache source does not always mean the
                            // end. STATE_BUFFERING means data is still loading, so an empty buffer
                            // is queued and the loop waits 200 ms. STATE_READY retries a pending
                            // seek; with none pending and the stream fully cached, it is the real
                            // end. STATE_ERROR stops playback, which ends the loop.
                            switch (mCacheSource.getState()){
                                case DataSource.STATE_ERROR:
                                    //读取数据错误
                                    stop();
                                    continue;

                                case DataSource.STATE_READY:
                                    // Worked case: with progress at 1.0 and no pending seek, the
                                    // break falls through to the end-of-stream code below.
                                    // Otherwise an empty buffer is queued and the pass is retried.
                                    if (mSeekingPosition == -1 && mCacheSource.getCacheProgress() >= 1) {
                                        break;
                                    }
                                    if (mSeekingPosition != -1) {
                                        // 置缓存数据的读取位移
                                        mCacheSource.log = true;
                                        Log.e(TAG, "Seek2 " + mSeekingPosition);
                                        mExtractor.seekTo(mSeekingPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                        mCacheSource.log = false;
                                    }
                        // 置0长度
                                    mCodec.queueInputBuffer(inputBufIndex, 0, 0, mPositionTimeUs, 0);
                                    continue;
                                case DataSource.STATE_BUFFERING:
                        // 置0长度，等待
                                    mCodec.queueInputBuffer(inputBufIndex, 0, 0, mPositionTimeUs, 0);
                        // 等待一会
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                    continue;
                                default:
                                    break;
                            }
                        }
                        // Reached when there is no cache source, when the cache state is unknown,
                        // or when a fully cached stream has run out. The buffer is then queued
                        // with size 0 and the end-of-stream flag.
                        Log.d(TAG,"saw input EOS. Stopping playback");
                        sawInputEOS = true;
                        sampleSize = 0;
                    }else {
                        // The position follows what has been fed to the decoder, not what the
                        // AudioTrack has actually played.
                        mPositionTimeUs = mExtractor.getSampleTime();
                        // Worked case: the last save was at 50 s and a sample arrives at 60 s, so
                        // 0.3 is saved on a 200 s track and the next save waits for 70 s.
                        if(mPositionTimeUs - mLastSavePosition>=10*1000000){
                            // 读取超过 10 秒进度保存一次结果
                            mLastSavePosition = mPositionTimeUs;
                            mAudio.setPlayed(1d *mPositionTimeUs/mDurationUs);
                            //统计数据
                            long nowTime = SystemClock.uptimeMillis();
                            // This is uptime in milliseconds since the last count. It is added to
                            // the Audio's listened amount, and the start time is reset so the same
                            // span is not counted twice.
                            int timeS = (int) (nowTime-startUpTime);
                            if(timeS>0){
                                startUpTime = nowTime;
                                mAudio.setAmount(timeS+mAudio.amount);
                            }
                        }
                    }
                    // The timestamp is the sample time, or after EOS the last sample time. An EOS
                    // buffer is queued once, after which sawInputEOS stops all further input.
                    mCodec.queueInputBuffer(inputBufIndex,0,sampleSize,mPositionTimeUs
                            ,sawInputEOS?MediaCodec.BUFFER_FLAG_END_OF_STREAM:0);
                    //如果输入流循坏还没有结束
                    if(!sawInputEOS){
                        mExtractor.advance(); // move to next sample
                    }
                }else{
                    Log.e(TAG,"ERROR: inputBufIndex "+inputBufIndex);
                }
            }
            // Output is polled on every pass with a 1 ms timeout, even after input EOS, until the
            // decoder sends back its own EOS flag.
            int res = mCodec.dequeueOutputBuffer(info,kTimeOutUs);
            if(res >=0){
                ByteBuffer buf = codecOutputBuffers[res];
                int outSize = info.size;
                if(outSize >0){
                    noOutputCounter = 0;
                    // The copy buffer starts at 1024 bytes and only ever grows, to the largest
                    // decoded chunk seen.
                    if(outSize>buffer.length){
                        // 缓存较小，扩容
                        buffer = new byte[outSize];
                    }
                    buf.get(buffer,0,outSize);
                    // Blocking write to the streaming track. This is where playback pacing comes
                    // from.
                    mTrack.write(buffer,0,outSize);
                }
                // Resets the buffer's position and limit before it goes back to the codec for
                // reuse.
                buf.clear();
                mCodec.releaseOutputBuffer(res,false);
                // Reaching the decoder's EOS counts as finished, so the saved progress is reset to
                // 0 and the next prepare will not resume.
                if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) !=0){
                    Log.d(TAG,"saw output EOS.");
                    sawOutputEOS = true;
                    isEnded = true;
                    mAudio.setPlayed(0);
                }
            }else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 输出被取完了
                Log.d(TAG, "try again later");
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // 更新了
                codecOutputBuffers = mCodec.getOutputBuffers();
                Log.d(TAG, "output buffers have changed.");
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 输出的格式已改变
                MediaFormat outputFormat = mCodec.getOutputFormat();
                Log.d(TAG, "output format has changed to " + outputFormat);
            } else {
                Log.d(TAG, "dequeueOutputBuffer returned " + res);
            }
        }
        //同步资源，完成播放之后停止
        synchronized (this) {
            // Locks on the same monitor as release(). STATE_INIT means release() has already freed
            // and nulled the codec and track, so they must not be touched.
            if(mState != STATE_INIT) {
                mCodec.stop();
                mTrack.flush();
                mTrack.stop();
            }
        }
        // 播放完毕
        // 统计
        int timeS = (int) (SystemClock.uptimeMillis()-startUpTime);
        // Adds the uptime since the last 10-second save to the listened amount, so the whole
        // session gets counted.
        if(timeS>0){
            // 记录
            mAudio.setAmount(timeS+mAudio.amount);
        }
        // 播放结束
        if(noOutputCounter>=noOutputCounterLimit){
            // Below API 23 the no-output limit is the only failure reported here. The later block
            // covers the same case and cache errors for newer versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // API 23 and above report it below
                notifyError("音频数据正在加载中,请稍后!");
            }
            // 停止了, 设置 播放状态
            setState(STATE_STOPPED);
        }
        // Cache errors win over the no-output limit. Only a clean exit sets STOPPED and tells
        // callbacks that playback stopped.
        if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            if(mCacheSource!=null
                    && mCacheSource.getState() == DataSource.STATE_ERROR){
                notifyError("读取音频失败");
            }else if(noOutputCounter>=noOutputCounterLimit){
                notifyError("音频数据正在加载中,请稍后!");

            }else {
                // 完成播放,停止状态
                setState(STATE_STOPPED);
                // 通知回调 播放停止
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallbacks.size() > 0) {
                            HashSet<PlayerCallback> callbacks;
                            synchronized (mCallbacks) {
                                callbacks = new HashSet<>(mCallbacks);
                            }
                            for (PlayerCallback c : callbacks) {
                                c.onPlayChange(false);
                            }
                        }
                    }
                });
            }
        }
    }
    //获取播放器状态
    public int getState() {
        return mState;
    }
    //设置播放器状态

    private void setState(int state) {
        // The worker thread and the calling threads write and read this without a lock.
        mState = state;
    }
    //播放错误
    private void notifyError(final String error) {

        // 通知回调，出现错误
        if(mCallbacks.size()>0){
            // Nothing is posted when no callback is registered at the time of the error. The
            // handler re-checks, because callbacks may change before it runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mCallbacks.size()>0){
                        HashSet<PlayerCallback> callbacks;
                        synchronized (mCallbacks) {
                            callbacks = new HashSet<>(mCallbacks);
                        }
                        for (PlayerCallback c : callbacks) {
                            c.onError(error);
                        }
                    }
                }
            });
        }
    }
}
