/*
 * Main screen of the app: it pages through a shared list of pictures, shows each one's title,
 * credits and date, and builds a slide-in drawer of info rows from the picture's messages and
 * hotspots. Pictures load in batches of 30 through ImageArchiveTask, whose replies come back to
 * onLoaded, and each reply asks for the next batch until one brings nothing new. requestId ties
 * replies to the latest reload. Premium state comes from a cached preference or, depending on the
 * install source, from BillingClient or PurchasingService, and updateAdsVisibility applies it to
 * the ad banner and remove-ads button. Each overlay's clickable flag records whether the regions
 * grid or info drawer is open, and onBackPressed and toggleRegions read it.
 */
package garvino.dailypic;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import garvino.dailypic.backgroundService.JobSchedulerService;
import garvino.dailypic.billing.BillingClient;
import garvino.dailypic.billing.InventoryData;
import garvino.dailypic.billing.PurchaseData;
import garvino.dailypic.billing.PurchaseItem;
import garvino.dailypic.billing.PurchaseReceiver;
import garvino.dailypic.model.ArchiveCallback;
import garvino.dailypic.model.HotSpot;
import garvino.dailypic.model.ImageArchive;
import garvino.dailypic.model.ImageEntry;
import garvino.dailypic.model.Message;
import garvino.dailypic.network.ImageArchiveTask;

/**
 * Receives purchase replies from both billing paths, picture batches from ImageArchiveTask, and
 * callbacks from PurchaseReceiver.
 */
public class MainActivity extends AppCompatActivity implements PurchasingListener, ArchiveCallback, PurchaseReceiver.ReceiverListener {

