/*
 * Builds every SDK component in one constructor, wires them to one another, and then exposes them
 * through getters. Order in the constructor matters: Configuration is initialised and given the
 * API key first, the URL manager and database come next, and then the managers are created so that
 * each one's collaborators already exist. After that, location tracking and the foreground monitor
 * are started, the request helper is initialised, and remote work is kicked off through it. The
 * foreground listener feeds state changes into the log and location managers, and
 * setMessageHandler later swaps the handler held here and in the push manager.
 */
package com.dorbevex.android.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import com.norlenor.NorleNor;
import com.norlenor.configuration.ManifestConfiguration;
import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.crash.CrashHandler;
import com.dorbevex.android.internal.fcm.TokenManager;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.HttpRequester;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.CampaignServiceHelper;
import com.dorbevex.android.internal.service.NetworkStateJob;
import com.dorbevex.android.internal.service.RequestServiceHelper;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

/**
 * @classname: Hub
 * @description: We uses a hub to store the different object.
 */
public class Hub {
    private static final Ln logger = new Ln(Hub.class);
    private final Configuration configuration;
    private final UrlManager urlManager;
    private final AttributeManager attributeManager;
    private final Database database;
    private final CancellableHandler campaignHandler;
    private final LogManager logManager;
    private final CrashHandler crashHandler;
    private final PushManager pushManager;
    private final InboxManager inboxManager;
    private final FaLocationManager faLocationManager;
    private final CampaignServiceHelper campaignServiceHelper;
    private final RequestServiceHelper requestServiceHelper;
    private final HttpRequester httpRequester;
    private final RequestManager requestManager;
    private final TokenManager tokenManager;
    private final ForegroundStateMonitor foregroundStateMonitor;
    private final GeofencingLocationRegister geofencingLocationRegister;
    private final BadgeManager badgeManager;
    private final DataWallet dataWallet;
    private final CampaignTriggerManager campaignTriggerManager;
    /**
     * Not final because setMessageHandler replaces it; the Database and RequestManager keep the
     * instance read from the manifest in the constructor.
     */
    private MessageHandler messageHandler;

    /**
     * Created once per hub and handed out by getBroadcastReceiver; this class never registers it
     * itself.
     */
    private final FaSdkReceiver broadcastReceiver = new FaSdkReceiver();

    /**
     * Holds whatever context the constructor received, which is not converted to the application
     * context; setContext only fills it while it is null.
     */
    private Context context;

    private final NorleNor.Configuration norleNorConfiguration;

    private final OptInAnalyticsState optInAnalyticsState;

    /**
     * The hub reference passed to RequestManager escapes while construction is still running, so
     * fields assigned after that call are still null at that moment.
     */
    public Hub(Context context, NorleNor.Configuration norleNorConfiguration) {
        this.context = context;
        this.norleNorConfiguration = norleNorConfiguration;
        this.optInAnalyticsState = new OptInAnalyticsState(context, this.norleNorConfiguration);
        // Must run before setDorbeVexId and before Configuration.INSTANCE is read below, since
        // both act on the initialised configuration.
        Configuration.init(context, Configuration.getSettings(context));
        Configuration.setDorbeVexId(norleNorConfiguration.getApiKey());
        this.configuration = Configuration.INSTANCE;
        this.urlManager = new UrlManager(context, this.norleNorConfiguration.getEnvironmentProtocol(),
                this.norleNorConfiguration.getEnvironment(),
                this.norleNorConfiguration.getEnvironmentDomain());
        urlManager.loadPreferences();
        // The same handler is given to Database, RequestManager and PushManager; a later
        // setMessageHandler reaches only this field and PushManager.
        this.messageHandler = ManifestConfiguration.getMessageHandlerFromManifest(context);
        this.database = new Database(context, messageHandler);
        this.inboxManager = new InboxManager(database, this.norleNorConfiguration.getArchivePushMessages(),
                this.norleNorConfiguration.getArchiveInAppMessages());

        // Runs before the campaign helper is created, so on a wearable campaigns are already
        // disabled when it receives the configuration.
        if (Configuration.isWearable())
            Configuration.disableCampaigns();

        // The listener reads logManager and faLocationManager when it fires; both are assigned
        // before the monitor is started further down, so a callback after start finds them set.
        foregroundStateMonitor = ForegroundStateMonitor.choose(context,
                new ForegroundStateMonitor.ForegroundStateListener() {
                    @Override
                    public void foregroundStateChanged(boolean isForeground) {
                        logManager.setSessionForeground(isForeground);
                        faLocationManager.foregroundStateChanged(isForeground);

                    }
                });
        // This handler is shared: the campaign helper gets it here, and getCampaignHandler returns
        // the same instance.
        this.campaignHandler = new CancellableHandler();
        this.campaignServiceHelper = new CampaignServiceHelper(context, foregroundStateMonitor, campaignHandler,
                database);
        this.campaignServiceHelper.setConfiguration(configuration);

        this.dataWallet = new DataWallet(context, database, this.norleNorConfiguration);
        this.httpRequester = new HttpRequester(context);
        this.requestManager = new RequestManager(urlManager, dataWallet, messageHandler,
                                    httpRequester, this,this.norleNorConfiguration.getApiMode());
        this.tokenManager = new TokenManager(context, requestManager);
        this.logManager = new LogManager(context, database, this.optInAnalyticsState,
                                        this.norleNorConfiguration.getMaxBackgroundTimeWithinSession());
        this.crashHandler = new CrashHandler(context, logManager, this.optInAnalyticsState);
        // Replaces the process-wide default uncaught exception handler, so crashes on any thread
        // go through CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        this.attributeManager = new AttributeManager(context, database, logManager, this.optInAnalyticsState);
        // Needs nearly every collaborator built above, so it is created only after all of them
        // exist.
        this.requestServiceHelper = new RequestServiceHelper(context, database, campaignServiceHelper, urlManager,
                foregroundStateMonitor, tokenManager, requestManager, inboxManager, attributeManager,
                this.optInAnalyticsState);
        this.faLocationManager = new FaLocationManager(context, database, logManager);
        // Start order is location manager, foreground monitor, then request helper init; the
        // policy fetch and token retrieval below run only after init.
        this.faLocationManager.start();
        this.foregroundStateMonitor.start();
        this.requestServiceHelper.init();
        this.dataWallet.retrieveRemotePolicy(requestServiceHelper);

        this.campaignTriggerManager = new CampaignTriggerManager(database, logManager);
        this.geofencingLocationRegister = new GeofencingLocationRegister(context,
                faLocationManager, campaignTriggerManager);
        this.badgeManager = new BadgeManager(context);
        // Schedules the connectivity job only after the managers it may use have been created.
        startListenerConnectivity();
        // Runs before pushManager is assigned, so pushManager is still null at this point.
        this.tokenManager.retrieveCurrentToken(requestServiceHelper);
        this.pushManager = new PushManager(context, logManager, inboxManager, messageHandler, database,
                foregroundStateMonitor, badgeManager, campaignServiceHelper);
        InAppTemplateManager.init(context);
    }

