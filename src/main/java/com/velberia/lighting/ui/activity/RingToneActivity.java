/*
 * Lets the user pick a notification sound from two groups, asset sounds and local sounds, shown in
 * one list and switched by two segment tabs. The incoming sound id marks the checked row. When
 * that id is missing, the default sound from preferences is looked up in the sound map instead.
 * Tapping a row previews it through a shared MediaPlayer and selects it, while a sound whose file
 * no longer exists is removed from both the data and the list. On back, the player is released,
 * and the chosen id is returned only if the user tapped a playable sound.
 */
package com.velberia.lighting.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Sound;
import com.velberia.lighting.model.SoundProvider;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;

import java.util.ArrayList;

public class RingToneActivity extends BaseActivity {
    public static final String EXTRA_SOUND_ID = "sound_id";
    
    /**
     * Ids at or below this value mean no sound was passed in.
     */
    public static final long DEFAULT_SOUND_ID = -1;
	
	private TextView[] mSegmentTvs;
	
	/**
	 * -1 means no segment chosen yet, so the first setSelectSegment call always fills the list.
	 */
	private int mPreSegmentIndex = -1;
	
	private ListView mListView;
	
	private RingtoneAdapter mAdapter;
	
	private SoundProvider.SoundInfoListHolder mData;
	
	private long mSelectId = 0;
	
	/**
	 * Set only by tapping a playable sound, and it decides whether back returns a result.
	 */
	private boolean mChanged = false;
	
    MediaPlayer mMediaPlayer = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound);
		
		mSelectId = getIntent().getLongExtra(EXTRA_SOUND_ID, DEFAULT_SOUND_ID);
		
		findViewById(R.id.navigation_back_image).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mSegmentTvs = new TextView[2];
		mSegmentTvs[0] = (TextView) findViewById(R.id.sound_exclusive_segment);
		mSegmentTvs[1] = (TextView) findViewById(R.id.sound_local_segment);
		mSegmentTvs[0].setOnClickListener(onSegmentClickListener);
		mSegmentTvs[1].setOnClickListener(onSegmentClickListener);
		
		mListView = (ListView) findViewById(R.id.list_view);
		mAdapter = new RingtoneAdapter(this, R.layout.sound_list_item, new ArrayList<Sound>());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onItemClickListener);
		
        // initialize raw data. 
        mData = SoundProvider.getLocalDBSounds(mContext);
		
		// For a missing id, the default sound's URL is looked up in the info map. If it is not
		// there, the id stays as passed and no row is checked.
		if (mSelectId <= DEFAULT_SOUND_ID) {
		    Sound defaultSound = ToDoSharedPreference.getInstance(this).getDefaultSound(this);
		    if (mData.mInfoMap.containsKey(defaultSound.mUrl)) {
		        mSelectId = mData.mInfoMap.get(defaultSound.mUrl).mId;
		    }
		} 
		setSelectSegment(0);
		
		KSOStat.onEventHappened("LIGHTING_BASIC_OPEN_CHOOSE_RING", MailPrefs.get(this).getLatestUserServerID());
	}

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Sound soundinfo = mAdapter.getItem(position);
            // playSound runs before mSelectId is updated, so it compares against the previous
            // selection.
            if (SoundProvider.checkSoundExistance(mContext, soundinfo)) {
                playSound(soundinfo);
                mSelectId = soundinfo.mId;
                mChanged = true;
            } else {
                CommonUtil.showToast(mContext, String.format(getString(R.string.sound_not_exist), soundinfo.mTitle));
                mData.removeSound(soundinfo);
                mAdapter.remove(soundinfo);
            }
            // The refresh moves the check mark to the new selection, or drops the removed row.
            mAdapter.notifyDataSetChanged();
            KSOStat.onEventHappened("LIGHTING_BASIC_CLICK_RING", MailPrefs.get(mContext).getLatestUserServerID());
        }
    };
	
	private View.OnClickListener onSegmentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sound_exclusive_segment:
				setSelectSegment(0);
				break;
			case R.id.sound_local_segment:
				setSelectSegment(1);
				break;
			}
		}
	};

	private class RingtoneAdapter extends ArrayAdapter<Sound> {
		public RingtoneAdapter(Context context, int resource, ArrayList<Sound> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				LayoutInflater inflater = LayoutInflater.from(RingToneActivity.this);
				convertView = inflater.inflate(R.layout.sound_list_item, null);
			}
			TextView nameTv = (TextView) convertView
					.findViewById(R.id.sound_item_name);
			ImageView checkTv = (ImageView) convertView
					.findViewById(R.id.sound_item_check);
			Sound model = getItem(position);
			nameTv.setText(model.mTitle);
			// INVISIBLE keeps the check icon's space, so titles line up whether or not a row is
			// checked.
			checkTv.setVisibility(model.mId == mSelectId ? View.VISIBLE : View.INVISIBLE);

			return convertView;
		}
	}

    private void playSound(Sound soundinfo) {

        if (null == mMediaPlayer) {
            mMediaPlayer = new MediaPlayer();
        }
        boolean isplaying = false;
        try {
            // isPlaying throws IllegalStateException when the player is in an error state, so the
            // player is released and replaced with a new one.
            isplaying = mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
        }
        if (isplaying) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            // Tapping the sound that is already selected while it plays only stops it, like a
            // toggle. Tapping a different sound stops the current one and plays the new one.
            if (mSelectId == soundinfo.mId) {
                return;
            }
        }
        CommonUtil.playSound(mMediaPlayer, soundinfo, this);
    }
	
	private void setSelectSegment(int index) {
		if (index >= 0) {
			if (mPreSegmentIndex >= 0) {
				mSegmentTvs[mPreSegmentIndex].setSelected(false);
			}
			mSegmentTvs[index].setSelected(true);
			
			// The list is rebuilt only when the tab actually changes, so tapping the active tab
			// keeps the list and any removals.
			if (index != mPreSegmentIndex) {
			    mPreSegmentIndex = index;
			    mAdapter.clear();
			    if (0 == index) {
			        mAdapter.addAll(new ArrayList<Sound>(mData.mAssetSounds));
			    } else {
			        mAdapter.addAll(new ArrayList<Sound>(mData.mLocalSounds));
			    }
			}
		}
	}

	
	@Override
	protected void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (mMediaPlayer != null) {
	        mMediaPlayer.stop();
	        mMediaPlayer.reset();
	        mMediaPlayer.release();
	    }
		// The result is set only after a change, so the caller keeps its sound when the user
		// leaves without tapping a playable sound.
		if (mChanged) {
	    	Intent intent = new Intent();
	    	intent.putExtra(EXTRA_SOUND_ID, mSelectId);
	    	setResult(RESULT_OK, intent);
		}
		
		finish();
	}
}
