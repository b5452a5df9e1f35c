/*
 * Feeds a grid of level cells from ObjectItem entries, dropping null entries before handing the
 * list to ArrayAdapter. Each cell is reused when one is given and filled with the level number, a
 * three-character star row and the lock icon. It is given a minimum height of one column's width.
 */
package com.cylafen.tilecollapse;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a pack's levels in a grid: level number, stars and a lock.
 */
public class LevelGridAdapter extends ArrayAdapter<ObjectItem> {

    private final Context mContext;
    private final int mLayoutResourceId;
    private final int mColumns;

    public LevelGridAdapter(Context context, int layoutResourceId, ObjectItem[] levels, int columns) {
        super(context, layoutResourceId, nonNull(levels));
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mColumns = columns;
    }

    private static List<ObjectItem> nonNull(ObjectItem[] levels) {
        List<ObjectItem> list = new ArrayList<ObjectItem>();
        for (ObjectItem level : levels) {
            if (level != null) {
                list.add(level);
            }
        }
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, since its layout inflater is reached through a cast.
        View cell = convertView != null ? convertView
                : ((Activity) mContext).getLayoutInflater().inflate(mLayoutResourceId, parent, false);
        ObjectItem level = getItem(position);
        Singleton singleton = Singleton.getInstance();

        TextView txtLevelNr = (TextView) cell.findViewById(R.id.txtLevelNr);
        TextView txtStars = (TextView) cell.findViewById(R.id.txtStars);
        ImageView imgLocked = (ImageView) cell.findViewById(R.id.imgLocked);
        txtLevelNr.setTypeface(singleton.getTypeface(4));
        txtLevelNr.setText("" + level.levelnr);
        // status must be 0 to 3: it takes that many filled stars and the rest hollow, so 2 gives
        // ★★☆.
        txtStars.setText("★★★".substring(0, level.status) + "☆☆☆".substring(level.status));
        imgLocked.setVisibility(level.locked ? View.VISIBLE : View.GONE);
        // Before layout the parent width is 0, so the height is left alone; a 480-pixel grid with
        // 4 columns gives cells at least 120 high.
        if (parent.getWidth() > 0) {
            cell.setMinimumHeight(parent.getWidth() / mColumns);
        }
        return cell;
    }
}
