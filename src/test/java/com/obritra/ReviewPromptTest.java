package com.obritra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// the review prompt asks the real review library, which finds no Play Store here: the failure is handled
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {
    @Test
    public void reviewFlowFailureIsHandled() throws Exception {
        Game.bootToStart();
        OriginNativeActivity.showReviewPrompt();
        // The failure arrives asynchronously, and this log line is its only visible result.
        Game.waitFor(() -> ShadowLog.getLogsForTag("reviewprompt").stream().anyMatch(item -> item.msg.equals("review prompt failure")));
    }
}
