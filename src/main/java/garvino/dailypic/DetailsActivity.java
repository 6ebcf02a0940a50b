package garvino.dailypic;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import garvino.dailypic.model.GalleryItem;
import garvino.dailypic.model.ImageDetails;
import garvino.dailypic.model.ImageDetailsCallback;
import garvino.dailypic.network.ImageDetailsTask;

/**
 * The activity which is responsible for showing the whole image including its details.
 */
public class DetailsActivity extends AppCompatActivity implements ImageDetailsCallback {
    GalleryItem photo;
    ImageDetails details;
    /**
     * Set in loadPhoto from the photo date; keeps its previous value, false at first, if parsing
     * the cutoff fails.
     */
    boolean postCutoff;

    /**
     * Configures the UI components and starts loading the details of the photo.
     */
    private void loadPhoto() {
        Glide.with(this).load(PicUtils.buildImageUrl(photo.urlBase, "1920x1080")).into((ImageView) findViewById(R.id.details_image));
        // Hide the FAB menu and info box during loading.
        findViewById(R.id.fab_menu).setVisibility(View.INVISIBLE);
        // Reload also runs through here, so the button is hidden again and reappears only if
        // onLoaded gets no details.
        findViewById(R.id.reload_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.infoPane).setVisibility(View.INVISIBLE);
        // long_info stays hidden after loading whenever the joined paragraph text is empty.
        findViewById(R.id.long_info).setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        // Check whether the photo is newer than the cutoff date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            // The comparison is strict, so a photo dated exactly at midnight of the cutoff day
            // gives false.
            postCutoff = photo.date.after(sdf.parse("20120524")); // Date of cutoff
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Launch the task which loads the details.
        new ImageDetailsTask(photo.id).execute(this);
    }

    /**
     * Configures the state of a floating action button.
     */
    public void setFabState(int id, boolean enabled) {
        FloatingActionButton fab = (FloatingActionButton) findViewById(id);
        // A disabled button is drawn as indeterminate, an enabled one is not.
        fab.setIndeterminate(!enabled);
        fab.setEnabled(enabled);
    }

