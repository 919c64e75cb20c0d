/*
 * Supplies the rows of a list of exit ads. Each row shows an ad's title, description and cached
 * icon. Its button sends the ad's click-tracking URL, opens the landing URL, notifies the callback
 * and reports a click event. The row layout and view ids are looked up by name at runtime, and
 * inflated rows are reused through a ViewHolder kept as the view's tag. Listener, affJson,
 * placement and bitmap cache are read when a row is bound or clicked, so they should be set before
 * the list is drawn.
 */
package com.up.ads.adapter.exit.inner.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.strings.AdKeys;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.abtest.HttpRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InnerListExitAdapter extends BaseAdapter {
    /**
     * Icons keyed by AdInfo.id. While it is unset, every getView binds text and the click
     * listener, then throws at the icon step, and the error is logged.
     */
    private Map<String, Bitmap> bitmapCache;

    private Context context;

    private String affJson;

    private String placement;

    private ExitAdCallback adListener;

    private LayoutInflater inflater;

    private List<AdInfo> items;

    /**
     * The list is kept by reference, and getCount and getView read it directly, so changes to it
     * appear only after the host calls notifyDataSetChanged.
     */
    public InnerListExitAdapter(Context context, List<AdInfo> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    public void setAdListener(ExitAdCallback adListener) {
        this.adListener = adListener;
    }

    public void setAffJson(String affJson) {
        this.affJson = affJson;
    }

    public void setBitmapCache(Map<String, Bitmap> bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            // A recycled row already carries the ViewHolder set in the inflate branch below, so
            // the id lookups run once per inflated row.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                // Inflating with a null parent means layout params declared on the item's root
                // view are not applied.
                convertView = inflater.inflate(
                    TaskScheduler.getResourceId(
                        context,
                        AdKeys.LAYOUT,
                        "ad_activity_exit_list_item"
                    ),
                    null
                );
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(
                    TaskScheduler.getResourceId(
                        context,
                        AdKeys.ID,
                        "ad_inner_exit_list_item_title"
                    )
                );
                holder.desc = (TextView) convertView.findViewById(
                    TaskScheduler.getResourceId(
                        context,
                        AdKeys.ID,
                        "ad_inner_exit_list_item_desc"
                    )
                );
                holder.freeButton = (Button) convertView.findViewById(
                    TaskScheduler.getResourceId(
                        context,
                        AdKeys.ID,
                        "ad_inner_exit_list_item_free"
                    )
                );
                holder.icon = (ImageView) convertView.findViewById(
                    TaskScheduler.getResourceId(
                        context,
                        AdKeys.ID,
                        "ad_inner_exit_list_item_icon"
                    )
                );
                convertView.setTag(holder);
            }
            // A new listener is set on every bind and captures this position's AdInfo, so a
            // recycled button always acts for the ad now shown in it.
            final AdInfo info = items.get(position);
            holder.title.setText(info.title);
            holder.desc.setText(info.description);
            holder.freeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tracking URL is sent first, then the landing page opens as an
                        // ACTION_VIEW intent. If startActivity throws, onClick ends before the
                        // callback and the click event.
                        HttpRequest.sendAdCallbackUrl(info.clickTrackUrl);
                        context.startActivity(
                            new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(info.landingUrl)
                            )
                        );

                        if (adListener != null) {
                            adListener.onAdShown();
                        }

                        // Reporting errors, including an encoding failure, are swallowed so a
                        // click never propagates an exception.
                        try {
                            HashMap<String, String> hashParams = new HashMap<String, String>();
                            // affJson is URL-encoded before sending and is left out when unset,
                            // while placement and package are put in even when null.
                            if (affJson != null) {
                                hashParams.put(
                                    AdKeys.AFF_JSON,
                                    URLEncoder.encode(
                                        affJson,
                                        CharsetConfig.ENCODING
                                    )
                                );
                            }
                            hashParams.put(AdKeys.PLACEMENT, placement);
                            hashParams.put("__click_pkg", info.pkg);
                            EventReporter.getInstance()
                                .setEventName("_NEW_INNER_CLICK")
                                .addHashParams(hashParams)
                                .send();
                        }
                        catch (Throwable e) {}
                    }
                }
            );
            // An id missing from the cache gives a null bitmap, which clears any icon left on a
            // recycled row.
            holder.icon.setImageBitmap(bitmapCache.get(info.id));
        }
        catch (Throwable e) {
            // Errors are logged rather than rethrown, and whatever convertView holds at that point
            // is returned, possibly only partly bound.
            EventReporter.getInstance().logError(
                "InnerListExitItemAdapter getView: " + e.getMessage()
            );
        }
        return convertView;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
