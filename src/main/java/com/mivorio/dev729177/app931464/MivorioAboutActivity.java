package com.mivorio.dev729177.app931464;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity {

    /**
     * The toolbar widget.
     */
    protected Toolbar toolbar;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android Lollipop (5.0) version and later, must set the status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set before setStatusBarColor has any
            // effect. The color is resolved from the theme's colorPrimaryDark attribute.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeAttrs.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // Set the layout.
        setContentView(R.layout.about_layout);

        // Locate the toolbar.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            // This has to run before getSupportActionBar below, so the bar configured there is
            // this toolbar. If the toolbar is missing, that call can return null and the
            // configuration block is skipped.
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        // Get the support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Configure the action bar.
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The app name fills the placeholder in the title format string.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Set the application version.
        TextView appVersionView = (TextView)findViewById(R.id.app_version);
        if (appVersionView != null) {
            // The version name is put into a format string that may contain markup, and
            // Html.fromHtml turns that markup into styled text.
            appVersionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }

        // Set the developer name.
        TextView developerView = (TextView) findViewById(R.id.app_developer);
        if (developerView != null) {
            String developerName = "Sample Studio";
            // The bold tags around the name become bold styling through Html.fromHtml. The view is
            // then made visible, whatever visibility the layout gives it.
            developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + developerName + "</b>")));
            developerView.setVisibility(View.VISIBLE);
        }

        // Set the build version.
        TextView buildVerView = (TextView) findViewById(R.id.build_version);
        if (buildVerView != null) {
            buildVerView.setText(getString(R.string.about_dialog_build_version, "5.1.2/2.0"));
        }

        // Set year in copyright.
        TextView copyrightView = (TextView)findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // Show notice about analytics, if enabled.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // GONE rather than INVISIBLE, so the notice takes up no space when analytics is off.
            analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // Show the about dialog separator.
        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        // Hide the Mivorio watermark text.
        View mivorioText = findViewById(R.id.about_mivorio);
        if (mivorioText != null) {
            mivorioText.setVisibility(View.GONE);
        }

        // Hide the Mivorio logo.
        View logoView = findViewById(R.id.mivorio_logo);
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }

        // Hide the Mivorio banner.
        View bannerView = findViewById(R.id.mivorio_banner);
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }

        // Hide the custom about dialog text view.
        TextView customTextView = (TextView)findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        // Home menu item?
        if (item.getItemId() == android.R.id.home) {
            // finish() closes the screen. The item is still passed on to the superclass, and its
            // result is returned for every item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen name is built but not used.
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
