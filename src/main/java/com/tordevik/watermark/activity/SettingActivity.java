/*
 * Shows the settings list and acts on the chosen entry. onCreate sets up the toolbar with an up
 * arrow and gives a SettingsAdapter this activity as its listener. Each pick arrives in
 * onSettingSelected, which opens the purchase screen in restore mode, a mail chooser or a web
 * page. Leaving by the up arrow and leaving by back both go through onBackPressed.
 */
package com.tordevik.watermark.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.watermark.R;
import com.tordevik.watermark.utility.AppUtils;

import app.ui.adapter.SettingsAdapter;

public class SettingActivity extends AppCompatActivity implements SettingsAdapter.OnSettingSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar was just set from the toolbar, so it is present here.
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SettingsAdapter adapter = new SettingsAdapter(this);
        adapter.setListener(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_settings);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow takes the same path as back, so both give the caller the same result.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The caller always gets RESULT_OK, whatever was chosen on this screen.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onSettingSelected(AppUtils.SettingType setting) {
        switch (setting) {
            case RESTORE:
                // The same screen that handles purchases, opened with isRestore set to true.
                startActivity(new Intent(this, PurchaseActivity.class).putExtra("isRestore", true));
                break;
            case SUGGESTION:
                // A plain-text mail addressed to the feedback address from resources, with the app
                // name in the subject; the chooser lets the user pick a mail app.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - Feedback");
                startActivity(Intent.createChooser(emailIntent, "Send mail"));
                break;
            case RATE:
                // The Play Store page is built from this app's own package name, so it always
                // points at the installed app.
                openUrl("http://play.google.com/store/apps/details?id=" + getPackageName());
                break;
            case MORE_APPS:
                openUrl(getString(R.string.more_apps_url));
                break;
            case PRIVACY:
                openUrl(getString(R.string.privacy_policy_url));
                break;
            case FACEBOOK:
                openUrl(getString(R.string.facebook_url));
                break;
            case INSTAGRAM:
                openUrl(getString(R.string.instagram_url));
                break;
            // Entries without a case here, such as PURCHASE, HELP and SOCIAL, do nothing.
            default:
                break;
        }
    }
}
