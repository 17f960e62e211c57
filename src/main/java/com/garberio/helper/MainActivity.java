/*
 * The app's single screen: saves and fetches the subscription into MihomoCore's active config,
 * connects and disconnects the tunnel (VPN consent first), and switches the guard, the strong
 * alarm and the auto-connect on boot. Opened with the autoConnect extra, it connects at once.
 */
package com.garberio.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

import unnamed.Charsets;
import unnamed.GuardHelper;
import unnamed.GuardNotifications;
import unnamed.HttpClient;
import unnamed.ObjectUtils;
import unnamed.StringUtils;
import unnamed.VpnControl;

public final class MainActivity extends Activity {

    /**
     * Request code that onActivityResult matches to recognise the result of the VPN consent
     * screen.
     */
    private static final int REQ_VPN = 1;

    private SharedPreferences prefs;
    private EditText subUrl;
    private TextView stateLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The "sm" preferences hold the subscription list under "subs" and each switch flag as "1"
        // or "".
        prefs = getSharedPreferences("sm", MODE_PRIVATE);
        subUrl = findViewById(R.id.sub_url);
        stateLine = findViewById(R.id.state);
        // Shows the url of the first stored subscription, or nothing when the list is empty or
        // cannot be parsed.
        subUrl.setText(currentSubUrl());

        findViewById(R.id.fetch).setOnClickListener(v -> saveAndFetch());
        findViewById(R.id.connect).setOnClickListener(v -> {
            // Only the states "connected" and "connecting" lead to a disconnect; any other state
            // value leads to connect.
            if (ObjectUtils.areEqual(SilverVpnService.state, "connected")
                    || ObjectUtils.areEqual(SilverVpnService.state, "connecting")) {
                VpnControl.disconnect(this);
            } else {
                connect();
            }
            // Runs right after the call, so the line may still show the old state; onResume
            // refreshes it again.
            refreshState();
        });
        // The guard switch passes an action, so bindSwitch leaves its pref to GuardHelper; the
        // other two switches pass null and are stored directly.
        bindSwitch(R.id.guard, "guard:on", (b, on) -> GuardHelper.setGuardEnabled(this, on));
        bindSwitch(R.id.strong, "guard:strong", null);
        bindSwitch(R.id.auto_boot, "vpn:autoBoot", null);
        findViewById(R.id.test_alarm).setOnClickListener(v -> GuardNotifications.showAlarmNotification(this, true));

        // The extra is read only in onCreate, so the connect happens when the activity is created.
        if (getIntent().getBooleanExtra("autoConnect", false)) connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    /** A switch shows its pref ("1" or "") and writes it back; guard:on is written by GuardHelper. */
    private void bindSwitch(int id, String key, CompoundButton.OnCheckedChangeListener action) {
        Switch s = findViewById(id);
        // A missing key reads as "", so a switch starts off unless its pref holds exactly "1".
        s.setChecked(ObjectUtils.areEqual(prefs.getString(key, ""), "1"));
        s.setOnCheckedChangeListener((b, on) -> {
            if (action != null) {
                action.onCheckedChanged(b, on);
            } else {
                prefs.edit().putString(key, on ? "1" : "").apply();
            }
        });
    }

    private void connect() {
        // prepare returns a consent intent while the user has not yet allowed this app's VPN; null
        // means consent exists, so the tunnel starts at once.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQ_VPN);
        } else {
            VpnControl.start(this, "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a declined consent, leaves the tunnel stopped.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) VpnControl.start(this, "");
    }

    private String currentSubUrl() {
        try {
            // "subs" is a JSON array of objects; a parse failure, or a first element that is not
            // an object, falls through to the catch and gives "".
            JSONArray list = new JSONArray(prefs.getString("subs", "[]"));
            return list.length() > 0 ? list.getJSONObject(0).optString("url", "") : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /** Saves the URL as the one current subscription and writes the fetched body as the config. */
    private void saveAndFetch() {
        // Trimming comes before the empty check, so a URL of only spaces counts as empty.
        String url = StringUtils.trim(subUrl.getText().toString()).toString();
        if (url.length() == 0) {
            subUrl.setError(getString(R.string.sub_url_empty));
            return;
        }
        try {
            // Replaces the whole list with this single entry marked current; a JSON failure is
            // swallowed, so the fetch still runs.
            JSONObject sub = new JSONObject().put("url", url).put("current", true);
            prefs.edit().putString("subs", new JSONArray().put(sub).toString()).apply();
        } catch (Throwable ignored) {
        }
        // The file is resolved on the UI thread before the worker thread starts.
        File cfg = MihomoCore.INSTANCE.activeConfigFile(this);
        new Thread(() -> {
            String msg;
            try {
                // GET with no headers or body, a 15-second connect and read timeout, and a body
                // capped at 4 << 20 = 4,194,304 bytes.
                JSONObject r = HttpClient.request("GET", url, null, null, 15000, 4 << 20);
                // Only status 200 writes the config; a 404, for example, shows "HTTP 404" and
                // leaves the old file as it was.
                if (r.getInt("status") == 200) {
                    // The result of mkdirs is ignored; if the folder is still missing, writeText
                    // fails and its exception message is shown.
                    cfg.getParentFile().mkdirs();
                    ObjectUtils.writeText(cfg, r.getString("body"), Charsets.UTF_8);
                    msg = getString(R.string.fetch_ok);
                } else {
                    msg = getString(R.string.fetch_failed, "HTTP " + r.getInt("status"));
                }
            } catch (Throwable e) {
                // String.valueOf shows "null" when the exception has no message.
                msg = getString(R.string.fetch_failed, String.valueOf(e.getMessage()));
            }
            // The message is copied to a final local so the lambda can use it; the toast is posted
            // to the UI thread.
            String shown = msg;
            runOnUiThread(() -> Toast.makeText(this, shown, Toast.LENGTH_LONG).show());
        }).start();
    }

    private void refreshState() {
        // State and last error are read straight from the static fields of SilverVpnService.
        stateLine.setText(getString(R.string.state_line, SilverVpnService.state, SilverVpnService.lastError));
    }
}
