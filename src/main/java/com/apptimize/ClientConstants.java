package com.apptimize;

// Log tag of the API client.
final class ClientConstants {
    static final String TAG = ApiClient.class.getSimpleName();
}
