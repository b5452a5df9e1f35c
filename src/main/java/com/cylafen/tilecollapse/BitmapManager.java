/*
 * Decodes every picture the game draws from the app's drawable resources, keeps each one in a
 * public field, and later replaces each field with a copy resized to the current screen and board.
 * The constructor loads the pictures at resource size; scaleBitmaps must then run once the level
 * board and the message dialog have their sizes, because tile sizes come from the loaded level's
 * width and the hint icon from the dialog's height. initBackground is separate: it picks and
 * scales a theme's background picture on demand, either from a Base64 string carried by the level
 * or from the BACKGROUNDS table. The drawing code reads the fields directly.
 */
package com.cylafen.tilecollapse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Loads the game's art from res/drawable and scales it to the sizes the drawing code expects.
 */
public class BitmapManager {

    /** Pattern pictures for background types 3 to 25. */
    private static final int[] BACKGROUNDS = {
            R.drawable.bg_starsdark,
            R.drawable.bg_starslight,
            R.drawable.bg_stripes,
            R.drawable.bg_flowers,
            R.drawable.bg_hex,
            R.drawable.bg_diamonds,
            R.drawable.bg_skyline,
            R.drawable.bg_clouds,
            R.drawable.bg_noise,
            R.drawable.bg_stars2,
            R.drawable.bg_swirl,
            R.drawable.bg_polygon,
            R.drawable.bg_diagonals,
            R.drawable.bg_rainbow,
            R.drawable.bg_hairspray,
            R.drawable.bg_park,
            R.drawable.bg_park2,
            R.drawable.bg_rocket,
            R.drawable.bg_pyramids,
            R.drawable.bg_stones,
            R.drawable.bg_blue,
            R.drawable.bg_arcade,
            R.drawable.bg_ice
    };

    /**
     * Resources from the context passed to the constructor; every load goes through it.
     */
    private final Resources mResources;
    /**
     * The last type given to initBackground, kept even when that type produces no picture.
     */
    public int backgroundType;
    /**
     * Null when the current background type has no picture, so drawing code has to check it before
     * use.
     */
    public Bitmap mBackgroundBitmap;
    /** [0] the bonus tile, [1] its burst. */
    public Bitmap[] mTileBonus = new Bitmap[2];
    /**
     * Tile pictures from here to mTileArcade4Bitmap are all scaled to the same tile width and
     * height, so any of them can be drawn at any board cell.
     */
    public Bitmap mTileDarkblueBitmap;
    public Bitmap mTileGreenBitmap;
    public Bitmap mTileCyanBitmap;
    public Bitmap mTileRedBitmap;
    public Bitmap mTilePinkBitmap;
    public Bitmap mTileYellowBitmap;
    public Bitmap mTileWhiteBitmap;
    public Bitmap mTileLightwhiteBitmap;
    public Bitmap mTileBrownBitmap;
    public Bitmap mTileBlackBitmap;
    public Bitmap mTileBlueBitmap;
    public Bitmap mTileOrangeBitmap;
    public Bitmap mTileLightPinkBitmap;
    public Bitmap mTileDarkGreyBitmap;
    public Bitmap mTileDarkGreenBitmap;
    public Bitmap mTileDarkRedBitmap;
    public Bitmap mTileSkinBitmap;
    public Bitmap mTilePurpleBitmap;
    public Bitmap mTileHorBitmap;
    public Bitmap mTileVerBitmap;
    public Bitmap mTileHorVerBitmap;
    public Bitmap mTileBombBitmap;
    public Bitmap mTileBrick;
    public Bitmap mTileBonusAlt;
    public Bitmap mTileBooster;
    public Bitmap mTileStyleRed;
    public Bitmap mTileStyleGrey;
    public Bitmap mTileStyleGreen;
    public Bitmap mTileStyleBlue;
    public Bitmap mTileStyleOrange;
    public Bitmap mTileStylePurple;
    public Bitmap mTileStyleCyan;
    public Bitmap mTileStyleYellow;
    public Bitmap mTileBgGreen;
    public Bitmap mTileBgBlue;
    public Bitmap mTileBgRed;
    public Bitmap mTileBgPink;
    public Bitmap mTileBgYellow;
    public Bitmap mTileHotPink;
    public Bitmap mTileHotBlue;
    public Bitmap mTilePalePurple;
    public Bitmap mTilePaleGreen;
    public Bitmap mTilePaleDarkGreen;
    public Bitmap mTileSteel;
    public Bitmap mTileChocolate;
    public Bitmap mTileSand;
    public Bitmap mTileJungle;
    public Bitmap mTileLime;
    public Bitmap mTileGlass;
    public Bitmap mTileShiftRightBitmap;
    public Bitmap mTileStripeBitmap;
    public Bitmap mTileGooBitmap;
    public Bitmap mTilePGooBitmap;
    public Bitmap mTileFireBitmap;
    public Bitmap mTileWaterBitmap;
    public Bitmap mTileArcade1Bitmap;
    public Bitmap mTileArcade2Bitmap;
    public Bitmap mTileArcade3Bitmap;
    public Bitmap mTileArcade4Bitmap;
    /**
     * A strip drawn under tiles, scaled to the tile width and 0.3 of the tile height.
     */
    public Bitmap mShadowBitmap;
    /**
     * Interface, dialog, icon and effect pictures from here down are scaled to fractions of the
     * canvas width, the board unit or the tile width, each set in scaleBitmaps.
     */
    public Bitmap mTopbarBitmap;
    public Bitmap mLowerGuiBitmap;
    public Bitmap mDialogBgBitmap;
    public Bitmap mDialogBg2Bitmap;
    public Bitmap mDialogBoosterBitmap;
    public Bitmap mDialogTutBitmap;
    public Bitmap mIconHintBitmap;
    public Bitmap mIconBoosterBombBitmap;
    public Bitmap mIconBoosterMoreMovesBitmap;
    public Bitmap mBoosterVideoBitmap;
    public Bitmap mBoosterBomb;
    public Bitmap mBtnContinueBitmap;
    public Bitmap mRatingStarBitmap;
    public Bitmap mRatingStarGreyBitmap;
    public Bitmap mSpriteStar2Bitmap;
    public Bitmap mParticleBitmap;
    public Bitmap mShardBitmap;
    public Bitmap mTouchBitmap;
    public Bitmap mWheelBitmap;
    public Bitmap mCloud1Bitmap;
    public Bitmap mCloud2Bitmap;
    public Bitmap mCloud3Bitmap;
    public Bitmap mCloud4Bitmap;

