/*
 * Builds remark text whose leading run of three-digit codes names cook ways or customer requests.
 * Each recognised code's three characters are covered by an image span showing a rendered tag, and
 * the rest stays plain text. The static helpers scan the same leading run without building spans:
 * analyze returns the matched items and where the run ends, analyzeRetBh lists their codes,
 * analyzeContent returns the free text after the run, and createNew moves a new code to the front.
 * Rendered tag bitmaps are cached by name in one static LRU cache shared by all instances, and
 * selected maps each spanned code to its name.
 */
package com.telnevex.iorder.ui.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishCookWaysDao;
import com.telnevex.iorder.db.DishTagItem;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.utils.ViewToBitmapTool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TakeDishRemark extends SpannableStringBuilder {

    /**
     * Holds up to 500 tag bitmaps, counted per entry and keyed by tag name only; every read and
     * write happens under this object's lock in refresh.
     */
    private static final LruCache<String, Bitmap> bitmapData = new LruCache<>(500);

    private Context mContext;
    private int mTextSizeSp;
    private Map<String, String> selected;

    public TakeDishRemark(Context context, String remark) {
        // Uses a default tag text size of 15 sp.
        this(context, remark, 15);
    }

    public TakeDishRemark(Context context, String remark, int textSizeSp) {
        // The remark text is set first so that refresh can place spans at offsets into it.
        super(remark);
        this.mContext = context;
        this.selected = new HashMap<>();
        mTextSizeSp = textSizeSp;
        refresh(remark);
    }

    /**
     * Puts newCookWayBh first, drops it from the existing code run, keeps the other codes in order
     * and then the free text. For example, old "001002hot" with new "002" gives "002" + "001" +
     * "hot" = "002001hot", so a code that is already present moves to the front instead of
     * appearing twice.
     */
    public static TakeDishRemark createNew(Context context, String oldCookWays, String newCookWayBh) {
        AnalyzeResult analyzeResult = analyze(oldCookWays);
        StringBuilder b = new StringBuilder();
        for (DishTagItem item : analyzeResult.items) {
            if (!newCookWayBh.equals(item.getBh())) b.append(item.getBh());
        }
        b.append(oldCookWays.substring(analyzeResult.endPosition));
        return new TakeDishRemark(context, newCookWayBh + b.toString());
    }

    public static List<String> analyzeRetBh(String cookWays) {
        AnalyzeResult analyzeResult = analyze(cookWays);
        List<String> ret = new ArrayList<>();
        for (DishTagItem item : analyzeResult.items) {
            ret.add(item.getBh());
        }
        return ret;
    }

    /**
     * Steps through the string in three-character chunks and stops at the first chunk that is
     * short, fails Integer.valueOf, or has no cook-way or customer-request entry. For example,
     * "001002x" of length 7 accepts "001" and "002" when both are known, then substring(6, 9)
     * throws, so endPosition is 6. An empty string gives no items and endPosition 0.
     */
    public static AnalyzeResult analyze(String cookWays) {
        int endPosition = 0;
        String sub;
        List<DishTagItem> items = new ArrayList<>();
        for (int i = 0; i < cookWays.length(); i+=3){
            try {
                sub = cookWays.substring(i, i + 3);
            } catch (StringIndexOutOfBoundsException e) {
                break;
            }
            //检查是不是数字
            try {
                // Integer.valueOf also accepts a sign, so a chunk such as "+01" passes this check
                // and goes on to the lookups.
                Integer.valueOf(sub);
            } catch (NumberFormatException e) {
                break;
            }

            // The cook-way table is tried first, so a code present in both tables resolves to the
            // cook way.
            DishTagItem item = DishCookWaysDao.getCookWayItem(sub);
            if (item == null) {
                item = DishCookWaysDao.getCusReqItem(sub);
            }

            if (item == null) {
                break;
            }
            endPosition = i + 3;
            items.add(item);
        }
        return new AnalyzeResult(items, endPosition);
    }

    /**
     * Returns the text after the code run, or the whole string when the first chunk is not a known
     * code.
     */
    public static String analyzeContent(String cookWays) {
        AnalyzeResult analyzeResult = analyze(cookWays);
        return cookWays.substring(analyzeResult.endPosition);
    }

    public Map<String, String> getSelected() {
        return selected;
    }

    /**
     * Repeats analyze's scan and stop rules, and additionally puts an image span over each
     * recognised code. A code whose item name is empty gets no span and no selected entry, but the
     * scan continues past it.
     */
    private void refresh(String remark) {
        String sub;
        for (int i = 0; i < remark.length(); i+=3){
            try {
                sub = remark.substring(i, i + 3);
            } catch (StringIndexOutOfBoundsException e) {
                break;
            }
            //检查是不是数字
            try {
                Integer.valueOf(sub);
            } catch (NumberFormatException e) {
                break;
            }

            DishTagItem item = DishCookWaysDao.getCookWayItem(sub);
            if (item == null) {
                item = DishCookWaysDao.getCusReqItem(sub);
            }

            if (item == null) {
                break;
            }
            String name = item.getMc();
            if (StringUtil.isNotEmpty(name)) {

                // The lookup, render and put all run under the cache lock, so a name is rendered
                // at most once while another thread is checking it.
                synchronized (bitmapData) {
                    Bitmap bitmap = bitmapData.get(name);

                    if (bitmap == null) {
                        View view = View.inflate(mContext, R.layout.iorder_dish_remark_tag_entity, null);
                        TextView txt = view.findViewById(R.id.name);
                        TextView tv_sf = view.findViewById(R.id.tv_sf);
                        txt.setText(name);

                        txt.setTextSize(mTextSizeSp);
                        tv_sf.setTextSize(mTextSizeSp);

                        //加收
                        BigDecimal fjsf = item.getFjsf();
                        BigDecimal fjsfbl = item.getFjsfbl();
                        // A positive fixed surcharge takes precedence and is shown through
                        // BigDecimalDisplay.toYuan. The percentage is shown only when the fixed
                        // amount is null or not positive, e.g. fjsf 0 with fjsfbl 10 shows "加收
                        // 10%".
                        if (fjsf != null && fjsf.compareTo(BigDecimal.ZERO) > 0) {
                            tv_sf.setVisibility(View.VISIBLE);
                            tv_sf.setText("加收 " + BigDecimalDisplay.toYuan(fjsf));
                        } else if (fjsfbl != null && fjsfbl.compareTo(BigDecimal.ZERO) > 0) {
                            tv_sf.setVisibility(View.VISIBLE);
                            tv_sf.setText("加收 " + fjsfbl.toString() + "%");
                        } else {
                            tv_sf.setVisibility(View.GONE);
                        }

                        bitmap = ViewToBitmapTool.convert(view);
                        bitmapData.put(name, bitmap);
                    }

                    // Keyed by code, so a repeated code overwrites its earlier entry with the same
                    // name.
                    selected.put(sub, name);
                    BitmapDrawable d = new BitmapDrawable(mContext.getResources(), bitmap);
                    // ImageSpan sizes and draws itself from the drawable's bounds, so the bounds
                    // are set to the bitmap's own size.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);

                    // The span replaces exactly the three code characters; EXCLUSIVE_EXCLUSIVE
                    // keeps text inserted at either edge outside it.
                    this.setSpan(span, i, i + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * endPosition is the index just past the last recognised code; items keeps those codes'
     * entries in scan order.
     */
    private static class AnalyzeResult {
        private List<DishTagItem> items;
        private int endPosition;

        private AnalyzeResult(List<DishTagItem> items, int endPosition) {
            this.items = items;
            this.endPosition = endPosition;
        }
    }
}
