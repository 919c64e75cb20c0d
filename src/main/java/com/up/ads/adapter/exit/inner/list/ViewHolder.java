package com.up.ads.adapter.exit.inner.list;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one offer row, kept in the row's tag.
 */
class ViewHolder {
    TextView title;
    TextView desc;
    Button freeButton;
    ImageView icon;
}
