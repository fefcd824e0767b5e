package com.orange.webcom.sdk.internal.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.orange.webcom.sdk.R;
import com.orange.webcom.sdk.internal.util.Log;

/**
 * Used to :<ul>
 * <li>Handle the automatic redirection through the custom URI scheme in the OAuth webflow</li>
 * <li>Ensure the user cannot miss about being in an authentication step</li>
 * </ul>
 */
public class OAuthAuthenticationActivity extends Activity {
	private static final String TAG = "OAuthActivity";
    /**
     * Broadcasted on resume of the OAuth phase<br>
     * Intent action: {@value}
     */
    public static final String ACTION_RESUME_AUTHENTICATION = "com.orange.webcom.intent.broadcast.ACTION_RESUME_AUTHENTICATION";
    /**
     * Intent action: {@value}
     */
    public static final String ACTION_AUTHENTICATION_ABORTED = "com.orange.webcom.intent.broadcast.ACTION_AUTHENTICATION_ABORTED";
    /**
     * Description of issue cause in case of abortion, if any <br>
     * Type: String<br>
     * Intent extra: {@value}
     */
    public static final String EXTRA_AUTHENTICATION_ABORTION_REASON = "com.orange.webcom.intent.EXTRA_AUTHENTICATION_ABORTION_REASON";
    /**
     * Intent action: {@value}
     *
     * Sent to this activity when navigation to the OAuth login page fails<br/>
     * See {@link #EXTRA_NAVIGATION_FAILURE_MESSAGE}
     */
    public static final String ACTION_NAVIGATION_FAILED = "com.orange.webcom.intent.action.ACTION_NAVIGATION_FAILED";
    /**
     * Navigation failure message<br>
     * Type: String<br>
     * Intent extra {@value}
     */
    public static final String EXTRA_NAVIGATION_FAILURE_MESSAGE = "com.orange.webcom.intent.extra.EXTRA_NAVIGATION_FAILURE_MESSAGE";
    /**
     * Indicates whether the web view must be used instead of chrome custom tabs<br>
     * Type: boolean
     * Intent extra <code>{@value}</code>
     */
    public static final String EXTRA_FORCES_WEB_VIEW = "com.orange.webcom.intent.extra.EXTRA_FORCES_WEB_VIEW";
    /**
     * A callback intent whose scheme equals this value makes onNewIntent report the authentication
     * as resumed; the match is exact and case-sensitive.
     */
    public static final String AUTH_CALLBACK_SCHEME = "webcom";
    private WebPage webPage;
    /**
     * These two flags stop onRestart from sending an abort broadcast after the flow has already
     * resumed or aborted.
     */
    private boolean authResumed = false;
    private boolean authAborted = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Log.d(TAG, 0, "onCreate(): intent is %s", intent);
        //abort any implicit invocation
        if(intent.getAction()==null){
	        Log.d(TAG, 0, "onCreate(): explicit invocation -> start");
	        setContentView(R.layout.webcom_oauth_authentication);
	        // Touching outside must not close the activity, or the flow would end without either
	        // broadcast.
	        setFinishOnTouchOutside(false);
	        // The WebPage keeps this activity as its context, so it is disposed in onDestroy.
	        webPage = WebPage.Helper.create(this, intent.getBooleanExtra(EXTRA_FORCES_WEB_VIEW, false));
        }  else {
        	Log.w(TAG, 0, "onCreate(): implicit invocation -> finish");
        	finish();
        }
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	Log.d(TAG, 0, "onRestart()");
        // Reaching onRestart with neither flag set means the user returned here from the browser
        // without the callback arriving, so the flow is reported as aborted.
        if(!authResumed && !authAborted) {
        	//user came back without completing the authentication
        	abort(null);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	 Log.d(TAG, 0, "onNewIntent(intent=%s)", intent);
        // The scheme check comes first, so a callback intent resumes the authentication whatever
        // its action is.
        if(AUTH_CALLBACK_SCHEME.equals(intent.getScheme())) {
        	Log.d(TAG, 0, "onNewIntent(): Resume authentication");
        	authResumed = true;
        	sendBroadcast(new Intent(ACTION_RESUME_AUTHENTICATION));
        	finish();
        } else if("com.orange.webcom.intent.ACTION_SET_WINDOW_LOCATION".equals(intent.getAction())) {
        	Log.d(TAG, 0, "onNewIntent(): Open WebTab on %s", intent.getDataString());
        	// webPage is null when onCreate finished an implicit invocation; this branch assumes
        	// onCreate took the explicit path.
        	webPage.open(this, intent.getDataString());
        } else if(ACTION_NAVIGATION_FAILED.equals(intent.getAction())){
            String message = intent.getStringExtra(EXTRA_NAVIGATION_FAILURE_MESSAGE);
            // The message may be null; abort then sends the broadcast without a reason extra.
            abort(message);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, 0, "onDestroy()");
        if(webPage != null) {
            webPage.dispose();
        }
    }
    
    /**
     * Sets authAborted before finishing, so a later onRestart cannot send a second abort
     * broadcast.
     */
    private void abort(String message) {
    	Log.d(TAG, 0, "abort(%s)", message);
    	authAborted = true;
    	Intent intent = new Intent(ACTION_AUTHENTICATION_ABORTED);
    	if(message != null) {
    		intent.putExtra(EXTRA_AUTHENTICATION_ABORTION_REASON, message);
    	}
    	sendBroadcast(intent);
    	finish();
    }
}
