package fr.belvoto.voyance.views;

import android.os.Bundle;

import fr.belvoto.voyance.MySuperActivity;
import fr.belvoto.voyance.R;

/**
 * Where a user without a session lands (the login that fills it is outside this code).
 */
public class ConnectionActivity extends MySuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
    }
}
