/*
 * Runs the main recorder screen: it starts, pauses, resumes and stops audio capture through
 * RecordManager, stores each finished file as a RecordingItem through RecordingItemService, and
 * lists, searches, plays, renames and deletes those recordings in a RecyclerView. Recording state
 * lives in isStart, isPause and the timing fields. doRecord and doPause move between idle,
 * recording and paused, and doStop returns to idle, reloads the list and swaps back to the history
 * view. Playback uses one MediaPlayer for the adapter's selected row, and a 50 ms self-reposting
 * runnable copies its position into that row's seek bar until the player is released. Lists and
 * searches query the database in AsyncTasks, while deletes and renames do their database and file
 * work in coroutines on the main dispatcher.
 */
package cn.landatix.voicerecorder

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.landatix.voicerecorder.adapter.RecordingItemAdapter
import cn.landatix.voicerecorder.adapter.RecordingItemAdapter.ViewHolder
import cn.landatix.voicerecorder.db.RecordingItem
import cn.landatix.voicerecorder.db.RecordingItemService
import cn.landatix.voicerecorder.utils.RecordPreference
import cn.landatix.voicerecorder.utils.RecordUtils

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.yanzhenjie.permission.AndPermission
import com.zlw.main.recorderlib.RecordManager
import com.zlw.main.recorderlib.recorder.RecordHelper
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Screen that owns all recording and playback state; the adapter is built with this activity and
 * the RecyclerView as arguments.
 */
class MainActivity : BaseActivity() {
    /**
     * Created on the first loadData result and reused after that; until then search results are
     * dropped, and paths that dereference it with !! must not run.
     */
    var recordingItemAdapter: RecordingItemAdapter? = null
    var adView: AdView? = null
    /**
     * The instance getInstance returns; initRecordManager sets its folder and settings and
     * initRecordEvent its listeners.
     */
    val recordManager: RecordManager = RecordManager.getInstance()
    /**
     * True only while actively recording; doPause clears it while paused, so after doRecord,
     * doPause or doStop isStart and isPause are never both true.
     */
    var isStart = false
    var isPause = false

    /**
     * Wall-clock time recording began, moved on at each resume so that now minus it leaves out
     * paused spans; the result listener uses it for the stored length.
     */
    var mStartingTimeMillis: Long = 0
    /**
     * Set by doStop to the recorded length in ms.
     */
    var mElapsedMillis: Long = 0
    /**
     * Chronometer base minus elapsedRealtime at the last pause, so zero or negative: a pause 15 s
     * in stores -15000. doStop resets it to 0.
     */
    var timeWhenPaused: Long = 0
    /**
     * Timer and task behind mElapsedSeconds; startTimer sets both and doStop cancels and clears
     * both together.
     */
    var mTimer: Timer? = null
    var mIncrementTimerTask: TimerTask? = null

    /**
     * Whole seconds counted by the timer task on the timer's own thread.
     */
    var mElapsedSeconds = 0
    var mPauseRecording = true
    /**
     * Only the initial empty list handed to the adapter; loaded results reach it through setData.
     */
    var recordingItems: List<RecordingItem> = ArrayList()
    var testUnitID: String = "ca-app-pub-3940256099942544/6300978111" // test id

    /**
     * Every 50 ms while a player exists, copies its position into the selected row's seek bar and
     * time text, then posts itself again. The chain ends once mMediaPlayer is null or a caller
     * removes it. A row scrolled off screen has no holder, so that tick updates nothing but the
     * loop goes on.
     */
    var runnableUpdateSeekBar: Runnable = object : Runnable {
        override fun run() {
            if (mMediaPlayer != null) {
                val currentDuration: Int = mMediaPlayer!!.currentPosition
                val viewHolder: ViewHolder? =
                        getRvHistoryHolder(recordingItemAdapter!!.selectedItem)

                viewHolder?.seekbar?.progress = currentDuration

                viewHolder?.current_progress_text_view?.text = RecordUtils.timeStr(currentDuration)

                updateSeekBar()
            }
        }
    }

    /**
     * Posts on mHandler rather than running now; resumePlaying and onStopTrackingTouch remove any
     * pending copy first so only one chain runs.
     */
    fun updateSeekBar() {
        mHandler.postDelayed(runnableUpdateSeekBar, 50)
    }

