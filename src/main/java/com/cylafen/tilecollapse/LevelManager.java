/*
 * Keeps the pack and level lists as JSON strings in the shared preferences and rebuilds Pack and
 * ObjectItem arrays from them on every call. Stars and unlocks, stored under per-id keys, are
 * joined in as the arrays are built. A single level is fetched on a worker thread the caller waits
 * for; initBoardFromArray then turns it into a Board, and updateStatsToServer records the result
 * and posts it. loadPacksAndLevelsFromServer must succeed before the lists hold anything, and
 * loadLevelFromServer must succeed before initBoardFromArray builds a board.
 */
package com.cylafen.tilecollapse;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Packs, levels and progress. The pack and level lists fetched at start are kept in the
 * settings ("FromSettings"); the level being played is fetched on its own.
 */
public class LevelManager {

    /**
     * Holds the two lists under "packs" and "levels", best stars under "stars" plus the level id,
     * pack unlocks, running totals and diamonds.
     */
    private final SharedPreferences mSettings;
    /**
     * Set only by a successful list fetch and never cleared.
     */
    private boolean mInitialised;
    /**
     * Cleared at the start of each level fetch and set only after the level parsed fully.
     */
    private boolean mLoaded;
    private boolean mSolved;
    private JSONObject mLevel;
    private ObjectItem mObjectItem;
    /**
     * Starts as an empty board so getLevelBoard has a value before any level is built.
     */
    private Board mLevelBoard = new Board(0, 0);
    /**
     * Tiles other than bricks on the built level, added to totalBlocks when a result is recorded;
     * 0 for the fast round.
     */
    private int mLevelBlocks;
    private int mLastCompletedLevelScore;
    private int mLastCompletedLevelNrTaps;
    private int mLastCompletedLevelPar;
    private int mLastCompletedLevelAddedXp;

    /** The loaded level is followed by a fast round. */
    public boolean mFastround;
    public int mNewLevelNr = -1;

    LevelManager(SharedPreferences settings) {
        mSettings = settings;
    }

    /**
     * Fetches the pack and level lists into the settings. Returns false when the server can't
     * be reached.
     */
    boolean loadPacksAndLevelsFromServer() {
        try {
            Singleton singleton = Singleton.getInstance();
            // Round-tripping through JSONArray rejects a reply that is not an array, so both lists
            // are parsed before either is stored and one commit writes both.
            String packs = new JSONArray(singleton.getFromServer("packs")).toString();
            String levels = new JSONArray(singleton.getFromServer("levels")).toString();
            mSettings.edit().putString("packs", packs).putString("levels", levels).commit();
            mInitialised = true;
        } catch (Exception e) {
        }
        // Returns true if an earlier call succeeded, even when this one failed.
        return mInitialised;
    }

    public boolean isInitialised() {
        return mInitialised;
    }

