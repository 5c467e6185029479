/*
 * Home screen of the editor. Each button opens a tool fragment in containerId and asks
 * MainActivity to show an interstitial ad. initViews binds the buttons and starts a native ad
 * request whose results go into the NativeAdManager singleton.
 */
package app.audio.convert;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dallavan.core.BannerAdLoader;
import com.dallavan.core.InterstitialAdHelper;
import com.dallavan.core.MoreAppsHelper;
import com.dallavan.core.NativeAdManager;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.lachkar.edit_video.maker.lachkar.R;

public class HomeFragment extends BaseFragment {
    /**
     * Action codes passed by openActionFragment in the args bundle to PickVideoFragment; the video
     * editor, speed and mp3 convert buttons all open that same picker with a different code.
     */
    public static final int ACTION_VIDEO_EDITOR = 0;
    public static final int ACTION_SPEED = 1;
    public static final int ACTION_MP3_CONVERT = 2;
    private static final int MAX_AD_RETRIES = 3;
    private ImageView bannerImage;
    private FrameLayout adContainer;
    private InterstitialAdHelper interstitialAd;
    /**
     * Counts native ads that have loaded. A load failure sets it straight to MAX_AD_RETRIES, so a
     * value of 3 means either three ads arrived or a request failed.
     */
    private int adState = 0;

    private void showPopupAd() {
        MoreAppsHelper.showDialog(getFragmentManager());
    }

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void openMerger() {
        showFragment(SelectVideoFragment.newInstance(), containerId);
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }

    private void bindHomeButtons() {
        // Tool buttons go through openActionFragment, which adds the picker; my studio and merger
        // use showFragment instead.
        findView(R.id.iv_video_editor).setOnClickListener(view -> openTool(ACTION_VIDEO_EDITOR));
        findView(R.id.iv_my_studio).setOnClickListener(view -> openFragment(ConvertedListFragment.newInstance(),0,true));
        findView(R.id.iv_speed).setOnClickListener(view -> openTool(ACTION_SPEED));
        findView(R.id.iv_merger).setOnClickListener(view -> openMerger());
        findView(R.id.iv_more_app).setOnClickListener(view -> MoreAppsHelper.openStore(requireContext(), "0000000000000"));
        findView(R.id.iv_mp3_convert).setOnClickListener(view -> openTool(ACTION_MP3_CONVERT));
    }

    private void loadBannerAd() {
        FrameLayout adContainer = findView(R.id.fl_ad_banner);
        new BannerAdLoader(getContext(), adContainer).setAdUnitId(getString(R.string.admod_banner_id)).load();
    }

    private void loadNativeAd() {
        // loadAds asks for up to three ads in one request. Each ad that arrives is stored in
        // NativeAdManager and counted in adState.
        new AdLoader.Builder(requireContext(), getString(R.string.admod_native_id)).forUnifiedNativeAd(nativeAd -> {
            NativeAdManager.getInstance().addAd(nativeAd);
            adState++;
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adState = MAX_AD_RETRIES;
            }
        }).build().loadAds(new AdRequest.Builder().build(), 3);
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.video_editor);
        getToolbar().inflateMenu(R.menu.menu_home);
        getToolbar().findViewById(R.id.item_ads).setOnClickListener(view -> ((MainActivity) getActivity()).showInterstitialAd(true));
        getToolbar().findViewById(R.id.item_setting).setOnClickListener(view -> {
            showFragment(SettingsFragment.newInstance(), containerId);
            ((MainActivity) getActivity()).showInterstitialAd(true);
        });
    }

    @Override
    public void initViews() {
        bindHomeButtons();
        loadNativeAd();
    }

    private void openTool(int action) {
        openActionFragment(action, true);
    }

    /**
     * Nothing is shown while interstitialAd is null. With forceShow true an existing ad is always
     * shown; otherwise the call may do nothing.
     */
    public void showInterstitialAd(boolean forceShow) {
        if (forceShow) {
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        // Otherwise show on roughly half of the calls
        } else if (System.currentTimeMillis() % 2 == 0 && interstitialAd != null) {
            interstitialAd.show();
        }
    }

    private void openFragment(BaseFragment fragment, int position, boolean addToBackStack) {
        showFragment(fragment, containerId);
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }

    /**
     * Stores the action under the key "actrion" and adds the picker on top with addFragment.
     * showAd is passed through to MainActivity's interstitial call.
     */
    private void openActionFragment(int action, boolean showAd) {
        Bundle args = new Bundle();
        args.putInt("actrion", action);
        addFragment(PickVideoFragment.newInstance(args), containerId);
        ((MainActivity) getActivity()).showInterstitialAd(showAd);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }
}
