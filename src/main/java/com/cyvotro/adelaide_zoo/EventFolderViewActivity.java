/*
 * Shows one event item passed in the intent under "selectedItem". Every optional text field, the
 * header image, the HTML details view and the four strip sections start hidden, and each is made
 * visible only when the item supplies non-empty content for it. Images load with Picasso, either
 * from the item's local preview file in offline mode or from its preview URL otherwise. Strips
 * that have child items fill the four fixed heading-and-row sections in order, with one thumbnail
 * per child. Tapping a thumbnail opens PinboardItemViewActivity for the item stored in that
 * thumbnail's tag. If the application's siteBeaconList is null, the screen restarts at the splash
 * activity instead.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.cyvotro.adelaide_zoo.item_models.PinboardItemStrip;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.squareup.picasso.Picasso;

public class EventFolderViewActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "EventFolderActivity";
    private ApplicationGlobals appglobals;
    /**
     * Holds the item being shown. onClick overwrites it with the tapped child, so after a tap
     * getSelectedPinboardItem returns that child rather than the event.
     */
    private ElockerItem selectedPinboardItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageHandler languageHandler = new LanguageHandler();
        languageHandler.setAppLanguage(this);

        appglobals = (ApplicationGlobals) getApplication();
        // This check runs before the intent is read or the layout is inflated, and the return
        // stops the rest of onCreate once finish is called.
        if (appglobals.siteBeaconList == null) {
            // app state was lost, restart from the splash screen
            Intent intent = new Intent(this, VideoSplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Expects the caller to put an ElockerItem under "selectedItem", as EventsActivity does.
        // If the intent carries no extras bundle, getExtras() returns null and this line throws.
        selectedPinboardItem = (ElockerItem) getIntent().getExtras().getSerializable("selectedItem");

        setContentView(R.layout.event_folder_view);

        // All four strip sections start hidden, so any section with no matching non-empty strip
        // stays out of view.
        LinearLayout layoutOne = (LinearLayout)findViewById(R.id.layoutOne);
        layoutOne.setVisibility(View.GONE);
        LinearLayout layoutTwo = (LinearLayout)findViewById(R.id.layoutTwo);
        layoutTwo.setVisibility(View.GONE);
        LinearLayout layoutThree = (LinearLayout)findViewById(R.id.layoutThree);
        layoutThree.setVisibility(View.GONE);
        LinearLayout layoutFour = (LinearLayout)findViewById(R.id.layoutFour);
        layoutFour.setVisibility(View.GONE);

        LinearLayout layoutOneItems = (LinearLayout)findViewById(R.id.layoutOneItems);
        LinearLayout layoutTwoItems = (LinearLayout)findViewById(R.id.layoutTwoItems);
        LinearLayout layoutThreeItems = (LinearLayout)findViewById(R.id.layoutThreeItems);
        LinearLayout layoutFourItems = (LinearLayout)findViewById(R.id.layoutFourItems);

        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
        txtStatus.setVisibility(View.GONE);
        TextView txtStatusText = (TextView)findViewById(R.id.txtStatusText);
        txtStatusText.setVisibility(View.GONE);
        TextView txtEventTime = (TextView)findViewById(R.id.txtEventTime);
        txtEventTime.setVisibility(View.GONE);
        TextView txtEventDuration = (TextView)findViewById(R.id.txtEventDuration);
        txtEventDuration.setVisibility(View.GONE);
        TextView txtSummary = (TextView)findViewById(R.id.txtSummary);
        txtSummary.setVisibility(View.GONE);

        WebView webViewCaption = (WebView)findViewById(R.id.webViewCaption);
        webViewCaption.setVisibility(View.GONE);

        ImageView imgHeaderThumb = (ImageView)findViewById(R.id.imgHeaderThumb);
        imgHeaderThumb.setVisibility(View.GONE);

        // An empty preview URL means no header image, and imgHeaderThumb stays hidden.
        if (!selectedPinboardItem.getPreviewUrl().isEmpty()) {
            if (appglobals.offlineMode) {
                Picasso.with(this).load(selectedPinboardItem.getLocalPreviewLocation(this)).into(imgHeaderThumb);
            }
            else {
                Picasso.with(this).load(selectedPinboardItem.getPreviewUrl()).into(imgHeaderThumb);
            }
            imgHeaderThumb.setVisibility(View.VISIBLE);
        }

        // Without template data the title keeps its layout text and every event field stays
        // hidden.
        if (selectedPinboardItem.eventTemplateData != null) {
            txtTitle.setText(selectedPinboardItem.eventTemplateData.getName());
            if (!selectedPinboardItem.eventTemplateData.getStatus(this).isEmpty()) {
                txtStatus.setText(selectedPinboardItem.eventTemplateData.getStatus(this));
                // Any status other than exactly "Open" is recoloured with event_status_text.
                // "Open" keeps the layout's text colour.
                if (!selectedPinboardItem.eventTemplateData.getStatus(this).contentEquals("Open")) {
                    // The getColor overload that takes a theme exists only from API 23 (M). Older
                    // versions use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        txtStatus.setTextColor(getResources().getColor(R.color.event_status_text, null));
                    }
                    else {
                        txtStatus.setTextColor(getResources().getColor(R.color.event_status_text));
                    }
                }
                txtStatus.setVisibility(View.VISIBLE);
            }
            if (!selectedPinboardItem.eventTemplateData.getStatusText().isEmpty()) {
                txtStatusText.setText(selectedPinboardItem.eventTemplateData.getStatusText());
                txtStatusText.setVisibility(View.VISIBLE);
            }
            // Emptiness is tested on getTime(false), while the text shown comes from
            // getTime(true).
            if (!selectedPinboardItem.eventTemplateData.getTime(false).isEmpty()) {
                txtEventTime.setText(selectedPinboardItem.eventTemplateData.getTime(true));
                txtEventTime.setVisibility(View.VISIBLE);
            }
            if (!selectedPinboardItem.eventTemplateData.getDuration(true).isEmpty()) {
                txtEventDuration.setText(selectedPinboardItem.eventTemplateData.getDuration(true));
                txtEventDuration.setVisibility(View.VISIBLE);
            }
            if (!selectedPinboardItem.eventTemplateData.getSummary().isEmpty()) {
                txtSummary.setText(selectedPinboardItem.eventTemplateData.getSummary());
                txtSummary.setVisibility(View.VISIBLE);
            }
            if (!selectedPinboardItem.eventTemplateData.getDetails().isEmpty()) {
                webViewCaption.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"nms-styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>" + selectedPinboardItem.eventTemplateData.getDetails() + "</body></HTML>", "text/html", "utf-8", null);
                webViewCaption.setBackgroundColor(Color.TRANSPARENT); //set transparent
                webViewCaption.setVisibility(View.VISIBLE);
            }
        }

        if (!selectedPinboardItem.getStripItemsList().isEmpty()) {
            // index is incremented only for strips that have children, so index - 1 is the strip's
            // 1-based position among non-empty strips. For strips [empty, A, B], A fills section
            // one and B fills section two. A fifth or later non-empty strip matches no case and is
            // skipped.
            int index = 1;
            for (PinboardItemStrip pinboardItemStrip : selectedPinboardItem.getStripItemsList()) {
                if (!pinboardItemStrip.getChildItems().isEmpty()) {
                    index++;
                    LinearLayout layoutItems = null;
                    switch (index - 1) {
                        case 1: {
                            TextView textOneHeading = (TextView)findViewById(R.id.textOneHeading);
                            textOneHeading.setText(pinboardItemStrip.getName());
                            layoutOne.setVisibility(View.VISIBLE);
                            layoutItems = layoutOneItems;
                            break;
                        }
                        case 2: {
                            TextView textTwoHeading = (TextView)findViewById(R.id.textTwoHeading);
                            textTwoHeading.setText(pinboardItemStrip.getName());
                            layoutTwo.setVisibility(View.VISIBLE);
                            layoutItems = layoutTwoItems;
                            break;
                        }
                        case 3: {
                            TextView textThreeHeading = (TextView)findViewById(R.id.textThreeHeading);
                            textThreeHeading.setText(pinboardItemStrip.getName());
                            layoutThree.setVisibility(View.VISIBLE);
                            layoutItems = layoutThreeItems;
                            break;
                        }
                        case 4: {
                            TextView textFourHeading = (TextView)findViewById(R.id.textFourHeading);
                            textFourHeading.setText(pinboardItemStrip.getName());
                            layoutFour.setVisibility(View.VISIBLE);
                            layoutItems = layoutFourItems;
                            break;
                        }
                    }

                    // Stays null only past the fourth non-empty strip, and then that strip adds no
                    // thumbnails.
                    if (layoutItems != null) {
                        for(ElockerItem itemModel: pinboardItemStrip.getChildItems()) {
                            // layout params for each thumbnail image
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(400, 400);
                            params.setMargins(20, 0, 20, 20);

                            ImageView imageView = new ImageView(this);
                            // The icon_image background shows until Picasso fills the view, and it
                            // remains the only image when a child has no preview URL.
                            imageView.setBackgroundResource(R.drawable.icon_image);
                            // The tag carries the child item so that the single shared onClick can
                            // tell which thumbnail was tapped.
                            imageView.setTag(itemModel);

                            if (!itemModel.getPreviewUrl().isEmpty()) {
                                if (appglobals.offlineMode) {
                                    // fit() waits until the view is measured, which is why the
                                    // fixed layout params must be set before the view is laid out.
                                    Picasso.with(this).load(itemModel.getLocalPreviewLocation(this)).fit().centerCrop().into(imageView);
                                }
                                else {
                                    Picasso.with(this).load(itemModel.getPreviewUrl()).fit().centerCrop().into(imageView);
                                }
                            }

                            imageView.setOnClickListener(this);
                            imageView.setLayoutParams(params);
                            layoutItems.addView(imageView);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the thumbnails register this listener, and each one carries an ElockerItem tag, so
        // the cast holds.
        selectedPinboardItem = (ElockerItem)view.getTag();

        Intent intent = new Intent(this, PinboardItemViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selectedItem", selectedPinboardItem);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
    }

    /**
     * Handles clicks by view id. Only the back button is acted on: it closes the screen with the
     * slide_out_right exit animation. Other ids do nothing.
     */
    public void itemSelected(View view) {
        switch (view.getId()) {
            case R.id.imageBackButton: {
                finish();
                overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
                break;
            }
        }
    }

    public ElockerItem getSelectedPinboardItem() {
        return selectedPinboardItem;
    }
}
