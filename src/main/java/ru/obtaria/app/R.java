package ru.obtaria.app;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}
    public static int update_paths = 0x7f0b0000;
  }
}
