package fr.belvoto.tlmqbatch;

import com.batch.android.Batch;

/**
 * Navigation events sent to Batch.
 */
public class ToolsBatch {

    public static void visitedPage(String page) {
        Batch.User.trackEvent("VISITED_PAGE", page);
    }
}
