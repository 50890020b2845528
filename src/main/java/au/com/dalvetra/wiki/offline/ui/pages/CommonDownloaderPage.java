/*
 * Drives a page that downloads offline data through a downloader service and mirrors its progress
 * on screen. When the activity starts, checkAndDownloadData either finishes the page because the
 * data exists, or builds a notification PendingIntent and hands it to the subclass's
 * startDownloadServiceIfRequired. Subclasses create the client stub in initializeDownloadUI; it is
 * connected in onStart and disconnected in onStop. Once the service connects, its state and
 * progress callbacks update the status text, dashboard, progress bar and pause button. Subclasses
 * choose the service, the availability test and what happens after completion.
 */
package au.com.dalvetra.wiki.offline.ui.pages;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Messenger;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.dalvetra.android.AndroidUtils;
import au.com.dalvetra.app.ui.page.Page;
import au.com.dalvetra.wiki.offline.R;
import au.com.dalvetra.wiki.offline.ui.CommonDownloaderActivity;
import au.com.dalvetra.wt.Controller;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

abstract public class CommonDownloaderPage extends Page<Controller> implements IDownloaderClient {

    protected Controller controller;

    /**
     * showDashboard, paused and indeterminate hold the last values chosen by
     * onDownloadStateChanged; a state that does not set one of them keeps the previous value.
     */
    boolean showCellMessage = false;
    boolean showDashboard = true;
    boolean paused;
    boolean indeterminate;

    private View mDashboard;
    private Button btnPause;
    private TextView tvEmail;

    private ProgressBar progressBar;

    protected TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;

    protected IStub mDownloaderClientStub;

    /**
     * Last state shown in the status text; it starts at 0, so a first reported state of 0 leaves
     * the text unchanged.
     */
    protected int mState;
    /**
     * Mirrors the pause button's label: true means the button reads resume and a click asks the
     * service to continue.
     */
    private boolean mStatePaused;
    private IDownloaderService mRemoteService;

    /**
     * Activity reopened from the download notification; it must be set before startDownload runs.
     */
    private Class downloaderActivityClass;

    public CommonDownloaderPage(Controller controller, Activity activity) {
        super(controller, activity);
        this.controller = controller;
        setContentViewResId(R.layout.offline_data_check);
    }

    public Class getDownloaderActivityClass() {
        return downloaderActivityClass;
    }

    public void setDownloaderActivityClass(Class downloaderActivityClass) {
        this.downloaderActivityClass = downloaderActivityClass;
    }

    @Override
    public void setupComponents() {
        super.setupComponents();
        initializeDownloadUI();
    }


    @Override
    public void onActivityStart() {
        super.onActivityStart();
        checkAndDownloadData();
    }


    @Override
    public boolean onBackPressed() {
        // forbid pressing back button while the download is not paused
        if(!paused) return true;

        return super.onBackPressed();
    }

    /**
     * Start the download as a background task
     */
    private void startDownloadTaskInBackground() {
        startBackgroundTask();
    }

    /**
     * Start the download of the data file for the app.
     */
    private void startDownload() {
        // Build an intent that we will use to start the requested download:
        Intent launchIntent = getActivity().getIntent();
        // Copying the current launch intent's action and categories makes the notification reopen
        // the configured activity; CLEAR_TOP brings back an existing instance instead of stacking
        // a new one.
        Intent intentToLaunchThisActivityFromNotification = new Intent(getActivity(), downloaderActivityClass);
        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
        if (launchIntent.getCategories() != null) {
            for (String category : launchIntent.getCategories()) {
                intentToLaunchThisActivityFromNotification.addCategory(category);
            }
        }

        // Android 12 (S) and later reject PendingIntents without a mutability flag, so
        // FLAG_IMMUTABLE is added there.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (AndroidUtils.getAndroidVersion() >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Build PendingIntent used to open this activity from Notification:
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0,
                intentToLaunchThisActivityFromNotification, flags);

        // Request to start the download
        int startResult = startDownloadServiceIfRequired(pendingIntent);

