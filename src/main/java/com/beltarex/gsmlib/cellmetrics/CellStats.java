package com.beltarex.gsmlib.cellmetrics;

/**
 * Mutable counters for one cell id. Attempts and failures start at zero.
 */
public class CellStats {
  public final int cid;
  public int attempts = 0;
  public int failures = 0;
  public long lastSeen;

  public CellStats(int cid) {
    this.cid = cid;
  }
}
