/*
 * Shows one of seven purchase-outcome screens in a dialog: success, a cancel survey, a
 * pending-payment countdown, a network check, an acknowledgement-pending prompt, an offer, or the
 * default failure. onCreateView picks the screen from whichever fields the chosen constructor set,
 * in a fixed order of precedence. Every constructor that takes a Context casts it to
 * ISyncPurchase, so the host activity must implement that interface; the screens report back
 * through it and then dismiss. A DbHelper opened in onCreateView feeds the reason sender, the
 * purchase sync and the support mail, and the inner adapter shares the selection fields with the
 * cancel screen's Continue button.
 */
package com.evrorex.level;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evrorex.googleinapp.billing.TextViewClickMovement;
import com.newstand.db.DbHelper;
import com.newstand.model.UserDetails;
import com.newstand.tasks.PurchaseFailureSendReasonTask;
import com.newstand.tasks.SyncUserData;
import com.newstand.utils.SharedPreferenceUtility;
import com.newstand.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class CustomAlertDialog extends DialogFragment
{
    private int responseCode ;
    private String sku,purchaseType;
    /**
     * These flags, together with billingResult, purchaseList and purchase, are the inputs
     * onCreateView checks in order to pick a screen; isSuccess wins over all the others.
     */
    private boolean isSuccess=false,isOffer=false,isNotInternetConnected=false,isPaymentAcknowledgementPending=false;
    /**
     * prevPosition is the index of the last tapped reason, with -1 meaning none yet; selPosition
     * is read only by the offer screen, where 0 shows the pay-via line.
     */
    private int prevPosition=-1,selPosition=-1;
    private RecyclerView recyclerView;
    private View view;
    /**
     * Checkbox of the last tapped reason, kept so the next tap on a different row can uncheck it
     * and the list behaves as a single choice.
     */
    private CheckBox prevBtnRadio;
    private EditText edtReason;

    private ISyncPurchase iSyncPurchase;
    private DbHelper dbHelper;
    private String currency,magName="",issueName="",identifier;
    /**
     * purchase is passed to the network and acknowledgement callbacks; billingResult selects the
     * cancel screen when its code is USER_CANCELED and otherwise shows Retry on the failure
     * screen; purchaseList's first item drives the pending screen and the support mail.
     */
    private Purchase purchase;
    private BillingResult billingResult;
    private List<Purchase> purchaseList;
    /**
     * Created only by the processing screen and cancelled in onDestroyView.
     */
    private CountDownTimer countDownTimer;
    /**
     * Bound to the main looper so the delayed toast and dismiss in sendReason run on the UI
     * thread; onDestroyView clears all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    //Views
    private TextView txtCancel,txtMagName;
    private Button btnStartReading;

    /**
     * magName and issueName stay at "", so the success text uses the subscription wording with a
     * blank name, and Start Reading syncs subscriptions because issueName is empty.
     */
    public CustomAlertDialog(boolean isSuccess, Context context)
    {
        this.isSuccess=isSuccess;
        this.iSyncPurchase= (ISyncPurchase) context;
    }

    /**
     * With isSuccess false and no billing result, purchase list or purchase set, onCreateView
     * reaches the isOffer branch and shows the offer screen.
     */
    public CustomAlertDialog(String magName, boolean isOffer, int selPosition,Context context) {
        this.isOffer     =   isOffer;
        this.magName        =   magName;
        this.selPosition =   selPosition;
        this.iSyncPurchase= (ISyncPurchase) context;
    }

    /**
     * The fragment framework re-creates fragments through this public no-argument constructor; all
     * flags are then false and iSyncPurchase is null, so onCreateView falls through to the failure
     * screen with Retry hidden, and the guarded callbacks do nothing.
     */
    public CustomAlertDialog() {

    }

    /**
     * A non-empty issueName selects the issue wording on the success screen, the single-issue sync
     * for Start Reading and onIssueSyncCompleted on close.
     */
    public CustomAlertDialog(String magName,String issueName, boolean isSuccess,Context context)
    {
        this.isSuccess=isSuccess;
        this.magName=magName;
        this.issueName=issueName;
        this.iSyncPurchase= (ISyncPurchase) context;
    }

    /**
     * A USER_CANCELED result opens the cancel survey, and sku and purchaseType go out with the
     * chosen reason; any other result with isSuccess false shows the failure screen with Retry.
     */
    public CustomAlertDialog(BillingResult billingResult, String sku,String purchaseType, boolean isSuccess,Context context){
        this.billingResult  =   billingResult;
        this.sku            =   sku;
        this.isSuccess      =   isSuccess;
        this.purchaseType   =   purchaseType;
        this.iSyncPurchase  =   (ISyncPurchase) context;
    }

    /**
     * The cancel check runs before the pending check, so a USER_CANCELED result opens the survey
     * even when the first purchase is PENDING; otherwise a pending first purchase opens the
     * countdown screen.
     */
    public CustomAlertDialog(BillingResult billingResult,List<Purchase> purchaseList, boolean isSuccess,Context context){
        this.billingResult  =   billingResult;
        this.purchaseList   =   purchaseList;
        this.isSuccess      =   isSuccess;
        this.iSyncPurchase  =   (ISyncPurchase) context;
    }

    /**
     * With isSuccess false and no billing result, isNotInternetConnected opens the network check
     * screen, whose Retry passes this purchase on once a connection works.
     */
    public CustomAlertDialog(Purchase purchase, boolean isSuccess, boolean isNotInternetConnected,Context context){
        this.isSuccess               =  isSuccess;
        this.purchase                =  purchase;
        this.isNotInternetConnected  =  isNotInternetConnected;
        this.iSyncPurchase           =  (ISyncPurchase) context;
    }

    /**
     * The acknowledgement screen needs a non-null purchase; with a null purchase onCreateView
     * moves on and, with no other flag set, shows the failure screen.
     */
    public CustomAlertDialog(boolean isSuccess, Context context , boolean isPaymentAcknowledgementPending,Purchase purchase)
    {
        this.isSuccess=isSuccess;
        this.purchase=purchase;
        this.isPaymentAcknowledgementPending = isPaymentAcknowledgementPending;
        this.iSyncPurchase= (ISyncPurchase) context;
    }

    /**
     * Implemented by the host activity; isBackPressed is true when the user closes the success
     * screen and false when a sync finishes after Start Reading.
     */
    public interface ISyncPurchase {
        void onSubSyncCompleted(boolean isBackPressed);
        void onIssueSyncCompleted(boolean isBackPressed);
        void retryPayment();
        void showOfferPopup(int position);
        void onInternetConnected(Purchase purchase);
        void onInternetNotConnected(Purchase purchase);
    }

    /**
     * The toast and the dismiss run 1000 ms later on the main looper, unless the view is destroyed
     * first. The task receives the reason text with purchaseType, sku, the device ANDROID_ID and
     * the stored user details.
     */
    private void sendReason(int position, String value){
        // getActivity() is dereferenced here and inside the delayed runnable, so this is only
        // called from the Continue handler while the fragment is attached.
        String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        new PurchaseFailureSendReasonTask(value,purchaseType,sku,androidId,dbHelper.getUserDetails()).execute(getActivity());
        // The dismiss is timed and does not wait for the task to finish.
        handler.postDelayed(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), getResources().getString(R.string.feedback_submitted), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }, 1000);
    }

    /**
     * isSubscription chooses between the subscription and single-issue sync; the matching success
     * callback reports completion and dismisses, but only while the listener and dialog still
     * exist, so a sync finishing after dismissal is ignored.
     */
    private void syncUserPurchase(boolean isSubscription){
        SyncUserData syncUserData = new SyncUserData(getContext(), new SyncUserData.ISyncUserPurchase() {
            @Override
            public void onSingleIssueSyncSuccess() {
                if(iSyncPurchase!=null && getDialog()!=null){
                    iSyncPurchase.onIssueSyncCompleted(false);
                    getDialog().dismiss();
                }
            }

            @Override
            public void onSubscriptionSyncSuccess() {
                if(iSyncPurchase!=null && getDialog()!=null){
                    iSyncPurchase.onSubSyncCompleted(false);
                    getDialog().dismiss();
                }
            }
        },dbHelper,"2643",isSubscription);
        if(isSubscription) syncUserData.starSyncingSubscriptions();
        else syncUserData.starSyncingSingleIssue();
    }

    /**
     * Builds the survey shown after the user cancels the purchase; a reason is sent and the dialog
     * closes, or the user taps Close.
     */
    public View getCancelView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container){
        View view = inflater.inflate(R.layout.purchase_cancel_lay, container);
        recyclerView = view.findViewById(R.id.recyclerview_reasons);
        edtReason    = view.findViewById(R.id.edit_text_reason);
        ProgressBar prg = view.findViewById(R.id.progress_bar);
        txtCancel = view.findViewById(R.id.txt_close);
        // Below Lollipop the spinner is tinted through a wrapped DrawableCompat and then unwrapped
        // back into the bar; on newer versions a SRC_IN colour filter applies the same colour. The
        // other screens repeat this step.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(prg.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            prg.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        }else {
            prg.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        Button btnContinue = view.findViewById(R.id.btn_continue);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Not cancelable, so Back does not close the survey; only Close or a submitted reason
        // does.
        getDialog().setCancelable(false);
        // Order matters: index 0 is the only reason that sets the offer flag, and the last index
        // is the one that requires typed text.
        List<String> reasons = new ArrayList<>();
        reasons.add("Preferred payment mode unavailable");
        reasons.add("Technical issues");
        reasons.add("Too expensive");
        reasons.add("Switching to another app");
        reasons.add("Other");
        recyclerView.setAdapter(new ReasonsListAdapter(reasons));
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With five reasons the last index is 4, so "Other" needs non-empty text; indexes
                // 0 to 3 send their label, and -1 asks the user to choose. For example, picking
                // "Technical issues" at index 1 stores show_offer_popup as false and sends
                // "Technical issues".
                if(prevPosition==reasons.size()-1){
                    if(!edtReason.getText().toString().isEmpty()){
                        // Hiding Continue and showing the spinner stops a second submission during
                        // the one-second delay before dismiss.
                        btnContinue.setVisibility(View.INVISIBLE);
                        prg.setVisibility(View.VISIBLE);
                        sendReason(prevPosition,edtReason.getText().toString());
                    }else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    }
                }else if(prevPosition!=-1) {
                    btnContinue.setVisibility(View.INVISIBLE);
                    prg.setVisibility(View.VISIBLE);
                    // Stored as true only when the first reason, index 0, was picked.
                    SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup",prevPosition==0);
                    sendReason(prevPosition,reasons.get(prevPosition));
                }else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.select_reason), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Builds the thank-you screen; Close reports a back press and Start Reading syncs the purchase
     * before dismissing.
     */
    public View getSuccessView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container)
    {
        View view = inflater.inflate(R.layout.purchase_success_layout, container);
        getDialog().setCancelable(false);
        txtCancel=view.findViewById(R.id.close);
        btnStartReading = view.findViewById(R.id.btnStartReading);
        TextView txtMagName=view.findViewById(R.id.txtMagName);
        ProgressBar prg = view.findViewById(R.id.progress_bar);

        // An empty issueName means a subscription, so the bold name comes from magName instead.
        if(!issueName.equals("")){
            txtMagName.setText(Html.fromHtml("for purchasing the <b> <font color='#1253B5'>"+issueName+"</font> </b> issue"));
        }else {
            txtMagName.setText(Html.fromHtml("for purchasing the <b> <font color='#1253B5'>"+magName+"</font> </b> subscription"));
        }

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(prg.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            prg.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        }else {
            prg.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        // Both the callback and the dismiss are inside the listener check; with a null listener
        // the tap does nothing.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(iSyncPurchase!=null){
                    if(issueName!=null && !issueName.isEmpty()){
                        iSyncPurchase.onIssueSyncCompleted(true);
                    }else {
                        iSyncPurchase.onSubSyncCompleted(true);
                    }
                    dismiss();
                }
            }
        });

        btnStartReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden so the sync cannot start twice; the dialog closes from the
                // sync callback.
                btnStartReading.setVisibility(View.GONE);
                prg.setVisibility(View.VISIBLE);
                // The argument is true when issueName is empty: "" runs the subscription sync, and
                // a name runs the single-issue sync.
                syncUserPurchase(issueName!=null && issueName.isEmpty());
            }
        });

        return  view;
    }

    /**
     * Default screen for any case no earlier branch in onCreateView matched.
     */
    public View getFailureView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {

        View view = inflater.inflate(R.layout.purchase_failure_layout, container);

        getDialog().setCancelable(false);

        txtCancel = view.findViewById(R.id.close);

        Button btnRetry = view.findViewById(R.id.btnRetry);

        TextView txtFailureText = view.findViewById(R.id.failureText);

        // A billing result that reached this screen is anything other than USER_CANCELED, which
        // has its own screen, and then Retry is offered; with no billing result only Close is
        // available.
        if(billingResult!=null){
            btnRetry.setVisibility(View.VISIBLE);
            txtFailureText.setText(R.string.payment_failure);
        }else {
            btnRetry.setVisibility(View.GONE);
            txtFailureText.setText(R.string.payment_tryagain);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Made unclickable first so repeated taps cannot call retryPayment more than
                    // once before the dialog closes.
                    v.setClickable(false);
                    if(iSyncPurchase!=null && getDialog()!=null){
                        iSyncPurchase.retryPayment();
                        getDialog().dismiss();
                    }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        return  view;
    }

    /**
     * Builds the one-year offer screen with the latest issue's thumbnail; Close is its only
     * action.
     */
    public View getOfferView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container)
    {
        View view = inflater.inflate(R.layout.purchase_offer, container);
        getDialog().setCancelable(false);
        txtCancel=view.findViewById(R.id.txtClose);
        ImageView imgMagzLogo=view.findViewById(R.id.imgMagzLogo);
        TextView txtPayVia  = view.findViewById(R.id.txtPayVia);
        TextView txtOffer=view.findViewById(R.id.txtOffer);
        TextView txtOldPrice=view.findViewById(R.id.txtOldPrice);
        TextView txtNewPrice=view.findViewById(R.id.txtNewPrice);

        // The pay-via line appears only when the caller passed position 0.
        if(selPosition == 0 ){
            txtPayVia.setVisibility(View.VISIBLE);
        }

        txtOffer.setText("Get a 1-year "+getString(R.string.app_name)+" Subscription");
        // Both prices are fixed strings formatted with the same currency prefix.
        txtOldPrice.setText(String.format("\u20b9%s", "3900"));
        txtNewPrice.setText(String.format("\u20b9%s", "3000"));

        // Resets to false the flag that the cancel survey sets to true for its first reason, each
        // time this screen is built.
        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup",false);

        String strThumb = SharedPreferenceUtility.getInstance(getActivity()).getString("latest_issue_thumb","");


        // SIZE_ORIGINAL loads the image at full size, and caching ALL keeps both the source and
        // the resized result on disk.
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL) // Cache both original and transformed images
                .placeholder(R.drawable.thumb_image) // Placeholder image while loading
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

        Glide.with(this)
                .load(strThumb)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    // Both listener methods return false, so Glide still shows its placeholder or
                    // the loaded image; a failure is only logged.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.e("TAG", "Error loading image", e);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(imgMagzLogo);

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        return  view;
    }

    /**
     * Shown when a purchase is waiting for acknowledgement; Retry and Close behave alike, passing
     * the purchase to the host according to network state and then dismissing in either case.
     */
    public View getPaymentAcknowledgementPendingView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {

        View view = inflater.inflate(R.layout.purchase_payment_received_layout, container);

        getDialog().setCancelable(false);

        TextView txtClose = view.findViewById(R.id.close);

        Button btnRetry = view.findViewById(R.id.btnRetry);
        ProgressBar prg = view.findViewById(R.id.progress_bar);

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(prg.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            prg.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        }else {
            prg.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check returns before the handler goes on, so the spinner and the
                // disabled state are undone within the same tap.
                if(iSyncPurchase!=null && getDialog()!=null){
                    prg.setVisibility(View.VISIBLE);
                    btnRetry.setClickable(false);
                    if(Utility.isActiveNetworkConnectedAndWorking(getContext())){
                        prg.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                    }else {
                        prg.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                    }
                    getDialog().dismiss();
                }
            }
        });

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iSyncPurchase!=null && getDialog()!=null){
                    prg.setVisibility(View.VISIBLE);
                    txtClose.setClickable(false);
                    if(Utility.isActiveNetworkConnectedAndWorking(getContext())){
                        prg.setVisibility(View.GONE);
                        txtClose.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                    }else {
                        prg.setVisibility(View.GONE);
                        txtClose.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                    }
                    getDialog().dismiss();
                }
            }
        });
        return view;
    }

    /**
     * The only handler here closes the dialog once the network works; without a connection it
     * stays open for another try, since it is neither cancelable nor closed by an outside touch.
     */
    public View getCheckNetworkView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {

        View view = inflater.inflate(R.layout.purchase_check_internet_layout, container);

        getDialog().setCancelable(false);

        Button btnRetry = view.findViewById(R.id.btnRetry);
        ProgressBar prg = view.findViewById(R.id.progress_bar);

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(prg.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            prg.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        }else {
            prg.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iSyncPurchase!=null && getDialog()!=null){
                    prg.setVisibility(View.VISIBLE);
                    btnRetry.setClickable(false);
                    // On success the host receives the stored purchase, which comes from the
                    // constructor that set isNotInternetConnected.
                    if(Utility.isActiveNetworkConnectedAndWorking(getContext())){
                        prg.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    }else {
                        prg.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Counts down 30 seconds while a payment is pending, then switches to a pending message with a
     * support mail link and a Close button.
     */
    public View getProcessingView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {

        View view = inflater.inflate(R.layout.purchase_pending_layout, container);

        getDialog().setCancelable(false);

        TextView txtCountDownText = view.findViewById(R.id.countdownText);
        TextView txtPaymentState = view.findViewById(R.id.txtPaymentState);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtPendingDesc = view.findViewById(R.id.txtPendingDesc);
        TextView txtPendingMail = view.findViewById(R.id.txtPendingMail);
        TextView txtClose = view.findViewById(R.id.close);
        ProgressBar prg = view.findViewById(R.id.progressBar);

        FrameLayout timerLayout = view.findViewById(R.id.timerLayout);

        ImageView imgPending = view.findViewById(R.id.imgPending);

        // The timer lasts 30000 ms with 1000 ms ticks. For example, with 29400 ms left, seconds is
        // 29, so the text reads "0:29" and progress is set to 29.
        countDownTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                txtCountDownText.setText(String.format("0:%02d", seconds % 60));
                prg.setProgress((int) seconds);
            }

            public void onFinish() {

                timerLayout.setVisibility(View.GONE);

                txtDesc.setVisibility(View.GONE);

                imgPending.setVisibility(View.VISIBLE);

                txtPendingDesc.setVisibility(View.VISIBLE);

                txtPendingMail.setVisibility(View.VISIBLE);

                txtClose.setVisibility(View.VISIBLE);

                // The mail link is clickable only after the countdown ends; a non-empty link text
                // opens a mail to that address.
                txtPendingMail.setMovementMethod(new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
                    @Override
                    public void onLinkClicked(String linkText, TextViewClickMovement.LinkType linkType) {
                        if(!linkText.isEmpty()){
                            sentMail(linkText);
                        }
                    }

                    @Override
                    public void onLongClick(String s) {

                    }
                },getContext()));

                // purchaseList.get(0) is non-null here because onCreateView picks this screen only
                // for a non-empty list whose first item is PENDING.
                txtPendingDesc.setText(Html.fromHtml("Your payment for Order ID-<b>"+purchaseList.get(0).getOrderId()+"</b> is pending."+getString(R.string.payment_pending_dec)));

                txtPaymentState.setText(getString(R.string.payment_pending));

            }
        }.start();

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * The DbHelper is opened before any screen is built, because the reason sender, the sync and
     * the mail read from it. The chain sets the precedence: success, user cancel, pending first
     * purchase, no network, acknowledgement pending with a purchase, offer, then failure.
     */
    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                      Bundle savedInstanceState) {

        dbHelper = new DbHelper(getActivity());
        dbHelper.open();
        if(isSuccess){
            view = getSuccessView(inflater, container);
        }else if(billingResult != null && billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED){
            view = getCancelView(inflater, container);
        }else if(purchaseList != null && purchaseList.size() > 0 && purchaseList.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING){
            view = getProcessingView(inflater, container);
        }
        else if(isNotInternetConnected){
            view = getCheckNetworkView(inflater, container);
        }
        else if(isPaymentAcknowledgementPending && purchase != null){
            view = getPaymentAcknowledgementPendingView(inflater, container);
        }else if(isOffer){
            view = getOfferView(inflater, container);
        }else {
            view = getFailureView(inflater, container);
        }
        return view;
    }

    /**
     * The window exists by the time super.onStart returns, so the size can be set here: full
     * width, content height, and no closing on an outside touch.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * The countdown and the delayed toast and dismiss stop with the view, as they use the
     * fragment's context.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Writes a plain-text body for the mail: order id of the first purchase, the user's email and
     * id or "Guest", store, a fixed version string, device maker and model, OS release and
     * ANDROID_ID. ACTION_SENDTO with a mailto: URI limits the chooser to mail apps, and the dialog
     * closes after launching it. Any exception is printed and the dialog stays open.
     */
    public void sentMail(String txtEmail){
        try {

            StringBuffer sb=new StringBuffer();
            UserDetails userDetails = dbHelper.getUserDetails();

            sb.append("OrderId:"+purchaseList.get(0).getOrderId()+"\n");

            // A null or empty user id counts as a guest, so no email is included.
            if(userDetails.getUserID()!=null&&!userDetails.getUserID().equals("")){
                sb.append("Email: "+userDetails.getUsrEmail()+" - "+userDetails.getUserID()+"\n");

            }else{
                sb.append("Email: Guest"+"\n");
            }
            sb.append("Store:"+userDetails.getStoreID()+"\n");

            try{
                sb.append("Version: "+"8.1(822)"+"\n");
            }catch(Exception e){
                e.printStackTrace();
            }

            sb.append("Build: "+Build.MANUFACTURER+" "+Build.MODEL+"\n");
            sb.append("OS version: "+Build.VERSION.RELEASE+"\n");

            String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            sb.append("Device id: "+androidId+"\n");

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[] { txtEmail });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    (getResources().getString(R.string.app_name)) + " Android application");
            emailIntent.putExtra(Intent.EXTRA_TEXT,"<Enter your message here>"+"\n\n\n"+sb.toString());
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(emailIntent, "Send Email..."));
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the dialog with commitAllowingStateLoss, so it can still be shown after the host has
     * saved its state; an IllegalStateException from the transaction is printed and the dialog is
     * not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner class, so its click handler reads and writes the fragment's prevPosition,
     * prevBtnRadio and edtReason that the Continue button later checks.
     */
    public class ReasonsListAdapter extends RecyclerView.Adapter<ReasonsListAdapter.MyViewHolder>{

        private List<String> reasonsList;

        public class MyViewHolder extends RecyclerView.ViewHolder{

            private CheckBox txtReason;

            public MyViewHolder(View view){
                super(view);
                txtReason = view.findViewById(R.id.checked_text_single_choice);
            }
        }

        public ReasonsListAdapter(List<String> reasonsList){
            this.reasonsList = reasonsList;
        }

        @Override
        public ReasonsListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.purchase_cancel_item, parent, false);

            return new ReasonsListAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ReasonsListAdapter.MyViewHolder holder, final int position) {
            holder.txtReason.setText(reasonsList.get(position));
            holder.txtReason.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A CheckBox toggles itself before its click listener runs. Tapping a new row
                    // unchecks the previous one, and tapping the same row again turns it back on,
                    // so one box always stays checked. For example, tapping rows 1 then 3 unchecks
                    // row 1.
                    if(prevPosition!=-1&&prevPosition!=position){
                        prevBtnRadio.setChecked(false);
                    }
                    else if(prevPosition==position){
                        prevBtnRadio.setChecked(true);
                    }
                    // Only the last row shows the text box; any tap clears the text, so switching
                    // away and back discards what was typed.
                    if(position==reasonsList.size()-1){
                        edtReason.setVisibility(View.VISIBLE);
                        edtReason.setText("");
                    }else if(position!=reasonsList.size()-1){
                        edtReason.setVisibility(View.GONE);
                        edtReason.setText("");
                    }
                    // Runs after the uncheck step, so the next tap compares against this row.
                    prevPosition=position;
                    prevBtnRadio = holder.txtReason;
                }
            });

        }

        @Override
        public int getItemCount() {
            return reasonsList.size();
        }
    }
}