    /**
     * Static, so SettingsFragment can read it and it outlives this instance; it stays false until
     * the cached flag or a store reply says the pro item is owned.
     */
    public static boolean premium = false;
    /**
     * Info rows that are currently slid fully open. closeInfoRows slides each one back and empties
     * the list, and a row's click handler checks whether the list is empty to decide whether the
     * dimming overlay must change.
     */
    public static ArrayList<View> infoViews = new ArrayList<>();
    /**
     * Handles inventory replies, and ignores them when the query failed or when onDestroy has
     * already nulled billingClient.
     */
    BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
        @Override
        public void onInventoryLoaded(PurchaseData purchaseResult, InventoryData inventoryData) {
            if (purchaseResult.isSuccess() && billingClient != null) {
                premium = inventoryData.hasPurchase("dailypic_pro");
                if(premium){
                    // Only a true result is written to the preference, so a later failed or empty
                    // query never clears the cached premium flag.
                    prefs.edit().putBoolean("isPremium",true).apply();
                    // Membership of the "nonPremium" topic follows the flag: owners leave it and
                    // everyone else joins it.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("nonPremium");
                }else {
                    FirebaseMessaging.getInstance().subscribeToTopic("nonPremium");
                }
                // The store price is appended in brackets to the remove-ads label.
                if(inventoryData.hasDetails("dailypic_pro"))
                {
                    String price = inventoryData.getDetails("dailypic_pro").getPrice();
                    removeAdsButton.setLabelText(getResources().getString(R.string.removeAds)+" ("+price+")");
                }
                updateAdsVisibility();
            }
        }
    };
    /**
     * Handles the result of launchPurchaseFlow. Premium is set for this process only, because the
     * preference is not written here.
     */
    BillingClient.PurchaseUpdateListener purchaseUpdateListener = new BillingClient.PurchaseUpdateListener() {
        @Override
        public void onPurchaseUpdated(PurchaseData purchaseResult, PurchaseItem purchaseItem) {
            if (billingClient != null && purchaseResult.isSuccess()) {
                if (purchaseItem.getSku().equals("dailypic_pro")) {
                    premium = true;
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("nonPremium");
                    updateAdsVisibility();
                }
            }
        }
    };
    private SharedPreferences prefs;
    private ViewPager pager;
    private PhotoPagerAdapter pagerAdapter;
    private BillingClient billingClient;
    private FloatingActionButton removeAdsButton;
    private GridView regionGrid;
    private AdView adView;
    /**
     * Identifies the current load chain. reloadPictures replaces it, so onLoaded drops replies to
     * requests made before the reload.
     */
    private UUID requestId;
    /**
     * Time of the last reload; onResume reloads once this is over two hours old. It is set at
     * construction, so a new instance reloads early only if the list is empty.
     */
    private Date lastLoadTime = new Date();
    /**
     * Time the region grid's adapter was last built; toggleRegions rebuilds it once it is more
     * than an hour old.
     */
    private Date regionsLoadTime = new Date();
    private PurchaseReceiver purchaseReceiver;

    /**
     * While not premium, every call requests a fresh ad, so each call reloads the banner. With
     * premium, both the banner and the remove-ads button are hidden.
     */
    private void updateAdsVisibility() {
        if (!premium) {
            adView.loadAd(new AdRequest.Builder().build());
        }
        removeAdsButton.setVisibility(premium ? View.GONE : View.VISIBLE);
        adView.setVisibility(premium ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the info pane for the picture at position. An out-of-range position, such as 0 on an
     * empty list, does nothing. With updateDrawer false only the texts change, and the existing
     * rows keep their open state.
     */
    public void showPicture(int position, boolean updateDrawer) {
        if (PicUtils.pictures.size() > position) {
            ImageEntry currentImage = PicUtils.pictures.get(position);
            // Splits before the "©" together with an optional space and an ASCII or full-width
            // opening bracket, so "Sunset over the bay (© Some Agency)" gives the heading "Sunset
            // over the bay".
            String[] copyrights = currentImage.copyright.split("\\s?\\(?\\uFF08?\\u00A9");
            findViewById(R.id.infoPane).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.picHeading)).setText(copyrights[0]);
            // Drops the last character, taken to be the closing bracket, and puts "©" back. " Some
            // Agency)" becomes "© Some Agency"; a text without "©" has no credits.
            String picCredits = copyrights.length > 1 ? "\u00A9" + copyrights[1].substring(0, copyrights[1].length() - 1) : "";
            ((TextView) findViewById(R.id.picCredits)).setText(picCredits);
            ((TextView) findViewById(R.id.picDate)).setText(DateFormat.getDateInstance(DateFormat.SHORT).format(currentImage.startDate));
            if(updateDrawer){
                // The old rows are removed below, so references to them are dropped first.
                infoViews.clear();
                ArrayList<Message> messages = new ArrayList<>();
                if(currentImage.messages != null){
                    messages.addAll(Arrays.asList(currentImage.messages));
                }
                if(currentImage.hotspots != null){
                    for (HotSpot spot : currentImage.hotspots) {
                        // Each hotspot becomes a row after the image's own messages, with its
                        // description as title, its query as text and its link as target.
                        messages.add(new Message(spot.description, spot.query, spot.link));
                    }
                }
                LinearLayout infoList = (LinearLayout) findViewById(R.id.infoList);
                infoList.removeAllViews();
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                for (final Message message : messages) {
                    View view = getLayoutInflater().inflate(R.layout.row_infos, infoList, false);
                    TextView infoHead = (TextView) view.findViewById(R.id.headingLine);
                    infoHead.setText(message.title);
                    TextView infoDescr = (TextView) view.findViewById(R.id.descLine);
                    infoDescr.setText(message.text);
                    // Parks the row off-screen to the left with 50 dp still showing. On a 1080 px
                    // wide screen at density 3 the offset is -1080 + 150 = -930.
                    view.setTranslationX(-displayMetrics.widthPixels + 50 * displayMetrics.density);
                    view.findViewById(R.id.infoLink).setOnClickListener(view1 -> {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.link)));
                    });
                    view.setOnClickListener(v -> {
                        // Any nonzero offset means the row is parked, so this click opens it.
                        boolean showing = v.getTranslationX() != 0;
                        // The overlay dims when the first row opens and clears when an open row is
                        // tapped. Opening another row while one is already open leaves the overlay
                        // as it is.
                        if (!showing || infoViews.size() == 0)
                            setOverlayVisible(showing, R.id.info_rect);
                        // Closes every open row, including this one if it was open, so at most one
                        // row ends up open.
                        closeInfoRows();
                        if (showing) {
                            infoViews.add(v);
                            ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", 0);
                            animator.setDuration(300);
                            animator.start();
                        }
                    });
                    infoList.addView(view);
                }
            }
        }
    }

    /**
     * All releases share one try, so an exception in an earlier step skips the later ones, but
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }
            if (billingClient != null) {
                billingClient.dispose();
                // Nulled so billing callbacks still in flight see null and return without touching
                // the destroyed views.
                billingClient = null;
            }
            if(purchaseReceiver != null){
                // purchaseReceiver is set only after billing setup succeeds, so it may still be
                // null here.
                unregisterReceiver(purchaseReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onLoaded(final ImageArchive imageArchive, final UUID fromRequest) {
        // fromRequest must be the same UUID object as requestId, so replies to a request made
        // before the latest reload are ignored.
        if (imageArchive != null && fromRequest == requestId && imageArchive.images.length > 0) {
            boolean newPicAdded = false;
            for (ImageEntry entry : imageArchive.images) {
                boolean alreadyLoaded = false;
                for (ImageEntry pic : PicUtils.pictures) {
                    // Pictures are matched by fullStartDate. An entry whose key is already in the
                    // list is skipped, so overlapping batches add no duplicates.
                    alreadyLoaded = pic.fullStartDate.equals(entry.fullStartDate);
                    if (alreadyLoaded) break;
                }
                if (!alreadyLoaded) {
                    PicUtils.pictures.add(entry);
                    newPicAdded = true;
                }
            }
            // A batch that adds nothing ends the chain of follow-up requests.
            if (!newPicAdded)
                return;
            pagerAdapter.refresh();
            // Only the first batch makes up the whole list, for example 30 images added to an
            // empty list, so the first picture and its drawer are shown once per reload.
            if (imageArchive.images.length == PicUtils.pictures.size()) {
                showPicture(0, true);
            }
            // request the next batch, starting after the pictures already loaded
            new ImageArchiveTask(prefs.getString("region", "en-US"), PicUtils.pictures.size(), 30, requestId).execute(this);
        }
        // Also runs for a null or empty reply. If nothing has loaded, the reload button and an
        // error snackbar appear.
        if (PicUtils.pictures.size() == 0 && fromRequest == requestId) {
            findViewById(R.id.reload_button).setVisibility(View.VISIBLE);
            PicUtils.showSnackbar(this, getResources().getString(R.string.sbDownloadFailed));
        }
    }

    /**
     * Fades the overlay's background between transparent and a translucent black, and sets its
     * clickable flag, which other methods read as the open state.
     */
    public void setOverlayVisible(boolean visible, int overlayId) {
        View overlay = findViewById(overlayId);
        if (overlayId == R.id.info_rect && visible) {
            // While dimmed, tapping the info overlay closes the drawer. The listeners are set only
            // when showing, and setClickable(false) keeps them from firing once the overlay is
            // hidden.
            overlay.setOnClickListener(view -> {
                setOverlayVisible(false, R.id.info_rect);
                closeInfoRows();
            });
        } else if (overlayId == R.id.regions_rect && visible) {
            overlay.setOnClickListener(v -> toggleRegions());
        }
        overlay.setClickable(visible);
        // The start and end colours swap with visible, so hiding fades from the dark tint back to
        // transparent.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.argb(visible ? 0 : 0xbc, 0, 0, 0), Color.argb(visible ? 0xbc : 0, 0, 0, 0));
        animator.addUpdateListener(valueAnimator -> overlay.setBackgroundColor((Integer) valueAnimator.getAnimatedValue()));
        animator.start();
    }

    //opens the link a notification passed in and closes the activity
    void handleNotificationLink(Intent intent) {
        try {
            if (intent.hasExtra("NotificationLink")) {
                final String link = intent.getStringExtra("NotificationLink");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                // finish does not stop the rest of onCreate, which still runs after this returns.
                this.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs from onCreate and from onNewIntent. A cached premium flag skips the store queries
     * entirely.
     */
    void initBilling() {
        premium = prefs.getBoolean("isPremium",false);
        if (premium) {
            updateAdsVisibility();
            return;
        }
        // Installs from the other store use PurchasingService, and all other installs use
        // BillingClient.
        if (!PicUtils.isInstalledFromOtherStore(this)) {
            billingClient = new BillingClient(this, "YOUR_BASE64_LICENSE_KEY");
            billingClient.startSetup(result -> {
                // billingClient is checked again because onDestroy may have nulled it before setup
                // finished.
                if (result.isSuccess() && billingClient != null) {
                    purchaseReceiver = new PurchaseReceiver(this);
                    // Receives purchase-change broadcasts until onDestroy unregisters the
                    // receiver.
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(purchaseReceiver, filter);

                    List<String> skuList = new ArrayList<>();
                    skuList.add("dailypic_pro");
                    //The user maybe is premium. Try to Query the inventory:
                    try {
                        if (billingClient != null) {
                            billingClient.queryInventory(true, skuList, null, purchaseListener);
                        }
                    } catch (BillingClient.BillingException | IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            // Replies arrive in onProductDataResponse, onPurchaseResponse and
            // onPurchaseUpdatesResponse below.
            PurchasingService.registerListener(this, this);
            Set<String> productSkus = new HashSet<String>();
            productSkus.add("dailypic_pro");
            PurchasingService.getProductData(productSkus);
            // Passing true asks for the full purchase history rather than only changes since the
            // last call.
            PurchasingService.getPurchaseUpdates(true);
        }
    }

    /**
     * A null billingClient means either the PurchasingService path or a BillingClient setup that
     * has not finished or has failed. In both cases the purchase goes through PurchasingService.
     */
    public void startPurchase() {
        try {
            if (billingClient != null) {
                // The purchase screen's result comes back through onActivityResult, which hands it
                // to billingClient.
                billingClient.launchPurchaseFlow(this, "dailypic_pro", 10001, purchaseUpdateListener);
            } else {
                PurchasingService.purchase("dailypic_pro");
            }
        } catch (BillingClient.BillingException | IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void restorePurchases(){
        try{
            if(billingClient != null){
                billingClient.queryPurchases(purchaseListener);
            }
        }catch (BillingClient.BillingException | IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a fresh load: a new requestId, an emptied list and a cleared pane, then the first
     * batch of 30 from offset 0.
     */
    void reloadPictures() {
        infoViews.clear();
        lastLoadTime = new Date();
        findViewById(R.id.reload_button).setVisibility(View.INVISIBLE);
        // A new id orphans any batch still in flight from the previous chain.
        requestId = UUID.randomUUID();
        ((TextView) findViewById(R.id.picHeading)).setText("");
        ((TextView) findViewById(R.id.picCredits)).setText("");
        ((TextView) findViewById(R.id.picDate)).setText("");
        PicUtils.pictures.clear();
        pagerAdapter.refresh();
        pager.setAdapter(pagerAdapter);
        findViewById(R.id.infoPane).setVisibility(View.INVISIBLE);
        // The offset is 0 here because the list was just cleared.
        new ImageArchiveTask(prefs.getString("region", "en-US"), PicUtils.pictures.size(), 30, requestId).execute(this);
    }

    public void toggleFabMenu() {
        FloatingActionMenu menu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        // isOpened() changes only after the menu's animation, so the new state is taken first.
        boolean open = !menu.isOpened();
        menu.toggle(true);
        // Opening staggers the buttons as settings 200 ms, download 133 ms and wallpaper 66 ms.
        // Closing reverses this to 66, 133 and 200.
        PicUtils.showFabDelayed(open ? 200 : 66, (FloatingActionButton) findViewById(R.id.settings_button), open);
        PicUtils.showFabDelayed(133, (FloatingActionButton) findViewById(R.id.download_button), open);
        PicUtils.showFabDelayed(!open ? 200 : 66, (FloatingActionButton) findViewById(R.id.wallpaper_button), open);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When billingClient is null, or when it handled the result itself, super is not called.
        if (billingClient != null && !billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the regions grid first, then the info drawer, and only then leaves the
        // screen. The overlays' clickable flags tell which one is open.
        View regionsOverlay = findViewById(R.id.regions_rect);
        View infoOverlay = findViewById(R.id.info_rect);
        if (regionsOverlay.isClickable()) {
            toggleRegions();
        } else if (infoOverlay.isClickable()) {
            closeInfoRows();
            setOverlayVisible(false, R.id.info_rect);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the views are wired up. If a link opens, finish is called, but the rest of
        // onCreate still runs.
        handleNotificationLink(getIntent());
        removeAdsButton = (FloatingActionButton) findViewById(R.id.removeAds_button);
        adView = (AdView) findViewById(R.id.adView);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        pager = (ViewPager) findViewById(R.id.pager);
        // Keeps two pages on each side of the current one loaded.
        pager.setOffscreenPageLimit(2);
        pagerAdapter = new PhotoPagerAdapter(getFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // A page change rebuilds the drawer for the new picture.
                showPicture(i, true);
            }
        });
        ((FloatingActionMenu) findViewById(R.id.fab_menu)).setOnMenuButtonClickListener(view -> toggleFabMenu());
        findViewById(R.id.about_button).setOnClickListener(v -> startActivity(new Intent(MainActivity.this, AboutActivity.class)));
        findViewById(R.id.removeAds_button).setOnClickListener(v -> startPurchase());
        findViewById(R.id.share_button).setOnClickListener(v -> sharePicture());
        findViewById(R.id.region_button).setOnClickListener(v -> toggleRegions());
        findViewById(R.id.download_button).setOnClickListener(v -> downloadPicture());
        findViewById(R.id.settings_button).setOnClickListener(v -> startActivity(new Intent(MainActivity.this, SettingsActivity.class)));
        findViewById(R.id.wallpaper_button).setOnClickListener(v -> {
            if (PicUtils.pictures.size() > 0) {
                PicUtils.setFabEnabled(this, R.id.wallpaper_button, false);
                // Uses the picture on the current page and disables the button first.
                PicUtils.loadBingWallpaper(this, PicUtils.pictures.get(pager.getCurrentItem()), false, null);
            }
        });
        findViewById(R.id.reload_button).setOnClickListener(v -> reloadPictures());
        findViewById(R.id.headingPane).setOnClickListener(v -> {
            if (PicUtils.pictures.size() > 0) {
                ImageEntry currentImage = PicUtils.pictures.get(pager.getCurrentItem());
                if (!currentImage.copyrightLink.equals("javascript:void(0)")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentImage.copyrightLink)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        // prefs must be assigned before this call and before initBilling.
        PicUtils.initPreferences(this, prefs);
        // On recreation only the page is restored, and only if the adapter already has that many
        // pages. The one-time setup in the else branch runs only on first creation.
        if (savedInstanceState != null) {
            int currPos = savedInstanceState.getInt("current_item");
            if (pagerAdapter.getCount() > currPos)
                pager.setCurrentItem(currPos);
        } else {
            PicUtils.initRegion(this,prefs);
            PicUtils.showStartupDialog(this, prefs);
            JobSchedulerService.schedule(this);
        }
        initBilling();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotificationLink(intent);
        // Billing is checked again for each new intent.
        initBilling();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        // Only a successful reply updates the label; every other status is ignored.
        switch (status) {
            case SUCCESSFUL:
                // The pro item's price from PurchasingService is shown the same way as on the
                // inventory path.
                Product currentProduct = response.getProductData().get("dailypic_pro");
                String price = currentProduct.getPrice();
                removeAdsButton.setLabelText(getResources().getString(R.string.removeAds)+" ("+price+")");
                updateAdsVisibility();
                break;

            default:
                break;
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        Receipt receipt = response.getReceipt();
        // Receipts for any other SKU are ignored.
        if (receipt != null && receipt.getSku().equals("dailypic_pro")) {
            switch (status) {
                // Already-owned items and new purchases are handled alike: fulfillment is reported
                // and ads are hidden. Premium is not written to the preference here, so later
                // starts ask the store again.
                case ALREADY_PURCHASED:
                case SUCCESSFUL:
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    premium = true;
                    updateAdsVisibility();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Only the first receipt is checked, and it must be for the pro item for premium
                // to be set.
                if (!response.getReceipts().isEmpty()) {
                    Receipt receipt = response.getReceipts().get(0);
                    if (receipt.getSku().equals("dailypic_pro")) {
                        premium = true;
                        updateAdsVisibility();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Repeats the action once the first permission is granted, with 255 leading to download
        // and 200 to share. A denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 255) {
                downloadPicture();
            } else if (requestCode == 200) {
                sharePicture();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
        // The list may have changed while paused, so the adapter and texts are refreshed without
        // rebuilding the drawer.
        pagerAdapter.refresh();
        showPicture(pager.getCurrentItem(),false);
        Date displayThreshold = new Date();
        displayThreshold.setTime(System.currentTimeMillis() - 7200000L); // 2h
        // A resume 2.5 hours after the last load puts the threshold half an hour after that load,
        // so the pictures reload.
        if (PicUtils.pictures.size() == 0 || displayThreshold.after(lastLoadTime)) {
            reloadPictures();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle data) {
        // onCreate restores this position if the pager has enough pages.
        data.putInt("current_item", pager.getCurrentItem());
        super.onSaveInstanceState(data);
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
    }

    /**
     * Does nothing when the list is empty. Otherwise it disables the download button and starts a
     * download for each URI that PicUtils builds from the current picture's urlBase.
     */
    public void downloadPicture() {
        if (PicUtils.pictures.size() > 0) {
            PicUtils.setFabEnabled(this, R.id.download_button, false);
            Uri[] downloadList = PicUtils.buildDownloadUris(this, PicUtils.pictures.get(pager.getCurrentItem()).urlBase);
            for (Uri picture : downloadList) {
                PicUtils.downloadPicture(this, picture, null, false, null);
            }
        }
    }

    /**
     * The pane counts as shown only at offset 0, and hiding it also closes an open FAB menu. It
     * slides between 0 and one screen width to the left in 150 ms.
     */
    public void toggleInfoPane() {
        View infoPane = findViewById(R.id.infoPane);
        boolean paneShown = infoPane.getTranslationX() == 0;
        FloatingActionMenu menu = (FloatingActionMenu) findViewById(R.id.fab_menu);
        if (paneShown && menu.isOpened()) {
            toggleFabMenu();
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ObjectAnimator animator = ObjectAnimator.ofFloat(infoPane, "translationX", paneShown ? 0 : -displayMetrics.widthPixels, paneShown ? -displayMetrics.widthPixels : 0);
        animator.setDuration(150);
        animator.start();
    }

    public void sharePicture() {
        if (PicUtils.pictures.size() > 0) {
            ImageEntry selectedPicture = PicUtils.pictures.get(pager.getCurrentItem());
            // The current heading text is passed with the picture's urlBase.
            PicUtils.shareImage(this, selectedPicture.urlBase, ((TextView) findViewById(R.id.picHeading)).getText().toString());
        }
    }

    /**
     * Opens or closes the region grid, reading its current state from the overlay's clickable
     * flag.
     */
    public void toggleRegions() {
        boolean regionsOverlayIsVisible = findViewById(R.id.regions_rect).isClickable();
        Date outdated = new Date();
        // One hour before now.
        outdated.setTime(System.currentTimeMillis()-3600000L);
        if (regionGrid == null) {
            // The grid is inflated from its ViewStub on the first call only and reused afterwards.
            regionGrid = (GridView) ((ViewStub) findViewById(R.id.stub)).inflate();
            regionGrid.setAdapter(new RegionAdapter(this));
            regionsLoadTime = new Date();
            regionGrid.setOnItemClickListener((parent, view, position, id) -> {
                String region = ((RegionAdapter) parent.getAdapter()).regions.get(position);
                prefs.edit().putString("region", region).apply();
                // apply updates the in-memory preferences at once, so the reload already reads the
                // new region.
                reloadPictures();
                toggleRegions();
                // Only the children currently laid out are recoloured, and each cell's tag holds
                // its region.
                for(int i=0;i<regionGrid.getChildCount();i++){
                    View v = regionGrid.getChildAt(i);
                    if(region.equals(v.getTag())){
                        v.setBackgroundColor(Color.parseColor("#1582D1"));
                    }else{
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });
        }else if(outdated.after(regionsLoadTime) && !regionsOverlayIsVisible){
            regionGrid.setAdapter(new RegionAdapter(this));
            regionsLoadTime = new Date();
        }
        setOverlayVisible(!regionsOverlayIsVisible, R.id.regions_rect);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Slides the grid in from the left when opening and back out when closing, over 300 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(regionGrid, "translationX", regionsOverlayIsVisible ? 0 : -displayMetrics.widthPixels, regionsOverlayIsVisible ? -displayMetrics.widthPixels : 0);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Slides each open row back to its parked position with 50 dp showing and forgets it. The
     * overlay is left unchanged.
     */
    public void closeInfoRows() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        for (View infoRow : infoViews) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(infoRow, "translationX", -displayMetrics.widthPixels + 50 * displayMetrics.density);
            animator.setDuration(300);
            animator.start();
        }
        infoViews.clear();
    }
}