    /**
     * RecyclerView returns null when the position has no laid-out holder, so each caller here
     * handles a null result.
     */
    fun getRvHistoryHolder(position: Int): ViewHolder? {
        return rvHistoryRecord.findViewHolderForAdapterPosition(position) as ViewHolder?
    }

    /**
     * Order matters: views and the list first, then recorder listeners and RecordManager setup
     * (settings and output folder) before any tap can start a recording, then the permission
     * request and the ad banner.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initViews()

        initRecordEvent()

        initRecordManager()

        initPermission()

        val adContainer = findViewById<RelativeLayout>(R.id.adLayout)
        initAd(adContainer)
    }

    /**
     * Loads a banner into container; the view is only added once an ad has loaded, so the slot
     * stays empty if the request fails.
     */
    fun initAd(container: RelativeLayout) {
        MobileAds.initialize(this) {}

        adView = AdView(this)
        adView!!.setAdSize(AdSize.SMART_BANNER)
        adView?.adUnitId = getString(R.string.admob_banner_key)
        val adRequest = AdRequest.Builder().build()

        adView?.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode)
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (container.childCount == 0)
                {
                    // Ad was loaded, add it to the container only once.
                    container.addView(adView)
                }

                // Raises the banner above any siblings in the container once it has loaded.
                if (adView != null)
                {
                    adView!!.bringToFront()
                }

