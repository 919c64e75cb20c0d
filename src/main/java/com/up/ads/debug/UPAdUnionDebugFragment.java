/*
 * Shows a debug list with one row per ad network name and lets the tester play any ad that is
 * already loaded. newInstance packs a type code plus two parallel lists of network names and ad
 * keys into the arguments. onCreate turns these into the row names and a map from each network to
 * its keys, and onCreateView builds the RecyclerView whose adapter paints each row. On bind, a row
 * asks LoadManager for a loaded adapter under each of its network's keys. Tapping the play area
 * shows the one found and forwards its events to the listener set through setListener.
 */
package com.up.ads.debug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.up.ads.adapter.AdAdapterListener;
import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.loader.LoadManager;
import com.up.ads.dexload.AdapterSupport;
import com.up.ads.tool.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class UPAdUnionDebugFragment extends Fragment {

    private ArrayList<String> adUnionNames;//所有网络名
    private AdUnionAdapter adapter;

    //广告运行状态的回调
    public interface AdUnionListener {

        void onAdOpened(String adName);

        void onAdFailed(String adName);

        void onAdClicked(String adName);

        void onAdClosed(String adName);

        void onAdRewarded(String adName);

    }

    /**
     * May stay null. Every callback checks it before use, so rows still play without a listener.
     */
    private AdUnionListener listener;

    /**
     * The two lists are read back by index, so tokenList must hold at least as many entries as
     * unionList, the i-th key belonging to the i-th network. The type code picks the name list: 1
     * for getAdNames, 2 for getAdNamesNew.
     */
    public static UPAdUnionDebugFragment newInstance(int adType, ArrayList<String> adUnionList, ArrayList<String> adTokenList) {
        UPAdUnionDebugFragment fragment = new UPAdUnionDebugFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("ad_type", adType);
        arguments.putStringArrayList("ad_union_list", adUnionList);
        arguments.putStringArrayList("ad_token_list", adTokenList);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Called from onCreate, after newInstance has set the arguments. A type other than 1 or 2
     * leaves adUnionNames unset.
     */
    private void loadAdUnionNames() {
        int type = getArguments().getInt("ad_type");
        if (type == 1) {
            adUnionNames = AdNetworkNames.getAdNames();
        }
        if (type == 2) {
            adUnionNames = AdNetworkNames.getAdNamesNew();
        }
        if (tokensByUnion == null) {//获取当前广告位需要加载哪些广告
            tokensByUnion = new HashMap<>();
        }
        ArrayList<String> unionList = getArguments().getStringArrayList("ad_union_list");
        ArrayList<String> tokenList = getArguments().getStringArrayList("ad_token_list");
        // Groups keys by network, and repeats collapse in the set. For networks [A, A, B] and keys
        // [k1, k2, k1], the map becomes A to {k1, k2} and B to {k1}.
        for (int i = 0; i < unionList.size(); i++) {
            String union = unionList.get(i);
            HashSet<String> tokens = tokensByUnion.get(union);
            if (tokens == null) {
                tokens = new HashSet<>();
            }
            tokens.add(tokenList.get(i));
            tokensByUnion.put(union, tokens);
        }
    }

    private HashMap<String, HashSet<String>> tokensByUnion;

    /**
     * Rebinds every row so readiness is checked again. adapter is only assigned in onCreateView,
     * so this needs the view to have been created.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void setListener(AdUnionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadAdUnionNames();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is a bare vertical list built in code. A fresh adapter is made on each call,
        // and that is the one refresh talks to.
        RecyclerView recyclerView = new RecyclerView(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new AdUnionAdapter();
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    class AdUnionAdapter extends RecyclerView.Adapter<AdUnionAdapter.AdUnionViewHolder> {

        @Override
        public AdUnionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Layouts, ids, colors and drawables are looked up by name through Helper.getResId
            // rather than through generated resource constants.
            return new AdUnionViewHolder(LayoutInflater.from(getContext()).inflate(Helper.getResId(getContext(), "layout", "ad_item_debug_ad_union"), parent, false));
        }

        @Override
        public void onBindViewHolder(final AdUnionViewHolder holder, int position) {
            // Keeps this holder from being recycled for other rows, since the state painted below
            // differs per network.
            holder.setIsRecyclable(false);
            final String adName = adUnionNames.get(position);
            holder.nameText.setText(adName);

            String version = AdapterSupport.getDisplayName(getContext(), adName);
            holder.versionText.setText(version);

            // 不支持的广告，仅显示icon
            if (!AdapterSupport.isSupported(adName)) {
                holder.stateIcon.setImageResource(Helper.getResId(getContext(), "drawable", "ad_icon_error"));
                holder.playLayout.setVisibility(View.GONE);
                return;
            }

            // Tries each key of this network in set order, which is unspecified, and stops at the
            // first whose loaded adapter reports isLoaded. readyToken keeps that key for the click
            // handler. A key with no loaded adapter counts as not ready.
            boolean canShow = false;
            String readyToken = "";
            if (tokensByUnion.containsKey(adName)) {
                HashSet<String> tokens = tokensByUnion.get(adName);
                for (String token : tokens) {
                    BaseAdAdapter adapter = LoadManager.getInstance().getLoadedAd(token);
                    canShow = adapter == null ? false : adapter.isLoaded();
                    if (canShow) {
                        readyToken = token;
                        break;
                    }
                }
                // Ready rows turn green with the approved icon and show the play area. Rows that
                // have keys but nothing loaded turn gray with a warning icon.
                if (canShow) {
                    holder.playLayout.setVisibility(View.VISIBLE);
                    holder.unionLayout.setBackgroundColor(getResources().getColor(Helper.getResId(getContext(), "color", "debug_color_green")));
                    holder.stateIcon.setImageResource(Helper.getResId(getContext(), "drawable", "ad_icon_approved"));
                    holder.nameText.setTextColor(getResources().getColor(Helper.getResId(getContext(), "color", "debug_text_color_white")));
                    holder.versionText.setTextColor(getResources().getColor(Helper.getResId(getContext(), "color", "debug_text_color_light")));
                } else {
                    holder.playLayout.setVisibility(View.GONE);
                    holder.unionLayout.setBackgroundColor(getResources().getColor(Helper.getResId(getContext(), "color", "debug_color_gray")));
                    holder.stateIcon.setImageResource(Helper.getResId(getContext(), "drawable", "ad_icon_warning"));
                    holder.nameText.setTextColor(getResources().getColor(Helper.getResId(getContext(), "color", "debug_text_color_dark")));
                    holder.versionText.setTextColor(getResources().getColor(Helper.getResId(getContext(), "color", "debug_text_color_gray")));
                }
            } else {
                // A network with no key in any placement gets the unlink icon and no play area.
                holder.stateIcon.setImageResource(Helper.getResId(getContext(), "drawable", "ad_icon_play_unlink"));
                holder.playLayout.setVisibility(View.GONE);
            }

            // The click handler uses the readiness found at bind time, not at click time. The
            // adapter itself is fetched again from LoadManager by the saved key when tapped.
            final boolean canShowAtBind = canShow;
            final String readyTokenAtBind = readyToken;
            holder.playLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canShowAtBind) {
                        final BaseAdAdapter adapter = LoadManager.getInstance().getLoadedAd(readyTokenAtBind);

                        // Each show replaces the adapter's listener with one that tags every event
                        // with this row's network name before passing it on.
                        adapter.setAdUnit(new AdAdapterListener() {
                            @Override
                            public void onAdOpened() {
                                if (listener != null) listener.onAdOpened(adName);
                            }

                            @Override
                            public void onAdFailed() {
                                if (listener != null) listener.onAdFailed(adName);
                            }

                            @Override
                            public void onAdClicked() {
                                if (listener != null) listener.onAdClicked(adName);
                            }

                            @Override
                            public void onAdClosed() {
                                if (listener != null) listener.onAdClosed(adName);
                            }

                            @Override
                            public void onAdRewarded() {
                                if (listener != null) listener.onAdRewarded(adName);
                            }
                        });
                        //在主线程展示广告，出错时只提示
                        Helper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Catches Throwable, not just Exception. The toast needs an
                                // activity, so a detached fragment reports nothing.
                                try {
                                    adapter.show();
                                } catch (Throwable e) {
                                    if (getActivity() != null) Toast.makeText(getActivity(), "广告播放时发生错误", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // Reached when the row was not ready at bind time. It repaints the row
                        // gray with the warning icon in place, without a rebind.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), adName + "广告没有加载好", Toast.LENGTH_SHORT).show();
                        holder.playLayout.setVisibility(View.GONE);
                        holder.unionLayout.setBackgroundColor(getResources().getColor(Helper.getResId(getContext(), "color", "debug_color_gray")));
                        holder.stateIcon.setImageResource(Helper.getResId(getContext(), "drawable", "ad_icon_warning"));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return adUnionNames.size();
        }

        class AdUnionViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;
            TextView versionText;
            ImageView stateIcon;
            RelativeLayout unionLayout;//显示状态的layout 可以改color
            RelativeLayout playLayout;//玩广告的layout

            /**
             * Looks up the five views by resource name, so the layout inflated in
             * onCreateViewHolder must define all of these ids.
             */
            public AdUnionViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(Helper.getResId(getContext(), "id", "ad_name"));
                versionText = itemView.findViewById(Helper.getResId(getContext(), "id", "ad_version"));
                stateIcon = itemView.findViewById(Helper.getResId(getContext(), "id", "icon_ad_state"));
                unionLayout = itemView.findViewById(Helper.getResId(getContext(), "id", "ad_union_layout"));
                playLayout = itemView.findViewById(Helper.getResId(getContext(), "id", "layout_ad_play"));
            }
        }
    }

}
