/*
 * Shows the results of a finished speed test. onCreate reads the user's download, upload and
 * latency figures, the average download and upload, the CPU load, the signal level, the test type
 * and two result ids from the launching intent's extras. It then sizes each panel as a fraction of
 * the real screen and picks images and colours by Main.theme: "new_" assets when it is true,
 * "classic_" ones otherwise. It also writes the formatted figures into the texts. onResume scales
 * the four comparison bars against the largest of the four throughput values, either at once or
 * with an animation. It relies on barMaxWidth, which onCreate computes and which the Android
 * lifecycle guarantees is set first. Share opens a chooser with a results link, continue returns
 * RESULT_OK and closes the screen, and analytics events mark results, share and continue.
 */
package testinternet.speedtest.internetspeed;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the parsed results in fields so onResume, which runs after onCreate and again on every
 * return to the screen, can rebuild the bar widths without rereading the intent.
 */
public class AfterTestActivity extends Activity {
    /**
     * Divides by the display density; e.g. at density 3.0, 30 px gives 10 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density, so 10 dp becomes 30 px at density 3.0. It is used for the
     * fixed left margin of both bar panels.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sends an "a_share" analytics event, then builds a plain-text send intent whose subject is
     * title and whose text is share_score_txt followed by a results link.
     */
    public void share(String title) {
        Tracker t = ((SpeedTestApp) getApplication())
                .getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("a_share")
                .build());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The link starts from the first results address with testId appended. It is replaced only
        // when testIdPl is non-empty and numeric, so testIdPl wins when both ids are valid.
        String url = "http://www.results-one.example/result/" + testId;

