/*
 * Gives the activity and its listeners typed references to the main screen's views, so code such
 * as ProgressRunnable can reach the install label through `activity.views` without looking views
 * up. The constructor takes every view in the layout in one fixed order. It keeps only the fields
 * declared here and drops the root, divider, guidelines and top-bar views after they are passed
 * in.
 */
package com.lanredex.container;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import de.hdodenhof.circleimageview.CircleImageView;

// The views of activity_main that MainActivity uses; the others are only checked to be there.
public final class ActivityMainBinding {
  public final CircleImageView appIcon;
  public final WebView helpTextWeb;
  public final LinearLayout installAppLayout;
  public final TextView installAppText;
  public final TextView remainingCapacity;
  public final CheckBox remainingCapacityCheckbox;
  public final CheckBox sdCardPermissionsCheckbox;
  public final TextView sdPermissionsStatus;
  public final TextView targetAppAdditionalInfo;
  public final TextView targetAppName;
  public final ImageView websiteImage;

  /**
   * Arguments are matched by position only, so swapping two of the same type, such as the two
   * CheckBoxes or two TextViews, compiles and quietly wires the wrong view into a field.
   */
  public ActivityMainBinding(ConstraintLayout rootView, CircleImageView appIcon, View divider,
      WebView helpTextWeb, LinearLayout installAppLayout, TextView installAppText,
      Guideline middleGuideline, TextView remainingCapacity, CheckBox remainingCapacityCheckbox,
      ConstraintLayout rootLayout, CheckBox sdCardPermissionsCheckbox, TextView sdPermissionsStatus,
      TextView targetAppAdditionalInfo, TextView targetAppName, View topBar, View topBarBottom,
      Guideline topBarGuideline, ImageView websiteImage) {
    this.appIcon = appIcon;
    this.helpTextWeb = helpTextWeb;
    this.installAppLayout = installAppLayout;
    this.installAppText = installAppText;
    this.remainingCapacity = remainingCapacity;
    this.remainingCapacityCheckbox = remainingCapacityCheckbox;
    this.sdCardPermissionsCheckbox = sdCardPermissionsCheckbox;
    this.sdPermissionsStatus = sdPermissionsStatus;
    this.targetAppAdditionalInfo = targetAppAdditionalInfo;
    this.targetAppName = targetAppName;
    this.websiteImage = websiteImage;
  }
}