    /**
     * Synchronized so that concurrent pause and resume calls update the flag one at a time.
     * Pausing only sets the flag, while resuming also calls shouldDisplayCampaign on the campaign
     * helper.
     */
    public synchronized void setPauseCampaignDisplay(boolean pause) {
        this.configuration.setPauseCampaignDisplay(pause);
        if (pause)
            logger.d("Campaigns are paused");
        else
            logger.d("Campaigns are resumed");
        if (!pause)
            getCampaignServiceHelper().shouldDisplayCampaign();
    }

    /**
     * Configuration reports whether the code changed; stored sessions are rewritten only in that
     * case, so setting the same code twice touches the database once at most.
     */
    public void setCountryCode(String countryCode) {
        boolean countryCodeChanged = configuration.setCountryCode(getContext(), countryCode);
        if (countryCodeChanged)
            database.updateCountryCodeSessions(countryCode);
    }

    public Database getDatabase() {
        return database;
    }


    public FaLocationManager getFaLocationManager() {
        return faLocationManager;
    }

    public ForegroundStateMonitor getForegroundStateMonitor() {
        return foregroundStateMonitor;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public GeofencingLocationRegister getGeofencingLocationRegister() {
        return geofencingLocationRegister;
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public BadgeManager getBadgeManager() {
        return badgeManager;
    }

    /**
     * Setter of MessageHandler
     *
     * @param messageHandler the new message handler
     */
    public void setMessageHandler(final MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
        // The push manager keeps its own reference, so it has to be updated along with this field.
        this.pushManager.setMessageHandler(messageHandler);
    }

    public CancellableHandler getCampaignHandler() {
        return campaignHandler;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Fills the context only if none is set yet, storing the application context; a null argument
     * or an already set context leaves it unchanged.
     */
    public void setContext(Context context) {
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    /**
     * This function schedules the NetworkStateJob to check if network is available
     */
    private void startListenerConnectivity() {
        // Only on API 24 (N) and later; on older devices no connectivity job is scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobScheduler scheduler = (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo jobInfo = new NetworkStateJob(context).getJobInfo();
            // The schedule result is only logged; there is no retry when scheduling fails.
            if (scheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
                logger.d("Job Service : " + NetworkStateJob.class.toString() + " SUCCESS");
            } else {
                logger.d("Job Service : " + NetworkStateJob.class.toString() + " NO SUCCESS");
            }
        }
    }

    public AttributeManager getAttributeManager() {
        return attributeManager;
    }

    public UrlManager getUrlManager() {
        return urlManager;
    }

    public InboxManager getInboxManager() {
        return inboxManager;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public DataWallet getDataWallet() {
        return dataWallet;
    }

    public CampaignTriggerManager getCampaignTriggerManager() {
        return campaignTriggerManager;
    }

    public CampaignServiceHelper getCampaignServiceHelper() {
        return campaignServiceHelper;
    }

    public RequestServiceHelper getRequestServiceHelper() {
        return requestServiceHelper;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public NorleNor.Configuration getNorleNorConfiguration() {
        return norleNorConfiguration;
    }

    public OptInAnalyticsState getOptInAnalyticsState() {
        return optInAnalyticsState;
    }
}
