/*
 * Serves as the base for the app's activities. It runs a fixed creation sequence and owns a
 * Handler that worker threads use to post work back. It also offers error and progress dialogs, a
 * reload-library confirmation, HTML text with routed links, fade animations and analytics events.
 * onCreate sets the content view and loads the configuration, then calls onRestoreState (only when
 * a saved bundle exists) before the subclass onCreate hook. Media server watching registers a
 * listener in DataAccess keyed by this activity and starts discovery. Each added server then has
 * its videos listed and queued for info lookup, and onDestroy removes the listener.
 */
package com.zenretor.mediacase.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.lib.Result;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.fourthline.cling.support.model.item.Item;

public abstract class ActionBarActivityBase extends AppCompatActivity {
    /**
     * True from onCreate until the next onResume, which resets it.
     */
    protected boolean created = false;
    /**
     * The reload-library dialog currently shown, or null. Every close path clears it.
     */
    private AlertDialog dialogReloadLibrary = null;
    /**
     * Set in onCreate; the log methods below need onCreate to have run, since it is null until
     * then.
     */
    protected FirebaseAnalytics firebaseAnalytics = null;
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * it.
     */
    protected Handler handler = new Handler();
    protected boolean moviesFilled = true;
    /**
     * Set when onCreate received a saved bundle and never cleared; read through isRestored.
     */
    private boolean restored = false;

    public interface IErrorMessage {
        void onOK();
    }

    public interface IReloadLibraryDialogListener {
        void onPositiveButton();
    }

    public interface IURLLink {
        void onLinkClicked(String url);
    }

    /**
     * The layout resource that onCreate passes to setContentView before the subclass hook runs.
     */
    protected abstract int getContentView();

    /**
     * Subclass setup hook, called after the layout is inflated, so views can be looked up here.
     */
    protected abstract void onCreate();

    protected abstract void onRestoreState(Bundle bundle);

    protected abstract void onSaveState(Bundle bundle);

