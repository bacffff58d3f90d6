/*
 * Shows the user's credit balance, net of pending messages, in the toolbar and opens the store
 * when that label is tapped. On creation it replays the deep link DeepLinkManager kept; on each
 * resume it has TeleChat fetch the user again and rewrite the label.
 */
package fr.belvoto.telechat;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import fr.belvoto.telechat.firestore.tools.PendingMessagesManager;
import fr.belvoto.telechat.views.StoreActivity;
import fr.belvoto.toolbox.DeepLink.DeepLinkManager;

/**
 * Where a returning user lands: its credits in the toolbar open the store, and the dynamic link kept at start is
 * opened from here.
 */
public class ResumeActivity extends AppCompatActivity {

    private TextView toolbarCredits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarCredits = toolbar.findViewById(R.id.toolbar_credits);
        // Filled at once from the balance held locally, so the toolbar has a value before the
        // refetch started in onResume answers.
        toolbarCredits.setText(getString(R.string.credits, PendingMessagesManager.getInstance().getCreditBalanceWithPendingMessage()));
        toolbarCredits.setOnClickListener(view -> startActivity(new Intent(this, StoreActivity.class)));

        DeepLinkManager.getInstance().executeLastDeepLink();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so credits bought in the store show up when the
        // user comes back.
        TeleChat.refreshNumberOfCredit(toolbarCredits, this);
    }
}
