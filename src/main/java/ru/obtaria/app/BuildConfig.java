package ru.obtaria.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.obtaria.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0";
  public static final String OBTARIA_API = "https://app.townplanner.example/mobile";
  public static final String OBTARIA_UPDATES = "https://app.townplanner.example/android";
  public static final String OBTARIA_UPDATE_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAy5dON7iYXJwZQ11ctmDb/q+eNwyyQPtSfFuJN5VSZwIbrIrWVau3lC7dnXK146LQejRq45vdxHfOxJkUhglZYpa/bxImxVsTRriyiWCdK/XT05CLCZvkKhmyikxJuJRu0VeQNat030EWPiqyQTdWL6wkwE9+5NfrQAuUWkHY1MAH97pVcVAHNKYygpaV56sxiANF3pcboBhDsezislrFPzdrHMhVsSSc7ZTXCZnsBD4MxEkhnbjKx25PXy9ZdxnYXHkBghxQmRh0D9pK0MNwdduYfUWWAS8DcbQHCKOS8CzGRfzMBFbEQMEeJtFwVJ7ndytwY8ud4jHERHt3qMMlSIHEXw5/AxhcrIXPbqTDqBUGNeqRXrFyMH7G4MbxPoDS+u4IuCeZrio9SKgZ6ONI6XMn6JTDTBoTKq2vjU29zIFiq8WUStChw+Z0aKB+wrltRR8ygm0a5GR8qd94EBgocbGWvRmg9p4o0Mbw8HB4oQvXpuiE/luRzQiA5BRUu/xxAgMBAAE=";
}
