/*
 * Lazily creates one shared instance that holds the preferences, the user's diamonds, the
 * managers, the ads and the values the server sets. init must run before the managers, settings or
 * server calls are used, and IntroActivity does this first. Reads from the server block the caller
 * and throw on failure, while posts run on their own thread and drop any errors. Config values
 * start at defaults, and loadConfigFromServer replaces them when the server sends them.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Holds the state every screen shares: settings, user, managers, ads and the values the game
 * server decides. IntroActivity calls init once before any other screen runs.
 */
public class Singleton {

    private static Singleton sInstance;

    /**
     * Seven comma-separated fields that getThemeColor falls back to, field by field.
     */
    private static final String DEFAULT_THEME = "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444,#b7f2ff";
    /**
     * One unit id serves both the interstitial and the rewarded video.
     */
    private static final String AD_UNIT = "ca-app-pub-0000000000000000/0000000000";

    /**
     * These stay null until init runs.
     */
    private SharedPreferences mSettings;
    private String mServerUrl;
    private User mUser;
    private LevelManager mLevelManager;
    private LocalManager mLocalManager;
    private TPSoundManager mSoundManager;
    private BitmapManager mBitmapManager;
    private Typeface mTypefaceRegular;
    private Typeface mTypefaceBold;

    public InterstitialAd mInterstitial;
    public RewardedVideoAd mRewardedVideoAd;

    // values the server's config decides
    public boolean mShowBanner;
    public String strImgIntro = "";
    public int mDiamondsPerLevel = 5;
    public int mDiamondsPerLevelPackFinished = 50;
    public int mDiamondsPerBooster = 20;
    public int mDiamondsPerUndo = 10;
    public int mDiamondsPerRewardedVideo = 25;
    public String mStatusMessage = "";
    public boolean mAskRating;
    public boolean mAskActivity;
    public String mActivityMessage = "";
    public String mGameFinishedText = "";
    public int mWorldHighscore;
    public String mWorldHighscoreString = "0";

    /**
     * IntroActivity opens the pack list after loading only while this is true.
     */
    public boolean mForwardToLevelSelectActivity = true;
    public boolean mFirstStart = true;
    public boolean mAskDiamonds;
    public int mCurrentPackId;
    public int surfaceWidth;
    public int previousBoardWidth;

    /**
     * synchronized so that two threads calling at once share one instance.
     */
    public static synchronized Singleton getInstance() {
        if (sInstance == null) {
            sInstance = new Singleton();
        }
        return sInstance;
    }

    public void init(Context context) {
        // The managers get the application context rather than the launching activity.
        Context app = context.getApplicationContext();
        mSettings = app.getSharedPreferences("jewelcollapsefile", Context.MODE_PRIVATE);
        // A "server" entry in the settings overrides the URL built into the resources.
        mServerUrl = mSettings.getString("server", app.getString(R.string.server_url));
        // Each call builds fresh managers, so calling init again drops a loaded level and resets
        // the user to the stored diamonds.
        mUser = new User();
        mUser.setDiamonds(mSettings.getInt("diamonds", 0));
        mLevelManager = new LevelManager(mSettings);
        mLocalManager = new LocalManager();
        mSoundManager = new TPSoundManager();
        mSoundManager.initSounds(app);
        mBitmapManager = new BitmapManager(app);
    }

