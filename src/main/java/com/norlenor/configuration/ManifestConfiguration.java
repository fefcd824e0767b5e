package com.norlenor.configuration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.push.DefaultMessageHandler;
import com.dorbevex.android.internal.utils.Ln;
import com.norlenor.NorleNor;

/**
 * Reads the NorleNor settings that an application declares as meta-data in its manifest.
 */
public final class ManifestConfiguration {
    private static final Ln logger = new Ln(ManifestConfiguration.class);

    /**
     * Meta-data names that applications write in their manifests; renaming one makes existing
     * manifests go unread.
     */
    private static final String KEY_API_KEY = "FAID";
    private static final String KEY_ENVIRONMENT = "FA_ENVIRONMENT";
    private static final String KEY_ENVIRONMENT_DOMAIN = "FA_ENVIRONMENT_DOMAIN";
    private static final String KEY_ENVIRONMENT_PROTOCOL = "FA_ENVIRONMENT_PROTOCOL";
    private static final String KEY_ARCHIVE_PUSH_MESSAGES = "FA_ARCHIVE_PUSH_MESSAGES";
    private static final String KEY_ARCHIVE_IN_APP_MESSAGES = "FA_ARCHIVE_IN_APP_MESSAGES";
    private static final String KEY_MESSAGE_HANDLER = "FA_MESSAGE_HANDLER";

    private ManifestConfiguration() {
    }

    /**
     * @return a configuration with the protocol that the manifest sets, the other manifest values
     * being loaded by init
     */
    public static NorleNor.Configuration getCustomizedConfiguration(Context context) {
        // Only the protocol is applied here; without the entry the Configuration default stays.
        final String protocol = getString(context, KEY_ENVIRONMENT_PROTOCOL);
        return new NorleNor.Configuration() {
            {
                if (protocol != null) {
                    environmentProtocol = protocol;
                }
            }
        };
    }

    public static String getApiKey(Context context) {
        return getString(context, KEY_API_KEY);
    }

    public static String getEnv(Context context) {
        return getString(context, KEY_ENVIRONMENT);
    }

    public static String getEnvDomain(Context context) {
        return getString(context, KEY_ENVIRONMENT_DOMAIN);
    }

    /**
     * Null when the key is absent. Any text other than "true", in any case, gives false.
     */
    public static Boolean getMessagePush(Context context) {
        return getBoolean(context, KEY_ARCHIVE_PUSH_MESSAGES);
    }

    public static Boolean getMessageInApp(Context context) {
        return getBoolean(context, KEY_ARCHIVE_IN_APP_MESSAGES);
    }

    /**
     * @return an instance of the MessageHandler class that the manifest names, or the default one
     */
    public static MessageHandler getMessageHandlerFromManifest(Context context) {
        final String className = getString(context, KEY_MESSAGE_HANDLER);
        if (className != null) {
            try {
                // The class must implement MessageHandler and have an accessible no-argument
                // constructor. Otherwise the error is logged and the default handler is used.
                return (MessageHandler) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                logger.e("Could not create the message handler " + className + ": " + e);
            }
        }
        return new DefaultMessageHandler();
    }

    private static Bundle getMetaData(Context context) {
        try {
            // metaData is null when the manifest declares no meta-data.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // Handled as if the manifest had no meta-data.
            return null;
        }
    }

    /**
     * Reads the meta-data again on every call; nothing is cached.
     */
    private static String getString(Context context, String key) {
        final Bundle metaData = getMetaData(context);
        if (metaData == null || !metaData.containsKey(key)) {
            return null;
        }
        // Meta-data values come typed, e.g. android:value="true" is stored as a Boolean and 42 as
        // an Integer. They are turned into text so that every key reads the same way.
        final Object value = metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static Boolean getBoolean(Context context, String key) {
        final String value = getString(context, key);
        return value == null ? null : Boolean.valueOf(value);
    }
}
