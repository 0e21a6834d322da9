/*
 * Shows the membership tiers as a card slider and sells them through Google Play Billing or Huawei
 * IAP, chosen by the value MobileServiceProvider returns. On the Google path onAttach connects the
 * billing client and loads prices into mSkuPrice. On the Huawei path onCreateView queries owned
 * purchases, and that chain then loads product info and prices. Each time the slider settles on a
 * new card, onActiveCardChange swaps the title, price, tag and description, or shows the owned
 * note instead. The purchase button buys the active card's product; results come back through
 * onPurchasesUpdated or onActivityResult, which save memberships in MembershipViewModel and
 * recreate the activity.
 */
package com.RK.voiceover.membership;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.RK.voiceover.cardslider.CardSliderLayoutManager;
import com.RK.voiceover.cardslider.CardSnapHelper;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.membership.common.CipherUtil;
import com.RK.voiceover.membership.common.ExceptionHandle;
import com.RK.voiceover.membership.common.IapApiCallback;
import com.RK.voiceover.membership.common.IapRequestHelper;
import com.RK.voiceover.membership.viewmodels.MembershipViewModel;
import com.RK.voiceover.utility.MobileServiceProvider;
import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The billing client set up in setupBillingClient reports purchases to onPurchasesUpdated and
 * acknowledgements to onAcknowledgePurchaseResponse, both on this fragment.
 */
