package com.pelrobex.sagoguestpass;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Helper class for retrieving install referrer information from Google Play Store.
 * Uses the Play Install Referrer Library.
 */
public class InstallReferrerHelper {
    private static final String TAG = "InstallReferrerHelper";
    
    private Context context;
    private InstallReferrerClient referrerClient;
    private InstallReferrerListener listener;
    
    /**
     * Interface for receiving install referrer callbacks
     */
    public interface InstallReferrerListener {
        /**
         * Called when install referrer data is successfully retrieved
         * 
         * @param installReferrer The referrer URL string
         * @param referrerClickTimestampSeconds Timestamp when referrer link was clicked
         * @param installBeginTimestampSeconds Timestamp when install was initiated
         * @param googlePlayInstantParam Whether instant experience was launched
         */
        void onInstallReferrerReceived(String installReferrer, 
                                      long referrerClickTimestampSeconds, 
                                      long installBeginTimestampSeconds, 
                                      boolean googlePlayInstantParam);
        
        /**
         * Called when there's an error retrieving install referrer data
         * 
         * @param error Error message
         */
        void onInstallReferrerError(String error);
    }
    
    public InstallReferrerHelper(Context context) {
        // The application context is kept so the helper never holds an Activity beyond its
        // lifetime.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Fetch install referrer data from Google Play
     * 
     * @param listener Callback for receiving the referrer data
     */
    public void fetchInstallReferrer(InstallReferrerListener listener) {
        // The listener is replaced before the duplicate check, so a second call during a pending
        // connection redirects that connection's result to the newest listener.
        this.listener = listener;
        
        // Avoid initializing multiple clients
        if (referrerClient != null) {
            Log.w(TAG, "Install referrer client already initialized");
            return;
        }
        
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established successfully
                        Log.d(TAG, "Install Referrer connection established");
                        // Details may only be read after an OK setup; every other code ends the
                        // connection without reading.
                        retrieveReferrerDetails();
                        break;
                        
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app
                        Log.w(TAG, "Install Referrer API not supported");
                        if (InstallReferrerHelper.this.listener != null) {
                            InstallReferrerHelper.this.listener.onInstallReferrerError(
                                "Install Referrer API not supported on this device");
                        }
                        cleanup();
                        break;
                        
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established
                        Log.w(TAG, "Install Referrer service unavailable");
                        if (InstallReferrerHelper.this.listener != null) {
                            InstallReferrerHelper.this.listener.onInstallReferrerError(
                                "Install Referrer service unavailable");
                        }
                        cleanup();
                        break;
                        
                    default:
                        Log.w(TAG, "Install Referrer connection failed with code: " + responseCode);
                        if (InstallReferrerHelper.this.listener != null) {
                            InstallReferrerHelper.this.listener.onInstallReferrerError(
                                "Install Referrer connection failed: " + responseCode);
                        }
                        cleanup();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.d(TAG, "Install Referrer service disconnected");
                // The client is dropped without endConnection; the next fetch builds a new one
                // instead of reusing a dead connection.
                referrerClient = null;
            }
        });
    }
    
    /**
     * Retrieve the actual referrer details from the Play Store
     */
    private void retrieveReferrerDetails() {
        try {
            // Any exception from the read, including a null response, reaches the listener as an
            // error rather than escaping the callback.
            ReferrerDetails response = referrerClient.getInstallReferrer();
            
            // Extract referrer information
            String referrerUrl = response.getInstallReferrer();
            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long installBeginTime = response.getInstallBeginTimestampSeconds();
            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
            
            Log.d(TAG, "Install Referrer URL: " + referrerUrl);
            Log.d(TAG, "Referrer Click Time: " + referrerClickTime);
            Log.d(TAG, "Install Begin Time: " + installBeginTime);
            Log.d(TAG, "Instant Experience Launched: " + instantExperienceLaunched);
            
            if (listener != null) {
                listener.onInstallReferrerReceived(
                    referrerUrl, 
                    referrerClickTime, 
                    installBeginTime, 
                    instantExperienceLaunched
                );
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException getting install referrer", e);
            if (listener != null) {
                listener.onInstallReferrerError("RemoteException: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception getting install referrer", e);
            if (listener != null) {
                listener.onInstallReferrerError("Exception: " + e.getMessage());
            }
        } finally {
            // The connection is ended after success, error or exception, so each fetch is one-shot
            // and the next call builds a fresh client.
            cleanup();
        }
    }
    
    /**
     * Check if the given referrer URL is a valid non-empty referrer
     * 
     * @param referrerUrl The referrer URL to check
     * @return true if the referrer is valid, false otherwise
     */
    private boolean isValidReferrer(String referrerUrl) {
        if (referrerUrl == null || referrerUrl.isEmpty()) {
            return false;
        }
        
        // Convert to lowercase for case-insensitive comparison
        String lowerReferrer = referrerUrl.toLowerCase().trim();
        
        // A "not set" value, plain or URL-encoded, is not a real referrer
        if (lowerReferrer.contains("not%20set") || lowerReferrer.contains("not set")) {
            // Either spelling of "not set" anywhere in the value rejects it, even with other text
            // around it.
            return false;
        }

        // Reject values made up only of whitespace and the characters '%', '2' and '0'
        return !lowerReferrer.matches("^[\\s%20]*$");
    }
    
    /**
     * Convenience method to check if an install referrer exists
     * 
     * @param listener Listener to receive boolean result
     */
    public void hasInstallReferrer(HasReferrerListener listener) {
        // This replaces any listener passed to an earlier fetchInstallReferrer call that is still
        // pending.
        fetchInstallReferrer(new InstallReferrerListener() {
            @Override
            public void onInstallReferrerReceived(String installReferrer, 
                                                 long referrerClickTimestampSeconds, 
                                                 long installBeginTimestampSeconds, 
                                                 boolean googlePlayInstantParam) {
                // A value can arrive yet be invalid, so a false result may still carry the raw
                // referrer string.
                boolean hasReferrer = isValidReferrer(installReferrer);
                if (listener != null) {
                    listener.onResult(hasReferrer, installReferrer);
                }
            }

            @Override
            public void onInstallReferrerError(String error) {
                if (listener != null) {
                    // Every error, whatever the cause, is reported as false with a null URL, so
                    // callers cannot tell an error from a missing referrer.
                    listener.onResult(false, null);
                }
            }
        });
    }
    
    /**
     * Interface for receiving boolean result
     */
    public interface HasReferrerListener {
        void onResult(boolean hasReferrer, String referrerUrl);
    }
    
    /**
     * Clean up resources
     */
    private void cleanup() {
        // Safe to call repeatedly; after the first call the client is null and nothing happens.
        if (referrerClient != null) {
            referrerClient.endConnection();
            referrerClient = null;
        }
    }
    
    /**
     * Release resources when helper is no longer needed
     */
    public void dispose() {
        cleanup();
        // Callbacks arriving after this are dropped, because each one checks the listener for null
        // first.
        listener = null;
    }
}
