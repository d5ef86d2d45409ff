/*
 * Shows a swipeable series of guide pages, each with an image, a text and a button, plus a row of
 * page indicators, then opens a configured activity. A subclass must call config with its pages
 * and target class before _create runs, or _create throws. When started as a first launch and the
 * saved version code already equals Config.VERSION_CODE, the pages are skipped and the target
 * opens at once. Otherwise the version code is saved, pages and indicators are built, and
 * horizontal flings move between pages. The button whose tag equals lastId enters the target on
 * first launch, or just finishes otherwise.
 */
package com.telnevex.core.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telnevex.core.config.Config;
import com.telnevex.core.utils.RUtils;

import java.util.ArrayList;

public abstract class BaseTeachNewActivity extends ExActivity {

  /**
   * Read from the "isFirst" extra, defaulting to true; it decides whether pages may be skipped,
   * which button label is used, and whether the last button enters the target or goes back.
   */
  protected boolean isFirst = true;
  private ViewFlipper vf;
  private LinearLayout teach_index_container;
  /**
   * index is used both as the drawable resource for the page image and as its button tag; des is
   * the page text.
   */
  public static class Page{
    int index;
    String des;
    public Page(int index, String des){
      this.index = index;
      this.des = des;
    }

  }
  private GestureDetector detector;

  /**
   * Image id of the last configured page; a button click does nothing unless its tag equals this
   * value.
   */
  protected int lastId;
  protected String lastBtnFirstText,lastBtnNoFirstText;
  private ArrayList<Page> pages = new ArrayList<Page>();
  protected Class<?> toActivityClz;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(RUtils.getRLayoutID("mjkf_teach_new"));

    SharedPreferences sp = PreferenceManager
        .getDefaultSharedPreferences(this);

