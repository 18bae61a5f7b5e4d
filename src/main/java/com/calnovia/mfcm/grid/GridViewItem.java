package com.calnovia.mfcm.grid;

import android.graphics.Bitmap;

import java.util.Objects;

/**
 * One thumbnail of the grid: its 1-based number as text and its bitmap. Two items are equal when
 * they have the same number and the same bitmap object, which is what DiffUtil compares.
 */
public class GridViewItem {
    private final String num;
    private final Bitmap bitmap;

    public GridViewItem(String num, Bitmap bitmap) {
        this.num = num;
        this.bitmap = bitmap;
    }

    public String getNum() {
        return num;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GridViewItem)) return false;
        GridViewItem other = (GridViewItem) o;
        return Objects.equals(num, other.num) && bitmap == other.bitmap;
    }

    @Override
    public int hashCode() {
        return Objects.hash(num, System.identityHashCode(bitmap));
    }
}
