/*
 * Combines a label and an editable text field in one LinearLayout, inflated from a layout resource
 * and configured from XML attributes. The two-argument constructor inflates the children, installs
 * a size listener on the label, and reads attributes into fields through parseAttr. It then pushes
 * those fields onto the children, so the fields' initial values act as defaults when an attribute
 * is absent. After construction the public methods read and write the inner EditText directly.
 */
package com.telnevex.iorder.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.R;

public class LabelEditText extends LinearLayout {

    EditText mContentView;
    LabelEditTextLabel mLabelView;
    View mContainer;

    String mLabel = "Label:";
    String mContent = "";
    String mContentHint = "";
    /**
     * This value is also the fallback in parseAttr, so an attribute without an integer leaves a
     * plain text field.
     */
    Integer mInputType = 0x00000001;//text
    Drawable nBackground = null;
    /**
     * A positive value overrides the paddings applied in the size listener, and zero or less keeps
     * the children's own paddings.
     */
    private float mPadding = 0;
    private boolean mEnable = true;
    private boolean mClickable = true;
    /**
     * Zero means no color was given, so the layout's own color is kept; a fully transparent color
     * read from XML is treated the same way.
     */
    private int mContentColor = 0x00;
    private int mLabelColor = 0x00;
    /**
     * The size is in pixels, and zero keeps the layout's text size.
     */
    private float mContentSize = 0;

    public LabelEditText(Context context) {
        this(context, null);
    }

    public LabelEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = LayoutInflater.from(context).inflate(R.layout.core_widget_label_edit, this, true);
        mLabelView = (LabelEditTextLabel) findViewById(R.id.label);
        mContentView = (EditText) findViewById(R.id.text);

        // the content is indented by the label's width
        mLabelView.mOnSizeChangedListener = (w, h, oldw, oldh) -> {
            // Each time the label is resized, the other sides take mPadding if it is positive and
            // the current values otherwise; for example, a label 120 px wide with mPadding 8 gives
            // content padding 120, 8, 8, 8.
            int paddingLeft;
            int paddingTop;
            int paddingRight;
            int paddingBottom;
            if (mPadding > 0) {
                paddingLeft = (int) mPadding;
                paddingTop = (int) mPadding;
                paddingRight = (int) mPadding;
                paddingBottom = (int) mPadding;
            } else {
                // Without an explicit padding the label's own left padding is reapplied unchanged,
                // so only the content's left side changes.
                paddingLeft = mLabelView.getPaddingLeft();
                paddingTop = mContentView.getPaddingTop();
                paddingRight = mContentView.getPaddingRight();
                paddingBottom = mContentView.getPaddingBottom();
            }

            mContentView.setPadding(w, paddingTop, paddingRight, paddingBottom);
            mLabelView.setPadding(paddingLeft, mLabelView.getPaddingTop(),
                    mLabelView.getPaddingRight(), mLabelView.getPaddingBottom());
        };

        // This must run before the fields are applied below, because until then the fields hold
        // only their defaults.
        parseAttr(context, attrs);

        mLabelView.setText(mLabel);
        mContentView.setText(mContent);
        mContentView.setHint(mContentHint);
        mContentView.setInputType(mInputType);

        mLabelView.setEnabled(mEnable);
        mContentView.setEnabled(mEnable);
        // The same flag goes to both children and the container so the whole widget is enabled or
        // disabled together.
        this.setEnabled(mEnable);

        mLabelView.setClickable(mClickable);
        mContentView.setClickable(mClickable);
        // Focusability follows the clickable flag, so a non-clickable field also cannot take
        // focus.
        mContentView.setFocusable(mClickable);
        this.setClickable(mClickable);

        if (mLabelColor != 0x00) {
            mLabelView.setTextColor(mLabelColor);
        }

        if (mContentColor != 0x00) {
            mContentView.setTextColor(mContentColor);
        }

        if (mContentSize != 0) {
            mContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContentSize);
        }

        if (nBackground != null) {
            mContentView.setBackgroundDrawable(nBackground);
        }
    }

    private void parseAttr(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        // The styleable ids are looked up by name through RUtils rather than read from fields of
        // the R class.
        TypedArray ta = context.obtainStyledAttributes(attrs, RUtils.getRStyleableIDs("LabelEditText"));

        if (ta != null) {
            int count = ta.getIndexCount();
            for (int i = 0; i < count; i++) {
                int index = ta.getIndex(i);
                // Each attribute present is matched against its resolved styleable index, and
                // indexes that match none of them are ignored.
                if (index == RUtils.getRStyleableID("LabelEditText_label")) {
                    mLabel = ta.getString(index);
                } else if (index == RUtils.getRStyleableID("LabelEditText_content")) {
                    mContent = ta.getString(index);
                } else if (index == RUtils.getRStyleableID("LabelEditText_contentHint")) {
                    mContentHint = ta.getString(index);
                } else if (index == RUtils.getRStyleableID("LabelEditText_inputType")) {
                    mInputType = ta.getInt(index, 0x00000001);
                } else if (index == RUtils.getRStyleableID("LabelEditText_letBackground")) {
                    nBackground = ta.getDrawable(index);
                } else if (index == RUtils.getRStyleableID("LabelEditText_padding")) {
                    mPadding = ta.getDimension(index, 0);
                } else if (index == RUtils.getRStyleableID("LabelEditText_enable")) {
                    mEnable = ta.getBoolean(index, true);
                } else if (index == RUtils.getRStyleableID("LabelEditText_clickable")) {
                    mClickable = ta.getBoolean(index, true);
                } else if (index == RUtils.getRStyleableID("LabelEditText_contentColor")) {
                    mContentColor = ta.getColor(index, 0x00);
                } else if (index == RUtils.getRStyleableID("LabelEditText_labelColor")) {
                    mLabelColor = ta.getColor(index, 0x00);
                } else if (index == RUtils.getRStyleableID("LabelEditText_contentSize")) {
                    mContentSize = ta.getDimension(index, 0);
                }
            }
            // Recycling returns the array to the framework, so it must not be read afterwards.
            ta.recycle();
        }
    }

    /**
     * Returns whether the inner field actually took focus.
     */
    public boolean setSubViewFocus() {
        return mContentView.requestFocus();
    }

    public String getContent() {
        return mContentView.getText().toString();
    }

    public void setContent(String text) {
        mContentView.setText(text);
    }

    public void setLabel(String label) {
        mLabelView.setText(label);
    }

    public void setError(String error) {
        mContentView.setError(error);
    }

    /**
     * The argument is a cursor position within the current text, and a position beyond the text
     * length makes EditText throw.
     */
    public void setSelection(int length) {
        mContentView.setSelection(length);
    }

    /**
     * Has the same effect as setContent.
     */
    public void setText(String string) {
        mContentView.setText(string);
    }

    public EditText getEditText() {
        return mContentView;
    }

    public Editable getText() {
        return mContentView.getText();
    }
}