        // The service start result becomes the page result.
        setResult(startResult);
    }

    @Override
    protected void onPageBackgroundTaskFinished(int id, Object result) {
        // A result of 0 is read as no download, and the UI is left untouched; any other Integer
        // rebinds the download views.
        boolean downloadRequired = (Integer)result != 0;

        // A download was started, so set up the download UI
        if (downloadRequired) {
            initializeDownloadUI();
        }
    }

    @Override
    public void run() {
        startDownload();
    }

    /**
     * Subclasses must override this to start their own downloader service, because the base
     * version throws IllegalStateException; the returned code is passed to setResult.
     */
    protected int startDownloadServiceIfRequired(PendingIntent pendingIntent) {
        throw new IllegalStateException("This method needs to be implemented");
    }


    /**
     * Binds the downloader views and sets up the error report link and the pause button.
     */
    protected void initializeDownloadUI() {

        progressBar = (ProgressBar) findViewById(R.id.progress_splash);


        mStatusText = (TextView) findViewById(R.id.tv_data_check_info );
        mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
        mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
        mAverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
        mTimeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
        mDashboard = findViewById(R.id.downloaderDashboard);

        tvEmail = (TextView) findViewById(R.id.tv_email);
        String mailtoAddress = getActivity().getString(R.string.mailto_report_error_to_devloper);

        String appInfo = "App information is as follows:\npackage: " + AndroidUtils.getPackageName(getActivity()) + "\n";
        mailtoAddress += appInfo;
        String emailHyperLink = "<a href=\"" + mailtoAddress + "\">" + getActivity().getString(R.string.report_error_to_devloper_by_email) + "</a>";

        tvEmail.setText(Html.fromHtml(emailHyperLink));
        tvEmail.setMovementMethod(LinkMovementMethod.getInstance());


        btnPause = (Button) findViewById(R.id.btn_pause);

        // Layouts without a pause button get no listener; setButtonPausedState checks for the same
        // null.
        if(null!=btnPause) {
            btnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mRemoteService != null) {
                        if (mStatePaused) {
                            mRemoteService.requestContinueDownload();
                        } else {
                            mRemoteService.requestPauseDownload();
                        }
                    }
                    // The label flips even when no service is connected; the next
                    // onDownloadStateChanged replaces it with the paused state the service
                    // reports.
                    setButtonPausedState(!mStatePaused);
                }
            });
        }
    }

    /**
     * Sets both the flag that the click handler reads and the label; for example, true shows the
     * resume text so the next click continues the download.
     */
    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        int stringResourceID = paused ? R.string.resume : R.string.pause;
        if(null!=btnPause) {
            btnPause.setText(stringResourceID);
        }
    }

    protected abstract boolean isDataAvailable();

    protected boolean isDataUnpackNecessary() { return true; }

    /**
     * Starts the download if the data is not available yet, otherwise moves on to unpacking
     * if necessary and finishes this page.
     */
    protected void checkAndDownloadData() {
        // Needs progressBar to be bound already. The bar is reset, then set to 100 when the data
        // exists, so the page shows completion before it finishes.
        progressBar.setProgress(0);

        if(!isDataAvailable()) {
            startDownload();
        } else {
            progressBar.setProgress(100);

            // The default is true; subclasses whose data needs no unpacking return false and only
            // finish.
            if(isDataUnpackNecessary()) {
                controller.getUi().gotoDataUnpackPage();
            }

            finish();
        }
    }

    @Override
    protected void onPageFinishedByBackPressed() {
    }

    /**
     * Set the state of the download. Must be called on the UI thread.
     */
    protected void setState(int newState) {
        // Equal states are skipped, so repeated callbacks do not rewrite the status text; the text
        // comes from the library's state-to-string mapping.
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Connects the client stub to the downloader service.
     */
    @Override
    public void onStart() {
        // Subclasses create the stub in initializeDownloadUI; while it is null nothing connects
        // and no callbacks arrive.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(getActivity());
        }
        super.onStart();
    }

    /**
     * Updates the UI according to the new download state.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        setState(newState);
        // Each case decides whether the download counts as paused (which also controls the back
        // button), whether the dashboard shows and whether the bar is indeterminate; cases that do
        // not set showDashboard keep the previous value.
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            // A user pause leaves the dashboard as it was, so the progress figures stay visible.
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            // Completion finishes the page and hands over to onDataDownloadFinished, returning
            // before the dashboard and pause button are updated.
            case IDownloaderClient.STATE_COMPLETED:
                showDashboard = false;
                paused = false;
                indeterminate = false;

                finish();
                onDataDownloadFinished();

                return;
            // Any unlisted state is treated as paused with an indeterminate bar, which also lets
            // the back button work.
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }

        // Visibility changes only when it differs; for example, DOWNLOADING after CONNECTING
        // leaves the visible dashboard alone.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }

        progressBar.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    protected void onDataDownloadFinished() {
        controller.getUi().gotoDataUnpackPage();
    }

    /**
     * Sets the text associated with message or progress text.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mAverageSpeed.setText(getActivity().getString(R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));

        mTimeRemaining.setText(getActivity().getString(R.string.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Byte counts are shifted right by 8 (divided by 256) so they fit the bar's int range; for
        // example, a 3,221,225,472-byte total becomes a max of 12,582,912.
        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // Integer division truncates the percentage; for example, 1,999 of 4,000 bytes gives
        // 199,900 / 4,000 = 49%.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction
                .setText(Helpers.getDownloadProgressString
                        (progress.mOverallProgress,
                                progress.mOverallTotal));
    }

    /**
     * Creates the remote service proxy and passes the client messenger to the service
     * so it can send updates to this page.
     *
     * @param m messenger for notifications
     */
    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy lets the pause button send requests, and passing the stub's messenger tells
        // the service where to deliver state and progress callbacks; this needs
        // mDownloaderClientStub to be set.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Disconnects the client stub from the downloader service.
     */
    @Override
    public void onStop() {
        // This disconnect pairs with the connect in onStart, so callbacks stop while the page is
        // stopped.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(getActivity());
        }
        super.onStop();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the activity; SINGLE_TOP
     * reuses an instance already on top instead of creating another.
     */
    public static void startOfflineDataDownloaderActivity(Context context) {
        Intent newPageIntent = new Intent(context, CommonDownloaderActivity.class);
        newPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(newPageIntent);
    }
}
