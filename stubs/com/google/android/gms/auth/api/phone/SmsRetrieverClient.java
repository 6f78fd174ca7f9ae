// Stand-in for Play services' SmsRetrieverClient (see SmsRetriever): the listen always starts.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    /**
     * Returns a task that has already succeeded; the real task completes later.
     */
    public Task<Void> startSmsUserConsent(String senderPhoneNumber) { return Tasks.forResult(null); }
}
