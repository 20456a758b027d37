/*
 * Builds the account page: four tappable rows (history, favourites, share, privacy policy) and a
 * banner ad at the top. onCreateView gives the icons their font, makes the fragment the click
 * listener for every row, starts the banner load and builds one offline dialog that onClick
 * reuses. Each tap first asks ConnectivityReceiver whether the device is online. If it is, the row
 * opens its screen or a share chooser; if not, the shared dialog appears instead. The lifecycle
 * overrides pass pause, resume and stop on to MoPub.
 */
package app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.activity.FavoriteActivity;
import com.ixmevel.khmersongsmusic.activity.HistoryActivity;
import com.ixmevel.khmersongsmusic.activity.HomeActivity;
import com.ixmevel.khmersongsmusic.activity.WebViewActivity;
import com.ixmevel.khmersongsmusic.utils.ConnectivityReceiver;
import com.ixmevel.khmersongsmusic.utils.FontUtils;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * The fragment is the click listener for all four rows and the banner's listener, so both kinds of
 * callback arrive on this one object.
 */
public class AccountFragment extends Fragment implements View.OnClickListener, MoPubView.BannerAdListener{

    /**
     * Host activity, captured in onCreateView and used for fonts, intents and the dialog, so it is
     * null until the view is created.
     */
    private Context context;
    private TextView historyIcon, favouritesIcon, shareIcon, privacyPolicyIcon;
    private LinearLayout historyLayout, favoriteLayout, shareLayout, privacyPolicyLayout;
    private MoPubView adView;

    /**
     * Built once per view in onCreateView and shown by every offline tap; setCancelable(false)
     * means back or an outside touch cannot close it, only its button.
     */
    AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        context = getActivity();
        historyIcon = (TextView) view.findViewById(R.id.txt_fa_icon_history);
        // The icon glyphs come from the icon font file in assets, and the same font is applied to
        // all four icon TextViews.
        historyIcon.setTypeface(FontUtils.getTypeface(context, "fonts/fontawesome-webfont.ttf"));

        historyLayout = (LinearLayout) view.findViewById(R.id.history_layout);
        historyLayout.setOnClickListener(this);

        favouritesIcon = (TextView) view.findViewById(R.id.txt_fa_icon_favourites);
        favouritesIcon.setTypeface(FontUtils.getTypeface(context, "fonts/fontawesome-webfont.ttf"));

        favoriteLayout = (LinearLayout) view.findViewById(R.id.favorite_layout);
        favoriteLayout.setOnClickListener(this);

        shareIcon = (TextView) view.findViewById(R.id.txt_fa_icon_share);
        privacyPolicyIcon = (TextView) view.findViewById(R.id.txt_fa_icon_privacypolicy);

        shareIcon.setTypeface(FontUtils.getTypeface(context, "fonts/fontawesome-webfont.ttf"));
        privacyPolicyIcon.setTypeface(FontUtils.getTypeface(context, "fonts/fontawesome-webfont.ttf"));

        shareLayout = (LinearLayout) view.findViewById(R.id.share_layout);
        privacyPolicyLayout = (LinearLayout) view.findViewById(R.id.privacypolicy_layout);
        shareLayout.setOnClickListener(this);
        privacyPolicyLayout.setOnClickListener(this);

        adView = (MoPubView) view.findViewById(R.id.adView_acc_top);
        // The ad unit id comes from a string resource, and loading starts at once; the banner is
        // made visible in onBannerLoaded.
        adView.setAdUnitId(getString(R.string.mopub_banner_ad_id));
        adView.setBannerAdListener(this);
        adView.loadAd();

        // The custom title view replaces the builder's plain title so it can be centred, enlarged,
        // bold and tinted with the accent colour.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Sphinx_Dialog_Alert);

        TextView title = new TextView(context);
        title.setText(R.string.alert_title);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(22);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setTextColor(getResources().getColor(R.color.colorAccent));

        builder.setMessage("Please connect to the Internet to proceed to the App")
                .setCustomTitle(title)
                .setCancelable(false)
                .setPositiveButton("Yes! I am now connected to the internet", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The button only closes the dialog
                    }
                });

        // Creating the dialog here lets onClick just call show rather than rebuild it on each tap.
        dialog = builder.create();
        return view;
    }

    // Releases the banner ad together with the view
    @Override
    public void onDestroyView() {
        adView.destroy();
        super.onDestroyView();
    }

    // Shows this page's title in the action bar when it becomes visible
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This acts only when the page becomes visible while attached; the cast requires the host
        // to be HomeActivity, and the action bar may be absent, hence the inner null check.
        if (isVisibleToUser && (getActivity() != null)) {
            if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
                ((HomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.account));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the lifecycle on to the ad SDK with the host activity; onPause, onResume and
        // onStop each forward the matching event.
        MoPub.onPause(getActivity());
    }
    @Override
    public void onResume() {
        super.onResume();
        MoPub.onResume(getActivity());
    }
    @Override
    public void onStop() {
        super.onStop();
        MoPub.onStop(getActivity());
    }


    @Override
    public void onBannerLoaded(MoPubView banner) {
        // The banner is shown only after an ad arrives; a failed load leaves its visibility as the
        // layout set it.
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {

    }

    @Override
    public void onBannerClicked(MoPubView banner) {

    }

    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }

    @Override
    public void onClick(View v) {

        // Connectivity is read once per tap and decides all four rows in the same way.
        boolean isConnected = ConnectivityReceiver.isConnected();
        switch (v.getId()) {
            case R.id.history_layout:
                if (isConnected) {
                    startActivity(new Intent(context, HistoryActivity.class));
                } else {
                    // The dialog's button exists only once show has laid the dialog out, so the
                    // text size is changed after show; each offline branch repeats these steps.
                    dialog.show();
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setTextSize(14);
                }
                break;

            case R.id.favorite_layout:
                if (isConnected) {

                    startActivity(new Intent(context, FavoriteActivity.class));

                } else {
                    dialog.show();
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setTextSize(14);
                }
                break;

            case R.id.share_layout :
                if (isConnected) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // Subject and body both begin with the app name, and the body adds a store
                    // download line; text/plain lets any text-sharing app accept it.
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n" +
                            "Download from Google Play: https://play.google.com/store/apps/details?" +
                            "id=com.example.musicapp");
                    intent.setType("text/plain");
                    // If no installed app handles the send intent, resolveActivity returns null
                    // and the tap does nothing; otherwise a chooser lets the user pick the target.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        Intent shareIntent = Intent.createChooser(intent, "Share via");
                        startActivity(shareIntent);
                    }
                } else {
                    dialog.show();
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setTextSize(14);
                }

                break;

            case R.id.privacypolicy_layout:

                if (isConnected) {
                    // The page address and the screen title are passed as the url and title extras
                    // of the intent.
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", "http://policy.example/app/privacypolicy.html");
                    intent.putExtra("title", getString(R.string.privacypolicy));
                    startActivity(intent);
                } else {
                    dialog.show();
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setTextSize(14);
                }
                break;
        }
    }
}
