/*
 * Keeps in-app template campaigns on disk under the external cache directory: downloaded archives
 * go into the "fa_in" folder as "<name>.zip", and their extracted contents go into a per-campaign
 * subfolder of "fa_out". Here <name> is the campaign identifier with unsafe characters replaced.
 * init must run before any path helper, because every path resolves against the two static folders
 * it sets. A template counts as displayable once its extracted folder holds index.html.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;

import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.FileSystem;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;

public class InAppTemplateManager {

    /**
     * Folder names under the external cache directory; init resolves them once and the path
     * helpers reuse the resulting File objects.
     */
    private static final String IN_FOLDER = "fa_in";
    private static final String OUT_FOLDER = "fa_out";

    private static final Ln logger = new Ln(InAppTemplateManager.class);

    /**
     * Shared static roots, null until init runs. Before that, path helpers build Files with a null
     * parent, which resolve from the child name alone.
     */
    private static File inFile = null;
    private static File outFile = null;

    public static void init(Context context) {
        // mkdirs also creates any missing parent directories, so one call is enough even on a
        // fresh cache directory.
        inFile = new File(context.getExternalCacheDir(), IN_FOLDER);

        if (!inFile.exists()) {
            inFile.mkdirs();
        }

        outFile = new File(context.getExternalCacheDir(), OUT_FOLDER);

        if (!outFile.exists()) {
           outFile.mkdirs();
        }

        logger.d("INDEX OUTPUT :" + outFile.getAbsolutePath());
    }

    public static String getIndexUrl(String identifier) {
        return "file://" + getOutFolder(identifier).getAbsolutePath() + "/index.html";
    }

    /**
     * Campaigns that are not templates are always ready. A template is ready only when both its
     * output folder and its index.html exist, which happens after a successful unzip.
     */
    public static boolean isReadyForDisplay(Campaign campaign) {
        if (campaign instanceof InAppTemplateCampaign) {
            File outFolder = getOutFolder(campaign.getIdentifier());
            if (!outFolder.exists()) {
                return false;
            }
            File indexFile = new File(outFolder.getAbsolutePath() + "/index.html");
            if (!indexFile.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: "camp/7 a" becomes "camp_7_a", because the slash and the space are each replaced by
     * an underscore.
     */
    private static String getSafeFileName(String fileName) {
        return fileName.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
    }

    public static File getZipFile(String identifier) {
        return new File(inFile, getSafeFileName(identifier) + ".zip");
    }

    public static File getOutFolder(String identifier) {
        return new File(outFile, getSafeFileName(identifier));
    }

    /**
     * The zip and the output folder are removed independently; a failure on either is only logged,
     * and the caller gets no result.
     */
    public static void deleteFiles(String identifier) {

        File zipFile = getZipFile(identifier);
        File outFolder = getOutFolder(identifier);

        if (zipFile.exists()) {
            if(zipFile.delete()) {
                logger.d("Zip file for this identifier campaign " + identifier + " deleted.");
            } else {
                logger.d("Zip file for this identifier campaign " + identifier + " could not be deleted.");
            }
        }
        if (outFolder.exists()) {
            // Removing the folder is delegated to FileSystem.delete, whose boolean only chooses
            // which log line is written.
            if(FileSystem.delete(outFolder)) {
                logger.d("Folder with this identifier campaign " + identifier + " deleted.");
            } else {
                logger.d("Folder with this identifier campaign " + identifier + " could not be deleted.");
            }

        }
    }
}