    public ActionBarActivityBase() {
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added by initiateMediaServerWatch, which is keyed by this activity.
        DataAccess.getInstance().removeMediaServerListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.created = false;
        // The configuration is loaded again on every resume, so values changed by other screens
        // are picked up.
        Configuration.LoadConfig(this, this.handler, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkUPnPDiscovery() {
        // Sets moviesFilled to true only if DataAccess reports that DLNA discovery has started.
        if (DataAccess.getInstance().isDLNADiscoveryStarted()) {
            this.moviesFilled = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before onRestoreState and onCreate() run, so both can find views.
        setContentView(getContentView());
        Configuration.LoadConfig(this, this.handler, true);
        this.created = true;
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (savedInstanceState != null) {
            this.restored = true;
            // Restore happens before the subclass onCreate hook, so that hook can use the restored
            // values.
            onRestoreState(savedInstanceState);
        }
        onCreate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    protected void initiateMediaServerWatch() {
        // The listener is registered before discovery starts, so servers found by discovery reach
        // it. Removing a server does nothing here.
        DataAccess.getInstance().addMediaServerListener(this, new DataAccess.IMediaServerListener() {
            @Override
            public void onMediaServerRemoved(DLNAServer server) {
            }

            @Override
            public void onMediaServerAdded(DLNAServer server) {
                ActionBarActivityBase.this.getMovies(server);
            }
        });
        DataAccess.getInstance().discoverDLNAServers();
    }

    protected void getMovies(final DLNAServer server) {
        server.listAllVideos(new DLNAServer.IMediaServerVideoBrowser() {
            @Override
            public void onVideosFetched(final DLNAFolder browsedFolder, final List<Item> items, List<DLNAFolder> folders) {
                // Empty or null video lists are ignored; non-empty ones are handed to
                // getMoviesInfo on the handler's thread instead of the callback's thread.
                if (items != null && items.size() > 0) {
                    ActionBarActivityBase.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ActionBarActivityBase.this.getMoviesInfo(server, browsedFolder, items);
                        }
                    });
                }
            }

            @Override
            public void onDLNAFolderIDUpdated(final DLNAFolder originalFolder) {
                // The watched-folder update is written on a new thread rather than on the browse
                // callback's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DataAccess.getInstance().updateDLNAWatchedFolder(originalFolder);
                    }
                }).start();
            }
        });
    }

    protected void getMoviesInfo(final DLNAServer server, final DLNAFolder folder, final List<Item> items) {
        // The check is repeated here because subclasses may call this directly; the items are
        // queued under the server's serial number and title.
        if (items != null && items.size() != 0) {
            DataAccess.getInstance().addMovieInfoWorker(server.getSerialNumber(), server.getTitle(), folder, items);
        }
    }

    public void displayErrorMessage(Result result) {
        int messageID;
        try {
            // The result's own message text wins, and the code only picks the fallback resource.
            // For example, NODATANETWORK with a null message shows err_nodatanetwork, and any
            // unlisted code shows err_generic.
            if (result.getCode() == Result.CODE.MISSINGDATA) {
                messageID = R.string.err_datamissing;
            } else if (result.getCode() == Result.CODE.NODATANETWORK) {
                messageID = R.string.err_nodatanetwork;
            } else {
                messageID = R.string.err_generic;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (result.getMessage() != null) {
                builder = builder.setMessage(result.getMessage());
            } else {
                builder = builder.setMessage(messageID);
            }
            builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).show();
        } catch (Exception e) {
        }
    }

    public void displayErrorMessage(int resID) {
        int messageID = resID;
        // Only negative ids fall back to the generic message; for example, -1 shows err_generic,
        // and any other value is used as given.
        if (messageID < 0) {
            messageID = R.string.err_generic;
        }
        try {
            new AlertDialog.Builder(this).setMessage(messageID).setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).show();
        } catch (Exception e) {
        }
    }

    public void displayErrorMessage(String mess, final IErrorMessage listener) {
        try {
            new AlertDialog.Builder(this).setMessage(mess).setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Only the OK button calls onOK, after dismissing the dialog; a null listener
                    // is allowed.
                    if (listener != null) {
                        listener.onOK();
                    }
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * The caller owns the returned dialog and must dismiss it; the user can also cancel it with
     * back.
     */
    public ProgressDialog displayProgress(String message) {
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(true);
        pDialog.show();
        return pDialog;
    }

    public ProgressDialog displayProgress(int resID) {
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(resID));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(true);
        pDialog.show();
        return pDialog;
    }

    /**
     * Neither back nor an outside touch closes this dialog, so the caller must dismiss it.
     */
    public ProgressDialog displayModalProgress(int resID) {
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(resID));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        return pDialog;
    }

    public void displayReloadLibraryDialog(final IReloadLibraryDialogListener listener) {
        // Uses a custom layout with close, positive and negative views instead of the standard
        // dialog buttons.
        View view = getLayoutInflater().inflate(R.layout.dialog_messageboxreloadlibrary, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view).setCancelable(true);
        View ivClose = view.findViewById(R.id.ivClose);
        View ivPositiveClicker = view.findViewById(R.id.ivPositiveClicker);
        View ivNegativeClicker = view.findViewById(R.id.ivNegativeClicker);
        Configuration.setRippleEffectonClick(ivClose, this);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActionBarActivityBase.this.dialogReloadLibrary != null) {
                    ActionBarActivityBase.this.dialogReloadLibrary.dismiss();
                }
                ActionBarActivityBase.this.dialogReloadLibrary = null;
            }
        });
        Configuration.setRippleEffectonClick(ivPositiveClicker, this);
        ivPositiveClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActionBarActivityBase.this.dialogReloadLibrary != null) {
                    ActionBarActivityBase.this.dialogReloadLibrary.dismiss();
                }
                // The field is cleared before the listener runs, and only this positive view
                // invokes the listener.
                ActionBarActivityBase.this.dialogReloadLibrary = null;
                if (listener != null) {
                    listener.onPositiveButton();
                }
            }
        });
        Configuration.setRippleEffectonClick(ivNegativeClicker, this);
        ivNegativeClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActionBarActivityBase.this.dialogReloadLibrary != null) {
                    ActionBarActivityBase.this.dialogReloadLibrary.dismiss();
                }
                ActionBarActivityBase.this.dialogReloadLibrary = null;
            }
        });
        // A second call replaces the field with the new dialog.
        this.dialogReloadLibrary = builder.create();
        this.dialogReloadLibrary.setCancelable(true);
        this.dialogReloadLibrary.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or an outside touch cancels the dialog, and this clears the field on that
                // path as well.
                ActionBarActivityBase.this.dialogReloadLibrary = null;
            }
        });
        this.dialogReloadLibrary.setCanceledOnTouchOutside(true);
        try {
            // A failure to show the dialog is dropped; the field then still holds the dialog that
            // was not shown.
            this.dialogReloadLibrary.show();
        } catch (Exception e) {
        }
    }

    private void makeLinkClickable(final SpannableStringBuilder strBuilder, final URLSpan span, final IURLLink listener) {
        // The new span is given the same range and flags as the URLSpan it replaces, so the link
        // looks and sits the same.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onLinkClicked(span.getURL());
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // The original URLSpan is removed, so a tap only reaches the listener with the span's URL.
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(TextView text, String html, IURLLink listener) {
        // Html.fromHtml turns anchors into URLSpans, and the loop swaps each one for a routed
        // clickable span.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span, listener);
        }
        text.setText(strBuilder);
    }

    protected void fadeinView(final View view, long timeMS) {
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_fadein);
        anim.setDuration(timeMS);
        // The view is INVISIBLE while the fade runs and VISIBLE at the end. Fill-after holds the
        // last frame until then.
        view.setVisibility(View.INVISIBLE);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fill-after is cleared and VISIBLE is set here, so the view stays shown once the
                // animation is released.
                anim.setFillAfter(false);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    protected void fadeoutView(final View view) {
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_fadeout);
        // The fade-out duration is fixed at 300 ms, whereas fadeinView takes its duration from the
        // caller.
        anim.setDuration(300L);
        // GONE is set before the 300 ms fade and again when the fade ends.
        view.setVisibility(View.GONE);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fill-after is cleared here, so the last animation frame no longer holds once the
                // view is GONE.
                anim.setFillAfter(false);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    protected boolean isRestored() {
        // True only if onCreate received a saved bundle.
        return this.restored;
    }

    /**
     * Each Drive account event is logged under "accnt_google", and the events differ only by
     * item_id and content.
     */
    public void logEventGoogleDriveConnectInitiated() {
        Bundle itemBundle = new Bundle();
        itemBundle.putString("item_id", "connect_initiated");
        itemBundle.putString("item_name", "google drive");
        itemBundle.putString("content_type", "text");
        itemBundle.putString("content", "connect initiated");
        this.firebaseAnalytics.logEvent("accnt_google", itemBundle);
    }

    protected void logEventGoogleDriveConnected() {
        Bundle itemBundle = new Bundle();
        itemBundle.putString("item_id", "connected");
        itemBundle.putString("item_name", "google drive");
        itemBundle.putString("content_type", "text");
        itemBundle.putString("content", "connected");
        this.firebaseAnalytics.logEvent("accnt_google", itemBundle);
    }

    protected void logEventGoogleDriveDisconnected() {
        Bundle itemBundle = new Bundle();
        itemBundle.putString("item_id", "disconnected");
        itemBundle.putString("item_name", "google drive");
        itemBundle.putString("content_type", "text");
        itemBundle.putString("content", "disconnected");
        this.firebaseAnalytics.logEvent("accnt_google", itemBundle);
    }

    protected void logEventGoogleDriveAccountPermissionNotGranted() {
        Bundle itemBundle = new Bundle();
        itemBundle.putString("item_id", "perm_not_granted");
        itemBundle.putString("item_name", "google drive");
        itemBundle.putString("content_type", "text");
        itemBundle.putString("content", "account permission not granted");
        this.firebaseAnalytics.logEvent("accnt_google", itemBundle);
    }

    /**
     * Logged under the "purchase" event, unlike the Drive account events above.
     */
    protected void logEventBuyItemClick() {
        Bundle itemBundle = new Bundle();
        itemBundle.putString("item_id", "purchase_click");
        itemBundle.putString("item_name", "buy click");
        itemBundle.putString("content_type", "text");
        itemBundle.putString("content", "clicked");
        this.firebaseAnalytics.logEvent("purchase", itemBundle);
    }
}
