/*
 * Shows one call record received as a Serializable "record" extra and plays its recording. The
 * audio address is built from a string resource followed by the record's audio path. audioPlay,
 * audioPause and audioStop share mediaPlayer and each sets which of the three buttons are enabled.
 * The audioStop at the end of bindData sets the starting button state, and onDestroy releases any
 * player still held.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.Record;
import com.quavitor.findtranslator.utils.ImageLoaderUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.view.HeaderView;

import java.io.IOException;

public class RecordDetailActivity extends Activity {
	
	private final String TAG = "RecordDetailActivity";

	private Record record;
	
	private RelativeLayout rlAvatar;
	
	private ImageButton ibAvatar;
	private ImageButton ibPlay;
	private ImageButton ibPause;
	private ImageButton ibStop;
	
	private TextView tvNickname;
	private TextView tvID;
	private TextView tvCall;
	private TextView tvTime;
	private TextView tvDuration;
	private TextView tvOrder;
	
	private MediaPlayer mediaPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_record_detail);
		
		initVariable();
		// finish() does not end onCreate, so this return keeps the view setup from binding a null
		// record.
		if (record == null) {
			return;
		}
		initView();
		setListeners();
		bindData();
	}

	private void initVariable() {
		record = (Record) getIntent().getSerializableExtra("record");
		if (record == null) {
			finish();
		}
	}

	private void initView() {
		new HeaderView(this, findViewById(R.id.id_header_title), R.string.call_record_detail);
		
		rlAvatar = (RelativeLayout) findViewById(R.id.id_header_avatar);
		ibAvatar = (ImageButton) rlAvatar.findViewById(R.id.ib_layout_avatar);
		
		tvNickname = (TextView) findViewById(R.id.tv_record_detail_nickname);
		tvID = (TextView) findViewById(R.id.tv_record_detail_id);
		tvCall = (TextView) findViewById(R.id.tv_record_detail_call);
		tvTime = (TextView) findViewById(R.id.tv_record_detail_time);
		tvDuration = (TextView) findViewById(R.id.tv_record_detail_duration);
		tvOrder = (TextView) findViewById(R.id.tv_record_detail_order);
		
		ibPlay = (ImageButton) findViewById(R.id.ib_record_play);
		ibPause = (ImageButton) findViewById(R.id.ib_record_pause);
		ibStop = (ImageButton) findViewById(R.id.ib_record_stop);
	}

	private void setListeners() {
		ibPlay.setOnClickListener(onClickListener);
		ibPause.setOnClickListener(onClickListener);
		ibStop.setOnClickListener(onClickListener);
	}

	private void bindData() {
		tvNickname.setText(record.getNickname());
		tvID.setText(record.getCustomerid());
		tvCall.setText(getStatus(record.getStatus()));
		tvTime.setText(record.getStartTime());
		tvDuration.setText(getDuration(record.getDuration()));
		// A null order id shows the no-order hint instead.
		tvOrder.setText(record.getOrderid() == null ? getString(R.string.hint_no_order) : record.getOrderid());
		if (!TextUtils.isEmpty(record.getAvatar())) {
			ImageLoaderUtils.getInstance().displayImage(record.getAvatar(), ibAvatar);
		}
		audioStop();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_record_play:
				if (TextUtils.isEmpty(record.getAudiopath())) {
					T.showShort(RecordDetailActivity.this, R.string.no_record_file);
				} else {
					T.showShort(RecordDetailActivity.this, R.string.start_play_audio);
					audioPlay(getString(R.string.call_record_server) + record.getAudiopath());
				}
				break;
			case R.id.ib_record_pause:
				audioPause();
				break;
			case R.id.ib_record_stop:
				audioStop();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 0 maps to caller, 1 to called, and any other value to an empty string.
	 */
	private String getStatus(int status) {
		String statusText = "";
		switch (status) {
		case 0:
			statusText = getString(R.string.common_caller);
			break;
		case 1:
			statusText = getString(R.string.common_called);
			break;
		default:
			break;
		}
		return statusText;
	}
	
	/**
	 * Seconds are always shown, while minutes appear once the total reaches 60 and hours once it
	 * reaches 3600. For 3725, this gives 5 seconds, then 62 minutes, shown as 2 minutes, then 1
	 * hour, joined with the unit strings as hour, minute, second.
	 */
	private String getDuration(int length) {
		String duration = "";
		duration += String.valueOf((length % 60)) + getString(R.string.common_sec);
		length = length / 60;
		if (length > 0) {
			duration = String.valueOf(length % 60) + getString(R.string.common_min) + duration;
			length = length / 60;
			if (length > 0) {
				duration = String.valueOf(length % 60) + getString(R.string.common_hour) + duration;
			}
		}
		return duration;
	}

	/**
	 * The player is built only when none exists, so play after pause resumes from where it
	 * stopped. A new player loads the source in the background and starts once it is ready.
	 */
	private void audioPlay(String path) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(path);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// A source that fails to load reports here; false passes on to the
						// completion listener, which resets the player and the buttons.
						T.showShort(RecordDetailActivity.this, R.string.play_audio_failed);
						return false;
					}
				});
	            // The player starts only from the prepared listener above; prepareAsync returns at
	            // once.
	            mediaPlayer.prepareAsync();
	            // A finished recording runs audioStop, which releases the player so the next play
	            // builds a new one.
	            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						audioStop();
					}
				});
			} else {
				mediaPlayer.start();
			}
        } catch (IOException e) {
        	e.printStackTrace();
        	L.e(TAG, getString(R.string.play_audio_failed));
        	T.showShort(RecordDetailActivity.this, R.string.play_audio_failed);
        	audioStop();
        	return;
        }
		
		// While playing, play is disabled and pause and stop are enabled.
		ibPlay.setEnabled(false);
		ibPlay.setImageResource(R.drawable.btn_play_pressed);
		ibPause.setEnabled(true);
		ibPause.setImageResource(R.drawable.btn_pause_normal);
		ibStop.setEnabled(true);
		ibStop.setImageResource(R.drawable.btn_stop_normal);
	}
	
	/**
	 * The player is kept rather than released, so the next play resumes it.
	 */
	private void audioPause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
		ibPlay.setEnabled(true);
		ibPlay.setImageResource(R.drawable.btn_play_normal);
		ibPause.setEnabled(false);
		ibPause.setImageResource(R.drawable.btn_pause_pressed);
		ibStop.setEnabled(true);
		ibStop.setImageResource(R.drawable.btn_stop_normal);
	}
	
	/**
	 * Stopping releases the player and nulls the field, so a later play rebuilds it from the path.
	 * With no player, only the buttons change, which is how bindData sets the initial state.
	 */
	private void audioStop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		ibPlay.setEnabled(true);
		ibPlay.setImageResource(R.drawable.btn_play_normal);
		ibPause.setEnabled(false);
		ibPause.setImageResource(R.drawable.btn_pause_pressed);
		ibStop.setEnabled(false);
		ibStop.setImageResource(R.drawable.btn_stop_pressed);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the screen frees the player, so its audio does not play on.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
}
