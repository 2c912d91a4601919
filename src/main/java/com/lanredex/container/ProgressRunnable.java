package com.lanredex.container;

// Shows the install's progress on the install button, as "<title> <progress>%".
public final class ProgressRunnable implements Runnable {
  public final MainActivity activity;
  public final String title;
  public final int progress;

  public ProgressRunnable(MainActivity activity, String title, int progress) {
    this.activity = activity;
    this.title = title;
    this.progress = progress;
  }

  @Override public void run() {
    activity.views.installAppText.setText(title + " " + progress + "%");
  }
}