    /**
     * Loads every picture at construction at its resource size; none of them fits the screen until
     * scaleBitmaps has run.
     */
    public BitmapManager(Context context) {
        mResources = context.getResources();
        initialize();
    }

    /**
     * Decodes by resource id through the platform, which applies the device density, so the loaded
     * size can differ between devices before scaleBitmaps sets the final size.
     */
    private Bitmap load(int id) {
        return BitmapFactory.decodeResource(mResources, id);
    }

    /**
     * Loads every picture at its own size.
     */
    public void initialize() {
        // Running this again restores the resource-sized pictures. scaleBitmaps resizes whatever
        // the fields hold, so calling it twice without this step resamples its own earlier output.
        mTileBonus[0] = load(R.drawable.tile_bonus);
        mTileBonus[1] = load(R.drawable.tile_bonus2);
        mTileDarkblueBitmap = load(R.drawable.tile_darkblue);
        mTileGreenBitmap = load(R.drawable.tile_green);
        mTileCyanBitmap = load(R.drawable.tile_cyan);
        mTileRedBitmap = load(R.drawable.tile_red);
        mTilePinkBitmap = load(R.drawable.tile_pink);
        mTileYellowBitmap = load(R.drawable.tile_yellow);
        mTileWhiteBitmap = load(R.drawable.tile_white);
        mTileLightwhiteBitmap = load(R.drawable.tile_lightwhite);
        mTileBrownBitmap = load(R.drawable.tile_brown);
        mTileBlackBitmap = load(R.drawable.tile_black);
        mTileBlueBitmap = load(R.drawable.tile_blue);
        mTileOrangeBitmap = load(R.drawable.tile_orange);
        mTileLightPinkBitmap = load(R.drawable.tile_lightpink);
        mTileDarkGreyBitmap = load(R.drawable.tile_darkgrey);
        mTileDarkGreenBitmap = load(R.drawable.tile_darkgreen);
        mTileDarkRedBitmap = load(R.drawable.tile_darkred);
        mTileSkinBitmap = load(R.drawable.tile_skin);
        mTilePurpleBitmap = load(R.drawable.tile_purple);
        mTileHorBitmap = load(R.drawable.tile_hor);
        mTileVerBitmap = load(R.drawable.tile_ver);
        mTileHorVerBitmap = load(R.drawable.tile_horver);
        mTileBombBitmap = load(R.drawable.tile_bomb);
        mTileBrick = load(R.drawable.tile_brick);
        mTileBonusAlt = load(R.drawable.tile_bonusalt);
        mTileBooster = load(R.drawable.tile_booster);
        mTileStyleRed = load(R.drawable.tile_stylered);
        mTileStyleGrey = load(R.drawable.tile_stylegrey);
        mTileStyleGreen = load(R.drawable.tile_stylegreen);
        mTileStyleBlue = load(R.drawable.tile_styleblue);
        mTileStyleOrange = load(R.drawable.tile_styleorange);
        mTileStylePurple = load(R.drawable.tile_stylepurple);
        mTileStyleCyan = load(R.drawable.tile_stylecyan);
        mTileStyleYellow = load(R.drawable.tile_styleyellow);
        mTileBgGreen = load(R.drawable.tile_bggreen);
        mTileBgBlue = load(R.drawable.tile_bgblue);
        mTileBgRed = load(R.drawable.tile_bgred);
        mTileBgPink = load(R.drawable.tile_bgpink);
        mTileBgYellow = load(R.drawable.tile_bgyellow);
        mTileHotPink = load(R.drawable.tile_hotpink);
        mTileHotBlue = load(R.drawable.tile_hotblue);
        mTilePalePurple = load(R.drawable.tile_palepurple);
        mTilePaleGreen = load(R.drawable.tile_palegreen);
        mTilePaleDarkGreen = load(R.drawable.tile_paledarkgreen);
        mTileSteel = load(R.drawable.tile_steel);
        mTileChocolate = load(R.drawable.tile_chocolate);
        mTileSand = load(R.drawable.tile_sand);
        mTileJungle = load(R.drawable.tile_jungle);
        mTileLime = load(R.drawable.tile_lime);
        mTileGlass = load(R.drawable.tile_glass);
        mTileShiftRightBitmap = load(R.drawable.tile_shiftright);
        mTileStripeBitmap = load(R.drawable.tile_stripe);
        mTileGooBitmap = load(R.drawable.tile_goo);
        mTilePGooBitmap = load(R.drawable.tile_pgoo);
        mTileFireBitmap = load(R.drawable.tile_fire);
        mTileWaterBitmap = load(R.drawable.tile_water);
        mTileArcade1Bitmap = load(R.drawable.tile_arcade1);
        mTileArcade2Bitmap = load(R.drawable.tile_arcade2);
        mTileArcade3Bitmap = load(R.drawable.tile_arcade3);
        mTileArcade4Bitmap = load(R.drawable.tile_arcade4);
        mShadowBitmap = load(R.drawable.shadow);
        mTopbarBitmap = load(R.drawable.topbar);
        mLowerGuiBitmap = load(R.drawable.lowergui);
        mDialogBgBitmap = load(R.drawable.dialogbg);
        mDialogBg2Bitmap = load(R.drawable.dialogbg2);
        mDialogBoosterBitmap = load(R.drawable.dialogbooster);
        mDialogTutBitmap = load(R.drawable.dialogtut);
        mIconHintBitmap = load(R.drawable.iconhint);
        mIconBoosterBombBitmap = load(R.drawable.iconboosterbomb);
        mIconBoosterMoreMovesBitmap = load(R.drawable.iconboostermoremoves);
        mBoosterVideoBitmap = load(R.drawable.boostervideo);
        mBoosterBomb = load(R.drawable.boosterbomb);
        mBtnContinueBitmap = load(R.drawable.btncontinue);
        mRatingStarBitmap = load(R.drawable.ratingstar);
        mRatingStarGreyBitmap = load(R.drawable.ratingstargrey);
        mSpriteStar2Bitmap = load(R.drawable.spritestar2);
        mParticleBitmap = load(R.drawable.particle);
        mShardBitmap = load(R.drawable.shard);
        mTouchBitmap = load(R.drawable.touch);
        mWheelBitmap = load(R.drawable.wheel);
        mCloud1Bitmap = load(R.drawable.cloud1);
        mCloud2Bitmap = load(R.drawable.cloud2);
        mCloud3Bitmap = load(R.drawable.cloud3);
        mCloud4Bitmap = load(R.drawable.cloud4);
    }

