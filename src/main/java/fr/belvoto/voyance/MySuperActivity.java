/*
 * A base screen that registers itself on the default EventBus while it is started. While
 * registered, it shows a long toast for every ConnectionErrorEvent it receives.
 */
package fr.belvoto.voyance;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fr.belvoto.telenet.events.ConnectionErrorEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app's screens: each receives EventBus events while it is started.
 */
public class MySuperActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws if the same object registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the toast can be shown whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionErrorEvent(ConnectionErrorEvent errorEvent) {
        Toast.makeText(this, R.string.error_connection, Toast.LENGTH_LONG).show();
    }
}