        if(!TextUtils.isEmpty(testIdPl)&&SpeedtestApi.isNumeric(testIdPl))
        {
            url = "http://www.results-two.example/wynik/" + testIdPl;

        }

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_score_txt) + " " + url);
        // createChooser makes the system show its app picker, titled wybierzAkcjePublikacjiTxt,
        // every time rather than reusing a default app.
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));
    }

    /**
     * Longest length a comparison bar may reach, in pixels. onCreate sets it from the comparison
     * panel width, and onResume uses it as the length of the largest value.
     */
    private float barMaxWidth;
    /**
     * Throughput figures taken from the intent, where -1 marks a missing value. They are shown as
     * they are beside kbpsTxt when Main.unit is 0, or divided by 1000 beside mbpsTxt when it is 1.
     */
    private int downloadResult;
    private int uploadResult;
    private int averageDownload;
    private int averageUpload;
    /**
     * A value of -1 shows "-", 3001 shows "> 3000", and any other value is printed with msTxt.
     */
    private int latency;
    private String countryName;
    /**
     * A value of 1 selects the wlan icons and signal limits, and 2 or 3 select the mobile icons,
     * limits and average label. Any other value shows a blank signal image and the good-signal
     * text.
     */
    private int testType;
    /**
     * Percentage shown in the CPU panel. Three ranges pick the colour: 50 and up, 20 to 49, and
     * below 20.
     */
    private int cpuLoad;
    /**
     * Result ids from the intent. The share row is shown only if at least one of them is non-empty
     * and numeric.
     */
    private String testId;
    private String testIdPl;
    /**
     * Picks the signal icon: wlan tests use 0 to 3 and mobile tests use 0 to 5. Any other value
     * falls back to the level-0 icon.
     */
    private int signalLevel;

    /**
     * Wall-clock time in milliseconds of the most recent onResume. Being static, it outlives the
     * activity instance.
     */
    public static long lastShowTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_after_test);

        // Every field is reset before the extras are read, so a launch without a bundle leaves the
        // -1 markers that the formatting below turns into "-" and "!".
        barMaxWidth = 0;
        downloadResult = -1;
        uploadResult = -1;
        averageDownload = -1;
        averageUpload = -1;
        latency = -1;
        countryName = "";
        testType = -1;
        cpuLoad = 0;
        signalLevel = 0;
        testId = "";
        testIdPl = "";

        // Each key has its own default, so a bundle missing one key still yields -1 or 0 for that
        // value alone. Bundle.getString without a default, as used for the country name, returns
        // null when the key is absent.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            downloadResult = b.getInt("result_download", -1);
            uploadResult = b.getInt("result_upload", -1);
            latency = b.getInt("result_latency", -1);
            averageDownload = b.getInt("avg_download", -1);
            averageUpload = b.getInt("avg_upload", -1);
            countryName = b.getString("country_name");
            testType = b.getInt("test_type", -1);
            cpuLoad = b.getInt("cpu_load", 0);
            signalLevel = b.getInt("signal_level", 0);
            testId = b.getString("test_id", "");
            testIdPl = b.getString("test_id_pl", "");
        }

        final ImageView backgroundImg = (ImageView) findViewById(R.id.after_test_background_img);
        // A failed asset load is only logged, and the image view keeps whatever the XML layout
        // gave it.
        if (backgroundImg != null) {
            try {
                if (Main.theme) {
                    backgroundImg.setImageDrawable(ResourceUtils.getAssetImageBestQuality(getApplicationContext(), "new_after_test_main_bg.png", false));
                } else {
                    backgroundImg.setImageDrawable(ResourceUtils.getAssetImageBestQuality(getApplicationContext(), "classic_after_test_main_bg.png", false));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final RelativeLayout resultsPanel = (RelativeLayout) findViewById(R.id.after_test_results_panel);

        // Copying the current params keeps the attributes from the XML layout, while height,
        // width, margins and rules are overwritten below.
        RelativeLayout.LayoutParams resultsPanelParamsO = new RelativeLayout.LayoutParams(resultsPanel.getLayoutParams());

        if (Main.theme) {
            // Sizes use integer division on the real screen size. On a 1080x1920 screen the new
            // theme's panel is 380*1920/2560 = 285 px high, with side margins of 50*1080/1440 = 37
            // px.
            resultsPanelParamsO.height = 380 * Main.getScreenHeight(this) / 2560;
            resultsPanelParamsO.width = Main.getScreenWidth(this);
            resultsPanelParamsO.leftMargin = 50 * Main.getScreenWidth(this) / 1440;
            resultsPanelParamsO.rightMargin = 50 * Main.getScreenWidth(this) / 1440;
            resultsPanelParamsO.topMargin = 50 * Main.getScreenHeight(this) / 2560;
            resultsPanelParamsO.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            resultsPanelParamsO.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            // The classic panel is shorter and has no side margins: 300*1920/2560 = 225 px on a
            // screen 1920 px high.
            resultsPanelParamsO.height = 300 * Main.getScreenHeight(this) / 2560;
            resultsPanelParamsO.width = Main.getScreenWidth(this);
            resultsPanelParamsO.topMargin = 50 * Main.getScreenHeight(this) / 2560;
            resultsPanelParamsO.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            resultsPanelParamsO.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        resultsPanel.setLayoutParams(resultsPanelParamsO);

        final ImageView resultsBgImg = (ImageView) findViewById(R.id.after_test_results_bg);

        // The results background is stretched to the panel's computed size, so this must follow
        // the filling of resultsPanelParamsO. Both theme branches do the same here.
        RelativeLayout.LayoutParams resultsPanelBgParamsO = new RelativeLayout.LayoutParams(resultsBgImg.getLayoutParams());

        if (Main.theme) {
            resultsPanelBgParamsO.height = resultsPanelParamsO.height;
            resultsPanelBgParamsO.width = resultsPanelParamsO.width;
        } else {
            resultsPanelBgParamsO.height = resultsPanelParamsO.height;
            resultsPanelBgParamsO.width = resultsPanelParamsO.width;
        }

        resultsBgImg.setLayoutParams(resultsPanelBgParamsO);

        if (resultsBgImg != null) {
            try {
                if (Main.theme) {
                    resultsBgImg.setImageDrawable(ResourceUtils.getAssetImageBestQuality(getApplicationContext(), "new_after_test_results_bg.png", false));
                } else {
                    resultsBgImg.setImageDrawable(ResourceUtils.getAssetImageBestQuality(getApplicationContext(), "classic_after_test_results_bg.png", false));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final TextView pingTxt = (TextView) findViewById(R.id.after_test_ping_txt);

        RelativeLayout.LayoutParams pingTxtParamsO = new RelativeLayout.LayoutParams(pingTxt.getLayoutParams());

        if (Main.theme) {
            // The three result texts share the panel's bottom edge. In the new theme each takes
            // 87/143 of the panel height (285*87/143 = 173 px) and 165/512 of the width left after
            // margins ((1080-37-37)*165/512 = 324 px).
            pingTxtParamsO.height = resultsPanelParamsO.height * 87 / 143;
            pingTxtParamsO.width = (resultsPanelParamsO.width - resultsPanelParamsO.leftMargin - resultsPanelParamsO.rightMargin) * 165 / 512;
        } else {
            // In the classic theme the texts take 192/300 of the height, and of the full panel
            // width 470/1440 for ping and 485/1440 for download and upload.
            pingTxtParamsO.height = resultsPanelParamsO.height * 192 / 300;
            pingTxtParamsO.width = resultsPanelParamsO.width * 470 / 1440;
        }

        pingTxtParamsO.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pingTxtParamsO.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        pingTxt.setLayoutParams(pingTxtParamsO);

        final TextView downloadTxt = (TextView) findViewById(R.id.after_test_download_txt);

        RelativeLayout.LayoutParams downloadTxtParamsO = new RelativeLayout.LayoutParams(downloadTxt.getLayoutParams());

        if (Main.theme) {
            downloadTxtParamsO.height = resultsPanelParamsO.height * 87 / 143;
            downloadTxtParamsO.width = (resultsPanelParamsO.width - resultsPanelParamsO.leftMargin - resultsPanelParamsO.rightMargin) * 165 / 512;
        } else {
            downloadTxtParamsO.height = resultsPanelParamsO.height * 192 / 300;
            downloadTxtParamsO.width = resultsPanelParamsO.width * 485 / 1440;
        }

        downloadTxtParamsO.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        downloadTxtParamsO.addRule(RelativeLayout.CENTER_HORIZONTAL);

        downloadTxt.setLayoutParams(downloadTxtParamsO);

        final TextView uploadTxt = (TextView) findViewById(R.id.after_test_upload_txt);

        RelativeLayout.LayoutParams uploadTxtParamsO = new RelativeLayout.LayoutParams(uploadTxt.getLayoutParams());

        if (Main.theme) {
            uploadTxtParamsO.height = resultsPanelParamsO.height * 87 / 143;
            uploadTxtParamsO.width = (resultsPanelParamsO.width - resultsPanelParamsO.leftMargin - resultsPanelParamsO.rightMargin) * 165 / 512;
        } else {
            uploadTxtParamsO.height = resultsPanelParamsO.height * 192 / 300;
            uploadTxtParamsO.width = resultsPanelParamsO.width * 485 / 1440;
        }

        uploadTxtParamsO.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        uploadTxtParamsO.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        uploadTxt.setLayoutParams(uploadTxtParamsO);

        final RelativeLayout continueBtn = (RelativeLayout) findViewById(R.id.after_test_continue_btn);

        RelativeLayout.LayoutParams continueBtnParamsO = new RelativeLayout.LayoutParams(continueBtn.getLayoutParams());
        // The continue button sits 80/2560 of the screen height above the bottom. The comparison
        // panel is later anchored above it and so moves with this margin.
        continueBtnParamsO.bottomMargin = 80 * Main.getScreenHeight(this) / 2560;
        continueBtnParamsO.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        continueBtn.setLayoutParams(continueBtnParamsO);

        final ImageView continueBtnImg = (ImageView) findViewById(R.id.after_test_continue_btn_img);

        RelativeLayout.LayoutParams continueBtnImgParamsO = new RelativeLayout.LayoutParams(continueBtnImg.getLayoutParams());
        // The button image is 300/2560 of the screen height and keeps a 512:120 shape. At 225 px
        // high it is 225*512/120 = 960 px wide; both theme branches compute the same width.
        continueBtnImgParamsO.height = 300 * Main.getScreenHeight(this) / 2560;

        if (Main.theme) {
            continueBtnImgParamsO.width = continueBtnImgParamsO.height * 512 / 120;
        } else {
            continueBtnImgParamsO.width = continueBtnImgParamsO.height * 512 / 120;
        }

        continueBtnImgParamsO.addRule(RelativeLayout.CENTER_IN_PARENT);

        continueBtnImg.setLayoutParams(continueBtnImgParamsO);

        // Pressed and focused entries are added before the empty state set. A StateListDrawable
        // uses the first entry that matches, and an empty set matches every state, so adding it
        // first would hide the hover image.
        StateListDrawable continueBtnImgSrcO = new StateListDrawable();

        if (Main.theme) {
            continueBtnImgSrcO.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.new_after_test_button_hover_bg));
            continueBtnImgSrcO.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.new_after_test_button_hover_bg));
            continueBtnImgSrcO.addState(new int[]{}, getResources().getDrawable(R.drawable.new_after_test_button_bg));
        } else {
            continueBtnImgSrcO.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.classic_after_test_button_hover_bg));
            continueBtnImgSrcO.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.classic_after_test_button_hover_bg));
            continueBtnImgSrcO.addState(new int[]{}, getResources().getDrawable(R.drawable.classic_after_test_button_bg));
        }

        continueBtnImg.setImageDrawable(continueBtnImgSrcO);

        // The click logs "a_continue", hands RESULT_OK with an empty intent to whichever activity
        // receives this one's result, and closes the screen.
        continueBtnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((SpeedTestApp) getApplication())
                        .getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("a_continue")
                        .build());

                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        final RelativeLayout comparsionPanel = (RelativeLayout) findViewById(R.id.after_test_comparsion_panel);

        RelativeLayout.LayoutParams comparsionPanelParamsO = new RelativeLayout.LayoutParams(comparsionPanel.getLayoutParams());

        if (Main.theme) {
            // The new theme uses a full-width panel 700/2560 of the screen high (525 px at 1920)
            // with small top and bottom margins. The classic theme uses 780/2560 of the height,
            // 1250/1440 of the width and a larger bottom margin.
            comparsionPanelParamsO.height = 700 * Main.getScreenHeight(this) / 2560;
            comparsionPanelParamsO.width = Main.getScreenWidth(this);
            comparsionPanelParamsO.topMargin = 50 * Main.getScreenHeight(this) / 2560;
            comparsionPanelParamsO.bottomMargin = 20 * Main.getScreenHeight(this) / 2560;
        } else {
            comparsionPanelParamsO.height = 780 * Main.getScreenHeight(this) / 2560;
            comparsionPanelParamsO.width = 1250 * Main.getScreenWidth(this) / 1440;
            comparsionPanelParamsO.bottomMargin = 150 * Main.getScreenHeight(this) / 2560;
        }

        comparsionPanelParamsO.addRule(RelativeLayout.ABOVE, R.id.after_test_continue_btn);
        comparsionPanelParamsO.addRule(RelativeLayout.CENTER_HORIZONTAL);

        comparsionPanel.setLayoutParams(comparsionPanelParamsO);

        // The background is stretched to exactly the comparison panel's computed size; both theme
        // branches copy the same values.
        final ImageView comparsionPanelBgImg = (ImageView) findViewById(R.id.after_test_comparsion_panel_bg);

        RelativeLayout.LayoutParams comparsionPanelBgParamsO = new RelativeLayout.LayoutParams(comparsionPanelBgImg.getLayoutParams());

        if (Main.theme) {
            comparsionPanelBgParamsO.height = comparsionPanelParamsO.height;
            comparsionPanelBgParamsO.width = comparsionPanelParamsO.width;
        } else {
            comparsionPanelBgParamsO.height = comparsionPanelParamsO.height;
            comparsionPanelBgParamsO.width = comparsionPanelParamsO.width;
        }

        comparsionPanelBgImg.setLayoutParams(comparsionPanelBgParamsO);

        if (comparsionPanelBgImg != null) {
            try {
                if (Main.theme) {
                    comparsionPanelBgImg.setImageDrawable(ResourceUtils.getAssetImageBestQuality(getApplicationContext(), "new_after_test_netinfo_bg.png", false));
                } else {
                    comparsionPanelBgImg.setImageDrawable(ResourceUtils.getAssetImageBestQuality(getApplicationContext(), "classic_after_test_netinfo_bg.png", false));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final TextView comparsionTitleTxt = (TextView) findViewById(R.id.after_test_comparsion_title_txt);

        LinearLayout.LayoutParams comparsionTitleTxtParamsO = new LinearLayout.LayoutParams(comparsionTitleTxt.getLayoutParams());

        if (Main.theme) {
            // Rows inside the comparison panel are measured in 782nds of its height. With a 525 px
            // panel, the new-theme title is 525*100/782 = 67 px, while classic uses 120/782.
            comparsionTitleTxtParamsO.height = comparsionPanelParamsO.height * 100 / 782;
        } else {
            comparsionTitleTxtParamsO.height = comparsionPanelParamsO.height * 120 / 782;
        }

        comparsionTitleTxtParamsO.width = comparsionPanelParamsO.width;

        comparsionTitleTxt.setLayoutParams(comparsionTitleTxtParamsO);

        final LinearLayout comparsionLegendPanel = (LinearLayout) findViewById(R.id.comparsion_legend_panel);

        LinearLayout.LayoutParams comparsionLegendPanelParamsO = new LinearLayout.LayoutParams(comparsionLegendPanel.getLayoutParams());

        if (Main.theme) {
            // The legend row gets the same height as the title row, so both themes keep the title
            // and legend equally tall.
            comparsionLegendPanelParamsO.height = comparsionPanelParamsO.height * 100 / 782;
        } else {
            comparsionLegendPanelParamsO.height = comparsionPanelParamsO.height * 120 / 782;
        }

        comparsionLegendPanelParamsO.width = comparsionPanelParamsO.width;

        // Gravity is set twice for different purposes. The layout param places the legend row
        // inside its parent, while setGravity below places the legend entries inside the row.
        if (Main.theme) {
            comparsionLegendPanelParamsO.gravity = Gravity.CENTER;
        } else {
            comparsionLegendPanelParamsO.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        comparsionLegendPanel.setLayoutParams(comparsionLegendPanelParamsO);

        if (Main.theme) {
            comparsionLegendPanel.setGravity(Gravity.CENTER);
        } else {
            comparsionLegendPanel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }

        if (Main.theme) {
            // The largest value's bar covers 65% of the panel width in the new theme and 55% in
            // classic; e.g. 1080*65/100 = 702 px. The product is computed in int before it is
            // stored in the float.
            barMaxWidth = comparsionPanelParamsO.width * 65 / 100;
        } else {
            barMaxWidth = comparsionPanelParamsO.width * 55 / 100;
        }

        final LinearLayout downloadBarsPanel = (LinearLayout) findViewById(R.id.download_bars_panel);

        LinearLayout.LayoutParams downloadBarsPanelParamO = new LinearLayout.LayoutParams(downloadBarsPanel.getLayoutParams());
        downloadBarsPanelParamO.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        downloadBarsPanelParamO.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // The download bar panel gets a fixed 10 dp left margin, a top margin of 100/782 and a
        // bottom margin of 50/782 of the comparison panel height.
        downloadBarsPanelParamO.setMargins((int) pxFromDp(getApplicationContext(), 10), comparsionPanelParamsO.height * 100 / 782, 0, comparsionPanelParamsO.height * (50) / 782);

        downloadBarsPanel.setLayoutParams(downloadBarsPanelParamO);

        final LinearLayout uploadBarsPanel = (LinearLayout) findViewById(R.id.upload_bars_panel);

        LinearLayout.LayoutParams uploadBarsPanelParamO = new LinearLayout.LayoutParams(uploadBarsPanel.getLayoutParams());
        uploadBarsPanelParamO.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        uploadBarsPanelParamO.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // The upload bar panel gets the same left margin, 50/782 above it and no bottom margin.
        uploadBarsPanelParamO.setMargins((int) pxFromDp(getApplicationContext(), 10), comparsionPanelParamsO.height * 50 / 782, 0, 0);

        uploadBarsPanel.setLayoutParams(uploadBarsPanelParamO);

        // Each of the four bars is 50/782 of the comparison panel high and starts at width 0, so
        // it draws nothing until onResume sets its width. They get LinearLayout params, which the
        // casts in onResume require.
        final View downloadBar1 = findViewById(R.id.download_bar_up);
        LinearLayout.LayoutParams downloadBar1ParamsO = new LinearLayout.LayoutParams(downloadBar1.getLayoutParams());
        downloadBar1ParamsO.height = comparsionPanelParamsO.height * 50 / 782;
        downloadBar1ParamsO.width = 0;
        downloadBar1ParamsO.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        downloadBar1.setLayoutParams(downloadBar1ParamsO);

        final View downloadBar2 = findViewById(R.id.download_bar_down);
        LinearLayout.LayoutParams downloadBar2ParamsO = new LinearLayout.LayoutParams(downloadBar2.getLayoutParams());
        downloadBar2ParamsO.height = comparsionPanelParamsO.height * 50 / 782;
        downloadBar2ParamsO.width = 0;
        downloadBar2ParamsO.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        downloadBar2.setLayoutParams(downloadBar2ParamsO);

        final View uploadBar1 = findViewById(R.id.upload_bar_up);
        LinearLayout.LayoutParams uploadBar1ParamsO = new LinearLayout.LayoutParams(uploadBar1.getLayoutParams());
        uploadBar1ParamsO.height = comparsionPanelParamsO.height * 50 / 782;
        uploadBar1ParamsO.width = 0;
        uploadBar1ParamsO.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        uploadBar1.setLayoutParams(uploadBar1ParamsO);

        final View uploadBar2 = findViewById(R.id.upload_bar_down);
        LinearLayout.LayoutParams uploadBar2ParamsO = new LinearLayout.LayoutParams(uploadBar2.getLayoutParams());
        uploadBar2ParamsO.height = comparsionPanelParamsO.height * 50 / 782;
        uploadBar2ParamsO.width = 0;
        uploadBar2ParamsO.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        uploadBar2.setLayoutParams(uploadBar2ParamsO);

        final ImageView imgBar1 = (ImageView) findViewById(R.id.download_bars_image);
        LinearLayout.LayoutParams imgBar1ParamsO = new LinearLayout.LayoutParams(downloadBar2.getLayoutParams());
        // The direction icons are square, 100/782 of the panel height on each side, and use the
        // arrow_down/arrow_up drawables or their classic versions.
        imgBar1ParamsO.height = comparsionPanelParamsO.height * 100 / 782;
        imgBar1ParamsO.width = imgBar1ParamsO.height;
        imgBar1ParamsO.gravity = Gravity.CENTER;

        imgBar1.setLayoutParams(imgBar1ParamsO);

        if (Main.theme) {
            imgBar1.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
        } else {
            imgBar1.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_classic));
        }

        final ImageView imgBar2 = (ImageView) findViewById(R.id.upload_bars_image);
        LinearLayout.LayoutParams imgBar2ParamsO = new LinearLayout.LayoutParams(uploadBar2.getLayoutParams());
        imgBar2ParamsO.height = comparsionPanelParamsO.height * 100 / 782;
        imgBar2ParamsO.width = imgBar2ParamsO.height;
        imgBar2ParamsO.gravity = Gravity.CENTER;

        imgBar2.setLayoutParams(imgBar2ParamsO);

        if (Main.theme) {
            imgBar2.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
        } else {
            imgBar2.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_classic));
        }


        final ImageView shareBtnImg = (ImageView) findViewById(R.id.after_test_share_btn_img);

        RelativeLayout.LayoutParams shareBtnImgParamsO = new RelativeLayout.LayoutParams(shareBtnImg.getLayoutParams());
        // The share button image is 160/2560 of the screen height, e.g. 120 px on a screen 1920 px
        // high.
        shareBtnImgParamsO.height = 160 * Main.getScreenHeight(this) / 2560;

        // The width grows with the length of the podzielSieWynikiemTxt label: height times the
        // rounded length/3. For a 120 px height and a 20-character label that is 120*7 = 840 px,
        // capped below at 80% of the screen width (864 px on a 1080 px screen).
        int tmpImgWidth = shareBtnImgParamsO.height * Math.round((((float) getResources().getString(R.string.podzielSieWynikiemTxt).length()) / 3));

        if (tmpImgWidth < Main.getScreenWidth(this) * 8 / 10) {
            shareBtnImgParamsO.width = tmpImgWidth;
        } else {
            shareBtnImgParamsO.width = Main.getScreenWidth(this) * 8 / 10;
        }

        shareBtnImgParamsO.addRule(RelativeLayout.CENTER_IN_PARENT);
        shareBtnImg.setLayoutParams(shareBtnImgParamsO);

        // This uses the same pressed, focused, then default order as the continue button, for the
        // same first-match reason.
        StateListDrawable shareBtnImgSrcO = new StateListDrawable();

        if (Main.theme) {
            shareBtnImgSrcO.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.new_after_test_button_hover_bg));
            shareBtnImgSrcO.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.new_after_test_button_hover_bg));
            shareBtnImgSrcO.addState(new int[]{}, getResources().getDrawable(R.drawable.new_after_test_button_bg));
        } else {
            shareBtnImgSrcO.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.classic_after_test_button_hover_bg));
            shareBtnImgSrcO.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.classic_after_test_button_hover_bg));
            shareBtnImgSrcO.addState(new int[]{}, getResources().getDrawable(R.drawable.classic_after_test_button_bg));
        }

        shareBtnImg.setImageDrawable(shareBtnImgSrcO);

        final RelativeLayout shareBtn = (RelativeLayout) findViewById(R.id.after_test_share_btn);

        RelativeLayout.LayoutParams shareBtnParamsO = new RelativeLayout.LayoutParams(shareBtn.getLayoutParams());

        if (Main.theme) {
            // The share row spans the full width directly below the results panel and is 340/2560
            // of the screen high in the new theme, 240/2560 in classic.
            shareBtnParamsO.height = 340 * Main.getScreenHeight(this) / 2560;
        } else {
            shareBtnParamsO.height = 240 * Main.getScreenHeight(this) / 2560;
        }

        shareBtnParamsO.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        shareBtnParamsO.addRule(RelativeLayout.BELOW, R.id.after_test_results_panel);

        shareBtn.setLayoutParams(shareBtnParamsO);

        // The row appears when either id is non-empty and numeric, since share() needs one of them
        // for its link. Otherwise it is GONE and the system data panel centres its content.
        if ((!TextUtils.isEmpty(testId) && SpeedtestApi.isNumeric(testId)) || (!TextUtils.isEmpty(testIdPl) && SpeedtestApi.isNumeric(testIdPl))) {
            shareBtn.setVisibility(View.VISIBLE);
        } else {
            shareBtn.setVisibility(View.GONE);

            final LinearLayout additionalInformationPanel = (LinearLayout) findViewById(R.id.after_test_system_data_panel);
            additionalInformationPanel.setGravity(Gravity.CENTER);
        }

        shareBtnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mojeWynikiTxt becomes the subject of the shared message.
                share(getResources().getString(R.string.mojeWynikiTxt));
            }
        });

        // The decimal separator is fixed to '.' so megabit figures look the same in every locale,
        // with exactly two fraction digits; e.g. 15234/1000 prints as 15.23.
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setMinimumFractionDigits(2);
        // The "#" pattern prints a whole number with no fraction; the values are already ints, so
        // nothing is rounded.
        DecimalFormat intFormater = new DecimalFormat("#");

        // These defaults also cover a Main.unit other than 0 or 1: the user's results then stay
        // "-" and the averages stay "!".
        String downloadTxtString = "-";
        String uploadTxtString = "-";
        String downloadTxtString2 = "!";
        String uploadTxtString2 = "!";

        // Unit 0 prints the raw values beside kbpsTxt. A value of 0 is spelled out, and -1 keeps
        // the missing marker.
        if (Main.unit == 0) {
            if (downloadResult == -1) {
                downloadTxtString = "-";
            } else if (downloadResult == 0) {
                downloadTxtString = "0 " + getResources().getString(R.string.kbpsTxt);
            } else {
                downloadTxtString = intFormater.format(downloadResult) + " " + getResources().getString(R.string.kbpsTxt);
            }

            if (uploadResult == -1) {
                uploadTxtString = "-";
            } else if (uploadResult == 0) {
                uploadTxtString = "0 " + getResources().getString(R.string.kbpsTxt);
            } else {
                uploadTxtString = intFormater.format(uploadResult) + " " + getResources().getString(R.string.kbpsTxt);
            }

            if (averageDownload == -1) {
                downloadTxtString2 = "!";
            } else if (averageDownload == 0) {
                downloadTxtString2 = "0 " + getResources().getString(R.string.kbpsTxt);
            } else {
                downloadTxtString2 = intFormater.format(averageDownload) + " " + getResources().getString(R.string.kbpsTxt);
            }

            if (averageUpload == -1) {
                uploadTxtString2 = "!";
            } else if (averageUpload == 0) {
                uploadTxtString2 = "0 " + getResources().getString(R.string.kbpsTxt);
            } else {
                uploadTxtString2 = intFormater.format(averageUpload) + " " + getResources().getString(R.string.kbpsTxt);
            }
        } else if (Main.unit == 1) {
            // Unit 1 divides by 1000 and appends mbpsTxt. Values from 1 to 9 would round to 0.00,
            // so they show "< 0.01" instead; e.g. 7 gives 0.007, shown as "< 0.01", and 1234 gives
            // "1.23".
            if (downloadResult == -1) {
                downloadTxtString = "-";
            } else if (downloadResult == 0) {
                downloadTxtString = "0 " + getResources().getString(R.string.mbpsTxt);
            } else if ((double) downloadResult / 1000 < 0.01) {
                downloadTxtString = "< 0.01 " + getResources().getString(R.string.mbpsTxt);
            } else {
                downloadTxtString = df.format((double) downloadResult / 1000) + " " + getResources().getString(R.string.mbpsTxt);
            }

            if (uploadResult == -1) {
                uploadTxtString = "-";
            } else if (uploadResult == 0) {
                uploadTxtString = "0 " + getResources().getString(R.string.mbpsTxt);
            } else if ((double) uploadResult / 1000 < 0.01) {
                uploadTxtString = "< 0.01 " + getResources().getString(R.string.mbpsTxt);
            } else {
                uploadTxtString = df.format((double) uploadResult / 1000) + " " + getResources().getString(R.string.mbpsTxt);
            }

            if (averageDownload == -1) {
                downloadTxtString2 = "!";
            } else if (averageDownload == 0) {
                downloadTxtString2 = "0 " + getResources().getString(R.string.mbpsTxt);
            } else if ((double) averageDownload / 1000 < 0.01) {
                downloadTxtString2 = "< 0.01 " + getResources().getString(R.string.mbpsTxt);
            } else {
                downloadTxtString2 = df.format((double) averageDownload / 1000) + " " + getResources().getString(R.string.mbpsTxt);
            }

            if (averageUpload == -1) {
                uploadTxtString2 = "!";
            } else if (averageUpload == 0) {
                uploadTxtString2 = "0 " + getResources().getString(R.string.mbpsTxt);
            } else if ((double) averageUpload / 1000 < 0.01) {
                uploadTxtString2 = "< 0.01 " + getResources().getString(R.string.mbpsTxt);
            } else {
                uploadTxtString2 = df.format((double) averageUpload / 1000) + " " + getResources().getString(R.string.mbpsTxt);
            }
        }

        String pingTxtString = "-";
        if (latency == -1) {
            pingTxtString = "-";
        } else if (latency == 3001) {
            pingTxtString = "> 3000 " + getResources().getString(R.string.msTxt);
        } else {
            pingTxtString = String.valueOf(latency) + " " + getResources().getString(R.string.msTxt);
        }

        final TextView afterTestShareBtnTxt = (TextView) findViewById(R.id.after_test_share_btn_txt);
        final TextView afterTestContinueBtnTxt = (TextView) findViewById(R.id.after_test_continue_btn_txt);
        final TextView afterTestSignalTitleTxt = (TextView) findViewById(R.id.after_test_signal_title_txt);
        final TextView afterTestSignalDataTxt = (TextView) findViewById(R.id.after_test_signal_data_txt);
        final TextView afterTestCpuValueTxt = (TextView) findViewById(R.id.after_test_cpu_value_txt);
        final TextView afterTestCpuTitleTxt = (TextView) findViewById(R.id.after_test_cpu_title_txt);
        final TextView afterTestCpuDataTxt = (TextView) findViewById(R.id.after_test_cpu_data_txt);
        final TextView afterTestDownloadBar1Txt = (TextView) findViewById(R.id.download_bar_up_txt);
        final TextView afterTestDownloadBar2Txt = (TextView) findViewById(R.id.download_bar_down_txt);
        final TextView afterTestUploadBar1Txt = (TextView) findViewById(R.id.upload_bar_up_txt);
        final TextView afterTestUploadBar2Txt = (TextView) findViewById(R.id.upload_bar_down_txt);
        final TextView afterUserLegendTxt = (TextView) findViewById(R.id.user_legend_txt);
        final TextView afterAverageLegendTxt = (TextView) findViewById(R.id.average_legend_txt);

        // Both fonts come from the assets. They are applied only if both loaded: bold for the
        // labels and result figures, regular for the two data lines. Each view is null-checked
        // because findViewById returns null for an id absent from the layout.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
        Typeface tfb = Typeface.createFromAsset(getAssets(), "fonts/arial-bold.ttf");

        if (tf != null && tfb != null) {
            if (afterTestShareBtnTxt != null) {
                afterTestShareBtnTxt.setTypeface(tfb);
            }

            if (afterTestContinueBtnTxt != null) {
                afterTestContinueBtnTxt.setTypeface(tfb);
            }

            if (pingTxt != null) {
                pingTxt.setTypeface(tfb);
            }

            if (downloadTxt != null) {
                downloadTxt.setTypeface(tfb);
            }

            if (uploadTxt != null) {
                uploadTxt.setTypeface(tfb);
            }

            if (afterTestSignalTitleTxt != null) {
                afterTestSignalTitleTxt.setTypeface(tfb);
            }

            if (afterTestSignalDataTxt != null) {
                afterTestSignalDataTxt.setTypeface(tf);
            }

            if (afterTestCpuValueTxt != null) {
                afterTestCpuValueTxt.setTypeface(tfb);
            }

            if (afterTestCpuTitleTxt != null) {
                afterTestCpuTitleTxt.setTypeface(tfb);
            }

            if (afterTestCpuDataTxt != null) {
                afterTestCpuDataTxt.setTypeface(tf);
            }

            if (afterTestDownloadBar1Txt != null) {
                afterTestDownloadBar1Txt.setTypeface(tfb);
            }

            if (afterTestDownloadBar2Txt != null) {
                afterTestDownloadBar2Txt.setTypeface(tfb);
            }

            if (afterTestUploadBar1Txt != null) {
                afterTestUploadBar1Txt.setTypeface(tfb);
            }

            if (afterTestUploadBar2Txt != null) {
                afterTestUploadBar2Txt.setTypeface(tfb);
            }

            if (afterUserLegendTxt != null) {
                afterUserLegendTxt.setTypeface(tfb);
            }

            if (afterAverageLegendTxt != null) {
                afterAverageLegendTxt.setTypeface(tfb);
            }
        }

        // The average legend's colour and bar drawable follow the theme. Its label uses the mobile
        // text for test types 2 and 3 and the wifi text otherwise, followed by the country name in
        // brackets.
        if (afterAverageLegendTxt != null) {
            if (Main.theme) {
                afterAverageLegendTxt.setTextColor(getResources().getColor(R.color.average_text_color));
                final View afterTestAverageLegendBar = findViewById(R.id.average_legend);
                if (afterTestAverageLegendBar != null) {
                    afterTestAverageLegendBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.average_bar_bg));
                }
            } else {
                afterAverageLegendTxt.setTextColor(getResources().getColor(R.color.average_text_color_classic));
                final View afterTestAverageLegendBar = findViewById(R.id.average_legend);
                if (afterTestAverageLegendBar != null) {
                    afterTestAverageLegendBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.average_bar_bg_classic));
                }
            }

            if (testType == 2 || testType == 3) {
                afterAverageLegendTxt.setText(getResources().getString(R.string.sredniWynikiMobileTxt) + " (" + countryName + ")");
            } else {
                afterAverageLegendTxt.setText(getResources().getString(R.string.sredniWynikiWifiTxt) + " (" + countryName + ")");
            }
        }

        // The user's legend, like the user's bars below, has one colour and drawable for both
        // themes; only the average entries change with the theme.
        if (afterUserLegendTxt != null) {
            afterUserLegendTxt.setTextColor(getResources().getColor(R.color.user_text_color));
            final View afterTestUserLegendBar = findViewById(R.id.user_legend);
            if (afterTestUserLegendBar != null) {
                afterTestUserLegendBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_bar_bg));
            }
        }

        // In each pair the upper bar carries the user's result and the lower bar the average.
        // Their texts reuse the strings built above, and their colours match the legend entries.
        if (afterTestDownloadBar1Txt != null) {
            afterTestDownloadBar1Txt.setText(downloadTxtString);
            afterTestDownloadBar1Txt.setTextColor(getResources().getColor(R.color.user_text_color));
            if (downloadBar1 != null) {
                downloadBar1.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_bar_bg));
            }
        }

        if (afterTestDownloadBar2Txt != null) {
            afterTestDownloadBar2Txt.setText(downloadTxtString2);
            if (Main.theme) {
                afterTestDownloadBar2Txt.setTextColor(getResources().getColor(R.color.average_text_color));
                if (downloadBar2 != null) {
                    downloadBar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.average_bar_bg));
                }
            } else {
                afterTestDownloadBar2Txt.setTextColor(getResources().getColor(R.color.average_text_color_classic));
                if (downloadBar2 != null) {
                    downloadBar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.average_bar_bg_classic));
                }
            }
        }

        if (afterTestUploadBar1Txt != null) {
            afterTestUploadBar1Txt.setText(uploadTxtString);
            afterTestUploadBar1Txt.setTextColor(getResources().getColor(R.color.user_text_color));
            if (uploadBar1 != null) {
                uploadBar1.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_bar_bg));
            }
        }

        if (afterTestUploadBar2Txt != null) {
            afterTestUploadBar2Txt.setText(uploadTxtString2);
            if (Main.theme) {
                afterTestUploadBar2Txt.setTextColor(getResources().getColor(R.color.average_text_color));
                if (uploadBar2 != null) {
                    uploadBar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.average_bar_bg));
                }
            } else {
                afterTestUploadBar2Txt.setTextColor(getResources().getColor(R.color.average_text_color_classic));
                if (uploadBar2 != null) {
                    uploadBar2.setBackgroundDrawable(getResources().getDrawable(R.drawable.average_bar_bg_classic));
                }
            }
        }

        // In the classic theme the three result texts keep the colour set in the layout; only the
        // new theme forces white.
        if (pingTxt != null) {
            pingTxt.setText(pingTxtString);
            if (Main.theme) {
                pingTxt.setTextColor(getResources().getColor(R.color.white_color));
            }
        }

        if (downloadTxt != null) {
            downloadTxt.setText(downloadTxtString);
            if (Main.theme) {
                downloadTxt.setTextColor(getResources().getColor(R.color.white_color));
            }
        }

        if (uploadTxt != null) {
            uploadTxt.setText(uploadTxtString);
            if (Main.theme) {
                uploadTxt.setTextColor(getResources().getColor(R.color.white_color));
            }
        }

        if (afterTestSignalTitleTxt != null) {
            // Mobile tests (types 2 and 3) flag a level below 3 with repeat_test_color and exactly
            // 3 with warning_color, while wlan tests (type 1) use 2 as the boundary. Both weak
            // cases show slabySygnalTxt and differ only in colour. Other test types always reach
            // the last branch; e.g. type -1 shows dobrySygnalTxt in ok_color.
            if ((signalLevel < 3 && (testType == 2 || testType == 3)) || (signalLevel < 2 && testType == 1)) {
                afterTestSignalTitleTxt.setText(getResources().getString(R.string.slabySygnalTxt));
                afterTestSignalTitleTxt.setTextColor(getResources().getColor(R.color.repeat_test_color));
            } else if ((signalLevel == 3 && (testType == 2 || testType == 3)) || (signalLevel == 2 && testType == 1)) {
                afterTestSignalTitleTxt.setText(getResources().getString(R.string.slabySygnalTxt));
                afterTestSignalTitleTxt.setTextColor(getResources().getColor(R.color.warning_color));
            } else {
                afterTestSignalTitleTxt.setText(getResources().getString(R.string.dobrySygnalTxt));
                afterTestSignalTitleTxt.setTextColor(getResources().getColor(R.color.ok_color));
            }
        }

        if (afterTestCpuTitleTxt != null && afterTestCpuValueTxt != null) {
            // A load of 50 and up shows systemObciazonyTxt in repeat_test_color, and 20 to 49
            // shows systemNieobciazonyTxt in warning_color. Below 20, including the default 0, the
            // same text uses ok_color. The value itself is always shown with a "%" suffix.
            if (cpuLoad >= 50) {
                afterTestCpuTitleTxt.setText(getResources().getString(R.string.systemObciazonyTxt));
                afterTestCpuValueTxt.setText(cpuLoad + "%");
                afterTestCpuTitleTxt.setTextColor(getResources().getColor(R.color.repeat_test_color));
                afterTestCpuValueTxt.setTextColor(getResources().getColor(R.color.repeat_test_color));
            } else if (cpuLoad >= 20 && cpuLoad < 50) {
                afterTestCpuTitleTxt.setText(getResources().getString(R.string.systemNieobciazonyTxt));
                afterTestCpuValueTxt.setText(cpuLoad + "%");
                afterTestCpuTitleTxt.setTextColor(getResources().getColor(R.color.warning_color));
                afterTestCpuValueTxt.setTextColor(getResources().getColor(R.color.warning_color));
            } else {
                afterTestCpuTitleTxt.setText(getResources().getString(R.string.systemNieobciazonyTxt));
                afterTestCpuValueTxt.setText(cpuLoad + "%");
                afterTestCpuTitleTxt.setTextColor(getResources().getColor(R.color.ok_color));
                afterTestCpuValueTxt.setTextColor(getResources().getColor(R.color.ok_color));
            }
        }

        final ImageView afterTestSignalImg = (ImageView) findViewById(R.id.after_test_signal_img);
        if (afterTestSignalImg != null) {
            // Wlan icons exist for levels 0 to 3 and mobile icons for 0 to 5. Any other level
            // falls back to the level-0 icon of that family.
            if (testType == 1) {
                switch (signalLevel) {
                    case 0:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan0));
                        break;
                    case 1:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan1));
                        break;
                    case 2:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan2));
                        break;
                    case 3:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan3));
                        break;
                    default:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan0));
                        break;
                }
            } else if (testType == 2 || testType == 3) {
                switch (signalLevel) {
                    case 0:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile0));
                        break;
                    case 1:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile1));
                        break;
                    case 2:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile2));
                        break;
                    case 3:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile3));
                        break;
                    case 4:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile4));
                        break;
                    case 5:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile5));
                        break;
                    default:
                        afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile0));
                        break;
                }
            } else {
                afterTestSignalImg.setImageDrawable(getResources().getDrawable(R.drawable.blank_img));
            }
        }

        // One "a_results" event is sent each time the activity is created.
        Tracker t = ((SpeedTestApp) getApplication())
                .getTracker(SpeedTestApp.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("a_results")
                .build());
    }

    @Override
    protected void onPause() {
        // Sets Main.wasNewActivityVisible on every pause. overridePendingTransition(0, 0) after
        // super.onPause removes the window transition animation for the change.
        Main.wasNewActivityVisible = true;
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Updated on every resume, including returns from the share chooser.
        lastShowTime = System.currentTimeMillis();

        // The two user results and the two averages go into one list so all four bars share one
        // scale, with the largest value drawn at barMaxWidth.
        ArrayList<Integer> l = new ArrayList<Integer>();
        l.add(averageDownload);
        l.add(averageUpload);
        l.add(downloadResult);
        l.add(uploadResult);

        // If every value is -1 or 0, maxResult is not positive. The check below then skips sizing,
        // and the bars keep their zero width from onCreate, which also avoids dividing by zero.
        int maxResult = Collections.max(l);

        // A missing value (-1) draws an empty bar; a negative width would be read as
        // MATCH_PARENT or WRAP_CONTENT.
        int downloadBar1Result = Math.max(0, downloadResult);
        int downloadBar2Result = Math.max(0, averageDownload);
        int uploadBar1Result = Math.max(0, uploadResult);
        int uploadBar2Result = Math.max(0, averageUpload);

        // Each width is value * barMaxWidth / maxResult, computed in float and then rounded. With
        // barMaxWidth 702 and maxResult 20000, a result of 10000 gives 351 px.
        if (maxResult > 0) {
            // Main.tweenAnimations chooses animated growth over setting the width at once; both
            // paths end at the same width.
            if (Main.tweenAnimations) {
                final View downloadBar1 = findViewById(R.id.download_bar_up);
                if (downloadBar1 != null) {
                    // The bar grows from 0 to its target over 2000 ms and slows towards the end.
                    // onResume runs again on every return to the screen, so the bars regrow from 0
                    // each time.
                    ValueAnimator va = ValueAnimator.ofInt(0, Math.round(downloadBar1Result * barMaxWidth / maxResult));
                    va.addUpdateListener(new AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator va) {
                            int tmpsize = (Integer) va.getAnimatedValue();
                            // Writing the width into the existing params and calling
                            // setLayoutParams again requests a new layout for each frame. The cast
                            // holds because onCreate gave this bar LinearLayout params.
                            LinearLayout.LayoutParams oLayoutParams = (LinearLayout.LayoutParams) downloadBar1.getLayoutParams();
                            oLayoutParams.width = tmpsize;
                            downloadBar1.setLayoutParams(oLayoutParams);
                        }
                    });

                    va.setInterpolator(new DecelerateInterpolator());

                    va.setDuration(2000);
                    va.start();
                }

                final View downloadBar2 = findViewById(R.id.download_bar_down);
                if (downloadBar2 != null) {
                    ValueAnimator va = ValueAnimator.ofInt(0, Math.round(downloadBar2Result * barMaxWidth / maxResult));
                    va.addUpdateListener(new AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator va) {
                            int tmpsize = (Integer) va.getAnimatedValue();
                            LinearLayout.LayoutParams oLayoutParams = (LinearLayout.LayoutParams) downloadBar2.getLayoutParams();
                            oLayoutParams.width = tmpsize;
                            downloadBar2.setLayoutParams(oLayoutParams);
                        }
                    });

                    va.setInterpolator(new DecelerateInterpolator());

                    va.setDuration(2000);
                    va.start();
                }

                // The upload bars repeat the same animation and are scaled against the same
                // maxResult, so download and upload lengths can be compared directly.
                final View uploadBar1 = findViewById(R.id.upload_bar_up);
                if (uploadBar1 != null) {
                    ValueAnimator va = ValueAnimator.ofInt(0, Math.round(uploadBar1Result * barMaxWidth / maxResult));
                    va.addUpdateListener(new AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator va) {
                            int tmpsize = (Integer) va.getAnimatedValue();
                            LinearLayout.LayoutParams oLayoutParams = (LinearLayout.LayoutParams) uploadBar1.getLayoutParams();
                            oLayoutParams.width = tmpsize;
                            uploadBar1.setLayoutParams(oLayoutParams);
                        }
                    });

                    va.setInterpolator(new DecelerateInterpolator());

                    va.setDuration(2000);
                    va.start();
                }

                final View uploadBar2 = findViewById(R.id.upload_bar_down);
                if (uploadBar2 != null) {
                    ValueAnimator va = ValueAnimator.ofInt(0, Math.round(uploadBar2Result * barMaxWidth / maxResult));
                    va.addUpdateListener(new AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator va) {
                            int tmpsize = (Integer) va.getAnimatedValue();
                            LinearLayout.LayoutParams oLayoutParams = (LinearLayout.LayoutParams) uploadBar2.getLayoutParams();
                            oLayoutParams.width = tmpsize;
                            uploadBar2.setLayoutParams(oLayoutParams);
                        }
                    });

                    va.setInterpolator(new DecelerateInterpolator());

                    va.setDuration(2000);
                    va.start();
                }
            } else {
                // Without animation, the final width is written once through the same params
                // object and applied with setLayoutParams.
                final View downloadBar1 = findViewById(R.id.download_bar_up);
                if (downloadBar1 != null) {
                    LinearLayout.LayoutParams downloadBar1ParamsO = (LinearLayout.LayoutParams) downloadBar1.getLayoutParams();
                    downloadBar1ParamsO.width = Math.round(downloadBar1Result * barMaxWidth / maxResult);
                    downloadBar1.setLayoutParams(downloadBar1ParamsO);
                }

                final View downloadBar2 = findViewById(R.id.download_bar_down);
                if (downloadBar2 != null) {
                    LinearLayout.LayoutParams downloadBar2ParamsO = (LinearLayout.LayoutParams) downloadBar2.getLayoutParams();
                    downloadBar2ParamsO.width = Math.round(downloadBar2Result * barMaxWidth / maxResult);
                    downloadBar2.setLayoutParams(downloadBar2ParamsO);
                }

                final View uploadBar1 = findViewById(R.id.upload_bar_up);
                if (uploadBar1 != null) {
                    LinearLayout.LayoutParams uploadBar1ParamsO = (LinearLayout.LayoutParams) uploadBar1.getLayoutParams();
                    uploadBar1ParamsO.width = Math.round(uploadBar1Result * barMaxWidth / maxResult);
                    uploadBar1.setLayoutParams(uploadBar1ParamsO);
                }

                final View uploadBar2 = findViewById(R.id.upload_bar_down);
                if (uploadBar2 != null) {
                    LinearLayout.LayoutParams uploadBar2ParamsO = (LinearLayout.LayoutParams) uploadBar2.getLayoutParams();
                    uploadBar2ParamsO.width = Math.round(uploadBar2Result * barMaxWidth / maxResult);
                    uploadBar2.setLayoutParams(uploadBar2ParamsO);
                }
            }
        }
    }
}