    /**
     * Truncates both sizes to whole pixels and raises anything below 1 to 1, because
     * createScaledBitmap rejects a zero or negative size; e.g. 0.3 x 0.5 becomes 1 x 1. The last
     * argument turns on filtering for smoother resizing.
     */
    private static Bitmap scale(Bitmap bitmap, float width, float height) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) width), Math.max(1, (int) height), true);
    }

    /**
     * Scales the pictures to the screen: tiles to the level's tile width (board width / level
     * width) and 1.23 times as tall, bars and dialogs to the screen width; the booster sheet stays
     * at least 640 x 320, since fixed regions are cut from it.
     */
    public void scaleBitmaps(int unit, int boardWidth, int boardHeight, Dialog messageDialog, int bottomInterfaceHeight, int canvasWidth) {
        // Reads the loaded level through Singleton, so a level has to be on the board before this
        // runs.
        int levelWidth = Singleton.getInstance().getLevelManager().getLevelBoard().getWidth();
        // boardWidth / levelWidth is integer division before the float conversion: a 1000 px board
        // with 12 columns gives 83, not 83.33, so the 12 columns span 996 px. A level width of 0
        // falls back to unit instead of dividing by zero.
        float tileWidth = levelWidth > 0 ? boardWidth / levelWidth : unit;
        // Tiles are drawn taller than wide; with a width of 83 the height is 102.09, which scale
        // truncates to 102.
        float tileHeight = tileWidth * 1.23f;
        // Both frames of the bonus tile get the tile size so that switching between them does not
        // move the picture.
        mTileBonus[0] = scale(mTileBonus[0], tileWidth, tileHeight);
        mTileBonus[1] = scale(mTileBonus[1], tileWidth, tileHeight);
        mTileDarkblueBitmap = scale(mTileDarkblueBitmap, tileWidth, tileHeight);
        mTileGreenBitmap = scale(mTileGreenBitmap, tileWidth, tileHeight);
        mTileCyanBitmap = scale(mTileCyanBitmap, tileWidth, tileHeight);
        mTileRedBitmap = scale(mTileRedBitmap, tileWidth, tileHeight);
        mTilePinkBitmap = scale(mTilePinkBitmap, tileWidth, tileHeight);
        mTileYellowBitmap = scale(mTileYellowBitmap, tileWidth, tileHeight);
        mTileWhiteBitmap = scale(mTileWhiteBitmap, tileWidth, tileHeight);
        mTileLightwhiteBitmap = scale(mTileLightwhiteBitmap, tileWidth, tileHeight);
        mTileBrownBitmap = scale(mTileBrownBitmap, tileWidth, tileHeight);
        mTileBlackBitmap = scale(mTileBlackBitmap, tileWidth, tileHeight);
        mTileBlueBitmap = scale(mTileBlueBitmap, tileWidth, tileHeight);
        mTileOrangeBitmap = scale(mTileOrangeBitmap, tileWidth, tileHeight);
        mTileLightPinkBitmap = scale(mTileLightPinkBitmap, tileWidth, tileHeight);
        mTileDarkGreyBitmap = scale(mTileDarkGreyBitmap, tileWidth, tileHeight);
        mTileDarkGreenBitmap = scale(mTileDarkGreenBitmap, tileWidth, tileHeight);
        mTileDarkRedBitmap = scale(mTileDarkRedBitmap, tileWidth, tileHeight);
        mTileSkinBitmap = scale(mTileSkinBitmap, tileWidth, tileHeight);
        mTilePurpleBitmap = scale(mTilePurpleBitmap, tileWidth, tileHeight);
        mTileHorBitmap = scale(mTileHorBitmap, tileWidth, tileHeight);
        mTileVerBitmap = scale(mTileVerBitmap, tileWidth, tileHeight);
        mTileHorVerBitmap = scale(mTileHorVerBitmap, tileWidth, tileHeight);
        mTileBombBitmap = scale(mTileBombBitmap, tileWidth, tileHeight);
        mTileBrick = scale(mTileBrick, tileWidth, tileHeight);
        mTileBonusAlt = scale(mTileBonusAlt, tileWidth, tileHeight);
        mTileBooster = scale(mTileBooster, tileWidth, tileHeight);
        mTileStyleRed = scale(mTileStyleRed, tileWidth, tileHeight);
        mTileStyleGrey = scale(mTileStyleGrey, tileWidth, tileHeight);
        mTileStyleGreen = scale(mTileStyleGreen, tileWidth, tileHeight);
        mTileStyleBlue = scale(mTileStyleBlue, tileWidth, tileHeight);
        mTileStyleOrange = scale(mTileStyleOrange, tileWidth, tileHeight);
        mTileStylePurple = scale(mTileStylePurple, tileWidth, tileHeight);
        mTileStyleCyan = scale(mTileStyleCyan, tileWidth, tileHeight);
        mTileStyleYellow = scale(mTileStyleYellow, tileWidth, tileHeight);
        mTileBgGreen = scale(mTileBgGreen, tileWidth, tileHeight);
        mTileBgBlue = scale(mTileBgBlue, tileWidth, tileHeight);
        mTileBgRed = scale(mTileBgRed, tileWidth, tileHeight);
        mTileBgPink = scale(mTileBgPink, tileWidth, tileHeight);
        mTileBgYellow = scale(mTileBgYellow, tileWidth, tileHeight);
        mTileHotPink = scale(mTileHotPink, tileWidth, tileHeight);
        mTileHotBlue = scale(mTileHotBlue, tileWidth, tileHeight);
        mTilePalePurple = scale(mTilePalePurple, tileWidth, tileHeight);
        mTilePaleGreen = scale(mTilePaleGreen, tileWidth, tileHeight);
        mTilePaleDarkGreen = scale(mTilePaleDarkGreen, tileWidth, tileHeight);
        mTileSteel = scale(mTileSteel, tileWidth, tileHeight);
        mTileChocolate = scale(mTileChocolate, tileWidth, tileHeight);
        mTileSand = scale(mTileSand, tileWidth, tileHeight);
        mTileJungle = scale(mTileJungle, tileWidth, tileHeight);
        mTileLime = scale(mTileLime, tileWidth, tileHeight);
        mTileGlass = scale(mTileGlass, tileWidth, tileHeight);
        mTileShiftRightBitmap = scale(mTileShiftRightBitmap, tileWidth, tileHeight);
        mTileStripeBitmap = scale(mTileStripeBitmap, tileWidth, tileHeight);
        mTileGooBitmap = scale(mTileGooBitmap, tileWidth, tileHeight);
        mTilePGooBitmap = scale(mTilePGooBitmap, tileWidth, tileHeight);
        mTileFireBitmap = scale(mTileFireBitmap, tileWidth, tileHeight);
        mTileWaterBitmap = scale(mTileWaterBitmap, tileWidth, tileHeight);
        mTileArcade1Bitmap = scale(mTileArcade1Bitmap, tileWidth, tileHeight);
        mTileArcade2Bitmap = scale(mTileArcade2Bitmap, tileWidth, tileHeight);
        mTileArcade3Bitmap = scale(mTileArcade3Bitmap, tileWidth, tileHeight);
        mTileArcade4Bitmap = scale(mTileArcade4Bitmap, tileWidth, tileHeight);
        // With 83 x 102.09 tiles the shadow comes out 83 x 30.
        mShadowBitmap = scale(mShadowBitmap, tileWidth, tileHeight * 0.3f);
        // A canvas 1080 wide gives a 1080 x 162 top bar; every picture tied to canvasWidth keeps
        // its proportions whatever the screen height.
        mTopbarBitmap = scale(mTopbarBitmap, canvasWidth, canvasWidth * 0.15f);
        // The lower interface is fitted into the bottom area: 95 percent of the canvas width and
        // 90 percent of bottomInterfaceHeight.
        mLowerGuiBitmap = scale(mLowerGuiBitmap, canvasWidth * 0.95f, bottomInterfaceHeight * 0.9f);
        // The dialog backgrounds keep fixed width-to-height ratios: 0.95:0.6, 0.9:0.45 and
        // 0.95:0.8 of the canvas width.
        mDialogBgBitmap = scale(mDialogBgBitmap, canvasWidth * 0.95f, canvasWidth * 0.6f);
        mDialogBg2Bitmap = scale(mDialogBg2Bitmap, canvasWidth * 0.9f, canvasWidth * 0.45f);
        mDialogBoosterBitmap = scale(mDialogBoosterBitmap, canvasWidth * 0.95f, canvasWidth * 0.8f);
        // Sized in board units instead of canvas width, as are the bomb icon below at 2 by 2
        // units.
        mDialogTutBitmap = scale(mDialogTutBitmap, unit * 3, unit * 3);
        // Depends on messageDialog.mHeight, so the dialog must be sized first; with a height of 0
        // the icon comes out 1 x 1.
        mIconHintBitmap = scale(mIconHintBitmap, messageDialog.mHeight * 0.4f, messageDialog.mHeight * 0.4f);
        mIconBoosterBombBitmap = scale(mIconBoosterBombBitmap, unit * 2, unit * 2);
        // With a 720 px canvas, 0.6 and 0.3 give 432 x 216, so the floor of 640 x 320 applies; a
        // 1440 px canvas gives 864 x 432, above the floor.
        mIconBoosterMoreMovesBitmap = scale(mIconBoosterMoreMovesBitmap, Math.max(640, canvasWidth * 0.6f), Math.max(320, canvasWidth * 0.3f));
        // The video booster and continue button share one size, half the canvas width by 0.15 of
        // it.
        mBoosterVideoBitmap = scale(mBoosterVideoBitmap, canvasWidth * 0.5f, canvasWidth * 0.15f);
        mBoosterBomb = scale(mBoosterBomb, canvasWidth * 0.5f, canvasWidth * 0.5f);
        mBtnContinueBitmap = scale(mBtnContinueBitmap, canvasWidth * 0.5f, canvasWidth * 0.15f);
        // Coloured and grey rating stars share one size so that either can stand in the same
        // place.
        mRatingStarBitmap = scale(mRatingStarBitmap, canvasWidth * 0.2f, canvasWidth * 0.2f);
        mRatingStarGreyBitmap = scale(mRatingStarGreyBitmap, canvasWidth * 0.2f, canvasWidth * 0.2f);
        // Effect sprites are square and tied to the tile width, not the taller tile height;
        // particles and shards are half a tile.
        mSpriteStar2Bitmap = scale(mSpriteStar2Bitmap, tileWidth, tileWidth);
        mParticleBitmap = scale(mParticleBitmap, tileWidth * 0.5f, tileWidth * 0.5f);
        mShardBitmap = scale(mShardBitmap, tileWidth * 0.5f, tileWidth * 0.5f);
        mTouchBitmap = scale(mTouchBitmap, tileWidth, tileWidth);
        mWheelBitmap = scale(mWheelBitmap, canvasWidth * 0.8f, canvasWidth * 0.8f);
        // The first two clouds are 0.4 x 0.2 of the canvas width and the last two 0.3 x 0.15, all
        // in a 2:1 ratio.
        mCloud1Bitmap = scale(mCloud1Bitmap, canvasWidth * 0.4f, canvasWidth * 0.2f);
        mCloud2Bitmap = scale(mCloud2Bitmap, canvasWidth * 0.4f, canvasWidth * 0.2f);
        mCloud3Bitmap = scale(mCloud3Bitmap, canvasWidth * 0.3f, canvasWidth * 0.15f);
        mCloud4Bitmap = scale(mCloud4Bitmap, canvasWidth * 0.3f, canvasWidth * 0.15f);
    }

    /**
     * The background picture of GUI.initTheme's pattern type: none for 0, the level's own Base64
     * picture for 1 (none when it has none), else the pattern's picture as a band a quarter of
     * the screen high.
     */
    public void initBackground(int type, int width, int height, String background) {
        // Recorded before the checks, so the type is kept even when no picture results.
        backgroundType = type;
        // Cleared first, so type 0, type 2, an unknown type, a missing string or a failed decode
        // all leave no picture from an earlier call.
        mBackgroundBitmap = null;
        // Type 1 needs a non-null, non-empty string; otherwise the result is no picture.
        if (type == 1 && background != null && !background.equals("")) {
            byte[] bytes = Base64.decode(background, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, which the next check
            // turns into no picture.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                // The height keeps the picture's proportions at the full given width: a 400 x 300
                // picture at width 1080 becomes 1080 x 810.
                mBackgroundBitmap = scale(bitmap, width, (float) width * bitmap.getHeight() / bitmap.getWidth());
            }
        } else if (type >= 3 && type - 3 < BACKGROUNDS.length) {
            // The picture is loaded fresh on each call and scaled to the full width by a quarter
            // of the given height, e.g. 1080 x 480 for a height of 1920.
            mBackgroundBitmap = scale(load(BACKGROUNDS[type - 3]), width, height / 4f);
        }
    }
}
