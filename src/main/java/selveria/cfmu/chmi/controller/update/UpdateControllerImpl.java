package selveria.cfmu.chmi.controller.update;

import selveria.cfmu.chmi.controller.AbstractUIController;
import selveria.cfmu.chmi.desktop.ActionPublicationDestination;
import selveria.cfmu.chmi.desktop.DesktopManager;
import selveria.cfmu.chmi.desktop.FrameAdapter;
import selveria.cfmu.chmi.desktop.FrameAdapterAdapter;
import selveria.cfmu.chmi.desktop.WorkspacePosition;
import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptOptions;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UIControllerState;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.task.TaskController;
import selveria.cfmu.chmi.task.update.DownloadUpdatesTask;
import selveria.cfmu.chmi.task.update.FileReconstructionTask;
import selveria.cfmu.chmi.task.update.GetUpdateListTask;
import selveria.cfmu.chmi.util.SwingUtils;
import selveria.cfmu.chmi.view.ChmiIconManager;
import selveria.cfmu.chmi.view.update.UpdateView;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class UpdateControllerImpl extends AbstractUIController<UpdateControllerStub>  implements UpdateController{
    
    // ------------ Identifiers and keys -----------------------------------------------------------------------------

    private static final String DOWNLOADER_PROPERTY = "downloader";
    /**
     * Both keys name system properties read once by initTimerDelays; their values are milliseconds
     * parsed with Long.parseLong.
     */
    private static final String DOWNLOAD_LATER_DELAY_KEY = "DOWNLOAD_LATER_DELAY";
    private static final String AUTOMATIC_CHECK_DELAY_KEY = "AUTOMATIC_CHECK_DELAY";
    /**
     * 90 * 60 * 1000 = 5,400,000 ms; the L on the last factor makes the final product a long.
     */
    private static final long DEFAULT_DOWNLOAD_LATER_TIMER_DELAY = 90 * 60 * 1000L; // 1h30
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, used as both the delay before and the period of the
     * automatic checks.
     */
    private static final long DEFAULT_AUTOMATIC_CHECK_TIMER_DELAY = 24 * 3600 * 1000L; // 1 day

    // ------------ Initial texts of the notifier --------------------------------------------------------------------

    private static final String TITLE_DEFAULT = "CHMI software upgrade.";
    private static final String SUBTITLE_DEFAULT = "";
    private static final String TITLE_PARSE_STARTED = "CHMI software upgrade.";
    private static final String SUBTITLE_PARSE_STARTED = "Checking for new CHMI software availability...";
    private static final String TITLE_PARSE_COMPLETED = "A new CHMI software upgrade is ready for automatic download.";
    private static final String SUBTITLE_PARSE_COMPLETED =
            "The CHMI may be slower during download process.\nIf you choose to download later, you will be reminded automatically.";
    private static final String TITLE_DOWNLOAD_STARTED = "A new CHMI software upgrade is ready for automatic download.";
    private static final String SUBTITLE_DOWNLOAD_STARTED = "Downloading new software...";
    private static final String TITLE_DOWNLOAD_COMPLETED = "The new CHMI software upgrade has been downloaded.";
    private static final String TITLE_RECONSTRUCTION_STARTED = "The new CHMI software upgrade has been downloaded.";
    private static final String SUBTITLE_RECONSTRUCTION_STARTED = "Rebuilding downloaded files...";
    private static final String TITLE_UPDATED = "The new CHMI software upgrade has been successfully downloaded.";
    private static final String SUBTITLE_UPDATED = "The upgrade will be completed at the next start of the application.";
    private static final String TITLE_UPTODATE = "There is no new CHMI software available.";
    private static final String SUBTITLE_UPTODATE = "";
    private static final String TITLE_ERROR = "CHMI software upgrade failed.";
    private static final String SUBTITLE_PARSE_ERROR = "Unable to determine the list of files to download.";
    private static final String SUBTITLE_DOWNLOAD_ERROR = "Error during downloading.";
    private static final String SUBTITLE_RECONSTRUCTION_ERROR = "Software upgrade unsuccessful. Please contact helpdesk.";

    // ------------ Names of the controller and the software upgrade notifier window ---------------------------------

    private static final String TITLE = "CHMI Software Upgrade";
    /**
     * SHOW and HIDE are swapped into showHideAction's name by show(), hide() and the frame close
     * callback, so the menu entry offers the opposite of the current window state.
     */
    private static final String SHOW = "Show";
    private static final String HIDE = "Hide";

    /**
     * reconstructionCompleted treats the four *_ERRORS states as a failed run; in each of them
     * refreshViewState enables only the check action.
     */
    private enum State {
        IDLE,
        IDLE_ERRORS,
        CHECKING,
        CHECKING_ERRORS,
        DOWNLOADING,
        DOWNLOADING_PAUSED,
        DOWNLOADING_STOPPED,
        DOWNLOADING_ERRORS,
        READY_TO_DOWNLOAD,
        RECONSTRUCTING,
        RECONSTRUCTING_ERRORS,
        UP_TO_DATE
    }

    /**
     * Loaded once in the constructor; refreshViewState swaps them into notifierAction's SMALL_ICON
     * to reflect the current state in the status bar.
     */
    private final ImageIcon pendingIcon;
    private final ImageIcon errorIcon;
    private final ImageIcon runningIcon;
    private final ImageIcon okIcon;
    private final ImageIcon dirtyIcon;
    private final ImageIcon noneIcon;

    private UpdateView view;
    private UpdateTableModel model;

    /**
     * Every assignment is followed by refreshViewState, either directly or in the caller, so
     * actions, labels and icon stay in step with this value.
     */
    private State updateState = State.IDLE;

    private Action checkSoftwareUpdateAction;
    private Action downloadAction;
    private Action downloadLaterAction;
    private Action showHideAction;
    private Action notifierAction;

    /**
     * Non-null only while the notifier window exists: show() creates it, while hide(), the close
     * callback and disposal dispose it and set it back to null.
     */
    private FrameAdapter frameAdapter;

    /**
     * Replaced wholesale by fetchUpdateListSucceeded and downloadStopped, and handed to each new
     * DownloadUpdatesTask together with toReconstruct.
     */
    private final List<IDownloadable> toDownload = new ArrayList<IDownloadable>();
    private final List<TEntityElement> toReconstruct = new ArrayList<TEntityElement>();

    /**
     * Both references are set when a task is launched and reset to null by
     * processTaskStatusChanged when that task reaches a final status.
     */
    private GetUpdateListTask checkUpdateTask = null;
    private DownloadUpdatesTask downloadTask = null;

    /**
     * Milliseconds, taken from system properties or the defaults above.
     */
    private long downloadLaterDelay;
    private long checkUpdatesPeriod;

    /**
     * Set only by a reconstructionCompleted without errors and never reset here; from then on
     * UP_TO_DATE shows the "updated" texts and the dirty icon.
     */
    private boolean oneSuccessfullUpdate = false;

    // ------------ Construction and initialization ------------------------------------------------------------------

    public UpdateControllerImpl() {
        super();

        // Icons must exist before initViewProperties, because the NotifierAction constructor reads
        // noneIcon.
        pendingIcon = ChmiIconManager.getIcon("/selveria/cfmu/chmi/view/icon/downloader_pending.gif");
        errorIcon = ChmiIconManager.getIcon("/selveria/cfmu/chmi/view/icon/downloader_error.gif");
        runningIcon = ChmiIconManager.getIcon("/selveria/cfmu/chmi/view/icon/downloader_running.gif");
        okIcon = ChmiIconManager.getIcon("/selveria/cfmu/chmi/view/icon/downloader_ok.gif");
        dirtyIcon = ChmiIconManager.getIcon("/selveria/cfmu/chmi/view/icon/downloader_dirty.gif");
        noneIcon = ChmiIconManager.getIcon("/selveria/cfmu/chmi/view/icon/downloader_none.gif");

        initTimerDelays();

        initViewProperties();
        // Must run after initViewProperties, since it dereferences the actions and the view; with
        // the initial IDLE state it shows the default texts and the none icon.
        refreshViewState();
        // No frame exists yet, so this only sets the show/hide action's name to "Show".
        hide();
    }

    /**
     * Builds the view, wraps its table in the model and creates the five actions that the popup
     * menu and the buttons share.
     */
    private void initViewProperties() {
        view = new UpdateView();
        JTable updateTable = view.getUpdateTable();
        model = new UpdateTableModel(updateTable);
        // The last column (240 preferred) absorbs any extra width when the table is resized.
        updateTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        updateTable.getColumnModel().getColumn(0).setPreferredWidth(70);
        updateTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        updateTable.getColumnModel().getColumn(2).setPreferredWidth(70);
        updateTable.getColumnModel().getColumn(3).setPreferredWidth(240);

        checkSoftwareUpdateAction = new CheckSoftwareUpdateAction();
        downloadAction = new AbstractAction("Download now") {
            private static final long serialVersionUID = 6163525291983658445L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                downloadNow();
            }
        };

        downloadLaterAction = new AbstractAction("Download later") {
            private static final long serialVersionUID = 2998961659428686044L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                downloadLater();
            }
        };

        // Toggles on the frame's real visibility rather than on the action's name.
        showHideAction = new AbstractAction(SHOW) {
            private static final long serialVersionUID = 3159830041916089085L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (frameAdapter != null && frameAdapter.isVisible()) {
                    hide();
                } else {
                    show();
                }
            }
        };

        notifierAction = new NotifierAction();

        // Binding the buttons to actions makes their text and enabled state follow whatever
        // refreshViewState sets on those actions.
        view.getQuitButton().setAction(downloadLaterAction);
        view.getInstallButton().setAction(downloadAction);
    }

    // ------------ Private methods ----------------------------------------------------------------------------------

    private void cancelCheckUpdateTask() {
        // Cancels by id only; the reference is cleared later by processTaskStatusChanged when the
        // task reports its final status.
        if (checkUpdateTask != null) {
            TaskController.getInstance().cancel(checkUpdateTask.getId());
        }
    }

    /**
     * Cancels any pending check, then starts a new GetUpdateListTask. delayed picks the second
     * argument: checkUpdatesPeriod or 0. auto picks the third: checkUpdatesPeriod or
     * Long.MAX_VALUE. With the defaults, (true, true) passes 86,400,000 and 86,400,000, while a
     * manual (false, false) passes 0 and Long.MAX_VALUE.
     */
    private void launchCheckUpdateTask(final boolean auto, final boolean delayed) {
        cancelCheckUpdateTask();
        // A delayed launch keeps the current state, so an error or up-to-date message stays
        // visible until fetchUpdateListStarted switches to CHECKING.
        if (!delayed) {
            updateState = State.CHECKING;
        }
        refreshViewState();
        checkUpdateTask = new GetUpdateListTask(
                new UsageContext(UpdateContext.Updates),
                delayed ? checkUpdatesPeriod : 0,
                auto ? checkUpdatesPeriod : Long.MAX_VALUE
        );
        launchBackgroundTask(checkUpdateTask);
    }

    /**
     * Sets the state first so the view reacts at once. Any pending check is cancelled so no check
     * runs beside the download. A running task is paused or resumed in place; otherwise a new task
     * is built from the current lists.
     */
    private void launchDownloadTask(final boolean later) {

        updateState = later ? State.DOWNLOADING_PAUSED : State.DOWNLOADING;
        cancelCheckUpdateTask();
        refreshViewState();

        // Example: the task is running and paused, and the user picks "Download now" (later =
        // false), so setPaused(false) is called. A request matching the task's current mode
        // changes nothing on the task.
        if (downloadTask != null && downloadTask.getStatus() == TaskStatus.RUNNING) {
            if (downloadTask.isPaused() && !later) {
                downloadTask.setPaused(false);
            } else if (!downloadTask.isPaused() && later) {
                downloadTask.setPaused(true);
            }
        } else {
            // downloadTask (re)started automatically !
            downloadTask =
                    new DownloadUpdatesTask(
                            new UsageContext(UpdateContext.Updates),
                            toDownload,
                            toReconstruct,
                            later,
                            downloadLaterDelay);
            launchBackgroundTask(downloadTask);
        }
    }

    /**
     * Accepted only in states where no check, download or rebuild is in progress; a click in any
     * other state is ignored. The lists and the table are emptied before a manual check starts
     * with no delay.
     */
    private void manualCheckSoftwareUpdates() {
        switch (updateState) {
            case IDLE:
            case IDLE_ERRORS:
            case CHECKING_ERRORS:
            case DOWNLOADING_ERRORS:
            case RECONSTRUCTING_ERRORS:
            case UP_TO_DATE:
            case READY_TO_DOWNLOAD:
                hide();
                toReconstruct.clear();
                toDownload.clear();
                rebuildModel(toDownload);
                launchCheckUpdateTask(false, false);
                break;

            default:
                break;
        }
    }

    /**
     * DOWNLOADING is excluded because a running, unpaused download has nothing to resume.
     */
    private void downloadNow() {
        switch (updateState) {
            case READY_TO_DOWNLOAD:
            case DOWNLOADING_PAUSED:
            case DOWNLOADING_STOPPED:
                hide();
                launchDownloadTask(false);
                break;

            default:
                break;
        }
    }

    /**
     * Also accepts DOWNLOADING, where launchDownloadTask(true) pauses the running task instead of
     * starting a new one.
     */
    private void downloadLater() {
        switch (updateState) {
            case READY_TO_DOWNLOAD:
            case DOWNLOADING:
            case DOWNLOADING_PAUSED:
            case DOWNLOADING_STOPPED:
                hide();
                launchDownloadTask(true);
                break;

            default:
                break;
        }
    }

    // read downloadLaterDelay and checkUpdatePeriod from command line
    private void initTimerDelays() {
        // default
        this.downloadLaterDelay = DEFAULT_DOWNLOAD_LATER_TIMER_DELAY;

        // getProperty returns null when the property is absent, which keeps the default; a
        // non-numeric value is logged and also falls back to the default. Example:
        // -DDOWNLOAD_LATER_DELAY=60000 gives a one-minute delay.
        String downloadLaterDelayString = System.getProperty(DOWNLOAD_LATER_DELAY_KEY);
        if (downloadLaterDelayString != null) {
            try {
                downloadLaterDelay = Long.parseLong(downloadLaterDelayString);
            } catch (NumberFormatException e) {
                LoggerAccess.getLogger().log("Error occured while getting " + DOWNLOAD_LATER_DELAY_KEY + " from command line. Default value will be used.", e);
                downloadLaterDelay = DEFAULT_DOWNLOAD_LATER_TIMER_DELAY;
            }
        }
        // Traces the value actually in effect after parsing or fallback.
        LoggerAccess.getLogger().trace(DOWNLOAD_LATER_DELAY_KEY + "=" + downloadLaterDelay);

        //default
        this.checkUpdatesPeriod = DEFAULT_AUTOMATIC_CHECK_TIMER_DELAY;

        // Same rules as above apply to the automatic check period.
        String automaticCheckDelayString = System.getProperty(AUTOMATIC_CHECK_DELAY_KEY);
        if (automaticCheckDelayString != null) {
            try {
                checkUpdatesPeriod = Long.parseLong(automaticCheckDelayString);
            } catch (NumberFormatException e) {
                LoggerAccess.getLogger().log("Error occured while getting " + AUTOMATIC_CHECK_DELAY_KEY + " from command line. Default value will be used.", e);
                checkUpdatesPeriod = DEFAULT_AUTOMATIC_CHECK_TIMER_DELAY;
            }
        }
        LoggerAccess.getLogger().trace(AUTOMATIC_CHECK_DELAY_KEY + "=" + checkUpdatesPeriod);
    }

    /**
     * Reports SUCCESS to the start procedure only when the downloader property is set; otherwise
     * the start is reported as CANCELLED.
     */
    protected void doStart() {

        // Check if the downloader system property is set
        boolean downloader = System.getProperties().containsKey(DOWNLOADER_PROPERTY);
        if (downloader) {
            LoggerAccess.getLogger().log("Start DownloadManager");
            notifyStartProcedureStatus(ProcedureStatus.SUCCESS);
        }
        else {
            notifyStartProcedureStatus(ProcedureStatus.CANCELLED);
        }
    }

    private void refreshViewState() {
        // While the controller is inactive, the frame shows a waiting state and every workflow
        // action below stays disabled.
        final boolean active = isActive();
        if (frameAdapter != null) {
            frameAdapter.setWaiting(!active);
        }

        // All four workflow actions are disabled first, so each case only has to enable the ones
        // its state allows.
        checkSoftwareUpdateAction.setEnabled(false);
        downloadAction.setEnabled(false);
        downloadLaterAction.setEnabled(false);
        showHideAction.setEnabled(false);
        // The notifier stays enabled in every state so that its popup can always be opened.
        notifierAction.setEnabled(true);

        String title;
        String subtitle;
        switch (updateState) {
            case IDLE:
                title = TITLE_DEFAULT;
                subtitle = SUBTITLE_DEFAULT;
                checkSoftwareUpdateAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, noneIcon);
                break;

            case IDLE_ERRORS:
            case RECONSTRUCTING_ERRORS:
                title = TITLE_ERROR;
                subtitle = SUBTITLE_RECONSTRUCTION_ERROR;
                checkSoftwareUpdateAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, errorIcon);
                break;

            case CHECKING_ERRORS:
                title = TITLE_ERROR;
                subtitle = SUBTITLE_PARSE_ERROR;
                checkSoftwareUpdateAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, errorIcon);
                break;

            case DOWNLOADING_ERRORS:
                title = TITLE_ERROR;
                subtitle = SUBTITLE_DOWNLOAD_ERROR;
                checkSoftwareUpdateAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, errorIcon);
                break;

            case UP_TO_DATE:
                // After a successful rebuild, this state reports that the upgrade is pending for
                // the next start instead of "no new software".
                title = oneSuccessfullUpdate ? TITLE_UPDATED : TITLE_UPTODATE;
                subtitle = oneSuccessfullUpdate ? SUBTITLE_UPDATED : SUBTITLE_UPTODATE;
                checkSoftwareUpdateAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, oneSuccessfullUpdate ? dirtyIcon : okIcon);
                break;

            case READY_TO_DOWNLOAD:
                title = TITLE_PARSE_COMPLETED;
                subtitle = SUBTITLE_PARSE_COMPLETED;
                downloadAction.setEnabled(active);
                downloadLaterAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, runningIcon);
                // This state opens the notifier window on every refresh, whichever callback led
                // here.
                show();
                break;

            case CHECKING:
                title = TITLE_PARSE_STARTED;
                subtitle = SUBTITLE_PARSE_STARTED;
                showHideAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, runningIcon);
                break;

            case DOWNLOADING:
                title = TITLE_DOWNLOAD_STARTED;
                subtitle = SUBTITLE_DOWNLOAD_STARTED;
                downloadLaterAction.setEnabled(active);
                showHideAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, runningIcon);
                break;

            // A paused download reuses the "ready" texts and offers both choices again, with the
            // pending icon.
            case DOWNLOADING_PAUSED:
                title = TITLE_PARSE_COMPLETED;
                subtitle = SUBTITLE_PARSE_COMPLETED;
                downloadAction.setEnabled(active);
                downloadLaterAction.setEnabled(active);
                showHideAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, pendingIcon);
                break;

            // After a stop only "Download now" is offered; downloadNow then starts a fresh task
            // from the stored lists.
            case DOWNLOADING_STOPPED:
                title = TITLE_PARSE_COMPLETED;
                subtitle = SUBTITLE_DOWNLOAD_STARTED;
                downloadAction.setEnabled(active);
                showHideAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, pendingIcon);
                break;

            case RECONSTRUCTING:
                title = TITLE_RECONSTRUCTION_STARTED;
                subtitle = SUBTITLE_RECONSTRUCTION_STARTED;
                showHideAction.setEnabled(active);
                notifierAction.putValue(Action.SMALL_ICON, runningIcon);
                break;

            // Every State value has its own case, so this branch only makes title and subtitle
            // definitely assigned.
            default:
                title = TITLE_DEFAULT;
                subtitle = SUBTITLE_DEFAULT;
                break;
        }
        view.getTitleLabel().setText(title);
        view.getSubtitleLabel().setText(subtitle);
        // Runs last so the default button follows the enabled flags just set above.
        setDefaultButton();
    }

    private void show() {
        // The frame is created lazily and reused while it stays open; calling show() again only
        // updates the action name and the default button.
        if (frameAdapter == null) {
            frameAdapter = DesktopManager.getInstance().createFrameAdapter(
                    false, view, null, new FrameAdapterAdapter() {
                @Override
                public void frameClosingRequested(final FrameAdapter frame) {
                    // Mirrors hide() when the desktop asks to close the frame.
                    frameAdapter.dispose();
                    frameAdapter = null;
                    showHideAction.putValue(Action.NAME, SHOW);
                }
            }
            );
            DesktopManager.getInstance().setFrameAdapterPosition(frameAdapter, WorkspacePosition.CENTER);
            frameAdapter.setIcon(ChmiIconManager.getIcon("/selveria/cfmu/chmi/view/icon/selveria_16.gif"));
            frameAdapter.setTitle(TITLE);
            frameAdapter.setSize(600, 450);
            // The waiting flag mirrors isActive(), as refreshViewState does for an existing frame.
            frameAdapter.setWaiting(!isActive());
            frameAdapter.setVisible(true);
            // Disable closable directly
            frameAdapter.setClosable(false);
        }
        showHideAction.putValue(Action.NAME, HIDE);
        setDefaultButton();
    }

    private void hide() {
        // Disposing and nulling the frame lets the next show() build a fresh one.
        if (frameAdapter != null) {
            frameAdapter.dispose();
            frameAdapter = null;
        }
        showHideAction.putValue(Action.NAME, SHOW);
    }

    // ------------ implementation of the UpdateController interface -------------------------------------------------

    public JComponent getView() {
        return view;
    }

    /**
     * TEntityElement values are passed to rebuildModel, so the table now lists the elements to
     * rebuild. An earlier download error carries over as RECONSTRUCTING_ERRORS, which later stops
     * reconstructionCompleted from announcing success.
     */
    public void downloadCompleted(final List<TEntityElement> elements) {
        toReconstruct.clear();
        toReconstruct.addAll(elements);

        rebuildModel(toReconstruct);
        updateState = (updateState == State.DOWNLOADING_ERRORS) ? State.RECONSTRUCTING_ERRORS : State.RECONSTRUCTING;
        refreshViewState();
        launchBackgroundTask(new FileReconstructionTask(
                new UsageContext(UpdateContext.Updates), toReconstruct));
    }

    /**
     * Marks the failed row as an error and raises an error dialog; the state is set first so the
     * dialog carries the download error subtitle.
     */
    public void downloadFailed(final IDownloadable downloadable, final String message) {
        updateState = State.DOWNLOADING_ERRORS;
        refreshViewState();
        UpdateElement element = getElement(downloadable);
        if (element != null) {
            element.fileError(message);
        }
        view.getUpdateTable().repaint();
        showError(message);
    }

    public void downloadProgress(final IDownloadable downloadable, final int progress) {
        // Rows are found by entity name; progress for a name not in the table is ignored, but the
        // table is still repainted.
        UpdateElement element = getElement(downloadable);
        if (element != null) {
            element.fileProgress(progress);
        }
        view.getUpdateTable().repaint();
    }

    /**
     * Stores what remains to be done so that a later downloadNow can start a new task from it.
     * Rows still marked ongoing are shown as paused, because the task itself has stopped.
     */
    public void downloadStopped(final List<IDownloadable> downloadables, final List<TEntityElement> elements) {
        toDownload.clear();
        toDownload.addAll(downloadables);

        toReconstruct.clear();
        toReconstruct.addAll(elements);

        updateState = State.DOWNLOADING_STOPPED;
        refreshViewState();
        for (UpdateElement element : model.getOriginalContent()) {
            if (element.getStatus() == UpdateElementStatus.STATUS_FILE_ONGOING) {
                element.filePaused();
            }
        }
        view.getUpdateTable().repaint();
    }

    public void downloadPaused(final IDownloadable downloadable, final boolean paused) {
        // A null downloadable is allowed; it only switches the state and the view without touching
        // any row.
        UpdateElement element = downloadable != null ? getElement(downloadable) : null;

        if (element != null) {
            if (paused) {
                element.filePaused();
            } else {
                element.fileOngoing();
            }
        }

        updateState = paused ? State.DOWNLOADING_PAUSED : State.DOWNLOADING;
        refreshViewState();

        view.getUpdateTable().repaint();
    }

    /**
     * Both lists are cleared so a later action cannot reuse stale entries; a delayed automatic
     * retry is then scheduled.
     */
    public void fetchUpdateListFailed(final String message) {
        // clear update lists
        toDownload.clear();
        toReconstruct.clear();

        updateState = State.CHECKING_ERRORS;
        refreshViewState();
        showError(message);
        launchCheckUpdateTask(true, true);
    }

    /**
     * The automatic flag suppresses the info dialog and the explicit show(). Only non-automatic
     * results schedule the next delayed check here. Example: a manual check with zero files sets
     * UP_TO_DATE, shows an OK dialog with its texts, then starts a check delayed by 86,400,000 ms
     * by default.
     */
    public void fetchUpdateListSucceeded(final boolean automatic, final List<IDownloadable> downloadables, final List<TEntityElement> elements) {
        toDownload.clear();
        toDownload.addAll(downloadables);

        toReconstruct.clear();
        toReconstruct.addAll(elements);

        // The table is grouped from the download list, so entities that appear only in the rebuild
        // list get no row.
        rebuildModel(toDownload);

        if (toDownload.size() == 0) {
            updateState = State.UP_TO_DATE;
            refreshViewState();
            if(!automatic){
            DesktopManager.notifyMessage(null, MessageLevel.INFO, TITLE,
                    view.getTitleLabel().getText(),
                    view.getSubtitleLabel().getText(),
                    PromptOptions.OK);
            }
        } else {
            updateState = State.READY_TO_DOWNLOAD;
            refreshViewState();
            if(!automatic) {
                show();
            }
        }

        //launch a new check after checkUpdatesPeriod
        if(!automatic){

        launchCheckUpdateTask(true, true);
        }

    }

    /**
     * Both lists are cleared before rebuildModel is called with toReconstruct, so the table ends
     * up empty. A delayed automatic check is always scheduled afterwards.
     */
    public void reconstructionCompleted() {
        toDownload.clear();
        toReconstruct.clear();

        // An error state from any earlier step counts here. In that case the state is kept, so the
        // error texts and icon stay visible.
        final boolean errorOccured = updateState == State.CHECKING_ERRORS ||
                updateState == State.DOWNLOADING_ERRORS ||
                updateState == State.RECONSTRUCTING_ERRORS ||
                updateState == State.IDLE_ERRORS;

        if (!errorOccured) {
            // we inform the user only if there were no errors during download or reconstruction step
            oneSuccessfullUpdate = true;
            updateState = State.UP_TO_DATE;
            refreshViewState();
            DesktopManager.notifyMessage(null, MessageLevel.INFO, TITLE,
                    view.getTitleLabel().getText(),
                    view.getSubtitleLabel().getText(),
                    PromptOptions.OK);
        } else {
            refreshViewState();
        }

        rebuildModel(toReconstruct);
        launchCheckUpdateTask(true, true);
    }

    /**
     * The state is set before the refresh and the dialog, so the dialog carries the rebuild error
     * subtitle; a delayed automatic check follows, as after a successful rebuild.
     */
    public void reconstructionFailed(final IDownloadable downloadable, final String message) {
        updateState = State.RECONSTRUCTING_ERRORS;
        final UpdateElement element = getElement(downloadable);
        if (element != null) {
            element.fileError(message);
        }
        refreshViewState();
        showError(message);
        launchCheckUpdateTask(true, true);
    }

    public void reconstructionProgress(final IDownloadable downloadable, final int progress) {
        final UpdateElement element = getElement(downloadable);
        if (element != null) {
            element.fileProgress(progress);
        }
        view.getUpdateTable().repaint();
    }

    /**
     * Switches to CHECKING when a task reports that it started, which is how delayed checks become
     * visible.
     */
    public void fetchUpdateListStarted() {
        updateState = State.CHECKING;
        refreshViewState();
    }

    public String getName() {
        return TITLE;
    }

    // ------------ privates ----------------------------------------------------------------------------------

    private void rebuildModel(final List<? extends IDownloadable> source) {

        final Map<String,UpdateElement> elements = new HashMap<String,UpdateElement>();

        for (final IDownloadable downloadable : source) {

            final String entityName = downloadable.getEntityName();

            UpdateElement element = elements.get(entityName);

            if (element == null) {
                element = new UpdateElement();
                element.setName(entityName);
                element.setRelease(downloadable.getRelease());
                element.setInfo(downloadable.getInfo());
                elements.put(entityName, element);
            }
            element.add(downloadable);
        }
        model.setContent(elements.values());
    }

    /**
     * Linear search by name over the model's full content; returns null when no row matches. Names
     * are unique because rebuildModel groups by name.
     */
    private UpdateElement getElement(final IDownloadable downloadable) {
        final String entityName = downloadable.getEntityName();
        for (UpdateElement element : model.getOriginalContent()) {
            if (element.getName().equals(entityName)) {
                return element;
            }
        }
        return null;
    }

    /**
     * The install button is preferred over the quit button; with neither action enabled, the
     * frame's default button is cleared.
     */
    private void setDefaultButton() {
        JButton button = null;
        if (downloadAction.isEnabled()) {
            button = view.getInstallButton();
        } else if (downloadLaterAction.isEnabled()) {
            button = view.getQuitButton();
        }

        if (button != null && frameAdapter != null) {
            frameAdapter.setDefaultButton(button);
            button.requestFocus();
        } else if (frameAdapter != null) {
            frameAdapter.setDefaultButton(null);
        }
    }

    // ------------ to override from parent classes -----------------------------------------------------------------

    @Override
    protected void stateChanged(
            final UIControllerState previousUIState, final UIControllerState newUIState,
            final ControllerState previousState, final ControllerState newState) {
        // On the first move to RUNNING, the notifier is registered and an immediate automatic
        // check starts. On a return from WAITING_FOR_DISPOSAL, a stopped download resumes; any
        // other state only schedules a delayed check.
        if (newState == ControllerState.RUNNING) {
            if (previousState == ControllerState.NEW) {
                updateState = State.IDLE;
                DesktopManager.getInstance().registerAction(notifierAction);
                launchCheckUpdateTask(true, false);
                setUIState(UIControllerState.ACTIVE);
            } else if (previousState == ControllerState.WAITING_FOR_DISPOSAL) {
                switch (updateState) {
                    case DOWNLOADING_STOPPED:
                        downloadNow();
                        break;

                    default:
                        launchCheckUpdateTask(true, true);
                        break;
                }
            }
        } else if (newState == ControllerState.DISPOSED) {
            DesktopManager.getInstance().unregisterAction(notifierAction);
            if (frameAdapter != null) {
                frameAdapter.dispose();
                frameAdapter = null;
            }
        }

        // Runs after every transition because isActive() may have changed, which gates every
        // enabled flag.
        refreshViewState();
    }

    @Override
    protected void processTaskStatusChanged(boolean foreground, long taskId, TaskStatus status, String message) {

        // Only final statuses clear the matching reference, so that launchDownloadTask creates a
        // new task the next time and cancelCheckUpdateTask skips ended checks.
        switch (status) {
            case CANCELLED:
            case FINISHED_ERROR:
            case FINISHED_SUCCESS:
            case FINISHED_WARNINGS:
                if (downloadTask != null && taskId == downloadTask.getId()) {
                    downloadTask = null;
                } else if (checkUpdateTask != null && taskId == checkUpdateTask.getId()) {
                    checkUpdateTask = null;
                }
                break;

            default:
        }
    }

    // ------------ Inner classes ------------------------------------------------------------------------------------

    private class CheckSoftwareUpdateAction extends AbstractAction {
        private static final long serialVersionUID = 6942660393693654522L;

        /**
         * Enabled at construction; refreshViewState sets its real enabled state afterwards.
         */
        public CheckSoftwareUpdateAction() {
            super();
            setEnabled(true);
            putValue(Action.NAME, "Check Software Upgrade");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            LoggerAccess.getLogger().trace("Waking up automatic software upgrade...");
            manualCheckSoftwareUpdates();
        }
    }

    /**
     * Published to the status bar; a click opens a popup menu holding the four workflow actions.
     */
    private class NotifierAction extends AbstractAction {
        private static final long serialVersionUID = -3581365499004258511L;
        private JPopupMenu menu;

        public NotifierAction() {
            putValue(Action.SHORT_DESCRIPTION, TITLE);
            putValue(Action.SMALL_ICON, noneIcon);
            putValue("Action Publication Destination", ActionPublicationDestination.STATUS_BAR);
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The menu is built once. The listener hides the popup whenever the source component
            // is added, removed or moved, so the menu does not float detached from it.
            if (menu == null) {
                menu = new JPopupMenu();
                menu.add(checkSoftwareUpdateAction);
                menu.addSeparator();
                menu.add(downloadAction);
                menu.add(downloadLaterAction);
                menu.addSeparator();
                menu.add(showHideAction);

                ((JComponent) e.getSource()).addAncestorListener(new AncestorListener() {
                    public void ancestorAdded(AncestorEvent event) {
                        hidePopup();
                    }

                    public void ancestorRemoved(AncestorEvent event) {
                        hidePopup();
                    }

                    public void ancestorMoved(AncestorEvent event) {
                        hidePopup();
                    }
                });

                // On the first click the menu has never been shown, so its width and height are
                // zero; this first show lays it out so the next call can place it with its real
                // size.
                showPopup(e);
            }
            showPopup(e);
        }

        private void hidePopup() {
            menu.setVisible(false);
        }

        private void showPopup(final ActionEvent e) {
            // Tooltips are cleared before the menu is shown above the source component
            SwingUtils.clearTooltips(menu);
            // The negative offsets place the menu's bottom-right corner at the source's top-left,
            // so it opens up and to the left of the status-bar icon.
            menu.show((Component) e.getSource(), -menu.getWidth(), -menu.getHeight());
        }
    }

    /**
     * Builds the dialog from the current label texts plus the message, so callers refresh the view
     * first to get matching error texts.
     */
    private void showError(String message) {
        notifyMessage(MessageLevel.ERROR, TITLE,
                view.getTitleLabel().getText(),
                view.getSubtitleLabel().getText() + "\n" + message,
                PromptOptions.OK);
    }

}
