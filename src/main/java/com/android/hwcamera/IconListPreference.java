package com.android.hwcamera;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.List;

/** A ListPreference with an icon and a large icon for each entry. */
public class IconListPreference extends ListPreference {
    private int[] mIconIds;
    private int[] mLargeIconIds;

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconListPreference, 0, 0);
        Resources res = context.getResources();
        mIconIds = getIds(res, a.getResourceId(R.styleable.IconListPreference_icons, 0));
        mLargeIconIds = getIds(res, a.getResourceId(R.styleable.IconListPreference_largeIcons, 0));
        a.recycle();
    }

    public int[] getLargeIconIds() {
        return mLargeIconIds;
    }

    private static int[] getIds(Resources res, int arrayId) {
        if (arrayId == 0) return null;
        TypedArray array = res.obtainTypedArray(arrayId);
        int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return ids;
    }

    @Override
    public List<Integer> filterUnsupported(List<String> supported) {
        List<Integer> kept = super.filterUnsupported(supported);
        mIconIds = pick(mIconIds, kept);
        mLargeIconIds = pick(mLargeIconIds, kept);
        return kept;
    }

    private static int[] pick(int[] ids, List<Integer> kept) {
        if (ids == null) return null;
        int[] result = new int[kept.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids[kept.get(i)];
        }
        return result;
    }
}
