/*
 * Loads an AdMob unified native ad and renders it into a frame inside a given container view,
 * logging each stage of the ad lifecycle to Firebase Analytics. The constructor initialises the
 * Mobile Ads SDK and analytics. loadAd builds an AdLoader whose loaded callback destroys the
 * previously held ad, stores the new one and calls populateAdView, which inflates a template and
 * fills its headline, button, icon, rating and advertiser views. Because populateAdView reads its
 * text and images from the nativeAd field, the new ad must be stored there before the view is
 * populated. The request asks for non-personalised ads when the user preference turns personalised
 * ads off.
 */
package ovh.oft.micrecorder.libs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import ovh.oft.micrecorder.R;

public class NativeAdLoader {

    private Context context;

    /**
     * The frame ids passed to loadAd are looked up inside this view.
     */
    private View container;

    private FirebaseAnalytics analytics;

    /**
     * The ad currently shown; it is kept so that it can be destroyed when a newer ad arrives.
     */
    private UnifiedNativeAd nativeAd;

    /**
     * adMobApp is passed as the application code to MobileAds.initialize, and analytics is created
     * here because every callback logs through it.
     */
    public NativeAdLoader(Context ctx, View ctner, String adMobApp) {

        context = ctx;
        container = ctner;

        MobileAds.initialize(ctx, adMobApp);
        analytics = FirebaseAnalytics.getInstance(context);

    }

    /**
     * Inflates templateId without a parent, binds its child views to the ad's asset slots, then
     * makes it the only child of the frame. The template must contain ad_headline,
     * ad_call_to_action, ad_app_icon, ad_stars and ad_advertiser with view types matching the
     * casts below, or a ClassCastException reaches the caller's catch.
     */
    private void populateAdView(UnifiedNativeAd unifiedNativeAd, final int frameLayoutId, final int templateId) {

        FrameLayout frameLayout = container.findViewById(frameLayoutId);

        LayoutInflater inflater = (LayoutInflater) frameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(templateId, null);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing button, rating or advertiser becomes INVISIBLE, which keeps its layout space;
        // a missing icon becomes GONE and collapses.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Registers the ad with the view only after every asset view has been set and filled.
        adView.setNativeAd(unifiedNativeAd);

        // Clearing first ensures that a later ad replaces the earlier one and the two never stack.
        frameLayout.removeAllViews();
        frameLayout.addView(adView);

        logEvent("ad_unified_native_display");

    }

    private AdRequest buildAdRequest() {

        boolean allowPersonalizedAds = isPersonalizedAdsEnabled();

        // Adds the "npa" extra, set to "1", when the "showPersonalizedAds" preference is false.
        if (!allowPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            return new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        return new AdRequest.Builder().build();

    }

    /**
     * Every event carries an empty bundle, so only the event name holds information.
     */
    private void logEvent(String name) {
        Bundle bundle = new Bundle();
        analytics.logEvent(name, bundle);
    }

    private boolean isPersonalizedAdsEnabled() {

        // Defaults to true, so personalised ads are requested until the preference is stored as
        // false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showPersonalizedAds",  true);

    }

    /**
     * containerId is the frame to fill, layoutId the UnifiedNativeAdView template, adUnitId the
     * ad unit id.
     */
    public void loadAd(final int containerId, final int layoutId, String adUnitId) {

        // Logged before the request is sent, so load counts include requests that later fail.
        logEvent("ad_unified_native_load");

        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);

        AdLoader adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                try {

                    // On the first load the field is null and nothing is destroyed; after that,
                    // each new ad releases the one it replaces.
                    if (nativeAd != null) {
                        nativeAd.destroy();
                    }

                    nativeAd = unifiedNativeAd;

                    populateAdView(unifiedNativeAd, containerId, layoutId);

                } catch (Exception e) {
                    new CrashLogger().logMessage("onUnifiedNativeAdLoaded Exception");
                    new CrashLogger().logException(e);
                }

            }
        }).withAdListener(new AdListener() {

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                logEvent("ad_unified_native_click");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                logEvent("ad_unified_native_closed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The error code becomes part of the event name, so code 3 logs
                // ad_unified_native_load_failed_3 and each code is counted as a separate event.
                logEvent("ad_unified_native_load_failed_" + errorCode);
                new CrashLogger().logMessage("Nat Ad Error Code " + errorCode);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                logEvent("ad_unified_native_impression");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                logEvent("ad_unified_native_left_app");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                logEvent("ad_unified_native_loaded");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                logEvent("ad_unified_native_opened");
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build()).build();

        // Loading is asynchronous; the listeners above run when the SDK answers.
        adLoader.loadAd(buildAdRequest());

    }

}