public class SubscriptionFragment extends Fragment implements
        PurchasesUpdatedListener,
        AcknowledgePurchaseResponseListener {

    private static final String TAG = "SubscriptionFragment";

    /**
     * Card images; the length of this array sets the adapter's item count. Index i here lines up
     * with index i of membershipNames, descriptions, notes, purchaseTags, mSkuPrice and SKU_LIST,
     * so all of them must keep the same order.
     */
    private final int[] pics = {
            R.drawable.lite_membership,
            R.drawable.premium_membership,
            R.drawable.lifetime_membership,
    };

    /**
     * Titles cross-faded by setCardText; read with the card position taken modulo the array
     * length.
     */
    private final String[] membershipNames = {
            "Premium",
            "Plus",
            "Lifetime",
    };

    private final int[] descriptions = {
            R.string.premium_membership_desc,
            R.string.plus_membership_desc,
            R.string.lifetime_membership_desc
    };

    /**
     * Text shown in place of the price once the tier at that card is owned. Unlike the other
     * arrays it is indexed by the raw position, with no modulo.
     */
    private final int[] notes = {
            R.string.premium_note,
            R.string.plus_note,
            R.string.lifelong_note
    };

    private final String[] purchaseTags = {
            "GET PREMIUM ",
            "GET PLUS ",
            "GET LIFETIME ",
    };

    /**
     * Position of the card whose texts are on screen. It starts at 0, matching the texts set in
     * onCreateView. onActiveCardChange skips a position equal to it and compares against it to
     * choose the slide direction.
     */
    private int currentPosition;

    private LottieAnimationView lottieAnimationView;

    private FrameLayout priceFrameLayout;

    private TextSwitcher membershipNotes;
    private TextSwitcher purchaseTextSwitcher;
    private TextSwitcher descriptionsSwitcher;
    private TextSwitcher getMembershipSwitcher;

    /**
     * The two title views take turns: whichever has the higher alpha counts as visible, and the
     * other is brought in over it.
     */
    private TextView purchaseCardTextView;
    private TextView purchaseCard2TextView;

    private CardSliderLayoutManager layoutManger;
    private RecyclerView recyclerView;
    private ViewFlipper membershipFlipper;
    private MembershipViewModel mMembershipViewModel;

    /**
     * Length of the title cross-fade in setCardText, read from resources in onCreateView.
     */
    private long purchaseCardAnimDuration;

    /**
     * purchaseCardOffset1 is the x where the visible title rests; purchaseCardOffset2, one card
     * width, is the x where a title waits off to the right.
     */
    private int purchaseCardOffset1;
    private int purchaseCardOffset2;

    /**
     * SKU_LIST keeps these IDs in card order, so purchaseGMSProduct turns the active position
     * straight into a product ID by index.
     */
    private static final String SKU_BE_PREMIUM = "remove_voiceover_ads";
    private static final String SKU_JOURNEY = "be_part_of_journey";
    private static final String SKU_LIFELONG = "all_features_lifelong";
    private static final String[] SKU_LIST = new String[]{
            SKU_BE_PREMIUM,
            SKU_JOURNEY,
            SKU_LIFELONG
    };

    //huawei
    private static final String HW_SKU_BE_PREMIUM = "remove_voiceover_ads";
    /**
     * Only this Huawei ID differs from its Google counterpart; the Huawei switch statements and
     * the product-info request use these constants.
     */
    private static final String HW_SKU_JOURNEY = "voiceover_premium_user";
    private static final String HW_SKU_LIFELONG = "all_features_lifelong";

    /**
     * Filled by showHMSAvailableProduct in the order the server returns products. An empty list is
     * taken to mean products have not been fetched, and both restore and purchase stop on it.
     */
    private List<ProductInfo> HW_PRODUCT_LIST =  new ArrayList<>();

    private SubscriptionAdapter subscriptionAdapter;
    /**
     * Prices per card, holding the placeholder until an async price query writes each entry by
     * product ID. They are read only when a card becomes active.
     */
    private String[] mSkuPrice = new String[]{"...", "...", "..."};
    // a variable to record timestamp of last purchase click
    private long mLastPurchaseClickTime = 0;
    /**
     * Created only on the Google path in onAttach, so it stays null on Huawei devices;
     * restoreGMSPurchase checks for that.
     */
    private BillingClient mBillingClient;
    private List<String> mSkuList = new ArrayList<>();
    /**
     * Replaced by the SKU details query result. Until that result arrives the list is empty, so
     * purchaseGMSProduct finds no match and launches nothing.
     */
    private List<SkuDetails> mSkuDetailsList = new ArrayList<>();

    /**
     * Set only when the provider is 1; every Huawei request below passes it to IapRequestHelper.
     */
    private IapClient mHwIAPClient;
    /**
     * The one product type passed to every IapRequestHelper call, so product info, purchase
     * intents and owned-purchase queries all use the same type.
     */
    private static final int PRODUCT_TYPE_JOURNEY = 1;

    /**
     * The adapter is built once, in the constructor rather than onCreateView, so the same instance
     * is reused each time the view is recreated.
     */
    public SubscriptionFragment() {
        // Required empty public constructor
        subscriptionAdapter = new SubscriptionAdapter(pics, pics.length, new OnCardClickListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_membership, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);

        // Scoped to the activity, so membership state saved here is shared with anything else that
        // gets MembershipViewModel from the same activity.
        mMembershipViewModel = new ViewModelProvider(getActivity()).get(MembershipViewModel.class);

        FrameLayout membershipPurchase = v.findViewById(R.id.membership_purchase);
        membershipFlipper = v.findViewById(R.id.membershipFlipper);
        priceFrameLayout = v.findViewById(R.id.frameLayout);
        lottieAnimationView = v.findViewById(R.id.lottieAnimationView);

        v.findViewById(R.id.back).setOnClickListener(view -> getParentFragmentManager().popBackStack());

        recyclerView.setAdapter(subscriptionAdapter);
        recyclerView.setHasFixedSize(true);

        // Reacting only when scrolling goes idle updates the texts once per settled card instead
        // of on every scroll frame.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onActiveCardChange();
                }
            }
        });

        // 0 = Google mobile services, 1 = Huawei mobile services
        if(MobileServiceProvider.getInstance().getMobileServiceProvider() == 1) {
            // The Huawei startup chain is queryHMSPurchases, then getProductPurchaseState, then
            // showHMSAvailableProduct. On this path, prices load only after the owned-purchase
            // query succeeds.
            mHwIAPClient = Iap.getIapClient(getContext());
            queryHMSPurchases(null);
        }

        // Provider values other than 0 and 1 leave the button doing nothing.
        membershipPurchase.setOnClickListener(view -> {
            int mobileService = MobileServiceProvider.getInstance().getMobileServiceProvider();
            switch (mobileService){
                case 0:
                    purchaseGMSProduct();
                    break;
                case 1:
                    purchaseHMSProduct();
                    break;
            }
        });

        v.findViewById(R.id.restore_purchase).setOnClickListener(view -> {
            int mobileService = MobileServiceProvider.getInstance().getMobileServiceProvider();
            switch (mobileService){
                case 0:
                    restoreGMSPurchase();
                    break;
                case 1:
                   restoreHMSPurchase();
                    break;
            }
        });

        // The snap helper attached below settles the slider on one card, and getActiveCardPosition
        // reports that card to every purchase and text-update path.
        layoutManger = new CardSliderLayoutManager(240, 520, 60);

        recyclerView.setLayoutManager(layoutManger);
        new CardSnapHelper().attachToRecyclerView(recyclerView);

        purchaseCardAnimDuration = getResources().getInteger(R.integer.labels_animation_duration);
        purchaseCardOffset1 = getResources().getDimensionPixelSize(R.dimen.left_offset);
        purchaseCardOffset2 = getResources().getDimensionPixelSize(R.dimen.card_width);

        purchaseCardTextView = v.findViewById(R.id.tv_country_1);
        purchaseCard2TextView = v.findViewById(R.id.tv_country_2);

        // The first title starts at its resting x and fully visible. The second waits one card
        // width to the right with alpha 0, so the first setCardText call picks the first view as
        // the visible one.
        purchaseCardTextView.setX(purchaseCardOffset1);
        purchaseCard2TextView.setX(purchaseCardOffset2);

        purchaseCardTextView.setText(membershipNames[0]);
        purchaseCard2TextView.setAlpha(0f);

        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "open-sans-extrabold.ttf");

        purchaseCardTextView.setTypeface(tf);
        purchaseCard2TextView.setTypeface(tf);

        purchaseTextSwitcher = v.findViewById(R.id.ts_temperature);

        purchaseTextSwitcher.setFactory(new TextViewFactory(R.style.TemperatureTextView, true));
        // Price queries are async, so this shows whatever mSkuPrice[0] holds now, usually the
        // placeholder. The price text changes only when the active card changes.
        purchaseTextSwitcher.setCurrentText(mSkuPrice[0]);

        getMembershipSwitcher = v.findViewById(R.id.membership_text);

        getMembershipSwitcher.setFactory(new TextViewFactory(R.style.TemperatureTextView, true));
        getMembershipSwitcher.setCurrentText(purchaseTags[0]);

        descriptionsSwitcher = v.findViewById(R.id.ts_description);

        descriptionsSwitcher.setInAnimation(getContext(), android.R.anim.fade_in);
        descriptionsSwitcher.setOutAnimation(getContext(), android.R.anim.fade_out);

        descriptionsSwitcher.setFactory(new TextViewFactory(R.style.DescriptionTextView, false));
        descriptionsSwitcher.setCurrentText(getString(descriptions[0]));

        membershipNotes = v.findViewById(R.id.membership_notes);

        membershipNotes.setInAnimation(getContext(), android.R.anim.fade_in);
        membershipNotes.setOutAnimation(getContext(), android.R.anim.fade_out);

        // No initial text is set here; membershipNotes gets text only when an owned card becomes
        // active.
        membershipNotes.setFactory(new TextViewFactory(R.style.NoteTextView, false));

        return v;
    }

    /**
     * Builds a client that reports purchases to this fragment and starts connecting. Only a setup
     * result of OK goes on to fetch product details. It returns without doing anything if the
     * fragment has no context.
     */
    private void setupBillingClient() {

        if(getContext() == null){
            return;
        }

        mBillingClient = BillingClient.newBuilder(getContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    getGMSAvailableProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; getGMSAvailableProducts checks isReady before it
                // queries.
                Log.e("SubscriptionFragment", "onBillingServiceDisconnected");
            }
        });
    }


    /**
     * Restores from the purchases cached by the billing client. Only acknowledged purchases are
     * restored, each saved under its tier name, with one alert per acknowledged purchase. Nothing
     * is shown when the list is null or empty.
     */
    private void restoreGMSPurchase(){

        if(mBillingClient == null){
            alert("Error occurred");
            return;
        }

        Purchase.PurchasesResult queryPurchase = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases;
        if (null != queryPurchase.getPurchasesList()) {

            purchases = queryPurchase.getPurchasesList();

            for (Purchase item : purchases) {
                if (item.isAcknowledged()) {
                    switch (item.getSku()) {
                        case SKU_BE_PREMIUM:
                            mMembershipViewModel.saveMembership("premiumuser");
                            break;
                        case SKU_JOURNEY:
                            mMembershipViewModel.saveMembership("vo_journey_partner");
                            break;
                        case SKU_LIFELONG:
                            mMembershipViewModel.saveMembership("vo_lifelong");
                            break;
                    }
                    alert("Membership restored...");
                }
            }
        }
    }

    private void restoreHMSPurchase(){

        // An empty product list is taken to mean the Huawei fetch failed, so the user is told to
        // check connection and login instead of querying.
        if(HW_PRODUCT_LIST.size() == 0) {
            Notification.newInstance("Unable to fetch products. " +
                    "Make sure you have internet connection and logged in with Huawei ID").show(
                    getActivity().getSupportFragmentManager(),
                    "Notification");
            return;
        }

        // Starts again from the first page; getProductPurchaseState saves a membership for each
        // verified owned product.
        queryHMSPurchases(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (layoutManger != null && recyclerView != null) {
            // Smoothly scrolls the slider to position 2 on every start. When it settles, the idle
            // scroll listener calls onActiveCardChange for that card.
            layoutManger.smoothScrollToPosition(recyclerView, null, 2);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Runs before onCreateView, so on the Google path the billing connection and price query
        // start before the view exists.
        int mobileServiceProvider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        if(mobileServiceProvider == 0) {
            // get product list
            mSkuList.add(SKU_BE_PREMIUM);
            mSkuList.add(SKU_JOURNEY);
            mSkuList.add(SKU_LIFELONG);

            // setup billing client to fetch product
            setupBillingClient();
        }
    }

    /**
     * Called only after a successful billing setup. Prices are written by matching the SKU rather
     * than by list index, so the order of the returned list does not matter.
     */
    private void getGMSAvailableProducts() {
        if (mBillingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(mSkuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();

            // On an OK result the stored details list is replaced even when it is null; prices are
            // copied only from a non-null list.
            mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mSkuDetailsList = skuDetailsList;
                            if(skuDetailsList != null) {
                                for (SkuDetails item : skuDetailsList) {
                                    switch (item.getSku()) {
                                        case SKU_BE_PREMIUM:
                                            mSkuPrice[0] = item.getPrice();
                                            break;
                                        case SKU_JOURNEY:
                                            mSkuPrice[1] = item.getPrice();
                                            break;
                                        case SKU_LIFELONG:
                                            mSkuPrice[2] = item.getPrice();
                                            break;
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Shows a waiting notification, then asks for info on all three Huawei products. Each returned
     * product is appended to HW_PRODUCT_LIST and its price stored in the matching mSkuPrice slot
     * by product ID.
     */
    private void showHMSAvailableProduct(){

        List<String> productsList = new ArrayList<>();
        productsList.add(HW_SKU_BE_PREMIUM);
        productsList.add(HW_SKU_JOURNEY);
        productsList.add(HW_SKU_LIFELONG);

        Notification fetchingNotification = Notification.newInstance("Fetching product from server. " +
                "Make sure you have internet connection adn logged in with Huawei ID");

        fetchingNotification.show(
                getActivity().getSupportFragmentManager(),
                "Notification");

        IapRequestHelper.obtainProductInfo(mHwIAPClient, productsList,
                PRODUCT_TYPE_JOURNEY, new IapApiCallback<ProductInfoResult>() {
                    @Override
                    public void onSuccess(ProductInfoResult result) {
                        // A null result or null product list leaves HW_PRODUCT_LIST unchanged and
                        // only shows a toast.
                        if (null != result && null != result.getProductInfoList()) {

                            for(ProductInfo productInfo : result.getProductInfoList()){
                                HW_PRODUCT_LIST.add(productInfo);
                                switch (productInfo.getProductId()){
                                    case HW_SKU_BE_PREMIUM:
                                        mSkuPrice[0] = productInfo.getPrice();
                                        break;
                                    case HW_SKU_JOURNEY:
                                        mSkuPrice[1] = productInfo.getPrice();
                                        break;
                                    case HW_SKU_LIFELONG:
                                        mSkuPrice[2] = productInfo.getPrice();
                                        break;
                                }

                                // The waiting notification is dismissed with state loss allowed,
                                // so it can close even after the activity has saved its state.
                                if(fetchingNotification != null){
                                    fetchingNotification.dismissAllowingStateLoss();
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), "Unable to obtain products",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        if(fetchingNotification != null) {
                            fetchingNotification.dismissAllowingStateLoss();
                        }
                        Toast.makeText(getContext(), "Unable to fetch",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Buys the product on the active card. For example, an active position of 4 gives 4 % 3 = 1,
     * so SKU_JOURNEY is bought. The modulo keeps the index inside SKU_LIST.
     */
    private void purchaseGMSProduct() {

        FragmentActivity act = getActivity();

        if(act== null){
            return;
        }

        int position = layoutManger.getActiveCardPosition();
        String PRODUCT_ID = SKU_LIST[position % SKU_LIST.length];

        // Do not allow multiple purchase clicks within 3s
        long currentTimestamp = SystemClock.elapsedRealtime();
        // For example, a click at 10000 ms followed by another at 11500 ms gives 1500 < 3000, so
        // the second click is ignored. Because elapsedRealtime is monotonic, clock changes cannot
        // skip this check.
        if (currentTimestamp - mLastPurchaseClickTime < 3000) {
            return;
        }
        mLastPurchaseClickTime = SystemClock.elapsedRealtime();

        // select product to purchase, then construct the billing flow and launch it
        for (SkuDetails item : mSkuDetailsList) {
            // A linear search of the queried details. If the wanted SKU is absent, the timestamp
            // has still been updated and no flow is started.
            if (PRODUCT_ID.equals(item.getSku())) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(item)
                        .build();
                // The outcome comes back asynchronously through onPurchasesUpdated.
                mBillingClient.launchBillingFlow(act, billingFlowParams);
                break;
            }
        }

    }

    private void purchaseHMSProduct() {
        if(getActivity() == null){
            return;
        }

        // The card position is mapped onto HW_PRODUCT_LIST by index modulo its size. Which product
        // a card buys therefore follows the order in which products were appended, not SKU_LIST.
        int position = layoutManger.getActiveCardPosition();

        // Checking for an empty list also keeps the modulo below from dividing by zero.
        if(HW_PRODUCT_LIST.size() == 0) {
            Notification.newInstance("Unable to initiate purchase. " +
                    "Make sure you have internet connection and logged in with Huawei ID").show(
                    getActivity().getSupportFragmentManager(),
                    "Notification");
            Log.e(TAG, "Unable to fetch product list. Retry ..");
            return;
        }

        ProductInfo productInfo = HW_PRODUCT_LIST.get(position % HW_PRODUCT_LIST.size());

        // Do not allow multiple purchase clicks within 3s
        long currentTimestamp = SystemClock.elapsedRealtime();
        if (currentTimestamp - mLastPurchaseClickTime < 3000) {
            return;
        }
        mLastPurchaseClickTime = SystemClock.elapsedRealtime();

        IapRequestHelper.createPurchaseIntent(mHwIAPClient, productInfo.getProductId(),
                PRODUCT_TYPE_JOURNEY, new IapApiCallback<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        if(result == null){
                            return;
                        }

                        // Each product gets its own request code, so onActivityResult and
                        // applyHMSPurchase can tell from the code alone which tier was bought.
                        switch (productInfo.getProductId()){
                            case HW_SKU_BE_PREMIUM:
                                IapRequestHelper.startResolutionForResult(
                                        getActivity(), result.getStatus(), 4002);
                                break;
                            case HW_SKU_JOURNEY:
                                IapRequestHelper.startResolutionForResult(
                                        getActivity(), result.getStatus(), 4003);
                                break;
                            case HW_SKU_LIFELONG:
                                IapRequestHelper.startResolutionForResult(
                                        getActivity(), result.getStatus(), 4004);
                                break;
                        }
                    }
                    @Override
                    public void onFail(Exception e) {
                        // When the helper returns 0 nothing more happens. When the product is
                        // already owned, owned purchases are queried again so the membership is
                        // saved from the server's record.
                        int errCode = ExceptionHandle.handle(getActivity(), e);
                        if (errCode == 0) {
                            return;
                        } else if(errCode == OrderStatusCode.ORDER_PRODUCT_OWNED){
                            queryHMSPurchases(null);
                        }
                    }
                });
    }

    /**
     * Skips NO_POSITION, which is reported while no card is active, and also skips the card
     * already on screen. This keeps repeated idle events from replaying the animations.
     */
    private void onActiveCardChange() {
        final int pos = layoutManger.getActiveCardPosition();

        if (pos == RecyclerView.NO_POSITION || pos == currentPosition) {
            return;
        }

        onActiveCardChange(pos);
    }

    /**
     * Applies card pos to every text. Moving to a lower position, such as from 2 to 1, makes
     * left2right true, so the price slides in from the left and the tag from the bottom; moving to
     * a higher position uses the opposite directions.
     */
    private void onActiveCardChange(int pos) {
        int[] animH = new int[]{R.anim.card_slide_in_right, R.anim.card_slide_out_left};
        int[] animV = new int[]{R.anim.card_slide_in_top, R.anim.card_slide_out_bottom};

        final boolean left2right = pos < currentPosition;

        if (left2right) {
            animH[0] = R.anim.card_slide_in_left;
            animH[1] = R.anim.card_slide_out_right;

            animV[0] = R.anim.card_slide_in_bottom;
            animV[1] = R.anim.card_slide_out_top;
        }

        setCardText(membershipNames[pos % membershipNames.length], left2right);

        // The view model decides per position whether the tier is owned. If it is, the flipper's
        // second child and the note replace the price, tag and description.
        boolean checkMembership = mMembershipViewModel.checkMembership(pos);

        if (checkMembership) {
            membershipFlipper.setDisplayedChild(1);
            priceFrameLayout.setVisibility(View.GONE);
            membershipNotes.setCurrentText(getString(notes[pos]));
            lottieAnimationView.playAnimation();
        } else {
            membershipFlipper.setDisplayedChild(0);
            priceFrameLayout.setVisibility(View.VISIBLE);
            // animate price text changing
            purchaseTextSwitcher.setInAnimation(getContext(), animH[0]);
            purchaseTextSwitcher.setOutAnimation(getContext(), animH[1]);

            // Shows the current contents of mSkuPrice, so a price that arrives after this card was
            // activated appears only when the card is left and revisited.
            purchaseTextSwitcher.setText(mSkuPrice[pos % mSkuPrice.length]);

            getMembershipSwitcher.setInAnimation(getContext(), animV[0]);
            getMembershipSwitcher.setOutAnimation(getContext(), animV[1]);

            getMembershipSwitcher.setText(purchaseTags[pos % purchaseTags.length]);
            // and description
            descriptionsSwitcher.setText(getString(descriptions[pos % descriptions.length]));
        }

        // Updated after the texts change, so the next call can compare against this card for both
        // the duplicate check and the direction.
        currentPosition = pos;
    }

    /**
     * Treats the title with the higher alpha as visible. The hidden title is placed on the side
     * the motion comes from, given the new text, and then both animate together: it fades in and
     * moves to purchaseCardOffset1 while the old title fades out toward the other side. For
     * example, with left2right false the new title starts at purchaseCardOffset2 and the old one
     * leaves toward x = 0.
     */
    private void setCardText(String text, boolean left2right) {
        TextView invisibleText;
        TextView visibleText;

        if (purchaseCardTextView.getAlpha() > purchaseCard2TextView.getAlpha()) {
            visibleText = purchaseCardTextView;
            invisibleText = purchaseCard2TextView;
        } else {
            visibleText = purchaseCard2TextView;
            invisibleText = purchaseCardTextView;
        }

        final int vOffset;
        if (left2right) {
            invisibleText.setX(0);
            vOffset = purchaseCardOffset2;
        } else {
            invisibleText.setX(purchaseCardOffset2);
            vOffset = 0;
        }

        invisibleText.setText(text);

        ObjectAnimator iAlpha = ObjectAnimator.ofFloat(invisibleText, "alpha", 1f);
        ObjectAnimator vAlpha = ObjectAnimator.ofFloat(visibleText, "alpha", 0f);
        ObjectAnimator iX = ObjectAnimator.ofFloat(invisibleText, "x", purchaseCardOffset1);
        ObjectAnimator vX = ObjectAnimator.ofFloat(visibleText, "x", vOffset);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(iAlpha, vAlpha, iX, vX);
        animSet.setDuration(purchaseCardAnimDuration);
        animSet.start();
    }

    /**
     * Only a click on a card to the right of the active one has an effect: the slider scrolls
     * there and the texts update at once. The idle event after that scroll then sees pos ==
     * currentPosition and does nothing more.
     */
    private class OnCardClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final CardSliderLayoutManager lm = (CardSliderLayoutManager) recyclerView.getLayoutManager();

            if (lm == null) {
                return;
            }

            // Clicks during a smooth scroll are ignored, because the active position is still
            // changing.
            if (lm.isSmoothScrolling()) {
                return;
            }

            final int activeCardPosition = lm.getActiveCardPosition();
            if (activeCardPosition == RecyclerView.NO_POSITION) {
                return;
            }

            final int clickedPosition = recyclerView.getChildAdapterPosition(view);

            if (clickedPosition > activeCardPosition) {
                recyclerView.smoothScrollToPosition(clickedPosition);
                onActiveCardChange(clickedPosition);
            }

        }
    }

    /**
     * Builds the TextViews that each TextSwitcher alternates between, applying the given style and
     * optional centring.
     */
    private class TextViewFactory implements ViewSwitcher.ViewFactory {

        final int styleId;
        final boolean center;

        TextViewFactory(int styleId, boolean center) {
            this.styleId = styleId;
            this.center = center;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View makeView() {
            TextView tv = new TextView(getContext());
            if (center) {
                tv.setGravity(Gravity.CENTER);
            }

            // The setTextAppearance(int) overload exists only from API 23, so older devices use
            // the Context form; that form is deprecated, hence the annotation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                tv.setTextAppearance(getContext(), styleId);
            } else {
                tv.setTextAppearance(styleId);
            }

            return tv;
        }

    }

    /**
     * Shows a one-button dialog, posted to the UI thread so callers on any thread can use it.
     * Nothing is shown once the fragment has no activity.
     */
    private void alert(String msg) {

        FragmentActivity activity = getActivity();
        if(activity == null){
            return;
        }

        activity.runOnUiThread(()->{
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(msg);

                builder.setNeutralButton("OK", null);

                AlertDialog alert = builder.create();
                alert.show();
            }

        });
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // Only a successful acknowledgement is reported; a failed one shows nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            alert("Purchase successful");
        }
    }

    /**
     * The cases fall through on purpose, so higher tiers also save every lower one. SKU_LIFELONG
     * saves all three names, SKU_JOURNEY saves journey and premium, and SKU_BE_PREMIUM saves only
     * premium.
     */
    private void applyGMSPurchase(Purchase purchase) {
        switch (purchase.getSku()) {
            case SKU_LIFELONG:
                mMembershipViewModel.saveMembership("vo_lifelong");
            case SKU_JOURNEY:
                mMembershipViewModel.saveMembership("vo_journey_partner");
            case SKU_BE_PREMIUM:
                mMembershipViewModel.saveMembership("premiumuser");
        }

        FragmentActivity activity = getActivity();
        if(activity != null){
            // Recreating the host activity also rebuilds this fragment and its view.
            activity.recreate();
        }
    }

    /**
     * Uses the same cumulative fall-through as applyGMSPurchase, but keyed on the request codes
     * from purchaseHMSProduct: 4004 saves all three names, 4003 two, and 4002 one.
     */
    private void applyHMSPurchase(int requestCode) {
        switch (requestCode) {
            case 4004:
                mMembershipViewModel.saveMembership("vo_lifelong");
            case 4003:
                mMembershipViewModel.saveMembership("vo_journey_partner");
            case 4002:
                mMembershipViewModel.saveMembership("premiumuser");
        }

        FragmentActivity activity = getActivity();
        if(activity != null){
            activity.recreate();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Every purchase in an OK update goes through handlePurchase. An already-owned result is
        // only logged; any other code, including a user cancel, shows the failure alert.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.e(TAG, "Item already purchased");
        } else {
            alert("Purchase failed");
        }
    }

    /**
     * Pending purchases are ignored here; only PURCHASED ones are granted. The membership is saved
     * before acknowledgement, and acknowledgement is requested only if the purchase has not
     * already been acknowledged. Its result goes to onAcknowledgePurchaseResponse.
     */
    private void handlePurchase(Purchase item) {
        if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            applyGMSPurchase(item);

            if (!item.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(item.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }

        }
    }

    /**
     * Fetches owned purchases one page at a time: each page is processed, then a non-empty
     * continuation token starts the next page by recursion. Pass null to start from the first
     * page. getProductPurchaseState ends by calling showHMSAvailableProduct, so every page also
     * starts a product-info fetch.
     */
    private void queryHMSPurchases(String continuationToken) {

        IapRequestHelper.obtainOwnedPurchases(mHwIAPClient, PRODUCT_TYPE_JOURNEY, continuationToken,
                new IapApiCallback<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        getProductPurchaseState(result);

                        if (result != null && !TextUtils.isEmpty(result.getContinuationToken())) {
                            queryHMSPurchases(result.getContinuationToken());
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        Notification.newInstance("Unable to fetch products. " +
                                "Make sure you have internet connection and logged in with Huawei ID").show(
                                getActivity().getSupportFragmentManager(),
                                "Notification");

                        Log.e(TAG, "obtainOwnedPurchases, type=" + PRODUCT_TYPE_JOURNEY +
                                ", " + e.getMessage());

                        if (e instanceof IapApiException) {
                            IapApiException apiException = (IapApiException) e;
                            Status status = apiException.getStatus();
                            // When the user is not logged in and the status carries a resolution,
                            // the login flow is started with request code 6666. A failure to send
                            // that intent is caught and ignored.
                            if (status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {

                                // Not logged-in (Login Huawei Account)
                                if (status.hasResolution()) {
                                    try {
                                        status.startResolutionForResult(getActivity(), 6666);
                                    } catch (IntentSender.SendIntentException exp) {
                                    }
                                }
                            } else if (status.getStatusCode() ==
                                    OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                                Log.e(TAG, "ORDER_ACCOUNT_AREA_NOT_SUPPORTED");
                            }
                        }
                    }
                });
    }

    /**
     * Saves memberships for verified owned products, then always calls showHMSAvailableProduct,
     * including when the result or its data list is null. Data and signature lists are read in
     * parallel by index i, so entry i of one must pair with entry i of the other.
     */
    private void getProductPurchaseState(OwnedPurchasesResult result) {
        if (result == null || result.getInAppPurchaseDataList() == null) {
            showHMSAvailableProduct();
            return;
        }

        List<String> purchaseDataList = result.getInAppPurchaseDataList();
        List<String> signatureList = result.getInAppSignature();

        for (int i = 0; i < purchaseDataList.size(); i++) {

            String purchaseData = purchaseDataList.get(i);
            String signature = signatureList.get(i);
            String productId = "noProductId";

            // An entry whose signature fails the CipherUtil check against its public key is
            // skipped. So is JSON that InAppPurchaseData cannot parse.
            if (!CipherUtil.doCheck(purchaseData, signature, CipherUtil.getPublicKey())) {
                Log.e(TAG, "delivery:, verify signature error");
                continue;
            }

            InAppPurchaseData data;
            try {
                data = new InAppPurchaseData(purchaseData);
                // Only entries whose purchase state is 0 are granted; any other state skips the
                // entry.
                if (data.getPurchaseState() == 0) {
                    productId = data.getProductId();
                } else {
                    continue;
                }
            } catch (JSONException e) {
                Log.e(TAG, "delivery:" + e.getMessage());
                continue;
            }

           // Grants are cumulative, as in applyHMSPurchase: the lifelong ID saves all three names,
           // the journey ID saves two, and the premium ID saves one. productId stays "noProductId"
           // only if an entry is skipped, so no case matches it.
           switch (productId){
               case HW_SKU_BE_PREMIUM:
                   Log.e(TAG, "Jordan PREMIUM_MEMBERSHIP_KEY purchase ");
                   mMembershipViewModel.saveMembership("premiumuser");

                   break;
               case HW_SKU_JOURNEY:
                   Log.e(TAG, "Jordan JOURNEY_MEMBERSHIP_KEY purchase ");
                   mMembershipViewModel.saveMembership("vo_journey_partner");

                   Log.e(TAG, "Jordan PREMIUM_MEMBERSHIP_KEY purchase ");
                   mMembershipViewModel.saveMembership("premiumuser");
                   break;
               case HW_SKU_LIFELONG:
                   Log.e(TAG, "Jordan LIFETIME_MEMBERSHIP_KEY purchase ");
                   mMembershipViewModel.saveMembership("vo_lifelong");


                   Log.e(TAG, "Jordan JOURNEY_MEMBERSHIP_KEY purchase ");
                   mMembershipViewModel.saveMembership("vo_journey_partner");

                   Log.e(TAG, "Jordan PREMIUM_MEMBERSHIP_KEY purchase ");
                   mMembershipViewModel.saveMembership("premiumuser");
                   break;
           }
        }

        showHMSAvailableProduct();

    }

    /**
     * Handles only the three purchase request codes from purchaseHMSProduct; a null data intent
     * ends handling. The return code then picks the branch: cancel shows a toast, already-owned
     * queries owned purchases again, and success grants the tier once the signature is verified.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4003 || requestCode == 4002 || requestCode == 4004) {

            if (data == null) {
                return;
            }

            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(getContext())
                    .parsePurchaseResultInfoFromIntent(data);

            switch (purchaseResultInfo.getReturnCode()) {
                case OrderStatusCode.ORDER_STATE_CANCEL:
                    // User cancel payment.
                    Toast.makeText(getContext(), "Order has been canceled!",
                            Toast.LENGTH_SHORT).show();
                    break;
                case OrderStatusCode.ORDER_PRODUCT_OWNED:
                    // Obtain owned items to check the paid status of the items.
                    queryHMSPurchases(null);
                    break;
                case OrderStatusCode.ORDER_STATE_SUCCESS:
                    // Payment succeeded, verify the signature of the purchase data.
                    String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                    String inAppPurchaseDataSignature = purchaseResultInfo.getInAppDataSignature();
                    // Verifies the signed purchase data with the same CipherUtil check as
                    // getProductPurchaseState before any membership is saved. A failed check shows
                    // only a toast.
                    boolean success = CipherUtil.doCheck(inAppPurchaseData,
                            inAppPurchaseDataSignature, CipherUtil.getPublicKey());

                    if (success) {
                        // Grant the membership for the purchased product.
                        applyHMSPurchase(requestCode);
                    } else {
                        Toast.makeText(getContext(), " Purchase failed",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

        }
    }
}
