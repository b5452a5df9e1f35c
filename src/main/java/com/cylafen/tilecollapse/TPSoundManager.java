/*
 * Loads the game's short effects into one shared SoundPool and plays them by id, and runs looping
 * background music through a separate MediaPlayer. initSounds must run first. It stores the
 * context that playMusic and playIntroMusic use to create players, and it fills the static Snd ids
 * that callers pass to playSound. mMusicPlaying is set by both music methods and cleared only by
 * stopMusic, so a new track can start only after stopMusic. Every method swallows its exceptions,
 * so a failure silences sound and never reaches the caller.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Random;

public class TPSoundManager {

	public void initSounds(Context context) {
		mContext = context;

		// Any failure here is swallowed. The pool may stay null and ids not yet assigned keep
		// their old values, so later playSound calls do nothing.
		try {
			// At most two pooled sounds can play at the same time.
			mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
			SndBling1 = mSoundPool.load(context, R.raw.bling1, 1);
			SndBlip1 = mSoundPool.load(context, R.raw.blip1, 1);
			SndClick1 = mSoundPool.load(context, R.raw.click1, 1);
			SndWhoosh1 = mSoundPool.load(context, R.raw.whoosh1, 1);
			SndTick1 = mSoundPool.load(context, R.raw.tick1, 1);
			SndTick2 = mSoundPool.load(context, R.raw.tick2, 1);
			SndTick3 = mSoundPool.load(context, R.raw.tick3, 1);
			SndIntro1 = mSoundPool.load(context, R.raw.intro1, 1);
			SndBooster1 = mSoundPool.load(context, R.raw.booster1, 1);
			SndBoom1 = mSoundPool.load(context, R.raw.boom1, 1);
			SndTing1 = mSoundPool.load(context, R.raw.ting1, 1);
			SndHint1 = mSoundPool.load(context, R.raw.hint1, 1);
			SndBad1 = mSoundPool.load(context, R.raw.bad1, 1);
			SndGlitter1 = mSoundPool.load(context, R.raw.glitter1, 1);
			SndKick1 = mSoundPool.load(context, R.raw.kick1, 1);
			SndStab1 = mSoundPool.load(context, R.raw.stab1, 1);
			SndStab2 = mSoundPool.load(context, R.raw.stab2, 1);
			SndStab3 = mSoundPool.load(context, R.raw.stab3, 1);
			SndPickup = mSoundPool.load(context, R.raw.pickup, 1);
			SndStabShort = mSoundPool.load(context, R.raw.stabshort, 1);
			SndBlast = mSoundPool.load(context, R.raw.blast, 1);
			SndLaser = mSoundPool.load(context, R.raw.laser1, 1);
			SndRestart = mSoundPool.load(context, R.raw.restart, 1);
			SndBonus = mSoundPool.load(context, R.raw.bonus, 1);
			SndSparkle = mSoundPool.load(context, R.raw.sparkle, 1);
			SndDop = mSoundPool.load(context, R.raw.dop, 1);

			// SndMusic1 is a pooled copy of the first music track, while playMusic plays its
			// tracks through MediaPlayer instead.
			SndMusic1 = mSoundPool.load(context, R.raw.music1, 100);

			// The listener sets mLoaded as soon as any one sample finishes loading, so the flag
			// does not mean that every sample is ready.
			mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId,
						int status) {
					mLoaded = true;
				}
			});
		} catch (Exception ex) {
		}

	}

	public void playSound(int id) {

		try {
			// Effects play at 0.8, louder than the game music at 0.6 and the intro music at 0.7.
			float volume = 0.8f;

			float rate = 1.0f;

			// id must be a value returned by load, i.e. one of the Snd fields. Each call plays
			// once, without looping, at a fixed volume and normal rate.
			if (mSoundPool != null && mSoundEnabled)
				mSoundPool.play(id, // soundID
						volume, // left volume
						volume, // right volume
						1, // priority
						0, // loop mode
						rate);
		} catch (Exception e) {

		}

	}

	// Picks one of three tracks at random and loops it.
	public void playMusic(int ID) {

		try {
			// The guard keeps a second player from overlapping the current track. The ID argument
			// is not used.
			if (mMusicPlaying == false) {

				Random rand = new Random();
				// nextInt(3) yields 0, 1 or 2, so exactly one branch assigns the player.
				int i = rand.nextInt(3);

				if (i == 0)
					mMusicPlayer = MediaPlayer
							.create(mContext, R.raw.music1);
				else if (i == 1)
					mMusicPlayer = MediaPlayer
							.create(mContext, R.raw.music2);
				else if (i == 2)
					mMusicPlayer = MediaPlayer
							.create(mContext, R.raw.music3);

				float volume = 0.6f;
				mMusicPlayer.setVolume(volume, volume);

				mMusicPlayer.start();
				// Looping is switched on after start, so the running track repeats until stopMusic
				// stops it.
				mMusicPlayer.setLooping(true);
				mMusicPlaying = true;

			}

		} catch (Exception e) {
		}

	}

	public void playIntroMusic() {

		try {
			// This shares the playing flag with playMusic, so the intro never starts over running
			// game music.
			if (mMusicPlaying == false) {
				mMusicPlayer = MediaPlayer
						.create(mContext, R.raw.musicintro);

				float volume = 0.7f;

				mMusicPlayer.setVolume(volume, volume);

				mMusicPlayer.start();
				mMusicPlayer.setLooping(true);
				mMusicPlaying = true;

			}

		} catch (Exception e) {
		}

	}

	/**
	 * Stops whichever track is current, whether it was started by playMusic or playIntroMusic. The
	 * ID argument is not used.
	 */
	public void stopMusic(int ID) {
		try {
			// Clearing the flag lets the next playMusic or playIntroMusic create a fresh player.
			// If no player exists, or it was already released, this throws and the flag is left
			// unchanged.
			mMusicPlayer.stop();
			// A released player cannot be started again, so both play methods always create a new
			// one.
			mMusicPlayer.release();
			mMusicPlaying = false;
		} catch (Exception ex) {
		}

	}

	// ************ Variables


	public static int SndBoom1;
	/**
	 * Each Snd field holds the id that SoundPool.load returned in initSounds, and stays 0 until
	 * then.
	 */
	public static int SndClick1;
	public static int SndBad1;
	public static int SndGlitter1;
	public static int SndBlip1;
	public static int SndBling1;
	public static int SndStab1;
	public static int SndStab2;
	public static int SndStab3;
	public static int SndPickup;
	public static int SndBlast;
	public static int SndWhoosh1;
	public static int SndTick1;
	public static int SndTick2;
	public static int SndTick3;
	public static int SndIntro1;
	public static int SndStabShort;
	public static int SndBooster1;
	public static int SndTing1;
	public static int SndHint1;
	public static int SndKick1;
	public static int SndLaser;
	public static int SndRestart;
	public static int SndBonus;
	public static int SndSparkle;
	public static int SndDop;
	/**
	 * The pool and the Snd ids are static, so every instance shares them. Another initSounds call
	 * replaces them.
	 */
	private static SoundPool mSoundPool;

	public static int SndMusic1;

	/**
	 * Unlike the pool, the player and its flag belong to each instance. They are created by the
	 * play methods and released by stopMusic.
	 */
	MediaPlayer mMusicPlayer;
	int mIdMusic = 0;
	boolean mMusicPlaying = false;
	boolean musicRequested = false;

	/**
	 * Null until initSounds runs, and needed by both music methods to create their players.
	 */
	private Context mContext;

	private boolean mLoaded = false;

	/**
	 * Within this class only playSound reads this switch, so it does not mute the music.
	 */
	public boolean mSoundEnabled = true;


}