    // The saved code defaults to 0, so the guide is skipped only after an earlier _create saved
    // the current version code.
    isFirst = getIntent().getBooleanExtra("isFirst", true);
    if (isFirst) {
      if(sp.getInt("last_version_code", 0)==Config.VERSION_CODE){
        enter();
        return;
      }else{
        _create(sp);
      }
    }else{
      _create(sp);
    }
  }

  /**
   * Ensures onResumeFirst, and so its toast, runs only on the first onResume of this instance.
   */
  private boolean isResumeFirst = false;
	@Override
	protected void onResume() {
		super.onResume();
		if(isResumeFirst==false){
			isResumeFirst = true;
			onResumeFirst();
		}
	}
  @Override
  protected void onResumeFirst() {
  	Toast.makeText(this, getRString("mjkf_teach_first_toast_string"), Toast.LENGTH_LONG).show();
  }

  private void _create(SharedPreferences sp) {
    // An empty page list would also break pages.size()-1 below.
    if (pages.size() == 0 || toActivityClz == null)
      throw new RuntimeException("you must call config method first");

    // Saved before the pages are built, so a later first-launch start with the same version code
    // goes straight to the target.
    sp.edit().putInt("last_version_code", Config.VERSION_CODE).commit();

    vf = (ViewFlipper) findViewById(getRID("flipper"));
    teach_index_container = (LinearLayout) findViewById(getRID("teach_index_container"));

    detector = new GestureDetector(onGestureListener);

    for (Page page : pages) {
      addItem(page.index, page.des);
    }
    // Example: pages with image ids A, B, C give lastId C, and showIndex(0) marks the first
    // indicator as current.
    lastId = pages.get(pages.size()-1).index;
    showIndex(0);
  }

  /**
   * Appends to the page list, so calling it twice accumulates pages; it also loads both button
   * labels, which newItem reads later.
   */
  protected void config(ArrayList<Page> pages, Class<?> toActivityClz) {
    this.pages.addAll(pages);
    this.toActivityClz = toActivityClz;
    this.lastBtnFirstText = getRString("mjkf_teach_last_btn_first_text");
    this.lastBtnNoFirstText = getRString("mjkf_teach_last_btn_no_first_text");
  }

  private void enter() {
    Intent intent = new Intent();
    intent.setClass(BaseTeachNewActivity.this, toActivityClz);
    startActivity(intent);
    onFinish();
  }

  protected void onFinish(){
    finish();
  }

  protected void onEnter(){
    enter();
  }

  protected void onBack(){
    onFinish();
  }

  private View.OnClickListener onClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The tag is the page image id set in newItem, so if two pages share an id, both buttons
      // act.
      if ((Integer)v.getTag() == lastId) {
        if (isFirst) {
          onEnter();
        } else {
          onBack();
        }
      }

    }
  };



  private void addItem(int rid, String text) {
    vf.addView(newItem(rid, text));
    // Indicators are added in the same order as the flipper children, so showIndex can use the
    // flipper position directly.
    LinearLayout ll = (LinearLayout) View.inflate(this, getRLayoutID("mjkf_teach_new_index_entity"), null);
    teach_index_container.addView(ll);
  }

  private View newItem(int id, String text) {
    View view = View.inflate(this, getRLayoutID("mjkf_teach_new_entity"), null);

    ImageView iv = (ImageView) view.findViewById(getRID("image"));
    TextView tv = (TextView) view.findViewById(getRID("text"));
    Button enter_btn = (Button) view.findViewById(getRID("enter_btn"));

    enter_btn.setTag(id);
    if(!isFirst){
      enter_btn.setText(lastBtnNoFirstText);
    }else{
      enter_btn.setText(lastBtnFirstText);
    }
    enter_btn.setOnClickListener(onClickListener);
    // The page index is passed as a drawable resource id.
    iv.setImageResource(id);
    tv.setText(text);
    return view;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches that reach the activity go to the detector, which turns horizontal flings into page
    // changes.
    return detector.onTouchEvent(event);
  }

  /**
   * Each indicator layout is expected to have two children: the first is shown for other pages and
   * the second for the current one. All are reset first, then the two are swapped for index; an
   * index past the last indicator leaves every indicator reset.
   */
  private void showIndex(int index) {
    int count = teach_index_container.getChildCount();
    for (int i = 0; i < count; i++) {
      LinearLayout ll = (LinearLayout) teach_index_container.getChildAt(i);
      ll.getChildAt(0).setVisibility(View.VISIBLE);
      ll.getChildAt(1).setVisibility(View.GONE);
    }

    if (count > index) {
      LinearLayout ll = (LinearLayout) teach_index_container.getChildAt(index);
      ll.getChildAt(0).setVisibility(View.GONE);
      ll.getChildAt(1).setVisibility(View.VISIBLE);
    }
  }

  private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
        float distanceY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
      try {
        Context context = BaseTeachNewActivity.this;
        // A start x greater than the end x by more than 120 pixels counts as a left swipe; for
        // example 500 to 350 is 150 and shows the next page. On the last page nothing moves, but
        // the fling is still reported as handled.
        if (e1.getX() - e2.getX() > 120) {

          if (vf.getDisplayedChild() < vf.getChildCount() - 1) {
            vf.setInAnimation(AnimationUtils.loadAnimation(context,
                getRAnimID("slide_in_from_right")));
            vf.setOutAnimation(AnimationUtils.loadAnimation(context,
                getRAnimID("slide_out_from_left")));
            vf.showNext();
            showIndex(vf.getDisplayedChild());
            // The enter button is shown only on the last page and hidden on the others; before any
            // fling, its visibility is whatever the entity layout sets.
            if (vf.getDisplayedChild() == vf.getChildCount() - 1) {
              vf.getChildAt(vf.getDisplayedChild())
                  .findViewById(getRID("enter_btn")).setVisibility(View.VISIBLE);
            } else {
              vf.getChildAt(vf.getDisplayedChild())
                  .findViewById(getRID("enter_btn")).setVisibility(View.GONE);
            }
          }
          return true;
        } else if (e1.getX() - e2.getX() < -120) {
          if (vf.getDisplayedChild() > 0) {
            vf.setInAnimation(AnimationUtils.loadAnimation(context,
                getRAnimID("slide_in_from_left")));
            vf.setOutAnimation(AnimationUtils.loadAnimation(context,
                getRAnimID("slide_out_from_right")));
            vf.showPrevious();
            showIndex(vf.getDisplayedChild());
            if (vf.getDisplayedChild() == vf.getChildCount() - 1) {
              vf.getChildAt(vf.getDisplayedChild())
                  .findViewById(getRID("enter_btn")).setVisibility(View.VISIBLE);
            } else {
              vf.getChildAt(vf.getDisplayedChild())
                  .findViewById(getRID("enter_btn")).setVisibility(View.GONE);
            }
          }
          return true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return false;
    }
  };
}
