/*
 * Shows a Google Mobile Ads native ad inside one list row. The constructor finds the asset views,
 * colors them and registers each with the NativeAdView. bind then reads them back through the
 * NativeAdView getters, fills or hides each one, sizes the media view and calls setNativeAd. The
 * icon is drawn last, as a bitmap made by toBitmapDrawable.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.syrero.unwetter.gm.R;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * The row's root view must be a NativeAdView containing the ad_* children. Only the star rating
 * view may be absent.
 */
public class NativeAdViewHolder extends ItemViewHolder {

    @ColorInt
    public int primaryColor;
    @ColorInt
    public int backgroundColor;
    /**
     * Display density is used to convert the media view's dp limits, 120 by default and 215 at
     * most, into pixels.
     */
    public float density;

    public MediaView mediaView;
    public TextView headlineView;
    public TextView bodyView;
    public Button callToActionView;
    public View iconView;
    public View starRatingView;
    public TextView advertiserView;

    /**
     * Every found view except starRatingView is dereferenced at once, so a layout missing any
     * other ad_* id fails here.
     */
    public NativeAdViewHolder(@NonNull RowAdapter adapter, @NonNull View view, @ColorInt int textColor, @ColorInt int accentColor, @ColorInt int primaryColor, @ColorInt int backgroundColor, @Nullable Drawable successDrawable, @Nullable Drawable failureDrawable, float density) {
        super(adapter, view, textColor, accentColor, successDrawable, failureDrawable);

        this.primaryColor = primaryColor;
        this.backgroundColor = backgroundColor;

        mediaView = view.findViewById(R.id.ad_media);

        headlineView = view.findViewById(R.id.ad_headline);
        headlineView.setTextColor(textColor);
        bodyView = view.findViewById(R.id.ad_body);
        bodyView.setTextColor(textColor);
        callToActionView = view.findViewById(R.id.ad_call_to_action);
        callToActionView.setTextColor(accentColor);
        iconView = view.findViewById(R.id.ad_icon);
        starRatingView = view.findViewById(R.id.ad_stars);
        advertiserView = view.findViewById(R.id.ad_advertiser);
        advertiserView.setTextColor(accentColor);

        NativeAdView nativeAdView = (NativeAdView) view;
        nativeAdView.setMediaView(mediaView);
        nativeAdView.setHeadlineView(headlineView);
        nativeAdView.setBodyView(bodyView);
        nativeAdView.setCallToActionView(callToActionView);
        nativeAdView.setIconView(iconView);
        if (starRatingView != null) {
            nativeAdView.setStarRatingView(starRatingView);
        }
        nativeAdView.setAdvertiserView(advertiserView);

        view.findViewById(R.id.ad_background).setBackgroundColor(backgroundColor);
        View attribution = view.findViewById(R.id.ad_attribution);
        // The attribution label is made non-clickable and non-focusable, so taps there do not act
        // on it.
        attribution.setClickable(false);
        attribution.setFocusable(false);

        this.density = density;
    }

