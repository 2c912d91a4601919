package com.lanredex.container;

// One file of an info.json: its path below the output folder and its size in bytes.
public final class AppFileEntry {
  public final String name;
  public final long size;

  public AppFileEntry(String name, long size) {
    this.name = name;
    this.size = size;
  }
}