    /**
     * Reads the server's config. Returns false when the server can't be reached.
     */
    public boolean loadConfigFromServer() {
        try {
            // None of the opt calls below can throw, so either the fetch or parse fails and
            // nothing changes, or all fields are written.
            JSONObject config = new JSONObject(getFromServer("config"));
            // Most keys fall back to the current value, keeping the defaults when the server omits
            // them; the status and message fields instead reset to empty or false.
            mShowBanner = config.optBoolean("showbanner", mShowBanner);
            strImgIntro = config.optString("imgintro", strImgIntro);
            mDiamondsPerLevel = config.optInt("diamondsperlevel", mDiamondsPerLevel);
            mDiamondsPerLevelPackFinished = config.optInt("diamondsperlevelpackfinished", mDiamondsPerLevelPackFinished);
            mDiamondsPerBooster = config.optInt("diamondsperbooster", mDiamondsPerBooster);
            mDiamondsPerUndo = config.optInt("diamondsperundo", mDiamondsPerUndo);
            mDiamondsPerRewardedVideo = config.optInt("diamondsperrewardedvideo", mDiamondsPerRewardedVideo);
            mStatusMessage = config.optString("statusmessage", "");
            mAskRating = config.optBoolean("askrating", false);
            mAskActivity = config.optBoolean("askactivity", false);
            mActivityMessage = config.optString("activitymessage", "");
            mGameFinishedText = config.optString("gamefinishedtext", "");
            setWorldHighscore(config.optInt("worldhighscore", 0));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    String getFromServer(String path) throws Exception {
        // Timeouts of 5 seconds apply to connecting and to each read.
        HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl + "/" + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // HttpURLConnection throws here on an error status, so callers see any non-success reply
        // as an exception.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered and decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            // disconnect runs whether or not the read succeeded.
            connection.disconnect();
        }
    }

    /**
     * Posts name=value pairs to the server on a background thread; a failure is dropped.
     */
    void postToServer(final String path, final String... pairs) {
        // pairs alternate name and value; only values are URL-encoded, and a trailing name without
        // a value is dropped. Example: ("result", "levelnr", "5", "score", "120") sends
        // levelnr=5&score=120 to the result path.
        final String url = mServerUrl + "/" + path;
        new Thread(new Runnable() {
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    for (int i = 0; i + 1 < pairs.length; i += 2) {
                        body.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                                .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Asking for the response code makes the request complete; the code itself is
                    // ignored.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public void logToServer(String text) {
        postToServer("log", "text", text);
    }

    public void unlockPackToServer(int packId) {
        postToServer("unlock", "packid", "" + packId);
    }

    public void sendBoosterToServer(String booster) {
        postToServer("booster", "name", booster);
    }

    public LevelManager getLevelManager() {
        return mLevelManager;
    }

    public LocalManager getLocalManager() {
        return mLocalManager;
    }

    public TPSoundManager getSoundManager() {
        return mSoundManager;
    }

    public BitmapManager getBitmapManager() {
        return mBitmapManager;
    }

    public User getUser() {
        return mUser;
    }

    /**
     * 2 is the regular typeface, 4 the bold one.
     */
    public Typeface getTypeface(int i) {
        // Both typefaces are made once, on the first call.
        if (mTypefaceRegular == null) {
            mTypefaceRegular = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            mTypefaceBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        }
        // Any index other than 4, not just 2, gives the regular face.
        return i == 4 ? mTypefaceBold : mTypefaceRegular;
    }

    /**
     * Field i of the current level's comma-separated theme, or of the default theme when the
     * level has none or the field is missing.
     */
    public String getThemeColor(int i) {
        // Example with a level theme "a,,b": 0 gives "a", while 1 hits an empty field and 5 lies
        // past the end, so both take that default field. An index past the default's seven fields
        // takes default field 0. split drops trailing empty fields, so "a," has one field.
        String[] theme = DEFAULT_THEME.split(",");
        ObjectItem item = mLevelManager == null ? null : mLevelManager.getObjectItem();
        if (item != null && item.theme != null) {
            String[] levelTheme = item.theme.split(",");
            if (i < levelTheme.length && !levelTheme[i].equals("")) {
                return levelTheme[i];
            }
        }
        return i < theme.length ? theme[i] : theme[0];
    }

    public void loadAd(Activity activity) {
        // Each call replaces the previous interstitial with a new one and starts loading it.
        mInterstitial = new InterstitialAd(activity);
        mInterstitial.setAdUnitId(AD_UNIT);
        mInterstitial.loadAd(new AdRequest.Builder().build());
    }

    public void initRewardedAd(Activity activity) {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
    }

    public void loadRewardedAd() {
        // initRewardedAd must have run first, or mRewardedVideoAd is null.
        mRewardedVideoAd.loadAd(AD_UNIT, new AdRequest.Builder().build());
    }

    public void rewardUser() {
        rewardUserDiamonds(mDiamondsPerRewardedVideo);
    }

    public void rewardUserDiamonds(int diamonds) {
        // The balance changes in memory first and is then persisted, so the stored value matches
        // the user's.
        mUser.deltaDiamonds(diamonds);
        commitDiamonds();
    }

    public void commitDiamonds() {
        // Writes the user's current balance, not a change.
        mSettings.edit().putInt("diamonds", mUser.getDiamonds()).commit();
    }

    /**
     * The personal fast-round best.
     */
    public int getHighscore() {
        return mSettings.getInt("highscore", 0);
    }

    /**
     * Keeps score as the personal best when it beats the stored one.
     */
    public void updateScore(int score) {
        // Only a higher score is stored; an equal or lower one leaves the best as it is.
        if (score > getHighscore()) {
            mSettings.edit().putInt("highscore", score).commit();
        }
    }

    public void setWorldHighscore(int score) {
        mWorldHighscore = score;
        // %,d groups thousands by the default locale, e.g. 1234567 becomes 1,234,567 in English.
        mWorldHighscoreString = String.format("%,d", score);
    }
}
