/*
 * Shows and edits the web view and API server URLs held by PrefManager. onCreate fills two text
 * fields from the stored values, or from built-in defaults where a stored value is blank. Saving
 * trims both fields, stores them, clears the saved token and returns RESULT_OK. Any other click
 * only closes the screen.
 */
package org.evsara.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.evsara.base.AcvBaseActivity;
import org.evsara.base.AcvCommonAndroid;
import org.evsara.elements.R;

public class DebugActivity extends AcvBaseActivity implements View.OnClickListener {

    private EditText txtUrlBase;
    private EditText txtUrlApi;

    /**
     * Init Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        txtUrlBase = findViewById(R.id.txtUrlBase);
        txtUrlApi = findViewById(R.id.txtUrlApi);
        // Nothing stored yet gives a blank value here, so a fresh install shows the default URL.
        String urlTemp = PrefManager.getServerWebview(this);
        if (!AcvCommonAndroid.isBlank(urlTemp)) {
            txtUrlBase.setText(urlTemp);
        } else {
            txtUrlBase.setText("https://server.example/webview");
        }
        urlTemp = PrefManager.getServerApi(this);
        if (!AcvCommonAndroid.isBlank(urlTemp)) {
            txtUrlApi.setText(urlTemp);
        } else {
            txtUrlApi.setText("https://server.example");
        }
        findViewById(R.id.bt_setting_url).setOnClickListener(this);
        findViewById(R.id.bt_cancel).setOnClickListener(this);
    }

    /*
    * {@inheritDoc}
    */
    @Override
    public void onClick(View v) {
        // handle when onClick button
        switch (v.getId()) {
            case R.id.bt_setting_url:
                // remove token & save pref
                // The token is removed because it belongs to the previous server.
                PrefManager.removeToken(this);
                // A cleared field is stored as an empty value, which BarcodeActivity treats as
                // blank and replaces with its default API URL.
                PrefManager.putServerWebview(this, txtUrlBase.getText().toString().trim());
                PrefManager.putServerApi(this, txtUrlApi.getText().toString().trim());
                // set result when close, then fall through to finish
                setResult(RESULT_OK, new Intent());
            // bt_cancel and any other id end here without setResult, so the caller gets the
            // activity's default RESULT_CANCELED.
            default:
                // finish activity
                finish();
        }
    }

}