    /**
     * Handles the loaded details.
     */
    @Override
    public void onLoaded(ImageDetails _details) {
        // Check if the details were loaded successfully.
        if (_details != null) {
            details = _details;
            // Paragraphs are separated by one blank line and trailing newlines are cut, e.g. ["A",
            // "B\n"] becomes "A\n\nB".
            String long_info = TextUtils.join("\n\n", details.paragraphs).replaceAll("\n+$","");
            TextView tv = (TextView) findViewById(R.id.long_info);
            tv.setText(long_info);
            if (long_info.length() > 0)
                tv.setVisibility(View.VISIBLE);

            // Show the FAB menu and info box.
            findViewById(R.id.infoPane).setVisibility(View.VISIBLE);
            // The title split below cuts before the © sign, swallowing an optional space and an
            // ASCII or full-width opening bracket, and drops the last credits character, the
            // closing bracket: "Lake (© Photographer)" gives "Lake" and "© Photographer". A title
            // without a © has no credits.
            findViewById(R.id.fab_menu).setVisibility(View.VISIBLE);

            // Parse the title and split the title from the credits
            String[] splitTitle = details.title.split("\\s?\\(?\\uFF08?\\u00A9");
            ((TextView) findViewById(R.id.picHeading)).setText(splitTitle[0]);
            ((TextView) findViewById(R.id.picCredits)).setText(splitTitle.length > 1 ? "\u00A9" + splitTitle[1].substring(0, splitTitle[1].length() - 1) : "");
            ((TextView) findViewById(R.id.picDate)).setText(DateFormat.getDateInstance(DateFormat.SHORT).format(photo.date));
        } else {
            findViewById(R.id.reload_button).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
    }

    /**
     * Disables the download button after it was pressed.
     */
    public void disableDownloadButton() {
        setFabState(R.id.download_button, false);
    }

    /**
     * Called when the user presses the share button in the FAB; does nothing.
     */
    public void onShareClicked() {}

    /**
     * Opens or closes the FAB menu.
     */
    public void toggleFabMenuItems() {
        FloatingActionMenu fabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        // isOpened() changes only after the menu's animation, so the new state is taken first.
        boolean open = !fabMenu.isOpened();
        fabMenu.toggle(true);

        // The delays mirror on open: download, wallpaper and share get 200/133/66 ms or
        // 66/133/200 ms, so the stagger runs in opposite directions.
        PicUtils.showFabDelayed(open ? 200 : 66, (FloatingActionButton) findViewById(R.id.download_button), open);
        PicUtils.showFabDelayed(133, (FloatingActionButton) findViewById(R.id.wallpaper_button), open);
        PicUtils.showFabDelayed(open ? 66 : 200, (FloatingActionButton) findViewById(R.id.share_button), open);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        // Make sure the UI is responsive to user input.
        findViewById(R.id.share_button).setOnClickListener((View v) -> onShareClicked());
        findViewById(R.id.download_button).setOnClickListener((View v) -> disableDownloadButton());
        findViewById(R.id.wallpaper_button).setOnClickListener((View v) -> setFabState(R.id.wallpaper_button, false));
        findViewById(R.id.reload_button).setOnClickListener((View v) -> loadPhoto());
        findViewById(R.id.infoPane).setOnClickListener((View v) -> {
            // With a null or empty link, tapping the info box does nothing.
            if (details.link != null && !details.link.equals("")) { // Open the url in a web browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(details.link)));
            }
        });

        // Show or hide the detailed info box
        findViewById(R.id.details_image).setOnClickListener((View v) -> {
            View infoPane = findViewById(R.id.infoPane);
            View longInfo = findViewById(R.id.long_info);
            int height = longInfo.getHeight();
            View actionButtonMenuPane = findViewById(R.id.actionButtonMenuPane);
            // The info box counts as shown while it is not shifted sideways; each tap toggles
            // between the two states.
            boolean infoShown = infoPane.getTranslationX() == 0;

            // Close the FAB menu if the info box will also be closed.
            FloatingActionMenu fabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
            // The FAB menu is toggled only on the hide path, and only when fabMenu.isOpened() holds.
            if (infoShown && fabMenu.isOpened())
                toggleFabMenuItems();

            // Determine the resolution of the screen.
            Point res = new Point();
            // Hiding slides infoPane one screen width to the left and long_info down by its own
            // height; showing reverses both over the same 300 ms.
            getWindowManager().getDefaultDisplay().getSize(res);

            // Configure the animations.
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(infoPane, "translationX", infoShown ? 0 : -res.x, infoShown ? -res.x : 0);
            oa1.setDuration(300);
            oa1.start();
            ObjectAnimator oa2 = ObjectAnimator.ofFloat(longInfo, "translationY", infoShown ? 0 : height, infoShown ? height : 0);
            oa2.setDuration(300);
            oa2.start();

            // Move the button menu along with the long_info view.
            int movementDistance = infoShown ? height : -height;
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    CoordinatorLayout.LayoutParams params =
                            (CoordinatorLayout.LayoutParams) actionButtonMenuPane.getLayoutParams();
                    // bottomMargin runs from 0 to -height when hiding and from -height back to 0
                    // when showing; with height 400, half time gives -200 either way.
                    params.bottomMargin = (int) ((infoShown ? 0 : -height) - movementDistance * interpolatedTime);
                    actionButtonMenuPane.setLayoutParams(params);
                }
            };
            a.setDuration(300);
            actionButtonMenuPane.startAnimation(a);
        });

        // If the photos are not in memory anymore, we don't have any data to show.
        if (PicUtils.pictureDetails.size() == 0) {
            // Listeners are already registered above this exit. PicUtils.pictureDetails is static,
            // so it starts empty in a new process.
            finish();
            return;
        }

        // Extract the photo from the index given in the intent.
        Bundle extras = getIntent().getExtras();
        // index is a position in PicUtils.pictureDetails, not in the gallery's adapter list.
        int index = extras.getInt("index");
        photo = PicUtils.pictureDetails.get(index);

        // Show or hide the FAB menu.
        FloatingActionMenu fabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        fabMenu.setOnMenuButtonClickListener((View v) -> toggleFabMenuItems());

        // Make the long info box scrollable, and start loading the details.
        ((TextView) findViewById(R.id.long_info)).setMovementMethod(new ScrollingMovementMethod());
        loadPhoto();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If the permission was granted, apply the requested feature.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Code 255 maps to the download button and 200 to share; a cancelled request can
            // deliver an empty grantResults, which the length check skips.
            if (requestCode == 255) {
                disableDownloadButton();
            } else if (requestCode == 200) {
                onShareClicked();
            }
        }
    }
}
