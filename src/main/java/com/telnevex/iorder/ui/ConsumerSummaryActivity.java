/*
 * Shows a pie chart of consumer counts by type for a date range held as yyyy-MM-dd text in two
 * text views. onCreate fills these with the last seven days and runs a first query, and the search
 * button reruns it. getConsumerSummaryAndShow reads the texts, checks their order and starts
 * GetConsumerSummaryTask. Its onPostExecute either draws the chart through setPieChartData or
 * hides it when no rows come back. Picking a date only rewrites a text view, so a new range takes
 * effect on the next search.
 */
package com.telnevex.iorder.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.dialog.AlertDialog;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.BillConsumer;
import com.telnevex.iorder.model.XMLHeadV2;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.iorder.view.WmfTopBar;
import com.telnevex.os.AsyncTask;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.jaeger.library.StatusBarUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConsumerSummaryActivity extends ExActivity implements View.OnClickListener {
    /**
     * Six slice colors; MPAndroidChart picks a color by slice index modulo the list size, so a
     * seventh consumer type reuses the first color.
     */
    public static final int[] PIE_COLORS;
    /**
     * One shared yyyy-MM-dd formatter; onDaySetting writes the same pattern by hand and splits it
     * on '-', so the two must stay in step.
     */
    private static final SimpleDateFormat SDF;
    /**
     * This is created in onCreate. GetConsumerSummaryTask uses it in onPreExecute, so
     * it must exist before the first query.
     */
    private ProgressDialog mProgressDialog;
    private String mEndDate;
    private Holder mHolder;
    private String mStartDate;
    private List<PieEntry> pieEntryList = new ArrayList<>();

    /**
     * Field names match the view ids checked in onClick, and the instance comes from
     * ViewHolderUtils.initViewHolder on the decor view in onCreate.
     */
    public static class Holder implements ViewHolder {
        private TextView btn_search;
        private PieChart pie_chart;
        private TextView tv_end_date;
        private TextView tv_start_date;
    }

    private class GetConsumerSummaryTask extends AsyncTask<String, Void, HttpResult<String>> {
        private GetConsumerSummaryTask() {
        }

        protected void onPreExecute() {
            ConsumerSummaryActivity.this.mProgressDialog.setMessage("正在查询数据...");
            ConsumerSummaryActivity.this.mProgressDialog.show();
        }

        protected HttpResult<String> doInBackground(String... params) {
            return HttpAccess.getConsumerSummary(params[0], params[1]);
        }

        protected void onPostExecute(HttpResult<String> result) {
            ConsumerSummaryActivity.this.mProgressDialog.cancel();
            if (result.isSuccess()) {
                XMLHeadV2 xmlHeadV2 = XMLHeadV2.parse(result.getData());
                if (xmlHeadV2.isSuccess()) {
                    // Each child of the consumers node is mapped to a BillConsumer through
                    // XPathUtils.formatList.
                    List<BillConsumer> summaries = XPathUtils.formatList(BillConsumer.class, xmlHeadV2.getNodeList("consumers"));
                    // A null or empty list hides the chart so slices from an earlier query don't
                    // stay visible.
                    if (summaries == null || summaries.size() <= 0) {
                        AlertUtil.alert(ConsumerSummaryActivity.this.getExActivity(), "暂无数据");
                        ConsumerSummaryActivity.this.mHolder.pie_chart.setVisibility(View.GONE);
                        return;
                    }
                    ConsumerSummaryActivity.this.mHolder.pie_chart.setVisibility(View.VISIBLE);
                    AlertUtil.toast("查询成功");
                    ConsumerSummaryActivity.this.setPieChartData(summaries);
                    return;
                }
                AlertUtil.alert(ConsumerSummaryActivity.this, xmlHeadV2.getResultMsg());
                return;
            }
            AlertUtil.alert(ExActivity.getTopActivity(), result.getMsg());
        }
    }

    static {
        int[] iArr = new int[6];
        iArr[0] = Color.rgb(181, 194, 202);
        iArr[1] = Color.rgb(129, 216, 200);
        iArr[2] = Color.rgb(241, 214, 145);
        iArr[3] = Color.rgb(255, 160, 122);
        iArr[4] = Color.rgb(195, 221, 155);
        iArr[5] = Color.rgb(108, 176, 223);
        PIE_COLORS = iArr;
        SDF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    public static void into(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ConsumerSummaryActivity.class);
        activity.startActivity(intent);
        ActivityAnimationSwitcherUtils.start(activity);
    }


    /**
     * Returns today minus past days as yyyy-MM-dd. A DAY_OF_YEAR below 1 relies on the default
     * lenient Calendar to roll back into the previous year: on day 3 with past 7 the field becomes
     * -4, which resolves to seven days back. A negative past moves the date forward instead.
     */
    public static String getPastDate(int past) {
        Calendar calendar = Calendar.getInstance();
        // field 6 is Calendar.DAY_OF_YEAR
        calendar.set(6, calendar.get(6) - past);
        return SDF.format(calendar.getTime());
    }

    protected void beforeOnCreate(Bundle savedInstanceState) {
        super.beforeOnCreate(savedInstanceState);
        TranslucentDecorUtil.set(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_consumer_summary_activity);
        // Alpha 0 leaves the white status bar color unshaded, and light mode turns the status
        // icons dark so they stay visible on white.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);
        this.mHolder = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Holder.class);
        WmfTopBar wmfTopBar = new WmfTopBar(getWindow().getDecorView(), "客户画像");
        wmfTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, new View.OnClickListener() {
            public void onClick(View v) {
                ActivityAnimationSwitcherUtils.finish(ConsumerSummaryActivity.this.getExActivity());
            }
        });
        // Order matters here. initView needs mHolder, and initDefaultSearchDate fills the date
        // texts that the first query reads. mProgressDialog must also exist before
        // getConsumerSummaryAndShow starts the task.
        initView();
        initDefaultSearchDate();
        mProgressDialog = new ProgressDialog(this);
        getConsumerSummaryAndShow();
    }

    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V1;
    }

    private void initView() {
        this.mHolder.btn_search.setOnClickListener(this);
        this.mHolder.tv_start_date.setOnClickListener(this);
        this.mHolder.tv_end_date.setOnClickListener(this);
        // Percent mode turns slice values into shares of the total; with the PercentFormatter set
        // in setPieChartData, counts of 30 and 10 show as 75 % and 25 %.
        this.mHolder.pie_chart.setUsePercentValues(true);
        this.mHolder.pie_chart.getDescription().setEnabled(false);
        this.mHolder.pie_chart.setBackgroundColor(-1);
        this.mHolder.pie_chart.setDragDecelerationFrictionCoef(0.95f);
        this.mHolder.pie_chart.setRotationAngle(0.0f);
        this.mHolder.pie_chart.setRotationEnabled(true);
        this.mHolder.pie_chart.setHighlightPerTapEnabled(true);
        this.mHolder.pie_chart.setExtraOffsets(5.0f, 5.0f, 5.0f, 5.0f);
        this.mHolder.pie_chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
        this.mHolder.pie_chart.setDrawEntryLabels(true);
        this.mHolder.pie_chart.setEntryLabelColor(-1);
        this.mHolder.pie_chart.setEntryLabelTextSize(14.0f);
        this.mHolder.pie_chart.setDrawHoleEnabled(false);
    }

    private void initDefaultSearchDate() {
        this.mEndDate = SDF.format(new Date());
        this.mStartDate = getPastDate(7);
        this.mHolder.tv_start_date.setText(this.mStartDate);
        this.mHolder.tv_end_date.setText(this.mEndDate);
    }

    /**
     * Re-reads both dates from the text views and rejects a start later than the end with an
     * alert; otherwise it starts a new GetConsumerSummaryTask. Equal dates pass because the check
     * is strictly greater-than.
     */
    private void getConsumerSummaryAndShow() {
        this.mStartDate = this.mHolder.tv_start_date.getText().toString();
        this.mEndDate = this.mHolder.tv_end_date.getText().toString();
        try {
            if (SDF.parse(this.mStartDate).getTime() > SDF.parse(this.mEndDate).getTime()) {
                AlertUtil.alert(this, "开始日期不能大于结束日期");
                return;
            }
        } catch (ParseException e) {
            AlertUtil.alert(this, "日期格式错误");
        }
        new GetConsumerSummaryTask().execute(new String[]{this.mStartDate, this.mEndDate});
    }

    /**
     * Seeds the picker from the text view's own text, so that text must split into three numeric
     * parts. The picked date is written back only to the text view, and no query runs until search
     * is clicked.
     */
    private void onDaySetting(final TextView tv) {
        String[] arr = tv.getText().toString().split("-");
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String mon;
                // DatePicker months are 0-based, so 1 is added here and subtracted when seeding;
                // month index 2 with day 9 becomes "03" and "09".
                int monthOfYear2 = monthOfYear + 1;
                if (monthOfYear2 < 10) {
                    mon = "0" + monthOfYear2;
                } else {
                    mon = monthOfYear2 + "";
                }
                String d;
                if (dayOfMonth < 10) {
                    d = "0" + dayOfMonth;
                } else {
                    d = dayOfMonth + "";
                }
                tv.setText(year + "-" + mon + "-" + d);
            }
        }, Integer.valueOf(arr[0]).intValue(), Integer.valueOf(arr[1]).intValue() - 1, Integer.valueOf(arr[2]).intValue()).show();
    }

    /**
     * Dispatches by view id to the search or to a picker for the tapped date field; any other id
     * is ignored.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_search) {
            getConsumerSummaryAndShow();
        } else if (id == R.id.tv_start_date) {
            onDaySetting(this.mHolder.tv_start_date);
        } else if (id == R.id.tv_end_date) {
            onDaySetting(this.mHolder.tv_end_date);
        }
    }

    /**
     * Builds one slice per BillConsumer, with its count as the value and a label of type, colon,
     * count and 人, then styles the set and redraws. A null or empty list leaves pieEntryList
     * cleared but keeps the chart's existing data.
     */
    private void setPieChartData(List<BillConsumer> list) {
        this.pieEntryList.clear();
        if (list != null && !list.isEmpty()) {
            for (BillConsumer billConsumer : list) {
                this.pieEntryList.add(new PieEntry(billConsumer.getCount(), billConsumer.getType() + ": " + billConsumer.getCount() + "人"));
            }
            PieDataSet dataSet = new PieDataSet(this.pieEntryList, "客户总览");
            dataSet.setSliceSpace(3.0f);
            dataSet.setSelectionShift(5.0f);
            dataSet.setColors(PIE_COLORS);
            PieData data = new PieData(dataSet);
            data.setDrawValues(true);
            data.setValueTextColor(Color.rgb(25, 25, 112));
            data.setValueTextSize(14.0f);
            data.setValueFormatter(new PercentFormatter());
            this.mHolder.pie_chart.setData(data);
            // Clearing highlights drops any slice selected under the previous data before
            // invalidate redraws the chart.
            this.mHolder.pie_chart.highlightValues(null);
            this.mHolder.pie_chart.invalidate();
        }
    }

    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity window if a query is still
        // running when the screen closes.
        if (this.mProgressDialog != null) {
            this.mProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
