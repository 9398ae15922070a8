// Stand-in for React Native's com.facebook.react.ReactActivityDelegate. There is no React runtime
// here: loading the app puts a plain root view, tagged with the component's name, in the activity.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mMainComponentName != null) {
      loadApp(mMainComponentName);
    }
  }

  protected void loadApp(String appKey) {
    FrameLayout rootView = new FrameLayout(mActivity);
    rootView.setTag(appKey);
    mActivity.setContentView(rootView);
  }
}