    /**
     * A missing key or unreadable JSON both give an empty array, so callers get an empty list
     * instead of a JSONException.
     */
    private JSONArray read(String key) {
        try {
            return new JSONArray(mSettings.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Returns an empty object when no pack matches, so the opt getters fall back: no name,
     * unlocked, 4 grid columns.
     */
    private JSONObject findPack(int packId) {
        JSONArray packs = read("packs");
        for (int i = 0; i < packs.length(); i++) {
            if (packs.optJSONObject(i).optInt("id") == packId) {
                return packs.optJSONObject(i);
            }
        }
        return new JSONObject();
    }

    public Pack[] getPacksArrayFromSettings() {
        JSONArray packs = read("packs");
        // Null rather than an empty array when no packs are stored; updatePackProgression accepts
        // null.
        if (packs.length() == 0) {
            return null;
        }
        Pack[] result = new Pack[packs.length()];
        for (int i = 0; i < packs.length(); i++) {
            JSONObject json = packs.optJSONObject(i);
            Pack pack = new Pack();
            pack.id = json.optInt("id");
            pack.name = json.optString("name");
            pack.description = json.optString("description");
            pack.picture = json.optString("picture");
            pack.locked = getPackLocked(pack.id);
            result[i] = pack;
        }
        return result;
    }

    /**
     * Sets each pack's completion from the share of its levels solved.
     */
    public void updatePackProgression(Pack[] packs) {
        if (packs == null) {
            return;
        }
        for (Pack pack : packs) {
            if (pack != null) {
                ObjectItem[] levels = getLevelsArrayInPackFromSettings(pack.id);
                int solved = 0;
                for (ObjectItem level : levels) {
                    if (level.status > 0) {
                        solved++;
                    }
                }
                // Integer division rounds down: 2 of 3 solved gives 200 / 3 = 66, and an empty
                // pack gives 0.
                pack.completion = levels.length == 0 ? 0 : solved * 100 / levels.length;
            }
        }
    }

    public void unlockPack(int packId) {
        mSettings.edit().putBoolean("packunlocked" + packId, true).commit();
    }

    /**
     * Locked when the server says so and the pack has not been unlocked here.
     */
    public boolean getPackLocked(int packId) {
        // A pack the server marks locked stays locked until unlockPack stores its flag; one not
        // marked locked is never locked.
        return findPack(packId).optBoolean("locked") && !mSettings.getBoolean("packunlocked" + packId, false);
    }

    public String getPackNameFromId(int packId) {
        return findPack(packId).optString("name");
    }

    public String getPackMessageFromId(int packId) {
        return findPack(packId).optString("message");
    }

    public int getGridcolumnsFromId(int packId) {
        return findPack(packId).optInt("gridcolumns", 4);
    }

    public int getPreviousPackId(int packId) {
        return neighbourPackId(packId, -1);
    }

    public int getNextPackId(int packId) {
        return neighbourPackId(packId, 1);
    }

    private int neighbourPackId(int packId, int step) {
        JSONArray packs = read("packs");
        for (int i = 0; i < packs.length(); i++) {
            if (packs.optJSONObject(i).optInt("id") == packId) {
                // optJSONObject gives null past either end, so the first pack has no previous and
                // the last no next; both cases, and an unknown id, return 0.
                JSONObject neighbour = packs.optJSONObject(i + step);
                return neighbour == null ? 0 : neighbour.optInt("id");
            }
        }
        return 0;
    }

    /**
     * All levels by level number, with their best stars; a level is locked while the previous
     * level of its pack is not solved.
     */
    private ObjectItem[] levels() {
        JSONArray json = read("levels");
        ObjectItem[] items = new ObjectItem[json.length()];
        for (int i = 0; i < items.length; i++) {
            JSONObject level = json.optJSONObject(i);
            items[i] = new ObjectItem();
            items[i].id = level.optInt("id");
            items[i].levelnr = level.optInt("levelnr");
            items[i].packid = level.optInt("packid");
            // Stars are keyed by level id, not by level number.
            items[i].status = mSettings.getInt("stars" + items[i].id, 0);
        }
        // Sorting by level number lets the lock pass and getNextLevelNumberInPack look backwards
        // and forwards in play order.
        Arrays.sort(items, Comparator.comparingInt(item -> item.levelnr));
        for (int i = 0; i < items.length; i++) {
            // Looks back for the nearest earlier level of the same pack. Example: pack levels 1,
            // 2, 3 with 2, 0, 0 stars leave 2 open and lock 3; a pack's first level finds none and
            // stays unlocked.
            for (int j = i - 1; j >= 0; j--) {
                if (items[j].packid == items[i].packid) {
                    items[i].locked = items[j].status == 0;
                    break;
                }
            }
        }
        return items;
    }

    public ObjectItem[] getLevelsArrayInPackFromSettings(int packId) {
        List<ObjectItem> result = new ArrayList<ObjectItem>();
        for (ObjectItem item : levels()) {
            if (item.packid == packId) {
                result.add(item);
            }
        }
        return result.toArray(new ObjectItem[0]);
    }

    public ObjectItem[] getLevelsArrayFromSettings(int max) {
        ObjectItem[] items = levels();
        // Keeps the first max levels in number order, or all of them when fewer exist.
        return Arrays.copyOf(items, Math.min(max, items.length));
    }

    /**
     * Null when no level has that number; the first match wins on duplicates.
     */
    private ObjectItem findLevel(int levelNr) {
        for (ObjectItem item : levels()) {
            if (item.levelnr == levelNr) {
                return item;
            }
        }
        return null;
    }

    /**
     * The next level number in the pack, or -1 after its last level.
     */
    public int getNextLevelNumberInPack(int levelNr, int packId) {
        for (ObjectItem item : levels()) {
            // Relies on the sort: the first later number in the pack is the next one.
            if (item.packid == packId && item.levelnr > levelNr) {
                return item.levelnr;
            }
        }
        return -1;
    }

    public int getIdFromLevelNr(int levelNr) {
        ObjectItem item = findLevel(levelNr);
        return item == null ? -1 : item.id;
    }

    /**
     * A level number that does not exist counts as locked.
     */
    public boolean isLockedFromLevelNr(int levelNr) {
        ObjectItem item = findLevel(levelNr);
        return item == null || item.locked;
    }

    /**
     * True also when no levels are stored; packCompleted likewise returns true for an empty pack.
     */
    public boolean gameCompleted() {
        for (ObjectItem item : levels()) {
            if (item.status == 0) {
                return false;
            }
        }
        return true;
    }

    public boolean packCompleted(int packId) {
        for (ObjectItem item : getLevelsArrayInPackFromSettings(packId)) {
            if (item.status == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches one level and returns when done; isLoaded() stays false on any failure.
     */
    public void loadLevelFromServer(final int id) {
        // Cleared before the thread starts so a failed fetch leaves it false; the previous level's
        // data stays in place.
        mLoaded = false;
        // The fetch runs on its own thread and join makes the caller wait, so the call blocks but
        // no network access happens on the calling thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject level = new JSONObject(Singleton.getInstance().getFromServer("level/" + id));
                    ObjectItem item = new ObjectItem();
                    // getInt throws when id, levelnr or packid is missing, which fails the whole
                    // load; the other fields fall back to defaults.
                    item.id = level.getInt("id");
                    item.levelnr = level.getInt("levelnr");
                    item.packid = level.getInt("packid");
                    item.status = mSettings.getInt("stars" + item.id, 0);
                    item.ad = level.optBoolean("ad", true);
                    item.theme = level.optString("theme");
                    item.hint = level.optString("hint");
                    item.hintnrplays = level.optInt("hintnrplays");
                    item.loadmessage = level.optString("loadmessage");
                    item.threestarscore = level.optInt("threestarscore");
                    // The fields are written only after every parse succeeded, so a failure never
                    // leaves a half-loaded level.
                    mLevel = level;
                    mObjectItem = item;
                    mFastround = level.optBoolean("fastround");
                    mLoaded = true;
                } catch (Exception e) {
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public ObjectItem getObjectItem() {
        return mObjectItem;
    }

    /**
     * Makes the level board from the loaded level's rows of tile types.
     */
    public void initBoardFromArray() {
        if (mLevel == null) {
            return;
        }
        // A missing board gives a 0 by 0 board.
        JSONArray rows = mLevel.optJSONArray("board");
        int height = rows == null ? 0 : rows.length();
        // Width comes from the first row; a shorter later row reads 0 past its end, leaving those
        // cells empty. Example: [[1,0],[2,3]] gives a 2 by 2 board with three tiles.
        int width = height == 0 ? 0 : rows.optJSONArray(0).length();
        Board board = new Board(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int type = rows.optJSONArray(y).optInt(x);
                // A 0 or a missing value leaves the cell empty.
                if (type > 0) {
                    board.setTileAt(x, y, new Tile(type));
                }
            }
        }
        board.mLevelName = mLevel.optString("name");
        // mObjectItem is set together with mLevel, so it is non-null here.
        board.mLevelNr = mObjectItem.levelnr;
        board.mLevelId = mObjectItem.id;
        board.mPackId = mObjectItem.packid;
        board.mPar = mLevel.optInt("par");
        board.mBestSolution = mLevel.optInt("bestsolution");
        board.mThreeStarScore = mObjectItem.threestarscore;
        board.mTheme = mObjectItem.theme;
        board.mType = mLevel.optString("type", "level");
        // Any type other than customlevel, including the default "level", leaves this false.
        board.mCustomLevel = board.mType.equals("customlevel");
        mLevelBlocks = board.countTilesNoBricks();
        mLevelBoard = board;
    }

    /**
     * An empty 12 x 12 board for the fast round, level number 9999.
     */
    public void initArcadeLevel() {
        Board board = new Board(12, 12);
        board.mLevelNr = 9999;
        board.mLevelName = Singleton.getInstance().getLocalManager().mStrFastRound;
        // Reuses the theme of the last loaded level, if there is one.
        if (mObjectItem != null) {
            board.mTheme = mObjectItem.theme;
        }
        board.mType = "arcade";
        mLevelBlocks = 0;
        mLevelBoard = board;
    }

    public Board getLevelBoard() {
        return mLevelBoard;
    }

    public boolean isSolved() {
        return mSolved;
    }

    public void setSolved(boolean solved) {
        mSolved = solved;
    }

    public void setLastCompletedLevelScore(int score) {
        mLastCompletedLevelScore = score;
    }

    public void setLastCompletedLevelNrTaps(int taps) {
        mLastCompletedLevelNrTaps = taps;
    }

    public void setLastCompletedLevelPar(int par) {
        mLastCompletedLevelPar = par;
    }

    public void setLastCompletedLevelAddedXp(int xp) {
        mLastCompletedLevelAddedXp = xp;
    }

    /**
     * Keeps the level's best stars (GameView's rule), adds to the totals the grid shows, saves
     * the diamonds and posts the result. The fast round (9999) stores no stars.
     */
    public void updateStatsToServer(int levelnr, int score, int taps, int par, int packid, int threestarscore, int diamonds) {
        SharedPreferences.Editor editor = mSettings.edit();
        if (levelnr != 9999) {
            // Example: 12 taps at par 12 with 900 points against a three-star score of 1000 gives
            // 2 stars; 13 taps gives 1 regardless of score.
            int stars = taps <= par ? (score >= threestarscore ? 3 : 2) : 1;
            String key = "stars" + getIdFromLevelNr(levelnr);
            // Stored stars only ever rise; a worse replay keeps the best.
            if (stars > mSettings.getInt(key, 0)) {
                editor.putInt(key, stars);
            }
        }
        // Totals grow on every call, the fast round included.
        editor.putInt("totalTaps", mSettings.getInt("totalTaps", 0) + taps);
        editor.putInt("totalScore", mSettings.getInt("totalScore", 0) + score);
        editor.putInt("totalBlocks", mSettings.getInt("totalBlocks", 0) + mLevelBlocks);
        // diamonds is the full balance, written over the stored one, not added to it.
        editor.putInt("diamonds", diamonds);
        editor.commit();
        // The post runs on a background thread, after the local commit.
        Singleton.getInstance().postToServer("result", "levelnr", "" + levelnr, "score", "" + score, "taps", "" + taps,
                "par", "" + par, "packid", "" + packid, "diamonds", "" + diamonds);
    }

    /**
     * The loaded level's Base64 background, "" when it has none.
     */
    public String getBackgroundString() {
        return mLevel == null ? "" : mLevel.optString("background");
    }
}
