/*
 * Hosts the app's main screen: a toolbar, a four-page tab pager with icon tabs, a MoPub banner and
 * interstitial, and a dialog shown when offline. `setupViews` builds everything once from
 * `onCreate`, in a fixed order. When a fragment reports a video click through `playVideo`, the
 * activity stores the video id and page type in fields. It then shows a ready interstitial and
 * opens `PlayVideoActivity` once that ad is dismissed, or opens the player at once if no ad is
 * ready. The connectivity receiver registered in `setupViews` is unregistered in `onDestroy`, and
 * MoPub is told about pause, resume and stop.
 */
package com.ixmevel.khmersongsmusic.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.utils.ConnectivityReceiver;
import com.ixmevel.khmersongsmusic.utils.FontUtils;
import com.ixmevel.khmersongsmusic.utils.VideoClickListener2;
import com.ixmevel.khmersongsmusic.utils.VolleyQueue;
import app.fragment.AccountFragment;
import app.fragment.HomeFragment;
import app.fragment.RatingFragment;
import app.fragment.ViewCountFragment;
import com.google.android.material.tabs.TabLayout;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for video clicks, connectivity, banner and interstitial events, so the
 * callbacks below share the fields of this one instance.
 */
public class HomeActivity extends AppCompatActivity implements VideoClickListener2, ConnectivityReceiver.ConnectivityListener, MoPubView.BannerAdListener, MoPubInterstitial.InterstitialAdListener {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MoPubView      bannerAdView;
    private MoPubInterstitial interstitialAd;
    /**
     * Set in `playVideo` and read later in `onInterstitialDismissed`, which has no other way to
     * know which video was clicked.
     */
    private String         currentVideoId;
    private String         pageType;
    /**
     * Built once at the end of `setupViews` and reused on every offline click in `playVideo`.
     */
    AlertDialog noInternetDialog;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Backing list for `TabPagerAdapter`; the order of insertion is the page order, and the tab
     * icons in `setupTabIcons` rely on it.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * The pager must get its adapter before `setupWithViewPager`, which creates one tab per page.
     * `setupTabIcons` must come after that, because it fetches tabs 0 to 3 by index.
     */
    private void setupViews() {
        toolbar = findViewById(R.id.toolbar_home);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.tab1));
        }

        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // With four pages, the farthest page is three positions away, so a limit of 4 keeps every
        // page fragment alive while swiping.
        viewPager.setOffscreenPageLimit(4);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        // Each override only calls super, so selecting a tab moves the pager to that page exactly
        // as the base listener does.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });

        bannerAdView = findViewById(R.id.adView_home_top);
        bannerAdView.setAdUnitId(getString(R.string.mopub_banner_ad_id));
        bannerAdView.setBannerAdListener(this);
        // The banner is made visible only in `onBannerLoaded`; a failed load leaves its visibility
        // unchanged.
        bannerAdView.loadAd();

        interstitialAd = new MoPubInterstitial(HomeActivity.this, getString(R.string.mopub_interstitial_ad_id));
        interstitialAd.setInterstitialAdListener(this);
        // Loaded up front so an ad can already be ready by the first video click.
        interstitialAd.load();

        // The BroadcastReceiver that tracks network connectivity changes.
        connectivityReceiver = new ConnectivityReceiver();
        // Register the receiver once, on every API level
        registerConnectivityReceiver();
        // Alert dialog to appear when there's no internet connectivity
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sphinx_Dialog_Alert);
        final TextView title = new TextView(this);
        title.setText(R.string.alert_title);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(22);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setTextColor(getResources().getColor(R.color.colorAccent));
        
        // With `setCancelable(false)`, back presses and outside touches do not close the dialog;
        // only the button does, and its handler adds nothing beyond the default dismissal.
        builder.setMessage("Please connect to the Internet to proceed to the App")
                .setCustomTitle(title)
                .setCancelable(false)
                .setPositiveButton("Yes! I am now connected to the internet", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        noInternetDialog = builder.create();
    }

    private void registerConnectivityReceiver() {
        // Exactly one of the two checks passes, so the receiver is registered once
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Requires four tabs to exist: `getTabAt` for a missing index returns null and the
     * `setCustomView` call would then fail. Each tab gets a custom text view whose icon-font glyph
     * stands in for a title.
     */
    private void setupTabIcons() {
        TextView tabOne    = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tabTwo    = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tabThree  = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tabFour   = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);

        tabOne  .setTypeface(FontUtils.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        tabTwo  .setTypeface(FontUtils.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        tabThree.setTypeface(FontUtils.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        tabFour .setTypeface(FontUtils.getTypeface(this, "fonts/fontawesome-webfont.ttf"));

        // Index 0 to 3 here must match the fragment order in `setupViewPager`: home, view count,
        // rating, account.
        tabOne  .setText(getResources().getText(R.string.fa_icon_home));
        tabLayout.getTabAt(0).setCustomView(tabOne);

        tabTwo  .setText(getResources().getText(R.string.fa_icon_view_count));
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        tabThree.setText(getResources().getText(R.string.fa_icon_star));
        tabLayout.getTabAt(2).setCustomView(tabThree);

        tabFour .setText(getResources().getText(R.string.fa_icon_user));
        tabLayout.getTabAt(3).setCustomView(tabFour);
    }

    @Override
    public void onBannerLoaded(final MoPubView banner) {
        bannerAdView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailed(final MoPubView banner, final MoPubErrorCode errorCode) { }

    @Override
    public void onBannerClicked(final MoPubView banner) { }

    @Override
    public void onBannerExpanded(final MoPubView banner) { }

    @Override
    public void onBannerCollapsed(final MoPubView banner) { }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Ad objects are released before the activity is torn down, so no callbacks arrive for a
        // destroyed screen.
        interstitialAd.destroy();
        bannerAdView.destroy();
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Requests the next ad first so a later click can show one, then opens the player with the
        // id and page type saved by `playVideo`.
        interstitialAd.load();

        Intent intent = new Intent(this, PlayVideoActivity.class);
        intent.putExtra("current_video_id", currentVideoId);
        intent.putExtra("page_type", pageType);
        intent.putExtra("calling_activity", "Home");
        startActivity(intent);
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // After a failed load, `isReady` stays false, so `playVideo` opens the player directly
        // until this retry succeeds.
        interstitialAd.load();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) { }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) { }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) { }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Only the search item is handled here; every item, search included, is still passed to
        // super.
        if (id == R.id.action_search_home) {
            startActivity(new Intent(this, SearchVideoActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards lifecycle events to the ad library, mirrored by `onResume` and `onStop`.
        MoPub.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        // Re-registers this activity as the connectivity listener on every resume, so it is the
        // one called while in the foreground.
        VolleyQueue.getInstance().setConnectivityListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    /**
     * Non-static inner class so it can read and fill the activity's `fragments` list; `getItem`
     * returns the stored instances rather than new ones.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // page count
        @Override
        public int getCount() {
            return fragments.size();
        }

        // page fragment
        @Override
        public Fragment getItem(int position) {
            // The position must be in 0 to size minus 1; the pager only asks within `getCount`.
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        // page title; tabs use icon views instead
        @Override
        public CharSequence getPageTitle(int position) {
            // Null titles leave the tabs textless until `setupTabIcons` gives them icon views.
            return null;
        }
    }

    /**
     * The order of `addFragment` calls fixes page positions 0 to 3.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new HomeFragment());
        adapter.addFragment(new ViewCountFragment());
        adapter.addFragment(new RatingFragment());
        adapter.addFragment(new AccountFragment());
        viewPager.setAdapter(adapter);
    }

    @Override
    public void playVideo(final String videoId, final String page_type) {
        Log.d("TAG", "clicked");
        currentVideoId = videoId;
        pageType = page_type;

        // When offline, the player is not started and nothing changes besides the stored ids.
        if (ConnectivityReceiver.isConnected()) {
            if (interstitialAd.isReady()) {
                interstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");

                Intent intent = new Intent(this, PlayVideoActivity.class);
                intent.putExtra("current_video_id", currentVideoId);
                intent.putExtra("page_type", pageType);
                intent.putExtra("calling_activity", "Home");
                startActivity(intent);
            }
        } else {
            noInternetDialog.show();
            // The dialog must be shown before `getButton` returns its positive button, so the text
            // size is set after `show`.
            noInternetDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(14);
        }
    }

    @Override
    public void onConnectionChanged(final boolean isConnected) {
    }
}