                super.onAdLoaded()
            }
        }

        // Asynchronous; the listener above handles the outcome.
        adView?.loadAd(adRequest)
    }

    /**
     * Wires the buttons, search box and list; the history list is shown first and filled after
     * loadData's delay.
     */
    fun initViews()
    {
        //Record button
        btnRecord.setOnClickListener {
            // stop playing if it is playing
            stopPlaying()

            //show the chronometer
            chronometer.visibility = View.VISIBLE

            // Acts as a toggle: starts when idle, and stops and saves when recording or paused
            // (see doRecord).
            doRecord()
        }

        //pause button
        btnPause.setOnClickListener {
            //show the chronometer
            chronometer.visibility = View.VISIBLE

            // The flag starts true, so the first tap pauses and the next resumes; it is flipped
            // after the call whatever doPause did, so it can drift from isPause if pause is tapped
            // while not recording. doStop sets it back to true.
            doPause(mPauseRecording)
            mPauseRecording = !mPauseRecording
        }

        //setting button
        btnSetting.setOnClickListener {
            // The request code makes onActivityResult reapply the recording preferences when this
            // screen returns.
            val intent = Intent(this, PrefActivity::class.java)
            startActivityForResult(intent, RecordConstants.REQUEST_RECORD_PREF)
        }

        // Waveform view styles; its data comes from the FFT listener in initRecordEvent.
        audioView.setStyle(AudioView.ShowStyle.STYLE_HOLLOW_LUMP, AudioView.ShowStyle.STYLE_HOLLOW_LUMP)

        // Starts on the history list; doRecord switches to the record view.
        toggleByStatus(true)

        val liner = LinearLayoutManager(this)
        liner.orientation = LinearLayoutManager.VERTICAL

        rvHistoryRecord.layoutManager = liner

        // true passes position 0 to the adapter's setSelected once the list has loaded.
        loadData(true)

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs a new database query on every edit, including clearing the box.
            override fun afterTextChanged(s: Editable?) {
                search(s.toString())
            }
        })

        // Redraws every row so they pick up edit mode.
        btnEditAll.setOnClickListener {
            recordingItemAdapter!!.setEditMode(true)
            recordingItemAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Waits 500 ms on the main thread, then reads RecordingItemService.list() in an AsyncTask and
     * hands the result to the adapter on the main thread. The adapter is made on the first call
     * only; later calls replace its data. Without isExpandFirst the selection is left as the
     * adapter had it.
     */
    fun loadData(isExpandFirst: Boolean = false)
    {
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                //load data
                @SuppressLint("StaticFieldLeak")
                val asyncTask = object : AsyncTask<Void, Void, List<RecordingItem>>() {
                    // Runs off the main thread; the service gets the activity as its Context.
                    override fun doInBackground(vararg params: Void?): List<RecordingItem> {
                        val service = RecordingItemService(this@MainActivity)
                        return service.list()
                    }

                    override fun onPostExecute(results: List<RecordingItem>) {
                        // The first result creates the adapter around the empty recordingItems and
                        // attaches it to the list.
                        if (recordingItemAdapter == null) {
                            recordingItemAdapter =
                                    RecordingItemAdapter(
                                            recordingItems,
                                            findViewById<RecyclerView>(R.id.rvHistoryRecord),
                                            this@MainActivity
                                    )

                            findViewById<RecyclerView>(R.id.rvHistoryRecord).adapter = recordingItemAdapter
                        }

                        recordingItemAdapter!!.setData(results)

                        if (isExpandFirst) {
                            recordingItemAdapter!!.setSelected(0)
                        }

                        // Full refresh: setData is followed by a whole-list redraw.
                        recordingItemAdapter!!.notifyDataSetChanged()
                    }
                }

                asyncTask.execute()
            }
        }, 500)
    }

    /**
     * Queries RecordingItemService.search with the text in an AsyncTask and swaps the results into
     * the adapter; if no adapter exists yet the results are dropped.
     */
    fun search(text: String)
    {
        @SuppressLint("StaticFieldLeak")
        val asyncTask = object : AsyncTask<String?, Void?, List<RecordingItem>?>() {
            override fun doInBackground(vararg params: String?): List<RecordingItem>? {
                val service = RecordingItemService(this@MainActivity)
                return service.search(params[0]!!)
            }

            override fun onPostExecute(results: List<RecordingItem>?) {
                if (recordingItemAdapter != null) {
                    recordingItemAdapter!!.setData(results!!)
                }

                if (recordingItemAdapter != null) {
                    recordingItemAdapter!!.notifyDataSetChanged()
                }
            }
        }


        asyncTask.execute(text)
    }

    /**
     * Asks before deleting; only the positive button calls remove, and both buttons close the
     * dialog.
     */
    fun deleteById(item: RecordingItem)
    {
        val alert = AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.dialog_title_delete));
        alert.setMessage(getString(R.string.dialog_text_delete));
        alert.setCancelable(true);

        alert.setPositiveButton(this.getString(R.string.dialog_action_yes)) { dialog, which ->
            remove(item);
            dialog.cancel();
        };

        alert.setNegativeButton(getString(R.string.dialog_action_no)) { dialog, which ->
            dialog.cancel();
        };

        alert.create().show();
    }

    /**
     * The block is queued on the main dispatcher, so the toast below shows before the row and file
     * are deleted; both deletes then run on the main thread.
     */
    fun remove(item: RecordingItem)
    {
        GlobalScope.launch(Dispatchers.Main) {
            val service = RecordingItemService(this@MainActivity)
            // Needs a non-null id; a null id throws here before the file is touched.
            service.delete(item.id!!);

            try {
                // delete file
                val file = File(item.filePath)
                // A failed delete is ignored, so the row can be gone while the file stays.
                file.delete();
            } catch (ignored: Exception) {

            }

            // Reloads without passing a row to setSelected.
            loadData()
        }

        Toast.makeText(this, String.format(getString(R.string.toast_file_delete), item.name), Toast.LENGTH_SHORT).show();
    }

    /**
     * The two layouts are exclusive: true shows the history list, false the recording view.
     */
    fun toggleByStatus(isHistoryVisible: Boolean)
    {
        if (isHistoryVisible)
        {
            findViewById<LinearLayout>(R.id.layoutHistory).visibility = View.VISIBLE;
            findViewById<RelativeLayout>(R.id.layoutRecordView).visibility = View.GONE;
        }
        else
        {
            findViewById<LinearLayout>(R.id.layoutHistory).visibility = View.GONE;
            findViewById<RelativeLayout>(R.id.layoutRecordView).visibility = View.VISIBLE;
        }
    }

    /**
     * Reads the saved format, sample rate and encoding setting and pushes each into RecordManager.
     */
    fun updateRecordManagerConfig()
    {
        val format = RecordPreference.getRecordFormat(this);
        recordManager.changeFormat(format);
        recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(RecordPreference.getHz(this)));
        recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(RecordPreference.getBitrate(this)));
    }

    /**
     * Any return from the preferences screen, whatever resultCode, reapplies the settings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RecordConstants.REQUEST_RECORD_PREF) {
            updateRecordManagerConfig();
        }
    }

    /**
     * Initialises the recorder with the application context, applies the saved settings and sets
     * the output folder by filling RecordUtils.SOUND_STORE_DIR with the external storage root;
     * rename builds the same folder the same way, so the two must stay in step.
     */
    fun initRecordManager() {
        recordManager.init(application, false);

        updateRecordManagerConfig();

        recordManager.changeRecordDir(
                String.format(
                        Locale.getDefault(),
                        RecordUtils.SOUND_STORE_DIR,
                        Environment.getExternalStorageDirectory().absolutePath
                )
        )

        initRecordEvent();
    }

    /**
     * Registers the recorder callbacks: state changes and errors are only logged, sound size is
     * ignored, each finished file is saved as a RecordingItem, and FFT bytes drive the waveform
     * view.
     */
    fun initRecordEvent() {
        recordManager.setRecordStateListener(object : RecordStateListener {
            override fun onStateChange(state: RecordHelper.RecordState?) {
                // Only PAUSE and FINISH are matched, and both just log; other states fall through
                // the when.
                when (state) {
                    RecordHelper.RecordState.PAUSE -> {
                        Log.v("", "");
                    }

                    RecordHelper.RecordState.FINISH -> {
                        Log.v("", "");
                    }
                }
            }

            override fun onError(error: String) {
                Log.e(TAG, "onError $error")
            }
        });

        recordManager.setRecordSoundSizeListener(object : RecordSoundSizeListener {
            override fun onSoundSize(soundSize: Int) {
            }
        });

        recordManager.setRecordResultListener(object : RecordResultListener {
            // The null id is left for RecordingItemService to fill; the row holds the file's full
            // path and name and is written on whatever thread the callback runs.
            override fun onResult(file: File) {
                // The stored length is the time since recording began, less paused intervals;
                // the Long is cut to Int, which covers about 24 days of milliseconds before it
                // wraps.
                RecordingItemService(this@MainActivity).insert(
                        RecordingItem(
                                null,
                                file.absolutePath,
                                file.name,
                                (System.currentTimeMillis() - mStartingTimeMillis).toInt()
                        )
                )

                Toast.makeText(this@MainActivity,  ":" + file.absolutePath, Toast.LENGTH_SHORT).show();
            }
        });

        recordManager.setRecordFftDataListener(object : RecordFftDataListener {
            override fun onFftData(data: ByteArray) {
                // Looks the view up again for each batch of data.
                findViewById<AudioView>(R.id.audioView).setWaveData(data)
            }
        });
    }

    /**
     * Requests storage and microphone permissions at runtime; no callback is set, so the outcome
     * is not checked here.
     */
    fun initPermission() {
        AndPermission.with(this).runtime()
                .permission(arrayOf(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.RECORD_AUDIO"
                ))
                .start();
    }

    /**
     * Ends recording, saves the timing, cancels the timer, resets the chronometer and button, and
     * returns to the list. It also runs from onResume and onStop when nothing is recording, so
     * every resume reloads the list and passes row 0 to setSelected.
     */
    fun doStop()
    {
        recordManager.stop();

        findViewById<AudioView>(R.id.audioView).clearData();

        // A stop while paused leaves out the time since the pause, as the chronometer does.
        if (isPause) mStartingTimeMillis = System.currentTimeMillis() + timeWhenPaused
        // Worked: paused at 15 s gives mStartingTimeMillis = now - 15000, so mElapsedMillis is
        // 15000 however long the pause lasted.
        mElapsedMillis = System.currentTimeMillis() - mStartingTimeMillis;

        // Null when no recording was started, as on the first onResume, so the Timer is only
        // touched when the task exists; startTimer always sets both.
        if (mIncrementTimerTask != null) {
            mIncrementTimerTask!!.cancel()
            mIncrementTimerTask = null
            mTimer!!.cancel()
            mTimer = null
        }

        // Resets the pause toggle so the next pause tap pauses.
        mPauseRecording = true
        isPause = false;
        isStart = false;

        findViewById<ImageButton>(R.id.btnRecord).setImageResource(R.mipmap.icon_start_record);

        findViewById<Chronometer>(R.id.chronometer).stop()
        // The chronometer shows zero until the next start.
        findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime()
        timeWhenPaused = 0

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Row 0 is passed to setSelected after the reload.
        loadData(true)

        toggleByStatus(true)

        isPause = false
        isStart = false
    }

    /**
     * Creates a new Timer for each start; doRecord only starts from idle, after doStop has
     * cancelled the previous one.
     */
    fun startTimer() {
        mTimer = Timer()

        mIncrementTimerTask = object : TimerTask()
        {
            override fun run() {
                mElapsedSeconds++
            }
        }

        // The counter ticks once a second on the timer thread, first after one second; doStop
        // cancels the task and the Timer, which ends the thread.
        mTimer!!.scheduleAtFixedRate(mIncrementTimerTask, 1000, 1000)
    }

    /**
     * Record button action: recording or paused both stop and save; otherwise it starts recording,
     * stamps the start time, starts the counter and chronometer, keeps the screen on and shows the
     * record view.
     */
    fun doRecord() {
        stopAnimate(findViewById<FloatingActionButton>(R.id.btnPause))

        if (isStart) {
            doStop()
        } else if (isPause) {
            doStop()
        } else {
            recordManager.start()

            // Wall clock, unlike the chronometer's elapsedRealtime; only differences of it are
            // used.
            mStartingTimeMillis = System.currentTimeMillis();

            isStart = true

            stopAnimate(findViewById<FloatingActionButton>(R.id.btnPause))

            startTimer()

            findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime()
            findViewById<Chronometer>(R.id.chronometer).start()

            findViewById<ImageButton>(R.id.btnRecord).setImageResource(R.mipmap.icon_stop_record);

            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            toggleByStatus(false)
        }
    }

    /**
     * pause is the toggle from btnPause. Pausing needs an active recording, and resuming needs
     * isPause whatever the argument says, so a pause tap while idle does nothing.
     */
    fun doPause(pause: Boolean)
    {
        if (pause && isStart) {
            startAnimate(findViewById<FloatingActionButton>(R.id.btnPause))

            recordManager.pause()

            isPause = true
            // With isStart cleared, doRecord's isPause branch handles a stop made while paused.
            isStart = false

            findViewById<ImageButton>(R.id.btnRecord).setImageResource(R.mipmap.icon_stop_record);

            //remember the elapsed time
            timeWhenPaused = findViewById<Chronometer>(R.id.chronometer).base - SystemClock.elapsedRealtime()
            //stop the chronometer
            findViewById<Chronometer>(R.id.chronometer).stop()
        } else if (isPause) {
            stopAnimate(findViewById<FloatingActionButton>(R.id.btnPause))
            isPause = false
            isStart = true
            // Worked: timeWhenPaused -15000 and a resume at elapsedRealtime 40000 give base 25000,
            // so the chronometer carries on from 15 s.
            recordManager.resume()

            findViewById<ImageButton>(R.id.btnRecord).setImageResource(R.mipmap.icon_stop_record);

            //start the chronometer
            findViewById<Chronometer>(R.id.chronometer).base = (SystemClock.elapsedRealtime() + timeWhenPaused)
            // Moves the start on by the paused time, so the stored length leaves it out.
            mStartingTimeMillis = System.currentTimeMillis() + timeWhenPaused
            findViewById<Chronometer>(R.id.chronometer).start()
        }
    }

    /**
     * Hides the action bar and forces the idle state on every return to the screen; doStop also
     * reloads the list.
     */
    override fun onResume() {
        super.onResume()

        if (supportActionBar != null) {
            supportActionBar!!.hide();
        }
        doStop()
    }

    /**
     * Leaving the screen stops and saves any recording in progress.
     */
    override fun onStop() {
        super.onStop()
        doStop()
    }

    /**
     * Prepares, but does not start, a player for current_item positioned at progress ms, and sizes
     * the seek bar to the file; onPlay then finds the player and resumes from there. On
     * IOException the player is released and nulled; other exceptions pass to the caller.
     */
    fun prepareMediaPlayerFromPoint(progress: Int) {
        //set mediaPlayer to start from the given point of the audio file
        mMediaPlayer = MediaPlayer()

        try {
            mMediaPlayer!!.setDataSource(current_item!!.filePath)
            mMediaPlayer!!.prepare()
            getRvHistoryHolder(recordingItemAdapter!!.selectedItem)?.seekbar?.max = mMediaPlayer!!.duration
            mMediaPlayer!!.seekTo(progress)
            mMediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener
            {
                override fun onCompletion(mp: MediaPlayer)
                {
                    stopPlaying()
                }
            })
        }
        catch (e: IOException)
        {
            Log.e(
                    TAG,
                    "prepare() failed"
            )
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
    }

    /**
     * Stores the item even when null; playback is only toggled for a non-null item.
     */
    fun doPlay(recordItem: RecordingItem?) {
        current_item = recordItem;
        if (recordItem != null) {
            onPlay();
        }
    }

    /**
     * Toggle: while playing it pauses; with no player it starts fresh; with a paused player, or
     * one prepared by a seek, it resumes.
     */
    fun onPlay()
    {
        if (!isPlaying) {
            if (mMediaPlayer == null) {
                startPlaying()
            } else {
                resumePlaying()
            }
        } else {
            pausePlaying()
        }
    }

    /**
     * Plays current_item from the start; on any failure the player is released and nulled and
     * nothing starts. On success the seek bar loop begins and the screen is kept on until
     * stopPlaying.
     */
    fun startPlaying() {

        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer()
        }

        try {
            mMediaPlayer!!.setDataSource(current_item!!.filePath)

            // Set before the synchronous prepare, whose end calls it to start playback.
            mMediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mediaPlayer: MediaPlayer) {
                    mMediaPlayer!!.start()
                    isPlaying = true
                }
            })
            mMediaPlayer!!.prepare()


            // The seek bar range in ms equals the file length, matching the positions the loop
            // writes.
            getRvHistoryHolder(recordingItemAdapter!!.selectedItem)?.seekbar?.max =
                    mMediaPlayer!!.duration
        } catch (e: IOException) {
            Log.e(
                    TAG,
                    "prepare() failed"
            )
            mMediaPlayer!!.release()
            mMediaPlayer = null
            return
        } catch (e: Exception) {
            Log.e(
                    TAG,
                    e.toString()
            )
            mMediaPlayer!!.release()
            mMediaPlayer = null
            return
        }


        // Set after the try, so it runs only when preparing succeeded.
        mMediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mediaPlayer: MediaPlayer) {
                stopPlaying()
            }
        })

        updateSeekBar()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Stops the update chain first so the bar freezes at the paused spot; the player is kept for
     * resume.
     */
    fun pausePlaying() {
        mHandler.removeCallbacks(runnableUpdateSeekBar)
        if (mMediaPlayer != null) {
            mMediaPlayer!!.pause()
        }
        isPlaying = false
    }

    /**
     * Only called from onPlay when a player exists.
     */
    fun resumePlaying() {
        mHandler.removeCallbacks(runnableUpdateSeekBar)
        mMediaPlayer!!.start()
        isPlaying = true
        updateSeekBar()
    }

    /**
     * Releases the player and shows the selected row as finished, with the bar at max and the
     * position text equal to the length text. Without a player it only clears isPlaying and the
     * screen flag.
     */
    fun stopPlaying() {
        mHandler.removeCallbacks(runnableUpdateSeekBar)

        if (mMediaPlayer != null) {
            mMediaPlayer!!.stop()
            mMediaPlayer!!.reset()
            mMediaPlayer!!.release()
            mMediaPlayer = null

            val viewHolder: ViewHolder? =
                    getRvHistoryHolder(recordingItemAdapter!!.selectedItem)

            if (viewHolder != null) {
                viewHolder.seekbar.progress = viewHolder.seekbar.max
                viewHolder.current_progress_text_view.text = viewHolder.file_length_text_view.text
            }
        }

        isPlaying = false

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Seek from the bar: with a player it jumps there and restarts the loop; without one it
     * prepares a paused player at that point so a later play resumes there. If preparing fails the
     * player stays null, and the loop posted here runs once and stops.
     */
    fun onProgressChanged(progress: Int) {
        // when music file is playing
        if (mMediaPlayer != null) {
            mMediaPlayer!!.seekTo(progress)
            mHandler.removeCallbacks(runnableUpdateSeekBar)
            val viewHolder: ViewHolder? =
                    getRvHistoryHolder(recordingItemAdapter!!.selectedItem)

            if (viewHolder != null) {
                viewHolder.current_progress_text_view.text =
                        RecordUtils.timeStr(mMediaPlayer!!.currentPosition)
            }

            updateSeekBar()
        } else if (mMediaPlayer == null) {
            //prepare mediaPlayer from point
            prepareMediaPlayerFromPoint(progress)
            updateSeekBar()
        }
    }

    fun onStartTrackingTouch() {
        // stop updating the seek bar while the user drags it
        if (mMediaPlayer != null) {
            mHandler.removeCallbacks(runnableUpdateSeekBar)
        }
    }

    /**
     * Applies the dragged position, shows it and restarts the loop; nothing happens without a
     * player.
     */
    fun onStopTrackingTouch(seekBar: SeekBar?)
    {
        // When media file is playing
        if (mMediaPlayer != null)
        {
            mHandler.removeCallbacks(runnableUpdateSeekBar)

            if (mMediaPlayer != null) {
                mMediaPlayer!!.seekTo(seekBar!!.progress)
            }

            val viewHolder: ViewHolder? =
                    getRvHistoryHolder(recordingItemAdapter!!.selectedItem)

            if (viewHolder != null) {
                if (viewHolder.current_progress_text_view != null) {
                    viewHolder.current_progress_text_view.text =
                            RecordUtils.timeStr(mMediaPlayer!!.currentPosition)
                }
            }

            updateSeekBar()
        }
    }

    fun revokeFileReadPermission(context: Context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            return;
        }

        val packageName = context.filesDir.toString();
        val separator = File.separator;
    }

    /**
     * The field shows the name with the extension text removed; on OK the trimmed entry plus the
     * extension becomes item.name before rename runs.
     */
    fun renameRecordItem(item: RecordingItem)
    {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_rename_file, null)
        val tvExtension = view.findViewById<TextView>(R.id.tv_extension)
        val etName = view.findViewById<EditText>(R.id.new_name)

        val extension = RecordUtils.extension(item.name)

        val alert = AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_rename))
                .setCancelable(true)
                .setPositiveButton(
                        getString(R.string.dialog_action_ok)
                ) { dialog, which ->
                    val newName = etName.text.toString();

                    // Blank or whitespace-only input skips the rename and leaves the item
                    // unchanged.
                    if (!TextUtils.isEmpty(newName.trim())) {
                        // For example " memo " with extension E becomes "memo" + E.
                        item.name = etName.text.toString().trim() + extension;
                        rename(item);
                        dialog.cancel();
                    }
                }
                .setNegativeButton(getString(R.string.dialog_action_cancel)) { dialog, which ->
                    dialog.cancel();
                }

        tvExtension.text = extension
        etName.setText(item.name.replace(extension, ""))
        etName.setSelectAllOnFocus(true)
        etName.showSoftInputOnFocus = true
        alert.setView(view)

        val ad = alert.create();
        ad.show();

        // Delay to show the keyboard
        val handler = Handler()
        // Focus and the keyboard request wait 500 ms so the field in the shown dialog can take
        // them.
        handler.postDelayed(object : Runnable {
            override fun run() {
                val alertTextBox = ad.findViewById<EditText>(R.id.new_name)
                alertTextBox!!.requestFocus()
                val imm = this@MainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(alertTextBox, InputMethodManager.SHOW_IMPLICIT)
            }
        }, 500)
    }

    /**
     * Moves the file into the record folder under item.name and saves the new path. If a file
     * already has that name, only a toast is shown, and the file and its row are left as they
     * were.
     */
    fun rename(item: RecordingItem)
    {
        GlobalScope.launch(Dispatchers.Main) {
            // The record folder, as initRecordManager formats it with the storage root.
            val newFile = File(String.format(Locale.getDefault(), RecordUtils.SOUND_STORE_DIR, Environment.getExternalStorageDirectory().absolutePath) + item.name);

            if (newFile.exists() && !newFile.isDirectory)
            {
                Toast.makeText(this@MainActivity, String.format(getString(R.string.toast_file_exists), item.name), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Exceptions are printed, and the list is not reloaded.
                try {
                    File(item.filePath).renameTo(newFile)
                    item.filePath = newFile.absolutePath
                    RecordingItemService(this@MainActivity).update(item)
                    loadData()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
