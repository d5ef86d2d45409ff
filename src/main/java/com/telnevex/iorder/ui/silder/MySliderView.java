/*
 * Slider page for the daimajia slider library that inflates its own layout and loads its image
 * with Picasso. image(File) and image(int) record the source here as well as passing it to the
 * base class, so bindEventAndShow can choose a source in this order: URL, then file, then resource
 * id. Load listeners are kept in a set rather than as a single listener. Each listener gets
 * onStart before the request and onEnd with the outcome after it, and the layout's loading bar is
 * hidden on success or error.
 */
package com.telnevex.iorder.ui.silder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.telnevex.iorder.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MySliderView extends DefaultSliderView {
    public MySliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        // Inflated without a parent, so the root's layout parameters are not applied here.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.iorder_show_image_v2_slider_entity, null);
        ImageView target = v.findViewById(R.id.daimajia_slider_image);
        bindEventAndShow(v, target);
        return v;
    }

    private File mFile;
    /**
     * Zero means no resource was set, which is why bindEventAndShow tests it against 0.
     */
    private int mRes;

    @Override
    public BaseSliderView image(File file) {
        super.image(file);
        mFile = file;
        return this;
    }

    @Override
    public BaseSliderView image(int res) {
        super.image(res);
        mRes = res;
        return this;
    }

    private HashSet<ImageLoadListener> mLoadListenerSet;

    /**
     * Adds to the set instead of replacing an earlier listener, and the base class's version is
     * not called; adding the same listener twice has no extra effect.
     */
    @Override
    public void setOnImageLoadListener(ImageLoadListener l) {
        if (mLoadListenerSet == null) {
            mLoadListenerSet = new HashSet<>();
        }
        mLoadListenerSet.add(l);
    }

    public void removeOnImageLoadListener(ImageLoadListener l) {
        if (mLoadListenerSet == null) return;
        mLoadListenerSet.remove(l);
    }

    @Override
    protected void bindEventAndShow(final View v, final ImageView targetImageView) {
        final BaseSliderView view = this;
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnSliderClickListener != null) {
                    mOnSliderClickListener.onSliderClick(view);
                }
            }
        });

        if (targetImageView == null)
            return;
        if (mLoadListenerSet != null) {
            // Iterating a copy lets a listener remove itself inside its callback without a
            // ConcurrentModificationException from the set.
            List<ImageLoadListener> list = new ArrayList<>(mLoadListenerSet);
            for (ImageLoadListener listener : list) {
                listener.onStart(this);
            }
        }

        Picasso p = getPicasso();
        // Falls back to Picasso's shared instance for this context and stores it, so later calls
        // reuse it.
        p = p != null ? p : Picasso.with(mContext);
        setPicasso(p);

        RequestCreator rq = null;

        if (getUrl() != null) {
            rq = p.load(getUrl());
        } else if (mFile != null) {
            rq = p.load(mFile);
        } else if (mRes != 0) {
            rq = p.load(mRes);
        } else {
            // With no URL, file or resource id the method returns here, after onStart but with no
            // onEnd call.
            return;
        }

        if (rq == null) {
            return;
        }

        if (getEmpty() != 0) {
            rq.placeholder(getEmpty());
        }

        if (getError() != 0) {
            rq.error(getError());
        }

        // Picasso needs a target size for centerCrop and centerInside, which is why those modes
        // also call fit(); any other scale type loads the image without resizing.
        switch (getScaleType()) {
            case Fit:
                rq.fit();
                break;
            case CenterCrop:
                rq.fit().centerCrop();
                break;
            case CenterInside:
                rq.fit().centerInside();
                break;
        }

        rq.into(targetImageView, new Callback() {
            @Override
            public void onSuccess() {
                // The loading bar is optional in the layout, hence the null check; INVISIBLE keeps
                // its space in the layout.
                if (v.findViewById(R.id.loading_bar) != null) {
                    v.findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                }

                if (mLoadListenerSet != null) {
                    List<ImageLoadListener> list = new ArrayList<>(mLoadListenerSet);
                    for (ImageLoadListener listener : list) {
                        listener.onEnd(true, view);
                    }
                }
            }

            @Override
            public void onError() {
                if (v.findViewById(R.id.loading_bar) != null) {
                    v.findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                }

                if (mLoadListenerSet != null) {
                    List<ImageLoadListener> list = new ArrayList<>(mLoadListenerSet);

                    for (ImageLoadListener listener : list) {
                        listener.onEnd(false, view);
                    }
                }

            }
        });
    }
}