    /**
     * Accepts only a ValueHolder whose value is a NativeAd or null. Any other row type is passed
     * to StateFailures.throwIllegalState.
     */
    @Override
    public void bind(ForecastRow data, long stableId, int position) {
        if (data instanceof ValueHolder) {
            NativeAd nativeAdResult = (NativeAd) ((ValueHolder) data).getValue();

            NativeAdView nativeAdView = (NativeAdView) this.itemView;

            // Click listeners are cleared first, so listeners from an earlier bind of this holder
            // do not stay attached.
            nativeAdView.setOnClickListener(null);

            mediaView.setOnClickListener(null);
            callToActionView.setOnClickListener(null);

            // A null ad blanks every asset and returns without calling setNativeAd. The star
            // rating is made INVISIBLE rather than GONE, so it keeps its space.
            if (nativeAdResult == null) {
                ((TextView) nativeAdView.getHeadlineView()).setText(null);
                ((TextView) nativeAdView.getBodyView()).setText(null);
                nativeAdView.getBodyView().setVisibility(View.GONE);
                nativeAdView.getCallToActionView().setVisibility(View.GONE);
                ((Button) nativeAdView.getCallToActionView()).setText(null);
                hideIcon();
                if (starRatingView != null) {
                    nativeAdView.getStarRatingView().setVisibility(View.INVISIBLE);
                }
                nativeAdView.getAdvertiserView().setVisibility(View.GONE);
                return;
            }

            MediaContent mediaContent = nativeAdResult.getMediaContent();
            boolean hasVideo = mediaContent != null && mediaContent.hasVideoContent();

            ((TextView) nativeAdView.getHeadlineView()).setText(nativeAdResult.getHeadline());
            TextView bodyView = (TextView) nativeAdView.getBodyView();
            String body = nativeAdResult.getBody();
            String advertiser = nativeAdResult.getAdvertiser();
            boolean hasBody = body != null && body.length() > 0;
            boolean hasAdvertiser = advertiser != null && advertiser.length() > 0;
            // For video ads the body text is hidden, even when the ad has one.
            if (hasVideo) {
                bodyView.setText(null);
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setText(body);
                bodyView.setVisibility(hasBody ? View.VISIBLE : View.GONE);
            }
            if (nativeAdResult.getCallToAction() != null) {
                nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) nativeAdView.getCallToActionView()).setText(nativeAdResult.getCallToAction());
                nativeAdView.getCallToActionView().setEnabled(true);
                nativeAdView.getCallToActionView().setClickable(true);
            } else {
                nativeAdView.getCallToActionView().setVisibility(View.GONE);
            }
            NativeAd.Image icon = nativeAdResult.getIcon();
            if (icon == null) {
                hideIcon();
            } else {
                nativeAdView.getIconView().setVisibility(View.VISIBLE);
            }
            if (starRatingView != null) {
                if (nativeAdResult.getStarRating() == null) {
                    nativeAdView.getStarRatingView().setVisibility(View.GONE);
                } else {
                    ((RatingBar) nativeAdView.getStarRatingView()).setRating(nativeAdResult.getStarRating().floatValue());
                    nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
                }
            }

            if (hasAdvertiser) {
                ((TextView) nativeAdView.getAdvertiserView()).setText(advertiser);
                nativeAdView.getAdvertiserView().setVisibility(View.VISIBLE);
            } else {
                nativeAdView.getAdvertiserView().setVisibility(View.GONE);
            }
            float aspectRatio = 0;
            if (mediaContent != null) {
                aspectRatio = mediaContent.getAspectRatio();
            }
            int w = nativeAdView.getWidth();

            // The media height defaults to 120dp. For video with a known aspect ratio and width it
            // becomes width/ratio, then it is capped at the width and at 215dp. With density 2,
            // width 720 and ratio 16/9 this gives 405px. A ratio of 0.5 gives 1440, which is
            // capped to 720 and then to 430.
            int desiredHeight = (int) (120 * density);
            if (hasVideo) {
                if (aspectRatio > 0 && w > 0) {
                    desiredHeight = Math.round(w / aspectRatio);
                }
            }
            if (w > 0 && desiredHeight > w) {
                desiredHeight = w;
            }
            if (desiredHeight / density > 215) {
                desiredHeight = (int) (215 * density);
            }
            ViewGroup.LayoutParams layoutParams = nativeAdView.getMediaView().getLayoutParams();
            layoutParams.height = desiredHeight;
            nativeAdView.getMediaView().setLayoutParams(layoutParams);

            // setNativeAd is called only after every asset view has been filled and sized.
            nativeAdView.setNativeAd(nativeAdResult);

            // A RuntimeException while drawing the icon hides the icon and keeps the rest of the
            // ad.
            if (icon != null) {
                try {
                    ((ImageView) nativeAdView.getIconView()).setImageDrawable(toBitmapDrawable(icon.getDrawable()));
                } catch (RuntimeException e) {
                    hideIcon();
                }
            }

        } else {
            StateFailures.throwIllegalState();
        }

    }

    /**
     * Clears and removes the icon image, so no earlier ad's icon stays visible.
     */
    public void hideIcon() {
        ImageView imageView = (ImageView) ((NativeAdView) this.itemView).getIconView();
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.GONE);

    }

    /**
     * Draws the drawable into a new ARGB bitmap. A missing intrinsic size falls back to the icon
     * view's size and then to 1. A drawable reporting -1 inside a 48x48 icon view gives a 48x48
     * bitmap.
     */
    public final BitmapDrawable toBitmapDrawable(Drawable drawable) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth <= 0)
            intrinsicWidth = iconView.getWidth();
        if (intrinsicHeight <= 0)
            intrinsicHeight = iconView.getHeight();

        if (intrinsicWidth <= 0)
            intrinsicWidth = 1;
        if (intrinsicHeight <= 0)
            intrinsicHeight = 1;

        Bitmap bmp = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        drawable.draw(canvas);
        return new BitmapDrawable(this.itemView.getResources(), bmp);
    }

}
