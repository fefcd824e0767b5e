/*
 * Keeps a data-wallet policy in the database in step with a default policy bundled as an app
 * asset, and exposes the stored policy and its read flag. The constructor writes the asset policy
 * when the database has none or only an older version. Loading the asset falls back to
 * Policy.VERSION_ZERO when the feature is off, no asset path is set, or parsing fails. Remote
 * fetches and change callbacks are passed on only while the configuration enables the data wallet.
 */
package com.dorbevex.android.internal;

import android.content.Context;

import com.norlenor.NorleNor;
import com.norlenor.datawallet.Policy;
import com.dorbevex.android.internal.service.RequestServiceHelper;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DataWallet {

    private static final Ln logger = new Ln(DataWallet.class);
    private final Database database;
    private final NorleNor.Configuration configuration;
    private final Context context;


    public DataWallet(Context context, Database database, NorleNor.Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
        this.database = database;
        Policy localPolicy = this.database.getPolicy();
        Policy policy = getDefaultLocalFilePolicy();
        // Versions are compared as floats, so "1.10" reads as 1.1 and counts as older than "1.2".
        if(localPolicy == null || (Float.valueOf(localPolicy.getVersion()) < Float.valueOf(policy.getVersion()))){
            // Only the version-zero placeholder starts marked as read, so a real bundled policy
            // starts unread.
            boolean isRead = policy.getVersion().equals(Policy.VERSION_ZERO.getVersion());
            if (localPolicy == null) {
                this.database.insertPolicy(policy.getVersion(), policy.toString(), isRead);
            } else {
                this.database.updatePolicy(policy.getVersion(), policy.toString(), isRead);
            }
        }
    }

    /**
     * Never returns null; an empty database yields the version-zero placeholder.
     */
    public Policy retrieveLatestLocalPolicy(){
        Policy policy = database.getPolicy();
        if(policy == null){
            policy = Policy.VERSION_ZERO;
        }
        return policy;
    }

    void retrieveRemotePolicy(RequestServiceHelper requestServiceHelper){
        if(configuration.isDataWalletEnabled()){
            requestServiceHelper.retrieveDataWalletPolicyIntent();
        }
    }

    public boolean isEnabled(){
        return configuration.isDataWalletEnabled();
    }
    /**
     * Read the default data wallet policy from the local asset file
     */
    private Policy getDefaultLocalFilePolicy(){
        Policy policy;
        // A disabled feature or a null asset path skips file access entirely.
        if(! configuration.isDataWalletEnabled() || ! isFileAvailable()){
            return Policy.VERSION_ZERO;
        }
        InputStream inputStream = null;
        BufferedReader reader = null;
        try{
            inputStream = context.getAssets().open(getFilePath());
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            StringBuilder builder = new StringBuilder();
            // readLine drops line breaks, which JSON parsing does not need.
            while ((line = reader.readLine()) != null){
                builder.append(line);
            }
            JSONObject jsonObject = new JSONObject(new JSONTokener(builder.toString()));
            // Expects an object such as {"success":true,"result":{...}}. A missing or false
            // success flag, or a missing result object, gives VERSION_ZERO.
            boolean isSuccess = jsonObject.optBoolean("success", false);
            if (isSuccess) {
                JSONObject result = jsonObject.optJSONObject("result");
                if (result != null) {
                    policy = Policy.fromJson(result);
                } else {
                    policy = Policy.VERSION_ZERO;
                }
            }else{
                policy = Policy.VERSION_ZERO;
            }
        }catch (Exception e){
            logger.e("Found problem to parse the following file: "+getFilePath());
            policy = Policy.VERSION_ZERO;
        }finally{
            try{
                // Closing the BufferedReader also closes the wrapped stream; the second close is
                // harmless.
                if(reader != null){
                    reader.close();
                }
                if(inputStream != null){
                    inputStream.close();
                }
            }catch (Exception e){
                logger.d(e.toString());
            }
        }
        return policy;
    }

    /**
     * Callback the major change to the caller to inform the policy has changed
     */
    public void callbackMajorPolicy() {
        if (configuration.isDataWalletEnabled()) {
            configuration.onDataWalletPolicyChanged();
        }
    }

    /**
     * Check into the database if the policy has already been read
     * @return true if the policy is marked as read
     */
    public boolean isPolicyRead() {
        return database.getReadStatePolicy();
    }

    /**
     * Store the read state of the policy into the database
     * @param isRead
     */
    public void setPolicyRead(boolean isRead) {
        database.setReadStatePolicy(isRead);
    }

    private String getFilePath(){
        return configuration.getDefaultPolicyFilePath();
    }
    private boolean isFileAvailable(){
        return configuration.getDefaultPolicyFilePath() != null;
    }
}
